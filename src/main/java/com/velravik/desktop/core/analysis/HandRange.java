/*
 * Stores one weight per two-card hole hand in a flat array using the triangular numbering, with
 * access by hand number or by the two cards.
 */
package com.velravik.desktop.core.analysis;

import com.biotools.meerkat.Card;

/**
 * A weight for each of the 1326 two-card hole hands, such as how likely an opponent holds it. A new
 * range holds every hand with weight 1. Hands are numbered as in NChoose2IntTable: the pair of card
 * indexes (i, j) with i > j is number i * (i - 1) / 2 + j.
 */
public class HandRange {

    private final double[] weights = new double[52 * 51 / 2];

    public HandRange() {
        java.util.Arrays.fill(weights, 1.0);
    }

    private static int index(int card1, int card2) {
        // The order of the cards does not matter; for example cards 5 and 3 give 5 * 4 / 2 + 3 =
        // 13, and the last pair, 51 and 50, gives 1325. The two cards must differ.
        return card1 > card2 ? card1 * (card1 - 1) / 2 + card2 : card2 * (card2 - 1) / 2 + card1;
    }

    /** The number of hands, 1326. */
    public int size() {
        return weights.length;
    }

    public double get(int hand) {
        return weights[hand];
    }

    public void set(int hand, double weight) {
        weights[hand] = weight;
    }

    public double getWeight(int card1, int card2) {
        return weights[index(card1, card2)];
    }

    public void setWeight(Card c1, Card c2, double weight) {
        weights[index(c1.getIndex(), c2.getIndex())] = weight;
    }

    public double getTotalWeight() {
        // A new range totals 1326.
        double total = 0;
        for (double w : weights) {
            total += w;
        }
        return total;
    }
}
