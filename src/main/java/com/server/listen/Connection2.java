/*
 * Both sides follow the same flow: handshake or connect, then either direct reads or startSession,
 * then send and readString, until close or a lost stream ends it. The reader thread, readString
 * and pollMessage share the queue. lastReceived is stamped on every line and feeds isLive and its
 * other names.
 */
package com.server.listen;

import com.calrevia.server.core.common.ServerConfig;
import com.velravik.desktop.util.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One TLS connection carrying one XML element per line (UTF-8, '\n' terminated). It is used by
 * both sides: a server hands an accepted socket to handshake, a client calls connect. Lines are
 * read directly with readString until startSession starts a reader thread; from then on they are
 * queued, and readString, hasMessages and pollMessage take them from the queue. A lost
 * connection queues one null message.
 */
public class Connection2
{
	/**
	 * Static, so setDebug and setVerbose switch tracing for every connection at once.
	 */
	private static volatile boolean debug = false;

	private static volatile boolean verbose = false;

	/**
	 * Guarded by the class lock in the constructor, so ids are unique within the process and start
	 * at 1.
	 */
	private static int lastId = 0;

	/** Stands for the null message in the queue. */
	private static final Object LOST = new Object();

	/** The socket under this connection; shutdown closes it. */
	protected final Channel channel = new Channel();

	/**
	 * Unbounded; it needs the LOST marker because LinkedBlockingQueue refuses null elements.
	 */
	private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

	private final int id;

	private BufferedReader in;

	private Writer out;

	/**
	 * Null until startSession; readString uses it to choose between direct reads and the queue.
	 */
	private volatile Thread reader;

	private volatile boolean closed = false;

	private volatile long lastReceived = System.currentTimeMillis();

	/**
	 * The socket of a connection. shutdown closes it, which ends any read in progress.
	 */
	protected static class Channel
	{
		SSLSocket socket;

