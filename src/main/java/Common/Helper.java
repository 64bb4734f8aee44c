package Common;

/**
 * Conversions between an int and its 4 bytes, most significant byte first.
 */
public final class Helper
{
    private Helper()
    {
    }

    public static byte[] ConvertToBytes(int value)
    {
        byte[] result = new byte[4];
        ConvertToBytes(value, result);
        return result;
    }

    /**
     * Writes the 4 bytes at the start of the buffer and leaves the rest of it as it is.
     */
    public static void ConvertToBytes(int value, byte[] buffer)
    {
        buffer[0] = (byte)(value >>> 24);
        buffer[1] = (byte)(value >>> 16);
        buffer[2] = (byte)(value >>> 8);
        buffer[3] = (byte)value;
    }

    public static int ConvertToInt(byte[] bytes)
    {
        return (ToUByte(bytes[0]) << 24) | (ToUByte(bytes[1]) << 16) | (ToUByte(bytes[2]) << 8) | ToUByte(bytes[3]);
    }

    public static int ToUByte(byte value)
    {
        return value & 0xFF;
    }

    public static void ThreadSleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }
}
