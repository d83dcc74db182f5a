package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Menu item whose value is saved into the preferences and restored
 * when creating it.
 */
public class PreferenceCheckBoxItem extends JCheckBoxMenuItem implements ActionListener {

    private String prefKey;
    /**
     * Package-private, unlike prefKey.
     */
    boolean defaultValue;

    public PreferenceCheckBoxItem(final String text, final String tooltip, final String pPrefKey,
            final boolean pDefaultValue) {
        super(text);
        prefKey = pPrefKey;
        defaultValue = pDefaultValue;
        // The preference is restored only here; later changes made elsewhere are not reflected.
        setSelected(readPreference());
        setToolTipText(tooltip);

        // Programmatic setSelected fires no action event, so only user clicks write the
        // preference.
        addActionListener(this);
    }

    /**
     * Reads preference value.
     *
     * @return preference value
     */
    public boolean readPreference() {
        return Messages.getPreferences().getBoolean(prefKey, defaultValue);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Every time item is pressed let's store value

        Messages.getPreferences().putBoolean(prefKey, isSelected());
    }
}
