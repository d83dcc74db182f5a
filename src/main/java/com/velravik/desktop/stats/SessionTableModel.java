/*
 * Turns a list of tournament sessions into seven table columns, with headers read from message
 * resources and indexes fixed by the COL_ constants. Finish and net-won cells depend on the hero
 * name, which falls back to each tournament's primary hero while it is null; setting it refreshes
 * every row.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.Tournament;

import java.util.Date;
import java.util.List;

public class SessionTableModel extends BaseSessionModel {
    protected static final int COL_DATE = 0;
    protected static final int COL_SITE = 1;
    protected static final int COL_TOURNAMENT = 2;
    protected static final int COL_BUY_IN = 3;
    protected static final int COL_HANDS = 4;
    protected static final int COL_FINISH = 5;
    protected static final int COL_NET_WON = 6;

    /**
     * Order must match the COL_ constants, which getValueAt switches on.
     */
    private String[] columnNames = {
            Messages.getString("Stats.TournamentTableModel.Date"),
            Messages.getString("Stats.TournamentTableModel.Site"),
            Messages.getString("Stats.TournamentTableModel.Tournament"),
            Messages.getString("Stats.TournamentTableModel.BuyIn"),
            Messages.getString("Stats.TournamentTableModel.Hands"),
            Messages.getString("Stats.TournamentTableModel.Finish"),
            Messages.getString("Stats.TournamentTableModel.NetWon"),
    };

    private String heroName = null;

//------------------------------------------------------------------------------
//
// Methods
//
//------------------------------------------------------------------------------

    /**
     * @param rows A list of tournament sessions for data rows.
     */
    public SessionTableModel(List rows) {
        super(rows);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    public TournamentSession getSession(int row) {
        return (TournamentSession) getRow(row);
    }

    public Tournament getTournament(int row) {
        return getSession(row).getTournament();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        TournamentSession s = (TournamentSession) getRow(rowIndex);

        if (s != null) {
            switch (columnIndex) {
                case COL_DATE:
                    // Start time is taken as epoch milliseconds and returned as a Date for the
                    // table's renderer.
                    return new Date(s.getStartTime());
                case COL_SITE:
                    return s.getSiteDisplay();
                case COL_TOURNAMENT:
                    return s.getGameName();
                case COL_BUY_IN:
                    return s.getStakesLabel();
                case COL_HANDS:
                    return new Integer(s.getHandCount());
                case COL_FINISH: {
                    // -1 means the hero has no entry, or the tournament is neither complete nor
                    // the entry recorded.
                    int place = s.getPlaceFor(heroName);

                    if (place == -1) {
                        return Messages.getString("Stats.TournamentTableModel.NA");
                    } else {
                        String key = "Stats.TournamentTableModel.FinishOutOfPattern";
                        // For place 3 of 9 players the pattern receives {3, 9}.
                        Object[] args = {new Integer(place), new Integer(s.getPlayerCount())};

                        return Messages.format(key, args);
                    }
                }
                case COL_NET_WON: {
                    // The prize less what the entry paid, or 0 while no place is recorded.
                    Tournament t = s.getTournament();
                    // A null hero falls back to the primary hero, matching how getPlaceFor
                    // resolves a null name, so the place check and the winnings use the same
                    // player.
                    String name = (heroName == null && t != null) ? t.getPrimaryHeroName() : heroName;
                    return Action.formatCash(s.getPlaceFor(heroName) == -1 ? 0d : t.getNetWinnings(name));
                }
            }
        }

        // Reached for a null row or a column index outside 0 to 6.
        return null;
    }

    public void setHeroName(String name) {
        heroName = name;

        // Every row's finish and net-won cells depend on this name, so the whole table is
        // refreshed.
        fireTableDataChanged();
    }

    public String getHeroName() {
        return heroName;
    }
}
