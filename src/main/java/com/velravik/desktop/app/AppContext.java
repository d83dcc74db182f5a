package com.velravik.desktop.app;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * The context of the table view. For now it holds the rendering-hint helpers that the views call
 * around quality painting: the hints are set for smooth text and shapes, then put back to their
 * defaults.
 */
public class AppContext {

    /** Turns on antialiased text and quality rendering. */
    public static void applyQualityHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }

    /** Puts the hints set by {@link #applyQualityHints} back to their defaults. */
    public static void resetQualityHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
    }

    public static void applyRenderingHints(Graphics2D g) { applyQualityHints(g); }
    public static void setRenderHints(Graphics2D g) { applyQualityHints(g); }
    public static void restoreRenderingHints(Graphics2D g) { resetQualityHints(g); }
    public static void resetRenderHints(Graphics2D g) { resetQualityHints(g); }
}
