/*
 * Draws a player's running results over a list of hands as a chart, with optional overlay curves
 * computed in the background. Whenever the hand list refreshes or the units or view mode change,
 * refreshGraph rebuilds the main series through buildSeriesList. In sessions view, scaleSeriesList
 * then remaps hand positions to session indices, and any overlays are dropped. Three toggle
 * buttons start background tasks through a ProgressControl; each task fills one overlay series and
 * adds it to the chart. While a task runs, the progress callbacks disable the toggles and swap a
 * card panel between buttons and progress bar. New hands from display are appended on the Swing
 * event thread, and the updating flag makes itemStateChanged ignore toggle changes made while an
 * event or an append is already being handled.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.holdem.betting.HandEquityCalculator;
import com.velravik.desktop.ui.chart.ChartBase;
import com.velravik.desktop.ui.chart.DataPoint;
import com.velravik.desktop.ui.chart.DataSeries;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.progress.BackgroundTask;
import com.velravik.desktop.ui.progress.ProgressActionListener;
import com.velravik.desktop.ui.progress.ProgressControl;
import com.velravik.desktop.util.Logger2;

public class BankrollGraphPanel extends JPanel implements HandHistoryListener, ProgressActionListener, ItemListener {
    /**
     * Legend labels for the three overlay series, looked up once when the class loads.
     */
    private static final String luckometerLabel = Messages.get("Stats.BankrollGraph.Luckometer");
    private static final String preFlopHandsLabel = Messages.get("Stats.BankrollGraph.PreFlopHands");
    private static final String playedHandPercentLabel = Messages.get("Stats.BankrollGraph.PlayedHandPercent");

    /**
     * View modes: the x axis counts hands played or, after rescaling, sessions played.
     */
    public static final int HANDS_MODE = 0;
    public static final int SESSIONS_MODE = 1;

    /**
     * Units code from the preferences; buildSeriesList reads 2, 0 and 3 as its hands, sessions and
     * chips modes, while the luckometer and appendSession apply chip scaling only when it is 2.
     */
    private int dataType = StatsPrefsDialog.getUnitsMode();

    // radio buttons in control panel
    private JRadioButton handsButton;
    private JRadioButton sessionsButton;

    /**
     * Source of all hands; the constructor registers this panel as its listener.
     */
    private HandList sessionList;
    private Player2 selectedPlayer;
    private ChartBase graphPanel;
    /**
     * Replaced by the first series from buildSeriesList on each update; it is also the y reference
     * the pre-flop and played-hand overlays are fitted to, and the value getBankrollSeries
     * returns.
     */
    private DataSeries bankrollSeries = new DataSeries(Messages.get("Stats.BankrollGraph.Bankroll"), Color.RED);
    /**
     * Holds copies of the session boundary points from the last update; scaleSeriesList reads
     * their x values, still in hand positions, as breakpoints.
     */
    private DataSeries sessionSeries = new DataSeries(Messages.get("Stats.BankrollGraph.Sessions"), Color.BLUE);
    private DataSeries cachedSeries;
    /**
     * Overlay series are cleared and refilled by their tasks each time their toggle is selected.
     */
    private DataSeries luckometerSeries = new DataSeries(luckometerLabel, Color.green);
    private DataSeries preFlopLuckSeries = new DataSeries(preFlopHandsLabel, Color.blue);
    private DataSeries playedHandPercentSeries = new DataSeries(playedHandPercentLabel, Color.magenta);
    private ProgressControl progressPanel;

    private JPanel cardPanel;
    private JPanel controlPanel;

    private JToggleButton luckometerButton;
    private JToggleButton preFlopLuckButton;
    private JToggleButton playedHandsButton;

    /**
     * Re-entry guard for itemStateChanged; volatile because it is read and written from listener
     * callbacks and from the event-thread task in display.
     */
    private volatile boolean updating = false;

    private int viewMode = HANDS_MODE;

    /**
     * The chart starts with no series; nothing here builds data, so it appears only after refresh,
     * clear, setDataType or setViewMode. The control strip is left out entirely when Messages
     * reports controls as hidden.
     */
    public BankrollGraphPanel(HandList sessionList, Player2 playerName) {
        super();
        this.sessionList = sessionList;
        this.sessionList.addListener(this);
        this.selectedPlayer = playerName;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        add(getGraphPanel(), BorderLayout.CENTER);

        if (!Messages.isControlsHidden())
            add(getControlPanel(), BorderLayout.SOUTH);
    }

    /**
     * Created lazily so every caller shares one chart; the y label set here from dataType is
     * overwritten by updateGraph after each rebuild.
     */
    private ChartBase getGraphPanel() {
        if (graphPanel == null) {
            graphPanel = new ChartBase();
            graphPanel.setIntegerXTicks(true);
            graphPanel.setYLabel(StatsPrefsDialog.getWonLabel(dataType));
            graphPanel.setXLabel(Messages.get("Stats.BankrollGraph.HandsPlayed"));
            graphPanel.setPreferredSize(new Dimension(400, 250));
            graphPanel.setShowLegend(true);
        }
        return graphPanel;
    }

    /**
     * Each toggle is created once with this panel as its item listener, so selecting it starts the
     * matching background task and deselecting it removes that overlay.
     */
    private JToggleButton getLuckometerButton() {
        if (luckometerButton == null) {
            luckometerButton = new JToggleButton(Messages.get("Stats.BankrollGraph.Luckometer"));
            luckometerButton.addItemListener(this);
        }
        return luckometerButton;
    }

    private JToggleButton getPreFlopLuckButton() {
        if (preFlopLuckButton == null) {
            preFlopLuckButton = new JToggleButton(Messages.get("Stats.BankrollGraph.PreFlopLuck"));
            preFlopLuckButton.addItemListener(this);
        }
        return preFlopLuckButton;
    }

    private JToggleButton getPlayedHandsButton() {
        if (playedHandsButton == null) {
            playedHandsButton = new JToggleButton(Messages.get("Stats.BankrollGraph.PlayedHandsPercent"));
            playedHandsButton.addItemListener(this);
        }
        return playedHandsButton;
    }

    /**
     * Created once with this panel as progress listener, which gets the start, finish and cancel
     * callbacks that swap the card panel.
     */
    private ProgressControl getProgressPanel() {
        if (progressPanel == null) {
            progressPanel = new ProgressControl();
            progressPanel.addProgressListener(this);
        }
        return progressPanel;
    }

    /**
     * The CardLayout given to the constructor is replaced at once by a horizontal BoxLayout;
     * switching between buttons and progress bar happens in the nested card panel instead.
     */
    private JPanel getControlPanel() {
        if (controlPanel == null) {
            controlPanel = new JPanel(new CardLayout());
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
            controlPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 1, 4));
            controlPanel.add(Box.createHorizontalStrut(4));
            controlPanel.add(Box.createHorizontalGlue());

            // View-mode radio buttons sit on the left and the switchable card panel on the right,
            // separated by struts and glue.
            controlPanel.add(createViewModePanel());

            controlPanel.add(Box.createHorizontalStrut(12));
            controlPanel.add(Box.createHorizontalGlue());
            controlPanel.add(getCardPanel());
            controlPanel.add(Box.createHorizontalGlue());
            controlPanel.add(Box.createHorizontalStrut(4));
        }
        return controlPanel;
    }

    /**
     * The card names BUTTONS and PROGRESS must match the strings used in the task callbacks; the
     * first card added is the one shown initially.
     */
    private JPanel getCardPanel() {
        if (cardPanel == null) {
            cardPanel = new JPanel(new java.awt.CardLayout());
            cardPanel.add(createButtonsPanel(), "BUTTONS");
            cardPanel.add(getProgressPanel(), "PROGRESS");
        }
        return cardPanel;
    }

    /**
     * Lays the three overlay toggles in a row, with glue between them so extra width is spread
     * evenly.
     */
    private JPanel createButtonsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalStrut(4));
        panel.add(Box.createHorizontalGlue());
        panel.add(getLuckometerButton());
        panel.add(Box.createHorizontalStrut(4));
        panel.add(Box.createHorizontalGlue());
        panel.add(getPreFlopLuckButton());
        panel.add(Box.createHorizontalStrut(4));
        panel.add(Box.createHorizontalGlue());
        panel.add(getPlayedHandsButton());
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Builds a stack-size line: one point per hand the player sat in, at that hand's list index,
     * with the starting stack as y, then a closing point one past the last index with that hand's
     * stack after its result. For example, a last hand at index 9 with start stack 1500, winnings
     * 2 and chip factor 100 ends at (10, 1700). Needs a non-empty list, since the closing step
     * reads hand i - 1.
     */
    private DataSeries buildChipSeries() {
        DataSeries series = new DataSeries(Messages.get("Stats.BankrollGraph.Chips"), Color.RED);
        int i;
        for (i = 0; i < sessionList.size(); i++) {
            Hand2 hand = sessionList.getHand(i);
            int player = hand.getSeatIndex(selectedPlayer.getName());
            if (hand.hasPlayer(player)) {
                series.addPoint(i, hand.getStartStack(player));
            }
        }
        Hand2 hand = sessionList.getHand(i - 1);
        int player = hand.getSeatIndex(selectedPlayer.getName());
        series.addPoint(i, Math.round(hand.getStartStack(player) + hand.getWinnings(player) * hand.getChipFactor()));
        return series;
    }

    /**
     * Builds a stepped big-blind line: each hand covers x from i to i+1, and when the blind
     * changes an extra point with the old blind at i+0.9 makes the step nearly vertical. For
     * blinds 10, 10, 20 the points are (0,10), (1,10), (2,10), (2.9,10), (3,20).
     */
    private DataSeries buildBigBlindSeries() {
        DataSeries series = new DataSeries(Messages.get("Stats.BankrollGraph.BigBlind"), Color.DARK_GRAY);
        double bb = sessionList.getHand(0).getBigBlind();
        series.addPoint(0, bb);
        for (int i = 0; i < sessionList.size(); i++) {
            if (bb != sessionList.getHand(i).getBigBlind()) {
                series.addPoint(i + 1 - 0.1, bb);
            }
            bb = sessionList.getHand(i).getBigBlind();
            series.addPoint(i + 1, bb);
        }
        return series;
    }

    /**
     * Walks every hand once and returns, in order: the player's series if it has points, the
     * session-boundary series if it has more than one point, the big-blind series if it has
     * points, then any unfinished-tournament segments. updateGraph relies on index 0 being the
     * main line and index 1 the session line.
     */
    private ArrayList buildSeriesList() {
        DataSeries series = new DataSeries(selectedPlayer.getName(), Color.RED);
        DataSeries sessionSeries = new DataSeries(Messages.get("Stats.BankrollGraph.Session"), Color.BLUE);
        DataSeries bbSeries = new DataSeries(Messages.get("Stats.BankrollGraph.BigBlind"), Color.DARK_GRAY);
        DataSeries currentSeries = new DataSeries(Messages.get("Stats.BankrollGraph.Unfinished"), Color.DARK_GRAY);

        ArrayList extraSeries = new ArrayList();

        // Tracks the x and y of the last hand the player sat in; it becomes the final session
        // point so the session line ends at the current total.
        DataPoint lastPoint = new DataPoint(0, 0);
        // In chips mode this is set from the first hand of each tournament before any per-hand
        // comparison uses it.
        double bb = -1d;
        // total is the running result carried across sessions; position is the x value and
        // advances only for hands the player sat in.
        double total = 0;
        int position = 0;

        // Prize of a finished tournament in hands mode; a prize otherwise reaches total only when
        // the next session begins, so the last session's prize is added to the final point here.
        double futureWinnings = 0;
        int unfinishedCount = 0;

        boolean handsMode = dataType == 2;
        boolean sessionsMode = dataType == 0;
        boolean chipsMode = dataType == 3;

        GameInfo2 gameInfo = null;

        // List filtering is switched off while the static stats mode is 1 for that call only; mode
        // 0 is restored before any hand is read.
        Hand2.setStatsMode(1);
        sessionList.setFiltered(false);
        Hand2.setStatsMode(0);

        for (int i = 0; i < sessionList.size(); i++) {
            Hand2 hand = sessionList.getHand(i);
            int playerIndex = hand.getSeatIndex(selectedPlayer.getName());

            // A change of GameInfo marks a new session; equals(null) is false, so the first hand
            // always starts one.
            if (!hand.getGameInfo().equals(gameInfo)) {
                futureWinnings = 0;

                if (gameInfo == null) {
                    // The origin point is added only when the first session reports isFirstSeries.
                    if (hand.getGameInfo().isFirstSeries()) {
                        series.addPoint(position, total);
                    }
                } else if (gameInfo.isTournament() && handsMode && unfinishedCount == 0) {
                    total += ((TournamentSession) gameInfo).getPrizeFor(selectedPlayer.getName());
                }

                // Boundary point for the session line; tournaments add a second point at the same
                // x just below, and scaleSeriesList keeps only the first point per x.
                sessionSeries.addPoint(position, total);

                gameInfo = hand.getGameInfo();
                if (gameInfo.isTournament()) {
                    double value = total;
                    // The flag is 1 when the player has no recorded place (place -1), meaning the
                    // tournament is treated as unfinished.
                    unfinishedCount = ((TournamentSession) gameInfo).getPlaceFor(selectedPlayer.getName()) == -1 ? 1 : 0;
                    if (handsMode) {
                        value += hand.sumWinnings(playerIndex, false);
                        if (unfinishedCount == 0) {
                            futureWinnings = ((TournamentSession) gameInfo).getPrizeFor(selectedPlayer.getName());
                        }
                    } else if (chipsMode) {
                        value = total + hand.getStartStack(playerIndex);
                        series.updateBounds(new DataPoint(0, 0));
                        bb = hand.getBigBlind();
                        bbSeries.addPoint(position, bb);
                    }
                    sessionSeries.addPoint(position, value);
                    // Finished tournaments, and every tournament outside hands mode, continue the
                    // main line. In hands mode an unfinished tournament starts its own dark gray
                    // segment; on the first such segment the labelled currentSeries, holding only
                    // (0,0), is added ahead of it.
                    if (unfinishedCount == 0 || !handsMode) {
                        series.addPoint(position, value);
                    } else {
                        if (extraSeries.size() == 0) {
                            currentSeries.addPoint(0, 0);
                            extraSeries.add(currentSeries);
                        }
                        currentSeries = new DataSeries(Color.DARK_GRAY);
                        extraSeries.add(currentSeries);
                        currentSeries.addPoint(position, value);
                    }
                } else {
                    // Ring sessions are never counted as unfinished.
                    unfinishedCount = 0;
                }
            }

            if (hand.hasPlayer(playerIndex)) {
                double winnings = 0;
                // Tournament results use sumWinnings in hands mode without changing total, the
                // stack after the hand in chips mode, and raw winnings in sessions mode. Ring
                // games scale by the chip factor in hands mode, use raw winnings in sessions mode,
                // and leave winnings at 0 in chips mode.
                if (gameInfo.isTournament()) {
                    if (handsMode) {
                        winnings = total + hand.sumWinnings(playerIndex, true);
                    } else if (chipsMode) {
                        winnings = Math.round(hand.getStartStack(playerIndex) + hand.getWinnings(playerIndex) * hand.getChipFactor());
                        // Each hand spans x from position to position+1; a blind change from 50 to
                        // 100 at position 4 adds (4.05,100) and (4.95,100), so the step sits
                        // inside that hand.
                        if (bb != hand.getBigBlind()) {
                            bbSeries.addPoint(position + 0.05, hand.getBigBlind());
                        }
                        bb = hand.getBigBlind();
                        bbSeries.addPoint(position + 0.95, bb);
                    } else if (sessionsMode) {
                        total += hand.getWinnings(playerIndex);
                        winnings = total;
                    }
                } else {
                    if (handsMode) {
                        total += hand.getWinnings(playerIndex) * hand.getChipFactor();
                        winnings = total;
                    } else if (sessionsMode) {
                        total += hand.getWinnings(playerIndex);
                        winnings = total;
                    }
                }

                // For an unfinished tournament the segment gets the hand's value, while the main
                // line stays flat at total.
                if (unfinishedCount != 0 && handsMode) {
                    position += 1;
                    currentSeries.addPoint(position, winnings);
                    series.addPoint(position, total);
                } else {
                    position += 1;
                    series.addPoint(position, winnings);
                }

                lastPoint.x = position;
                lastPoint.y = total;
            }
        }
        lastPoint.y += futureWinnings;
        sessionSeries.addPoint(lastPoint);

        ArrayList result = new ArrayList();
        // An empty main series gets an origin point but is left out, so in that case index 0 of
        // the result is the session series.
        if (series.getPointCount() > 0) {
            result.add(series);
        } else {
            series.addPoint(0, 0);
        }
        if (sessionSeries.getPointCount() > 1) {
            result.add(sessionSeries);
        }
        if (bbSeries.getPointCount() > 0) {
            result.add(bbSeries);
        }
        if (extraSeries.size() > 0) {
            for (int i = 0; i < extraSeries.size(); i++) {
                result.add(extraSeries.get(i));
            }
        }
        return result;
    }

    /**
     * Runs the list scaler on a single series; the points are rewritten in place, and the same
     * object is returned.
     */
    private DataSeries scaleSeries(DataSeries series) {
        ArrayList list = new ArrayList();
        list.add(series);
        return (DataSeries) scaleSeriesList(list).get(0);
    }

    /**
     * Remaps hand positions to session indices. Breakpoints are the session points whose x is
     * strictly larger than the one kept before them. Any point with x in (prev, next] becomes i
     * plus its fraction of that span. With breakpoints 0, 40, 100: x=20 gives 0.5, x=70 gives 1.5
     * and x=100 gives 2, while x=0 stays put. Breakpoints are increasing integers from at least 0,
     * so a remapped x never exceeds a later lower bound, and no point is moved twice.
     */
    private ArrayList scaleSeriesList(ArrayList list) {
        ArrayList sessions = new ArrayList();
        double oldX = -1d;
        for (int i = 0; i < sessionSeries.getPointCount(); i++) {
            if (sessionSeries.getPoint(i).x > oldX) {
                sessions.add(new DataPoint(sessionSeries.getPoint(i)));
                oldX = sessionSeries.getPoint(i).x;
            }
        }

        for (int i = 0; i < sessions.size() - 1; i++) {
            double prev = ((DataPoint) sessions.get(i)).x;
            double next = ((DataPoint) sessions.get(i + 1)).x;
            for (int j = 0; j < list.size(); j++) {
                DataSeries series = (DataSeries) list.get(j);
                for (int k = 0; k < series.getPointCount(); k++) {
                    if (series.getPoint(k).x > prev && series.getPoint(k).x <= next) {
                        series.getPoint(k).x = i + (series.getPoint(k).x - prev) / (next - prev);
                    }
                }
                // The x maximum is pinned to the last session index, keeping the series' current y
                // maximum; this runs for every series on every breakpoint span.
                series.setMaxPoint(new DataPoint(sessions.size() - 1, series.getMax().y));
            }
        }

        return list;
    }

    /**
     * Task that adds up the per-hand value from LuckCalculator over every hand into a running
     * total, weighted by chip weight when dataType is 2. It holds the series' monitor while
     * clearing and refilling it. Progress climbs to 95 during the loop, then 97, 98 and 100 as the
     * series is added and bounds updated.
     */
    private void startLuckometerCalculation() {
        class LuckometerTask implements BackgroundTask {
            volatile int progress = 0;
            volatile boolean cancelled = false;

            @Override
            public void run() {
                LuckCalculator lc = new LuckCalculator();

                boolean chipMode = dataType == 2;
                double luck = 0;

                synchronized (luckometerSeries) {
                    luckometerSeries.clear();
                    luckometerSeries.addPoint(0, 0);

                    // The cancelled flag is checked on each pass, so a cancel stops the loop after
                    // the current hand, and the series is then never added to the chart.
                    for (int i = 0; i < sessionList.size() && !cancelled; i++) {
                        Hand2 hand = sessionList.getHand(i);
                        double templuck = lc.calculate(hand, selectedPlayer.getName());
                        if (chipMode) {
                            templuck *= hand.getChipWeight();
                        }
                        luck += templuck;
                        // x is the hand's list index plus one for every hand, with or without the
                        // player, starting from the origin point.
                        luckometerSeries.addPoint(i + 1, luck);
                        // For example, hand 100 of 200 reports 95 * 0.5 = 47.
                        progress = (int) (95d * ((double) i / (double) sessionList.size()));
                        // Pauses 1 ms every 50 hands through ImageLoader.pause, giving other
                        // threads a chance to run during long lists.
                        if (i % 50 == 0)
                            ImageLoader.pause(1L);
                    }
                    if (!cancelled) {
                        progress = 97;
                        if (viewMode == SESSIONS_MODE) {
                            luckometerSeries = scaleSeries(luckometerSeries);
                            getGraphPanel().addSeries(luckometerSeries);
                        } else {
                            getGraphPanel().addSeries(luckometerSeries);
                        }
                        progress = 98;
                        getGraphPanel().updateBounds();
                    }
                    progress = 100;
                }
            }

            @Override
            public int getProgress() {
                return progress;
            }

            /**
             * Besides stopping the loop, cancelling deselects the toggle, whose item event then
             * removes this overlay from the chart.
             */
            @Override
            public void cancel() {
                cancelled = true;
                luckometerButton.setSelected(false);
            }

            @Override
            public boolean isCancellable() {
                return true;
            }

            @Override
            public String getTitle() {
                return Messages.get("Stats.BankrollGraph.RunningLuckometerAnalysis");
            }
        }
        LuckometerTask luckometer = new LuckometerTask();
        getProgressPanel().start(luckometer);
    }

    /**
     * Task that, for each hand the player sat in, adds equity minus 0.5 for the known hole cards
     * against the board, or repeats the last value when hole cards are unknown. An equity of 0.62
     * adds 0.12. The curve is then rescaled to the bankroll line's y range by normalizeYTo.
     */
    private void startPreFlopLuckCalculation() {
        class PreFlopLuckTask implements BackgroundTask {
            int progress = 0;

            @Override
            public void run() {

                preFlopLuckSeries.clear();
                preFlopLuckSeries.addPoint(0, 0);
                double prefloppers = 0;
                // The progress field doubles as the loop index, which is what getProgress turns
                // into a percentage.
                for (progress = 0; progress < sessionList.size(); progress++) {
                    Hand2 hand = sessionList.getHand(progress);
                    int seatIndex = hand.getSeatIndex(selectedPlayer.getName());
                    if (hand.hasPlayer(seatIndex)) {
                        if (hand.hasHoleCards(seatIndex)) {
                            prefloppers = prefloppers + HandEquityCalculator.equity(hand.getHoleCards(seatIndex).getCard(1),
                                    hand.getHoleCards(seatIndex).getCard(2), hand.getBoard()) - 0.5;
                            preFlopLuckSeries.addPoint(progress + 1, prefloppers);
                        } else {
                            preFlopLuckSeries.addPoint(progress + 1, prefloppers);
                        }
                    }
                }
                preFlopLuckSeries.normalizeYTo(bankrollSeries);

                if (viewMode == SESSIONS_MODE) {
                    preFlopLuckSeries = scaleSeries(preFlopLuckSeries);
                    getGraphPanel().addSeries(preFlopLuckSeries);
                } else {
                    getGraphPanel().addSeries(preFlopLuckSeries);
                }
                getGraphPanel().updateBounds();
            }

            @Override
            public int getProgress() {
                // Percentage of hands processed; 250 of 1000 hands gives 25.
                return (int) ((double) (100 * progress) / (double) sessionList.size());
            }

            @Override
            public void cancel() {
                // not cancellable, see isCancellable()
            }

            @Override
            public boolean isCancellable() {
                return false;
            }

            @Override
            public String getTitle() {
                return Messages.get("Stats.BankrollGraph.RunningPreFlopLuckCalculation");
            }

        }
        PreFlopLuckTask preFlopLuck = new PreFlopLuckTask();
        getProgressPanel().start(preFlopLuck);
    }

    private void startPlayedHandPercentageCalculation() {
        // Task that charts the share of played hands over a window of the player's last 50 hands,
        // then maps the 0 to 1 range onto the bankroll line's y range with mapYRange.
        class PlayedHandPercentTask implements BackgroundTask {
            int progress = 0;

            @Override
            public void run() {

                playedHandPercentSeries.clear();
                playedHandPercentSeries.addPoint(0, 0);
                int trackerSize = 50;
                byte[] handTracker = new byte[trackerSize];
                int handCount = 0;

                for (progress = 0; progress < sessionList.size(); progress++) {
                    Hand2 hand = sessionList.getHand(progress);
                    int seatIndex = hand.getSeatIndex(selectedPlayer.getName());
                    if (hand.hasPlayer(seatIndex)) {
                        // A hand counts as played when the absolute winnings are non-zero, except
                        // at the passive seat with winnings of at most 1, or at the aggressive
                        // seat with winnings of exactly 1.
                        double winnings = Math.abs(hand.getWinnings(seatIndex));
                        boolean curHandWasPlayed = winnings > 0;
                        if (curHandWasPlayed && seatIndex == hand.getPassiveIndex() && 0d <= winnings && winnings <= 1d) {
                            curHandWasPlayed = false;
                        }
                        if (curHandWasPlayed && seatIndex == hand.getAggressiveIndex() && winnings == 1d) {
                            curHandWasPlayed = false;
                        }
                        // Until the window fills, flags are appended and handCount grows; after
                        // that handCount stays at 50 and the oldest flag is shifted out.
                        if (handCount < trackerSize) {
                            handTracker[handCount] = (byte) (curHandWasPlayed ? 1 : 0);
                            handCount++;
                        } else {
                            for (int i = 1; i < trackerSize; i++) {
                                handTracker[i - 1] = handTracker[i];
                            }
                            handTracker[trackerSize - 1] = (byte) (curHandWasPlayed ? 1 : 0);
                        }
                        double playedHandFraction = 0;
                        // Summing all 50 slots is correct before the window fills, because unused
                        // slots are still zero; for example, 3 played of the first 10 hands gives
                        // 0.3.
                        for (int i = 0; i < trackerSize; i++) {
                            playedHandFraction += handTracker[i];
                        }
                        playedHandFraction /= handCount;
                        playedHandPercentSeries.addPoint(progress + 1, playedHandFraction);
                    }
                }
                playedHandPercentSeries.mapYRange(bankrollSeries, 0, 1);

                if (viewMode == SESSIONS_MODE) {
                    playedHandPercentSeries = scaleSeries(playedHandPercentSeries);
                    getGraphPanel().addSeries(playedHandPercentSeries);
                } else {
                    getGraphPanel().addSeries(playedHandPercentSeries);
                }
                getGraphPanel().updateBounds();
            }

            @Override
            public int getProgress() {
                return (int) ((double) (100 * progress) / (double) sessionList.size());
            }

            @Override
            public void cancel() {
                // not cancellable, see isCancellable()
            }

            @Override
            public boolean isCancellable() {
                return false;
            }

            @Override
            public String getTitle() {
                return Messages.get("Stats.BankrollGraph.RunningPlayedHandPercentageCalculation");
            }
        }
        PlayedHandPercentTask playedHandCalculation = new PlayedHandPercentTask();
        getProgressPanel().start(playedHandCalculation);
    }

    /**
     * With no hands or no player, the chart shows only an origin point and the no-selection title.
     * Otherwise the rebuilt list must hold at least the main and session series; if it does not, a
     * warning is logged and the chart keeps its old content.
     */
    private void updateGraph() {
        long startTime = System.currentTimeMillis();

        if (sessionList.size() == 0 || selectedPlayer == null) {
            getGraphPanel().clearSeries();
            bankrollSeries.clear();
            bankrollSeries.addPoint(0, 0);
            getGraphPanel().addSeries(bankrollSeries);
            getGraphPanel().setTitle(buildTitle());
            return;
        }

        ArrayList seriesList = buildSeriesList();
        if (seriesList.size() < 2) {
            Logger2.warn("updating graph failed, missing both data and session series");
            return;
        }

        bankrollSeries = (DataSeries) seriesList.get(0);

        // Session points are copied into the field before any rescaling, because scaleSeriesList
        // rewrites the list's own points in place but needs breakpoints still measured in hand
        // positions.
        sessionSeries.clear();
        for (int i = 0; i < ((DataSeries) seriesList.get(1)).getPointCount(); i++) {
            sessionSeries.addPoint(new DataPoint(((DataSeries) seriesList.get(1)).getPoint(i)));
        }

        if (viewMode == SESSIONS_MODE) {
            seriesList = scaleSeriesList(seriesList);
            // Two points on the main line, the origin plus one hand, select the singular label;
            // any other count uses the plural.
            graphPanel.setXLabel(((DataSeries) seriesList.get(0)).getPointCount() != 2 ?
                    Messages.get("Stats.BankrollGraph.SessionsPlayed") : Messages.get("Stats.BankrollGraph.SessionPlayed"));
        } else {
            graphPanel.setXLabel(((DataSeries) seriesList.get(0)).getPointCount() != 2 ?
                    Messages.get("Stats.BankrollGraph.HandsPlayed") : Messages.get("Stats.BankrollGraph.HandPlayed"));
        }

        getGraphPanel().clearSeries();
        for (int i = 0; i < seriesList.size(); i++) {
            DataSeries series = (DataSeries) seriesList.get(i);
            if (series != null && series.getPointCount() > 0) {
                getGraphPanel().addSeries(series);
            }
        }
        getGraphPanel().setTitle(buildTitle());
        getGraphPanel().setYLabel(StatsPrefsDialog.getTotalWonLabel(dataType));
    }

    /**
     * A single-session list takes the game's own title; otherwise ring and tournament counts are
     * joined with a comma. For example, 3 ring sessions and 1 tournament give the plural ring
     * pattern, ", " and the singular tournament pattern; zero of both gives an empty string.
     */
    private String buildTitle() {
        if (sessionList.size() == 0 || selectedPlayer == null) {
            return Messages.get("Stats.BankrollGraph.NoPlayerOrHandsSelected");
        }
        if (sessionList.isSingleSession()) {
            return sessionList.getHand(0).getGameInfo().getTitle();
        }
        int ringGames = sessionList.getRingCount();
        int tournamentGames = sessionList.getTournamentCount();
        String param = "";
        if (ringGames > 0) {
            Object[] o = {new Integer(ringGames)};
            param += ringGames > 1 ? Messages.format("Stats.BankrollGraph.RingSessionsPattern", o) :
                    Messages.format("Stats.BankrollGraph.RingSessionPattern", o);
            if (tournamentGames > 0) {
                param += ", ";
            }
        }
        if (tournamentGames > 0) {
            Object[] o = {new Integer(tournamentGames)};
            param += tournamentGames > 1 ? Messages.format("Stats.BankrollGraph.TournamentSessionsPattern", o) :
                    Messages.format("Stats.BankrollGraph.TournamentSessionPattern", o);
        }
        return param;
    }

    /**
     * Extends the current bankroll line by one step from its last point, scaled by the chip factor
     * when dataType is 2, and then rebuilds the whole graph from the list through refreshGraph.
     * Bounds are updated even when the player did not sit in the hand.
     */
    private void appendSession(Hand2 hand) {
        if (selectedPlayer == null)
            return;

        int seat = hand.getSeatIndex(selectedPlayer.getName());
        if (hand.hasPlayer(seat)) {
            double winnings = hand.getWinnings(seat);
            if (dataType == 2) {
                winnings *= hand.getChipFactor();
            }
            if (bankrollSeries != null && bankrollSeries.getPointCount() > 0) {
                double x = bankrollSeries.getPoint(bankrollSeries.getPointCount() - 1).x;
                double y = bankrollSeries.getPoint(bankrollSeries.getPointCount() - 1).y;
                bankrollSeries.addPoint(x + 1, y + winnings);
            }
            refreshGraph();
        }
        getGraphPanel().updateBounds();
    }

    /**
     * Exceptions during the rebuild are logged rather than thrown. Overlays were computed against
     * the old data, so they are removed and their toggles deselected afterwards.
     */
    private void refreshGraph() {
        getProgressPanel().reset();
        // The chart's monitor is held for the whole rebuild, so other code that locks the same
        // chart waits until it is done.
        synchronized (getGraphPanel()) {
            cachedSeries = null;
            try {
                updateGraph();
            } catch (Exception e) {
                Logger2.error("updating graph failed", e);
            }
        }
        getGraphPanel().removeSeries(luckometerSeries);
        getGraphPanel().removeSeries(preFlopLuckSeries);
        getGraphPanel().removeSeries(playedHandPercentSeries);
        getLuckometerButton().setSelected(false);
        getPreFlopLuckButton().setSelected(false);
        getPlayedHandsButton().setSelected(false);
        getGraphPanel().updateBounds();
    }

    public DataSeries getBankrollSeries() {
        return bankrollSeries;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // Nested or repeated events, such as deselections made by refreshGraph during display,
        // return here without starting or removing anything.
        if (updating) return;
        updating = true;

        if (event.getStateChange() == ItemEvent.SELECTED) {
            if (event.getSource() == getPreFlopLuckButton()) {
                startPreFlopLuckCalculation();
            } else if (event.getSource() == getLuckometerButton()) {
                startLuckometerCalculation();
            } else if (event.getSource() == getPlayedHandsButton()) {
                startPlayedHandPercentageCalculation();
            }
        } else {
            if (event.getSource() == getPreFlopLuckButton()) {
                getGraphPanel().removeSeries(preFlopLuckSeries);
            } else if (event.getSource() == getLuckometerButton()) {
                getGraphPanel().removeSeries(luckometerSeries);
            } else if (event.getSource() == getPlayedHandsButton()) {
                getGraphPanel().removeSeries(playedHandPercentSeries);
            }
        }
        updating = false;
    }

    /**
     * Both refresh and clear rebuild the whole graph from the current list.
     */
    @Override
    public void refresh() {
        refreshGraph();
    }

    @Override
    public void clear() {
        refresh();
    }

    /**
     * Defers the append to the Swing event thread. updating is held true meanwhile, so the toggle
     * deselections inside refreshGraph are ignored, and its previous value is restored afterwards.
     */
    @Override
    public void display(final Hand2 hand) {
        class SessionUpdateTask implements Runnable {
            @Override
            public void run() {
                boolean oldUpdating = updating;
                updating = true;
                appendSession(hand);
                updating = oldUpdating;
            }
        }
        SwingUtilities.invokeLater(new SessionUpdateTask());
    }

    public void setDataType(int type) {
        dataType = type;
        refreshGraph();
    }

    /**
     * Rebuilds without touching the radio buttons; changeViewMode also keeps the buttons in step
     * and ignores an unchanged mode.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
        refreshGraph();
    }

    /**
     * Only stores the player; a null or equal player is ignored, and the chart is not redrawn
     * until a later refresh.
     */
    public void setPlayer(Player2 player) {
        if (player != null && !player.equals(selectedPlayer)) {
            selectedPlayer = player;
        }
    }

    /**
     * viewMode is set before selectViewModeButton so the matching radio gets selected. setSelected
     * fires no action event, so there is no loop back here, and setViewMode then rebuilds the
     * graph.
     */
    public void changeViewMode(int mode) {
        if (viewMode != mode) {
            viewMode = mode;
            selectViewModeButton();
            setViewMode(mode);
        }
    }

    /**
     * Needs the radio buttons from createViewModePanel, which runs only when the controls are
     * shown; any mode value other than the two constants leaves them unchanged.
     */
    public void selectViewModeButton() {
        switch (viewMode) {
            case HANDS_MODE:
                handsButton.setSelected(true);
                break;
            case SESSIONS_MODE:
                sessionsButton.setSelected(true);
                break;
        }
    }

    /**
     * The ButtonGroup keeps the two radios exclusive, and the current viewMode is shown as
     * selected from the start.
     */
    private JPanel createViewModePanel() {

        handsButton = new JRadioButton(Messages.get("Stats.BankrollGraph.Hands"));
        class HandsButtonListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                changeViewMode(HANDS_MODE);
            }
        }
        handsButton.addActionListener(new HandsButtonListener());

        sessionsButton = new JRadioButton(Messages.get("Stats.BankrollGraph.Sessions"));
        class SessionsButtonListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                changeViewMode(SESSIONS_MODE);
            }
        }
        sessionsButton.addActionListener(new SessionsButtonListener());

        // group the radio buttons
        ButtonGroup group = new ButtonGroup();
        group.add(handsButton);
        group.add(sessionsButton);

        selectViewModeButton();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalStrut(6));
        panel.add(handsButton);
        panel.add(Box.createHorizontalStrut(6));
        panel.add(Box.createHorizontalGlue());
        panel.add(sessionsButton);
        panel.add(Box.createHorizontalStrut(6));
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Unregisters the panel from the hand list and empties the chart.
     */
    protected void registerListener() {
        sessionList.removeListener(this);
        getGraphPanel().clearSeries();
    }

    /**
     * The toggles stay disabled until the task finishes or is cancelled; the progress card
     * replaces them only for lists longer than 100 hands, so short runs just grey them out.
     */
    @Override
    public void onTaskStarted(BackgroundTask task) {
        luckometerButton.setEnabled(false);
        preFlopLuckButton.setEnabled(false);
        playedHandsButton.setEnabled(false);
        if (sessionList.size() > 100) {
            java.awt.CardLayout l = (java.awt.CardLayout) getCardPanel().getLayout();
            l.show(getCardPanel(), "PROGRESS");
        }
    }

    /**
     * Re-enables the toggles and brings back the button card, whichever card was showing.
     */
    @Override
    public void onTaskFinished(BackgroundTask task) {
        luckometerButton.setEnabled(true);
        preFlopLuckButton.setEnabled(true);
        playedHandsButton.setEnabled(true);
        java.awt.CardLayout l = (java.awt.CardLayout) getCardPanel().getLayout();
        l.show(getCardPanel(), "BUTTONS");
    }

    /**
     * Does the same restore as a finished task, so the controls recover after a cancelled
     * luckometer run.
     */
    @Override
    public void onTaskCancelled(BackgroundTask task) {
        luckometerButton.setEnabled(true);
        preFlopLuckButton.setEnabled(true);
        playedHandsButton.setEnabled(true);
        java.awt.CardLayout l = (java.awt.CardLayout) getCardPanel().getLayout();
        l.show(getCardPanel(), "BUTTONS");
    }
}
