package com.velravik.desktop.range;

import com.velravik.desktop.util.Logger;

/**
 * Weighted histogram of observed equities for one seat, with older observations fading by DECAY
 * each time a new one arrives.
 */
public class EquityHistogram {

	private static final boolean CHECKS_ENABLED = true;
	
	protected static final double EPSILON = 1.0e-07;

	protected static final int BUCKETS = 20;
	
	protected double[] buckets = new double[BUCKETS];

	protected static final double DECAY = 0.95;
	
	protected int seat = -1;

	private double totalWeight = 0.0;

	private double profitSum = 0.0;

	private double equitySum = 0.0;

	Logger logger = Logger.getInstance();

	public EquityHistogram(int _seat) {
		this.seat = _seat;
	}

	/**
	 * Replaces the counts and resets totalWeight to their sum; equitySum and profitSum are left
	 * unchanged.
	 */
	protected void setBuckets(final double[] _buckets) {
		assert _buckets.length == this.buckets.length;
		totalWeight = 0.0;
		for (int i = 0; i < BUCKETS; ++i) {
			this.buckets[i] = _buckets[i];
			totalWeight += _buckets[i];
		}
	}

	/**
	 * Modifies total weight without modifying percentages.
	 */
	protected void scale(double totalWeight) {
		// The current totalWeight must be nonzero, or every bucket and sum becomes infinite or
		// NaN.
		double scalingFactor = totalWeight / this.totalWeight;
		for (int i = 0; i < BUCKETS; ++i) {
			this.buckets[i] *= scalingFactor;
		}
		this.totalWeight = totalWeight;
		this.equitySum *= scalingFactor;
		this.profitSum *= scalingFactor;
	}

	public void addObservation(HandSituation handSituation) {
			double equity = handSituation.getStrength();
		if (equity < 0.0) {
			// strength unknown, nothing to record
			return;
		}
		double observationWeight = 1.0;

		// first step is to decay all the counts by the decay factor
		double decayFactor = Discounts.posterior(DECAY, observationWeight);
		for (int i = 0; i < BUCKETS; ++i) {
			this.buckets[i] *= decayFactor;
		}

		this.profitSum =
				(decayFactor * this.profitSum)
						+ (observationWeight * handSituation
								.getAmount());
		
		this.equitySum =
				(decayFactor * this.equitySum)
						+ (observationWeight * equity);

		// second step is to add the weight into the proper bucket
		int bucket = (int) ((equity * BUCKETS) - EPSILON);
		this.buckets[bucket] += observationWeight;

		// Decayed like the buckets, so it stays equal to their sum.
		totalWeight = (decayFactor * totalWeight) + observationWeight;
	}

	/**
	 * Returns the fraction of the total weight that lies below the given
	 * equity, counting half of the bucket that contains it, or -1 if there
	 * is no weight yet.
	 */
	public double cumulativeBelow(double value) {
		// Guards the division below while nothing has been observed.
		if (totalWeight < EPSILON) {
			return -1.0;
		}
		double accum = 0.0;
		// Same mapping as addObservation, so value must also lie in [0, 1].
		int bucket = (int) ((value * BUCKETS) - EPSILON);

		for (int i = 0; i < BUCKETS && i < bucket; ++i) {
			accum += this.buckets[i];
		}
		accum += this.buckets[bucket] / 2.0;
		return accum / this.totalWeight;
	}

	public static int bucketCount() {
		return BUCKETS;
	}

	public void log() {
		Logger.getInstance().log(toString());
	}

	@Override
	public String toString() {
		String out = seat + " " + Logger.format(getAverageEquity(), 3) + " ["
				+ Logger.format(getTotalWeight(), 3) + "] $"
				+ Logger.format(getAverageProfit(), 2);
		out += ", [";
		for (int i = 0; i < BUCKETS; ++i) {
			if (i != 0) {
				out += "|";
			}
			out += Logger.format(buckets[i] / getTotalWeight(), 3);
		}
		return out + "]";
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public double getAverageProfit() {
		return profitSum / totalWeight;
	}

	public double getAverageEquity() {
		return equitySum / totalWeight;
	}

}
