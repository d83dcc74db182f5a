/*
 * Shows one player's action statistics over a hand list as a top row of four street graphs and a
 * 2x2 grid of gauges. The panel registers itself as a listener on the list, and refresh, clear and
 * display all route to computeStats. computeStats walks every hand, tallies the filtered player's
 * actions per street, and pushes the derived percentages and ratios into the graphs and gauges.
 * setHands moves the listener registration and setFilter changes the player, but neither
 * recomputes, so new numbers appear only on the next listener callback.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import com.velravik.desktop.holdem.strategy.ActionMix;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.advice.Theme;

/**
 * Panel that visualizes a player's action frequencies by street.
 */
public class ActionFreqPanel extends JPanel implements HandHistoryListener {
    /** Constructor creates the UI, without any data.
     */
    public ActionFreqPanel(HandList hands, Player2 filter) {
        super();
        // provide these to the panel
        //
        this.hands = hands;
        // Registering here makes computeStats run whenever the list notifies, so hands must be
        // non-null when the panel is built.
        this.hands.addListener(this);
        this.filter = filter;

        // setup UI
        JPanel northPanel = new JPanel(new GridLayout(2, 2, 1, 1));
        northPanel.add(getPreFlopPlayed());
        northPanel.add(getShowdownWon());
        northPanel.add(getPreFlopAggression());
        northPanel.add(getPostFlopAggression());

        JPanel topPanel = new JPanel(new GridLayout(1, 4, 1, 1));
        topPanel.add(preFlopLabel);
        topPanel.add(flopLabel);
        topPanel.add(turnLabel);
        topPanel.add(riverLabel);

        // The add order fixes the street index: computeStats pairs bars.get(i) with counts[i], so
        // entry 0 must be the pre-flop graph and entry 3 the river graph.
        bars.add(preFlopLabel);
        preFlopLabel.setValueTooltip(Messages.getString("Stats.ActionFreqVisual.NumberOfHands"));
        bars.add(flopLabel);
        flopLabel.setValueTooltip(Messages.getString("Stats.ActionFreqVisual.PercentHandsSawFlop"));
        bars.add(turnLabel);
        turnLabel.setValueTooltip(Messages.getString("Stats.ActionFreqVisual.PercentHandsSawTurn"));
        bars.add(riverLabel);
        riverLabel.setValueTooltip(Messages.getString("Stats.ActionFreqVisual.PercentHandsSawRiver"));

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout(3, 3));

