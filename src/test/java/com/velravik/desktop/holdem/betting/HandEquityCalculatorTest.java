/*
 * Scores several pocket hands with getHandStrength against one five-card board that holds four
 * spades. The scores must fall in the order of the hands they make, and the ace-high flush must
 * score exactly 1.0.
 */
package com.velravik.desktop.holdem.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.biotools.meerkat.Hand;

import org.junit.jupiter.api.Test;

class HandEquityCalculatorTest {

    private static double strength(String pocket, String board) {
        // A new calculator for each call, so no state carries over from one score to the next.
        HandEquityCalculator calc = new HandEquityCalculator();
        return calc.getHandStrength(new Hand(pocket), new Hand(board));
    }

    @Test
    void strongerHandOutranksWeakerOne() {
        String board = "Qd Js 7s 5s 2s";
        double nutFlush = strength("As Ks", board);
        double set = strength("Qh Qc", board);
        double pair = strength("Jh Tc", board);
        double nothing = strength("4d 3c", board);

        // No two cards beat the ace-high flush; the set loses only to flushes.
        assertEquals(1.0, nutFlush);
        assertTrue(nutFlush > set && set > pair && pair > nothing);
    }
}
