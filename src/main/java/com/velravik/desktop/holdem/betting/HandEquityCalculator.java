package com.velravik.desktop.holdem.betting;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.velravik.desktop.core.analysis.HandRange;
import com.velravik.desktop.handeval.EquityCalculator;
import com.velravik.desktop.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Routines for calculating the hand strength (probability of winning) given a hand
 * and board.
 */
public class HandEquityCalculator
{
    // -------------------------------------------------//
    // Data Members
    // -------------------------------------------------//
    private HandEvaluator evaluator = new HandEvaluator();

	/**
	 * Maps the sorted board's string to a strength. The key holds board cards only, so clear the
	 * cache before asking about a different pocket.
	 */
	private Map cache = null;
	private Logger logger = Logger.getInstance();

	// Scratch space
	Deck deck = new Deck();

	// -------------------------------------------------//
    //  Methods
    // -------------------------------------------------//
    public HandEquityCalculator()
    {
		cache = new HashMap();
    }

	public void clearCache()
	{
		cache.clear();
	}

    /**
     * Get the hand strength (0..1)
     */
    public double getHandStrength(Hand pocket, Hand board)
    {
		double strength = -1;


		// Create a key based on the board cards
		Hand sorted = new Hand(board);
		// Sorting makes the key independent of card order, so one board dealt in any order hits a
		// single entry.
		sorted.sort();
		String key = sorted.toString();

		// Try the cached strength first.
		Double d = (Double)cache.get(key);

		if (d != null) {
			strength = d.doubleValue();
		} else {
			// Reset the deck
	        deck.reset();
			// This resets the shared scratch deck on every miss, so calls must not overlap on one
			// calculator.
			deck.extractHand(board);
			deck.extractHand(pocket);
			strength = evaluateHandRank(pocket, sorted, deck);

			// Save value in cache
			d = new Double(strength);
			cache.put(key, d);
		}

        return strength;
    }


	/**
	 * If we want to bypass the Deck re-creation during getHandStrength
	 * we can use this instead.  It's an internal routine that does not use our caching.
	 */
	public double evaluateHandRank(Hand pocket, Hand board, Deck d)
	{
		// d must already have the pocket and board removed. No cache is read or written here.
		return HandEvaluator.handRank(pocket.getCard(1),
							  pocket.getCard(2),
							  HandEvaluator.getRanks(board),
							  d);
	}

	/**
	 * Expected future strength is calculated below.
	 * numCards is the #future cards to average over.
	 */
    public double getExpectedStrength(Hand pocket, Hand originalBoard, int playerIndex, int numCards)
    {
        // Average over future values
		double total = 0.0;
		int count = 0;

		Hand board = new Hand(originalBoard);
		// A local deck is used because each getHandStrength miss resets the shared scratch deck,
		// which would disturb this enumeration.
		Deck deck = new Deck();
        deck.reset();

		deck.extractHand(pocket);
        deck.extractHand(originalBoard);

		if (numCards == 1) {
			// Positions from getTopCardIndex() to 51 are taken as the cards left after the two
			// extractions. With 47 left, 47 boards are averaged.
			for (int i = deck.getTopCardIndex(); i < 52; i++) {
				board.addCard(deck.getCard(i));
				total += getHandStrength(pocket, board);
				count++;
				board.removeCard();
			}
		} else if (numCards == 2) {
			// j starts after i, so each unordered pair is one board: 47 cards give 47*46/2 = 1081
			// boards.
			for (int i = deck.getTopCardIndex(); i < 51; i++) {
				board.addCard(deck.getCard(i));
				for (int j = i + 1; j < 52; j++) {
					board.addCard(deck.getCard(j));
					total += getHandStrength(pocket, board);
					count++;
					board.removeCard();
				}
				board.removeCard();
			}
		} else if (numCards == 3) {
			for (int i = deck.getTopCardIndex(); i < 50; i++) {
				board.addCard(deck.getCard(i));
				for (int j = i + 1; j < 51; j++) {
					board.addCard(deck.getCard(j));
					for (int k = j + 1; k < 52; k++) {
						board.addCard(deck.getCard(k));
						total += getHandStrength(pocket, board);
						count++;
						board.removeCard();
					}
					board.removeCard();
				}
				board.removeCard();
			}
		} else {
			// Any numCards other than 1, 2 or 3 scores the current board once.
			total += getHandStrength(pocket, board);
			count++;
		}

		if (count == 1) return total; // save "divide by 1" ops
		else
	        return total / (double)count;
    }


	/**
	 * The hole cards' share of the pot against one random hand, over random completions of the
	 * board (a tie counts half), from 2000 deals of handeval.EquityCalculator.
	 */
	public static double equity(Card c1, Card c2, Hand board)
	{
		EquityCalculator calc = new EquityCalculator();
		calc.setup(1, new HandRange(), c1, c2, board);
		calc.simulate(2000);
		return calc.getEquity();
	}

	public static void printStrength(String pcString, String boardString)
	{
		Logger logger = new Logger();

	    logger.log("pcString = " + pcString + ", boardString = " + boardString);

		HandEquityCalculator calc = new HandEquityCalculator();
		calc.clearCache();

		Hand pocket = new Hand(pcString);
		Hand board = new Hand(boardString);

		logger.log("Hand strength of hand (" + pocket + "/" + board + ") = " + calc.getHandStrength(pocket, board));

		Deck d = new Deck();
		d.extractHand(pocket);
		d.extractHand(board);
		calc.clearCache();
		logger.log("Hand strength of hand (" + pocket + "/" + board + ") = " + calc.evaluateHandRank(pocket, board, d));
	}

    public static void main(String[] args)
    {
        // Expects a pocket string and a board string as the two arguments.
        printStrength(args[0], args[1]);
    }
}
