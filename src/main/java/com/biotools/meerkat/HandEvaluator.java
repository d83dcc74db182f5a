/*
 * Encodes each hand as one int, so comparing ints compares poker hands. rank builds rank bitmasks
 * per suit and overall plus a count per rank, picks the best category, and pack appends the ranks
 * that decide ties. The public entry points build index arrays from a board and two hole cards.
 * getRanks precomputes the rank of every possible hole pair on a board, and handRank and isTheNuts
 * use that table against a deck with the known cards removed.
 */
package com.biotools.meerkat;

import com.biotools.meerkat.util.NChoose2IntTable;
import com.velravik.desktop.handeval.HandHistograms;

import java.util.Arrays;

/**
 * Ranks the best five-card poker hand that a set of cards holds. A higher rank is a stronger hand
 * and equal ranks tie. Also gives a hand's strength: the share of opponent hole-card pairs it
 * beats, with ties counted as half.
 */
public class HandEvaluator {

    private static final int HIGH_CARD = 0;
    private static final int PAIR = 1;
    private static final int TWO_PAIR = 2;
    private static final int TRIPS = 3;
    private static final int STRAIGHT = 4;
    private static final int FLUSH = 5;
    private static final int FULL_HOUSE = 6;
    private static final int QUADS = 7;
    private static final int STRAIGHT_FLUSH = 8;

    public HandEvaluator() {
    }

    public static int rankHand(Card c1, Card c2, Hand board) {
        return rankHand(c1.getIndex(), c2.getIndex(), board);
    }

    public static int rankHand(int c1, int c2, Hand board) {
        int n = board.size();
        // Copies the board's indexes into an array with two free slots at the end, so the board
        // Hand is never changed.
        int[] cards = Arrays.copyOf(board.getCardArray(), n + 2);
        cards[n] = c1;
        cards[n + 1] = c2;
        return rank(cards, n + 2);
    }

    public static int rankHand7(Hand h) {
        return rank(h.getCardArray(), h.size());
    }

    /** For each pair of cards not on the board, the rank of that pair with the board. */
    public static NChoose2IntTable getRanks(Hand board) {
        NChoose2IntTable ranks = new NChoose2IntTable(52);
        int n = board.size();
        int[] cards = Arrays.copyOf(board.getCardArray(), n + 2);
        // Bit k is set when card k is on the board; a long holds all 52 bits.
        long used = 0;
        for (int k = 0; k < n; k++) {
            used |= 1L << cards[k];
        }
        // Visits each unordered pair i < j once, reusing the last two array slots. Pairs that
        // include a board card keep the default 0. The hole cards are not excluded, so the table
        // covers every pair off the board, 1176 pairs for a three-card flop.
        for (int i = 0; i < 52; i++) {
            if ((used >> i & 1) != 0) {
                continue;
            }
            cards[n] = i;
            for (int j = i + 1; j < 52; j++) {
                if ((used >> j & 1) == 0) {
                    cards[n + 1] = j;
                    ranks.set(i, j, rank(cards, n + 2));
                }
            }
        }
        return ranks;
    }

    /** The strength of the hole cards on the board against every pair of the other cards. */
    public static double handRank(Card c1, Card c2, Hand board) {
        // Board and hole cards are taken out, so only the other cards remain in the deck.
        Deck deck = new Deck();
        deck.extractHand(board);
        deck.extractCard(c1);
        deck.extractCard(c2);
        return handRank(c1, c2, getRanks(board), deck);
    }

    /**
     * The strength of the hole cards against every pair of cards still in the deck, with ranks
     * from getRanks: (wins + ties / 2) / pairs.
     */
    public static double handRank(Card c1, Card c2, NChoose2IntTable ranks, Deck deck) {
        return HandHistograms.winProbability(c1, c2, ranks, deck);
    }

