/*
 * Groups a player's hands by the kind of hole cards and sums, per kind, how many were dealt, how
 * many saw a call, bet or raise in round 0, and the result in the current units mode. load
 * rebuilds the row list, which the table model shares, and then resorts it; the row comparator
 * reads the panel's current sort column and direction, so one list serves every ordering.
 */
package com.velravik.desktop.stats;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.velravik.desktop.app.Messages;

/**
 * The player's results by starting hand: for each kind of hole cards held ("AKs", "T9o", "22"),
 * how often it was dealt, how often it was played and what it won, in the units of the display
 * mode. Rows are coloured by the result and sort by any column.
 */
public class PreflopStatsTable extends SortableTablePanel {

    /**
     * Column indices of the table; column 4, the per-hand average, has no constant and is the
     * comparator's default case.
     */
    private static final int SORT_BY_HAND = 0;
    private static final int SORT_BY_COUNT = 1;
    private static final int SORT_BY_PLAYED = 2;
    private static final int SORT_BY_TOTAL = 3;

    private List rows;
    /**
     * Starts from the saved units preference; load passes it to getResult and the model uses it
     * for the labels of the result columns.
     */
    private int mode = StatsPrefsDialog.getUnitsMode();

    /** One starting hand's figures. */
    class HandStats implements Comparable {
        String key;
        int count;
        int played;
        double total;

        double getAverage() {
            // Example: total 10 over count 4 gives 2.5; a count of 0 gives 0 instead of dividing.
            return count == 0 ? 0 : total / count;
        }

        @Override
        public int compareTo(Object o) {
            HandStats other = (HandStats) o;
            int c;
            // sortColumn and reversed belong to the enclosing panel, so each comparison follows
            // the column last chosen.
            switch (sortColumn) {
            case SORT_BY_HAND:
                // Hands sort A to Z by key; every other column compares other against this, so it
                // sorts largest first.
                c = key.compareTo(other.key);
                break;
            case SORT_BY_COUNT:
                c = Integer.compare(other.count, count);
                break;
            case SORT_BY_PLAYED:
                c = Integer.compare(other.played, played);
                break;
            case SORT_BY_TOTAL:
                c = Double.compare(other.total, total);
                break;
            default:
                c = Double.compare(other.getAverage(), getAverage());
            }
            return reversed ? -c : c;
        }
    }

    class PreflopTableModel extends StatsTableModel {
        PreflopTableModel(List rows) {
            super(rows);
        }

        @Override
        public String[] getColumnNames() {
            return new String[] {Messages.getString("Stats.HistoryTable.Hand"),
                Messages.getString("Stats.PreflopStats.Count"), Messages.getString("Stats.PreflopStats.Played"),
                StatsPrefsDialog.getWonLabel(mode), StatsPrefsDialog.getPerHandLabel(mode)};
        }

        @Override
        public Object getValueAt(int row, int column) {
            HandStats s = (HandStats) rows.get(row);
            switch (column) {
            case 0:
                return s.key;
            case 1:
                return Integer.valueOf(s.count);
            case 2:
                // load creates a row only on the way to counting a hand, so count is at least 1
                // here; 3 played of 4 shows "75.0%".
                return PERCENT_FORMAT.format(s.played / (double) s.count);
            case 3:
                return totalFormat.format(s.total);
            default:
                return averageFormat.format(s.getAverage());
            }
        }
    }

    public PreflopStatsTable(HandList hands) {
        super();
        // The table opens sorted by the Count column, most dealt first.
        sortColumn = SORT_BY_COUNT;
        reload();
    }

    @Override
    public List getRows() {
        // Created on first call so that it is never null; the model and load both use this one
        // list, so refilling it updates what the model shows.
        if (rows == null) {
            rows = new ArrayList();
        }
        return rows;
    }

    @Override
    public AbstractTableModel createModel() {
        return new PreflopTableModel(getRows());
    }

    @Override
    public Component renderCell(Component component, int row, int column) {
        // The row background is chosen from the row's total result.
        paintRowBackground(component, row, ((HandStats) getRows().get(row)).total);
        return component;
    }

    /** Sets the units mode of the results and relabels the columns. */
    public void setDisplayMode(int mode) {
        this.mode = mode;
        // Relabels through reload; totals already summed keep the units they were computed in
        // until load runs again.
        reload();
    }

    /** Fills the table with the player's hands whose hole cards are known. */
    public void load(HandList hands, Player2 player) {
        Map<String, HandStats> byKey = new HashMap<String, HandStats>();
        for (int i = 0; i < hands.size(); i++) {
            Hand2 h = hands.getHand(i);
            int seat = h.getSeat(player.getName());
            // Hands the player sat out, or whose hole cards are unknown, add nothing to any row.
            if (!h.isPlaying(seat) || !h.hasHoleCards(seat)) {
                continue;
            }
            String key = handKey(h.getHoleCards(seat));
            HandStats s = byKey.get(key);
            if (s == null) {
                s = new HandStats();
                s.key = key;
                byKey.put(key, s);
            }
            s.count++;
            // A hand counts as played when the seat has any 'c', 'b' or 'r' action in round 0; one
            // that only folded or checked is dealt but not played.
            if (h.countActions(seat, 'c', 0) + h.countActions(seat, 'b', 0) + h.countActions(seat, 'r', 0) > 0) {
                s.played++;
            }
            s.total += h.getResult(seat, mode);
        }
        // Old rows are replaced, not merged, so each load reflects only the list passed in.
        getRows().clear();
        getRows().addAll(byKey.values());
        resort();
    }

    public void dispose() {
        getRows().clear();
    }

    /** The kind of two hole cards, higher rank first: "AKs" suited, "T9o" offsuit, "22" a pair. */
    public static String handKey(Hand cards) {
        // Returns null for a missing hand or one with fewer than two cards.
        if (cards == null || cards.size() < 2) return null;
        Card a = cards.getCard(1);
        Card b = cards.getCard(2);
        // Swaps so the higher rank comes first: T and 9 in either order give "T9".
        if (a.getRank() < b.getRank()) {
            Card t = a;
            a = b;
            b = t;
        }
        String key = "" + Card.getRankChar(a.getRank()) + Card.getRankChar(b.getRank());
        // A pair has no suited or offsuit marker: two queens give "QQ".
        if (a.getRank() == b.getRank()) {
            return key;
        }
        // Example: ace and king of one suit give "AKs"; of two suits "AKo".
        return key + (a.getSuit() == b.getSuit() ? "s" : "o");
    }
}
