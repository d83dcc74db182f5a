/*
 * Keeps one player's account in memory and writes each change back to the users and akeys tables:
 * bankroll, chips at each table, access flags, and the lobby session the player is seated in. Two
 * static maps cache accounts, one by normalized user name and one by normalized activation key,
 * and both are guarded by the accountsByName lock. getOrLoad fills the maps and releaseIdle
 * removes idle, unseated accounts from them. withdrawChips2 and depositChips move chips between
 * bankroll and table; each saves the bankroll with a reason tag, appends to a log file and pushes
 * an accountInfo message to the seated client. The shared counter PlayerDatabase.count is raised
 * by setSeat, lowered by leaveSeat and overwritten by listActive.
 */
package com.calrevia.admin;

import com.biotools.meerkat.Action;
import com.calrevia.server.core.common.ServerConfig;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;
import com.velravik.desktop.util.XmlNode;

import app.sql.InsertQuery;
import app.sql.SelectQuery;
import app.sql.UpdateQuery;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages one player account, cached by user name and by activation key.
 *
 */
public class PlayerAccount
{

	private static final String logFileName = "pgx3.log";
	/**
	 * Computed in int arithmetic; the result, 86,400,000, fits in an int before it is widened to
	 * long.
	 */
	public static final long DAY_MILLIS = 1000 * 60 * 60 * 24;
	public static final double DEFAULT_LIMIT = 50;

	/**
	 * Levels 0 to 4 are stored in accessLevel. getAccessName names only USER, BOT and ADMIN and
	 * reports any other value as USER.
	 */
	public static final int ACCESS_USER = 0;
	public static final int ACCESS_ONE = 1;
	public static final int ACCESS_BOT = 2;
	public static final int ACCESS_ADMIN = 3;
	public static final int ACCESS_FOUR = 4;

	/**
	 * Marks a key that can be taken. releaseKey sets it and claimKey replaces it, and both compare
	 * it without regard to case.
	 */
	public static final String UP_FOR_GRABS_KEY = "upforgrabskey";

	/**
	 * Non-null while the account is seated. hasSeat reads it without taking the instance lock, and
	 * volatile makes those reads see the latest write. The cache lookups count only seated
	 * accounts as found.
	 */
	private volatile LobbySession seat;
	private boolean online;
	private String table;
	private String activationKey;
	private volatile double bankroll;
	private String userName; // name used for login (used as hashtable key)
	private String displayName; // name shown to users
	private boolean chatAccess = true;
	private boolean allowed = true;
	private int accessLevel = 0;
	private PlayerDatabase server;
	/**
	 * Maps a table name to a Double holding the chips at that table. It is created on the first
	 * getProperties call, and setChips keeps only positive amounts in it.
	 */
	private Map properties;
	/**
	 * Set only through setRoleLevel and read by canChat. It is separate from accessLevel, which
	 * applyRecord sets.
	 */
	private int roleLevel;
	/**
	 * Refreshed each time getOrLoad returns this account. isActiveWithin compares the elapsed
	 * TimeFormatter time directly with its argument.
	 */
	private double lastActivity;

	/**
	 * Both maps, accountsByKey included, are read and written only while holding the
	 * accountsByName lock.
	 */
	private static HashMap accountsByName = new HashMap();
	private static HashMap accountsByKey = new HashMap();

	public static String normalizeName(String name)
	{
		// A null name throws NullPointerException here. "Dealer1" and "dealer1" map to the same
		// cache entry.
		return name.toLowerCase();
	}

	/**
	 * Counts every cached account, whether seated or not.
	 */
	public static int countAccounts()
	{
		int result = -1;
		synchronized (accountsByName)
		{
			result = accountsByName.size();
		}
		return result;
	}

