/*
 * Feeds RatingsModel a finished tournament object and a one-hand ring log written to a temporary
 * file. Each case has its own prefs file and checks ratings, net dollars and, for the ring log,
 * the table model. Both prefs files set RATING_THRESH to 1 and PENALTY to 0, and the expected
 * values assume these settings.
 */
package com.melsaro.client.ui.ratings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velravik.desktop.stats.HandList2;
import com.velravik.desktop.stats.TournamentSession;
import com.velravik.desktop.tournament.PayoutSpot;
import com.velravik.desktop.tournament.PayoutStructure;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.tournament.TournamentStructure;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RatingsModelTest {

    /**
     * A finished sit and go of three at $10 paying 70/30: the winner scores his share of the pool
     * against what each other player lost of his buy-in (the second lost 1 - 9/10, the third all).
     */
    @Test
    void tournamentScoresPrizeShareAgainstWhatTheOthersLost(@TempDir File dir) throws Exception {
        TournamentStructure s = new TournamentStructure();
        // A buy-in of 10 with no fee makes the pool of three entries 30.
        s.setBuyIn(10, 0);
        PayoutStructure p = new PayoutStructure(2, 10);
        p.addPayout(new PayoutSpot(1, 1, 70, 0));
        p.addPayout(new PayoutSpot(2, 2, 30, 0));
        s.addPayoutStructure(p);
        Tournament t = new Tournament();
        t.setStructure(s);
        String[] names = {"winner", "second", "third"};
        for (String n : names) {
            t.addEntry(new TournamentEntry(n, 1000, null));
        }
        t.start();
        t.getEntries().get(0).setChips(3000);
        for (int i = 1; i < 3; i++) {
            t.getEntries().get(i).setChips(0);
            t.getEntries().get(i).setPlace(i + 1);
        }
        File prefs = new File(dir, "t.prefs");
        Files.write(prefs.toPath(), "RATING_THRESH=1\nPENALTY=0\n".getBytes());

        RatingsModel model = new RatingsModel(prefs.getPath());
        model.addTournaments(Arrays.asList(new TournamentSession(t)));

        // The per-game weight is 0.05 + 0.95 × 0.01 = 0.0595.
        double w = 0.05 + 0.95 * 0.01;
        // 0.0595 × 0.7 × 1.1 = 0.045815 for the winner; the second gets 0.0595 × 0.3 = 0.01785,
        // and the third gets nothing.
        assertEquals(w * 0.7 * (0.1 + 1), model.getOrCreatePlayer("winner").getRating(), 1e-9);
        assertEquals(w * 0.3 * 1, model.getOrCreatePlayer("second").getRating(), 1e-9);
        assertEquals(0, model.getOrCreatePlayer("third").getRating(), 1e-9);
        // Dollars are net: 70 % of the 30 pool is 21, less the buy-in of 10, which gives 11.
        assertEquals(11, model.getOrCreatePlayer("winner").dollars, 1e-9);
        t.dispose();
    }

    /**
     * One $1/$2 hand of a room's hand log: the winner takes 2 small bets from two losers of
     * confidence 0.01, each loser is charged his share of the pot at the base worth only.
     */
    @Test
    void ringHandScoresWinningsAgainstTheLosersShareOfThePot(@TempDir File dir) throws Exception {
        // Three seated players post blinds of 1 and 2, and all check to the river, where the hand
        // with two aces takes the pot of 6.
        String hand = "Poker Genius Server #1\nNo Limit Texas Holdem ($1/$2 NL)\n"
                + "Table \u00bb No Limit Ring $1/$2\nJanuary 15, 2027 - 08:01:00 (UTC)\n"
                + "1) alice * $200.00 As Ad\n2) bob $200.00 9s Jc\n3) carol $200.00 4s 9d\n"
                + "bob posts small blind $1.00\ncarol posts big blind $2.00\nalice calls $2.00\n"
                + "bob calls $1.00\ncarol checks\n";
        String checks = "bob checks\ncarol checks\nalice checks\n";
        hand += "FLOP:  7h 6c 3h\n" + checks + "TURN:  7h 6c 3h Ac\n" + checks
                + "RIVER:  7h 6c 3h Ac 6h\n" + checks + "alice wins $6.00\n******************************\n";
        File log = new File(dir, "all_games.log");
        Files.write(log.toPath(), hand.getBytes(StandardCharsets.UTF_8));
        File prefs = new File(dir, "r.prefs");
        Files.write(prefs.toPath(), "RATING_THRESH=1\nPENALTY=0\n".getBytes());
        HandList2 games = new HandList2();
        games.load(log);

        RatingsModel model = new RatingsModel(games, prefs.getPath());
        model.sort(RatingsModel.SORT_RATING);

        // The winner gets 0.0595 × 2 / 3 ≈ 0.03967, and each loser gets −0.05 / 3 ≈ −0.01667.
        assertEquals((0.05 + 0.95 * 0.01) * 2 / 3, model.getOrCreatePlayer("alice").getRating(), 1e-9);
        assertEquals(-0.05 / 3, model.getOrCreatePlayer("bob").getRating(), 1e-9);
        // A pot of 6 less the 2 the winner put in is 4.
        assertEquals(4, model.getOrCreatePlayer("alice").dollars, 1e-9);
        // Sorting by rating puts the winner in row 0, and each of the three players of the hand
        // has a row.
        assertEquals("alice", model.getValueAt(0, 0));
        assertEquals("10000", model.getValueAt(0, 1));
        assertEquals(3, model.getRowCount());
    }
}
