/*
 * Seat menu action that asks the controller to reload one seat's bankroll. It is enabled only for
 * an occupied seat and is disabled during tournaments or while seating is locked.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action that reloads the bankroll of a seat.
 */
public class ReloadBankrollAction extends AbstractAction {
    private int seat;

    public ReloadBankrollAction(final int pSeat) {
        super(Messages.getString("Actions.ReloadBankroll"));

        seat = pSeat;
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.ReloadBankrollDescription"));
        setEnabled(AppController.getInstance().getTable().isSeatOccupied(seat));
        // The tournament and lock check runs after the occupancy check and overrides it.
        if (AppController.getInstance().isTournament() || AppController.getInstance().isSeatingLocked()) {
            setEnabled(false);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Unlike the seat-change actions, nothing is checked again here, so the enabled state from
        // construction is the only gate.
        AppController.getInstance().reloadBankroll(seat);
    }
}
