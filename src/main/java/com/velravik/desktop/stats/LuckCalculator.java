/*
 * Scores luck for one player as the amount won, in small bets, minus the share of the net pot that
 * the player's cards were worth given the first three board cards. The share comes from completing
 * the board SAMPLES times around the known hole cards of every seat with outcome 4, ranking each
 * seat with HandEvaluator.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.Deck;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;

/**
 * Measures the luck of a player in a showdown whose cards are all known: what the player won
 * less what the cards were worth on the flop, in small bets. Hands without such a showdown have
 * no luck.
 */
public class LuckCalculator {

    /** The boards dealt to estimate the equity. */
    private static final int SAMPLES = 400;

    private final Deck deck = new Deck(1);

    public double calculate(Hand2 hand, String player) {
        int seat = hand.getSeat(player);
        // Only a seat with outcome 4 and known hole cards is measured; any other seat scores 0.
        if (hand.getOutcome(seat, false) != 4 || !hand.hasHoleCards(seat)) {
            return 0;
        }
        int[] opponents = new int[10];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (i != seat && hand.getOutcome(i, false) == 4) {
                // One opponent with unknown cards leaves the equity unknowable, so the whole hand
                // scores 0.
                if (!hand.hasHoleCards(i)) {
                    return 0;
                }
                opponents[count++] = i;
            }
        }
        if (count == 0) {
            return 0;
        }
        Hand flop = new Hand();
        // Board cards are numbered from 1; at most three are kept, and a shorter board is filled
        // up to five cards below.
        for (int i = 1; i <= 3 && i <= hand.getBoard().size(); i++) {
            flop.addCard(hand.getBoard().getCard(i));
        }
        double equity = 0;
        for (int n = 0; n < SAMPLES; n++) {
            // The deck is shared across samples, so each sample resets it and removes every known
            // card, and dealt cards never repeat one in play.
            deck.reset();
            deck.extractHand(flop);
            deck.extractHand(hand.getHoleCards(seat));
            for (int k = 0; k < count; k++) {
                deck.extractHand(hand.getHoleCards(opponents[k]));
            }
            Hand board = new Hand(flop);
            while (board.size() < 5) {
                board.addCard(deck.dealCard());
            }
            int mine = rank(hand, seat, board);
            int best = 0;
            int ties = 1;
            for (int k = 0; k < count; k++) {
                int r = rank(hand, opponents[k], board);
                if (r > best) {
                    best = r;
                    ties = 1;
                } else if (r == best) {
                    ties++;
                }
            }
            // A tie with the best opponent splits among ties+1 hands: tying one opponent adds 0.5.
            if (mine > best) {
                equity += 1;
            } else if (mine == best) {
                equity += 1.0 / (ties + 1);
            }
        }
        equity /= SAMPLES;
        // Example: pot 22, rake 2 and small bet 2 give 10 small bets; with equity 0.8 and 20 won,
        // the result is 10 - 8 = 2.
        double pot = (hand.getPotSize() - hand.getRake()) / hand.getSmallBet();
        return hand.getAmountWon(seat) / hand.getSmallBet() - equity * pot;
    }

    private static int rank(Hand2 hand, int seat, Hand board) {
        Hand cards = hand.getHoleCards(seat);
        return HandEvaluator.rankHand(cards.getCard(1), cards.getCard(2), board);
    }
}
