/*
 * Tracks dealing state. cards holds the current arrangement, position is its inverse, and top
 * separates the cards taken out from the live ones. Every move goes through swap, which keeps
 * cards and position consistent. origin records enough to undo removals in last-out, first-back
 * order. shuffle and dealCard touch only positions top..51, so a card that was taken out is never
 * dealt.
 */
package com.biotools.meerkat;

import java.util.Random;

/**
 * A deck of 52 cards in 52 positions. Positions from getTopCardIndex() to 51 hold the cards still
 * in the deck. Taking a card out swaps it into the top position and moves the top up by one;
 * putting back the card taken out last undoes that swap, so nested extract and replace calls leave
 * the positions as they found them.
 */
public class Deck {

    /**
     * One shared Card per index. A Card's only field is final, so every Deck can point at the same
     * objects.
     */
    private static final Card[] ALL = new Card[52];

    static {
        for (int i = 0; i < 52; i++) {
            ALL[i] = new Card(i);
        }
    }

    private final Card[] cards = new Card[52];
    /** The position of each card index. */
    private final int[] position = new int[52];
    /** For each position below the top, the position its card was taken from. */
    private final int[] origin = new int[52];
    /**
     * Positions below top hold the cards taken out. A value of 0 means a full deck and 52 an empty
     * one.
     */
    private int top;
    private final Random random;

    public Deck() {
        this(new Random());
    }

    /** A deck whose random deals and shuffles repeat for the same seed. */
    public Deck(long seed) {
        this(new Random(seed));
    }

    private Deck(Random random) {
        this.random = random;
        reset();
    }

    /** Puts all 52 cards back in index order. */
    public void reset() {
        for (int i = 0; i < 52; i++) {
            cards[i] = ALL[i];
            position[i] = i;
        }
        // origin is not cleared. Only entries below top are ever read, and top is now 0.
        top = 0;
    }

    /** Shuffles the cards still in the deck. */
    public void shuffle() {
        for (int i = 51; i > top; i--) {
            // Fisher–Yates over the live positions only: each i swaps with a uniform position in
            // top..i, so cards below top stay where they are.
            swap(i, top + random.nextInt(i - top + 1));
        }
    }

    private void swap(int p, int q) {
        Card c = cards[p];
        cards[p] = cards[q];
        cards[q] = c;
        // Both directions of the map are updated after every swap, so extract and replace never
        // look up a stale position.
        position[cards[p].getIndex()] = p;
        position[cards[q].getIndex()] = q;
    }

    /** Takes the card out of the deck; a blank card or one already out is ignored. */
    public void extractCard(int index) {
        // A position below top means the card is already out, so extracting it twice changes
        // nothing.
        if (index < 0 || position[index] < top) {
            return;
        }
        // Recording where the card came from lets replaceCard undo this exact swap. For example,
        // from a full deck, extracting card 5 stores origin[0] = 5, swaps positions 5 and 0, and
        // sets top to 1.
        origin[top] = position[index];
        swap(position[index], top);
        top++;
    }

    public void extractCard(Card c) {
        extractCard(c.getIndex());
    }

    public void extractHand(Hand h) {
        for (int i = 1; i <= h.size(); i++) {
            extractCard(h.getCard(i));
        }
    }

    /** Takes a random card still in the deck out of it, or gives null when none is left. */
    public Card dealCard() {
        if (top == 52) {
            return null;
        }
        // Picking a random live position and extracting its card gives every remaining card the
        // same chance, with no shuffle needed.
        Card c = cards[top + random.nextInt(52 - top)];
        extractCard(c.getIndex());
        return c;
    }

    public Card extractRandomCard() {
        return dealCard();
    }

    /**
     * Puts a card that was taken out back into the deck. The card taken out last goes back to the
     * position it came from; any other card just joins the cards still in the deck.
     */
    public void replaceCard(int index) {
        if (index < 0) {
            return;
        }
        int p = position[index];
        if (p >= top) {
            return;
        }
        top--;
        // This branch undoes the latest extraction. Continuing the example, replacing card 5 finds
        // p = 0, which equals the new top, and swaps the card back to position 5.
        if (p == top) {
            swap(top, origin[top]);
        } else {
            // A card returned out of order takes the top position. The card that was at the top,
            // still out, moves into the gap at p and carries its origin entry along, so a later
            // undo of that card still finds its way back.
            swap(p, top);
            origin[p] = origin[top];
        }
    }

    public void replaceCard(Card c) {
        replaceCard(c.getIndex());
    }

    /** Makes this deck the same as the given one, except for its random source. */
    public void copy(Deck from) {
        // The random source stays this deck's own, so the two decks deal differently afterwards.
        System.arraycopy(from.cards, 0, cards, 0, 52);
        System.arraycopy(from.position, 0, position, 0, 52);
        System.arraycopy(from.origin, 0, origin, 0, 52);
        top = from.top;
    }

    /** The card at a position from 0 to 51. */
    public Card getCard(int pos) {
        // There is no range check, so a pos outside 0..51 throws ArrayIndexOutOfBoundsException.
        return cards[pos];
    }

    /** The first position of the cards still in the deck. */
    public int getTopCardIndex() {
        return top;
    }
}
