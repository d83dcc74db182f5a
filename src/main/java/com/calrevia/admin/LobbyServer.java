/*
 * Runs the lobby server process: main parses flags, binds the main lobby port and, outside
 * altMode, two extra listeners, then starts a background thread and runs the main listener. Each
 * accepted connection is wrapped in a ConnectionHandler stored in lobbyConnections, and closed
 * ones are pruned on the next accept. Rooms move through three collections: pollOpenRoom takes a
 * TableHandler from roomPool into pendingRooms, and addActiveTable and removeActiveTable maintain
 * activeTables, keyed by room name, while broadcasting room XML to all connected players. Most
 * remaining public methods serve admin commands and return <br>-separated text for the admin
 * console.
 */
package com.calrevia.admin;

import com.biotools.meerkat.util.Preferences;
import com.biotools.meerkat.util.SafePreferences;
import com.calrevia.server.core.common.ServerConfig;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger2;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * LobbyServer is the main class of the lobby server process.  It listens
 * for connections on the lobby port forever, and creates a new ConnectionHandler for
 * each new connection.
 */
public class LobbyServer  implements com.server.listen.ConnectionHandler
{

    /**
     * Both flags are set only from command-line arguments in main and are never reset there.
     */
    public static boolean forceLocal  = false;
    public static boolean allowMulti  = false;
    /**
     * userPrefs and roomPrefs are passed to Messages.updatePrefs when the "prefs" argument is
     * given; messagePrefs holds the keyed messages written by messageUser and read by
     * getStoredMessage.
     */
    public static Preferences userPrefs = new SafePreferences("server/user.prefs");
    public static Preferences roomPrefs = new SafePreferences("server/room.prefs");
    public static Preferences messagePrefs = new SafePreferences("server/messages.prefs");
    
    // Connections made to the lobby.
    private Set lobbyConnections; // synchronized

    // Pool of available rooms in form of TableHandler
    private volatile List roomPool;

    // A Set of TableHandler objects of rooms taken from the roomPool that are
    // in the process of starting up.
    private volatile Set pendingRooms;

    // Active rooms: a map of TableHandler rooms, key: room name value: TableHandler
    private Map activeTables;

    // When set, the pao.adminOnly system property is set as well.
    private volatile boolean adminOnly = false;

    public static String WELCOME_MESSAGE = "Welcome to the Card Room online server!";

    /**
     * LowFreqTask keeps looping only while its own thread is the one stored here; stop clears the
     * field to end the loop, and volatile makes that change visible to the worker thread.
     */
    volatile Thread refreshThread;

    // Pool of GameClients to select from
    protected PlayerDatabase connectionPool;

