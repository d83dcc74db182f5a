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

	public double getBigBlind() {
		TournamentLevel l = getLevel(0);
		return l.getBigBlind();
	}
	

}
