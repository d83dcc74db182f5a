/*
 * Edits a tournament's re-buy and add-on rules in a Swing form whose spinners share the number
 * models held in fields. loadTournament copies the tournament's levels into those models with the
 * updating flag set, so the change events it triggers are not counted as user edits. It shows the
 * span from the first to the last re-buy level, and the first add-on level, and flags terms that
 * one set cannot show. After loading, each user edit marks its family as edited, refreshes the
 * summary label and the enabled spinners, and runs the optional change listener. saveTournament
 * then rewrites every level, but only for the families that were edited.
 */
package com.velravik.desktop.ui.help;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.TournamentLevel;
import com.velravik.desktop.tournament.TournamentStructure;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Tournament re-buy / add-on rules.
 * <p>
 * This panel edits:
 * <ul>
 *   <li>a per-player re-buy limit ("0" means no re-buys),</li>
 *   <li><b>one re-buy window</b>, applied to one contiguous run of levels with one chip limit,
 *       ceiling, chip amount and cost,</li>
 *   <li><b>one add-on</b> on a single level, with its chips and cost.</li>
 * </ul>
 * Saving writes the edited rules straight into the tournament's levels.
 */
public class TournamentRebuysPanel extends JPanel {

    /**
     * Per-player limit, kept in 0..999; a value above 0 enables the re-buy spinners and the re-buy
     * summary.
     */
    private final SpinnerNumberModel rebuysPerPlayer = new SpinnerNumberModel(0, 0, 999, 1);
    /**
     * The level bounds are 1-based and start with a maximum of 1; loading raises the maximum to
     * the tournament's level count.
     */
    private final SpinnerNumberModel fromLevel = new SpinnerNumberModel(1, 1, 1, 1);
    private final SpinnerNumberModel toLevel = new SpinnerNumberModel(1, 1, 1, 1);
    /**
     * Stack limit for a re-buy; its value plus one becomes the minimum of upToChips.
     */
    private final SpinnerNumberModel whenAtMostChips = new SpinnerNumberModel(0, 0, 10000000, 100);
    private final SpinnerNumberModel upToChips = new SpinnerNumberModel(1000, 1, 10000000, 100);
    private final SpinnerNumberModel rebuyChips = new SpinnerNumberModel(1000, 1, 10000000, 100);
    /**
     * Both cost models hold Double values, so costs are read back with doubleValue().
     */
    private final SpinnerNumberModel rebuyCost = createCostModel();
    /** "0" means no add-on; otherwise the 1-based level that carries the add-on. */
    private final SpinnerNumberModel addOnAfterLevel = new SpinnerNumberModel(0, 0, 1, 1);
    private final SpinnerNumberModel addOnChips = new SpinnerNumberModel(1000, 1, 10000000, 100);
    private final SpinnerNumberModel addOnCost = createCostModel();

    /**
     * Spinners grouped so updateSummary can enable or disable a whole family; the per-player and
     * add-on-level spinners are left out, so they stay enabled and the user can always turn a
     * family on again.
     */
    private final JSpinner[] rebuySpinners;
    private final JSpinner[] addOnSpinners;
    private final JLabel summaryLabel = new JLabel();

    /** True while values are written from the tournament — suppresses change tracking. */
    private boolean updating;
    /** Set by any user edit of an editor; only edited families are written back on save. */
    private boolean rebuysEdited;
    private boolean addOnEdited;
    /** The tournament holds rules that the editor cannot show as one plain set. */
    private boolean mixedRebuyLevels;
    private boolean mixedAddOnLevels;

    /**
     * Optional; fireChange skips it while it is null.
     */
    private Runnable changeListener;

