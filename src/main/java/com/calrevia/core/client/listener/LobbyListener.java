/*
 * Callbacks an admin client implements for lobby messages; every method is abstract, so an
 * implementer must supply all of them, even those it ignores. Each method lines up, in the same
 * order and with the same parameter types, with one method of the bot client's LobbyListener. For
 * example, onServerEvent(TableInfo) pairs with onTableInfo(TableInfo), and onRoomUpdate pairs with
 * onPlayerJoined.
 */
package com.calrevia.core.client.listener;

import com.calrevia.admin.TableInfo;

import java.util.List;

/**
 * What an admin client hears from the lobby: the same messages as the bot clients'
 * com.melsaro.bot.client.events.LobbyListener, under this client's names (MessageParser lists
 * which message calls which method).
 */
public interface LobbyListener
{
    /**
     * Counterpart of the bot listener's onLoginSuccess; it receives the same version and motd
     * strings.
     */
    void onLogin(String version, String motd);

    /**
     * Counterpart of onLoginFailed in the bot listener, with the same reason code and message.
     */
    void onLoginFailed(int reason, String message);

    /** A join request was refused with this code. */
    void onStatusCode(int code);

    /** The room to go to: its host and port, the password to log in with, and its name. */
    void onTableJoin(String host, int port, String password, String roomName);

    /** The lobby refused a request and says why. */
    void onNotice(String message);

    /** The state of one room: its name, its status and its seats (PlayerSeat). */
    void onPlayerList(String roomName, int gameId, List seats);

    /** A room was added or changed. */
    void onServerEvent(TableInfo info);

    /** A room was removed. */
    void onTableLeave(String roomName);

    /** A room asked for does not exist. */
    void onTimeout(String roomName);

    /** A room asked for was created. */
    void onServerInfo(String roomName);

    /** The lobby answered a ping. */
    void onDisconnect();

    /** A lobby chat line. */
    void onRoomUpdate(String table, String user, String message);

    /**
     * Counterpart of onPlayerCount in the bot listener.
     */
    void onUserCount(int count);

    /** The account: bankroll, chips in play, reset time. */
    void onBlindUpdate(double bankroll, double inPlay, long resetTime);

    /** A user in the lobby and the table he is at. */
    void onHandInfo(String name, String table, String unused);

    /** A user left the lobby. */
    void onInfo(String name);

    /** A user name found by a search. */
    void onChat(String name);
}
