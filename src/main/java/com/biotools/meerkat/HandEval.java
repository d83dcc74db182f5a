/*
 * Interface for a hand ranker, with one general entry point and one per card count from five to
 * seven.
 */
package com.biotools.meerkat;

/**
 * A pluggable hand ranker: a higher rank is a stronger hand and equal ranks tie.
 */
public interface HandEval {

    /** Ranks a hand of 5, 6 or 7 cards. */
    int rankHand(Hand h);

    int rankHand5(Hand h);

    int rankHand6(Hand h);

    int rankHand7(Hand h);
}
