/*
 * Draws DataSeries as a line chart inside a Swing component. addSeries and updateBounds keep
 * min/max as the union of all series' bounds. paint builds a Viewport from those bounds and the
 * plot size (component size minus margins), then draws the background, the axes through the data
 * origin, the grid from drawTicks, each series and finally the labels. drawTicks stores xStep and
 * yStep, which drawXTick and drawYTick read to format tick text, so the steps must be computed
 * before any tick is drawn. Series named "Session" are drawn as dots and left out of the legend.
 */
package com.velravik.desktop.ui.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Draws data series as a line chart with axes, ticks and labels.
 */
public class ChartBase extends JComponent {
    /**
     * Ordered from largest to smallest; niceStep scans every entry and keeps the last one that
     * fits, which is the smallest fitting step.
     */
    static final double[] niceSteps = {
            100000000.0, 50000000.0, 20000000.0, 10000000.0, 5000000.0,
                2000000.0, 1000000.0, 500000.0, 250000.0, 200000.0,
                100000.0,
                50000.0, 25000.0, 20000.0, 10000.0,
                5000.0, 2500.0, 2000.0, 1000.0,
                500.0, 250.0, 200.0, 100.0,
                50.0, 25.0, 20.0, 10.0,
                5.0, 2.0, 1.0, 0.5,
                0.2, 0.1, 0.01, 0.001
            };

    /** These points represent the max and min data values in the data set. */
    protected DataPoint max;
    /**
     * Both start at (0,0); updateBounds replaces them, and values set with setMin or setMax last
     * only until the next addSeries or updateBounds.
     */
    protected DataPoint min;

    /** The series to display. */
    protected ArrayList series = new ArrayList();

    /** Border around the plot area. */
    protected int marginLeft = 50;
    /**
     * Plot height subtracts this twice, while plot width subtracts 1.5 times marginLeft.
     */
    protected int marginTop = 35;

    /** X interval in data units between ticks. */
    protected double xStep = 1;

    /** Y interval in data units between ticks. */
    protected double yStep = 10;

    /** Whether to show the point ovals. */
    protected boolean showPoints = false;

    /** When generating X ticks we disregard fractions. */
    protected boolean integerXTicks = false;

    /** Colors. */
    protected Color background = new Color(250, 250, 250);
    protected Color axisColor = new Color(100, 100, 100);
    protected Color gridColor = new Color(200, 200, 200);

    /** The title/axis labels. */
    protected String title = "Untitled";
    protected String xLabel = "";
    protected String yLabel = "";

    protected boolean showLegend = false;

    public ChartBase() {
        this.max = new DataPoint(0,0); // initial values
        this.min = new DataPoint(0,0);

        // Component font, which the tick labels measure with g.getFontMetrics.
        setFont(new Font("Courier", Font.PLAIN, 10));
    }

    public void setIntegerXTicks(boolean integer) {
        integerXTicks = integer;
    }

    /**
     * Returns the data step whose on-screen spacing (pixelMeasure divided by the number of steps)
     * lies within [pixelTargetSpace, pixelMaxSpace], or 1.0 if none fits. For example, with 400
     * px, target 30, max 70 and measure 100: step 25 gives 100 px, step 20 gives 80 px, step 10
     * gives 40 px (fits) and step 5 gives 20 px, so the result is 10. A negative measure never
     * fits and yields 1.0.
     */
    public double niceStep(int pixelMeasure, int pixelTargetSpace, int pixelMaxSpace, double measure) {
        // Check how many steps of each nice step can fit in the measure
        // in pixel space.

        double closest = 1.0;

        if (measure == 0.0)
            return 1;

        for (int i=0; i<niceSteps.length; i++) {
            double step = niceSteps[i];
            double stepCount = measure / step;

            // Measure the number of pixels of this step count
            double iterations = pixelMeasure / stepCount;

            // Compute closness to desired distance
            if (stepCount != 0 && !Double.isNaN(stepCount) &&
                    iterations >= pixelTargetSpace && iterations <= pixelMaxSpace) {
                closest = step;
            }
        }

        return closest;
    }

