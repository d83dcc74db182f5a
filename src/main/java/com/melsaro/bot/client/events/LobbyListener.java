/*
 * Callbacks a bot client implements for lobby messages; every method is abstract, so an
 * implementer must supply all of them, even those it ignores. The methods match the admin client's
 * LobbyListener one for one, in order and in parameter types. For example, onKick pairs with
 * onDisconnect and onChatMessage pairs with onTableLeave, so the comment on each method, not its
 * name, tells which message it stands for.
 */
package com.melsaro.bot.client.events;

import com.calrevia.admin.TableInfo;

import java.util.List;

/**
 * What a bot client hears from the lobby; MessageParser.parse calls one method per lobby message
 * (the message each method stands for is listed in MessageParser).
 */
public interface LobbyListener
{
    /**
     * Counterpart of the admin listener's onLogin, with the same two strings.
     */
    void onLoginSuccess(String version, String motd);

    /**
     * Same signature as onLoginFailed in the admin listener.
     */
    void onLoginFailed(int reason, String message);

    /** A join request was refused with this code. */
    void onConnectionStatus(int code);

    /** The room to go to: its host and port, the password to log in with, and its name. */
    void onTableCreated(String host, int port, String password, String roomName);

    /**
     * Counterpart of the admin listener's onNotice; it receives the lobby's refusal text.
     */
    void onTableCreationFailed(String reason);

    /** The state of one room: its name, its status and its seats (PlayerSeat). */
    void onTableList(String roomName, int gameId, List seats);

    /** A room was added or changed. */
    void onTableInfo(TableInfo table);

    /** A room was removed. */
    void onChatMessage(String roomName);

    /** A room asked for does not exist. */
    void onNoTables(String roomName);

    /** A room asked for was created. */
    void onRoomUpdate(String roomName);

    /** The lobby answered a ping. */
    void onKick();

    /** A lobby chat line. */
    void onPlayerJoined(String table, String user, String message);

    /**
     * Counterpart of onUserCount in the admin listener.
     */
    void onPlayerCount(int count);

    /** The account: bankroll, chips in play, reset time. */
    void onBlindsUpdate(double bankroll, double inPlay, long resetTime);

    /** A user in the lobby and the table he is at. */
    void onPlayerAction(String name, String table, String unused);

    /** A user left the lobby. */
    void onGameStart(String name);

    /** A user name found by a search. */
    void onGameEnd(String name);
}
