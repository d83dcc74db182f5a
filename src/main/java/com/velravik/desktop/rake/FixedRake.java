/*
 * A flat rake: every hand whose involved chips reach minimumPot pays the same rate amount. The
 * rate can be changed later with setRate.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class FixedRake extends AbstractRake {

	double rate = 0.0;
	double minimumPot = 0.0;

	public FixedRake(double rate, double minimumPot) {
		this.rate = rate;
		this.minimumPot = minimumPot;
	}

	public FixedRake(double rate) {
		this(rate, 0.);
	}
	
	public FixedRake() {
		this(0., 0.);
	}
	
	public void setRate(double rate) {
		this.rate = rate;
	}

	@Override
	public double computeRake(HandState hand, double involvedChips) {
		// Amounts below the threshold give zero. With the default threshold of 0, any non-negative
		// amount pays the full rate.
		if (involvedChips < minimumPot)
			return 0;

		return rate;
	}

	@Override
	public String getDescription(int numPlayers, boolean noLimit,
			double bigBlindSize) {
		return Messages.getString("Rake.FixedRake.RakeDescription");
	}

	@Override
	public String getTitle() {
		return Messages.getString("Rake.FixedRake.RakeTitle");
	}

}