    public TournamentRebuysPanel() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        JSpinner perPlayerEditor = new JSpinner(rebuysPerPlayer);
        JSpinner fromEditor = new JSpinner(fromLevel);
        JSpinner toEditor = new JSpinner(toLevel);
        JSpinner whenAtMostEditor = new JSpinner(whenAtMostChips);
        JSpinner upToEditor = new JSpinner(upToChips);
        JSpinner rebuyChipsEditor = new JSpinner(rebuyChips);
        JSpinner rebuyCostEditor = createCostSpinner(rebuyCost);
        JSpinner addOnAfterEditor = new JSpinner(addOnAfterLevel);
        JSpinner addOnChipsEditor = new JSpinner(addOnChips);
        JSpinner addOnCostEditor = createCostSpinner(addOnCost);

        // The arrays must be filled before updateSummary runs at the end of the constructor,
        // because it loops over them.
        rebuySpinners = new JSpinner[] {
                fromEditor, toEditor, whenAtMostEditor, upToEditor, rebuyChipsEditor, rebuyCostEditor };
        addOnSpinners = new JSpinner[] { addOnChipsEditor, addOnCostEditor };

        addRow(0, "TournamentRebuysPanel.PerPlayer", perPlayerEditor);
        addRow(1, "TournamentRebuysPanel.Levels", createPairPanel(fromEditor,
                "TournamentRebuysPanel.To", toEditor));
        addRow(2, "TournamentRebuysPanel.WhenAtMost", whenAtMostEditor);
        addRow(3, "TournamentRebuysPanel.UpTo", upToEditor);
        addRow(4, "TournamentRebuysPanel.EachRebuy", createPairPanel(rebuyChipsEditor,
                "TournamentRebuysPanel.ChipsFor", rebuyCostEditor));
        addRow(5, "TournamentRebuysPanel.AddOnAfterLevel", addOnAfterEditor);
        addRow(6, "TournamentRebuysPanel.EachAddOn", createPairPanel(addOnChipsEditor,
                "TournamentRebuysPanel.ChipsFor", addOnCostEditor));

        // The summary spans both columns, takes all spare height and is anchored top-left, so the
        // rows above stay packed at the top.
        GridBagConstraints labelConstraints = createConstraints(0, 7, 1.0d);
        labelConstraints.gridwidth = 2;
        labelConstraints.weighty = 1.0d;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.insets = new Insets(6, 2, 2, 2);
        add(summaryLabel, labelConstraints);

        rebuysPerPlayer.addChangeListener(event -> onRebuysChanged());
        // Setting toLevel here fires its own listener, but by then from is not above to, so the
        // two listeners do not loop.
        fromLevel.addChangeListener(event -> {
            // Keep the range valid while the user sweeps "From" across "To".
            if (toLevel.getNumber().intValue() < fromLevel.getNumber().intValue()) {
                toLevel.setValue(fromLevel.getNumber());
            }
            onRebuysChanged();
        });
        toLevel.addChangeListener(event -> {
            if (fromLevel.getNumber().intValue() > toLevel.getNumber().intValue()) {
                fromLevel.setValue(toLevel.getNumber());
            }
            onRebuysChanged();
        });
        // Keep the "up to" ceiling strictly above the "at most" limit while the user edits it.
        whenAtMostChips.addChangeListener(event -> {
            updateUpToRange();
            onRebuysChanged();
        });
        upToChips.addChangeListener(event -> onRebuysChanged());
        rebuyChips.addChangeListener(event -> onRebuysChanged());
        rebuyCost.addChangeListener(event -> onRebuysChanged());
        addOnAfterLevel.addChangeListener(event -> onAddOnChanged());
        addOnChips.addChangeListener(event -> onAddOnChanged());
        addOnCost.addChangeListener(event -> onAddOnChanged());

