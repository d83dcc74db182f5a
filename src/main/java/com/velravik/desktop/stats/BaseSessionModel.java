/*
 * Session rows for a statistics table, with a row lookup that tolerates bad indexes.
 */
package com.velravik.desktop.stats;

import java.util.List;

/**
 * A statistics table model whose rows are sessions.
 */
public abstract class BaseSessionModel extends StatsTableModel {

    public BaseSessionModel(List rows) {
        super(rows);
    }

    /** The session of a row, or null. */
    public Object getRow(int row) {
        // A row of -1 or past the end gives null, not an exception.
        return (row >= 0 && row < getRowCount()) ? rows.get(row) : null;
    }
}