	/**
	 * normal Java singleton pattern for looking up
	 * existing accounts by name or loading a new account
	 */
	public static PlayerAccount getOrLoad(String name, PlayerDatabase server, PlayerDatabase.AccessRecord record)
	{
		PlayerAccount pa = null;
		String normalized = normalizeName(name);
		synchronized (accountsByName)
		{
			pa = (PlayerAccount) accountsByName.get(normalized);
		}
		// The database load runs outside the lock. A second check under the lock keeps whichever
		// account was registered first, so two threads loading the same name end up with one
		// shared object.
		if (pa == null)
		{
			try
			{
				pa = new PlayerAccount(name, normalized, server, record);
				String akey = pa.getActivationKey();
				synchronized (accountsByName)
				{
					PlayerAccount existing = (PlayerAccount) accountsByName.get(normalized);
					if (existing != null)
						pa = existing;
					else
					{
						accountsByName.put(normalized, pa);
						// An account without an activation key is cached by name only, so
						// findByKey cannot find it.
						if (akey != null)
							accountsByKey.put(PlayerDatabase.normalizeKey(akey), pa);
					}
				}
			}
			catch (SQLException e)
			{
				Logger2.logException(e);
				// On a database error the caller gets null and nothing is cached.
				pa = null;
			}
		}
		// Each successful lookup refreshes lastActivity, which keeps the account from being
		// removed by releaseIdle.
		if (pa != null)
			pa.updateLastActivity();
		return pa;
	}

	/**
	 * Adds a key mapping under the shared lock without removing any entry for the account's
	 * previous key.
	 */
	public static void registerKey(PlayerAccount pa, String activationKey)
	{
		synchronized (accountsByName)
		{
			if (activationKey != null)
				accountsByKey.put(PlayerDatabase.normalizeKey(activationKey), pa);
		}
	}

	/**
	 * Only a seated account is returned; a cached but unseated account gives null.
	 */
	public static PlayerAccount findByName(String userName)
	{
		PlayerAccount acct = null;
		userName = normalizeName(userName);
		synchronized (accountsByName)
		{
			acct = (PlayerAccount) accountsByName.get(userName);
		}
		if (acct != null && acct.hasSeat())
		{
			return acct;
		}
		return null;
	}

	/**
	 * The key is looked up as given, so it must already be normalized with
	 * PlayerDatabase.normalizeKey, the way the map was filled.
	 */
	public static PlayerAccount findByKey(String key)
	{
		synchronized (accountsByName)
		{
			PlayerAccount acct = (PlayerAccount) accountsByKey.get(key);
			if (acct != null && acct.hasSeat())
				return acct;
		}
		return null;
	}

	/**
	 * Checks seats on a shallow copy taken under the lock, so the lock is not held during the
	 * loop, and sets PlayerDatabase.count to the number of seated accounts found.
	 */
	public static List<PlayerAccount> listActive()
	{
		HashMap clone = null;
		synchronized (accountsByName)
		{
			clone = (HashMap) accountsByName.clone();
		}
		List result = new ArrayList();
		for (Iterator it = clone.values().iterator(); it.hasNext();)
		{
			PlayerAccount acct = (PlayerAccount) it.next();
			if (acct.hasSeat())
				result.add(acct);
		}
		PlayerDatabase.count = result.size();
		return result;
	}

	/**
	 * Removes accounts that are neither seated nor active within maxIdleSeconds. With 600, an
	 * account idle for 601 is removed, while one idle for exactly 600 is kept because the test
	 * uses <=.
	 */
	public static void releaseIdle(double maxIdleSeconds)
	{
		HashMap clone = null;
		synchronized (accountsByName)
		{
			clone = (HashMap) accountsByName.clone();
		}
		for (Iterator it = clone.values().iterator(); it.hasNext();)
		{
			PlayerAccount acct = (PlayerAccount) it.next();
			if (acct.hasSeat())
			{
				continue;
			}
			if (acct.isActiveWithin(maxIdleSeconds))
			{
				continue;
			}
			removeAccount(acct);
		}
	}

	private static void removeAccount(PlayerAccount acct)
	{
		String key = PlayerDatabase.normalizeKey(acct.getActivationKey());
		synchronized (accountsByName)
		{
			// userName was stored already normalized by getOrLoad, so it matches the map key.
			accountsByName.remove(acct.getUserName());
			accountsByKey.remove(key);
		}
	}

