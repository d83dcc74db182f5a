package com.server.listen;

/**
 * Told by a ServerListener about each accepted connection that completed its handshake.
 */
public interface ConnectionHandler
{
	/**
	 * Returns true when the handler took the connection over; false leaves it to the listener's
	 * queue.
	 */
	boolean acceptConnection(ServerListener listener, Connection2 connection);
}
