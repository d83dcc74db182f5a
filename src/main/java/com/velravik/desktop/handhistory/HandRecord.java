/*
 * Collects one poker hand as a parser reports it, checks that the result is consistent, and
 * exports it as a Hand2 record or a CSV line. Seats, hole cards and stacks are filled through
 * addPlayer and the deal methods. Each action goes through doAction, which updates the player's
 * state, infers the blind and under-the-gun seats, and appends to a hand-wide log. setFlop,
 * setTurn, setRiver and finish must come in that order, because each advances the stage counter
 * that tags later actions. isValid should run after finish; toRecord and toCsvString then rebuild
 * a per-street action string from the log in turn order starting after the button.
 */
package com.velravik.desktop.handhistory;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.ui.common.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HandRecord implements Comparable {

	/**
	 * Single-letter action codes; they are stored in Action2.actionText and concatenated with no
	 * separator by actionSequence.
	 */
	public final static String SMALL_BLIND = "s";
	public final static String BIG_BLIND = "B"; 
	public final static String DEAD_BLIND = "d";
	public final static String POST = "P";
	public final static String DEAD_SMALL_BLIND = "D";
	public final static String FOLD = "f";
	public final static String BET = "b";
	public final static String CALL = "c";
	public final static String CHECK = "k";
	public final static String MUCK = "m";
	public final static String RAISE = "r"; 
	public final static String RETURN_BET = "R";
	public final static String ALL_IN = "A";
	// pending actions, resolved into their final codes when the action sequence is built
	public final static String PENDING_SMALL_BLIND = "z";
	public final static String PENDING_BIG_BLIND = "Z"; 
	public final static String PENDING_RAISE = "Y";
	public final static String PENDING_BET = "y";
	public final static String PENDING_CALL = "W"; 
	public final static String PENDING_CHECK = "w";
	public final static String PLACEHOLDER = "_";
	
	/**
	 * Values for gameType: isBlindOnlyGame tests TYPE_BIG_BLIND_ONLY and isPostedBlindGame tests
	 * TYPE_POSTED_BOTH or TYPE_TWO_BLINDS_POSTED, so TYPE_POSTED_BIG falls under neither.
	 */
	public final static int TYPE_BIG_BLIND_ONLY = 0;
	public final static int TYPE_TWO_BLINDS_POSTED = 1;
	public final static int TYPE_POSTED_BIG = 2;
	public final static int TYPE_POSTED_BOTH = 3;
	
	/**
	 * isSameAs tests gameType against GAME_TYPE_NORMAL, which has the same value, 0, as
	 * TYPE_BIG_BLIND_ONLY.
	 */
	public final static int GAME_TYPE_NORMAL = 0;
	public final static int GAME_TYPE_SHORT = 1;
	
	private String site;
	private String tableName;
	private String hero;
	/**
	 * -1 means unset for the numeric fields below; isValid and the blind getters test for it.
	 */
	private long gameId = -1;
	private Date dateTime;
	/**
	 * Indexed by seat number; reset allocates 11 slots, but getPlayer only hands out slots 1 to
	 * 10.
	 */
	private PlayerState[] players;
	private int buttonSeat = -1;
	private int smallBlindSeat = -1;
	private int bigBlindSeat = -1;
	private int underTheGunSeat = -1;
	private double rake = -1.0;
	private double smallBlind = -1.0;
	private double bigBlind = -1.0;
	/**
	 * Raw amounts from setBlindAmount and setBigBlindPosted; getSmallBlind and getBigBlind derive
	 * the blinds from them according to gameType, and areStakesValid cross-checks them.
	 */
	private double blindAmount = -1.0;
	private double postedBigBlind = -1.0;
	private Card[] board;
	private boolean returnUncalled; // this is used internally to return uncalled stakes to recent bettor
	private String sessionName;
	/**
	 * Street index: 0 before the flop, then raised by one in each advanceStreet call, giving 1 for
	 * the flop, 2 for the turn and 3 for the river.
	 */
	private int stage;
	private int gameType = -1;
	private int sessionType = -1;
	/**
	 * Bet levels of the current street, set from outside through the setters; advanceStreet
	 * compares them and then zeroes both.
	 */
	private double currentBet;
	private double previousBet;
	/**
	 * Only addError changes these: valid becomes false for good and errors gathers a
	 * comma-separated list.
	 */
	private boolean valid = true;
	private String errors = "";
	/**
	 * One entry of the hand-wide action log, tagged with the street on which it happened.
	 */
	public class Action2{
		int stage;
		int seat;
		String actionCode;
		String actionText;
		double amount;
		boolean flagged = false;

		@Override
		public String toString() {
			return "(" + stage + ") " + seat + "=>" + actionText;
		}

		Action2(int phase, int s, String action) {
			stage = phase;
			seat = s;
			actionText = action;
		}

		/**
		 * Leaves seat at 0; recordAction only ever uses the seat constructor.
		 */
		Action2(int phase, String ac, String action) {
			stage = phase;
			actionCode = ac;
			actionText = action;
		}
	}
	/**
	 * Chronological log across all streets; reset does not clear it.
	 */
	ArrayList actions = new ArrayList();
	private boolean finished;
	private double fallbackSmallBlind = -1.0;
	/**
	 * Starts at 0.0, not -1, so when no other source is set getBigBlind resolves to 0.0 and the
	 * "Big blind value not set" check in isValid does not fire.
	 */
	private double fallbackBigBlind;
	
	/**
	 * Compares field by field and stops at the first difference. other.tableName and
	 * other.dateTime must be non-null. Board cards and players are skipped where the other side
	 * has no card or this side has no player. site, the action log, blindAmount and postedBigBlind
	 * are not compared.
	 */
	public boolean isSameAs(HandRecord other) {
		if (!other.tableName.equalsIgnoreCase(this.tableName))
			return false;
		if (other.hero != null && !other.hero.equalsIgnoreCase(this.hero))
			return false;
		if (other.gameId != this.gameId)
			return false;
		if (other.dateTime.compareTo(this.dateTime) != 0)
			return false;
		if (other.buttonSeat != this.buttonSeat)
			return false;
		if (other.smallBlindSeat != this.smallBlindSeat)
			return false;
		if (other.bigBlindSeat != this.bigBlindSeat)
			return false;
		if (other.underTheGunSeat != this.underTheGunSeat)
			return false;
		if (ImageLoader.compareDoubles(other.rake, this.rake) != 0)
			return false;
		if (ImageLoader.compareDoubles(other.smallBlind, this.smallBlind) != 0)
			return false;
		if (ImageLoader.compareDoubles(other.bigBlind, this.bigBlind) != 0)
			return false;
		for (int i = 0; i < this.board.length; i++)
			if (other.board[i] != null && !other.board[i].equals(this.board[i]))
				return false;
		if (other.stage != this.stage)
			return false;
		if ((other.gameType == GAME_TYPE_NORMAL) != (this.gameType == GAME_TYPE_NORMAL))
			return false;
		if (other.sessionType != this.sessionType)
			return false;
		if (ImageLoader.compareDoubles(other.currentBet, this.currentBet) != 0)
			return false;
		if (ImageLoader.compareDoubles(other.previousBet, this.previousBet) != 0)
			return false;
		if (other.finished != this.finished)
			return false;
		if (ImageLoader.compareDoubles(other.fallbackSmallBlind, this.fallbackSmallBlind) != 0)
			return false;
		if (ImageLoader.compareDoubles(other.fallbackBigBlind, this.fallbackBigBlind) != 0)
			return false;
		for (int i = 0; i < this.players.length; i++)
			if (this.players[i] != null && !this.players[i].sameAs(other.players[i]))
				return false;
		return true;
	}

	/**
	 * The board prints ?? for each undealt card; actions are run together, with a / inserted
	 * wherever the stage changes. For example, preflop actions s,B,c then a flop check k print as
	 * sBc/k.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("gameID=" + gameId + ",");
		sb.append("dateTime=" + dateTime + ",");
		sb.append("tableName=" + tableName + ",");
		sb.append("button=" + buttonSeat + ",");
		sb.append("hero=" + hero + ",");
		sb.append("smallBlind=" + smallBlind + ",");
		sb.append("bigBlind=" + bigBlind + "\n");
		sb.append("  Board=");
		for (int i = 0; i < board.length; i++)
			if (board[i] == null)
				sb.append("??");
			else
				sb.append(board[i]);
		sb.append("    ");
		int nLastPhase = 0;
		for (int i = 0; i < actions.size(); i++) {
			Action2 a = (Action2) actions.get(i);
			if (a.stage != nLastPhase) {
				sb.append("/");
				nLastPhase = a.stage;
			}
			sb.append(a.actionText);
		}
		sb.append("\n");
		for (int i = 0; i < players.length; i++)
			if (players[i] != null) {
				sb.append("  [" + i + "] ");
				sb.append(players[i].toString());
				sb.append("\n");
			}
		return sb.toString();
	}

	/**
	 * Fresh records start with an empty table of 11 seats and a 5-card board.
	 */
	public HandRecord() {
		reset();
	}

	/**
	 * Resolves the big blind on first use and caches it in bigBlind. The order is blindAmount for
	 * blind-only games, then postedBigBlind for posted games, then fallbackBigBlind. For example,
	 * a TYPE_POSTED_BOTH hand with postedBigBlind 2.0 returns 2.0, and later calls reuse that
	 * value.
	 */
	public double getBigBlind() {
		if (bigBlind == -1.0) { // bigBlind not initialized
			if (isBlindOnlyGame() && (blindAmount != -1.0))
				bigBlind = blindAmount;
			else if (isPostedBlindGame() && postedBigBlind != -1.0)
				bigBlind = postedBigBlind;
			else if (fallbackBigBlind != -1.0)
				bigBlind = fallbackBigBlind;
		}
		return bigBlind;
	}

	public void setFallbackBigBlind(double f) {
		fallbackBigBlind = f;
	}
 
	/**
	 * Outside posted-blind games the amount is only stored; areStakesValid still checks it.
	 */
	public void setBigBlindPosted(double f) {
		postedBigBlind = f;
		if (isPostedBlindGame())
			bigBlind = f;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date d) {
		dateTime = d;
	}

	public long getGameId() {
		return gameId;
	}

	public void setGameId(long g) {
		gameId = g;
	}

	public String getHero() {
		return hero;
	}

	public void setHero(String hero) {
		this.hero = hero;
	}

	/**
	 * Seat 0 or an empty seat leaves hero unchanged and records an error.
	 */
	public void setHeroSeat(int seat) {
		PlayerState p = this.getPlayer(seat);
		if (p == null)
			this.addError("could not find hero seat " + seat);
		else
			this.hero = p.getName();
	}

	public int getGameType() {
		return gameType;
	}

	public void setGameType(int g) {
		gameType = g;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int t) {
		sessionType = t;
	}

	public double getRake() {
		return rake;
	}

	public void setRake(double rake) {
		this.rake = rake;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	/**
	 * Lazily fills smallBlind: blindAmount in posted games, else fallbackSmallBlind, else half of
	 * blindAmount in blind-only games. For example, a blind-only hand with blindAmount 1.0 and no
	 * fallback yields 0.5.
	 */
	public double getSmallBlind() {
		if (smallBlind == -1)
			if (isPostedBlindGame() && blindAmount != -1)
				smallBlind = blindAmount;
			else if (fallbackSmallBlind != -1)
				smallBlind = fallbackSmallBlind;
			else if (isBlindOnlyGame() && blindAmount != -1)
				smallBlind = (blindAmount / 2.);
		return smallBlind;
	}

	public void setFallbackSmallBlind(double sb) {
		fallbackSmallBlind = sb;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String t) {
		tableName = t;
	}

	/**
	 * Resets only the table name, seats, board, bets and stage; actions, blind seats, blind
	 * amounts, finished and the error state keep their values.
	 */
	public void reset() {
		tableName = null;
		players = new PlayerState[11];
		board = new Card[5];
		currentBet = 0;
		previousBet = 0;
		stage = 0;
	}

	/**
	 * Replaces any player already in that slot; a pos outside 0 to 10 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void addPlayer(String player, double stakes, int pos) {
		players[pos] = new PlayerState(this, pos);
		players[pos].setName(player);
		players[pos].setStartingStack(stakes);
	}

	void removePlayer(String player) {
		int position = indexOfPlayer(player);
		if (position == -1)
			return;
		players[position] = null;
	}

	/**
	 * Exact, case-sensitive match; unlike indexOfPlayer it records no error when nothing is found.
	 */
	PlayerState findPlayerByName(String player) {
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].getName().equals(player))
				return players[i];
		return null;
	}

	/**
	 * Callers test for -1; the error is recorded here, so the record becomes invalid on any
	 * unknown name.
	 */
	private int indexOfPlayer(String player) {
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].getName().equals(player))
				return i;
		addError("playerIndex not found looking for player name: " + player);
		return -1;
	}

	void dealCardToPlayer(String player, Card card) {
		int seatNumber = indexOfPlayer(player);
		if (seatNumber == -1)
			return;
		dealCardToSeat(seatNumber, card);
	}

	void dealCardsToPlayer(String player, Card card1, Card card2) {
		int seatNumber = indexOfPlayer(player);
		if (seatNumber == -1)
			return;
		dealCardsToSeat(seatNumber, card1, card2);
	}

	/**
	 * Seat 0 or an empty seat makes getPlayer return null, and the call then throws
	 * NullPointerException.
	 */
	void dealCardToSeat(int seatNumber, Card card) {
		getPlayer(seatNumber).addHoleCard(card);
	}

	void dealCardsToSeat(int playerNumber, Card card1, Card card2) {
		getPlayer(playerNumber).setHoleCards(card1, card2);
	}

	void setSeatAmount(int seatNumber, double amount) {
		getPlayer(seatNumber).addTotalBet((amount));
	}

	void setPlayerAmount(String player, double amount) {
		int seatNumber = indexOfPlayer(player);
		if (seatNumber == -1)
			return;
		setSeatAmount(seatNumber, amount);
	}

	public void setReturnUncalled(boolean r) {
		returnUncalled = r;
	}

	// this function requires player's bets to be in; hence should only be
	// called on new betting round
	private void returnUncalledBets() { // detect if our max bet was called;
		// if not, return difference
		double[] allBets = new double[players.length];

		for (int i = 0; i < players.length; i++)
			if (players[i] != null)
				allBets[i] = -players[i].getCurrentBet();
		Arrays.sort(allBets);
		if (ImageLoader.compareDoubles(allBets[0], allBets[1]) == 0)
			return;
		for (int i = 0; i < players.length; i++)
			if (players[i] != null)
				players[i].setCurrentBet(-allBets[1]); // set highest holding bet
		// to the second highest player
		// current bet
	}

	public String getBoardString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < board.length; i++)
			if (board[i] != null)
				sb.append(board[i]);
		return sb.toString();
	}

	/**
	 * Counts only seats 1 to 10 that hold hole cards, because getPlayer returns null for seat 0.
	 */
	public int countActivePlayers() {
		int players = 0;
		for (int i = 0; i < this.players.length; i++)
			if (getPlayer(i) != null && getPlayer(i).hasHoleCards())
				players++;
		return players;
	}

	/**
	 * Requires the big blind seat. It finds the first seat after it with hole cards, then measures
	 * the button, small blind, big blind and that seat as distances clockwise from the button and
	 * checks their order for the number of active players.
	 */
	public boolean areSeatsValid() {
		if (bigBlindSeat == -1) {
			addError("could not find big blind seat");
			return false;
		}
		// This local shadows the field, which keeps the first non-blind actor recorded by
		// markUnderTheGun; the two are compared just below.
		int underTheGunSeat = -1;
		for (int i = 0; i < players.length; i++) {
			int seat = (bigBlindSeat + i + 1) % players.length;
			PlayerState p = getPlayer(seat);
			if (p != null && p.hasHoleCards()) {
				underTheGunSeat = seat;
				break;
			}
		}
		if (this.underTheGunSeat != -1 && underTheGunSeat != this.underTheGunSeat)
			this.addError("under the gun seat not clear");
		int activePlayers = countActivePlayers();
		// Positions are taken modulo 10. For example, with the button at 9, small blind at 10 and
		// big blind at 1: (10-9+10)%10 = 1 and (1-9+10)%10 = 2, so the order holds across the
		// wrap.
		int rawButtonPosition = 0;
		int rawSmallBlindPosition = (smallBlindSeat - buttonSeat + players.length - 1)
				% (players.length - 1);
		int rawBigBlindPosition = (bigBlindSeat - buttonSeat + players.length - 1)
				% (players.length - 1);
		int rawUnderTheGunPosition = (underTheGunSeat - buttonSeat + players.length - 1)
				% (players.length - 1);
		// Heads-up only needs a small blind seat. With zero, one, or four or more active players
		// the default branch applies.
		switch (activePlayers) {
		case 2:
			if (smallBlindSeat == -1) {
				addError("small blind not set for heads up");
				return false;
			}
			break;
		case 3:
			if (smallBlindSeat == -1) { // dead blind
				if (!(rawButtonPosition <= rawBigBlindPosition && rawBigBlindPosition <= rawUnderTheGunPosition)) {
					addError("p3: seats with dead small are not set correctly: "
							+ getButtonSeat()
							+ ", "
							+ smallBlindSeat
							+ ", "
							+ bigBlindSeat
							+ ", " + underTheGunSeat);
					return false;
				}

			} else if (!(rawButtonPosition <= rawSmallBlindPosition
					&& rawSmallBlindPosition <= rawBigBlindPosition && (rawUnderTheGunPosition == rawButtonPosition || rawBigBlindPosition <= rawUnderTheGunPosition))) {
				addError("p3: seats are not set correctly: " + getButtonSeat()
						+ ", " + smallBlindSeat + ", " + bigBlindSeat + ", "
						+ underTheGunSeat);
				return false;
			}
			break;
		default:
			if (smallBlindSeat == -1) {
				if (!(rawButtonPosition <= rawBigBlindPosition && rawBigBlindPosition <= rawUnderTheGunPosition)) {
					addError("p4: seats with dead small are not set correctly: "
							+ getButtonSeat()
							+ ", "
							+ smallBlindSeat
							+ ", "
							+ bigBlindSeat
							+ ", " + underTheGunSeat);
					return false;
				}
			} else if (!(rawButtonPosition <= rawSmallBlindPosition
					&& rawSmallBlindPosition <= rawBigBlindPosition && rawBigBlindPosition <= rawUnderTheGunPosition)) {
				addError("p4: seats are not set correctly: " + getButtonSeat()
						+ ", " + smallBlindSeat + ", " + bigBlindSeat + ", "
						+ underTheGunSeat);
				return false;
			}
		}
		return true;
	}

	private boolean isBlindOnlyGame() {
		return gameType == TYPE_BIG_BLIND_ONLY;
	}

	private boolean isPostedBlindGame() {
		return (gameType == TYPE_POSTED_BOTH)
				|| (gameType == TYPE_TWO_BLINDS_POSTED);
	}

	/**
	 * Exact double comparisons. blindAmount + postedBigBlind equals -2 only when both are still
	 * -1. In blind-only games the posted big must be twice blindAmount and twice getBigBlind; for
	 * example, blindAmount 1 and posted 2 pass because getBigBlind is 1. Posted games must match
	 * the derived blinds directly.
	 */
	private boolean areStakesValid() {
		if ((blindAmount+postedBigBlind) == -2.) // no stakes set
			return true;
		if (blindAmount < 0 || postedBigBlind < 0)
			return false;
		if (isBlindOnlyGame()) {
			if (blindAmount * 2. != postedBigBlind)
				return false;
			if (postedBigBlind != this.getBigBlind() * 2.)
				return false;
		} else { // posted blind game
			if (blindAmount != getSmallBlind())
				return false;
			if (postedBigBlind != getBigBlind())
				return false;
		}
		return true;
	}

	/**
	 * The first checks return false at once. A stakes failure only records an error. The remaining
	 * checks record errors and fall through, so the return value also reflects errors added
	 * earlier by other methods. Each call appends its messages again.
	 */
	public boolean isValid() {
		if (gameId == -1) {
			addError("Game Id not set");
			return false;
		}
		if (tableName == null) {
			addError("Table name not set");
			return false;
		}

		if (gameType == -1) {
			addError("Game type / tournament not supported");
			return false;
		}
		if (sessionType == -1) {
			addError("Session game type not set/supported");
			return false;
		}
		if (buttonSeat == -1) {
			addError("Button not set");
			return false;
		}
		if (dateTime == null) {
			addError("Date / time not set");
			return false;
		}
		if (!areStakesValid())
			addError("Stakes invalid");
		if (!areSeatsValid()) {
			addError("Seats not valid");
			return false;
		}
		if (getSmallBlind() == -1.0) {
			addError("Small blind value not set");
			return false;
		}
		if (getBigBlind() == -1.0) {
			addError("Big blind value not set");
			return false;
		}
		int nPlayers = 0;
		double potSize = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				nPlayers++;
				potSize += players[i].getAmountInPot();
			}
		}
		// Rake may be at most 10% of pot plus rake. For example, pot 90 and rake 10 pass, since 10
		// is not over 10.0; pot 80 and rake 12 fail, since 12 is over 9.2.
		if (rake > (potSize + rake) * 0.1)
			addError("Rake over 10% of pot size");
		if (nPlayers < 2)
			addError("Less than two playes found");
		if (!isFinished())
			addError("Game over event not triggered");
		return valid;
	}

	public String getErrors() {
		return errors;
	}

	/**
	 * An invalid hand is only logged and still exported; dateTime must be non-null. NP is the
	 * count in turn order, while the per-seat PN, PV and PB keys use raw seat indices from the
	 * array field that the local list shadows.
	 */
	public Hand2 toRecord() {
		if (!this.isValid())
			Messages.log("BBB: game invalid");
		Preferences pref = new Preferences();
		List players = getPlayersInOrder();
		pref.setPreference("SITE", this.getSite());
		pref.setPreference("GAME", this.getGameType());
		pref.setPreference("TABLE", this.getTableName());
		pref.setPreference("ID", this.getGameId());
		pref.setPreference("TIME", this.dateTime.getTime());
		pref.setPreference("NP", players.size());
		pref.setPreference("BTN", this.getButtonSeat());
		pref.setPreference("SB", this.getSmallBlind());
		pref.setPreference("BB", this.getBigBlind());
		// Undealt board cards are left out, so a hand that ended on the flop gives three cards
		// here.
		pref.setPreference("BOARD", getBoardString());
		pref.setPreference("SEQ", actionSequence(players));
		if (hero != null)
			pref.setPreference("HERO", hero);
		if (rake > 0)
			pref.setPreference("RAKE", rake);
		for (int i = 0; i < this.players.length; i++) {
			PlayerState p = this.players[i];
			if (p != null) {
				pref.setPreference("PN" + i, p.getName());
				pref.setPreference("PV" + i, p.getStackRatio(getBigBlind()));
				pref.setPreference("PB" + i, p.getStartingStack());
			}
		}
		return new Hand2(pref);
	}

	/**
	 * Needs dateTime set, and calls actionSequence, which needs at least one recorded action.
	 */
	public String toCsvString() {
		List players = getPlayersInOrder();
		StringBuffer sb = new StringBuffer();
		String comma = ",";

		sb.append(players.size());
		sb.append(comma);

		for (int i = 0; i < players.size(); i++) {
			PlayerState p = (PlayerState) players.get(i);
			sb.append(comma);
		}

		for (int i = 0; i < 5; i++) {
			String s = "??";
		}

		sb.append(comma);
		sb.append(actionSequence(players));
		sb.append(comma);
		sb.append("#" + gameId);
		sb.append(comma);
		for (int i = 0; i < players.size(); i++)
			sb.append(((PlayerState) players.get(i)).getName()).append(comma);
		for (int i = 0; i < players.size(); i++) {
			PlayerState p = (PlayerState) players.get(i);
			// Stacks are written as ratios to the big blind, with no comma after the last one.
			sb.append(p.getStackRatio(this.getBigBlind()));
			if (i != players.size() - 1)
				sb.append(comma);
		}
		sb.append(comma);
		sb.append(site);
		sb.append(comma);
		sb.append(tableName);
		sb.append(comma);
		sb.append(dateTime.getTime());
		sb.append(comma);
		// This is the field itself, which stays -1.0 until getSmallBlind or setBlindAmount fills
		// it.
		sb.append(smallBlind);
		sb.append(comma);
		sb.append(this.getBigBlind());
		sb.append(comma);
		sb.append(hero);
		return sb.toString();
	}

	/**
	 * Builds the action string street by street in seat order. Each pass takes every player's
	 * reps-th action on that street. Passes repeat while some player not yet flagged in
	 * playerTakenAction has an action at that index. A pending code flags the player, and the flag
	 * stays for the remaining streets. For example, A with s,c and B with B,k give sB, then ck,
	 * then an empty pass, so the street reads sBck/. Streets with no actions add nothing.
	 */
	String actionSequence(List seats) {
		StringBuffer sb = new StringBuffer();
		boolean[] playerTakenAction = new boolean[seats.size()];
		for (int i = 0; i < 4; i++) {
			int reps = 0;
			int any = 0;
			boolean done;
			do {
				done = true;
				for (int j = 0; j < seats.size(); j++) {
					PlayerState p = (PlayerState) seats.get(j);
					String action = actionText(i, p, reps);
					if (!playerTakenAction[j] && action != null && this.isPendingCode(action)) {
						playerTakenAction[j] = true;
						action = resolvePendingCode(action);
					}
					if (action != null) {
						if (!playerTakenAction[j])
							done = false;
						any = 1;
						sb.append(action);
					}
				}
				reps++;
			} while (!done);
			if (any != 0)
				sb.append("/");
		}
		String all = sb.toString();
		// Drops the final /. With no actions at all the string is empty and substring(0, -1)
		// throws StringIndexOutOfBoundsException.
		return all.substring(0, all.length() - 1);
	}

	// The player's n-th recorded action code on the street, or null when there is none.
	private String actionText(int stage, PlayerState p, int n) {
		for (int k = 0; k < actions.size(); k++) {
			Action2 a = (Action2) actions.get(k);
			// Matching is by object identity with the current seat occupant, so actions of a
			// removed player are no longer found. The post-decrement skips n matches before
			// returning one.
			if (a.stage == stage && players[a.seat] == p && n-- == 0)
				return a.actionText;
		}
		return null;
	}

	private boolean isPendingCode(String action) {
		// Matches exactly one character among the six pending codes; PLACEHOLDER and the final
		// codes do not match.
		return action.matches("[zZYyWw]");
	}

	private String resolvePendingCode(String action) {
		if (action.equals(PENDING_SMALL_BLIND))
			return SMALL_BLIND;
		else if (action.equals(PENDING_BIG_BLIND))
			return BIG_BLIND;
		else if (action.equals(PENDING_RAISE))
			return RAISE;
		else if (action.equals(PENDING_BET))
			return BET;
		else if (action.equals(PENDING_CALL))
			return CALL;
		else if (action.equals(PENDING_CHECK))
			return CHECK;
		return action;
	}

	List getPlayersInOrder() { // first player is the seat after the button
		// With buttonSeat still -1, the first slot visited is 0 and the button slot is never
		// reached twice.
		int position = this.buttonSeat;
		int len = players.length;
		ArrayList playersByTurn = new ArrayList();
		// Wrapping goes to 0, so each slot is visited once; seat 0 is never filled.
		for (int i = 0; i < players.length; i++) {
			position++;
			if (position >= len)
				position = 0;
			if (players[position] != null)
				playersByTurn.add(players[position]);
		}
		return playersByTurn;
	}

	/**
	 * Orders hands by dateTime; both records must have one set.
	 */
	@Override
	public int compareTo(Object o) {
		HandRecord o2 = (HandRecord) o;
		return this.dateTime.compareTo(o2.dateTime);
	}

	/**
	 * Uncalled bets are returned only when returnUncalled is set and either the street's bet level
	 * changed or, before the flop, it stayed at the big blind. Each player's bet is then collected
	 * and the street counters reset.
	 */
	private void advanceStreet() {
		if (returnUncalled && (this.currentBet != this.previousBet
				|| (this.currentBet == getBigBlind() && getStage() == 0)))
			returnUncalledBets();
		for (int i = 0; i < players.length; i++) {
			PlayerState player = players[i];
			if (player != null)
				player.collectBet();
		}
		currentBet = 0;
		previousBet = 0;
		stage++;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * The guard stops a second call from advancing the stage again.
	 */
	public void finish() {
		if (!isFinished())
			this.advanceStreet();
		finished = true;
	}

	/**
	 * Advances first, so the three cards belong to stage 1; when the flop does not follow preflop
	 * directly the cards are still stored but an error is recorded. setTurn and setRiver follow
	 * the same pattern for stages 2 and 3.
	 */
	public void setFlop(Card card1, Card card2, Card card3) {
		advanceStreet();
		board[0] = card1;
		board[1] = card2;
		board[2] = card3;
		if (stage != 1)
			addError("flop stage expected");
	}

	public void setTurn(Card card) {
		advanceStreet();
		board[3] = card;
		if (stage != 2)
			addError("turn stage expected");
	}

	public void setRiver(Card card) {
		advanceStreet();
		board[4] = card;
		if (stage != 3)
			addError("river stage expected");
	}

	public Card getBoardCard(int index) {
		return board[index];
	}

	public void setSessionName(String string) {
		sessionName = string;
	}

	public void setButtonSeat(int buttonSeat) {
		this.buttonSeat = buttonSeat;
	}

	/**
	 * An unknown name stores -1, so isValid later reports the button as not set.
	 */
	public void setButtonSeatByName(String s) {
		this.buttonSeat = indexOfPlayer(s);
	}

	public int getButtonSeat() {
		return buttonSeat;
	}

	public int getSmallBlindSeat() {
		return smallBlindSeat;
	}

	public int getBigBlindSeat() {
		return bigBlindSeat;
	}

	/**
	 * Only one of the two blinds is set here, depending on gameType; the other is derived later by
	 * the getters.
	 */
	public void setBlindAmount(double amount) {
		blindAmount = amount;
		if (isBlindOnlyGame())
			bigBlind = blindAmount;
		else if (isPostedBlindGame())
			smallBlind = blindAmount;
	}

	/**
	 * Checking against "" keeps the first message free of a leading comma.
	 */
	public void addError(String errorString) {
		valid = false;
		if (!errors.equalsIgnoreCase(""))
			errors += ", " + errorString;
		else
			errors = errorString;
	}

	public PlayerState[] getPlayers() {
		return players;
	}

	/**
	 * Seat 0 and out-of-range seats give null, as do empty seats.
	 */
	public PlayerState getPlayer(int seat) {
		if (seat > 0 && seat < players.length)
			return players[seat];
		return null;
	}

	public int getStage() {
		return stage;
	}

	public void setStage(int i) {
		stage = i;
	}

	/**
	 * Unlike getPlayer this accepts seat 0, so doAction on an occupied seat 0 reaches its null
	 * check and records an error.
	 */
	private boolean isSeatOccupied(int seat) {
		if (seat < 0 || seat >= players.length)
			return false;
		return players[seat] != null;
	}

	private void recordAction(int seat, String action) {
		actions.add(this.new Action2(getStage(), seat, action));
	}

	public void doActionByName(String player, String action, double amount) {
		doAction(indexOfPlayer(player), action, amount);
	}

	/**
	 * An unknown seat returns early without logging the action. Past that check the action is
	 * logged even when the player lookup fails, so the log can hold actions that no PlayerState
	 * has seen.
	 */
	public void doAction(int seat, String action, double amount) {
		if (!isSeatOccupied(seat)) {
			addError("invalid seat for doAction");
			return;
		}
		// NaN amounts are treated as zero before they reach the player.
		if (Double.isNaN(amount))
			amount = 0.;
		PlayerState player = getPlayer(seat);
		if (player == null)
			this.addError("could not find action seat " + seat);
		else {
			this.markUnderTheGun(action, seat);
			this.markSmallBlind(action, seat);
			this.markBigBlind(action, seat);
			player.recordAction(action, amount);
		}
		// always record the action
		this.recordAction(seat, action);
	}

	/**
	 * The first action that is not one of the five blind or post codes fixes the under-the-gun
	 * seat; later actions never change it.
	 */
	private void markUnderTheGun(String action, int seat) {
		if (this.underTheGunSeat != -1)
			return;
		if (action.equals(HandRecord.SMALL_BLIND) || action.equals(HandRecord.BIG_BLIND)
				|| action.equals(HandRecord.POST) || action.equals(HandRecord.DEAD_BLIND)
				|| action.equals(HandRecord.DEAD_SMALL_BLIND))
			return;
		this.underTheGunSeat = seat;
	}

	/**
	 * A small blind posted after a big blind is already known is ignored.
	 */
	private void markSmallBlind(String action, int seat) {
		if (smallBlindSeat != -1 || bigBlindSeat != -1)
			return; // blinds already posted
		if (action.equals(HandRecord.SMALL_BLIND))
			this.smallBlindSeat = seat;
	}

	/**
	 * Only the first big blind counts, so a second big-blind post later in the hand does not move
	 * the seat.
	 */
	private void markBigBlind(String action, int seat) {
		if (bigBlindSeat != -1)
			return; // already set
		if (action.equals(HandRecord.BIG_BLIND))
			this.bigBlindSeat = seat;
	}

	public double getCurrentBet() {
		return currentBet;
	}

	public void setCurrentBet(double amount) {
		currentBet = amount;
	}

	public double getPreviousBet() {
		return previousBet;
	}

	public void setPreviousBet(double amount) {
		previousBet = amount;
	}

}
