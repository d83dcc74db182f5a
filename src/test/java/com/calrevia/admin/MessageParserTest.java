/*
 * Round-trips lobby protocol messages. MessageParser builds a message and the session or the test
 * passes it on. parse then feeds the result to a recording proxy of the bot listener, so each
 * check compares callback names and arguments as strings. SentMessages stands in for a socket and
 * keeps each sent string in order.
 */
package com.calrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.server.listen.Connection2;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The lobby protocol through MessageParser and LobbySession, without a database.
 */
public class MessageParserTest
{
    /** A connection with no socket that keeps what is sent on it. */
    static class SentMessages extends Connection2
    {
        final List<String> sent = new ArrayList<>();

        @Override
        public void send(String message)
        {
            sent.add(message);
        }
    }

    /** A bot listener that records each callback as "name:arg,arg". */
    static com.melsaro.bot.client.events.LobbyListener recorder(List<String> calls)
    {
        // The dynamic proxy routes every listener method to one handler and returns null from
        // each, so listener methods are expected to be void.
        return (com.melsaro.bot.client.events.LobbyListener)Proxy.newProxyInstance(
                MessageParserTest.class.getClassLoader(),
                new Class[] { com.melsaro.bot.client.events.LobbyListener.class },
                (proxy, method, args) -> {
                    StringBuilder sb = new StringBuilder(method.getName()).append(':');
                    // args is null for a method without parameters, which leaves just "name:".
                    for (int i = 0; args != null && i < args.length; i++)
                        sb.append(i > 0 ? "," : "").append(args[i]);
                    calls.add(sb.toString());
                    return null;
                });
    }

    @Test
    public void refusedRoleComesBackToTheClientsListener()
    {
        MessageParser parser = new MessageParser();
        SentMessages conn = new SentMessages();
        // A null lobby is enough here, because the refusal comes back without one.
        LobbySession session = new LobbySession(null, conn);

        // Role 4 is refused here, unlike the role 5 used in the database tests.
        session.handleMessage(parser.hello("bob", "0000-1111-2222-3333", 50, 21, 4));

        List<String> calls = new ArrayList<>();
        parser.parse(conn.sent.get(0), recorder(calls));
        assertEquals(List.of("onLoginFailed:47,n/a"), calls);
        assertEquals(null, session.getUser());
    }

    @Test
    public void multiLineTextStaysOneLineAndComesBackWhole()
    {
        MessageParser parser = new MessageParser();
        String motd = "<b>line one</b>\nline \"two\" & more";
        String xml = parser.loginOkXml("2.5", motd);
        // The newline must be encoded so the message stays on one line, and the quote and
        // ampersand must come back after escaping.
        assertFalse(xml.contains("\n"));

        List<String> calls = new ArrayList<>();
        parser.parse(xml, recorder(calls));
        assertEquals(List.of("onLoginSuccess:2.5," + motd), calls);
    }

    @Test
    public void chatWithAnEmojiComesBackWhole()
    {
        MessageParser parser = new MessageParser();
        List<String> calls = new ArrayList<>();
        parser.parse(parser.chatXml("1", "carol", "gg \uD83D\uDE00"), recorder(calls));
        // The emoji is a surrogate pair and must come back whole; chat arrives as onPlayerJoined
        // with its three arguments in order.
        assertEquals(List.of("onPlayerJoined:1,carol,gg \uD83D\uDE00"), calls);
    }
}
