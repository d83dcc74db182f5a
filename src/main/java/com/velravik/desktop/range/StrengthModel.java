/*
 * Declares, with no behaviour of its own, a strength model's contract: reset, configure and scale
 * it, feed it HandSituation records, then look up opaque node objects by key, index or action
 * character. Those nodes turn into an ActionMix, a vector or an expected value for a given
 * strength and BettingState.
 */
package com.velravik.desktop.range;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.holdem.betting.BettingState;
import com.velravik.desktop.holdem.strategy.ActionMix;

public abstract class StrengthModel {
    public abstract void reset();

    public abstract void configure(Preferences preferences);

    public abstract void scale(double factor);

    public abstract void setLabel(String label);

    public abstract void setTitle(String title);

    public abstract void addSituation(HandSituation situation);

    public abstract Object lookup(String key);

    /**
     * Takes a node returned by an earlier lookup, so lookups can be chained from node to node.
     */
    public abstract Object lookup(Object node, String key);

    public abstract Object lookupIndex(Object node, int index);

    public abstract Object lookupChar(Object node, char action);

    public abstract ActionMix mix(BettingState state, Object node);

    public abstract double[] toVector(Object node);

    public abstract double expectedValue(double strength, BettingState state, Object node);

    public abstract void finish();

    public abstract void release(Object node);
}
