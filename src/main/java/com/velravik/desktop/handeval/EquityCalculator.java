/*
 * Estimates the hero's pot share against several opponents by Monte Carlo sampling. setup records
 * the hole cards, the known board and the opponent range, and removes the known cards from a
 * template deck. Each simulate round copies that deck, completes the board, deals two cards per
 * opponent and adds a range-weighted win share. Between rounds heroHand holds only the known
 * board.
 */
package com.velravik.desktop.handeval;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.velravik.desktop.core.analysis.HandRange;

/**
 * A simple but fast Monte Carlo simulator which estimates how well the given hole cards will do against the specified opponent hand range.
 */

public class EquityCalculator {
    private double weightedWins = 0.0;
    private double weightSum = 0.0;
    private int iterations = 0;
    private HandRange opponentRange;
    private Deck fullDeck = new Deck();
    /**
     * working deck, reused between iterations.
     **/
    private Deck workDeck = new Deck();

    private Hand heroHand;
    private int[][] opponentHands;    // 1st array is number of opponent hands, 2nd is always 2, nested
    private int holeCard1, holeCard2;
    private int remainingCards;
    private double totalWeight;

    public void reset() {
        weightedWins = 0.0;
        weightSum = 0.0;
        iterations = 0;
    }

    //  Returns the current odds of the hand winning.
    public double getEquity() {
        // This is the weighted average of the per-round win shares. With no rounds run, weightSum
        // is 0.0 and the result is NaN.
        return weightedWins / weightSum;
    }

    public synchronized boolean setup(int numOpponents, HandRange opponentsHole, Card heroHole1, Card heroHole2, Hand alreadyKnown) {
        weightedWins = 0.0;
        weightSum = 0.0;
        iterations = 0;
        heroHand = new Hand(alreadyKnown);
        opponentRange = opponentsHole;
        holeCard1 = heroHole1.getIndex();
        holeCard2 = heroHole2.getIndex();
        // A rejected setup returns before the deck and opponent arrays are rebuilt, though the
        // counters are already zeroed.
        if (!areCardsValid()) {
            return false;
        }
        opponentHands = new int[numOpponents][2];
        totalWeight = opponentRange.getTotalWeight();
        fullDeck.reset();
        fullDeck.extractCard(holeCard1);
        fullDeck.extractCard(holeCard2);
        fullDeck.extractHand(alreadyKnown);
        // This is how many board cards each round must deal so that the board plus two hole cards
        // makes seven for rankHand7; for example, a three-card flop gives 2.
        remainingCards = 5 - alreadyKnown.size();
        return true;
    }

    private boolean areCardsValid() {
        if (holeCard1 == -1 || holeCard2 == -1) {
            return false;
        }
        heroHand.clearBadCards();
        if (heroHand.contains(new Card(holeCard1))) {
            return false;
        }
        if (heroHand.contains(new Card(holeCard2))) {
            return false;
        }
        return true;
    }

    public synchronized void simulate(int rounds) {
        while (rounds-- > 0) {
            workDeck.copy(fullDeck);
            // add the appropriate number of cards to the player's hand.
            for (int c = 0; c < remainingCards; c++) {
                heroHand.addCard(workDeck.dealCard().getIndex());
            }
            double weight = 1.0;
            //  generate the opponent hands and weights.
            for (int i = 0; i < opponentHands.length; i++) {
                opponentHands[i][0] = workDeck.dealCard().getIndex();
                opponentHands[i][1] = workDeck.dealCard().getIndex();
                // Each opponent pair's range weight is divided by the range total and multiplied
                // across opponents. The result weights this round in both sums, so getEquity is a
                // weighted mean.
                weight *= opponentRange.getWeight(opponentHands[i][0], opponentHands[i][1]) / totalWeight;
            }
            weightedWins += weight * winShare(holeCard1, holeCard2, heroHand);
            weightSum += weight;
            // clean up the heroHand, put the cards back.
            for (int c = 0; c < remainingCards; c++) {
                // Removing exactly the dealt board cards restores heroHand to the known board for
                // the next round.
                heroHand.removeCard();
            }
            iterations++;
        }
    }

    /**
     * Returns 0 as soon as any opponent outranks the hero, otherwise splits the win with the tied
     * opponents: one tie and one lower opponent give 1/(1+1) = 0.5.
     */
    protected final double winShare(int heroIdx1, int heroIdx2, Hand heroHand) {
        int nties = 0;
        int ourRank = rankWithCards(heroIdx1, heroIdx2, heroHand);
        for (int i = 0; i < opponentHands.length; i++) {
            int theirRank = rankWithCards(opponentHands[i][0], opponentHands[i][1], heroHand);
            if (theirRank > ourRank) {
                return 0.0;
            }
            if (theirRank == ourRank) {
                nties++;
            }
        }
        return 1.0 / (nties + 1);
    }

    /**
     * Adds the two cards to the board temporarily and removes them again, so the shared hand is
     * unchanged on return. A higher rank is a stronger hand, which winShare relies on.
     */
    protected final int rankWithCards(int firstCard, int secondCard, Hand heroHand) {
        heroHand.addCard(firstCard);
        heroHand.addCard(secondCard);
        int ret = HandEvaluator.rankHand7(heroHand);
        heroHand.removeCard();
        heroHand.removeCard();
        return ret;
    }

    public int getIterations() {
        return iterations;
    }
}
