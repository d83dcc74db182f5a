/*
 * Gathers unrelated static utilities. Many methods are aliases that only forward to one
 * implementation, so a change to sleep, compareAmounts, createEmptyBorder, centerOnScreen,
 * prepareWindow, loadImage, toHex or getMemoryInfo reaches all of their aliases. The window
 * helpers build on each other: prepareWindow sets the app icon and then calls centerOnScreen,
 * which packs an unsized window before centring it, and openFrame packs, prepares and shows a new
 * frame.
 */
package com.velravik.desktop.ui.common;

import com.velravik.desktop.app.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.border.Border;

/**
 * Static helpers shared by the desktop app, the tools and the servers: pauses and delayed tasks,
 * tolerant comparison of money amounts, borders, window placement and the app icon, image loading,
 * and short texts for durations, colours and memory use.
 */
public final class ImageLoader {

    /** Amounts closer than this (a tenth of a cent) compare as equal. */
    private static final double AMOUNT_TOLERANCE = 0.001;

    private ImageLoader() {
    }

    /** Sleeps for the given time; an interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since throwing InterruptedException cleared it, so
            // later code on the thread can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static void pause(long millis) { sleep(millis); }

    /** Runs the task on its own thread after the given delay. */
    public static void runLater(long delayMillis, final Runnable task) {
        // Starts a new thread per call, so the task runs off the event dispatch thread and any
        // Swing work in it has to be passed back there; an interrupt cuts the delay short and the
        // task then runs at once.
        Thread thread = new Thread(() -> {
            sleep(delayMillis);
            task.run();
        }, "runLater");
        thread.start();
    }

    /** Compares two amounts, treating a difference under a tenth of a cent as equal. */
    public static int compareAmounts(double a, double b) {
        // E.g. 1.0004 and 1.0 compare equal while 1.002 and 1.0 do not. Equality is not
        // transitive, so a chain of close values can each equal the next but not the last. A NaN
        // on either side gives 1.
        if (Math.abs(a - b) < AMOUNT_TOLERANCE)
            return 0;
        return a < b ? -1 : 1;
    }

    public static int compare(double a, double b) { return compareAmounts(a, b); }

    public static int compareDoubles(double a, double b) { return compareAmounts(a, b); }

    public static Border createEmptyBorder(int gap) {
        return BorderFactory.createEmptyBorder(gap, gap, gap, gap);
    }

    public static Border emptyBorder(int gap) { return createEmptyBorder(gap); }

    public static Border createPanelBorder(int gap) { return createEmptyBorder(gap); }

    /** The border with an empty gap inside it. */
    public static Border createPaddedBorder(Border border, int gap) {
        // The given border is outside, and the empty gap inside it.
        return BorderFactory.createCompoundBorder(border, createEmptyBorder(gap));
    }

    /** Centres the window on the screen, packing it first if it has no size yet. */
    public static void centerOnScreen(Window window) {
        // Only a zero width or height triggers pack, so a window sized by hand keeps its size.
        if (window.getWidth() == 0 || window.getHeight() == 0)
            window.pack();
        // A null reference component centres the window on the screen.
        window.setLocationRelativeTo(null);
    }

    public static void center(Window window) { centerOnScreen(window); }

    /** Gives the window the app icon, and sizes and centres it on the screen. */
    public static void prepareWindow(Window window) {
        // The icon is skipped when Messages.APP_ICON is null.
        if (Messages.APP_ICON != null)
            window.setIconImage(Messages.APP_ICON);
        centerOnScreen(window);
    }

    public static void applyIcon(Window window) { prepareWindow(window); }

    public static void setAppIcon(Window window) { prepareWindow(window); }

    public static void applyStyle(Window window) { prepareWindow(window); }

    public static void track(Window window) { prepareWindow(window); }

    /** Shows the component in a new window with the given title. */
    public static JFrame openFrame(Component content, String title) {
        JFrame frame = new JFrame(title);
        frame.getContentPane().add(content);
        // Packing first means prepareWindow centres the final size and does not pack again.
        frame.pack();
        prepareWindow(frame);
        frame.setVisible(true);
        return frame;
    }

    /** Reads an image file; a missing or unreadable file gives a blank placeholder. */
    public static Image loadImage(File file, Component observer) {
        try {
            // A null or absent file skips reading, and ImageIO.read returns null for an
            // unsupported format, which also falls through to the placeholder.
            if (file != null && file.exists()) {
                Image image = ImageIO.read(file);
                if (image != null)
                    return image;
            }
        } catch (IOException e) {
        }
        // A new transparent 1 by 1 image, so the caller never gets null; read errors end here too.
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    public static Image loadImage(String path, Component observer) {
        return loadImage(path == null ? null : new File(path), observer);
    }

    public static Image load(String path, Component observer) { return loadImage(path, observer); }

    /** A duration as text, e.g. "1h 05m 03s", "5m 03s" or "42s". */
    public static String formatDuration(long millis) {
        // Negative input counts as zero, and the milliseconds are dropped; e.g. 3903000 ms gives
        // 3903 s, that is 1 h, 5 m and 3 s, shown as "1h 05m 03s".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format("%dh %02dm %02ds", hours, minutes, seconds);
        // Under an hour with zero minutes, only the bare seconds form is used.
        if (minutes > 0)
            return String.format("%dm %02ds", minutes, seconds);
        return seconds + "s";
    }

    /** Minutes with one decimal, e.g. 1.5 gives "1.5". */
    public static String formatMinutes(double minutes) {
        // The US locale keeps a dot as the decimal separator whatever the default locale is.
        return String.format(java.util.Locale.US, "%.1f", minutes);
    }

    /** The colour as an HTML hex value, e.g. "#ff8000". */
    public static String toHex(Color color) {
        // Alpha is ignored; each component is written as two lower-case hex digits.
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static String toHtmlColor(Color color) { return toHex(color); }

    /** The heap use of this process, e.g. "Memory: 120 MB used of 256 MB (max 4096 MB)". */
    public static String getMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        // Sizes are whole megabytes, rounded down: "used" is heap in use, the second figure is the
        // heap now reserved, and max is the limit it may grow to.
        long mb = 1024 * 1024;
        return "Memory: " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB used of "
            + rt.totalMemory() / mb + " MB (max " + rt.maxMemory() / mb + " MB)";
    }

    public static String getMemoryStatus() { return getMemoryInfo(); }

    public static String memoryReport() { return getMemoryInfo(); }

    public static String usedMemory() { return getMemoryInfo(); }

    /** Gives the component and everything inside it the font size, in points. */
    public static void applyFontSize(Component c, float size) {
        // Keeps the family and style and changes only the size; a component with no font is
        // skipped, but its children are still visited.
        if (c.getFont() != null)
            c.setFont(c.getFont().deriveFont(size));
        if (c instanceof java.awt.Container) {
            // Recurses depth first into every child of a container.
            Component[] children = ((java.awt.Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                applyFontSize(children[i], size);
        }
    }

}
