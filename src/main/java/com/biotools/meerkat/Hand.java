/*
 * Stores cards in a growable 0-based array behind a 1-based interface, and serves both boards and
 * hole cards. getCardArray feeds the index arrays that HandEvaluator ranks. Cards are appended and
 * removed like a stack, and sort, clearBadCards and the string constructor normalize the contents.
 */
package com.biotools.meerkat;

import java.util.Arrays;

/**
 * An ordered set of cards, such as a board or a player's hole cards. Positions run from 1, cards
 * are added at the end and removed from the end, and the text form is "Qd Js 7s".
 */
public class Hand {

    /**
     * Seven slots fit two hole cards plus a full board. addCard doubles the array when more are
     * needed.
     */
    private Card[] cards = new Card[7];
    private int size;

    public Hand() {
    }

    public Hand(Hand other) {
        // The array is copied, so adding or removing cards in either hand leaves the other alone.
        // The Card objects themselves are shared.
        cards = Arrays.copyOf(other.cards, other.cards.length);
        size = other.size;
    }

    /** Reads cards separated by spaces, such as "Qd Js 7s"; tokens that are not cards are skipped. */
    public Hand(String s) {
        // Trimming first keeps a leading space from producing an empty first token.
        for (String token : s.trim().split("\\s+")) {
            Card c = new Card(token);
            if (c.getIndex() >= 0) {
                addCard(c);
            }
        }
    }

    public void addCard(Card c) {
        if (size == cards.length) {
            cards = Arrays.copyOf(cards, size * 2);
        }
        cards[size++] = c;
    }

    public void addCard(int index) {
        addCard(new Card(index));
    }

    /** Removes the card added last. */
    public void removeCard() {
        if (size > 0) {
            // Setting the slot to null drops the reference held for the removed card.
            cards[--size] = null;
        }
    }

    public void setCard(int pos, Card c) {
        // Writes into the raw array without checking or changing size. pos must be in 1..size()
        // for the card to count, and a pos beyond the array length throws.
        cards[pos - 1] = c;
    }

    /** The card at 1-based position pos, or null when there is none. */
    public Card getCard(int pos) {
        return (pos >= 1 && pos <= size) ? cards[pos - 1] : null;
    }

    public int size() {
        return size;
    }

    /** The index of the card added last, or -1 for an empty hand. */
    public int getLastCardIndex() {
        return size > 0 ? cards[size - 1].getIndex() : -1;
    }

    /** Orders the cards by descending index, which is also descending rank. */
    public void sort() {
        for (int i = 1; i < size; i++) {
            Card c = cards[i];
            int j = i;
            // An insertion sort, which suits a handful of cards. Since the index is rank * 4 +
            // suit, cards of equal rank order by suit descending, clubs before spades, and blank
            // cards (-1) sink to the end.
            for (; j > 0 && cards[j - 1].getIndex() < c.getIndex(); j--) {
                cards[j] = cards[j - 1];
            }
            cards[j] = c;
        }
    }

    /** Drops missing and blank cards, keeping the order of the rest. */
    public void clearBadCards() {
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (cards[i] != null && cards[i].getIndex() >= 0) {
                // Compacts in place: n is the next slot to write and is never greater than i.
                cards[n++] = cards[i];
            }
        }
        // Clearing the vacated tail keeps every slot past size null, as removeCard does.
        Arrays.fill(cards, n, size, null);
        size = n;
    }

    public boolean contains(Card c) {
        for (int i = 0; i < size; i++) {
            if (c.equals(cards[i])) {
                return true;
            }
        }
        return false;
    }

    /** The card indexes in hand order. */
    public int[] getCardArray() {
        int[] a = new int[size];
        for (int i = 0; i < size; i++) {
            a[i] = cards[i].getIndex();
        }
        return a;
    }

    /** The text shown when a player flashes these cards to the table. */
    public String flashingString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(cards[i]);
        }
        return sb.toString();
    }

    /** Equal when both hold the same cards in the same order. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Hand) || ((Hand) o).size != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            // Order matters, so "Ks 2h" and "2h Ks" are not equal. Sort both hands first to
            // compare them as sets.
            if (!cards[i].equals(((Hand) o).cards[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = size;
        for (int i = 0; i < size; i++) {
            // Mixes the size and the indexes in order, consistent with equals. For example, "Ks
            // 2h" gives 2 * 53 + 44 = 150, then 150 * 53 + 1 = 7951.
            h = h * 53 + cards[i].getIndex();
        }
        return h;
    }
}
