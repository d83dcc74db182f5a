/*
 * Draws a line of text over the canvas and keeps bounds on the text's own rectangle. An animated
 * label compares its text with the last one shown on every frame. On a change it queues the old
 * padded area, which erases the old text, and then the new one, measuring the text off-screen
 * because no canvas graphics is at hand then. A label that is not animated only records its text
 * when it paints, so it relies on repaints asked for elsewhere.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Objects;

/**
 * A line of text drawn over the table on a translucent background. Subclasses give the text, the
 * font and the place; an animated label is repainted whenever its text changes.
 */
public abstract class OverlayLabel extends Animation {

    /**
     * A 1x1 image's graphics, shared by all labels, used only to measure text in update; the calls
     * on it are synchronized because its font state is shared.
     */
    private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    /**
     * The text of the last repaint that update asked for; null at first, so a first non-null text
     * always counts as a change.
     */
    private String shownText;

    /** The text to show, or null for none. */
    protected abstract String getText();

    protected void setFont(Graphics2D g) {
        g.setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    /** The baseline start of a text of the given width. */
    protected Point getLocation(int width) {
        return new Point(10, 20);
    }

    protected Point getLocation(int width, FontMetrics metrics) {
        return getLocation(width);
    }

    protected void drawBackground(Graphics2D g, Rectangle r, int textWidth) {
        g.setColor(new Color(0, 0, 0, 140));
        g.fillRoundRect(r.x - 6, r.y - 2, textWidth + 12, r.height + 4, 8, 8);
    }

    protected Color getColor() {
        return Color.WHITE;
    }

    protected boolean isEnabledState() {
        return true;
    }

    protected boolean isVisibleState() {
        return true;
    }

    /** Whether the label follows changes of its text by itself. */
    protected boolean isAnimated() {
        return true;
    }

    @Override
    protected void paint(Graphics2D g) {
        String text = getText();
        if (!isAnimated()) {
            shownText = text;
        }
        // Nothing is drawn, and bounds keeps its old value, when there is no text or the label is
        // off.
        if (text == null || !isEnabledState() || !isVisibleState()) {
            return;
        }
        setFont(g);
        FontMetrics metrics = g.getFontMetrics();
        int width = metrics.stringWidth(text);
        Point p = getLocation(width, metrics);
        // The rectangle runs from one pixel above the ascent down through the full font height.
        // For a baseline at y 20, ascent 12 and height 15, that is y 7, height 16.
        Rectangle r = new Rectangle(p.x, p.y - metrics.getAscent() - 1, width, metrics.getHeight() + 1);
        drawBackground(g, r, width);
        g.setColor(getColor());
        g.drawString(text, p.x, p.y);
        bounds = r;
    }

    @Override
    public void update(RenderQueue renderQueue) {
        // A label that is not animated never queues repaints of its own.
        if (!isAnimated()) {
            return;
        }
        String text = getText();
        if (Objects.equals(text, shownText)) {
            return;
        }
        shownText = text;
        // The old area is queued first so that the previous text is erased. Before anything has
        // been painted, bounds is null and this request carries no area.
        renderQueue.add(new RedrawRequest(padded(bounds), false));
        if (text != null) {
            // The measuring here repeats the layout of paint, so the new bounds match what paint
            // will draw.
            synchronized (SCRATCH) {
                setFont(SCRATCH);
                FontMetrics metrics = SCRATCH.getFontMetrics();
                int width = metrics.stringWidth(text);
                Point p = getLocation(width, metrics);
                bounds = new Rectangle(p.x, p.y - metrics.getAscent() - 1, width, metrics.getHeight() + 1);
            }
            // When the text has become null, only the old area is repainted and bounds keeps the
            // old rectangle.
            renderQueue.add(new RedrawRequest(padded(bounds), false));
        }
    }

    /** The area of a text with its background. */
    private static Rectangle padded(Rectangle r) {
        // Covers the drawn background, which reaches 6 pixels past each side of the text, with
        // room to spare. For example (10, 8, 50, 15) becomes (-2, 4, 94, 23).
        return r == null ? null : new Rectangle(r.x - 12, r.y - 4, r.width + 44, r.height + 8);
    }
}
