package Communication;

import java.util.EventObject;

/**
 * The bytes of one packet that a gateway received, and whether they came on the information port.
 */
public class DataReceivedEventObject extends EventObject
{
    private final byte[] __ByteData;
    private final boolean __IsInformationRequest;

    public DataReceivedEventObject(Object source, byte[] byteData, boolean isInformationRequest)
    {
        super(source);
        __ByteData = byteData;
        __IsInformationRequest = isInformationRequest;
    }

    public byte[] GetByteData()
    {
        return __ByteData;
    }

    public boolean IsInformationRequest()
    {
        return __IsInformationRequest;
    }
}
