/*
 * Drives tournaments through the runner, the dealer manager and the Tournament model, then checks
 * the results that other parts of the program read. Full runs check places, payouts and the user's
 * session in the statistics window. Direct calls check the placement of players who bust in the
 * same hand, table balancing, and the static split and rebuy rules. The structure parser is
 * checked for ring files and inline XML, the info string for seat records, and the standings table
 * for sorting. Most tests share the sit and go structure from the data folder, whose payout split
 * and level rules the assertions depend on.
 */
package com.velravik.desktop.tournament;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.biotools.meerkat.Action;
import com.velravik.desktop.ai.players.HumanPlayer;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.stats.HandList;
import com.velravik.desktop.stats.MainFrame;
import com.velravik.desktop.stats.SessionTableModel;
import com.velravik.desktop.stats.TournamentSession;
import com.velravik.desktop.ui.help.StandingsTable;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TournamentTest {

    /**
     * Loads the sit and go file from the tourney folder. The payout, buy-in and rebuy assertions
     * below depend on its contents.
     */
    private static TournamentStructure sitAndGo() {
        return TournamentStructure.load(new File(Messages.getTourneyDir(), "SitAndGo.xml"));
    }

    /** The sit and go of the data folder played out by computer players from the profiles. */
    @Test
    void tournamentIsPlayedToTheEndAndPaysThePlaces() {
        // Ten players with no user, so computer players play out the whole tournament.
        TournamentRunner runner = new TournamentRunner(sitAndGo(), null, null, 10, null, null);
        Tournament t = runner.getTournament();
        assertEquals(10, t.getPlayerCount());
        runner.run();

        assertTrue(t.isFinished());
        Set<Integer> places = new HashSet<Integer>();
        double paid = 0;
        int rebuys = 0;
        for (TournamentEntry e : t.getEntries()) {
            places.add(e.getPlace());
            paid += e.getPayout();
            rebuys += e.getRebuyCount();
        }
        // Ten distinct places that include both 1 and 10 means no two entries share a place.
        assertEquals(10, places.size());
        assertTrue(places.contains(1) && places.contains(10));
        double pool = t.getPrizePool();
        // The pool holds at least 100 plus 10 per rebuy; for example, with 2 rebuys it is at least
        // 120, and all of it must be paid out.
        assertTrue(pool >= 100 + 10 * rebuys);
        assertEquals(pool, paid, 0.001);
        String[] order = new String[3];
        for (TournamentEntry e : t.getEntries()) {
            if (e.getPlace() <= 3) {
                order[e.getPlace() - 1] = e.getName();
            }
        }
        // Places one to three split the pool 50/30/20; a pool of 120 pays 60, 36 and 24.
        assertEquals(0.5 * pool, t.getPrize(order[0]), 0.001);
        assertEquals(0.3 * pool, t.getPrize(order[1]), 0.001);
        assertEquals(0.2 * pool, t.getPrize(order[2]), 0.001);
        assertTrue(t.isWinner(order[0]));
    }

    /**
     * The user, who goes all in each turn, plays a three-player tournament through the runner: his
     * hands reach the statistics' hand database in the tournament's session, which lists his place
     * and prize once it is over. Needs a display for the statistics window.
     */
    @Test
    void theUsersHandsAndResultReachTheStatistics() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Inline structure for three players at one table: buy-in 10 plus fee 1, 200 starting
        // chips, one 10/20 level, and 100 percent to first place for two or three entrants.
        TournamentStructure s = TournamentXmlParser.parseStructure("<tournament name=\"Three\" limit=\"nolimit\""
                + " buy_in=\"10\" fee=\"1\" starting_chips=\"200\" players_per_table=\"3\" max_players=\"3\"><levels>"
                + "<level ante=\"0\" small_blind=\"10\" big_blind=\"20\"/></levels><payouts><payouts_by_num_entrants"
                + " min_entrants=\"2\" max_entrants=\"3\"><payout_by_finish min_finish=\"1\" max_finish=\"1\""
                + " percent=\"100\"/></payouts_by_num_entrants></payouts></tournament>");
        HumanPlayer user = new HumanPlayer();
        TournamentRunner runner = new TournamentRunner(s, "Hero", user, 3, null, null);
        // Feeds the human player a bet of 1000, more than the 200-chip start, every 2 ms, so each
        // decision the runner waits on is answered all in. The daemon flag stops the thread from
        // keeping the JVM alive.
        Thread allIn = new Thread(() -> {
            while (!Thread.interrupted()) {
                user.respond(Action.betAction(1000));
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        allIn.setDaemon(true);
        allIn.start();
        runner.run();
        allIn.interrupt();
        // An empty task run with invokeAndWait returns only after the event thread has handled
        // everything queued before it, so updates the run posted to Swing are in place for the
        // checks.
        SwingUtilities.invokeAndWait(() -> { });

        Tournament t = runner.getTournament();
        TournamentSession session = TournamentSession.findByTournamentId(t.getId());
        TournamentEntry hero = t.findEntry("Hero");
        assertEquals(3, session.getPlayerCount());
        assertEquals(hero.getPlace(), session.getFinishPlace());
        assertEquals(t.getNet(hero), session.getNetWon(), 0.001);
        // The net shows formatted in column 6 of the session table and in column 3 of the
        // standings row at place minus one.
        assertEquals(Action.formatCash(t.getNet(hero)), new SessionTableModel(List.of(session)).getValueAt(0, 6));
        StandingsTable standings = new StandingsTable();
        standings.setTournament(t);
        assertEquals(Action.formatCash(t.getNet(hero)), standings.getValueAt(hero.getPlace() - 1, 3));
        assertEquals(Messages.getProductName(), session.getSiteName());
        assertTrue(session.isNoLimit());
        HandList database = MainFrame.getInstance().getHandDatabase();
        assertTrue(session.getHands().size() > 0);
        // The database must hold exactly the session's hands, each a tournament hand in this
        // session in which Hero is seated and playing.
        assertEquals(session.getHands().size(), database.size());
        for (Hand2 h : database) {
            assertTrue(h.isTournament() && h.isPlaying(h.getSeat("Hero")) && h.getSession() == session);
        }
    }

    /** Two players out in one hand: the one who began it with more chips finishes ahead. */
    @Test
    void bustsOfOneHandArePlacedByTheirStacks() {
        Tournament t = new Tournament();
        t.setStructure(sitAndGo());
        final Seat table = new Seat();
        String[] names = {"a", "b", "c"};
        // Chips before the hand are a 500, b 300 and c 700. Setting seat 2 to 1500 afterwards
        // leaves c as the only player with chips.
        double[] before = {500, 300, 700};
        for (int i = 0; i < 3; i++) {
            t.addEntry(new TournamentEntry(names[i], before[i], null));
            table.seatPlayer(i, names[i], null);
        }
        t.start();
        table.getPlayerState(2).setBankRoll(1500);
        final List<String> out = new ArrayList<String>();
        final List<String> paid = new ArrayList<String>();
        t.recordBusts(2, new Tournament.Listener() {
            public Seat getDealerByName(String name) {
                return table;
            }

            public void notifyPlayerLeft(String name) {
                out.add(name);
            }

            public void notifyPlayerChips(String name, double chips) {
                paid.add(name + " " + chips);
            }
        });
        // a began with 500 and b with 300, so a finishes ahead in second and b third, while c
        // wins.
        assertEquals(2, t.getFinishPosition("a"));
        assertEquals(3, t.getFinishPosition("b"));
        assertEquals(1, t.getFinishPosition("c"));
        assertEquals(2, out.size());
        // Both busted players are reported as leaving, and only c receives a chips notification.
        assertEquals(List.of("c 30.0"), paid);
    }

    /** Tables stay within one player of each other while players go out, and empty ones close. */
    @Test
    void tablesAreBalancedAndBrokenAsPlayersGoOut() {
        TournamentStructure s = sitAndGo();
        // Four per table turns the ten players into three tables, as the next assertion expects.
        s.setPlayersPerTable(4);
        TournamentRunner runner = new TournamentRunner(s, null, null, 10, null, null);
        DealerManager dm = runner.getManager();
        Tournament t = dm.getTournament();
        dm.startTournament();
        assertEquals(3, dm.dealers.size());
        int rounds = 0;
        while (!t.isFinished()) {
            // Each round rebalances first, then compares every table's player count with the split
            // of the current entry count. The first table is then played and the round is closed.
            dm.prePlayGame2();
            int[] sizes = new int[dm.dealers.size()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = ((Seat) dm.dealers.get(i)).handState().getPlayerCount();
            }
            assertArrayEquals(DealerManager.splitIntoTables(t.getEntryCount(), 4), sizes);
            dm.makeSingleUser(dm.getFirstDealer(), null, null, null);
            dm.startPlaying(dm.getFirstDealer());
            dm.postPlayGame2();
            rounds++;
        }
        assertTrue(rounds > 1);
    }

    @Test
    void splitIntoTablesGivesTheFewestTablesLargestFirst() {
        // Fewest tables, largest first: 23 players at 10 per table need 3 tables, split as 8, 8
        // and 7. Eleven players need 2 tables, split as 6 and 5.
        assertArrayEquals(new int[] {8, 8, 7}, DealerManager.splitIntoTables(23, 10));
        assertArrayEquals(new int[] {10}, DealerManager.splitIntoTables(10, 10));
        assertArrayEquals(new int[] {6, 5}, DealerManager.splitIntoTables(11, 10));
    }

    /** A rebuy is offered only at or under the rebuy minimum, and only up to the maximum stack. */
    @Test
    void rebuysAreCountedByTheLevelRule() {
        TournamentLevel l = sitAndGo().getLevel(0);
        // At level 0 the first call gives one rebuy. Raising the second argument to equal the
        // third, or the first argument to 100, gives none, and level 2 gives none for the first
        // call's arguments.
        assertEquals(1, DealerManager.countRebuys(0, 0, 2, l));
        assertEquals(0, DealerManager.countRebuys(0, 2, 2, l));
        assertEquals(0, DealerManager.countRebuys(100, 0, 2, l));
        assertEquals(0, DealerManager.countRebuys(0, 0, 2, sitAndGo().getLevel(2)));
    }

    @Test
    void ringGameFilesLoadAsCashStakes() {
        TournamentStructure s = TournamentStructure.load(new File(Messages.getRingDir(), "RingL.xml"));
        assertTrue(s instanceof CashBlinds);
        Seat table = new Seat();
        ((CashBlinds) s).drawBlinds(table);
        assertEquals(10, table.handState().getBigBlindSize(), 0.001);
        // The structure's own XML, wrapped in an initialize element, must parse back to a cash
        // structure with the same name.
        TournamentStructure again = TournamentXmlParser.parseStructure("<initialize>" + s.toXml() + "</initialize>");
        assertEquals(s.getName(), again.getName());
        assertTrue(again instanceof CashBlinds);
    }

    /** The record a room sends keeps the table each player sits at, which the table viewer joins. */
    @Test
    void recordKeepsTheTableOfEachSeatedPlayer() {
        Tournament t = new Tournament();
        t.setStructure(sitAndGo());
        t.addEntry(new TournamentEntry("a", 2000, null));
        t.addEntry(new TournamentEntry("b", 1000, null));
        // The table number is overridden to 3 so the record can be checked for it.
        Seat table = new Seat() {
            @Override
            public int getTableNumber() {
                return 3;
            }
        };
        // Only b is seated, at seat 4 and in the game; a stays in the tournament with no table.
        table.seatPlayer(4, "b", null);
        table.getPlayerState(4).setInGame(true);
        List<Seat> tables = new ArrayList<Seat>();
        tables.add(table);
        t.setSeatSnapshots(tables);

        // The info string is parsed back into standings rows. a is expected in the first row with
        // table -1 because no snapshot seats it, and b's row carries table 3.
        StandingsTableModel rows = new StandingsTableModel(TournamentXmlParser.parseDealersString(t.getInfo(false)));
        assertEquals("a", rows.getValueAt(0, 1));
        assertEquals(-1, rows.getTableNumber(0));
        assertEquals(3, rows.getTableNumber(1));
    }

    /** A click on the place header of the standings sorts the places as numbers. */
    @Test
    void standingsSortByPlaceAsNumbers() {
        Tournament t = new Tournament();
        t.setStructure(sitAndGo());
        for (int place = 1; place <= 10; place++) {
            TournamentEntry e = new TournamentEntry("p" + place, 1000, null);
            e.setPlace(place);
            t.addEntry(e);
        }
        StandingsTable standings = new StandingsTable();
        standings.setSortable(true);
        standings.setTournament(t);
        // Toggling column 0 sorts by place ascending. A numeric sort puts p2 second, where a text
        // sort would put p10 after p1.
        standings.getRowSorter().toggleSortOrder(0);
        assertEquals("p2", standings.getValueAt(1, 1));
    }
}
