/*
 * Draws a circular busy or progress indicator as a Swing component. While started, a Swing timer
 * calls advance every 80 ms to move the darkest spoke. paintComponent checks whether the timer is
 * running to choose between spinning spokes and a progress arc, so a value given to setProgress
 * only shows once stop has been called.
 */
package com.velravik.desktop.ui.betting.panel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A busy indicator of about 64 by 64 pixels, placed in a panel like any component: while started
 * it turns a ring of spokes; when stopped it shows the progress last set as a partly drawn ring.
 */
public class ProgressDialog extends JComponent {

    private static final int SIZE = 64;
    private static final int SPOKES = 12;
    private static final int FRAME_MILLIS = 80;

    /**
     * The timer fires advance on the event dispatch thread, and whether it is running also picks
     * the painting mode.
     */
    private final Timer timer = new Timer(FRAME_MILLIS, e -> advance());
    /**
     * Index of the darkest spoke, from 0 to SPOKES - 1.
     */
    private int step;
    private int progress;

    /** @param owner the window the indicator is shown in */
    public ProgressDialog(Component owner) {
        // Not opaque, so the parent's background shows around the spokes or arc.
        setOpaque(false);
        setForeground(Color.GRAY);
        setPreferredSize(new Dimension(SIZE, SIZE));
    }

    /** Starts turning. */
    public void start() {
        timer.start();
        repaint();
    }

    /** Stops turning. */
    public void stop() {
        timer.stop();
        repaint();
    }

    public void startAnimation() { start(); }
    public void stopAnimation() { stop(); }

    /** Sets the progress in percent that the ring shows while the indicator is not turning. */
    public void setProgress(int progress) {
        // Clamped to 0..100; e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        repaint();
    }

    private void advance() {
        step = (step + 1) % SPOKES;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy so the translation, stroke and hints do not leak into the caller's
        // graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The smaller side keeps the ring inside a non-square component; e.g. 64 gives outer 30
        // and inner 15.
        int size = Math.min(getWidth(), getHeight());
        int outer = size / 2 - 2;
        int inner = outer / 2;
        g2.translate(getWidth() / 2, getHeight() / 2);
        // The stroke scales with size, e.g. 64 / 12 = 5.33, but is never thinner than 2.
        g2.setStroke(new BasicStroke(Math.max(2f, size / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Color color = getForeground();
        if (timer.isRunning()) {
            // The spoke at the current step is the darkest; those behind it fade out.
            for (int i = 0; i < SPOKES; i++) {
                // Age is 0 for the current spoke and grows for the spokes before it, so alpha
                // falls from 255 to 255 - 11 * 200 / 12 = 72.
                int age = (step - i + SPOKES) % SPOKES;
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 255 - age * 200 / SPOKES));
                // Angles run clockwise from 12 o'clock: x uses sin and y uses -cos because screen
                // y grows downward.
                double angle = 2 * Math.PI * i / SPOKES;
                g2.drawLine((int) (inner * Math.sin(angle)), (int) (-inner * Math.cos(angle)),
                        (int) (outer * Math.sin(angle)), (int) (-outer * Math.cos(angle)));
            }
        } else if (progress > 0) {
            int radius = (outer + inner) / 2;
            g2.setColor(color);
            // The arc starts at 12 o'clock (90 degrees), and a negative extent runs clockwise;
            // e.g. 25 percent sweeps -90 degrees.
            g2.drawArc(-radius, -radius, 2 * radius, 2 * radius, 90, -progress * 360 / 100);
        }
        g2.dispose();
    }
}
