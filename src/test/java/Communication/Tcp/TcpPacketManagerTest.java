/*
 * Each test writes frames built by Frame (4 big-endian length bytes, a sum byte, then the data) to
 * a client socket and waits on TestListener's queues for what the manager hands over. It then
 * answers through the send method under test and reads the reply frame with Read. @Before connects
 * a fresh client to every port and @After closes them, while the manager and listener persist, so
 * the queues are cleared first. The tests use the ports as 3333 GPIO, 4444 send and receive, 4445
 * large, 4446 reserve, 5555 notify and 6666 information.
 */
package Communication.Tcp;

import static org.junit.Assert.*;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.Helper;

import Communication.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One started manager for every test, with real clients on loopback at the gateway's six ports.
 * The tests run in name order; the test of Stop is named to come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TcpPacketManagerTest
{
    private static final int[] PORTS = { 3333, 4444, 4445, 4446, 5555, 6666 };
    private static final TestListener __Listener = new TestListener();
    private static final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    private final HashMap<Integer, Socket> __Clients = new HashMap<Integer, Socket>();

    @BeforeClass
    public static void Initialize() throws Exception
    {
        TcpPacketManager.Initialize(__Listener, __Listener);
    }

    @Before
    public void ConnectAll() throws Exception
    {
        // Cleared so that leftovers from an earlier test cannot satisfy a Take or fail an
        // emptiness check.
        __Listener.__Commands.clear();
        __Listener.__InformationRequests.clear();
        __Listener.__QuickCommands.clear();
        for (int port : PORTS)
        {
            // Connect returns only after the port echoes a byte, so every test starts with all six
            // clients taken.
            Connect(port);
        }
    }

    @After
    public void CloseAll() throws Exception
    {
        for (Socket client : __Clients.values())
        {
            client.close();
        }
    }

    @Test
    public void ConnectionToGpioSendReceiveAndNotifyIsEstablished() throws Exception
    {
        // Permits come from every ConnectionEstablished since Initialize and are never drained, so
        // this passes once three have been released in all within the wait.
        assertTrue(__Listener.__Connections.tryAcquire(3, TimeUnit.SECONDS));
    }

    @Test
    public void CommandIsAnsweredOnSendReceivePort() throws Exception
    {
        DataPacket packet = new DataPacket("Hello", new byte[] { 1, 2 });
        assertEquals(packet, RoundTrip(4444, packet, __Listener.__Commands, Manager()::Send));
        // After the round trip the manager is expected to report Hello as its last command and the
        // client's own address as the connected user.
        assertEquals("Hello", Manager().LastCommand());
        assertEquals(__Clients.get(4444).getLocalAddress().getHostAddress(), Manager().GetConnectedUserIP());
    }

    @Test
    public void ReserveCommandIsAnsweredOnReservePort() throws Exception
    {
        DataPacket packet = new DataPacket("Reserve1", "data");
        assertEquals(packet, RoundTrip(4446, packet, __Listener.__Commands, Manager()::SendReserve));
    }

    @Test
    public void GpioCommandIsAnsweredOnGpioPortFromCachedBytes() throws Exception
    {
        // ArrayList and LinkedList holding 1 are equal as lists, so the two packets are equal.
        // Serialization names their classes, though, so their bytes differ.
        DataPacket packet = new DataPacket("Gpio1", new ArrayList<Integer>(List.of(1)));
        assertEquals(packet, RoundTrip(3333, packet, __Listener.__Commands, Manager()::SendToGPIO));

        // An equal packet whose data serializes differently still gets the bytes of the first
        DataPacket equalPacket = new DataPacket("Gpio1", new LinkedList<Integer>(List.of(1)));
        DataPacket answer = RoundTrip(3333, equalPacket, __Listener.__Commands, Manager()::SendToGPIO);
        // An ArrayList coming back shows that the reply carried the bytes sent for the first,
        // equal request, not the new LinkedList response.
        assertEquals(ArrayList.class, answer.Data().getClass());
    }

    @Test
    public void InformationRequestIsAnsweredOnInformationPort() throws Exception
    {
        DataPacket packet = new DataPacket("Version", null);
        assertEquals(packet, RoundTrip(6666, packet, __Listener.__InformationRequests, Manager()::SendInformation));
    }

    @Test
    public void NotifyPushesPacketOnNotifyPort() throws Exception
    {
        DataPacket packet = new DataPacket("Notify1", 7);
        Manager().Notify(packet);
        assertEquals(packet, ReadPacket(5555));
    }

    @Test
    public void QuickCommandsSendListThenLinkedBuffer() throws Exception
    {
        int[] ports = { 4444, 4446, 3333 };
        List<Consumer<RequestResponseLink>> sends = List.of(
            Manager()::SendQuickCommand, Manager()::SendQuickCommandReserve, Manager()::SendQuickCommandToGPIO);

        for (int i = 0; i < ports.length; i++)
        {
            // Names starting with Quick make TestListener queue the link as a quick command, so it
            // skips CommandReceived, as checked after the loop.
            Write(ports[i], Frame(__Formatter.Serialize(new DataPacket("Quick" + i, null))));
            RequestResponseLink link = Take(__Listener.__QuickCommands);
            // A fixed list of capacity 8 holding 3 bytes. The expected 5 bytes show that only its
            // 3 used bytes go out, followed by the buffer's 2.
            ByteArrayList response = new ByteArrayList(8, true);
            response.Add(new byte[] { 1, 2, 3 }, 0, 3);
            CopyBuffer buffer = CopyBufferManager.Instance().Allocate(2);
            // Absolute puts leave the position at 0; DataSize, not the position, marks the 2 bytes
            // to send.
            buffer.ByteBuffer().put(0, (byte)4).put(1, (byte)5);
            buffer.SetDataSize(2);
            response.SetLinkedBuffer(buffer);
            link.SetResponse(response);

            sends.get(i).accept(link);

            assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Read(ports[i]));
            // The buffer is expected back among the free buffers once it is sent, so Allocate(2)
            // returns it, which also takes it out again.
            assertSame(buffer, CopyBufferManager.Instance().Allocate(2));
        }
        // 200 ms with nothing in the queue shows that no quick command went the full path.
        assertNull(__Listener.__Commands.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void QuickCommandToLargeIsSentOnLargePort() throws Exception
    {
        // A growing list of capacity 2 becomes max(3, 4) = 4 bytes long with size 3, and the reply
        // must hold exactly those 3.
        ByteArrayList data = new ByteArrayList(2, false);
        data.Add(new byte[] { 7, 8, 9 }, 0, 3);
        Manager().SendQuickCommandToLarge(data);
        assertArrayEquals(new byte[] { 7, 8, 9 }, Read(4445));
    }

    @Test
    public void UnsentResponseIsResentWhenRequestRepeats() throws Exception
    {
        byte[] request = __Formatter.Serialize(new DataPacket("Keep1", null));
        Write(4444, Frame(request));
        RequestResponseLink link = Take(__Listener.__Commands).GetRequestResponseLink();

        // The clients are dropped first, so the response given to Send below has no client to
        // reach.
        Manager().ResetAllContinuousSockets();
        link.SetResponse(new DataPacket("Kept", 1));
        Manager().Send(link);

        __Clients.get(4444).close();
        Connect(4444);
        // The same name and bytes make a link equal to the first one, so the kept response answers
        // it.
        Write(4444, Frame(request));
        assertEquals(new DataPacket("Kept", 1), ReadPacket(4444));
        // Empty, because the repeated request never reached the listener again.
        assertTrue(__Listener.__Commands.isEmpty());
    }

    @Test
    public void FramingRules() throws Exception
    {
        // A packet whose sum does not match its header is not delivered
        byte[] badFrame = Frame(__Formatter.Serialize(new DataPacket("Bad", null)));
        // Byte 4 is the sum byte. Changing it by one makes it disagree with the data, and the
        // frame is expected to be dropped within 300 ms.
        badFrame[4]++;
        Write(4444, badFrame);
        assertNull(__Listener.__Commands.poll(300, TimeUnit.MILLISECONDS));

        // A single-byte packet is sent straight back
        Write(4444, Frame(new byte[] { 9 }));
        assertArrayEquals(new byte[] { 9 }, Read(4444));

        // Several packets read at once are each delivered
        DataPacket first = new DataPacket("First", 1);
        DataPacket second = new DataPacket("Second", 2);
        Write(4444, Frame(__Formatter.Serialize(first)), Frame(__Formatter.Serialize(second)));
        assertEquals(first, Take(__Listener.__Commands).GetDataPacket());
        assertEquals(second, Take(__Listener.__Commands).GetDataPacket());

        // A header or a body cut short by a read is completed from the stream
        byte[] firstFrame = Frame(__Formatter.Serialize(first));
        byte[] secondFrame = Frame(__Formatter.Serialize(second));
        byte[] frames = ByteBuffer.allocate(firstFrame.length + secondFrame.length).put(firstFrame).put(secondFrame).array();
        // The cut at 2 splits the first header, at length + 2 the second header, and at length + 8
        // the second body, 3 bytes past its 5-byte header.
        for (int cut : new int[] { 2, firstFrame.length + 2, firstFrame.length + 8 })
        {
            Write(4444, Arrays.copyOfRange(frames, 0, cut));
            // The pause lets the first part be read alone before the rest arrives.
            Thread.sleep(200);
            Write(4444, Arrays.copyOfRange(frames, cut, frames.length));
            assertEquals(first, Take(__Listener.__Commands).GetDataPacket());
            assertEquals(second, Take(__Listener.__Commands).GetDataPacket());
        }

        // A packet that fills the read buffer exactly is delivered at once
        int emptySize = __Formatter.Serialize(new DataPacket("Info", new byte[0])).length;
        DataPacket filling = new DataPacket("Info", new byte[TcpPacketGateway.DEFAULT_BUFFER_SIZE - emptySize]);
        Write(6666, Frame(__Formatter.Serialize(filling)));
        assertEquals(filling, Take(__Listener.__InformationRequests).GetDataPacket());

        // A lost connection makes the port listen again
        __Clients.get(4444).close();
        Connect(4444);
        Write(4444, Frame(__Formatter.Serialize(first)));
        assertEquals(first, Take(__Listener.__Commands).GetDataPacket());
    }

    @Test
    public void ResetDropsClientsAndPortsListenAgain() throws Exception
    {
        Manager().ResetAllContinuousSockets();

        // Every port but 6666 is expected to be dropped: read returns -1 at end of stream, and the
        // client then reconnects.
        for (int port : new int[] { 3333, 4444, 4445, 4446, 5555 })
        {
            assertEquals(-1, __Clients.get(port).getInputStream().read());
            __Clients.get(port).close();
            Connect(port);
        }
        DataPacket packet = new DataPacket("Hello", null);
        assertEquals(packet, RoundTrip(4444, packet, __Listener.__Commands, Manager()::Send));
    }

    @Test
    public void WhenStoppedClientsAreDroppedAndPortsRefuseConnections() throws Exception
    {
        Manager().Stop();

        for (int port : PORTS)
        {
            // Each client sees end of stream, and a new connection must fail with ConnectException
            // on all six ports.
            assertEquals(-1, __Clients.get(port).getInputStream().read());
            try
            {
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                fail("port " + port + " still accepts connections");
            }
            catch (ConnectException expected)
            {
            }
        }
    }

    private static TcpPacketManager Manager()
    {
        return TcpPacketManager.Instance();
    }

    private static <T> T Take(BlockingQueue<T> queue) throws InterruptedException
    {
        T item = queue.poll(3, TimeUnit.SECONDS);
        assertNotNull("nothing reached the listener", item);
        return item;
    }

    /**
     * Sends the packet to the port, answers the command that reaches the listener with the packet
     * it holds, and reads the answer back from the same port.
     */
    private DataPacket RoundTrip(int port, DataPacket packet, BlockingQueue<CommandReceivedEventObject> queue,
        Consumer<RequestResponseLink> send) throws Exception
    {
        Write(port, Frame(__Formatter.Serialize(packet)));
        CommandReceivedEventObject command = Take(queue);
        assertEquals(packet, command.GetDataPacket());
        // Answering with the received packet makes the packet read back equal to the one sent when
        // the route is right.
        command.GetRequestResponseLink().SetResponse(command.GetDataPacket());
        send.accept(command.GetRequestResponseLink());
        return ReadPacket(port);
    }

    private void Connect(int port) throws Exception
    {
        // Up to 151 tries, 20 ms apart and about 3 s in all, cover a port that is not listening
        // yet, such as after a reset or a dropped client.
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
                // A 3 s read timeout makes a missing reply fail Read with a timeout instead of
                // hanging.
                client.setSoTimeout(3000);
                __Clients.put(port, client);
                // The echo shows that the gateway has taken this client as the port's socket
                Write(port, Frame(new byte[] { 0 }));
                assertArrayEquals(new byte[] { 0 }, Read(port));
                return;
            }
            catch (ConnectException ex)
            {
                if (attempt == 150)
                {
                    throw ex;
                }
                Thread.sleep(20);
            }
        }
    }

    private static byte[] Frame(byte[] data)
    {
        byte[] frame = new byte[TcpPacketHeader.Size() + data.length];
        // ConvertToBytes writes the 4 length bytes at the frame's start and leaves the rest. Data
        // {1, 2, 3} gives 00 00 00 03, sum byte 06, then 01 02 03.
        Helper.ConvertToBytes(data.length, frame);
        frame[4] = (byte)Crc32Calculator.ProcessSimpleSum(data);
        System.arraycopy(data, 0, frame, TcpPacketHeader.Size(), data.length);
        return frame;
    }

    private void Write(int port, byte[]... frames) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] frame : frames)
        {
            bytes.write(frame);
        }
        __Clients.get(port).getOutputStream().write(bytes.toByteArray());
    }

    /**
     * Reads one frame's data and checks the header's sum.
     */
    private byte[] Read(int port) throws Exception
    {
        DataInputStream input = new DataInputStream(__Clients.get(port).getInputStream());
        byte[] header = new byte[TcpPacketHeader.Size()];
        // readFully waits for every byte, or fails with EOFException when the stream ends or with
        // the socket's timeout.
        input.readFully(header);
        byte[] data = new byte[Helper.ConvertToInt(header)];
        input.readFully(data);
        assertEquals(Helper.ToUByte(header[4]), Crc32Calculator.ProcessSimpleSum(data));
        return data;
    }

    private DataPacket ReadPacket(int port) throws Exception
    {
        return __Formatter.Deserialize(Read(port));
    }

    /**
     * The caller's part: names commands by prefix and queues what reaches it for the tests to answer.
     * A command named Quick... is taken as a quick command.
     */
    private static class TestListener implements ICommandListener, IQuickCommandSerializer
    {
        private final BlockingQueue<CommandReceivedEventObject> __Commands = new LinkedBlockingQueue<CommandReceivedEventObject>();
        private final BlockingQueue<CommandReceivedEventObject> __InformationRequests = new LinkedBlockingQueue<CommandReceivedEventObject>();
        private final BlockingQueue<RequestResponseLink> __QuickCommands = new LinkedBlockingQueue<RequestResponseLink>();
        private final Semaphore __Connections = new Semaphore(0);
        private BinaryDataFormatter __Formatter;

        public IQuickCommandSerializer Create(BinaryDataFormatter formatter)
        {
            // Each serializer made here is a new TestListener carrying the channel's formatter;
            // the factory instance keeps a null one.
            TestListener serializer = new TestListener();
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
            RequestResponseLink link = eventObject.GetRequestResponseLink();
            // The && adds the link only for Quick names, and add on this unbounded queue returns
            // true. So those commands are taken as quick, and all others go on to CommandReceived.
            return link.CommandName().startsWith("Quick") && __QuickCommands.add(link);
        }

        public void CommandReceived(CommandReceivedEventObject eventObject)
        {
            __Commands.add(eventObject);
        }

        public void InformationRequestReceived(CommandReceivedEventObject eventObject)
        {
            __InformationRequests.add(eventObject);
        }

        public void ConnectionEstablished()
        {
            __Connections.release();
        }
    }
}
