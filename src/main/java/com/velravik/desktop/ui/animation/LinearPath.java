/*
 * Straight-line path: pointAt(0) is start, pointAt(1) is end, and values in between are blended
 * linearly.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Point;

class LinearPath extends Path {

    Point start, end;

    LinearPath(final Point start, final Point end) {
        this.start = start;
        this.end = end;
    }

    @Override
    Point pointAt(final double p) {
        // Example: start (0, 0), end (100, 40) and p 0.25 give (25, 10); the int casts truncate
        // the coordinates.
        double op = 1 - p,
                start_m = op,
                end_m = p;

        double x = start_m * this.start.x + end_m * this.end.x,
                y = start_m * this.start.y + end_m * this.end.y;

        return new Point((int) x, (int) y);
    }
}
