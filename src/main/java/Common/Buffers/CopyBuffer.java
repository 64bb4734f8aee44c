package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * A direct byte buffer and the count of its bytes that are to be sent.
 */
public class CopyBuffer
{
    private final ByteBuffer __ByteBuffer;
    private int __DataSize;

    public CopyBuffer(int capacity)
    {
        __ByteBuffer = ByteBuffer.allocateDirect(capacity);
    }

    public ByteBuffer ByteBuffer()
    {
        return __ByteBuffer;
    }

    public int DataSize()
    {
        return __DataSize;
    }

    public void SetDataSize(int dataSize)
    {
        __DataSize = dataSize;
    }
}
