/*
 * Seat menu action that empties one seat. It is disabled at construction during tournaments or
 * while seating is locked. When it fires, it checks again whether seats may change before clearing
 * and redrawing.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action that clears a seat.
 */
public class ClearSeatAction extends AbstractAction {
    private int seat;

    public ClearSeatAction(final int pSeat) {
        super(Messages.getString("Actions.ClearSeat"));
        seat = pSeat;
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.ClearSeatDescription"));
        if (AppController.getInstance().isTournament() || AppController.getInstance().isSeatingLocked()) {
            setEnabled(false);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Messages.beginUserAction();

        // A refused change skips the refresh as well, so nothing on the panel moves.
        if (AppController.getInstance().canChangeSeats()) {
            AppController.getInstance().clearSeat(seat);
            AppController.getInstance().getTablePanel().refreshSeats();
        }
    }
}
