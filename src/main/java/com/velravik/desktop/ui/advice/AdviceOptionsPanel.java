/*
 * Builds an options panel that reads and writes advice settings in the preferences store returned
 * by Messages.getPreferences(). buildContent first loads the stored state into the controls
 * through refreshButtons, then attaches the listeners and lays out the instruction labels, the
 * option column and the OK row. Each warning button writes true to every key in its group as soon
 * as it is clicked and then disables itself, so those writes are kept whether or not OK is
 * pressed. The sidebar check box, by contrast, is stored only by saveSettings, which runs from the
 * OK button.
 */
package com.velravik.desktop.ui.advice;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.dialog.BasePanel;
import com.velravik.desktop.ui.dialog.DialogPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for the advice options: whether advice is shown in the sidebar, and
 * buttons that re-enable the folding, calling and betting warnings.
 */
public class AdviceOptionsPanel extends BasePanel {
    /**
     * Whether advice is shown in the sidebar.
     */
    JCheckBox showInSidebarBox = new JCheckBox(Messages.getString("AdviceOptions.ShowInSidebar"));
    /**
     * The listeners and refreshButtons share these buttons as fields; their enabled state is set
     * only in refreshButtons, which only buildContent calls, so a clicked button stays disabled
     * for the rest of this panel's life.
     */
    JButton foldButton = new JButton(Messages.getString("AdviceOptions.EnableWarningsFolding"));
    JButton callButton = new JButton(Messages.getString("AdviceOptions.EnableWarningsCalling"));
    JButton betButton = new JButton(Messages.getString("AdviceOptions.EnableWarningsBetting"));

    @Override
    public JLabel getTitle() {
        // A new centred label is created on every call, so callers get no shared instance.
        return new JLabel(Messages.getString("AdviceOptions.AdviceOptions"), JLabel.CENTER);
    }