	/**
	 * Reads the key, bankroll and display name for the normalized user name. If no row exists, the
	 * key stays null, the bankroll stays zero and the passed display name is kept. Access flags
	 * come from the given record, or from a lookup by key when only the key is known.
	 */
	private PlayerAccount(String displayName, String userName, PlayerDatabase server, PlayerDatabase.AccessRecord record) throws SQLException
	{
		super();
		assert server != null;
		this.server = server;
		this.displayName = displayName;
		this.userName = userName;

		SelectQuery sqle = new SelectQuery("users");
		sqle.addColumn("akey");
		sqle.addColumn("bankroll");
		sqle.addColumn("display_name");
		sqle.addCondition("paouser", (Object) userName);
		ResultSet srs = sqle.executeQuery(server.getConnection());
		if (srs != null && srs.next())
		{
			activationKey = srs.getString("akey");
			bankroll = srs.getDouble("bankroll");
			this.displayName = srs.getString("display_name");
			srs.getStatement().close();
			Logger.appendToFile("login(" + getUserName() + "@"+Action.formatCash(getBankroll()) + ")\n", (Logger2.getLogDir() + "/" + logFileName));
		}
		if (activationKey != null || record != null)
		{
			applyRecord(record);
		}
	}

	public boolean hasKey()
	{
		return activationKey != null;
	}

	/**
	 * The key and zero bankroll are set before saveAccount inserts the row; saveBankroll then
	 * updates that row with the reason "create".
	 */
	public void createAccount(String key) throws SQLException
	{
		setActivationKey(key);
		bankroll = 0;
		saveAccount();
		saveBankroll("create");
	}

	/**
	 * When no record is given, looks one up by activation key; if none is found the flags stay
	 * unchanged. Only the ADMIN and BOT domains change accessLevel; any other domain leaves it as
	 * it was.
	 */
	private synchronized void applyRecord(PlayerDatabase.AccessRecord record) throws SQLException
	{
		if (record == null)
			record = PlayerDatabase.AccessRecord.find(getActivationKey(), server);
		if (record == null)
			return;
		chatAccess = record.chatAccess;
		allowed = record.onlineAccess;
		String domain = record.domain;
		if (domain.equals("ADMIN"))
			accessLevel = ACCESS_ADMIN;
		else if (domain.equals("BOT"))
			accessLevel = ACCESS_BOT;
	}

	public synchronized Map getProperties()
	{
		if (properties == null)
		{
			properties = new HashMap();
		}
		return properties;
	}

	/**
	 * When the current key is the placeholder, the new key is set in memory only and true is
	 * returned. Otherwise the result is true only if key matches the current key without regard to
	 * case, and key must be non-null for that comparison.
	 */
	public synchronized boolean claimKey(String key)
	{
		String oldKey = getActivationKey();
		if (UP_FOR_GRABS_KEY.equalsIgnoreCase(oldKey))
		{
			setActivationKey(key);
			return true;
		}
		else

			return key.equalsIgnoreCase(oldKey);
	}

	/**
	 * saveBankroll also writes the akey column, so the placeholder is stored in the users row.
	 */
	public synchronized void releaseKey()
	{
		setActivationKey(UP_FOR_GRABS_KEY);
		saveBankroll("releaseKey");
	}

	public synchronized boolean isSeatedHere()
	{
		if (seat == null)
			return false;
		return seat.getLobby().isConnectionLive(seat);
	}

	/**
	 * The result is whatever the lobby's sayToRoom returns for this user name and the current
	 * table.
	 */
	public synchronized boolean isAtTable()
	{
		if (seat == null)
			return false;
		return seat.getLobby().sayToRoom(getUserName(), getTable());
	}

	/**
	 * An account with no seat counts as idle.
	 */
	public synchronized boolean isSeatIdle()
	{
		if (seat == null)
			return true;
		return seat.getChannel().isIdle();
	}

	public synchronized LobbySession getSeat()
	{
		return seat;
	}

