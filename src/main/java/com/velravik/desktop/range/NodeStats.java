package com.velravik.desktop.range;

import com.velravik.desktop.util.Logger;

/**
 * Each row holds a decayed histogram of positions in 0..1 over NUM_BUCKETS equal buckets, plus one
 * undecayed running total. row is always 0.
 */
public class NodeStats {

	public static final double EPSILON = 1e-7;
	public static final int NUM_BUCKETS = 20;
	public static final int NUM_ROWS = 1;
	protected double[][] counts;  // Bottom N percentile summary.

	/**
	 * Needs one entry per row, matching NUM_ROWS, as does decayedSums.
	 */
	protected double[] decayRates = {
		0.94
	};

	private double[] decayedSums = {
		0.0f  // x = 0
	};

	private double realSum;
	private int row;

	public NodeStats() {
		counts = new double[NUM_ROWS][NUM_BUCKETS];
		realSum = 0.0f;
		row = 0;
	}

	// Clear the counter and load a histogram with specific count region.
	public void loadCounts(double[] initialHistogram) {
		// realSum returns to 0 while the decayed sum takes the prior's total, so a prior adds no
		// real count.
		assert initialHistogram.length == NUM_BUCKETS;
		for (int x = 0; x < NUM_ROWS; ++x) {
			for (int y = 0; y < NUM_BUCKETS; ++y) {
				counts[x][y] = initialHistogram[y];
			}

			decayedSums[x] = 0.0;
			for (int y = 0; y < NUM_BUCKETS; ++y) {
				decayedSums[x] += initialHistogram[y];
			}
		}

		realSum = 0.0;

		onUpdate();
	}

	// Scale the NodeStats histogram table so that its total is target.
	public void scaleTo(double target) {
		// Needs a loaded histogram, since decayedSums is the divisor. For example, 20 buckets of
		// 0.05 scaled to 10 become 0.5 each. realSum is also set to target.
		assert target >= 0.0f;
		for (int x = 0; x < NUM_ROWS; ++x) {
			assert decayedSums[x] >= EPSILON;
			double coefficient = target / decayedSums[x];
			for (int i = 0; i < NUM_BUCKETS; ++i) {
				counts[x][i] = coefficient * counts[x][i];
			}
			decayedSums[x] = target;
		}
		realSum = target;

		onUpdate();
	}

	// Rank the given hand percentile with a confidence radius.
	public void addObservation(double position, double confidence) {
		// position must be in 0..1 and confidence in (0, 1].
		assert !(position < 0.0f);
		assert !(position > 1.0f);
		assert !(confidence <= 0.0f);
		assert !(confidence > 1.0f);

		// The bucket is (int)(position * 20 - EPSILON). 0.25 lands in 4, 1.0 in 19 rather than
		// past the end, and 0.0 truncates to 0. The sum ages like the counts, for example 1 + 0.94
		// * 10 = 10.4 after scaleTo(10).
		for (int x = 0; x < NUM_ROWS; ++x) {
			// p ages the old counts. At rate 0.94 with weight 1 it is 0.94.
			double p = Discounts.posterior(decayRates[x], confidence);

			// Age the histogram.
			for (int y = 0; y < NUM_BUCKETS; ++y) {
				counts[x][y] *= p;
			}

			// Update the new sample.
			counts[x][(int)(position * NUM_BUCKETS - EPSILON)] += confidence;

			// Update the decayed sum.
			decayedSums[x] = confidence + p * decayedSums[x];
		}

		// Update the non-decayed sum.
		realSum += confidence;

		onUpdate();
	}

	public double getProbability(double position) {
		return getProbabilityInRow(row, position);
	}

	// Cumulative probability below the given position in row x, normalized to 1.0.
	public double getProbabilityInRow(int x, double position) {
		assert decayedSums[x] >= EPSILON;

		double sum = 0.0f;
		// Ugly hack to fix double precision error
		int valueTile = (int)(position * NUM_BUCKETS - EPSILON);
		for (int i = 0; i < NUM_BUCKETS && i < valueTile; ++i) {
			sum += counts[x][i];
		}
		// Half of the containing bucket counts as below. With 20 buckets of 0.05, position 0.5
		// gives (9 * 0.05 + 0.025) / 1.0 = 0.475.
		return (sum + counts[x][valueTile] / 2.0f) / decayedSums[x];
	}

