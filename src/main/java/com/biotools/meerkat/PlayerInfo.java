/*
 * Read-only per-seat state, the type that GameInfo.getPlayer returns. Every member is a getter, so
 * nothing changes through it.
 */
package com.biotools.meerkat;

/**
 * What a table shows of one seated player.
 */
public interface PlayerInfo {

    String getName();

    int getSeat();

    /** The chips behind, not yet in the pot. */
    double getBankRoll();

    double getAmountInPot();

    double getAmountInPotThisRound();

    double getAmountToCall();

    /** The cards shown at showdown, or null. */
    Hand getRevealedHand();

    boolean inGame();

    boolean isAllIn();

    boolean isCommitted();

    boolean isSittingOut();
}
