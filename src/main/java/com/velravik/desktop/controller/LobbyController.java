/*
 * Runs one lobby session at a time. login opens a Connection2, sends the login and starts two
 * daemon threads: one reads messages and passes each one to the MessageParser with this object as
 * the listener, and the other pings. The listener callbacks run on the reader thread. They set the
 * volatile fields there and move every LobbyWindow update onto the Swing event thread through
 * onEdt. A seat answer replaces the current room with a new OnlineTable. logout and a refused
 * login clear the connection field before closing it, so the reader thread that then ends does not
 * report a disconnect.
 */
package com.velravik.desktop.controller;

import java.util.List;

import javax.swing.SwingUtilities;

import com.calrevia.admin.MessageParser;
import com.calrevia.admin.TableInfo;
import com.calrevia.core.client.listener.LobbyListener;
import com.calrevia.server.core.common.ServerConfig;
import com.server.listen.Connection2;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.help.LobbyWindow;
import com.velravik.desktop.util.Logger2;

/**
 * The desktop's client of the online lobby: it connects over TLS to the lobby server named in the
 * settings (LOBBY_HOST, LOBBY_PORT; until the user gives one, -Dvelravik.lobby.host and
 * -Dvelravik.lobby.port or this machine's lobby port), logs in with the player's name and key, and hands what the
 * lobby says (rooms, players, chat, the account, refusals) to the {@link LobbyWindow}. A room the
 * lobby sends the player to is opened as an {@link OnlineTable}.
 */
public class LobbyController implements LobbyListener {
    /** The settings that point the client at a lobby, with the defaults for this machine. */
    public static final String HOST_KEY = "LOBBY_HOST";
    public static final String PORT_KEY = "LOBBY_PORT";
    public static final String NAME_KEY = "LOBBY_NAME";
    public static final String DEFAULT_HOST = "localhost";
    /**
     * Used only when neither the preference nor the velravik.lobby.port system property is set.
     */
    public static final int DEFAULT_PORT = 33345;

    /** The role of a player's full client at login. */
    private static final int ROLE_PLAYER = 5;
    private static final int KEY_TYPE = 50;
    /**
     * Ten seconds between pings. The first ping goes out only after the first sleep.
     */
    private static final long PING_MILLIS = 10000;

    private final MessageParser parser = new MessageParser();
    /**
     * These fields are volatile because the reader thread writes them while the event thread and
     * callers read them. A bankroll of -1 means no account report has arrived yet.
     */
    private volatile Connection2 connection;
    private volatile boolean loggedIn;
    private volatile String userName;
    private volatile double bankroll = -1;
    private LobbyWindow window;
    private OnlineTable room;

    /** The lobby window, made when first needed. */
    public synchronized LobbyWindow getWindow() {
        // Synchronized, so the reader thread's callbacks and the event thread always get the same
        // single window.
        if (window == null) {
            window = new LobbyWindow(this);
        }
        return window;
    }

    /** Shows the lobby window in front. */
    public void showLobby() {
        onEdt(() -> {
            LobbyWindow w = getWindow();
            w.setVisible(true);
            w.toFront();
        });
    }

    public String getHost() {
        // Lookup order is the saved preference, then the system property, then DEFAULT_HOST.
        return Messages.getPreferences().get(HOST_KEY, System.getProperty("velravik.lobby.host", DEFAULT_HOST));
    }

    public int getPort() {
        return Messages.getPreferences().getInt(PORT_KEY, Integer.getInteger("velravik.lobby.port", DEFAULT_PORT));
    }

    public boolean isConnected() {
        Connection2 c = connection;
        // A connection that has closed but is still held counts as not connected.
        return c != null && !c.isClosed();
    }

    public boolean isLoggedIn() {
        return loggedIn && isConnected();
    }

    public String getUserName() {
        return userName;
    }

    /** The bankroll the lobby last reported, or -1 before it did. */
    public double getBankroll() {
        return bankroll;
    }

    /** The room the player is in, or null. */
    public OnlineTable getRoom() {
        return room;
    }

    /**
     * Connects to the lobby and logs in; the answer comes to {@link #onLogin} or
     * {@link #onLoginFailed}. Returns null once the login is sent, else why the connection failed.
     */
    public String login(String host, int port, String name, String key) {
        // logout runs first, so any earlier room and connection are closed even if this connect
        // fails. In that case nothing is saved and null is not returned.
        logout();
        Connection2 c = new Connection2();
        String error = c.connect(host, port);
        if (error != null) {
            return error;
        }
        // Host, port and name are saved once the socket connects, before the lobby answers, so a
        // name the lobby refuses is still stored.
        Messages.getPreferences().put(HOST_KEY, host);
        Messages.getPreferences().putInt(PORT_KEY, port);
        Messages.getPreferences().put(NAME_KEY, name);
        Messages.getPreferences().savePreferences();
        userName = name;
        // The field is set before the threads start, so readLoop's c == connection test holds for
        // this session.
        connection = c;
        c.send(parser.buildLogin(name, key, KEY_TYPE, ServerConfig.DEFAULT_REVISION, ROLE_PLAYER));
        Thread reader = new Thread(() -> readLoop(c), "Lobby Message Loop");
        reader.setDaemon(true);
        reader.start();
        // The ping text is built once and sent unchanged on every tick.
        Thread pinger = new Thread(() -> pingLoop(c, parser.ping()), "Lobby Ping");
        pinger.setDaemon(true);
        pinger.start();
        return null;
    }

