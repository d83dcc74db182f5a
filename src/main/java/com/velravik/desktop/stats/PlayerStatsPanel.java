/*
 * Shows one player's statistics for a list of hands: a filter column on the left, a totals label,
 * and tabs for bankroll, action, frequency, pre-flop and sharks views. All these views share one
 * HandList model built in the constructor. Filter controls write their settings into that model
 * and call update(). The model reaches this panel back through the HandHistoryListener callbacks
 * refresh, display and clear, which recompute the totals and resync the slider. The shared
 * statType code (0 total, 2 average, 3 net) is pushed to every view through setStatType, and two
 * boolean flags stop listeners from reacting to changes the code makes itself.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.HelpDisplay;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PlayerStatsPanel extends JPanel implements HandHistoryListener
{
    /**
     * Counts live panels for debug output only; the constructor increments it and finalize
     * decrements it.
     */
    private static int instanceCount = 0;

    private HandList statsModel;
    private JLabel totalsLabel = new JLabel();
    /**
     * While true, HandsSliderListener returns at once, so slider moves that happen while a filter
     * change updates the model do not overwrite the hand limit.
     */
    private boolean updatingFromCode = false;
    private Player2 player;
    private JFrame frame;
    /**
     * Starts from the saved units preference; only 0, 2 and 3 are handled by syncStatRadios and
     * refreshStats, and any other value selects no radio and shows a total of 0.
     */
    private int statType = StatsPrefsDialog.getUnitsMode();
    private ActionFrequencyPanel frequencyPanel;
    private BankrollGraphPanel bankrollPanel;
    private ActionFreqPanel actionsPanel;
    private PreflopStatsTable preFlopPanel;
    private SharksList sharksPanel;
    private JSlider handsSlider;
    private JLabel handsLabel;
    private JComboBox minPlayersBox, maxPlayersBox, positionBox, cardsBox;
    private JCheckBox playedOnlyBox;
    private JRadioButton totalRadio, netRadio, averageRadio;
    /**
     * Set around each programmatic setSelectedIndex on the min and max boxes, so the other box's
     * listener returns early instead of running its own clamp and a second model update.
     */
    private boolean updatingFilters = false;



    /**
     * Order matters here: initHandsSlider must run before createFilterPanel, which places
     * handsLabel and handsSlider, and the listener is registered last so no callback reaches
     * half-built subpanels.
     */
    public PlayerStatsPanel(HandList hands, Player2 p, JFrame frame) {
        super();
        this.frame = frame;
        PlayerStatsPanel.instanceCount++;
        this.player = p;
        // The panel keeps its own HandList instance built from the given hands, so the filters and
        // hand limit set below go to that instance and not to the passed-in one.
        statsModel = new HandList(hands);
        this.statsModel.setPlayer(p);

        initHandsSlider();

        totalsLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Messages.getString("Stats.HandStats.TotalsTitle")),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        totalsLabel.setFont(totalsLabel.getFont().deriveFont(11F));
        JPanel hhPanel = new JPanel(new BorderLayout());
        hhPanel.add(totalsLabel, BorderLayout.CENTER);

        JPanel filterPanel = new JPanel(new BorderLayout(3, 3));
        // Replacing the BorderLayout with a vertical BoxLayout means the NORTH and CENTER
        // constraints below are ignored and the two children stack in the order they are added.
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));
        filterPanel.add(createFilterPanel(), BorderLayout.NORTH);
        filterPanel.add(hhPanel, BorderLayout.CENTER);

        JTabbedPane tabbedPanel = new JTabbedPane();
        tabbedPanel.add(getBankrollPanel(), Messages.getString("Stats.HandStats.BankrollGraph"));
        tabbedPanel.add(getActionsPanel(), Messages.getString("Stats.HandStats.Actions"));
        tabbedPanel.add(getFrequencyPanel(), Messages.getString("Stats.HandStats.Frequencies"));
        preFlopPanel = new PreflopStatsTable(statsModel);
        sharksPanel = new SharksList(statsModel);
        tabbedPanel.add(preFlopPanel, Messages.getString("Stats.HandStats.PreFlopStats"));
        tabbedPanel.add(sharksPanel, Messages.getString("Stats.HandStats.SharksAndFish"));

        this.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.setLayout(new BorderLayout(3, 3));
        this.add(filterPanel, BorderLayout.WEST);
        this.add(tabbedPanel, BorderLayout.CENTER);

        getModel().addListener(this);
    }

    /**
     * Swaps in a new list and recomputes; the panel itself is refreshed only through the listener
     * callbacks the model sends.
     */
    public void setHandList(List handsList)
    {
        getModel().setHands(handsList);
        getModel().update();
    }

    public HandList getModel() {
        return statsModel;
    }

    /**
     * Lazy getters; the constructor's tab setup creates all three panels, so later calls from
     * setStatType and dispose reuse the same instances.
     */
    private BankrollGraphPanel getBankrollPanel() {
        if (bankrollPanel == null) {
            bankrollPanel = new BankrollGraphPanel(statsModel, player);
        }
        return bankrollPanel;
    }

    private ActionFrequencyPanel getFrequencyPanel() {
        if (frequencyPanel == null) {
            frequencyPanel = new ActionFrequencyPanel(statsModel, player);
        }
        return frequencyPanel;
    }
    
    private ActionFreqPanel getActionsPanel() {
        if (actionsPanel == null) {
            actionsPanel = new ActionFreqPanel(statsModel, player);
        }
        return actionsPanel;
    }

    /**
     * The slider minimum is 10 and updateHandsSlider sets the maximum to the hand count once there
     * are at least 10 hands. Because the listener is attached before setValue(count), that call,
     * when it changes the value, runs the listener, which sees val equal to count, clears the hand
     * limit and updates the model.
     */
    private void initHandsSlider() {
        Object[] params = new Object[] { new Integer(statsModel.getHandCount()) };
        handsLabel = new JLabel(Messages.format("Stats.HandStats.ShowLastHandsPattern", params), JLabel.CENTER);
        handsLabel.setFont(handsLabel.getFont().deriveFont(11F));
        handsSlider = new JSlider();
        handsSlider.setMinimum(10);
        updateHandsSlider();
        handsSlider.addChangeListener(new HandsSliderListener() );
        handsSlider.setValue(statsModel.getHandCount());
    }
    
    /**
     * Turns the slider into a hand limit on the model; the value equal to the full count is sent
     * as -1 instead of the number, so the top position always means every hand.
     */
    class HandsSliderListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e) {
            if (PlayerStatsPanel.this.updatingFromCode) {
                return;
            }
            int val = PlayerStatsPanel.this.handsSlider.getValue();
            int count = PlayerStatsPanel.this.statsModel.getHandCount();
            // With 800 hands and the slider at 800, setHandLimit(-1) is used; dragged to 300, the
            // limit becomes 300.
            if (val == count) {
                PlayerStatsPanel.this.statsModel.setHandLimit(-1);
            } else {
                PlayerStatsPanel.this.statsModel.setHandLimit(val);
            }
            Object[] fs = new Object[] { new Integer(val) };
            PlayerStatsPanel.this.handsLabel.setText(Messages.format("Stats.HandStats.ShowLastHandsPattern", fs));
            // large hand lists are only recomputed once the slider is released
            if (count > 500) {
                if (!PlayerStatsPanel.this.handsSlider.getValueIsAdjusting()) {
                    PlayerStatsPanel.this.statsModel.update();
                }
            } else {
                PlayerStatsPanel.this.statsModel.update();
            }
        }
    }
    
    /**
     * Keeps the slider range in step with the model's hand count; it is called after every refresh
     * and display, so hand counts that grow or shrink are picked up.
     */
    private void updateHandsSlider() {
        if (handsSlider == null) {
            return;
        }
        int count = statsModel.getHandCount();
        // Below 10 hands the slider cannot cover its range starting at 10, so it is disabled and
        // the label shows the whole count.
        if (count < 10) {
            handsSlider.setEnabled(false);
            Object[] params = new Object[] { new Integer(count) };
            handsLabel.setText(Messages.format("Stats.HandStats.ShowLastHandsPattern", params));
        } else {
            handsSlider.setEnabled(true);
            // A slider resting at its top stays at the top when the count changes: with max 100
            // and value 100, a new count of 120 moves both to 120; with value 40 it stays at 40.
            // These setter calls can fire HandsSliderListener unless updatingFromCode is set.
            boolean maxed = (handsSlider.getValue() == handsSlider
                    .getMaximum());
            if (handsSlider.getMaximum() != count) {
                handsSlider.setMaximum(count);
                if (maxed) {
                    handsSlider.setValue(count);
                }
            }
            Object[] fs = new Object[] { new Integer(handsSlider.getValue()) };
            handsLabel.setText(Messages.format("Stats.HandStats.ShowLastHandsPattern", fs));
        }
    }

    private JPanel createFilterPanel() {
        final String[] strs = new String[] {
                Messages.getString("Stats.HandStats.2Players"),
                Messages.getString("Stats.HandStats.3Players"),
                Messages.getString("Stats.HandStats.4Players"),
                Messages.getString("Stats.HandStats.5Players"),
                Messages.getString("Stats.HandStats.6Players"),
                Messages.getString("Stats.HandStats.7Players"),
                Messages.getString("Stats.HandStats.8Players"),
                Messages.getString("Stats.HandStats.9Players"),
                Messages.getString("Stats.HandStats.10Players") };

        // Entry index plus 2 gives the player count, so index 0 means 2 players and index 8 means
        // 10 players.
        minPlayersBox = new JComboBox<String>(strs);
        class MinPlayersListener implements ItemListener
        {
            public void itemStateChanged(ItemEvent e) {
                if (PlayerStatsPanel.this.updatingFilters) {
                    return;
                }
                // Selection changes fire a DESELECTED and a SELECTED event; only SELECTED is acted
                // on, so each change updates the model once.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                int minPlayers = PlayerStatsPanel.this.minPlayersBox
                .getSelectedIndex() + 2;
                int maxPlayers = PlayerStatsPanel.this.maxPlayersBox
                .getSelectedIndex() + 2;
                // Raises the maximum if the new minimum passes it: choosing a minimum of 7 while
                // the maximum is 5 moves the maximum to 7 and sends the range 7 to 7.
                maxPlayers = Math.max(minPlayers, maxPlayers);
                PlayerStatsPanel.this.updatingFilters = true;
                PlayerStatsPanel.this.maxPlayersBox
                .setSelectedIndex(maxPlayers - 2);
                PlayerStatsPanel.this.updatingFilters = false;
                PlayerStatsPanel.this.statsModel
                .setPlayerCountRange(minPlayers, maxPlayers);
                // The flag keeps slider adjustments made while the model updates from being taken
                // as a user choice of hand limit.
                PlayerStatsPanel.this.updatingFromCode = true;
                PlayerStatsPanel.this.statsModel.update();
                PlayerStatsPanel.this.updatingFromCode = false;
            }
        }
        minPlayersBox.addItemListener(new MinPlayersListener());

        maxPlayersBox = new JComboBox<String>(strs);
        // The maximum starts at the last entry, 10 players, so the first range is 2 to 10. This is
        // set before its listener is attached, so it causes no model update.
        maxPlayersBox.setSelectedIndex(maxPlayersBox.getItemCount() - 1);
        class MaxPlayersListener implements ItemListener
        {
            public void itemStateChanged(ItemEvent e) {
                if (PlayerStatsPanel.this.updatingFilters) {
                    return;
                }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                int minPlayers = PlayerStatsPanel.this.minPlayersBox
                .getSelectedIndex() + 2;
                int maxPlayers = PlayerStatsPanel.this.maxPlayersBox
                .getSelectedIndex() + 2;
                // Mirrors the min listener: choosing a maximum of 4 while the minimum is 6 lowers
                // the minimum to 4 and sends 4 to 4.
                minPlayers = Math.min(minPlayers, maxPlayers);
                PlayerStatsPanel.this.updatingFilters = true;
                PlayerStatsPanel.this.minPlayersBox
                .setSelectedIndex(minPlayers - 2);
                PlayerStatsPanel.this.updatingFilters = false;
                PlayerStatsPanel.this.statsModel
                .setPlayerCountRange(minPlayers, maxPlayers);
                PlayerStatsPanel.this.updatingFromCode = true;
                PlayerStatsPanel.this.statsModel.update();
                PlayerStatsPanel.this.updatingFromCode = false;
            }
        }
        maxPlayersBox.addItemListener(new MaxPlayersListener() );

        String[] names = new String[] {
                Messages.getString("Stats.HandStats.All"),
                Messages.getString("Stats.HandStats.Button"),
                Messages.getString("Stats.HandStats.SmallBlind"),
                Messages.getString("Stats.HandStats.BigBlind"),
                Messages.getString("Stats.HandStats.Fourth"),
                Messages.getString("Stats.HandStats.Fifth"),
                Messages.getString("Stats.HandStats.Sixth"),
                Messages.getString("Stats.HandStats.Seventh"),
                Messages.getString("Stats.HandStats.Eighth"),
                Messages.getString("Stats.HandStats.Ninth"),
                Messages.getString("Stats.HandStats.Tenth") };
        positionBox = new JComboBox<String>(names);
        class PositionListener implements ItemListener
        {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                // The selected index goes to the model unchanged, with 0 for the first entry, All,
                // followed by the seat names in list order.
                PlayerStatsPanel.this.statsModel
                .setPosition(PlayerStatsPanel.this.positionBox
                        .getSelectedIndex());
                PlayerStatsPanel.this.updatingFromCode = true;
                PlayerStatsPanel.this.statsModel.update();
                PlayerStatsPanel.this.updatingFromCode = false;
            }
        }
        positionBox.addItemListener(new PositionListener() );

        names = new String[] {
                Messages.getString("Stats.HandStats.All"),
                Messages.getString("Stats.HandStats.Pairs"),
                Messages.getString("Stats.HandStats.SuitedConnectors"),
                Messages.getString("Stats.HandStats.OffsuitConnectors"),
                Messages.getString("Stats.HandStats.AnyAce"),
                Messages.getString("Stats.HandStats.Group1"),
                Messages.getString("Stats.HandStats.Group2"),
                Messages.getString("Stats.HandStats.Group3"),
                Messages.getString("Stats.HandStats.Group4"),
                Messages.getString("Stats.HandStats.Group5"),
                Messages.getString("Stats.HandStats.Group6"),
                Messages.getString("Stats.HandStats.Group7"),
                Messages.getString("Stats.HandStats.Group8"),
                Messages.getString("Stats.HandStats.NoGroup") };
        cardsBox = new JComboBox<String>(names);
        class CardsListener implements ItemListener
        {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                // The card filter is looked up from the displayed, localized entry text, so the
                // names in this list and HoleCardFilter.find must agree.
                String item = (String) PlayerStatsPanel.this.cardsBox
                .getSelectedItem();
                PlayerStatsPanel.this.statsModel
                .setCardFilter(HoleCardFilter.find(item));
                PlayerStatsPanel.this.updatingFromCode = true;
                PlayerStatsPanel.this.statsModel.update();
                PlayerStatsPanel.this.updatingFromCode = false;
            }
        }
        cardsBox.addItemListener(new CardsListener());
        
        playedOnlyBox = new JCheckBox(Messages.getString("Stats.HandStats.PlayedHandsOnly"));
        class PlayedOnlyListener implements ItemListener
        {
            /**
             * There is no DESELECTED check because both checkbox states are real settings; each
             * toggle fires one item event and updates the model once.
             */
            public void itemStateChanged(ItemEvent e) {
                PlayerStatsPanel.this.statsModel.setPlayedHandsOnly(PlayerStatsPanel.this.playedOnlyBox.isSelected());
                PlayerStatsPanel.this.updatingFromCode = true;
                PlayerStatsPanel.this.statsModel.update();
                PlayerStatsPanel.this.updatingFromCode = false;
            }
        }
        playedOnlyBox.addItemListener(new PlayedOnlyListener());


        // The numbers passed to getPerHourLabel and setStatType are the same stat codes: 0 total,
        // 3 net, 2 average.
        totalRadio = new JRadioButton(StatsPrefsDialog.getPerHourLabel(0));
        class AllHandsRadioListener implements ActionListener
        {
            public void actionPerformed(ActionEvent e) {
                PlayerStatsPanel.this.setStatType(0);
            }
        }
        totalRadio.addActionListener(new AllHandsRadioListener() );
        
        netRadio = new JRadioButton(StatsPrefsDialog.getPerHourLabel(3));
        class NetRadioListener implements ActionListener
        {
            public void actionPerformed(ActionEvent e) {
                PlayerStatsPanel.this.setStatType(3);
            }
        }
        netRadio.addActionListener(new NetRadioListener());
        
        averageRadio = new JRadioButton(StatsPrefsDialog.getPerHourLabel(2));
        class AverageRadioListener implements ActionListener
        {
            public void actionPerformed(ActionEvent e) {
                PlayerStatsPanel.this.setStatType(2);
            }
        }
        averageRadio.addActionListener(new AverageRadioListener());

        // The group makes the three radios exclusive; syncStatRadios then selects the one for the
        // current statType. setSelected fires no ActionEvent, so this does not call setStatType
        // again.
        ButtonGroup group = new ButtonGroup();
        group.add(averageRadio);
        group.add(totalRadio);
        group.add(netRadio);
        syncStatRadios();

        JPanel radioPanel = new JPanel(new GridLayout(1, 3));
        radioPanel.add(averageRadio);
        radioPanel.add(totalRadio);
        radioPanel.add(netRadio);

        // filter
        
        JPanel handsPanel = new JPanel(new BorderLayout());
        handsPanel.add(handsLabel, BorderLayout.NORTH);
        handsPanel.add(handsSlider, BorderLayout.SOUTH);

        // Both grids have six rows so every label sits beside its control; the blank label pairs
        // with the played-hands checkbox and the units label with the radio row.
        JPanel labelsPanel = new JPanel(new GridLayout(6, 1, 2, 2));
        labelsPanel.add(new JLabel(Messages.getString("Stats.HandStats.MinTitle"), JLabel.RIGHT));
        labelsPanel.add(new JLabel(Messages.getString("Stats.HandStats.MaxTitle"), JLabel.RIGHT));
        labelsPanel.add(new JLabel(Messages.getString("Stats.HandStats.PositionTitle"), JLabel.RIGHT));
        labelsPanel.add(new JLabel(Messages.getString("Stats.HandStats.CardsTitle"), JLabel.RIGHT));
        labelsPanel.add(new JLabel(" ", JLabel.RIGHT));
        labelsPanel.add(new JLabel(Messages.getString("Stats.HandStats.UnitsTitle"), JLabel.RIGHT));
        
        JPanel comboPanel = new JPanel(new GridLayout(6, 1, 2, 2));
        comboPanel.add(minPlayersBox);
        comboPanel.add(maxPlayersBox);
        comboPanel.add(positionBox);
        comboPanel.add(cardsBox);
        comboPanel.add(playedOnlyBox);
        comboPanel.add(radioPanel);

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.add(labelsPanel, BorderLayout.WEST);
        mainPanel.add(comboPanel, BorderLayout.CENTER);

        JPanel p = new JPanel(new BorderLayout(2, 2));
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Messages.getString("Stats.HandStats.FiltersTitle")),
                BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        p.add(handsPanel, BorderLayout.SOUTH);
        p.add(mainPanel, BorderLayout.NORTH);
        return p;
    }

    /**
     * Only selects the radio; it does not change statType or notify the views.
     */
    public void syncStatRadios() {
        switch (statType) {
        case 0:
            totalRadio.setSelected(true); break;
        case 2:
            averageRadio.setSelected(true);
            break;
        case 3:
            netRadio.setSelected(true); break;
        }
    }

    /**
     * Scans the model's game records: any money game disables the net radio and moves a net
     * display to average; records that are all tournaments enable it. With a null list it returns
     * early, and with an empty list nothing changes.
     */
    public void updateRadioAvailability() {
        boolean hasMoneyGames = false;
        boolean hasTourneys = false;
        ArrayList selGRs = (ArrayList) statsModel.getGameRecords();
        if (selGRs == null) {
            return;
        }

        for (int i = 0; i < selGRs.size(); i++) {
            if (((GameInfo2) selGRs.get(i)).isMoneyGame()) {
                hasMoneyGames = true;
            } else {
                hasTourneys = true;
            }
        }
        if (hasMoneyGames) {
            netRadio.setEnabled(false);
            if (statType == 3) {
                setStatType(2);
            }
        } else if (hasTourneys) {
            netRadio.setEnabled(true);
        }
    }

    /**
     * Does nothing when the type is unchanged. statType is assigned before refreshStats because
     * the totals loop reads it. Predefined cursor 3 is Cursor.WAIT_CURSOR, shown while every view
     * recomputes, and the old cursor is restored at the end.
     */
    public void setStatType(int type) {
        if (statType != type) {
            Cursor oldCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(3));
            statType = type;
            syncStatRadios();
            preFlopPanel.setDisplayMode(type);
            sharksPanel.setMode(type);
            refreshStats();
            getBankrollPanel().setDataType(type);
            getFrequencyPanel().setUnit(type);
            setCursor(oldCursor);
        }
    }

    /**
     * Builds a HandHistory from the filtered model and the player, and prepare must run before
     * export.
     */
    private void exportStats() {
        HandHistory hh = new HandHistory(statsModel, player);
        hh.prepare();
        hh.export();
    }

    /**
     * Recomputes the totals label from the filtered hands in the current statType; the pre-flop
     * and sharks views are reloaded first unless Messages.isLiteVersion() returns true.
     */
    public void refreshStats() {
        if (player == null) {
            totalsLabel.setText(Messages.getString("Stats.HandStats.SelectPlayer"));
            return;
        }

        if (!Messages.isLiteVersion()) {
            preFlopPanel.load(statsModel, player);
            sharksPanel.refresh(statsModel, player);
        }

        double amountWon = 0;
        int total = 0;
        double totalWonPerHand = 0;
        int id = 0;
        double rake = 0;
        Hand2 info = null;
        double fee;
        HashSet tourneyIds = new HashSet();

        for (int i = 0; i < statsModel.size(); i++) {
            info = statsModel.getHand(i);
            // Hands in which hasSeat rejects the seat found for the player's name are skipped and
            // not counted in total.
            id = info.getSeat(player.getName());
            if (info.hasSeat(id)) {
                // Despite its name, fee holds the player's net won amount for this hand.
                fee = info.getNetWon(id);
                total++;
                if (info.getGameRecord().isTournament()) {
                    // each tournament's fee is counted once
                    if (!tourneyIds.contains(info.getGameRecord())) {
                        tourneyIds.add(info.getGameRecord());
                        rake += ((TournamentSession) info.getGameRecord()).getTournament().getStructure().getFee();
                        if (((TournamentSession) info.getGameRecord()).getPlaceFor(player.getName()) != -1 &&
                                statType == 2) {
                            totalWonPerHand += ((TournamentSession) info.getGameRecord())
                            .getPrizeFor(player.getName());
                        }
                    }
                    // For tournament hands, total mode adds the raw net won and net mode adds it
                    // scaled by the hand's unit factor; average mode adds nothing per hand beyond
                    // the prize above.
                    if (statType == 0) {
                        amountWon += fee;
                    } else if (statType ==
                        3) {
                        totalWonPerHand += fee * info.getUnitFactor();
                    }
                } else {
                    // Cash-game hands add their own rake and feed both sums, so switching modes
                    // only changes which sum is shown.
                    rake += info.getRake(id);
                    amountWon += fee;
                    totalWonPerHand += fee * info.getUnitFactor();
                }
            }
        }

        double val = 0;
        switch (statType) {
        case 0:
            val = amountWon;
            break;
        case 2:
            val = totalWonPerHand;
            break;
        case 3:
            val = totalWonPerHand;
        }

        // A zero hand count divides by 1 so the result is 0, not NaN: 40 hands with val 120 gives
        // 3.0 per hand.
        double perHandWon = val / (total != 0 ? total : 1);
        StringBuffer buf = new StringBuffer();
        buf.append("<html>");
        buf.append("<table align=\"center\" border=0 cellpadding=1 cellspacing=1>");
        buf.append("<tr>");
        buf.append("<td align=\"right\" width=\"50\"><b>" +
                Messages.getString("Stats.HandStats.HandsTitle") + "</b></td>");
        buf.append("<td width=\"35\">" + total + "</td>");
        buf.append("<td>&nbsp;</td>");
        buf.append("<td align=\"right\" width=\"30\"><b>" + StatsPrefsDialog.getWonLabel(statType) + ":</b></td>");
        buf.append("<td width=\"50\">" + StatsFormats.NUMBER_FORMAT.format(val) +
        "</td>");
        buf.append("</tr>");
        buf.append("<tr>");
        buf.append("<td align=\"right\"><b>" +
                Messages.getString("Stats.HandStats.RakedTitle") + "</b></td>");
        buf.append("<td>" + Action.formatCash(rake) + "</td>");
        buf.append("<td>&nbsp;</td>");
        buf.append("<td align=\"right\"><b>" + StatsPrefsDialog.getPerHandLabel(statType) + ":</b></td>");
        buf.append("<td>" + StatsFormats.NUMBER_FORMAT.format(perHandWon) + "</td>");
        buf.append("</tr>");
        buf.append("</table>");
        buf.append("</html>");
        // The finished HTML is final so the local Runnable can capture it, and the label is set
        // later on the Swing event thread through invokeLater.
        final String text = buf.toString();
        class StatsTextUpdater implements Runnable
        {
            public void run() {
                PlayerStatsPanel.this.totalsLabel.setText(text);
            }
        }
        SwingUtilities.invokeLater(new StatsTextUpdater());
    }

    public void showHelp() {
        HelpDisplay.forTitle(Messages.getString("Stats.HandStats.Help"))
                .showPage("statistics.html");
    }

    /**
     * Model callback after the hand list changes: recomputes the totals, re-checks which radios
     * apply, logs the elapsed time in seconds, then resizes the slider, with a wait cursor shown
     * throughout.
     */
    @Override
    public void refresh() {
        Messages.debug("HandStats.gameRecordListChanged()");
        Cursor c = getCursor();
        setCursor(Cursor.getPredefinedCursor(3));
        long time = System.currentTimeMillis();
        refreshStats();
        updateRadioAvailability();
        Messages.debug("HandStats.upStats() " + (System.currentTimeMillis() - time) / 1000.0D + "s");
        updateHandsSlider();
        setCursor(c);
    }

    /**
     * A cleared list is handled like any other change, by a full refresh.
     */
    @Override
    public void clear() {
        refresh();
    }

    /**
     * The passed hand is not used; the work is queued on the event thread. Stats are recomputed
     * only while the panel is on screen, but the slider is always resynced so a hidden panel still
     * tracks the hand count.
     */
    @Override
    public void display(Hand2 info) {
        class StatsRefresher implements Runnable
        {
            public void run() {
                if (PlayerStatsPanel.this.isShowing()) {
                    PlayerStatsPanel.this.refreshStats();
                }
                PlayerStatsPanel.this.updateHandsSlider();
            }
        }
        SwingUtilities.invokeLater(new StatsRefresher());
    }

    /**
     * Removes this panel from the model's listeners so later model updates no longer call back
     * here, then disposes the pre-flop and sharks views.
     */
    protected void dispose() {
        Messages.debug("DISPOSE PLAYER STATS");
        statsModel.removeListener(this);
        preFlopPanel.dispose();
        sharksPanel.dispose();
        getBankrollPanel().registerListener();
    }

    private JFrame getFrame() {
        return frame;
    }

    /**
     * Only logs the panel count after decrementing it; no resources are freed here.
     */
    @Override
    public void finalize() {
        Messages.debug("PlayerStats.finalize() | " + --PlayerStatsPanel.instanceCount);
    }
}
