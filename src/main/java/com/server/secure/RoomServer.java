/*
 * Room process entry point and login gatekeeper. main binds a listener on the given room port,
 * connects to the lobby, publishes the singleton and runs the listener. Each accepted connection
 * gets a LoginHandler that checks credentials through checkPassword, and on success onLoggedIn
 * hands the connection to the current GameRecord. registerPlayer stores credentials, admin names
 * and player ids by normalized name, in maps that are each locked on their own. startGame replaces
 * the current game, and nextGameId builds ids tied to this room's port.
 */
package com.server.secure;

import com.calrevia.server.core.common.ServerConfig;
import com.calrevia.admin.PlayerAccount;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.util.Logger2;
import com.server.listen.Connection2;
import com.server.listen.ConnectionHandler;
import com.server.listen.ServerListener;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RoomServer implements ConnectionHandler
{
    // singleton instance
    private static RoomServer instance = null;

    /**
     * Connections still in the login phase. This set also serves as the lock for accepting, the
     * login hand-off and shutdown.
     */
    private Set connecting = new HashSet();

    /**
     * Maps a normalized name to its password. It is checked before the guest map, so a name found
     * in both is judged as a member.
     */
    private Map memberPasswords = new HashMap();

    private Map guestPasswords = new HashMap();

    private Map playerIds = new HashMap();

    private Set adminNames = new HashSet();

    private GameRecord currentGame = null;

    private ServerLink lobbyConnection = null;
    
    private int port = -1;

    private boolean altMode = false;
    
    /**
     * Set by startGame. Until then it stays -1, which the < -1 guards below leave unchanged.
     */
    private int gameId = -1;
    
    public static void main(String[] args)
    {
        Messages.init();
        boolean console = false;
        boolean redirectLogs = false;
        int invalidOptCount = 0;
        boolean altMode = false;
        // Options start at index 2; args[0] is the lobby host and args[1] is the room port.
        for (int i = 2; i < args.length; i++)
        {
            if (args[i].equals("console"))
            {
                console = true;
            }
            else if (args[i].equals("redirectLogs"))
            {
                redirectLogs = true;
            }
            else if (args[i].equals("altMode"))
            // use alt port settings for lobby
            {
                altMode = true;
            }
            else
            {
                invalidOptCount++;
            }
        }

        // Fewer than two arguments, or any unrecognised option, prints the usage line and returns
        // without starting.
        if (args.length < 2 || invalidOptCount > 0)
        {
            System.err
                    .println("usage: java com.vpromotions.poker.online.room.RoomServer lobbyIP roomPort [console] [redirectLogs] [altMode]");
        }
        else
        {
            // A non-numeric port throws NumberFormatException here.
            int roomPort = Integer.parseInt(args[1]);
            String lobbyHost = args[0];
            System.out.println("Room Server Starting");
            System.out.println("  console=" + console);
            System.out.println("  redirectLogs=" + redirectLogs);
            System.out.println("  altMode=" + altMode);
            System.out.println("  lobbyIP=" + lobbyHost);
            System.out.println("  startingPort=" + roomPort);
            
            Connection2.setDebug(true);
            Connection2.setDebug(false);

            // The lobby port is fixed and chosen only by altMode, while the room port comes from
            // the command line.
            int lobbyPort = altMode ? 11301 : 33345;
            
            RoomServer roomServer = new RoomServer();
            roomServer.altMode = altMode;
            
            ServerListener sl = new ServerListener(roomPort);
            sl.setCustomHandler(true);
            sl.setListener(roomServer);
            if (!sl.bindPort(true))
            {
                System.out.println("  ERR: Could not set up connection listener, exiting");
            }
            else
            {
                // Read from the listener after binding. It must be set before connectToLobby,
                // which passes it to ServerLink.
                roomServer.port = sl.getPort();
                
                Logger2.setMode(2);
                
                // one log directory per room port and date
                Logger2.setDirectory("logs/room"+roomServer.port+"-"+Logger2.getTimestampParts()[1]+"/");
                
                Logger2.info("ROOM Started: " + new Date() + " Port: " + roomServer.port);
                if (!roomServer.connectToLobby(lobbyHost, lobbyPort))
                {
                    System.out.println("  ERR: Connection to lobby failed, exiting");
                }
                else
                {
                    // getInstance returns null until both the bind and the lobby connection have
                    // succeeded.
                    instance = roomServer;
                    sl.run();
                    Logger2.info("ROOM ended.");
                }
            }
        }
    }

    public static RoomServer getInstance()
    {
        return instance;
    }
    
    @Override
    public boolean acceptConnection(ServerListener listener, Connection2 conn)
    {
        // Handlers are created and added under the connecting lock, and removeFinished takes the
        // same lock again reentrantly to prune closed connections.
        synchronized (connecting)
        {
            // The handler starts its own thread in its constructor, so no reference to it is kept
            // here.
            new LoginHandler(conn, this);
            connecting.add(conn);

            removeFinished();
        }
        return true; // always accept
    }
    
    /**
     * Returns the login code for the given credentials:
     * 41 member, 40 guest, 42 wrong password, 45 unknown user.
     */
    public int checkPassword(String username, String password)
    {
        username = PlayerAccount.normalizeName(username);
        synchronized (memberPasswords)
        {
            if (memberPasswords.containsKey(username))
            {
                // A null password never equals the stored one, so it gives 42.
                if (!((String) memberPasswords.get(username)).equals(password))
                {
                    return 42;
                }
                else
                {
                    return 41;
                }
            }
        }

        synchronized (guestPasswords)
        {
            if (guestPasswords.containsKey(username))
            {
                if (!((String) guestPasswords.get(username)).equals(password))
                {
                    return 42;
                }
                else
                {
                    return 40;
                }
            }

            // Returned when the name is in neither map.
            return 45;
        }
    }

    public void onLoggedIn(Connection2 conn, String user)
    {
        synchronized (connecting)
        {
            Logger2.info("Logged in [" + user + "]");
            // Removed from the pending set before the lobby is told, so shutdown no longer closes
            // this connection.
            connecting.remove(conn);
        }
        lobbyConnection.sendStatus(user, true);
        try
        {
            // Only connections that are a ClientSession get the enabled flag, which is set from
            // admin membership of the lower-cased name.
            if (conn instanceof ClientSession)
            {
                synchronized (adminNames)
                {
                    ((ClientSession)conn).setEnabled(adminNames.contains(user
                        .toLowerCase()));
                }
            }
            // With no current game this throws NullPointerException, which the catch below logs
            // instead of letting it propagate.
            currentGame.sendMessage(conn, user);
        }
        catch (Exception e)
        {
            Logger2.error("caught an exception when handling player", e);
        }
    }

    public void registerPlayer(String username, String password, boolean member,
            boolean admin, int playerId)
    {
        username = PlayerAccount.normalizeName(username);
        // Each call overwrites the stored password for that name in the chosen map and leaves the
        // other map untouched.
        if (member)
        {
            synchronized (memberPasswords)
            {
                memberPasswords.put(username, password);
            }
        }
        else
        {
            synchronized (guestPasswords)
            {
                guestPasswords.put(username, password);
            }
        }
        // Admin status is recomputed on every registration, so registering again with admin false
        // revokes it.
        if (admin)
        {
            synchronized (adminNames)
            {
                adminNames.add(username);
            }
        }
        else
        {
            synchronized (adminNames)
            {
                adminNames.remove(username);
            }
        }
        // Replaces any earlier id stored for this name.
        playerIds.put(username, new Integer(playerId));
    }

    public int getPlayerId(String username)
    {
        // A null or unknown name yields ServerConfig.DEFAULT_REVISION instead of a player id.
        if(username == null)
        {
            return ServerConfig.DEFAULT_REVISION;
        }
        username = PlayerAccount.normalizeName(username);
        Integer playerId = (Integer) playerIds.get(username);
        if(playerId == null)
        {
            return ServerConfig.DEFAULT_REVISION;
        }
        return playerId.intValue();
    }

    public void notifyLobby()
    {
        lobbyConnection.sendIfChanged(currentGame, gameId);
    }
    
    public void shutdown()
    {
        synchronized (connecting)
        {
            // Every pending login connection is closed and dropped; connections that already
            // logged in are no longer in this set.
            for (Iterator i = connecting.iterator(); i.hasNext();)
            {
                Connection2 c = (Connection2) i.next();
                if(! c.isClosed())
                {
                    c.close();
                }
                i.remove();
            }
            if (currentGame != null)
            {
                currentGame.resetAll();
            }
            lobbyConnection.clearLastSent();
            // Credentials and admin names are cleared, but playerIds keeps its entries.
            memberPasswords.clear();
            guestPasswords.clear();
            adminNames.clear();
            currentGame = null;
            lobbyConnection.sendRoomEnded();
        }
    }
    
    public int nextGameId()
    {
        // The initial value -1 passes this check, so the first call produces sequence 0.
        if(gameId < -1)
        {
            Logger2.warn("Uninitialzed game ID, there will be overlap with old games");
            gameId = 0;
        }
        gameId++;
        
        // For example, port 12345 gives 345, and gameId going from 7 to 8 gives 345000008. The
        // largest possible result, 999999999, still fits in an int. If port is still -1, the id
        // comes out negative.
        int portIdentifier = port % 1000;
        // ids are unique per room only below one million games
        int range = 1000000;
        
        return (portIdentifier * range) + (gameId % range);
    }
    
    public int getGameId()
    {
        if(gameId < -1)
        {
            Logger2.warn("Uninitialzed game ID, there will be overlap with old games");
            gameId = 0;
        }
        return gameId;
    }
    
    public boolean isGameRoom()
    {
        // Throws NullPointerException when no game has been started.
        return getCurrentGame().isFinished();
    }
    
    public boolean isCurrentPlayer(String username)
    {
        // Compares the current game's table name with the user after normalizing both; this needs
        // a current game.
        String name1 = PlayerAccount.normalizeName(currentGame.getTableName());
        String name2 = PlayerAccount.normalizeName(username);
        return name1.equals(name2);
    }
    
    public void startGame(String name, String password,
            TournamentStructure struct, int startLevel,
            int seatCount, boolean waitingForMoreRegistrations,
            int gameId, long wantJoinAt)
    {
        currentGame = GameRecord.forGame(struct);
        currentGame.configure(name, password, struct, startLevel, seatCount,
            waitingForMoreRegistrations, wantJoinAt);
        currentGame.startGame();
        // Assigned after startGame returns, so getGameId still reports the previous id while the
        // game is starting.
        this.gameId = gameId;
    }

    public String getCurrentPlayerName()
    {
        // Returns the literal string "null" when no game exists, and otherwise the game's id.
        return currentGame == null ? "null" : getCurrentGame().getGameId();
    }

    private void removeFinished()
    {
        synchronized (connecting)
        {
            for (Iterator i = connecting.iterator(); i.hasNext();)
            {
                Connection2 c = (Connection2) i.next();
                // Only closed connections are removed; open ones that are still logging in stay in
                // the set.
                if (c.isClosed())
                {
                    i.remove();
                }
            }
        }
    }

    private boolean connectToLobby(String lobbyIP, int port)
    {
        Connection2 lobby = new Connection2();
        String result = lobby.connect(lobbyIP, port);
        // connect returns null on success and an error message otherwise.
        if (result != null)
        {
            Logger2.warn("error connectiong to lobby: " + result);
            return false;
        }
        // Uses the field port, which is the bound room port, not the lobby port parameter.
        lobbyConnection = new ServerLink(lobby, this.port);
        return true;
    }

    public GameRecord getCurrentGame()
    {
        return currentGame;
    }

    public ServerLink getLobbyConnection()
    {
        return lobbyConnection;
    }
}
