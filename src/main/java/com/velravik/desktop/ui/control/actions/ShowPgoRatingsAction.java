/*
 * Seat menu action that opens the main window's ratings tab for the seated player. It passes the
 * player's name to the ratings panel, refreshes the panel and then shows the tab. The tooltip
 * names the player seated when the action is built.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ShowPgoRatingsAction extends AbstractAction {
    private int seat;

    /**
     * There is no super(name) call, so the label is set through putValue below.
     */
    public ShowPgoRatingsAction(final int pSeat) {
        seat = pSeat;
        final Object[] args = new Object[]{playerName()};
        putValue(Action.NAME, Messages.getString("ShowPlayerOnlineRatingsAction.ShowPGORatings"));
        putValue(
                Action.SHORT_DESCRIPTION,
                Messages.format(
                "ShowPlayerOnlineRatingsAction.ShowPGORatingsTooltipPattern", args));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // The name is read from the table at fire time, not taken from the constructor's tooltip
        // argument.
        AppController.getInstance().getMainWindow().getRatingsPanel().setPlayerName(playerName());
        AppController.getInstance().getMainWindow().getRatingsPanel().refresh();
        AppController.getInstance().getMainWindow().showRatingsTab();
    }

    private String playerName() {
        return AppController.getInstance().getTable().getPlayerName(seat);
    }
}
