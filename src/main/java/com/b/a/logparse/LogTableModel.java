/*
 * Adapts a list of LogLine objects to a four-column Swing table with one row per line, and gives
 * each row's color to a renderer; the list is held by reference, so its owner assigns and swaps
 * it.
 */
package com.b.a.logparse;

import java.awt.Color;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class LogTableModel extends AbstractTableModel {

    /**
     * Must be set before the table queries the model, since getRowCount reads it directly.
     */
    List rows;
    
    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return 4;
    }

    public String getColumnName( int column ){
        switch( column ) {
            case 0 :
                return "Name";
            case 1 :
                return "Thread";
            case 2 :
                return "Minute";
            case 3 :
                return "Mess";
        }
        return "err";
    }

    public Object getValueAt( int row, int column ) {
        LogLine ll = (LogLine) rows.get( row );

        switch( column ) {
            case 0 :
                return ll.getRoomName();
            case 1 :
                return ll.thread;
            case 2 :
                return ll.elapsedMinutes;
            case 3 :
                return ll.message;
        }
        return null;
    }

    public Color rowColor( int row ) {
        return ((LogLine) rows.get( row )).getColor();
    }
}
