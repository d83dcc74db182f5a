/*
 * Handles the handshake for each new connection on a thread it starts itself. It reads the first
 * message and passes the connection on to a lobby session or a table handler, chosen by the
 * message's opening tag. checkTimeout ends the handshake if the connection is still open more than
 * five seconds after construction.
 */
package com.calrevia.admin;

import com.server.listen.ClientSession;
import com.server.listen.Connection2;
import com.velravik.desktop.util.Logger2;

public class ConnectionHandler 
	extends ClientSession
{
	protected volatile LobbyServer lobby;
	private final String loginTag = "<login ";
	private final String newRoomTag = "<newRoom ";
	long connectedAt;

	public ConnectionHandler(LobbyServer server, Connection2 connection) 
	{
		super(connection);
		lobby = server;
		connectedAt = System.currentTimeMillis();
		// The thread starts inside the constructor, so run can already be executing before the
		// constructor returns.
		Thread thread = new Thread(this, "Connect-" + connection.getName());
		thread.start();
	}

	public void checkTimeout()
	{
		if ((connection()).isClosed())
			return;
		long now = System.currentTimeMillis();
		long delay = 5000L;
		if (now - connectedAt > delay) {
			terminate(true);
		}
	}

	@Override
	public void run()
	{
		Connection2 connection = connection();
		String initialMessage = connection.readString();
		// The error flag is set only when the read returned null, before the message is routed on.
		terminate(initialMessage == null);
		if (initialMessage == null) {
			Logger2.log("ERR: null inital message");
			return;
		}
		if (initialMessage.startsWith(loginTag)) {
			LobbySession session = new LobbySession(lobby, connection);
			session.handleMessage(initialMessage);
			session.listen();
		} else if (initialMessage.startsWith(newRoomTag)) {
			if (lobby.isAdminOnly())
				connection.restrict();
			TableHandler handler = new TableHandler(lobby, connection);
			handler.handleMessage(initialMessage);
			handler.listen();
		} else {
			Logger2.log("ERR: bad inital message: " + initialMessage);
		}
	}
}
