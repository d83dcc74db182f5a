/*
 * Shows a structure's blind levels in a table whose model reads and writes the model's source
 * levels. Rows are numbered from 1, and only the amount columns can be edited. The insert and
 * remove buttons change the levels through getLevels, which first commits any open cell edit, and
 * then refresh the whole table. The renderer colours the row chosen by setCurrentLevel, and every
 * edit path sets the modified flag.
 */
package com.velravik.desktop.clock;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.TournamentLevel;
import com.velravik.desktop.tournament.TournamentLevels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Editor of a structure's blind levels: one row per level with its ante, small blind and big
 * blind, buttons to insert and remove levels, and the level the clock is on highlighted. It edits
 * its own copy of the levels given to setLevels; getLevels returns that copy.
 */
public class BlindsTable extends JPanel {

    private static final Color CURRENT_LEVEL_COLOR = new Color(255, 236, 150);

    private final LevelsModel model = new LevelsModel(new TournamentLevels());
    private final JTable table;
    private final JButton insertButton;
    private final JButton removeButton;

    /** Row of the level the clock is on, from 0. */
    private int currentLevel = 0;
    private boolean modified = false;

    public BlindsTable() {
        super(new BorderLayout(4, 4));
        table = new JTable(model) {
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                Component c = super.prepareRenderer(renderer, row, col);
                // Selected rows keep the selection background. Other rows get the highlight or the
                // plain background, which must be set explicitly because renderer components are
                // reused from cell to cell.
                if (!isRowSelected(row))
                    c.setBackground(row == currentLevel ? CURRENT_LEVEL_COLOR : getBackground());
                // a blind below the ante or above the big blind is shown in red
                c.setForeground(col > 0 && model.getSource().isUnbalanced(row, col) ? Color.RED
                        : isRowSelected(row) ? getSelectionForeground() : getForeground());
                return c;
            }
        };
        table.setPreferredScrollableViewportSize(new Dimension(220, 120));
        table.getColumnModel().getColumn(0).setPreferredWidth(40);

        insertButton = new JButton(Messages.getString("TournamentClock.BlindsTable.InsertLevel"));
        insertButton.addActionListener(e -> insertLevel());
        removeButton = new JButton(Messages.getString("TournamentClock.BlindsTable.RemoveLevel"));
        removeButton.addActionListener(e -> removeLevel());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(insertButton);
        buttons.add(removeButton);

        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Shows a copy of the given levels for editing. */
    public void setLevels(TournamentLevels levels) {
        // Cancelling rather than stopping drops a half-typed value, so it is not written into the
        // levels being replaced.
        if (table.isEditing())
            table.getCellEditor().cancelCellEditing();
        model.setSource(new TournamentLevels(levels));
        model.fireTableDataChanged();
    }

    /** The levels as edited here. */
    public TournamentLevels getLevels() {
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
        return model.getSource();
    }

    /** Highlights the level the clock is on (0 = first level). */
    public void setCurrentLevel(int level) {
        currentLevel = level;
        // An out-of-range level is still stored and repainted, but it matches no row, so nothing
        // is highlighted or scrolled to.
        if (level >= 0 && level < model.getRowCount())
            table.scrollRectToVisible(table.getCellRect(level, 0, true));
        // The repaint is needed because the highlight is drawn only in prepareRenderer, which
        // reads currentLevel at paint time.
        table.repaint();
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Levels can be inserted and removed only while the clock is not started. */
    public void setStarted(boolean started) {
        insertButton.setEnabled(!started);
        removeButton.setEnabled(!started);
    }

    /** Inserts a copy of the selected level (or of the last one) before it. */
    private void insertLevel() {
        // Example: with no selection and 3 rows the copy goes before row 2, the last level; with 0
        // rows the index is 0.
        int row = table.getSelectedRow();
        if (row < 0)
            row = Math.max(0, model.getRowCount() - 1);
        getLevels().insertLevel(row);
        changed();
    }

    /** Removes the selected level (or the last one); the last level left stays. */
    private void removeLevel() {
        if (model.getRowCount() <= 1)
            return;
        int row = table.getSelectedRow();
        // Example: with no selection and 4 rows, index 3 is removed.
        getLevels().removeLevel(row < 0 ? model.getRowCount() - 1 : row);
        changed();
    }

    private void changed() {
        modified = true;
        // A full data change is fired rather than a row event, because inserts and removals shift
        // every later row.
        model.fireTableDataChanged();
    }

    /** Columns: level number, then ante, small blind and big blind (the field numbers of TournamentLevels.isUnbalanced). */
    private class LevelsModel extends AddonTableModel {

        LevelsModel(TournamentLevels source) {
            super(source);
        }

        public String[] getColumnNames() {
            return new String[] {
                Messages.getString("TournamentClock.BlindsTable.Level"),
                Messages.getString("TournamentClock.BlindsTable.Ante"),
                Messages.getString("TournamentClock.BlindsTable.SmallBlind"),
                Messages.getString("TournamentClock.BlindsTable.BigBlind") };
        }

        public Object getValueAt(int row, int col) {
            TournamentLevel level = source.getLevel(row);
            switch (col) {
            case 0:
                // The level number comes from the row index and is not stored, so the numbering
                // stays consecutive after inserts and removals.
                return Integer.valueOf(row + 1);
            case 1:
                return Double.valueOf(level.getAnte());
            case 2:
                return Double.valueOf(level.getSmallBlind());
            default:
                return Double.valueOf(level.getBigBlind());
            }
        }

        public boolean isCellEditable(int row, int col) {
            return col > 0;
        }

        public void setValueAt(Object value, int row, int col) {
            // The editor must supply a Number, otherwise the cast fails. Column 0 never arrives
            // here because isCellEditable refuses it.
            double amount = ((Number) value).doubleValue();
            TournamentLevel level = source.getLevel(row);
            if (col == 1)
                level.setAnte(amount);
            else if (col == 2)
                level.setSmallBlind(amount);
            else if (col == 3)
                level.setBigBlind(amount);
            // Sets the enclosing panel's flag. Only the edited row is redrawn, which also
            // refreshes its red marking.
            modified = true;
            fireTableRowsUpdated(row, row);
        }
    }
}
