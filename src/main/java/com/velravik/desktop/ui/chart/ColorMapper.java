/*
 * Interface with one method that gives the colour for a data point.
 */
package com.velravik.desktop.ui.chart;

import java.awt.Color;

public interface ColorMapper {
    public Color colorAt(DataPoint dp);
}
