/*
 * Shows an action mix as a small pie chart next to an HTML table of fold, check, call and bet
 * shares. Callers pass two ActionMix objects through the setters and then call refresh. refresh
 * normalizes the values into the shared shares array and noData flag, rewrites the summary label
 * and repaints the inner PieCanvas, whose paint reads those same outer fields. Until refresh runs,
 * shares stays all zero and noData false, so paint fills only zero-width arcs.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.velravik.desktop.holdem.strategy.ActionMix;
import com.velravik.desktop.app.Messages;

public class CircleGraphPanel extends JPanel {
    private static final int FOLD_INDEX = 0;
    private static final int CHECK_INDEX = 1;
    private static final int CALL_INDEX = 2;
    private static final int BET_INDEX = 3;
    private String title;
    private String tooltip;
    /**
     * Default mixes of 1.0 each, so computeShares has data even if a setter is never called.
     */
    private ActionMix firstStats = new ActionMix(1.0, 1.0, 1.0);
    private ActionMix secondStats = new ActionMix(1.0, 1.0, 1.0);

    private class PieCanvas extends JPanel {
        public ActionMix firstStats;
        public ActionMix secondStats;

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.Component#paint(java.awt.Graphics)
         */
        @Override
        public synchronized void paint(Graphics g) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            
            int top = 1;
            int left = 1;

            // A one-pixel inset on each side keeps the circle inside the DIAMETER + 2 preferred
            // size set in the constructor.
            int d = Math.round(DIAMETER - 2 * top);

            // List positions must match FOLD_INDEX to BET_INDEX, because the loop below pairs
            // colors.get(i) with shares[i].
            java.util.List<Color> colors = new ArrayList<Color>();
            colors.add(ActionFreqPanel.COLOR_GRAY);
            colors.add(ActionFreqPanel.COLOR_BLUE_LIGHT);
            colors.add(ActionFreqPanel.COLOR_BLUE);
            colors.add(ActionFreqPanel.COLOR_RED);

            if (noData) {
                g.setColor(Color.BLACK);
                // With no data, only a black outline is drawn: a 500-degree sweep starting at 100
                // degrees covers the whole circle.
                g.drawArc(left, top, d, d, 100, 500);
            } else {
                int currentAngle = 0;
                // Slices start at 0 degrees (three o'clock) and run counterclockwise. Each angle
                // is rounded on its own, so the total can miss 360 by a degree or two.
                for (int i = 0; i < 4; i++) {
                    g.setColor(colors.get(i));
                    int angle = (int) Math.round(360.0 * shares[i]);
                    g.fillArc(left, top, d, d, currentAngle, angle);
                    currentAngle += angle;
                }
            }

        }

        public PieCanvas() {
            setOpaque(false);
            setPreferredSize(new Dimension(DIAMETER + 2, DIAMETER + 2));
        }

    }

    private PieCanvas pieCanvas;
    private JLabel summaryLabel;
    private JLabel valueLabel;

    double[] shares = new double[4];
    boolean noData = false;

    /**
     * 40 pixels in the compact layout, otherwise 50.
     */
    private static final int DIAMETER = Messages.isCompactLayout() ? 40 : 50;

    public CircleGraphPanel(String title) {
        this.title = title;
        pieCanvas = new PieCanvas();

        setBorder(BorderFactory.createTitledBorder(title));

        JPanel subpanel = new JPanel(new BorderLayout(2, 2));
        setLayout(new BorderLayout(2, 2));
        subpanel.add(pieCanvas, BorderLayout.NORTH);
        subpanel.add(getValueLabel(), BorderLayout.SOUTH);
        add(subpanel, BorderLayout.WEST);
        add(getSummaryLabel(), BorderLayout.EAST);
    }

    private JLabel getValueLabel() {
        if (valueLabel == null) {
            // The label starts with the NA text until setValue replaces it.
            valueLabel = new JLabel(Messages.getString("Stats.CircleGraphPanel.NA"));
        }
        return valueLabel;
    }

    public void setValue(String value) {
        getValueLabel().setText(value);
    }

    public void setValueTooltip(String value) {
        getValueLabel().setToolTipText(value);
    }

    private JLabel getSummaryLabel() {
        if (summaryLabel == null) {
            summaryLabel = new JLabel();
        }
        return summaryLabel;
    }

    // Fold and check come from the first stats, call from the second, bet from both; shares are normalized to sum to 1.
    private void computeShares() {
        // If either mix is null, shares and noData keep the values from the last successful call.
        if (firstStats == null) return;

        if (secondStats == null) return;

        shares[FOLD_INDEX] = firstStats.getFold();
        shares[CHECK_INDEX] = firstStats.getPassive();
        shares[CALL_INDEX] = secondStats.getPassive();
        // Worked example: first mix fold 0.2, passive 0.3, aggressive 0.5 and second mix passive
        // 0.4, aggressive 0.6 give 0.2, 0.3, 0.4 and 1.1. The total is 2.0, so the shares become
        // 0.1, 0.15, 0.2 and 0.55, which paint draws as 36, 54, 72 and 198 degrees.
        shares[BET_INDEX] = firstStats.getAggressive() + secondStats.getAggressive();
        double total = 0;
        for (int i = 0; i < 4; i++)
            total += shares[i];
        // A zero total makes paint draw only the outline and makes formatShare print NA for every
        // row.
        if (total == 0) {
            noData = true;
        } else {
            noData = false;
        }
        for (int i = 0; i < 4; i++) {
            shares[i] /= total;
        }
    }

    private String formatShare(double value) {
        if (noData) {
            return Messages.getString("Stats.CircleGraphPanel.NA");
        }
        return StatsFormats.SHARE_FORMAT.format(value);
    }

    private String toHex(Color color) {
        // Masking drops the alpha byte, so only the red, green and blue bits reach the hex string.
        return "#" + Integer.toHexString(color.getRGB() & 0xffffff);
    }

    public void refresh() {
        computeShares();
        // The table lists fold, call, check, bet, which is not the index order. Each title uses
        // its pie color, and bet uses a darker red.
        String summary = "<html><table cellspacing=0 cellpadding=2 border=0>";
        summary += "<tr>" + "<td align=right><b><font color=" + toHex(ActionFreqPanel.COLOR_GRAY) + ".>"
                + Messages.getString("Stats.CircleGraphPanel.FoldTitle") + "</font></b></td>" + "<td align=right> "
                + formatShare(shares[FOLD_INDEX]) + "</td>" + "</tr>";
        summary += "<tr>" + "<td align=right><b><font color=" + toHex(ActionFreqPanel.COLOR_BLUE) + ".>"
                + Messages.getString("Stats.CircleGraphPanel.CallTitle") + "</font></b></td>" + "<td align=right> "
                + formatShare(shares[CALL_INDEX]) + "</td>" + "</tr>";
        summary += "<tr>" + "<td align=right><b><font color=" + toHex(ActionFreqPanel.COLOR_BLUE_LIGHT) + ".>"
                + Messages.getString("Stats.CircleGraphPanel.CheckTitle") + "</font></b></td>" + "<td align=right> "
                + formatShare(shares[CHECK_INDEX]) + "</td>" + "</tr>";
        summary += "<tr>" + "<td align=right><b><font color=" + toHex(ActionFreqPanel.COLOR_RED.darker()) + ".>"
                + Messages.getString("Stats.CircleGraphPanel.BetTitle") + "</font></b></td>" + "<td align=right> "
                + formatShare(shares[BET_INDEX]) + "</td>" + "</tr>";
        summary += "</table></html>";

        getSummaryLabel().setText(summary);

        // Repainting comes last so paint sees the shares and noData just computed.
        pieCanvas.repaint();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Only the stored field changes; the titled border set in the constructor keeps its
        // original text.
        this.title = title;
    }

    public void setFirstStats(ActionMix firstStats) {
        this.firstStats = firstStats;
        // The canvas gets the same reference, but its paint draws only from the outer shares
        // array.
        pieCanvas.firstStats = firstStats;
    }

    public void setSecondStats(ActionMix secondStats) {
        this.secondStats = secondStats;
        pieCanvas.secondStats = secondStats;
    }

    public void clear() {
    }

    public void reset() {
    }

    public void onEvent(Hand2 hand) {
    }

}
