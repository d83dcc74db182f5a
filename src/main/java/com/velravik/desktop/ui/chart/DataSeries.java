package com.velravik.desktop.ui.chart;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Holds a list of data points.  Useful for plotting.
 */
public class DataSeries {
    /** The points in the series. */
    private ArrayList points = new ArrayList();
    private String name;
    private Color color;

    /**
     * These hold per-axis extremes, not actual points of the series. They are null until the first
     * point is added.
     */
    private DataPoint maxPoint;
    private DataPoint minPoint;

    /**
     * Creates an unnamed DataSeries of a particular color.
     */
    public DataSeries(Color color) {
        name = null;
        this.color = color;
    }

    /**
     * Creates a new, empty series.  This series will be drawn with the
     * given name and a color.
     */
    public DataSeries(String name, Color color) {
        this.color = color;
        this.name = name;
    }

    /**
     * Gets the name of this data series.  May be null indicating no name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the color of this data series.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Gets the point specified by the given index.  If the index is out of
     * bounds, null will be returned.
     */
    public synchronized DataPoint getPoint(int index) {
        // An index out of range yields null rather than an exception.
        try {
            return (DataPoint)points.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns the number of points in this series.
     */
    public synchronized int getPointCount() {
        return points.size();
    }

    /**
     * Adds the given point to this series.
     */
    public synchronized void addPoint(double x, double y) {
        DataPoint point = new DataPoint(x,y);
        // Bounds are updated before the add, so while the list is empty the first point resets
        // both bounds.
        updateBounds(point);
        points.add(point);
    }

    /**
     * Adds the given point to this series.
     */
    public synchronized void addPoint(DataPoint point) {
        updateBounds(point);
        points.add(point);
    }

    /**
     * Normalizes the yrange of this series so it matches that of another series.
     */
    public synchronized void normalizeYTo(DataSeries other) {
        // This series' own current y range is the original range. Both series must hold points,
        // because getMin and getMax are null otherwise.
        mapYRange(other, getMin().y, getMax().y);
    }

    /**
     * Maps the y values from the given original range onto the y range of another series.
     */
    public synchronized void mapYRange(DataSeries other, double origMin, double origMax) {
        double min = other.getMin().y;
        double max = other.getMax().y;

        // Mapping 0..10 onto 100..200 gives a ratio of 10, so y = 5 becomes 150. Equal origMin and
        // origMax make the ratio infinite or NaN.
        double ratio = (max-min) / (origMax-origMin);
        // Clearing the bounds makes updateBounds rebuild them, including x, from the mapped
        // values.
        minPoint = null;
        maxPoint = null;
        for (int i=0; i<points.size(); i++) {
            DataPoint p = (DataPoint)points.get(i);
            p.y = ((p.y-origMin) * ratio)+min;
            updateBounds(p);
        }
    }

    /**
     * The first call, or any call after the bounds are cleared, copies the point into both bounds.
     * Later calls widen each axis on its own. Bounds never alias a stored point.
     */
    public synchronized void updateBounds(DataPoint point) {
        if (getPointCount() == 0 || minPoint == null || maxPoint == null) {
            minPoint = new DataPoint(point);
            maxPoint = new DataPoint(point);
        } else {
            if (point.x > maxPoint.x) {
                maxPoint.x = point.x;
            }
            if (point.x < minPoint.x) {
                minPoint.x = point.x;
            }
            if (point.y > maxPoint.y) {
                maxPoint.y = point.y;
            }
            if (point.y < minPoint.y) {
                minPoint.y = point.y;
            }
        }
    }

    /**
     * Returns the point representing the min values among the points in this seris.
     */
    public synchronized DataPoint getMin() {
        return minPoint;
    }

    /**
     * Returns the point representing the max values among the points in this seris.
     */
    public synchronized DataPoint getMax() {
        return maxPoint;
    }

    /**
     * This stores the reference, so later updateBounds calls widen the caller's object in place.
     */
    public synchronized void setMaxPoint(DataPoint point) {
        maxPoint = point;
    }

    /**
     * Clears the data series.
     */
    public synchronized void clear() {
        // Bounds are left as they were. The next addPoint sees a count of 0 and restarts them from
        // that point.
        points.clear();
    }
}
