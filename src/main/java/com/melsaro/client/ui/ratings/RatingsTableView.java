/*
 * Displays a RatingsModel as a non-editable table with centered cells, a fixed-width rating column
 * and colored money columns. Clicking a header sorts the model, using the clicked column's model
 * index as the sort mode. Setting a new model rebuilds the columns, so configureColumns runs after
 * every model change to reapply renderers and widths.
 */
package com.melsaro.client.ui.ratings;

import com.velravik.desktop.ui.common.ToolTipTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A view that shows the player ratings.
 */
public class RatingsTableView extends ToolTipTable {

    public RatingsTableView(RatingsModel model) {
        setRatings(model);
        setEnabled(false);
        setPreferredScrollableViewportSize(new Dimension(400, 400));
        configureColumns();
        addHeaderListener();
        // Reordering stays off because prepareRenderer and configureColumns treat view column
        // numbers as model columns.
        getTableHeader().setReorderingAllowed(false);
    }

    public void setRatings(RatingsModel model) {
        // setModel recreates the columns from the new model, dropping renderers and widths set
        // earlier, hence configureColumns right after.
        super.setModel(model);
        configureColumns();
    }

    private void addHeaderListener() {
        class HeaderClickListener extends MouseAdapter {
            public void mouseClicked(MouseEvent m) {
                JTableHeader th = (JTableHeader) m.getSource();
                TableColumnModel tcm = th.getColumnModel();
                int tcl = tcm.getColumnIndexAtX(m.getX());
                // Model indices 0..4 equal the RatingsModel SORT_ constants, e.g. the Dollars
                // column gives SORT_DOLLARS.
                int col = tcm.getColumn(tcl).getModelIndex();
                if (col != -1) {
                    ((RatingsModel) getModel()).sort(col);
                }
            }
        };

        JTableHeader header = getTableHeader();
        header.addMouseListener(new HeaderClickListener());
    }

    private void configureColumns() {
        // One renderer instance is shared by every column, which is why prepareRenderer resets the
        // foreground on each call.
        DefaultTableCellRenderer centeredCellRenderer = new DefaultTableCellRenderer();
        centeredCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // Center the cell contents...
        TableColumnModel columnModel = this.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn column = columnModel.getColumn(i);
            column.setCellRenderer(centeredCellRenderer);
        }

        // Fix the rating column to the width of its title
        FontMetrics fm = getFontMetrics(getTableHeader().getFont());
        TableColumn column = getTableHeader().getColumnModel().getColumn(1);
        // The rating column is locked to its title width plus 8 pixels by setting preferred,
        // minimum and maximum alike; a title 36 pixels wide gives 44.
        int sizer = fm.stringWidth((String) column.getHeaderValue()) + 8;
        column.setPreferredWidth(sizer);
        column.setMinWidth(sizer);
        column.setMaxWidth(sizer);

        // Size the name area to 2x the length of title
        column = getTableHeader().getColumnModel().getColumn(0);
        // The name column shrinks no narrower than twice its title width and prefers 24 pixels
        // more; a 40-pixel title gives minimum 80, preferred 104.
        int nSize = 2 * fm.stringWidth((String) column.getHeaderValue());
        column.setPreferredWidth(nSize + 24);
        column.setMinWidth(nSize);
    }

    private RatingsModel.Player getPlayerAt(int row) {
        return ((RatingsModel) getModel()).getPlayer(row);
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component c = super.prepareRenderer(renderer, row, col);

        RatingsModel.Player player = getPlayerAt(row);

        // Without this reset, a red or green set for an earlier cell would carry over to other
        // cells through the shared renderer.
        c.setForeground(Color.BLACK);

        if (col == 0) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        } else {
            c.setFont(c.getFont().deriveFont(Font.PLAIN));
            // Negative values turn red; everything else, zero included, turns dark green.
            if (col == 4) {
                if (player.getSmallBetsPerHand() < 0) {
                    c.setForeground(Color.RED);
                } else {
                    c.setForeground(DARK_GREEN);
                }
            } else if (col == 3) {
                if (player.dollars < 0) {
                    c.setForeground(Color.RED);
                } else {
                    c.setForeground(DARK_GREEN);
                }
            }

        }
        return c;
    }

    private static final Color DARK_GREEN = Color.GREEN.darker();
}
