/*
 * Checks that taking two cards out and putting them back in reverse order restores the deck. This
 * lets nested loops over the cards above the top index see each pair exactly once.
 */
package com.biotools.meerkat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DeckTest {

    @Test
    void nestedExtractAndReplaceVisitEachPairOnce() {
        Deck deck = new Deck();
        deck.extractHand(new Hand("Qd Js 7s"));
        int top = deck.getTopCardIndex();
        Set<String> pairs = new HashSet<>();
        int visits = 0;
        // The loop of PreflopTable.histogram: take a pair out, look at the rest, put it back.
        for (int i = top; i < 52; i++) {
            Card c1 = deck.getCard(i);
            deck.extractCard(c1);
            for (int j = i + 1; j < 52; j++) {
                Card c2 = deck.getCard(j);
                deck.extractCard(c2);
                // Each extraction moves the top index up by one, so with c1 and c2 out it is top +
                // 2.
                assertEquals(top + 2, deck.getTopCardIndex());
                pairs.add(Math.max(c1.getIndex(), c2.getIndex()) + "," + Math.min(c1.getIndex(), c2.getIndex()));
                visits++;
                deck.replaceCard(c2);
            }
            deck.replaceCard(c1);
        }
        // Three cards are dealt, leaving 49, so 49 * 48 / 2 = 1176 pairs.
        assertEquals(49 * 48 / 2, visits);
        assertEquals(visits, pairs.size());
        assertEquals(top, deck.getTopCardIndex());
    }
}
