/*
 * Adds to the event callbacks the three calls that only a seated decision maker gets: settings,
 * hole cards with the seat, and the request for an action.
 */
package com.biotools.meerkat;

import com.biotools.meerkat.util.Preferences;

/**
 * A seat's decision maker: a bot or a person's client. Besides the game events it is told its
 * settings and hole cards, and is asked for an action when its turn comes.
 */
public interface Player extends GameObserver {

    void init(Preferences prefs);

    void holeCards(Card c1, Card c2, int seat);

    Action getAction();
}
