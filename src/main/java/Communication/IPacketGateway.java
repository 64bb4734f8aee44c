/*
 * Gateway contract: connection state, and listening that may throw TCP or I/O errors.
 */
package Communication;

import Communication.Tcp.TcpCommunicationException;

import java.io.IOException;

public interface IPacketGateway
{
    boolean IsConnected();

    void Listen() throws TcpCommunicationException, IOException;
}
