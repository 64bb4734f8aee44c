package Common;

import Common.Buffers.CopyBuffer;

import java.util.Arrays;

/**
 * A list of bytes over one array. A list that is not fixed grows its array as bytes are added; a
 * fixed one keeps the array it was made with, so it can be sent without a copy.
 */
public class ByteArrayList
{
    private byte[] __Data;
    private int __Size;
    private final boolean __IsFixed;
    private CopyBuffer __LinkedBuffer;

    public ByteArrayList(int capacity, boolean isFixed)
    {
        __Data = new byte[capacity];
        __IsFixed = isFixed;
    }

    public void Add(byte[] bytes, int offset, int count)
    {
        if (!__IsFixed && __Size + count > __Data.length)
        {
            __Data = Arrays.copyOf(__Data, Math.max(__Size + count, __Data.length * 2));
        }

        System.arraycopy(bytes, offset, __Data, __Size, count);
        __Size += count;
    }

    public void Clear()
    {
        __Size = 0;
    }

    public int Size()
    {
        return __Size;
    }

    public byte[] ToArray()
    {
        return Arrays.copyOf(__Data, __Size);
    }

    /**
     * Exactly Size() bytes: the list's own array when it is full, else a copy.
     */
    public byte[] AsArray()
    {
        return __Size == __Data.length ? __Data : ToArray();
    }

    public boolean IsFixed()
    {
        return __IsFixed;
    }

    /**
     * The list's own array, which may be longer than Size().
     */
    public byte[] FixedCache()
    {
        return __Data;
    }

    /**
     * The buffer whose bytes are sent after the list's own, or null.
     */
    public CopyBuffer LinkedBuffer()
    {
        return __LinkedBuffer;
    }

    public void SetLinkedBuffer(CopyBuffer linkedBuffer)
    {
        __LinkedBuffer = linkedBuffer;
    }
}
