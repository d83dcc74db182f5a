/*
 * Serves the lobby's side of one connection from a table process: each incoming message is handed,
 * with this handler, to a shared RoomProtocol parser, and replies go back over the same
 * connection. addRoom creates the TableInfo that the other room methods read, and setUpTable
 * configures it, allocates a tournament id and sends the initialize message. Chip withdrawals and
 * deposits go through PlayerAccount objects from the lobby's connection pool. Hand and tournament
 * logging runs on one background thread shared by every handler, and key approval blocks for up to
 * two seconds until setKeyResponse supplies the answer.
 */
package com.calrevia.admin;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.hand.HandCache;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentInfo;
import com.velravik.desktop.tournament.TournamentXmlParser;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.MessageQueue;
import com.server.listen.ClientSession;
import com.server.listen.Connection2;
import com.calrevia.server.core.common.PlayerSeat;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

// handles connection from a table to the lobby server

public class TableHandler extends ClientSession {

	/**
	 * Holds a setUpTable call's arguments by position, so reconnect can replay it: id holds the
	 * seat info, code holds the server and location holds the id, and reconnect passes them back
	 * in the same order.
	 */
	private class TableSetup {
		protected String name, id, code;
		protected TournamentInfo tournamentInfo;
		protected String location;
		protected int seatCount;
		protected boolean hidden;
		protected String tag;

		public TableSetup(String aName, String anId, String aCode,
				TournamentInfo aTournamentInfo, String aLocation, int aSeatCount,
				boolean aHidden, String aTag) {
			name = aName;
			id = anId;
			code = aCode;
			tournamentInfo = aTournamentInfo;
			location = aLocation;
			seatCount = aSeatCount;
			hidden = aHidden;
			tag = aTag;
		}
	}

	/**
	 * Static, so one parser and message builder serves every table connection.
	 */
	private static final RoomProtocol dispatcher = new RoomProtocol();

	/**
	 * Last tournament id handed out by any handler in this process; setUpTable reads and writes it
	 * only under the class lock.
	 */
	private static volatile int lastTourneyId = 0;

	private LobbyServer lobby;
	private TableInfo table;
	private TournamentInfo tournament;
	private String localAddress;
	private int roomNumber;
	private String keyResponse;
	/**
	 * Non-null only when the last setUpTable asked to wait for remote tables; reconnect replays
	 * it, and finishTournament clears it.
	 */
	TableSetup setup = null;

	/**
	 * Log tasks from all handlers queue here, and the single thread in loggerThread runs them one
	 * after another.
	 */
	private static final MessageQueue logQueue = new MessageQueue();

	private static volatile Thread loggerThread = null;

	public TableHandler(LobbyServer aLobby, Connection2 conn) {
		super(conn);
		lobby = aLobby;
		table = null;
		keyResponse = null;
	}

	public TournamentInfo getTournament() {
		return tournament;
	}

	@Override
	public void handleMessage(String message) {
		// Exceptions are logged along with the raw message and are not thrown out of
		// handleMessage.
		try {
			dispatcher.parseLobbyXml(message, this);
		} catch (Exception e) {
			Logger2.warn("Error handling message [" + message + "]");
			Logger2.logException(e);
		}
	}

	public void connectToRoom(String userName, String server) {
		// The table moves from pending to active before the owner is looked up, so the lobby's
		// lists change even when the owner cannot be found.
		lobby.removePending(this, "initDone");
		lobby.addActiveTable(this);
		LobbySession client = lobby.getConnection(userName);
		if (client != null) {
			// An owner already seated at a table gets no table info.
			if (client.getUser() != null && client.getUser().isAtTable()) {
				return;
			}
			client.sendTableInfo(table, server);
		} else
			Logger2.error("couldn't find owner to connect to room");
	}

	public void addRoom(int id) {
		// In forceLocal mode the host is this machine's address, falling back to "localhost";
		// otherwise it is the peer's address.
		if (LobbyServer.forceLocal) {
			try {
				localAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException ex) {
				Logger2.logException(ex);
				localAddress = "localhost";
			}
		} else
			localAddress = getConnection().getRemoteAddress();

		roomNumber = id;
		Logger2.error("added room " + localAddress + " : " + id);
		// Gives the room a fresh TableInfo; setRoomState and leaveTable dereference it, and
		// setUpTable refuses to run until it exists.
		table = new TableInfo();
		table.setHost(localAddress);
		table.setRoomNumber(id);
		lobby.getRoomPool().add(this);
	}


