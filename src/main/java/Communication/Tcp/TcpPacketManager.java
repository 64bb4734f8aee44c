/*
 * Routes TCP traffic between a gateway and a command listener. Incoming bytes are decoded for a
 * command name, checked against responses whose earlier send failed, given a serializer by command
 * category, offered to the listener as a quick command, and otherwise deserialized and passed on
 * as a command or information request. Outgoing responses go through send methods that serialize a
 * packet (or take prebuilt quick bytes), record them on the request's link and hand them to one
 * gateway channel; a send that throws leaves the link in a list for resending. Initialize must run
 * first, because the constructor reads the static serializer factory and Instance returns null
 * until then.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Common.ByteArrayList;

import Communication.BinaryDataFormatter;
import Communication.CommandReceivedEventObject;
import Communication.DataPacket;
import Communication.DataReceivedEventObject;
import Communication.ICommandListener;
import Communication.IDataListener;
import Communication.IQuickCommandSerializer;
import Communication.QuickCommandReceivedEventObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that both receives gateway data, as an IDataListener, and sends responses back through
 * that same gateway.
 */
public class TcpPacketManager implements IDataListener
{
    private static TcpPacketManager __Instance;
    /**
     * Created in Initialize after the instance exists, so every send method depends on Initialize
     * having reached that point.
     */
    private static TcpPacketGateway __TcpPacketGateway;
    /**
     * Read by the constructor, so it must be assigned before any instance is built, or the Create
     * calls below throw NullPointerException.
     */
    private static IQuickCommandSerializer __QuickSerializerFactory;
    
    private ICommandListener __CommandListener;
    
    /**
     * Serializes packets for Send, SendReserve and SendToGPIO; the GPIO and reserve formatters are
     * used here only through their quick serializers.
     */
    private final BinaryDataFormatter __SendReceiveFormatter = new BinaryDataFormatter(); 
    private final BinaryDataFormatter __ReserveFormatter;
    private final BinaryDataFormatter __InformationFormatter;
    private final BinaryDataFormatter __NotifyFormatter = new BinaryDataFormatter();
    private final BinaryDataFormatter __GPIOFormatter = new BinaryDataFormatter();
    /**
     * Used only to read command names from incoming bytes, always under a lock on itself because
     * each call leaves state that Reinitialize clears.
     */
    private final BinaryDataFormatter __CommandNameFormatter = new BinaryDataFormatter();
    
    /**
     * One serializer per command category, each wrapping its own formatter; DataRecieved picks one
     * per request and hands it to the listener.
     */
    private final IQuickCommandSerializer __SendReceiveQuickSerializer;
    private final IQuickCommandSerializer __ReserveQuickSerializer;
    private final IQuickCommandSerializer __NotifyQuickSerializer;
    private final IQuickCommandSerializer __GPIOQuickSerializer;
    private final IQuickCommandSerializer __InformationQuickSerializer;    
        
    /**
     * Maps a packet to its serialized bytes so SendToGPIO serializes each distinct packet key only
     * once.
     */
    private Map<DataPacket, byte[]> __GPIODataPacketToBytesCache;
    /**
     * Links whose send threw TcpCommunicationException, kept until an equal incoming request takes
     * them out; guarded by locking on the list itself.
     */
    private final ArrayList<RequestResponseLink> __UnsentDataPacketsCache;    
    /**
     * Name of the most recently decoded incoming command, written inside the command-name lock.
     */
    private String __LastCommand; 
        
    /**
     * Builds one quick serializer per category from the static factory, so Initialize has to set
     * that factory first.
     */
    protected TcpPacketManager()
    {
        __InformationFormatter = new BinaryDataFormatter();
        __ReserveFormatter = new BinaryDataFormatter();
        
        __SendReceiveQuickSerializer = __QuickSerializerFactory.Create(__SendReceiveFormatter);
        __GPIOQuickSerializer = __QuickSerializerFactory.Create(__GPIOFormatter);
        __InformationQuickSerializer = __QuickSerializerFactory.Create(__InformationFormatter);
        __NotifyQuickSerializer = __QuickSerializerFactory.Create(__NotifyFormatter);
        __ReserveQuickSerializer = __QuickSerializerFactory.Create(__ReserveFormatter);
        
        __GPIODataPacketToBytesCache = new HashMap<DataPacket, byte[]>();
        __UnsentDataPacketsCache = new ArrayList<RequestResponseLink>();
    }
            
