/*
 * Gives a table a tooltip that shows the full text of the cell under the pointer.
 */
package com.velravik.desktop.ui.common;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table whose tooltip is the text of the cell under the pointer, so that cut-off text can be
 * read in full.
 */
public class ToolTipTable extends JTable {

    public ToolTipTable() {
        super();
    }

    public ToolTipTable(TableModel model) {
        super(model);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());
        // rowAtPoint and columnAtPoint give -1 when the point lies outside the cells, and a null
        // tooltip shows nothing.
        if (row < 0 || column < 0) {
            return null;
        }
        Object value = getValueAt(row, column);
        // An empty cell shows no tooltip either.
        return value == null ? null : value.toString();
    }
}
