/*
 * Replays recorded hands through the inherited table engine by overriding the points where it
 * deals cards and asks for actions. loadHands copies the hand list, and play walks that copy,
 * giving the table each recorded hand's stakes, limit, seats, stacks and button before calling
 * dealNextHand. The overrides read the field replaying, which play sets for each hand and clears
 * after the last one; while it is null, every override defers to the superclass. loadHands must
 * run before play, or play finds nothing to replay.
 */
package com.velravik.desktop.game;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.GameObserver;
import com.biotools.meerkat.Hand;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.stats.HandList2;

import java.util.ArrayList;
import java.util.List;

/**
 * The table that the desktop program plays at: a {@link Seat} whose game settings, the stakes, the
 * limit and whether tournament chips are in play, are those of its {@link HandState}. Given a list
 * of recorded hands it replays them through the same engine: each hand's seats, stacks, button,
 * cards and, unless the table is interactive, each player's recorded actions.
 */
public class TableSession extends Seat {

    private HandList2 hands;
    private final List<Hand2> loaded = new ArrayList<Hand2>();
    /**
     * Set only inside play; its being null is the switch that sends every override back to the
     * superclass.
     */
    private Hand2 replaying;
    /** The recorded actions of the hand already played. */
    private boolean[] played;
    private boolean interactive = true;
    private final Options options = new Options();

    /** How the table reports: a silent table logs no dealer messages. */
    public static class Options {
        private boolean silent;

        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        public boolean isSilent() {
            return silent;
        }
    }

    public TableSession() {
    }

    /** A table that replays the hands, with an observer that hears every event, or null. */
    public TableSession(HandList2 hands, GameObserver observer) {
        this.hands = hands;
        if (observer != null) {
            addGameObserver(observer);
        }
    }

    public HandState getGameSettings() {
        return handState();
    }

    public void initialize() {
        setUp();
    }

    /** A table that is not interactive plays the recorded actions instead of asking its players. */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public Options getOptions() {
        return options;
    }

    public void loadHands() {
        // Clearing first means a second call does not add the hands twice; with no hand list,
        // nothing is loaded.
        loaded.clear();
        if (hands != null) {
            loaded.addAll(hands);
        }
    }

    /** Replays the loaded hands one after the other. */
    public void play() {
        for (Hand2 h : loaded) {
            replaying = h;
            // One flag per recorded action, indexed like getActions(), so each action is given out
            // once even when a seat acts several times in a hand.
            played = new boolean[h.getActions().size()];
            resetHand();
            table.setStakes(h.getSmallBlind(), h.getBigBlind(), 2 * h.getBigBlind());
            table.setNoLimit(h.isNoLimit());
            for (int seat = 0; seat < HandState.MAX_SEATS; seat++) {
                if (h.hasPlayer(seat)) {
                    seatPlayer(seat, h.getPlayerName(seat), null);
                    getPlayerState(seat).setStack(h.getStartStack(seat));
                    // A player who is in the record but was not playing that hand sits out, so the
                    // seat and stack match the record without the player being dealt in.
                    getPlayerState(seat).setSittingOut(!h.isPlaying(seat));
                }
            }
            requirePlayers = true;
            setButton(h.getButtonSeat(), false);
            dealNextHand();
        }
        // Outside play, the table deals and asks its players normally again.
        replaying = null;
    }

    @Override
    public void showMessage(String message, int level) {
        // A silent table drops the message here, so the superclass never receives it.
        if (!options.isSilent()) {
            super.showMessage(message, level);
        }
    }

    /** Deals the recorded hole cards; cards that were never shown come from the rest of the deck. */
    @Override
    public void sendHoleCards() {
        if (replaying == null) {
            super.sendHoleCards();
            return;
        }
        // The board and every recorded hole card are taken out of a fresh deck first, so cards
        // dealt to fill unknown hands can never repeat a recorded card.
        Deck deck = new Deck();
        deck.extractHand(replaying.getBoard());
        for (int seat = 0; seat < HandState.MAX_SEATS; seat++) {
            if (replaying.hasHoleCards(seat)) {
                deck.extractHand(replaying.getHoleCards(seat));
            }
        }
        for (int seat = 0; seat < HandState.MAX_SEATS; seat++) {
            if (table.inGame(seat)) {
                // Only seats in the game get cards. A seat with no recorded cards starts empty and
                // gets two from the deck, and a seat with one recorded card gets one more.
                holeCards[seat] = replaying.hasHoleCards(seat) ? new Hand(replaying.getHoleCards(seat)) : new Hand();
                while (holeCards[seat].size() < 2) {
                    holeCards[seat].addCard(deck.dealCard());
                }
            }
        }
    }

    /** Deals the recorded board of the round and tells the observers the new stage. */
    @Override
    protected void dealBoard(int round) {
        if (replaying == null) {
            super.dealBoard(round);
            return;
        }
        Hand board = replaying.getBoard();
        // Board cards are numbered from 1: round 1 deals cards 1 to 3, round 2 card 4 and round 3
        // card 5. Any other round deals nothing, but the observers are still told.
        if (round == 1) {
            table.dealFlop(boardCard(board, 1), boardCard(board, 2), boardCard(board, 3));
        } else if (round == 2) {
            table.dealTurn(boardCard(board, 4));
        } else if (round == 3) {
            table.dealRiver(boardCard(board, 5));
        }
        for (GameObserver o : getObservers()) {
            o.stageEvent(round);
        }
    }

    private static Card boardCard(Hand board, int index) {
        // A recorded board can be shorter than the round needs. For example, a 3-card board asked
        // for card 4 on the turn gives a default Card instead of failing.
        return index <= board.size() ? board.getCard(index) : new Card();
    }

    /** The current player's next recorded action after the blinds, or null when there is none. */
    @Override
    protected Action getCurrentAction() {
        // An interactive table asks its players even while replaying, so the recorded actions are
        // ignored.
        if (replaying == null || interactive) {
            return super.getCurrentAction();
        }
        List<HandState.LoggedAction> actions = replaying.getActions();
        int seat = table.getCurrentPlayerSeat();
        for (int i = 0; i < actions.size(); i++) {
            HandState.LoggedAction a = actions.get(i);
            // Takes the seat's first unused action in record order. Blinds are skipped, and so are
            // actions of type 10.
            if (!played[i] && a.seat() == seat && !a.action().isBlind() && a.action().getType() != 10) {
                played[i] = true;
                return a.action();
            }
        }
        // Null when the current seat has no recorded action left.
        return null;
    }
}
