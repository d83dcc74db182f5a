package com.velravik.desktop.ui;

import com.velravik.desktop.diagnostics.Diagnostics;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Paints a content component of fixed logical size scaled and centred within its bounds, and routes
 * mouse events to the content at logical coordinates.
 */
public final class ScalingPane extends JComponent {
    /**
     * Set with -Dpokergenius.scaling.debug=true to log every forwarded mouse event to stderr.
     */
    private static final boolean DEBUG = Boolean.getBoolean("velravik.scaling.debug");

    /** The background shown around the scaled content. */
    public static final Color BACKGROUND = new Color(30, 31, 34);

    private final JComponent content;
    private final Dimension logicalSize;
    private final MouseRouter dispatcher;

    private double zoom;

    /**
     * Volatile because it is written while painting but may be read from any thread.
     */
    private volatile int scale;

    private double offsetX;
    private double offsetY;

    /** Held state of mouse buttons 1 to 3 in {@link MouseEvent#getModifiersEx()}. */
    private static final int BUTTONS_DOWN_MASK = 7168;

    public ScalingPane(JComponent content, Dimension logicalSize) {
        this.dispatcher = new MouseRouter();
        this.zoom = 1.0;
        this.scale = 1;
        this.content = content;
        // Copied on the way in and in getLogicalSize, so callers cannot resize the pane's logical
        // area.
        this.logicalSize = new Dimension(logicalSize);
        setLayout(null);
        setOpaque(true);
        setBackground(BACKGROUND);
        // The router is added before the content, so it is on top in z-order and receives the
        // mouse events.
        add(dispatcher);
        add(content);
        ScaledFrames.registerTree((Component) content);
    }

    public JComponent getContent() {
        return content;
    }

    public Dimension getLogicalSize() {
        return new Dimension(logicalSize);
    }

    /**
     * The pixel scale the content was last painted at, 1..{@link UiScale#MAX_SCALE}, derived from
     * the Graphics2D transform in {@link #paintChildren}; readable from any thread.
     */
    public int getScale() {
        return scale;
    }

    /**
     * The factor from logical to real pixels, fitted to the pane size and at least 0.05.
     */
    public double getZoom() {
        return zoom;
    }

    @Override
    public Dimension getPreferredSize() {
        return getLogicalSize();
    }

    @Override
    public void doLayout() {
        // The content always sits at the origin at its logical size. Where it appears on screen
        // comes only from the paint transform, which is why mouse events need routing.
        content.setBounds(0, 0, logicalSize.width, logicalSize.height);
        dispatcher.setBounds(0, 0, getWidth(), getHeight());
        // Fits both axes; 0.05 is the floor for a near-empty pane. Example: logical 1600x900 in an
        // 800x600 pane gives zoom min(0.5, 0.667) = 0.5, offsetX 0, offsetY floor(150 / 2) = 75.
        zoom = Math.max(0.05, Math.min((double) getWidth() / logicalSize.width,
                (double) getHeight() / logicalSize.height));
        // Centre the content, snapped to whole pixels.
        offsetX = Math.floor((getWidth() - logicalSize.width * zoom) / 2.0);
        offsetY = Math.floor((getHeight() - logicalSize.height * zoom) / 2.0);
    }

