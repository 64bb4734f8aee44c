package Communication.Tcp;

import Common.ByteArrayList;

import Communication.DataPacket;

import java.util.Arrays;
import java.util.Objects;

/**
 * One request and the response set for it. Links are equal when their command names and request
 * bytes are, so that a repeated request finds the link of the first.
 */
public class RequestResponseLink
{
    private final String __CommandName;
    private final byte[] __RequestData;
    private DataPacket __ResponsePacket;
    private ByteArrayList __QuickResponseData;
    private byte[] __ResponseData;

    public RequestResponseLink(String commandName, byte[] requestData)
    {
        __CommandName = commandName;
        __RequestData = requestData;
    }

    public String CommandName()
    {
        return __CommandName;
    }

    public byte[] RequestData()
    {
        return __RequestData;
    }

    public void SetResponse(DataPacket responsePacket)
    {
        __ResponsePacket = responsePacket;
    }

    public DataPacket GetResponsePacket()
    {
        return __ResponsePacket;
    }

    public void SetResponse(ByteArrayList quickResponseData)
    {
        __QuickResponseData = quickResponseData;
    }

    /**
     * Null until a quick response is set.
     */
    public ByteArrayList GetQuickResponseData()
    {
        return __QuickResponseData;
    }

    /**
     * Keeps the serialized response that was last sent.
     */
    public void SetResponse(byte[] responseData)
    {
        __ResponseData = responseData;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof RequestResponseLink))
        {
            return false;
        }

        RequestResponseLink link = (RequestResponseLink)other;
        return Objects.equals(__CommandName, link.__CommandName) && Arrays.equals(__RequestData, link.__RequestData);
    }

    @Override
    public int hashCode()
    {
        return 31 * Objects.hashCode(__CommandName) + Arrays.hashCode(__RequestData);
    }
}