	/**
	 * The counter goes up only when a different non-null session is set. Passing null clears the
	 * seat and the online flag without lowering the counter, unlike leaveSeat.
	 */
	public synchronized void setSeat(LobbySession seat)
	{
		if (this.seat != seat && seat != null)
			PlayerDatabase.count++;
		this.seat = seat;
		setOnline((seat != null) ? true : false);
		if (seat != null)
			seat.setUser(this);
	}

	public synchronized int getAccessLevel()
	{
		return accessLevel;
	}

	/**
	 * The in-memory level changes before the update runs, so it stays changed if the update
	 * throws.
	 */
	public synchronized void setAccessLevel(int accessLevel) throws SQLException
	{
		this.accessLevel = accessLevel;
		UpdateQuery uqe = new UpdateQuery("akeys");
		uqe.addCondition("akey", (Object) getActivationKey());
		uqe.getValues().addCondition("access", this.accessLevel);
		uqe.execute(server.getConnection());
	}

	public synchronized double getBankroll()
	{

		return bankroll;
	}

	public synchronized double getTotalChips()
	{
		return getBankroll() + getInPlay();
	}

	public synchronized long getResetTime()
	{
		// Always -1; sendAccountInfo sends this value as the reset attribute.
		return -1;
	}

	/**
	 * Each call writes the new bankroll to the database at once.
	 */
	public synchronized void setBankroll(double amount, String reason)
	{
		bankroll = amount;
		saveBankroll(reason);
	}

	public synchronized boolean isBanned()
	{
		return !allowed;
	}

	public synchronized boolean isChatEnabled()
	{
		return chatAccess;
	}

	/**
	 * Uses roleLevel, not accessLevel. An admin role can chat only when online-only lobby chat is
	 * enabled, and a bot role only when full-demo lobby chat is enabled. Every other role follows
	 * chatAccess.
	 */
	public synchronized boolean canChat()
	{
		boolean chatOnly = ServerConfig.isOnlineOnlyLobbyChat();
		boolean fullDemo = ServerConfig.isFullDemoLobbyChat();
		if (roleLevel == ACCESS_ADMIN && !chatOnly)
			return false;
		if (roleLevel == ACCESS_BOT && !fullDemo)
			return false;
		return this.chatAccess;
	}

	/**
	 * The flag changes in memory even if the akeys update fails; a failure is only logged.
	 */
	public synchronized void setChatAccess(boolean chatAccess)
	{
		this.chatAccess = chatAccess;
		try
		{
			UpdateQuery uqe = new UpdateQuery("akeys");
			uqe.addCondition("akey", (Object) getActivationKey());
			uqe.getValues().addCondition("access_chat", chatAccess);
			uqe.execute(server.getConnection());
		}
		catch (SQLException e)
		{
			Logger2.logException(e);
		}
	}

	/**
	 * Stored in the database as access_online, the inverse of banned. A failed update is logged
	 * while the in-memory flag keeps the new value.
	 */
	public synchronized void setBanned(boolean banned)
	{
		this.allowed = !banned;
		try
		{
			UpdateQuery uqe = new UpdateQuery("akeys");
			uqe.addCondition("akey", (Object) getActivationKey());
			uqe.getValues().addCondition("access_online", !banned);
			uqe.execute(server.getConnection());
		}
		catch (SQLException e)
		{
			Logger2.logException(e);
		}
	}

	public synchronized String getTable()
	{
		return table;
	}

	// any change of reference counts as different
	private boolean isDifferent(String oldTable, String newTable)
	{
		if (oldTable != newTable)
			return true;
		if (oldTable == null || newTable == null)
			return false;
		return !oldTable.equals(newTable);
	}

	/**
	 * Broadcasts only while seated and only when isDifferent reports a change. An equal name held
	 * in a different String object still counts as a change.
	 */
	public synchronized void setTable(String table)
	{
		String oldTable = this.table;
		this.table = table;
		if (seat != null && isDifferent(oldTable, this.table))
		{
			seat.broadcastUserJoined(this);
		}
	}

