/*
 * Builds a dialog panel that asks the player how many rebuys, or an add-on, to buy for a
 * tournament, and hands the answer to a BlockingRequest. The constructors fix the chips and cost
 * of one rebuy, taken either from the tournament's rebuy offer or from explicit values. getTitle
 * picks the add-on or rebuy heading. buildContent fills a combo box with quantities 1 to
 * maxRebuys, and its listener rescales the cost and chip labels. Both buttons go through
 * onRebuyChosen, which sends a count (0 for skipping) and then calls close(true). Until
 * buildContent has run there is no selection to read, so maxRebuys is sent.
 */
package com.velravik.desktop.ui.dialog;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.BlockingRequest;
import com.velravik.desktop.tournament.Tournament;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class RebuyPrompt2 extends BasePanel {

  BlockingRequest controller = null;

  Tournament tournament = null;

  String tournamentName = null;

  int maxRebuys = 0;

  boolean addOn = false;

  /**
   * Chips and cost of a single rebuy. The first constructor sets them from the tournament's rebuy
   * offer and the second overwrites them. The labels multiply them by the chosen quantity.
   */
  double chipsPerRebuy;

  double costPerRebuy;

  JComboBox quantityBox = null;

  /**
   * Holds Integer values 1 through maxRebuys and is rebuilt on each buildContent call.
   */
  Object[] quantityOptions = null;

  public RebuyPrompt2(BlockingRequest controller, Tournament tournament,
      String tournamentName, int maxRebuys, boolean addOn) {
    this.tournament = tournament;
    this.controller = controller;
    this.tournamentName = tournamentName;
    this.maxRebuys = maxRebuys;
    this.addOn = addOn;
    chipsPerRebuy = tournament.getRebuyOffer().getChips();
    costPerRebuy = tournament.getRebuyOffer().getCost();
  }

  public RebuyPrompt2(BlockingRequest controller, Tournament tournament,
      String tournamentName, int maxRebuys, boolean addOn,
      double chipsPerRebuy, double costPerRebuy) {
    // Runs the offer-based constructor first, so tournament.getRebuyOffer() is still read before
    // the explicit chips and cost replace those values.
    this(controller, tournament, tournamentName, maxRebuys, addOn);
    this.chipsPerRebuy = chipsPerRebuy;
    this.costPerRebuy = costPerRebuy;
  }

  @Override
  public JLabel getTitle() {
    Object[] args = new Object[]{tournamentName};
    String text;
    if (addOn) {
      text = Messages.format("TournamentRebuyPrompt.AddOnPattern", args); //$NON-NLS-1$
    } else {
      text = Messages.format("TournamentRebuyPrompt.RebuyPattern", args); //$NON-NLS-1$
    }
    JLabel label = new JLabel(text, SwingConstants.CENTER);
    return label;
  }

  @Override
  public JPanel buildContent() {

    // The initial labels show a single purchase, which matches option 1, the first item that a
    // non-empty JComboBox selects by default.
    final JLabel costLabel = new JLabel(Action.formatCash(costPerRebuy));
    // A grouped whole-number format, so 4500.0 chips shows as 4,500.
    final DecimalFormat formatter = new DecimalFormat("#,##0"); //$NON-NLS-1$
    final JLabel chipLabel = new JLabel(formatter.format(chipsPerRebuy));

    // With maxRebuys 0 the array and the combo box are empty and nothing is selected.
    quantityOptions = new Integer[maxRebuys];
    for (int i = 0; i < maxRebuys; i++) {
      quantityOptions[i] = new Integer(i + 1);
    }

    quantityBox = new JComboBox(quantityOptions);

    class ItemChangeListener implements ItemListener {

      @Override
      public void itemStateChanged(ItemEvent e) {
        // A null selection from an empty box counts as one purchase. Example: with a cost of 10
        // and 1500 chips per rebuy, selecting 3 shows formatCash(30) and 4,500.
        Integer quantity = (Integer) quantityBox.getSelectedItem();
        int amt;
        if (quantity != null) {
          amt = quantity.intValue();
        } else {
          amt = 1;
        }
        costLabel.setText(Action.formatCash(amt * costPerRebuy));
        chipLabel.setText(formatter.format(amt * chipsPerRebuy));
      }

    }
    quantityBox.addItemListener(new ItemChangeListener());

    JPanel labels = new JPanel(new GridLayout(3, 1, 4, 4));
    labels.add(new JLabel(Messages
        .getString("TournamentRebuyPrompt.PurchaseTitle"), //$NON-NLS-1$
        SwingConstants.RIGHT));
    labels.add(new JLabel(Messages
        .getString("TournamentRebuyPrompt.CostTitle"), //$NON-NLS-1$
        SwingConstants.RIGHT));
    labels.add(new JLabel(Messages
        .getString("TournamentRebuyPrompt.ChipsTitle"), //$NON-NLS-1$
        SwingConstants.RIGHT));

    JPanel values = new JPanel(new GridLayout(3, 1, 4, 4));
    values.add(quantityBox);
    values.add(costLabel);
    values.add(chipLabel);

    JPanel content = new JPanel(new BorderLayout(4, 4));
    content.setBorder(BorderFactory.createEmptyBorder(15, 30, 15, 20));
    content.add(labels, BorderLayout.WEST);
    content.add(values, BorderLayout.CENTER);

    JButton rebuyButton = new JButton(Messages.getString("TournamentRebuyPrompt.PurchaseButton")); //$NON-NLS-1$

    class PurchaseListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
        onRebuyChosen(true);
      }

    }
    rebuyButton.addActionListener(new PurchaseListener());

    JButton skipButton = new JButton(Messages.getString("TournamentRebuyPrompt.NoThanksButton")); //$NON-NLS-1$

    class NoThanksListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
        onRebuyChosen(false);
      }

    }
    skipButton.addActionListener(new NoThanksListener());

    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(Box.createHorizontalStrut(30));
    buttonPanel.add(skipButton);
    buttonPanel.add(Box.createHorizontalStrut(20));
    buttonPanel.add(rebuyButton);
    buttonPanel.add(Box.createHorizontalStrut(30));
    buttonPanel.add(Box.createHorizontalGlue());

    DialogPanel dialogPanel = new DialogPanel();
    dialogPanel.setLayout(new BorderLayout(10, 10));
    dialogPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
    dialogPanel.add(content, BorderLayout.CENTER);
    dialogPanel.add(buttonPanel, BorderLayout.SOUTH);
    return dialogPanel;
  }

  /**
   * Sends the selected quantity on purchase and 0 on skip, then calls close(true). If buildContent
   * has not run or nothing is selected, maxRebuys is sent instead, which is 0 when the box is
   * empty.
   */
  public void onRebuyChosen(boolean isRebuy) {
    if (isRebuy) {
      if (quantityBox != null) {
        Integer val = (Integer) quantityBox.getSelectedItem();
        if (val == null) {
          controller.respond(maxRebuys);
        } else {
          controller.respond(val.intValue());
        }

      } else {
        controller.respond(maxRebuys);
      }
    } else {
      controller.respond(0);
    }

    close(true);
  }

}
