/*
 * Callbacks, one per kind of game event. Seats and stages use the numbering of GameInfo, and
 * Player extends this interface.
 */
package com.biotools.meerkat;

/**
 * Receives the events of a table's games: the start of a game, hole cards being dealt, each
 * action, each new stage, showdowns, wins and the end of the game.
 */
public interface GameObserver {

    void gameStartEvent(GameInfo gameInfo);

    void dealHoleCardsEvent();

    void actionEvent(int seat, Action action);

    /** Stage 0 is preflop, 1 the flop, 2 the turn and 3 the river. */
    void stageEvent(int stage);

    void showdownEvent(int seat, Card c1, Card c2);

    void winEvent(int seat, double amount, String handName);

    void gameStateChanged();

    void gameOverEvent();
}
