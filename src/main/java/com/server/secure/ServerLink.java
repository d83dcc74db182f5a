/*
 * Links this room process to a controlling server. The constructor stores itself in the static
 * ServerLink.current, which ClientSession.close uses to report disconnects. It then sends a
 * new-room message for roomId and starts a thread that runs this object. Incoming text goes to
 * RoomProtocol.parseRoomXml, which calls back the RoomCallbacks methods here. Those methods act on
 * RoomServer's current game and its dealers, and send a RoomProtocol reply through the connection
 * where one is needed.
 */
package com.server.secure;

import com.velravik.desktop.tournament.TournamentStructure;
import com.calrevia.admin.RoomProtocol;
import com.server.listen.Connection2;
import com.server.listen.ClientSession;
import com.melsaro.table.dealer.AdminTournamentRoom;
import com.melsaro.table.dealer.BaseDealer;
import com.calrevia.server.core.common.ServerConfig;
import com.velravik.desktop.util.Logger2;

import java.util.Iterator;

public class ServerLink extends ClientSession implements RoomCallbacks {
   /**
    * This is null until a link is built; each constructor call overwrites it, so the most recently
    * built link is the one used.
    */
   public static ServerLink current = null;
   RoomProtocol messageBuilder = new RoomProtocol();
   /**
    * Holds the last room-info text sent by sendIfChanged. It is empty until the first send and
    * again after clearLastSent.
    */
   private String lastSent = "";


  public ServerLink(Connection2 connection, int roomId) {
	  super(connection);
      current = this;
      connection.send(this.messageBuilder.buildNewRoom(roomId));
      (new Thread(this)).start();
     }

   public RoomProtocol getMessageBuilder() {
      return this.messageBuilder;
     }

   public void sendText(String text) {
      this.getConnection().send(text);
     }

   @Override
   public void onMessage(String xml) {
      this.messageBuilder.parseRoomXml(xml, this);
     }

   @Override
   public void setActive(boolean immediate) {
      // With immediate false, a shutdown notice and request are queued on each dealer through
      // enqueueTask. With immediate true, the method logs and then ends the JVM with exit status
      // 0.
      if(!immediate) {
         // let every table announce the shutdown before closing
         Iterator iterator = RoomServer.getInstance().getCurrentGame().getPlayerList().iterator();

         while(iterator.hasNext()) {
            // dealer is final so the anonymous Runnable can use it. Each task sends the notice
            // before requesting shutdown.
            final BaseDealer dealer = (BaseDealer)iterator.next();
            dealer.enqueueTask(new Runnable() {
               @Override
               public void run() {
                  dealer.sayToTable("The server is shutting down for servicing.");
                  dealer.requestShutdown();
                 }
              });
           }

         // For an unfinished tournament, the waiting dealer is given the same two queued steps.
         if(RoomServer.getInstance().getCurrentGame() instanceof TournamentTable) {
            TournamentTable tournament = (TournamentTable)RoomServer.getInstance().getCurrentGame();
            if(!tournament.isFinished()) {
               final AdminTournamentRoom waitingRoom = tournament.waitingDealer;
               waitingRoom.enqueueTask(new Runnable() {
                  @Override
                  public void run() {
                     waitingRoom.sayToTable("The server is shutting down for servicing.");
                     waitingRoom.requestShutdown();
                    }
                 });
               return;
              }
           }
        } else {
         Logger2.error("got shutdown message from server, shutting down");
         System.exit(0);
        }

     }

   public void clearLastSent() {
      this.lastSent = "";
     }

   @Override
   public void addPlayer(String roomName, String playerName, int type, boolean observer, double bankroll, int revision) {
      // Type 41 is passed to registerPlayer as true and every other type as false. bankroll is not
      // used. The acceptance reply is sent only after registration.
      RoomServer.getInstance().registerPlayer(roomName, playerName, type == 41, observer, revision);
      String message = this.messageBuilder.buildAcceptReady(roomName, playerName, type);
      this.getConnection().send(message);
     }

