package Communication;

/**
 * Implemented by the library's caller: names the kind of each command and answers the commands.
 */
public interface ICommandListener
{
    boolean IsGPIOCommand(String commandName);

    boolean IsReserveCommand(String commandName);

    boolean IsNotifyCommand(String commandName);

    /**
     * True when the command was handled here, so that it is not deserialized and CommandReceived
     * is not called.
     */
    boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject);

    void CommandReceived(CommandReceivedEventObject eventObject);

    void InformationRequestReceived(CommandReceivedEventObject eventObject);

    void ConnectionEstablished();
}
