/*
 * Paints each series as vertical bars rather than lines, reusing the bounds, margins and tick
 * drawing inherited from ChartBase. A Viewport built from the current min/max and plot size maps
 * each point to pixels. The axes go through the data origin, and each bar is filled from the
 * point's pixel row down to the row of y = 0. No background or labels are painted here.
 */
package com.velravik.desktop.ui.chart;

import java.awt.Color;
import java.awt.Graphics;

public class BarChart extends ChartBase {
    @Override
    public void paint(Graphics g) {
        if (series.size() == 0) {
            return;
        }

        Viewport viewport = new Viewport(min, max, getPlotWidth(), getPlotHeight());

        // Draw the axes
        PixelPoint axisPos = viewport.dataToPixel(new DataPoint(0, 0));
        // Pixel row of y = 0, which every bar uses as its base.
        int bottomPixel = axisPos.y;
        g.setColor(axisColor);
        g.drawLine(marginLeft, axisPos.y + marginTop, getPlotWidth()+marginLeft, axisPos.y + marginTop);
        g.drawLine(axisPos.x+marginLeft, marginTop, axisPos.x+marginLeft, getPlotHeight()+marginTop);

        drawTicks(g);

        // Draw each series
        for (int s=0; s<getSeriesCount(); s++) {
            DataSeries series = getSeries(s);
            g.setColor(series.getColor());

            if (series.getPointCount() == 0) {
                continue;
            }

            // Get the bar width.
            int barWidth = (int)((getPlotWidth()/series.getPointCount())/2.1);

            // Draw the points
            for (int p=0; p<series.getPointCount(); p++) {
                // Shift a copy so the series data is not changed by painting
                DataPoint point = new DataPoint(series.getPoint(p));
                point.x += 1;
                PixelPoint pixel = viewport.dataToPixel(point);

                double perc = p/(double)series.getPointCount();

                // Shade follows the point's index rather than the series colour: perc runs from 0
                // toward 1 and sin(perc) stays below about 0.85, so the first bar is (75,130,100),
                // later bars are lighter, and no component passes 255.
                g.setColor(new Color(75+(int)(70*Math.sin(perc)), 130+(int)(110*Math.sin(perc)), 100+(int)(150*Math.sin(perc))));

                // The bar is centred on the point's x pixel, and its height is the pixel distance
                // from the point down to the zero row.
                g.fill3DRect(pixel.x +marginLeft -barWidth, pixel.y +marginTop, barWidth*2, bottomPixel-pixel.y, true);
            }
        }
    }
}