	/**
	 * Sums every Double in properties; with no tables the result is 0.
	 */
	public synchronized double getInPlay()
	{
		Double total = new Double(0);
		synchronized (getProperties())
		{
			for (Iterator it = getProperties().keySet().iterator(); it.hasNext();)
			{
				String tableName = (String) it.next();
				if (true)
				{
					total = new Double(total.doubleValue() + ((Double) getProperties().get(tableName)).doubleValue());
				}
			}
		}
		return total.doubleValue();
	}

	public synchronized double getChips(String tableName)
	{
		synchronized (getProperties())
		{
			Double chips = null;
			chips = (Double) getProperties().get(tableName);
			if (chips == null)
				return 0;
			else
				return chips.doubleValue();
		}
	}

	public synchronized void setChips(String tableName, double amount)
	{
		synchronized (getProperties())
		{
			// An amount of zero or less removes the table entry, so the map never holds empty
			// stakes.
			if (amount > 0)
			{
				Double v = new Double(amount);
				getProperties().put(tableName, v);
			}
			else
			{
				getProperties().remove(tableName);
			}
		}
	}

	public synchronized String getActivationKey()
	{
		return activationKey;
	}

	public synchronized void setActivationKey(String activationKey)
	{
		this.activationKey = activationKey;
	}

	public synchronized String getDisplayName()
	{
		return displayName;
	}

	public synchronized String getUserName()
	{
		return userName;
	}

	public synchronized boolean isOnline()
	{
		return online;
	}

	public synchronized void setOnline(boolean online)
	{
		this.online = online;
	}

	/**
	 * Moves chips from the bankroll to the given table.
	 *
	 * @param tableName the table the player is buying in to
	 * @param amount the requested amount
	 * @return the amount, or 0 if it exceeds the bankroll
	 */
	public synchronized double withdrawChips2(String tableName, double amount)
	{
		// An amount equal to the bankroll is allowed: with 100 held, withdrawing 100 leaves 0.
		// Asking for 150 returns 0 and moves nothing. A zero or negative amount is returned
		// unchanged without any transfer.
		if (amount > getBankroll())
			return 0;
		if (amount > 0)
		{
			Logger.appendToFile("withdrawChips(" + getUserName() + "@" + tableName + ":"
					+ Action.formatCash(amount) + ":" + Action.formatCash(getBankroll()) + ")\n",
					(Logger2.getLogDir() + "/" + logFileName));
			// The bankroll is saved before the table chips are raised.
			setBankroll(getBankroll() - amount, "withdrawChips");
			setChips(tableName, getChips(tableName) + amount);
			sendAccountInfo();
		}
		return amount;
	}

	/**
	 * Clears the table entry whatever is passed, then credits amount only if it is positive. For
	 * example, 30 in play and a deposit of 45 removes the entry and adds 45. The log line shows
	 * the bankroll from before the credit.
	 */
	public synchronized void depositChips(String tableName, double amount)
	{
		setChips(tableName, 0);
		Logger.appendToFile("depositChips(" + getUserName() + "@" + tableName + ":"
				+ Action.formatCash(amount) + ":" + Action.formatCash(getBankroll()) + ")\n",
				(Logger2.getLogDir() + "/" + logFileName));
		if (amount > 0)
		{
			setBankroll(getBankroll() + amount, "depositChips");
		}

		sendAccountInfo();
	}

	@Override
	public synchronized String toString()
	{
		return (((online) ? "[ON] " : "     ") + getActivationKey() + " | " + getUserName());
	}

	public synchronized void sendMessage(String msg)
	{
		sendMessageInRange(msg, -1, -1);
	}

	/**
	 * A bound of -1 means no limit on that side. With lowest 3 and a session protocol revision of
	 * 2, the message is not sent.
	 */
	public synchronized void sendMessageInRange(String msg, int lowest, int highest)
	{
		if (seat != null && seat.getChannel() != null)
		{
			int level = seat.getProtocolRev();
			if (lowest >= 0 && level < lowest)
				return;
			if (highest >= 0 && level > highest)
				return;
			seat.getChannel().send(msg);
		}
	}