    /**
     * Null until Initialize has built the instance.
     */
    public static final TcpPacketManager Instance()
    {
        return __Instance;
    }
    
    /**
     * Argument checks throw IllegalArgumentException before anything is assigned; an IOException
     * afterwards is only logged, leaving the instance and factory set while the gateway may still
     * be null.
     */
    public static void Initialize(ICommandListener commandListener, IQuickCommandSerializer quickSerializerFactory) throws TcpCommunicationException
    {
        try
        {
            if (commandListener == null)
            {
                throw new IllegalArgumentException("commandListener");
            }
            
            if (quickSerializerFactory == null)
            {
                throw new IllegalArgumentException("quickSerializerFactory");
            }
            
            // Must precede the constructor call below, which reads this factory.
            __QuickSerializerFactory = quickSerializerFactory;
        
            __Instance = new TcpPacketManager();
            __Instance.__CommandListener = commandListener;

            // The gateway is given the new instance, which implements IDataListener, and then
            // starts listening.
            __TcpPacketGateway = new TcpPacketGateway(__Instance);
            __TcpPacketGateway.Listen();
        }
        catch (IOException ex)
        {
           AtolaLogger.WriteCritical(ex); 
        }
    }
    
    /**
     * Main-channel send: serializes the link's response packet anew on every call and leaves
     * recording and failure handling to SendData.
     */
    public void Send(final RequestResponseLink requestResponseLink)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        final DataPacket dataPacket = requestResponseLink.GetResponsePacket();
        if (dataPacket == null)
        {
            throw new IllegalArgumentException("dataPacket");
        }
        
        final byte[] byteData = __SendReceiveFormatter.Serialize(dataPacket);
        
