/*
 * Holds one tournament's figures as a session in the shared GameInfo2 list: player count, blinds,
 * hand count and buy-in spec are copied from the tournament, and so are the primary hero's place,
 * cost and winnings once the tournament is complete or the entry recorded. Static lookups scan
 * that shared list by tournament id or number, and the getOrCreate methods either reuse a match,
 * attaching the hand to it, or build a new session and add it to the list. Per-player place and
 * prize are read live from the tournament, while the stored place and net won reflect the last
 * setTournament call. Sorting on key 3 orders by combined stakes.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.BuyIn;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TournamentSession
        extends GameInfo2 {
    /** Uninitialized tournament id */
    public static final int UNKNOWN_ID = -1;
    // ivars
    private Tournament tournament;
    /**
     * Stays -1 until a complete tournament or a recorded entry supplies the hero's place;
     * getNetWon and the table's italic styling key off it.
     */
    private int finishPlace = -1;
    private int playerCount = 0;
    private double buyIn = 0;
    private double payout = 0;
    /**
     * -1 until copied from the tournament's blinds; the stakes label and the key-3 sort use both
     * values.
     */
    private double smallStake = -1;
    private double bigStake = -1;
//------------------------------------------------------------------------------
//
// Methods
//
//------------------------------------------------------------------------------

    /**
     * Construct a tournament session.
     */
    public TournamentSession(int tournamentId) {
        super();
        // If no tournament has that id, the session keeps a null tournament and default figures,
        // and getTournamentId returns UNKNOWN_ID.
        loadById(tournamentId);
    }

    @Override
    public boolean isTournament() {
        return true;
    }

    /**
     * Construct a tournament session from an existing tournament.
     */
    public TournamentSession(Tournament tn) {
        super();
        setTournament(tn);
    }

    @Override
    public void dispose() {
        // Clears the controller's selection first so it does not keep pointing at a session being
        // removed.
        if (this.equals(StatsController.getInstance().getSelectedSession())) {
            StatsController.getInstance().setSelectedSession((GameInfo2) null);
        }

        GameInfo2.getSessions().remove(this);

        if (tournament != null) {
            tournament.dispose();
            // With the field null, getTournamentId returns UNKNOWN_ID from now on.
            tournament = null;
        }
    }

    /**
     * Update the session attributes from the current tournament.
     */
    public void reload() {
        if (tournament != null) {
            setTournament(tournament);
        }
    }

    public void loadById(int id) {
        Tournament tn = Tournament.findById(id);
        if (tn != null) {
            if (tn.isLive()) {
                // For a live tournament the structure is told the current player count before the
                // figures are copied.
                tn.getStructure().setPlayers(tn.getPlayerCount());
            }
        }
        setTournament(tn);
    }

    public void setTournament(Tournament tn) {
        if (tn == null) {
            // A null tournament changes nothing, so earlier figures and the stored tournament stay
            // in place.
            return;
        }

        this.playerCount = tn.getPlayerCount();
        this.smallStake = tn.getSmallBlind();
        this.bigStake = tn.getBigBlind();
        this.handCount = tn.getHandCount();
        this.buyInSpec = new BuyIn(tn.getStructure().getBuyIn(), tn.getStructure().getFee());

        String hero = tn.getPrimaryHeroName();
        if (hero != null) {
            TournamentEntry e = tn.findEntry(hero);
            if (e != null) {
                // Until the tournament completes or this entry is recorded, place, cost and
                // winnings keep their previous values, which are -1, 0 and 0 for a new session.
                if (tn.isComplete() || tn.isRecorded(e)) {
                    this.finishPlace = e.getPlace();
                    this.buyIn = tn.getEntryCost(e);
                    this.payout = tn.getEntryWinnings(e);
                }
            }
        }

        // Stored last; getTournamentId and the per-player lookups read it.
        this.tournament = tn;
    }

    public static TournamentSession getOrCreate(Hand2 h2, int tournamentId, String siteName, String playerName) {
        if (tournamentId == TournamentSession.UNKNOWN_ID) {
            // Only logs: the search still runs and may match a session whose tournament is null,
            // since that also reports UNKNOWN_ID.
            Messages.logWarning("NO TOURNAMENT ID!");
        }

        TournamentSession session;

        for (int i = 0; i < GameInfo2.getSessions().size(); i++) {
            GameInfo2 gi = GameInfo2.getSession(i);

            if (gi.isTournament()) {
                session = (TournamentSession) gi;

                if (session.getTournamentId() == tournamentId) {
                    // An existing session is reused without reloading its figures from the
                    // tournament.
                    h2.registerSession(session);

                    session.attachHand(h2);

                    return session;
                }
            }
        }

        session = new TournamentSession(tournamentId);

        if (session.getTournament() == null) {
            // Assigned directly, not through setTournament, so the copied figures stay at their
            // defaults for a tournament fetched this way.
            session.tournament = Tournament.fetchById(tournamentId);
        }

        session.bindHand(h2, siteName, playerName);

        GameInfo2.getSessions().add(session);

        return session;
    }

    /**
     * Get or create the tournament session for a specified Tournament.
     */
    public static TournamentSession getOrCreateFor(Hand2 h2, Tournament tn, String siteName, String playerName) {
        assert (tn != null);

        TournamentSession session;

        // First try to find the session if it already exists.
        for (int i = 0; i < GameInfo2.getSessions().size(); i++) {
            Object o = GameInfo2.getSession(i);

            if (o instanceof TournamentSession) {
                session = (TournamentSession) o;

                if (session.getTournamentId() == tn.getId()) {
                    h2.registerSession(session);

                    // Unlike getOrCreate, a match here is refreshed from the tournament passed in.
                    session.setTournament(tn);
                    session.attachHand(h2);

                    return session;
                }
            }
        }

        // not found.
        session = new TournamentSession(tn);
        session.setPlayerName(playerName);
        session.setSessionName(siteName);
        session.attachHand(h2);
        h2.registerSession(session);

        GameInfo2.getSessions().add(session);

        return session;
    }

    public int getTournamentId() {
        return (tournament == null) ? TournamentSession.UNKNOWN_ID : getTournament().getId();
    }

    public Tournament getTournament() {
        return tournament;
    }

    @Override
    public String getStakesLabel() {
        String key = "Stats.TournamentSession.StakesPattern";
        Object[] args = {Action.formatCash(smallStake), Action.formatCash(bigStake)};

        return Messages.format(key, args);
    }

    public int getFinishPlace() {
        return finishPlace;
    }

    @Override
    public double getProfit() {
        return getNetWon();
    }

    public double getNetWon() {
        // Zero until a place is stored; with a payout of 50 and a buy-in of 11 the result is 39.
        return finishPlace >= 0 ? (payout - buyIn) : 0d;
    }

    public double getPrizeFor(String playerName) {
        if (tournament == null) {
            return 0d;
        }

        // A null name means the tournament's primary hero; the prize is given only once the
        // tournament is complete or the entry recorded, otherwise 0.
        if (playerName == null) {
            playerName = tournament.getPrimaryHeroName();
        }

        if (playerName != null) {
            TournamentEntry entry = tournament.findEntry(playerName);

            if (entry != null) {
                if (tournament.isComplete() || tournament.isRecorded(entry)) {
                    return tournament.getPrize(entry);
                }
            }
        }

        return 0d;
    }

    public int getPlaceFor(String playerName) {
        if (tournament == null) {
            return -1;
        }

        // Same fallback and completion rule as getPrizeFor; -1 covers no tournament, no name, no
        // entry and an unrecorded entry.
        if (playerName == null) {
            playerName = tournament.getPrimaryHeroName();
        }

        if (playerName != null) {
            TournamentEntry entry = tournament.findEntry(playerName);

            if (entry != null) {
                if (tournament.isComplete() || tournament.isRecorded(entry)) {
                    return entry.getPlace();
                }
            }
        }

        return -1;
    }

    @Override
    public int compareTo(Object obj) {
        // Multiplies each key-3 result so that a descending sort flips it.
        byte ascOrDesc = (byte) (this.sortDescending ? -1 : 1);

        if (obj == null) {
            return 0;
        }

        if (obj instanceof TournamentSession) {
            TournamentSession otherSession = (TournamentSession) obj;

            switch (sortKey) {
                case 3:
                    // Larger combined stakes sort first when ascending: 10+20 against 25+50 gives
                    // 30 < 75, so this session returns 1 and goes after the other.
                    if ((smallStake + bigStake) < (otherSession.smallStake + otherSession.bigStake)) {
                        return (1 * ascOrDesc);
                    } else if ((smallStake + bigStake) > (otherSession.smallStake + otherSession.bigStake)) {
                        return (-1 * ascOrDesc);
                    }
                    // Equal sums, and any other sort key, fall through to the superclass
                    // comparison.
                    break;
            }

            return super.compareTo(obj);
        }

        GameInfo2 info = (GameInfo2) obj;

        switch (sortKey) {
            case 3:
                // Against a non-tournament entry the other side's stakes are taken as twice its
                // big stake, and the >= branch catches equal sums too, so they are not left to the
                // superclass.
                if ((smallStake + bigStake) < (info.getBigStake() * 2)) {
                    return (1 * ascOrDesc);
                } else if ((smallStake + bigStake) >= (info.getBigStake() * 2)) {
                    return (-1 * ascOrDesc);
                }
                break;
        }

        return super.compareTo(obj);
    }

    // accessors

    public int getPlayerCount() {
        return playerCount;
    }

    /**
     * Find a tournament session by tournament id, or null if it does not exist.
     */
    public static TournamentSession findByTournamentId(int id) {
        TournamentSession session;

        for (int i = 0; i < GameInfo2.getSessions().size(); i++) {
            Object o = GameInfo2.getSession(i);

            if (o instanceof TournamentSession) {
                session = (TournamentSession) o;

                // A session without a tournament reports UNKNOWN_ID, so searching for -1 can
                // return it.
                if (session.getTournamentId() == id) {
                    return session;
                }
            }
        }

        return null;
    }

    public static Tournament findTournament(int tournamentNumber) {
        TournamentSession session;

        for (int i = 0; i < GameInfo2.getSessions().size(); i++) {
            Object o = GameInfo2.getSession(i);

            if (o instanceof TournamentSession) {
                session = (TournamentSession) o;

                // Matches the tournament's number, not its id, and skips sessions without a
                // tournament.
                if (session.getTournament() != null && session.getTournament().getNumber() == tournamentNumber) {
                    return session.getTournament();
                }
            }
        }

        return null;
    }

    /**
     * Pretty-print the contents of a tournament session.
     */
    public static String toSummary(TournamentSession session) {
        String dateFormatString = Messages.getString("Stats.GameTranscript.DateFormatString");

        StringBuffer s = new StringBuffer();

        s.append("Tournament Summary\n");
        s.append("----------\n");
        s.append("Site: " + session.getSiteName() + ", T#" + session.getTournamentId() + "\n");
        s.append("Start: " + (new SimpleDateFormat(dateFormatString)).format(new Date(session.getStartTime())) + "\n");
        s.append("End: " + (new SimpleDateFormat(dateFormatString)).format(new Date(session.getEndTime())) + "\n");
        s.append("Game Type: ");

        if (session.isNoLimit()) {
            s.append("No ");
        }

        s.append("Limit " + session.getGameLimit() + "\n");
        s.append("Stakes: " + session.getTournament().getStructure().getStakes() + "\n");
        s.append("Number of Players: " + session.getPlayerCount() + "\n");

        // The hero line appears only with a hero name, and the place is added only when one is
        // stored.
        if (session.getHeroName() != null) {
            s.append("Hero: " + session.getHeroName());

            int finish = session.getFinishPlace();

            if (finish != -1) {
                s.append(" finished " + finish + "\n");
            } else {
                s.append("\n");
            }
        }

        s.append(session.getTournament().getResultsText());

        s.append("\n");

        return s.toString();
    }
}
