/*
 * Sorts the two hole cards into a raise, call or fold tier by rank, pair and suit. It then changes
 * the tier by the amount to call: a large raise lowers it, and a free check stops a fold.
 */
package com.velravik.desktop.handgroup;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;

/**
 * A preflop chart for any table size. It gives 0 to fold, 1 to call (or check) and 2 to raise:
 * strong pairs and big aces raise, other pairs, aces, two high cards and suited connectors call.
 * Short-handed tables also call with any ten or better, and a raise of more than four big blinds
 * is called only with a raising hand.
 */
public class PreflopChart {

    /**
     * Rank indexes as Card gives them, with the deuce at 0 and the ace at 12.
     */
    private static final int NINE = 7;
    private static final int TEN = 8;
    private static final int JACK = 9;
    private static final int QUEEN = 10;
    private static final int KING = 11;
    private static final int ACE = 12;

    public static int getPreflopAction(Card c1, Card c2, int seat, GameInfo gameInfo) {
        int hi = Math.max(c1.getRank(), c2.getRank());
        int lo = Math.min(c1.getRank(), c2.getRank());
        boolean pair = hi == lo;
        boolean suited = c1.getSuit() == c2.getSuit();

        int code = 0;
        // Raise tier: pairs of nines and up, AJ suited or better, AQ offsuit or better, and KQ
        // suited.
        if ((pair && hi >= NINE) || (hi == ACE && lo >= (suited ? JACK : QUEEN))
                || (suited && hi == KING && lo == QUEEN)) {
            code = 2;
        } else if (pair || hi == ACE || lo >= TEN || (suited && hi - lo == 1 && lo >= 3)
                || (suited && hi == KING)) {
            code = 1;
        } else if (gameInfo.getNumActivePlayers() <= 3 && hi >= TEN) {
            code = 1;
        }

        double toCall = gameInfo.getAmountToCall(seat);
        // Example: with a big blind of 2, a call of 10 is more than 8, so a raise becomes a call
        // and a call becomes a fold.
        if (toCall > 4 * gameInfo.getBigBlindSize()) {
            code = (code == 2) ? 1 : 0;
        }
        // With nothing to call, folding is never returned; a fold becomes a check.
        if (code == 0 && toCall == 0) {
            code = 1;
        }
        return code;
    }
}
