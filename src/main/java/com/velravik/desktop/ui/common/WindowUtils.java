/*
 * Sizes a window to its content and centres it.
 */
package com.velravik.desktop.ui.common;

import java.awt.Window;

/**
 * Places windows on the screen.
 */
public class WindowUtils {

    /** Sizes the window to its content and centres it over its owner, or on the screen. */
    public static void placeWindow(Window window) {
        // Packing first gives the window its final size, which the centring needs; a null owner
        // centres it on the screen.
        window.pack();
        window.setLocationRelativeTo(window.getOwner());
    }
}
