/*
 * Runs a client that connects to a room server, logs in and asks it to start a tournament. connect
 * opens the socket, sends the login message and starts a background thread that reads messages and
 * hands each to MessageParser, which calls back the listener methods here. A successful login
 * triggers sendTournamentStart, while a failed one disconnects. The volatile closed and connection
 * fields are shared between that reader thread and disconnect. main starts a RoomServer thread
 * first, then the client.
 */
package com.zalratro.ui;

import com.melsaro.bot.client.events.LobbyListener;
import com.calrevia.server.core.common.ServerConfig;
import com.calrevia.admin.MessageParser;
import com.calrevia.admin.TableInfo;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.ui.common.ImageLoader;
import com.server.listen.Connection2;
import com.server.secure.RoomServer;

import java.io.File;
import java.util.List;

public class LobbyClient implements LobbyListener
{
    protected String host = "localhost";
    protected int port = 11301;
    /**
     * Written by the reader thread and by disconnect; volatile so the read loop sees a change made
     * on another thread at its next check.
     */
    private volatile boolean closed = false;
    /**
     * Set only in connect and cleared only in disconnect; the read loop stops as soon as it sees
     * null.
     */
    private volatile Connection2 connection;
    private MessageParser messageParser = new MessageParser();
    
    public void start2() 
    {
        connect();
    }
    
    /**
     * Runs on the reader thread, called from onLoginSuccess, so connection is already open. The
     * XML file path is relative to the working directory, and the structure is sent as XML with a
     * fixed count of 30 players.
     */
    public void sendTournamentStart()
    {
        int numPlayers = 30;
    	String defaultFile = "WSOPR/WSOPRTournStartFile.xml";
    	TournamentStructure container = TournamentStructure.load(new File(defaultFile));
        final String sessionMessage = messageParser.buildTournamentStartMessage(
                "WSOPR", "", 
                "", container.toXml(), numPlayers, false, false);
        connection.send(sessionMessage);
    }
    
    /**
     * On an exception it returns without logging in or starting the loop. A non-null errMsg from
     * connect is printed and likewise skips both.
     */
    private void connect() 
    {
        Connection2.setDebug(false);
        String errMsg = null;
        try {
            connection = new Connection2();
            errMsg = connection.connect(host, port);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (errMsg != null) {
            printMessage(errMsg);
        } else {
            // The login goes out before the loop starts, and the loop then reads the reply and
            // dispatches it to onLoginSuccess or onLoginFailed.
            String sessionMessage = messageParser.buildLoginMessage(
                    "ROOM_MAKER", "ROOM_MAKER", 
                    50, ServerConfig.DEFAULT_REVISION, 1);
            connection.send(sessionMessage);
            startMessageLoop();
        }
    }
    
    /**
     * Starts one named thread per call; each call to connect starts one more.
     */
    private void startMessageLoop() {
        class MessageLoopTask implements Runnable {
            @Override
            public void run() {
                readMessages();
            }
        }
        new Thread(new MessageLoopTask(), "Lobby Message Loop").start();
    }
    
    /**
     * Resets closed first, so a loop started after an earlier disconnect runs again.
     */
    private void readMessages() {
        closed = false;
        while (!closed && connection != null) {
            String msg = connection.readMessage();
            // A null read ends the loop: closed becomes true and the while test fails on the next
            // pass.
            if (msg == null) {
                logError("ERR: null message from connection");
                final boolean messageLoopClosed = !closed;
                closed = true;
            } else {
                // The parser invokes this object's callbacks on this same reader thread.
                messageParser.parse(msg, this);
            }
        }
    }
    void logError(String string) 
    {
        System.err.println(string);
    }
    private void printMessage(String string) 
    {
        System.out.println(string);
    }

    @Override
    public void onLoginSuccess(String clubName, String clubLocation) 
    {
        logError("LOGIN GOOD");
        sendTournamentStart();
    }

    /**
     * Codes map to text, and 2 and 6 share a message, so errorCode 6 yields the "already logged
     * in" text. Any other code, such as 5, falls to the default branch.
     */
    @Override
    public void onLoginFailed(int errorCode, String poolUrl) 
    {
        logError("LOGIN BAD");
        String failedToLogin = "LOGIN BAD";
        String message;

        switch (errorCode) {
        case 4:
            message = "Your software version is not compatible with the server." + "\n"
                    + "Please update it and try again.";
            break;
        case 3:
            message = "That username has been taken." + "\n"
                    + "Please try again with a different name.";
            break;
        case 2:
        case 6:
            message = "You are already logged in from a different computer." + "\n"
                    + "You can only log in once per CD KEY.";
            break;
        default:
            message = "Unknown login error code " + errorCode + "." + "\n"
                    + "Please try again in a few minutes, and" + "\n"
                    + "contact technical support if the problem continues.";
            break;
        }
        // Disconnects before logging, so the read loop exits when this callback returns.
        disconnect();
        logError(message);
    }

    /**
     * Setting closed before closing the socket stops the read loop at its next check. Nulling
     * connection makes a second call skip close.
     */
    public void disconnect() 
    {
        logError(">>>closing connections");
        closed = true;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        ImageLoader.sleep(500L);
    }

    /**
     * Like the other empty callbacks below, it exists only to satisfy LobbyListener.
     */
    @Override
    public void onConnectionStatus(int status) {
    }

    @Override
    public void onTableCreated(String name, int variant, String cat, String limit) {
    }

    @Override
    public void onTableCreationFailed(String description) 
    {
        logError("Table Creation Failed: " + description);
    }

    @Override
    public void onTableList(String type, int variant, List tables) {
    }

    public void onTablesReceived(List newTables) {
    }

    @Override
    public void onNoTables(String id) 
    {
        logError("No Tables: " + id);
    }

    @Override
    public void onRoomUpdate(String name) {
    }

    @Override
    public void onKick() {
    }
    

    /**
     * Starts RoomServer.main on a thread named "ROOM", then calls ImageLoader.sleep with 5000L
     * before creating and starting the client.
     */
    static public void main(String[] args) 
    {
        System.out.println("WSOPR Server: ");
        class ServerThread extends Thread {
            @Override
            public void run() {
                RoomServer.main(new String[] {
                        "localhost", "5500", "altMode" });
            }

            ServerThread(String name) {
                super(name);
            }
        }
        new ServerThread("ROOM").start();
        ImageLoader.sleep(5000L);

        LobbyClient lobby = new LobbyClient();
        lobby.start2();
    }

    @Override
    public void onPlayerJoined(String tID, String tableName, String name) {
    }

    @Override
    public void onPlayerCount(int totalPlayerCount) {
    }

    @Override
    public void onBlindsUpdate(double currentSmallBlind, double currentBlind,
            long remianingTimeTilNextBlindLevel) {
    }

    @Override
    public void onTableInfo(TableInfo info) {
    }

    @Override
    public void onChatMessage(String message) {
    }

    @Override
    public void onPlayerAction(String tID, String cmd, String param) {
    }

    @Override
    public void onGameStart(String mainPot) {
    }

    @Override
    public void onGameEnd(String mainPayout) {
    }

	
}
