/*
 * Seat menu action that jumps to the main window's players tab with the seated player selected. It
 * refreshes the tab, selects the player and shows the tab, in that order. The tooltip names the
 * player seated when the action is built.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ShowInPlayersTabAction extends AbstractAction {
    private int seat;

    /**
     * No name goes to the super constructor, so the label is set through putValue instead.
     */
    public ShowInPlayersTabAction(final int pSeat) {
        seat = pSeat;
        final Object[] args = new Object[]{playerName()};
        putValue(Action.NAME, Messages.getString("ShowPlayerInPlayersTabAction.ShowInPlayersTab"));
        putValue(
                Action.SHORT_DESCRIPTION,
                Messages.format(
                "ShowPlayerInPlayersTabAction.ShowInPlayersTabTooltipPattern", args));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        AppController.getInstance().getMainWindow().getPlayersTab().refresh();
        // The name is looked up again rather than taken from the tooltip, so it follows whoever
        // sits in the seat when the action fires.
        AppController.getInstance().getMainWindow().selectPlayer(playerName(), false);
        AppController.getInstance().getMainWindow().showPlayersTab();
    }

    private String playerName() {
        return AppController.getInstance().getTable().getPlayerName(seat);
    }
}
