/*
 * Seat menu action that asks the controller for chips for one seat. It is enabled only when the
 * seat is occupied, the client is online, no tournament is running and seating is unlocked.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RequestChipsAction extends AbstractAction {
	private int seat;

	public RequestChipsAction(final int pSeat) {
        super(Messages.getString("Actions.RequestChips"));
		seat = pSeat;
		putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.RequestChipsDescription"));
		// All four conditions are read once, at construction. None is checked again when the
		// action fires.
		setEnabled(AppController.getInstance().getTable().isSeatOccupied(seat) && AppController.getInstance()
				.isOnline() && !AppController.getInstance().isTournament() && !AppController.getInstance().isSeatingLocked());
	}
	
    @Override
	public void actionPerformed(final ActionEvent e) {
		AppController.getInstance().requestChips(seat);
	}

}
