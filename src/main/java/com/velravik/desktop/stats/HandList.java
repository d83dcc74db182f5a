/*
 * Keeps a list of hands that serves either as a plain store or as a filtered view fed from a
 * source list. update walks the source and keeps the hands that pass the player, table size,
 * position, hole-card and played-hand tests. It then records the count, trims the list to the last
 * handLimit hands and tells the listeners to refresh. Apart from setPlayer, the filter setters
 * only store values, so update must be called afterwards. addHand reports each new hand when
 * autoUpdateStats is set, and the session helpers group the hands held by their GameInfo2.
 */
package com.velravik.desktop.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A hand list that views tell about changes. As the hand database it holds every imported hand;
 * built on another list it holds the hands of one player that pass the filters (players at the
 * table, position, hole cards, played hands only, and the last so many hands), refilled from its
 * source by update().
 */
public class HandList extends HandList2 {

    /** When set, each added hand is shown to the listeners at once. */
    public boolean autoUpdateStats = true;

    /**
     * The list that update filters from; it is null for a plain list, whose update only counts its
     * own hands.
     */
    private List<Hand2> source;
    private final List<HandHistoryListener> listeners = new ArrayList<HandHistoryListener>();
    private Player2 player;
    private int handLimit = -1;
    /**
     * By default, hands with 2 to 10 players dealt in pass.
     */
    private int minPlayers = 2;
    private int maxPlayers = 10;
    private int position = 0;
    private HoleCardFilter cardFilter;
    private boolean playedHandsOnly;
    /** The player's hands before the hand limit is applied. */
    private int handCount;

    /** An empty list, such as the hand database. */
    public HandList() {
    }

    /** A filtered view of the source's hands. */
    public HandList(HandList source) {
        this.source = source;
        // Fills the view at once; with no player set, every source hand passes.
        update();
    }

    public void setPlayer(Player2 player) {
        this.player = player;
        // Filters again immediately, unlike the other filter setters.
        update();
    }

    public Player2 getPlayer() {
        return player;
    }

    public void addListener(HandHistoryListener listener) {
        // Duplicates are ignored, so a listener is told only once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(HandHistoryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addHand(Hand2 hand) {
        add(hand);
        if (autoUpdateStats) {
            // Iterates over a copy so that a listener may add or remove listeners while it is
            // being told.
            for (HandHistoryListener l : new ArrayList<HandHistoryListener>(listeners)) {
                l.display(hand);
            }
        }
    }

    /** Tells the listeners to read the list again. */
    public void notifyChanged() {
        for (HandHistoryListener l : new ArrayList<HandHistoryListener>(listeners)) {
            l.refresh();
        }
    }

    /** Puts the hands back in time order after many were added. */
    public void recalculate() {
        // Uses Hand2's compareTo, so the order follows the current stats mode.
        Collections.sort(this);
    }

    /** The hands that update() filters from. */
    public void setHands(List hands) {
        // Does not filter again; update has to be called afterwards.
        source = hands;
    }

    /** The number of the player's hands that pass the filters, before the hand limit. */
    public int getHandCount() {
        return handCount;
    }

    /** Keeps only the last so many hands; -1 keeps all. */
    public void setHandLimit(int limit) {
        handLimit = limit;
    }

    public void setPlayerCountRange(int min, int max) {
        minPlayers = min;
        maxPlayers = max;
    }

    /** 0 for all positions, 1 the button, 2 the small blind, 3 the big blind, then on round. */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setCardFilter(HoleCardFilter filter) {
        cardFilter = filter;
    }

    public void setPlayedHandsOnly(boolean played) {
        playedHandsOnly = played;
    }

    /**
     * With filtered off, the hands are put in the order that the current stats mode of Hand2
     * gives, so that the hands of each session follow each other.
     */
    public void setFiltered(boolean filtered) {
        if (!filtered) {
            // Turning filtering on leaves the order unchanged.
            Collections.sort(this);
        }
    }

    /** Refills the list from its source through the filters and tells the listeners. */
    public void update() {
        if (source != null) {
            List<Hand2> kept = new ArrayList<Hand2>();
            for (int i = 0; i < source.size(); i++) {
                Hand2 h = source.get(i);
                if (passes(h)) {
                    kept.add(h);
                }
            }
            // Counted before the limit is applied, so getHandCount can exceed size().
            handCount = kept.size();
            if (handLimit >= 0 && kept.size() > handLimit) {
                // Keeps the tail of the kept hands: with 50 kept and a limit of 20, indexes 30 to
                // 49 remain, and a limit of 0 empties the list.
                kept = kept.subList(kept.size() - handLimit, kept.size());
            }
            clear();
            addAll(kept);
        } else {
            handCount = size();
        }
        notifyChanged();
    }

    private boolean passes(Hand2 h) {
        if (player == null) {
            return true;
        }
        int seat = h.getSeat(player.getName());
        // A player who is not in the hand gets seat -1, which isPlaying rejects.
        if (!h.isPlaying(seat)) {
            return false;
        }
        if (h.getNumPlayers() < minPlayers || h.getNumPlayers() > maxPlayers) {
            return false;
        }
        if (position > 0 && positionOf(h, seat) != position) {
            return false;
        }
        if (cardFilter != null && !cardFilter.matches(player.getName(), h)) {
            return false;
        }
        // A hand counts as played when the seat called, bet or raised at least once; checks and
        // folds alone do not count.
        if (playedHandsOnly && h.countActions(seat, 'c', -1) + h.countActions(seat, 'b', -1)
                + h.countActions(seat, 'r', -1) == 0) {
            return false;
        }
        return true;
    }

    /** 1 for the button, 2 the small blind, 3 the big blind, 4 the next seat and so on. */
    private static int positionOf(Hand2 h, int seat) {
        if (seat == h.getButtonSeat()) {
            return 1;
        }
        int n = 1;
        int s = h.getButtonSeat();
        // Walks forward from the button over ten seat numbers, counting the seats dealt in. For
        // example, with the button on 7 and seats 8, 0 and 3 playing, seat 8 is position 2, seat 0
        // is position 3 and seat 3 is position 4.
        for (int k = 0; k < 10; k++) {
            s = (s + 1) % 10;
            if (h.isPlaying(s)) {
                n++;
                if (s == seat) {
                    return n;
                }
            }
        }
        // A seat not found among the playing seats gives 0, which matches no position filter.
        return 0;
    }

    /** The sessions of the hands, each once, in the order first met. */
    public List getGameRecords() {
        ArrayList records = new ArrayList();
        for (int i = 0; i < size(); i++) {
            // getSession may look up and attach a session for a hand that has none.
            GameInfo2 g = get(i).getSession();
            // contains judges duplicates by GameInfo2's equals, and the list keeps the order of
            // first appearance.
            if (!records.contains(g)) {
                records.add(g);
            }
        }
        return records;
    }

    public boolean isSingleSession() {
        return getGameRecords().size() == 1;
    }

    public int getRingCount() {
        int n = 0;
        for (Object g : getGameRecords()) {
            if (!((GameInfo2) g).isTournament()) {
                n++;
            }
        }
        return n;
    }

    public int getTournamentCount() {
        // Every session that is not a ring game counts as a tournament.
        return getGameRecords().size() - getRingCount();
    }
}
