package com.velravik.desktop.tournament;

import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.Seat;

/**
 * A cash game takes its stakes from level 0 only.
 */
public class CashBlinds extends TournamentStructure
{
	public CashBlinds() {
		cashGame = true;
	}
	
	public CashBlinds(TournamentStructure rhs) {
		// The levels reference is shared with rhs, not copied.
		levels = rhs.levels;
	   name = rhs.name;
	   startingChips = rhs.startingChips;
	   buyIn = rhs.buyIn;
	   cashGame = true;
	}
	
	public void drawBlinds(Seat s) {
		HandState hds = s.getHandState();
		TournamentLevel l = getLevel(0);
		double sb = l.getSmallBlind();
	   double bb = l.getBigBlind();
	   double bigBet;
	   // The no-limit big bet equals the big blind. Limit doubles it, for example big blind 2
	   // gives 4.
	   if (isNoLimit()) { bigBet = bb; }
	   else { bigBet = 2*bb; }
	   hds.setStakes(sb, bb, bigBet);
	}
	
	public void setBlinds(double sb, double bb) {
		TournamentLevel l = getLevel(0);
		l.setSmallBlind(sb);
		l.setBigBlind(bb);
	}

	@Override
	public String describe() {
		TournamentLevel l = getLevel(0);
	   StringBuffer sb = new StringBuffer();
	   // No-limit shows small/big blind. Limit shows big blind and its double.
	   sb.append(
			   (isNoLimit()?
			    com.biotools.meerkat.Action.formatCash(l.getSmallBlind()) + " / " + com.biotools.meerkat.Action.formatCash(l.getBigBlind())  :
			    com.biotools.meerkat.Action.formatCash(l.getBigBlind()) + " / " + com.biotools.meerkat.Action.formatCash(2*l.getBigBlind())  ) 
	    );
	   
	   return sb.toString();         
	}

	/** The small blind, the big blind and the big bet of the table. */
	public double[] getBlinds() {
		TournamentLevel l = getLevel(0);
		return new double[] {l.getSmallBlind(), l.getBigBlind(), isNoLimit() ? l.getBigBlind() : 2 * l.getBigBlind()};
	}

	/** Sets a room's table up for this game: its seats, limit, stakes and ante. */
	public void applyTo(Seat table) {
		table.setSeatCount(getSeatCount());
		table.getHandState().setNoLimit(isNoLimit());
		table.getHandState().setAnte(getLevel(0).getAnte());
		drawBlinds(table);
	}

	public int getSeatCount() {
		return getPlayersPerTable();
	}

	/** The house takes a rake when the game has a fee. */
	public boolean hasRake() {
		return getFee() > 0;
	}

	/** The most a player may have on the table: the starting chips. */
	public double getMaxBuyIn() {
		return getStartingChips();
	}

	/** The least a player may buy in for: one big blind. */
	public double getMinBuyIn() {
		return getBigBlind();
	}

	public void setRecreationMode(boolean recreation) {
		setRecreation(recreation);
	}

	/** Time-outs an away player may run up (the same setting as a tournament's). */
	public void setTimeout(int timeouts) {
		setUnregPlayerTimeouts(timeouts);
	}

	/** Time-outs a seated player may run up. */
	public void setMaxActions(int timeouts) {
		setPlayerTimeouts(timeouts);
	}

	/** The most players the room takes. */
	public void setSeats(int seats) {
		maxPlayers = seats;
	}

	public void setTableSeats(int seats) {
		setPlayersPerTable(seats);
	}

	/** The house's rake in percent of the pot, kept as the game's fee (see hasRake). */
	public void setRate(int percent) {
		fee = percent;
	}

	/** Without the house rake the game takes no fee. */
	public void setHouseRake(boolean houseRake) {
		if (!houseRake)
			fee = 0;
	}

	/** The settings as the room creation sends them. */
	public String toSettingsXml() {
		return toXml();
	}

	public double getBigBlind() {
		TournamentLevel l = getLevel(0);
		return l.getBigBlind();
	}
	

}