    public static void main(String argv[])
    {
        System.out.println("Lobby Server");
        com.velravik.desktop.app.Messages.init();
        boolean printUsage = false;

        boolean altLobby = false;
        boolean logSql   = true;
        // Arguments are handled in order. "prefs" updates the preference files and exits at once,
        // so arguments after it are never examined. Any unrecognised argument sets printUsage,
        // which exits with status 0 after the loop.
        for(int i=0; i<argv.length; i++)
        {
            if(argv[i].equals("forceLocal"))
            {
                forceLocal = true;
            }
            else if(argv[i].equals("allowMulti"))
            {
                allowMulti = true;
            }
            else if(argv[i].equals("redirectLogs"))
            {
                boolean redirectLogs = true;
            }
            else if(argv[i].equals("altMode"))
            {
                altLobby = true;
            }
            else if(argv[i].equals("noLogSQL"))
            {
                logSql = false;
            }
            else if(argv[i].equals("prefs"))
            {
                com.velravik.desktop.app.Messages.updatePrefs(userPrefs);
                com.velravik.desktop.app.Messages.updatePrefs(roomPrefs);
                System.out.println("prefs updated");
                System.exit(0);
            }
            else
            {
                printUsage = true;
            }
        }

        if(printUsage)
        {
            System.err.println("usage: java {java_opts} "+
                               "LobbyServer [prefs] [forceLocal] [allowMulti] [redirectLogs] [altMode] [noLogSQL]");
            System.exit(0);
        }
        
        if(altLobby)
        {
            System.out.println("ALT mode");
        }
        
        // The altMode flag changes both the port and, below, the handler, which becomes a
        // PasswordValidator instead of a LobbyServer.
        int lobbyPort = altLobby ? 11301 : 33345;

        // set up logging
        com.velravik.desktop.util.Logger2.setLevel(1);
        com.velravik.desktop.util.Logger2.setLogDir("logs/lobby-"+Logger2.getLogParts()[1]+"/");
        com.velravik.desktop.util.Logger2.logInfo("Card Room Lobby Starting: "+new Date()+" Port: "+lobbyPort);
        com.server.listen.Connection2.setVerbose(true);



        com.server.listen.ServerListener server = new com.server.listen.ServerListener(lobbyPort);
        com.server.listen.ConnectionHandler handler = altLobby ? new PasswordValidator() : new LobbyServer();
        server.setListener(handler);

        if (logSql)
        {
            System.out.println("  ... Logging SQL");
            app.sql.SqlLog.setEnabled(true);
        }
        System.out.println("  ... Binding to lobby port");
        // A failed bind on the main port ends main before any listener or background thread is
        // started.
        if(!server.bindPort(false))
        {
            return;
        }
        System.out.println("  ... Listening at " + new java.util.Date());
        System.out.println("  ... Ready (no further stdout)");


        // if not alt then also listen to the old ports
        if(!altLobby)
        {
            // The extra listeners share the same LobbyServer instance, so connections on all three
            // ports share one set of connections, rooms and players. A failed bind on one of these
            // ports is only printed, and startup continues.
            int[] onPorts = {12345, 11300};

            for(int i=0; i<onPorts.length; i++)
            {
                System.out.println("  ... Starting old port listener "+onPorts[i]);
                com.server.listen.ServerListener osv = new com.server.listen.ServerListener(onPorts[i]);
                com.server.listen.ConnectionHandler oh = (LobbyServer)handler;
                osv.setListener(oh);


                System.out.println("  ... Binding to old lobby port");

                if(osv.bindPort(false))
                {
                    System.out.println("  ... Listening at " + new java.util.Date());
                    System.out.println("  ... Ready (no further stdout)");
                    osv.start();
                }
                else
                {
                    System.out.println("  ... Binding to port " + onPorts[i] + " failed");
                }
            }
        }

        ((LobbyServer)handler).startLowFreqThread();
        // The main listener runs on the calling thread, so main does not return while it keeps
        // running.
        server.run();
    }

    
    /**
     * Hashtable, Vector and the synchronized set wrappers give per-call locking on every
     * collection; iterating over them still needs the snapshot copies used elsewhere.
     */
    public LobbyServer()
    {
        this.activeTables = new Hashtable();
        this.connectionPool = new PlayerDatabase();
        this.roomPool = new Vector();
        this.lobbyConnections = Collections.synchronizedSet(new HashSet());
        this.pendingRooms = Collections.synchronizedSet(new HashSet());
    }


    /**
     * acceptConnection is part of the implementation of the
     * com.game.online.server.net.ConnectionListener interface.  Basically, this class is
     * the handler that gets notified when a new connection is established by the
     * ServerListener object.
     */
    @Override
    public synchronized boolean acceptConnection(com.server.listen.ServerListener lobbyServer,
            com.server.listen.Connection2 conn)
    {
        // Pruning happens on every new connection, so closed handlers are removed only when
        // someone else connects. The method always returns true.
        possiblyCloseTimeedOutConnections();
        lobbyConnections.add(new ConnectionHandler(this, conn));
        return true;
    }

    
    /**
     * Checks all lobby connections and closes ones that should be timed out.
     */
    private void possiblyCloseTimeedOutConnections()
    {
        // close timed out connections
        Iterator j = lobbyConnections.iterator();
        // Closed handlers are collected first and removed after the loop, so the set is not
        // modified while its iterator is in use. checkTimeout runs before the isClosed test, so a
        // handler it closes is removed in the same pass.
        ArrayList list = new ArrayList();
        while (j.hasNext())
        {
            ConnectionHandler ch = (ConnectionHandler)j.next();
            ch.checkTimeout();
            if (ch.connection().isClosed())
            {
                list.add(ch);
            }
        }
        for(int i=0; i<list.size(); i++)
        {
            ConnectionHandler ch = (ConnectionHandler)list.get(i);
            lobbyConnections.remove(ch);
        }
        
        // Idle player sessions are also dropped on every accept, through the player database.
        this.connectionPool.disconnectIdle();
    }
    


