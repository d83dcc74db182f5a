/*
 * Runs the dealer loop for one multi-table tournament table. It waits for the room's start latch,
 * then deals hands, hands each result to the room to decide whether play goes on, and seats
 * waiting clients between hands. The room also moves players on and off this table through the
 * move and seat methods, most of which assert they run on the game thread. Shared state is a
 * cached set of client names, a count of players placed mid-hand but not yet seated in the game,
 * and a flag that makes the next hand reapply setup.
 */
package com.melsaro.table.dealer;

import com.server.secure.Evaluator;
import com.server.secure.RoomServer;
import com.server.secure.TournamentTable;
import com.server.secure.ClientSession;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.DealerManager;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.ui.common.ImageLoader;
import com.calrevia.server.core.common.PlayerSeat;
import com.calrevia.server.core.common.ServerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * DealerManager.seatAndShuffle is given this table as its SeatCallback, so it seats each entry
 * back through seat().
 */
public class MttTable extends BaseDealer implements DealerManager.SeatCallback {
	public TournamentTable room;
	public int tableNumber;
	public int getTableNumber() { return tableNumber; }
	public boolean levelNotified = false;
	/**
	 * Used only inside asserts, so mutating methods must run on the game thread or before one is
	 * set.
	 */
	private boolean isBetween2() { return isGameThreadOrUnset(); }
	
	/**
	 * Guarded by its own monitor because handleCommand reads it from threads other than the game
	 * thread.
	 */
	private Set clientNames = new HashSet();
	/**
	 * Counts clients placed by placeSeatedPlayer during play. They count toward countReadySeats
	 * until seatReadyPlayers seats them and decrements the count.
	 */
	private volatile int pendingSeats = 0;
	/**
	 * Starts true so the first dealNextHand applies setup. seatJoiningPlayer sets it again after
	 * each seat change.
	 */
	private volatile boolean pendingSetup = true;

	public static final int MODE_IDLE = 0;
	public static final int MODE_RUNNING = 1;
	public static final int MODE_FINISHED = 2;
	
	/**
	 * Shares the value 2 with MODE_FINISHED, so a check against either matches the same result.
	 */
	public static final int MODE_ENDED = 2;
	
	/**
	 * The returned subclass skips the latch and hand dealing: it only pumps the loop in one-second
	 * slices while messageCentre is set. After seating, it also resets and resyncs the client, and
	 * its periodic tasks always report false.
	 */
	public static MttTable create() {
		class Dealer extends MttTable {
			@Override
			public void runTick() {
				while(messageCentre != null) {
					runLoopFor(1000);
				}
			}
			
			@Override
			protected void handleSeatRequest(ClientSession client) {
				super.handleSeatRequest(client);
				messageCentre.resetClient(client);
				messageCentre.syncClient(client);
			}
			
			@Override
			protected boolean runPeriodicTasks() {
				return false;
			}
		}
		
		return new Dealer();
		
	}
	
	@Override
	protected void runTick() {
		Logger2.info("MTT game loop " + tableNumber + " started, waiting for match to start");
		int runResult = 0;
		// Blocks until the room raises the start flag.
		room.startLatch.awaitFlag(true);
		Logger2.info("MTT game loop " + tableNumber + " starting match");

		// Any result other than MODE_IDLE, or losing ownership of the game thread, or a shutdown
		// request, ends play.
		while(gameThread == Thread.currentThread() && !shutdownRequested) {
			runResult = waitForMatch(dealNextHand());
			if(runResult != MODE_IDLE) {
				break;
			}
			// After each round, pump for one second, then seat clients that became open and active
			// in the meantime.
			runLoopFor(1000);
			seatReadyPlayers();		
		}
		
		if(runResult == MODE_FINISHED) {
			// A finished table keeps pumping for 30 seconds before it tears down.
			runLoopFor(30 * 1000);
		}
		
		gameThread = null;
		
		// When the result is 2, leftover clients are expected. Otherwise each one is logged, and
		// TrappedEvaluator returns 0 so nothing is counted.
		if(messageCentre != null && messageCentre.clientCount() > 0) {
			if(runResult == MODE_ENDED) {
				Logger2.info("still have people connected after end of game, but room close should get 'em");
			}
			else {
				Logger2.warn("still have people in a broken table, they are lost souls");
				class TrappedEvaluator implements Evaluator {
					@Override
					public int evaluate(ClientSession client) {
						Logger2.warn(client.getName() + " trapped in broken room");
						return 0;
					}					
				}
				messageCentre.forEachClient(new TrappedEvaluator());
			}
		}
		
		Logger2.info("MTT game loop " + tableNumber + " done");
		
		if(runResult == MODE_FINISHED) {
			class MatchFinisher implements Runnable {
				@Override
				public void run() {
					RoomServer.getInstance().shutdown();
				}		
			}
			
			// Shuts the server down one second later through runLater rather than directly from
			// this thread.
			ImageLoader.runLater(1000, new MatchFinisher());
		}
	}
	