        add(topPanel, BorderLayout.NORTH);
        add(northPanel, BorderLayout.CENTER);
    }

    public void setMode(int gameMode) {
        this.gameType = gameMode;
    }

    /** Setup gauge settings.
     */
    private StatGauge getPreFlopPlayed() {
        // The gauge is built lazily so the constructor and computeStats share one instance, and
        // its thresholds are on the 0 to 100 percentage scale that computeStats produces.
        if (preFlopPlayed == null) {
            preFlopPlayed = new StatGauge(Messages.getString("Stats.ActionFreqVisual.PreFlopPlayedPercent"));
            preFlopPlayed.setLowColor(COLOR_GRAY);
            preFlopPlayed.setHighColor(COLOR_BLUE);
            preFlopPlayed.setLowThreshold(15.0);
            preFlopPlayed.setHighThreshold(30.0);
            preFlopPlayed.setLowLabel(Messages.getString("Stats.ActionFreqVisual.Tight"));
            preFlopPlayed.setHighLabel(Messages.getString("Stats.ActionFreqVisual.Loose"));
        }
        return preFlopPlayed;
    }

    /** Setup gauge settings.
     */
    private StatGauge getShowdownWon() {
        if (showdownWon == null) {
            showdownWon = new StatGauge(Messages.getString("Stats.ActionFreqVisual.WentToShowdownAndWonPercent"));
            showdownWon.setLowColor(COLOR_GRAY);
            showdownWon.setHighColor(COLOR_RED);
            showdownWon.setLowThreshold(50.0);
            showdownWon.setHighThreshold(80.0);
            showdownWon.setMaximum(100.0);
            showdownWon.setLowLabel(Messages.getString("Stats.ActionFreqVisual.Overplayer"));
            showdownWon.setHighLabel(Messages.getString("Stats.ActionFreqVisual.Solid"));
        }
        return showdownWon;
    }

    /** Setup gauge settings.
     */
    private StatGauge getPreFlopAggression() {
        if (preFlopAggression == null) {
            preFlopAggression = new StatGauge(Messages.getString("Stats.ActionFreqVisual.PreFlopAggresssion"));
            preFlopAggression.setLowColor(COLOR_BLUE);
            preFlopAggression.setHighColor(COLOR_RED);
            // This gauge takes a ratio (bets plus raises over calls) rather than a percentage,
            // hence the 0.3 to 4.0 scale.
            preFlopAggression.setMinimum(0.3);
            preFlopAggression.setLowThreshold(0.6);
            preFlopAggression.setHighThreshold(1.2);
            preFlopAggression.setMaximum(4.0);
            preFlopAggression.setLowLabel(Messages.getString("Stats.ActionFreqVisual.Passive"));
            preFlopAggression.setHighLabel(Messages.getString("Stats.ActionFreqVisual.Aggressive"));
        }
        return preFlopAggression;
    }

    /** Setup gauge settings.
     */
    private StatGauge getPostFlopAggression() {
        if (postFlopAggression == null) {
            postFlopAggression = new StatGauge(Messages.getString("Stats.ActionFreqVisual.PostFlopAggression"));
            postFlopAggression.setLowColor(COLOR_BLUE);
            postFlopAggression.setHighColor(COLOR_RED);
            postFlopAggression.setMinimum(0.3);
            postFlopAggression.setLowThreshold(1.1);
            postFlopAggression.setHighThreshold(2.0);
            postFlopAggression.setMaximum(4.0);
            postFlopAggression.setLowLabel(Messages.getString("Stats.ActionFreqVisual.Passive"));
            postFlopAggression.setHighLabel(Messages.getString("Stats.ActionFreqVisual.Aggressive"));
        }
        return postFlopAggression;
    }

    /** Set the hand population.
     */
    public void setHands(HandList hands) {
        // Registration moves only when a different list is passed, so passing the current list
        // does not remove and re-add the listener.
        if (hands != this.hands) {
            this.hands.removeListener(this);
            hands.addListener(this);
        }
        this.hands = hands;
    }

    /**
     * Sets the player whose stats are shown.
     */
    public void setFilter(Player2 target) {
        this.filter = target;
    }

    /** Recomputes the stat percentages on the data set.
     */
    private void computeStats() {

        // With no player chosen, the values shown earlier stay on screen unchanged.
        if (filter == null) {
            return;
        }

        // streets x actions
        final int streets = 4;
        final int actions = 5;

        // Column order matters: the comment below treats 0 and 1 as folds and checks, and the
        // aggression ratios use 2 as the divisor and 3 plus 4 as the numerator.
        char[] act = new char[]{'f','k','c','b','r'};

        double[][] counts = new double[streets][actions];

        // This array is sized by the action count but indexed by the street value from
        // getLastStreet, and index 4 is treated below as reaching showdown.
        int[] playing = new int[actions];

        int nonFoldHands = 0;
        int showdow = 0;

        for (int i = 0; i < hands.size(); i++) {
            final Hand2 hand = hands.getHand(i);
            boolean nonFold = false;

            final int targetPlayer = hand.getPlayerIndex(filter.getName());

            if (hand.isPlaying(targetPlayer)) {
                for (int street = 0; street < streets; street++){
                    for (int action = 0; action < actions; action++){
                        int res = hand.countActions(targetPlayer, act[action], street);
                        counts[street][action] += res;
                        if (res > 0 && action >= 2) // not folds or checks
                            nonFold = true;
                    }
                }

                // Each hand the player plays is bucketed by the last street they reached, and it
                // counts as a showdown win only when that value is 4 and the winnings are
                // positive.
                int endStreet = hand.getLastStreet(targetPlayer, false);
                playing[endStreet]++;
                if (endStreet == 4 && hand.getWinnings(targetPlayer) > 0){
                    showdow++;
                }
            }

            if (nonFold)
                nonFoldHands++;
        }

        // Calc by-street percentages
        //
        preFlopLabel.setValue(hands.size() + "");
        // Counts accumulate backwards from the last bucket: with playing = {_, 10, 8, 6, 4} and 40
        // hands this gives 10, 18 and 28 hands, so 0.25, 0.45 and 0.7 go to PERCENT_FORMAT. An
        // empty list divides by 1 instead of 0.
        int numFlops = playing[3] + playing[4];
        riverLabel.setValue(StatsTableModel.PERCENT_FORMAT.format((numFlops/(double)(hands.size()!=0?hands.size():1))));
        int numTurns = numFlops + playing[2];
        turnLabel.setValue(StatsTableModel.PERCENT_FORMAT.format(numTurns/(double)(hands.size()!=0?hands.size():1)));
        int numRivers = numTurns + playing[1];
        flopLabel.setValue(StatsTableModel.PERCENT_FORMAT.format(numRivers/(double)(hands.size()!=0?hands.size():1)));


        //
        // Action mixture graphs
        //
        for (int i = 0; i < bars.size(); i++) {
            CircleGraphPanel p = (CircleGraphPanel)bars.get(i);
            // For street i, the first mix combines fold, check and bet counts, and the second
            // combines fold, call and raise counts.
            p.setFirstStats(new ActionMix(counts[i][0], counts[i][1], counts[i][3]));
            p.setSecondStats(new ActionMix(counts[i][0], counts[i][2], counts[i][4]));
            p.refresh();
        }

        // Calculate pre-flop gauges
        //
        double pfAggr = (counts[0][3] + counts[0][4]) / (counts[0][2] != 0 ? counts[0][2] : 0.1);
        if (counts[0][3] + counts[0][4] + counts[0][2] == 0) {
            pfAggr = Double.NaN;
        }

        // Post-flop totals sum streets 1 to 3 into ints, so the compound assignment truncates the
        // double counts. The conditional below promotes calls to double, so 5 over 4 gives 1.25,
        // not 1.
        int other = 0;
        int calls = 0;
        for (int i = 1; i < 4; i++) {
            other += counts[i][3] + counts[i][4];
            calls += counts[i][2];
        }
        double pofAggr = other / (calls != 0 ? calls : 0.1);
        if ((other + calls) == 0) {
            pofAggr = Double.NaN;
        }


        // With an empty list this divides 0 by 0.0 and yields NaN.
        getPreFlopPlayed().setValue(nonFoldHands*100/(double)hands.size());
        getPreFlopPlayed().refresh();

        getPreFlopAggression().setValue(pfAggr);
        getPreFlopAggression().refresh();

        getPostFlopAggression().setValue(pofAggr);
        getPostFlopAggression().refresh();

        // showdow can be nonzero only when playing[4] is, so a player who never reached showdown
        // yields 0/0.0, which is NaN.
        getShowdownWon().setValue(showdow * 100 / (double)playing[4]);
        getShowdownWon().refresh();
    }

    // HandHistoryListener

    @Override
    public void refresh() {
        computeStats();
    }

    /**
     * Clearing recomputes everything from whatever the list currently holds.
     */
    @Override
    public void clear() {
        refresh();
    }

    @Override
    public void display(Hand2 hand) {
        refresh();
    }

    public static final Color COLOR_GRAY = Theme.GRAY;
    /**
     * The light variants are the theme colours brightened twice.
     */
    public static final Color COLOR_BLUE_LIGHT = Theme.BLUE.brighter().brighter();
    public static final Color COLOR_BLUE = Theme.BLUE;
    public static final Color COLOR_RED = Theme.RED;
    public static final Color COLOR_RED_LIGHT = Theme.RED.brighter().brighter();

    private CircleGraphPanel preFlopLabel = new CircleGraphPanel(Messages.getString("Stats.ActionFreqVisual.PreFlop"));
    private CircleGraphPanel flopLabel = new CircleGraphPanel(Messages.getString("Stats.ActionFreqVisual.Flop"));
    private CircleGraphPanel turnLabel = new CircleGraphPanel(Messages.getString("Stats.ActionFreqVisual.Turn"));
    private CircleGraphPanel riverLabel = new CircleGraphPanel(Messages.getString("Stats.ActionFreqVisual.River"));

    private ArrayList bars = new ArrayList();

    /**
     * The mode is read once when the panel is constructed, and setMode overwrites it later.
     */
    private int gameType = StatsPrefsDialog.getUnitsMode();

    private HandList hands;

    private Player2 filter;

    private StatGauge preFlopPlayed;
    private StatGauge preFlopAggression;
    private StatGauge postFlopAggression;
    private StatGauge showdownWon;
}
