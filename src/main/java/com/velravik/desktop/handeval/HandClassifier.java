/*
 * Counts the cards of each rank and each suit, then looks for three of a kind or better, a flush
 * and a straight in that order, returning 3 at the first one found; otherwise the result is the
 * number of pairs, at most 2.
 */
package com.velravik.desktop.handeval;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;

/**
 * Sorts five to seven cards into a rough category of strength: 0 no pair, 1 one pair, 2 two pair,
 * 3 three of a kind, a straight, a flush or better.
 */
public class HandClassifier {

    public static int classify(Hand cards) {
        int[] ranks = new int[13];
        int[] suits = new int[4];
        for (int i = 1; i <= cards.size(); i++) {
            Card c = cards.getCard(i);
            // Ranks index 0 to 12, with the ace at 12, and suits index 0 to 3.
            ranks[c.getRank()]++;
            suits[c.getSuit()]++;
        }
        int pairs = 0;
        for (int r = 0; r < 13; r++) {
            if (ranks[r] >= 3) {
                return 3;
            }
            if (ranks[r] == 2) {
                pairs++;
            }
        }
        for (int s = 0; s < 4; s++) {
            if (suits[s] >= 5) {
                return 3;
            }
        }
        // Five ranks in a row; the ace also plays low, below the deuce.
        int run = ranks[12] > 0 ? 1 : 0;
        for (int r = 0; r < 13; r++) {
            // Example for A 2 3 4 5: the ace starts run at 1, then ranks 0 to 3 raise it to 2, 3,
            // 4 and 5, and the method returns 3.
            run = ranks[r] > 0 ? run + 1 : 0;
            if (run >= 5) {
                return 3;
            }
        }
        // Seven cards can hold three pairs; the cap counts that as two pair.
        return Math.min(pairs, 2);
    }
}
