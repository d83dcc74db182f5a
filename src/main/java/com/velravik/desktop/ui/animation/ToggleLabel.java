/*
 * Overlay label in the top-right corner showing the table's toggle text; the user can collapse it
 * to a narrow background stub and expand it again by clicking. onHover records whether the pointer
 * is inside the padded hit area. onClick toggles only if the pointer was hovered before and is
 * still inside. toggle sets a dirty flag, and the next update turns it into a repaint over the hit
 * bounds.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ColorPalette;

public class ToggleLabel extends OverlayLabel {

    boolean hovered = false;
    boolean visible = true;
    /**
     * Set by toggle and cleared by update once a repaint has been queued.
     */
    boolean dirty = false;

    public void toggle() {
        this.visible = !this.visible;
        this.dirty = true;
    }

    @Override
    protected boolean isVisibleState() {
        return true;
    }

    @Override
    protected void setFont(final Graphics2D g) {
        g.setFont(new Font("Arial", Font.PLAIN, 11));
    }

    @Override
    protected String getText() {
        return this.table.toggleText;
    }

    @Override
    protected Point getLocation(final int width) {
        int y = 16,
                x = AppController.getInstance().getAppContext().getWidth() - width - 10;
        return new Point(x, y);
    }

    @Override
    protected void drawBackground(final Graphics2D g, final Rectangle r, final int textWidth) {
        g.setColor(ColorPalette.background);
        // The background extends 10 px left of the text, 20 px past its right edge, and 2 px above
        // and below.
        g.fillRoundRect(r.x - 10, r.y - 2, textWidth + 30, r.height + 4, 5, 5);
    }

    @Override
    protected Color getColor() {
        return ColorPalette.foreground;
    }

    @Override
    protected boolean isEnabledState() {
        return Messages.isToggleEnabled();
    }

    @Override
    protected void paint(final Graphics2D g) {
        if (this.visible) {
            super.paint(g);
            return;
        }

        // Collapsed: only a narrow background stub stays visible
        this.setFont(g);
        FontMetrics metrics = g.getFontMetrics();
        // Located as for a zero-width text. y then moves up by ascent + 1, so the one-pixel-wide
        // bounds start at the text's top instead of its baseline.
        Point p = this.getLocation(0, metrics);

        p.y -= metrics.getAscent() + 1;

        this.bounds = new Rectangle(p.x, p.y, 1, metrics.getHeight() + 1);
        this.drawBackground(g, this.bounds, 0);
    }

    @Override
    public void update(final RenderQueue renderQueue) {
        super.update(renderQueue);
        if (this.dirty) {
            this.dirty = false;
            // Bounds become the padded hit area before queuing, so the repaint covers the whole
            // background of the previous state.
            this.bounds = this.getHitBounds();
            renderQueue.add(this);
        }
    }

    @Override
    protected boolean isAnimated() {
        return false;
    }

    public Rectangle getHitBounds() {
        // Example of the padding (10 px left, 20 px right, 3 px above and below): bounds (100, 16,
        // 50, 14) become (90, 13, 80, 20).
        return new Rectangle(this.bounds.x - 10, this.bounds.y - 3,
                this.bounds.width + 30, this.bounds.height + 6);
    }

    public void onHover(final int x, final int y) {
        this.hovered = this.getHitBounds().contains(x, y);
    }

    public void onClick(final int x, final int y) {
        // A click toggles only after a hover inside the hit area, and the hover state is consumed
        // by the click.
        if (!this.hovered) {
            return;
        }
        this.hovered = false;
        if (this.getHitBounds().contains(x, y)) {
            this.toggle();
        }
    }
}
