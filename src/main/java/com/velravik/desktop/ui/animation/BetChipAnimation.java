/*
 * Animates one seat's bet chips between the seat's chip anchor and a fixed pot point that depends
 * on the table layout. reset ties the animation to its seat. collectToSeat and collectToPot each
 * take a snapshot of the seat's chip state into savedPoints. When chip animation is enabled and
 * the render queue is not disabled, they start a 500 ms timed run; otherwise they only queue a
 * repaint. On each tick, update turns the elapsed time into an eased blend, and paint draws the
 * chips at the position interpolate derives from that blend.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import com.velravik.desktop.app.Messages;

public class BetChipAnimation extends Animation {

    private static final int DURATION_MS = 500;

    /**
     * Pot-side target coordinates; interpolate picks the compact or default pair from
     * table.compactLayout.
     */
    private static final int COMPACT_X = 370, COMPACT_Y = 267,
            DEFAULT_X = 390, DEFAULT_Y = 365;

    private int seatIndex;
    /**
     * Fraction of the way from the seat anchor to the pot point after easing: 0 draws at the
     * anchor and 1 draws at the pot point.
     */
    private float blend;
    private long startTime;
    private boolean reversed;
    /**
     * Chip state captured when a collect starts: index 0 is an amount, indexes 1 and 2 feed
     * drawChipsBetween, and indexes 3 and 4 are the starting x and y.
     */
    private double[] savedPoints;

    public BetChipAnimation(final int seatIndex) {
        this.seatIndex = seatIndex;
    }

    @Override
    public void reset(RenderQueue renderQueue) {
        super.reset(renderQueue);

        Point point = this.table.seats[this.seatIndex].getAnchor();
        this.bounds = new Rectangle(point.x, point.y, 100, 50);
        this.blend = 0.0F;
        this.table.seats[this.seatIndex].animation = this;
        this.savedPoints = null;
    }

    // Moves the chip position from the seat towards the pot by the current blend
    private Point interpolate(double[] points) {
        // Example in the default layout: an anchor at (190, 165) with blend 0.5 gives x = 190 +
        // 200 * 0.5 = 290 and y = 165 + 200 * 0.5 = 265; the int casts truncate toward zero.
        int x = (int) points[3],
                y = (int) points[4];

        if (this.active && this.blend != 0) {
            int xTo = this.table.compactLayout ? COMPACT_X : DEFAULT_X,
                    yTo = this.table.compactLayout ? COMPACT_Y : DEFAULT_Y;

            x += (int) ((xTo - x) * this.blend);
            y += (int) ((yTo - y) * this.blend);

        }
        return new Point(x, y);
    }

    private double[] currentPoints() {
        // During a run the frozen snapshot is drawn, so each frame uses the state captured at the
        // start rather than the seat's live state.
        if (this.active) {
            return this.savedPoints;
        }
        return this.table.seats[this.seatIndex].getChipState();
    }

    @Override
    protected void paint(final Graphics2D g) {
        double[] points = this.currentPoints();
        if (points == null) {
            return;
        }
        Point anchor = this.interpolate(points);

        // A nonzero amount in slot 0 draws one chip stack; otherwise the slot 1 and 2 values go to
        // drawChipsBetween. In both cases the drawn area is grown by 2 px on every side to become
        // the new bounds.
        if (points[0] != 0) {
            Rectangle r = com.velravik.desktop.ui.betting.panel.ChipDrawer.drawChips(points[0], anchor.x, anchor.y, g);
            if (r != null) {
                r.grow(2, 2);
                this.bounds = r;
            }
        } else {
            Rectangle r = com.velravik.desktop.ui.betting.panel.ChipDrawer.drawChipsBetween(points[1], (int) points[2], anchor.x, anchor.y, g);
            if (r != null) {
                r.grow(2, 2);
                this.bounds = r;
            }
        }
    }

    private void paintStatic() {
        this.paint(null);
    }

    @Override
    public void update(final RenderQueue renderQueue) {
        if (!this.active) {
            return;
        }

        // Past 500 ms the blend is pinned to its end value (0 when reversed, 1 otherwise) and the
        // run finishes. Before that, t = 250 gives 0.5 in either direction, and easing is then
        // applied.
        long t = System.currentTimeMillis() - this.startTime;
        if (t > DURATION_MS) {
            this.blend = this.reversed ? 0 : 1;
            this.finish();
        } else {
            this.blend = t / (float) DURATION_MS;
            if (this.reversed) {
                this.blend = 1 - this.blend;
            }
        }
        this.blend = Path.ease(this.blend);

        // The animation is queued both before and after paintStatic, because paint may replace
        // bounds.
        renderQueue.add(this);
        this.paintStatic();
        renderQueue.add(this);
    }

    /**
     * Runs the blend forward from 0 to 1, from the snapshot's anchor toward the pot point. The
     * snapshot is taken before setChipProgress(0), so it holds the earlier state. With start
     * false, the run is marked active but begin is not called.
     */
    public void collectToSeat(boolean start) {
        this.reversed = false;
        this.blend = 0;
        double[] points = this.currentPoints();
        this.savedPoints = points == null ? null : points.clone();
        this.table.seats[this.seatIndex].setChipProgress(0);

        if (this.useAnimation()) {
            this.startTime = System.currentTimeMillis();
            this.active = true;
            if (start) this.begin();
        } else this.table.getRenderQueue().add(this);
    }

    /**
     * Sets the chip progress before taking the snapshot, so the snapshot reflects that progress;
     * the blend then runs from 1 down to 0. A null state only queues a repaint and leaves
     * savedPoints unchanged.
     */
    public void collectToPot(double chipProgress) {
        this.reversed = true;
        this.blend = 1;
        this.table.seats[this.seatIndex].setChipProgress(chipProgress);
        double[] points = this.currentPoints();
        if (points == null) {
            this.table.getRenderQueue().add(this);
            return;
        }
        this.savedPoints = points.clone();
        if (this.useAnimation()) {
            this.startTime = System.currentTimeMillis();
            this.active = true;
            this.begin();
        } else this.table.getRenderQueue().add(this);
    }

    private boolean useAnimation() {
        // The preference defaults to true when it has not been set.
        return Messages.preferences().getBoolean("USE_CHIP_ANIMATION", true) && (!RenderQueue.disabled);
    }
}