    /**
     * A client whose revision is below ServerConfig.getMinRevision gets 4 without being
     * registered; otherwise the revision is stored on the session and the result comes from
     * connectPlayer.
     */
    public int joinTable(String username, String password, int randomKey, 
                         int clientRevision, LobbySession pl, int timeOut)
    {
        int ret;

        // if the client is out of date then bounce it
        if(clientRevision < ServerConfig.getMinRevision())
        {
            return 4;
        }

        pl.setProtocolRev(clientRevision);
        ret = connectionPool.connectPlayer(username, password, pl, true, timeOut);

        return ret;
    }

    public List getRooms()
    {
        // Returns a copy, so callers can iterate while tables are added or removed.
        return new ArrayList(this.activeTables.values());
    }


    public TableHandler getRoom(String roomName)
    {
        return (TableHandler)this.activeTables.get(roomName);
    }
    
    /**
     * The lock type and key are consulted only when the lock set returns 41. Type 13 returns 41.
     * Type 10 returns 41 for keyOne, 40 for keyTwo, and 42 otherwise. Type 11 returns 41 for
     * keyOne and 40 otherwise. Type 12 returns 40 for keyTwo and 42 otherwise. Any other type is
     * logged and returns 42. A null key matches no stored key.
     */
    public int checkLock(TableInfo tableHandler, PlayerAccount user, String key)
    {
        int i = tableHandler.getLocks().checkAccess(user);
        // 41 means the table's lock set admitted the user; the lock type and key decide the rest
        if(i != 41)
        {
            return i;
        }
        int lockType = tableHandler.getLockType();
        switch(lockType)
        {
            case 13:
                return 41;

            case 10:
                if(tableHandler.getKeyOne().equals(key))
                {
                    return 41;
                }
                else if(tableHandler.getKeyTwo().equals(key))
                {
                    return 40;
                }
                else
                {
                    return 42;
                }

            case 11:
                if(tableHandler.getKeyOne().equals(key))
                {
                    return 41;
                }
                else
                {
                    return 40;
                }

            case 12:
                if(tableHandler.getKeyTwo().equals(key))
                {
                    return 40;
                }
                else
                {
                    return 42;
                }

            default:
                System.err.println("got unexpected lock from table: "+lockType);
                return 42;
        }

    }

    public String generateToken()
    {
        // A fresh SecureRandom is created on each call, and any int can result, so the token may
        // be negative, such as "-1043".
        return Integer.toString(new SecureRandom().nextInt());
    }

    public Set getPendingRooms()
    {
            return this.pendingRooms;
    }

    /**
     * Both pending-set changes are appended, with the caller's label, to pending.log so that a
     * room's moves can be traced.
     */
    public void removePending(TableHandler room, String where)
    {
        getPendingRooms().remove(room);
        logPending("remove "+room.getRoomNumber()+": "+where);
    }
    public void addPending(TableHandler room, String where)
    {
        getPendingRooms().add(room);
        logPending("adding "+room.getRoomNumber()+": "+where);
    }

    private void logPending(String s)
    {
        // The file sits in the log directory set in main, so entries land in that run's lobby log
        // folder.
        com.velravik.desktop.util.Logger.appendLine(s+"\n",
                                                       com.velravik.desktop.util.Logger2.getLogDir()+"/pending.log");
    }


    public List getRoomPool()
    {
        return this.roomPool;
    }

    public Map getActiveTables()
    {
        return this.activeTables;
    }

    public LobbySession getConnection(String name)
    {
        return this.connectionPool.getSession(name);
    }

    /**
     * Synchronized so two callers cannot take the same room. Rooms leave the pool from the front
     * and are marked pending before being returned; an empty pool yields null.
     */
    public synchronized TableHandler pollOpenRoom()
    {
        if (this.roomPool.isEmpty())
        {
            return null;
        }

        TableHandler handler = (TableHandler)this.roomPool.remove(0);
        addPending(handler, "getOpenRoom");
        return handler;
    }

    public PlayerDatabase getConnectionPool()
    {
        return this.connectionPool;
    }