    /**
     * A series already in the list is not added again, but bounds are still recomputed and a
     * repaint is requested.
     */
    public void addSeries(DataSeries ds) {
        if (!series.contains(ds)) {
            series.add(ds);
        }

        updateBounds();
    }

    public void setShowPoints(boolean flag) {
        this.showPoints = flag;
    }

    /**
     * Stores the given point itself, not a copy.
     */
    public void setMin(DataPoint p) {
        min = p;
    }

    public void setMax(DataPoint p) {
        max = p;
    }

    public int getSeriesCount() {
        return series.size();
    }

    public DataSeries getSeries(int index) {
        return (DataSeries)series.get(index);
    }

    /**
     * Returns the first series whose non-null name equals name exactly, or null.
     */
    public DataSeries findSeries(String name) {
        for (int i=0; i<series.size(); i++) {
            if (((DataSeries)series.get(i)).getName() != null && ((DataSeries)series.get(i)).getName().equals(name)) {
                return (DataSeries)series.get(i);
            }
        }

        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setXLabel(String label) {
        this.xLabel = label;
    }

    public void setYLabel(String label) {
        this.yLabel = label;
    }

    @Override
    public void paint(Graphics g) {
        // Nothing, not even the background, is painted while there are no series.
        if (series.size() == 0) {
            return;
        }

        // Draw background
        g.setColor(background);
        g.fill3DRect(0, 0, getBounds().width, getBounds().height, true);

        Viewport viewport = new Viewport(min, max, getPlotWidth(), getPlotHeight());

        // Draw the axes
        PixelPoint axisPos = viewport.dataToPixel(new DataPoint(0, 0));
        g.setColor(this.axisColor);
        g.drawLine(this.marginLeft, axisPos.y + this.marginTop, getPlotWidth()+this.marginLeft, axisPos.y + this.marginTop);
        g.drawLine(axisPos.x+this.marginLeft, this.marginTop, axisPos.x+this.marginLeft, getPlotHeight()+this.marginTop);

        drawTicks(g);

        // Draw each series
        for (int s=0; s<getSeriesCount(); s++) {
            DataSeries series = getSeries(s);
            g.setColor(series.getColor());

            // Draw the points
            PixelPoint lastPixel = null;
            // Session points are drawn as dots without range clipping, smaller as the count grows:
            // under 16 points 4x4, 16 to 25 3x3, 26 to 49 2x3, otherwise 1x2.
            if (series.getName() != null && series.getName().compareToIgnoreCase("Session") == 0) {
                for (int p=0; p<series.getPointCount(); p++) {
                    DataPoint point = series.getPoint(p);
                    if (point != null) {
                        PixelPoint pixel = viewport.dataToPixel(point);

                        if ( series.getPointCount() < 16 )
                            g.fillRect(pixel.x -2 + this.marginLeft, pixel.y -2 + this.marginTop, 4, 4 );
                        else if ( series.getPointCount() >= 16 && series.getPointCount() < 26 )
                            g.fillRect(pixel.x -1 + this.marginLeft, pixel.y -1 + this.marginTop, 3, 3 );
                        else if ( series.getPointCount() >= 26 && series.getPointCount() < 50 )
                            g.fillRect(pixel.x -1 + this.marginLeft, pixel.y -1 + this.marginTop, 2, 3 );
                        else
                            g.fillRect(pixel.x + this.marginLeft, pixel.y + this.marginTop - 1, 1, 2);
                    }
                }
            } else {
                for (int p=0; p<series.getPointCount(); p++) {
                    DataPoint point = series.getPoint(p);
                    // Points outside min..max are skipped, and the next in-range point connects
                    // back to the last one drawn, so a gap becomes a straight segment.
                    if ((point != null) && (point.x >= min.x) && (point.x <= max.x) && (point.y >= min.y)
                            && (point.y <= max.y)) {
                        PixelPoint pixel = viewport.dataToPixel(point);

                        if (lastPixel != null) {
                            if (pixel.x != lastPixel.x) {
                                g.drawLine(pixel.x+this.marginLeft, pixel.y+this.marginTop, lastPixel.x+this.marginLeft,
                                        lastPixel.y+this.marginTop);
                                lastPixel = pixel;
                            } else {
                                g.drawLine(pixel.x+this.marginLeft, pixel.y+this.marginTop, lastPixel.x+this.marginLeft,
                                        lastPixel.y+this.marginTop);
                                lastPixel = pixel;
                            }
                        } else {
                            lastPixel = pixel;
                        }

                        if (this.showPoints) {
                            g.drawOval(pixel.x - 1 + this.marginLeft, pixel.y - 1 + this.marginTop, 2, 2);
                        }
                    }
                }
            }
        }

        // Drawn last so that text sits over the series, and because drawLabels leaves a rotation
        // on g.
        drawLabels(g);
    }

    /**
     * The title is centred with its baseline at y = 20.
     */
    protected void drawLabels(Graphics g) {
        int width = getBounds().width;
        int height = getBounds().height;

        g.setFont(new Font("Arial", Font.BOLD, 18));
        g.setColor(Color.black);

        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(title);
        g.drawString(title, (width-textWidth)/2, 20);

        // draw the legend
        if (showLegend) {
            g.setFont(new Font("Arial", Font.BOLD, 10));
            g.setColor(Color.black);
            // Counts only drawn entries, so skipped series leave no empty rows; row spacing uses
            // fm, the metrics of the 18-point title font.
            int entry = 0;
            for (int s=0; s<getSeriesCount(); s++) {
                DataSeries series = getSeries(s);
                if ((series).getName() != null && !series.getName().equals("Session")) {
                    g.setColor(series.getColor());
                    g.fill3DRect(this.marginLeft+5, this.marginTop+2+((int)(fm.getAscent()*(entry+0.55))), 28, 6, true);
                    g.setColor(Color.black);
                    g.drawString(series.getName(), this.marginLeft+35, this.marginTop+(fm.getAscent()*(entry+1)));
                    entry++;
                }
            }
        }

        // Draw the axis labels
        g.setColor(Color.black);
        g.setFont(new Font("Arial", Font.BOLD, 12));
        FontMetrics fm2 = g.getFontMetrics();
        int textWidth2 = fm2.stringWidth(xLabel);

        g.drawString(xLabel, (width-textWidth2)/2, height - 8);

        textWidth2 = fm2.stringWidth(yLabel);

        Graphics2D g2d = (Graphics2D)g;

        // Rotates -90 degrees about the label's start point so yLabel reads bottom to top, centred
        // vertically; with height 300 and text width 100 it starts at y = 200. The rotation
        // remains on g afterwards.
        g2d.rotate(Math.toRadians(-90),14,height - ((height-textWidth2)/2));
        g2d.drawString(yLabel, 14, height - ((height-textWidth2)/2));
    }

    /**
     * Component width minus 1.5 times marginLeft; e.g. width 475 gives 400.
     */
    protected int getPlotWidth() {
        return (int)(getBounds().width - (this.marginLeft * 1.5));
    }

    /**
     * Component height minus marginTop on both top and bottom; e.g. height 370 gives 300.
     */
    protected int getPlotHeight() {
        return getBounds().height - (this.marginTop*2);
    }

    /**
     * X ticks start exactly at min.x, while Y ticks start at a multiple of yStep; the grid is
     * drawn before the series so lines cover it.
     */
    protected void drawTicks(Graphics g) {
        // The full fractional range is used, so a range of 0.8 can give a step below 1.
        this.xStep = niceStep(getPlotWidth(), 30, 70, max.x-min.x);
        if (this.integerXTicks && this.xStep < 1) {
            this.xStep = 1;
        }
        // The y range is likewise used unrounded.
        this.yStep = niceStep(getPlotHeight(), 15, 40, max.y-min.y);

        // Draw the X ticks
        Viewport viewport = new Viewport(min, max, getPlotWidth(), getPlotHeight());
        for (double x = min.x; x<=max.x; x+=this.xStep) {
            drawXTick(g, viewport, x);
        }

        double minAbs = Math.abs(min.y);
        double yStart = this.yStep * (int)((minAbs/this.yStep)+1);
        if (min.y < 0) {
            yStart = -yStart;
        }
        // Draw the Y ticks
        for (double y = yStart; y <= max.y; y += this.yStep) {
            if ( y >= min.y )
                drawYTick(g, viewport, y);
        }
    }

    /**
     * Draws a full-width grid line (axis colour at zero), a 6-pixel mark at the left edge, and a
     * label right-aligned 4 pixels left of it. The label is the truncated integer when yStep >= 1,
     * otherwise the value rounded to 3 decimals.
     */
    private void drawYTick(Graphics g, Viewport v, double value) {
        int pixelWidth = v.getPixelWidth();
        PixelPoint yPos = v.dataToPixel(new DataPoint(min.x, value));
        g.setColor(this.gridColor);
        if (value == 0.0) {
            g.setColor(this.axisColor);
        }
        g.drawLine(this.marginLeft, yPos.y+this.marginTop, pixelWidth+this.marginLeft, yPos.y+this.marginTop);
        g.setColor(this.axisColor);
        g.drawLine(yPos.x+this.marginLeft-3, yPos.y+this.marginTop, yPos.x+this.marginLeft+3, yPos.y+this.marginTop);
        g.setColor(Color.black);

        String text = Double.toString(roundTo(value, 3));
        if (this.yStep >= 1) {
            text = Integer.toString((int)value);
        }

        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, yPos.x+marginLeft-(fm.stringWidth(text)+4), yPos.y+(fm.getAscent()/2)+this.marginTop-2);
    }

