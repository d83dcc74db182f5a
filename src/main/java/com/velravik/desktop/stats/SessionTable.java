/*
 * Shows tournament sessions in a sortable Swing table whose rows are the list from getRows, which
 * createModel also hands to a SessionTableModel, so adds and clears here change what the model
 * reads and are followed by a full refresh. Rows are found in the shared session registry by
 * tournament id. Cells are tinted by the hero's prize, greyed when inactive and set in italics
 * while no place is stored; clicks and re-sorts call the empty onSelectionChanged hook.
 */
package com.velravik.desktop.stats;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import com.velravik.desktop.tournament.Tournament;

public class SessionTable extends SortableTablePanel {
    protected List sessions;

//------------------------------------------------------------------------------
//
// Methods
//
//------------------------------------------------------------------------------

    public SessionTable() {
        // Any click on the table, not only one that changes the selection, reaches
        // onSelectionChanged.
        class RowClickAdapter extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                onSelectionChanged();
            }
        }

        table.addMouseListener(new RowClickAdapter());

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    @Override
    public void styleColumns() {
        TableColumnModel model = table.getColumnModel();

        DefaultTableCellRenderer cashRendrer = new DefaultTableCellRenderer();
        cashRendrer.setHorizontalAlignment(SwingConstants.RIGHT);

        DefaultTableCellRenderer centeredRenderer = new DefaultTableCellRenderer();
        centeredRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // Columns 3 and 5 (buy-in and finish in SessionTableModel) are centered; 4 and 6 (hands
        // and net won) are right-aligned.
        model.getColumn(3).setCellRenderer(centeredRenderer);
        model.getColumn(5).setCellRenderer(centeredRenderer);

        model.getColumn(4).setCellRenderer(cashRendrer);
        model.getColumn(6).setCellRenderer(cashRendrer);
    }

    @Override
    public Dimension getTableSize() {
        return new Dimension(550, 150);
    }

    public void clearSessions() {
        sessions.clear();

        model.fireTableDataChanged();
    }

    public void addSession(Tournament tn) {
        // The session comes from the shared registry by id and is null if none matches; renderCell
        // skips null rows, so such a row draws unstyled.
        TournamentSession session = TournamentSession.findByTournamentId(tn.getId());

        sessions.add(session);

        model.fireTableDataChanged();
    }

    @Override
    public List getRows() {
        if (sessions == null) {
            sessions = new ArrayList();
        }

        return sessions;
    }

    public void setHeroName(String name) {
        ((SessionTableModel) getModel()).setHeroName(name);
    }

    public String getHeroName() {
        return ((SessionTableModel) getModel()).getHeroName();
    }

    @Override
    public Component renderCell(Component c, int row, int column) {
        TournamentSession session = (TournamentSession) getRows().get(row);

        if (session != null) {
            paintRowBackground(c, row, session.getPrizeFor(getHeroName()));

            if (session.isInactive()) {
                c.setForeground(Color.gray);
            } else {
                if (table.getSelectedRow() == row) {
                    c.setForeground(Color.white);
                } else {
                    c.setForeground(Color.black);
                }
            }

            // Uses the finish place stored when the session loaded its tournament, not the hero
            // name set on the model; -1 marks no recorded place.
            if (session.getFinishPlace() == -1) {
                c.setFont(c.getFont().deriveFont(Font.ITALIC));
            }
        }

        return c;
    }

    public void onSelectionChanged() {
    }

    @Override
    public void sortByColumn(int column) {
        // Reads the current sort column and reversed flag before the superclass sort runs:
        // clicking the column that is already sorted and not reversed passes true, and any other
        // click passes false.
        GameInfo2.setSortOrder(column, ((column == super.sortColumn) && !super.reversed));

        super.sortByColumn(column);

        onSelectionChanged();

        model.fireTableDataChanged();
    }

    @Override
    public AbstractTableModel createModel() {
        return new SessionTableModel(getRows());
    }

    public Tournament getSelectedSession() {
        Tournament session = null;

        if (table.getSelectedRowCount() > 0) {
            int row = table.getSelectedRow();

            session = ((SessionTableModel) super.model).getTournament(row);
        }

        return session;
    }
}
