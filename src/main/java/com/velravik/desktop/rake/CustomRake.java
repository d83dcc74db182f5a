/*
 * A rake policy that takes nothing: computeRake returns zero for every hand and amount, so the
 * inherited distributeRake gives each side pot zero. Title and description are localized message
 * strings.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class CustomRake extends AbstractRake {
	private boolean enabled = true;
	private double tierHigh = 10;
	private double tierMid = 6;
	private double tierLow = 3;

	@Override
	public String getDescription(int numPlayers, boolean noLimit,
			double bigBlindSize) {
		return Messages.getString("Rake.CustomRake.RakeDescription");
	}

	@Override
	public String getTitle() {
		return Messages.getString("Rake.CustomRake.RakeTitle");
	}

	@Override
	public double computeRake(HandState hand, double involvedChips) {
		return 0.;
	}

}
