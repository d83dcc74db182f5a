/*
 * Contract of the hand-drawn canvas elements. Each frame the queue calls update and then
 * queueRedraw; on each repaint it calls resetPainted and then paint. add(Drawable) asks
 * getRepaintArea with a null clip and skips a null answer.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A hand-drawn element of the table canvas that the {@link RenderQueue} paints: it asks for its own
 * repaints, paints once per frame and tells which part of the canvas it covers.
 */
public interface Drawable {

    /**
     * Called once, when the queue registers the element.
     */
    void attach(RenderQueue renderQueue);

    void update();

    /** Submits a repaint of the element to the queue when it changed. */
    void queueRedraw(RenderQueue renderQueue);

    /** Lets the element paint again in the next frame. */
    void resetPainted();

    boolean intersects(Rectangle area);

    void paint(Graphics2D g);

    /** The area to repaint for the element, or null when it draws nothing. */
    RedrawRequest getRepaintArea(Rectangle clip);
}
