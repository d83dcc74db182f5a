/*
 * Server settings are read from JVM system properties, and each getter parses its property with a
 * fixed default on every call, so a later System.setProperty takes effect at once. initDefaults
 * writes the effective value of every setting back into system properties once per JVM, guarded by
 * a marker property. Six timing values plus buildRevision live in static fields whose getters and
 * setters all take timeoutLock. The rest of the class is fixed constants for messages, lengths,
 * times, ports and numeric codes.
 */
package com.calrevia.server.core.common;

public class ServerConfig
{
	public static final String CHAT_BLOCKED_MESSAGE = "You have been blocked from chatting by the administrator.  Please contact support if you have any questions.";
	public static final int MAX_CHAT_LENGTH = 500;
	public static final int MAX_NAME_LENGTH = 200;
	
	private static final String PROP_MAX_USERS 			= "pao.max.users";
	private static final String PROP_DEMO_ALLOWED 		= "pao.demo.allowed";
	public static final String ADMIN_ONLY_KEY 			= "pao.adminOnly";
	private static final String PROP_ONLINE_ONLY_CHAT 	= "pao.onlineOnlyLobbyChat";
	private static final String PROP_FULL_DEMO_CHAT 	= "pao.fullDemoLobbyChat";
	private static final String PROP_LOG_SQL 			= "pao.logSQL";
	private static final String PROP_LOG_BANKROLL 		= "pao.logBankroll";
	private static final String PROP_CHECK_BANKROLL 	= "pao.checkBankroll";
	private static final String PROP_MIN_REVISION 		= "pao.min.revision";
	
	public static final int FIVE_SECONDS_MS = 5000;
	/**
	 * ONE_SECOND_MS is a compile-time constant, so it is already 1000 here although declared
	 * further down; this starts at 30000 ms.
	 */
	private static volatile int heartbeatTimeout = 30*ServerConfig.ONE_SECOND_MS;

	public static final int FIVE_SECONDS_MS_ALT = 5000;
	/**
	 * Starts at 4000 ms; chatDelay and actionTimeout start at 2000 ms, and pollInterval and
	 * saveInterval at 3000 ms.
	 */
	private static volatile int loginTimeout = 4*ServerConfig.ONE_SECOND_MS;

	private static volatile int chatDelay = 2*ServerConfig.ONE_SECOND_MS;
	
	private static volatile int actionTimeout = 2*ServerConfig.ONE_SECOND_MS;

	private static volatile int pollInterval = 3*ServerConfig.ONE_SECOND_MS;

	private static volatile int saveInterval = 3*ServerConfig.ONE_SECOND_MS;

	public static final int FIVE_MINUTES_MS = 300000;
	
	public static final int THIRTY_MINUTES_MS = 30*60*1000;
	public static final int THIRTY_SECONDS_MS = 30*1000;
	/**
	 * Same value as THIRTY_MINUTES_MS, 1,800,000 ms.
	 */
	public static final int HALF_HOUR_MS = THIRTY_MINUTES_MS;
	
	public static final int FIVE_MINUTES_MS_ALT = 5*60*1000;
	
	/**
	 * Declared long, unlike the other millisecond constants.
	 */
	public static final long FORTY_SECONDS_MS = 40*1000;
	
	private static volatile int buildRevision = 0;
	
	private static Object timeoutLock = new Object();
	
	public static final int FIFTEEN_SECONDS_MS = 15000;
	public static final int THREE_MINUTES_MS = 180000;
	public static final int SEVEN_MINUTES_MS = 7*60*1000;
	public static final int ONE_SECOND_MS = 1000;
	
	

