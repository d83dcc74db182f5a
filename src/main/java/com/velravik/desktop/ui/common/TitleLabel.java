/*
 * Paints a label's background colour at a set partial opacity, then lets the label draw its text
 * and icon over it.
 */
package com.velravik.desktop.ui.common;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * A label for a title bar whose background is painted with the given opacity, 0 clear to 1
 * solid, over what lies behind it.
 */
public class TitleLabel extends JLabel {

    /**
     * Alpha share of the background fill, from 0 (clear) to 1 (solid).
     */
    private final double opacity;

    public TitleLabel(double opacity, String text, int alignment) {
        super(text, alignment);
        this.opacity = opacity;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color bg = getBackground();
        // The opacity becomes an alpha from 0 to 255, e.g. 0.5 gives Math.round(127.5) = 128; a
        // value outside 0 to 1 makes the Color constructor throw.
        g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), (int) Math.round(255 * opacity)));
        g.fillRect(0, 0, getWidth(), getHeight());
        // The fill comes first so that the inherited painting draws the text over it.
        super.paintComponent(g);
    }
}
