package com.velravik.desktop.range;

import com.velravik.desktop.util.Logger;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Nodes are keyed by the text "(poster, victim)". seed makes 81 of them, one per pair in
 * 0..MAX_DEPTH. The key must be built identically here, in scaleAll, in addSituation and by
 * callers of getProbability and getAverage, including the space after the comma.
 */
public class BetTrie2d {
	// Maximum number of previous bets we keep.
	private static final int MAX_DEPTH = 8;

	// Uniform prior weight per bucket.
	private static final double INITIAL_PRIOR = 0.05;

	// Logging.
	private Logger log = Logger.getInstance();

	public Map nodes;

	public BetTrie2d() {
		nodes = new TreeMap();
		init();
	}

	private void init() {
	}

	public void seed() {
		// Populate a prior distribution histogram with a smooth prior.
		double[] initialPrior = new double[BetNode2d.getNumBuckets()];
		// With 20 buckets, gradientTaper = 15 and gradientSum = 120.
		double gradientTaper = 0.75f * BetNode2d.getNumBuckets();
		double gradientSum = gradientTaper * (gradientTaper + 1.0f) / 2.0f;
		for (int i = 0; i < BetNode2d.getNumBuckets(); ++i) {
			initialPrior[i] = INITIAL_PRIOR;
			// Buckets 0..5 stay 0.05, buckets 6..15 taper up to about 0.142, and buckets 16..19
			// copy bucket 15.
			if (i > 0.75f * BetNode2d.getNumBuckets()) {
				// Flat edges.
				initialPrior[i] = initialPrior[(int)(0.75f * BetNode2d.getNumBuckets())];
			} else if (i > 0.25f * BetNode2d.getNumBuckets()) {
				// Taper up to the flat edge.
				initialPrior[i] += (double)(i - 4) / gradientSum;
			}
		}

		// Seed children based upon the previous bet 0 .. 8.
		for (int poster = 0; poster <= MAX_DEPTH; ++poster) {
			for (int victim = 0; victim <= MAX_DEPTH; ++victim) {
				BetNode2d node = new BetNode2d(poster, victim);
				node.initialize(initialPrior);
				// The TreeMap orders these keys as text, so dump follows text order.
				String keyword = "(" + poster + ", " + victim + ")";
				nodes.put(keyword, node);
			}
		}

		// Jump start: we're in the game, man!
		scaleAll(1.0f);
	}

	// Scale all histograms so the total data points in each row scale to "delta".
	public void scaleAll(double delta) {
		// Expand or retract to delta.
		for (int poster = 0; poster <= MAX_DEPTH; ++poster) {
			for (int victim = 0; victim <= MAX_DEPTH; ++victim) {
				String keyword = "(" + poster + ", " + victim + ")";
				// Keys outside 0..MAX_DEPTH are never rescaled.
				BetNode2d node = (BetNode2d) nodes.get(keyword);
				if (node != null) {
					node.rescale(delta);
				}
			}
		}
	}

	// Update probabilities given an actual situation outcome.
	public void addSituation(HandSituation situation) {
		// The lower count is the first coordinate and the upper count the second.
		String keyword = "(" + situation.getLowerCount() + ", " + situation.getUpperCount() + ")";
		BetNode2d node = (BetNode2d) nodes.get(keyword);
		if (node == null) {
			// If there was no bet outcome yet...
			node = new BetNode2d(situation.getLowerCount(), situation.getUpperCount());
			node.update(situation);
			nodes.put(keyword, node);
		} else {
			// Otherwise, update the existing context...
			node.update(situation);
		}
	}

	// Returns a probability that the current situation was < nth percentile.
	public double getProbability(double uncertainty, String context) {
		BetNode2d node = (BetNode2d) nodes.get(context);
		if (node == null) {
			// -1 means there is no node for the context.
			return -1.0f;
		} else {
			return node.getProbability(uncertainty);
		}
	}

	// Returns the non-decayed data count of the node for a specific context.
	public double getAverage(String context) {
		BetNode2d node = (BetNode2d) nodes.get(context);
		if (node == null) {
			return 0.0f;
		} else {
			return node.getRealCount();
		}
	}

	public void dump() {
		for (Iterator it = nodes.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry pair = (Map.Entry) it.next();
			log.println(pair.getKey() + ": " + pair.getValue());
		}
	}

	public static void demo() {
		BetTrie2d betTrie2d = new BetTrie2d();

		// Empty contructor and dump.  Initialization is normally calling seed().
		Logger.getInstance().println("Empty b2...");
		Logger.getInstance().println("BetTrie2d:");
		Logger.getInstance().println("----------");
		betTrie2d.dump();

		Logger.getInstance().println("\nSeeding betTrie2d...");
		betTrie2d.seed();
		Logger.getInstance().println("BetTrie2d:");
		Logger.getInstance().println("----------");
		betTrie2d.dump();

		betTrie2d.scaleAll(1.0f);
		betTrie2d.dump();
	}
}
