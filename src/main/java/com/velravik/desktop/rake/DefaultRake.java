/*
 * A rake schedule that depends on betting structure, table size and pot size. computeRake gives
 * the rake for a running pot total, and the inherited distributeRake calls it once per side pot
 * with the cumulative total. getDescription fills message-pattern arguments that describe the same
 * schedule for display. Pre-flop hands always yield zero.
 */
package com.velravik.desktop.rake;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

public class DefaultRake extends AbstractRake {

	@Override
	public String getDescription(int numPlayers, boolean noLimit,
			double bigBlindSize) {

		// Each branch fills args with display strings: rate or amount, threshold and cap. args[3]
		// is set only for the schedules that need an extra threshold in the text.
		String text = new String();
		Object[] args = new Object[4];

		if (noLimit) {
			if (numPlayers >= 2 && numPlayers <= 3) {
				args[0] = "0.05";
				args[1] = "1.00";
				args[2] = "1.00";
			} else if (numPlayers >= 4 && numPlayers <= 5) {
				args[0] = "0.05";
				args[1] = "1.00";
				args[2] = "2.00";
			} else if (numPlayers >= 6) {
				args[0] = "0.05";
				args[1] = "1.00";
				args[2] = "3.00";
			}
		} else {
			if (bigBlindSize <= 1.) {
				args[0] = "0.50";
				args[1] = "5.00";
				args[2] = "1.00";
				args[3] = "20";
			} else if (bigBlindSize >= 2. && bigBlindSize <= 10.) {
				if (numPlayers >= 2 && numPlayers <= 3) {
					args[0] = "1.00";
					args[1] = "20";
					args[2] = "1.00";
				} else if (numPlayers >= 4 && numPlayers <= 5) {
					args[0] = "1.00";
					args[1] = "20";
					args[2] = "2.00";
				} else if (numPlayers >= 6) {
					args[0] = "1.00";
					args[1] = "20";
					args[2] = "3.00";
				}
			} else if (bigBlindSize >= 15. && bigBlindSize <= 40.) {
				if (numPlayers >= 2 && numPlayers <= 3) {
					args[0] = "1.00";
					args[1] = "40";
					args[2] = "1.00";
				} else if (numPlayers >= 4 && numPlayers <= 5) {
					args[0] = "1.00";
					args[1] = "40";
					args[2] = "2.00";
					args[3] = "70";
				} else if (numPlayers >= 6) {
					args[0] = "1.00";
					args[1] = "40";
					args[2] = "3.00";
					args[3] = "100";
				}
			}
		}

		// If a fourth argument was set, the longer pattern is used. Otherwise the shorter pattern
		// is formatted with three arguments.
		if (args[3] == null)
			text = Messages.getFormattedString("Rake.RakeDescriptionFromAPattern", args);
		else
			text = Messages
					.getFormattedString("Rake.RakeDescriptionFromAFromAPattern", args);

		return text;
	}

	@Override
	public String getTitle() {
		return Messages.getString("Rake.DefaultRake.RakeTitle");
	}

	@Override
	public double computeRake(HandState hand, double involvedChips) {

		// Hands that end before the flop are never raked, so distributeRake gets zero for every
		// pot.
		if (hand.isPreFlop())
			return 0.0;

		double bigBlind = hand.getBigBlindSize();
		int numPlayers = hand.getNumPlayers();
		double rake = 0.0;

		if (hand.isNoLimit()) {
			// The chip amount is truncated to whole chips before the 5% is applied. For example,
			// 37.80 becomes 37, which gives 1.85 and is then capped by table size. The caps are 1,
			// 2 or 3 for 2–3, 4–5 or 6–10 players.
			rake = 0.05 * ((int) involvedChips);

			if (numPlayers >= 2 && numPlayers <= 3 && rake > 1.)
				rake = 1.;

			if (numPlayers >= 4 && numPlayers <= 5 && rake > 2.)
				rake = 2.;

			if (numPlayers >= 6 && numPlayers <= 10 && rake > 3.)
				rake = 3.;

			return rake;
		}

		// Fixed Limit

		// Big blind 0.50 or 1.00 ( max 1.00 )
		if (bigBlind == .5 || bigBlind == 1.0) {
			// This fixed-limit case needs an exact big blind of 0.5 or 1.0. Pots under 5 give
			// zero, and the rake then steps through 0.5, 0.75 and 1.
			if (involvedChips >= 5. && involvedChips < 12.)
				rake = .5;

			if (involvedChips >= 12. && involvedChips < 20.)
				rake = .75;

			if (involvedChips >= 20.)
				rake = 1.;

			return rake;
		}

		// Big blind 2 to 10 ( max 3.00 )
		if (bigBlind >= 2. && bigBlind <= 10.) {
			// The rake rises in 0.5 steps for each 10 chips from 20 upward, up to a cap set by
			// player count. For example, a 45-chip pot with 6 players gives 2.00.
			if (numPlayers >= 2 && numPlayers <= 3) {
				if (involvedChips >= 20.)
					rake = 1.;
			} else if (numPlayers >= 4 && numPlayers <= 5) {
				if (involvedChips >= 20. && involvedChips < 30.)
					rake = 1.;

				if (involvedChips >= 30. && involvedChips < 40.)
					rake = 1.5;

				if (involvedChips >= 40.)
					rake = 2.;
			} else if (numPlayers >= 6 && numPlayers <= 10) {
				if (involvedChips >= 20. && involvedChips < 30.)
					rake = 1.;

				if (involvedChips >= 30. && involvedChips < 40.)
					rake = 1.5;

				if (involvedChips >= 40. && involvedChips < 50.)
					rake = 2.;

				if (involvedChips >= 50. && involvedChips < 60.)
					rake = 2.5;

				if (involvedChips >= 60.)
					rake = 3.;
			}

			return rake;

		}

		// Big blind 15 and above ( max 3.00 )
		if (bigBlind >= 15.) {
			// These are the same steps with higher thresholds: from 40, one step per 15 chips. For
			// example, a 90-chip pot with 8 players gives 2.5.
			if (numPlayers >= 2 && numPlayers <= 3) {
				if (involvedChips >= 40.)
					rake = 1.;
			} else if (numPlayers >= 4 && numPlayers <= 5) {
				if (involvedChips >= 40. && involvedChips < 55.)
					rake = 1.;

				if (involvedChips >= 55. && involvedChips < 70.)
					rake = 1.5;

				if (involvedChips >= 70.)
					rake = 2.;
			} else if (numPlayers >= 6 && numPlayers <= 10) {
				if (involvedChips >= 40. && involvedChips < 55.)
					rake = 1.;

				if (involvedChips >= 55. && involvedChips < 70.)
					rake = 1.5;

				if (involvedChips >= 70. && involvedChips < 85.)
					rake = 2.;

				if (involvedChips >= 85. && involvedChips < 100.)
					rake = 2.5;

				if (involvedChips >= 100.)
					rake = 3.;
			}

			return rake;
		}

		// Fixed-limit big blinds outside the listed ranges, such as 1.5 or 12, fall through to
		// zero.
		return 0.0;

	}
}