	private int waitForMatch(boolean reallyPlaying) {
		// reallyPlaying is the boolean from dealNextHand. The room's return value is read as one
		// of the MODE constants.
		return room.handleDealerRound(this, reallyPlaying);
	}

	// On the game thread the cached name set is resynced against the connected clients first
	public boolean handleCommand(String name) {
		// If the cache disagrees with the live client list, the cache is corrected and the live
		// answer returned. For example, a cached name with no connected client is removed and
		// false is returned. Off the game thread only the cache is consulted.
		if(isCurrentGameThread()) {
			boolean knewAbout;
			
			synchronized (clientNames) {				
				knewAbout = clientNames.contains(name);
			}
			
			boolean shouldKnow = isClientSeated(name);
			
			if(knewAbout != shouldKnow) {
				Logger2.warn("allClientNames out of sync for " + name + " should be " + shouldKnow);
				if(shouldKnow) {
					addClient(name);
				}
				else {
					removeClient(name);
				}
				
				return shouldKnow;
			}
		}
		
		synchronized (clientNames) {				
			return clientNames.contains(name);
		}
	}
	
	public boolean isClientSeated(String name) {
		class NameMatcher implements Evaluator {
			@Override
			public int evaluate(ClientSession client) {
				return client.getName().equals(name) ? 1 : 0;
			}			
		}
		
		// Each client with a matching name contributes 1, so any match makes the result positive.
		return messageCentre.forEachClient(new NameMatcher()) > 0;
	}
	
	public void addClient(String name) {
		synchronized (clientNames) {				
			clientNames.add(name);
		}		
	}
	
	public void removeClient(String name) {
		synchronized (clientNames) {				
			clientNames.remove(name);
		}
	}
	
	public void evaluate(ClientSession client) {
		// Registers the client, sends it the table info, then announces the join to everyone in
		// chat.
		assert(isBetween2());
		messageCentre.addClient(client);
		messageCentre.sendTableInfo(client);		
		messageCentre.broadcastChat(messageFactory.createChatMessage("", client.getName() + " has joined the table.", true));			
	}

	public int processQueuedTasks() {
		// Players in the game plus those placed mid-hand. For example, 6 seated and 2 pending
		// gives 8.
		return getGame().getNumPlayers() + pendingSeats;
	}

	@Override
	public int countReadySeats() {
		return processQueuedTasks();
	}

	public void seatReadyPlayers() {
		class ClientMover implements Evaluator {

			@Override
			public int evaluate(ClientSession client) {
				// Only clients that placeSeatedPlayer opened and that are still active get seated.
				// seatJoiningPlayer closes them, so each one is seated once per opening.
				if(client.isOpen() && client.isActive()) {
					seatJoiningPlayer(null, room.getTourneyInfo().getEntry(client.getName()), client.getSeat(), client);
					pendingSeats--;
				}
				
				return 0;
			}
			
		}
		
		messageCentre.forEachClient(new ClientMover());		
	}
	
	
	public void seatPlayersFromSet(Set clientIds, int queued) {
		List entries = new ArrayList();
		Tournament tourney = room.getTourneyInfo();
		
		// Tourney is locked so entries and shuffling see a consistent tournament state.
		synchronized (tourney) {
			int count = 0;
			
			for(Iterator i = clientIds.iterator(); i.hasNext();) {
				ClientSession client = (ClientSession) i.next();
				// Inactive clients stay in clientIds. Taken clients are removed from it.
				if(!client.isActive()) {
					continue;
				}
				
				entries.add(tourney.getEntry(client.getName()));
				
				messageCentre.addClient(client);
				
				count++;
				i.remove();
				
				// count is at least 1 when tested, so a queued of 0 or less takes every active
				// client.
				if(count == queued) {
					break;
				}
			}
			
			DealerManager.seatAndShuffle(this, entries, tourney, this);
		}
	}
	
