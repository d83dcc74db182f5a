/*
 * Holds the current theme's colours in mutable static fields that other code reads when it styles
 * or paints. The static block loads the light theme, so the fields are set once the class is
 * loaded. setTheme replaces all of them together and points foreground and FOREGROUND at the same
 * object as text.
 */
package com.velravik.desktop.ui.common;

import java.awt.Color;

import javax.swing.JMenuBar;

/**
 * The colours of the current theme, shared by the windows and the table overlays. There are two
 * themes: "dark", and the light one that any other name selects. {@link #setTheme} puts new
 * colour objects in the fields, so a colour can be told apart from an equal one set elsewhere.
 */
public final class ColorPalette {

    /** Link and heading colour, the same in both themes. */
    public static final Color ACCENT = new Color(0xCC6600);

    /** Background of windows, dialogs and overlays. */
    public static Color background;
    /** Background of panels and menu bars. */
    public static Color panel;
    /** Text drawn on those backgrounds. */
    public static Color text;
    /** The text colour under its other names. */
    public static Color foreground;
    /**
     * The same object as text and foreground after every setTheme.
     */
    public static Color FOREGROUND;

    static {
        // Runs when the class is loaded, so no field is null when first read.
        setTheme("light");
    }

    private ColorPalette() {}

    /** Switches to the named theme: "dark" (in any case) or else the light one. */
    public static void setTheme(String themeName) {
        // Any other name, null included, selects the light theme.
        if ("dark".equalsIgnoreCase(themeName)) {
            background = new Color(0x2B2B2E);
            panel = new Color(0x3C3F41);
            text = new Color(0xE0E0E0);
        } else {
            background = new Color(0xECE9D8);
            panel = new Color(0xF4F4F4);
            text = new Color(0x202020);
        }
        // The aliases are set after the branch, so they always follow the chosen text colour.
        foreground = text;
        FOREGROUND = text;
    }

    /** Gives the menu bar and its menus the theme's panel and text colours. */
    public static void styleMenuBar(JMenuBar bar) {
        // Opaque is needed for the background colour to be painted.
        bar.setOpaque(true);
        bar.setBackground(panel);
        for (int i = 0; i < bar.getMenuCount(); i++) {
            // Only the bar and its top-level menus are coloured, and getMenu gives null for a
            // child that is not a menu, which is skipped.
            if (bar.getMenu(i) != null) {
                bar.getMenu(i).setForeground(text);
            }
        }
    }
}
