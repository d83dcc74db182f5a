/*
 * Adapts a TournamentLevels source to a Swing table, with one row per element of the source and
 * columns from the subclass's getColumnNames(); subclasses also supply cell values and editing.
 */
package com.velravik.desktop.clock;

import com.velravik.desktop.tournament.TournamentLevels;

import javax.swing.table.AbstractTableModel;

public abstract class AddonTableModel extends AbstractTableModel {

    protected TournamentLevels source;

    public AddonTableModel(TournamentLevels source) {
        this.source = source;
    }

    public abstract String[] getColumnNames();

    public String getColumnName(int column) {
        // A column index outside the names array throws ArrayIndexOutOfBoundsException.
        return getColumnNames()[column].toString();
    }

    public int getRowCount() {
        return source.size();
    }

    public int getColumnCount() {
        return getColumnNames().length;
    }

    public abstract Object getValueAt(int row, int col);

    public Class getColumnClass(int c) {
        // The column type comes from the value in row 0, and a null there makes the column Object.
        Object value = getValueAt(0, c);
        if (value == null) {
            return Object.class;
        } else {
            return value.getClass();
        }

    }

    public abstract boolean isCellEditable(int rowIndex, int columnIndex);

    public abstract void setValueAt(Object value, int row, int col);

    public TournamentLevels getSource() {
        return source;
    }

    public void setSource(TournamentLevels source) {
        this.source = source;
    }

}
