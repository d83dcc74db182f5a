/*
 * Loads the data folder's rake models through RakeModel.loadModels and puts the first one, titled
 * Standard, on a three-seat Seat whose players call every bet. One hand is played and its rake is
 * read back. The chips across the seats must fall by exactly that rake.
 */
package com.velravik.desktop.rake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.game.Seat;

import java.util.List;

import org.junit.jupiter.api.Test;

class RakeModelTest {

    /** Calls every bet, so each hand is played to the river. */
    static class Caller implements Player {
        GameInfo game;
        int seat;

        public void init(Preferences prefs) {}
        public void holeCards(Card c1, Card c2, int seat) { this.seat = seat; }
        /**
         * Calls exactly what its own seat owes, read from the game that gameStartEvent stored, so
         * it never folds or raises.
         */
        public Action getAction() { return Action.callAction(game.getPlayer(seat).getAmountToCall()); }
        public void gameStartEvent(GameInfo gameInfo) { game = gameInfo; }
        public void dealHoleCardsEvent() {}
        public void actionEvent(int seat, Action action) {}
        public void stageEvent(int stage) {}
        public void showdownEvent(int seat, Card c1, Card c2) {}
        public void winEvent(int seat, double amount, String handName) {}
        public void gameStateChanged() {}
        public void gameOverEvent() {}
    }

    /** The model of the data folder's rake.xml takes 5% of a pot that saw a flop, up to its cap. */
    @Test
    void tableTakesTheRakeOfTheModel() {
        List<RakeModel> models = RakeModel.loadModels();
        assertEquals("Standard", models.get(0).getTitle());
        Seat table = new Seat();
        table.handState().setStakes(5, 10, 10);
        for (int s = 0; s < 3; s++) {
            table.seatPlayer(s, "p" + s, new Caller());
            table.getPlayerState(s).setBankRoll(100);
        }
        table.setRake(models.get(0));
        table.playHand();
        // The hand's rake must be 1.0.
        assertEquals(1.0, table.handState().getRake(), 0.001);
        double chips = 0;
        for (int s = 0; s < 3; s++) {
            chips += table.getPlayerState(s).getBankRoll();
        }
        // The three bankrolls of 100 fall to 299 in total, so the rake is the only thing that
        // leaves the table.
        assertEquals(299.0, chips, 0.001);
    }
}
