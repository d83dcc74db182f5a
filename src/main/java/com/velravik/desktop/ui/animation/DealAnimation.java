/*
 * Moves the button image between seat points. setSource sets the resting seat. moveTo either jumps
 * straight to the new seat, when there is no source yet or deal animation is disabled, or starts a
 * 300 ms run along a Path. update advances progress and queues the old and new bounds for redraw;
 * when the run ends, the target becomes the new resting seat. loadImages has to run before any
 * bounds are computed, because currentBounds reads the image size.
 */
package com.velravik.desktop.ui.animation;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class DealAnimation extends Animation {

    private static Image buttonImage;

    long startTime;
    /**
     * Seat indexes. fromSlot −1 means there is no resting seat, so nothing is drawn; toSlot
     * becomes −1 after a run ends.
     */
    int fromSlot, toSlot;
    /**
     * Built on the first position request of a run and cleared by moveTo, so each run uses its own
     * endpoints.
     */
    Path path;
    float progress;

    public static void loadImages(RenderQueue renderQueue) {
        buttonImage = renderQueue.loadImage(Messages.getResourcePath("pix/button.png"));
    }

    @Override
    public void reset(RenderQueue renderQueue) {
        super.reset(renderQueue);
        this.fromSlot = -1;
        this.active = false;
    }

    public void setSource(final int slot) {
        this.fromSlot = this.toSlot = slot;
    }

    public void moveTo(final int slot) {
        // Jump case: fromSlot becomes the new seat and bounds are recomputed from it, while active
        // keeps its previous value.
        if (this.fromSlot < 0 || !this.useAnimation()) {
            this.fromSlot = slot;
            this.bounds = this.currentBounds();
            return;
        }

        this.toSlot = slot;
        this.startTime = System.currentTimeMillis();
        this.bounds = this.currentBounds();
        this.path = null;
        this.active = true;

        if (this.useAnimation()) {
            this.begin();
        }
    }

    @Override
    protected void paint(final Graphics2D g) {
        Point p = this.currentPosition();
        if (p == null) {
            return;
        }
        g.drawImage(buttonImage, p.x, p.y, null);
        if (AppController.getInstance().isDebug()) {
            g.drawImage(ServerState.debugIcon, p.x + 10, p.y + 10, null);
        }
    }

    Point currentPosition() {
        if (!this.active) {
            if (this.fromSlot < 0 || this.fromSlot >= this.table.seats.length) {
                return null;
            }
            return this.table.seats[this.fromSlot].getSeatPoint();
        }

        // The points passed to Path.create are the source seat point followed by the target seat
        // point twice; an out-of-range index yields no position.
        if (this.path == null) {
            if (this.fromSlot < 0 || this.fromSlot >= this.table.seats.length) {
                return null;
            }
            if (this.toSlot < 0 || this.toSlot >= this.table.seats.length) {
                return null;
            }
            Point source = this.table.seats[this.fromSlot].getSeatPoint();
            Point target = this.table.seats[this.toSlot].getSeatPoint();
            Point middle = this.table.seats[this.toSlot].getSeatPoint();
            this.path = Path.create(new Point[]{source, target, middle});
        }

        return this.path.pointAt(this.progress);
    }

    @Override
    public void update(final RenderQueue renderQueue) {
        if (!this.active) {
            return;
        }
        // Progress is the elapsed time over 300 ms, so 150 ms gives 0.5; anything above 1 ends the
        // run at the target seat.
        this.progress = (System.currentTimeMillis() - this.startTime) / 300f;
        if (this.progress > 1) {
            this.active = false;
            this.fromSlot = this.toSlot;
            this.toSlot = -1;
            this.finish();
            return;
        }

        // add(this) queues the old bounds through repaintRegion before bounds is replaced, and the
        // explicit request queues the new area, so both the trail and the new spot are repainted.
        Rectangle newBounds = this.currentBounds();
        renderQueue.add(this);
        if (newBounds != null) {
            renderQueue.add(new RedrawRequest(newBounds, false));
        }
        this.bounds = newBounds;
    }

    private Rectangle currentBounds() {
        Point p = this.currentPosition();

        if (p == null) {
            return null;
        }
        return new Rectangle(p.x, p.y, buttonImage.getWidth(null), buttonImage.getHeight(null));
    }

    @Override
    public RedrawRequest repaintRegion(final Rectangle region) {
        return new RedrawRequest(this.bounds, false);
    }

    private boolean useAnimation() {
        return Messages.preferences().getBoolean("USE_DEAL_ANIMATION", true) && !RenderQueue.disabled;
    }
}
