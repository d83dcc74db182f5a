/*
 * Opens a log file chosen in a file dialog, parses each line into a LogLine and shows the results
 * in a tinted table with a detail pane below. The table model shares the records list, and
 * applyFilter swaps the model's rows between that list and filteredRecords; search, showDetail and
 * the row-click handler read row indexes against whichever list is current. A second group of
 * fields and methods tallies timing and byte counts and prints them to standard output.
 */
package com.b.a.logparse;

import com.velravik.desktop.app.Launcher;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.layout.ComponentLayout;
import com.velravik.desktop.util.ErrorReportFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class LogViewer extends JFrame {
    /**
     * Starts in the last directory saved in preferences, or the current directory when that value
     * is empty, and saves the chosen file's parent before loading; cancelling creates no window.
     */
    public static void main( String args[] ) {
        Launcher.applyLookAndFeel();

        String s = Messages.preferences().get("LogViewerDir", "" );
        if ( s.length() == 0 ) s = "." ;

        JFileChooser chooser = new JFileChooser( s );

        if ( JFileChooser.APPROVE_OPTION == chooser.showOpenDialog( null )) {

            LogViewer viewer = new LogViewer();

            Messages.preferences().put("LogViewerDir", chooser.getSelectedFile().getParent() );
            Messages.preferences().savePreferences();

            // Loading comes before display, so the table is built over an already filled records
            // list; loadLog itself never notifies the table of added rows.
            viewer.loadLog( chooser.getSelectedFile().getAbsolutePath() );
            viewer.display();
        }
    }

    /**
     * Every parsed line in file order; the model holds this same list whenever no filter is
     * active.
     */
    List records = new ArrayList();
    List filteredRecords = null;
    JTextArea detailArea;
    JTable table;
    JTextField searchField;

    /**
     * Appends the message of each record whose thread starts with "io" to the file, one per line,
     * reading all records whatever the current filter.
     */
    private void exportIoLog( String toFilename ) {

        try {
            PrintWriter pw = new PrintWriter( new FileWriter( toFilename, true ));

            Iterator i = records.iterator();
            while( i.hasNext() ) {

                LogLine ll = (LogLine) i.next();

                if ( ll.thread.startsWith("io")) {
                    pw.println( ll.message );
                }
            }
            pw.close();
        } catch ( IOException e ) {
            ErrorReportFrame.reportError("",e);
        }
    }

    /**
     * Keeps each line that LogLine.parse turns into an object and drops those it returns null for;
     * any exception stops reading, and lines added before it stay.
     */
    public void loadLog( String filename ) {

        try {
            BufferedReader br = new BufferedReader( new FileReader( filename ));
            String line = br.readLine();

            while ( line != null ) {

                LogLine logLine = LogLine.parse( line );
                if ( logLine != null ) {
                    records.add( logLine );
                }

                line = br.readLine();
            }

            br.close();
        } catch ( Exception e ) {
            ErrorReportFrame.reportError("",e);
        }
    }

    public void display() {
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        setContentPane( buildPanel() );
        pack();
        setVisible(true);
    }

    /**
     * The listeners are local classes that call back into this viewer with the table's current
     * selection, which is -1 when no row is selected.
     */
    JPanel buildPanel() {

        JPanel result = new JPanel();
        result.setLayout( new ComponentLayout() );

        // table model
        final LogTableModel model = new LogTableModel();
        model.rows = records;

        class ColoredTable extends JTable {

            ColoredTable( LogTableModel model ) {
                super( model );
            }

            /**
             * Tints each cell with its row's color, then gives the selected row light gray and
             * black text in place of the default selection colors.
             */
            public Component prepareRenderer( TableCellRenderer r, int row, int col ) {

                Component retComponent = super.prepareRenderer( r, row, col );

                retComponent.setBackground( model.rowColor( row ));

                if ( getSelectedRow() == row ) {
                    retComponent.setBackground( new Color( 230, 230, 230 ));
                    retComponent.setForeground( Color.BLACK );
                }

                return retComponent;
            }
        }

        table = new ColoredTable( model );
        table.setPreferredScrollableViewportSize( new Dimension(1000, 500));

        // The message column gets 600 pixels; each of the other three gets 50.
        for ( int i=0 ; i<4 ; i++ ) {
            TableColumn column = table.getColumnModel().getColumn(i);
            if ( i == 3 ) {
                column.setPreferredWidth( 600 );
            } else {
                column.setPreferredWidth( 50 );
            }
        }

        final LogViewer viewer = this;

        class RowClickListener extends MouseAdapter {
            public void mouseClicked( MouseEvent evt ) {
                viewer.showDetail( table.getSelectedRow() );
            }
        }
        table.addMouseListener( new RowClickListener());
        JScrollPane tableScroller = new JScrollPane( table );

        detailArea = new JTextArea( 10, 20 );

        // The scroll pane takes the vertical policy first, so the detail pane always shows a
        // vertical scrollbar and never a horizontal one, which line wrapping makes unneeded.
        int h = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
        int v = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
        JScrollPane detailScroller = new JScrollPane( detailArea, h, v );
        detailArea.setEditable( false );
        detailArea.setLineWrap( true );

        JButton statusButton = new JButton( "Filter Status" );

        // Mode 1 filters by the selected row's room name; a second click on either filter button
        // clears the filter.
        class FilterStatusListener implements ActionListener {
            public void actionPerformed( ActionEvent e ) {
                viewer.applyFilter( table.getSelectedRow(), 1 );
            }
        }
        statusButton.addActionListener( new FilterStatusListener());

        JButton threadButton = new JButton( "Filter Thread" );

        class FilterThreadListener implements ActionListener {
            public void actionPerformed( ActionEvent e ) {
                viewer.applyFilter( table.getSelectedRow(), 2 );
            }
        }
        threadButton.addActionListener( new FilterThreadListener());

        JButton findNextButton = new JButton( "Find Next >>" );

        class FindNextListener implements ActionListener {
            public void actionPerformed( ActionEvent e ) {
                viewer.search( table.getSelectedRow(), searchField.getText(), true );
            }
        }
        findNextButton.addActionListener( new FindNextListener());

        JButton findPrevButton = new JButton( "<< Find Prev" );

        class FindPrevListener implements ActionListener {
            public void actionPerformed( ActionEvent e ) {
                viewer.search( table.getSelectedRow(), searchField.getText(), false );
            }
        }
        findPrevButton.addActionListener( new FindPrevListener());

        searchField = new JTextField( 50 );

        result.add( " hfill vfill", tableScroller );
        result.add( "<br>", statusButton );
        result.add( " ", threadButton );
        result.add( " ", searchField );
        result.add( " ", findPrevButton );
        result.add( " ", findNextButton );

        result.add( "<br> hfill", detailScroller );

        return result;
    }

    /**
     * Steps from the row after (or before) the selection toward the end (or start) of the list
     * shown and stops at the first line whose matches accepts the lowercased text, selecting,
     * centering and detailing it. There is no wrap-around, so no match leaves the selection
     * unchanged; with no selection the scan counts from row 0, so a forward search begins at row
     * 1.
     */
    protected void search( int selectedRow, String searchText, boolean forward ) {

        List list = filteredRecords;
        if ( list == null ) {
            list = this.records;
        }

        if ( selectedRow == -1 ) {
            selectedRow = 0;
        }

        searchText = searchText.toLowerCase();

        int i = selectedRow + (forward ? 1 : -1);

        while ( i >= 0 && i < list.size() ) {
            LogLine test = (LogLine) list.get( i );

            if ( test.matches( searchText )) {
                table.setRowSelectionInterval( i, i );
                scrollToCell( table, i, 0 );
                showDetail( i );
                break;
            }

            i = i + (forward ? 1 : -1);
        }
    }

    /**
     * Toggles the filter. With none active, it collects the records that share the selected row's
     * room name (mode 1) or thread (mode 2); each mode sets one key only, so no line is added
     * twice, and any other mode yields an empty list. With a filter active, it clears it. Either
     * way the model's rows are swapped and the same line stays selected and centered.
     */
    protected void applyFilter( int selectedItem, int mode ) {

        List newList = null;

        int resultIndex = -1;

        if ( filteredRecords == null ) {

            // Without a selection there is nothing to filter by, so the view stays as it is.
            if ( selectedItem == -1 ) return;

            LogLine selectedLine = (LogLine) records.get( selectedItem );
            String filterThread = (mode != 2) ? null : selectedLine.thread;
            // Channels are compared through their room names, so channel numbers that share a name
            // land in one view.
            String filterChannel = (mode != 1) ? null : LogLine.roomNames[ selectedLine.channel ];

            filteredRecords = new ArrayList();
            for ( int i=0 ; i<records.size() ; i++ ) {
                LogLine ll = (LogLine) records.get( i );

                if ( filterChannel != null && LogLine.roomNames[ ll.channel ].equals( filterChannel )) {
                    filteredRecords.add( ll );
                }

                if ( filterThread != null && ll.thread.equals( filterThread )) {
                    filteredRecords.add( ll );
                }
            }
            newList = filteredRecords;
            // The selected line passes its own filter, so it is found in the new list.
            resultIndex = indexOf( selectedLine, newList );
        }
        else {
            if ( selectedItem != -1 ) {
                // Here selectedItem indexes the filtered list, so it is turned into that line's
                // index in the full list.
                resultIndex = indexOf( (LogLine) filteredRecords.get( selectedItem ), records );
            }

            filteredRecords = null;
            newList = records;
        }

        LogTableModel ltm = (LogTableModel) table.getModel();
        ltm.rows = newList;

        ltm.fireTableDataChanged();

        if ( resultIndex != -1 ) {
            table.setRowSelectionInterval( resultIndex, resultIndex );
            scrollToCell( table, 0, 0 );
            scrollToCell( table, resultIndex, 0 );
        }
    }

    /**
     * Compares by reference, not equals, so an identical-looking line elsewhere never stands in
     * for this one; -1 when absent.
     */
    protected int indexOf( LogLine selectedLine, List list ) {

        for ( int i=0 ; i!=list.size() ; i++ ) {
            if ( (LogLine) list.get(i) == selectedLine ) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * position indexes the list shown. Each "<br>" becomes a newline and adjacent tags are split,
     * so "<a><b>" shows as "<a>" and "<b>" on two lines.
     */
    protected void showDetail( int position ) {

        LogLine line = null;
        if ( filteredRecords == null ) {
            line = (LogLine) records.get( position );
        } else {
            line = (LogLine) filteredRecords.get( position );
        }
        detailArea.setText( line.message.replaceAll("<br>", "\n").replaceAll("><", ">\n<" ));


    }

    
    
    /**
     * Scrolls so the cell sits near the middle of the visible area; does nothing unless the
     * table's parent is a JViewport.
     */
    public void scrollToCell( JTable table, int row, int column ) {

        if ( !(table.getParent() instanceof JViewport)) {
           return;
        }

        JViewport viewport = (JViewport)table.getParent();
        Rectangle rect = table.getCellRect(row, column, true);
        Rectangle vr = viewport.getViewRect();

        // Makes the cell's position relative to the visible area's top-left corner.
        rect.setLocation( rect.x - vr.x, rect.y - vr.y );

        // Half the spare space around the cell: a 500-pixel-high view and a 16-pixel row give 242.
        int centerX = (vr.width-rect.width)/2;
        int centerY = (vr.height-rect.height)/2;

        // Pads toward the side the view must move: a row 1000 pixels below the view top becomes
        // 1242, so bringing it into view leaves it 242 pixels from the top; a row above the center
        // is moved up by 242 instead.
        if ( rect.x < centerX ) centerX = -centerX;
        if ( rect.y < centerY ) centerY = -centerY;
        rect.translate( centerX, centerY );
        viewport.scrollRectToVisible( rect );
    }

    long minTime;
    long maxTime;
    int itemCount = 0;
    int bytesSent = 0;
    int bytesReceived = 0;
    Set activeThreads = new HashSet();
    Map threadStats = new HashMap();
    /**
     * Time of the last addroom line that opened a 10-second window; -1 until the first.
     */
    long lastAddRoomTime = -1;
    int addRoomCount = 0;
    int skippedUpdates = 0;

    /**
     * Rates are taken over the span between the earliest and latest timestamps; a zero span or
     * addroom count gives infinite or NaN figures from double division. Per-key byte totals
     * follow, largest first, leaving out keys with zero bytes.
     */
    private void printStats() {
        long elapsed = (maxTime - minTime);
        double elapsedSeconds = elapsed/1000.0;

        System.out.println(itemCount + " items read in" );
        System.out.println("  " + bytesSent + " bytes sent " + (((double)bytesSent) / elapsedSeconds) + " bytes/sec" );
        System.out.println("  " + bytesReceived + " bytes received " + (((double)bytesReceived) / elapsedSeconds) + " bytes/sec" );
        System.out.println("  " + (elapsed / 1000) + " seconds elapsed" );
        System.out.println("  " + activeThreads.size() + " active threads" );
        System.out.println("  " + addRoomCount + " addrooms for one thread" );
        System.out.println("  " + skippedUpdates + " updates skipped with 10s window" );
        System.out.println("  " + (100.0 * ((double)skippedUpdates) / ((double) addRoomCount)) + "% updates skipped with 10s window" );

        // sort by byte count, largest first
        ArrayList statsList = new ArrayList( threadStats.entrySet());
        class ComparatorByCount implements Comparator {
            public int compare( Object l, Object r ) {
                int a = ((ThreadStats)((Map.Entry)l).getValue()).bytes;
                int b = ((ThreadStats)((Map.Entry)r).getValue()).bytes;
                return b - a;
            }
        }
        Collections.sort( statsList, new ComparatorByCount());

        Iterator i = statsList.iterator();
        while ( i.hasNext() ) {
            Map.Entry entry = (Map.Entry)
                i.next();

            if ( ((ThreadStats)
                    entry.getValue()).bytes != 0 ) {
                System.out.println("    " + ((ThreadStats)
                        entry.getValue()).bytes + " " + entry.getKey());
            }
        }
    }

    private static class ThreadStats {
        int bytes = 0;

        ThreadStats( int bytes ) {
            this.bytes = bytes;
        }

        ThreadStats() {
        }

    }

    /**
     * minTime and maxTime are seeded from the first line, while itemCount is still zero. Byte
     * totals are keyed by the line's first word, not its thread, and a line that is both a message
     * and a room counts in both.
     */
    private void accumulate( LogLine line ) {

        if ( itemCount == 0 ) {
            minTime = line.timestamp;
            maxTime = line.timestamp;
        } else {
            minTime = line.timestamp < minTime ? line.timestamp : minTime;
            maxTime = line.timestamp > maxTime ? line.timestamp : maxTime;
        }

        activeThreads.add( line.thread );

        String first = line.getFirstWord();
        ThreadStats stats = (ThreadStats) threadStats.get( first );
        if ( stats == null ) {
            stats = new ThreadStats();
            threadStats.put( first, stats );
        }

        if ( line.isMessage()) {
            bytesSent += line.getTextLength();
            stats.bytes += line.getTextLength();
        }

        if ( line.isRoom()) {
            bytesReceived += line.getTextLength();
            stats.bytes += line.getTextLength();
        }

        itemCount++;

        // see how long between groups of addrooms for single thread
        if ( "ioSend-6005".equals(line.thread) && first.startsWith("<addroominfo")) {
            addRoomCount++;
            if ( lastAddRoomTime > 0 ) {
                double elapsed = line.timestamp - lastAddRoomTime;
                if ( (elapsed / 1000.0) > 10 ) {
                    lastAddRoomTime = line.timestamp;
                } else {
                    skippedUpdates++;
                }
            } else {
                lastAddRoomTime = line.timestamp;
            }
        }
    }
}
