package com.velravik.desktop.ui.control.actions;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.control.AmountDisplay;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * Application-menu checkbox that toggles how chip amounts on the table are rendered -- cash or a
 * big-blind multiple such as {@code 1.5BB}. The state is held by
 * {@link com.velravik.desktop.ui.control.AmountDisplay}.
 */
public class ShowAmountsInBigBlindsItem extends JCheckBoxMenuItem {

    /** Builds the "Show Amounts in Big Blinds" checkbox bound to the {@link AmountDisplay} setting. */
    public ShowAmountsInBigBlindsItem() {
        super(Messages.getString("PokerAppMenu.ShowAmountsInBigBlinds"));
        setToolTipText(Messages.getString("PokerAppMenu.ShowAmountsInBigBlindsToolTip"));
        // Read live from the setting so the menu stays correct however the toggle changes.
        final JToggleButton.ToggleButtonModel model = new JToggleButton.ToggleButtonModel() {
            @Override
            public boolean isSelected() {
                return AmountDisplay.isShowingInBigBlinds();
            }

            @Override
            public void setSelected(final boolean set) {
                // No change means no preference write and no repaint.
                if (set == AmountDisplay.isShowingInBigBlinds()) {
                    return;
                }
                // super.setSelected compares against isSelected(), which still returns the old
                // setting here. It must run before the setting changes, or it returns without
                // firing change events.
                super.setSelected(set);
                AmountDisplay.setShowingInBigBlinds(set);
                // Repaint now so every displayed amount switches to the new unit.
                final AppController app = AppController.getInstance();
                if (app != null && app.getTablePanel() != null) {
                    app.getTablePanel().repaintAll();
                }
            }
        };
        setModel(model);
    }
}
