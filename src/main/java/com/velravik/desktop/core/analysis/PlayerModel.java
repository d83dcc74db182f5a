/*
 * Holds one seat's hand range and action mix together. HandAnalyzer creates one per seat, and
 * callers change both in place through the getters.
 */
package com.velravik.desktop.core.analysis;

import java.util.Random;

/**
 * What is known of one seat's play: the range of hole hands it may hold and the mix of fold,
 * call and raise that it plays. Until something narrows them, the range holds every hand and the
 * mix is the conservative one the context model also falls back to: never fold, call three times
 * in four, raise once in four.
 */
public class PlayerModel {

    private final HandRange range = new HandRange();
    private final Strategy strategy = new Strategy();

    public HandRange getRange() {
        return range;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    /** The seat's action mix, as probabilities of fold (0), call (1) and raise (2). */
    public static class Strategy {
        private final double[] mix = {0.0, 0.75, 0.25};
        private final Random random = new Random();

        public void setMix(double fold, double call, double raise) {
            // The weights are scaled to sum to one, so (1, 2, 1) gives 0.25, 0.5 and 0.25; they
            // must not sum to zero.
            double sum = fold + call + raise;
            mix[0] = fold / sum;
            mix[1] = call / sum;
            mix[2] = raise / sum;
        }

        /** Draws an action code from the mix: 0 fold, 1 call, 2 raise. */
        public int chooseAction() {
            // r lies in [0, 1); with the starting mix, r below 0.75 calls and the rest raises, so
            // fold is never drawn.
            double r = random.nextDouble();
            if (r < mix[0]) {
                return 0;
            }
            return r < mix[0] + mix[1] ? 1 : 2;
        }
    }
}
