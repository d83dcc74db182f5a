/*
 * Picks a heads-up preflop fold, call or raise from one of three 13x13 RankGrid tables. The
 * constructor parses the IR2 resource text into static grids only while they are still null, so
 * later instances reuse them. decideAction reads the seat and the amount to call, and selectTable
 * picks the grid for that position. The cell is divided by ten, shifted down by 0.05 and compared
 * with the call-to-bet ratio, and several branches mix in a ten percent random choice.
 */
package com.velravik.desktop.handgroup;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.SecureRandomSource;

/** Heads-up preflop decisions based on the IR2 tables. */
public class PreflopExpert {

	public static final int PREFLOP_LIMIT = 110;
	public static final int ROLLOUT_LIMIT = 300;
	
	/**
	 * Shared random source behind the 90/10 mixed choices in decideAction.
	 */
	private static SecureRandomSource rng = SecureRandomSource.getInstance();
	
	/**
	 * Static, so the first constructor call parses each grid and every later instance shares the
	 * result.
	 */
	private static RankGrid sbTable  = null;
	private static RankGrid bb1Table = null;
	private static RankGrid bb2Table = null;
	
	public PreflopExpert() {				
		if(sbTable  == null) {sbTable  = new RankGrid(); sbTable.parseGrid(Logger.readAll(Messages.openResource("IRTables/IR2.sb")));}
		if(bb1Table == null) {bb1Table = new RankGrid();bb1Table.parseGrid(Logger.readAll(Messages.openResource("IRTables/IR2.bb1")));}
		if(bb2Table == null) {bb2Table = new RankGrid();bb2Table.parseGrid(Logger.readAll(Messages.openResource("IRTables/IR2.bb2")));}								
	}
	
	private RankGrid selectTable(GameInfo gameInfo) {
		RankGrid returnval = null;
		// The small blind always gets sb. For the big blind, a positive amount to call while
		// uncommitted picks bb2, and zero or a committed player picks bb1. With more than two
		// players, or a negative amount while uncommitted, returnval stays null.
		double betsToCall = gameInfo.getBetsToCall(gameInfo.getCurrentPlayerSeat());
		if(gameInfo.getNumPlayers() == 2) {
			if(gameInfo.getCurrentPlayerSeat() == gameInfo.getSmallBlindSeat()) {
				returnval = sbTable;
			} else {
				boolean facingRaise = (betsToCall != 0) && !gameInfo.getPlayer(gameInfo.getCurrentPlayerSeat()).isCommitted();
				if(facingRaise)	{
					if(betsToCall > 0) {
						returnval = bb2Table; // SB raised and we are BB.
					}
				} else {
					returnval = bb1Table;
				}
			}
		} 
		return returnval;
	}
	
	private double equityFor(Card card1, Card card2, GameInfo gameInfo) {
		// Grid cells are stored at ten times scale, so a cell of 3 gives 0.3.
		return selectTable(gameInfo).valueFor(card1, card2) / 10.0d;
	}
	
	/** Returns 0 to fold, 1 to call, 2 to raise. */
	public int decideAction(Card card1, Card card2, GameInfo gameInfo) {
		boolean isSB   = (gameInfo.getCurrentPlayerSeat() == gameInfo.getSmallBlindSeat());
		PlayerInfo us  = gameInfo.getPlayer(gameInfo.getCurrentPlayerSeat());
		boolean muck   = us.isCommitted();
		// The share of a bet still owed: owing half the current bet gives 0.5, and owing nothing
		// gives 0.
		double betFract      = us.getAmountToCall() / gameInfo.getCurrentBetSize();
		// the tables only cover heads-up play
		if( gameInfo.getNumPlayers() > 2) { return 1; }
		double equity =  equityFor(card1, card2, gameInfo);
		// For example, a cell of 3 gives 0.3 - 0.05 = 0.25, rounded to four places.
		equity       =  Logger.round(equity-0.05d, 4);
		
		// For an uncommitted small blind with betFract 0.5, equity 0.6 raises, 0.25 raises 90% of
		// the time, and -0.25 calls 90% of the time. Anything at or below -0.5 folds.
		if(isSB) {
			if(!muck) {
				if(equity > betFract) { return 2; }
				else if (equity > 0.00d) {
					if(rng.nextDouble() >= 0.10d) return 2; else return 1;						
				}
				else if (equity > betFract * -1.0d) {
					if(rng.nextDouble() >= 0.10d) return 1; else return 2;
				}
				return 0;									
			} else {
				// A committed small blind never folds. It raises 90% of the time only when equity
				// beats betFract.
				if(equity > betFract) {
					if(rng.nextDouble()>= 0.1d) return 2; else return 1;
				}					
				return 1;							
			}
		} else {
			// When the big blind faces a bet, it raises on any positive equity and folds only at
			// -1.0 or below.
			if(betFract > 0.0d) {
				if(equity > 0.0) { return 2; }
				else if (equity <= -1.0d) { return 0; }
				return 1;
			} else {
				if(!muck) {
					if(equity > 0.50d) { return 2; }
					else if (equity > 0.00d) {
						if(rng.nextDouble()>= 0.1d) return 2; else return 1;							
					}
					return 1;
				}
				// This point is reached only when betFract is not positive, so the fold below
				// applies only to a negative ratio.
				if(equity > 1.00) { 
					if(rng.nextDouble()>= 0.1d) return 2; else return 1;					
				}
				if(betFract != 0.0d) return 0;
				return 1;
			}
		}
	}
	
	private double lookupWith(Card card1, Card card2, GameInfo gameState) {
		double returnval = selectTable(gameState).valueFor(card1, card2);
		return 0;
	}
}
