/*
 * Menu action that hands quitting entirely to AppController.quit. It holds no state and never
 * changes its own enabled state.
 */
package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action that quits the application.
 */
public class QuitAction extends AbstractAction {
    public QuitAction() {
        super(Messages.getString("Actions.Quit"));
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("Actions.QuitDescription"));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        AppController.getInstance().quit();
    }
}
