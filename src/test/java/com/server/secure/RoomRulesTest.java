/*
 * Runs whole room-server scenarios in one JVM: setUp plants a RoomServer, its static instance and
 * a ServerLink over a fake Lobby by reflection, then each test queues lobby XML into Lobby.in and
 * player messages into Player.in and watches what each side is sent. await is the only
 * synchronisation: it rechecks a condition every 20 ms for up to a minute, so each test moves on
 * as the expected message appears. Money goes through the lobby: the room asks it to withdraw or
 * deposit chips and the test answers each withdrawal. Players answer requests to act by themselves
 * in Player.send.
 */
package com.server.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.biotools.meerkat.Action;
import com.calrevia.admin.RoomProtocol;
import com.calrevia.server.core.common.ServerConfig;
import com.server.listen.Connection2;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.tournament.PayoutSpot;
import com.velravik.desktop.tournament.PayoutStructure;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.tournament.TournamentLevel;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.tournament.TournamentXmlParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The room rules as the room server joins them: the lobby link (ServerLink) starts the game and
 * lets the players in, each player logs in through LoginHandler, and the game is a CashTable or
 * an AdminTournamentRoom that hands over to a TournamentTable. Lobby and players are connections
 * without sockets that keep what they are sent; players answer every request to act.
 */
public class RoomRulesTest
{
    /**
     * Used only to build messages for the lobby to send and to parse what the room sent it.
     */
    private static final RoomProtocol lobbyProtocol = new RoomProtocol();
    private static final MessageProtocol playerProtocol = new MessageProtocol();

    /** The lobby's end of the link: what the room sends, and what the lobby says to it. */
    static class Lobby extends Connection2
    {
        /**
         * Messages a test queues for the room to read from the lobby link.
         */
        final BlockingQueue<String> in = new LinkedBlockingQueue<>();
        /**
         * Everything the room sent to the lobby, in order; send, find and count all lock this
         * object, so test and room threads see it consistently.
         */
        final List<String> sent = new ArrayList<>();

        @Override
        public synchronized void send(String message)
        {
            sent.add(message);
        }

        /**
         * Returns the earliest message with the prefix, or null if none has come yet.
         */
        synchronized String find(String start)
        {
            for (String s : sent)
                if (s.startsWith(start))
                    return s;
            return null;
        }

        synchronized long count(String start)
        {
            return sent.stream().filter(s -> s.startsWith(start)).count();
        }

        @Override
        public String readString()
        {
            try
            {
                // Blocks the reading thread until a test queues a message.
                return in.take();
            }
            catch (InterruptedException e)
            {
                // An interrupt returns null in place of a message.
                return null;
            }
        }

        @Override
        public boolean isClosed()
        {
            // The link never reports itself closed.
            return false;
        }
    }

    /** A player's connection: it calls (or goes all in) whenever the dealer asks it to act. */
    static class Player extends ClientSession
    {
        final BlockingQueue<String> in = new LinkedBlockingQueue<>();
        /**
         * Replies built while hold is set collect here instead of in in, so the room waits on this
         * player until a test drains them across.
         */
        final BlockingQueue<String> held = new LinkedBlockingQueue<>();
        final List<String> sent = new ArrayList<>();
        final boolean allIn;
        /**
         * volatile because the test thread sets it while the room's thread reads it in send.
         */
        volatile boolean hold = false;

        Player(boolean allIn)
        {
            this.allIn = allIn;
        }

        @Override
        public synchronized void send(String message)
        {
            sent.add(message);
            // Captures the t and a attributes as doubles and x as an int that goes back in the
            // reply; the attributes must come in exactly this order, with one i between, or no
            // reply is made.
            Matcher m = Pattern.compile("<gA t=\"([^\"]*)\" i=\"[^\"]*\" a=\"([^\"]*)\" x=\"(\\d+)\"").matcher(message);
            if (m.find())
            {
                double toCall = Double.parseDouble(m.group(1));
                double max = Double.parseDouble(m.group(2));
                // Calls whatever is owed, else checks; t="20" gives a call of 20, t="0" a check.
                Action a = toCall > 0 ? Action.callAction(toCall) : Action.checkAction();
                // An all-in player raises whenever a is positive; t="20", a="980" gives
                // raiseAction(20, 980).
                if (allIn && max > 0)
                    a = Action.raiseAction(toCall, max);
                (hold ? held : in).add(playerProtocol.callActionMessage(a, Integer.parseInt(m.group(3))));
            }
        }

