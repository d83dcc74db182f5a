/*
 * Declares the queries a player or observer can make about the hand in progress: player and seat
 * counts, the order of seats around the table, per-seat state and amounts owed, blind, ante and
 * bet sizes, pot totals and the current stage. Every method is a getter or a seat lookup, so
 * nothing about the game changes through this view.
 */
package com.biotools.meerkat;

/**
 * A read-only view of a table's current game for players and observers. Seats are numbered from
 * 0; stage 0 is preflop, 1 the flop, 2 the turn and 3 the river.
 */
public interface GameInfo {

    int getNumSeats();

    int getNumPlayers();

    int getNumActivePlayers();

    int getNumToAct();

    int getNumRaises();

    int getNumWinners();

    int getButtonSeat();

    int getSmallBlindSeat();

    int getCurrentPlayerSeat();

    int nextPlayer(int seat);

    int previousPlayer(int seat);

    int nextActivePlayer(int seat);

    PlayerInfo getPlayer(int seat);

    String getPlayerName(int seat);

    int getStage();

    /** A copy of the board that the caller may change. */
    Hand getBoard();

    double getAmountToCall(int seat);

    /** The amount to call in bets of the current size. */
    double getBetsToCall(int seat);

    double getEligiblePot(int seat);

    double getAnte();

    double getSmallBlindSize();

    double getBigBlindSize();

    /** The size of a bet in the current round of a limit game. */
    double getCurrentBetSize();

    double getMainPotSize();

    double getTotalPotSize();

    double getMinRaise();

    double getStakes();

    boolean canRaise(int seat);

    boolean inGame(int seat);

    boolean isActive(int seat);

    boolean isNoLimit();

    boolean isPreFlop();

    boolean isPostFlop();

    boolean isTurn();

    boolean isRiver();

    boolean isReverseBlinds();

    boolean isZipMode();
}
