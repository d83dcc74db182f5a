/*
 * An immutable repaint request that the queue merges into the area it repaints next.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Rectangle;

/**
 * A request to repaint an area of the table canvas; a full request repaints the whole canvas.
 */
public class RedrawRequest {

    private final Rectangle area;
    private final boolean full;

    public RedrawRequest(Rectangle area, boolean full) {
        // Copied, so that later changes to the caller's rectangle cannot move the request; a null
        // area stays null.
        this.area = area == null ? null : new Rectangle(area);
        this.full = full;
    }

    public Rectangle getArea() {
        return area;
    }

    public boolean isFull() {
        return full;
    }
}