	@Override
	public boolean dealNextHand() {
		if(pendingSetup) {
			pendingSetup = false;
			// Clear the flag before applying, so a seat change made during setup sets it again for
			// the next hand.
			applyPendingSetup();
		}
		
		advanceBlindLevels();
		
		return super.dealNextHand();
	}

	@Override
	protected boolean runPeriodicTasks() {
		assert(isBetween2());		
		
		return room.grabMidGame(this);
	}

	/**
	 * Raises the level while the break schedule reports true for the hand count, whole elapsed
	 * minutes (150000 ms gives 2), or player count.
	 */
	private void advanceBlindLevels() {
		Tournament tourney = room.getTourneyInfo();
		
		synchronized (tourney) {
			int preLevel = tourney.getLevel();
			int level = tourney.getLevel();
			
			while(tourney.getBreakSchedule().isBreakLevel(tourney.getHandCount()) || 
					tourney.getBreakSchedule().isDueForBreak(tourney.getElapsedMillis() / (60 * 1000)) ||
						tourney.getBreakSchedule().isLimitReached(tourney.getPlayerCount())) {
				level++;
				tourney.setLevel(level);
			}
			
			// levelNotified starts false, so the first hand always announces the level.
			if(level != preLevel || !levelNotified) {
				announceBlindLevel(tourney);
				levelNotified = true;
			}

			// Also announces when the game's blinds or ante differ exactly from the tournament's,
			// which can produce a second announcement in the same call.
			if(blindsChanged(tourney)) {
				announceBlindLevel(tourney);
			}
		}		
	}

	private void announceBlindLevel(Tournament tourney) {
		// Levels are shown 1-based: internal level 0 is announced as 1.
		int displayLevel = tourney.getLevel() + 1;			
		double ante = tourney.getAnte();
		double sb = tourney.getSmallBlind();			
		double bb = tourney.getBigBlind();
		
		messageCentre.broadcastChat(messageFactory.createBlindMessage(displayLevel, ante, sb, bb));
		tourney.attachTable(this);
		
		// Every announcement pauses the table for the configured save interval.
		runLoopFor(ServerConfig.getSaveInterval());
	}

	private boolean blindsChanged(Tournament tourney) {
		if(gameInfo.getSmallBlindSize() != tourney.getSmallBlind()) {
			return true;
		}
		if(gameInfo.getBigBlindSize() != tourney.getBigBlind()) {
			return true;
		}
		if(gameInfo.getAnte() != tourney.getAnte()) {
			return true;
		}
		
		return false;
	}
	
	@Override
	protected boolean canActSeat(PlayerInfo player) {
		// All-in players cannot act.
		return !player.isAllIn();
	}
	
	/**
	 * Marks the client open at its seat so seatReadyPlayers will seat it into the game later. The
	 * seat message goes to the table chat and directly to the client.
	 */
	private void placeSeatedPlayer(ClientSession client, TournamentEntry entry, int seatIndex) {
		client.setSeat(seatIndex);
		client.setOpen(true);
		this.messageCentre.sendTableState(client);
		this.messageCentre.sendTableInfo(client);

		String bet = this.messageFactory.createSeatMessage(seatIndex, client.getName(), entry.getChips());
		this.messageCentre.broadcastChat(bet);
		client.sendMessage(bet);		
	}

	@Override
	public void seat(Seat s, TournamentEntry e, int seatIndex) {
		assert(isBetween2());		
		
		// The session is looked up by entry name and must exist, since seatJoiningPlayer
		// dereferences it.
		ClientSession session = messageCentre.findClientByName(e.getName());
		seatJoiningPlayer(s, e, seatIndex, session);
	}
	
	public void seatJoiningPlayer(Seat s, TournamentEntry e, int seatIndex, ClientSession session) {
		assert(isBetween2());
		
		// Closing the session keeps seatReadyPlayers from seating this client again.
		session.setOpen(false);
		updateSeat(seatIndex, e.getName(), e.getPlayer());
		pendingSetup = true;
		seatAt(seatIndex).setStack(e.getChips());
		seatAt(seatIndex).setActive(true);
		
		// The same bet message is sent to the client and stored as its alias.
		String bet = messageFactory.createBetMessage(seatIndex, e.getName(), e.getChips());
		session.sendMessage(bet);
		session.setAlias(bet);
		session.setSeat(seatIndex);		
	}

