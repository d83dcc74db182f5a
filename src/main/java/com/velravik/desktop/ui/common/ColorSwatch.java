/*
 * Shows a colour as a filled square, keeping the colour as the component's background, so getColor
 * and setColor just read and write it. A click on an editable swatch opens JColorChooser and
 * applies the colour chosen there.
 */
package com.velravik.desktop.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * A small square of one colour. An editable swatch opens a colour chooser when clicked and takes
 * the colour chosen there.
 */
public class ColorSwatch extends JComponent {

    /**
     * False by default, so clicks do nothing until setEditable(true).
     */
    private boolean editable;

    public ColorSwatch() {
        setOpaque(true);
        setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        setSwatchSize(16, 16);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (editable) {
                    // A modal chooser that starts from the current colour; cancel returns null and
                    // keeps the colour.
                    Color c = JColorChooser.showDialog(ColorSwatch.this, null, getColor());
                    if (c != null) {
                        setColor(c);
                    }
                }
            }
        });
    }

    /**
     * Sets the preferred and minimum sizes but not the maximum, so a layout may still stretch the
     * swatch.
     */
    public void setSwatchSize(int width, int height) {
        Dimension d = new Dimension(width, height);
        setPreferredSize(d);
        setMinimumSize(d);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public Color getColor() {
        return getBackground();
    }

    public void setColor(Color color) {
        setBackground(color);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        // Fills the whole area; Swing paints the line border over it afterwards.
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
