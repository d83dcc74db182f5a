/*
 * Builds a heads-up limit hand up to the river through Seat and HandState calls. There the button
 * (seat 0) has bet and seat 1 must answer. MiximaxSearch is then set up with a fresh ContextModel
 * and asked for seat 1's choice with given hole cards: a royal flush must raise (2) and seven-high
 * must fold (0).
 */
package com.velravik.desktop.holdem.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.range.ContextModel;
import com.velravik.desktop.util.SecureRandomSource;

import org.junit.jupiter.api.Test;

class MiximaxSearchTest {

    /** A heads-up limit hand checked down to the river, where the button bets into seat 1. */
    static class RiverTable extends Seat {
        HandState betIntoSeatOne() {
            HandState g = getGame();
            g.setStakes(1, 2, 4);
            seatPlayer(0, "Villain", null);
            seatPlayer(1, "Hero", null);
            getPlayerState(0).setBankRoll(1000);
            getPlayerState(1).setBankRoll(1000);
            startNewGame();
            // Each blind is posted by first making its seat current; nextPlayer then passes the
            // action to the first preflop actor.
            g.setCurrentPlayer(g.getSmallBlindSeat());
            g.postSmallBlind();
            g.setCurrentPlayer(g.getBigBlindSeat());
            g.postBigBlind();
            g.nextPlayer();
            // checkAround calls until nobody is left to act, which is a check on streets where
            // nothing is owed.
            checkAround(g);
            g.dealFlop(new Card("Ah"), new Card("Kh"), new Card("Qh"));
            checkAround(g);
            g.dealTurn(new Card("2c"));
            checkAround(g);
            g.dealRiver(new Card("7d"));
            // The river call is seat 1's check and the raise of 4 is the button's bet, which is
            // why seat 1 is current again afterwards.
            g.call();
            g.nextPlayer();
            g.raise(4);
            g.nextPlayer();
            return g;
        }

        private void checkAround(HandState g) {
            while (g.getNumToAct() > 0) {
                g.call();
                g.nextPlayer();
            }
        }
    }

    private static int riverChoice(String c1, String c2) {
        HandState game = new RiverTable().betIntoSeatOne();
        assertEquals(1, game.getCurrentPlayerSeat());
        assertEquals(0, game.getButtonSeat());
        ContextModel model = new ContextModel();
        model.reset();
        Preferences prefs = new Preferences();
        // Preflop miximax is switched off through the preference before loadPreferences reads it.
        prefs.setPreference("USE_PREFLOP_MIXIMAX", "false");
        MiximaxSearch search = new MiximaxSearch(model, SecureRandomSource.getInstance());
        search.loadPreferences(prefs);
        search.setGameInfo(game);
        // Hero's hole cards are given for seat 1, the seat facing the river bet.
        search.startHand(new Card(c1), new Card(c2), 1);
        return search.chooseAction(game, "cK/Kk/Kk/Kb");
    }

    @Test
    void aRoyalFlushRaisesTheRiverBet() {
        assertEquals(2, riverChoice("Jh", "Th"));
    }

    @Test
    void sevenHighFoldsToTheRiverBet() {
        assertEquals(0, riverChoice("3d", "4s"));
    }
}
