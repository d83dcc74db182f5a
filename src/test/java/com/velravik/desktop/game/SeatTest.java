/*
 * Plays hands at a Seat with real players and checks the chip accounting against what an observer
 * saw. Recorder keeps the hole cards shown and the seats paid in the last hand, and ranks a shown
 * hand with the board. AllInPlayer is a Recorder that also plays and always shoves. One test runs
 * rule-based bots until five showdowns; the other checks how a three-way all-in splits into main
 * and side pots.
 */
package com.velravik.desktop.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.GameObserver;
import com.biotools.meerkat.HandEvaluator;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.ai.RuleBasedPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SeatTest {

    /** Collects the cards shown and the seats paid in one hand. */
    static class Recorder implements GameObserver {
        /**
         * Filled by showdownEvent and winEvent and cleared at each gameStartEvent, so both only
         * ever describe the latest hand.
         */
        final Map<Integer, Card[]> shown = new HashMap<>();
        final Set<Integer> winners = new HashSet<>();

        @Override
        public void gameStartEvent(GameInfo gameInfo) {
            shown.clear();
            winners.clear();
        }

        @Override
        public void showdownEvent(int seat, Card c1, Card c2) {
            shown.put(seat, new Card[] {c1, c2});
        }

        @Override
        public void winEvent(int seat, double amount, String handName) {
            winners.add(seat);
        }

        @Override
        public void dealHoleCardsEvent() {
        }

        @Override
        public void actionEvent(int seat, Action action) {
        }

        @Override
        public void stageEvent(int stage) {
        }

        @Override
        public void gameStateChanged() {
        }

        @Override
        public void gameOverEvent() {
        }

        /**
         * Ranks a seat's two shown cards with the table's final board. It only works for seats
         * present in shown.
         */
        int rank(int seat, Seat table) {
            Card[] c = shown.get(seat);
            return HandEvaluator.rankHand(c[0], c[1], table.getHandState().getBoard());
        }
    }

    /** Pushes every chip in whenever asked. */
    static class AllInPlayer extends Recorder implements Player {
        /**
         * game comes from gameStartEvent and seat from holeCards, and getAction needs both to be
         * set first.
         */
        GameInfo game;
        int seat;

        @Override
        public void init(Preferences prefs) {
        }

        @Override
        public void holeCards(Card c1, Card c2, int seat) {
            this.seat = seat;
        }

        @Override
        public void gameStartEvent(GameInfo gameInfo) {
            game = gameInfo;
        }

        @Override
        public Action getAction() {
            // Asks to raise 10000 over the amount to call, more than any stack here. The test
            // expects this to put every chip in.
            return Action.raiseAction(game.getAmountToCall(seat), 10000);
        }
    }

    /** Seats a player as the tournament tables do. */
    private static void seat(Seat table, int seat, Player player, double chips) {
        // The name is P followed by the seat number. Chips and the in-game flag are set after the
        // player is seated.
        table.seatPlayer(seat, "P" + seat, player);
        table.getPlayerState(seat).setBankRoll(chips);
        table.getPlayerState(seat).setInGame(true);
    }

    private static double chipsAtTable(Seat table) {
        double sum = 0;
        for (int s = 0; s < 10; s++) {
            if (table.isSeated(s)) {
                sum += table.getPlayerState(s).getBankRoll();
            }
        }
        return sum;
    }

    @Test
    void botsKeepTheChipsAndTheBestShownHandWins() {
        Seat table = new Seat();
        table.getHandState().setStakes(1, 2, 4);
        // Four bots with 200 each, so every completed hand must leave exactly 800 at the table.
        for (int s = 0; s < 4; s++) {
            seat(table, s, new RuleBasedPlayer(), 200);
        }
        table.setButton(0, false);
        Recorder recorder = new Recorder();
        table.addGameObserver(recorder);

        int showdowns = 0;
        for (int hand = 0; hand < 80 && showdowns < 5; hand++) {
            // Even hands are no-limit and odd hands limit. A playHand that returns false ends the
            // run early.
            table.getHandState().setNoLimit(hand % 2 == 0);
            if (!table.playHand()) {
                break;
            }
            assertEquals(800, chipsAtTable(table), 1e-6);
            // More than one shown hand means a showdown. Every shown seat with the top rank must
            // be paid, and no seat that did not show may be.
            if (recorder.shown.size() > 1) {
                showdowns++;
                int best = Integer.MIN_VALUE;
                for (int s : recorder.shown.keySet()) {
                    best = Math.max(best, recorder.rank(s, table));
                }
                for (int s : recorder.shown.keySet()) {
                    if (recorder.rank(s, table) == best) {
                        assertTrue(recorder.winners.contains(s), "best hand at seat " + s + " not paid");
                    }
                }
                assertTrue(recorder.shown.keySet().containsAll(recorder.winners));
            }
        }
        assertTrue(showdowns > 0);
    }

    @Test
    void allInPaysTheSidePotOnlyToThoseWhoCoveredIt() {
        // Fresh cards each time, so that the short stack also holds the best hand now and then.
        for (int hand = 0; hand < 30; hand++) {
            Seat table = new Seat();
            table.getHandState().setStakes(1, 2, 2);
            table.getHandState().setNoLimit(true);
            seat(table, 0, new AllInPlayer(), 50);
            seat(table, 1, new AllInPlayer(), 100);
            seat(table, 2, new AllInPlayer(), 300);
            table.setButton(0, false);
            Recorder recorder = new Recorder();
            table.addGameObserver(recorder);

            assertTrue(table.playHand());

            assertEquals(3, recorder.shown.size());
            // The 200 that nobody called goes back; the main pot of 150 is open to all three, the
            // side pot of 100 only to the two who put in 100.
            double[] expected = {0, 0, 200};
            // pay gives each pot to the best-ranked seats among those allowed. If seat 0 holds the
            // best hand and seat 2 beats seat 1, seat 0 gets 150 and seat 2 gets 100, for 300 with
            // its 200 back. A two-way tie for the main pot pays 75 each.
            pay(expected, 150, new int[] {0, 1, 2}, recorder, table);
            pay(expected, 100, new int[] {1, 2}, recorder, table);
            for (int s = 0; s < 3; s++) {
                assertEquals(expected[s], table.getPlayerState(s).getBankRoll(), 1e-9, "seat " + s);
            }
        }
    }

    /**
     * Finds the best rank among the given seats, counts the seats that share it, then adds pot /
     * count to each of them in chips.
     */
    private static void pay(double[] chips, double pot, int[] seats, Recorder recorder, Seat table) {
        int best = Integer.MIN_VALUE;
        for (int s : seats) {
            best = Math.max(best, recorder.rank(s, table));
        }
        int count = 0;
        for (int s : seats) {
            if (recorder.rank(s, table) == best) {
                count++;
            }
        }
        for (int s : seats) {
            if (recorder.rank(s, table) == best) {
                chips[s] += pot / count;
            }
        }
    }
}
