package com.velravik.desktop.rake;

import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.SidePot;

/**
 * Base class for rake rules. Subclasses give the rake for a chip total, and this class splits that
 * rake across the main pot and side pots.
 */
abstract public class AbstractRake {
	protected static final boolean CHECKS_ENABLED = true;

	abstract public double computeRake(HandState hand, double involvedChips);

	public double[] distributeRake(HandState hand) {

		int numPots = hand.getMainPot().getNumPots();
		double[] rakes = new double[numPots];

		// Whole-hand rake, used only by the assertion below as the upper bound.
		double rake = roundToCents(computeRake(hand,
				roundToCents(hand.getTotalPotSize())));
		double rakeSoFar = 0.0;
		double partialPotSize = 0.0;

		// For all side pots (main, subsidiary, subsubsidiary, ...)
		SidePot pot = hand.getMainPot();
		// Each pot's share is the rake on all pots up to and including it, minus what is already
		// assigned. With 5% rake on pots of 10 and 30, the shares are 0.50 and 1.50.
		for (int i = 0; i < numPots; i++) {

			partialPotSize += pot.getSize();

			// Rake for the pots summed so far
			partialPotSize = roundToCents(partialPotSize);

			// Cap amount of rake that can be added to the pot (can't be
			// larger than a particular pot)
			rakes[i] = roundToCents(computeRake(hand, partialPotSize)
					- rakeSoFar);
			rakeSoFar = roundToCents(rakeSoFar + rakes[i]);
			// This holds only while computeRake never falls as involvedChips grows.
			assert rakeSoFar <= rake : rakeSoFar + " != " + rake;
			// A share larger than its own pot is dropped, so that amount carries over to the next
			// pot.
			if (rakes[i] > pot.getSize()) {
				rakeSoFar = roundToCents(rakeSoFar - rakes[i]);
				rakes[i] = 0;
			}

			if (pot.hasNext())
				pot = pot.next();
		}

		return rakes;
	}

	/**
	 * Rounds to two decimals, so 0.456 becomes 0.46.
	 */
	private double roundToCents(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/**
	 * 
	 * @param hand
	 * @return bonus rake amount
	 */
	public double getBonusRake(HandState hand) {
		return 0.;
	}

	abstract public String getDescription(int numPlayers, boolean noLimit,
			double blind);

	abstract public String getTitle();

	@Override
	public String toString() {
		return getTitle();
	}

}