    /**
     * Combines connectionStatus and roomsInformation after a status header, so the info command
     * shows both reports at once.
     */
    public String statusReport()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("LobbyServer Status: Active<br>");
        sb.append(connectionStatus());
        sb.append(roomsInformation());
        return sb.toString();
    }

    public String connectionStatus()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(" "+com.velravik.desktop.ui.common.ImageLoader.getMemoryInfo()+"<br>");
        sb.append(" Threads: "+Thread.activeCount()+"<br>");
        sb.append(" Lobby connections: "+lobbyConnections.size()+"<br>");
        int reg = com.calrevia.server.core.common.ServerConfig.getMaxUsers(5);
        int min = com.calrevia.server.core.common.ServerConfig.getMaxUsers(2);
        sb.append(" User Connections: "+connectionPool.getCount()+" ("+reg+" max, "+min+" demoMax)<br>");
        sb.append(" Users Cached: "+PlayerAccount.countAccounts()+"<br>");
        return sb.toString();
    }

    public int getOnlineCount()
    {
        return connectionPool.getCount();
    }

    /**
     * Requires exactly one argument, the key to free; the reply text comes from the player
     * database.
     */
    public String freeKey(String[] commandList)
    {
        if (commandList.length != 2)
        {
            return "ERROR, freekey";
        }
        
        return connectionPool.freeKey(commandList[1]);
    }

    public String roomsInformation()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Rooms Information:<br>");
        sb.append("  Number of rooms in room pool: "+roomPool.size()+ "<br>");
        sb.append("  Number of active tables: "+activeTables.size() + "<br>");
        sb.append("  Number of rooms in pending rooms: "+getPendingRooms().size() + "<br>");

        // Lists pending rooms by room number, separated by spaces, in the set's iteration order.
        StringBuffer rooms = new StringBuffer();
        Iterator iter = getPendingRooms().iterator();
        while(iter.hasNext())
        {
            TableHandler room = (TableHandler)iter.next();
            rooms.append(room.getRoomNumber()).append(" ");
        }

        sb.append("  Pending room ports: "+rooms.toString()+ "<br>");
        return sb.toString();
    }


    /**
     * Requires exactly one argument, a port, which must parse as an integer or the exception
     * reaches the caller. Only the first active table on that port is reconnected; the status
     * stays "Not Found" when none matches.
     */
    public String recycleRoom(String[] commandList)
    {
        if(commandList.length != 2)
        {
            return "ERROR, recycle room";
        }
        int port = Integer.parseInt(commandList[1]);
        String msg = new String("Recycling Room " + port + "<br>");

        String status = new String("  Room Port " + port + ": Not Found<br>");
            for(Iterator i = activeTables.values().iterator(); i.hasNext(); )
            {

                TableHandler aHandler = (TableHandler)i.next();
                TableInfo room = aHandler.getRoom();
                if(room.getPort() == port)
                {
                    status = "  Room Port " + room.getPort() + ": Closed<br>";
                    aHandler.reconnect();
                    break;
                }
            }
                msg = msg.concat(status);
                return msg;
    }

    /**
     * The reply is the same whether or not any room was found on the port.
     */
    public String killRoom(String[] commandList)
    {
        if(commandList.length != 2)
        {
            return "ERROR, kill room";
        }
        int port = Integer.parseInt(commandList[1]);

            String msg = new String("Killing Room " + port + "<br>");
            closeRoomsOnPort(port, true);

            return msg;
    }

    /**
     * The reply reports whether registerKey accepted the key.
     */
    public String addKey(String[] commandList)
    {
        if(commandList.length != 2)
        {
            return "ERROR, addKey(key)";
        }

        if(getConnectionPool().registerKey(commandList[1]))
        {
            return "added key: " + commandList[1];
        }
        return "ERROR, addKey(key) failed";
    }

    /**
     * Exactly three tokens are required, so the value cannot contain spaces. The property is set
     * for the whole JVM.
     */
    public String setSystemProperty(String[] commandList)
    {
        if(commandList.length != 3)
        {
                return "ERROR, setProperty(key, value)";		
        }

        System.setProperty(commandList[1], commandList[2]);

        return "Setting property "+commandList[1]+"="+commandList[2]+"<br>";
    }

    public String getSystemProperty(String[] commandList)
    {
        if (commandList.length != 2)
        {
            return "ERROR, getProperty(key)";		
        }

        // The special key "pao" lists each property name from ServerConfig.initDefaults with its
        // current value, one per line.
        if (commandList[1].equals("pao"))
        {
            String[] props = ServerConfig.initDefaults();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < props.length; i++)
            {
                sb.append(props[i]).append("=").append(System.getProperty(props[i])).append("<br>");
            }
            return sb.toString();
        }

        else
        {
            // An unset property is printed as "null", from string concatenation of a null value.
            return commandList[1] + "=" + System.getProperty(commandList[1]) + "<br>";
        }
    }



    /**
     * Both loops iterate over copies, because removeActiveTable and removePending change the
     * underlying collections. Active and pending rooms on the port are both removed before
     * sendSitOut, so each matching room is taken out of the lobby's tracking first.
     */
    public void closeRoomsOnPort(int port, boolean redistribute)
    {
        List tables = new ArrayList(activeTables.values());
        TableHandler th;
        for (Iterator i = tables.iterator(); i.hasNext(); )
        {
            th = (TableHandler)i.next();
            if (th.getRoom().getPort() == port)
            {
                removeActiveTable(th);
                th.sendSitOut(redistribute);
            }
        }

        tables = new ArrayList(getPendingRooms());
        for (Iterator i = tables.iterator(); i.hasNext(); )
        {
            th = (TableHandler)i.next();
            if (th.getRoom().getPort() == port)
            {
                removePending(th, "admin command");
                th.sendSitOut(redistribute);
            }
        }
    }



    /**
     * Each iteration launches one external room process. added counts attempts, not successes,
     * because a failed launch is only logged. A zero or negative count adds nothing, and a
     * non-numeric count throws before any room starts.
     */
    public String addRooms(String[] commandList)
    {
        if(commandList.length != 2)
        {
            return "ERROR, add room";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Adding " + Integer.parseInt(commandList[1]) + " rooms to pool:<br>");

        int rooms = Integer.parseInt(commandList[1]);
        int added = 0;
        for(int i = 0; i < rooms; i++)
        {
            startRoomProcess();
            added++;
        };

        sb.append(added + " Rooms Added.<br>");

        return sb.toString();
    }

    public void startRoomProcess()
    {

        String roomCmd = "bin/room";
        try
        {
            // The command path is relative, so it resolves against the server's working directory.
            Runtime.getRuntime().exec(roomCmd);
        }
        catch(IOException e)
        {
            Messages.logError("Error creating room");
            Logger2.logError("Error Creating Room");
        }
    }


    /**
     * Every token after the key is joined with single spaces: "cmd motd hello world" stores "hello
     * world" under motd. With no value, a single space is stored. The file is saved on every call.
     */
    public String messageUser(String[] commandList)
    {
        if(commandList.length < 2)
        {
            return "ERROR, msg user";
        }
        StringBuffer sb = new StringBuffer();
        String key = new String(" ");
        key = commandList[1];
        String val;

        if(commandList.length < 3)
        {
            val = new String(" ");
        }
        else
        {
            sb = new StringBuffer(commandList[2]);
            for(int i = 3; i < commandList.length; i++)
            {
                sb.append(" ");
                sb.append(commandList[i]);
            }

            val = sb.toString();

        }

        this.messagePrefs.setPreference(key, val);
        this.messagePrefs.saveSortedPreferences();
        return "Message: '" + val + "' Stored with Key: " + key;
    }




    /**
     * Returns true if a players connection is alive, false otherwise.
     */
    public boolean isConnectionLive(LobbySession conn)
    {
        // A live result needs a non-null session, an open connection, and isLive reporting true.
        if(conn == null) 
        {
            return false;
        }
        if (conn.getConnection() == null || conn.getConnection().isClosed())
        {
            return false;
        }
        return conn.getConnection().isLive();
    }


    /**
     * The room is looked up by name in activeTables; the result is whatever requestKeyApproval
     * returns for that table.
     */
    public boolean sayToRoom(String text, String servant)
    {
        if(servant == null || text == null)
        {
            Logger2.logInfo("saying not connected to room because of args: "+text+" table: "+servant);
            return false;
        }
        TableHandler table = getRoom(servant);
        if (table == null)
        {
            Logger2.logInfo("saying not connected to room because of bad table: "+servant);
            return false;
        }

        return table.requestKeyApproval(text);
    }


    public String getStoredMessage(String key)
    {
        // The default of a single space matches the value messageUser stores when no message text
        // is given.
        return this.messagePrefs.getPreference(key, " ");
    }



    public void broadcastToPool(String s)
    {
        this.connectionPool.broadcastAll(s);
    }

    public void forwardToPool(String s, int opCode, int subCode)
    {
        this.connectionPool.broadcast(s, opCode, subCode);        
    }

    public boolean isAdminOnly()
    {
        return this.adminOnly;
    }

    /**
     * The system property is written only when the flag is switched on; switching it off leaves
     * pao.adminOnly as it was.
     */
    public void setAdminOnly(boolean val)
    {
        this.adminOnly = val;
        if(this.adminOnly)
            System.setProperty("pao.adminOnly","true");
    }

    /**
     * Sits out tables from a snapshot copy, then disconnects players. The thread field is cleared
     * before the interrupt, so the LobbyServer loop condition fails once the worker returns from
     * its sleep.
     */
    public void stop()
    {
        setAdminOnly(true);
        Iterator i = new ArrayList(getActiveTables().values()).iterator();
        while (i.hasNext())
        {
            TableHandler th = (TableHandler)i.next();
            th.sendSitOut(false);
        }
        getConnectionPool().disconnectAll();
        Thread rt = this.refreshThread;
        this.refreshThread = null;
        if (rt != null)
        {
            rt.interrupt();
        }
    }
    


    /**
     * Closes the player database before exiting with status 1; nothing after this call runs.
     */
    public void exitServer()
    {
        getConnectionPool().close2();
        System.exit(1);
    }

    /**
     * Iterates over a copy, so finishTournament can change activeTables without breaking the loop.
     */
    public void shutdownAllRooms()
    {
        Iterator i = new ArrayList(getActiveTables().values()).iterator();
        while (i.hasNext())
        {
            TableHandler th = (TableHandler)i.next();
            th.finishTournament();
        }
    }


    
    
    /**
     * Tables are keyed by room name, so a second table with the same name replaces the first.
     * Every connected player is then sent the room XML.
     */
    public void addActiveTable(TableHandler table)
    {
        getActiveTables().put(table.getRoom().getName(), table);
        broadcastToPool(LobbySession.messages.roomXml(table.getRoom()));
    }
    
    
    public void announceRoom(TableInfo room)
    {
        broadcastToPool(LobbySession.messages.roomXml(room));
    }
    
    /**
     * Removal by room name is followed by a room-removed broadcast to all players.
     */
    public void removeActiveTable(TableHandler table)
    {
        getActiveTables().remove(table.getRoom().getName());
        broadcastToPool(LobbySession.messages.roomRemovedXml(table.getRoom()));
    }
    
    /**
     * Sends to every active table's connection through a snapshot copy of the collection.
     */
    public void broadcastToRooms(String message)
    {
        Iterator i = new ArrayList(this.activeTables.values()).iterator();
        while (i.hasNext())
        {
            TableHandler th = (TableHandler)i.next();
            th.getConnection().send(message);
        }
    }

    /**
     * More than 270 connected players counts as overloaded; exactly 270 does not.
     */
    public boolean isOverloaded()
    {
       return (getConnectionPool().getCount() > 270);
    }
    
    public void startLowFreqThread()
    {
        class LowFreqTask implements Runnable
        {
            @Override
            public void run()
            {
                // The loop sleeps before its first pass, so the first count is logged 15 minutes
                // after start. Calling startLowFreqThread again replaces the field, so the older
                // thread stops at its next check.
                while (Thread.currentThread() == LobbyServer.this.refreshThread)
                {
                    // run once every 15 minutes
                    ImageLoader.sleep(15 * 60 * 1000);
                    logOnlineCount();
                    // Idle accounts older than 7200, the value given as 2 hours, are released
                    // after each count is logged.
                    PlayerAccount.releaseIdle(2 * 60 * 60); // 2 hours
                }
            }
        }
        
        this.refreshThread = new Thread(new LowFreqTask(), "low-freq-thread");
        this.refreshThread.start();
    }
    
    private void logOnlineCount()
    {
        int count = getConnectionPool().getCount();
        Date now = new Date();
        try
        {
            // Opened in append mode, so each pass adds one line of count and time. If the file
            // cannot be opened, for example because the server directory is missing, the pass is
            // skipped without a message.
            PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream("server/onlineCount.log", true)));
            pw.println(count + " " + now.toString());
            pw.close();
        }
        catch (FileNotFoundException ex)
        {}
    }

}
