package com.velravik.desktop.range;

import com.velravik.desktop.util.Logger;

/**
 * Strength histogram for one (first bet, second bet) pair. The pair also forms the printed label.
 */
public class BetNode2d {
	protected NodeStats histogram;  // Bottom N percentile summary.

	protected int firstBet = -1;
	protected int secondBet = -1;

	// Printable label.
	protected String label = new String();

	Logger log = Logger.getInstance();

	public BetNode2d(int p, int v) {
		histogram = new NodeStats();

		firstBet = p;
		secondBet = v;
		label += "(" + firstBet + ", " + secondBet + ")";
	}

	// Clear the counter and load a histogram with specific count region.
	protected void initialize(double[] initialHistogram) {
		histogram.loadCounts(initialHistogram);
	}

	// Scale the histogram table so that its total is newCount.
	protected void rescale(double newCount) {
		histogram.scaleTo(newCount);
	}

	// Update the node given a sampled outcome.
	public void update(HandSituation handSituation) {
		// The situation must carry this node's pair. BetTrie2d chooses the node by the same two
		// counts.
		assert firstBet == handSituation.getLowerCount() && secondBet == handSituation.getUpperCount();
		double strength = handSituation.getStrength();
		// A negative strength is dropped unrecorded. Any other value must lie in 0..1 to pass the
		// NodeStats checks.
		if (strength < 0.0f) return;

		// Each kept situation counts with full weight 1.0.
		histogram.addObservation(strength, 1.0f);
	}

	// Returns a probability that the current situation was < nth percentile.
	public double getProbability(double index) {
		return histogram.getProbability(index);
	}

	static public int getNumBuckets() { return NodeStats.getNumBuckets(); }
	public double getDecayedCount() { return histogram.getDecayedSum(); }
	public double getRealCount() { return histogram.getRealSum(); }

	public void printNode() {
		Logger.getInstance().println(toString());
	}

	@Override
	public String toString() {
		return label + " " + "[" + Logger.format(getRealCount(), 3) + "]";
	}
}
