package com.velravik.desktop.ui;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A {@link RepaintManager} that redirects damage reported inside a
 * {@link ScalingPane} to a repaint of the pane itself, converted into the
 * pane's coordinates.
 */
final class ScaledRepaintManager extends RepaintManager {

    @Override
    public void addDirtyRegion(JComponent c, int logicalX, int logicalY,
                               int logicalWidth, int logicalHeight) {
        // Zero or negative sizes mean there is nothing to repaint, so they are dropped before any
        // pane lookup.
        if (logicalWidth <= 0 || logicalHeight <= 0) {
            return;
        }

        // Damage on a ScalingPane itself is passed through unchanged.
        ScalingPane pane = c instanceof ScalingPane
                           ? null : ScalingPane.findScalingPane(c);

        if (pane == null) {
            super.addDirtyRegion(c, logicalX, logicalY, logicalWidth, logicalHeight);
            return;
        }

        // Keep buffering disabled for the damaged component.
        ScalingPane.disableBuffering(c);

        JComponent oldRoot = pane.getContent();
        java.awt.Rectangle rect;

        if (SwingUtilities.isDescendingFrom(c, oldRoot)) {
            // Damage inside the content is mapped into the pane's scaled view.
            rect = SwingUtilities.convertRectangle(c,
                    new java.awt.Rectangle(logicalX, logicalY, logicalWidth,
                            logicalHeight),
                    oldRoot);
            // The rectangle is taken relative to the content root before toViewRect is applied, so
            // the pane gets the region where the content is drawn rather than its logical bounds.
            rect = pane.toViewRect(rect);
        } else {
            // Damage outside the content only needs converting to pane space.
            rect = SwingUtilities.convertRectangle(c,
                            new java.awt.Rectangle(logicalX, logicalY, logicalWidth,
                                    logicalHeight),
                            pane);
        }

        // The dirty region is always registered on the pane, never on c, so the pane does the
        // repainting.
        super.addDirtyRegion(pane, rect.x, rect.y, rect.width, rect.height);
    }
}
