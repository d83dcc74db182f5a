/*
 * Holds the fixed facts of one deal: seat count, blind sizes, button and hero positions, and each
 * player's name and stack, under compact indexes 0..numPlayers-1. It is built from raw arrays or
 * from a GameInfo snapshot, where only seats still in the game are kept and renumbered. Betting
 * code then reads it through the alias methods and walks the table with nextSeat and
 * getFirstToAct.
 */
package com.velravik.desktop.holdem.betting;

import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.util.Logger;

public class DealState {
	public boolean reverseBlinds = true;
	private double bigBlind = 10.00f;
	private double doubleBigBlind = 20.00f;
	private int numPlayers = 0;
	private int buttonIndex = -1;
	private String[] names = null;
	private double[] bankrolls = null;
	private int heroIndex = 0;
	private Logger log = Logger.getInstance();

	public DealState(int numPlayers, int blindSize, int buttonIndex,
	    String[] names, int[] bankrolls, boolean reverseBlinds) {
		this.numPlayers = numPlayers;
		// setBigBlind doubles its argument, so blindSize 5 gives bigBlind 10 and doubleBigBlind
		// 20; heroIndex stays 0 on this path.
		setBigBlind(blindSize);
		this.buttonIndex = buttonIndex;
		this.reverseBlinds = reverseBlinds;

		// Copies the first numPlayers entries, so both source arrays need at least that many; int
		// stacks become doubles.
		this.names = new String[numPlayers];
		this.bankrolls = new double[numPlayers];
		for (int i = 0; i < numPlayers; ++i) {
			this.names[i] = new String(names[i]);
			this.bankrolls[i] = bankrolls[i];
		}
	}

	public DealState(GameInfo info, int heroIndex) {
		reverseBlinds = info.isReverseBlinds();
		bigBlind = info.getBigBlindSize();
		doubleBigBlind = 2.0f * info.getBigBlindSize();
		numPlayers = info.getNumPlayers();

		// Forfeit the button, if a player has left.
		int button = info.getButtonSeat();
		// A button seat no longer in the game is moved one player forward under reverse blinds,
		// otherwise one back, before the seats are compacted.
		if (!info.inGame(button)) {
			if (reverseBlinds) {
				button = info.nextPlayer(button);
			} else {
				button = info.previousPlayer(button);
			}
		}

		// Load the players.
		names = new String[numPlayers];
		bankrolls = new double[numPlayers];
		// Seats still in the game are packed in seat order, so with seats 0, 2 and 5 in play seat
		// 5 becomes index 2; the arrays assume getNumPlayers equals the number of such seats, and
		// if no kept seat matches button, buttonIndex stays -1.
		int numYielded = 0;
		for (int index = 0; index < info.getNumSeats(); ++index) {
			if (info.inGame(index)) {
				if (index == heroIndex) {
					this.heroIndex = numYielded;
				}
				if (button == index) {
					buttonIndex = numYielded;
				}
				PlayerInfo player = info.getPlayer(index);
				this.names[numYielded] = player.getName();
				this.bankrolls[numYielded] = player.getBankRoll();
				++numYielded;
			}
		}
		assert this.heroIndex == 0 || this.heroIndex == 1;
	}

	/**
	 * Out-of-range indexes give null rather than an exception.
	 */
	public String getName(int index) {
		// No names if this is a fake DealState.
		if (index < 0 || index >= numPlayers || names == null) {
			return null;
		} else {
			return names[index];
		}
	}

	/**
	 * -1.0 marks an unknown stack for an out-of-range index.
	 */
	public double getBankRoll(int index) {
		// No bankrolls if this is a fake DealState.
		if (index < 0 || index >= numPlayers || bankrolls == null) {
			return -1.0f;
		} else {
			return bankrolls[index];
		}
	}

	public int getHeroIndex() {
		return heroIndex;
	}

	public int getButtonIndex() {
		return buttonIndex;
	}

	public double getBigBlind() {
		return bigBlind;
	}

	public double getDoubleBigBlind() {
		return doubleBigBlind;
	}

	public int getNumPlayers() {
		return numPlayers;
	}

	/*
	 * The rules that BettingState reads, under the names it calls them by.
	 */
	public String getPlayerName(int index) { return getName(index); }
	public double getPlayerStack(int index) { return getBankRoll(index); }
	public int getStartingSeat() { return getButtonIndex(); }
	// Heads-up the button posts the small blind and acts first, as in getFirstToAct.
	public boolean startsAtDealer() { return isHeadsUp(); }
	public double getSmallBet() { return getBigBlind(); }
	public double getBigBet() { return getDoubleBigBlind(); }
	// The seat written in upper case and valued by the search: the hero.
	public int getButtonSeat() { return getHeroIndex(); }
	public boolean isInHand(int index) { return isValidSeat(index); }
	public int getMaxRaises() { return 4; }
	public void setLogger(Logger log) { this.log = log; }

	/**
	 * Wraps past the last seat: with 3 players, nextSeat(2) is 0.
	 */
	public int nextSeat(int index) {
		++index;
		if (index > numPlayers - 1) {
			index = 0;
		}
		return index;
	}

	/**
	 * Heads-up the button acts first; otherwise the seat after it does, e.g. button 2 of 3 players
	 * gives seat 0.
	 */
	public int getFirstToAct() {
		if (isHeadsUp()) {
			return buttonIndex;
		} else {
			return nextSeat(buttonIndex);
		}
	}

	public boolean isValidSeat(int index) {
		if (index < 0 || index >= numPlayers) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only two players under reverse blinds count; two players without reverse blinds take the
	 * ring rule in getFirstToAct.
	 */
	public boolean isHeadsUp() {
		if (reverseBlinds && getNumPlayers() == 2) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setButtonIndex(int newIndex) {
		buttonIndex = newIndex;
	}
	
	public void setBigBlind(int newSize) {
		bigBlind = 2 * newSize;	
	    doubleBigBlind = 2 * bigBlind;
	}

	public void printState(Logger log) {
		// Report the game state.
		String blinds = "(" + bigBlind + "/" + doubleBigBlind + ")";
		log.println("\n\n----- NEW GAME " + blinds + " -----");
		for (int i = 0; i < numPlayers; ++i) {
			log.println(((i == buttonIndex ? "B" : " ") + "> " +
			      Logger.pad(names[i], 14)) + " " + bankrolls[i]);
		}
		log.println("----------------------------");
	}
	
	public static void runDemo() {
		int numPlayers = 2;
		int blindSize = 5;
		int buttonIndex = 0;
		String[] names = new String[2];
		names[0] = "Phil";
		names[1] = "Ann";
		// The int array is left at zero, so both stacks print as 0.0.
		int[] bankrolls = new int[2];
		DealState dealState = 
			new DealState(numPlayers, blindSize, buttonIndex, names, bankrolls, true);
		dealState.printState(Logger.getInstance());
	}

	public static void main(String[] args) {
		runDemo();
	}
}
