/*
 * Draws the table's current bet amount as chips at a fixed point and fades them out over one
 * second. start begins a run only when chip animation is enabled and the bet is positive. update
 * advances progress from the elapsed time, and paint draws at alpha 1 − progress. While idle,
 * update queues a repaint only when the bet amount differs from the one last painted.
 */
package com.velravik.desktop.ui.animation;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import com.velravik.desktop.app.Messages;

public class ChipAnimation extends Animation {

    private static final int DURATION_MS = 1000;

    /**
     * Bet amount at the last paint; update compares it with the table's amount to detect changes
     * while idle.
     */
    private double lastBetAmount = 0.0D;
    private volatile long startTime;
    private float progress;

    @Override
    public void reset(RenderQueue renderQueue) {
        super.reset(renderQueue);

        Point origin = this.getOrigin();
        this.bounds = new Rectangle(origin.x, origin.y, 10, 10);
    }

    private Point getOrigin() {
        // x centers a 60 px wide area, so a render width of 800 gives x = 370; y is 267 or 365 by
        // layout, the same as BetChipAnimation's pot points.
        int x = (this.table.getRenderQueue().getWidth() - 60) / 2;
        int y = this.table.compactLayout ? 267 : 365;
        return new Point(x, y);
    }

    @Override
    protected void paint(Graphics2D g) {
        Point p = getOrigin();

        // Nothing is drawn when the bet is zero or the run has completed. At progress 0 the chips
        // are drawn opaque without touching the composite.
        if (this.table.betAmount > 0.0D && this.progress < 1.0F) {
            if (this.progress != 0.0F) {
                // Fade the chips out as the animation advances
                float alpha = 1.0F - this.progress;
                if (alpha < 0.0F) {
                    alpha = 0.0F;
                } else if (alpha > 1.0F) {
                    alpha = 1.0F;
                }
                Composite composite = g.getComposite();
                // Rule 3 is AlphaComposite.SRC_OVER, so progress 0.25 draws at alpha 0.75; the
                // saved composite is restored afterwards so later drawing on g is unaffected.
                g.setComposite(AlphaComposite.getInstance(3, alpha));
                this.bounds = com.velravik.desktop.ui.betting.panel.ChipDrawer.drawChips(this.table.betAmount, p.x, p.y, g);
                g.setComposite(composite);
            } else this.bounds = com.velravik.desktop.ui.betting.panel.ChipDrawer.drawChips(this.table.betAmount, p.x, p.y, g);
            this.lastBetAmount = this.table.betAmount;
        }
    }

    @Override
    public void update(RenderQueue renderQueue) {
        if (!this.active) {
            if (this.lastBetAmount != this.table.betAmount) renderQueue.add(this);
            return;
        }
        renderQueue.add(this);

        long duration = System.currentTimeMillis() - this.startTime;
        // Past one second, progress is pinned at 1 so paint stops drawing; the add above already
        // queued this last frame so the faded chips get cleared.
        if (duration > 1000L) {
            this.progress = 1.0F;
            this.active = false;
            finish();
            return;
        }
        this.progress = ((float)duration / 1000.0F);
    }

    public void start() {
        this.startTime = System.currentTimeMillis();
        // The timer and progress reset even when no run starts, so the next paint draws the chips
        // fully opaque.
        this.progress = 0.0F;

        if ((useAnimation()) && (this.table.betAmount > 0.0D)) {
            this.active = true;
            begin();
        }
    }

    public void resetProgress() {
        this.progress = 0.0F;
    }

    private boolean useAnimation() {
        return (Messages.preferences().getBoolean("USE_CHIP_ANIMATION", true)) && (!RenderQueue.disabled);
    }
}
