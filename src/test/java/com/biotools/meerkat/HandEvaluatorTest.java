/*
 * Checks that rankHand gives larger numbers to stronger seven-card hands: category order, the
 * ace-low straight, kickers and exact ties. rank parses the hole string and passes its cards 1 and
 * 2 with the board hand.
 */
package com.biotools.meerkat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HandEvaluatorTest {

    private static int rank(String hole, String board) {
        Hand h = new Hand(hole);
        return HandEvaluator.rankHand(h.getCard(1), h.getCard(2), new Hand(board));
    }

    @Test
    void categoriesRankInPokerOrder() {
        String board = "9h 8h 7h 7d 2c";
        int[] ranks = {
            rank("Th 6h", board), // straight flush
            rank("7s 7c", board), // four of a kind
            rank("9d 9s", board), // full house
            rank("Ah 3h", board), // flush
            rank("Td 6c", board), // straight
            rank("7s Kc", board), // three of a kind
            rank("9s Kd", board), // two pair
            rank("Ks Qd", board), // one pair
        };
        for (int i = 1; i < ranks.length; i++) {
            // Each hand must rank strictly above the next one, and the message names the index of
            // the lower hand.
            assertTrue(ranks[i - 1] > ranks[i], "category " + i);
        }
        assertTrue(rank("Ks Qd", "9h 8h 4d 3c 2s") > rank("Js Td", "9h 8h 4d 3c 2s")); // high card
    }

    @Test
    void wheelIsTheLowestStraight() {
        String board = "5c 4d 3h Kc Ks";
        int wheel = rank("As 2d", board);
        assertTrue(wheel > rank("Kd Qh", board)); // beats trips
        // The hole 6 and 2 make 2 to 6, a six-high straight, above the five-high wheel.
        assertTrue(wheel < rank("6s 2d", board)); // loses to six-high
    }

    @Test
    void kickersDecideAndTiesAreEqual() {
        String board = "Ah 9d 7c 4s 2h";
        // Both hands make a pair of aces, and the king kicker beats the queen.
        assertTrue(rank("Ac Kd", board) > rank("As Qd", board));
        // Both play the board's best five: an ace-high straight on the board ties.
        assertEquals(rank("2c 3d", "Ah Kd Qc Js Th"), rank("4c 5d", "Ah Kd Qc Js Th"));
    }
}
