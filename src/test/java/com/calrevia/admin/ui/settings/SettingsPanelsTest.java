/*
 * Sets controls on the ring and tournament settings panels the way a room creator would. Each
 * panel then builds its settings text, which TournamentXmlParser.parseStructure turns into a
 * structure whose values are checked. The ring result must be a CashBlinds, so the cast is part of
 * the check.
 */
package com.calrevia.admin.ui.settings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velravik.desktop.tournament.CashBlinds;
import com.velravik.desktop.tournament.TournamentLevel;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.tournament.TournamentXmlParser;

import org.junit.jupiter.api.Test;

/**
 * The room settings a creator picks, read back the way the lobby and the room read a room
 * request (TournamentXmlParser.parseStructure), from the templates under data/.
 */
class SettingsPanelsTest {

    @Test
    void ringSettingsArriveAsTheCashGameChosen() {
        RingGameSettingsPanel panel = new RingGameSettingsPanel();
        // Index 7 of the blind list gives, per the asserts below, a limit game with blinds 5, 10
        // and 20.
        panel.getBlindCombo().setSelectedIndex(7);
        TournamentStructure s = TournamentXmlParser.parseStructure(panel.buildRingSettings(true, false));

        CashBlinds game = (CashBlinds) s;
        assertFalse(game.isNoLimit());
        assertArrayEquals(new double[] { 5, 10, 20 }, game.getBlinds());
        assertEquals(10, game.getSeatCount());
        assertEquals(10, game.getMaxPlayers());
        // the house rake of 5 % is the game's fee
        assertTrue(game.hasRake());
        assertEquals(5.0, game.getFee());
    }

    @Test
    void tourneySettingsCarryThePriceLevelsAndShootout() {
        TourneySettingsPanel panel = new TourneySettingsPanel(true);
        panel.getBuyInModel().setValue(Double.valueOf(25));
        panel.getLevelLengthModel().setValue(Integer.valueOf(12));
        // The unit combo is indexed by the unit constant itself, so the constant is also its
        // position in the list.
        panel.getOptionCombo().setSelectedIndex(TournamentLevel.UNIT_MINUTES);
        panel.getShootoutBox().setSelected(true);
        TournamentStructure s = TournamentXmlParser.parseStructure(panel.buildTourneySettings(false, false));

        assertEquals("Sit and Go", s.getName());
        assertTrue(s.isTournament());
        // the house fee is kept at no less than a tenth of the buy-in
        assertEquals(25.0, s.getBuyIn());
        assertEquals(2.0, s.getFee());
        assertEquals(12, s.getLevelLength());
        assertEquals(TournamentLevel.UNIT_MINUTES, s.getLevelUnit());
        // 36 = 3 × 12: with 12-minute levels, level 2 ends at minute 36, so getLevel counts from
        // 0.
        assertEquals(36, s.getLevel(2).getStopValue());
        // Nothing here sets the starting chips; 1500 comes from the template.
        assertEquals(1500, s.getStartingChips());
        assertTrue(s.isShootout());
    }
}
