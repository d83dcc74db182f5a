/*
 * Extends a table session with the state a tournament dealer keeps for each table. A category
 * decides how its players are run, and a playing flag is set by start and stop. A running flag is
 * true only while playHand is inside the parent's hand. It also holds the controller the table is
 * attached to, either shown or only followed, and the seat it is shown from.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.game.TableSession;

/**
 * A table of a tournament run by the {@link DealerManager}. Its category says how its players are
 * played for a single user: 0 the featured table (the user's, shown), 1 reserved (played by full
 * opponents), 2 heavy, 3 medium, 4 light (cheaper players). A playing table is one whose players
 * are modelled (started); the featured table is attached to the controller that shows it.
 */
public class ModelledSeat extends TableSession {

    public static final int FEATURED = 0;
    public static final int RESERVED = 1;
    public static final int HEAVY = 2;
    public static final int MEDIUM = 3;
    public static final int LIGHT = 4;

    /**
     * New tables are light until a category is set.
     */
    private int category = LIGHT;
    private boolean playing;
    /**
     * Volatile, so a write made by the thread playing the hand is visible to other threads without
     * locking.
     */
    private volatile boolean running;
    private AppController controller;
    private boolean remote;
    /**
     * -1 until a seat is set.
     */
    private int focusSeat = -1;

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Plays one hand, as running while it lasts. */
    @Override
    public boolean playHand() {
        // Set before the hand and cleared in finally, so the flag drops even when the parent's
        // playHand throws.
        running = true;
        try {
            return super.playHand();
        } finally {
            running = false;
        }
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public boolean isFeatured() {
        return category == FEATURED;
    }

    public boolean isReserved() {
        return category == RESERVED;
    }

    public boolean isHeavy() {
        return category == HEAVY;
    }

    public boolean isMedium() {
        return category == MEDIUM;
    }

    public boolean isLight() {
        return category == LIGHT;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    /** Shows this table through the controller. */
    public void attach(AppController c) {
        controller = c;
        // Attaching to show clears a remote flag left by an earlier attachRemote on this table.
        remote = false;
        c.showTable(this);
    }

    /** Lets the controller follow this table without showing it. */
    public void attachRemote(AppController c) {
        controller = c;
        remote = true;
    }

    public AppController getController() {
        return controller;
    }

    public boolean isRemote() {
        return remote;
    }

    /** The seat the table is shown from. */
    public void setFocusSeat(int seat) {
        focusSeat = seat;
    }

    public int getFocusSeat() {
        return focusSeat;
    }

    /** Restores the button and blinds of a snapshot; a hand that was running is dealt again. */
    public void setSeatInfo(int dealer, int smallBlind, int bigBlind, boolean handActive) {
        // The blind seats are written after the button, so the snapshot's seats are the values the
        // hand state keeps; a running hand passes false as setButton's second argument.
        setButton(dealer, !handActive);
        handState().setSmallBlindSeat(smallBlind);
        handState().setBigBlindSeat(bigBlind);
    }
}
