package Communication;

/**
 * Receives what a packet gateway reads from its clients.
 */
public interface IDataListener
{
    void DataRecieved(DataReceivedEventObject eventObject);

    void ConnectionEstablished();
}
