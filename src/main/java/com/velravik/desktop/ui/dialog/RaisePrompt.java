/*
 * Asks the player for a bet or raise size through a spinner bounded by what the player can afford,
 * then hands the chosen amount to the table's action controls. buildContent clamps the suggested
 * amount into range and creates the spinner, so getAmount, focusInput and submitRaise only work
 * after it has run. Both the Enter key in the spinner and the OK button go through submitRaise,
 * which raises and then closes the dialog with a positive result.
 */
package com.velravik.desktop.ui.dialog;

import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * A dialog box that prompts the user for a raise or bet amount.  The user selects the amount via
 * a JSpinner, and can either click the OK button or just hit "enter" to submit the
 * amount.
 */
public class RaisePrompt extends BasePanel
{
    private PlayerInfo player;
    /**
     * Suggested amount passed in by the caller; buildContent overwrites it with the value clamped
     * into the spinner's range.
     */
    private double raiseAmount;
    private JSpinner amountSpinner;
    private int spareCount;

    public RaisePrompt(
            PlayerInfo player,
            double raiseAmount)
    {
      this.player = player;
      this.raiseAmount = raiseAmount;
    }

    @Override
    public JLabel getTitle()
    {
      JLabel titleLabel = null;
      // Nothing to call means nobody has bet yet, so the title says bet rather than raise; the
      // label next to the spinner makes the same choice.
      if (player.getAmountToCall() == 0)
      {
        titleLabel = new JLabel(Messages.getString("SetRaisePrompt.SetBetAmount"), SwingConstants.CENTER);
      }
      else
      {
        titleLabel = new JLabel(Messages.getString("SetRaisePrompt.SetRaiseAmount"), SwingConstants.CENTER);
      }
      return titleLabel;
    }


    @Override
    public JPanel buildContent()
    {
      AppController c = getController();
      double callIncrement = player.getAmountToCall();
      // The most the player can add on top of the call is what is left after paying it, e.g. a
      // bankroll of 50 with 10 to call gives 40.
      double maxVal = player.getBankRoll() - callIncrement;
      maxVal = roundToCents(maxVal);
      // A call larger than the bankroll would give a negative maximum, which the spinner model
      // rejects, so it is floored at zero.
      if (maxVal < 0) maxVal = 0;
      double minIncr = c.getGameInfo().getMinRaise();
      // When the minimum raise exceeds what the player can afford, the minimum drops to the
      // maximum, e.g. a minimum raise of 60 with 40 available leaves a range of exactly 40.
      if (minIncr > maxVal) minIncr = maxVal;
      // The spinner arrows move the amount in small-blind steps.
      double stepIncr = c.getGameInfo().getSmallBlindSize();
      // The spinner model needs its initial value between minimum and maximum, so the suggestion
      // is clamped first; a suggestion of 100 with a range of 40 to 40 becomes 40.
      if (raiseAmount < minIncr) raiseAmount = minIncr;
      if (raiseAmount > maxVal) raiseAmount = maxVal;
      SpinnerNumberModel model = new SpinnerNumberModel(
              new Double(raiseAmount), new Double(minIncr), new Double(maxVal), new Double(stepIncr));
      this.amountSpinner = new JSpinner(model);
      class EnterKeyListener extends KeyAdapter
      {
        @Override
        public void keyPressed(KeyEvent e)
        {
          if (e.getKeyCode() == KeyEvent.VK_ENTER)
          {
            submitRaise();
          }
        }
      }
      this.amountSpinner.addKeyListener(new EnterKeyListener());
      JButton okButton = new JButton(Messages.getString("SetRaisePrompt.OKButton"));
      class OkActionListener implements ActionListener
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          submitRaise();
        }
      }
      okButton.addActionListener(new OkActionListener());
      JPanel buttonPanel = new JPanel();
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(Box.createHorizontalStrut(30));
      buttonPanel.add(okButton);
      buttonPanel.add(Box.createHorizontalStrut(30));
      buttonPanel.add(Box.createHorizontalGlue());
      JLabel raiseLabel = new JLabel(((callIncrement != 0.0) ?
        Messages.getString("SetRaisePrompt.Raise") : Messages.getString("SetRaisePrompt.Bet")));
      JPanel raisePanel = new JPanel();
      raisePanel.setLayout(new BoxLayout(raisePanel, BoxLayout.X_AXIS));
      raisePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      raisePanel.add(Box.createHorizontalGlue());
      raisePanel.add(raiseLabel);
      raisePanel.add(Box.createHorizontalStrut(5));
      raisePanel.add(this.amountSpinner);
      raisePanel.add(Box.createHorizontalGlue());
      DialogPanel mainPanel = new DialogPanel();
      mainPanel.setLayout(new BorderLayout(10, 10));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      mainPanel.add(raisePanel, BorderLayout.CENTER);
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);
      /* Force focus on the raise amount spinner */
      this.amountSpinner.requestFocus();
      return mainPanel;
    }

    /**
     * Rounds half up to two decimals by scaling to cents, e.g. 12.345 becomes 1234.5, rounds to
     * 1235 and returns 12.35.
     */
    private double roundToCents(double v)
    {
      return (java.lang.Math.round(v * 100) / 100.0);
    }

    public double getAmount()
    {
      // The model was built from Double values, so the spinner value is cast back to Double.
      return ((Double) amountSpinner.getValue()).doubleValue();
    }

    @Override
    public void focusInput()
    {
      this.amountSpinner.requestFocus();
    }

    public void submitRaise()
    {
      getController().getTableWindow().getActionControls().raise(getAmount());
      // The dialog closes only after the raise has been sent, passing true as its result.
      close(true);
    }
}
