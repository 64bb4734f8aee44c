/*
 * A checked exception carrying only a message about TCP communication.
 */
package Communication.Tcp;

public class TcpCommunicationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TcpCommunicationException(String message)
    {
        super(message);
    }
}