	/**
	 * Returns the nine setting keys in every case. The first call in a JVM finds pao.inited unset,
	 * reads "xx", writes "done" and stores each getter's current result, so properties already set
	 * keep their value and unset ones receive their default; later calls write nothing.
	 */
	public static String[] initDefaults()
	{
		String[] settingsKeys = new String[] {
	            PROP_MAX_USERS,
	            PROP_DEMO_ALLOWED,
	            ADMIN_ONLY_KEY,
	            PROP_ONLINE_ONLY_CHAT,
	            PROP_FULL_DEMO_CHAT,
	            PROP_LOG_SQL,
	            PROP_LOG_BANKROLL,
	            PROP_CHECK_BANKROLL,
	            PROP_MIN_REVISION
        };
		
		String flag = System.getProperty("pao.inited", "xx");
		
		if(flag.equals("xx"))
		{
			/*
			 * set the defaults in system properties by calling getXxx
			 */
			System.setProperty("pao.inited", "done");
			// Passing 5 stores the unscaled limit, e.g. 400 rather than 360 when the property is
			// unset.
			System.setProperty(PROP_MAX_USERS, Integer.toString(getMaxUsers(5)));
			System.setProperty(PROP_DEMO_ALLOWED, Boolean.toString(isDemoAllowed()));
			System.setProperty(ADMIN_ONLY_KEY, Boolean.toString(isAdminOnly()));
			System.setProperty(PROP_ONLINE_ONLY_CHAT, Boolean.toString(isOnlineOnlyLobbyChat()));
			System.setProperty(PROP_FULL_DEMO_CHAT, Boolean.toString(isFullDemoLobbyChat()));
			System.setProperty(PROP_LOG_SQL, Boolean.toString(isLogSql()));
			System.setProperty(PROP_LOG_BANKROLL, Boolean.toString(isLogBankroll()));
			System.setProperty(PROP_CHECK_BANKROLL, Boolean.toString(isCheckBankroll()));
			System.setProperty(PROP_MIN_REVISION, Integer.toString(getMinRevision()));
		}
		return settingsKeys;
	}
	
	/**
	 * Reads pao.max.users (default 400) and, for any version but 5, scales it to 90% and rounds:
	 * 400 gives 360, and 401 gives 360.9, rounded to 361. A non-numeric property throws
	 * NumberFormatException.
	 */
	public static int getMaxUsers(int version)
	{
		int max = Integer.parseInt(System.getProperty(PROP_MAX_USERS,"400"));

		// any version other than 5 gets 90% of the limit
		if(version != 5)
		{
			max = (int)Math.round(max * .9);
		}
		return max;
	}
	
	public static boolean isDemoAllowed()
	{
		return System.getProperty(PROP_DEMO_ALLOWED,"true").equalsIgnoreCase("true");
	}
	
	/**
	 * Defaults to true, so while the property is unset only administrators get past
	 * connectPlayer's admin-only check.
	 */
	public static boolean isAdminOnly()
	{
		return System.getProperty(ADMIN_ONLY_KEY,"true").equalsIgnoreCase("true");
	}

	/**
	 * Both lobby chat flags default to false and are on only when the property reads "true" in any
	 * case.
	 */
	public static boolean isOnlineOnlyLobbyChat()
	{
		return System.getProperty(PROP_ONLINE_ONLY_CHAT,"false").equalsIgnoreCase("true");
	}
	
	public static boolean isFullDemoLobbyChat()
	{
		return System.getProperty(PROP_FULL_DEMO_CHAT,"false").equalsIgnoreCase("true");
	}

	public static boolean isLogSql()
	{
		return System.getProperty(PROP_LOG_SQL,"false").equalsIgnoreCase("true");
	}
	
	public static final String OFFLINE_STATUS = "offline";

	/**
	 * Defaults to DEFAULT_REVISION and is clamped up to DEFAULT_MIN_REVISION: with both at 21, a
	 * property of 19 yields 21 and 25 yields 25.
	 */
	public static int getMinRevision()
	{
		int min = Integer.parseInt(System.getProperty(PROP_MIN_REVISION, Integer.toString(DEFAULT_REVISION)));
		if(min < DEFAULT_MIN_REVISION)
		{
			min = DEFAULT_MIN_REVISION;
		}
		return min;
	}

	/**
	 * Both bankroll flags default to true; any value other than "true", ignoring case, reads as
	 * false.
	 */
	public static boolean isCheckBankroll()
	{
		return System.getProperty(PROP_CHECK_BANKROLL, "true").equalsIgnoreCase("true");
	}

