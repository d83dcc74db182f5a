/*
 * A session thread reads lines from its connection and passes each through the handleMessage,
 * onMessage, dispatch chain. It stops once finished is set. That shared flag lets a handler end
 * the loop from inside, or another thread end it between reads.
 */
package com.server.listen;

import com.velravik.desktop.util.Logger2;

/**
 * Base of the sessions that own a Connection2 for a while: run reads lines and hands each to
 * handleMessage (subclasses override it or one of its other names, onMessage and dispatch).
 * terminate ends the session (its other names are finish and disconnect): with err set the
 * connection is closed, without it the connection is handed on, still open and now queueing its
 * lines, to whoever takes it next. Only the first call has an effect.
 */
public abstract class ClientSession implements Runnable
{
	private final Connection2 connection;

	/**
	 * Volatile so that listen sees a change made by another thread.
	 */
	private volatile boolean finished = false;

	public ClientSession(Connection2 connection)
	{
		this.connection = connection;
	}

	public Connection2 connection()
	{
		return connection;
	}

	public Connection2 getConnection()
	{
		return connection;
	}

	public Connection2 getChannel()
	{
		return connection;
	}

	@Override
	public void run()
	{
		listen();
	}

	/**
	 * Reads and handles lines until the session is ended or the connection closes.
	 */
	public void listen()
	{
		while (!finished)
		{
			String message = connection.readString();
			if (message == null)
			{
				// End of stream or a read error closes the connection.
				terminate(true);
				return;
			}
			try
			{
				handleMessage(message);
			}
			catch (RuntimeException e)
			{
				// A RuntimeException from one message is logged and the loop goes on; an Error
				// still ends the thread.
				Logger2.warn("Error handling message [" + message + "]");
				Logger2.logException(e);
			}
		}
	}

	public void handleMessage(String message)
	{
		onMessage(message);
	}

	public void onMessage(String message)
	{
		dispatch(message);
	}

	public void dispatch(String message)
	{
		Logger2.log("unhandled message: " + message);
	}

	public void terminate(boolean err)
	{
		finish(err);
	}

	public void finish(boolean err)
	{
		disconnect(err);
	}

	public void disconnect(boolean err)
	{
		synchronized (this)
		{
			// The check and the set happen under the lock, so two threads ending the session at
			// once cannot both close or hand on the connection.
			if (finished)
				return;
			finished = true;
		}
		if (err)
			connection.close();
		else
			connection.startSession();
	}
}
