package Communication;

/**
 * Implemented by the library's caller. The instance handed to Initialize is a factory: Create gives
 * a serializer bound to one channel's formatter.
 */
public interface IQuickCommandSerializer
{
    IQuickCommandSerializer Create(BinaryDataFormatter formatter);

    BinaryDataFormatter Formatter();
}
