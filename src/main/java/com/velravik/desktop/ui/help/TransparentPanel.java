package com.velravik.desktop.ui.help;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A non-opaque panel with a {@code BorderLayout} and 6 pixel gaps.
 */
public class TransparentPanel extends JPanel {

    public TransparentPanel() {
        // Gaps of 6 pixels; non-opaque so the parent's background shows through.
        setLayout(new BorderLayout(6, 6));
        setOpaque(false);
    }
}
