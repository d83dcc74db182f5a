/*
 * Wraps a standings model in a single-selection table inside a scroll pane, with an optional label
 * above it.
 */
package com.velravik.desktop.tournament;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The standings of a tournament shown as a table of its {@link StandingsTableModel}, under a
 * title (none when the title is empty).
 */
public class StandingsPanel extends JPanel {

    private final JTable table;

    public StandingsPanel(StandingsTableModel model, String title) {
        super(new BorderLayout(4, 4));
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A null or empty title adds no label, so the table fills the panel.
        if (title != null && title.length() > 0) {
            add(new JLabel(title), BorderLayout.NORTH);
        }
        // The scroll pane also shows the table's column headers, which a bare JTable added to a
        // BorderLayout would not.
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public JTable getTable() {
        return table;
    }
}
