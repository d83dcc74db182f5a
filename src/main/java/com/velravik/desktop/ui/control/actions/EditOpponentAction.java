/*
 * Seat menu action whose label carries the seated player's name. It opens that player's opponent
 * editor and then reassigns the edited opponent to the seat. The enabled state needs an occupied
 * seat and unlocked seating, and both are read once at construction.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.opponents.OpponentManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class EditOpponentAction extends AbstractAction {
	private int seat;

    private static Object[] playerArgs(final int pSeat) {
        return new Object[]{AppController.getInstance().getTable().getPlayerName(pSeat)};
    }

	public EditOpponentAction(final int pSeat) {
        super(Messages.format("Actions.EditOpponentPattern", playerArgs(pSeat)));
		seat = pSeat;
		
		putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.EditOpponentDescription"));
		
		setEnabled(AppController.getInstance().getTable().isSeatOccupied(seat));
        // The lock check runs after the occupancy check, so a locked table disables the action
        // even for an occupied seat.
        if (AppController.getInstance().isSeatingLocked()) {
            setEnabled(false);
        }
	}
	
    @Override
	public void actionPerformed(final ActionEvent e) {
		final AppController app = AppController.getInstance();
		
		final String sPlayerName = app.getTable().getPlayerName(seat);
		
		// The && short-circuits, so ensureProfile is not called when seats cannot change, and a
		// false result skips loading.
		if (app.canChangeSeats() && OpponentManager.ensureProfile(sPlayerName)) {
			final Opponent pOpponent = Opponent.load(sPlayerName);
			
			if (pOpponent != null) {
				pOpponent.openEditor();
				// The result is saved back under the same name the opponent was loaded with.
				pOpponent.saveAs(sPlayerName);
				
				// The seat receives the loaded and edited object, not the opponent that was there
				// before.
				app.assignOpponent(pOpponent, seat);
			}
		}
	}

}
