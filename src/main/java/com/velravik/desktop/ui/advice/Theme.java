/*
 * Holds three fixed colours as shared constants; each is built once when the class loads and never
 * changes.
 */
package com.velravik.desktop.ui.advice;

import java.awt.Color;

/**
 * The colours that the advice and statistics charts draw fold, passive and aggressive play in.
 */
public class Theme {

    public static final Color GRAY = new Color(150, 150, 150);
    public static final Color BLUE = new Color(40, 90, 200);
    public static final Color RED = new Color(200, 40, 40);
}
