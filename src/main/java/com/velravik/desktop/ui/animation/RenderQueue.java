/*
 * Drives the table canvas's frame loop on a Swing timer, which fires on the event thread. Each
 * frame updates every animation and drawable; these add their areas to a dirty rectangle through
 * submit. The frame then takes the dirty rectangle and the full-repaint flag in one locked step
 * and asks the canvas to repaint. When the canvas later paints, paint draws animations first and
 * drawables over them. Lists are copied before each pass, so registering an element during a pass
 * cannot break the iteration.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Timer;

import com.velravik.desktop.app.AppContext;
import com.velravik.desktop.app.Messages;

/**
 * The frame loop of the table canvas: it holds the animations and drawables drawn over the table,
 * updates them every frame, collects the areas they ask to repaint and repaints those areas of the
 * canvas. When {@link #disabled} is set, moves jump to their end.
 */
public class RenderQueue {

    /** Turns animated moves off. */
    public static boolean disabled;

    /**
     * About 33 frames a second.
     */
    private static final int FRAME_MS = 30;

    private final AppContext table;
    private final List<Animation> animations = new ArrayList<Animation>();
    private final List<Drawable> drawables = new ArrayList<Drawable>();
    /**
     * Insertion-ordered, and an animation appears at most once however often begin is called;
     * isMoving reports whether it is empty.
     */
    private final Set<Animation> running = new LinkedHashSet<Animation>();
    private final Timer timer;
    /**
     * Union of all areas submitted since the last frame, or null when none was submitted.
     */
    private Rectangle dirty;
    private boolean fullRepaint;

    public RenderQueue(AppContext table) {
        this.table = table;
        timer = new Timer(FRAME_MS, e -> frame());
    }

    public AppContext getTable() {
        return table;
    }

    /** The width of the canvas. */
    public int getWidth() {
        // Before layout the canvas width is 0, so the preferred width is used.
        return table.getWidth() > 0 ? table.getWidth() : table.getPreferredSize().width;
    }

    /** Draws the animation on the table from now on. */
    public void register(Animation animation) {
        animations.add(animation);
        // Added before reset, so the animation is already in the list when it first uses the
        // queue.
        animation.reset(this);
    }

    public void register(Drawable drawable) {
        drawables.add(drawable);
        drawable.attach(this);
    }

    /** Repaints the area the animation covers now. */
    public void add(Animation animation) {
        if (animation.bounds != null) {
            submit(new RedrawRequest(animation.bounds, false));
        }
    }

    public void add(Drawable drawable) {
        // A null answer means the drawable has nothing to repaint.
        RedrawRequest request = drawable.getRepaintArea(null);
        if (request != null) {
            submit(request);
        }
    }

    public void add(RedrawRequest request) {
        submit(request);
    }

    /** Adds an area to the repaint of the next frame. */
    public synchronized void submit(RedrawRequest request) {
        // A full request wins over any areas; areas submitted with it are still merged into dirty
        // and are kept for the next frame.
        if (request.isFull()) {
            fullRepaint = true;
        } else if (request.getArea() != null) {
            Rectangle area = new Rectangle(request.getArea());
            // Each area grows by 2 pixels on every side. For example, (10, 10, 20, 20) becomes (8,
            // 8, 24, 24); a union with (50, 50, 4, 4), grown to (48, 48, 8, 8), gives (8, 8, 48,
            // 48).
            area.grow(2, 2);
            dirty = (dirty == null) ? area : dirty.union(area);
        }
    }

    void start(Animation animation) {
        running.add(animation);
        // A running move restarts the timer in case stop() halted it.
        timer.start();
    }

    void stop(Animation animation) {
        running.remove(animation);
    }

    /** Starts the frames. */
    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    /** True while an animation moves. */
    public boolean isMoving() {
        return !running.isEmpty();
    }

    /** One frame: updates everything drawn and repaints what changed. */
    public void frame() {
        for (Animation a : new ArrayList<Animation>(animations)) {
            try {
                // A failing animation is reported and the frame goes on with the others; a failing
                // drawable is not caught here.
                a.update(this);
            } catch (RuntimeException e) {
                Messages.error("animation: " + e);
            }
        }
        for (Drawable d : new ArrayList<Drawable>(drawables)) {
            d.update();
            d.queueRedraw(this);
        }
        Rectangle area;
        boolean full;
        // The dirty state is read and cleared under the same lock as submit, so an area submitted
        // from another thread belongs to either this frame or the next one.
        synchronized (this) {
            area = dirty;
            full = fullRepaint;
            dirty = null;
            fullRepaint = false;
        }
        if (full) {
            table.repaint();
        } else if (area != null) {
            table.repaint(area);
        }
    }

    /** Paints the animations, then the drawables, each on a graphics of its own. */
    public void paint(Graphics2D g) {
        for (Animation a : new ArrayList<Animation>(animations)) {
            // Each element gets its own copy of the graphics, so the colour, font or transform it
            // sets does not carry over to the next one.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                a.paint(g2);
            } catch (RuntimeException e) {
                Messages.error("animation paint: " + e);
            } finally {
                g2.dispose();
            }
        }
        for (Drawable d : new ArrayList<Drawable>(drawables)) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // The painted mark is cleared right before painting, so each drawable paints once
                // in every repaint.
                d.resetPainted();
                d.paint(g2);
            } finally {
                g2.dispose();
            }
        }
    }

    /** The image of the file, or a plain placeholder when the file is missing. */
    public Image loadImage(String path) {
        try {
            File f = new File(path);
            if (f.isFile()) {
                Image image = ImageIO.read(f);
                // ImageIO.read gives null when no reader knows the format, and that case also
                // falls back to the placeholder.
                if (image != null) {
                    return image;
                }
            }
        } catch (IOException e) {
            Messages.error("no image " + path + ": " + e);
        }
        // The placeholder is a 22x22 white disc on a clear background; a missing file gives it
        // without any message.
        BufferedImage blank = new BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = blank.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillOval(0, 0, 21, 21);
        g.dispose();
        return blank;
    }
}
