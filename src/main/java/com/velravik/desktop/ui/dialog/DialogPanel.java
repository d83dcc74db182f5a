/*
 * Lets dialog content panels fill their whole area with their own colour, or else with one
 * background shared by all of them, and falls back to normal panel painting when neither is set.
 */
package com.velravik.desktop.ui.dialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import com.velravik.desktop.ui.common.ColorPalette;

/**
 * The content panel of the dialogs: it paints itself in its own fill colour, or, without one, in
 * the dialogs' shared default background, which follows the theme.
 */
public class DialogPanel extends JPanel {

    /** Background of every dialog panel without a fill colour of its own; may be null. */
    public static Color defaultBackground = ColorPalette.background;

    /**
     * Null means the shared default background is used.
     */
    private Color fillColor;

    public DialogPanel() {
        super();
    }

    public DialogPanel(LayoutManager layout) {
        super(layout);
    }

    /** The panel's own fill colour, or null when it uses the default background. */
    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        // Repainted at once so the new colour shows.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The panel's own colour wins; changing the shared default repaints no panel by itself and
        // only shows at the next repaint.
        Color fill = fillColor != null ? fillColor : defaultBackground;
        if (fill == null) {
            // With no colour at all, the inherited painting runs, which follows the panel's
            // opacity and background.
            super.paintComponent(g);
            return;
        }
        g.setColor(fill);
        // Here the whole area is filled and the inherited painting is skipped.
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
