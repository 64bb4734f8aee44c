package Communication.Tcp;

/**
 * The length of a packet's data and the sum byte of that data, as a frame's 5 header bytes hold them.
 */
public class TcpPacketHeader
{
    /**
     * A sum byte is 0..255, so no header read from a frame equals this one.
     */
    private static final TcpPacketHeader __Empty = new TcpPacketHeader(-1, -1);

    private final int __Length;
    private final int __Crc32;

    public TcpPacketHeader(int length, int crc32)
    {
        __Length = length;
        __Crc32 = crc32;
    }

    public static TcpPacketHeader Empty()
    {
        return __Empty;
    }

    /**
     * 4 length bytes and the sum byte.
     */
    public static int Size()
    {
        return 5;
    }

    public int Length()
    {
        return __Length;
    }

    public int Crc32()
    {
        return __Crc32;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof TcpPacketHeader))
        {
            return false;
        }

        TcpPacketHeader header = (TcpPacketHeader)other;
        return __Length == header.__Length && __Crc32 == header.__Crc32;
    }

    @Override
    public int hashCode()
    {
        return 31 * __Length + __Crc32;
    }
}
