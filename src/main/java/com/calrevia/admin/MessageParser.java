/*
 * Builds and reads the one-line XML messages between lobby clients and the lobby server, using the
 * helpers inherited from XmlProtocol. Builders return strings with every free-text value passed
 * through esc and booleans written as t or f. On the lobby side, dispatch parses a client line and
 * calls one LobbySession method chosen by the root element name. On the client side, parseFor does
 * the same for whichever listener it is given. The attribute names a builder writes must match the
 * ones read back in dispatch, parseFor or TableInfo(Element), or the value arrives empty or fails
 * to parse.
 */
package com.calrevia.admin;

import com.calrevia.core.client.listener.ServerEventListener;
import com.calrevia.server.core.common.PlayerSeat;
import com.melsaro.server.admin.ui.ServerPacket;
import com.melsaro.server.net.common.XmlProtocol;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.tournament.TournamentXmlParser;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.Logger2;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The lobby protocol, both halves: one XML element per line.
 *
 * Client to lobby, built here and handled by dispatch (LobbySession):
 * login (must come first), joinRoom, createRoom (the structure XML inside), ping, status,
 * getTableState, account, chat, and for admins adminCommand, roomAction, roomSay, listUsers and
 * userCommand (type boot, chat, ban, bankroll, details, fix or release).
 *
 * Lobby to client, built here and handed by parse to the client's listener
 * (bot LobbyListener / admin LobbyListener):
 * loginOk (onLoginSuccess / onLogin), loginResult (onLoginFailed), joinError
 * (onConnectionStatus / onStatusCode), tableInfo (onTableCreated / onTableJoin), alert
 * (onTableCreationFailed / onNotice), tableState (onTableList / onPlayerList), room (onTableInfo
 * / onServerEvent), roomRemoved (onChatMessage / onTableLeave), missingTable (onNoTables /
 * onTimeout), roomStatus (onRoomUpdate / onServerInfo), emptyState, the answer to ping (onKick /
 * onDisconnect), userCount (onPlayerCount / onUserCount), accountInfo (onBlindsUpdate /
 * onBlindUpdate), chat (onPlayerJoined / onRoomUpdate), user (onPlayerAction / onHandInfo),
 * userRemoved (onGameStart / onInfo), userName (onGameEnd / onChat); to admins also
 * adminGranted, adminConsole and UserDetails (ServerEventListener).
 */
public class MessageParser extends XmlProtocol
{
    /**
     * Escapes a value for an attribute; line breaks become character references so the message
     * stays on one line.
     */
    private static String esc(String s)
    {
        // A null value goes out as an empty attribute, so the receiver cannot tell null from
        // empty.
        if (s == null)
        {
            return "";
        }
        // The replacements run after escapeXml, so the character references they add are not
        // passed through it again; for example "a\nb" goes out as "a&#10;b" on a single line.
        return FileUtils.escapeXml(s).replace("\n", "&#10;").replace("\r", "&#13;");
    }

    private static String bool(boolean b)
    {
        // Readers in this code compare against "t", so any other string reads back as false.
        return b ? "t" : "f";
    }

    //
    // client to lobby
    //

    /**
     * The login request: name, activation key, key type (50 for the short keys), client revision
     * and role level (5 full, 2 demo, 1 bot).
     */
    public String buildLogin(String name, String key, int keyType, int revision, int role)
    {
        // Dispatch reads these same five attribute names back and passes them to
        // LobbySession.loginUser, with the three numbers parsed as ints.
        return tag(true, "login", "name", esc(name), "key", esc(key), "keyType",
                Integer.toString(keyType), "rev", Integer.toString(revision), "role", Integer.toString(role));
    }

    /**
     * Gives the same output as buildLogin.
     */
    public String hello(String name, String key, int keyType, int revision, int role)
    {
        return buildLogin(name, key, keyType, revision, role);
    }

    /**
     * Gives the same output as buildLogin and hello.
     */
    public String buildLoginMessage(String name, String key, int keyType, int revision, int role)
    {
        return buildLogin(name, key, keyType, revision, role);
    }

    /**
     * Asks for a new room running the given structure (its XML).
     */
    public String createTable(String name, String password, String description, String structureXml,
                              int seatCount, boolean permanent, boolean canChat)
    {
        // Fills in the defaults of no start time (-1) and an empty tag.
        return createTable(name, password, description, structureXml, seatCount, permanent, canChat, -1, "");
    }

