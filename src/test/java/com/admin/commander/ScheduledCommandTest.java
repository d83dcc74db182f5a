/*
 * Tests AdminCommander's daily schedule by calling the private parse and shouldRun of its entry
 * class through reflection and reading the parsed hour, minute and command back the same way. The
 * third test drives a commander: it plants a lobby connection that records what it is sent, marks
 * a command as pending, sends a second one, then fires the login callback and checks that both
 * went out in order.
 */
package com.admin.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrevia.admin.MessageParser;
import com.calrevia.core.client.listener.LobbyListener;
import com.server.listen.Connection2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The admin commander's schedule: "HH:MM command" entries (GMT) that fire once a day at their
 * minute. The entry class is private to AdminCommander, so it is reached by reflection.
 */
class ScheduledCommandTest {

    /**
     * Resolved once in the static initializer; if the class is missing, loading this test class
     * fails before any test runs.
     */
    private static final Class<?> TYPE;

    static {
        try {
            TYPE = Class.forName("com.admin.commander.AdminCommander$ScheduledCommand");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * parse is static, so it is invoked with a null target; a line it rejects comes back as null.
     */
    private static Object parse(String line) throws Exception {
        Method m = TYPE.getDeclaredMethod("parse", String.class);
        m.setAccessible(true);
        return m.invoke(null, line);
    }

    /**
     * The arguments go in as minute, hour, day, in that order; the result is unboxed from the
     * reflective call.
     */
    private static boolean shouldRun(Object cmd, int minute, int hour, int day) throws Exception {
        Method m = TYPE.getDeclaredMethod("shouldRun", int.class, int.class, int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(cmd, minute, hour, day);
    }

    private static Object field(Object cmd, String name) throws Exception {
        Field f = TYPE.getDeclaredField(name);
        f.setAccessible(true);
        // Reads the field reflectively; int fields come back boxed, so they compare equal to the
        // Integer literals below.
        return f.get(cmd);
    }

    @Test
    void parsesTimeAndCommand() throws Exception {
        Object cmd = parse("07:30 rc all say hello");
        assertEquals(7, field(cmd, "hour"));
        assertEquals(30, field(cmd, "minute"));
        assertEquals("rc all say hello", field(cmd, "adminCommand"));
        // A time without a colon, and a time with no command after it, are both rejected.
        assertNull(parse("0730 info"));
        assertNull(parse("07:30"));
    }

    @Test
    void firesOnceADayAtItsMinute() throws Exception {
        Object cmd = parse("07:30 info");
        // Wrong minute, then wrong hour, then the first match fires; the same day again does not
        // fire, and day 101 fires again.
        assertFalse(shouldRun(cmd, 29, 7, 100));
        assertFalse(shouldRun(cmd, 30, 8, 100));
        assertTrue(shouldRun(cmd, 30, 7, 100));
        assertFalse(shouldRun(cmd, 30, 7, 100));
        assertTrue(shouldRun(cmd, 30, 7, 101));
    }

    @Test
    void aCommandSentWhileALoginIsAwaitedGoesOutWithIt() throws Exception {
        AdminCommander commander = new AdminCommander();
        Method console = AdminCommander.class.getDeclaredMethod("getConsole");
        console.setAccessible(true);
        // getConsole is called only for what it sets up on the commander; its result is dropped.
        console.invoke(commander);
        commander.serverIpField.setText("127.0.0.1");
        List<String> sent = new ArrayList<>();
        // The lobby connection records each message instead of writing to a socket and always
        // reports itself open.
        Connection2 lobby = new Connection2() {
            @Override
            public void send(String message) {
                sent.add(message);
            }

            @Override
            public boolean isClosed() {
                return false;
            }
        };
        // the first of two commands due in the same minute has logged in and awaits the answer
        Field connection = AdminCommander.class.getDeclaredField("connection");
        connection.setAccessible(true);
        connection.set(commander, lobby);
        // A non-null pendingCommand marks a command waiting on its login.
        commander.pendingCommand = "info";
        Method send = AdminCommander.class.getDeclaredMethod("sendAdminCommand", String.class);
        send.setAccessible(true);
        // Sent while that login is still awaited.
        send.invoke(commander, "roomstats");

        ((LobbyListener) (Object) commander.serverListener).onLogin("2.5", "");
        MessageParser parser = new MessageParser();
        // The pending command must come out first, then the one sent while waiting.
        assertEquals(List.of(parser.buildAdminCommand("info"), parser.buildAdminCommand("roomstats")), sent);
    }
}