		public void shutdown()
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (IOException e)
			{
				// A failing close is ignored, and the socket is treated as gone either way.
				;
			}
		}
	}

	public Connection2()
	{
		synchronized (Connection2.class)
		{
			id = ++lastId;
		}
	}

	/**
	 * When set, every line sent and received is printed to stdout.
	 */
	public static void setDebug(boolean on)
	{
		debug = on;
	}

	/**
	 * When set, every line sent and received is written to the log as "s<id>: ..." or "r<id>: ...".
	 */
	public static void setVerbose(boolean on)
	{
		verbose = on;
	}

	/**
	 * Completes the TLS handshake of an accepted socket and opens the line streams. Returns null
	 * when the connection is ready, else the error text.
	 */
	public String handshake(SSLSocket socket)
	{
		try
		{
			// Stored before the handshake so that a failing handshake can still close the socket
			// through shutdown.
			channel.socket = socket;
			socket.startHandshake();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// Restarts the heartbeat clock so that idle time counts from now, not from
			// construction.
			lastReceived = System.currentTimeMillis();
			return null;
		}
		catch (IOException e)
		{
			closed = true;
			channel.shutdown();
			return e.toString();
		}
	}

	/**
	 * Opens a TLS connection to host:port. Returns null when connected, else the error text.
	 */
	public String connect(String host, int port)
	{
		try
		{
			SSLSocket socket = (SSLSocket)SSLSocketFactory.getDefault().createSocket(host, port);
			return handshake(socket);
		}
		catch (IOException e)
		{
			closed = true;
			return e.toString();
		}
	}

	/**
	 * Starts the reader thread that queues incoming lines. Calling it again does nothing.
	 */
	public synchronized void startSession()
	{
		if (reader != null)
			return;
		reader = new Thread("ioRecv-" + id)
		{
			@Override
			public void run()
			{
				String line;
				while ((line = readLine()) != null)
					queue.add(line);
				// The LOST marker wakes a reader blocked in take, which then gets null.
				queue.add(LOST);
				onConnectionLost();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Sends one message as one line. A failed write closes the connection.
	 */
	public void send(String message)
	{
		// Messages on a closed or never-opened connection are dropped silently, and so are null
		// messages.
		if (closed || out == null || message == null)
			return;
		if (debug)
			System.out.println("s" + id + ": " + message);
		if (verbose)
			Logger2.log("s" + id + ": " + message);
		// The channel lock keeps lines written by different threads from interleaving, and flush
		// shares it.
		synchronized (channel)
		{
			try
			{
				out.write(message);
				out.write('\n');
				out.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}
	}

	public void sendMessage(String message)
	{
		send(message);
	}

	/**
	 * Blocks for the next message; null when the connection is closed.
	 */
	public String readString()
	{
		// Before startSession, the caller reads the stream itself on its own thread.
		if (reader == null)
		{
			String line = readLine();
			if (line == null)
				onConnectionLost();
			return line;
		}
		// Without this check, a read after LOST was taken would block forever on the empty queue.
		if (closed && queue.isEmpty())
			return null;
		try
		{
			Object o = queue.take();
			return (o == LOST) ? null : (String)o;
		}
		catch (InterruptedException e)
		{
			// An interrupt is read as a closed connection; take clears the thread's interrupt
			// flag.
			return null;
		}
	}

	public String readMessage()
	{
		return readString();
	}

	public boolean hasMessages()
	{
		// Also true when only the LOST marker is queued.
		return !queue.isEmpty();
	}

	/**
	 * The next queued message without waiting; null when none is queued or when it stands for the
	 * lost connection.
	 */
	public String pollMessage()
	{
		Object o = queue.poll();
		return (o == null || o == LOST) ? null : (String)o;
	}

	private String readLine()
	{
		try
		{
			String line = in.readLine();
			if (line != null)
			{
				lastReceived = System.currentTimeMillis();
				if (debug)
					System.out.println("r" + id + ": " + line);
				if (verbose)
					Logger2.log("r" + id + ": " + line);
			}
			return line;
		}
		catch (SocketTimeoutException e)
		{
			// Reached when restrict set a read timeout and the peer stayed silent; the connection
			// is then treated as lost.
			Logger2.log("connection " + getName() + " timed out");
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public boolean isClosed()
	{
		return closed || channel.socket == null || channel.socket.isClosed();
	}

	public void close()
	{
		closed = true;
		channel.shutdown();
	}

	public void flush()
	{
		synchronized (channel)
		{
			try
			{
				if (out != null)
					out.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}
	}

	/**
	 * Open, and a line arrived within the heartbeat timeout (clients ping to stay live).
	 */
	public boolean isLive()
	{
		// With a 30000 ms timeout, a connection last heard from 31000 ms ago is not live, even
		// while its socket is open.
		return !isClosed()
				&& System.currentTimeMillis() - lastReceived < ServerConfig.getHeartbeatTimeout();
	}

	public boolean isAlive()
	{
		return isLive();
	}

	public boolean isDead()
	{
		return !isLive();
	}

	public boolean isIdle()
	{
		return !isLive();
	}

	public String getName()
	{
		if (channel.socket == null)
			return "#" + id;
		// Once a socket exists, the name is the peer's address and port; before that it is "#"
		// followed by the id.
		return getRemoteAddress() + ":" + channel.socket.getPort();
	}

	public String getRemoteAddress()
	{
		if (channel.socket == null)
			return null;
		return channel.socket.getInetAddress().getHostAddress();
	}

	/**
	 * Limits how long a read may wait: a restricted connection that stays silent for the
	 * heartbeat timeout is dropped.
	 */
	public void restrict()
	{
		try
		{
			// SO_TIMEOUT makes a blocked readLine throw SocketTimeoutException, which readLine
			// turns into null.
			if (channel.socket != null)
				channel.socket.setSoTimeout(ServerConfig.getHeartbeatTimeout());
		}
		catch (IOException e)
		{
			Logger2.logException(e);
		}
	}

	/**
	 * Called when the peer is gone (end of stream or a read error).
	 */
	protected void onConnectionLost()
	{
		// Subclasses may override this; the default only closes, and the reader thread has already
		// queued LOST before calling it.
		close();
	}
}