    @Override
    public javax.swing.JPanel buildContent() {
        // This must run before the panel is shown so the controls reflect stored values; for
        // example, if advice/foldForZero.html is stored as false, foldButton starts enabled.
        refreshButtons();
        // Create OK Button
        JButton okButton = new JButton(Messages.getString("AdviceOptions.OKButton"));
        class OKButtonListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // The check box is written before close(true) runs, so the stored value is already
                // updated by the time the close happens.
                saveSettings();
                close(true);
            }
        }
        okButton.addActionListener(new OKButtonListener());

        class FoldButtonActionListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // These are the same five keys that refreshButtons checks for the fold group;
                // setting all of them to true makes that group's check pass, so the button would
                // start disabled the next time the panel is built.
                Messages.getPreferences().putBoolean("advice/foldFlushDraw.html", true);
                Messages.getPreferences().putBoolean("advice/foldForZero.html", true);
                Messages.getPreferences().putBoolean("advice/foldStraightDraw.html", true);
                Messages.getPreferences().putBoolean("advice/foldStrongHand.html", true);
                Messages.getPreferences().putBoolean("advice/foldWithShowOdds.html", true);
                foldButton.setEnabled(false);
            }
        }
        foldButton.addActionListener(new FoldButtonActionListener());

        class CallButtonActionListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // These four keys match the call group that refreshButtons checks.
                Messages.getPreferences().putBoolean("advice/callCommits.html", true);
                Messages.getPreferences().putBoolean("advice/callWithoutShowOdds.html", true);
                Messages.getPreferences().putBoolean("advice/callWithNuts.html", true);
                Messages.getPreferences().putBoolean("advice/callWithStrongHand.html", true);
                callButton.setEnabled(false);
            }
        }
        callButton.addActionListener(new CallButtonActionListener());

        class BetButtonListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // The bet group has two keys; they are written here in a different order from
                // refreshButtons, but its check does not depend on the order.
                Messages.getPreferences().putBoolean("advice/minBetting.html", true);
                Messages.getPreferences().putBoolean("advice/betCommits.html", true);
                betButton.setEnabled(false);
            }
        }
        betButton.addActionListener(new BetButtonListener());

        JLabel label1 = new JLabel(Messages.getString("AdviceOptions.InstructionsLabel1"));
        JLabel label2 = new JLabel(Messages.getString("AdviceOptions.InstructionsLabel2"));
        JLabel label3 = new JLabel(Messages.getString("AdviceOptions.InstructionsLabel3"));
        // Contains Instruction Labels
        JPanel instructionPanel = new JPanel(new BorderLayout(5, 1));
        instructionPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        instructionPanel.add(label1, BorderLayout.NORTH);
        instructionPanel.add(label2, BorderLayout.CENTER);
        instructionPanel.add(label3, BorderLayout.SOUTH);


        // Row holding the OK button
        JPanel warningPanel = new JPanel();
        warningPanel.setLayout(new BoxLayout(warningPanel, BoxLayout.X_AXIS));
        warningPanel.setBorder(BorderFactory.createEmptyBorder(15, 3, 3, 3));
        warningPanel.add(Box.createHorizontalGlue());
        warningPanel.add(okButton);
        warningPanel.add(Box.createHorizontalGlue());


        // Sidebar check box and warning buttons
        JPanel checkPanel = new JPanel();
        checkPanel.setLayout(new GridLayout(0, 1, 5, 5));
        checkPanel.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 40));
        checkPanel.add(showInSidebarBox);
        checkPanel.add(foldButton);
        checkPanel.add(callButton);
        checkPanel.add(betButton);

        // all Options
        DialogPanel outerPanel = new DialogPanel();
        outerPanel.setLayout(new BorderLayout(5, 5));
        outerPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        outerPanel.add(instructionPanel, BorderLayout.NORTH);
        outerPanel.add(checkPanel, BorderLayout.CENTER);
        outerPanel.add(warningPanel, BorderLayout.SOUTH);
        // The maximum size is capped at the minimum size computed from the children at this point,
        // so a layout that honours maximum sizes will not stretch the panel beyond it.
        outerPanel.setMaximumSize(outerPanel.getMinimumSize());
        return outerPanel;
    }

    public void saveSettings() {
        // Only the sidebar setting is stored here; the warning keys are written directly by their
        // buttons.
        Messages.getPreferences().putBoolean("ADVICE", showInSidebarBox.isSelected());
    }

    // A warning button is only enabled while some of its warnings are turned off.
    private void refreshButtons() {
        // A missing ADVICE key reads as true, so sidebar advice starts checked when nothing has
        // been stored.
        showInSidebarBox.setSelected(Messages.getPreferences().getBoolean("ADVICE", true));
        boolean foldboxes = true;
        // Because && short-circuits, once a key reads false the remaining fold keys in this chain
        // are not read; an absent key counts as true because of the default.
        foldboxes = foldboxes && Messages.getPreferences().getBoolean("advice/foldFlushDraw.html", true);
        foldboxes = foldboxes && Messages.getPreferences().getBoolean("advice/foldForZero.html", true);
        foldboxes = foldboxes && Messages.getPreferences().getBoolean("advice/foldStraightDraw.html",
                true
        );
        foldboxes = foldboxes && Messages.getPreferences().getBoolean("advice/foldStrongHand.html",
                true
        );
        foldboxes = foldboxes && Messages.getPreferences().getBoolean("advice/foldWithShowOdds.html",
                true
        );
        // For example, if four fold keys are true and one is false, foldboxes is false and the
        // button is enabled.
        foldButton.setEnabled(!foldboxes);

        boolean callboxes = true;
        callboxes = callboxes && Messages.getPreferences().getBoolean("advice/callCommits.html", true);
        callboxes = callboxes && Messages.getPreferences().getBoolean("advice/callWithoutShowOdds.html", true);
        callboxes = callboxes && Messages.getPreferences().getBoolean("advice/callWithNuts.html", true);
        callboxes = callboxes && Messages.getPreferences().getBoolean("advice/callWithStrongHand.html", true);
        callButton.setEnabled(!callboxes);

        boolean betboxes = true;
        betboxes = betboxes && Messages.getPreferences().getBoolean("advice/betCommits.html", true);
        betboxes = betboxes && Messages.getPreferences().getBoolean("advice/minBetting.html", true);
        // With both bet keys true or absent, betboxes stays true and the button is disabled.
        betButton.setEnabled(!betboxes);
    }
}
