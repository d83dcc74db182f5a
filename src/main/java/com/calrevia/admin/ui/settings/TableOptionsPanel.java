/*
 * Four spinners for room limits: two LimitFields whose maximum follows the chosen structure, and
 * two plain time-out counters. setMaxPlayers remembers the structure's limit and applies it to
 * both LimitFields only while shootout mode is off, and setShootoutMode(false) applies the
 * remembered limit again. The panel never sets the one-table limit itself, so the getters hand the
 * fields out for that.
 */
package com.calrevia.admin.ui.settings;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.layout.ComponentLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Room options shared by ring games and tournaments: how many players the room takes, how many
 * seats are kept, and how many time-outs a seated or an away player may run up before the room
 * acts. In shootout mode the players and seats are held to one table.
 */
public class TableOptionsPanel extends JPanel {

	/** A number field whose highest value can be changed; a value above it comes down to it. */
	public static class LimitField extends JSpinner {
		LimitField(int value, int min, int max) {
			super(new SpinnerNumberModel(value, min, max, 1));
		}

		/**
		 * Raises or lowers the maximum and pulls a larger current value down to it: a value of 10
		 * becomes 6 after setLimit(6), and a later setLimit(10) leaves it at 6.
		 */
		public void setLimit(int limit) {
			SpinnerNumberModel m = (SpinnerNumberModel) getModel();
			m.setMaximum(Integer.valueOf(limit));
			if (m.getNumber().intValue() > limit)
				m.setValue(Integer.valueOf(limit));
		}
	}

	private final LimitField playersField = new LimitField(10, 2, 10);
	private final LimitField seatsField = new LimitField(10, 1, 10);
	private final SpinnerNumberModel playerTimeouts = new SpinnerNumberModel(3, 0, 20, 1);
	private final SpinnerNumberModel unregPlayerTimeouts = new SpinnerNumberModel(1, 0, 20, 1);
	/**
	 * Kept so that leaving shootout mode can restore the structure's limit; it starts at the
	 * fields' own maximum of 10.
	 */
	private int maxPlayers = 10;
	private boolean shootoutMode;

	public TableOptionsPanel() {
		super(new ComponentLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Messages.getString("TableOptionsPanel.Title")), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		add("left", new JLabel(Messages.getString("TableOptionsPanel.Players")));
		add("tab", playersField);
		add("br left", new JLabel(Messages.getString("TableOptionsPanel.Seats")));
		add("tab", seatsField);
		add("br left", new JLabel(Messages.getString("TableOptionsPanel.PlayerTimeouts")));
		add("tab", new JSpinner(playerTimeouts));
		add("br left", new JLabel(Messages.getString("TableOptionsPanel.AwayTimeouts")));
		add("tab", new JSpinner(unregPlayerTimeouts));
	}

	public int getPlayerTimeouts() {
		return playerTimeouts.getNumber().intValue();
	}

	public int getUnregPlayerTimeouts() {
		return unregPlayerTimeouts.getNumber().intValue();
	}

	/** The most players the chosen structure takes; outside shootout mode both fields go up to it. */
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
		// In shootout mode only the value is stored, so the fields keep whatever limit was last
		// put on them.
		if (!shootoutMode) {
			playersField.setLimit(maxPlayers);
			seatsField.setLimit(maxPlayers);
		}
	}

	/** Leaving shootout mode lifts the one-table limits again. */
	public void setShootoutMode(boolean on) {
		shootoutMode = on;
		// Turning shootout mode on changes no limit here.
		if (!on)
			setMaxPlayers(maxPlayers);
	}

	public LimitField getPlayersField() {
		return playersField;
	}

	public LimitField getSeatsField() {
		return seatsField;
	}
}
