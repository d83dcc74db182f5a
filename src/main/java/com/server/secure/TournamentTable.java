package com.server.secure;

import com.biotools.meerkat.Player;
import com.calrevia.server.core.common.PlayerSeat;
import com.server.listen.Connection2;
import com.melsaro.table.dealer.AdminTournamentRoom;
import com.melsaro.table.dealer.BaseDealer;
import com.melsaro.table.dealer.MttTable;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.tournament.DealerManager;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tournament Table is like the "meta-level" dealer -- controls the overall sending of info related
 * to the tournament and routes players and observers to its dealers.
 */
public class TournamentTable extends GameRecord implements Tournament.Listener {

    /** Dealers associated with the tournament */
    List dealers = new ArrayList(); // of MttTable

    /** Dealer that holds registrations until the tournament starts */
    AdminTournamentRoom waitingDealer;

    /** Observer dealer */
    MttTable observerDealer;

    /** Tournament ID */
    int tourneyId;

    /** Tournament information for the actual game */
    Tournament tourneyInfo;

    /** Message protocol for the MTT */
    MessageProtocol messages = new MessageProtocol();

    /** Time the tournament clock was started */
    long startTime2;

    /** Players we're attempting to move */
    Set movingPlayers = new HashSet();

    /** Observers we're attempting to move */
    Set movingObservers = new HashSet();

    public volatile int bustCount = 0;

    /** Latch that can be used to start the tables */
    public ValueLatch startLatch;

    /**
     * Configure a tournament
     */
    @Override
    public void configure(String tName, String xlData, TournamentStructure struct, int min, int max, boolean hasLog, long startTime) {
        super.configure(tName, xlData, struct, min, max, hasLog, startTime);
        this.tourneyId = min;
        this.tourneyInfo = Tournament.create(struct, tourneyId);
    }

    /**
     * Routes a connection to the dealer that should handle it: the waiting dealer before the
     * tournament starts, afterwards the player's table or the observer dealer.
     */
    @Override
    public void sendMessage(Connection2 c, String name) {
        // isFinished() returns isStarted(), so this branch runs once play has begun. Before that,
        // every connection goes to the waiting dealer.
        if (isFinished()) {
            MttTable dealer = findDealer(name, false);
            if (dealer != null) {
                ((ClientSession) c).setName(name);
                dealer.registerPlayer(c, name);
            } else {
                // A connection with no seat at any table is counted here, and difference() reports
                // the count after the start.
                bustCount++;
                // With a single table left, findDealer(name, true) returns that table, so the
                // visitor watches it directly instead of the observer dealer.
                if (dealers.size() == 1) {
                    findDealer(name, true).registerPlayer(c, name);
                    c.sendMessage(messages.announceMessage(Messages.text("Online.Room.JoiningTable")));
                } else {
                    ensureObserverDealer().registerPlayer(c, name);
                }
            }
        } else {
            waitingDealer.registerPlayer(c, name);
        }
    }

    /**
     * Obtain dealer for observers in this tournament
     * 
     * @return a dealer to be used for tournament observers
     */
    private MttTable ensureObserverDealer() {
        // Created on first use only. It is never added to dealers, so findDealer, findDealerById
        // and the rebalancing code never see it.
        if (observerDealer == null) {
            observerDealer = MttTable.create();
            // -500 lies outside the 1-based numbers given to playing tables in startTourney.
            observerDealer.tableNumber = -500;
            observerDealer.room = this;
            observerDealer.startGameThread(observerDealer.tableNumber);
        }
        return observerDealer;
    }

    @Override
    public void resetAll() {
        super.resetAll();
        // waitingDealer is already null after startTourney, hence the check.
        if (observerDealer != null) observerDealer.shutdown();
        if (waitingDealer != null) waitingDealer.shutdown();
    }