    /**
     * The same with a start time (epoch milliseconds, -1 for none) and the advanced tournament
     * settings tag ("" lets anyone join).
     */
    public String createTable(String name, String password, String description, String structureXml,
                              int seatCount, boolean permanent, boolean canChat, long start, String roomTag)
    {
        // The opening tag is left open (first argument false) so the structure XML sits inside the
        // element, and plainTag(false, ..., true) writes the matching close. The structure's '\n'
        // characters become spaces to keep the message on one line. Only '\n' is replaced, so a
        // '\r' inside the structure passes through unchanged.
        return tag(false, "createRoom", "n", esc(name), "pw", esc(password), "d", esc(description),
                "seats", Integer.toString(seatCount), "perm", bool(permanent), "chat", bool(canChat),
                "start", Long.toString(start), "tag", esc(roomTag))
                + structureXml.replace('\n', ' ') + plainTag(false, "createRoom", true);
    }

    public String buildTournamentStartMessage(String name, String password, String description,
                                              String structureXml, int seatCount, boolean permanent,
                                              boolean canChat)
    {
        // Same as the seven-argument createTable, with no start time and an empty tag.
        return createTable(name, password, description, structureXml, seatCount, permanent, canChat);
    }

    public String joinTable(String roomName, String password)
    {
        // Dispatch reads this back as LobbySession.joinRoom(sessionKey, n, pw).
        return tag(true, "joinRoom", "n", esc(roomName), "pw", esc(password));
    }

    public String ping()
    {
        // The lobby answers a ping with sendEmptyState. The emptyState reply reaches the client as
        // onKick or onDisconnect.
        return plainTag(true, "ping", false);
    }

    public String buildAdminCommand(String command)
    {
        // Dispatch passes cmd straight to LobbySession.sendLobbyChat.
        return tag(true, "adminCommand", "cmd", esc(command));
    }

    /**
     * An admin request about one user (by login name): type is boot, chat, ban, bankroll,
     * details, fix or release.
     */
    public String buildUserCommand(String type, String name, String value)
    {
        // The type goes out exactly as given, without esc, and dispatchUserCommand matches it
        // against its seven names, only logging any other value. For chat and ban, value "t" means
        // on and anything else means off. For bankroll the value must parse as a double.
        return tag(true, "userCommand", "type", type, "n", esc(name), "v", esc(value));
    }

    /**
     * Dispatch reads this back as LobbySession.listUsers(n, exact).
     */
    public String listUsers(String name, boolean exact) { return tag(true, "listUsers", "n", esc(name), "exact", bool(exact)); }

    /**
     * Dispatch answers this with LobbySession.clearUserState for the sending session.
     */
    public String account() { return plainTag(true, "account", false); }

    /**
     * Hands a client's message to the session's handler for it.
     */
    public void dispatch(Object sessionKey, String xml, LobbySession h)
    {
        // A line that does not parse produces no call and no log entry, unlike an unknown element
        // name, which is logged below.
        Document doc = parseXml(xml);
        if (doc == null)
        {
            return;
        }
        Element root = doc.getDocumentElement();
        // The root name picks exactly one handler. Only login, joinRoom, createRoom, ping, status,
        // getTableState and account pass the sessionKey on; the other branches call methods that
        // take no session.
        String node = root.getNodeName();
        if (node.equals("login"))
        {
            h.loginUser(sessionKey, attrString(root, "name"), attrString(root, "key"),
                    attrInt(root, "keyType"), attrInt(root, "rev"), attrInt(root, "role"));
        }
        else if (node.equals("joinRoom"))
        {
            h.joinRoom(sessionKey, attrString(root, "n"), attrString(root, "pw"));
        }
        else if (node.equals("createRoom"))
        {
            // The structure is parsed from the whole message text rather than from root, because
            // TournamentXmlParser takes a string. A request with no usable structure is logged and
            // dropped before any room is asked for.
            TournamentStructure structure = TournamentXmlParser.parseStructure(xml);
            if (structure == null)
            {
                Logger2.warn("room request without a structure: " + xml);
                return;
            }
            h.createRoom(sessionKey, attrString(root, "n"), attrString(root, "pw"), attrString(root, "d"),
                    structure, attrInt(root, "seats"), attrBool(root, "perm"), attrBool(root, "chat"),
                    attrLong(root, "start"), attrString(root, "tag"));
        }
        else if (node.equals("ping"))
        {
            h.sendEmptyState(sessionKey);
        }
        else if (node.equals("status"))
        {
            h.sendStatus(sessionKey);
        }
        else if (node.equals("getTableState"))
        {
            h.sendTableState(sessionKey, attrString(root, "n"));
        }
        else if (node.equals("account"))
        {
            h.clearUserState(sessionKey);
        }
        else if (node.equals("chat"))
        {
            // The handler gets only the t, u and m attributes as they were sent, with no session
            // key.
            h.sendChat(attrString(root, "t"), attrString(root, "u"), attrString(root, "m"));
        }
        else if (node.equals("adminCommand"))
        {
            h.sendLobbyChat(attrString(root, "cmd"));
        }
        else if (node.equals("roomAction"))
        {
            // The room is named by its port number, and kill is read as a t or f flag.
            h.forwardRoomAction(attrInt(root, "port"), attrBool(root, "kill"));
        }
        else if (node.equals("roomSay"))
        {
            h.sendRoomSay(attrInt(root, "port"), attrString(root, "m"));
        }
        else if (node.equals("listUsers"))
        {
            h.listUsers(attrString(root, "n"), attrBool(root, "exact"));
        }
        else if (node.equals("userCommand"))
        {
            // User commands fan out a second time, by their type attribute.
            dispatchUserCommand(attrString(root, "type"), attrString(root, "n"), attrString(root, "v"), h);
        }
        else
        {
            // Unknown element names are logged with the full text and otherwise ignored.
            Logger2.log("Unhandled lobby client XML: [" + xml + "]");
        }
    }

