/*
 * Handed to QuickCommandReceived while the command is still bytes. The serializer is the one
 * Create bound to that channel's formatter, for building a quick response to set on the link;
 * returning true then skips deserialization and CommandReceived.
 */
package Communication;

import Communication.Tcp.RequestResponseLink;

import java.util.EventObject;

/**
 * A command not yet deserialized, with the serializer of the channel it came for.
 */
public class QuickCommandReceivedEventObject extends EventObject
{
    private final RequestResponseLink __RequestResponseLink;
    private final IQuickCommandSerializer __Serializer;

    public QuickCommandReceivedEventObject(Object source, RequestResponseLink requestResponseLink, IQuickCommandSerializer serializer)
    {
        super(source);
        __RequestResponseLink = requestResponseLink;
        __Serializer = serializer;
    }

    public RequestResponseLink GetRequestResponseLink()
    {
        return __RequestResponseLink;
    }

    public IQuickCommandSerializer GetSerializer()
    {
        return __Serializer;
    }
}
