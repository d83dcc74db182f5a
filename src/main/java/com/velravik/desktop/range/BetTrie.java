package com.velravik.desktop.range;

import com.velravik.desktop.util.Logger;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Nodes are keyed by Integer lower bet count. seed fills keys 0 through MAX_DEPTH, which is nine
 * nodes.
 */
public class BetTrie {
	// Maximum number of previous bets we keep.
	private static final int MAX_DEPTH = 8;

	// Uniform prior weight per bucket.
	private static final double INITIAL_PRIOR = 0.05;

	// Logging.
	private Logger log = Logger.getInstance();

	public Map nodes;

	public BetTrie() {
		nodes = new TreeMap();
		init();
	}

	private void init() {
	}

	public void seed() {
		// Populate a prior distribution histogram with a smooth prior.
		double[] initialPrior = new double[BetNode.getNumBuckets()];
		// With 20 buckets, gradientTaper = 15 and gradientSum = 15 * 16 / 2 = 120.
		double gradientTaper = 0.75f * BetNode.getNumBuckets();
		double gradientSum = gradientTaper * (gradientTaper + 1.0f) / 2.0f;
		for (int i = 0; i < BetNode.getNumBuckets(); ++i) {
			initialPrior[i] = INITIAL_PRIOR;
			// Buckets 0..5 keep 0.05. Buckets 6..15 add (i - 4) / 120, so bucket 15 gets 0.05 +
			// 11/120, about 0.142. Buckets 16..19 copy bucket 15.
			if (i > 0.75f * BetNode.getNumBuckets()) {
				// Flat edges.
				initialPrior[i] = initialPrior[(int)(0.75f * BetNode.getNumBuckets())];
			} else if (i > 0.25f * BetNode.getNumBuckets()) {
				// Taper up to the flat edge.
				initialPrior[i] += (double)(i - 4) / gradientSum;
			}
		}

		// Seed children based on the previous bet 0 .. 8.
		for (int j = 0; j <= MAX_DEPTH; ++j) {
			BetNode node = new BetNode(j);
			node.initialize(initialPrior);
			// Replaces any node already at that key, dropping its data.
			nodes.put(new Integer(j), node);
		}

		// Jump start: we're in the game, man!
		scaleAll(1.0f);
	}

	// Scale all histograms so the total data points in each row scale to "delta".
	public void scaleAll(double delta) {
		// delta must be non-negative. Only keys 0..MAX_DEPTH are rescaled, so a node that
		// addSituation made for a larger count is left as is.
		assert delta >= 0.0f;

		// Expand or retract to delta.
		for (int j = 0; j <= MAX_DEPTH; ++j) {
			BetNode node = (BetNode) nodes.get(new Integer(j));
			if (node != null) {
				node.rescale(delta);
			}
		}
	}

	// Update probabilities given an actual situation outcome.
	public void addSituation(HandSituation situation) {
		// A node created here has no prior loaded, only this observation.
		BetNode node = (BetNode) nodes.get(new Integer(situation.getLowerCount()));
		if (node == null) {
			// If there was no bet outcome yet...
			node = new BetNode(situation.getLowerCount());
			node.update(situation);
			nodes.put((new Integer(situation.getLowerCount())), node);
		} else {
			// Otherwise, update the existing context...
			node.update(situation);
		}
	}

	// Returns a probability that the current situation was < nth percentile.
	public double getProbability(double uncertainty, int lowerCount) {
		BetNode node = (BetNode) nodes.get(new Integer(lowerCount));
		if (node == null) {
			// -1 means there is no node for this count, not a probability.
			return -1.0f;
		} else {
			return node.getProbability(uncertainty);
		}
	}

	// Returns the non-decayed data count of the node for a specific bet count.
	public double getAverage(int lowerCount) {
		BetNode node = (BetNode) nodes.get(new Integer(lowerCount));
		if (node == null) {
			// Zero when no node exists. Seeded nodes already report 1.0 here, because scaleTo sets
			// the real sum to its target.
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
		BetTrie betTrie = new BetTrie();

		// Empty contructor and dump.  Initialization is normally calling seed().
		Logger.getInstance().println("Empty b1...");
		Logger.getInstance().println("BetTrie:");
		Logger.getInstance().println("--------");
		betTrie.dump();

		Logger.getInstance().println("\nSeeding betTrie...");
		betTrie.seed();
		Logger.getInstance().println("BetTrie:");
		Logger.getInstance().println("--------");
		betTrie.dump();

		betTrie.scaleAll(1.0f);
		betTrie.dump();
	}
}