	/**
	 * The seat is cleared before setTable(null), so leaving does not trigger a join broadcast.
	 */
	public synchronized void leaveSeat()
	{
		if (seat != null)
		{
			seat.getChannel().close();
			seat = null;
			PlayerDatabase.count--;
		}
		setOnline(false);
		setTable(null);
	}

	public synchronized void disconnect()
	{
		leaveSeat();
	}

	/**
	 * Inserts a full users row and returns without doing anything when there is no connection.
	 */
	public synchronized void saveAccount() throws SQLException
	{
		if (server.getConnection() == null)
		{
			return;
		}
		InsertQuery iqe = new InsertQuery("users");
		iqe.getValues().addCondition("paouser", getUserName());
		iqe.getValues().addCondition("display_name", getDisplayName());
		iqe.getValues().addCondition("akey", getActivationKey());
		iqe.getValues().addCondition("bankroll", getBankroll());
		iqe.execute(getConnection());
	}

	/**
	 * Updates both akey and bankroll for this user, keyed by user name. The amount written to
	 * bankroll.log is the bankroll in hundredths, rounded: 12.34 becomes 1234. Each entry is a
	 * user-name line followed by an amount line, the pairs that checkBankrollLog reads.
	 */
	public synchronized void saveBankroll(String tid)
	{
		if (server.getConnection() == null)
		{
			Logger.appendToFile("Error: Could not save bankroll because sql connection was null!", Logger2.getLogDir() + "/sqlErr.log");
			Logger2.logError("Error: Could not save bankroll because sql connection was null!");
			return;
		}
		UpdateQuery uquery = new UpdateQuery("users");
		String un = getUserName();
		double br = getBankroll();
		uquery.addCondition("paouser", (Object) un);
		uquery.getValues().addCondition("akey", getActivationKey());
		uquery.getValues().addCondition("bankroll", br);
		long amount = Math.round(br * 100.0);
		Logger.appendToFile("dbsave(" + un + "@" + Action.formatCash(getBankroll()) + ","
				+ Thread.currentThread().getName() + "," + tid + ")\n", (Logger2.getLogDir() + "/" + logFileName));
		if (ServerConfig.isLogBankroll())
		{
			Logger.appendToFile(un + "\n" + amount + "\n", "bankroll.log");
		}
		try
		{
			uquery.execute(getConnection());
		}
		catch (SQLException e)
		{
			Logger.appendToFile("Error: SQL Update FAILED! " + Logger2.getStackTrace(e), Logger2.getLogDir() + "/sqlErr.log");
			Logger2.logException(e);
		}
	}

	private synchronized Connection getConnection()
	{
		return server.getConnection();
	}

	public synchronized void sendAccountInfo()
	{
		if (isSeatedHere())
		{
			XmlNode msg = new XmlNode("accountInfo");
			msg.setAttribute("bankroll", getBankroll());
			msg.setAttribute("inPlay", getInPlay());
			msg.setAttribute("reset", getResetTime());
			getSeat().getChannel().send(msg.toString());
		}
	}

	public synchronized boolean isAdmin()
	{
		return this.accessLevel == ACCESS_ADMIN;
	}

	/**
	 * ACCESS_ONE and ACCESS_FOUR fall through to the default and are named USER.
	 */
	public synchronized Object getAccessName()
	{
		switch (accessLevel)
		{
		case ACCESS_USER:
			return "USER";
		case ACCESS_BOT:
			return "BOT";
		case ACCESS_ADMIN:
			return "ADMIN";
		default:
			return "USER";
		}
	}

	/**
	 * Sets the bankroll to the sum of net over the user's game_stats rows. Any sum below 0.01,
	 * including a negative one such as -5.2, becomes 0. The value is saved and sent only when it
	 * differs from the current bankroll.
	 */
	public synchronized void recalculateBankroll() throws SQLException
	{
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement("SELECT SUM(net) FROM game_stats where paouser=?");
		stmt.setString(1, getUserName());
		ResultSet results = stmt.executeQuery();
		if (results.next())
		{
			double d = results.getDouble(1);
			if (d < 0.01)
				d = 0;
			if (d != getBankroll())
			{
				setBankroll(d, "correctAccount");
				sendAccountInfo();
			}
		}
		results.getStatement().close();
	}

