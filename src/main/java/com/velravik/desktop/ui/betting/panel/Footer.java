/*
 * Paints the bet panel's full-width action button as a gradient rounded bar with the action
 * command centred on it. The enabled, armed, pressed and dirty flags, the position, the fonts and
 * actionCommand come from AbstractComponent. queueRedraw marks the bar dirty when its label has
 * changed since the last paint, and paintComponent records the label it painted.
 */
package com.velravik.desktop.ui.betting.panel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import com.velravik.desktop.ui.animation.RenderQueue;

/**
 * The bottom row of the bet panel: the button that makes the bet or raise the panel shows. Its
 * label is the action command; a click fires it to the listeners.
 */
public class Footer extends AbstractComponent {

    private static final int HEIGHT = 28;
    /**
     * The label at the last paint, compared with actionCommand in queueRedraw.
     */
    private String paintedText = "";

    public Footer() {
        actionCommand = "";
    }

    @Override
    public int getWidth() {
        return BetPanel.panelWidth;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public Rectangle getDrawBounds() {
        // Reaches one pixel before the bar and two past its far edges, leaving margin for the
        // antialiased and thicker pressed outline.
        return new Rectangle(posX - 1, posY - 1, getWidth() + 3, HEIGHT + 3);
    }

    @Override
    public void queueRedraw(RenderQueue queue) {
        // Only an enabled footer is marked dirty here, since a disabled one paints nothing.
        if (enabled && !paintedText.equals(actionCommand)) {
            dirty = true;
        }
        super.queueRedraw(queue);
    }

    @Override
    public void paintComponent(Graphics2D g) {
        // Returning before paintedText is set means a label changed while disabled is still
        // noticed once the footer is enabled again.
        if (!enabled) {
            return;
        }
        paintedText = actionCommand;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The sunken look needs both armed and pressed; pressed alone only thickens and whitens
        // the outline.
        boolean down = armed && pressed;
        g.setPaint(new GradientPaint(0, posY, down ? BetPanel.accentDark : BetPanel.accent,
                0, posY + HEIGHT, down ? BetPanel.accent : BetPanel.accentDark));
        g.fillRoundRect(posX, posY, getWidth() - 1, HEIGHT - 1, 8, 8);
        g.setStroke(new BasicStroke(pressed ? 1.6f : 1f));
        g.setColor(pressed ? Color.WHITE : new Color(120, 60, 0));
        g.drawRoundRect(posX, posY, getWidth() - 1, HEIGHT - 1, 8, 8);
        // The stroke is reset so later painting with the same graphics is not drawn thick.
        g.setStroke(new BasicStroke(1f));
        g.setFont(largeFont);
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.BLACK);
        int shift = down ? 1 : 0;
        // The text is centred in the bar, and when sunken it shifts one pixel down and right.
        g.drawString(actionCommand, posX + (getWidth() - fm.stringWidth(actionCommand)) / 2 + shift,
                posY + (HEIGHT - fm.getHeight()) / 2 + fm.getAscent() + shift);
    }
}
