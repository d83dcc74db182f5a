/*
 * Shows a tournament's entries in a Swing table through a private model that reads a sorted copy
 * of the entry list. setTournament replaces that copy and fires a full data change, so the view,
 * and any row sorter turned on by setSortable, reloads; the model then reads every cell straight
 * from the entries and, for net won, from the tournament.
 */
package com.velravik.desktop.ui.help;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;

/**
 * The standings of a tournament: one row per entry with its place, name, chips and net won (0
 * until placed), in the order of the places.
 */
public class StandingsTable extends JTable {

    /**
     * Rows in display order; only setTournament fills it, so the table has no rows until a
     * tournament is given.
     */
    private final List<TournamentEntry> entries = new ArrayList<TournamentEntry>();
    private Tournament tournament;

    private final AbstractTableModel model = new AbstractTableModel() {
        private final String[] columns = {Messages.getString("Stats.TournamentTableModel.Finish"),
            Messages.getString("Stats.StandingsTable.Player"), Messages.getString("Stats.StandingsTable.Chips"),
            Messages.getString("Stats.TournamentTableModel.NetWon")};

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
        public Class<?> getColumnClass(int column) {
            // Integer for place and chips lets a row sorter compare those columns as numbers, so
            // 10 sorts after 9 and not after 1.
            return column == 0 || column == 2 ? Integer.class : Object.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            TournamentEntry e = entries.get(row);
            switch (column) {
            case 0:
                // An entry with place 0 or less shows an empty cell rather than 0.
                return e.getPlace() > 0 ? Integer.valueOf(e.getPlace()) : null;
            case 1:
                return e.getName();
            case 2:
                // The chip count is cut to an int to fit the Integer column class, dropping any
                // fraction.
                return Integer.valueOf((int) e.getChips());
            default:
                // Rows exist only after setTournament was given a non-null tournament, so
                // tournament is set whenever this runs.
                return Action.formatCash(e.getPlace() > 0 ? tournament.getNet(e) : 0);
            }
        }
    };

    public StandingsTable() {
        setModel(model);
    }

    /** With sorting on, a click on a column header sorts the rows by that column. */
    public void setSortable(boolean sortable) {
        setAutoCreateRowSorter(sortable);
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
        entries.clear();
        if (tournament != null) {
            entries.addAll(tournament.getEntries());
            // Unplaced entries sort as Integer.MAX_VALUE and sink to the end; places 2, 0, 1 come
            // out as 1, 2, then the unplaced one. List.sort is stable, so unplaced entries keep
            // the tournament's order among themselves.
            entries.sort((a, b) -> Integer.compare(a.getPlace() > 0 ? a.getPlace() : Integer.MAX_VALUE,
                    b.getPlace() > 0 ? b.getPlace() : Integer.MAX_VALUE));
        }
        // Without this event the table keeps its old row count and cells.
        model.fireTableDataChanged();
    }
}