    private void dispatchUserCommand(String type, String name, String value, LobbySession h)
    {
        if (type.equals("boot"))
        {
            h.bootUser(name);
        }
        else if (type.equals("chat"))
        {
            // "t" turns chat on; any other string, including "f", turns it off.
            h.setUserChat(name, value.equals("t"));
        }
        else if (type.equals("ban"))
        {
            // As with chat, only "t" bans; any other value lifts the ban.
            h.setUserBanned(name, value.equals("t"));
        }
        else if (type.equals("bankroll"))
        {
            // A value that is not a number makes Double.parseDouble throw NumberFormatException,
            // which propagates out of dispatch.
            h.setUserPgx(name, Double.parseDouble(value));
        }
        else if (type.equals("details"))
        {
            h.sendUserDetails(name);
        }
        else if (type.equals("fix"))
        {
            // The type names differ from the handler names here: fix calls disconnectUser and
            // release calls refreshUser.
            h.disconnectUser(name);
        }
        else if (type.equals("release"))
        {
            h.refreshUser(name);
        }
        else
        {
            // Unknown types are only logged; no reply goes back to the admin.
            Logger2.log("Unhandled user command: " + type);
        }
    }

    //
    // lobby to client
    //

    public String loginOkXml(String version, String motd)
    {
        // Read back by parseFor into onLoginSuccess or onLogin, with ver and motd in that order.
        return tag(true, "loginOk", "ver", esc(version), "motd", esc(motd));
    }

    public String loginResultXml(int code, String message)
    {
        // Both listener types receive code and msg through onLoginFailed.
        return tag(true, "loginResult", "code", Integer.toString(code), "msg", esc(message));
    }

    public String joinError(int code)
    {
        // Only the numeric code travels, and parseFor hands it to onConnectionStatus or
        // onStatusCode.
        return tag(true, "joinError", "code", Integer.toString(code));
    }

    public String adminGranted()
    {
        // Only listeners that also implement ServerEventListener act on this; parseFor ignores it
        // for others.
        return plainTag(true, "adminGranted", false);
    }

    public String roomXml(TableInfo room)
    {
        // These attributes must match TableInfo(Element), which parses lk, nP, m, nO and tm as
        // numbers and compares v with "t". lk comes from getLockType, so a room without a password
        // goes out as 13. The client's copy always ends up with a non-null status, because
        // getAttribute yields at least "", so its getStatus shows this text instead of deriving
        // its own.
        return tag(true, "room", "n", esc(room.getName()), "s", esc(room.getDescription()),
                "lk", Integer.toString(room.getLockType()), "nP", Integer.toString(room.getReadySeats()),
                "m", Integer.toString(room.getSeatsTaken()), "nO", Integer.toString(room.getWaitingSeats()),
                "tm", Long.toString(room.getStartTime()), "v", bool(room.isVisible()),
                "st", esc(room.getStatus()));
    }