    /**
     * The real-pixel rectangle that the logical rectangle paints into, grown one pixel to the
     * outside.
     */
    public Rectangle toViewRect(Rectangle logicalRect) {
        // The extra pixel on each side covers pixels only partly touched at fractional zoom.
        int x0 = (int) Math.floor(offsetX + logicalRect.x * zoom) - 1;
        int y0 = (int) Math.floor(offsetY + logicalRect.y * zoom) - 1;
        int x1 = (int) Math.ceil(offsetX + (logicalRect.x + logicalRect.width) * zoom) + 1;
        int y1 = (int) Math.ceil(offsetY + (logicalRect.y + logicalRect.height) * zoom) + 1;
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * The logical-pixel coverage of a real-pixel rectangle, grown one pixel to the outside and
     * clipped to the logical area.
     */
    public Rectangle toLogicalRect(Rectangle viewRect) {
        int x0 = (int) Math.floor((viewRect.x - offsetX) / zoom) - 1;
        int y0 = (int) Math.floor((viewRect.y - offsetY) / zoom) - 1;
        int x1 = (int) Math.ceil((viewRect.x + viewRect.width - offsetX) / zoom) + 1;
        int y1 = (int) Math.ceil((viewRect.y + viewRect.height - offsetY) / zoom) + 1;
        return new Rectangle(x0, y0, x1 - x0, y1 - y0)
                .intersection(new Rectangle(0, 0, logicalSize.width, logicalSize.height));
    }

    /** Maps a real-pixel position to logical pixels. */
    public Point toLogicalPoint(Point real) {
        // Flooring keeps points left of or above the content negative, so findComponentAt rejects
        // them.
        return new Point((int) Math.floor((real.x - offsetX) / zoom),
                (int) Math.floor((real.y - offsetY) / zoom));
    }

    /** Maps a logical position back to real pixels. */
    public Point toViewPoint(Point logical) {
        return new Point((int) Math.round(offsetX + logical.x * zoom),
                (int) Math.round(offsetY + logical.y * zoom));
    }

    /**
     * Children overlap: the mouse router covers the content.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    /**
     * Repaints requested by descendants start here, so they pass through the scaling transform.
     */
    @Override
    protected boolean isPaintingOrigin() {
        return true;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
    }

    @Override
    protected void paintChildren(Graphics g) {
        // A pane with no area has nothing to draw into.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        Rectangle logicalClip = toLogicalRect(clip);
        // The clip lies entirely in the margin around the content, which paintComponent has
        // already filled.
        if (logicalClip.isEmpty()) {
            return;
        }
        // Painting happens on a copy, so the transform and clip changes do not leak back to the
        // caller.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Restrict painting to the scaled content area.
            g2.clip(new Rectangle((int) offsetX, (int) offsetY,
                    (int) Math.ceil(logicalSize.width * zoom), (int) Math.ceil(logicalSize.height * zoom)));
            g2.translate(offsetX, offsetY);
            g2.scale(zoom, zoom);
            // The scale is read from the full transform, which includes any display scaling, not
            // from zoom alone. For example, zoom 1.0 on a 2x display gives 2. It is set before the
            // content paints, so content asking for getScale during this paint sees the new value.
            scale = UiScale.computeScale(Math.abs(g2.getTransform().getScaleX()));
            // At exactly 1.0 the default hints are kept.
            if (zoom != 1.0) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            }
            // The logical clip is applied after the transform because it is in content
            // coordinates.
            g2.clip(logicalClip);
            content.paint(g2);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Stand-in event target above the content: forwards every mouse event to the component
     * under the logical cursor by generating an equivalent event and calling
     * {@code dispatchEvent} on that component. Releases go to the press target and drags to the
     * drag target found at the press.
     */
    private final class MouseRouter extends JComponent {
        private Component hoverTarget;
        private Component pressTarget;
        private Component dragTarget;
        private boolean pressed;

        MouseRouter() {
            Diagnostics.addStateProvider(() -> "ScalingPane pressed=" + pressed
                    + " pressTarget=" + describe(pressTarget)
                    + " dragTarget=" + describe(dragTarget)
                    + " hover=" + describe(hoverTarget));
            setOpaque(false);
            setFocusable(false);
            // Enabled directly, so the router gets mouse events without registering listeners of
            // its own.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                    | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        }

        /** Claims every point so all mouse events reach the router. */
        @Override
        public boolean contains(int x, int y) {
            return true;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Transparent; nothing to paint.
        }

        @Override
        protected void processMouseEvent(MouseEvent event) {
            Point real = event.getPoint();
            Point logical = toLogicalPoint(real);
            switch (event.getID()) {
                case MouseEvent.MOUSE_PRESSED: {
                    // Buttons other than this press's own that are still held down.
                    int otherButtons = event.getModifiersEx() & BUTTONS_DOWN_MASK
                            & ~InputEvent.getMaskForButton(Math.max(1, Math.min(3, event.getButton())));
                    // A press with another button still held keeps the original targets, so the
                    // whole gesture goes to one component.
                    if (!pressed || otherButtons == 0) {
                        if (pressed) {
                            // Still marked as pressed with no other button down: the last release was lost.
                            Diagnostics.report("ScalingPane: previous mouse release was lost (detected on the next press);"
                                    + " press target was " + describe(pressTarget));
                        }
                        pressed = true;
                        Component hit = findComponentAt(logical);
                        pressTarget = findListenerTarget(hit, false);
                        dragTarget = findListenerTarget(hit, true);
                    }
                    dispatchTo(event, pressTarget, logical);
                    break;
                }
                case MouseEvent.MOUSE_RELEASED:
                    try {
                        // Releases always go to the press target, even when the cursor is
                        // elsewhere or outside the content.
                        dispatchTo(event, pressTarget, logical);
                    } finally {
                        // Press state is dropped only once no button remains down. This runs in
                        // finally, so it happens even if a listener throws.
                        if ((event.getModifiersEx() & BUTTONS_DOWN_MASK) == 0) {
                            releasePress();
                            // Hover was frozen during the press, so it is brought up to date now.
                            routeMove(event, logical);
                        }
                    }
                    break;
                case MouseEvent.MOUSE_CLICKED:
                    try {
                        // A click only counts when it lands on the component that was pressed.
                        if (pressTarget != null && findListenerTarget(findComponentAt(logical), false) == pressTarget) {
                            dispatchTo(event, pressTarget, logical);
                        }
                    } finally {
                        // pressTarget survives the release so the following click can be checked
                        // against it. It is cleared here unless a new press has started.
                        if (!pressed) {
                            pressTarget = null;
                        }
                    }
                    break;
                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_ENTERED:
                    routeMove(event, logical);
                    break;
                case MouseEvent.MOUSE_EXITED:
                    // Leaving the pane while a button is held keeps hover, so drags outside do not
                    // fire an exit.
                    if (!pressed) {
                        setHover(null, event, logical);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent event) {
            Point real = event.getPoint();
            Point logical = toLogicalPoint(real);
            if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
                // Drags follow the target chosen at the press. The logical point may lie outside
                // the content.
                dispatchTo(event, dragTarget, logical);
            } else {
                if (pressed && (event.getModifiersEx() & BUTTONS_DOWN_MASK) == 0) {
                    // Every button-up was lost but the pin survived; drop it so the stale
                    // targets do not keep receiving events.
                    Diagnostics.report("ScalingPane: previous mouse release was lost (detected on a plain move);"
                            + " press target was " + describe(pressTarget));
                    releasePress();
                    pressTarget = null;
                }
                routeMove(event, logical);
                // Plain motion also goes to the motion listener under the cursor.
                dispatchTo(event, findListenerTarget(findComponentAt(logical), true), logical);
            }
        }

        private String describe(Component c) {
            return c == null ? "null" : c.getClass().getName() + (c.isShowing() ? "" : " (not showing)");
        }

        private void releasePress() {
            pressed = false;
            dragTarget = null;
        }

        @Override
        protected void processMouseWheelEvent(MouseWheelEvent event) {
            Point real = event.getPoint();
            Point logical = toLogicalPoint(real);
            // Wheel events bypass the press and hover state and go to the deepest component under
            // the cursor.
            Component target = findComponentAt(logical);
            if (target == null) {
                return;
            }
            // Logical points are in content coordinates, since the content sits at the origin.
            Point convertedPoint = SwingUtilities.convertPoint(content, logical, target);
            MouseWheelEvent converted = new MouseWheelEvent(target, event.getID(), event.getWhen(),
                    event.getModifiersEx(), convertedPoint.x, convertedPoint.y, event.getXOnScreen(),
                    event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), event.getScrollType(),
                    event.getScrollAmount(), event.getWheelRotation(), event.getPreciseWheelRotation());
            target.dispatchEvent(converted);
        }

        private void routeMove(MouseEvent event, Point logical) {
            if (pressed) {
                // While a button is held, hover and cursor stay as they were.
                return;
            }
            setHover(findListenerTarget(findComponentAt(logical), false), event, logical);
            Component deepest = findComponentAt(logical);
            // Mirror the logical component's cursor (for example the text-edit I-beam) onto the
            // real window, which otherwise shows its default arrow.
            Cursor desired = deepest != null ? deepest.getCursor() : Cursor.getDefaultCursor();
            // Compared by identity, so the cursor is only set when a different Cursor object
            // applies.
            if (getCursor() != desired) {
                setCursor(desired);
            }
        }

        private void setHover(Component newTarget, MouseEvent event, Point logical) {
            if (newTarget == hoverTarget) {
                return;
            }
            // The exit to the old target is sent before the enter to the new one. Synthesized
            // events reuse the triggering event's time, modifiers and screen position.
            if (hoverTarget != null) {
                dispatchEventTo(event, hoverTarget, logical, MouseEvent.MOUSE_EXITED);
            }
            hoverTarget = newTarget;
            if (hoverTarget != null) {
                dispatchEventTo(event, hoverTarget, logical, MouseEvent.MOUSE_ENTERED);
            }
        }

        private void dispatchTo(MouseEvent event, Component target, Point logical) {
            if (target != null) {
                dispatchEventTo(event, target, logical, event.getID());
            }
        }

        private void dispatchEventTo(MouseEvent event, Component target, Point logical, int type) {
            // Targets removed or hidden since they were chosen receive nothing.
            if (!target.isShowing()) {
                return;
            }
            Point converted = SwingUtilities.convertPoint(content, logical, target);
            MouseEvent mapped = new MouseEvent(target, type, event.getWhen(), event.getModifiersEx(),
                    converted.x, converted.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(),
                    event.isPopupTrigger(), event.getButton());
            if (DEBUG) {
                System.err.println("[ScalingPane] " + mapped.paramString() + " -> "
                        + target.getClass().getName() + " real=" + event.getPoint() + " virtual=" + logical);
            }
            target.dispatchEvent(mapped);
        }

        /** The deepest content component at a logical point, or {@code null} outside the logical area. */
        public Component findComponentAt(Point logical) {
            // Upper bounds are exclusive; width and height lie just outside the content.
            if (logical.x < 0 || logical.y < 0 || logical.x >= logicalSize.width || logical.y >= logicalSize.height) {
                return null;
            }
            return SwingUtilities.getDeepestComponentAt(content, logical.x, logical.y);
        }

        /** Walks up from {@code component} to the nearest enabled component with listeners of the matching kind. */
        private Component findListenerTarget(Component component, boolean motion) {
            Component candidate = component;
            // The search never climbs past the content. Disabled components are skipped, so their
            // nearest enabled ancestor with matching listeners receives the event.
            while (candidate != null && candidate != ScalingPane.this) {
                boolean accepting = motion ? candidate.getMouseMotionListeners().length > 0
                        : candidate.getMouseListeners().length > 0;
                if (accepting && candidate.isEnabled()) {
                    return candidate;
                }
                if (candidate == content) {
                    break;
                }
                candidate = candidate.getParent();
            }
            return null;
        }
    }

    /** The nearest {@link ScalingPane} above {@code component}, or {@code null} if it is not hosted in one. */
    static ScalingPane findScalingPane(Component component) {
        // The search starts at the parent, so a pane passed in finds only an enclosing pane, never
        // itself.
        Container container = component instanceof Container ? ((Container) component).getParent()
                : component.getParent();
        while (container != null) {
            if (container instanceof ScalingPane) {
                return (ScalingPane) container;
            }
            container = container.getParent();
        }
        return null;
    }

    /**
     * Turns off double buffering and blit scrolling for a component, so it paints directly
     * through the pane's scaled graphics.
     */
    static void disableBuffering(Component component) {
        if (component instanceof JComponent && ((JComponent) component).isDoubleBuffered()) {
            ((JComponent) component).setDoubleBuffered(false);
        }
        // Blit scrolling would copy real screen pixels, whose positions do not match logical
        // positions under scaling; simple mode repaints instead.
        if (component instanceof JViewport && ((JViewport) component).getScrollMode() != JViewport.SIMPLE_SCROLL_MODE) {
            ((JViewport) component).setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        }
    }
}
