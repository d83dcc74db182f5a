package com.velravik.desktop.ui.chart;

import java.io.Serializable;

/**
 * A point on a screen.
 */
@SuppressWarnings("serial")
public class PixelPoint implements Serializable {
    /** The x coordinate of the point. */
    public int x = 0;

    /** The y coordinate of the point. */
    public int y = 0;

    /**
     * Creates a new PixelPoint, with both the x and y components equal to zero.
     */
    public PixelPoint() {}

    /**
     * Creates a new PixelPoint.
     *
     * @param x the x coordinate.
     * @param y the y coordinate.
     */
    public PixelPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * This copies both fields, so the two points change independently.
     */
    public PixelPoint(PixelPoint p) {
        this.x = p.x;
        this.y = p.y;
    }

    /**
     * Computes the distance of this point to another point.
     *
     * @param other      the other point.
     *
     * @return           the distance between this point and another point.
     */
    public int distanceTo(PixelPoint other) {
        // The squares are computed in int and stay in range for differences up to 32767 on both
        // axes. The result is truncated, so (0,0) to (1,1) gives 1.
        return (int)Math.sqrt(((x-other.x)*(x-other.x))+((y-other.y)*(y-other.y)));
    }

    /**
     * Gives a string representation of this object.
     *
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        return "[" + x + "," + y + "]";
    }
}