    public String roomRemovedXml(TableInfo room)
    {
        // Only the room name travels, which is enough for the client to drop its entry.
        return tag(true, "roomRemoved", "n", esc(room.getName()));
    }

    public String userCountXml(int count)
    {
        return tag(true, "userCount", "n", Integer.toString(count));
    }

    public String userXml(PlayerAccount user)
    {
        // Only the display name and table travel; parseFor passes "" as the listener's third
        // argument.
        return tag(true, "user", "n", esc(user.getDisplayName()), "t", esc(user.getTable()));
    }

    public String userRemovedXml(String name)
    {
        return tag(true, "userRemoved", "n", esc(name));
    }

    /**
     * Where the client finds the room and the password it logs in with.
     */
    public String tableInfoXml(TableInfo room, String password)
    {
        // The password comes from the caller, not from the room record. The port is the room
        // number stored by setRoomNumber.
        return tag(true, "tableInfo", "host", esc(room.getHost()), "port", Integer.toString(room.getPort()),
                "pw", esc(password), "n", esc(room.getName()));
    }

    public String alertXml(String message)
    {
        return tag(true, "alert", "msg", esc(message));
    }

    public String missingTableXml(String roomName)
    {
        return tag(true, "missingTable", "n", esc(roomName));
    }

    public String tableStateXml(String roomName, List seats, String state, int gameId)
    {
        StringBuilder sb = new StringBuilder();
        // Opened with tag(false, ...) so the seat elements can follow inside it. Every list entry
        // must be a PlayerSeat, or the cast throws ClassCastException. An empty list gives an
        // element with no children. parseFor reads only n, id and the seats, not st.
        sb.append(tag(false, "tableState", "n", esc(roomName), "st", esc(state), "id", Integer.toString(gameId)));
        for (int i = 0; i < seats.size(); i++)
        {
            sb.append(((PlayerSeat)seats.get(i)).toXmlElement().toString());
        }
        sb.append(plainTag(false, "tableState", true));
        return sb.toString();
    }

    public String roomStatusXml(String roomName)
    {
        return tag(true, "roomStatus", "n", esc(roomName));
    }

    public String emptyStateXml()
    {
        return plainTag(true, "emptyState", false);
    }

    public String chatXml(String table, String user, String message)
    {
        return tag(true, "chat", "t", esc(table), "u", esc(user), "m", esc(message));
    }

    public String tooManyResultsXml(int count)
    {
        // Both result-count messages share the element name resultCount and differ only in more:
        // "t" here and "f" in resultCountXml.
        return tag(true, "resultCount", "n", Integer.toString(count), "more", "t");
    }

    public String resultCountXml(int count)
    {
        return tag(true, "resultCount", "n", Integer.toString(count), "more", "f");
    }

    public String userNameXml(String name)
    {
        return tag(true, "userName", "n", esc(name));
    }

    /**
     * Hands a lobby message to a bot client's listener.
     */
    public void parse(String xml, com.melsaro.bot.client.events.LobbyListener listener)
    {
        // parseFor takes the bot branch for this listener type.
        parseFor(xml, listener);
    }

    /**
     * Hands a lobby message to an admin client's listener; admin-only messages go to it too when
     * it is a ServerEventListener.
     */
    public void parse(String xml, com.calrevia.core.client.listener.LobbyListener listener)
    {
        parseFor(xml, listener);
    }

