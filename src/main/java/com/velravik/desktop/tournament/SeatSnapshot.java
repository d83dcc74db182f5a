package com.velravik.desktop.tournament;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.Seat;

/**
 * A set of 10 Strings corresponding to the occupied seats at a poker table,
 * plus info about the dealer and blind seats
 */
public class SeatSnapshot {

	/**
	 * Fixes the length of playerNames, so valid seat numbers run from 0 to MAX_SEATS - 1.
	 */
	public static final int MAX_SEATS = 10;

	// 
	// The seats are numbered from 0 to 9.  A null represents a vacant seat.
	// 
	String[] playerNames = new String[MAX_SEATS];

	// the current dealer seat
	int dealerSeat = -1;

	// the seat with the small blind
	int smallBlindSeat = -1;

	// the seat with the big blind
	int bigBlindSeat = -1;

	// the number of players at the table, [0..]
	int playerCount;

	// is a hand in play at the table?
	boolean handActive = false;

	// the number of the table, or -1 if the source was not an MTT table
	int actingSeat;

	/**
	 * Create an initially empty SeatSnapshot object
	 */
	public SeatSnapshot() {
		for (int i = 0; i < MAX_SEATS; i++)
			playerNames[i] = null;
		dealerSeat = -1;
		smallBlindSeat = -1;
		bigBlindSeat = -1;
		handActive = false;
	}

	/**
	 * Create a seat snapshot for an actual seat
	 */
	public SeatSnapshot(Seat s) {
		// this() leaves every seat vacant and the dealer and blind seats at -1, so a null Seat
		// gives a snapshot with no players.
		this();
		if (s == null)
			return;
		playerCount = 0;
		// Only seats reported as in game get a name, and the rest stay null. playerCount counts
		// those seats, so seats 1, 4 and 7 in game give 3.
		for (int i = 0; i < MAX_SEATS; i++)
			if (s.getSeats().inGame(i)) {
				playerNames[i] = s.getPlayerName(i);
				playerCount++;
			}
		dealerSeat = s.getSeats().getDealerSeat();
		smallBlindSeat = s.getSeats().getSmallBlindSeat();
		bigBlindSeat = s.getSeats().getBigBlindSeat();
		handActive = s.isHandActive();

		// set the acting seat, if possible
		actingSeat = s.getTableNumber();
	}

	/**
	 * Stores the values as given, with no range check. -1 is the value used elsewhere for "no
	 * seat".
	 */
	public void setSeatInfo(int dealer, int small, int big, boolean isHandActive) {
		dealerSeat = dealer;
		smallBlindSeat = small;
		bigBlindSeat = big;
		handActive = isHandActive;
	}

	/**
	 * Assign a player name to a seat; an out-of-range seat is reported.
	 */
	public void setPlayerName(int seatNum, String playerName) {
		// A seat outside 0..9 is logged. With assertions enabled it also throws AssertionError;
		// without them the call changes nothing.
		if ((seatNum >= 0) && (seatNum < MAX_SEATS)) {
			if ((playerNames[seatNum] == null) != (playerName == null))
				playerCount += (playerName == null) ? -1 : 1;
			playerNames[seatNum] = playerName;
		} else {
			Messages.log("BAD SEAT!");
			assert (false);
		}
	}

	// ------------------------------------------------------------------
	// Public interface methods
	// ------------------------------------------------------------------

	/**
	 * Get the current dealer seat number
	 * 
	 * @return the dealer's seat, 0-based
	 */
	public int getDealerSeat() {
		return dealerSeat;
	}

	/**
	 * Get the seat with the small blind
	 * 
	 * @return the small blind's seat number
	 */
	public int getSmallBlindSeat() {
		return smallBlindSeat;
	}

	/**
	 * Get the seat with the big blind
	 * 
	 * @return the big blind's seat number.
	 */
	public int getBigBlindSeat() {
		return bigBlindSeat;
	}

	/**
	 * Is a hand in play at the table?
	 * 
	 * @return true if a hand is currently being played
	 */
	public boolean isHandActive() {
		return handActive;
	}

	/**
	 * Is the seat occupied (i.e., a player assigned to it)?
	 * 
	 * @param seatNum
	 *            the seat number, 0-based
	 * @return true if it's occupied
	 */
	public boolean isOccupied(int seatNum) {
		// The range check comes first, so an out-of-range number returns false instead of throwing
		// ArrayIndexOutOfBoundsException.
		if ((seatNum < 0) || (seatNum >= MAX_SEATS))
			return false;
		if (playerNames[seatNum] == null)
			return false;
		return true;
	}

	/**
	 * Get the name of the player in the seat
	 * @param seatNum the seat, 0-based
	 * @return the name of the player in the seat, or null if the seat is
	 *  vacant or out of range
	 */
	public String getPlayerName(int seatNum) {
		if ((seatNum < 0) || (seatNum >= MAX_SEATS))
			return null;
		if (playerNames[seatNum] == null)
			return null;
		return playerNames[seatNum];
	}

	/**
	 * Search the table to see if the player is present
	 * @param name the name of the player
	 * @return true if the player is seated at the table
	 */
	public boolean hasPlayer(String name) {
		// equals is called on the stored name, so a null argument never matches and the method
		// returns false.
		for (int i = 0; i < MAX_SEATS; i++)
			if (playerNames[i] != null)
				if (playerNames[i].equals(name))
					return true;
		return false;
	}

	/**
	 * Get the table number
	 * @return the table number, or -1 if not taken from an MTT table
	 */
	public int getActingSeat() {
		return actingSeat;
	}

	/**
	 * Set the table number
	 * @param seatNum the table number
	 */
	public void setActingSeat(int seatNum) {
		actingSeat = seatNum;
	}

	/**
	 * Get the number of players at the table
	 * @return the number of players
	 */
	public int getPlayerCount() {
		return (playerCount);
	}

}
