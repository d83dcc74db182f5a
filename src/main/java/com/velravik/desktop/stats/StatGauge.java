/*
 * Draws a single statistic as a horizontal bar split at two thresholds: the low colour from the
 * left end to the low threshold, white between the thresholds, and the high colour to the right
 * end, with a black needle at the value and end labels below. Every position goes through xOf,
 * which clamps a number into the minimum-maximum range and scales it to the bar's width. Setters
 * only store values; refresh updates the tooltip and repaints, so it is called after a batch of
 * setters for the change to show.
 */
package com.velravik.desktop.stats;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ImageLoader;

/**
 * A titled horizontal gauge for one statistic: a bar from the minimum to the maximum whose part
 * below the low threshold takes the low colour and whose part above the high threshold takes the
 * high colour, a needle at the value, and the labels of both ends. A NaN value shows no needle.
 */
public class StatGauge extends JComponent {

    private final String title;
    private Color lowColor = Color.GRAY;
    private Color highColor = Color.RED;
    /**
     * With the default range of 0 to 100 the thresholds split the bar at its quarter and
     * three-quarter marks.
     */
    private double lowThreshold = 25;
    private double highThreshold = 75;
    private double minimum = 0;
    private double maximum = 100;
    private String lowLabel = "";
    private String highLabel = "";
    /**
     * NaN means no value: the title and tooltip show the not-available text and no needle is
     * drawn.
     */
    private double value = Double.NaN;

    public StatGauge(String title) {
        this.title = title;
        setBorder(ImageLoader.createEmptyBorder(4));
        setPreferredSize(new Dimension(180, 70));
    }

    public void setLowColor(Color c) {
        lowColor = c;
    }

    public void setHighColor(Color c) {
        highColor = c;
    }

    public void setLowThreshold(double v) {
        lowThreshold = v;
    }

    public void setHighThreshold(double v) {
        highThreshold = v;
    }

    public void setMinimum(double v) {
        minimum = v;
    }

    public void setMaximum(double v) {
        maximum = v;
    }

    public void setLowLabel(String s) {
        lowLabel = s;
    }

    public void setHighLabel(String s) {
        highLabel = s;
    }

    public void setValue(double v) {
        value = v;
    }

    public void refresh() {
        // The tooltip repeats the value in the two-decimal amount format.
        setToolTipText(Double.isNaN(value) ? Messages.getString("Stats.NA") : StatsFormats.AMOUNT.format(value));
        repaint();
    }

    private int xOf(double v, int left, int width) {
        // Values outside the range are clamped to the nearest end, so the needle never leaves the
        // bar; with range 0 to 100, left 6 and width 168, a value of 50 maps to 6 + 84 = 90.
        double f = (Math.max(minimum, Math.min(maximum, v)) - minimum) / (maximum - minimum);
        return left + (int) Math.round(f * width);
    }

    @Override
    protected void paintComponent(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int left = 6;
        // Leaves a 6-pixel margin on each side of the bar.
        int width = getWidth() - 12;
        // The bar starts one line height plus 4 pixels down, below the title line.
        int top = fm.getHeight() + 4;
        int barHeight = 12;
        g.setColor(getForeground());
        String text = title + ": " + (Double.isNaN(value) ? Messages.getString("Stats.NA") : StatsFormats.AMOUNT.format(value));
        g.drawString(text, left, fm.getAscent() + 2);
        int lowX = xOf(lowThreshold, left, width);
        int highX = xOf(highThreshold, left, width);
        g.setColor(lowColor);
        // The three fills depend on the threshold order: each runs from the previous boundary to
        // the next, so the low threshold is expected to sit at or below the high one.
        g.fillRect(left, top, lowX - left, barHeight);
        g.setColor(Color.WHITE);
        g.fillRect(lowX, top, highX - lowX, barHeight);
        g.setColor(highColor);
        g.fillRect(highX, top, left + width - highX, barHeight);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(left, top, width, barHeight);
        if (!Double.isNaN(value)) {
            int x = xOf(value, left, width);
            g.setColor(Color.BLACK);
            // The needle is 3 pixels wide centred on x and reaches 3 pixels above and below the
            // bar.
            g.fillRect(x - 1, top - 3, 3, barHeight + 6);
        }
        g.setColor(getForeground());
        int labelY = top + barHeight + fm.getAscent() + 2;
        g.drawString(lowLabel, left, labelY);
        // The high label is right-aligned by measuring its width against the bar's right end.
        g.drawString(highLabel, left + width - fm.stringWidth(highLabel), labelY);
    }
}
