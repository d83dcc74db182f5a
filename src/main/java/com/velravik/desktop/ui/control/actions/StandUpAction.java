/*
 * Seat menu action that takes the user out of an online game. It stops play and then stands up.
 * The enabled state needs an occupied seat, online play, no tournament and unlocked seating, all
 * read once at construction.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import com.velravik.desktop.app.Messages;

/**
 * Action that makes the player stand up from the table.
 */
public class StandUpAction extends AbstractAction {
    private int seat;

    public StandUpAction(final int pSeat) {
        super(Messages.getString("Actions.StandUp"));
        seat = pSeat;
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.StandUpDescription"));
        setEnabled(AppController.getInstance().getTable().isSeatOccupied(seat) && AppController.getInstance().isOnline()
                && !AppController.getInstance().isTournament() && !AppController.getInstance().isSeatingLocked());
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The online state is checked again at fire time, since it may have changed after the menu
        // was built. Only this condition is checked again.
        if (AppController.getInstance().isOnline()) {
            // Playing is switched off before standUp is called.
            AppController.getInstance().setPlaying(false);
            AppController.getInstance().standUp();
        }
    }
}
