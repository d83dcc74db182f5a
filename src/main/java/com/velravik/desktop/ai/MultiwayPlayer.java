/*
 * Plays tables of three or more by the rule-based play it extends, apart from one preflop case.
 * When the assumed table size is 3 or less but more than three players are still active, a code of
 * 0 is raised to 1 for a hand whose higher card has rank 8 or more, provided the call costs at
 * most four big blinds. Otherwise the parent decides.
 */
package com.velravik.desktop.ai;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.GameInfo;

/**
 * The rule-based play for tables of three or more. Its settings hold the table size that the
 * play assumes: a short table (RoutingPlayer sets 2 for three or four players) treats every
 * table as heads-up for the preflop chart's short-handed hands, a full table plays the chart as
 * the table stands.
 */
public class MultiwayPlayer extends RuleBasedPlayer {

    private static final int DEFAULT_TABLE_SIZE = 10;

    private final Settings settings = new Settings();

    public Settings getSettings() {
        return settings;
    }

    public int getDefaultTableSize() {
        return DEFAULT_TABLE_SIZE;
    }

    @Override
    public Action getAction() {
        if (gameInfo.isPreFlop() && settings.getTableSize() <= 3 && gameInfo.getNumActivePlayers() > 3) {
            // Plays the chart's short-handed calls, as at a table of the assumed size.
            int code = actionCode();
            // Example: with a big blind of 5 and 20 to call, 20 <= 4 * 5, so such a hand gets code
            // 1 instead of 0.
            if (code == 0 && Math.max(holeCard1.getRank(), holeCard2.getRank()) >= 8
                && gameInfo.getAmountToCall(seat) <= 4 * gameInfo.getBigBlindSize()) {
                code = 1;
            }
            // No-limit tables pass the minimum raise as the bet size; limit tables pass the
            // current bet size.
            return Action.getAction(code, gameInfo.getAmountToCall(seat),
                gameInfo.isNoLimit() ? gameInfo.getMinRaise() : gameInfo.getCurrentBetSize());
        }
        return super.getAction();
    }

    /** The table size that the play assumes. */
    public static class Settings {
        /**
         * The play starts at a full table until someone calls setTableSize.
         */
        private int tableSize = DEFAULT_TABLE_SIZE;

        public int getTableSize() {
            return tableSize;
        }

        public void setTableSize(int tableSize) {
            this.tableSize = tableSize;
        }
    }
}
