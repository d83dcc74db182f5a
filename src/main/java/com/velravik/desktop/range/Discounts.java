package com.velravik.desktop.range;

public class Discounts {
	private static final boolean CHECK = true;	

	// Decay factor applied to old counts when adding an observation of the given weight.
	public static double posterior(double discount, double duplicates) {
		// At rate 0.94, weight 1 gives 0.94 and weight 0.5 gives 0.94 / 0.97, about 0.969.
		double result = discount / ((1.0f - discount) * duplicates + discount);
		return result;
	}
}
