/*
 * Adds two hooks that the profile editor calls on a bot: its settings panel, left out when null,
 * and its preferences.
 */
package com.velravik.desktop.opponents;

import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;

import javax.swing.JPanel;

/**
 * A computer player with settings that a profile editor shows: its settings panel and the
 * preferences it was given.
 */
public interface GuiPlayer extends Player {

    JPanel iface_getPanel();

    Preferences iface_getPreferences();
}
