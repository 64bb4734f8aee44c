package Communication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * Turns a packet into bytes that begin with its command name, so that the name can be read
 * without the rest, and back. Malformed bytes give an UncheckedIOException.
 */
public class BinaryDataFormatter
{
    public byte[] Serialize(DataPacket dataPacket)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream stream = new ObjectOutputStream(bytes))
            {
                stream.writeUTF(dataPacket.CommandName());
                stream.writeObject(dataPacket);
            }
            return bytes.toByteArray();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    public String DeserializeCommandName(byte[] bytes)
    {
        try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes)))
        {
            return stream.readUTF();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    public DataPacket Deserialize(byte[] bytes) throws ClassNotFoundException
    {
        try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes)))
        {
            stream.readUTF();
            return (DataPacket)stream.readObject();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Each call above uses streams of its own, so nothing is kept between calls to drop.
     */
    public void Reinitialize()
    {
    }
}