	public void movePlayersToTable(Set target, int count) {
		assert(isBetween2());
		
		// Each picked client has its seat cleared and is reset before the group is removed, then
		// the remaining table is told about each move.
		List moved = messageCentre.pickRandomClients(count);
		String message = messageFactory.createNotice("You are being moved to a new table.|You will be seated when the next hand begins.");
		
		for(Iterator i = moved.iterator(); i.hasNext();) {
			ClientSession client = (ClientSession) i.next();
			clearSeat(client.getSeat());
			client.sendMessage(message);
			client.reset();
		}
		
		messageCentre.removeClients(moved);
		
		for(Iterator i = moved.iterator(); i.hasNext();) {
			ClientSession client = (ClientSession) i.next();
			String note = "Player " + client.getName() + " has been moved to another table.";
			messageCentre.broadcastMessage(note);
		}

		// Pump briefly before handing the clients to the target set.
		runLoopFor(250);
		target.addAll(moved);
	}
	
	public void seatWaitingPlayers(Set waiting, int count, boolean inGame) {
		assert(isBetween2());		
		
		if(waiting.size() == 0) {
			return;
		}		
		
		// Seat layout is computed for the final size. For example, 6 ready plus 2 incoming asks
		// seatIndices for 8 seats, and clients fill the free ones in that order.
		int totalPlayers = countReadySeats() + count;
		int seatNum = 0;
		
		StringBuffer list = new StringBuffer();
		int[] newSeats = DealerManager.seatIndices(totalPlayers);
		
		List movedClients = new ArrayList(count);
		Iterator clientIt = waiting.iterator();
		for(int i = 0; i < newSeats.length; i++) {
			int seatIndex = newSeats[i];
			
			if(isSeatFree(seatIndex)) {
				if(!clientIt.hasNext()) {
					break;
				}
				
				ClientSession session = (ClientSession) clientIt.next();
				clientIt.remove();
				movedClients.add(session);
				TournamentEntry entry = room.getTourneyInfo().getEntry(session.getName());
				
				// Mid-hand arrivals are only placed and counted as pending. Between hands they are
				// seated into the game at once.
				if(inGame) {					
					placeSeatedPlayer(session, entry, seatIndex);
					pendingSeats++;
				}					
				else {
					seatJoiningPlayer(this, entry, seatIndex, session);
				}							
				
				if(seatNum > 0) {									
					list.append(", ");
				}
				list.append(session.getName());
				
				seatNum++;
				
				// Stops after count clients, or earlier when waiting runs out. The announcement
				// reports how many were actually seated.
				if(seatNum == count) {
					break;
				}
			}			
		}
		
		messageCentre.addClients(movedClients);
		announceJoined(list.toString(), seatNum);
	}

	private boolean isSeatFree(final int seatIndex) {
		// A seat is free only if the game has no one there and no active, open client has claimed
		// it through placeSeatedPlayer.
		if(isSeatTaken(seatIndex)) {
			return false;
		}
		
		class SeatFinder implements Evaluator {
			@Override
			public int evaluate(ClientSession client) {
				return client.isActive() && client.isOpen() && client.getSeat() == seatIndex ? 1 : 0;
			}			
		}
		
		return messageCentre.forEachClient(new SeatFinder()) == 0;		
	}

	public void releaseSeat(int seat, String name) {
		assert(isBetween2());
		
		// Seats outside 0 to 10 are ignored.
		if(seat < 0 || seat > 10) {
			return;
		}

		gameInfo.removePlayer(seat);
		seats[seat] = null;
		
		messageCentre.disconnectByName(name);
	}

	@Override
	protected PlayerSeat buildSeatState(int i, boolean display) {
		// Seats with no client return null. The stack comes from the game's player when present,
		// else the client's balance, and is clamped at 0.
		ClientSession client = messageCentre.findClientBySeat(i);
		if(client == null) {
			return null;
		}
		PlayerInfo pinfo = gameInfo.getPlayer(i);
		
		double stack;
		if(pinfo == null) {
			stack = client.getBalance();
		}
		else {
			stack = pinfo.getBankRoll();
		}
		if(stack < 0.) {
			stack = 0.;
		}
		
		// The value is 1 only when the seat is not sitting out and the stack is nonzero. For
		// example, a stack of -5 clamps to 0 and keeps 6.
		byte sittingOut = 6;
		if(!isSeatSittingOut(i) && stack != 0.) {
			sittingOut = 1;
		}	
		
		PlayerSeat next = new PlayerSeat(client.getName(), stack, i, sittingOut);			
		
		return next;		
	}

