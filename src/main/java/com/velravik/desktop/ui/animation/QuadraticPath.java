/*
 * Quadratic Bézier curve that runs from start to end and is pulled toward control, evaluated with
 * the standard Bernstein weights.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Point;

class QuadraticPath extends Path {

    Point start, control, end;

    QuadraticPath(final Point start, final Point control, final Point end) {
        this.start = start;
        this.control = control;
        this.end = end;
    }

    @Override
    Point pointAt(final double p) {
        // The weights always sum to 1. At p = 0.5 they are 0.25, 0.5 and 0.25, so start (0, 0),
        // control (100, 0) and end (100, 100) give (75, 25).
        double op = 1 - p,
                startM = op * op,
                controlM = 2 * p * op,
                endM = p * p;

        double x = startM * this.start.x + controlM * this.control.x + endM * this.end.x,
                y = startM * this.start.y + controlM * this.control.y + endM * this.end.y;

        return new Point((int) x, (int) y);
    }
}