    /**
     * The label is an integer only when xStep >= 1 and the value is whole; with min.x = 0.5 and
     * step 1 the labels read 0.5, 1.5 and so on.
     */
    private void drawXTick(Graphics g, Viewport v, double value) {
        int pixelHeight = v.getPixelHeight();
        PixelPoint xPos = v.dataToPixel(new DataPoint(value, min.y));
        g.setColor(this.gridColor);
        if (value == 0.0) {
            g.setColor(this.axisColor);
        }

        g.drawLine(xPos.x+this.marginLeft, this.marginTop, xPos.x+this.marginLeft, pixelHeight+this.marginTop);
        g.setColor(this.axisColor);
        g.drawLine(xPos.x+this.marginLeft, xPos.y+this.marginTop-3, xPos.x+this.marginLeft, xPos.y+this.marginTop+3);
        g.setColor(Color.black);

        String text = Double.toString(roundTo(value, 3));
        if (this.xStep >= 1 && value == Math.rint(value)) {
            text = Integer.toString((int)value);
        }

        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(text);

        g.drawString(text, xPos.x+this.marginLeft-(textWidth/2), xPos.y+this.marginTop+15);
    }

    /**
     * Scales by 10^precision, applies Math.round (halves round up) and scales back;
     * roundTo(2.34567, 3) gives 2345.67, then 2346, then 2.346. NaN is returned unchanged.
     */
    public static double roundTo(double val, int precision) {
        if (Double.isNaN(val)) {
            return val;
        }

        double scale = 1;
        for (int i=0; i<precision; i++) {
            scale *= 10;
        }

        long rounded = Math.round(val * scale);

        return rounded/scale;
    }