    /**
     * Creates the waiting dealer that holds registrations until the tournament starts
     */
    @Override
    public void startGame() {
        waitingDealer = new AdminTournamentRoom();

        waitingDealer.game = this;
        // A null startTime leaves the waiting dealer without a scheduled start.
        if (this.startTime != null) waitingDealer.setScheduledStart(this.startTime);

        waitingDealer.startGameThread(0);
    }

    /**
     * Returns informative string regarding this tournament's status
     */
    @Override
    public String getDescription() {
        if (isFinished()) {
            // Reads and writes of the Tournament state are serialized by locking tourneyInfo.
            synchronized (tourneyInfo) {
                if (getTourneyInfo().isOver()) {
                    return Messages.text("Online.Room.Finished");
                } else {
                    return Messages.text("Online.Room.InProgress");
                }
            }
        } else {
            long startsIn = getStartMillis() - System.currentTimeMillis();
            // A start time of 0 or less means no scheduled start. A start already past also drops
            // the countdown text.
            if (getStartMillis() > 0 && startsIn > 0) {
                return Messages.text("Online.Room.Registering") + " (starts in " + ImageLoader.formatDuration(startsIn) + ")";
            } else {
                return Messages.text("Online.Room.Registering");
            }
        }
    }

    /**
     * Return whether or not the tournament has started
     */
    @Override
    public boolean isFinished() {
        if (tourneyInfo == null) {
            return false;
        }
        return getTourneyInfo().isStarted();
    }

    @Override
    public int sumFirst() {
        if (isFinished()) {
            int num;
            synchronized (this.tourneyInfo) {
                num = getTourneyInfo().getPlayerCount();
            }
            return num;
        } else {
            return waitingDealer.countReadySeats();
        }
    }

    @Override
    public int difference() {
        if (isFinished()) {
            // Clamps bustCount to non-negative; with a positive count it is returned unchanged.
            return bustCount <= 0 ? 0 : bustCount;
        } else {
            // Open seats before the start, e.g. capacity 100 with 37 registered gives 63.
            return getTourneyInfo().getSettings().getMaxPlayers() - waitingDealer.countReadySeats();
        }

    }

    /**
     * Start the tournament!
     */
    public void startTourney(Set nobodies) {
        // Stop existing dealer
        waitingDealer.shutdown();
        // Cleared first so onWin, onLoss, broadcastMessage and sendToAll stop routing to the old
        // dealer.
        waitingDealer = null;
        // Created before any table thread starts; its flag is only set true at the end of this
        // method.
        startLatch = new ValueLatch(false);

        // First -- seat the seated players; make their chip count appear in
        // tournament info and maintain their PlayerActionHolder
        seatPlayers(nobodies);

        // seatPlayers must run first: getSeats() feeds the table layout only after the entries are
        // added.
        synchronized (tourneyInfo) {
            Tournament u = getTourneyInfo();
            int modelTableSize = u.getStructure().getPlayersPerTable();
            int[] idealSettings = DealerManager.splitIntoTables(u.getSeats(), modelTableSize);
            // Runs before the tables exist so subclasses can size per-table state; the tables are
            // numbered 1..n to match.
            createDealers(idealSettings.length, modelTableSize);
            for (int tableNumber = 0; tableNumber < idealSettings.length; tableNumber++) {

                // Create the real dealers!
                createDealer(nobodies, tableNumber + 1, idealSettings[tableNumber]);
            }

            // Take the non-dealered players, and dealer them
            dispatchPlayers(nobodies);

            // The tournamentinfo should know how many tables, and how big
            getTourneyInfo().setDealers(getPlayerList());
            u.refresh();
            // Both calls depend on the dealers created above, so they must stay after the creation
            // loop.
            u.addDealerAt(0, this);
            u.getStructure().setPlayers(u.getSeats());
        }
        broadcastInfo();
        broadcastLevel();
        RoomServer.getInstance().notifyLobby();
        // After results and info are displayed...
        ImageLoader.sleep(1000);
        // The flag is set and notifyAll called under the latch's own lock so waiting tables wake
        // once. The clock starts only after the one-second pause.
        synchronized (startLatch) {
            startLatch.setFlag(true);
            startLatch.notifyAll();
            startTime2 = TimeFormatter.now();
        }
    }

