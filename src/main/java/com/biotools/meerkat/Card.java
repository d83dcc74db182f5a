/*
 * Wraps a single immutable index, from which rank comes by division and suit by remainder, and
 * parses and prints the two-character form. Every constructor maps out-of-range input to -1, so
 * getRank, getSuit and toString handle blank cards the same way.
 */
package com.biotools.meerkat;

/**
 * A playing card. Ranks run 0..12 for 2..A, suits 0..3 for spades, hearts, diamonds and clubs,
 * and the index 0..51 is rank * 4 + suit. A blank or unreadable card has index -1.
 */
public class Card {

    private static final String RANKS = "23456789TJQKA";
    private static final String SUITS = "shdc";

    private final int index;

    /** A blank card, such as one dealt face down. */
    public Card() {
        index = -1;
    }

    public Card(int index) {
        this.index = (index >= 0 && index < 52) ? index : -1;
    }

    public Card(int rank, int suit) {
        // For example, rank 11 (K) with suit 0 (s) gives 44. A rank or suit out of range gives -1
        // through the index constructor.
        this((rank >= 0 && rank < 13 && suit >= 0 && suit < 4) ? rank * 4 + suit : -1);
    }

    /** Reads two characters such as "Ks" or "2h"; anything else gives a blank card. */
    public Card(String s) {
        int rank = (s != null && s.length() == 2) ? getRankFromChar(s.charAt(0)) : -1;
        // The suit is looked up only after a two-character string gave a valid rank, which keeps
        // charAt(1) in range. Lowercasing lets "KS" read the same as "Ks".
        int suit = (rank >= 0) ? SUITS.indexOf(Character.toLowerCase(s.charAt(1))) : -1;
        index = (suit >= 0) ? rank * 4 + suit : -1;
    }

    public int getIndex() {
        return index;
    }

    public int getRank() {
        return index < 0 ? -1 : index / 4;
    }

    public int getSuit() {
        return index < 0 ? -1 : index % 4;
    }

    public static char getRankChar(int rank) {
        return (rank >= 0 && rank < 13) ? RANKS.charAt(rank) : '?';
    }

    /** The rank of a character such as 'K' or 't', or -1. */
    public static int getRankFromChar(char c) {
        return RANKS.indexOf(Character.toUpperCase(c));
    }

    /** Two characters, rank then suit, such as "Ks"; a blank card prints "??". */
    @Override
    public String toString() {
        return index < 0 ? "??" : "" + RANKS.charAt(getRank()) + SUITS.charAt(getSuit());
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by index alone, so all blank cards equal each other. hashCode returns the
        // index to match.
        return o instanceof Card && ((Card) o).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
