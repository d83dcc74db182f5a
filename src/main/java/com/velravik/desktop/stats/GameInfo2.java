/*
 * Groups hands into sessions and keeps every session in one static list. sessionFor either matches
 * a ring-game hand to an existing session by site, table, hero and time, or opens a new one.
 * attachHand then keeps each session's hands sorted and its start, end and count current.
 * compareTo orders sessions by the shared sortKey and sortDescending, so setSortOrder must come
 * before a sort.
 */
package com.velravik.desktop.stats;

import java.util.ArrayList;
import java.util.List;

import com.biotools.meerkat.Action;
import com.velravik.desktop.tournament.BuyIn;

/**
 * A session: the hands played in one sitting at one table of one site, or the hands of one
 * tournament (see TournamentSession). All sessions are kept in one registry, and each hand finds
 * its session there.
 */
public class GameInfo2 implements Comparable {

    /** Hands at the same table further apart than this start a new session. */
    private static final long SESSION_GAP = 60 * 60 * 1000L;

    /**
     * getSessions hands out this list itself, not a copy.
     */
    private static final List sessions = new ArrayList();

    /** The column that sessions sort by: 0 start, 1 site, 2 name, 3 stakes, 4 hands. */
    protected static int sortKey = 0;
    protected static boolean sortDescending = false;

    /**
     * Set to hands.size() after each added hand; isInactive reads it.
     */
    protected int handCount;
    /** What a seat in the session cost: a tournament's buy-in and fee, nothing for a ring game. */
    protected BuyIn buyInSpec = new BuyIn(0, 0);

    private final List<Hand2> hands = new ArrayList<Hand2>();
    private String siteName;
    private String tableName;
    private String heroName;
    private String playerName;
    private String sessionName;
    private boolean noLimit;
    private double bigStake;
    /**
     * Extreme starting values let the first hand set both bounds through min and max.
     */
    private long startTime = Long.MAX_VALUE;
    private long endTime = Long.MIN_VALUE;

    public static List getSessions() {
        return sessions;
    }

    public static GameInfo2 getSession(int index) {
        return (GameInfo2) sessions.get(index);
    }

    public static void setSortOrder(int key, boolean descending) {
        sortKey = key;
        sortDescending = descending;
    }

    /**
     * Puts a ring-game hand in the session of the same site, table and hero whose hands are
     * within an hour of it, or in a new session.
     */
    static synchronized GameInfo2 sessionFor(Hand2 hand) {
        String site = hand.getTableInfo().getSiteName();
        String table = hand.getTableInfo().getTableName();
        for (int i = 0; i < sessions.size(); i++) {
            GameInfo2 s = getSession(i);
            // A hand joins when it falls within an hour before the start or after the end: a
            // session from 10:00 to 10:30 takes a hand at 11:20 but not one at 11:45, which opens
            // a new session. Tournament sessions are never matched here.
            if (!s.isTournament() && same(site, s.siteName) && same(table, s.tableName)
                    && same(hand.getHero(), s.heroName)
                    && hand.getTimestamp() >= s.startTime - SESSION_GAP
                    && hand.getTimestamp() <= s.endTime + SESSION_GAP) {
                hand.registerSession(s);
                s.attachHand(hand);
                return s;
            }
        }
        // Only the table name is set directly; bindHand sets site and hero and adds the hand.
        GameInfo2 s = new GameInfo2();
        s.tableName = table;
        s.bindHand(hand, site, hand.getHero());
        sessions.add(s);
        return s;
    }

    private static boolean same(String a, String b) {
        // Two nulls count as equal, so hands without a site or table still group together.
        return a == null ? b == null : a.equals(b);
    }

    /** Makes the hand the first of this session. */
    public void bindHand(Hand2 hand, String site, String player) {
        siteName = site;
        heroName = player;
        hand.registerSession(this);
        attachHand(hand);
    }

    /**
     * Adds a hand of this session, keeping the hands in time order. The first hand gives the
     * session its game and stakes, and its site and hero when none were bound.
     */
    public void attachHand(Hand2 hand) {
        // A hand already present is ignored, so repeated calls do not count it twice.
        if (hands.contains(hand)) {
            return;
        }
        if (hands.isEmpty()) {
            noLimit = hand.isNoLimit();
            bigStake = hand.getBigBlind();
            // Values already set by bindHand win over the hand's own.
            siteName = (siteName == null) ? hand.getTableInfo().getSiteName() : siteName;
            heroName = (heroName == null) ? hand.getHero() : heroName;
        }
        // Searching back from the end past later hands keeps time order, with equal times kept in
        // arrival order. With times 1, 3, 5 and a new hand at 4, the index stops at 2, giving 1,
        // 3, 4, 5.
        int i = hands.size();
        while (i > 0 && hands.get(i - 1).getTimestamp() > hand.getTimestamp()) {
            i--;
        }
        hands.add(i, hand);
        handCount = hands.size();
        startTime = Math.min(startTime, hand.getTimestamp());
        endTime = Math.max(endTime, hand.getTimestamp());
    }

