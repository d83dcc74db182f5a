package com.velravik.desktop.stats;

import java.util.ArrayList;

/**
 * An ordered collection of hands: what a parser read from a file, what a hand history window
 * shows, or the hands two players played together.
 */
public class HandList2 extends ArrayList<Hand2> implements PlayerInfo2 {

    public void addHand(Hand2 hand) {
        add(hand);
    }

    @Override
    public Hand2 getHand(int index) {
        return get(index);
    }

    /** The stored copy of the same hand of the same site, or null. */
    public Hand2 find(Hand2 hand) {
        for (int i = 0; i < size(); i++) {
            if (get(i).isSameHand(hand)) {
                return get(i);
            }
        }
        return null;
    }
}
