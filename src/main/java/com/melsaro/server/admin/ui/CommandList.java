/*
 * Holds the admin console's command names and help texts in one flat list, filled by the static
 * `register` calls as the class loads. Each `*Index` field keeps the position where its command's
 * name was stored. `getName` and `getDescription` read a single command through that index, while
 * `describeAll` builds the whole help text.
 */
package com.melsaro.server.admin.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the list of commands
 */

public class CommandList {

    public static final String ADMIN_TOKEN="ADMIN_TOKEN_PLACEHOLDER";
    public static final String HASH_SECRET="HASH_SECRET_PLACEHOLDER";

    /**
     * Static initializers run in source order, so these calls run before the `commands`
     * declaration below is reached; `help` gets index 0, `info` index 2, `roomstats` index 4, and
     * so on in steps of two.
     */
    static public int helpIndex = register("help", " - Displays this list of commands.");
    static public int infoIndex = register("info", " - Displays the status and general Server stats.");
    static public int roomStatsIndex = register("roomstats", " - Displays basic room statistics.");
    static public int playerStatsIndex = register("playerstats", " - Displays basic player statistics.");

    static public int freeKeyIndex =  register("freekey", " KEY - Make this key be not in use.");

    static public int killRoomIndex = register("killroom", " PORT - Kills the given room port.");
    static public int recycleRoomIndex = register("recycleroom", " PORT - Recycles the given room port.");
    static public int addRoomsIndex = register("addrooms", " NUM - Adds the given number of rooms to the room pool.");
    static public int createRoomIndex = register("createroom", " roomPrefString - Creates a permanent room out of a preference string.");
    static public int createRoomsIndex = register("createrooms", " roomPrefFilename - Creates batch of permanent rooms from file of room preference strings.");

    static public int connectIndex = register("connect", " local|server [alt] - Connects to localhost or server, if alt is used connects to alt server.");
    static public int disconnectIndex = register("disconnect", " - Disconnects from current server.");

    static public int setUserMsgIndex = register("setusrmsg", " KEY [MSG] - Sets the message that the user will see next time they log in.");
    static public int getUserMsgIndex = register("getusrmsg", " KEY - Displays the user's message in the admin console.");

    /**
     * The description itself contains `<br>`, so the room sub-commands appear on their own line in
     * the markup that `describeAll` produces.
     */
    static public int rcIndex = register("rc", " PORT|all ROOMCOMMAND - sends a room command to one or all rooms which currently are:<br>" +
            "     boot PLAYERNAME, reloadSwears, say MESSAGE.");
    static public int bootIndex = register("boot", " PLAYER_NAME boots a player from the server");
    static public int setChatIndex = register("setchat", " PLAYER_NAME BOOL turns a player's chat on or off");
    static public int shutdownIndex = register("shutdown", " attempts a gracefull shutdown of the server.");
    static public int shutdownStartIndex = register("shutdown_start", " stops accepting new connections.");

    static public int setPropertyIndex = register("set", " {key} {value} set a system property");
    static public int getPropertyIndex = register("get", " {key} get a system property (use pao to list all pao properties)");

    static public int addKeyIndex = register("addkey", " adds a key to the database.");
    public static final String LINE_BREAK="<br>";


    /**
     * This field has no initializer on purpose: the `register` calls above have already filled it
     * by the time this declaration runs, and an initializer here would replace that list and lose
     * every command.
     */
    private static List commands;
    /**
     * Creates the list on first use and appends the name and then the help text, returning the
     * name's position; the description always sits at that position + 1, so every returned index
     * is even.
     */
    private static int register(String command, String helpString) {
        if (commands==null) {
            commands = new ArrayList();
        }
        int index = commands.size();
        commands.add(command);
        commands.add(helpString);
        return index;
    }

    public static String getName(int commandNumber) {
        return (String)commands.get(commandNumber);
    }

    /**
     * Reads the entry just after the name, e.g. `getDescription(infoIndex)` with `infoIndex` 2
     * returns element 3, " - Displays the status and general Server stats.".
     */
    public static String getDescription(int commandNumber) {
        return (String)commands.get(commandNumber+1);
    }

    /**
     * Walks the list two entries at a time and joins each name directly to its help text, which
     * carries its own leading separator, e.g. "  help - Displays this list of commands.<br>"; a
     * final `<br>` ends the block.
     */
    public static String describeAll() {
        StringBuffer sb = new StringBuffer();
        sb.append("Active Commands are:" + LINE_BREAK);
        for (int i=0;i<commands.size();i+=2) {
            sb.append("  "+(String)commands.get(i) + (String)commands.get(i+1)+LINE_BREAK);
        }
        sb.append(LINE_BREAK);
        return sb.toString();
    }
}
