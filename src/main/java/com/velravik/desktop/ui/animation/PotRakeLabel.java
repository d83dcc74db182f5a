/*
 * Overlay label showing the pot's rake as formatted cash at a fixed position chosen by layout. It
 * has no text when the game state hides the rake or when the rake is exactly zero.
 */
package com.velravik.desktop.ui.animation;

import com.biotools.meerkat.Action;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

import com.velravik.desktop.app.Messages;

public class PotRakeLabel extends OverlayLabel {

    @Override
    protected void setFont(final Graphics2D g) {
        g.setFont(new Font("Arial", Font.BOLD, 12));
    }

    @Override
    protected Point getLocation(final int width) {
        // Width is ignored, so the text always starts at the same point: (103, 246) in compact
        // layout and (83, 324) otherwise.
        int y = this.table.compactLayout ? 232 : 310;
        int x = this.table.compactLayout ? 103 : 83;
        return new Point(x, y + 14);
    }

    @Override
    protected String getText() {
        if (!this.table.getGameState().isRakeShown()) {
            // Both hidden cases return null text rather than an empty pattern.
            return null;
        }

        double rake = this.table.getPotState().getRake();
        if (rake == 0.0D) {
            return null;
        }
        return Messages.get("PotText.RakePattern", new Object[]{Action.formatCash(rake)});
    }
}
