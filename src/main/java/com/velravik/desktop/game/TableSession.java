package com.velravik.desktop.game;

/**
 * The table that the desktop program plays at: a {@link Seat} whose game settings, the stakes, the
 * limit and whether tournament chips are in play, are those of its {@link HandState}.
 */
public class TableSession extends Seat {

    public HandState getGameSettings() {
        return handState();
    }
}
