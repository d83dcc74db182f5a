/*
 * Builds a fixed-width text summary of one recorded hand: a header, then one row per seat with
 * that seat's actions per betting stage, stacks and hole cards, and an optional rake row. The
 * constructor replays the hand through a TableSession with this object registered as a
 * GameObserver. The event callbacks fill per-seat action lists, posted-blind flags, column widths
 * and pot sizes, which toString then lays out. formatHandRecord wraps both steps and turns any
 * failure into an error text.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.GameObserver;

import com.velravik.desktop.game.TableSession;
import com.velravik.desktop.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HandRecordFormatter implements GameObserver {

	/**
	 * The verbose and compact flags pick the header style. When neither is set, only the seat rows
	 * are written.
	 */
	private static boolean verbose = false;

	private static boolean compactFormat = true;

	private static boolean showRake = true;

	private GameInfo gameInfo;

	private Hand2 table;

	/**
	 * Indexed [seat][stage] for 10 seats and 4 betting stages; each list holds Action objects in
	 * the order they happened.
	 */
	private List[][] actionsByStageAndSeat = new List[10][4];

	private boolean[] blindPosted = new boolean[10];

	/**
	 * Slots 0 to 3 hold the total pot when stages 1 to 4 begin, and slot 4 holds the final pot. -1
	 * marks a slot that was never set.
	 */
	private double[] potSizes = new double[5];

	/**
	 * Per stage, the largest number of actions any one seat made. Each action prints as one
	 * letter, so this is also the column width.
	 */
	private int[] columnWidths = new int[4];

	public HandRecordFormatter(Hand2 table, boolean gameInProgress) {
		this.table = table;

		for (int seat = 0; seat < 10; seat++) {
			for (int stage = 0; stage < 4; stage++) {
				actionsByStageAndSeat[seat][stage] = new ArrayList();
			}
			blindPosted[seat] = false;
		}

		for (int i = 0; i < 5; i++) {
			potSizes[i] = -1;
		}

		for (int i = 0; i < 4; i++) {
			columnWidths[i] = 0;
		}

		// replay the hand so that this observer collects its actions and pot sizes
		HandList2 hl = new HandList2();
		hl.addHand(this.table);
		TableSession dcm = new TableSession(hl, null);
		dcm.initialize();
		dcm.addGameObserver(this);
		// The replay has no user interaction and no sound or other output, so it can run only to
		// drive the observer callbacks.
		dcm.setInteractive(false);
		dcm.getOptions().setSilent(true);
		dcm.loadHands();
		dcm.play();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (verbose) {
			sb.append(table.getTableInfo().getSiteName() + " #" + table.getGameNumber());
			sb.append((table.getTournamentNumber() == -1) ? "" : ", T#" + table.getTournamentNumber());
			sb.append("\n" + ((table.isNoLimit()) ? "No " : "") + "Limit Texas Holdem (" + table.getStakes() + ")");
			sb.append("\nTable " + table.getTableInfo().getTableName());

			// Example: a timestamp renders as "March 05, 2010 - 14:30:00 (CET)".
			sb.append("\n" + new SimpleDateFormat("MMMM dd, yyyy - HH:mm:ss (zzz)").format(new Date(table.getTimestamp())));
			sb.append('\n');

			if (table.getBoard() != null && table.getBoard().size() > 0) {
				sb.append("Board: " + table.getBoard());
				sb.append('\n');
			}

			if (table.getBets() != null && table.getBets().length > 0) {
				sb.append("Bets: ");
				for (int i = 0; i < table.getBets().length; i++) {
					if (i != 0)
						sb.append(", ");
					sb.append(Action.formatCash(table.getBets()[i]));
				}
				sb.append('\n');
			}

			if (potSizes != null && potSizes.length > 0) {
				sb.append("Pot size: ");
				for (int i = 0; i < potSizes.length; i++) {
					// Unset slots (-1) and zero pots are skipped, so only stages actually reached
					// are shown.
					if (potSizes[i] > 0) {
						sb.append(Logger.padLeft(Action.formatCash(potSizes[i]), 10));
					}
				}
				sb.append('\n');
			}

			sb.append('\n');
		} else if (compactFormat) {
			sb.append(table.getTableInfo().getSiteName() + " G#" + table.getGameNumber());
			sb.append((table.getTournamentNumber() == -1) ? "" : ", T#" + table.getTournamentNumber());
			sb.append('\n');
			sb.append("Texas Hold'em - (" + table.getStakes() + ")");
			sb.append('\n');

			if (table.getBoard() != null && table.getBoard().size() > 0) {
				sb.append("Board: " + table.getBoard());
				sb.append('\n');
			}

			if (table.getBets() != null && table.getBets().length > 0) {
				sb.append("Bets: ");
				for (int i = 0; i < table.getBets().length; i++) {
					if (i != 0)
						sb.append(", ");
					sb.append(Action.formatCash(table.getBets()[i]));
				}
				sb.append('\n');
			}

			sb.append('\n');
		}

		int nameLength = longestNameLength(table);
		for (int seat = 0; seat < 10; seat++) {
			if (table.getPlayerName(seat) != null) {
				// Seat numbers are printed 1-based, and ">" marks the hero. For example, hero at
				// seat index 2 gives " 3> ".
				sb.append(Logger.padLeft((seat + 1) + ((table.getHeroSeat() != seat) ? ") " : "> "), 4));
				// " *" marks the button. The two-character suffix keeps every name padded to the
				// same width.
				sb.append(Logger.padRight(
						table.getPlayerName(seat) + ((table.getButtonSeat() != seat) ? "  " : " *"), nameLength
								+ 2));

				if (table.isSittingIn(seat)) {
					if (blindPosted[seat]) {
						sb.append("P");
					} else
						sb.append(" ");

					for (int stage = 0; stage < 4; stage++) {
						ArrayList actions = (ArrayList) actionsByStageAndSeat[seat][stage];

						StringBuffer prefact = new StringBuffer("  ");
						// An extra leading space shifts seats that act before the big blind
						// preflop, or up to the button after the flop.
						if (stage == 0) {
							if (seat < table.getBigBlindSeat())
								prefact.append(" ");
						} else {
							if (seat <= table.getButtonSeat())
								prefact.append(" ");
						}

						// The prefix is 2 or 3 characters, so width+3 fits it. For example, width
						// 3 with prefix "   " and actions "crc" gives 6 characters.
						sb.append(Logger.padRight(prefact+ actionsToString(actions),
								columnWidths[stage] + 3));
					}

					sb.append("  ");
					sb.append(Logger.padLeft(Action.formatCash(table.getStartingStack(seat)), 10));
					// The Hand2 decides which stored seat amount is shown as the closing total.
					if (table.useSecondTotal()) {
						sb.append(Logger.padLeft(Action.formatCash(table.getSeatAmount(seat, 2)), 10));
					} else {
						sb.append(Logger.padLeft(Action.formatCash(table.getSeatAmount(seat, 3)), 10));
					}

					sb.append("  " + table.getHoleCards(seat));
				} else
					sb.append("   (sitting out)");

				sb.append('\n');
			}
		}
		// The rake row pads blank stage columns of the same widths, so the amount lines up under
		// the totals column.
		if (showRake && table.getRake() > 0) {
			sb.append(Logger.padLeft(" ", 4));
			sb.append(Logger.padRight("RAKE", nameLength + 2));
			sb.append(" ");
			for (int stage = 0; stage < 4; stage++) {
				sb.append(Logger.padRight("", columnWidths[stage] + 3));
			}
			sb.append("  ");
			sb.append(Logger.padLeft("", 10));
			sb.append(Logger.padLeft(Action.formatCash(table.getRake()), 10));
			sb.append('\n');
		}

		sb.append('\n');

		return sb.toString();
	}

	private static int longestNameLength(Hand2 table) {
		int nameLength = 0;
		for (int seat = 0; seat < 10; seat++) {
			// Only seats with a player index of 0 or more count toward the width, and
			// getPlayerName must not be null for them.
			if (table.seatPlayers[seat] >= 0) {
				if (table.getPlayerName(seat).length() > nameLength) {
					nameLength = table.getPlayerName(seat).length();
				}
			}
		}
		return nameLength;
	}

	public void recordAction(int seat, int stage, Action action) {
		// A blind post matching the table's blind amount only sets the seat's P flag and is not
		// listed in the stage columns.
		if (action.equivalent(Action.postBlindAction(table.getBlindAmount()))) {
			blindPosted[seat] = true;
		} else {
			actionsByStageAndSeat[seat][stage].add(action);
			// Each add lengthens a list by one, so a single increment is enough to keep the width
			// equal to the longest list in the stage.
			if (actionsByStageAndSeat[seat][stage].size() > columnWidths[stage]) {
				columnWidths[stage]++;
			}
		}
	}

	private static String actionsToString(ArrayList actions) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < actions.size(); i++) {
			sb.append(actionCode((Action) actions.get(i)));
		}
		return sb.toString();
	}

	// one-letter code per action type
	private static String actionCode(Action action) {
		// Types not listed print nothing but still count toward the column width.
		switch (action.getType()) {
		case 0:
			return "f";
		case 1:
			return "k";
		case 2:
			return "c";
		case 3:
			return "b";
		case 4:
			return "r";
		case 5:
			return "s";
		case 6:
			return "l";
		case 7:
			return "p";
		case 8:
			return "-";
		case 9:
			return "m";
		case 10:
			return "a";
		case 11:
			return "w";
		default:
			return "";
		}
	}

	public void gameStartEvent(GameInfo info) {
		gameInfo = info;
	}

	public void gameOverEvent() {
		// Needs gameStartEvent to have run first; otherwise gameInfo is null.
		potSizes[4] = gameInfo.getTotalPotSize();
	}

	public void stageEvent(int stage) {
		// Stage 0 has no slot, because the pot before preflop action is not recorded.
		if (stage > 0) {
			potSizes[stage - 1] = gameInfo.getTotalPotSize();
		}
	}

	public void actionEvent(int seat, Action action) {
		// Files the action under the stage the replay reports as current.
		recordAction(seat, gameInfo.getStage(), action);
	}

	public void winEvent(int position, double winAmount, String handName) {
	}

	public void dealHoleCardsEvent() {
	}

	public void showdownEvent(int arg0, Card arg1, Card arg2) {
	}

	public void gameStateChanged() {
	}

	/**
	 * Formats a hand in one call. AssertionError is an Error, not an Exception, so it needs its
	 * own catch. Both failures return an error header followed by the hand's own text.
	 */
	public static String formatHandRecord(Hand2 table, boolean gameInProgress) {
		try {
			HandRecordFormatter filter = new HandRecordFormatter(table,
					gameInProgress);
			return filter.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "Error Reading Hand Record:\n" + e + "\n\n" + table;
		} catch (AssertionError e) {
			e.printStackTrace();
			return "Error Reading Hand Record:\n" + e + "\n\n" + table;
		}
	}

}
