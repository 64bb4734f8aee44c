/*
 * Runs a TCP server that accepts one client on each of six fixed ports and exchanges frames with
 * it, each frame being a header that carries a body length and a checksum byte, followed by the
 * body. Listen starts one ClientDataExchanger thread per port. Each thread opens a server socket,
 * accepts a single connection and stores its socket, streams and buffers in the gateway's fields
 * for that port, then loops in RecieveDataFromClient until the link drops, when it listens again.
 * Received frames are split, checked against their header checksum and handed to the data
 * listener. The Send, SendLarge, Notify and similar methods write a header and body on the
 * matching port while holding a lock on that port's socket. A header found at the very end of one
 * read is kept per thread in a shared map, so the next call can use it.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.Helper;

import Communication.Crc32Calculator;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Communication.IPacketGateway;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class TcpPacketGateway implements IPacketGateway
{
	/**
	 * Fixes the six listening ports and creates the reusable GPIO receive cache and the
	 * thread-safe map of pending headers; sockets, streams and buffers stay null until each port's
	 * thread accepts a client.
	 */
	public TcpPacketGateway(IDataListener dataListener)
	{
		__DataListener = dataListener;
		__GPIOPort = 3333;
		__SendReceivePort = 4444;
		__ReservePort = 4446;
		__LargePort = 4445;
		__NotifyPort = 5555;
		__InformationPort = 6666;
		__GPIOCache = new ByteArrayList(DEFAULT_BUFFER_SIZE, false);
		__ThreadToLastHeaderInData = java.util.Collections.synchronizedMap(new HashMap<Thread, TcpPacketHeader>());
		__LogLock = new Object();
	}

	/**
	 * Sets only the log lock, so the ports stay zero and the GPIO cache and pending-header map
	 * stay null.
	 */
	protected TcpPacketGateway()
	{
		__LogLock = new Object();
	}

	protected int __GPIOPort;
	protected int __SendReceivePort;
	protected int __ReservePort;
	protected int __LargePort;
	protected int __NotifyPort;
	protected int __InformationPort;
	protected ClientDataExchanger __SendReceiveThread;
	protected ClientDataExchanger __ReserveThread;
	protected ClientDataExchanger __LargeThread;
	protected ClientDataExchanger __NotifyThread;
	protected ClientDataExchanger __GPIOThread;
	protected ClientDataExchanger __InformationThread;
	protected java.nio.channels.WritableByteChannel __LargeByteChannel;
	protected java.nio.channels.WritableByteChannel __ReserveByteChannel;
	protected java.nio.channels.WritableByteChannel __NotifyByteChannel;
	protected java.nio.channels.WritableByteChannel __GPIOByteChannel;
	protected java.nio.channels.WritableByteChannel __SendReceiveByteChannel;
	protected java.nio.channels.WritableByteChannel __InformationByteChannel;
	protected java.net.Socket __SendReceiveSocket, __ReserveSocket, __LargeSocket,
			__NotifySocket, __GPIOSocket, __InformationSocket;
	protected byte[] __SendReceiveBuffer, __SendReceiveHeader,
			__ReserveBuffer, __ReserveHeader,
			__LargeBuffer, __LargeHeader,
			__NotifyBuffer, __NotifyHeader,
			__GPIOHeader, __GPIOBuffer,
			__InformationBuffer, __InformationHeader;
	protected Common.ByteArrayList __GPIOCache;
	protected OutputStream __SendReceiveOutputStream, __ReserveOutputStream, __LargeOutputStream,
			__NotifyOutputStream, __GPIOOutputStream, __InformationOutputStream;
	protected InputStream __SendReceiveInputStream, __ReserveInputStream, __LargeInputStream,
			__NotifyInputStream, __GPIOInputStream, __InformationInputStream;
	/**
	 * Set when a one-byte ping goes out; cleared when a one-byte read comes back or the ping write
	 * fails. A read timeout while it is set closes that connection's streams.
	 */
	protected boolean __AnswerOnPingExpected;
	/**
	 * Holds, per receiving thread, a header parsed at the very end of a read whose body has not
	 * arrived yet; a null value means none is pending.
	 */
	protected java.util.Map<Thread, TcpPacketHeader> __ThreadToLastHeaderInData;
	/**
	 * Receive buffer size on the send/receive, reserve and large ports, the socket buffer size
	 * requested there, and the largest chunk SendBytes writes in one call.
	 */
	protected final static int MAX_BUFFER_SIZE = 2098152;
	protected final static int DEFAULT_BUFFER_SIZE = 8192;
	protected final static long MAX_TIME_TO_WAIT_STOPPING_THREAD = 500;
	protected final static int GPIO_SOCKET_TIMEOUT = 20000;
	protected IDataListener __DataListener;
	/**
	 * Guards multi-line log output so that lines from the six port threads do not interleave.
	 */
	protected final Object __LogLock;

	/**
	 * One thread per port: accepts a client, wires its streams into the outer gateway's fields for
	 * that port, and keeps reading frames until it is stopped or disconnected.
	 */
	protected class ClientDataExchanger extends Thread
	{
		protected java.net.Socket __Socket;
		protected BufferedOutputStream __OutputStream;
		protected WritableByteChannel __OutputByteChannel;
		protected InputStream __InputStream;
		protected int __Port;
		protected byte[] __DataBuffer;
		protected byte[] __HeaderBuffer;
		protected java.net.ServerSocket __ServerSocket;
		/**
		 * Set by StopListening from another thread; the receive loop checks it between frames.
		 */
		protected boolean __StopListening;

		public ClientDataExchanger(int port, java.net.Socket socket)
		{
			super("ClientDataExchanger: " + port);
			__Port = port;
			__Socket = socket;
		}

		/**
		 * Blocks until a client connects. If ListenInternal returns null, nothing else is set up.
		 * Otherwise the port number decides which set of outer fields gets this connection's
		 * socket, streams, channel and buffers. The send/receive, reserve and large ports get
		 * MAX_BUFFER_SIZE data buffers; the other three get DEFAULT_BUFFER_SIZE.
		 */
		protected void InitializeSocket() throws IOException
		{
			__ServerSocket = new java.net.ServerSocket(__Port);
			// Weights bandwidth highest, then latency, then connection time.
			__ServerSocket.setPerformancePreferences(0, 1, 2);
			__ServerSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
			
	        __Socket = ListenInternal(__ServerSocket, __Port == __SendReceivePort);

	        if (__Socket == null)
	        {
	        	return;
	        }

			__InputStream = __Socket.getInputStream();
			__OutputStream = new BufferedOutputStream(__Socket.getOutputStream());
	        // The channel wraps the same buffered stream, so bytes written through it follow
	        // earlier stream writes in order and go out with the same flush.
	        __OutputByteChannel = java.nio.channels.Channels.newChannel(__OutputStream);
			__HeaderBuffer = new byte[TcpPacketHeader.Size()];
			byte[] dataBuffer;

	        if (__Port == __SendReceivePort)
	        {
	        	__SendReceiveSocket = __Socket;
	        	__SendReceiveSocket.setSendBufferSize(MAX_BUFFER_SIZE);
	        	__SendReceiveSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
	        	__SendReceiveInputStream = __InputStream;
	        	__SendReceiveOutputStream = __OutputStream;
	        	__SendReceiveByteChannel = __OutputByteChannel;
	            dataBuffer = new byte[MAX_BUFFER_SIZE];
				__DataBuffer = dataBuffer;
	            __SendReceiveBuffer = dataBuffer;
	            __SendReceiveHeader = __HeaderBuffer;
	        }
	        else if (__Port == __ReservePort)
	        {
	        	__ReserveSocket = __Socket;
	        	__ReserveSocket.setSendBufferSize(MAX_BUFFER_SIZE);
	        	__ReserveSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
	        	__ReserveInputStream = __InputStream;
	        	__ReserveOutputStream = __OutputStream;
	        	__ReserveByteChannel = __OutputByteChannel;
	            dataBuffer = new byte[MAX_BUFFER_SIZE];
				__DataBuffer = dataBuffer;
	            __ReserveBuffer = dataBuffer;
	            __ReserveHeader = __HeaderBuffer;
	        }
	        else if (__Port == __LargePort)
	        {
	        	__LargeSocket = __Socket;
	        	__LargeSocket.setSendBufferSize(MAX_BUFFER_SIZE);
	        	__LargeSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
	        	__LargeInputStream = __InputStream;
	        	__LargeOutputStream = __OutputStream;
	        	__LargeByteChannel = __OutputByteChannel;
	            dataBuffer = new byte[MAX_BUFFER_SIZE];
				__DataBuffer = dataBuffer;
	            __LargeBuffer = dataBuffer;
	            __LargeHeader = __HeaderBuffer;
	        }
	        else if (__Port == __NotifyPort)
	        {
	        	__NotifySocket = __Socket;
	        	__NotifyInputStream = __InputStream;
	        	__NotifyOutputStream = __OutputStream;
	        	__NotifyByteChannel = __OutputByteChannel;
	            dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
				__DataBuffer = dataBuffer;
	            __NotifyBuffer = dataBuffer;
	            __NotifyHeader = __HeaderBuffer;
	            // A fresh notify connection starts with no ping reply pending.
	            __AnswerOnPingExpected = false;
	        }
	        else if (__Port == __GPIOPort)
	        {
	        	__GPIOSocket = __Socket;
	            __GPIOInputStream = __InputStream;
				__GPIOOutputStream = __OutputStream;
				__GPIOByteChannel = __OutputByteChannel;
				dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
				__DataBuffer = dataBuffer;
				__GPIOBuffer = dataBuffer;
				__GPIOHeader = __HeaderBuffer;
	        }
	        else if (__Port == __InformationPort)
	        {
	        	__InformationSocket = __Socket;
	            __InformationInputStream = __InputStream;
				__InformationOutputStream = __OutputStream;
				__InformationByteChannel = __OutputByteChannel;
				dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
				__DataBuffer = dataBuffer;
				__InformationBuffer = dataBuffer;
				__InformationHeader = __HeaderBuffer;
	        }
		}

		/**
		 * Ping delay and interval, in milliseconds.
		 */
		protected static final int PINGER_PERIOD = 30000;

		/**
		 * Schedules Ping on a daemon timer, which does not keep the process alive. The first ping
		 * goes out after 30 seconds, then another every 30 seconds.
		 */
		protected void InitializePinging()
		{
			new java.util.Timer(true).schedule(new java.util.TimerTask()
			{
				public void run()
				{
					Ping();
				}
			}, PINGER_PERIOD, PINGER_PERIOD);
		}

		/**
		 * Writes the single byte 4 and flushes. It holds the socket lock, which SendInternal takes
		 * on the same socket, so the byte cannot land inside a frame being written. ReceiveHeader
		 * takes the reply as a one-byte read. When the write fails, this returns false and clears
		 * the pending flag.
		 */
		protected boolean Ping()
		{
			boolean result = true;

			try
			{
				synchronized (__Socket)
				{
					__AnswerOnPingExpected = true;
					__OutputStream.write(new byte[]{4});
					__OutputStream.flush();
				}
			}
			catch(Exception ex)
			{
				result = false;
			}

			if (!result)
			{
				__AnswerOnPingExpected = false;
			}

			return result;
		}

		/**
		 * Closes the client socket and the server socket. It then clears the outer fields for the
		 * send/receive, reserve, large and notify ports, so IsConnected and the send paths see
		 * those connections as gone; the GPIO and information fields are left as they are.
		 */
		protected void FinalizeSocket() throws IOException
		{
			ShutdownSocket(__Socket);
			__ServerSocket.close();
			if (__Port == __SendReceivePort)
			{
				__SendReceiveSocket = null;
				__SendReceiveInputStream = null;
				__SendReceiveOutputStream = null;
			}
			else if (__Port == __ReservePort)
			{
				__ReserveSocket = null;
				__ReserveInputStream = null;
				__ReserveOutputStream = null;
			}
			else if (__Port == __LargePort)
			{
				__LargeSocket = null;
				__LargeInputStream = null;
				__LargeOutputStream = null;
			}
			else if (__Port == __NotifyPort)
			{
				__NotifySocket = null;
				__NotifyInputStream = null;
				__NotifyOutputStream = null;
			}
		}

		protected void StopListening()
		{
			__StopListening = true;
		}

		/**
		 * Each pass forces a collection, then accepts a client. It reports ConnectionEstablished
		 * whenever the GPIO, send/receive and notify ports are all connected at that moment, so
		 * the listener may hear it more than once, from any port thread that connects while those
		 * three are up. Any exception is logged and ends the thread without listening again.
		 */
		public void run()
		{
			boolean clientConnected = false;

			try
			{
	            for(;;)
	            {
		            System.gc();

		            InitializeSocket();
		            clientConnected = true;

		            if (TcpPacketGateway.this.IsConnected())
		            {
		            	__DataListener.ConnectionEstablished();
		            }

	                while(!__StopListening && clientConnected)
	                {
	                	clientConnected = TcpPacketGateway.this.RecieveDataFromClient(__Socket,
	                															__InputStream,
	                															__OutputStream,
	                															__HeaderBuffer,
	                															__DataBuffer);
	                }

	                // A lost connection restarts listening on the port, unless the listener was stopped
	                if (clientConnected || __StopListening)
	            	{
	                	return;
	                }
	            }
			}
			catch(Exception ex)
			{
				AtolaLogger.WriteError(ex);
			}
		}
	}

	/**
	 * Does nothing for a null or already closed socket. Otherwise it shuts down both directions
	 * before closing, so the peer sees end of stream.
	 */
	protected void ShutdownSocket(Socket socket) throws IOException
	{
		if (socket == null || socket.isClosed())
		{
			return;
		}

		socket.shutdownInput();
		socket.shutdownOutput();
		socket.close();
	}

	/**
	 * Throws when the checksum computed over the received body differs from the one stored in its
	 * header.
	 */
	protected final static void CheckAcceptedData(byte[] byteData, TcpPacketHeader header) throws TcpCommunicationException
	{
		int computedCrc32 = Crc32Calculator.ProcessSimpleSum(byteData);

        if (computedCrc32 != header.Crc32())
        {
        	throw new TcpCommunicationException("computedCrc32 != header.GetCrc32()");
        }
	}

	/**
	 * Writes the body length at the start of headerBuffer and the low byte of the body's checksum
	 * right after it; for example, a sum of 0x1234 is stored as 0x34. CreateTcpPacketHeader reads
	 * the checksum from index 4, so the length must take exactly four bytes for writer and reader
	 * to agree.
	 */
	protected final static void CreateHeader(byte[] data, byte[] headerBuffer)
	{
		int crc32 = Crc32Calculator.ProcessSimpleSum(data);
		byte[] lengthBytes = Helper.ConvertToBytes(data.length);
		System.arraycopy(lengthBytes, 0, headerBuffer, 0, lengthBytes.length);
		headerBuffer[lengthBytes.length] = (byte)crc32;
	}

	/**
	 * Frames a list whose payload may continue in a linked copy buffer, so that the receiver sees
	 * one body. The length is the list size plus the linked buffer's data size, and the checksum
	 * is the sum of both partial sums. For example, 100 list bytes and 900 linked bytes give a
	 * length of 1000. The checksum's low byte goes into the last header byte, which is index 4 for
	 * a five-byte header.
	 */
	protected final static void CreateHeader(ByteArrayList data, byte[] headerBuffer)
	{
		int dataSize = data.Size();
		if (data.LinkedBuffer() != null)
		{
			dataSize += data.LinkedBuffer().DataSize();
		}
		Helper.ConvertToBytes(dataSize, headerBuffer);
		int crc32 = Crc32Calculator.ProcessSimpleSum(ByteBuffer.wrap(data.FixedCache()), data.Size());
		if (data.LinkedBuffer() != null)
		{
			crc32 += Crc32Calculator.ProcessSimpleSum(data.LinkedBuffer().ByteBuffer(), data.LinkedBuffer().DataSize());
		}
		headerBuffer[headerBuffer.length - 1] = (byte)crc32;
	}

	/**
	 * The int from the leading bytes is the body length, and byte 4, read as unsigned (0 to 255),
	 * is the checksum.
	 */
	protected final static TcpPacketHeader CreateTcpPacketHeader(byte[] headerBytes)
	{
		int length = Helper.ConvertToInt(headerBytes);
		int crc32 = Helper.ToUByte(headerBytes[4]);
		return new TcpPacketHeader(length, crc32);
	}

	/**
	 * Reads the rest of the buffer from offset on, as a frame cut short by a read goes on in the stream.
	 */
	private void ReadRest(InputStream inputStream, byte[] buffer, int offset) throws IOException
	{
		// readNBytes blocks until the count is met or the stream ends, so a shorter result can
		// only mean end of stream; when offset equals the length, nothing is read.
		if (inputStream.readNBytes(buffer, offset, buffer.length - offset) < buffer.length - offset)
		{
			throw new IOException("Connection with client was lost");
		}
	}

	/**
	 * Splits bytes that ran past the first body into packets: bytes starts with the body for
	 * header, followed by header and body pairs. For example, with a five-byte header, a length of
	 * 10 and 18 bytes read, bytes 0-9 form the first packet and 10-14 the next header. If that
	 * header announces 6 bytes, bytes 15-17 give three of them and three more are read from the
	 * stream. A checksum mismatch is thrown to the caller. Stream failures are logged and end the
	 * parse, keeping the packets found so far.
	 */
	protected void ParseMultiplePackets(TcpPacketHeader header,
																byte[] headerBuffer,
																byte[] bytes,
																java.util.ArrayList<byte[]> parsedPackets,
																InputStream inputStream) throws TcpCommunicationException
	{
		TcpPacketHeader currentHeader = header;
		int index = 0;

		try
		{
            do
            {
                if (currentHeader == null)
                {
                    int headerBytes = Math.min(headerBuffer.length, bytes.length - index);
                    System.arraycopy(bytes, index, headerBuffer, 0, headerBytes);
                    // A header cut short by the read is completed from the stream
                    ReadRest(inputStream, headerBuffer, headerBytes);
                    index += headerBytes;
                    currentHeader = CreateTcpPacketHeader(headerBuffer);

                    // A trailing header without its body is kept for the next read on this thread
                    if (index == bytes.length)
                    {
                    	__ThreadToLastHeaderInData.put(Thread.currentThread(), currentHeader);
                    	break;
                    }

                    if (index > bytes.length)
                    {
                    	throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
                    }
                }

                if (currentHeader.Length() < 0)
                {
                	throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
                }

                // The length was checked to be non-negative just above, so a zero length yields an
                // empty packet, which the caller skips.
                byte[] onePacket = new byte[currentHeader.Length()];
                int bodyBytes = Math.min(onePacket.length, bytes.length - index);
                System.arraycopy(bytes, index, onePacket, 0, bodyBytes);
                // A body cut short by the read is completed from the stream
                ReadRest(inputStream, onePacket, bodyBytes);
                index += bodyBytes;

                parsedPackets.add(onePacket);
                CheckAcceptedData(onePacket, currentHeader);
                currentHeader = null;
            }
            while (index < bytes.length);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			AtolaLogger.WriteCritical(e);
		}
		catch(IOException e)
		{
			AtolaLogger.WriteError(e);
		}
	}

	/**
	 * Builds the header for data in the port's shared header buffer and writes it without
	 * flushing. Callers hold the socket lock, so this buffer and the body that follows are not
	 * mixed with another sender's frame. Write failures are logged and rethrown, so SendInternal
	 * can retry or give up.
	 */
	protected void SendHeader(OutputStream outputStream, byte[] headerBuffer, byte[] data) throws IOException
	{
		if (outputStream == null)
		{
			throw new IllegalArgumentException("outputStream");
		}

		CreateHeader(data, headerBuffer);

		try
		{
			outputStream.write(headerBuffer);
		}
		catch(IOException e)
		{
			AtolaLogger.WriteCritical(e);
			throw e;
		}
	}

	/**
	 * Works like the array form, but the header covers the list and its linked buffer together.
	 */
	protected final void SendHeader(OutputStream outputStream, byte[] headerBuffer, ByteArrayList data) throws IOException
	{
		if (outputStream == null)
		{
			throw new IllegalArgumentException("outputStream");
		}

		CreateHeader(data, headerBuffer);

		try
		{
			outputStream.write(headerBuffer);
		}
		catch(IOException e)
		{
			AtolaLogger.WriteCritical(e);
			throw e;
		}
	}

	/**
	 * The result of a single read decides the case. Zero bytes returns the empty header. One byte
	 * is taken as a ping reply and also returns the empty header, so the caller reads again. A
	 * result of -1 means the client closed. Two or more bytes start a header whose rest is then
	 * read in full.
	 */
	protected TcpPacketHeader ReceiveHeader(InputStream inputStream, byte[] headerBytes) throws IOException
	{
		if (inputStream == null)
		{
			throw new IllegalArgumentException("inputStream");
		}

		TcpPacketHeader result = TcpPacketHeader.Empty();

		int readBytes = inputStream.read(headerBytes);
		if (readBytes == 0)
		{
			return result;
		}
		else if (readBytes == 1)
		{
			// A single byte is the answer to a ping
			if (__AnswerOnPingExpected)
			{
				__AnswerOnPingExpected = false;
			}

			return result;
		}
		else if (readBytes == -1)
		{
			throw new IOException("Connection with client was lost");
		}

		// A header split over several reads is completed from the stream
		ReadRest(inputStream, headerBytes, readBytes);

		result = CreateTcpPacketHeader(headerBytes);

		return result;
	}

	/**
	 * Writes dataSize bytes in chunks of at most MAX_BUFFER_SIZE; for example, 5,000,000 bytes go
	 * out as 2,098,152, 2,098,152 and 803,696. A zero size still makes one empty write.
	 */
	private void SendBytes(int dataSize,
					OutputStream outputStream,
					byte[] bytesToSend) throws IOException
	{
		int totalBytesSent = 0;

        do
        {
        	int bytesCount = dataSize - totalBytesSent;
            int size = bytesCount > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bytesCount;
            outputStream.write(bytesToSend, totalBytesSent, size);
            totalBytesSent += size;
        }
        while (totalBytesSent < dataSize);
	}

	/**
	 * Writes the body and always flushes, even after a failed write, so the buffered header bytes
	 * leave with it.
	 */
	protected void SendData(OutputStream outputStream, byte[] data) throws TcpCommunicationException, IOException
	{
		try
		{
			SendBytes(data.length, outputStream, data);
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			outputStream.flush();
		}
	}

	/**
	 * Sends the list's own bytes through the stream, then the first DataSize bytes of the linked
	 * copy buffer through the channel. The channel shares the stream's buffer, so both parts
	 * arrive in order as one body. The channel may write only part of the buffer per call, hence
	 * the loop. The buffer's limit and position are restored afterwards. The buffer goes back to
	 * CopyBufferManager unless an IOException occurred; an UnsupportedOperationException is logged
	 * and swallowed.
	 */
	protected void SendData(OutputStream outputStream, WritableByteChannel byteChannel, ByteArrayList data) throws TcpCommunicationException, IOException
	{
		CopyBuffer linkedBuffer = data.LinkedBuffer();

		try
		{
			// A fixed list is sent from its backing cache, and only its first Size() bytes go out.
			byte[] bytesToSend = data.IsFixed() ? data.FixedCache() : data.AsArray();
			int dataSize = data.Size();

			SendBytes(dataSize, outputStream, bytesToSend);

			if (linkedBuffer == null)
			{
				return;
			}

			ByteBuffer byteBuffer = linkedBuffer.ByteBuffer();
			if (byteBuffer != null)
			{
				byteBuffer.position(0);
				int originalCapacity = byteBuffer.capacity();
				byteBuffer.limit(linkedBuffer.DataSize());
				
				do
				{
					byteChannel.write(byteBuffer);
				}
				while (byteBuffer.hasRemaining());

				byteBuffer.limit(originalCapacity);
				byteBuffer.rewind();
			}
		}
		catch(IOException e)
		{
			// The linked buffer stays with the data, which may be sent again
			linkedBuffer = null;
			throw e;
		}
		catch(UnsupportedOperationException e)
		{
			AtolaLogger.WriteCritical(e);
		}
		finally
		{
			outputStream.flush();

			if (linkedBuffer != null)
			{
				CopyBufferManager.Instance().Free(linkedBuffer);
			}
		}
	}

	protected void LogListeningSocket(java.net.ServerSocket serverSocket)
	{
		synchronized(__LogLock)
		{
			AtolaLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
		}
	}

	/**
	 * Logs the port, the last command recorded by TcpPacketManager and the exception as one block
	 * under the log lock.
	 */
	protected void LogSocketException(java.net.Socket socket, Exception e)
	{
		synchronized(__LogLock)
		{
			AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
			AtolaLogger.WriteInfo("Last command: " + TcpPacketManager.Instance().LastCommand());
			AtolaLogger.WriteError(e);
		}
	}

	private int ReadInputStream(InputStream inputStream, byte[] dataBuffer) throws IOException
	{
		return inputStream.read(dataBuffer);
	}

	/**
	 * Reads one frame body after its header has been read. Reading continues while fewer than
	 * header.Length() bytes have arrived. It also continues while the running total is an exact
	 * multiple of the buffer size and more bytes are waiting: 8,192 bytes read into an 8,192-byte
	 * buffer for a 100-byte frame, with data pending, triggers another read. Anything past the
	 * announced length goes to ParseMultiplePackets. End of stream or an IOException stops
	 * reading, and whatever arrived is checked as it is.
	 */
	protected ArrayList<byte[]> ReceiveData(InputStream inputStream,
												TcpPacketHeader header,
												byte[] headerBuffer,
												byte[] dataBuffer) throws TcpCommunicationException
	{
		if (TcpPacketHeader.Empty().equals(header))
		{
			throw new IllegalArgumentException("header");
		}

		if (inputStream == null)
		{
			throw new IllegalArgumentException("inputStream");
		}

		if (header.Length() < 0)
		{
			throw new TcpCommunicationException("header.Length() < 0. Unable to receive incoming byte data");
		}

		// The GPIO thread is recognised by its input stream and reuses one cleared cache instead
		// of creating a new list per frame.
		boolean isGPIOThread = inputStream.equals(__GPIOInputStream);
		ByteArrayList allBytes;
		if (isGPIOThread)
		{
			__GPIOCache.Clear();
			allBytes = __GPIOCache;
		}
		else
		{
			// The initial capacity is capped at MAX_BUFFER_SIZE, whatever length the header
			// announces.
			allBytes = new ByteArrayList(Math.min(header.Length(), MAX_BUFFER_SIZE), false);
		}

		ArrayList<byte[]> result = new ArrayList<byte[]>(1);
		int bytesRead = 0;

		try
		{
	        do
	        {
	        	int nextBytesRead = ReadInputStream(inputStream, dataBuffer);

	        	if (nextBytesRead < 0)
	        	{
	        		break;
	        	}

	            bytesRead += nextBytesRead;

	            allBytes.Add(dataBuffer, 0, nextBytesRead);
	        }
	        while (bytesRead < header.Length() || bytesRead % dataBuffer.length == 0 && inputStream.available() > 0);
		}
		catch(IOException e)
		{
			AtolaLogger.WriteError(e);
		}

		byte[] bytes = isGPIOThread ? allBytes.ToArray() : allBytes.AsArray();

		// More bytes than announced means several packets arrived together
		if (bytes.length > header.Length())
		{
			ParseMultiplePackets(header, headerBuffer, bytes, result, inputStream);
		}
		else
		{
			result.add(bytes);
			CheckAcceptedData(bytes, header);
		}

		return result;
	}
 
	/**
	 * Logs, waits for one client, applies the socket options and logs the client address. The
	 * server socket is closed in every case, so each call accepts at most one connection, and
	 * listening again needs a new server socket. Returns null when accept itself fails; a failure
	 * after accept still returns the accepted socket.
	 */
	protected Socket ListenInternal(ServerSocket serverSocket,
			boolean isSendRecievePort) throws IOException
	{
		Socket socket = null;

		try {
			LogListeningSocket(serverSocket);

			socket = serverSocket.accept();

			AtolaLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());

			SetSocketOptions(socket);

			AtolaLogger.WriteInfo(" Client '"
					+ socket.getInetAddress().toString() 
					+ "' connected to port " + socket.getLocalPort());

		} catch (SocketException e) {
			LogSocketException(socket, e);
		} catch (Exception e) {
			LogSocketException(socket, e);
		} finally {
			serverSocket.close();
			serverSocket = null;
		}

		return socket;
	}

	/**
	 * Logs the prefix followed by each byte as a signed decimal and a space; for example, bytes 1
	 * and 0xFF give "1 -1 ".
	 */
	protected void Dump(String prefix, byte[] bytes)
	{
		String s = prefix;

		for(int i = 0; i < bytes.length; i++)
		{
			s += bytes[i] + " ";
		}

		AtolaLogger.Write(s);
	}

	/**
	 * Handles one frame for the calling port thread and returns whether to keep the connection.
	 * The header comes from the pending-header map if ParseMultiplePackets left one for this
	 * thread; otherwise it is read from the stream, repeating while only ping replies arrive.
	 * Socket and I/O errors return false, so run listens again. A read timeout returns false only
	 * on the GPIO socket; elsewhere it returns true with nothing read. Packets of length 1 are
	 * echoed back, longer ones go to the data listener, and empty ones are ignored.
	 */
	protected boolean RecieveDataFromClient(java.net.Socket socket,
			InputStream inputStream, OutputStream outputStream,
			byte[] headerBuffer,
			byte[] dataBuffer) throws IOException, TcpCommunicationException {
		TcpPacketHeader header = TcpPacketHeader.Empty();

		// Registers the thread with no pending header on its first call.
		if (!__ThreadToLastHeaderInData.containsKey(Thread.currentThread()))
		{
			__ThreadToLastHeaderInData.put(Thread.currentThread(), null);
		}

		try {
			if (outputStream == null) {
				throw new IllegalArgumentException("outputStream");
			}

			if (inputStream == null) {
				throw new IllegalArgumentException("inputStream");
			}

			if (socket == null) {
				throw new IllegalArgumentException("socket");
			}

			TcpPacketHeader lastHeaderInData = __ThreadToLastHeaderInData.get(Thread
					.currentThread());

			while (TcpPacketHeader.Empty().equals(header)) {
				if (lastHeaderInData == null) {
					header = ReceiveHeader(inputStream, headerBuffer);
				} else {
					header = lastHeaderInData;
					__ThreadToLastHeaderInData.put(Thread.currentThread(),
							null);
				}
			}
		}
		catch(java.net.SocketTimeoutException e)
		{
			// A timeout while a ping reply is still outstanding closes both streams, so the next
			// read on this connection fails and the connection is dropped.
			if (__AnswerOnPingExpected)
			{
				__AnswerOnPingExpected = false;

				try
				{
					outputStream.close();
					inputStream.close();
				}
				catch(IOException ex)
				{
					AtolaLogger.WriteWarning(ex);
				}
			}

			LogSocketException(socket, e);

			if (socket == __GPIOSocket)
			{
				return false;
			}
		}
		catch (SocketException e) {
			LogSocketException(socket, e);
			return false;
		}
		catch (IOException e) {
			LogSocketException(socket, e);
			return false;
		}
		catch (java.lang.ThreadDeath e)
		{
			// ThreadDeath comes from StopClientThread stopping this thread. It is logged and
			// swallowed, and run then ends because the stop flag was set first.
			AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
			AtolaLogger.WriteInfo(e.getMessage());
		}
		catch(Exception e)
		{
			LogSocketException(socket, e);
		}

		// No header means a timeout or a swallowed error; the connection is kept and the next call
		// reads again.
		if (TcpPacketHeader.Empty().equals(header)) {
			return true;
		}

		try
		{
			ArrayList<byte[]> bytePackets = ReceiveData(inputStream,
														header,
														headerBuffer,
														dataBuffer);

			for (int i = 0; i < bytePackets.size(); i++) {
				byte[] byteData = bytePackets.get(i);

				if (byteData.length > 0) {
					if (byteData.length == 1) {
						// Single-byte packets are sent straight back to the client
						SendInternal(socket, outputStream, headerBuffer,
								byteData);
					} else if (__DataListener != null) {
						// Lets the listener tell requests on the information port apart from the
						// rest.
						boolean isInformationRequest = socket == __InformationSocket;
						DataReceivedEventObject eventObject = new DataReceivedEventObject(this,
								byteData, isInformationRequest);

						__DataListener.DataRecieved(eventObject);
					}
				}
			}
		}
		catch (Exception e)
		{
			AtolaLogger.WriteError(e);
		}

		return true;
	}

	/**
	 * Writes header and body as one unit under the socket's lock, which Ping also takes. On the
	 * large and notify sockets a failed write is retried every 100 ms, up to 150 tries or about 15
	 * seconds. On the other sockets the first failure is thrown as TcpCommunicationException.
	 */
	protected void SendInternal(java.net.Socket socket,
			OutputStream outputStream, byte[] headerBuffer,
			byte[] data) throws TcpCommunicationException {
		int idleCounter = 0;
		while (idleCounter < 150) {
			try {
				synchronized (socket) {
					SendHeader(outputStream, headerBuffer, data);
					SendData(outputStream, data);
				}

				break;
			} catch (IOException e) {
				AtolaLogger.WriteError(e);

				// Only the large and notify channels retry after a failure
				if (socket.equals(__LargeSocket) || socket.equals(__NotifySocket))
				{
					Helper.ThreadSleep(100);
					idleCounter++;
				}
				else
				{
					throw new TcpCommunicationException(e.getMessage());
				}
			}
		}
	}

	/**
	 * ByteArrayList form of the same send, with the same lock and retry rules; the body may
	 * include the list's linked copy buffer.
	 */
	protected void SendInternal(java.net.Socket socket,
			OutputStream outputStream,
			WritableByteChannel byteChannel,
			byte[] headerBuffer,
			ByteArrayList data) throws TcpCommunicationException {
		int idleCounter = 0;
		while (idleCounter < 150) {
			try {
				synchronized (socket) {
					SendHeader(outputStream, headerBuffer, data);
					SendData(outputStream, byteChannel, data);
				}

				break;
			} catch (IOException e) {
				AtolaLogger.WriteError(e);

				if (socket.equals(__LargeSocket) || socket.equals(__NotifySocket))
				{
					Helper.ThreadSleep(100);
					idleCounter++;
				}
				else
				{
					throw new TcpCommunicationException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Sets the stop flag before stopping the thread, so the loop still ends if the thread catches
	 * ThreadDeath. A thread stopping itself is only flagged, not stopped, and its sockets are
	 * closed either way.
	 */
	protected void StopClientThread(ClientDataExchanger thread)
		throws InterruptedException, IOException
	{
        if (thread != null)
        {
            thread.StopListening();

            if (Thread.currentThread() != thread)
            {
            	thread.stop();
            }

            thread.FinalizeSocket();
            thread = null;
        }
	}

	/**
	 * Disables Nagle's algorithm so small frames, such as one-byte pings and echoes, go out at
	 * once, and weights latency and bandwidth equally above connection time.
	 */
	protected void SetSocketOptions(Socket socket) throws SocketException
	{
		socket.setTcpNoDelay(true);
		socket.setPerformancePreferences(0, 2, 2);
	}

	/**
	 * Closes the connected sockets without stopping their threads, so each reader sees the loss
	 * and run listens on its port again.
	 */
	void ShutdownSockets() throws IOException {
		ShutdownSocket(__SendReceiveSocket);
		ShutdownSocket(__NotifySocket);
		ShutdownSocket(__GPIOSocket);
		ShutdownSocket(__LargeSocket);
		ShutdownSocket(__ReserveSocket);
	}

	/**
	 * Stops the six port threads and closes their sockets.
	 */
	void Stop() throws InterruptedException, IOException {
		StopClientThread(__SendReceiveThread);
		StopClientThread(__NotifyThread);
		StopClientThread(__GPIOThread);
		StopClientThread(__InformationThread);
		StopClientThread(__LargeThread);
		StopClientThread(__ReserveThread);
	}

	/**
	 * Sends one frame on the send/receive connection; data must not be null.
	 */
	void Send(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__SendReceiveSocket, __SendReceiveOutputStream, __SendReceiveHeader, data);
	}

	void SendReserve(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__ReserveSocket, __ReserveOutputStream, __ReserveHeader, data);
	}

	void Send(ByteArrayList data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__SendReceiveSocket, __SendReceiveOutputStream,
						__SendReceiveByteChannel, __SendReceiveHeader, data);
	}

	void SendReserve(ByteArrayList data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__ReserveSocket, __ReserveOutputStream,
				__ReserveByteChannel, __ReserveHeader, data);
	}

	/**
	 * Large-port sends retry after failures for about 15 seconds; see SendInternal.
	 */
	void SendLarge(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__LargeSocket, __LargeOutputStream, __LargeHeader, data);
	}

	void SendLarge(ByteArrayList data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__LargeSocket, __LargeOutputStream,
				__LargeByteChannel, __LargeHeader, data);
	}

	void SendToGPIO(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__GPIOSocket, __GPIOOutputStream,
				__GPIOHeader, data);
	}

	void SendToGPIO(ByteArrayList data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__GPIOSocket, __GPIOOutputStream,
				__GPIOByteChannel, __GPIOHeader, data);
	}

	/**
	 * Notify sends retry after failures the same way large-port sends do.
	 */
	void Notify(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__NotifySocket, __NotifyOutputStream, __NotifyHeader,
				data);
	}

	void SendInformation(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__InformationSocket, __InformationOutputStream, __InformationHeader,
				data);
	}

	void SendInformation(ByteArrayList data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__InformationSocket, __InformationOutputStream, __InformationByteChannel, __InformationHeader,
				data);
	}

	/**
	 * Returns the local address the send/receive client connected to; that connection must already
	 * exist.
	 */
	final String GetIP() {
		return __SendReceiveSocket.getLocalAddress().getHostAddress();
	}

	/**
	 * Returns an empty string unless the GPIO, send/receive and notify connections are all up.
	 */
	final String GetRemoteIP() {
		String result = "";

		if (IsConnected()) {
			result = __SendReceiveSocket.getInetAddress().getHostAddress();
		}

		return result;
	}

	/**
	 * True only when the GPIO, send/receive and notify sockets are all set and connected; the
	 * reserve, large and information ports do not count.
	 */
	public boolean IsConnected() {
		return (__GPIOSocket != null && __SendReceiveSocket != null && __NotifySocket != null) &&
				(__GPIOSocket.isConnected() &&
				__SendReceiveSocket.isConnected() && __NotifySocket.isConnected());
	}

	/**
	 * Starts one non-daemon thread per port, so the process stays alive while they listen; the
	 * sockets passed in are replaced once a client connects. The send/receive thread runs at
	 * priority NORM_PRIORITY + 3 (8) and the GPIO thread at MIN_PRIORITY + 2 (3). Returns at once,
	 * without waiting for any client.
	 */
	public void Listen() throws TcpCommunicationException, IOException {
		__SendReceiveThread = new ClientDataExchanger(__SendReceivePort,
				__SendReceiveSocket);
		__SendReceiveThread.setDaemon(false);
		__SendReceiveThread.setPriority(Thread.NORM_PRIORITY + 3);
		__SendReceiveThread.start();

		__ReserveThread = new ClientDataExchanger(__ReservePort,
				__ReserveSocket);
		__ReserveThread.setDaemon(false);
		__ReserveThread.start();

		__LargeThread = new ClientDataExchanger(__LargePort,
				__LargeSocket);
		__LargeThread.setDaemon(false);
		__LargeThread.start();

		__NotifyThread = new ClientDataExchanger(__NotifyPort,
				__NotifySocket);
		__NotifyThread.setDaemon(false);
		__NotifyThread.start();

		__GPIOThread = new ClientDataExchanger(__GPIOPort, __GPIOSocket);
		__GPIOThread.setDaemon(false);
		__GPIOThread.setPriority(Thread.MIN_PRIORITY + 2);
		__GPIOThread.start();

		__InformationThread = new ClientDataExchanger(__InformationPort,
				__InformationSocket);
		__InformationThread.setDaemon(false);
		__InformationThread.start();
	}
}
