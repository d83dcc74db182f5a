/*
 * Runs logins against a real lobby and database. setUp reads the connection settings, clears
 * leftovers, inserts five access keys with their domains and builds one LobbyServer for all tests.
 * Each login opens a fresh session on a fake connection and sends a hello. The lobby's replies are
 * parsed back into listener calls, and the tests compare those calls. Test rows are found by
 * pattern (names starting lt_, keys with one shared prefix) and deleted before and after.
 */
package com.calrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lobby's login rules against the PostgreSQL database of server/server.properties (loaded
 * with server/schema.sql); skipped when that database cannot be reached.
 */
public class LobbyLoginTest
{
    private static final String USER_KEY = "aaaa0000aaaa0001";
    private static final String ADMIN_KEY = "aaaa0000aaaa0002";
    private static final String OTHER_USER_KEY = "aaaa0000aaaa0003";
    private static final String OTHER_ADMIN_KEY = "aaaa0000aaaa0004";
    private static final String MESSAGE_KEY = "aaaa0000aaaa0005";
    /**
     * This stays null if connecting fails, which tearDown checks.
     */
    private static Connection db;
    private static LobbyServer lobby;

    @BeforeAll
    public static void setUp() throws Exception
    {
        try
        {
            Properties props = new Properties();
            props.load(new FileInputStream("server/server.properties"));
            db = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
                    props.getProperty("pwd"));
        }
        catch (Exception e)
        {
            // An assumption failing in BeforeAll marks every test of the class skipped rather than
            // failed.
            assumeTrue(false, "no database: " + e);
        }
        // Runs before the insert, so rows left by a run that never reached tearDown are gone
        // first.
        clean();
        PreparedStatement s = db.prepareStatement("INSERT INTO akeys (akey, access_dom) VALUES (?, 'USER'), (?, 'ADMIN'), (?, 'USER'), (?, 'ADMIN'), (?, 'USER')");
        s.setString(1, USER_KEY);
        s.setString(2, ADMIN_KEY);
        s.setString(3, OTHER_USER_KEY);
        s.setString(4, OTHER_ADMIN_KEY);
        s.setString(5, MESSAGE_KEY);
        s.execute();
        // These system properties are set before LobbyServer is built and stay set for the rest of
        // the JVM.
        System.setProperty("pao.adminOnly", "false");
        System.setProperty("pao.logBankroll", "false");
        lobby = new LobbyServer();
    }

    @AfterAll
    public static void tearDown() throws Exception
    {
        if (db != null)
        {
            clean();
            db.close();
        }
    }

    private static void clean() throws Exception
    {
        // The backslash escapes the underscore, which LIKE would otherwise read as a one-character
        // wildcard.
        db.createStatement().execute("DELETE FROM users WHERE paouser LIKE 'lt\\_%'");
        db.createStatement().execute("DELETE FROM akeys WHERE akey LIKE 'aaaa0000aaaa%'");
    }

    /** Logs in on a new open connection and returns what the lobby sent back. */
    private static List<String> login(String name, String key, int role)
    {
        MessageParserTest.SentMessages conn = new MessageParserTest.SentMessages()
        {
            @Override
            public boolean isClosed()
            {
                return false;
            }
        };
        // Replies are read from conn.sent as soon as handleMessage returns, so the session must
        // answer within that call.
        new LobbySession(lobby, conn).handleMessage(new MessageParser().hello(name, key, 50, 21, role));
        return conn.sent;
    }

    private static List<String> outcome(List<String> sent)
    {
        List<String> calls = new ArrayList<>();
        MessageParser parser = new MessageParser();
        for (String m : sent)
            parser.parse(m, MessageParserTest.recorder(calls));
        return calls;
    }

    @Test
    public void keyDecidesTheLogin()
    {
        // The key, given with dashes and in upper case, matches USER_KEY's row; success carries
        // the version and the text of server/motd.html.
        assertTrue(outcome(login("lt_ann", "AAAA-0000-AAAA-0001", 5)).contains("onLoginSuccess:2.5,"
                + com.velravik.desktop.util.FileUtils.readTextFile("server/motd.html")));
        assertEquals(List.of("onLoginFailed:1,n/a"), outcome(login("lt_bob", "aaaa0000aaaa0009", 5)));
        // the key is held by a live session, and the name belongs to another key
        assertEquals(List.of("onLoginFailed:2,n/a"), outcome(login("lt_cid", USER_KEY, 5)));
        // Both failures depend on the success above, which leaves USER_KEY in a live session and
        // lt_ann bound to it.
        assertEquals(List.of("onLoginFailed:3,n/a"), outcome(login("lt_ann", ADMIN_KEY, 5)));
    }

    @Test
    public void storedMessageWithADollarSignIsShownAtLogin()
    {
        // The dollar sign in the stored text must reach the client unchanged; the finally block
        // removes the message so other tests see none.
        LobbyServer.messagePrefs.setPreference(MESSAGE_KEY, "Freeroll at 9: win $50");
        try
        {
            assertTrue(outcome(login("lt_eve", MESSAGE_KEY, 5)).stream()
                    .anyMatch(c -> c.startsWith("onLoginSuccess:") && c.contains("win $50")));
        }
        finally
        {
            LobbyServer.messagePrefs.removePreference(MESSAGE_KEY);
        }
    }

    @Test
    public void adminOnlyServerTakesOnlyAdmins()
    {
        // The server is shared, so this is flipped only for this test and restored in finally.
        System.setProperty("pao.adminOnly", "true");
        try
        {
            assertEquals(List.of("onLoginFailed:9,n/a"), outcome(login("lt_dan", OTHER_USER_KEY, 5)));
            assertTrue(outcome(login("lt_root", OTHER_ADMIN_KEY, 5)).stream().anyMatch(c -> c.startsWith("onLoginSuccess:")));
        }
        finally
        {
            System.setProperty("pao.adminOnly", "false");
        }
    }
}
