/*
 * Builds a non-modal dialog whose only content is an anonymous component that paints the grid each
 * time it repaints. Weights are read from the HandRange while painting, so a changed range shows
 * on the next repaint. Instances come from create, and open centres the window on the screen and
 * shows it.
 */
package com.velravik.desktop.handeval;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JDialog;

import com.biotools.meerkat.Card;
import com.velravik.desktop.core.analysis.HandRange;

/**
 * A window with a player's hand weights: the 13 by 13 grid of starting hands (pairs on the
 * diagonal, suited hands above it, offsuit below), each cell shaded by the mean weight of its
 * card combinations.
 */
public class HandEvaluationDialog extends JDialog {

    private final HandRange range;
    private final int cellSize;

    private HandEvaluationDialog(HandRange range, int cellSize, String title) {
        super((java.awt.Frame) null, title, false);
        this.range = range;
        // A cellSize under 28 becomes 28, and the grid asks for 13 times that in each direction.
        this.cellSize = Math.max(cellSize, 28);
        JComponent grid = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                paintGrid(g);
            }
        };
        grid.setPreferredSize(new Dimension(13 * this.cellSize, 13 * this.cellSize));
        getContentPane().add(grid);
        pack();
    }

    /** A window for the range; cellSize is the side of a cell in pixels. */
    public static HandEvaluationDialog create(HandRange range, int cellSize, String title) {
        return new HandEvaluationDialog(range, cellSize, title);
    }

    public void open() {
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /** The mean weight of the hands of two ranks (from 12, the ace, down), suited or not. */
    double cellWeight(int highRank, int lowRank, boolean suited) {
        double sum = 0;
        int n = 0;
        for (int s1 = 0; s1 < 4; s1++) {
            for (int s2 = 0; s2 < 4; s2++) {
                // For a pair, only s2 > s1 counts, giving 6 combinations. Otherwise suited keeps
                // the 4 combinations with equal suits, and offsuit keeps the 12 with different
                // suits.
                if ((highRank == lowRank && s2 <= s1) || (highRank != lowRank && (s1 == s2) != suited)) {
                    continue;
                }
                Card c1 = new Card(highRank, s1);
                Card c2 = new Card(lowRank, s2);
                sum += range.getWeight(c1.getIndex(), c2.getIndex());
                n++;
            }
        }
        // Gives 0 instead of dividing by zero if no combination was counted.
        return n == 0 ? 0 : sum / n;
    }

    private void paintGrid(Graphics g) {
        g.setFont(new Font("Dialog", Font.PLAIN, 10));
        FontMetrics fm = g.getFontMetrics();
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 13; col++) {
                // Row and column 0 are the ace, so ranks count down across and down the grid.
                int r1 = 12 - row;
                int r2 = 12 - col;
                // Example: row 0, column 1 gives ranks 12 and 11, suited, labelled "AKs"; row 1,
                // column 0 is the same ranks offsuit, "AKo".
                boolean suited = col > row;
                double w = cellWeight(Math.max(r1, r2), Math.min(r1, r2), suited);
                // The weight is clamped to 0..1. Weight 1 gives shade 0, pure green (0,255,0), and
                // weight 0 gives white.
                int shade = (int) Math.round(255 * (1 - Math.max(0, Math.min(1, w))));
                g.setColor(new Color(shade, 255, shade));
                g.fillRect(col * cellSize, row * cellSize, cellSize, cellSize);
                g.setColor(Color.GRAY);
                g.drawRect(col * cellSize, row * cellSize, cellSize, cellSize);
                String label = "" + Card.getRankChar(Math.max(r1, r2)) + Card.getRankChar(Math.min(r1, r2))
                        + (r1 == r2 ? "" : suited ? "s" : "o");
                g.setColor(Color.BLACK);
                // Centres the label across the cell and places its baseline about half the ascent
                // below the cell's middle.
                g.drawString(label, col * cellSize + (cellSize - fm.stringWidth(label)) / 2,
                        row * cellSize + (cellSize + fm.getAscent()) / 2 - 1);
            }
        }
    }
}
