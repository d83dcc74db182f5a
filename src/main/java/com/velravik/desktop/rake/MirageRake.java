/*
 * A percentage rake: 10% of the involved chips after the flop, rounded down to a whole number and
 * capped at 4.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class MirageRake extends AbstractRake {

	@Override
	public String getDescription(int numPlayers, boolean noLimit,
			double bigBlindSize) {
		return Messages.getFormattedString("Rake.RakeDescriptionPercentPattern", new Object[] {"10", "4.00"});
	}

	@Override
	public String getTitle() {
		return Messages.getString("Rake.MirageRake.RakeTitle");
	}

	@Override
	public double computeRake(HandState hand, double involvedChips) {
		double bigBlind = hand.getBigBlindSize();
		int numPlayers = hand.getNumPlayers();

		if (hand.isPreFlop())
			return 0.;

		// The result is truncated by the int cast. For example, 37.5 chips gives 3.75, which
		// becomes 3, and 60 chips gives 6, which is capped at 4.
		int rake = (int) (.10 * involvedChips);

		if (rake > 4.)
			rake = 4;

		return rake;
	}

}
