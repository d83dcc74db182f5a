/*
 * Seat menu action that builds a new opponent through OpponentFactory and places it in one seat.
 * The opponent must match the table: a limit player for a limit game, a no-limit player otherwise.
 * On a mismatch the user gets a dialog and no one is seated. Seat-change permission is checked
 * once at construction for the enabled state and again when the action fires.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.opponents.OpponentFactory;
import com.velravik.desktop.opponents.OpponentManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Action that creates an opponent and seats it.
 */
public class CreateOpponentAction extends AbstractAction {
    private int seat;

    public CreateOpponentAction(final int pSeat) {
        super(Messages.getString("Actions.CreateOpponent"));
        seat = pSeat;
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.CreateOpponentDescription"));
        if (AppController.getInstance().isTournament() || AppController.getInstance().isSeatingLocked()) {
            setEnabled(false);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Messages.beginUserAction();

        final AppController app = AppController.getInstance();
        if (app.canChangeSeats()) {
            final Opponent opponent = OpponentFactory.createOpponent(app);
            // When the factory returns null, everything is skipped, including the seat refresh.
            if (opponent != null) {
                // The profile is ensured before the limit check, so a rejected opponent still ends
                // up with a profile.
                OpponentManager.ensureProfile(opponent.getName());
                if (opponent.isLimitPlayer() != app.getTablePanel().isLimitGame()) {
                    // The message describes the table's game type: at a limit table, a no-limit
                    // opponent gets the limit-player message.
                    final String message = app.getTablePanel().isLimitGame()
                            ? Messages.getString("Actions.CreateOpponentIsLimitPlayer")
                            : Messages.getString("Actions.CreateOpponentIsNoLimitPlayer");
                    JOptionPane.showMessageDialog(app, message);
                } else {
                    // The opponent is assigned first and seated second.
                    app.assignOpponent(opponent, seat);
                    app.seatOpponent(opponent, seat);
                }
                app.getTablePanel().refreshSeats();
            }
        }
    }
}
