/*
 * Copies a game's stakes and structure into a simulated HandState and fills every seat in that
 * game with a RuleBasedPlayer holding that seat's bankroll.
 */
package com.velravik.desktop.simulation;

import com.biotools.meerkat.GameInfo;
import com.velravik.desktop.ai.RuleBasedPlayer;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.Seat;

/**
 * A table that plays out hands of a game being played elsewhere: the same seats, names,
 * bankrolls, stakes and betting structure, with a rule-based bot in each seat. Each playHand deals
 * one more hand, so the bankrolls show how the seats fare.
 */
public class PokerSimulation extends Seat {

    public PokerSimulation(GameInfo gameInfo) {
        HandState game = getGame();
        // The third stake is twice the big blind: blinds of 1 and 2 give setStakes(1, 2, 4).
        game.setStakes(gameInfo.getSmallBlindSize(), gameInfo.getBigBlindSize(), 2 * gameInfo.getBigBlindSize());
        game.setNoLimit(gameInfo.isNoLimit());
        game.setSimulated(true);
        for (int s = 0; s < gameInfo.getNumSeats(); s++) {
            // Seats not in the source game stay empty.
            if (gameInfo.inGame(s)) {
                seatPlayer(s, gameInfo.getPlayerName(s), new RuleBasedPlayer());
                getPlayerState(s).setBankRoll(gameInfo.getPlayer(s).getBankRoll());
            }
        }
    }
}