        /**
         * Substring search over every message received so far.
         */
        synchronized boolean saw(String text)
        {
            for (String s : sent)
                if (s.contains(text))
                    return true;
            return false;
        }

        @Override
        public String readString()
        {
            try
            {
                return in.take();
            }
            catch (InterruptedException e)
            {
                return null;
            }
        }

        @Override
        public boolean hasMessages()
        {
            // Lets the room poll the queue without blocking.
            return !in.isEmpty();
        }

        @Override
        public String pollMessage()
        {
            return in.poll();
        }

        /**
         * Set by close and read by isClosed, so the room sees the player gone after closing it.
         */
        private volatile boolean gone = false;

        @Override
        public boolean isClosed()
        {
            return gone;
        }

        @Override
        public void close()
        {
            super.close();
            gone = true;
        }

        @Override
        public void startSession()
        {
        }
    }

    private RoomServer room;
    private Lobby lobby;

    @BeforeEach
    public void setUp() throws Exception
    {
        // Every interval is set to 20 so polling, login waits, chat and saving run fast enough for
        // the minute-long awaits.
        ServerConfig.setPollInterval(20);
        ServerConfig.setLoginTimeout(20);
        ServerConfig.setChatDelay(20);
        ServerConfig.setSaveInterval(20);
        room = new RoomServer();
        // The next steps set port, the lobby link and the static instance on a server never
        // started through main.
        lobby = new Lobby();
        set("port", 5500);
        set("lobbyConnection", new ServerLink(lobby, 5500));
        set("instance", room);
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        // shutdown is called only when a game was started; the lobby link is not closed here.
        if (room.getCurrentGame() != null)
            room.shutdown();
        set("instance", null);
        // a finished tournament's table shuts the room server down a second after it closes
        Thread.sleep(1500);
    }

