/*
 * Provides an abstract Swing panel that wraps a single-selection JTable in a scroll pane and sorts
 * its rows when a header is clicked. Subclasses supply the row list, the table model and per-cell
 * rendering. The table calls renderCell for every cell it paints, and paintRowBackground offers
 * row colouring based on the sign of a value. A header click resolves the model column and calls
 * sortByColumn, which updates sortColumn and reversed, sorts the row list in place and tells the
 * model its data changed.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Base class for any panel that can provide a sortable table widget.
 */
public abstract class SortableTablePanel extends JPanel {

    public SortableTablePanel() {
        super();
        setLayout(new BorderLayout(4, 4));
        table = new StyledTable();
        // createModel runs during superclass construction, before any subclass field initializers,
        // so an override must not rely on subclass fields.
        model = createModel();
        table.setShowVerticalLines(false);
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false); // no drag&drop columns
        table.getTableHeader().addMouseListener(new HeaderClickListener());
        // Columns are styled now for the initial structure, and reload repeats this after any
        // structure change.
        styleColumns();

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setPreferredSize(getTableSize());
        add(scrollPane, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
    }

    public JTable getTable() {
        return table;
    }

    public AbstractTableModel getModel() {
        return model;
    }

    public int getSortColumn() {
        return sortColumn;
    }

    /**
     * The constructor reads this preferred size once, and subclasses can override it to change the
     * scroll pane's default size.
     */
    public Dimension getTableSize() {
        return new Dimension(480, 200);
    }

    /** The table with cell renderer override */
    private class StyledTable extends JTable {

        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            // Subclasses get the component Swing has already configured, and whatever renderCell
            // returns is what gets painted.
            Component rendererComp = super.prepareRenderer(renderer, row, column);
            Component renderedComp = renderCell(rendererComp, row, column);
            return renderedComp;
        }

        @Override
        protected JTableHeader createDefaultTableHeader() {
            return new JTableHeader(columnModel) {
                @Override
                public String getToolTipText(MouseEvent e) {
                    java.awt.Point p = e.getPoint();
                    int index = columnModel.getColumnIndexAtX(p.x);
                    // The view column under the pointer is converted to a model index before the
                    // lookup, and tooltips require the model to be a StatsTableModel.
                    int realIndex = columnModel.getColumn(index).getModelIndex();
                    return ((StatsTableModel) model).getColumnToolTip(realIndex);
                }
            };
        }
    }

    /** Returns the data list
     */
    public abstract List getRows();

    /**
     * Creates the data model (table model).
     */
    public abstract AbstractTableModel createModel();

    public void addSelectionListener(ListSelectionListener listener) {
        getTable().getSelectionModel().addListSelectionListener(listener);
    }

    public void removeSelectionListener(ListSelectionListener listener) {
        getTable().getSelectionModel().removeListSelectionListener(listener);
    }

    public void resort() {
        // Re-sorts with the current column and direction unchanged.
        Collections.sort(getRows());
        model.fireTableDataChanged();
    }

    public void enableReverse() {
        reversed = true;
    }

    public void disableReverse() {
        reversed = false;
    }

    public void sortByColumn(int column) {
        // Clicking the same column again flips the direction, while a new column starts
        // unreversed. Both fields are set before sorting, so a compareTo that reads them sees the
        // new state.
        if (column == sortColumn) {
            reversed = !reversed;
        } else {
            reversed = false;
        }

        sortColumn = column;

        // Collections.sort uses the rows' natural ordering, so every row must be Comparable.
        Collections.sort(getRows());

        model.fireTableDataChanged();
    }

    private class HeaderClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent event) {
            JTableHeader header = (JTableHeader) event.getSource();
            TableColumnModel columnModel = header.getColumnModel();
            int viewColumnIndex = columnModel.getColumnIndexAtX(event.getX());
            TableColumn column = columnModel.getColumn(viewColumnIndex);
            int columnIndex = column.getModelIndex();

            if (columnIndex != -1) {
                sortByColumn(columnIndex);
            }
        }
    }

    /** Paint a row with the color depending on the value.
     * If the row is selected, the selection colors are used.
     * @param renderer the component to paint
     * @param row the row to paint
     * @param value the result/benefit value to decide the color
     */
    protected void paintRowBackground(Component renderer, int row, double value) {
        // Selected rows take the border variants of the three colours, and other rows take the
        // plain ones.
        if (table.getSelectionModel().isSelectedIndex(row)) {
            // !(value <= 0) is true for positive values and for NaN, so NaN rows get the positive
            // colour. Both 0.0 and -0.0 take the neutral branch, and only negative values reach
            // the last branch.
            if (!(value <= 0)) {
                renderer.setBackground(StatsPrefsDialog.positiveBorderColor);
            } else if (value == 0) {
                renderer.setBackground(StatsPrefsDialog.neutralBorderColor);
            } else {
                renderer.setBackground(StatsPrefsDialog.negativeBorderColor);
            }
        } else {
            if (!(value <= 0)) {
                renderer.setBackground(StatsPrefsDialog.positiveColor);
            } else if (value == 0) {
                renderer.setBackground(StatsPrefsDialog.neutralColor);
            } else {
                renderer.setBackground(StatsPrefsDialog.negativeColor);
            }
        }
    }

    /** Customizes the visual appearance of the table cell.
     */
    public abstract Component renderCell(Component rendererComp, int row, int column);

    public void scrollCellToVisible(final int row, final int column) {
        final JTable theTable = table;
        if (!(theTable.getParent() instanceof JViewport)) {
            return;
        }

        JViewport viewPort = (JViewport)theTable.getParent();
        // getCellRect is in table coordinates; subtracting the view position converts it to the
        // viewport's own coordinates before scrollRectToVisible.
        java.awt.Rectangle r = theTable.getCellRect(row, column, true);
        java.awt.Point pt = viewPort.getViewPosition();
        r.setLocation(r.x - pt.x, r.y - pt.y);
        viewPort.scrollRectToVisible(r);
    }

    /** Reloads the table structure, restyles the columns and repaints.
     */
    public void reload() {
        // A structure change makes the JTable rebuild its columns and drop the custom renderers,
        // so styleColumns must run after it.
        model.fireTableStructureChanged();
        styleColumns();
        table.repaint();
        this.repaint();
    }

    /**
     * Default column styling: right align columns 1..+
     */
    public void styleColumns() {
        TableColumnModel columns = table.getColumnModel();
        DefaultTableCellRenderer alignRight = new DefaultTableCellRenderer();
        alignRight.setHorizontalAlignment(SwingConstants.RIGHT);

        // The loop starts at 1 so the first column keeps its default renderer, and the remaining
        // columns share one right-aligned renderer.
        for (int i = 1; i < columns.getColumnCount(); i++) {
            TableColumn col = columns.getColumn(i);
            col.setCellRenderer(alignRight);
        }
    }

    protected JTable table;
    protected AbstractTableModel model;

    /**
     * Until a header is clicked, sorting uses model column 2 in unreversed order.
     */
    protected int sortColumn = 2;
    protected boolean reversed = false;
}