	public void setRoomState(String id, String seatInfo, int seatCount,
			int seatsTaken, int gamesRunning, int playerCount,
			long waitingToEnd, List players) {
		table.setName(id);
		table.setDescription(seatInfo);
		table.setSeatCount(seatCount);
		table.setGamesRunning(gamesRunning);
		table.setPlayers(players);
		table.setPlayerCount(playerCount);
		table.setStartTime(waitingToEnd);
		table.setSeatsTaken(seatsTaken);

		// Stacks are updated first, then leaveTable announces the room if the TableInfo is flagged
		// as changed.
		lobby.getConnectionPool().updateStacks(table);
		leaveTable();
	}

	public void leaveTable() {
		// The flag is cleared after announcing, so each change is announced once.
		if (table.isChanged()) {
			lobby.announceRoom(table);
			table.setChanged(false);
		}
	}

	public TableInfo getRoom() {
		return table;
	}

	public void acceptReady2(String userName, String server, int pid) {
		LobbySession client = lobby.getConnection(userName);
		if (client != null) {
			client.sendTableInfo(table, server);
		}
		else {
			Messages.warn("acceptReady() NULL ClientHandler: " + userName);
		}
	}

	public void sendPlayerMessage(PlayerAccount player, String id, int status) {
		String msg = dispatcher.buildAcceptPlayer(player, id, status);
		// A null message from the builder means nothing is sent.
		if (msg != null)
			getConnection().send(msg);
	}

	public void processBet(String id, double bet) {
		// An id unknown to the connection pool gets no reply at all.
		PlayerAccount player = lobby.getConnectionPool().getPlayer(id);
		if (player != null) {
			double processedBet = bet;
			// Boot Camp freerolls refuse players whose bankroll is 50 or more.
			if (isPgxBootCamp() && player.getBankroll() >= 50.0) {
				String msg = dispatcher.buildUserMessage(id,
						"You cannot play in the PGX freerolls if you already have more than " + Action.formatCash(50.0) + " PGX");
				getConnection().send(msg);
				return;
			}
			if (!table.isPlayMoney()) {
				if (isSeatedElsewhere(player)) {
					// The -1.0 amount is how this refusal is reported to the room.
					getConnection().send(dispatcher.buildChipsWithdrawn(id, -1.0));
					return;
				}
				// withdrawChips2 returns the amount actually taken; play money skips the
				// withdrawal, so processedBet stays equal to bet.
				processedBet = player.withdrawChips2(table.getName(), bet);
			}

			// An exact match confirms the bet. For example, a bet of 100 with 40 withdrawn gives
			// 40 != 100, so an insufficient-funds reply carrying the current bankroll goes out
			// instead.
			if (processedBet == bet) {
				String msg = dispatcher.buildChipsWithdrawn(id, processedBet);
				getConnection().send(msg);
			}
			else {
				String msg = dispatcher.buildInsufficientFunds(id, player.getBankroll());
				getConnection().send(msg);
			}
		}
	}

	protected boolean isSeatedElsewhere(PlayerAccount player) {
		// Both loops advance the same iterator, so together they make a single pass over the
		// rooms.
		Iterator i = lobby.getRooms().iterator();
		while (i.hasNext())
			for (;i.hasNext();) {
				TableHandler table = (TableHandler)i.next();
				// Only other tournament tables count; on the first match the player is told which
				// table holds them.
				if (table != this && table.getTournament().isTournament() && table.hasPlayer(player)) {
					String msg = dispatcher.buildUserMessage(player.getUserName(), "You cannot play here while you are at another table (" + table.table.getName() + ")");
					getConnection().send(msg);
					return true;
				}
			}
		return false;
	}

	private boolean hasPlayer(PlayerAccount player) {
		if (table == null || table.getSeats() == null)
			return false;
		for (Iterator sitIter = table.getSeats().iterator(); sitIter.hasNext();) {
			PlayerSeat seat = (PlayerSeat)sitIter.next();
			// At tournament tables only seats with chips count, so busted players do not block
			// play elsewhere.
			if (!tournament.isTournament() || seat.getStack() > 0.0) {
				if (seat.getName().equalsIgnoreCase(player.getUserName()))
					return true;
				PlayerAccount tablePlayer = lobby.getConnectionPool().getPlayer(seat.getName());
				// A seated account sharing the player's activation key counts as the same player,
				// so a second account on one key is also matched.
				if (tablePlayer != null && tablePlayer.getActivationKey().equalsIgnoreCase(player.getActivationKey()))
					return true;
			}
		}

		return false;
	}

	private boolean isPgxBootCamp() {
		// A public, free-entry tournament with a positive prize pool whose name starts with "PGX
		// Boot Camp".
		return (tournament.isTournament() && !tournament.isPrivate() && tournament.getBuyIn() == 0.0 && tournament.getPrizePool() > 0.0 && tournament.getName().startsWith("PGX Boot Camp"));
	}

	public boolean isTourEvent() {
		// Same test as isPgxBootCamp, with the "Example Tour" name prefix.
		return (tournament.isTournament() && !tournament.isPrivate() && tournament.getBuyIn() == 0.0 && tournament.getPrizePool() > 0.0 && tournament.getName().startsWith("Example Tour"));
	}

