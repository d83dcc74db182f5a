/*
 * A rake policy that always returns zero and an empty description. Only its title comes from
 * localized messages.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class NoRake extends AbstractRake {

	@Override
	public double computeRake(HandState hand, double involvedChips) {
		return 0.0;
	}

	@Override
	public String getDescription(int numPlayers, boolean noLimit,
			double blind) {
		return "";
	}

	@Override
	public String getTitle() {
		return Messages.getString("Rake.NoRake.RakeTitle");
	}

}