    /**
     * Hook called before the tables are built; it does nothing here.
     */
    protected void createDealers(int count, int tableSize) {

    }

    private void dispatchPlayers(Set nobodies) {
        // Assumes at least one table exists; an empty list throws here.
        MttTable dealer = (MttTable) dealers.get(0);
        for (Iterator iter = nobodies.iterator(); iter.hasNext();) {

            final ClientSession client = (ClientSession) iter.next();
            // Active clients were seated by seatPlayers, so each client is handled by exactly one
            // of the two loops.
            if (client.isActive()) continue;
            class SeatPlayerTask implements Runnable {
                @Override
                public void run() {
                    dealer.evaluate(client);
                }
            }
            // Seating is queued on the dealer instead of called directly. Each dispatched client
            // raises bustCount.
            dealer.enqueueTask(new SeatPlayerTask());
            bustCount++;
        }
    }

    private void createDealer(Set nobodies, int dealerNumber, int playersAtDealer) {
        MttTable dealer = new MttTable();
        dealer.room = this;
        dealer.tableNumber = dealerNumber;
        dealer.setActionTimeout(tableSize * 1000);
        // Takes up to playersAtDealer clients from the shared set.
        dealer.seatPlayersFromSet(nobodies, playersAtDealer);
        // room and tableNumber must be set before the thread starts. The table joins dealers only
        // after starting.
        dealer.startGameThread(dealerNumber);
        dealers.add(dealer);
    }

    private void seatPlayers(Set nobodies) {
        synchronized (tourneyInfo) {
            int chips = getTourneyInfo().getStructure().getStartingChips();
            for (Iterator iter = nobodies.iterator(); iter.hasNext();) {
                ClientSession client = (ClientSession) iter.next();
                // Only active clients get a tournament entry with the starting stack; others go
                // through dispatchPlayers.
                if (!client.isActive()) continue;
                TournamentEntry entry = new TournamentEntry(client.getName(), chips, new PlayerActionHolder());
                getTourneyInfo().addEntry(entry);

                // Notify the client that they have a seat for the tourney
                client.sendMessage(messages.announceMessage(Messages.text("Online.Room.SeatingPlayers")));
            }
            // Called once after all entries are added, not per entry.
            getTourneyInfo().updateSeats(getTourneyInfo().getSeats());
        }
    }

    @Override
    public List getEntries() {
        return getPlayerList2();
    }

    public List getPlayerList2() {
        List playerList = new ArrayList(); // of player seat
        if (!isFinished()) {
            // Before the start the list comes from the waiting dealer's buy-ins; afterwards it
            // comes from the entries, with places.
            double buyin = getTourneyInfo().getStructure().getStartingChips();
            waitingDealer.collectBuyins(playerList, buyin);
        } else {
            synchronized (tourneyInfo) {
                for (Iterator iter = getTourneyInfo().getEntries().iterator(); iter.hasNext();) {
                    TournamentEntry entry = (TournamentEntry) iter.next();
                    PlayerSeat seat = new PlayerSeat(entry.getName(), entry.getChips(), entry.getPlace(), 1);
                    playerList.add(seat);
                }
            }
        }
        return playerList;
    }

    @Override
    protected List getPlayerList() {
        // Returns the live list, not a copy.
        return dealers;
    }

    /**
     * Find the dealer that has a given player
     * 
     * @param preferAny
     *            return non-null as long as the collection of dealers is non-empty
     */
    private MttTable findDealer(String name, boolean preferAny) {
        MttTable first = null;
        List snapshot;
        synchronized (tourneyInfo) {
            snapshot = new ArrayList(dealers);
        }
        for (Iterator iter = snapshot.iterator(); iter.hasNext();) {
            MttTable dealer = (MttTable) iter.next();
            if (first == null) first = dealer;
            if (dealer.isClientSeated(name)) {
                return dealer;
            }
        }
        // With preferAny, a player seated nowhere still gets the first table. Null is returned
        // only when no tables exist, after a warning.
        if (!preferAny) {
            return null;
        }
        if (first == null) Logger2.warn("asking for non-null dealer, but we don't have any");
        return first;
    }