	public void depositChips(String id, double sValue) {
		if (table.isPlayMoney()) {
			Logger2.error("  ignoring deposit because it's play money");
			return;
		}
		// For tour events the deposit only appends a record to the tour log; no bankroll is
		// credited.
		if (isTourEvent()) {
			PlayerAccount player = lobby.getConnectionPool().getPlayer(id);
			if (player != null) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				int day = cal.get(Calendar.DATE);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int min = cal.get(Calendar.MINUTE);
				// Record of four lines: user name, activation key, amount, and the GMT day, hour
				// and minute.
				String line = player.getUserName() + "\n" + player.getActivationKey() + "\n" + sValue + "\n" + day + " " + hour + " " + min + "\n";
				Logger.append(line, Logger2.logDir() + "/FrenchTour.log");
			}
			return;
		}
		// Outside tour events, negative amounts are dropped silently.
		if (sValue >= 0) {
			// A player who has left the lobby since is loaded, so the chips reach his bankroll.
			PlayerAccount player = PlayerAccount.getOrLoad(id, lobby.getConnectionPool(), null);
			if (player != null)
				player.depositChips(table.getName(), sValue);
			else
				Logger2.error("  ignoring deposit because user was null");
		}
	}

	public boolean setUpTable(String tableTitle, String seatInfo,
			String server, TournamentInfo tourney, String id,
			int seatCount, boolean waitForRemoteTables, boolean hidden, boolean addOn,
			long startTime, String tag) {
		// Returns false when addRoom has not yet run for this connection.
		if (table == null) {
			Logger2.warn("trying to set up table that hasn't reported in, ignoring");
			return false;
		}

		tournament = tourney;

		table.setName(tableTitle);
		table.setSeatInfo(seatInfo);
		table.setServer(server);
		table.setTournament(tourney);
		table.setWaitForRemoteTables(waitForRemoteTables);
		table.setVisible(!hidden);
		table.setStartTime(startTime);
		table.reset();
		table.setTag(tag);


		if (waitForRemoteTables)
			setup = new TableSetup(tableTitle, seatInfo, server, tourney, id, seatCount, hidden, tag);
		else
			setup = null;

		int tourneyId;

		synchronized (TableHandler.class) {
			tourneyId = LobbyServer.roomPrefs.getInt("TOURNEY_ID", 0);
			// A stored id of 0, or one below the last issued id, continues from lastTourneyId,
			// which is seeded with 4100 if nothing has been issued. For example, stored 0 with
			// last 0 gives 4101, and stored 5000 with last 4101 gives 5001.
			if (tourneyId == 0 || tourneyId < lastTourneyId) {
				Logger2.warn("got a default tournament ID: " + tourneyId + " old: " + lastTourneyId);
				if (lastTourneyId <= 0)
					lastTourneyId = 4100;
				tourneyId = lastTourneyId;
			}
			tourneyId++;
			lastTourneyId = tourneyId;
			// The new id is persisted at once; the class lock gives concurrent handlers in this
			// process distinct ids.
			LobbyServer.roomPrefs.putInt("TOURNEY_ID", tourneyId);
			LobbyServer.roomPrefs.saveSortedPreferences();
		}
		String msg = dispatcher.buildInitialize(tableTitle, tournament.getId(), id,
				tourneyId, seatCount, waitForRemoteTables,
				lobby.generateToken(), table.getSettings(), addOn, startTime);

		getConnection().send(msg);

		return true;
	}

	public void reconnect() {
		// Without saved setup the room returns to the pool blank, as after addRoom.
		if (setup == null) {
			lobby.removeActiveTable(this);
			table = new TableInfo();
			table.setHost(localAddress);
			table.setRoomNumber(roomNumber);
			lobby.getRoomPool().add(this);
		}
		else {
			lobby.removeActiveTable(this);
			// In admin-only mode the room stays out of both the active list and the room pool.
			if (lobby.isAdminOnly())
				return;
			lobby.addPending(this, "perm-roomEnded");
			table = new TableInfo();
			table.setHost(localAddress);
			table.setRoomNumber(roomNumber);
			// The replay forces waitForRemoteTables and addOn to true and the start time to -1; if
			// it fails, the pending entry is removed.
			if (!setUpTable(setup.name, setup.id, setup.code,
					setup.tournamentInfo, setup.location,
					setup.seatCount, true, setup.hidden,
					true, -1L, setup.tag))
				lobby.removePending(this, "perm-setup failed");
		}
	}

	public void sendChat(String id, boolean safe, String text) {
		// Empty text, the literal "null" and text not marked safe all become null; null input
		// stays null.
		if (text != null && (text.length() == 0 || text.equals("null") || !safe))
			text = null;

		lobby.getConnectionPool().setPlayerKey(id, text);
	}

	/**
	 * Synchronized, so one approval waits at a time per handler. It returns false when there is no
	 * connection, when the connection is dead and when no answer comes in time.
	 */
	public synchronized boolean requestKeyApproval(String key) {
		keyResponse = null;

		if (getConnection() == null) {
			Logger2.error("room connection null, allowing key");
			return false;
		}

		if (getConnection().isDead()) {
			Logger2.error("room connection dead, allowing key");
			return false;
		}

		String msg = dispatcher.buildIsAlive(key);

		getConnection().send(msg);

		// wait up to two seconds for the room's answer
		long start = System.currentTimeMillis();
		long end = 2000;
		// Polls every 100 ms until setKeyResponse answers or about two seconds pass.
		while (System.currentTimeMillis() - start <= end && keyResponse == null)
			ImageLoader.sleep(100L);

		if (keyResponse == null)
			return false;

		return keyResponse.equals("t");
	}

	@Override
	public void disconnect(boolean err) {
		super.disconnect(err);
		// Only a table that was given a name was registered as active, so only that case is
		// removed.
		if (table != null && table.getName() != null)
			lobby.removeActiveTable(this);
		table = null;
		lobby = null;
	}

	public void sendSitOut(boolean wantToSitOut) {
		getConnection().send(dispatcher.buildShutdown(wantToSitOut));
	}

	public void setKeyResponse(String reqID, boolean allow) {
		// Stores the answer as "t" or "f", which the waiting requestKeyApproval compares against
		// "t".
		keyResponse = allow ? "t" : "f";
	}

	public void logHandHistory(final String gameLog) {
		// The check runs on the caller's thread; the file write and stats run later on the logger
		// thread.
		if (!table.shouldLogHistory())
			return;

		class HandLogTask implements Runnable {
			@Override
			public void run() {
				// Locking the HandCache entries keeps the write, the stats and the clear together
				// against any other code that locks the same list.
				synchronized (HandCache.entries()) {
					try {
						String outputFileName = Logger2.getHandLogPath();
						Hand2 gameRecord = new Hand2(gameLog);
						String players = gameRecord.toString();
						Logger.append(players, outputFileName);

						// Stats are recorded only for cash games; the hand text is written either
						// way.
						if (table.isCashGame())
							lobby.getConnectionPool().recordHandStats(gameRecord, table.getLogKey());
						else
							Logger2.warn("Not Logging Hand because it is a tournament hand");
						HandCache.entries().clear();
					} catch (Exception ex) {
						Logger2.logException(ex);
					}
				}
			}
		}

		runOnLogger(new HandLogTask());

	}

	public void logTournamentHistory(final String dealerString) {
		if (!table.shouldLogHistory())
			return;

		class TournamentLogTask implements Runnable {
			@Override
			public void run() {
				synchronized (HandCache.entries()) {
					try {
						// A null result means the dealer string could not be parsed; the cache is
						// cleared in either case.
						Tournament tourney = TournamentXmlParser.parseDealersString(dealerString);
						if (tourney != null)
							lobby.getConnectionPool().recordTableStats(tourney, table.getLogKey());
						else
							Logger2.warn("ERROR: Failed to load tournament xml");
						HandCache.entries().clear();
					} catch (Exception ex) {
						Logger2.logException(ex);
					}
				}
			}
		}

		runOnLogger(new TournamentLogTask());

	}

	public int getRoomNumber() {
		return roomNumber;
	}

	public void finishTournament() {
		// Applies only to tour events.
		if (!isTourEvent())
			return;
		if (isTableFinished())
			setup = null; // don't let it set up again
		else
			sendSitOut(false);

	}

	private boolean isTableFinished() {
		TableInfo table = getRoom();
		// Status is compared against localized message strings, so both must come from the same
		// Messages bundle.
		return (table.isTournamentTable() &&
				(table.getStatus().equals(Messages.get("Online.Room.InProgress")) ||
						table.getStatus().equals(Messages.get("Online.Room.Finished"))));
	}

	private static void runOnLogger(Runnable logTask) {
		// The task is enqueued before the thread check, so a newly started thread finds it
		// waiting.
		logQueue.enqueue(logTask);
		if (loggerThread == null) {
			class LoggerLoop implements Runnable {

				@Override
				public void run() {
					// The loop runs only while it is the thread stored in loggerThread. Both log
					// tasks catch their own exceptions, so a failing task does not end it.
					while (loggerThread == Thread.currentThread()) {
						try {
							Runnable item = (Runnable)logQueue.dequeue();
							item.run();
						} catch (InterruptedException ex) {
							// don't care
						}
					}
				}

			}
			loggerThread = new Thread(new LoggerLoop(), "Game Logger2");
			loggerThread.start();
		}
	}

}
