package com.velravik.desktop.range;

import com.velravik.desktop.util.Logger;

/**
 * Strength histogram for one lower bet count, stored in BetTrie under that count.
 */
public class BetNode {
	protected NodeStats histogram;  // Bottom N percentile summary.
	protected int bet = -1;

	Logger log = Logger.getInstance();

	public BetNode(int v) {
		histogram = new NodeStats();

		bet = v;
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
		// The situation must carry the count this node is keyed by.
		assert bet == handSituation.getLowerCount();
		double strength = handSituation.getStrength();
		// A negative strength is skipped. Any other value must lie in 0..1.
		if (strength < 0.0f) return;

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
		return bet + " " + "[" + Logger.format(getRealCount(), 3) + "]";
	}
}
