/*
 * Dispatches a space-separated admin command string to LobbyServer operations and reports the
 * results to the issuing session's admin console. runAdminCommand takes the first token as the
 * command name and checks it against a few fixed literals, then against names looked up in
 * CommandList. Most commands pass the whole token array to a server method and send the returned
 * text back through sendConsoleMessage. sendConsoleMessage splits that text on <br> and sends each
 * piece as its own adminConsole XML element, so server methods mark line breaks with <br>. Any
 * exception thrown while running a command is caught and reported as one generic failure line.
 */
package com.calrevia.admin;

import com.server.listen.ClientSession;
import com.melsaro.server.admin.ui.CommandList;
import com.velravik.desktop.util.XmlNode;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Static utility methods for handling server admin commands.
 */
public class AdminCommands
{

    /**
     * Passed together with the target channel in the chat message that forceChannel sends to the
     * named player's seat.
     */
    public static final String ADMIN_FORCE_TALK_COMMAND = "adminCommandForceTalk";

    private static final MessageParser defaultHandler = new MessageParser();

    /**
     * Executes an admin command.
     *
     * The result is sent as adminConsole messages to the given player.
     * An unknown command is reported back as invalid.
     */
    public static void runAdminCommand(LobbyServer server, LobbySession pl, String command)
    {
        try
        {
            // Splitting on a single space means doubled spaces produce empty tokens, so "killRoom
            // 5" puts an empty string at parts[1]. A command made only of spaces splits to a
            // zero-length array, which is why the guard below is needed; the command then keeps
            // its full text and ends up reported as invalid.
            String[] parts = command.split(" ");
            // The unsplit text is kept because command is overwritten with the first token; the rc
            // branch needs the original spacing of the room text, and the invalid-command reply
            // echoes it.
            String origCommand = command;
            if (parts.length > 0)
            {
                command = parts[0];
            }

            // shutdownAllRooms asks each active table to finish its tournament; the tables stay
            // registered in activeTables.
            if (command.equals("frenchShutdown"))
            {
                sendConsoleMessage(pl, "shutdowning down French rooms");
                server.shutdownAllRooms();
                sendConsoleMessage(pl, "shutdown done");
            }
            else if (command.equals("forceChannel"))
            {
                // Exactly two arguments are used, WHO and CHANNEL; any further tokens are ignored.
                if(parts.length < 3)
                {
                    sendConsoleMessage(pl, "usage: forceChannel WHO CHANNEL");
                    return;
                }

                PlayerAccount client = PlayerAccount.findByName(parts[1]);
                if(client == null)
                {
                    sendConsoleMessage(pl, "forceChannel: user "+parts[1]+" not found online");
                    return;
                }
                client.getSeat().sendChatMessage("Lobby", ADMIN_FORCE_TALK_COMMAND, parts[2]);
                sendConsoleMessage(pl, "forceChannel for "+parts[1]+" to "+parts[2]);
            }
            else if (command.equals("killTheLobby"))
            {
                // exitServer closes the player database and ends the JVM with status 1, so no
                // console reply follows.
                server.exitServer();
            }
            else if (command.equals("databaseTest"))
            {
                // Reads every row of users and checks that the stored paouser equals
                // PlayerAccount.normalizeName of display_name; each mismatch gets its own error
                // line, then the total row count is reported.
                app.sql.SelectQuery query = new app.sql.SelectQuery("users");
                query.addColumn("paouser");
                query.addColumn("display_name");

                ResultSet rs = query.executeQuery(server.getConnectionPool().getConnection());
                int i=0;
                while(rs.next())
                {
                    i++;
                    String dbuser = rs.getString("paouser");
                    String dbdisp = rs.getString("display_name");
                    String user = PlayerAccount.normalizeName(dbdisp);
                    if(!dbuser.equals(user))
                    {
                        sendConsoleMessage(pl, "error ["+dbuser+"]["+dbdisp+"] != ["+user+"]"); 
                    }
                }
                // Closing the statement obtained from the result set also closes that result set.
                rs.getStatement().close();
                sendConsoleMessage(pl, "done, processed "+i+" user records"); 
            }
            else if (command.equals(CommandList.getName(CommandList.shutdownIndex)))
            {
                // stop sets admin-only mode, sits out every active table, disconnects all players
                // and ends the low-frequency thread.
                server.stop();
            }
            else if (command.equals(CommandList.getName(CommandList.shutdownStartIndex)))
            {
                // Only switches on admin-only mode; existing sessions and rooms are left running.
                server.setAdminOnly(true);
            }
            else if (command.equals(CommandList.getName(CommandList.helpIndex)))
            {
                sendConsoleMessage(pl, CommandList.describeAll());
            }
            else if (command.equals(CommandList.getName(CommandList.infoIndex)))
            {
                sendConsoleMessage(pl, server.statusReport());
            }
            else if (command.equals(CommandList.getName(CommandList.roomStatsIndex)))
            {
                sendConsoleMessage(pl, server.roomsInformation());
            }
            else if (command.equals(CommandList.getName(CommandList.playerStatsIndex)))
            {
                sendConsoleMessage(pl, server.connectionStatus());
            }
            else if (command.equals(CommandList.getName(CommandList.recycleRoomIndex)))
            {
                // These server methods check the token count themselves and return an ERROR line
                // on a wrong count instead of throwing.
                sendConsoleMessage(pl, server.recycleRoom(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.killRoomIndex)))
            {
                sendConsoleMessage(pl, server.killRoom(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.addRoomsIndex)))
            {
                sendConsoleMessage(pl, server.addRooms(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.freeKeyIndex)))
            {
                sendConsoleMessage(pl, server.freeKey(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.setUserMsgIndex)))
            {
                sendConsoleMessage(pl, server.messageUser(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.setPropertyIndex)))
            {
                sendConsoleMessage(pl, server.setSystemProperty(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.addKeyIndex)))
            {
                sendConsoleMessage(pl, server.addKey(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.getPropertyIndex)))
            {
                sendConsoleMessage(pl, server.getSystemProperty(parts));
            }
            else if (command.equals(CommandList.getName(CommandList.getUserMsgIndex)))
            {
                // parts[1] is indexed directly, so a missing key raises an index exception that
                // the catch below turns into the generic failure message.
                sendConsoleMessage(pl, server.getStoredMessage(parts[1]));
            }
            else if (command.equals(CommandList.getName(CommandList.rcIndex)))
            {
                // format: <command> <port|all> <text sent to the room>
                String[] rcParts = origCommand.split(" ");
                // A port of -1 means every active room; any other value must parse as an integer
                // or the catch below reports the failure.
                int port = -1;
                if(!rcParts[1].equals("all"))
                    port = Integer.parseInt(rcParts[1]);
                // Skips the command token, the port token and the two spaces after them. For "xx 5
                // say hi" the offset is 2 + 1 + 2 = 5, leaving "say hi". With no text after the
                // port, the offset passes the end of the string and the call throws.
                String rc = origCommand.substring(rcParts[0].length() + rcParts[1].length() + 2);

                Collection roomList = server.getActiveTables().values();

                RoomProtocol rp = new RoomProtocol();
                // The admin text is escaped with FileUtils.escapeXml before buildRoomCommand wraps
                // it, and the result is built once and sent unchanged to every matching room.
                String inner = com.velravik.desktop.util.FileUtils.escapeXml(rc);
                String roomCommand = rp.buildRoomCommand(inner);

                for(Iterator i = roomList.iterator(); i.hasNext(); )
                {
                  TableHandler th = (TableHandler)i.next();
                  TableInfo room = th.getRoom();
                  // When a port was given, rooms on any other port are skipped.
                  if(port != -1 && room.getPort() != port)
                      continue;

                  sendConsoleMessage(pl, "sending command to room: " + room.getName());
                  th.getConnection().send(roomCommand);
                }
            }
            else
            {
                // The trailing <br> yields no extra line, because split drops trailing empty
                // strings.
                sendConsoleMessage(pl, "Invalid Command: ("+origCommand+")<br>");
            }

        }
        catch (Exception e)
        {
            // Catches every failure from the branches above, including bad numbers and missing
            // arguments, so one bad admin command cannot escape this method.
            e.printStackTrace();
            sendConsoleMessage(pl, "Caught exception processing admin command");
        }

    }


    /**
     * Sends a message to the admin console of a player, one adminConsole
     * element per &lt;br&gt;-separated line.
     */
    public static void sendConsoleMessage(ClientSession pl, String message)
    {
        // Trailing empty pieces are dropped, so "a<br>b<br>" sends two elements, while an empty
        // message still sends one element with an empty message attribute.
        String[] messages = message.split("<br>");
        for (int i = 0; i < messages.length; i++)
        {
            XmlNode msg = new XmlNode("adminConsole");
            msg.setAttribute("message", messages[i]);
            // Each line goes out as a separate send, in the order the lines appear in the message.
            pl.getConnection().send(msg.toString());
        }
    }

}