    /**
     * min and max keep their old values until the next addSeries or updateBounds.
     */
    public void clearSeries() {
        series.clear();
        this.repaint();
    }

    /**
     * The first series' min and max are copied, so widening them later does not alter that series.
     * With no series, min and max stay null.
     */
    public void updateBounds() {
        min = null;
        max = null;

        for (int i=0; i<getSeriesCount(); i++) {
            DataSeries ds = getSeries(i);

            DataPoint seriesMin = ds.getMin();
            DataPoint seriesMax = ds.getMax();

            if (min == null) {
                min = new DataPoint(seriesMin);
            } else {
                if (seriesMin.x < min.x) {
                    min.x = seriesMin.x;
                }
                if (seriesMin.y < min.y) {
                    min.y = seriesMin.y;
                }
            }

            if (max == null) {
                max = new DataPoint(seriesMax);
            } else {
                if (seriesMax.x > max.x) {
                    max.x = seriesMax.x;
                }
                if (seriesMax.y > max.y) {
                    max.y = seriesMax.y;
                }
            }
        }

        this.repaint();
    }

    public void setShowLegend(boolean show) {
        this.showLegend = show;
    }

    /**
     * Bounds are not recomputed here.
     */
    public void removeSeries(DataSeries ds) {
        series.remove(ds);
        this.repaint();
    }
}
