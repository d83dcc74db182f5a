/*
 * Builds a sortable table of one player's net results against each opponent found in a hand list.
 * refresh walks the hands, accumulates figures into a name-keyed map of PlayerStats, copies them
 * into the rows list that the table model reads, sorts it by the panel's current sort column and
 * tells the model the data changed. The units mode chooses the result units and column labels, and
 * in mode 2 it groups tournament hands by tournament id. Double-clicking a row opens a hand
 * history of the hands both players put money into, so refresh must run first to set the player.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.util.PreferenceChangeEvent;
import com.biotools.meerkat.util.PreferenceChangeListener;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.tournament.TournamentStructure;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SharksList extends SortableTablePanel implements PreferenceChangeListener {

    /**
     * Column indexes, matched against the panel's sortColumn in compareTo and used as column
     * numbers in getValueAt.
     */
    private static final int SORT_BY_NAME = 0;
    private static final int SORT_BY_COUNT = 1;
    private static final int SORT_BY_TOTAL = 2;
    private static final int SORT_BY_AVERAGE = 3;

    /**
     * Keyed by opponent name, or by tournament id in mode 2; cleared and rebuilt on every refresh.
     */
    private HashMap playerStats = new HashMap();
    /**
     * Created lazily by getRows and handed to the model in createModel, so refresh clears and
     * refills this same list rather than replacing it.
     */
    private ArrayList rows;
    private PlayerInfo2 handList;
    private Player2 player;

    /**
     * Read when labelling columns and passed to the hand result calls; the model constructor
     * reloads it from the preferences.
     */
    private int mode = StatsPrefsDialog.getUnitsMode();

    /**
     * One table row: the opponent, how many hands or tournaments were shared, and the summed
     * result.
     */
    public class PlayerStats implements Comparable {
        String playerName;

        double total;
        int count;

        public PlayerStats(String playerName, double total, int count) {
            this.playerName = playerName;
            this.total = total;
            this.count = count;
        }


        @Override
        public String toString() {
            return playerName + "\t" + total + "\t" + count + "\t" + getAverage();
        }

        /**
         * Total per shared hand, e.g. a total of 12 over 4 hands gives 3.
         */
        private double getAverage() {
            return total / count;
        }

        public double getTotal() {
            return total;
        }

        /**
         * Numeric columns sort largest first and names sort A to Z ignoring case; reversed flips
         * both. For example, with the total column and totals 5 and -3, the row with 5 returns -1
         * and comes first.
         */
        @Override
        public int compareTo(Object o) {
            PlayerStats other = (PlayerStats) o;
            byte sign = (byte) (reversed ? -1 : 1);

            if (sortColumn == SORT_BY_TOTAL) {
                if (getTotal() < other.getTotal())
                    return 1 * sign;
                else if (getTotal() > other.getTotal())
                    return -1 * sign;
            } else if (sortColumn == SORT_BY_COUNT) {
                if (count < other.count)
                    return 1 * sign;
                else if (count > other.count)
                    return -1 * sign;
            } else if (sortColumn == SORT_BY_AVERAGE) {
                if (getAverage() < other.getAverage())
                    return 1 * sign;
                else if (getAverage() > other.getAverage())
                    return -1 * sign;
            } else if (sortColumn == SORT_BY_NAME) {
                if (playerName.compareToIgnoreCase(other.playerName) > 0)
                    return 1 * sign;
                else if (playerName.compareToIgnoreCase(other.playerName) < 0)
                    return -1 * sign;
            }


            // Equal keys, or an unmatched sortColumn, leave the order to the sort.
            return 0;
        }
    }


    public class SharksTableModel extends StatsTableModel {
        /**
         * Columns 2 and 3 take their labels from getColumnName, which depends on the units mode.
         */
        private String[] columnNames = {
                Messages.getString("Stats.SharksList.VersusPlayer"),
                Messages.getString("Stats.SharksList.GamesPlayed"),
                getColumnName(2),
                getColumnName(3)};

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 2)
                return StatsPrefsDialog.getWonLabel(mode);
            else if (column == 3) {
                // Mode 2 labels the average column as money per game instead of the per-hand
                // label.
                if (mode == 2)
                    return Messages.getString("Stats.SharksList.MoneyPerGame");
                else
                    return StatsPrefsDialog.getPerHandLabel(mode);
            } else return super.getColumnName(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            PlayerStats stats = (PlayerStats) rows.get(row);

            switch (column) {


                case 0:
                    return stats.playerName;
                case 1:
                    return new Integer(stats.count);
                case 2:
                    // Positive values get a leading plus sign; zero and negative values get no
                    // prefix.
                    return (stats.getTotal() <= 0 ? "" : "+") + totalFormat.format(stats.getTotal());
                case 3:
                    return (stats.getAverage() <= 0 ? "" : "+") + averageFormat.format(stats.getAverage());
            }
            return "";


        }

        public SharksTableModel(List rows) {
            super(rows);
            // Resets the outer panel's mode from the stored preference whenever a model is built.
            mode = StatsPrefsDialog.getUnitsMode();
        }
    }

    public SharksList(PlayerInfo2 handList) {
        this.handList = handList;
        // Removed again in dispose, so the preferences stop holding this panel.
        Messages.getPreferences().addPreferenceChangeListener(this);

        class DoubleClickAdapter extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {

                if (e.getClickCount() == 2) {
                    showPlayerVsPlayer();
                }
            }
        }

        table.addMouseListener(new DoubleClickAdapter());
    }

    /**
     * reload rebuilds the table with the new units.
     */
    public void setMode(int mode) {
        this.mode = mode;
        reload();
    }

    private void showPlayerVsPlayer() {
        HandList2 vs = new HandList2();
        // Reads the row at the table's selected index and uses that opponent's name.
        PlayerStats stats = (PlayerStats) getRows().get(table.getSelectedRow());

        // collect the hands where both the player and the selected opponent took part
        for (int i = 0; i < handList.size(); i++) {
            Hand2 hand = handList.getHand(i);
            int seat = hand.getSeat(stats.playerName);
            int playerSeat = hand.getSeat(player.getName());
            // A hand counts only when both seats are filled and both players put money into it.
            if (hand.hasPlayer(seat) && hand.hasPlayer(playerSeat) &&
                    hand.getMoneyIn(seat) != 0 && hand.getMoneyIn(playerSeat) != 0) {
                vs.addHand(hand);
            }
        }

        HandHistory history = new HandHistory(vs, player);
        history.showWindow();
        history.setCaption(Messages.format("Stats.SharksList.PlayerVsPlayerPattern",
                new Object[]{player.getName(), stats.playerName}));
    }

    @Override
    public List getRows() {
        if (rows == null) {
            rows = new ArrayList();
        }

        return rows;
    }


    @Override
    public void preferenceChange(PreferenceChangeEvent event) {
        // Only the three colour keys cause a repaint, because they affect the row backgrounds
        // drawn in renderCell.
        if (event.getKey() == "POSITIVE_COLOR"
                || event.getKey() == "NEUTRAL_COLOR"
                || event.getKey() == "NEGATIVE_COLOR") {
            repaint();
        }

    }

    @Override
    public Component renderCell(Component component, int row, int column) {
        // Colours the whole row from its total, whatever the column.
        paintRowBackground(component, row, ((PlayerStats) rows.get(row)).getTotal());
        return component;
    }

    /**
     * Returns the existing entry for a name, or stores and returns a zeroed one, so repeated names
     * share one row.
     */
    private PlayerStats getOrCreateStats(String Name) {
        PlayerStats s = (PlayerStats) playerStats.get(Name);

        if (s == null) {
            s = new PlayerStats(Name, 0, 0);
            playerStats.put(Name, s);
        }

        return s;
    }

    public void refresh(PlayerInfo2 currentHandList, Player2 player) {
        this.player = player;
        this.handList = currentHandList;
        playerStats.clear();

        // in tournament mode each tournament gets a single row
        HashMap ids = new HashMap();
        for (int i = 0; i < handList.size(); i++) {
            Hand2 hand = handList.getHand(i);
            if (mode == 2 && hand.isTournament()) {
                if (!ids.containsKey(hand.getTournamentId())) {
                    ids.put(hand.getTournamentId(), hand.getTournamentId());
                    PlayerStats stats = getOrCreateStats(hand.getTournamentId());
                }
            } else {
                accumulateHand(hand);
            }
        }
        // Rows are refilled from the map after all hands are counted, so opponents seen in many
        // hands appear once.
        getRows().clear();

        Iterator iter = playerStats.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            PlayerStats stats = (PlayerStats) playerStats.get(name);
            getRows().add(stats);
        }

        // Uses PlayerStats.compareTo, so the order follows the current sort column and direction.
        Collections.sort(getRows());
        model.fireTableDataChanged();

    }

    /**
     * Skips hands the player did not sit in; otherwise every other filled seat among seats 0 to 9
     * gains one shared hand, even when no money moved between the two.
     */
    private void accumulateHand(Hand2 hand) {
        int playerSeat = hand.getSeat(player.getName());
        if (hand.hasPlayer(playerSeat)) {
            // The player's result in the chosen units; its sign decides which side of each pairing
            // is credited.
            double totalWon = hand.getResult(playerSeat, mode);
            for (int i = 0; i < 10; i++) {
                if (i != playerSeat) {
                    if (hand.hasPlayer(i)) {
                        PlayerStats stats = getOrCreateStats(hand.getPlayerName(i));
                        stats.count++;

                        double total = 0;

                        double opponentRes = hand.getResult(i, mode);

                        // only money that moved between the player and this opponent counts
                        if (totalWon > 0 && opponentRes < 0) {
                            total = Math.abs(opponentRes) / hand.getShareDivisor();
                        } else if (totalWon < 0 && opponentRes > 0) {
                            total = totalWon / hand.getShareDivisor();
                        }

                        stats.total += total;
                    }
                }
            }
        }
    }

    private void accumulateRecord(TournamentSession session) {
        Tournament tourney = session.getTournament();
        // Unfinished tournaments add nothing.
        if (!tourney.isFinished())
            return;
        TournamentStructure structure = tourney.getStructure();

        double avgBI = tourney.getAverageBuyIn();
        List list = tourney.getEntries();

        TournamentEntry playerEntry = tourney.getEntry(player.getName());
        // Profits are prize minus the structure's buy-in; payouts are scaled by the average
        // buy-in.
        double playerProfit = tourney.getPrize(playerEntry) - structure.getBuyIn();
        double playerPayout = tourney.getPayout(playerEntry) / avgBI;

        for (int i = 0; i < list.size(); i++) {
            TournamentEntry entry = (TournamentEntry) list.get(i);
            if (entry != playerEntry) {
                PlayerStats stats = getOrCreateStats(entry.getName());
                stats.count++;

                double entryPayout = tourney.getPayout(entry) / avgBI;
                double entryProfit = tourney.getPrize(entry) - structure.getBuyIn();

                // Cross-weights each side's profit by the other's payout, e.g. player payout 3,
                // entry profit -10, entry payout 0 and player profit 20 add 3 × -10 - 0 × 20 =
                // -30.
                stats.total +=
                        playerPayout * entryProfit -
                                entryPayout * playerProfit;
            }
        }
    }


    @Override
    public AbstractTableModel createModel() {
        return new SharksTableModel(getRows());
    }

    /**
     * Unregisters the preference listener added in the constructor; the panel stops reacting to
     * colour changes after this.
     */
    public void dispose() {
        Messages.debug("DISPOSE SHARKS LIST");
        Messages.getPreferences().removePreferenceChangeListener(this);
    }
}