	/**
	 * p needs NUM_BUCKETS entries. Unlike getProbabilityInRow, an empty histogram is accepted.
	 */
	static public double cumulativeProbability(double[] p, double position) {
		double sum = 0.0f;
		// Ugly hack to fix double precision error
		int valueTile = (int)(position * NUM_BUCKETS - EPSILON);
		double cumulativeSum = 0.0f;
		for (int i = 0; i < NUM_BUCKETS; ++i) {
			if (i < valueTile) sum += p[i];
			cumulativeSum += p[i];
		}

		// Count half of the target bucket.
		double cumulativeResult = sum + p[valueTile] / 2.0f;

		// If the histogram is empty, return the position itself.
		if (cumulativeSum <= 0.0f) {
			return position;
		} else {
			assert cumulativeSum != 0.0f;
			return cumulativeResult / cumulativeSum;
		}
	}

	public void printCurrent() {
		printRow(row);
	}

	public void printAll() {
		for (int x = 0; x < NUM_ROWS; ++x) {
			printRow(x);
		}
	}

	public void printRow(int x) {
		printHistogram(counts[x], 8);
	}

	public static void printHistogram(double[] histogram, int height) {
		// Find the max height.
		double max = EPSILON;
		for (int i = 0; i < histogram.length; ++i) {
			if (histogram[i] > max) {
				max = histogram[i];
			}
		}

		// Print the histogram backwards!
		for (int y = height; y > 0; --y) {
			for (int i = 0; i < histogram.length; ++i) {
				// Bars are scaled so the tallest reaches height rows.
				int scaledHeight = (int) Math.round(histogram[i] / max * height);
				if (scaledHeight >= y) {
					System.out.print("*");
				} else {
					System.out.print(" ");
				}
			}
			System.out.println();
		}

		// Print a flatline.
		for (int i = 0; i < histogram.length; ++i) {
			System.out.print("-");
		}
		System.out.print("\n\n");
	}

	// Get things...
	@Override
	public String toString() {
		return "rate = " + decayRates[row] + ", " +
		       "hist decayed " + "size = " + decayedSums[row] +  ", " +
		       "real weighted size = " + realSum;
	}

	/**
	 * These read row 0, the only row in use.
	 */
	public double getDecayedSum() { return decayedSums[row]; }
	public double getRealSum() { return realSum; }

	public static int getNumBuckets() { return NUM_BUCKETS; }
	public static int getNumRows() { return NUM_ROWS; }

	public int getRow() { return row; }

	public double getDecayRate() { return decayRates[row]; }
	/**
	 * This returns the field itself, so writes to the array change this object.
	 */
	public double[] getDecayRates() { return decayRates; }

	public double[] getCurrentCounts() { return getRowCounts(row); }
	public double[] getRowCounts(int x) { return counts[x]; }
	/**
	 * The arrays are returned without copying, so writes change the histogram.
	 */
	public double[][] getAllCounts() { return counts; }

	public double getDecayedSumAt(int x) { return decayedSums[x]; }
	public double[] getDecayedSums() { return decayedSums; }

	// Hook for subclasses.
	public void onUpdate() { }

	public static void demo() {
		NodeStats histogram = new NodeStats();

		// Seed with 20 defaults at 0.05 each.
		double[] initialHistogram = new double[NUM_BUCKETS];
		for (int i = 0; i < NUM_BUCKETS; ++i) {
			initialHistogram[i] = 0.05;
		}
		Logger log = Logger.getInstance();
		log.println("Seeding...");
		histogram.loadCounts(initialHistogram);
		histogram.printAll();

		// Normalize to 10 items.
		log.println("Scaling to 10 datapoints...");
		histogram.scaleTo(10);
		histogram.printAll();

		// Transition 1: 0.25.
		log.println("Adding .25 hand");
		histogram.addObservation(0.25, 1.0f);
		histogram.printAll();

		// Transition 2: 0.25.
		log.println("Adding .25 hand");
		histogram.addObservation(0.25, 1.0f);
		histogram.printAll();

		// Transition 3: 0.5.
		log.println("Adding .5 hand");
		histogram.addObservation(0.5, 1.0f);
		histogram.printAll();

		// Transition 4: 0.75.
		log.println("Adding .75 hand");
		histogram.addObservation(0.75, 1.0f);
		histogram.printAll();

		// Transition 5: 0.75.
		log.println("Adding .75 hand");
		histogram.addObservation(0.75, 1.0f);
		histogram.printAll();
	}

}
