/*
 * Socket-free checks: formatter round trips, ClassNotFoundException for bytes that name an absent
 * class, and the length of AsArray's result.
 */
package Communication;

import static org.junit.Assert.*;

import Common.ByteArrayList;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RulesTest
{
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    @Test
    public void PacketRoundTripsThroughFormatterWithNameFirst() throws Exception
    {
        DataPacket packet = new DataPacket("Hello", new byte[] { 1, 2, 3 });
        byte[] bytes = __Formatter.Serialize(packet);

        assertEquals("Hello", __Formatter.DeserializeCommandName(bytes));
        assertEquals(packet, __Formatter.Deserialize(bytes));
    }

    @Test(expected = ClassNotFoundException.class)
    public void BytesNamingMissingClassGiveClassNotFound() throws Exception
    {
        String bytes = new String(__Formatter.Serialize(new DataPacket("Hello", new Present())), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back unchanged, and Present and Missing have
        // equal length, so only the class name in the stream changes and its length prefix stays
        // valid.
        __Formatter.Deserialize(bytes.replace("RulesTest$Present", "RulesTest$Missing").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void AsArrayIsExactlySizeBytes()
    {
        // Capacity 4 holding 3 bytes leaves a spare byte, so AsArray copies. Adding 3 more grows
        // the array to max(6, 8) = 8, which is still a copy of 6.
        ByteArrayList list = new ByteArrayList(4, false);
        list.Add(new byte[] { 1, 2, 3 }, 0, 3);
        assertArrayEquals(new byte[] { 1, 2, 3 }, list.AsArray());

        list.Add(new byte[] { 4, 5, 6 }, 0, 3);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, list.AsArray());
    }

    private static class Present implements Serializable
    {
        private static final long serialVersionUID = 1L;
    }
}
