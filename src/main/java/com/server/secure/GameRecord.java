/*
 * Abstract base for a table's game record. A factory picks a concrete subclass from the tournament
 * structure, and configure stores the table's identity fields. The aggregate queries each run a
 * Visitor over the dealer list that the subclass supplies. accept holds that list's monitor while
 * it iterates and adds up each visit's return value, so counting visitors give a total across
 * dealers and side-effect visitors return zero. The broadcast helpers instead walk the player list
 * of whatever game RoomServer reports as current.
 */
package com.server.secure;

import com.melsaro.table.dealer.BaseDealer;
import com.server.listen.Connection2;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.util.Logger2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class GameRecord {
    String tableName;

    String gameId;

    boolean realMoney;

    int tableSize;

    Date startTime;

    /**
     * A null structure gives null. The ring-game test comes first, so the shootout flag only
     * decides between BalancedTournament and TournamentTable for non-ring structures.
     */
    public static GameRecord forGame(TournamentStructure structure) {
        if (structure == null) return null;
        
        if (structure.isRingGame()) {
            Logger2.info("RING GAME");
            return new OnlineRoom();
        } else {
            if (structure.isShootout()) {
                Logger2.info("TOURNAMENT SHOOTOUT GAME");
                return new BalancedTournament();
            } else {
                Logger2.info("TOURNAMENT GAME");
                return new TournamentTable();
            }
        }
    }

    public abstract void sendMessage(Connection2 ctx, String message2);

    /**
     * accept calls visit once per dealer and adds each return value into its running total.
     */
    protected interface Visitor {
        int visit(BaseDealer visitor);
    }

    /**
     * The tableSize field is filled from seatCount. A startTime of zero or less stores null, so
     * hasStartTime returns false and getStartMillis returns -1.
     */
    public void configure(String gameId, String tableName, TournamentStructure structure, int tableSize, int seatCount, boolean realMoney, long startTime) {
        this.tableName = tableName;
        this.realMoney = realMoney;
        this.gameId = gameId;
        this.tableSize = seatCount;
        if (startTime > 0)
            this.startTime = new Date(startTime);
        else
            this.startTime = null;
    }

    /**
     * Calls shutdown on every dealer through accept, so it runs while the player list is locked.
     */
    public void resetAll() {
        
        Visitor refresher = new Visitor() {
            public int visit(BaseDealer dealer) {
                dealer.shutdown();
                return 0;
            } };
            
        accept(refresher);
    }

    public abstract int getSeatCount();

    /**
     * Total of countReadySeats across all dealers.
     */
    public int sumFirst() {
        
        Visitor counter = new Visitor() {
            public int visit(BaseDealer dealer) {
                return dealer.countReadySeats();
            } };
            
        return accept(counter);
        
    }

    public int sumSecond() {

        Visitor counter = new Visitor() {
            public int visit(BaseDealer dealer) {
                return dealer.countSeats();
            } };
            
        return accept(counter);
    }

    /**
     * Total seats minus ready seats. For example, dealers with 9 and 6 seats and 7 and 4 ready
     * give 15 − 11 = 4. Each sum takes the list lock on its own, so the two totals are read at
     * separate moments.
     */
    public int difference() {
        return sumSecond() - sumFirst();
    }

    public String getDescription() {
        return null;
    }

    public String getTableName() {
        return tableName;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Joins each dealer's seat states in list order into one new raw list.
     */
    public List getEntries() {
        final ArrayList entries = new ArrayList();
        
        Visitor itemCollector = new Visitor() {
            public int visit(BaseDealer dealer) {
                entries.addAll(dealer.getSeatStates());
                return 0;
            }
        };
        
        accept(itemCollector);
        return entries;
    }

    public boolean isRealMoney() {
        return realMoney;
    }

    public boolean hasStartTime() {
        return startTime != null;
    }

    public abstract void startGame();

    protected abstract List getPlayerList();

    /**
     * Synchronizing on the list itself keeps out other code that locks the same list while
     * iteration runs. An empty list gives 0. Each element must be a BaseDealer or the cast throws.
     */
    protected int accept(Visitor visitor) {
        int total = 0;
        
        List list = getPlayerList();
        synchronized (list) {
        
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                BaseDealer dealer = (BaseDealer) iter.next();
                total += visitor.visit(dealer);
            }
        }
        
        return total;
    }

    public abstract boolean isFinished();

    public void onWin(String name, double winningsAmt) {

    }

    public void onLoss(String name, double lossAmt) {

    }

    /**
     * Sends to the dealers of RoomServer's current game, not to this record's list, and iterates
     * directly rather than through accept.
     */
    public void broadcastMessage(String bytes) {
        Iterator iter = RoomServer.getInstance().getCurrentGame().getPlayerList().iterator();
        while (iter.hasNext()) {
            BaseDealer dealer = (BaseDealer) iter.next();
            dealer.handleCommandAsync(bytes);
        }
    }

    public void sendToAll(String seatName, String message) {
        Iterator iter = RoomServer.getInstance().getCurrentGame().getPlayerList().iterator();
        while (iter.hasNext()) {
            BaseDealer dealer = (BaseDealer) iter.next();
            dealer.sendMessageToPlayer(seatName, message);
        }
    }

    /**
     * Returns -1 when no start time was configured.
     */
    public long getStartMillis() {
        if (startTime == null) return -1;
        
        return startTime.getTime();
    }

}
