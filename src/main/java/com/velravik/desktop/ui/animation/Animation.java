/*
 * Base of the canvas elements that the frame loop drives. reset ties an element to a queue and its
 * canvas, and begin and finish put the element into the queue's running set and take it out again.
 * The queue calls update every frame and paint on each repaint. Subclasses keep bounds current so
 * that the queue knows which area to repaint.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import com.velravik.desktop.app.AppContext;

/**
 * An element of the table canvas that the {@link RenderQueue} paints and updates every frame:
 * chips, the dealer button, labels. While active it moves; {@link #begin()} and {@link #finish()}
 * mark the start and end of a move, and the area it covers is kept in {@link #bounds}.
 */
public abstract class Animation {

    /** The table canvas that the element is drawn on. */
    protected AppContext table;
    /** The area the element covers, or null when it draws nothing. */
    protected Rectangle bounds;
    /**
     * Cleared by reset and finish; subclasses set it while a move runs, and isActive reports it.
     */
    protected boolean active;

    private RenderQueue renderQueue;

    /** Puts the element on the queue's table, at rest. */
    public void reset(RenderQueue renderQueue) {
        // reset must run before begin, finish or invalidate, since those use the queue stored
        // here.
        this.renderQueue = renderQueue;
        this.table = renderQueue.getTable();
        this.active = false;
    }

    protected abstract void paint(Graphics2D g);

    /** Called every frame: advances a move and asks for the repaints it needs. */
    public abstract void update(RenderQueue renderQueue);

    /** A move starts: the queue keeps the frames coming. */
    protected void begin() {
        renderQueue.start(this);
    }

    /** A move ends: the element is repainted where it rests. */
    protected void finish() {
        active = false;
        renderQueue.stop(this);
        // The element leaves the running set first, and then the area in its bounds is queued, so
        // it is repainted where it rests; a null bounds queues nothing.
        renderQueue.add(this);
    }

    /** Asks for a repaint of an area of the canvas. */
    protected void invalidate(Rectangle area) {
        renderQueue.add(new RedrawRequest(area, false));
    }

    public RedrawRequest repaintRegion(Rectangle region) {
        // The request is built from bounds; when bounds is null, the request has no area and
        // submit ignores it.
        return new RedrawRequest(bounds, false);
    }

    public boolean isActive() {
        return active;
    }
}