        // Sets the initial enabled state and summary text; no tournament is loaded yet.
        updateSummary();
    }

    /** Run whenever the user changes a rule. */
    public void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    /**
     * Call this before saveTournament; it also resets both edited flags.
     */
    public void loadTournament(TournamentStructure tournament) {
        updating = true;
        try {
            // At least 1, so the level spinners keep a valid maximum even for a tournament with no
            // levels.
            int levelCount = Math.max(1, tournament.getLevelCount());
            rebuysPerPlayer.setValue(Math.min(999, Math.max(0, tournament.getRebuysPerPlayer())));
            loadRebuyLevels(tournament, levelCount);
            loadAddOnLevels(tournament, levelCount);
            // Run after both loaders, so the "up to" minimum matches the loaded limit; a loaded
            // ceiling at or below the limit is raised here.
            updateUpToRange();
            rebuysEdited = false;
            addOnEdited = false;
        } finally {
            updating = false;
        }
        // Called after updating is cleared, so the summary shows the loaded values and any
        // mixed-rules note.
        updateSummary();
    }

    private void loadRebuyLevels(TournamentStructure tournament, int levelCount) {
        // The editor shows the span from the first to the last re-buy level.
        int first = -1;
        int last = -1;
        // Records the 0-based indexes of the first and last re-buy levels; levels between them
        // without a re-buy still fall inside the span.
        for (int index = 0; index < tournament.getLevelCount(); index++) {
            if (tournament.getLevel(index).hasRebuy()) {
                if (first < 0) {
                    first = index;
                }
                last = index;
            }
        }
        mixedRebuyLevels = false;
        // Maximums are set before the values, so the spinners can step across every level of this
        // tournament.
        fromLevel.setMaximum(levelCount);
        toLevel.setMaximum(levelCount);
        if (first < 0) {
            // No re-buys: offer a default range and the base chip stack / entry fee.
            fromLevel.setValue(1);
            // With 2 levels the default range is 1 to 2; with 10 levels it is 1 to 3.
            toLevel.setValue(Math.min(3, levelCount));
            whenAtMostChips.setValue(0);
            rebuyChips.setValue(Math.max(1, tournament.getStartingChips()));
            upToChips.setValue(Math.max(1, tournament.getStartingChips()));
            rebuyCost.setValue(Math.max(0.0d, tournament.getBuyIn()));
            return;
        }
        TournamentLevel firstLevel = tournament.getLevel(first);
        // For re-buys on 0-based levels 1 and 4, the editor shows levels 2 to 5 with the terms of
        // level 2.
        fromLevel.setValue(first + 1);
        toLevel.setValue(last + 1);
        // whenAtMostChips is set before upToChips because its listener may move upToChips; the
        // ceiling read from the level is written afterwards.
        whenAtMostChips.setValue((int) Math.round(firstLevel.getRebuyMin()));
        upToChips.setValue((int) Math.max(1L, Math.round(firstLevel.getRebuyMax())));
        rebuyChips.setValue((int) Math.max(1L, Math.round(firstLevel.getRebuyChips())));
        rebuyCost.setValue(firstLevel.getRebuyCost());
        // Any level in the span whose four values differ exactly from the first one marks the set
        // as mixed.
        for (int index = first; index <= last; index++) {
            // Levels in the span with other terms cannot be shown as one editable set.
            if (!sameRebuyTerms(tournament.getLevel(index), firstLevel)) {
                mixedRebuyLevels = true;
            }
        }
    }

    private void loadAddOnLevels(TournamentStructure tournament, int levelCount) {
        int found = -1;
        int addOnLevelsCount = 0;
        for (int index = 0; index < tournament.getLevelCount(); index++) {
            if (tournament.getLevel(index).hasAddOn()) {
                if (found < 0) {
                    found = index;
                }
                addOnLevelsCount++;
            }
        }
        // More than one add-on level cannot be shown, because only the first one is loaded.
        mixedAddOnLevels = addOnLevelsCount > 1;
        addOnAfterLevel.setMaximum(levelCount);
        if (found < 0) {
            // 0 means no add-on, which disables the add-on chip and cost spinners.
            addOnAfterLevel.setValue(0);
            addOnChips.setValue(Math.max(1, tournament.getStartingChips()));
            addOnCost.setValue(Math.max(0.0d, tournament.getBuyIn()));
            return;
        }
        TournamentLevel level = tournament.getLevel(found);
        addOnAfterLevel.setValue(found + 1);
        addOnChips.setValue(Math.max(1, level.getAddOnChips()));
        addOnCost.setValue(level.getAddOnCost());
    }

    /**
     * Writes the displayed re-buy and add-on rules into the tournament. The per-player limit is
     * always written; the re-buy and add-on rules only when the user edited them, so untouched
     * ones keep their levels exactly as found.
     */
    public void saveTournament(TournamentStructure tournament) {
        // The limit is always written, even when neither family was edited.
        int perPlayer = rebuysPerPlayer.getNumber().intValue();
        tournament.setRebuysPerPlayer(perPlayer);
        if (rebuysEdited) {
            // Converts the 1-based spinner values to 0-based indexes; from 2 to 4 covers indexes
            // 1, 2 and 3.
            int first = fromLevel.getNumber().intValue() - 1;
            int last = toLevel.getNumber().intValue() - 1;
            for (int index = 0; index < tournament.getLevelCount(); index++) {
                TournamentLevel level = tournament.getLevel(index);
                // A limit of 0 clears the re-buy terms on every level, whatever range is shown.
                if (perPlayer > 0 && index >= first && index <= last) {
                    level.setRebuy(whenAtMostChips.getNumber().doubleValue(),
                            upToChips.getNumber().doubleValue(),
                            rebuyChips.getNumber().doubleValue(),
                            rebuyCost.getNumber().doubleValue());
                } else {
                    level.setRebuy(0.0d, 0.0d, 0.0d, 0.0d);
                }
            }
        }
        if (addOnEdited) {
            // With addOnAfterLevel at 0 this is -1, which matches no index, so every add-on is
            // cleared.
            int addOnLevelIndex = addOnAfterLevel.getNumber().intValue() - 1;
            for (int index = 0; index < tournament.getLevelCount(); index++) {
                if (index == addOnLevelIndex) {
                    tournament.getLevel(index).setAddOn(addOnChips.getNumber().intValue(),
                            addOnCost.getNumber().doubleValue());
                } else {
                    // Every other level loses its add-on.
                    tournament.getLevel(index).setAddOn(0, 0.0d);
                }
            }
        }
    }

    /** True when the editor changed the rules since they were loaded. */
    public boolean isModified() {
        // Changes to the per-player limit alone are not reported here, because that spinner's
        // listener sets rebuysEdited as well.
        return rebuysEdited || addOnEdited;
    }

    private static boolean sameRebuyTerms(TournamentLevel level, TournamentLevel other) {
        // Exact double equality; any difference among the four terms counts as different terms.
        return level.getRebuyMin() == other.getRebuyMin()
                && level.getRebuyMax() == other.getRebuyMax()
                && level.getRebuyChips() == other.getRebuyChips()
                && level.getRebuyCost() == other.getRebuyCost();
    }

    /** Keep the fresh stack strictly above the "at most N" limit so the window is never empty. */
    private void updateUpToRange() {
        int limit = whenAtMostChips.getNumber().intValue();
        // setMinimum does not move the current value, so the value is checked next.
        upToChips.setMinimum(limit + 1);
        if (upToChips.getNumber().intValue() <= limit) {
            // With limit 5000, up-to 3000 and re-buy chips 1000, the minimum becomes 5001 and the
            // ceiling becomes 6000.
            upToChips.setValue(limit + rebuyChips.getNumber().intValue());
        }
    }

    private void onRebuysChanged() {
        // Events fired while loading are ignored, so loading alone never marks the panel modified.
        if (updating) {
            return;
        }
        rebuysEdited = true;
        // After a user edit, the shown set is what will be written to every level in the range, so
        // the mixed-rules note is dropped.
        mixedRebuyLevels = false; // a deliberate edit settles the set being applied to every level
        fireChange();
    }

    private void onAddOnChanged() {
        if (updating) {
            return;
        }
        addOnEdited = true;
        // After a user edit, only the shown add-on level will be written, so the note about
        // several add-on levels is dropped.
        mixedAddOnLevels = false;
        fireChange();
    }

    private void fireChange() {
        // The summary is refreshed before the listener runs, so a listener reading the panel sees
        // the current text.
        updateSummary();
        if (changeListener != null) {
            changeListener.run();
        }
    }

    private void updateSummary() {
        // Enabled state is derived from the models each time rather than stored.
        boolean rebuysEnabled = rebuysPerPlayer.getNumber().intValue() > 0;
        for (int index = 0; index < rebuySpinners.length; index++) {
            rebuySpinners[index].setEnabled(rebuysEnabled);
        }
        boolean addOnEnabled = addOnAfterLevel.getNumber().intValue() > 0;
        for (int index = 0; index < addOnSpinners.length; index++) {
            addOnSpinners[index].setEnabled(addOnEnabled);
        }

        StringBuffer text = new StringBuffer();
        if (!rebuysEnabled) {
            text.append(Messages.getString("TournamentRebuysPanel.None"));
        } else {
            // Pattern arguments in order: from level, to level, at-most limit, chips per re-buy,
            // formatted cost, up-to ceiling and per-player limit.
            text.append(MessageFormat.format(Messages.getString("TournamentRebuysPanel.SummaryPattern"),
                    fromLevel.getNumber(), toLevel.getNumber(), whenAtMostChips.getNumber(),
                    rebuyChips.getNumber(), Action.formatCash(rebuyCost.getNumber().doubleValue()),
                    upToChips.getNumber(), rebuysPerPlayer.getNumber()));
        }
        text.append(' ');
        if (!addOnEnabled) {
            text.append(Messages.getString("TournamentRebuysPanel.NoAddOn"));
        } else {
            // Arguments: add-on level, chips and formatted cost.
            text.append(MessageFormat.format(Messages.getString("TournamentRebuysPanel.AddOnPattern"),
                    addOnAfterLevel.getNumber(), addOnChips.getNumber(),
                    Action.formatCash(addOnCost.getNumber().doubleValue())));
        }
        // The mixed-rules note goes on its own line below both summaries.
        if (mixedRebuyLevels || mixedAddOnLevels) {
            text.append("<br>").append(Messages.getString("TournamentRebuysPanel.Mixed"));
        }
        // The HTML div with a fixed width makes the label wrap long text.
        summaryLabel.setText("<html><div style='width:320px'>" + text + "</div></html>");
    }

    private static SpinnerNumberModel createCostModel() {
        // Costs range from 0 to 10,000,000 in steps of 1.
        return new SpinnerNumberModel(Double.valueOf(0d), Double.valueOf(0d), Double.valueOf(10000000d),
                Double.valueOf(1d));
    }

    private static JSpinner createCostSpinner(SpinnerNumberModel model) {
        JSpinner spinner = new JSpinner(model);
        // Shows thousands grouping and at most two decimal places.
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "#,##0.##"));
        return spinner;
    }

    /**
     * Lays out two editors around a space-padded label; both editors stretch while the label keeps
     * its size.
     */
    private static JPanel createPairPanel(Component first, String labelKey, Component second) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(first, createConstraints(0, 0, 1.0d));
        panel.add(new JLabel(" " + Messages.getString(labelKey) + " "), createConstraints(1, 0, 0.0d));
        panel.add(second, createConstraints(2, 0, 1.0d));
        return panel;
    }

    /**
     * Puts the label in column 0 at its natural width and stretches the editor across column 1.
     */
    private void addRow(int row, String labelKey, Component component) {
        GridBagConstraints labelConstraints = createConstraints(0, row, 0.0d);
        labelConstraints.anchor = GridBagConstraints.WEST;
        add(new JLabel(Messages.getString(labelKey)), labelConstraints);
        add(component, createConstraints(1, row, 1.0d));
    }

    private static GridBagConstraints createConstraints(int gridX, int gridY, double weightX) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridX;
        constraints.gridy = gridY;
        constraints.weightx = weightX;
        // Only cells with horizontal weight fill their width; fixed cells keep their preferred
        // size.
        constraints.fill = weightX > 0d ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        constraints.insets = new Insets(1, 2, 1, 2);
        return constraints;
    }

}