    private void readLoop(Connection2 c) {
        String message;
        // readMessage returns null when the connection ends. A message that fails to parse is
        // logged and skipped, so it does not end the session.
        while ((message = c.readMessage()) != null) {
            try {
                parser.parse(message, this);
            } catch (RuntimeException e) {
                Logger2.logException(e);
            }
        }
        // This is false after logout or a new login, because the field then holds null or a newer
        // connection. So an old reader ends quietly and only a live session reports the
        // disconnect.
        if (c == connection) {
            loggedIn = false;
            onEdt(() -> getWindow().onDisconnected());
        }
    }

    /** Sends the ping every PING_MILLIS until the connection closes: the lobby's connection and the room's alike. */
    static void pingLoop(Connection2 c, String ping) {
        // Closing is checked only between sleeps, so the thread can outlive the connection by up
        // to PING_MILLIS. An interrupt ends it at once.
        while (!c.isClosed()) {
            try {
                Thread.sleep(PING_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            c.send(ping);
        }
    }

    /** Leaves the room and the lobby. */
    public void logout() {
        leaveRoom();
        // The field is cleared before close(), so readLoop sees another connection and does not
        // call onDisconnected.
        Connection2 c = connection;
        connection = null;
        loggedIn = false;
        if (c != null) {
            c.close();
        }
    }

    /** Says the text on the lobby chat channel. */
    public void sendChat(String channel, String text) {
        send(parser.chatXml(channel, userName, text));
    }

    /** Asks the lobby for a seat in the named room; the answer comes to {@link #onTableJoin}. */
    public void joinRoom(String roomName, String password) {
        // A null password is sent as an empty string.
        send(parser.joinTable(roomName, password == null ? "" : password));
    }

    /** Asks for the players in the lobby and for the account. */
    public void refresh() {
        send(parser.listUsers("", false));
        send(parser.account());
    }

    /**
     * With no connection the message is dropped without any error.
     */
    private void send(String message) {
        Connection2 c = connection;
        if (c != null) {
            c.send(message);
        }
    }

    /** Closes the room the player is in, if any. */
    public void leaveRoom() {
        OnlineTable r = room;
        // The field is cleared before close(), so getRoom() returns null during and after closing.
        room = null;
        if (r != null) {
            r.close();
        }
    }

    /**
     * Shared with OnlineTable. On the event thread it runs inline; otherwise it queues the work.
     */
    static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    // ---- what the lobby says

    @Override
    public void onLogin(String version, String motd) {
        // The lobby is asked at once for its players and the account, before the window is told.
        loggedIn = true;
        refresh();
        onEdt(() -> getWindow().onLoggedIn(userName, motd));
    }

    @Override
    public void onLoginFailed(int reason, String message) {
        loggedIn = false;
        // A refused login drops the connection. Because the field is cleared first, readLoop skips
        // onDisconnected and the window gets only the refusal.
        Connection2 c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
        onEdt(() -> getWindow().onLoginRefused(reason));
    }

    @Override
    public void onStatusCode(int code) {
        onEdt(() -> getWindow().onJoinRefused(code));
    }

    @Override
    public void onTableJoin(String host, int port, String password, String roomName) {
        // Any earlier room is closed first. The new room is stored before it connects, so
        // getRoom() returns it while it logs in on its own thread.
        leaveRoom();
        OnlineTable r = new OnlineTable(this, roomName, userName);
        room = r;
        r.connect(host, port, password);
    }

    @Override
    public void onNotice(String message) {
        onEdt(() -> getWindow().showNotice(message));
    }

    @Override
    public void onPlayerList(String roomName, int gameId, List seats) {
    }

    @Override
    public void onServerEvent(TableInfo info) {
        onEdt(() -> getWindow().updateRoom(info));
    }

    @Override
    public void onTableLeave(String roomName) {
        onEdt(() -> getWindow().removeRoom(roomName));
    }

    @Override
    public void onTimeout(String roomName) {
    }

    @Override
    public void onServerInfo(String roomName) {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onRoomUpdate(String channel, String user, String message) {
        onEdt(() -> getWindow().showChat(channel, user, message));
    }

    @Override
    public void onUserCount(int count) {
        onEdt(() -> getWindow().setUserCount(count));
    }

    @Override
    public void onBlindUpdate(double bankroll, double inPlay, long resetTime) {
        // Stored on the reader thread before the event-thread hop, so getBankroll() is current for
        // OnlineTable.promptBuyIn.
        this.bankroll = bankroll;
        onEdt(() -> getWindow().setBankroll(bankroll, inPlay));
    }

    @Override
    public void onHandInfo(String name, String table, String unused) {
        // The third argument is ignored.
        onEdt(() -> getWindow().showUser(name, table));
    }

    @Override
    public void onInfo(String name) {
        onEdt(() -> getWindow().removeUser(name));
    }

    /** A name found by a search of all accounts: not necessarily online, so not listed. */
    @Override
    public void onChat(String name) {
    }
}
