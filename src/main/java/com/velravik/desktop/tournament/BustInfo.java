/*
 * Holds and round-trips a bust record. setValues fills both fields, and toXml writes them as
 * attributes. parseAttributes reads them back from a SAX element and gives null rather than a
 * half-filled record.
 */
package com.velravik.desktop.tournament;

import org.xml.sax.Attributes;

/**
 * How a player went out of a tournament: the level of the busting hand and the chips the player
 * had when it began. Written as the {@code <bust level chips/>} child of a player element.
 */
public class BustInfo {

    /**
     * Stays -1 until setValues runs, so a fresh record writes level="-1".
     */
    int level = -1;

    double chipsAtStartOfHand;

    public void setValues(int level, double chipsAtStartOfHand) {
        this.level = level;
        this.chipsAtStartOfHand = chipsAtStartOfHand;
    }

    public String toXml() {
        // The chips go through Java's double-to-text conversion, so 1500 chips are written as
        // 1500.0, which Double.parseDouble reads back.
        return "<bust level=\"" + level + "\" chips=\"" + chipsAtStartOfHand + "\" />";
    }

    /** Null when an attribute is missing or not a number. */
    public static BustInfo parseAttributes(Attributes atts) {
        String level = atts.getValue("level");
        String chips = atts.getValue("chips");
        if (level == null || chips == null) {
            return null;
        }
        try {
            BustInfo b = new BustInfo();
            b.setValues(Integer.parseInt(level), Double.parseDouble(chips));
            return b;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
