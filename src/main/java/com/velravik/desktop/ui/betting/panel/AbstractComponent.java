package com.velravik.desktop.ui.betting.panel;

import com.velravik.desktop.ui.animation.Drawable;
import com.velravik.desktop.ui.animation.RedrawRequest;
import com.velravik.desktop.ui.animation.RenderQueue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Base for hand-drawn panel widgets: tracks position, pressed and armed state, and dirty flags,
 * and turns press-release cycles inside its bounds into action events.
 */
public abstract class AbstractComponent implements Drawable {

    //
    // Static Variables
    //

    protected static final Color BORDER_COLOR = new Color(93, 27, 27);
    public static Font largeFont = new Font("Trebuchet MS", Font.BOLD, 16);
    public static Font smallFont = new Font("Trebuchet MS", Font.BOLD, 14);

    //
    // Member Variables
    //

    protected int posX;
    protected int posY;
    protected boolean pressed = false;          // highlight state, set while the mouse is over or pressing the component
    protected boolean armed = false;            // set when a press started inside the bounds, cleared on release
    protected boolean enabled = true;
    protected boolean visible = true;
    protected String actionCommand;
    private Vector listeners = new Vector();
    // drawing
    boolean painted = false;
    boolean dirty = false;
    Rectangle cachedBounds = null;


    //
    // Public Methods
    //

    //
    // Static methods
    //

    public static void setFonts(String name, int style, int size) {
        largeFont = new Font(name, style, size);
        // The small font is always two points below the large one, as with the defaults of 16 and
        // 14.
        smallFont = new Font(name, style, size - 2);
    }


    //
    // Instance methods
    //


    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void paintComponent(Graphics2D g);

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.cachedBounds = null;
    }

    public void setPosition(Point point) {
        this.posX = point.x;
        this.posY = point.y;
        this.cachedBounds = null;
    }

    /**
     * @return the bounds (bounding box) of the component
     */
    public Rectangle getBounds() {
        return new Rectangle(posX, posY, getWidth(), getHeight());
    }


    public void setActionCommand(String command) {
        this.actionCommand = command;
        dirty = true;
    }

    protected void applyAlpha(Graphics2D g, float alpha) {
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }


    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    public void fireAction() {
        ActionEvent e = new ActionEvent(this, 0, actionCommand);

        // Size is read on each pass, so a listener added during dispatch is called in the same
        // round.
        for (int i = 0; i < listeners.size(); i++) {
            ActionListener listener = (ActionListener) listeners.get(i);
            listener.actionPerformed(e);
        }

    }

    public void setPressed(boolean b) {
        pressed = b;
    }

    public void setEnabled(boolean enabled) {
        // Dirty is set only on a real change, so repeating the same value queues no redraw.
        if (this.enabled != enabled) {
            this.dirty = true;
        }
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }


    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.dirty = true;
        }
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Note that only if an object is both visible and enabled, it will "contain" points
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return true if the object "contains" the point given by x and y
     */
    public boolean contains(int x, int y) {
        // Strict comparisons exclude the edges: at posX 10 and width 50, only x 11 through 59 hit.
        // A hidden or disabled component never hits.
        return this.visible && this.enabled &&
                x > posX && x < posX + getWidth() &&
                y > posY && y < posY + getHeight();
    }


    /**
     * This method needs to be called by a controller class whenever the mouse is pressed
     *
     * @param x the x coordinate of the mouse
     * @param y the y coordinate of the mouse
     * @return true if the event was captured by this component (is activated)
     */
    public boolean handlePress(int x, int y) {
        // Marked dirty even when the press misses, so a repaint is queued either way.
        dirty = true;
        if (this.contains(x, y)) {
            setPressed(true);
            armed = true;
            return true;
        }
        return false;
    }


    /**
     * This method needs to be called by a controller class whenever the mouse is released
     *
     * @param x the x coordinate of the mouse
     * @param y the y coordinate of the mouse
     * @return true if the press-release cycle has been completed
     */
    public boolean handleRelease(int x, int y) {
        dirty = true;
        this.setPressed(false);
        // Fires only when the press began inside and the release is still inside; armed is cleared
        // on both paths, so one press fires at most once.
        if (this.contains(x, y) && armed) {
            armed = false;
            fireAction();
            return true;
        } else {
            armed = false;
            return false;
        }
    }


    /**
     * This method needs to be called by a controller class whenever the mouse is moved without being pressed
     *
     * @param x the x coordinate of the mouse
     * @param y the y coordinate of the mouse
     * @return true if the button's image state has been changed
     */
    public boolean handleHover(int x, int y) {
        if (!this.enabled)
            return false;

        boolean isPressed = pressed;
        boolean isOver = this.contains(x, y);
        this.setPressed(isOver);
        // Overwrites dirty with whether the highlight flipped, so the return is true only on
        // entering or leaving the bounds.
        dirty = (isPressed ^ isOver);
        return dirty;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    @Override
    public void attach(RenderQueue renderQueue) {
        // nothing
    }

    @Override
    public void update() {
        // nothing
    }

    @Override
    public void queueRedraw(RenderQueue renderQueue) {
        // Submits one request per dirty period and clears the flag, so repeated calls don't queue
        // duplicates.
        if (dirty) {
            renderQueue.submit(new RedrawRequest(getDrawBounds(), false));
            dirty = false;
        }
    }

    /**
     * @return the bounding rectangle of this component including drawing extensions.
     * The result is cached until the position changes.
     */
    public Rectangle getDrawBounds() {
        // Only setPosition clears this cache, so a size change after the first call keeps the old
        // rectangle.
        if (cachedBounds == null) {
            Rectangle b = getBounds();
            int drawWidth = getDrawWidth();
            int drawHeight = getDrawHeight();
            // Takes position from the bounds but size from the draw size, which subclasses may
            // make larger.
            cachedBounds = new Rectangle(b.x, b.y, drawWidth, drawHeight);
        }
        return cachedBounds;
    }

    /**
     * @return the drawn width of the object in pixels. Can be overridden in sub-classes to specify
     * a size different from the component's width.
     */
    protected int getDrawWidth() {
        return getWidth();
    }

    /**
     * @return the drawn height of the object in pixels. Can be overridden in sub-classes to specify
     * a size different from the component's height.
     */
    protected int getDrawHeight() {
        return getHeight();
    }

    /**
     * Marks this drawable's "painted" flag as being reset.
     */
    @Override
    public void resetPainted() {
        painted = false;
    }


    @Override
    public boolean intersects(final Rectangle dirtyArea) {
        // A disabled component takes no part in repaints even when visible; getRepaintArea
        // likewise returns null.
        if (!isEnabled())
            return false;
        final Rectangle drawBounds = getDrawBounds();
        if (drawBounds != null) {
            return drawBounds.intersects(dirtyArea);
        }
        return false;
    }


    @Override
    public void paint(final Graphics2D g2d) {
        // Paints at most once until resetPainted is called, however often paint runs.
        if (!painted) {
            paintComponent(g2d);
        }
        painted = true;
    }

    @Override
    public RedrawRequest getRepaintArea(final Rectangle clipRectangle) {
        if (!isEnabled())
            return null;
        return new RedrawRequest(getDrawBounds(), false);
    }

}
