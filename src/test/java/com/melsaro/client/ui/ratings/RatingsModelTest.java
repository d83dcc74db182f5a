package com.melsaro.client.ui.ratings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velravik.desktop.stats.TournamentSession;
import com.velravik.desktop.tournament.PayoutSpot;
import com.velravik.desktop.tournament.PayoutStructure;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.tournament.TournamentStructure;

import java.io.File;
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

        double w = 0.05 + 0.95 * 0.01;
        assertEquals(w * 0.7 * (0.1 + 1), model.getOrCreatePlayer("winner").getRating(), 1e-9);
        assertEquals(w * 0.3 * 1, model.getOrCreatePlayer("second").getRating(), 1e-9);
        assertEquals(0, model.getOrCreatePlayer("third").getRating(), 1e-9);
        assertEquals(11, model.getOrCreatePlayer("winner").dollars, 1e-9);
        t.dispose();
    }
}
