/*
 * Builds and parses the XML messages exchanged between the lobby and room processes. The build
 * methods escape names and most text values and assemble tags through the inherited tag and
 * plainTag helpers. parseRoomXml passes messages to a RoomCallbacks and parseLobbyXml passes them
 * to a TableHandler, each choosing its call by the root element name. Each builder's element and
 * attribute names must match the keys its parse branch reads, or the message falls through to the
 * unhandled log.
 */
package com.calrevia.admin;

import com.calrevia.server.core.common.PlayerSeat;
import com.calrevia.server.core.common.ServerConfig;
import com.melsaro.server.net.common.XmlProtocol;
import com.server.secure.GameRecord;
import com.server.secure.RoomCallbacks;
import com.velravik.desktop.tournament.TournamentXmlParser;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.XmlNode;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RoomProtocol
    extends XmlProtocol
{
  public RoomProtocol()
  {
  }

  public String buildNewRoom(int port)
  {
    // The port value is read back as an int by the newRoom branch of parseLobbyXml.
    return tag(true, "newRoom", "port",
             Integer.toString(port));
  }

  public String buildInitialize(String roomName, String structure,
                                 String owner, int dailySeatCount,
                                 int timeout, boolean isLocked, String password,
                                 int maxSeats, boolean allowChat, long startTime)
  {
    roomName = FileUtils.escapeXml(roomName);
    owner = FileUtils.escapeXml(owner);
    password = FileUtils.escapeXml(password);
    StringBuffer sb = new StringBuffer();
    // Attribute names differ from the parameters: dailySeatCount is sent as id, isLocked as isPerm
    // and maxSeats as startID. parseRoomXml reads them back under the same keys.
    sb.append(tag(false, "initialize", new String[]
                                  {"name", roomName, "ownerName", owner, "id",
                                  Integer.toString(dailySeatCount),
                                  "timeout", Integer.toString(timeout), "isPerm",
                                  isLocked? "t":"f", "passwd", password,
                                  "startID", Integer.toString(maxSeats),
                                  "canChat", allowChat?"t":"f",
                                  "startTime", Long.toString(startTime)}));
    // The structure is embedded as raw child XML, not escaped, with newlines turned into spaces so
    // the whole message has no line breaks.
    String compact = structure.replace('\n', ' ');
    sb.append(compact);
    sb.append(plainTag(false, "initialize", true));
    return sb.toString();
  }

  public String buildInitDone(String roomName, String passwd)
  {
    return tag(true, "initDone", "name",
             FileUtils.escapeXml(roomName), "ownerPasswd", passwd);
  }

  public String buildAcceptPlayer(PlayerAccount user, String roomPasswd,
                                   int allowMode)
  {
    // Returns null when the user has no seat, because the protocol revision comes from the seat.
    // Callers receive the null.
    if (user.getSeat() == null)
    {
    	return null;
    }
    return tag(true, "acceptPlayer", "name",
             FileUtils.escapeXml(user.getUserName()), "passwd", FileUtils.escapeXml(roomPasswd),
             "allowMode",
             Integer.toString(allowMode), "canChat",
             user.isChatEnabled() ? "t" : "f",
             "bankroll", Double.toString(user.getBankroll()), "protocolRev",
             Integer.toString(user.getSeat().getProtocolRev()));
  }

  public String buildRoomCommand(String command)
  {
    return tag(true, "roomCommand", "command",
             FileUtils.escapeXml(command));
  }

  public String buildIsAlive(String user)
  {
    return tag(true, "isAlive", "name",
             FileUtils.escapeXml(user));
  }

  public String buildLivingPlayers(String csvNames)
  {
    return tag(true, "livingPlayers", "names",
             FileUtils.escapeXml(csvNames));
  }

  public String buildReportIsAlive(String user, boolean isAlive)
  {
    return tag(true, "reportIsAlive", "name",
             FileUtils.escapeXml(user),
             "val", isAlive ? "t" : "f");
  }

  public String buildAcceptReady(String roomName, String roomPasswd,
                                  int allowMode)
  {
    return tag(true, "acceptReady", "name",
             FileUtils.escapeXml(roomName), "passwd", roomPasswd, "allowMode",
             Integer.toString(allowMode));
  }

  public String buildPlayerConn(String userName, boolean isConnected,
                                 String roomName)
  {
    return tag(true, "playerConn", "name",
             FileUtils.escapeXml(userName), "isConn", isConnected ? "t" : "f",
             "tName", FileUtils.escapeXml(roomName));
  }

  public String buildReportHand(String historyString)
  {
    return tag(true, "reportHand", "game",
             FileUtils.escapeXml(historyString));
  }

  public String buildReportTourney(String xmlString)
  {
    StringBuffer sb = new StringBuffer();
    // The payload is embedded raw between opening and closing tags rather than as an attribute.
    // parseLobbyXml passes the whole message on.
    sb.append(plainTag(false, "reportTourney", false));
    String compact = xmlString.replace('\n', ' ');
    sb.append(compact);
    sb.append(plainTag(false, "reportTourney", true));
    return sb.toString();
  }

  public String buildShutdown(boolean immediate)
  {
    return tag(true, "shutdown", "immediate", Boolean.toString(immediate));
  }

  public String buildRoomEnded()
  {
    return plainTag(true, "roomEnded", false);
  }

  public String buildWithdrawChips(String roomName, double chips)
  {
    return tag(true, "withdrawChips", "name", FileUtils.escapeXml(roomName),
             "amount", Double.toString(chips));
  }

  public String buildChipsWithdrawn(String userName, double chips)
  {
    return tag(true, "chipsWithdrawn", "name", FileUtils.escapeXml(userName),
             "amount", Double.toString(chips));
  }

  public String buildInsufficientFunds(String userName, double chips)
  {
    return tag(true, "insufficientFunds", "name", FileUtils.escapeXml(userName),
             "amount", Double.toString(chips));
  }

  public String buildDepositChips(String userName, double chips)
  {
    return tag(true, "depositChips", "name",
             FileUtils.escapeXml(userName), "amount", Double.toString(chips));
  }

  public String buildUserMessage(String from, String message)
  {
    return tag(true, "userMessage", "name", FileUtils.escapeXml(from),
             "message", XmlNode.escape(message));
  }

  public String buildRoomInfo(GameRecord table, int status)
  {
    StringBuffer sb = new StringBuffer();
    // Uses short attribute names: n game id, s description, nP sumFirst, m seat count, nO
    // difference, i status, t start millis. Each entry then adds a py child carrying name, stack,
    // seat and status.
    sb.append(tag(false, "ri", "n",
              FileUtils.escapeXml(table.getGameId()), "s", FileUtils.escapeXml(table.getDescription()),
              "nP", Integer.toString(table.sumFirst()), "m",
              Integer.toString(table.getSeatCount()),
              "nO", Integer.toString(table.difference()), "i",
              Integer.toString(status), "t",
              Long.toString(table.getStartMillis())));
    List players = table.getEntries();
    for (int i = 0; i < players.size(); i++)
    {
      PlayerSeat seat = (PlayerSeat) players.get(i);
      sb.append(tag(true, "py", "n", FileUtils.escapeXml(seat.getName()), "b",
                  Double.toString(seat.getStack()), "p",
                  Integer.toString(seat.getSeat()), "s",
                  Integer.toString(seat.getStatus())));
    }
    sb.append(plainTag(false, "ri", true));
    return sb.toString();
  }

  public void parseRoomXml(String xml, RoomCallbacks room)
  {
    Document doc = parseXml(xml);
    // A null document ends handling here, before the unhandled-message log is reached.
    if (doc == null)
    {
      return;
    }
    Element root = doc.getDocumentElement();
    String node = root.getNodeName();
    if (node.equals("initialize"))
    {
      // startTime is optional, and a missing value means -1. A present but non-numeric value
      // throws NumberFormatException.
      long startTime = -1;
      if (root.hasAttribute("startTime"))
      {
        startTime = Long.parseLong(root.getAttribute("startTime"));
      }
      // The structure is parsed from the full message text, not from the root element.
      room.joinRoom(this.attrString(root, "name"), this.attrString(root, "ownerName"),
                     TournamentXmlParser.parseStructure(xml), this.attrInt(root, "id"),
                     this.attrInt(root, "timeout"), this.attrBool(root, "isPerm"),
                     this.attrString(root, "passwd"), this.attrInt(root, "startID"),
                     this.attrBool(root, "canChat"),
                     startTime);
    }
    else if (node.equals("acceptPlayer"))
    {
      // A missing protocolRev falls back to the server's default revision.
      int clientProtocolRev = ServerConfig.DEFAULT_REVISION;
      if (root.hasAttribute("protocolRev"))
      {
        clientProtocolRev = Integer.parseInt(root.getAttribute("protocolRev"));
      }
      room.addPlayer(this.attrString(root, "name"), this.attrString(root, "passwd"),
                      this.attrInt(root, "allowMode"), this.attrBool(root, "canChat"),
                      this.attrDouble(root, "bankroll"), clientProtocolRev);
    }
    else if (node.equals("shutdown"))
    {
      // Several elements map to differently named callbacks: shutdown to setActive, isAlive to
      // markAway, roomCommand to kickPlayer, boot to leaveSeat and setchat to setSittingOut.
      room.setActive(this.attrBool(root, "immediate"));
    }
    else if (node.equals("isAlive"))
    {
      room.markAway(this.attrString(root, "name"));
    }
    else if (node.equals("roomCommand"))
    {
      room.kickPlayer(this.attrString(root, "command"));
    }
    else if (node.equals("chipsWithdrawn")){
    	// chipsWithdrawn sets the stack to the amount, while insufficientFunds goes to addChips.
    	room.setStack(attrString(root, "name"), attrDouble(root, "amount"));
    }
    else if (node.equals("insufficientFunds"))
    {
      room.addChips(attrString(root, "name"), attrDouble(root, "amount"));
    }
    else if (node.equals("userMessage"))
    {
      room.chat(attrString(root, "name"), attrString(root, "message"));
    }
    else if (node.equals("boot"))
    {
      room.leaveSeat(attrString(root, "name"));
    }
    else if (node.equals("setchat"))
    {
      room.setSittingOut(attrString(root, "name"), attrBool(root, "chat"));
    }
    else
    {
      // Unknown root elements are logged with the full message and otherwise ignored.
      Logger2.log("Unhandled room XML: [" + xml + "]");
    }
  }

  public void parseLobbyXml(String xml, TableHandler room)
  {
    Document doc = parseXml(xml);
    if (doc == null)
    {
      return;
    }
    Element root = doc.getDocumentElement();
    String node = root.getNodeName();
    if (node.equals("depositChips"))
    {
      room.depositChips(attrString(root, "name"), attrDouble(root, "amount"));
    }
    else if (node.equals("acceptReady"))
    {
      // acceptReady is handled by acceptReady2, and playerConn below by sendChat with the
      // connection flag.
      room.acceptReady2(attrString(root, "name"),
                         attrString(root, "passwd"), attrInt(root, "allowMode"));
    }
    else if (node.equals("reportIsAlive"))
    {
      room.setKeyResponse(attrString(root, "name"), attrBool(root, "val"));
    }
    else if (node.equals("playerConn"))
    {
      room.sendChat(attrString(root, "name"),
                     attrBool(root, "isConn"), attrString(root, "tName"));
    }
    else if (node.equals("initDone"))
    {
      room.connectToRoom(attrString(root, "name"),
                          attrString(root, "ownerPasswd"));
    }
    else if (node.equals("newRoom"))
    {
      room.addRoom(attrInt(root, "port"));
    }
    else if (node.equals("ri"))
    {
      // The header attributes are read back in the same order buildRoomInfo writes them, with the
      // py children collected by parsePlayers.
      room.setRoomState(attrString(root, "n"),
                         attrString(root, "s"),
                         attrInt(root, "nP"),
                         attrInt(root, "m"),
                         attrInt(root, "nO"), attrInt(root, "i"),
                         attrLong(root, "t"), parsePlayers(root));
    }
    else if (node.equals("roomEnded"))
    {
      room.reconnect();
    }
    else if (node.equals("withdrawChips"))
    {
      room.processBet(attrString(root, "name"), attrDouble(root, "amount"));
    }
    else if (node.equals("reportHand"))
    {
      room.logHandHistory(attrString(root, "game"));
    }
    else if (node.equals("reportTourney"))
    {
      // The full raw message is logged, wrapper element included, not only the inner tournament
      // XML.
      room.logTournamentHistory(xml);
    }
    else
    {
      Logger2.log("Unhandled lobby XML: [" + xml + "]");
    }
  }

}
