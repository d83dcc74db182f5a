/*
 * Builds the add-chips panel for one seat, made of a stakes and limits summary, an amount field
 * linked to a slider, and OK and Cancel buttons. The constructor turns the table's buy-in range
 * into the amount that can still be added on top of the chips already on the table, and disables
 * input when nothing can be bought. The field, the slider and both buttons all route through
 * setAmount and finish. setAmount clamps a value into the allowed range, and finish validates the
 * amount and reports it to AppController before closing; an invalid OK leaves the panel open.
 */
package com.velravik.desktop.ui.dialog;

import com.biotools.meerkat.Action;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

public class BuyInPrompt extends BasePanel {

	private AmountField amountField;
	private JButton okButton;
	private JButton cancelButton;
	private JSlider slider;
	private double bigBlind;
	private double smallBlind;
	/**
	 * Top-up range after amountOnTable is subtracted, never below 0; all validation and clamping
	 * use these values rather than the raw table limits.
	 */
	private double minBuyIn;
    private double maxBuyIn;
    /**
     * Raw table limits as passed in; maxChips is read by the constructor's disable check.
     */
    private double buyInLimit;
	private double maxChips;
	/**
	 * When credits aren't checked, this holds the raw table maximum, so it never caps an amount
	 * below maxBuyIn.
	 */
	private double credits;
	private double amountOnTable = -1;
	private int seat = -1;
    private boolean useCredits;
    private boolean noLimit;
    /**
     * Cancels out in toSliderValue and fromSliderValue, so one slider unit is one small blind.
     */
    private double sliderScale = 100.0;

    public BuyInPrompt(int seat, double bigBlind, double amountOnTable, double minBuyIn, double maxBuyIn, double credits, boolean checkCredits, boolean isNoLimit) {
		super();

        this.seat = seat;
        useCredits = checkCredits;
        noLimit = isNoLimit;

		// Without a credit check, credits takes the raw table maximum, which is never below the
		// top-up maximum.
		if(!useCredits) {
			credits = maxBuyIn;
		}
		this.credits = credits;
		this.amountOnTable = amountOnTable;

		this.bigBlind = bigBlind;
		smallBlind = roundCents(bigBlind / 2.0);
		// Example: a table range of 40–200 with 30 on the table gives a top-up range of 10–170;
		// with 250 on the table, both ends become 0.
		this.minBuyIn = roundCents(minBuyIn - amountOnTable);
		if (this.minBuyIn < 0) this.minBuyIn = 0;
		this.maxBuyIn = roundCents(maxBuyIn - amountOnTable);
		if (this.maxBuyIn < 0) this.maxBuyIn = 0;
		this.buyInLimit = minBuyIn;
		this.maxChips = maxBuyIn;
		
		// Input is disabled when credits don't cover the top-up minimum, when less than 1.0 can
		// still be added, or when the stack already reaches the raw table maximum. The lazy
		// getters create the button and field here.
		if (!canAfford() || this.maxBuyIn < 1.0 || amountOnTable >= this.maxChips) {
			getOkButton().setEnabled(false);
            getAmountField().setEnabled(false);
		}
	}
	
	/**
	 * Rounds to two decimals, e.g. 7.256 becomes 725.6, rounds to 726, and gives 7.26.
	 */
	private double roundCents(double amount) {
		return Math.round(amount * 100.0) /100.0;
	}
	
	/**
	 * Compares credits with the top-up minimum, so a player with chips on the table needs credits
	 * only for the difference.
	 */
	public boolean canAfford() {
		return (credits >= minBuyIn);
	}

	@Override
	public JLabel getTitle() {
		return new JLabel(Messages.getString("OnlineBuyInPrompt.AddChips"), SwingConstants.CENTER);
	}

	/**
	 * Created lazily and seeded with the on-table amount truncated to int; the text is replaced
	 * once getSlider runs setAmount while the content is built.
	 */
	private AmountField getAmountField() {
		if (amountField == null) {
			amountField = new AmountField((int)amountOnTable);
			amountField.addActionListener(new AmountListener());
		}
		return amountField;
	}

