/*
 * Lobby server whose password check connects the player through the shared connection pool.
 */
package com.calrevia.admin;

public class PasswordValidator extends LobbyServer{

	public int validatePassword(String username, String password, int protocolRevision, int anon, LobbySession lobbyServerProxy )
	{
		return connectionPool.connectPlayer(username, password, lobbyServerProxy, false, 5);
	}
}
