/*
 * A small settings panel with two spinners and a label: callers push the chosen blinds in with
 * setBlinds and read the seats and rake back with getSeats and getRate.
 */
package com.calrevia.admin.ui.settings;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.layout.ComponentLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The table size and the house rake of a ring game: seats at the table and the rake in percent of
 * the pot, shown with the blinds chosen above it.
 */
public class RakePanel extends JPanel {
	private final JLabel blindsLabel = new JLabel();
	/**
	 * Starts at 10 seats and steps by 1 between 2 and 10, so getSeats always returns a value in
	 * that range.
	 */
	private final SpinnerNumberModel seatsModel = new SpinnerNumberModel(10, 2, 10, 1);
	/**
	 * Starts at 5 percent and steps by 1 between 0 and 10.
	 */
	private final SpinnerNumberModel rateModel = new SpinnerNumberModel(5, 0, 10, 1);

	public RakePanel() {
		super(new ComponentLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Messages.getString("RakePanel.Title")), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		add("left", new JLabel(Messages.getString("RakePanel.Blinds")));
		add("tab", blindsLabel);
		add("br left", new JLabel(Messages.getString("RakePanel.Seats")));
		add("tab", new JSpinner(seatsModel));
		add("br left", new JLabel(Messages.getString("RakePanel.Rate")));
		add("tab", new JSpinner(rateModel));
	}

	public void setBlinds(double smallBlind, double bigBlind) {
		// The label only displays the blinds and stores nothing; 0.5 and 1 show as the two
		// formatCash strings joined by " / ".
		blindsLabel.setText(Action.formatCash(smallBlind) + " / " + Action.formatCash(bigBlind));
	}

	public int getSeats() {
		return seatsModel.getNumber().intValue();
	}

	/** The rake in percent of the pot. */
	public int getRate() {
		return rateModel.getNumber().intValue();
	}
}
