package com.server.secure;

import com.melsaro.table.dealer.MttTable;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tournament that holds finished tables until all tables are ready, then refills them in phases.
 */
public class BalancedTournament extends TournamentTable {

    private ValueLatch phaseState = new ValueLatch(0);

    /**
     * Indexed by table number from 1; index 0 is unused.
     */
    private int[] tableCounts;

    private int seatsPerTable = -1;

    private int initialTableCount = -1;

    /**
     * Same indexing as tableCounts; index 0 holds null.
     */
    private List seatSets;

    /**
     * The STATE and TABLE constants must keep equal values: advancePhase returns both kinds, and
     * callers compare across the two sets.
     */
    private static final int STATE_FILLING = 1;

    private static final int STATE_FULL = 2;

    private static final int TABLE_FILLING = 1;

    private static final int TABLE_FULL = 2;

    /**
     * Returns 0 to keep playing, 1 when done. A single survivor on a base table returns 2, which
     * holds that table open.
     */
    @Override
    protected int rebalanceDealer(MttTable dealer) {
        removeAllInPlayers(dealer);
        checkPlayerCounts();
        int myDealerSize = dealer.gameInfo().getNumPlayersWithChips();
        if (myDealerSize == 0) {
            // An empty dealer is done
            return 1;
        } else if (myDealerSize == 1) {
            // Hold this player in limbo
            int baseTable = tableOf(dealer.tableNumber);

            // Announce that we're filling still, if appropriate
            dealer.announcePaused(countTablesInState(STATE_FILLING));

            // If this is _not_ the base table, we're
            // actually done
            return baseTable != dealer.tableNumber ? 1 : 2;
        } else {
            // Tables with two or more chipped players stay as they are; players are moved only
            // between phases.
            getTourneyInfo().releaseDealer(dealer, false);
            dealer.removeSeatedPlayers(movingObservers);
            return 0;
        }
    }

    /**
     * Handle end of round: hold the table until the phase moves on, then refill or close it
     */
    @Override
    public int handleDealerRound(MttTable dealer, boolean sendTable) {
        int result = super.handleDealerRound(dealer, sendTable);

        // Tables that keep playing, and the last table of a finished tournament, skip the phase wait.
        if (result == 0 || getTourneyInfo().isOver()) return result;
        setTableState(dealer.tableNumber, TABLE_FULL);

        // The table blocks here until advancePhase or adjustDealer moves it out of TABLE_FULL.
        while (getTableState(dealer.tableNumber) == TABLE_FULL) {
            dealer.pauseBriefly();
            if (advancePhase() == TABLE_FILLING) {
                dealer.announcePaused(countTablesInState(STATE_FILLING));
            } else {
                adjustDealer(dealer, result);
            }
        }

        // Wait for repairs on the table to complete
        while (advancePhase() == STATE_FULL) {
            // Waits until every table has left the full phase.
            dealer.pauseBriefly();
        }
        // A base table that held a survivor goes back to normal play.
        if (result == 2) result = 0;
        return result;
    }

    /**
     * Close out the table, reseating eligible players, or seat waiting players at it.
     */
    private void adjustDealer(MttTable dealer, int playerCount) {

        // Phase action
        if (playerCount == 1) {
            // A lone survivor's table is broken and the player is sent to the set of its base
            // table.
            Logger2.info("MTT: breaking");
            dealers.remove(dealer);
            int baseTable = tableOf(dealer.tableNumber);
            synchronized (seatSets) {
                dealer.movePlayersToTable((Set) seatSets.get(baseTable), dealer.gameInfo()
                        .getNumPlayersWithChips());
            }
            dealer.moveAllToNewTable(movingObservers);
            getTourneyInfo().releaseDealer(dealer, true);
            setTableState(dealer.tableNumber, TABLE_FILLING);
        } else {
            Logger2.info("MTT: trying to add users");
            synchronized (seatSets) {
                Set myPlayers = (Set) seatSets.get(dealer.tableNumber);
                if (myPlayers.size() > 0) {
                    Logger2.info("MTT: growing by " + myPlayers.size());
                    dealer.seatWaitingPlayers(myPlayers, myPlayers.size(), false);
                    // Once refilled to full size, the table is marked for the next filling phase.
                    if (dealer.processQueuedTasks() == fullTableSize()) {
                        // We're totally full again. Mark us as in need of refilling
                        setTableState(dealer.tableNumber, TABLE_FILLING);
                    }
                }
            }
        }
    }

    /**
     * Index 0 is unused, so the count is one less than the array length.
     */
    private int tableCount() {
        return tableCounts.length - 1;
    }

    private int fullTableSize() {
        int seats = seatsPerTable;
        int count = tableCount();
        // The smaller of seats per table and table count, e.g. 9 seats with 4 tables gives 4.
        return seats >= count ? count : seats;
    }

    private int tableOf(int overallPlayer) {
        // Maps a table number onto 1..baseTableCount(); with 3 base tables, table 5 maps to 2.
        return (overallPlayer - 1) % baseTableCount() + 1;
    }

    private int baseTableCount() {
        // seatsPerTable must be positive here. For example, 20 tables at 9 seats give 2; below one
        // table the result is raised to 1.
        int referenceTableCount = tableCount() / seatsPerTable;
        return referenceTableCount != 0 ? referenceTableCount : 1;
    }

    /**
     * Moves the tournament to its next phase once no table is left in the current one; when the
     * full phase ends, the clock restarts and a new set of dealers is created.
     */
    private int advancePhase() {
        synchronized (phaseState) {

            // Filling lasts while any table is filling, then switches to full. The full phase
            // lasts while any table is full.
            if (phaseState.getValue() == STATE_FILLING) {
                // Are any tables still primed?
                if (countTablesInState(TABLE_FILLING) > 0) return TABLE_FILLING;

                phaseState.setValue(STATE_FULL);
                return STATE_FULL;
            } else {
                if (countTablesInState(TABLE_FULL) > 0) {
                    return STATE_FULL;
                }

                // The clock restarts for the new phase.
                startTime2 = TimeFormatter.now();
                tourneyInfo.setTableSize(seatsPerTable);

                // Create the dealers needed
                createDealers(baseTableCount(), -1);
                // createDealers resets every table to filling and the phase to STATE_FILLING.
                return TABLE_FILLING;
            }
        }

    }

    private int countTablesInState(int countType) {
        synchronized (tableCounts) {
            int n = 0;
            for (int i = 1; i < tableCounts.length; i++) {
                if (tableCounts[i] == countType) n++;
            }
            return n;
        }
    }

    @Override
    public boolean grabMidGame(MttTable dealer) {
        // Players are never seated mid-hand; they move only between phases.
        return false;
    }

    @Override
    protected void createDealers(int count, int tableSize) {
        tableCounts = new int[count + 1];
        seatSets = new ArrayList(count + 1);
        // Placeholder so that seatSets.get(tableNumber) lines up with table numbers.
        seatSets.add(null);
        for (int i = 1; i < count + 1; i++) {
            tableCounts[i] = TABLE_FILLING;
            seatSets.add(new HashSet());
        }
        phaseState.setValue(STATE_FILLING);
        // Only the first call fixes seatsPerTable and initialTableCount. Later calls pass -1,
        // which is ignored.
        if (seatsPerTable < 0) {
            seatsPerTable = tableSize;
            initialTableCount = count;
        }
    }

    private void setTableState(int tableNumber, int state) {
        synchronized (tableCounts) {
            tableCounts[tableNumber] = state;
        }
    }

    private int getTableState(int tableNumber) {
        synchronized (tableCounts) {
            return tableCounts[tableNumber];
        }
    }
}
