package com.velravik.desktop.ui.chart;

import java.io.Serializable;

/**
 * A point in a data system.  In another words, a point representing
 * double values on a coordinate system.
 */
@SuppressWarnings("serial")
public class DataPoint implements Serializable {
	/** The x coordinate of the point. */
	public double x = 0;

	/** The y coordinate of the point. */
	public double y = 0;

	/**
	 * Creates a new DataPoint, with both the x and y components equal to zero.
	 */
	public DataPoint() {}

	/**
	 * Gives a string representation of this object.
	 *
	 * @return a string representation of this object.
	 */
	@Override
	public String toString() {
		return "[" + x + "," + y + "]";
	}

	/**
	 * Creates a new DataPoint.
	 *
	 * @param x the x coordinate.
	 * @param y the y coordinate.
	 */
	public DataPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies both fields. Bounds and viewports use this so that they never share a mutable point.
	 */
	public DataPoint(DataPoint p) {
		this.x = p.x;
		this.y = p.y;
	}

	/**
	 * Computes the distance of this point to another point.
	 *
	 * @param other      the other point.
	 *
	 * @return the distance between this point and another point.
	 */
	public double distanceTo(DataPoint other) {
		// This is the Euclidean distance. For example, (0,0) to (3,4) gives 5.
		return Math.sqrt(((x-other.x)*(x-other.x))+((y-other.y)*(y-other.y)));
	}
}
