/*
 * Implements the tournament callbacks by turning each event into one line of text and appending it
 * through writeLog to a single shared log file. It holds no state, so callbacks may come in any
 * order. onTournamentUpdate is the one event that writes nothing.
 */
package com.velravik.desktop.tournament;

import com.biotools.meerkat.Action;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.util.Logger;

public class TournamentLogger implements TournamentListener {
	
	@Override
	public void onLevelAdvance(int level, double ante, double sb, double bb) {
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("Advancing to Level " + level + ": ");
		logBuffer.append("ante = " + ante);
		logBuffer.append(", sb = " + sb);
		logBuffer.append(", bb = " + bb);
		writeLog(logBuffer.toString());
	}

	@Override
	public void onBreak(int breakNum) {
		StringBuffer breakBuffer = new StringBuffer();
		breakBuffer.append("Break: " + breakNum);
		writeLog(breakBuffer.toString());
	}

	@Override
	public void onJoin(String playerName) {
		StringBuffer joinBuffer = new StringBuffer();
		joinBuffer.append("Joined: " + playerName);
		writeLog(joinBuffer.toString());
	}

	@Override
	public void onRebuy(String playerName, double cost, double delta) {
		StringBuffer rebuyBuffer = new StringBuffer();
		// Cost and delta are written as "cost/delta" raw doubles, so cost 10 and delta 1500 logs
		// "Rebuy (10.0/1500.0): " plus the name.
		rebuyBuffer.append("Rebuy (" + cost + "/" + delta + "): " + playerName);
		writeLog(rebuyBuffer.toString());
	}

	@Override
	public void onAddOn(String playerName, double cost, double delta) {
		StringBuffer addOnBuffer = new StringBuffer();
		addOnBuffer.append("AddOn (" + cost + "/" + delta + "): " + playerName);
		writeLog(addOnBuffer.toString());
	}

	@Override
	public void onBust(String playerName) {
		StringBuffer bustBuffer = new StringBuffer();
		bustBuffer.append("Bust: " + playerName);
		writeLog(bustBuffer.toString());
	}

	@Override
	public void onPayout(String playerName, double prize) {
		StringBuffer payoutBuffer = new StringBuffer();
		// Unlike the rebuy and add-on lines, the prize goes through Action.formatCash and not raw
		// double text.
		payoutBuffer.append("Payout: " + playerName + " wins " + Action.formatCash(prize));
		writeLog(payoutBuffer.toString());
	}

	@Override
	public void onPlayerMoved(String playerName, Seat fromTable, Seat toTable, 
			int fromTableNum, int toTableNum) {
		StringBuffer moveBuffer = new StringBuffer();
		// Only the name is logged; both seats and both table numbers are ignored.
		moveBuffer.append("PlayerMoved: " + playerName);
		writeLog(moveBuffer.toString());
	}

	@Override
	public void onTablesRemoved(int tableCount) {
		StringBuffer removedBuffer = new StringBuffer();
		removedBuffer.append("RemovedTables: " + tableCount);
		writeLog(removedBuffer.toString());
	}

	@Override
	public void onTournamentStart() {
		StringBuffer startBuffer = new StringBuffer();
		startBuffer.append("Tournament Started!");
		writeLog(startBuffer.toString());
	}

	@Override
	public void onTournamentEnd() {
		StringBuffer endBuffer = new StringBuffer();
		endBuffer.append("Tournament Over!");
		writeLog(endBuffer.toString());
	}

	@Override
	public void onTournamentUpdate() { }

	@Override
	public void onTournamentInfoUpdate() {
		StringBuffer infoBuffer = new StringBuffer();
		infoBuffer.append("Tournament Info Updated!");
		writeLog(infoBuffer.toString());
	}
	
	/**
	 * Adds the newline so each event takes one line; every event goes to the same relative path.
	 */
	private void writeLog(String text) {
		Logger.appendToFile(text + "\n", "data/tourneys/temp/log.txt");
	}

}
