/*
 * Base of the dialogs shown in the overlay panel. activate stores the overlay and builds the
 * layout: an accent-bordered panel with an optional styled title bar on top and the content from
 * buildContent in the centre. Subclasses override getTitle and buildContent to fill it in, and
 * isStackable and resume to decide how they share the overlay with other dialogs. close takes the
 * dialog off the overlay and tells the overlay whether it was accepted.
 */
package com.velravik.desktop.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.ui.common.ColorPalette;

/**
 * A dialog shown over the table in the {@link OverlayPanel}: a styled header with its title above
 * the content that the subclass builds. Closing it hands the overlay back to the dialog below it,
 * if any.
 */
public class BasePanel extends JPanel {

    /**
     * Set by activate; while it is null, close does nothing.
     */
    private OverlayPanel overlay;

    /** Called when the overlay shows the dialog: builds its header and content. */
    public void activate(OverlayPanel overlay) {
        // The overlay is stored before the layout is built, so it is already in place while the
        // content is created.
        setOverlay(overlay);
        initLayout();
    }

    public void setOverlay(OverlayPanel overlay) {
        this.overlay = overlay;
    }

    public OverlayPanel getOverlay() {
        return overlay;
    }

    /** Lays the header and the content out afresh. */
    public void initLayout() {
        // Clearing first lets the layout be rebuilt without doubling the header and the content.
        removeAll();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(ColorPalette.ACCENT, 2));
        JLabel header = createStyledHeader();
        if (header != null) {
            add(header, BorderLayout.NORTH);
        }
        JPanel content = buildContent();
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
        // Revalidation lays the new children out.
        revalidate();
    }

    /** The title of the dialog, or null for none. */
    public JLabel getTitle() {
        return null;
    }

    /** The body of the dialog. */
    public JPanel buildContent() {
        // By default the body is an empty dialog panel.
        return new DialogPanel();
    }

    /** The title, styled as the header bar of an overlay dialog. */
    protected JLabel createStyledHeader() {
        JLabel title = getTitle();
        if (title == null) {
            return null;
        }
        // Made opaque so that the accent background is actually painted behind the title text.
        title.setOpaque(true);
        title.setBackground(ColorPalette.ACCENT);
        title.setForeground(Color.WHITE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        return title;
    }

    /** Puts the keyboard focus on the dialog's input. */
    public void focusInput() {
        requestFocusInWindow();
    }

    /** Whether the dialog may be shown over another one. */
    public boolean isStackable() {
        return false;
    }

    /** Called when the dialog above this one closes; true to show this one again. */
    public boolean resume(boolean proceed) {
        return true;
    }

    /** Closes the dialog; proceed tells whether it was accepted. */
    public void close(boolean proceed) {
        if (overlay != null) {
            // The dialog leaves the overlay first, then the overlay pops it and learns whether it
            // was accepted.
            overlay.remove(this);
            overlay.popOverlay(this, proceed);
        }
    }

    public AppController getController() {
        return AppController.getInstance();
    }
}
