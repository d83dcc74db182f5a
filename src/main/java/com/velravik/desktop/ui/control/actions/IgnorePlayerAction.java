/*
 * Seat menu action that flips a per-player chat-ignore flag kept in the preferences. The key is
 * built from the seated player's upper-cased name, passed through Preferences.munkString. The
 * action is enabled only for an occupied seat while online.
 */
package com.velravik.desktop.ui.control.actions;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class IgnorePlayerAction extends AbstractAction {
    private int seat;

    public IgnorePlayerAction(final int pSeat) {
        super(Messages.getString("Actions.IgnorePlayer"));
        seat = pSeat;
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.IgnorePlayerDescription"));
        setEnabled(AppController.getInstance().getTable().isSeatOccupied(seat));
        if (!AppController.getInstance().isOnline()) {
            setEnabled(false);
        }
    }

    public boolean isIgnored() {
        return Messages.getPreferences().getBoolean(ignoreKey(), false);
    }

    /**
     * Upper-casing makes names that differ only in case, such as "ab" and "AB", share one flag.
     * The key is built from the game info's player at this seat, so that player must be present
     * there.
     */
    private String ignoreKey() {
        return "IGNORE_CHAT_"
                + Preferences.munkString(AppController.getInstance().getGameInfo()
                        .getPlayer(seat).getName().toUpperCase());
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        // A key that has never been stored reads as false, so the first use turns ignoring on.
        final boolean ignore = !isIgnored();

        Messages.getPreferences().putBoolean(ignoreKey(), ignore);
    }

}
