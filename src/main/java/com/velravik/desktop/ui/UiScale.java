package com.velravik.desktop.ui;

import java.awt.Component;

/**
 * Reads the pixel scale a component is painted at.
 */
public final class UiScale {

    /**
     * Upper bound for the pixel scale.
     */
    public static final int MAX_SCALE = 4;

    private UiScale() {
    }

    /**
     * The pixel scale the component's {@link ScalingPane} last painted at, or 1 when the component
     * is not hosted in a {@link ScalingPane}.
     */
    public static int getScale(Component component) {
        // A null component counts as unscaled.
        ScalingPane pane = component == null ? null : ScalingPane.findScalingPane(component);
        return pane == null ? 1 : pane.getScale();
    }

    /**
     * Maps a Graphics2D scale factor to a whole pixel scale between 1 and {@link #MAX_SCALE},
     * rounding up.
     */
    static int computeScale(double y) {
        // Values just above a whole number, such as 2.02, still count as that number.
        int step = (int) Math.ceil(y - 0.05);
        // Examples: 1.25 gives ceil(1.20) = 2, 2.04 gives 2, 2.06 gives 3, 0.5 gives 1, and 5.0 is
        // capped at 4.
        return Math.max(1, Math.min(MAX_SCALE, step));
    }
}
