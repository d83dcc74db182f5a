/*
 * Cash-game room built on GameRecord. configure keeps the tournament structure as a CashBlinds,
 * startGame builds and starts a CashTable from it, and sendMessage then registers each logged-in
 * player on that table. The table is the only entry in the player list. Wins and losses are not
 * applied directly but queued onto the table as tasks. configure and startGame must run before any
 * method that reads game or roomInfo, and resetAll clears both again.
 */
package com.server.secure;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.CashBlinds;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.rake.DefaultRake;
import com.melsaro.table.dealer.CashTable;
import com.server.listen.Connection2;

import java.util.ArrayList;
import java.util.List;

public class OnlineRoom extends GameRecord
{
    CashTable game;
    List players = new ArrayList(1);

    CashBlinds roomInfo;
    String roomLabel;

    @Override
    public void configure(String roomId, String lobbyId, TournamentStructure struct,
            int tableSize, int expectedPlayers,
            boolean leaveOpenForOtherRooms, long wantJoinAt)
    {
        super.configure(roomId, lobbyId, struct, tableSize, expectedPlayers,
                leaveOpenForOtherRooms, wantJoinAt);
        // The structure must be a CashBlinds, or this cast throws ClassCastException.
        roomInfo = (CashBlinds) struct;
        roomLabel = Tournament.getLabel(roomInfo);
    }

    @Override
    public void startGame()
    {
        game = new CashTable();
        if(roomInfo.hasRake())
        {
            game.setRake( new DefaultRake(  ) );
        }
        // Cleared first so that a restart leaves only the new table in the list.
        players.clear();
        players.add(game);
        // The timeout scales with tableSize by 1000; for example, 6 gives 6000.
        game.setActionTimeout(tableSize * 1000);
        game.getBlindSettings().setBlinds(roomInfo.getBlinds());
        
        // applyTo runs last, so it can overwrite any of the settings made above.
        roomInfo.applyTo(game);

        game.setState(0);
        game.startGameThread(0);
    }
    
    @Override
    public void sendMessage(Connection2 player, String user)
    {
        game.registerPlayer(player, user);
    }

    @Override
    protected List getPlayerList()
    {
        return players;
    }
    
    @Override
    public void resetAll()
    {
        super.resetAll();
        // After this call, isRunning, getDescription and getSeatCount dereference null until
        // configure and startGame run again.
        game = null;
        roomInfo = null;
    }

    public CashBlinds getRoomInfo()
    {
        return roomInfo;
    }
    
    public boolean isRunning()
    {
        return game.isRunning();
    }

    /**
     * The room's name, which names the table in its hand histories.
     */
    public String getTitle()
    {
        return getGameId();
    }

    public String getRoomLabel()
    {
        return roomLabel;
    }

    @Override
    public String getDescription()
    {
        if(game.isRunning())
        {
            return Messages.getString("Online.Room.InProgress");
        }
        else
        {
            return Messages.getString("Online.Room.WaitingForPlayers");
        }
    }
    
    @Override
    public boolean isFinished()
    {
        // Always true, so RoomServer.isGameRoom reports true and LoginHandler.login passes true
        // for forTourney while this room is current.
        return true;
    }
    
    @Override
    public int getSeatCount()
    {
        return roomInfo.getSeatCount();
    }

    @Override
    public void onWin(final String username, final double amount)
    {
        class WinTask implements Runnable
        {
            @Override
            public void run()
            {
                game.addBankroll(username, amount);
            }
        }
        // The bankroll credit goes onto the table's task queue instead of being applied by a
        // direct call here.
        game.enqueueTask(new WinTask());
    }

    @Override
    public void onLoss(final String username, final double finalPot)
    {
        class LossTask implements Runnable
        {
            @Override
            public void run()
            {
                game.notifyInsufficientFunds(username, finalPot);
            }
        }
        // The insufficient-funds notice is queued the same way as a win.
        game.enqueueTask(new LossTask());
    }
}