        // The anonymous sender fixes the gateway channel; SendData stores the bytes on the link
        // and caches the link if this call throws.
        SendData(
            new ISender() 
            {
                @Override
                public void Send(byte[] bytes) throws TcpCommunicationException 
                {                    
                    TcpPacketManager.__TcpPacketGateway.Send(bytes);                     
                }
            }, 
            byteData, 
            requestResponseLink);
    }
    
    /**
     * Same serializer as Send but sent on the gateway's reserve channel.
     */
    public void SendReserve(final RequestResponseLink requestResponseLink) 
    {        
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        final DataPacket dataPacket = requestResponseLink.GetResponsePacket();
        if (dataPacket == null)
        {
            throw new IllegalArgumentException("dataPacket");
        }
        
        final byte[] byteData = __SendReceiveFormatter.Serialize(dataPacket);
        
        SendData(
            new ISender() 
            {
                @Override
                public void Send(byte[] bytes) throws TcpCommunicationException 
                {                    
                    TcpPacketManager.__TcpPacketGateway.SendReserve(bytes);                     
                }
            }, 
            byteData, 
            requestResponseLink);
    }
    
    /**
     * Serializes with the information formatter instead of the send/receive one, then sends on the
     * information channel.
     */
    public void SendInformation(final RequestResponseLink requestResponseLink) 
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        final DataPacket dataPacket = requestResponseLink.GetResponsePacket();
        if (dataPacket == null)
        {
            throw new IllegalArgumentException("dataPacket");
        }
        
        final byte[] byteData = __InformationFormatter.Serialize(dataPacket);
        
        SendData(
            new ISender() 
            {
                @Override
                public void Send(byte[] bytes) throws TcpCommunicationException 
                {                    
                    TcpPacketManager.__TcpPacketGateway.SendInformation(bytes);                     
                }
            }, 
            byteData, 
            requestResponseLink);
    }
    
    /**
     * Sends on the GPIO channel, reusing cached bytes for a packet already serialized.
     */
    public void SendToGPIO(final RequestResponseLink requestResponseLink)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        final DataPacket dataPacket = requestResponseLink.GetResponsePacket();
        if (dataPacket == null)
        {
            throw new IllegalArgumentException("dataPacket");
        }
        
        // Example: the first send of packet P misses, serializes P with the send/receive formatter
        // and stores the bytes; a later send of an equal P finds them and skips serialization.
        byte[] byteData = __GPIODataPacketToBytesCache.get(dataPacket);
        if (byteData == null)
        {
            byteData = __SendReceiveFormatter.Serialize(dataPacket);                
            __GPIODataPacketToBytesCache.put(dataPacket, byteData);
        }
        
        SendData(
            new ISender()
            {
                @Override
                public void Send(byte[] bytes) throws TcpCommunicationException
                {
                    TcpPacketManager.__TcpPacketGateway.SendToGPIO(bytes);
                }
            }, 
            byteData, 
            requestResponseLink);
    }
    
    /**
     * Has no link, so a failed notification is only logged and never cached for resending.
     */
    public void Notify(DataPacket dataPacket)
    {
        if (dataPacket == null)
        {
            throw new IllegalArgumentException("dataPacket");
        }
        
        byte[] byteData = __NotifyFormatter.Serialize(dataPacket);
        
        try
        {
            __TcpPacketGateway.Notify(byteData);
        }
        catch (TcpCommunicationException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }
    
    /**
     * Quick responses are already bytes on the link, so no formatter is involved; the link must
     * carry quick data or this throws.
     */
    public void SendQuickCommand(final RequestResponseLink requestResponseLink)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        final ByteArrayList byteData = requestResponseLink.GetQuickResponseData();
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        SendData(
            new IQuickSender() 
            {
                @Override
                public void SendQuick(ByteArrayList bytes) throws TcpCommunicationException 
                {                    
                    TcpPacketManager.__TcpPacketGateway.Send(bytes);                     
                }
            }, 
            byteData, 
            requestResponseLink);
    }
    
    /**
     * Quick counterpart of SendReserve, using the reserve channel.
     */
    public void SendQuickCommandReserve(final RequestResponseLink requestResponseLink)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        final ByteArrayList byteData = requestResponseLink.GetQuickResponseData();
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        SendData(
            new IQuickSender() 
            {
                @Override
                public void SendQuick(ByteArrayList bytes) throws TcpCommunicationException 
                {                    
                    TcpPacketManager.__TcpPacketGateway.SendReserve(bytes);                     
                }
            }, 
            byteData, 
            requestResponseLink);
    }
    
    /**
     * Has no link, so a failed send is only logged and nothing is cached or resent.
     */
    public void SendQuickCommandToLarge(ByteArrayList byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        try
        {
            __TcpPacketGateway.SendLarge(byteData);
        }
        catch (TcpCommunicationException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }
    
    /**
     * Quick counterpart of SendToGPIO; the bytes come from the link, so the GPIO byte cache is not
     * used.
     */
    public void SendQuickCommandToGPIO(final RequestResponseLink requestResponseLink)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        final ByteArrayList byteData = requestResponseLink.GetQuickResponseData();
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        SendData(
            new IQuickSender() 
            {
                @Override
                public void SendQuick(ByteArrayList bytes) throws TcpCommunicationException 
                {                    
                    TcpPacketManager.__TcpPacketGateway.SendToGPIO(bytes);                     
                }
            }, 
            byteData, 
            requestResponseLink);
    }
    
    /**
     * The gateway is null if Initialize threw before creating it; any exception from stopping is
     * logged, not rethrown.
     */
    public void Stop()
    {
        try
        {            
            if (__TcpPacketGateway != null)
            {
                __TcpPacketGateway.Stop();
            }
        }
        catch (Exception ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Entry point for received data: decode the name, resend a cached response if one matches,
     * else choose a serializer, try the quick path, and finally deserialize and dispatch.
     */
    @Override
    public void DataRecieved(DataReceivedEventObject eventObject) 
    {
        if (eventObject == null)
        {
            throw new IllegalArgumentException("eventObject");
        }
        
        if (eventObject.GetByteData() == null)
        {
            throw new IllegalArgumentException("eventObject.GetByteData()");
        }
        
        byte[] byteData = eventObject.GetByteData();
        IQuickCommandSerializer serializer;        
        DataPacket dataPacket = null;
        String commandName;
        RequestResponseLink requestResponseLink = null;
                
        try
        {     
            // Reading the name and resetting the shared formatter happen under one lock so
            // concurrent receptions do not see each other's partial state.
            synchronized(__CommandNameFormatter)
            {
                commandName = __CommandNameFormatter.DeserializeCommandName(byteData);
                
                __LastCommand = commandName;

                __CommandNameFormatter.Reinitialize(); 
            }
            // Built from the name and raw bytes; it is the reply handle for the listener and the
            // key matched against the unsent cache.
            requestResponseLink = new RequestResponseLink(commandName, byteData); 
            // A repeated request whose earlier response failed to send gets that response again
            RequestResponseLink unsentResponse = TryGetResponseFromCache(requestResponseLink);
            if (unsentResponse != null)
            {
                ResendCommand(unsentResponse, eventObject);
                return;
            } 

            // Checks run in this order, so a name the listener reports as both GPIO and reserve
            // gets the GPIO serializer; the information flag is consulted only after the notify
            // check.
            if (__CommandListener.IsGPIOCommand(commandName))
            {
                serializer = __GPIOQuickSerializer;
            }
            else if (__CommandListener.IsReserveCommand(commandName))
            {
                serializer = __ReserveQuickSerializer;
            }
            else if (__CommandListener.IsNotifyCommand(commandName))
            {
                serializer = __NotifyQuickSerializer;
            }
            else if (eventObject.IsInformationRequest())
            {
                serializer = __InformationQuickSerializer;
            }            
            else 
            {
                serializer = __SendReceiveQuickSerializer;
            }

            // A true result means the listener handled the request on the quick path, so no full
            // deserialization or command dispatch follows.
            boolean isQuickCommand = __CommandListener.QuickCommandReceived(
                new QuickCommandReceivedEventObject(this, requestResponseLink, serializer));        
            if (isQuickCommand)
            {
                return;
            }

            // Full deserialization uses the formatter behind the serializer chosen above.
            dataPacket = 
                serializer.
                Formatter().
                Deserialize(byteData); 
        }        
        catch(ClassNotFoundException ex)
        {
            // After this is logged, dataPacket stays null, and so does the link if the exception
            // came before it was built; the dispatch below still runs with those values.
            AtolaLogger.WriteError(ex);
        }
        
        // Information requests and ordinary commands go to different listener callbacks but carry
        // the same event contents.
        if (eventObject.IsInformationRequest())
        {
            __CommandListener.InformationRequestReceived(
                new CommandReceivedEventObject(this, dataPacket, requestResponseLink));
        }
        else
        {        
            __CommandListener.CommandReceived(
                new CommandReceivedEventObject(this, dataPacket, requestResponseLink));
        }
    }    
        
    public String LastCommand()
    {
        return __LastCommand;
    }
    
    /**
     * Delegates to the gateway, so it needs Initialize to have created one.
     */
    public String GetConnectedUserIP()
    {
        return __TcpPacketGateway.GetRemoteIP();
    }
    
    @Override
    public void ConnectionEstablished()
    {
        __CommandListener.ConnectionEstablished();
    }
            
    /**
     * An IOException while shutting down sockets is logged through the plain Write level rather
     * than as an error.
     */
    public void ResetAllContinuousSockets()
    {
        try
        {
            __TcpPacketGateway.ShutdownSockets();
        }
        catch (IOException ex)
        {
            AtolaLogger.Write(ex);
        }
    }

    /**
     * Appends without checking for duplicates, so the same link can be queued more than once.
     */
    private void PutUnsentDataPacketToCache(RequestResponseLink requestResponseLink)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        synchronized (__UnsentDataPacketsCache)
        {
            __UnsentDataPacketsCache.add(requestResponseLink);
        }
    }

    /**
     * Removes and returns the first entry the list's indexOf finds equal to the request; the empty
     * check only spares that search. Example: with link A queued, a repeat of A's request returns
     * A and empties the entry, so a second repeat finds nothing unless the resend failed and
     * SendData queued A again.
     */
    private RequestResponseLink TryGetResponseFromCache(RequestResponseLink requestResponseLink)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        synchronized (__UnsentDataPacketsCache)
        {            
            if (__UnsentDataPacketsCache.isEmpty())
            {
                return null;
            }
            
            int index = __UnsentDataPacketsCache.indexOf(requestResponseLink);            
            if (index >= 0)
            {
                return __UnsentDataPacketsCache.remove(index);
            }
            
            return null;
        }
    }

    /**
     * A link counts as quick when it holds quick data. Quick resends choose among GPIO, reserve
     * and main channels only, while full resends first honour the new event's information flag.
     */
    private void ResendCommand(RequestResponseLink requestResponseLink, DataReceivedEventObject eventObject)
    {
        if (requestResponseLink == null)
        {
            throw new IllegalArgumentException("requestResponseLink");
        }
        
        boolean isQuickCommand = requestResponseLink.GetQuickResponseData() != null;
        String command = requestResponseLink.CommandName();
        
        // Resending goes through the public send methods, so a resend that fails is cached again
        // by SendData.
        if (isQuickCommand)
        {
            if (__CommandListener.IsGPIOCommand(command))
            {
                SendQuickCommandToGPIO(requestResponseLink);
            }
            else if (__CommandListener.IsReserveCommand(command))
            {
                SendQuickCommandReserve(requestResponseLink);
            }
            else
            {
                SendQuickCommand(requestResponseLink);
            }
        }
        else 
        {
            if (eventObject.IsInformationRequest())
            {
                SendInformation(requestResponseLink);
            }
            else if (__CommandListener.IsGPIOCommand(command))
            {
                SendToGPIO(requestResponseLink);
            }
            else if (__CommandListener.IsReserveCommand(command))
            {
                SendReserve(requestResponseLink);
            }
            else
            {
                Send(requestResponseLink);
            }
        }
    }

    /**
     * The response is stored on the link before sending, so a link cached after a failure still
     * carries the bytes to resend; only TcpCommunicationException is caught, and other exceptions
     * propagate to the caller.
     */
    private void SendData(ISender sender, byte[] byteData, RequestResponseLink requestResponseLink)
    {
        try
        {
            requestResponseLink.SetResponse(byteData);
            sender.Send(byteData);
        }
        catch (TcpCommunicationException ex)
        {
            PutUnsentDataPacketToCache(requestResponseLink);
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * Quick-data counterpart of the method above with the same order: record on the link, then
     * send, then cache the link on failure.
     */
    private void SendData(IQuickSender sender, ByteArrayList byteData, RequestResponseLink requestResponseLink)
    {
        try
        {
            requestResponseLink.SetResponse(byteData);
            sender.SendQuick(byteData);
        }
        catch (TcpCommunicationException ex)
        {
            PutUnsentDataPacketToCache(requestResponseLink);
            AtolaLogger.WriteError(ex);
        }

    }
        
    /**
     * Lets each public send method pick its gateway channel while sharing one recording and
     * failure path in SendData.
     */
    private interface ISender
    {
        void Send(byte[] bytes) throws TcpCommunicationException;
    }
    
    /**
     * Quick-data counterpart of ISender, taking a ByteArrayList instead of a byte array.
     */
    private interface IQuickSender
    {
        void SendQuick(ByteArrayList bytes) throws TcpCommunicationException;
    }
}
