/*
 * Keeps an ordered list of TournamentLevel objects, builds, copies and writes it as a levels XML
 * element, and edits stop values across all levels. Stops are treated as a ladder: the first two
 * levels give a step, later levels are expected at multiples of it, and a stop value of -1 marks
 * an open level with no end. getHandsStep, getFirstStopType and isUniform replace the whole list
 * with three default levels when it is too short, so calling them can discard a short list. Level
 * indices are zero-based, while getFinalLevelNumber reports a one-based number.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.XmlNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// the list of levels of a tournament, as kept in the <levels> section
public class TournamentLevels {

    List levels = null;

    public final static String LEVELS_TAG = "levels";

    public TournamentLevels() {
        levels = new ArrayList();
    }

    /**
     * Each level is copied with TournamentLevel's copy constructor, so editing the copy does not
     * change the original.
     */
    public TournamentLevels(TournamentLevels original) {
        levels = new ArrayList();

        for (int i = 0; i < original.size(); i++) {
            levels.add(new TournamentLevel(original.getLevel(i)));
        }
    }

    public void addLevel(TournamentLevel level) {
        levels.add(level);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Messages.format("TournamentLevels." + "LevelsPattern",
                                      new Object[] { new Integer(levels.size()) }));

        for (int i = 0; i < levels.size(); i++) {
            buffer.append(" " + ((TournamentLevel) levels.get(i)).toString() + "\n");
        }

        return buffer.toString();
    }

    /**
     * An out-of-range index fails the assertion when assertions are on; with them off it is
     * clamped to the first or last level. An empty list still throws, because the index becomes
     * -1.
     */
    public TournamentLevel getLevel(int level) {
        TournamentLevel tourneyLevel = null;

        if (level < 0) {
            assert (false) : "Trying to get bad tournament level (" + level + ")";
            level = 0;
        }
        if (level >= levels.size()) {
            assert (false) : "Trying to get bad tournament level (" + level + ")";
            level = levels.size() - 1;
        }

        tourneyLevel = (TournamentLevel) levels.get(level);

        return tourneyLevel;
    }

    // ***************************************************************

    public XmlNode toXml() {
        XmlNode levelsNode = new XmlNode(LEVELS_TAG);

        for (Iterator i = levels.iterator(); i.hasNext();) {
            levelsNode.addChild(((TournamentLevel) i.next()).toXml());
        }

        return levelsNode;
    }

    /**
     * Gives the difference between the first two stop values. For example, stops 5 and 10 give a
     * step of 5. A list of fewer than three levels is first replaced by the defaults, which gives
     * 0.
     */
    public int getHandsStep() {
        // fall back to the defaults when there are too few levels
        if (levels.size() < 3) {
            resetDefaults();
        }

        TournamentLevel l = (TournamentLevel) levels.get(0);
        TournamentLevel l2 = (TournamentLevel) levels.get(1);

        return l2.getStopValue() - l.getStopValue();
    }

    public int getFirstStopType() {
        // fall back to the defaults when there are too few levels
        if (levels.size() < 2) {
            resetDefaults();
        }

        TournamentLevel l = (TournamentLevel) levels.get(0);
        return l.getStopType();
    }

    /**
     * True when the first two levels share a stop type and every later level continues the same
     * step, up to the first open level. For example, stops 5, 10, 15, -1 give true, and 5, 10, 20
     * give false.
     */
    public boolean isUniform() {
        // fall back to the defaults when there are too few levels
        if ((levels == null) || (levels.size() < 3)) {
            resetDefaults();
        }

        TournamentLevel l = (TournamentLevel) levels.get(0);
        TournamentLevel l2 = (TournamentLevel) levels.get(1);

        int step = l2.getStopValue() - l.getStopValue();
        int stop = l.getStopType();
        if (stop != l2.getStopType()) {
            return false;
        }

        for (int i = 2; i < levels.size(); i++) {
            TournamentLevel p = (TournamentLevel) levels.get(i - 1);
            l = (TournamentLevel) levels.get(i);
            if (l.getStopValue() == -1) {
                return true;
            }
            if (l.getStopType() != stop) {
                return false;
            }
            if (l.getStopValue() - p.getStopValue() != step) {
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing unless the ladder is uniform. It rewrites stops to step times the one-based
     * position, clearing the other counters, stops at the first open level and leaves the last
     * level unchanged.
     */
    public void scaleStops(int step, int stop) {
        if (!isUniform()) {
            return;
        }
        for (int i = 0; i < levels.size(); i++) {
            TournamentLevel l = (TournamentLevel) levels.get(i);
            if (l.getStopValue() == -1) {
                break;
            }
            if (i != levels.size() - 1) {
                l.setOnlyStopValue(step * (i + 1), stop);
            }
        }
    }

    /**
     * Unlike scaleStops, this always rewrites every level. For example, step 10 with four levels
     * gives 10, 20 and 30, and leaves the last level open.
     */
    public void applyHandStep(int step, int stopType) {
        for (int i = 0; i < levels.size(); i++) {
            TournamentLevel l = (TournamentLevel) levels.get(i);
            if (i != levels.size() - 1) {
                l.setOnlyStopValue(step * (i + 1), stopType);
            } else {
                l.setOnlyStopValue(-1, stopType);
            }
        }
    }

    public TournamentLevel getLastLevel() {
        return (TournamentLevel) levels.get(levels.size() - 1);
    }

    public int size() {
        return levels.size();
    }

    /**
     * Returns the one-based position of the first open level. For example, stops 5, 10, -1, -1
     * give 3. With no open level it returns the list size.
     */
    public int getFinalLevelNumber() {
        for (int i = 0; i < levels.size(); i++) {
            TournamentLevel level = (TournamentLevel) levels.get(i);
            if (level.getStopValue() == -1) {
                return i + 1;
            }
        }
        return levels.size();
    }

    /**
     * Despite the name, it returns the index of the last level that offers rebuy or add-on chips,
     * or -1 when none does.
     */
    public int getLastTimedIndex() {
        int last = -1;
        for (int i = 0; i < levels.size(); i++) {
            TournamentLevel l = (TournamentLevel) levels.get(i);
            if (l.hasRebuy() || l.hasAddOn()) {
                last = i;
            }
        }
        return last;
    }

    // When more than one level has no stop, gives the open levels stops that
    // continue the step of the first levels.
    public void scaleHandStops(int players) {
        // If it's balanced we don't need to do anything
        if (!isUnbalancedOpenLevels()) {
            return;
        }

        double ratioLimit = 0.05;

        double handScaleDivisor = players;
        int handStepAmount = getHandsStep();
        int handStepType = getFirstStopType();

        TournamentLevel lastClosedLevel = (TournamentLevel) levels.get(0);
        for (int i = 1; i < levels.size(); i++) {
            TournamentLevel l = (TournamentLevel) levels.get(i);
            if (l.getStopValue() == -1) {
                if ((l.getBigBlind() / handScaleDivisor) < ratioLimit) {
                    l.setStopValue(lastClosedLevel.getStopValue() + handStepAmount,
                            handStepType);
                } else {
                    l.setStopValue(lastClosedLevel.getStopValue() + handStepAmount,
                            handStepType);
                    return;
                }
            }
            lastClosedLevel = l;
        }
    }

    // true when more than one level has no stop value
    private boolean isUnbalancedOpenLevels() {
        int openCount = 0;
        for (int i = 0; i < levels.size(); i++) {
            TournamentLevel l = (TournamentLevel) levels.get(i);
            if (l.getStopValue() == -1) {
                openCount++;
            }
            if (openCount > 1) {
                return true;
            }
        }

        return false;
    }

    public void setLevel(int index, TournamentLevel level) {
        levels.set(index, level);
    }

    public void removeLevel(int index) {
        levels.remove(index);
    }

    /**
     * Copies ante, blinds and stop from the level currently at index, so a non-empty list needs
     * index below its size. recalcStops then respaces every stop after the insert.
     */
    public void insertLevel(int index) {
        TournamentLevel item = null;
        if (levels.isEmpty()) {
            item = newDefaultLevel();
        } else {
            TournamentLevel t = (TournamentLevel) levels.get(index);
            item = new TournamentLevel();
            item.setAnte(t.getAnte());
            item.setBigBlind(t.getBigBlind());
            item.setSmallBlind(t.getSmallBlind());
            item.setStopValue(t.getStopValue(), t.getStopType());
        }
        levels.add(index, item);
        recalcStops();
    }

    /**
     * Uses the first level's stop as the step. For example, a first stop of 5 gives 10 and 15 for
     * the next two levels. setStopValue keeps any other counters already set on those levels.
     */
    public void recalcStops() {
        if (levels.isEmpty()) {
            return;
        }

        TournamentLevel l = (TournamentLevel) levels.get(0);
        int stopValue = l.getStopValue();
        int stopType = l.getStopType();
        for (int i = 1; i < levels.size(); i++) {
            l = (TournamentLevel) levels.get(i);
            l.setStopValue(stopValue * (i + 1), stopType);
        }
    }

    public TournamentLevel newDefaultLevel() {
        TournamentLevel level = new TournamentLevel();
        level.setAnte(0);
        level.setSmallBlind(10);
        level.setBigBlind(20);
        level.setStopValue(5, TournamentLevel.UNIT_HANDS);
        return level;
    }

    public TournamentLevel newLevel(int ante, int small, int big) {
        TournamentLevel l = new TournamentLevel();
        l.setAnte(ante);
        l.setSmallBlind(small);
        l.setBigBlind(big);
        l.setStopValue(5, TournamentLevel.UNIT_HANDS);
        return l;
    }

    /**
     * Blinds grow linearly, 10/20, 20/40, 30/60, with hand stops at 5, 10 and 15.
     */
    public static TournamentLevels defaultLevels() {
        TournamentLevels list = new TournamentLevels();
        for (int i = 0; i < 3; i++) {
            list.addLevel(list.newLevel(0, (i + 1) * 10, (i + 1) * 20));
        }
        list.recalcStops();
        return list;
    }

    /**
     * Blinds double, 10/20, 20/40, 40/80, and every level keeps a hand stop of 5, since
     * recalcStops is not called here.
     */
    private void resetDefaults() {
        levels = new ArrayList();

        levels.add(newLevel(0, 10, 20));
        levels.add(newLevel(0, 20, 40));
        levels.add(newLevel(0, 40, 80));
    }

    // field: 1 = ante, 2 = small blind, 3 = big blind
    public boolean isUnbalanced(int level, int field) {
        TournamentLevel l = (TournamentLevel) levels.get(level);
        if ((field == 1)
                && (l.getAnte() > l.getSmallBlind())) {
            return true;
        } else if (field == 2) {
            if (l.getSmallBlind() > l.getBigBlind())
            {
                return true;
            }
            if (l.getSmallBlind() < l.getAnte()) {
                return true;
            }
        } else if (field == 3
                && (l.getSmallBlind() > l.getBigBlind())) {
            return true;
        }

        return false;
    }

    /**
     * True when the earlier level's value is at least the later one's, that is, the value does not
     * rise; an unknown field code gives true.
     */
    private boolean compareField(TournamentLevel prev, TournamentLevel l, int field) {
        if (field == 1) {
            return prev.getAnte() >= l.getAnte();
        } else if (field == 2) {
            return prev.getSmallBlind() >= l.getSmallBlind();
        } else if (field == 3) {
            return prev.getBigBlind() >= l.getBigBlind();
        }

        return true;
    }

}
