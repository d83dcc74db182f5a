/*
 * Keeps one image key for each of felt, table and carpet, for both the limit and the no-limit
 * table. The single instance reads the saved keys from the preferences when it is created, falls
 * back to the first matching file for any key that is missing, and loads the images. The setters
 * only change keys: reloadImages must run for the images to follow, and save must run for the keys
 * to be kept.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import com.velravik.desktop.app.Messages;

/**
 * The chosen table artwork: a felt, a table and a carpet image (files {@code felt-<key>.png},
 * {@code feltNL-<key>.png}, {@code table-<key>.png} and {@code carpet-<key>.png} in
 * {@code pix/bigtables}) for the limit table (index 0) and the no-limit table (index 1), kept in
 * the preferences.
 */
public class TableSettings {

    public static final String PREF_KEY = "TABLE_IMAGES";
    private static final String[] KINDS = {"felt", "table", "carpet"};

    /**
     * Built when the class loads, so the preferences and the data path must already be available
     * then.
     */
    public static TableSettings instance = new TableSettings();

    /** [kind][0 limit, 1 no-limit]: the chosen keys. */
    private final String[][] keys = new String[3][2];
    /**
     * Same layout as keys; an entry is null when its file is missing or cannot be read.
     */
    private final Image[][] images = new Image[3][2];

    private TableSettings() {
        new File(Messages.getDataPath(), "pix/thumbtables").mkdirs();
        String saved = Messages.getPreferences().getPreference(PREF_KEY, "");
        // The saved string must split into exactly six parts, ordered as getSettingsString writes
        // them; any other count gives defaults for all keys. Because split drops trailing empty
        // parts, "a,b;c,d;e," yields five parts and so all defaults.
        String[] parts = saved.split("[,;]");
        for (int k = 0; k < KINDS.length; k++) {
            for (int i = 0; i < 2; i++) {
                int at = 2 * k + i;
                // The part index is 2·kind + table. For example "a,b;c,d;e,f" gives felts a and b,
                // tables c and d, and carpets e and f; an empty part falls back to the first file
                // found.
                keys[k][i] = (parts.length == 6 && !parts[at].isEmpty()) ? parts[at] : firstKey(k, i);
            }
        }
        reloadImages();
    }

    private static String prefix(int kind, int noLimit) {
        // Only the no-limit felt has a prefix of its own; the tables and carpets use the same file
        // names for both kinds of game.
        return (kind == 0 && noLimit == 1) ? "feltNL-" : KINDS[kind] + "-";
    }

    /** The first image of the kind found in the folder, or "" when there is none. */
    private static String firstKey(int kind, int noLimit) {
        // list gives null when the folder is missing or cannot be read, and every key then stays
        // empty.
        String[] files = Messages.getFile("pix/bigtables").list();
        if (files == null) {
            return "";
        }
        // Sorting makes the default the alphabetically first file, whatever order the file system
        // lists them in.
        Arrays.sort(files);
        String prefix = prefix(kind, noLimit);
        for (String f : files) {
            if (f.startsWith(prefix) && f.endsWith(".png") && !(kind == 0 && noLimit == 0 && f.startsWith("feltNL-"))) {
                // The key is the file name without its prefix and its ".png" ending, so
                // "felt-green.png" gives "green".
                return f.substring(prefix.length(), f.length() - 4);
            }
        }
        return "";
    }

    /** The choices as one string: felts, tables and carpets, limit then no-limit. */
    public String getSettingsString() {
        return keys[0][0] + "," + keys[0][1] + ";" + keys[1][0] + "," + keys[1][1] + ";"
                + keys[2][0] + "," + keys[2][1];
    }

    public void setFelts(String[] felts) {
        // The whole row is replaced by a copy of the array, so later changes to the caller's array
        // do not reach it; it must hold one key per table, limit first.
        keys[0] = felts.clone();
    }

    public void setTables(String[] tables) {
        keys[1] = tables.clone();
    }

    public void setCarpets(String[] carpets) {
        keys[2] = carpets.clone();
    }

    /** Whether the key is the chosen image of the kind ("felt", "table" or "carpet") for the table (0 limit, 1 no-limit). */
    public boolean isSelected(String kind, int noLimit, String key) {
        int k = Arrays.asList(KINDS).indexOf(kind);
        // An unknown kind gives false; the table index must be 0 or 1, and a null key throws.
        return k >= 0 && key.equals(keys[k][noLimit]);
    }

    /** Reads the chosen images; a missing one stays null. */
    public void reloadImages() {
        for (int k = 0; k < KINDS.length; k++) {
            for (int i = 0; i < 2; i++) {
                // Keys are put into the file name as they are, so an empty key looks for a file
                // made of the prefix alone.
                File f = Messages.getFile("pix/bigtables/" + prefix(k, i) + keys[k][i] + ".png");
                try {
                    images[k][i] = f.isFile() ? ImageIO.read(f) : null;
                } catch (IOException e) {
                    images[k][i] = null;
                }
            }
        }
    }

    public Image getFelt(boolean noLimit) {
        return images[0][noLimit ? 1 : 0];
    }

    public Image getTable(boolean noLimit) {
        return images[1][noLimit ? 1 : 0];
    }

    public Image getCarpet(boolean noLimit) {
        return images[2][noLimit ? 1 : 0];
    }

    public void save() {
        Messages.getPreferences().setPreference(PREF_KEY, getSettingsString());
        // Stores the string and then writes the preferences out, so the choice outlasts the
        // session.
        Messages.getPreferences().savePreferences();
    }
}
