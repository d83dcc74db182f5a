package com.velravik.desktop.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.function.BiConsumer;
import java.util.function.ToIntBiFunction;

import javax.swing.JComponent;
import javax.swing.JFrame;

import com.velravik.desktop.diagnostics.Diagnostics;

/**
 * Installs frame content into a {@link ScalingPane} and makes the frame
 * resizable, persisting its size ({@code _W}/{@code _H}) and maximised state
 * ({@code _MAX}) through a pair of callbacks supplied by the caller.
 */
public final class ScaledFrames {

    /**
     * Minimum window size as a fraction of the frame's built size.
     */
    public static final double MIN_SIZE_RATIO = 0.60;

    // Root pane client property marking a frame already set up for resizing.
    private static final String RESIZABLE_KEY = "velravik.resizable";

    private static boolean initialized;

    private ScaledFrames() {
    }

    /**
     * One-time setup: repaint routing, scaled popups, and disabling buffering
     * for components added under a {@link ScalingPane}. Later calls do nothing.
     */
    public static synchronized void initialize() {
        // The method is synchronized, so this check and the setup below run only once even with
        // concurrent callers.
        if (initialized) {
            return;
        }
        // The flag is set before the setup steps, so if one of them throws, later calls still
        // return without retrying.
        initialized = true;
        Diagnostics.start();

        // One RepaintManager process-wide.
        javax.swing.RepaintManager.setCurrentManager(new ScaledRepaintManager());

        // Popups are scaled as well.
        javax.swing.PopupFactory.setSharedInstance(
                new ScalingPopupFactory(javax.swing.PopupFactory.getSharedInstance()));

        // Disable buffering for components added anywhere under a ScalingPane.
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            // This listener sees container events from every window in the process; only additions
            // under a ScalingPane are acted on.
            if (e.getID() == java.awt.event.ContainerEvent.COMPONENT_ADDED) {
                java.awt.Component added =
                        ((java.awt.event.ContainerEvent) e).getChild();

                if (ScalingPane.findScalingPane(added) != null) {
                    // The whole subtree is walked because children added to this component before
                    // it was attached raised no event here.
                    registerTree(added);
                }
            }
        }, java.awt.AWTEvent.CONTAINER_EVENT_MASK);
    }

    /**
     * Wraps an existing content pane at its preferred size.
     */
    public static ScalingPane wrap(JComponent contentPane) {
        initialize();
        return new ScalingPane(contentPane, contentPane.getPreferredSize());
    }

    /**
     * On the first call for {@code frame}, makes it resizable with a minimum size
     * relative to its current size. Restores the geometry persisted under
     * {@code key}, if any, and on the first call also starts tracking
     * resizes/maximisation into the persistence callbacks.
     */
    public static void restoreAndTrackWindow(JFrame frame, String key,
                                             ToIntBiFunction<String, Integer> get,
                                             BiConsumer<String, Integer> set) {
        // The root pane client property marks the first call; later calls only re-read the stored
        // geometry.
        boolean first = frame.getRootPane().getClientProperty(RESIZABLE_KEY) == null;

        if (first) {
            // The current size is treated as the design size, so the frame should be packed first.
            // For example, 1000×700 gives a minimum of 600×420.
            java.awt.Dimension design = frame.getSize();
            frame.getRootPane().putClientProperty(RESIZABLE_KEY, Boolean.TRUE);
            frame.setResizable(true);
            frame.setMinimumSize(new java.awt.Dimension(
                    (int) (design.width * MIN_SIZE_RATIO),
                    (int) (design.height * MIN_SIZE_RATIO)));
        }

        // Per-window size and state are read and written through the get/set
        // callbacks under the keys key + "_W", "_H" and "_MAX".

        int w = get.applyAsInt(key + "_W", -1);
        int h = get.applyAsInt(key + "_H", -1);

        // The -1 default means nothing is stored. A stored size below the minimum is raised to it,
        // so a stored width of 500 against a minimum of 600 becomes 600.
        if (w > 0 && h > 0) {
            frame.setSize(Math.max(w, frame.getMinimumSize().width),
                          Math.max(h, frame.getMinimumSize().height));
        }

        // Only a stored value of exactly 1 maximises; a missing key reads as 0.
        if (get.applyAsInt(key + "_MAX", 0) == 1) {
            frame.setExtendedState(frame.getExtendedState()
                    | java.awt.Frame.MAXIMIZED_BOTH);
        }

        // Listeners are added only on the first call, so repeated calls never register duplicate
        // persistence callbacks.
        if (!first) {
            return;
        }

        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                boolean max = (frame.getExtendedState()
                        & java.awt.Frame.MAXIMIZED_BOTH) == java.awt.Frame.MAXIMIZED_BOTH;
                // Keeping width and height out of storage while maximised means the restored size
                // is the last normal one.
                set.accept(key + "_MAX", max ? 1 : 0);

                // The size is only stored while not maximised.
                if (!max) {
                    set.accept(key + "_W", frame.getWidth());
                    set.accept(key + "_H", frame.getHeight());
                }
            }
        });
        frame.addWindowStateListener(e -> {
            // The maximised flag is also written from window state changes, taken from the new
            // state rather than the frame.
            boolean max = (e.getNewState() & java.awt.Frame.MAXIMIZED_BOTH)
                    == java.awt.Frame.MAXIMIZED_BOTH;
            set.accept(key + "_MAX", max ? 1 : 0);
        });

        com.velravik.desktop.uiscript.UiScriptRunner.start(frame);
    }

    /**
     * Convenience: wrap the given content of the frame into a {@link ScalingPane},
     * pack the frame, and restore persisted geometry. If the content's parent is
     * already a {@link ScalingPane}, only the geometry restore runs.
     */
    public static void installScaledContent(JFrame frame, JComponent oldContent,
                                            String key,
                                            ToIntBiFunction<String, Integer> get,
                                            BiConsumer<String, Integer> set) {
        initialize();

        // If the content already sits in a ScalingPane it was wrapped before, and wrapping it
        // again is skipped.
        if (!(oldContent.getParent() instanceof ScalingPane)) {
            // Validating first lays out the content so getSize is meaningful. Before layout the
            // size can be zero, in which case the preferred size is used.
            frame.validate();
            java.awt.Dimension size = oldContent.getSize();

            if (size.width <= 0 || size.height <= 0) {
                size = oldContent.getPreferredSize();
            }

            java.awt.Container cp = frame.getContentPane();
            cp.remove(oldContent);
            ScalingPane sp = new ScalingPane(oldContent, size);
            sp.setBackground(oldContent.getBackground());
            cp.add(sp, java.awt.BorderLayout.CENTER);

            // The frame is packed before restoreAndTrackWindow, so the packed size becomes the
            // design size behind the minimum.
            frame.pack();
        }

        restoreAndTrackWindow(frame, key, get, set);
    }

    /**
     * Disables buffering across the subtree rooted at {@code retrofitted}. Called
     * from the global listener for components added under a {@link ScalingPane}.
     */
    static void registerTree(java.awt.Component retrofitted) {
        ScalingPane.disableBuffering(retrofitted);

        if (retrofitted instanceof java.awt.Container) {
            for (java.awt.Component child
                    : ((java.awt.Container) retrofitted).getComponents()) {
                registerTree(child);
            }
        }
    }
}
