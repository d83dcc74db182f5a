/*
 * Checks equity against a single opponent three ways: pocket aces preflop must come within 0.02 of
 * 0.852; on a full board, an opponent range must change the result; and a river nut hand must
 * score exactly 1.0 in HandEquityCalculator.
 */
package com.velravik.desktop.equity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.velravik.desktop.core.analysis.HandRange;
import com.velravik.desktop.holdem.betting.HandEquityCalculator;

import org.junit.jupiter.api.Test;

class EquityCalculatorTest {

    @Test
    void acesPreflopWinAboutEightyFivePercentAgainstOneRandomHand() {
        double e = new EquityCalculator().estimateWithRange(1, new HandRange(),
            new Card("As"), new Card("Ad"), new Hand());
        assertEquals(0.852, e, 0.02);
    }

    @Test
    void theOpponentRangeWeighsTheDeals() {
        Hand board = new Hand("Qh 7d 2c 9s 4h");
        Card a1 = new Card("As");
        Card a2 = new Card("Ah");
        assertTrue(new EquityCalculator().estimateWithRange(1, new HandRange(), a1, a2, board) > 0.8);

        // An opponent known to hold a set of queens beats the aces every time.
        HandRange queens = new HandRange();
        // Zeroing every entry leaves Qs Qc as the only weighted hand, so the estimate has only
        // losing deals to count and must be exactly 0.
        for (int i = 0; i < queens.size(); i++) {
            queens.set(i, 0.0);
        }
        queens.setWeight(new Card("Qs"), new Card("Qc"), 1.0);
        assertEquals(0.0, new EquityCalculator().estimateWithRange(1, queens, a1, a2, board));
    }

    @Test
    void theNutFlushOnTheRiverHasFullEquity() {
        // The board holds four spades, so As Ks makes the ace-high flush. It is unpaired and no
        // straight flush fits, so no two other cards beat or tie it.
        assertEquals(1.0, HandEquityCalculator.equity(new Card("As"), new Card("Ks"), new Hand("Qd Js 7s 5s 2s")));
    }
}
