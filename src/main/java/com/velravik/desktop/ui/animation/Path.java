/*
 * Base of the paths that animated elements follow; create picks the kind of path from the number
 * of points given, and ease shapes the progress of a move.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Point;

/**
 * A path that an animated element moves along, from progress 0 at its start to 1 at its end.
 */
abstract class Path {

    abstract Point pointAt(double p);

    /** Eases a progress of 0..1 in and out, so that a move starts and ends slowly. */
    static float ease(float p) {
        if (p <= 0) {
            return 0;
        }
        if (p >= 1) {
            return 1;
        }
        // This is 3p²−2p³. For example, 0.25 gives 0.15625, 0.5 gives 0.5 and 0.75 gives 0.84375.
        return p * p * (3 - 2 * p);
    }

    /** A straight path through two points, or a curve from the first to the last bent by the middle one. */
    static Path create(Point[] points) {
        // One point gives a path that stays still, an empty array throws, and any points after the
        // third are not used.
        if (points.length < 3) {
            return new LinearPath(points[0], points[points.length - 1]);
        }
        return new QuadraticPath(points[0], points[1], points[2]);
    }
}
