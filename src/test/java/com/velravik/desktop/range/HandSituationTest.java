/*
 * Parses HandSituation's slash-separated text into hole cards and board, and checks that printing
 * and reparsing gives the same text; opponent cards that can't be read give a strength of -1.0.
 */
package com.velravik.desktop.range;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HandSituationTest {

    @Test
    void handTextIsParsedAndPrintedBack() {
        HandSituation s = new HandSituation("bR:10/Ah Kd/Qd Js 7s/9c 9h");

        assertEquals("Ah Kd", s.getHoleCards().toString());
        assertEquals("Qd Js 7s", s.getBoard().toString());
        assertEquals(s.toString(), new HandSituation(s.toString()).toString());
    }

    @Test
    void unreadableOpponentCardsLeaveNoStrength() {
        assertEquals(-1.0, new HandSituation("b:4/Ah Kd/Qd Js 7s/?? ??").getStrength());
    }
}
