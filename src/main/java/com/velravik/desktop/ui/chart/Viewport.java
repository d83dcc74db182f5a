package com.velravik.desktop.ui.chart;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * This class defines the mapping of two coorindate systems-- The
 * actual data space and the pixel space.
 */
@SuppressWarnings("serial")
public class Viewport implements Serializable {
    /** The minimum data visible on screen. */
    private DataPoint dataMin;

    /** The maximum data visible on screen. */
    private DataPoint dataMax;

    /** The width of the display represented by this class. */
    private int pixelWidth;

    /** The height of the display represented by this class. */
    private int pixelHeight;

    /**
     * Creates a new, uninitialised, Viewport.
     */
    public Viewport() {
        // Both corners sit at the origin, so the data width and height are 0 and the mappings
        // divide by zero until the bounds are set.
        this.setDataMin(new DataPoint(0, 0));
        this.setDataMax(new DataPoint(0, 0));
        this.setPixelWidth(1);
        this.setPixelHeight(1);
    }

    /**
     * The getters hand back copies, so the new viewport shares no DataPoint with the source.
     */
    public Viewport(Viewport viewport) {
        this.setDataMin(viewport.getDataMin());
        this.setDataMax(viewport.getDataMax());
        this.setPixelWidth(viewport.getPixelWidth());
        this.setPixelHeight(viewport.getPixelHeight());
    }

    /**
     * Creates a new Viewport.
     *
     * @param dataMin      the minimum data on screen.
     * @param dataMax      the max data on screen.
     * @param pixelWidth the width of the display in pixels.
     * @param pixelHeight the height of the dispaly in pixels.
     */
    public Viewport(DataPoint dataMin, DataPoint dataMax, int pixelWidth, int pixelHeight) {
        // These copies keep later changes to the caller's points from moving this viewport.
        this.dataMin = new DataPoint(dataMin);
        this.dataMax = new DataPoint(dataMax);
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
    }

    /**
     * Parses the toString format "minX,minY,maxX,maxY,width,height". Pixel sizes go through
     * Integer.decode, so hex is accepted. On any failure the fields parsed so far keep their
     * values and the rest stay 0. For example, "1,2,3" gives min (1,2), max (3,0) and 0 x 0
     * pixels.
     */
    public Viewport(String data) {
        this.dataMin = new DataPoint();
        this.dataMax = new DataPoint();

        // parse the comma delimited list of strings and assign the
        // correct field
        try {
            StringTokenizer st = new StringTokenizer(data, ",");
            this.dataMin.x = Double.valueOf(st.nextToken());
            this.dataMin.y = Double.valueOf(st.nextToken());
            this.dataMax.x = Double.valueOf(st.nextToken());
            this.dataMax.y = Double.valueOf(st.nextToken());
            this.pixelWidth = Integer.decode(st.nextToken());
            this.pixelHeight = Integer.decode(st.nextToken());
        } catch (Exception e) {
            // well, it doesn't matter a ton if that blows up cuz we'll
            // just get defaults in our fields
        }
    }

    /**
     * This returns a copy, so changing the result does not alter the viewport.
     */
    public DataPoint getDataMin() {
        return new DataPoint(dataMin);
    }
    public DataPoint getDataMax() {
        return new DataPoint(dataMax);
    }
    public int getPixelWidth() {
        return pixelWidth;
    }
    public int getPixelHeight() {
        return pixelHeight;
    }
    /**
     * This stores the reference itself, unlike the four-argument constructor, so later changes to
     * point move the viewport.
     */
    public void setDataMin(DataPoint point) {
        dataMin = point;
    }
    public void setDataMax(DataPoint point) {
        dataMax = point;
    }
    public void setPixelWidth(int width) {
        pixelWidth = width;
    }
    public void setPixelHeight(int height) {
        pixelHeight = height;
    }

    /**
     * This is the inverse of dataToPixel, and pixel y counts down from dataMax.y. With data
     * (0,0)-(10,100) on 200 x 100 pixels, pixel (50,25) gives (2.5, 75).
     */
    public DataPoint pixelToData(int x, int y) {
        DataPoint dp = new DataPoint();
        dp.x = dataMin.x + (getDataWidth()/pixelWidth)*x;
        dp.y = dataMax.y - (getDataHeight()/pixelHeight)*y;
        return dp;
    }

    public DataPoint pixelToData(PixelPoint pixel) {
        return pixelToData(pixel.x, pixel.y);
    }

    /**
     * Distances are taken from dataMin with abs, and y is flipped because pixel rows grow
     * downward. With data (0,0)-(10,100) on 200 x 100 pixels, (5,50) maps to (100,50).
     */
    public PixelPoint dataToPixel(DataPoint data) {
        PixelPoint pixel = new PixelPoint();
        pixel.x = (int)(pixelWidth * (Math.abs(dataMin.x - data.x)/getDataWidth()));
        pixel.y = pixelHeight - ((int)(pixelHeight * (Math.abs(dataMin.y - data.y)/getDataHeight())));

        return (pixel);
    }

    /**
     * Returns the width of the data scope represented by this viewport.
     *
     * @return the width of the data scope represented by this viewport.
     */
    public double getDataWidth() {
        // use absolute value to avoid negative
        return Math.abs(dataMax.x - dataMin.x);
    }

    /**
     * Returns the height of the data scope represented by this viewport.
     *
     * @return the height of the data scope represented by this viewport.
     */
    public double getDataHeight() {
        // use absolute value to avoid negative
        return Math.abs(dataMin.y - dataMax.y);
    }

    /**
     * Gives a string representation of this object.
     *
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        // The leading "" forces string concatenation. The output is the format the String
        // constructor parses.
        return "" + this.dataMin.x + "," + this.dataMin.y + "," +
                this.dataMax.x + "," + this.dataMax.y + "," +
                this.pixelWidth + "," + this.pixelHeight;
    }
}
