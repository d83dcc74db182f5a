/*
 * Accepts TLS client connections on a listening port and passes each one either to a registered
 * ConnectionHandler or to an internal queue. bindPort opens the server socket. start binds it if
 * needed and launches a thread that runs run, which calls acceptClient in a loop until stop closes
 * the socket. Connections that pass their handshake and are not taken by the handler have their
 * session started and are queued, to be removed in arrival order by pollClient.
 */
package com.server.listen;

import com.velravik.desktop.util.Logger2;
import com.server.secure.ClientSession;

import java.io.IOException;
import java.net.BindException;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class ServerListener implements Runnable
{
	/**
	 * Queue shared between the accept thread and pollClient callers; both sides reach it through
	 * synchronized methods.
	 */
	private List clients;

	private int port;
	
	private volatile Thread thread;

	private volatile SSLServerSocket serverSocket;

	private ConnectionHandler listener;

	private boolean customHandler = false;

	public ServerListener(int port)
	{
		this.clients = new Vector();
		this.port = port;
		this.thread = null;
		this.serverSocket = null;
		this.listener = null;
	}

	public boolean bindPort(boolean searchPorts)
	{
		SSLServerSocketFactory ssf = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
		if (searchPorts)
		{
			int i = port;
			// The bound uses this.port, which changes only on success, so at most 200 ports are
			// tried, e.g. 5000 through 5199.
			while (i < this.port + 200)
			{
				try
				{
					this.serverSocket = (SSLServerSocket)ssf.createServerSocket(i);
					// here is our free port
					port = i;
					return true;
				}
				catch (BindException e)
				{
					// looking for next port
					i++;
				}
				catch (Exception e)
				{
					// Any failure other than the port being in use ends the search instead of
					// moving on to the next port.
					Logger2.log("trying to listen on port " + i + ", closing server");
					Logger2.logException(e);
					return false;
				}
			}
			Logger2.log("ERR: could not find a free port");

			return false;
		}
		else
		{
			try
			{
				this.serverSocket = (SSLServerSocket)ssf.createServerSocket(this.port);
			}
			catch (Exception e)
			{
				Logger2.log("trying to listen on port " + port + ", closing server");
				Logger2.logException(e);
				return false;
			}

			return true;
		}
	}

	public void start()
	{
		// bind the configured port if no socket is open yet
		if (serverSocket == null)
		{
			if (bindPort(false) == false)
			{
				// could not bind the port
				return;
			}
		}

		thread = new Thread(this, "Listen");
		thread.start();
	}

	public void stop()
	{
		Logger2.logInfo("Closing Server");
		try
		{
			// Closing the socket makes a blocked accept fail, so acceptClient returns and run
			// rechecks its condition, which now fails.
			if (this.serverSocket != null)
				this.serverSocket.close();
		}
		catch (IOException ex6)
		{
			;
		}
		Thread oldThread = thread;
		thread = null;
		if (oldThread != null)
			oldThread.interrupt();
		this.serverSocket = null;
	}

	public synchronized Connection2 pollClient()
	{
		if (this.clients.size() == 0)
			return null;
		Connection2 cis = (Connection2)this.clients.remove(0);

		return cis;
	}

	@Override
	public void run()
	{
		//
		// keep accepting connections while the socket is open and running or a listener is set
		//
		while ((this.serverSocket != null) && ((this.listener != null) || (this.thread != null)))
		{
			try
			{
				acceptClient();
			}
			catch (Error e)
			{
				Logger2.log("trouble accepting, ignoring attempt to connect");
				Logger2.logException(e);
				e.printStackTrace();
			}
		}
	}

	private void acceptClient()
	{
		SSLSocket clientSocket = null;
		try
		{
			// Reads the field once so that a concurrent stop nulling it between the check and
			// accept cannot cause a null dereference.
			SSLServerSocket socket = this.serverSocket;
			if (socket == null)
				return;
			clientSocket = (SSLSocket)socket.accept();
		}
		catch (IOException e)
		{
			Logger2.log("trouble accepting, ignoring attempt to connect");
			Logger2.logException(e);
			clientSocket = null;
		}
		if (clientSocket == null)
		{
			return;
		}

		Connection2 connection = (customHandler) ? new ClientSession() : new Connection2();
		// handshake returns null on success, otherwise an error message; a failed connection is
		// neither started nor queued.
		String errMsg = connection.handshake(clientSocket);
		if (errMsg != null)
		{
			Logger2.log("ERR W CONNECTION:" + errMsg);
			// we have an error during initialization
		}
		else
		{
			// A handler returning true takes over the connection; with no handler, or one
			// returning false, the session starts here and is queued for pollClient.
			if ((this.listener == null) || (this.listener.acceptConnection(this, connection) == false))
			{
				connection.startSession();
				addClient(connection);
			}
		}
	}

	synchronized void addClient(Connection2 client)
	{
		this.clients.add(client);
	}

	public void setListener(ConnectionHandler listener)
	{
		this.listener = listener;
	}

	public int getPort()
	{
		return this.port;
	}

	public boolean isCustomHandler()
	{
		return customHandler;
	}

	public void setCustomHandler(boolean customHandler)
	{
		this.customHandler = customHandler;
	}

}