    public List<Hand2> getHands() {
        return hands;
    }

    public void dispose() {
        sessions.remove(this);
    }

    public String getName() {
        // A set session name wins, then the table name, then an empty string.
        return sessionName != null ? sessionName : tableName == null ? "" : tableName;
    }

    public String getDescription() {
        return getTitle() + " (" + getName() + ")";
    }

    public String getTitle() {
        return getSiteDisplay() + " - " + getGameName() + " " + getStakesLabel();
    }

    /** The factor that scales this session's winnings for the adjusted totals. */
    public double getAdjustmentFactor() {
        return 1.0;
    }

    public boolean isTournament() {
        return false;
    }

    public boolean isMoneyGame() {
        return !isTournament();
    }

    /** True for the earliest session. */
    public boolean isFirstSeries() {
        // Every session, this one included, is compared; a tie on start time still counts as
        // first.
        for (int i = 0; i < sessions.size(); i++) {
            if (getSession(i).startTime < startTime) {
                return false;
            }
        }
        return true;
    }

    /** A session without hands. */
    public boolean isInactive() {
        return handCount == 0;
    }

    public double getBigStake() {
        return bigStake;
    }

    public String getStakesLabel() {
        // No-limit shows half the big stake and the big stake, limit shows the big stake and twice
        // it: a big stake of 2 gives 1/2 for no-limit and 2/4 for limit, as formatCash writes
        // those amounts.
        return noLimit ? Action.formatCash(bigStake / 2) + "/" + Action.formatCash(bigStake)
                : Action.formatCash(bigStake) + "/" + Action.formatCash(2 * bigStake);
    }

    /** The hero's winnings in money. */
    public double getProfit() {
        double sum = 0;
        for (Hand2 h : hands) {
            // Each hand's winnings at the hero's seat, scaled by that hand's chip factor.
            sum += h.getWinnings(h.getSeat(heroName)) * h.getChipFactor();
        }
        return sum;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteDisplay() {
        return siteName == null ? "" : siteName;
    }

    public String getGameName() {
        return (isNoLimit() ? "No Limit " : "Limit ") + "Texas Hold'em";
    }

    public String getGameLimit() {
        return getStakesLabel();
    }

    public boolean isNoLimit() {
        return noLimit;
    }

    public String getHeroName() {
        return heroName;
    }

    public long getStartTime() {
        // An empty session reports 0 rather than the extreme starting values, so its duration is 0
        // too.
        return hands.isEmpty() ? 0 : startTime;
    }

    public long getEndTime() {
        return hands.isEmpty() ? 0 : endTime;
    }

    /** The length of the session in milliseconds. */
    public long getDuration() {
        return getEndTime() - getStartTime();
    }

    public int getHandCount() {
        return handCount;
    }

    public void setPlayerName(String name) {
        playerName = name;
    }

    public void setSessionName(String name) {
        sessionName = name;
    }

    /** The terms of the session: the tournament's buy-in, none for a ring game. */
    public Settings getSettings() {
        // Settings is an inner class, so it reads this session's buyInSpec when asked, not when
        // created.
        return new Settings();
    }

    /** The buy-in of a session. */
    public class Settings {
        public BuyIn getBuyIn() {
            return buyInSpec;
        }
    }

    @Override
    public int compareTo(Object o) {
        GameInfo2 other = (GameInfo2) o;
        int c;
        switch (sortKey) {
        case 1:
            c = getSiteDisplay().compareToIgnoreCase(other.getSiteDisplay());
            break;
        case 2:
            c = getName().compareToIgnoreCase(other.getName());
            break;
        case 3:
            c = Double.compare(getBigStake(), other.getBigStake());
            break;
        case 4:
            c = Integer.compare(getHandCount(), other.getHandCount());
            break;
        // Key 0 and any unknown key sort by start time.
        default:
            c = Long.compare(getStartTime(), other.getStartTime());
        }
        return sortDescending ? -c : c;
    }
}
