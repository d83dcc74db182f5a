/*
 * Seat menu action that puts one chosen opponent into one seat: it selects the opponent, seats it
 * and, when the default bankroll is positive, gives that seat the bankroll. The enabled state is
 * decided once, when the action is built. Whether seats may change is checked again when the
 * action fires, so a menu item built before a lock still cannot move anyone.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.opponents.Opponent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action that changes the opponent in a seat.
 */
public class ChangeOpponentAction extends AbstractAction {
    private int seat;
    private Opponent opponent;

    public ChangeOpponentAction(final int pSeat, final Opponent pOpponent) {
        super(pOpponent.getName());
        seat = pSeat;
        opponent = pOpponent;
        putValue(Action.SHORT_DESCRIPTION, Messages.format("Actions.ChangeOpponentDescriptionPattern",
                new Object[]{pOpponent.getName()}));
        // The action is only ever disabled here, so a change to tournament mode or the seating
        // lock after construction has no effect on this instance.
        if (AppController.getInstance().isTournament() || AppController.getInstance().isSeatingLocked()) {
            setEnabled(false);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Messages.beginUserAction();

        if (AppController.getInstance().canChangeSeats()) {
            AppController.getInstance().selectOpponent(opponent);
            AppController.getInstance().seatOpponent(opponent, seat);

            final int bankroll = AppController.getInstance()
                    .getDefaultBankroll();

            // A default bankroll of zero or less leaves the seat's current bankroll as it was.
            if (bankroll > 0) {
                AppController.getInstance()
                        .getTablePanel().getSeat(seat).setBankroll(bankroll);
            }
        }
        // Runs even when the seat change was refused, so the panel redraws in both cases.
        AppController.getInstance().getTablePanel().refreshSeats();
    }
}
