/*
 * main registers one EchoServer as the command listener and another as the serializer factory.
 * Create makes further instances, each holding one channel's formatter, while the factory's own
 * Formatter() stays null. Each command is routed by a case-sensitive name prefix: Gpio, then
 * Reserve, then Notify, and any other name goes to the plain send channel.
 */
import Communication.*;
import Communication.Tcp.*;

// Plays the library's caller: starts it on the six ports and answers each command with the packet
// it received, through the channel that the command's kind names. Runs until stopped with Ctrl+C.
public class EchoServer implements ICommandListener, IQuickCommandSerializer
{
    private BinaryDataFormatter __Formatter;

    public static void main(String[] args) throws Exception
    {
        TcpPacketManager.Initialize(new EchoServer(), new EchoServer());
    }

    public IQuickCommandSerializer Create(BinaryDataFormatter formatter)
    {
        EchoServer serializer = new EchoServer();
        serializer.__Formatter = formatter;
        return serializer;
    }
    public BinaryDataFormatter Formatter()
    {
        return __Formatter;
    }

    public boolean IsGPIOCommand(String commandName)
    {
        return commandName.startsWith("Gpio");
    }
    public boolean IsReserveCommand(String commandName)
    {
        return commandName.startsWith("Reserve");
    }
    public boolean IsNotifyCommand(String commandName)
    {
        return commandName.startsWith("Notify");
    }

    public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject)
    {
        // Returning false answers nothing here as quick, so every command is deserialized and
        // passed to CommandReceived.
        return false;
    }

    public void CommandReceived(CommandReceivedEventObject eventObject)
    {
        TcpPacketManager manager = TcpPacketManager.Instance();
        RequestResponseLink link = eventObject.GetRequestResponseLink();
        System.out.println("Command: " + link.CommandName());
        // The response is the request's own packet. It is set before routing so that each send
        // method below finds it on the link.
        link.SetResponse(eventObject.GetDataPacket());
        if (IsGPIOCommand(link.CommandName()))
        {
            manager.SendToGPIO(link);
        }
        else if (IsReserveCommand(link.CommandName()))
        {
            manager.SendReserve(link);
        }
        else if (IsNotifyCommand(link.CommandName()))
        {
            // Notify is given the received packet itself rather than the link.
            manager.Notify(eventObject.GetDataPacket());
        }
        else
        {
            manager.Send(link);
        }
    }

    public void InformationRequestReceived(CommandReceivedEventObject eventObject)
    {
        System.out.println("Information request: " + eventObject.GetRequestResponseLink().CommandName());
        eventObject.GetRequestResponseLink().SetResponse(eventObject.GetDataPacket());
        // Information requests skip the prefix routing and always go back through SendInformation.
        TcpPacketManager.Instance().SendInformation(eventObject.GetRequestResponseLink());
    }

    public void ConnectionEstablished()
    {
        System.out.println("Connection established");
    }
}
