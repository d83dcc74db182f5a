/*
 * A combo box of hand-count filter labels that turns the chosen label into a numeric limit and
 * hands it to a HandList through setHandLimit. Each selection change runs applySelectedLimit,
 * which matches the selected text against the fixed labels. setSelectedLimit lets code pick an
 * entry by index and push its limit at once.
 */
package com.velravik.desktop.stats;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

import com.velravik.desktop.app.Messages;

public class HandCountComboBox extends JComboBox implements ItemListener {

	private static final String last25Label = Messages.getString("GameFilterMenu.Last25");

	private static final String last50Label = Messages.getString("GameFilterMenu.Last50");

	private static final String last100Label = Messages.getString("GameFilterMenu.Last100");

	private static final String last250Label = Messages.getString("GameFilterMenu.Last250");

	private static final String last500Label = Messages.getString("GameFilterMenu.Last500");

	private static final String last1000Label = Messages.getString("GameFilterMenu.Last1000");

	private static final String last2000Label = Messages.getString("GameFilterMenu.Last2000");

	private static final String last5000Label = Messages.getString("GameFilterMenu.Last5000");

	private static final String allHandsLabel = Messages.getString("GameFilterMenu.AllHands");

	/**
	 * The order here fixes the indices for setSelectedLimit: index 0 means 25 hands and index 8
	 * means all hands.
	 */
	public static final String[] filterLabels = { last25Label, last50Label, last100Label, last250Label, last500Label,
			last1000Label, last2000Label, last5000Label, allHandsLabel };

	private HandList callback;

	public HandCountComboBox(HandList callback) {
		super(filterLabels);
		this.callback = callback;
		this.addItemListener(this);
	}

	/**
	 * Swing fires this for both the deselect and the select event of one change, and both read the
	 * current selection, so the same limit is applied twice.
	 */
	public void itemStateChanged(ItemEvent e) {
		applySelectedLimit();
	}

	// -1 means no limit on the number of hands
	private void applySelectedLimit() {
		String limit = (String) getSelectedItem();
		// Matching is by label text. A selection equal to none of the labels leaves the current
		// limit unchanged.
		if (limit.equals(allHandsLabel)) {
			callback.setHandLimit(-1);
		} else if (limit.equals(last25Label)) {
			callback.setHandLimit(25);
		} else if (limit.equals(last50Label)) {
			callback.setHandLimit(50);
		} else if (limit.equals(last100Label)) {
			callback.setHandLimit(100);
		} else if (limit.equals(last250Label)) {
			callback.setHandLimit(250);
		} else if (limit.equals(last500Label)) {
			callback.setHandLimit(500);
		} else if (limit.equals(last1000Label)) {
			callback.setHandLimit(1000);
		} else if (limit.equals(last2000Label)) {
			callback.setHandLimit(2000);
		} else if (limit.equals(last5000Label)) {
			callback.setHandLimit(5000);
		}
	}

	public void setSelectedLimit(int i) {
		setSelectedIndex(i);
		// setSelectedIndex fires the listener only when the index actually changes, so the limit
		// is applied explicitly here.
		applySelectedLimit();
	}
}
