/*
 * Seat menu action that opens a HandEvaluationDialog for the hand range the current game's
 * analyzer holds for one seat's player. It does nothing when the seat is not in the hand, when no
 * analyzer exists for the game, or when the player model has no range.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.core.analysis.HandAnalyzer;
import com.velravik.desktop.core.analysis.HandRange;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.handeval.HandEvaluationDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action that shows the weights of a player's hands.
 */
public class ShowWeightsAction extends AbstractAction {
    private int seat;

    public ShowWeightsAction(final int pSeat) {
        super(Messages.getString("Actions.ShowWeights"));
        seat = pSeat;
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.ShowWeightsDescription"));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Messages.beginUserAction();

        // A seat that is not in the current hand returns before the analyzer is looked up.
        if (!AppController.getInstance().getGameInfo().
                inGame(seat)) {
            return;
        }

        final String sPlayerName = AppController.getInstance().getTable().getPlayerName(seat);
        final HandAnalyzer pAnalyzer = HandAnalyzer.forGame(AppController.getInstance().getGameInfo());
        // A null analyzer or a null range ends the action silently, with no dialog and no message.
        if (pAnalyzer != null) {
            final HandRange hr = pAnalyzer.getPlayerModel(seat).getRange();
            if (hr != null) {
                HandEvaluationDialog.create(hr, 16, sPlayerName).open();
            }
        }
    }
}