	public static boolean isLogBankroll()
	{
		return System.getProperty(PROP_LOG_BANKROLL, "true").equalsIgnoreCase("true");
	}
	
	public static int getHeartbeatTimeout()
	{  
		synchronized(timeoutLock)
		{
			return heartbeatTimeout;
		}
	}

	public static void setHeartbeatTimeout(int heartbeatTimeout)
	{
		synchronized(timeoutLock)
		{
			ServerConfig.heartbeatTimeout = heartbeatTimeout;
		}
	}

	public static int getLoginTimeout()
	{
		synchronized(timeoutLock)
		{
			return loginTimeout;
		}
	}

	public static void setLoginTimeout(int loginTimeout)
	{
		synchronized(timeoutLock)
		{
			ServerConfig.loginTimeout = loginTimeout;
		}
	}

	public static int getChatDelay()
	{
		synchronized(timeoutLock)
		{
			return chatDelay;
		}
	}

	public static void setChatDelay(int chatDelay)
	{
		synchronized(timeoutLock)
		{
			ServerConfig.chatDelay = chatDelay;
		}
	}

	public static int getActionTimeout()
	{
		synchronized(timeoutLock)
		{
			return actionTimeout;
		}
	}

	public static void setActionTimeout(int actionTimeout)
	{
		synchronized(timeoutLock)
		{
			ServerConfig.actionTimeout = actionTimeout;
		}
	}

	public static int getPollInterval()
	{
		synchronized(timeoutLock)
		{
			return pollInterval;
		}
	}

	public static void setPollInterval(int pollInterval)
	{
		synchronized(timeoutLock)
		{
			ServerConfig.pollInterval = pollInterval;
		}
	}

	public static int getSaveInterval()
	{
		synchronized(timeoutLock)
		{
			return saveInterval;
		}
	}
	
	public static void setSaveInterval(int saveInterval)
	{
		synchronized(timeoutLock)
		{
			ServerConfig.saveInterval = saveInterval;
		}
	}

	public static int getBuildRevision()
	{
		synchronized(timeoutLock)
		{
			return buildRevision;
		}
	}

	public static void setBuildRevision(int buildRevision)
	{
		synchronized(timeoutLock)
		{
			ServerConfig.buildRevision = buildRevision;
		}
	}

	private static int DEFAULT_MIN_REVISION = 21;
	/**
	 * DEFAULT_REVISION and FALLBACK_REVISION are public and not final, so other code may reassign
	 * them; getMinRevision reads the current values on each call.
	 */
	public static int DEFAULT_REVISION = 21;
	public static int FALLBACK_REVISION = 19;
	public static final String CLIENT_VERSION = "2.5";

	public static final int SERVER_PORT = 33345;
	public static final int ALT_PORT = 12345;
	public static final int LEGACY_PORT = 11301;

	/**
	 * Each code's value equals the number in its name; CODE_10 and CODE_10_ALT are both 10, and
	 * there is no CODE_7.
	 */
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_10_ALT = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_12 = 12;
	public static final int CODE_13 = 13;
	
	public static final int CODE_20 = 20;
	
	public static final int CODE_21 = 21;
	
	public static final int CODE_22 = 22;
	public static final int CODE_23 = 23;
	
	public static final int CODE_30 = 30;
	public static final int CODE_31 = 31;
	public static final int CODE_32 = 32;
	public static final int CODE_33 = 33;
	public static final int CODE_34 = 34;
	
	public static final int CODE_40 = 40;
	public static final int CODE_41 = 41;
	public static final int CODE_42 = 42;
	
	public static final int CODE_43 = 43;
	public static final int CODE_44 = 44;
	public static final int CODE_45 = 45;
		
	public static final int CODE_46 = 46;
	public static final int CODE_47 = 47;
	public static final int CODE_48 = 48;
	public static final int CODE_49 = 49;
	
	public static final int CODE_50 = 50;
	public static final int CODE_51 = 51;
	public static final int CODE_52 = 52;
	public static final int CODE_53 = 53;

	
}
