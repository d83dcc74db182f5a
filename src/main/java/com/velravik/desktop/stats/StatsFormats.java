package com.velravik.desktop.stats;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The number formats of the statistics views.
 */
public class StatsFormats {

    /** Money and unit amounts with two decimals: "12.50", "-3.00". */
    public static final NumberFormat AMOUNT = new DecimalFormat("#,##0.00");

    /** Tournament chips as whole numbers: "1,500". */
    public static final NumberFormat CHIPS = new DecimalFormat("#,##0");

    /** Totals shown in the player statistics: "12.5", "-3". */
    public static final NumberFormat NUMBER_FORMAT = new DecimalFormat("#,##0.##");

    /** A share of 0 to 1 as a percentage: "37.5%". */
    public static final NumberFormat SHARE_FORMAT = new DecimalFormat("0.0%");
}