	public synchronized XmlNode getDetails()
	{
		XmlNode msg = new XmlNode("UserDetails");
		msg.setAttribute("name", getUserName() + "/" + getDisplayName());
		msg.setAttribute("key", getActivationKey());
		msg.setAttribute("bankroll", getBankroll());
		msg.setAttribute("inplay", getInPlay());
		msg.setAttribute("chat", isChatEnabled());
		msg.setAttribute("access", getAccessName());
		msg.setAttribute("table", getTable());
		msg.setAttribute("banned", isBanned());
		msg.setAttribute("online", isOnline());
		if (hasKey())
		{
			msg.setAttribute("aliases", getAliases());
		}
		return msg;
	}

	/**
	 * Lists, comma-separated, every user name whose row shares this account's activation key. On
	 * an SQL error it returns the names gathered so far.
	 */
	public synchronized String getAliases()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			SelectQuery query = new SelectQuery("users");
			query.addColumn("paouser");
			query.addCondition("akey", (Object) getActivationKey());
			boolean first = true;
			ResultSet srs = query.executeQuery(getConnection());
			while (srs.next())
			{
				if (!first)
				{
					sb.append(", ");
				}
				first = false;
				sb.append(srs.getString("paouser"));
			}
		}
		catch (SQLException e)
		{
			Logger2.logException(e);
		}
		return sb.toString();
	}

	public void setRoleLevel(int roleLevel)
	{
		this.roleLevel = roleLevel;
	}

	public int getRoleLevel()
	{
		return roleLevel;
	}

	/**
	 * True when the groups table has at least one row for this activation key and group id; an SQL
	 * error gives false.
	 */
	public boolean isInGroup(int groupId)
	{
		boolean results = false;
		try
		{
			SelectQuery query = new SelectQuery("groups");
			query.addColumn("*");
			query.addCondition("akey", (Object) getActivationKey());
			query.addCondition("group_id", groupId);
			ResultSet srs = query.executeQuery(getConnection());
			results = srs.next();
		}
		catch (SQLException e)
		{
			Logger2.logException(e);
		}
		return results;
	}

	private void updateLastActivity()
	{
		lastActivity = TimeFormatter.getTime();
	}

	public boolean isActiveWithin(double maxIdleSeconds)
	{
		return TimeFormatter.getTime() - lastActivity <= maxIdleSeconds;
	}

	private boolean hasSeat()
	{
		if (seat != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads bankroll.log as name and amount line pairs; the last pair matching the user name,
	 * ignoring case, wins. If that amount differs from the current bankroll by more than 5
	 * hundredths, the mismatch is logged. For example, 1000 against 1007 is logged. A final
	 * unpaired line is ignored.
	 */
	public static void checkBankrollLog(PlayerAccount acct)
	{
		String userName = acct.getUserName();
		long qaBankroll = Math.round(acct.getBankroll() * 100.0);
		String linesrc = null;
		long hdBankroll = 0;
		boolean found = false;
		try
		{
			String line = null;
			BufferedReader in = new BufferedReader(new java.io.FileReader("bankroll.log"));
			while ((line = in.readLine()) != null)
			{
				linesrc = line;
				line = in.readLine();
				if (line == null)
					break;
				if (linesrc.equalsIgnoreCase(userName))
				{
					found = true;
					hdBankroll = Long.parseLong(line);
				}
				linesrc = line = null;
			}
			if (found && Math.abs(hdBankroll - qaBankroll) > 5)
			{
				Logger.appendToFile("err(" + userName + ", " + qaBankroll + ", " + hdBankroll + ")\n",
						(Logger2.getLogDir() + "/" + logFileName));
				Logger.appendToFile("ERR: " + userName + " " + qaBankroll + "db " + hdBankroll + "hd\n", "bankroll.log.err");
			}
		}
		catch (Exception e)
		{
			Logger2.logException(e);
		}

	}
}