   @Override
   public void joinRoom(String gameName, String roomName, TournamentStructure structure, int first, int second, boolean flag, String playerName, int third, boolean observer, long time) {
      // The game is started before the player is registered in it, with flag true and the default
      // revision. The init-done reply is sent last.
      RoomServer.getInstance().startGame(gameName, roomName, structure, first, second, flag, third, time);
      RoomServer.getInstance().registerPlayer(roomName, playerName, true, observer, ServerConfig.DEFAULT_REVISION);
      String message = this.messageBuilder.buildInitDone(roomName, playerName);
      this.getConnection().send(message);
     }

   /**
    * The room info is built on every call but sent only when its text differs from the last one
    * sent. Two calls with an unchanged game and the same status send one message. clearLastSent
    * forces the next call to send.
    */
   public void sendIfChanged(GameRecord game, int status) {
      String message = this.messageBuilder.buildRoomInfo(game, status);
      if(!this.lastSent.equals(message)) {
         this.getConnection().send(message);
         this.lastSent = message;
        }

     }

   public void sendRoomEnded() {
      String message = this.messageBuilder.buildRoomEnded();
      this.getConnection().send(message);
     }

   public void sendStatus(String playerName, boolean connected) {
      String message = this.messageBuilder.buildPlayerConn(playerName, connected, RoomServer.getInstance().getCurrentPlayerName());
      this.getConnection().send(message);
     }

   public void sendAliveReport(String playerName, boolean alive) {
      String message = this.messageBuilder.buildReportIsAlive(playerName, alive);
      this.getConnection().send(message);
     }

   @Override
   public void markAway(String playerName) {
      // Each dealer gets its own ConnectionCallback. The boolean is true only for the last dealer,
      // because hasNext() is checked after next(); with three dealers the calls get false, false,
      // true.
      ConnectionCallback callback = null;
      Iterator iterator = RoomServer.getInstance().getCurrentGame().getPlayerList().iterator();

      while(iterator.hasNext()) {
         BaseDealer dealer = (BaseDealer)iterator.next();
         callback = new ConnectionCallback(this, playerName);
         dealer.findSeatAndApply(playerName, !iterator.hasNext(), callback);
        }

     }

   @Override
   public void kickPlayer(String playerName) {
      RoomServer.getInstance().getCurrentGame().broadcastMessage(playerName);
     }

   @Override
   public void setStack(String playerName, double amount) {
      RoomServer.getInstance().getCurrentGame().onWin(playerName, amount);
     }

   @Override
   public void addChips(String playerName, double amount) {
      RoomServer.getInstance().getCurrentGame().onLoss(playerName, amount);
     }

   @Override
   public void chat(String from, String message) {
      RoomServer.getInstance().getCurrentGame().sendToAll(from, message);
     }

   /**
    * The local visitor is applied to the current game's dealers through accept, and each visited
    * dealer boots the player. playerName is final so the local class can capture it.
    */
   @Override
   public void leaveSeat(final String playerName) {
     class  ForcedLogoutNotice implements GameRecord.Visitor {
         @Override
         public int visit(BaseDealer dealer) {
            dealer.bootPlayer(playerName);
            return 0;
           }
        }

      RoomServer.getInstance().getCurrentGame().accept(new ForcedLogoutNotice());
     }

   /**
    * Uses the same visitor pattern, passing banned to each dealer's setChatEnabled for the player.
    */
   @Override
   public void setSittingOut(final String playerName, final boolean banned) {
     class  PlayerMessageNotice implements GameRecord.Visitor {
         @Override
         public int visit(BaseDealer dealer) {
            dealer.setChatEnabled(playerName, banned);
            return 0;
           }
        }

      RoomServer.getInstance().getCurrentGame().accept(new PlayerMessageNotice());
     }
  }
