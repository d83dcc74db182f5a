/*
 * Connects lobby players against a SQL database and keeps per-player game statistics. One JDBC
 * connection is opened lazily from server/server.properties and reopened by getConnection whenever
 * it is found closed, until close2 sets the closing flag. connectPlayer checks a key against the
 * akeys table and filters the username, then under a class-wide lock resolves key ownership, loads
 * or creates the PlayerAccount and seats it, returning a numeric result code. recordHandStats and
 * recordTableStats fold each result into one game_stats row per player and game type under
 * statsLock, and auditBankrolls compares users.bankroll with the sum of those rows.
 */
package com.calrevia.admin;

import com.biotools.meerkat.Action;
import com.calrevia.server.core.common.PlayerSeat;
import com.calrevia.server.core.common.ServerConfig;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.util.Logger2;
import com.server.secure.ProfanityFilter;

import app.sql.InsertQuery;
import app.sql.SelectQuery;
import app.sql.SqlLog;
import app.sql.UpdateQuery;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class PlayerDatabase
{
	/**
	 * Access flags read from one akeys row; the fields are package-visible so PlayerDatabase reads
	 * them directly.
	 */
	public static class AccessRecord
	{
		String domain;
		boolean chatAccess;
		boolean onlineAccess;
		
		/**
		 * Reads only the first matching akeys row and returns null both when no row matches and
		 * when the query throws, so callers cannot tell the two apart.
		 */
		public static AccessRecord find(String ak, PlayerDatabase db)
		{
			try
			{
				AccessRecord result = null;
				SelectQuery sql = new SelectQuery(KEYS_TABLE);
				sql.addCondition("akey", (Object) ak);
				sql.addColumn("access_dom");
				sql.addColumn("access_chat");
				sql.addColumn("access_online");
				
				ResultSet rs = sql.executeQuery(db.getConnection());
				if(rs.next())
				{
					result = new AccessRecord();
					result.chatAccess = rs.getBoolean("access_chat");
					result.onlineAccess = rs.getBoolean("access_online");
					result.domain = rs.getString("access_dom");
				}
				rs.getStatement().close();
				return result;
			}
			catch (SQLException ex)
			{
				Logger2.error("bad SQL", ex);
			}
			return null;
		}
	}
	
	/**
	 * Static, so it is shared by every instance; it serializes the seating block of connectPlayer
	 * with disconnectAll.
	 */
	private static final Object lock = new Object();
	public static final String KEYS_TABLE = "akeys";
	public static final String USERS_TABLE = "users";
	public static final String STATS_TABLE = "game_stats";
	public static final String GROUPS_TABLE = "groups";
	
	private Connection connection;
	/**
	 * Volatile so that close2 on one thread stops getConnection on another from reopening.
	 */
	private volatile boolean closing = false;
	/**
	 * Per-instance monitor that keeps the select-then-update-or-insert steps of the two stats
	 * recorders from interleaving.
	 */
	private Object statsLock = new Object();
	
	public static volatile int count = 0;

	/**
	 * If no connection can be obtained at construction, the whole JVM exits with status -1.
	 */
	public PlayerDatabase()
	{
		SqlLog.setEnabled(false);
		
		Connection conn = getConnection();
		if(conn == null)
		{
			Logger2.warn("COULD NOT CONNECT TO DATABASE");
			System.exit(-1);
		}
		
	}
	
	/**
	 * A new connection is built from the driver, url, user and pwd properties only while closing
	 * is false. Any failure, including a missing properties file, is logged and the current value,
	 * possibly null, is returned.
	 */
	public Connection getConnection()
	{
		try
		{
			if(connection != null && connection.isClosed())
			{
				Logger2.warn("SQL Connection is closed for some odd reason!");
				connection = null;
			}
			
			/**
			 * reopen the connection when needed, unless the
			 * server is closing.
			 */
			if(connection == null && !closing)
			{
				Properties props = new Properties();
				props.load(new FileInputStream("server/server.properties"));
				
				Class.forName(props.getProperty("driver"));
				
				String url = props.getProperty("url");
				String usr = props.getProperty("user");
				String pwd = props.getProperty("pwd");

				connection = DriverManager.getConnection(url, usr, pwd);
			}
		}
		catch(Exception ex)
		{
			Logger2.error(ex);
		}
		return connection;
	}
	
	/**
	 * normalize the key: lower case with all dashes removed.
	 */
	public static String normalizeKey(String key)
	{
		if(key == null)
		{
			return null;
		}
		// Example: "AB-CD-EF" becomes "abcdef", so keys typed with dashes or in upper case match
		// one stored form.
		return key.toLowerCase().replaceAll("-", "");
	}
        
    /**
     * Returns 0 once seated; otherwise 1 for a key without online access (checked only when
     * keyRequired) or a failed account creation, 8 when the filter alters the name, 2 when another
     * owner of the key is still seated here, 3 when claimKey fails, 9 for non-admins in admin-only
     * mode and 10 for non-admins over the limit.
     */
    public int connectPlayer(String username, String key0, LobbySession session, boolean keyRequired, int version)
    {
		String key = normalizeKey(key0);
		
        String ak = key;
		AccessRecord rec = AccessRecord.find(ak, this);
		
		if(keyRequired && !hasOnlineAccess(rec))
		{
			Logger2.info("invalid key ["+ak+"]");
			return 1;
		}
		
		String filtered = ProfanityFilter.filter(username);
		if(!filtered.equals(username))
		{
			Logger2.info("censored name ["+username+"]");
			return 8;
		}
		
		synchronized (lock)
		{
			PlayerAccount currentOwner = PlayerAccount.findByKey(key);
			// A previous owner of the key that is no longer seated here is evicted so the key can
			// move to this login; with allowMulti set, the owner is left alone.
			if(currentOwner != null && !LobbyServer.allowMulti)
			{
				if(currentOwner.isSeatedHere())
				{
					Logger2.info("rejecting key for ["+username+"] in use because ["+currentOwner.getUserName()+"] already connected.");
					return 2;
				}
				else
				{
					Logger2.info("nope, not connected");
					currentOwner.leaveSeat();
				}
			}
			
			PlayerAccount player = PlayerAccount.getOrLoad(username, this, rec);
	
			if(player.hasKey())
			{
				if(!player.claimKey(key))
				{
					return 3;
				}
			}
			else
			{
				try
				{
					// create new account
					player.createAccount(key);
					// Registered under the activation key the account reports after creation, not
					// under the key passed in.
					PlayerAccount.registerKey(player, player.getActivationKey());
				}
				catch (SQLException ex)
				{
					Logger2.error(ex);
					return 1;
				}
			}
			if(!player.isAdmin() && ServerConfig.isAdminOnly())
			{
				return 9;
			}
			// With the default limit of 400, version 5 clients are refused once count exceeds 400
			// and other versions once it exceeds 360.
			if(getCount() > ServerConfig.getMaxUsers(version) && !player.isAdmin())
			{
				return 10;
			}
			
			player.setSeat(session);
			player.sendAccountInfo();
			if(ServerConfig.isCheckBankroll())
			{
				PlayerAccount.checkBankrollLog(player);
			}
		}
		
		return 0;
    }
        
    /**
     * passes the table name to the active player with this username
     * and marks the player online.
     */
    public synchronized void setPlayerKey(String username, String userKey)
    {
    	username = username.toUpperCase();
    	PlayerAccount player = getPlayer(username);
    	if(player == null)
    	{
    		Logger2.warn("player from room not found active: "+username);
    		return;
    	}
    	player.setTable(userKey);
    	player.setOnline(true);
    }
	
	public int getCount() 
	{
		return count;
	}

	public String freeKey(String key)
	{
        // Normalized as in connectPlayer, but the reply echoes the key exactly as given.
        PlayerAccount account = PlayerAccount.findByKey(normalizeKey(key));
        if(account != null)
        {
        	account.leaveSeat();
        	return "successfully freed key: "+key+" for username: "+account.getUserName();
        }
        else
        {
        	return "could not find an online user for key: "+key;
        }
	}
	
	public void disconnectIdle()
	{
		for (PlayerAccount player : PlayerAccount.listActive())
		{
			if(player.isSeatIdle())
			{
				player.leaveSeat();
			}
		}
	}
	
	public PlayerAccount findPlayerByName(String name)
	{
		return PlayerAccount.getOrLoad(name, this, null);
	}

	public PlayerAccount getPlayer(String username)
	{
		return PlayerAccount.findByName(username);
	}
	
	public LobbySession getSession(String username)
	{
		PlayerAccount player = getPlayer(username);
		if(player != null)
		{
			return player.getSeat();
		}
		return null;
	}
	
	public void disconnectAll()
	{
		synchronized (lock)
		{
			for (PlayerAccount player : PlayerAccount.listActive())
			{
				player.leaveSeat();
			}
		}
	}

	/**
	 * Setting closing first means getConnection only hands back a connection that is already open
	 * and never opens one just to close it; SQL errors on close are ignored.
	 */
	public void close2()
	{
		try
		{
			/**
			 * be sure to set closing flag so we don't try to 
			 * get a connection.
			 */
			closing = true;
			Connection conn = getConnection();
			if(conn != null)
			{
				conn.close();
			}
		}
		catch (SQLException ex)
		{
		}
	}
	
	/**
	 * send a message to all active players.
	 * @param message
	 */
	public void broadcastAll(String message)
	{
		broadcast(message, -1 , -1);
	}

	
	/**
	 * send a message to all active players within the range given by
	 * low and high (use -1 for low and high to get all)
	 * @param message
	 * @param low
	 * @param high
	 */
	public void broadcast(String message, int low, int high)
	{
		for (PlayerAccount player : PlayerAccount.listActive())
		{
			player.sendMessageInRange(message, low, high);
		}
	}
	
	/**
	 * For each active seat, reads the game_stats row keyed by normalized name, ring flag, limit
	 * flag (the inverse of no-limit), stakes and room type, then updates it with one more game and
	 * the summed net, or inserts a row with one game. Example: 4 games and net 12.5 plus a hand
	 * net of -3 becomes 5 games and net 9.5. An SQL error is logged and the loop continues with
	 * the next player.
	 */
	public void recordHandStats(Hand2 hand, boolean isPermanent)
	{
		/**
		 * we only allow one thread to do step at a time.
		 */
		synchronized(statsLock)
		{
			for(int i=0;i<hand.getPlayerCount();i++)
			{
				if(hand.isActive(i))
				{
					int inc = 1;
					double net = hand.getNet(i);
					try
					{
						String user = PlayerAccount.normalizeName(hand.getPlayerName(i));
						
						SelectQuery select = new SelectQuery(STATS_TABLE);
						select.addCondition("paouser", (Object) user);
						select.addCondition("is_ring", hand.isRingGame());
						select.addCondition("is_limit", !hand.isNoLimit());
						select.addCondition("stakes", hand.getStakes());
						select.addCondition("room_type", (Object) (isPermanent?"PERMANENT":"CUSTOM"));
						select.addColumn("games_played");
						select.addColumn("net");
						
						ResultSet rs = select.executeQuery(getConnection());
						if(rs.next())
						{
							inc += rs.getInt("games_played");
							net = net + rs.getDouble("net");

							UpdateQuery update = new UpdateQuery(STATS_TABLE);
							update.addCondition("paouser", (Object) user);
							update.addCondition("is_ring", hand.isRingGame());
							update.addCondition("is_limit", !hand.isNoLimit());
							update.addCondition("stakes", hand.getStakes());
							update.addCondition("room_type", (Object) (isPermanent?"PERMANENT":"CUSTOM"));
							update.getValues().addCondition("games_played", inc);
							update.getValues().addCondition("net", net);
							update.execute(getConnection());
						}
						else
						{
							InsertQuery insert = new InsertQuery(STATS_TABLE);
							insert.getValues().addCondition("paouser", user);
							insert.getValues().addCondition("is_ring", hand.isRingGame());
							insert.getValues().addCondition("is_limit", !hand.isNoLimit());
							insert.getValues().addCondition("stakes", hand.getStakes());
							insert.getValues().addCondition("room_type", isPermanent?"PERMANENT":"CUSTOM");
							insert.getValues().addCondition("games_played", inc);
							insert.getValues().addCondition("net", net);
							insert.execute(getConnection());
						}
						rs.getStatement().close();
					}
					catch (SQLException ex)
					{
						Logger2.error(ex);
					}
				}
			}			
		}
	}
	
	/**
	 * Same read-then-update-or-insert as recordHandStats for every tournament entry, using the
	 * table's net for that entry; is_ring is always false, so these results never merge into
	 * ring-game rows.
	 */
	public void recordTableStats(Tournament table, boolean isPermanent)
	{
		/**
		 * we only allow one thread to do step at a time.
		 */
		synchronized(statsLock)
		{
			for (TournamentEntry te : table.getEntries())
			{
				int inc = 1;
				double net = table.getNet(te);
			
				try
				{
					String user = PlayerAccount.normalizeName(te.getName());
						
					SelectQuery select = new SelectQuery(STATS_TABLE);
					select.addCondition("paouser", (Object) user);
					select.addCondition("is_ring", false);
					select.addCondition("is_limit", !table.isNoLimit());
					select.addCondition("stakes", table.getSettings().getStakes());
					select.addCondition("room_type", (Object) (isPermanent?"PERMANENT":"CUSTOM"));
					select.addColumn("games_played");
					select.addColumn("net");
						
					ResultSet rs = select.executeQuery(getConnection());
					if(rs.next())
					{
						inc += rs.getInt("games_played");
						net = net + rs.getDouble("net");

						UpdateQuery update = new UpdateQuery(STATS_TABLE);
						update.addCondition("paouser", (Object) user);
						update.addCondition("is_ring", false);
						update.addCondition("is_limit", !table.isNoLimit());
						update.addCondition("stakes", table.getSettings().getStakes());
						update.addCondition("room_type", (Object) (isPermanent?"PERMANENT":"CUSTOM"));
						update.getValues().addCondition("games_played", inc);
						update.getValues().addCondition("net", net);
						update.execute(getConnection());
					}
					else
					{
						InsertQuery insert = new InsertQuery(STATS_TABLE);
						insert.getValues().addCondition("paouser", user);
						insert.getValues().addCondition("is_ring", false);
						insert.getValues().addCondition("is_limit", !table.isNoLimit());
						insert.getValues().addCondition("stakes", table.getSettings().getStakes());
						insert.getValues().addCondition("room_type", isPermanent?"PERMANENT":"CUSTOM");
						insert.getValues().addCondition("games_played", inc);
						insert.getValues().addCondition("net", net);
						insert.execute(getConnection());
					}
					rs.getStatement().close();
				}
				catch (SQLException ex)
				{
					Logger2.error(ex);
				}
			}			
		}
	}

	/**
	 * Acts only while the table is running and not finished: it copies each seat's stack into the
	 * active account under this table's name and resends that player's account info. Seats with no
	 * active account are skipped.
	 */
	public void updateStacks(TableInfo table)
	{
		for (PlayerSeat ps : table.getSeats())
		{
			PlayerAccount pa = getPlayer(ps.getName());
			if(pa != null && !table.isFinished() && table.isRunning())
			{
				pa.setChips(table.getTableName(), ps.getStack());
				pa.sendAccountInfo();
			}
		}
	}
	
	/**
	 * A missing record counts as no access, so an unknown key fails connectPlayer whenever a key
	 * is required.
	 */
	public boolean hasOnlineAccess(AccessRecord rec)
	{
		if(rec == null)
		{
			return false;
		}
		return rec.onlineAccess;
	}
	
	/**
	 * Strips dashes but keeps case, then accepts only 16 or 24 remaining characters:
	 * "ABCD-EFGH-IJKL-MNOP" leaves 16 and is inserted, while a 20-character key returns false
	 * without touching the table. An insert error is logged and also returns false.
	 */
	public boolean registerKey(String key)
	{
		try
		{
			/**
			 * allow client to register keys with
			 * or without dashes.
			 */
			key = key.replaceAll("-","");

			/**
			 * accept keys of either 24 or 16 characters.
			 */
			if(key.length() != 24 && key.length() != 16)
			{
				return false;
			}
						
			InsertQuery insert = new InsertQuery(KEYS_TABLE);
			insert.getValues().addCondition("akey", key);
			insert.execute(getConnection());
			return true;
		}
		catch (SQLException ex)
		{
			Logger2.error(ex);
		}
		return false;
	}
	
	/**
	 * Prints each user whose bankroll differs from the sum of net over their game_stats rows, and
	 * with fix set overwrites the bankroll with that sum. Sums below 0.01, negatives included,
	 * count as 0, so a sum of -5 against a bankroll of 0 is not reported. The comparison is exact
	 * on doubles.
	 */
	protected void auditBankrolls(boolean fix) throws SQLException
	{
		SqlLog.setEnabled(false);
		SelectQuery q = new SelectQuery("users");
		q.addColumn("paouser");
		q.addColumn("bankroll");
		ResultSet rs = q.executeQuery(getConnection());
		while(rs.next())
		{
			String user = rs.getString("paouser");
			double bankroll = rs.getDouble("bankroll");
			// A user with no stats rows gets a NULL sum, which getDouble reads as 0.
			PreparedStatement s = getConnection().prepareStatement("SELECT SUM(net) FROM game_stats where paouser=?");
			s.setString(1, user);
			ResultSet rs2 = s.executeQuery();
			if(rs2.next())
			{
				double net2 = rs2.getDouble(1);
				if(net2 < .01)
				{
					net2 = 0;
				}
				if(net2 != bankroll)
				{
					Messages.print(user+": "+Action.formatCash(bankroll)+" ==> "+Action.formatCash(net2));
					if(fix)
					{
						UpdateQuery update = new UpdateQuery("users");
						update.addCondition("paouser", (Object) user);
						update.getValues().addCondition("bankroll", net2);
						update.execute(getConnection());
					}
				}
			}
		}
		rs.getStatement().close();
	}

	/**
	 * Runs the audit in report-only mode because doFix is false.
	 */
	public static void main(String args[])
	{
		Messages.init();
		PlayerDatabase pdb = new PlayerDatabase();
		try
		{
			boolean doFix = false;
			pdb.auditBankrolls(doFix);
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}

}
