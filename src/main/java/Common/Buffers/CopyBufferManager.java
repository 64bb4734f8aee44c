package Common.Buffers;

import java.util.ArrayList;

/**
 * Hands out copy buffers and takes them back, so that a freed buffer is reused.
 */
public class CopyBufferManager
{
    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final ArrayList<CopyBuffer> __FreeBuffers = new ArrayList<CopyBuffer>();

    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    /**
     * A free buffer of at least the capacity asked for, or a new one when none is free.
     */
    public synchronized CopyBuffer Allocate(int capacity)
    {
        for (int i = 0; i < __FreeBuffers.size(); i++)
        {
            if (__FreeBuffers.get(i).ByteBuffer().capacity() >= capacity)
            {
                return __FreeBuffers.remove(i);
            }
        }

        return new CopyBuffer(capacity);
    }

    public synchronized void Free(CopyBuffer copyBuffer)
    {
        __FreeBuffers.add(copyBuffer);
    }
}
