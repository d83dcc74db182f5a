/*
 * Holds the table canvas fonts as mutable static fields, which ChipDrawer and SeatPanel read at
 * paint time, so a reassigned field takes effect on the next paint.
 */
package com.velravik.desktop.ui.betting.panel;

import java.awt.Font;

/**
 * The fonts of the table canvas.
 */
public class Fonts {

    public static Font seatFont = new Font("Dialog", Font.BOLD, 13);
    public static Font stackFont = new Font("Dialog", Font.PLAIN, 12);
    public static Font potFont = new Font("Dialog", Font.BOLD, 14);
    public static Font chipFont = new Font("Dialog", Font.PLAIN, 11);
    public static Font cardFont = new Font("Dialog", Font.BOLD, 16);
}
