/*
 * Shows a PayoutTableModel in a scrolling JTable, with an error label below it. The model owns the
 * rows, their colours and their error texts, and the table and label only read from it. Any change
 * to the model or to the selection re-reads the error for the selected row. loadSettings, update
 * and getSettings all delegate to the model.
 */
package com.velravik.desktop.clock;

import com.velravik.desktop.util.XmlNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Payout editor of the clock: one row per finishing place with its share of the prize pool, in
 * percent or as an amount. Cells are coloured by the model's check and the line below the table
 * tells what is wrong. The rows are saved to and loaded from payouts.prefs as XML text.
 */
public class PayoutPanel extends JPanel {

    private final PayoutTableModel model = new PayoutTableModel();
    private final JTable table;
    private final JLabel errorLabel = new JLabel(" ");

    public PayoutPanel() {
        super(new BorderLayout(2, 2));
        // Only unselected cells get the model's colour, so selected cells keep the table's
        // selection colours.
        table = new JTable(model) {
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                Component c = super.prepareRenderer(renderer, row, col);
                if (!isCellSelected(row, col))
                    c.setForeground(model.getCellColor(row, col));
                return c;
            }
        };
        model.addTableModelListener(e -> showError());
        table.getSelectionModel().addListSelectionListener(e -> showError());
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(errorLabel, BorderLayout.SOUTH);
    }

    /** Replaces the rows with those of the XML text saved by {@link #getSettings()}. */
    public void loadSettings(String xml) {
        model.parseXml(xml);
    }

    /** One row per player, each paid from the given prize pool. */
    public void update(double prizePool, int players) {
        model.resizeRows(players, prizePool);
    }

    public XmlNode getSettings() {
        return model.buildXml();
    }

    private void showError() {
        // With no selection, getSelectedRow() is -1 and row 0 is used. With no rows the label
        // shows a single space, so it keeps its line height. Only column 1's error is shown.
        int row = Math.max(table.getSelectedRow(), 0);
        errorLabel.setText(model.getRowCount() == 0 ? " " : model.getCellError(row, 1));
    }
}