    /** The room server as RoomServer.main leaves it, linked to the lobby. */
    private void set(String field, Object value) throws Exception
    {
        // A field missing from RoomServer throws NoSuchFieldException and fails setUp.
        Field f = RoomServer.class.getDeclaredField(field);
        f.setAccessible(true);
        // instance is static, so it is set with a null target; every other field belongs to room.
        f.set(field.equals("instance") ? null : room, value);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException
    {
        // Each wait may last 60 seconds; once that passes, assertTrue fails with the name of what
        // was awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The lobby lets a player in, and the player logs in to the room with the password given. */
    private Player join(String name, boolean allIn) throws InterruptedException
    {
        // The password the lobby hands over is the name plus "-pw", which the player sends back at
        // login below.
        lobby.in.add(lobbyProtocol.tag(true, "acceptPlayer", "name", name, "passwd", name + "-pw", "allowMode", "41",
                "canChat", "t", "bankroll", "3000.0", "protocolRev", "21"));
        // The player only connects after the room has told the lobby it accepted them.
        await("acceptReady", () -> lobby.find("<acceptReady name=\"" + name + "\"") != null);
        Player p = new Player(allIn);
        // The handler is built for its effect of joining the connection to the room; no reference
        // is kept.
        new LoginHandler(p, room);
        p.in.add(playerProtocol.loginRoomMessage(name, name + "-pw"));
        await("welcome", () -> p.saw("<welcome status=\"41\""));
        return p;
    }

    /** The lobby withdraws the chips asked for and tells the room. */
    private void withdraw(String name, double amount) throws InterruptedException
    {
        // The amount is a double, so 1000 appears as "1000.0"; the request is matched as a prefix
        // of what the room sent.
        String request = "<withdrawChips name=\"" + name + "\" amount=\"" + amount + "\"/>";
        await("withdraw " + name, () -> lobby.find(request) != null);
        // Confirms the withdrawal to the room, which lets the buy-in go ahead.
        lobby.in.add(lobbyProtocol.buildChipsWithdrawn(name, amount));
    }

    @Test
    public void ringGameBuysInThroughTheLobbyAndPlaysToShowdown() throws Exception
    {
        // Relative path, read from the working directory the tests run in.
        TournamentStructure ring = TournamentXmlParser.parseStructure(new File("data/structures/RingNL.xml"));
        lobby.in.add(lobbyProtocol.buildInitialize("Ring1", ring.toXml(), "alice", 1, 30, true, "alice-pw", 0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        // A ring game is set up as an OnlineRoom.
        assertTrue(room.getCurrentGame() instanceof OnlineRoom);

        Player alice = join("alice", false);
        Player bob = join("bob", false);
        alice.in.add(playerProtocol.seatingRequestMessage(1, 0));
        bob.in.add(playerProtocol.seatingRequestMessage(1, 5));
        // out of turn: no action was asked for, so the offer is dropped
        bob.in.add(playerProtocol.callActionMessage(Action.betAction(500), 777777));

        // the most on the table is the starting chips, 1000
        alice.in.add(playerProtocol.requestRebuyMessage(1500));
        // The refusal must come with no withdrawal asked of the lobby, as the next line checks.
        await("refusal", () -> alice.saw("You cannot buy in for over the maximum"));
        assertEquals(null, lobby.find("<withdrawChips name=\"alice\" amount=\"1500.0\""));

        alice.in.add(playerProtocol.requestRebuyMessage(1000));
        bob.in.add(playerProtocol.requestRebuyMessage(800));
        withdraw("alice", 1000.0);
        withdraw("bob", 800.0);

        // The first hand report is read; its game attribute holds the hand history text Hand2
        // parses.
        await("hand report", () -> lobby.find("<reportHand") != null);
        String game = lobbyProtocol.attrString(lobbyProtocol.parseXml(lobby.find("<reportHand")).getDocumentElement(), "game");
        Hand2 hand = new Hand2(game);
        // Two players at seats 0 and 5, as they asked when sitting down.
        assertEquals(2, hand.getNumPlayers());
        assertEquals("alice", hand.getPlayerName(0));
        assertEquals("bob", hand.getPlayerName(5));
        // Chips only move between the two, so the nets cancel; alice up 40 means bob down 40.
        assertEquals(0.0, hand.getNet(0) + hand.getNet(5), 1e-9);
        // The out-of-turn bet of 500 must leave no trace in the history.
        assertFalse(game.contains("bets $500"), game);
        // Either shown cards or a win message proves the hand was played out.
        assertTrue(alice.saw("<shownCards") || alice.saw("<win "));
    }

    @Test
    public void roomOfAnOwnerWithAnAmpersandInTheNameStarts() throws Exception
    {
        lobby.in.add(lobbyProtocol.buildInitialize("Quick", quickTournament().toXml(), "Tom & Jerry", 4203, 30, false,
                "tj-pw", 0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        // The owner's name must come back whole after going through XML in the init message and
        // its reply.
        assertEquals("Tom & Jerry", lobbyProtocol.attrString(lobbyProtocol.parseXml(lobby.find("<initDone")).getDocumentElement(), "name"));
    }

    @Test
    public void aPlayerBootedWhileSittingOutAHandIsPaidOutOnce() throws Exception
    {
        TournamentStructure ring = TournamentXmlParser.parseStructure(new File("data/structures/RingNL.xml"));
        lobby.in.add(lobbyProtocol.buildInitialize("Ring1", ring.toXml(), "alice", 1, 30, true, "alice-pw", 0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        Player alice = join("alice", false);
        Player bob = join("bob", false);
        Player carol = join("carol", false);
        alice.in.add(playerProtocol.seatingRequestMessage(1, 0));
        bob.in.add(playerProtocol.seatingRequestMessage(1, 3));
        carol.in.add(playerProtocol.seatingRequestMessage(1, 6));
        for (Player p : new Player[] {alice, bob, carol})
            p.in.add(playerProtocol.requestRebuyMessage(800));
        for (String name : new String[] {"alice", "bob", "carol"})
            withdraw(name, 800.0);
        // Waits until carol has been dealt in, so she is seated and playing before she sits out.
        await("a hand dealt to carol", () -> carol.saw("<holeCards pos=\"6\""));

        carol.in.add(playerProtocol.setSittingOutMessage(true));
        await("carol sits out", () -> alice.saw("<so p=\"6\" v=\"t\""));
        // From here alice's answers are held, so the next hand stalls on her.
        alice.hold = true;
        // An answer in held means a hand without carol has asked alice to act.
        await("a hand without carol", () -> !alice.held.isEmpty());
        // The boot comes while carol sits out and that hand is stalled.
        lobby.in.add(lobbyProtocol.buildRoomCommand("boot carol"));
        await("carol's deposit", () -> lobby.find("<depositChips name=\"carol\"") != null);
        // Hand reports counted before the stalled hand is released.
        long played = lobby.count("<reportHand");
        alice.hold = false;
        alice.held.drainTo(alice.in);
        // Two more reports show play went on past the stalled hand.
        await("the hand ends", () -> lobby.count("<reportHand") >= played + 2);
        // carol's chips go back to the lobby once, though she was both sitting out and booted.
        assertEquals(1, lobby.count("<depositChips name=\"carol\""));
    }

    private static TournamentStructure quickTournament()
    {
        TournamentStructure s = new TournamentStructure();
        s.setName("Quick");
        // Buy-in 100, starting chips 500, 2 to 3 players, a new level every 4 hands, and 70% and
        // 30% for places 1 and 2.
        s.setBuyIn(100, 0);
        s.setStartingChips(500);
        s.setPlayerLimits(2, 3);
        s.setLevelDuration(4, TournamentLevel.UNIT_HANDS);
        PayoutStructure p = new PayoutStructure(2, 3);
        p.addPayout(new PayoutSpot(1, 1, 70, 0));
        p.addPayout(new PayoutSpot(2, 2, 30, 0));
        s.addPayoutStructure(p);
        return s;
    }

    @Test
    public void tournamentRegistersThroughTheLobbyStartsByTheOwnerAndPaysTheWinners() throws Exception
    {
        lobby.in.add(lobbyProtocol.buildInitialize("Quick", quickTournament().toXml(), "alice", 4200, 30, false, "alice-pw",
                0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        assertTrue(room.getCurrentGame() instanceof TournamentTable);

        // Both players go all in, so the tournament ends in a few hands.
        Player alice = join("alice", true);
        Player bob = join("bob", true);
        alice.in.add(playerProtocol.cRegisterMessage(true));
        bob.in.add(playerProtocol.cRegisterMessage(true));
        withdraw("alice", 100.0);
        withdraw("bob", 100.0);
        await("registrations", () -> alice.saw("<doReg name=\"bob\" val=\"t\""));

        bob.in.add(playerProtocol.tourneyStartRequest());
        // alice initialised the room, so bob is refused as not the owner.
        await("refusal", () -> bob.saw("you're not the owner"));
        alice.in.add(playerProtocol.tourneyStartRequest());

        await("tournament report", () -> lobby.find("<reportTourney>") != null);
        Tournament t = TournamentXmlParser.parseDealersString(lobby.find("<reportTourney>"));
        assertNotNull(t);
        assertEquals(2, t.getEntries().size());
        double paid = 0;
        for (TournamentEntry e : t.getEntries())
        {
            // The pool is 2 × 100 = 200: first place gets 70% = 140, second 30% = 60.
            String deposit = "<depositChips name=\"" + e.getName() + "\" amount=\"" + (e.getPlace() == 1 ? 140.0 : 60.0) + "\"/>";
            assertNotNull(lobby.find(deposit), deposit);
            paid += e.getPayout();
        }
        // Payouts add up to the whole pool.
        assertEquals(200.0, paid, 1e-9);
    }

    @Test
    public void tournamentOfTwoTablesMergesThemAsPlayersBustAndPaysOnce() throws Exception
    {
        TournamentStructure s = quickTournament();
        // Up to four players, two to a table.
        s.setPlayerLimits(2, 4);
        s.setPlayersPerTable(2);
        lobby.in.add(lobbyProtocol.buildInitialize("Quick", s.toXml(), "alice", 4202, 30, false, "alice-pw", 0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        Player alice = null;
        for (String name : new String[] {"alice", "bob", "carol", "dave"})
        {
            Player p = join(name, true);
            // Keeps the first player joined, alice, who owns the room.
            alice = (alice == null) ? p : alice;
            p.in.add(playerProtocol.cRegisterMessage(true));
            withdraw(name, 100.0);
        }
        Player owner = alice;
        await("registrations", () -> owner.saw("<doReg name=\"dave\" val=\"t\""));
        owner.in.add(playerProtocol.tourneyStartRequest());

        // two tables of two: after a bust at each, the last two players meet at one table
        await("tournament report", () -> lobby.find("<reportTourney>") != null);
        Tournament t = TournamentXmlParser.parseDealersString(lobby.find("<reportTourney>"));
        assertEquals(4, t.getEntries().size());
        // the winner holds every chip: nobody was ruled out while all in at the other table
        TournamentEntry winner = t.getEntries().stream().filter(e -> e.getPlace() == 1).findFirst().get();
        // Four players × 500 starting chips = 2000.
        assertEquals(2000.0, winner.getChips(), 1e-9);
        assertEquals(1, lobby.count("<reportTourney>"));
        // First place gets 70% of 4 × 100 = 280, paid once.
        assertEquals(1, lobby.count("<depositChips name=\"" + winner.getName() + "\" amount=\"280.0\"/>"));
    }

    @Test
    public void registrationsAwaitingTheirBuyInsFillTheTournament() throws Exception
    {
        lobby.in.add(lobbyProtocol.buildInitialize("Quick", quickTournament().toXml(), "alice", 4203, 30, false, "alice-pw",
                0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        List<Player> players = new ArrayList<>();
        for (String name : new String[] {"alice", "bob", "carol", "dave"})
        {
            Player p = join(name, false);
            players.add(p);
            p.in.add(playerProtocol.cRegisterMessage(true));
        }
        // Stops on either a "full" refusal or a fourth withdrawal, so a fourth accepted
        // registration also ends the wait and then fails below.
        await("the fourth answer", () -> players.stream().anyMatch(p -> p.saw("This tournament is full"))
                || lobby.count("<withdrawChips") == 4);
        // The limit of 3 counts registrations whose buy-ins are not yet confirmed, so the fourth
        // gets no withdrawal.
        assertEquals(3, lobby.count("<withdrawChips"));
    }

    @Test
    public void registrationWithoutTheFundsIsRefused() throws Exception
    {
        lobby.in.add(lobbyProtocol.buildInitialize("Quick", quickTournament().toXml(), "alice", 4201, 30, false, "alice-pw",
                0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        Player bob = join("bob", false);
        bob.in.add(playerProtocol.cRegisterMessage(true));
        await("withdraw", () -> lobby.find("<withdrawChips name=\"bob\" amount=\"100.0\"/>") != null);
        // The lobby refuses the withdrawal, giving 40.0, which the player sees as INSF|$40.
        lobby.in.add(lobbyProtocol.buildInsufficientFunds("bob", 40.0));
        await("refusal", () -> bob.saw("INSF|$40"));
        // bob is never shown as registered.
        assertFalse(bob.saw("<doReg name=\"bob\" val=\"t\""));
    }

    @Test
    public void aBuyInWithdrawnAsTheOwnerCancelsIsDepositedBack() throws Exception
    {
        lobby.in.add(lobbyProtocol.buildInitialize("Quick", quickTournament().toXml(), "alice", 4204, 30, false, "alice-pw",
                0, true, -1));
        await("initDone", () -> lobby.find("<initDone") != null);
        Player alice = join("alice", false);
        alice.in.add(playerProtocol.cRegisterMessage(true));
        await("withdraw", () -> lobby.find("<withdrawChips name=\"alice\" amount=\"100.0\"/>") != null);
        // The cancel comes before the lobby confirms the withdrawal; the confirmation arrives only
        // afterwards.
        alice.in.add(playerProtocol.tourneyCancelMessage());
        lobby.in.add(lobbyProtocol.buildChipsWithdrawn("alice", 100.0));
        await("the room ends", () -> lobby.find(lobbyProtocol.buildRoomEnded()) != null);
        // The buy-in confirmed after the cancel is deposited back in full.
        assertNotNull(lobby.find("<depositChips name=\"alice\" amount=\"100.0\"/>"));
    }

    @Test
    public void aRoomShutDownWithNoGameStillTellsTheLobbyItEnded() throws Exception
    {
        // shutdown with no game ever started.
        room.shutdown();
        assertNotNull(lobby.find(lobbyProtocol.buildRoomEnded()));
    }
}
