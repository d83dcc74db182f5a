/*
 * Gives statistics tables one row object per list entry and names columns through getColumnNames,
 * which each table supplies. Names, count and tooltip are derived afresh on every call, so columns
 * whose labels depend on a mode follow it when the header repaints.
 */
package com.velravik.desktop.stats;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The model of a statistics table: one row object per line, named columns with tooltips, and the
 * number formats of total and average columns.
 */
public abstract class StatsTableModel extends AbstractTableModel {

    public static final NumberFormat PERCENT_FORMAT = new DecimalFormat("0.0%");

    /**
     * Totals use two decimals and averages three: 2.5 shows as "2.50" and "2.500".
     */
    protected NumberFormat totalFormat = new DecimalFormat("#,##0.00");
    protected NumberFormat averageFormat = new DecimalFormat("#,##0.000");

    /**
     * Shared with the panel that fills it; a null list reads as no rows.
     */
    protected List rows;

    public StatsTableModel(List rows) {
        this.rows = rows;
    }

    public abstract String[] getColumnNames();

    @Override
    public String getColumnName(int column) {
        return getColumnNames()[column];
    }

    /** The header tooltip; the column name unless a table says more. */
    public String getColumnToolTip(int column) {
        return getColumnName(column);
    }

    @Override
    public int getColumnCount() {
        return getColumnNames().length;
    }

    @Override
    public int getRowCount() {
        return rows == null ? 0 : rows.size();
    }
}