	/**
	 * Runs on the field's action event; an invalid entry beeps and is replaced by its clamped
	 * value, while a valid one goes to finish, which validates it again.
	 */
	class AmountListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			double value = parseAmount();
			if (!isValidAmount(value)) {
				Toolkit.getDefaultToolkit().beep();
				setAmount(value);
			} else {
				finish(true);
			}
		}
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(Messages.getString("OnlineBuyInPrompt.OKButton"));
			okButton.addActionListener(new OkListener());
		}
		return okButton;
	}

	class OkListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			finish(true);
		}
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Messages.getString("OnlineBuyInPrompt.CancelButton"));
			cancelButton.addActionListener(new CancelListener());
		}
		return cancelButton;
	}

	class CancelListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			finish(false);
		}
	}

	private double getScaledSmallBlind() {
		return smallBlind * sliderScale;
	}
	
	/**
	 * Example with small blind 0.5: an amount of 10 gives (int)(1000 / 50) = 20, and
	 * fromSliderValue(20) = 20 * 50 / 100 = 10; truncation drops partial small blinds, so 10.3
	 * also gives 20.
	 */
	private int toSliderValue(double value) {
		return (int) (value * sliderScale / getScaledSmallBlind());
	}

	private double fromSliderValue(int value) {
		return value * getScaledSmallBlind() / sliderScale;
	}
	
	private JSlider getSlider() {
		if (slider == null) {
            double maxBuyInLimit = getMaxBuyIn();
            double minBuyInLimit = getMinBuyIn();
            boolean enabled = true;

            // If credits fall between the minimum and maximum, the slider maximum drops to
            // credits; if credits fall below the minimum, the range stays but the slider is
            // disabled.
            if (credits < maxBuyInLimit && credits >= minBuyInLimit) {
                maxBuyInLimit = credits;
            } else if (credits < minBuyInLimit) {
                enabled = false;
            }

            // The slider is assigned before setAmount because setAmount calls getSlider again, and
            // the assignment keeps that call from building a second slider; the listener is added
            // afterwards, so this first setValue isn't fed back.
            slider = new JSlider(toSliderValue(minBuyInLimit), toSliderValue(maxBuyInLimit), toSliderValue(minBuyInLimit));
			setAmount(minBuyInLimit);
			// Major ticks fall every minimum top-up and minor ticks every small blind, and
			// snapping holds the slider to whole small blinds.
			slider.setMajorTickSpacing(toSliderValue(minBuyInLimit));
			slider.setMinorTickSpacing(1);
			slider.setSnapToTicks(true);
			slider.setEnabled(enabled);
			class SliderListener implements ChangeListener {
				public void stateChanged(ChangeEvent e) {
					// Slider moves go back through setAmount, which keeps the field text in step
					// with the slider.
					setAmount(fromSliderValue(slider.getValue()));
				}
			}
			slider.addChangeListener(new SliderListener());
		}
		return slider;
	}

	private double getMinBuyIn() {
		return minBuyIn;
	}

	private double getMaxBuyIn() {
		return maxBuyIn;
	}

	@Override
	public JPanel buildContent() {
		// Info table goes at the top, the amount row in the middle and the buttons below.
		JPanel content = new DialogPanel();
		content.setLayout(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel top = createInfoPanel();
		JPanel center = createBuyInRow();
		JPanel bottom = createButtonRow();

		content.add(top, BorderLayout.NORTH);
		content.add(center, BorderLayout.CENTER);
		content.add(bottom, BorderLayout.SOUTH);

		return content;
	}

    /**
     * Limit games show the big blind to twice the big blind, and no-limit games show small to big
     * blind; a big blind of 2 gives 2 - 4 and 1 - 2 respectively.
     */
    private String buildStakesRows() {
        StringBuffer rows = new StringBuffer();
        if(noLimit) {
            rows.append("<tr><td align=right>");
            rows.append(Messages.getString("OnlineBuyInPrompt.NoLimitRingStakesTitle")).append("</td><td>");
            rows.append(Action.formatCash(smallBlind)).append(" - ").append(Action.formatCash(bigBlind));
        }
        else {
            rows.append("<tr><td align=right>");
            rows.append(Messages.getString("OnlineBuyInPrompt.LimitRingStakesTitle")).append("</td><td>");
            rows.append(Action.formatCash(bigBlind)).append(" - ").append(Action.formatCash(bigBlind * 2));
        }
        rows.append("</td></tr>");
        return rows.toString();
    }

    private JPanel createInfoPanel() {

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		infoPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		infoPanel.add(Box.createHorizontalGlue());

        // Rows appear only when they apply: credits only when checked, the maximum only when above
        // 0, a warning when credits don't reach the minimum, and chips on the table only when
        // above 0.
        infoPanel.add(new JLabel("<html><table border=0 width=\"300\">" +
                buildStakesRows() +
          		(useCredits? "<tr><td align=right><i>" + Messages.getString("OnlineBuyInPrompt.VelraVikCredits") + "</i> " + Messages.getString("OnlineBuyInPrompt.PGX") + "</td><td>" + Action.formatCash(credits) + "</td></tr>" : "") +
        		"<tr><td align=right>" + Messages.getString("OnlineBuyInPrompt.MinimumBuyIn") + "</td><td>" + Action.formatCash(minBuyIn) + "</td></tr>" +
        		(maxBuyIn>0.0? "<tr><td align=right>" + Messages.getString("OnlineBuyInPrompt.MaximumBuyIn") + "</td><td>" + Action.formatCash(maxBuyIn) : "") + "</td></tr>" +
          		(credits >= minBuyIn? "" : "<tr><td align=center colspan=\"2\">" + Messages.getString("OnlineBuyInPrompt.NotEnoughToBuyIn") + "</td></tr>") +
        		(amountOnTable>0.0? "<tr><td align=right>" + Messages.getString("OnlineBuyInPrompt.AmountOnTableTitle") + "</td><td>" + Action.formatCash(amountOnTable) + "</td></tr>" : "")
				+ "</table></html>"));

		infoPanel.add(Box.createHorizontalGlue());
		
		return infoPanel;
	}

	private JPanel createBuyInRow() {
		JPanel buyInPanel = new JPanel();
		buyInPanel.setLayout(new BoxLayout(buyInPanel, BoxLayout.X_AXIS));
		buyInPanel.setBorder(BorderFactory.createEmptyBorder(10, 50, 10, 50));

		buyInPanel.add(Box.createHorizontalGlue());
		JLabel buyInTitle = new JLabel(Messages.getString("OnlineBuyInPrompt.BuyInTitle"));
		buyInPanel.add(buyInTitle);
		buyInPanel.add(Box.createHorizontalStrut(5));

		buyInPanel.add(getAmountField());
		buyInPanel.add(Box.createHorizontalStrut(5));
		buyInPanel.add(getSlider());
		buyInPanel.add(Box.createHorizontalGlue());

		return buyInPanel;
	}

	private JPanel createButtonRow() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		panel.add(Box.createHorizontalStrut(30));
		panel.add(getOkButton());
		panel.add(Box.createHorizontalStrut(5));
		panel.add(getCancelButton());
		panel.add(Box.createHorizontalStrut(30));
		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	/**
	 * Returns -1, after a beep, for text that isn't a number; because minBuyIn is at least 0, -1
	 * always fails isValidAmount and the caller then beeps again.
	 */
	private double parseAmount() {
		double result = -1;
		try {
			result = Double.parseDouble(getAmountField().getText());
		} catch (NumberFormatException e) {
			Toolkit.getDefaultToolkit().beep();
		}
		return result;
	}

	/**
	 * An amount is valid only if it lies inside the top-up range and does not exceed credits.
	 */
	private boolean isValidAmount(double amount) {
        if(amount > credits) return false;
		return amount >= minBuyIn && amount <= maxBuyIn;
	}

	/**
	 * Clamps in this order: to credits, then to maxBuyIn, then up to minBuyIn if affordable,
	 * otherwise to all credits. With credits 50 and a range of 10–170, 80 becomes 50 and -1
	 * becomes 10; with credits 5, -1 becomes 5. It then syncs the slider and field and selects the
	 * text for retyping.
	 */
	private void setAmount(double amount) {
		if (amount > credits) amount = credits;
		if (amount > maxBuyIn) amount = maxBuyIn;
        if (amount < minBuyIn && minBuyIn <= credits) amount = minBuyIn;
        if (amount < minBuyIn && minBuyIn > credits) amount = credits;
		getSlider().setValue(Integer.valueOf(toSliderValue(amount)));
		getAmountField().setText(Double.toString(amount));
		getAmountField().requestFocusInWindow();
		getAmountField().selectAll();
	}

    /**
     * A valid OK amount goes to AppController.buyIn, while an invalid one beeps, shows its clamped
     * value and returns early; Cancel sends -1 for the seat. Both paths that reach the end close
     * the panel.
     */
    public void finish(boolean okPressed) {
        if (okPressed) {
            double value = parseAmount();
            if (!isValidAmount(value)) {
                Toolkit.getDefaultToolkit().beep();
                setAmount(value);
                // don't close the dialog unless it is valid
                return;
            } else {
                AppController.getInstance().buyIn(seat, value);
            }
        } else {
            AppController.getInstance().buyIn(seat, -1);
        }
        close(true);
    }

	@Override
	public void focusInput() {
		getAmountField().requestFocusInWindow();
		getAmountField().selectAll();
	}
}
