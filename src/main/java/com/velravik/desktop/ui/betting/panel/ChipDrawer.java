/*
 * Turns an amount of money into chip stacks on a Graphics2D or, when the graphics is null, only
 * measures them. The public methods split the amount into equal shares and lay one group per share
 * from left to right. drawStacks breaks each share into denominations, draws the stacks and the
 * amount text, and returns the group's bounds. The rectangle returned covers every group.
 */
package com.velravik.desktop.ui.betting.panel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import com.velravik.desktop.ui.control.AmountDisplay;

/**
 * Draws an amount as stacks of chips, one stack per denomination from the largest, with the amount
 * written under them. Without a graphics it only works out the area the chips would cover.
 */
public class ChipDrawer {

    /**
     * Denominations from largest to smallest, which the greedy breakdown relies on; COLORS is
     * matched to them by index, so both arrays must keep the same length and order.
     */
    private static final double[] VALUES = {1000, 500, 100, 25, 5, 1, 0.25};
    private static final Color[] COLORS = {new Color(230, 200, 40), new Color(130, 60, 160), Color.DARK_GRAY,
        new Color(30, 140, 60), new Color(200, 30, 30), Color.WHITE, new Color(120, 170, 230)};
    /**
     * Each chip is an 18 by 6 oval; a stack rises STEP pixels per chip and shows at most MAX_STACK
     * chips, however many it holds.
     */
    private static final int CHIP_W = 18, CHIP_H = 6, STEP = 3, MAX_STACK = 10;

    /** Draws the amount's chips with their top left corner at x, y; the area covered, or null for no chips. */
    public static Rectangle drawChips(double amount, int x, int y, Graphics2D g) {
        return drawChipsBetween(amount, 1, x, y, g);
    }

    /**
     * Draws the amount split into the given number of equal parts side by side (as a pot shared
     * between winners); the area covered, or null for no chips.
     */
    public static Rectangle drawChipsBetween(double amount, int parts, int x, int y, Graphics2D g) {
        // A zero or negative amount, or fewer than one part, draws nothing and returns null.
        if (amount <= 0 || parts < 1) {
            return null;
        }
        Rectangle area = null;
        double share = amount / parts;
        for (int p = 0; p < parts; p++) {
            Rectangle r = drawStacks(share, x, y, g);
            area = (area == null) ? r : area.union(r);
            // The next share starts six pixels right of the previous group's area, which already
            // includes that group's text width.
            x = r.x + r.width + 6;
        }
        return area;
    }

    private static Rectangle drawStacks(double amount, int x, int y, Graphics2D g) {
        int[] counts = new int[VALUES.length];
        // Rounding to cents first and after each step keeps floating error from dropping a chip,
        // and the 1e-9 lets an exact quotient floor to its whole value. E.g. 1537.5 gives one
        // 1000, one 500, one 25, two 5, two 1 and two 0.25. A remainder under 0.25 gets no chip.
        double left = Math.round(amount * 100) / 100.0;
        for (int i = 0; i < VALUES.length; i++) {
            counts[i] = (int) Math.floor(left / VALUES[i] + 1e-9);
            left = Math.round((left - counts[i] * VALUES[i]) * 100) / 100.0;
        }
        int stacks = 0;
        int tallest = 0;
        for (int c : counts) {
            if (c > 0) {
                stacks++;
                tallest = Math.max(tallest, Math.min(c, MAX_STACK));
            }
        }
        // An amount too small for any chip still reserves one stack's width.
        stacks = Math.max(stacks, 1);
        // Height of the tallest shown stack; e.g. ten or more chips give 6 + 3 * 9 = 33 pixels.
        int height = CHIP_H + STEP * Math.max(tallest - 1, 0);
        String text = AmountDisplay.formatAmount(amount);
        // Without a graphics there are no font metrics, so the width is estimated at 7 pixels per
        // character; when drawing, it is replaced by the measured width.
        int textWidth = text.length() * 7;
        if (g != null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int sx = x;
            for (int i = 0; i < VALUES.length; i++) {
                int n = Math.min(counts[i], MAX_STACK);
                for (int k = 0; k < n; k++) {
                    // Chips are stacked upward from the bottom of the area, so stacks of different
                    // heights share a baseline.
                    int cy = y + height - CHIP_H - k * STEP;
                    g.setColor(COLORS[i]);
                    g.fillOval(sx, cy, CHIP_W, CHIP_H);
                    g.setColor(Color.BLACK);
                    g.drawOval(sx, cy, CHIP_W, CHIP_H);
                }
                // Only denominations that have chips take a column, so the columns close up.
                if (n > 0) {
                    sx += CHIP_W + 2;
                }
            }
            g.setFont(Fonts.chipFont);
            FontMetrics fm = g.getFontMetrics();
            textWidth = fm.stringWidth(text);
            g.setColor(Color.WHITE);
            g.drawString(text, x, y + height + fm.getAscent() + 1);
        }
        int width = Math.max(stacks * (CHIP_W + 2), textWidth);
        // The area is grown by one pixel on each side around the chips, with 16 pixels below them
        // for the amount text.
        return new Rectangle(x - 1, y - 1, width + 2, height + 16);
    }
}
