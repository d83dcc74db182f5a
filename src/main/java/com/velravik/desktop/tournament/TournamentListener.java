/*
 * Declares the callbacks a tournament reports: blind level changes, breaks, player joins, rebuys,
 * add-ons, busts, payouts, moves between tables, removed tables, and start, end and update
 * notices.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.game.Seat;

public interface TournamentListener {

	void onLevelAdvance(int level, double ante, double sb, double bb);
	void onBreak(int breakNum);
	void onJoin(String playerName);
	void onRebuy(String playerName, double cost, double delta);
	void onAddOn(String playerName, double cost, double delta);
	void onBust(String playerName);
	void onPayout(String playerName, double prize);
	
	/**
	 * Gets both the Seat objects and the table numbers for where the player moves from and to.
	 */
	void onPlayerMoved(String playerName, Seat fromTable, Seat toTable, 
			int fromTableNum, int toTableNum);
	
	void onTablesRemoved(int tableCount);
	
	void onTournamentStart();
	void onTournamentEnd();
	void onTournamentInfoUpdate();
	void onTournamentUpdate();
	
}
