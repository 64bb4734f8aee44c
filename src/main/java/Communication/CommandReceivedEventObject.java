/*
 * Handed to CommandReceived and InformationRequestReceived: the handler reads the packet, sets a
 * response on the link and passes the link to a send method, as EchoServer does.
 */
package Communication;

import Communication.Tcp.RequestResponseLink;

import java.util.EventObject;

/**
 * A deserialized command and the link its response is set on.
 */
public class CommandReceivedEventObject extends EventObject
{
    private final DataPacket __DataPacket;
    private final RequestResponseLink __RequestResponseLink;

    public CommandReceivedEventObject(Object source, DataPacket dataPacket, RequestResponseLink requestResponseLink)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        __DataPacket = dataPacket;
        __RequestResponseLink = requestResponseLink;
    }

    public DataPacket GetDataPacket()
    {
        return __DataPacket;
    }

    public RequestResponseLink GetRequestResponseLink()
    {
        return __RequestResponseLink;
    }
}