    @Override
    public Seat getDealerByName(String playerName) {
        return findDealer(playerName, false);
    }

    /**
     * Find the dealer with a given table number
     */
    public MttTable findDealerById(int id) {
        for (Iterator iter = dealers.iterator(); iter.hasNext();) {
            MttTable dealer = (MttTable) iter.next();
            if (dealer.tableNumber == id) {
                return dealer;
            }
        }
        return null;
    }

    /**
     * A player is knocked out of the tournament
     */
    @Override
    public void notifyPlayerLeft(String name) {
        broadcast(messages.tourneyPlayerBustMessage(name));
    }

    /**
     * A player has cashed.
     */
    @Override
    public void notifyPlayerChips(String name, double chips) {
        // Only non-playable structures report the payout to ServerLink.
        if (!getTourneyInfo().getStructure().isPlayable()) {
            ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildDepositChips(name, chips));
        }

        // Broadcast a message
        broadcast(messages.tourneyPlayerPayoutMessage(name, chips));
    }

    private void broadcastInfo() {
        broadcast(messages.tourneyInfoMessage(getStatusText(true)));
    }

    private void broadcastLevel() {
        broadcast(messages.tourneyStartMessage());
    }

    private void finishTourney() {
        broadcast(messages.tourneyInfoUpdateMessage(getStatusText(false)));
        broadcast(messages.tourneyOverMessage());
        broadcast(messages.announceMessage(Messages.text("Online.Room.TournamentIsOver").replace('\n', '|')));
        RoomServer.getInstance().notifyLobby();
        // The over message is broadcast before saving, so clients see the end even if saving
        // fails.
        saveTourney();
    }

    private void saveTourney() {
        if (getTourneyInfo() == null) {
            Logger2.warn("null tourneyInfo when trying to save tourney");
            return;
        }
        ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildReportTourney(getStatusText(true)));

        String[] logParts = Logger2.timestampParts();
        // Index 1 of timestampParts() names the log file.
        final String path = "logs/tourneys/" + logParts[1];
        getTourneyInfo().saveTo(path);
    }

    private void broadcast(String message) {
        accept(new MessageAction(this, message));
    }

    public String getStatusText(boolean includePayList) {
        synchronized (tourneyInfo) {
            return getTourneyInfo().getInfo(includePayList);
        }
    }

    /**
     * Let the tourney know that the dealer finished another round
     */
    public int handleDealerRound(MttTable dealer, boolean sendTable) {
        // Returns 2 when the tournament ended this round. Otherwise it returns rebalanceDealer's
        // result: 1 if the table was released, 0 if it keeps playing.
        synchronized (tourneyInfo) {

            Tournament u = getTourneyInfo();
            // Players queued for this table are seated before the busts are counted.
            dealer.seatReadyPlayers();
            if (sendTable) {
                // The hand count and clock advance only for rounds that send the table.
                u.setHandCount(u.getHandCount() + 1);
                u.setClock(TimeFormatter.format(startTime2));
                Messages.debug("Tourney Clock: " + TimeFormatter.format(startTime2));

                int busts = u.countBusts(this, dealer);
                Messages.debug("busts for dealer with ID: " + dealer.tableNumber + " is " + busts);
                u.applyBusts(busts, this, dealer);
                u.refresh();

                // On the last round finishTourney broadcasts and saves, and the balancing below is
                // skipped.
                if (u.isOver()) {
                    finishTourney();
                    return 2;
                }
            } else {
                dealer.announceWaitingForPlayer();
            }

            // The seat operations should be done as a task on the dealer.
            // If we plan to send the table, but ask to shift players _after_ we
            // send the table, then they'll get canned.
            //
            // We need to clone the seated player sets. Otherwise, those same
            // players can receive an update on the table twice (once for
            // gaining a seat, once after the table state changes.
            Set alreadySeated = (Set) ((HashSet) movingPlayers).clone();
            // The cast requires both moving sets to stay HashSets.
            Set alreadyObserved = (Set) ((HashSet) movingObservers).clone();

            // Balance the table
            int newState = rebalanceDealer(dealer);

            RoomServer.getInstance().notifyLobby();

            // The snapshots above mean only clients added to the moving sets by this round's
            // rebalancing get the update directly.
            if (sendTable) {
                final String update = messages.tourneyInfoUpdateMessage(getStatusText(false));
                // If we returned dormant, assume that we'll send the table
                // for whatever reason we might become active again
                if (newState != 1) {
                    class SendMessageTask implements Runnable {

                        @Override
                        public void run() {
                            dealer.sendRawMessage(update);
                        }
                    }
                    dealer.enqueueTask(new SendMessageTask());
                }
                // Clients in the snapshots are not sent the update again.
                for (Iterator iter = movingPlayers.iterator(); iter.hasNext();) {
                    ClientSession seat = (ClientSession) iter.next();
                    if (!alreadySeated.contains(seat)) {
                        seat.sendMessage(update);
                    }
                }
                for (Iterator iter = movingObservers.iterator(); iter.hasNext();) {
                    ClientSession seat = (ClientSession) iter.next();
                    if (!alreadyObserved.contains(seat)) {
                        seat.sendMessage(update);
                    }
                }
            }
            // The value is read while still holding the tourneyInfo lock.
            return newState;
        }
    }

    private void logBalance(String msg, int[] idealTables, MttTable dealer, int myDealerSize) {
        StringBuffer status = new StringBuffer();
        status.append(msg + ": Ideal tables: [");
        for (int i = 0; i < idealTables.length; i++) {
            status.append(idealTables[i] + ", ");
        }
        status.append("] dealers: [");
        for (int j = 0; j < dealers.size(); j++) {
            MttTable otherDealer = (MttTable) dealers.get(j);
            // The value processQueuedTasks() returns is logged and compared as each table's player
            // count.
            status.append(otherDealer.processQueuedTasks() + ", ");
        }
        Logger2.info("MTT: " + status.toString() + "] me: " + myDealerSize);
    }

    /**
     * Returns 1 when the table is released and removed from dealers, 0 when it keeps playing.
     */
    protected int rebalanceDealer(MttTable dealer) {
        // All-in players are removed first so the counts below include only players still holding
        // chips.
        removeAllInPlayers(dealer);
        checkPlayerCounts();

        int myDealerSize = dealer.gameInfo().getNumPlayersWithChips();

        // Nobody left at this dealer: release it
        if (myDealerSize == 0) {
            // A table with no chipped players is released and dropped from dealers.
            getTourneyInfo().releaseDealer(dealer, true);
            dealers.remove(dealer);
            return 1;
        }
        Tournament u = getTourneyInfo();
        int modelTableSize = u.getStructure().getPlayersPerTable();
        int[] idealTables = DealerManager.splitIntoTables(u.getEntryCount(), modelTableSize);
        logBalance("balanceTaC", idealTables, dealer, myDealerSize);

        // Break this table if there are too many tables.
        if (idealTables.length < dealers.size()) {
            // More tables than the ideal layout means this table is the one broken. Its players
            // join movingPlayers and its observers join movingObservers.
            Logger2.info("MTT: breaking");
            dealers.remove(dealer);
            dealer.breakTable();
            // Players should get reseated immediately
            dealer.movePlayersToTable(movingPlayers, myDealerSize);

            // Move unseated players to a new table
            dealer.moveAllToNewTable(movingObservers);
            getTourneyInfo().releaseDealer(dealer, true);
            return 1;
        }

        int target = computeTargetTables(dealer, myDealerSize, idealTables);
        // Surplus players move out and other tables later seat them; a shortfall pulls from
        // movingPlayers.
        if (myDealerSize > target) {
            Logger2.info("MTT: shrinking by " + (myDealerSize - target));
            dealer.movePlayersToTable(movingPlayers, myDealerSize - target);

            dealer.announceMovedPlayers(movingPlayers);
        } else if (myDealerSize < target) {
            Logger2.info("MTT: growing by " + (target - myDealerSize));
            dealer.seatWaitingPlayers(movingPlayers, target - myDealerSize, false);
        }

        // Observers who got a seat at this table are dropped from the moving set.
        dealer.removeSeatedPlayers(movingObservers);
        getTourneyInfo().releaseDealer(dealer, false);
        return 0;
    }

    public boolean grabMidGame(MttTable dealer) {
        // Quick check without the lock; it is repeated under the lock because another table may
        // empty the set meanwhile.
        if (movingPlayers.size() == 0) return false;
        if (!dealers.contains(dealer)) {
            Logger2.warn("mid game grab by a defunct dealer, ignoring");
            return false;
        }
        synchronized (tourneyInfo) {

            Tournament u = getTourneyInfo();
            if (movingPlayers.size() == 0) return false;
            checkPlayerCounts();
            int modelTableSize = u.getStructure().getPlayersPerTable();
            int[] idealTables = DealerManager.splitIntoTables(u.getEntryCount(), modelTableSize);
            // Mid-game only adds players. A needed break waits for the end-of-round rebalance.
            if (idealTables.length < dealers.size()) {
                Logger2.warn("mid game table breaking needed!");
                return false;
            }
            int num = dealer.processQueuedTasks();
            logBalance("mid-game", idealTables, dealer, num);
            int target = computeTargetTables(dealer, num, idealTables);

            // Move into the current remaining seats, if insufficient
            if (num < target) {
                // Seats up to target - num players from movingPlayers while a hand is running.
                Logger2.info("mid game growing by " + (target - num));
                dealer.seatWaitingPlayers(movingPlayers, target - num, true);
            }

            dealer.removeSeatedPlayers(movingObservers);
            return true;
        }
    }

    /**
     * Compute correct target, based on how many dealers have higher rank than myself (dealer with
     * most players has rank 0).
     */
    private int computeTargetTables(MttTable dealer, int num, int[] idealTables) {
        // Rank counts tables with more players, with ties going to the lower table number.
        // Example: tables 1, 2, 3 holding 7, 8, 8 players; table 3 has rank 1 and takes
        // idealTables[1].
        int rank = 0;
        for (int i = 0; i < dealers.size(); i++) {
            MttTable otherDealer = (MttTable) dealers.get(i);
            if (otherDealer == dealer) continue;
            int otherNum = otherDealer.processQueuedTasks();
            if (otherNum > num) rank++;
            if (otherNum == num && otherDealer.tableNumber < dealer.tableNumber) rank++;
        }
        // The rank is capped at the last index so the array read cannot overrun.
        if (rank >= idealTables.length) {
            rank = idealTables.length - 1;
            Logger2.warn("dealer received impossibly large rank (contained in dealers "
                    + dealers.contains(dealer) + ")");
        }
        return idealTables[rank];
    }

    /**
     * Any player who is all-in is removed from the table immediately.
     */
    protected void removeAllInPlayers(MttTable clubDealer) {
        // Scans seats 0-9 only. Each all-in player is folded, unseated and unlinked from the
        // entry, and counts toward bustCount.
        for (int i = 0; i < 10; i++) {
            if (!clubDealer.gameInfo().isSeatEmpty(i) && clubDealer.gameInfo().getPlayer(i).isAllIn()) {

                String name = clubDealer.getSeatName(i);
                clubDealer.foldSeat(i);
                clubDealer.releaseSeat(i, name);
                // untie player object from tourney entry
                getTourneyInfo().getEntry(name).setPlayer((Player) null);
                bustCount++;
            }
        }
    }

    public void moveObserver(final ClientSession seat, final BaseDealer dealer, int targetNumber) {

        // An observer already at the target table is left in place.
        if (dealer instanceof MttTable && ((MttTable) dealer).tableNumber == targetNumber) {
            System.out.println("Moving Observer To Current Table");
            return;
        }
        class MoveObserverTask implements Runnable {

            @Override
            public void run() {
                dealer.removeSeatNow(seat);
            }
        }
        // The removal is queued on the old dealer. If no table has targetNumber, the observer is
        // only removed.
        dealer.enqueueTask(new MoveObserverTask());

        final MttTable target = findDealerById(targetNumber);

        if (target != null) {
            seat.sendMessage(messages.announceMessage(Messages.text("Online.Room.JoiningTable")));
            class JoinTableTask implements Runnable {

                @Override
                public void run() {
                    target.evaluate(seat);
                }
            }
            target.enqueueTask(new JoinTableTask());
        }
    }

    /**
     * Warn if our player counts don't match
     */
    protected void checkPlayerCounts() {
        int tablePlayers = getTourneyInfo().getEntryCount();
        int dealerPlayers = 0;
        for (Iterator iter = dealers.iterator(); iter.hasNext();) {
            MttTable dealer = (MttTable) iter.next();
            dealerPlayers += dealer.processQueuedTasks();
        }
        int waiters = movingPlayers.size();
        // Expected rule: players at tables plus players being moved equals the tournament count. A
        // mismatch is only logged.
        if ((waiters + dealerPlayers) != tablePlayers) {
            Logger2.warn("Dealer/TPI size mismatch, dealer: " + dealerPlayers + " tpi: " + tablePlayers + " moving: "
                    + waiters);
            for (Iterator iter = dealers.iterator(); iter.hasNext();) {
                MttTable dealer = (MttTable) iter.next();
                Logger2.info("dealer size info id: " + dealer.tableNumber + " getNumCurrentAndFuturePlayers: "
                        + dealer.processQueuedTasks() + " gameinfo().numPlayers: "
                        + dealer.gameInfo().getNumPlayers() + " gameinfo().numPlayersWithChips: "
                        + dealer.gameInfo().getNumPlayersWithChips());
            }
        }
    }

    @Override
    public void onWin(final String user, final double amount) {
        // Buy-in results matter only before the start. They are queued on the waiting dealer's
        // thread.
        if (waitingDealer != null) {
            class AddChipsTask implements Runnable {

                @Override
                public void run() {
                    waitingDealer.handleBuyinPaid(user, amount);
                }
            }
            waitingDealer.enqueueTask(new AddChipsTask());
        }
    }

    @Override
    public void onLoss(final String user, final double amount) {
        if (waitingDealer != null) {
            class RemoveChipsTask implements Runnable {

                @Override
                public void run() {
                    waitingDealer.handleBuyinFailed(user, amount);
                }
            }
            waitingDealer.enqueueTask(new RemoveChipsTask());
        }
    }

    @Override
    public int getSeatCount() {
        return getTourneyInfo().getStructure().getLevelCount();
    }

    /**
     * A permanent room, or one with a start time, starts by itself; other rooms wait for the
     * owner.
     */
    public boolean isStarted() {
        return isRealMoney() || hasStartTime();
    }

    /**
     * The owner of the room, who may start or cancel it.
     */
    public String getStarterName() {
        return getTableName();
    }

    public Tournament getTourneyInfo() {
        return tourneyInfo;
    }

    /**
     * Broadcast a message that is destined for all players
     */
    @Override
    public void broadcastMessage(String message) {
        // Registrants still waiting also receive the chat.
        super.broadcastMessage(message);
        // Also show this message to users who are about to join
        if (waitingDealer != null) waitingDealer.handleCommandAsync(message);
    }

    @Override
    public void sendToAll(String message, String mac) {
        super.sendToAll(message, mac);
        if (waitingDealer != null) waitingDealer.sendMessageToPlayer(message, mac);
    }
}
