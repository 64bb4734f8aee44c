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
        int sum = 0;

        for (byte value : bytes)
        {
            sum += value & 0xFF;
        }

        return sum & 0xFF;
    }
}
