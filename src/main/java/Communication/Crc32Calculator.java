package Communication;

public final class Crc32Calculator
{
    private Crc32Calculator()
    {
    }

    /**
     * The sum of the bytes as unsigned values, modulo 256, as the one sum byte of a header holds it.
     */
    public static int ProcessSimpleSum(byte[] bytes)
    {
        return ProcessSimpleSum(java.nio.ByteBuffer.wrap(bytes), bytes.length);
    }

    /**
     * The sum of the buffer's first count bytes, whatever its position.
     */
    public static int ProcessSimpleSum(java.nio.ByteBuffer bytes, int count)
    {
        int sum = 0;

        for (int i = 0; i < count; i++)
        {
            sum += bytes.get(i) & 0xFF;
        }

        return sum & 0xFF;
    }
}
