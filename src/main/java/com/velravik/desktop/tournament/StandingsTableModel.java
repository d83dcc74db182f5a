/*
 * Copies a tournament's entries into its own list, sorts them by the ranking comparator and
 * answers the Swing table's questions from that copy. The table column is looked up on each call
 * from the tournament's seat snapshots. So that column follows new snapshots, while the rows stay
 * as they were when setTournament last ran.
 */
package com.velravik.desktop.tournament;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.velravik.desktop.app.Messages;

/**
 * The standings of a tournament as table rows: one row per entry in ranking order (most chips
 * first, then the players out by their place) with its place, name, chips and the number of the
 * table where the player sits, taken from the tournament's table snapshots (none once out).
 */
public class StandingsTableModel extends AbstractTableModel {

    private final String[] columns = {Messages.getString("Stats.TournamentTableModel.Finish"),
        Messages.getString("Stats.StandingsTable.Player"), Messages.getString("Stats.StandingsTable.Chips"),
        Messages.getString("Stats.StandingsTable.Table")};

    /**
     * A separate list, so sorting it leaves the order of the tournament's own entry list alone.
     */
    private final List<TournamentEntry> entries = new ArrayList<TournamentEntry>();
    private Tournament tournament;

    public StandingsTableModel(Tournament tournament) {
        setTournament(tournament);
    }

    /** Shows the standings of the tournament as they are now; null shows none. */
    @SuppressWarnings("unchecked")
    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
        entries.clear();
        if (tournament != null) {
            entries.addAll(tournament.getEntries());
            entries.sort(TournamentEntry.rankingComparator());
        }
        // Fired even for null, so a table still showing old rows is emptied.
        fireTableDataChanged();
    }

    /** The number of the table where the player of the row sits, or -1 when he sits at none. */
    public int getTableNumber(int row) {
        // An out-of-range row, no tournament or no snapshots all give -1, which getValueAt shows
        // as an empty cell.
        if (tournament == null || row < 0 || row >= entries.size() || tournament.getSeatSnapshots() == null) {
            return -1;
        }
        String name = entries.get(row).getName();
        // The first snapshot holding the name wins; its acting seat is the number shown, the same
        // value toXml writes as a table number.
        for (Object o : tournament.getSeatSnapshots()) {
            SeatSnapshot table = (SeatSnapshot) o;
            if (table.hasPlayer(name)) {
                return table.getActingSeat();
            }
        }
        return -1;
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        TournamentEntry e = entries.get(row);
        switch (column) {
        case 0:
            // Players with chips, and those not yet placed (place 0 or -1), show their row
            // position; the others show their finishing place, e.g. the third row of a player out
            // in 7th shows 7.
            return Integer.valueOf(e.getChips() > 0 || e.getPlace() <= 0 ? row + 1 : e.getPlace());
        case 1:
            return e.getName();
        case 2:
            // Chips are cut to a whole number, so 1500.75 shows as 1500.
            return Integer.valueOf((int) e.getChips());
        default:
            int table = getTableNumber(row);
            return table < 0 ? "" : Integer.valueOf(table);
        }
    }
}