	public void moveAllToNewTable(Set target) {
		assert(isBetween2());
		
		// Only unseated clients are moved. Each is added to target, notified, then removed here.
		List unSeated = messageCentre.getUnseatedClients();		
		
		String message = messageFactory.createNotice("You are being moved to a new table.");
		
		for(Iterator i = unSeated.iterator(); i.hasNext();) {
			ClientSession client = (ClientSession) i.next();
			target.add(client);
		
			client.sendMessage(message);

			messageCentre.removeClient(client);
		}	
	}
	
	public void removeSeatedPlayers(Set source) {
		assert(isBetween2());
		
		// Registers each client of source at this table, sends it the table info, and empties
		// source.
		for(Iterator i = source.iterator(); i.hasNext();) {
			ClientSession client = (ClientSession) i.next();
			messageCentre.addClient(client);
			messageCentre.sendTableInfo(client);
			i.remove();
		}
	}

	public void breakTable() {
		assert(isBetween2());
		
		announceToTable("This table is breaking.  |You will be moved to a new table shortly.");
	}
	
	public void announcePaused(int otherTables) {
		String others = (otherTables == 1 ? "is 1 table" : "are " + otherTables + " tables");
		messageCentre.broadcastMessage("This table is paused while other tables finish.|There " + others + " still in progress.");		
	}

	public void announceWaitingForPlayer() {
		assert(isBetween2());	
		
		announceToTable("Waiting to move another player to this table.");
	}

	@Override
	protected void removeSeat(ClientSession client) {
		super.removeSeat(client);
		
		// Clients that are no longer active reduce the room's bustCount before the leave is
		// announced and the client is closed.
		if(!client.isActive()) {
			((TournamentTable) getGameConfig()).bustCount--;
		}
		
		String message = messageFactory.createChatMessage("", client.getName() + " has left the room.", true);
		messageCentre.broadcastChat(message);
		
		client.close();		
	}
	
	@Override
	protected void ensureSeatActive(ClientSession client) {
		super.ensureSeatActive(client);
		
		String message = messageFactory.createChatMessage("", client.getName() + " has disconnected.", true);
		messageCentre.broadcastChat(message);
		
		// Active clients get their seat state reapplied. Inactive ones reduce bustCount as in
		// removeSeat.
		if(client.isActive()) {			
			applySeatState(client, true, false);
		}
		else {
			((TournamentTable) getGameConfig()).bustCount--;
		}		
	}
	
	public void announceMovedPlayers(Set movedPlayers) {
		assert(isBetween2());	
		
		int count = movedPlayers.size();
		
		StringBuffer expand = new StringBuffer();
		int c = 0;
		for(Iterator i = movedPlayers.iterator(); i.hasNext();) {
			ClientSession composite = (ClientSession) i.next();
			expand.append(composite.getName());
			c++;
			
			// Adds a comma after every name except the last. The verb is singular only for exactly
			// one player.
			if(c < movedPlayers.size()) {
				expand.append(", ");
			}
		}			
		
		if(count == 1) {
			announceToTable(expand + " |has been moved to another table.");
		}
		else {
			announceToTable(expand + " |have been moved to another table.");
		}
	}

	private void announceJoined(String expand, int count) {
		// An empty list announces nothing.
		if(expand.length() > 0) {
			if(count == 1) {
				announceToTable(expand + " has joined this table.");
			}
			else {
				announceToTable(expand + " have joined this table.");
			}
		}
	}
	
	// Sends the notice as a table message and, with '|' line breaks flattened, as chat
	private void announceToTable(String msg) {		
		messageCentre.broadcastMessage(msg);
		
		// Table messages use '|' as a line break. Chat gets it flattened to spaces.
		msg = msg.replace('|', ' ');
		messageCentre.broadcastChat(messageFactory.createChatMessage("", msg, true));		
		
		// Each announcement pauses the table for three seconds.
		runLoopFor(3000);	
	}
	
	public void pauseBriefly() {
		runLoopFor(1000);
	}
}
