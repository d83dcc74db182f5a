/*
 * Lets the table's dealing thread block in getAction until the interface hands in an answer
 * through respond or cancel. Answers travel through a blocking queue, so the click and the turn
 * can happen on different threads and in either order. The queue is emptied at each game start, so
 * an answer left over from the last hand never answers a new turn. Hole cards, seat and game info
 * are kept so the interface can read them.
 */
package com.velravik.desktop.ai.players;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The seat of the person at the computer: when its turn comes the table waits until the user's
 * action is handed in through {@link #respond(Action)}; {@link #cancel()} ends the wait with a
 * check or fold.
 */
public class HumanPlayer implements Player {

    /**
     * A private sentinel that getAction recognises by identity alone, so no real action handed in
     * can be mistaken for it.
     */
    private static final Action CANCELLED = Action.sitout();

    /**
     * Unbounded, so offer always succeeds and respond never blocks the caller.
     */
    private final LinkedBlockingQueue<Action> answers = new LinkedBlockingQueue<Action>();
    private GameInfo gameInfo;
    /**
     * -1 until the first hand is dealt to this player.
     */
    private int seat = -1;
    private Card card1, card2;

    @Override
    public void init(Preferences prefs) {
    }

    @Override
    public void holeCards(Card c1, Card c2, int seat) {
        this.card1 = c1;
        this.card2 = c2;
        this.seat = seat;
    }

    public Card getCard1() {
        return card1;
    }

    public Card getCard2() {
        return card2;
    }

    public int getSeat() {
        return seat;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    /** Hands in the user's action for the turn being waited on. */
    public void respond(Action action) {
        answers.offer(action);
    }

    /** Ends a wait for the user with a check or fold. */
    public void cancel() {
        answers.offer(CANCELLED);
    }

    /** Waits for the user's action. */
    @Override
    public Action getAction() {
        try {
            Action a = answers.take();
            // The cancel sentinel becomes null, and so does an interrupt below; a real action is
            // returned as it was handed in.
            return (a == CANCELLED) ? null : a;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the dealing thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public void gameStartEvent(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
        // Drops an answer or cancel that came in after the last turn ended.
        answers.clear();
    }

    @Override
    public void dealHoleCardsEvent() {
    }

    @Override
    public void actionEvent(int seat, Action action) {
    }

    @Override
    public void stageEvent(int stage) {
    }

    @Override
    public void showdownEvent(int seat, Card c1, Card c2) {
    }

    @Override
    public void winEvent(int seat, double amount, String handName) {
    }

    @Override
    public void gameStateChanged() {
    }

    @Override
    public void gameOverEvent() {
    }
}
