/*
 * Serves a client in the lobby. Incoming XML goes to the shared MessageParser along with this
 * session, and the public methods here answer on this connection or broadcast through the
 * LobbyServer pool. joinRoom and createRoom need the user field, which loginUser checks after
 * calling lobby.joinTable with this session. Admin methods return silently for non-admins. When
 * the lobby reports overload, join and leave notices are skipped and count refreshes are thinned.
 * terminate releases the player's seat and announces the departure before the base session closes.
 */
package com.calrevia.admin;

import app.sql.SelectQuery;
import com.calrevia.server.core.common.ServerConfig;
import com.server.listen.ClientSession;
import com.server.listen.Connection2;
import com.server.secure.ProfanityFilter;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.XmlNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LobbySession
    extends ClientSession
{
  /**
   * One instance is shared by every session, and it both dispatches incoming messages and builds
   * outgoing XML.
   */
  public static final MessageParser messages = new MessageParser();
  private PlayerAccount user;
  private LobbyServer lobby;
  /**
   * Stays at the server default until set. sendUserList sends per-user entries only when this is
   * at most FALLBACK_REVISION.
   */
  int protocolRev = ServerConfig.DEFAULT_REVISION;
  /**
   * Static, so every session shares one counter. refreshLobby uses it to thin broadcasts under
   * load.
   */
  private static int refreshCount = 0;
  /**
   * Last table-state XML sent on this connection, kept so that identical consecutive states are
   * not resent.
   */
  private String lastTableState = null;

  public LobbySession(LobbyServer server, Connection2 connection)
  {
    super(connection);
    lobby = server;
  }

  public void setProtocolRev(int rev)
  {
    protocolRev = rev;
  }

  public int getProtocolRev()
  {
    return protocolRev;
  }

  public PlayerAccount getUser()
  {
    return user;
  }

  @Override
  public void handleMessage(String xmls)
  {
    messages.dispatch(null, xmls, this);
  }

  public void joinRoom(Object sessionKey, String tableName, String password) 
  {
    if (user == null)
    {
      System.err.println("trying to join w bad login");
      return;
    }
    TableHandler room = lobby.getRoom(tableName);
    if (room == null)
    {
      String xml = messages.joinError(44);
      connection().send(xml);
      return;
    }
    int lockRes = lobby.checkLock(room.getRoom(),
                                              getUser(), password);
    // Lock results 41, 40 and 46 allow the join. Any other code goes back to the client as a join
    // error, and an unknown room sends error 44.
    boolean canJoin = lockRes == 41
        || lockRes == 40 || lockRes == 46;
    if (!canJoin)
    {
      String xml = messages.joinError(lockRes);
      connection().send(xml);
      return;
    }
    // The room receives the player together with a fresh lobby token and the lock result it
    // passed.
    room.sendPlayerMessage(getUser(),
                                   lobby.generateToken(), lockRes);
  }

  public void setUser(PlayerAccount userAccount)
  {
    user = userAccount;
  }

  public void loginUser(Object sessionKey, String userName, String password, int protocolRevision,
                         int anon, int roleLevel)
  {
	  // Role levels 4 and 0 are always refused, and level 2 is refused when the config disallows
	  // demo access. Both cases send result 47 without contacting the lobby.
	  if( roleLevel == 4 || roleLevel == 0 ){
		  connection().send(messages.loginResultXml(47, "n/a"));
		  return;
	  }
	  else if ( roleLevel == 2 && !ServerConfig.isDemoAllowed())
	  {
		  connection().send(messages.loginResultXml(47, "n/a"));
		  return;
	  }

    int lockRes = lobby.joinTable(userName, password, protocolRevision, anon, this, roleLevel);
    String xml;
    // Zero means success and yields the welcome XML with the message of the day. Any other value
    // is sent back as the login result.
    if (lockRes == 0)
    {
      String motd = buildMotd(password);
      xml = messages.loginOkXml("2.5", motd);
    }
    else
    {
      xml = messages.loginResultXml(lockRes, "n/a");
    }
    connection().send(xml);
    // Tests the account field rather than the result code. joinTable receives this session, so the
    // account may have been set there.
    if (this.user != null)
    {
      user.setRoleLevel( roleLevel );
      sendChatMessage("Lobby", "Lobby", "Welcome to the Example Card Room");
      if (!user.isChatEnabled())
      {
        sendChatMessage
            ("Admin", "Admin",
             "You have been blocked from chatting by the administrator.  Please contact support if you have any questions.");
      }
      // One fixed display name is never announced, and neither is anyone while the lobby is
      // overloaded. The announcement goes through sendChat, so it is subject to the chat
      // permission and the profanity filter.
      if (!user.getDisplayName().equals("btu#@.,#yadmin")
		&& !lobby.isOverloaded() ) {
			sendChat("Lobby", "Lobby", user.getDisplayName() + " has logged in.");
      }
      if( user.isAdmin() )
      {
    	  connection().send( messages.adminGranted() );
      }
      // Tells the pool about the new user, refreshes the user count and then sends this client the
      // user and room lists, in that order.
      broadcastUserJoined(this.user);
      refreshLobby();
      sendUserList();
      sendRoomList();
    }
  }

  /**
   * Wraps the stored message for this password in a highlighted table and puts it in place of the
   * <usermessage> placeholder in server/motd.html. A stored message shorter than two characters
   * returns the file unchanged, placeholder included.
   */
  private String buildMotd(String password)
  {
    String prefix = "<table align=center width=80% cellpadding=10><tr bgcolor=#dd4444><td bgolor=white><centr>";
    String suffix = "</td></tr></table><br>";
    String userMsg = lobby.getStoredMessage(password);
    String withUserMsg = prefix + userMsg + suffix;

    if (userMsg.length() < 2)
    {
      return FileUtils.readTextFile("server/motd.html");
    }

    return FileUtils.readTextFile("server/motd.html").
        replace("<usermessage>", withUserMsg);
  }

  public void sendRoomList()
  {
    // The raw list entries are cast to TableHandler, and one room message per room goes only to
    // this connection.
    List rooms = this.lobby.getRooms();
    for (int i = 0; i < rooms.size(); i++)
    {
      TableHandler room = (TableHandler) rooms.get(i);
      String roomStatus = this.messages.roomXml(
          room.getRoom());
      connection().send(roomStatus);
    }
  }

  public void sendUserList()
  {
    // The user count goes to the whole pool, but the per-user list goes only to this client and
    // only at or below FALLBACK_REVISION.
    int userCount = lobby.getConnectionPool().getCount();
    lobby.broadcastToPool(messages.userCountXml(userCount));
    if (this.getProtocolRev() > ServerConfig.FALLBACK_REVISION)
    {
      return;
    }
    List userList = PlayerAccount.listActive();
    for (int i = 0; i < userList.size(); i++)
    {
      PlayerAccount u = (PlayerAccount) userList.get(i);
      connection().send(messages.userXml(u));
    }
  }

  public void broadcastUserJoined(PlayerAccount user)
  {
    // Skipped entirely under overload. Otherwise the user XML is forwarded to the pool with -1 and
    // FALLBACK_REVISION as arguments.
    if (lobby.isOverloaded())
    {
      return;
    }
    String newUserXml = messages.userXml(user);
    lobby.forwardToPool(newUserXml, -1, ServerConfig.FALLBACK_REVISION);
  }

  public void broadcastUserLeft(PlayerAccount user)
  {
    if (lobby.isOverloaded())
    {
      return;
    }
    String remXml = messages.userRemovedXml(user.getUserName());
    lobby.forwardToPool(remXml, -1, ServerConfig.FALLBACK_REVISION);
  }

  public void refreshLobby()
  {
    // The counter advances on every call, so under overload only calls whose shared count is a
    // multiple of ten broadcast. For example, counts 10 and 20 go out while 11 to 19 are dropped.
    // Without overload every call broadcasts.
    refreshCount++;
    if (lobby.isOverloaded()
        && refreshCount % 10 != 0)
    {
      return;
    }
    int userCount = lobby.getConnectionPool().getCount();
    lobby.broadcastToPool(messages.userCountXml(userCount));
  }

  public void sendStatus(Object sessionKey)
  {
    int userCount = lobby.getConnectionPool().getCount();
    connection().send(messages.userCountXml(userCount));
  }

  public void sendTableInfo(TableInfo room, String logXmlString)
  {
    String status = this.messages.tableInfoXml(
        room, logXmlString);
    connection().send(status);
  }

  public void createRoom(Object sessionKey, String tableName, String password,
                          String description, TournamentStructure structure,
                          int dailySeatCount,boolean isPermanent, 
                          boolean canChat,long startTime, String tag)
  {
    if (user == null)
    {
      System.err.println("trying to create w bad login");
      return;
    }
    // The checks run in order: taken name, admin-only mode, then a name the profanity filter would
    // change. Each failure sends an alert and stops before a handler is taken from the pool.
    if (lobby.getRoom(tableName) != null)
    {
      String taken = messages.alertXml(
          "The room name \"" + tableName + "\" is already taken.");
      connection().send(taken);
      return;
    }
    if (lobby.isAdminOnly())
    {
      String xml = messages.alertXml(
          "The server is shortly being shutdown for maintenance.");
      connection().send(xml);
      return;
    }
    if (!ProfanityFilter.filter(tableName).equals(tableName))
    {
      String taken = messages.alertXml(
          "The room name \"" + tableName + "\" is not allowed.");
      connection().send(taken);
      return;
    }
    // For a non-admin creating a chat-enabled room, the entry fee on the supplied structure object
    // is set to 0 before setup.
    if (canChat && !user.isAdmin())
    {
      structure.setEntryFee(0);
    }
    // An open handler is taken from the lobby. If setup fails, it is handed to removePending with
    // a reason.
    TableHandler tableHandler = lobby.pollOpenRoom();
    if (tableHandler == null)
    {
      String noRooms = messages.alertXml(
          "No rooms available");
      connection().send(noRooms);
      return;
    }
    if (!tableHandler.setUpTable(tableName, password,
                                  description, structure,
                                  user.getDisplayName(),
                                  dailySeatCount, isPermanent, canChat,
                                  user.isChatEnabled(),
                                  startTime, tag))
    {
      String cantCreate2 = messages.alertXml(
          "Rooms creation unexpectedly failed");
      connection().send(cantCreate2);
      lobby.removePending(tableHandler, "room creation failed");
      return;
    }
    sendRoomStatus(tableHandler.getRoom());
  }

  public void sendTableState(Object sessionKey, String tableName)
  {
    TableHandler handler = this.lobby.getRoom(tableName);
    if (handler == null)
    {
      Logger2.log("client asking for non-existant table: " + tableName);
      connection().send(messages.missingTableXml(tableName));
      return;
    }
    TableInfo room = handler.getRoom();
    String xml = messages.tableStateXml(room.getName(),
                                room.getSeatList(), room.getGameState(), room.getSettings());
    // Only a state identical to the previous send is suppressed, so a different table's state in
    // between makes the next send go out again.
    if (lastTableState != null
    		&& lastTableState.equals(xml))
    {
      return;
    }
    lastTableState = xml;
    connection().send(xml);
  }

  public void sendRoomStatus(TableInfo room)
  {
    String status = this.messages.roomStatusXml(
        room.getName());
    connection().send(status);
  }

  @Override
  public void terminate(boolean err)
  {
    // Leaving the seat and refreshing the count happen on every termination. The departure chat
    // and the removal notice are sent only when err is true, and the base class terminates last.
    if( user != null )
    {
      user.leaveSeat();
      if (err)
      {
    	  if (!lobby.isOverloaded() ) {
    		  sendChat("Lobby", "Lobby", user.getDisplayName() + " has left the lobby.");
    	  }
        broadcastUserLeft(user);
      }
      refreshLobby();
    }
    super.terminate(err);
  }

  public void sendEmptyState(Object sessionKey)
  {
    String xml = this.messages.emptyStateXml();
    connection().send(xml);
  }

  public void sendChat(
      String tableName, String userName, String message)
  {
    // This path broadcasts to every pool client after the permission check and profanity filter.
    // sendChatMessage below sends only to this connection and applies neither.
    if (!user.canChat())
    {
      sendChatMessage("Admin", "Admin", "Chat is currently blocked.");
      return;
    }
    message = ProfanityFilter.filter(message);
    String chatXml = this.messages.chatXml(
        tableName, userName, message);
    lobby.broadcastToPool(chatXml);
  }

  public void sendChatMessage(
      String tableName, String userName, String message)
  {
    String chatXml = this.messages.chatXml(
        tableName, userName, message);
    connection().send(chatXml);
  }

  public void setLobby(LobbyServer server)
  {
    lobby = server;
  }

  public LobbyServer getLobby()
  {
    return lobby;
  }

  public void clearUserState(Object sessionKey)
  {
    if (user != null)
    {
      user.sendAccountInfo();
    }
  }

  
  //
  // administrative methods
  //

  protected void forwardRoomAction(int roomno, boolean isKill) {
    if( !user.isAdmin() ) {
      return;
    }
    // Exceptions are reported to this client's console and logged rather than propagated.
    try {
      lobby.closeRoomsOnPort(roomno, isKill);
    }
    catch (Exception e) {
      AdminCommands.sendConsoleMessage(this, e.toString());
      Logger2.logException(e);
    }
  }

  public void sendRoomSay(int roomno, String message) {
    if( !user.isAdmin() ) {
      return;
    }
    // A negative room number targets all rooms. For example, roomno 3 with message hi becomes "rc
    // 3 say hi", which sendLobbyChat runs as an admin command.
    String command = "rc "+(roomno<0? "all": Integer.toString(roomno))+" say "+message;
    sendLobbyChat(command);
  }
  
  public void sendLobbyChat(String message) {
    if( ! user.isAdmin() ) {
      return;
    }
    // The text is executed by AdminCommands as an admin command, and failures go to this client's
    // console and the log.
    try {
      AdminCommands.runAdminCommand(lobby, this, message);
    }
    catch (Exception e) {
      AdminCommands.sendConsoleMessage(this, e.toString());
      Logger2.logException(e);
    }
  }

  public void bootUser(String displayName) {
    if( !user.isAdmin() ) {
      return;
    }
    // The boot notice is broadcast to rooms even when no connected player matches the name. The
    // disconnect happens only when a player is found.
    PlayerAccount p = lobby.getConnectionPool().getPlayer(displayName);
    XmlNode n = new XmlNode("boot");
    n.setAttribute("name", displayName);
    lobby.broadcastToRooms(n.toString());
    if( p != null )
    {
      p.disconnect();
    }
  }

  public void setUserChat(String name, boolean chatAllowed) {
    if( !user.isAdmin() ) {
      return;
    }
    PlayerAccount p = lobby.getConnectionPool().findPlayerByName(name);
    // The account changes and the rooms are told only when a connected player with that name
    // exists. Unknown names do nothing.
    if( p != null ) {
      p.setChatAccess(chatAllowed);
      XmlNode n = new XmlNode("setchat");
      n.setAttribute("name", name);
      n.setAttribute("chat", chatAllowed);
      lobby.broadcastToRooms(n.toString());
    }
  }

  public void setUserBanned(String name, boolean banned) {
    if( !user.isAdmin() ) {
      return;
    }
    PlayerAccount p = lobby.getConnectionPool().findPlayerByName(name);
    if( p != null ) {
      p.setBanned(banned);
    }
  }

  
  public void setUserPgx(String name, double bankroll) {
    if( !user.isAdmin() ) {
      return;
    }
    PlayerAccount p = lobby.getConnectionPool().findPlayerByName(name);
    if( p != null ) {
      // The second argument labels the bankroll change as setPGX.
      p.setBankroll(bankroll, "setPGX");
    }
  }

  
  public void sendUserDetails(String name) {
    if( !user.isAdmin() ) {
      return;
    }
    PlayerAccount p = lobby.getConnectionPool().findPlayerByName(name);
    if( p != null ) {
      XmlNode n = p.getDetails();
      connection().send(n.toString());
    }
  }

  public void disconnectUser(String name) {
    if( !user.isAdmin() ) {
      return;
    }
    PlayerAccount p = lobby.getConnectionPool().findPlayerByName(name);
    if( p != null ) {
      // Recalculates the named player's bankroll. A database failure is printed and otherwise
      // ignored.
      try {
        p.recalculateBankroll();
      }
      catch (SQLException ex) {
        ex.printStackTrace();
      }
    }
  }

  
  public void refreshUser(String name) {
    if( !user.isAdmin() ) {
      return;
    }
    PlayerAccount p = lobby.getConnectionPool().findPlayerByName(name);
    if( p != null ) {
      // Releases the named player's key. Unknown names do nothing.
      p.releaseKey();
    }
  }

  
  public void listUsers(String name, boolean exactOnly) {
    final int MAX_RESULTS = 50;
    // The in-memory active players are searched first. An exact match on the normalized name sends
    // just that user and stops, and otherwise each prefix match is sent, up to 50. With exactOnly
    // and no exact match, the raw name is echoed back and the database is not searched. Otherwise
    // the database search continues from the running count, so three prefix matches here start it
    // at resCount 3.
    String normalized = PlayerAccount.normalizeName(name);
    Set foundDups = new HashSet();
    List memoryUsers = PlayerAccount.listActive();
    int resCount = 0;
    for( int i=0; i<memoryUsers.size(); i++ ) {
      PlayerAccount puser = (PlayerAccount)memoryUsers.get(i);
      String pname = puser.getUserName();
      if( pname.equals(normalized) ) {
        connection().send( messages.userXml(puser) );
        return;
      }
      if( pname.startsWith(normalized) && !exactOnly ) {
        connection().send( messages.userXml(puser) );
        foundDups.add(puser.getUserName());
        resCount++;
        if( resCount >= MAX_RESULTS ) {
          connection().send( messages.tooManyResultsXml(resCount) );
          return;
        }
      }
    }
    if( exactOnly ) {
      connection().send( messages.userNameXml(name) );
      return;
    }
    
    searchDatabaseUsers(normalized, resCount, foundDups);
  }
  
  /**
   * Builds a LIKE prefix pattern after turning '%' into the single-character wildcard '_', so a
   * normalized name ab%c becomes ab_c%. Up to 50 rows are read in paouser order, and a row is
   * skipped when its normalized display name is already in foundDups.
   */
  private void searchDatabaseUsers(String name, int resCount, Set foundDups){
    final int MAX_RESULTS = 50;
    name = PlayerAccount.normalizeName(name);
    name = name.replace('%', '_');
    name += "%";
    try {
      SelectQuery sq = new SelectQuery("users");
      sq.addColumn("display_name");
      sq.addLikeCondition("paouser", name);
      sq.addOrderBy("paouser");
      sq.setLimitOffset(MAX_RESULTS, 0);
      ResultSet rs;
      rs = sq.executeQuery(lobby.getConnectionPool().getConnection());
      while( rs.next() ) {
        String dispName = rs.getString("display_name");
        String checkName = PlayerAccount.normalizeName(dispName);
        if( !foundDups.contains(checkName) ) {
          connection().send(messages.userNameXml(dispName));
          resCount++;
        }
      }
    }
    catch (SQLException ex) {
      Logger2.logException(ex);
    }
    // resCount already includes the in-memory matches, so the 50 threshold covers both sources
    // together.
    if( resCount >= MAX_RESULTS ) {
      connection().send(messages.tooManyResultsXml(resCount));
    }
    else {
      connection().send(messages.resultCountXml(resCount));
    }
  }

}