    private void parseFor(String xml, Object listener)
    {
        Document doc = parseXml(xml);
        if (doc == null)
        {
            return;
        }
        // Exactly one of b and c ends up non-null. A listener of neither type fails the cast below
        // with ClassCastException. One that implements both is treated as a bot listener, because
        // that test comes first.
        com.melsaro.bot.client.events.LobbyListener b = null;
        com.calrevia.core.client.listener.LobbyListener c = null;
        if (listener instanceof com.melsaro.bot.client.events.LobbyListener)
        {
            b = (com.melsaro.bot.client.events.LobbyListener)listener;
        }
        else
        {
            c = (com.calrevia.core.client.listener.LobbyListener)listener;
        }
        Element root = doc.getDocumentElement();
        String node = root.getNodeName();
        if (node.equals("loginOk"))
        {
            if (b != null) b.onLoginSuccess(attrString(root, "ver"), attrString(root, "motd"));
            else c.onLogin(attrString(root, "ver"), attrString(root, "motd"));
        }
        else if (node.equals("loginResult"))
        {
            if (b != null) b.onLoginFailed(attrInt(root, "code"), attrString(root, "msg"));
            else c.onLoginFailed(attrInt(root, "code"), attrString(root, "msg"));
        }
        else if (node.equals("joinError"))
        {
            if (b != null) b.onConnectionStatus(attrInt(root, "code"));
            else c.onStatusCode(attrInt(root, "code"));
        }
        else if (node.equals("tableInfo"))
        {
            if (b != null) b.onTableCreated(attrString(root, "host"), attrInt(root, "port"), attrString(root, "pw"), attrString(root, "n"));
            else c.onTableJoin(attrString(root, "host"), attrInt(root, "port"), attrString(root, "pw"), attrString(root, "n"));
        }
        else if (node.equals("alert"))
        {
            if (b != null) b.onTableCreationFailed(attrString(root, "msg"));
            else c.onNotice(attrString(root, "msg"));
        }
        else if (node.equals("tableState"))
        {
            // parsePlayers(root) reads the seat children that tableStateXml appends.
            if (b != null) b.onTableList(attrString(root, "n"), attrInt(root, "id"), parsePlayers(root));
            else c.onPlayerList(attrString(root, "n"), attrInt(root, "id"), parsePlayers(root));
        }
        else if (node.equals("room"))
        {
            // The room record is rebuilt through TableInfo(Element), which throws
            // NumberFormatException if any of its numeric attributes is absent.
            if (b != null) b.onTableInfo(new TableInfo(root));
            else c.onServerEvent(new TableInfo(root));
        }
        else if (node.equals("roomRemoved"))
        {
            if (b != null) b.onChatMessage(attrString(root, "n"));
            else c.onTableLeave(attrString(root, "n"));
        }
        else if (node.equals("missingTable"))
        {
            if (b != null) b.onNoTables(attrString(root, "n"));
            else c.onTimeout(attrString(root, "n"));
        }
        else if (node.equals("roomStatus"))
        {
            if (b != null) b.onRoomUpdate(attrString(root, "n"));
            else c.onServerInfo(attrString(root, "n"));
        }
        else if (node.equals("emptyState"))
        {
            if (b != null) b.onKick();
            else c.onDisconnect();
        }
        else if (node.equals("userCount"))
        {
            if (b != null) b.onPlayerCount(attrInt(root, "n"));
            else c.onUserCount(attrInt(root, "n"));
        }
        else if (node.equals("accountInfo"))
        {
            // The bankroll and in-play amounts are read as doubles and the reset time as a long.
            if (b != null) b.onBlindsUpdate(attrDouble(root, "bankroll"), attrDouble(root, "inPlay"), attrLong(root, "reset"));
            else c.onBlindUpdate(attrDouble(root, "bankroll"), attrDouble(root, "inPlay"), attrLong(root, "reset"));
        }
        else if (node.equals("chat"))
        {
            if (b != null) b.onPlayerJoined(attrString(root, "t"), attrString(root, "u"), attrString(root, "m"));
            else c.onRoomUpdate(attrString(root, "t"), attrString(root, "u"), attrString(root, "m"));
        }
        else if (node.equals("user"))
        {
            // The third argument is always empty, because the user element carries only n and t.
            if (b != null) b.onPlayerAction(attrString(root, "n"), attrString(root, "t"), "");
            else c.onHandInfo(attrString(root, "n"), attrString(root, "t"), "");
        }
        else if (node.equals("userRemoved"))
        {
            if (b != null) b.onGameStart(attrString(root, "n"));
            else c.onInfo(attrString(root, "n"));
        }
        else if (node.equals("userName"))
        {
            if (b != null) b.onGameEnd(attrString(root, "n"));
            else c.onChat(attrString(root, "n"));
        }
        else if (listener instanceof ServerEventListener)
        {
            ServerEventListener s = (ServerEventListener)listener;
            if (node.equals("adminGranted"))
            {
                s.onAdminGranted();
            }
            else if (node.equals("adminConsole"))
            {
                s.onAdminMessage(attrString(root, "message"));
            }
            else if (node.equals("UserDetails"))
            {
                // The whole UserDetails element is handed to ServerPacket to read.
                s.onPacket(new ServerPacket(root));
            }
        }
    }
}