    /**
     * True when no pair of cards outside the board and the hole cards makes a stronger hand.
     * ranks is the board's table from getRanks, or null to build it here.
     */
    public static boolean isTheNuts(Card c1, Card c2, Hand board, NChoose2IntTable ranks) {
        if (ranks == null) {
            ranks = getRanks(board);
        }
        Deck deck = new Deck();
        deck.extractHand(board);
        deck.extractCard(c1);
        deck.extractCard(c2);
        // The ranks table must be the one for this same board for r and the comparisons below to
        // agree.
        int r = ranks.get(c1.getIndex(), c2.getIndex());
        // Scans every pair of live cards and fails only on a strictly greater rank, so a hand that
        // can at best be tied still counts as the nuts.
        for (int i = deck.getTopCardIndex(); i < 52; i++) {
            for (int j = i + 1; j < 52; j++) {
                if (ranks.get(deck.getCard(i).getIndex(), deck.getCard(j).getIndex()) > r) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The rank of the first n card indexes: the category times 2^20, then the ranks (plus one) of
     * the five cards that count, most significant first, four bits each.
     */
    private static int rank(int[] cards, int n) {
        int[] suitMask = new int[4];
        int[] count = new int[13];
        int all = 0;
        for (int k = 0; k < n; k++) {
            // Card index k has rank k >> 2 and suit k & 3, matching Card's rank * 4 + suit.
            int r = cards[k] >> 2;
            suitMask[cards[k] & 3] |= 1 << r;
            count[r]++;
            all |= 1 << r;
        }
        int flush = 0;
        for (int s = 0; s < 4; s++) {
            // With fewer than ten cards only one suit can hold five, so keeping the last match is
            // enough.
            if (Integer.bitCount(suitMask[s]) >= 5) {
                flush = suitMask[s];
            }
        }
        // The straight flush is checked on the flush suit's own mask, so a straight and a flush
        // made from different cards do not combine.
        if (flush != 0 && straightHigh(flush) >= 0) {
            return pack(STRAIGHT_FLUSH, straightHigh(flush), 1, 0, 0, 0);
        }
        int quads = -1;
        int trips = -1;
        int pair1 = -1;
        int pair2 = -1;
        // Scanning from aces down, the first triple found becomes the trips, and a second triple
        // counts as a pair, so KKK777 plays as kings full of sevens. A third pair is left for the
        // kicker mask.
        for (int r = 12; r >= 0; r--) {
            if (count[r] == 4) {
                quads = r;
            } else if (count[r] == 3 && trips < 0) {
                trips = r;
            } else if (count[r] >= 2 && pair1 < 0) {
                pair1 = r;
            } else if (count[r] >= 2 && pair2 < 0) {
                pair2 = r;
            }
        }
        if (quads >= 0) {
            // all without the quad rank supplies the single kicker, which is the highest other
            // rank.
            return pack(QUADS, quads, 4, 0, 0, all & ~(1 << quads));
        }
        if (trips >= 0 && pair1 >= 0) {
            return pack(FULL_HOUSE, trips, 3, pair1, 2, 0);
        }
        if (flush != 0) {
            // Passing the whole suit mask lets pack keep the top five flush cards when six or
            // seven cards share the suit.
            return pack(FLUSH, 0, 0, 0, 0, flush);
        }
        if (straightHigh(all) >= 0) {
            return pack(STRAIGHT, straightHigh(all), 1, 0, 0, 0);
        }
        if (trips >= 0) {
            return pack(TRIPS, trips, 3, 0, 0, all & ~(1 << trips));
        }
        if (pair2 >= 0) {
            // The kicker mask drops both pair ranks, but a third pair's rank can still be the
            // kicker.
            return pack(TWO_PAIR, pair1, 2, pair2, 2, all & ~(1 << pair1) & ~(1 << pair2));
        }
        if (pair1 >= 0) {
            return pack(PAIR, pair1, 2, 0, 0, all & ~(1 << pair1));
        }
        return pack(HIGH_CARD, 0, 0, 0, 0, all);
    }

    /** The top rank of the highest straight in a rank mask, 3 for A-2-3-4-5, or -1. */
    private static int straightHigh(int mask) {
        // Bit r + 1 holds rank r and bit 0 holds the ace again, below the deuce.
        int m = (mask << 1) | (mask >> 12 & 1);
        for (int high = 12; high >= 3; high--) {
            // The window covers ranks high-4..high. For high = 3 it is bits 0..4, the low ace
            // through the five.
            if ((m >> (high - 3) & 0x1F) == 0x1F) {
                return high;
            }
        }
        return -1;
    }

    private static int pack(int category, int first, int firstCount, int second, int secondCount,
            int kickers) {
        int v = category;
        int used = 0;
        for (; used < firstCount; used++) {
            // Each card that counts adds a nibble holding rank + 1, so a deuce is 1 and an ace 13,
            // and a zero nibble is only padding.
            v = v << 4 | (first + 1);
        }
        for (int k = 0; k < secondCount; k++, used++) {
            v = v << 4 | (second + 1);
        }
        for (int r = 12; r >= 0 && used < 5; r--) {
            if ((kickers >> r & 1) != 0) {
                v = v << 4 | (r + 1);
                used++;
            }
        }
        // Left-aligns short encodings, such as a straight's single nibble, so the category always
        // sits at bit 20. For example, aces with K, Q, J pack 1, then 13, 13, 12, 11, 10, giving
        // 0x1DDCBA.
        return v << 4 * (5 - used);
    }
}
