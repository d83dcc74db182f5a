/*
 * Keeps settings in an insertion-ordered map guarded by the object's lock, and loads them at
 * construction from a file or a delimited line. Saving renders the map to text under the lock and
 * writes it outside the lock. Typed getters parse the stored text on every read and fall back to a
 * default. Setters store String.valueOf text, then notify listeners outside the lock. A store with
 * no file name never saves.
 */
package com.biotools.meerkat.util;

import com.velravik.desktop.util.LegacyTextFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A store of string settings kept as {@code key=value} lines in a text file, with typed getters
 * and setters. Files are read in UTF-8 or the legacy charset, whichever their bytes are, and are
 * written back the same way. Listeners hear of every key that is set or removed.
 */
public class Preferences {

    /**
     * LinkedHashMap keeps first-insertion order, and replacing a value keeps the key's place. That
     * is the order the unsorted save writes.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    /**
     * Copy-on-write lets fireChange iterate a snapshot without the lock, and lets a listener add
     * or remove listeners while being notified.
     */
    private final List<PreferenceChangeListener> listeners =
        new CopyOnWriteArrayList<PreferenceChangeListener>();
    /**
     * Null for an unbound store. savePreferences(String) sets or replaces it.
     */
    private String fileName;

    /** An empty store bound to no file. */
    public Preferences() {
    }

    /** The store of the given file; a missing file gives an empty store that saves to it. */
    public Preferences(String fileName) {
        this.fileName = fileName;
        load();
    }

    /** An unbound store parsed from one line of {@code key=value} pairs split by the separator. */
    public Preferences(String line, String separator) {
        // Pattern.quote makes the separator literal, so "|" or "." split as written. Values read
        // here are trimmed, unlike values read from a file.
        for (String pair : line.split(java.util.regex.Pattern.quote(separator)))
            parse(pair, true);
    }

    /**
     * Turns any text, such as a player name, into a token that is safe inside a key: every
     * character other than a letter or a digit becomes an underscore.
     */
    public static String munkString(String s) {
        // Character.isLetterOrDigit accepts letters of any script, so only spaces, punctuation and
        // symbols change: "Seat 3!" becomes "Seat_3_".
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return sb.toString();
    }

    private void load() {
        File file = new File(fileName);
        if (!file.isFile())
            return;
        try {
            // Lines may end in CRLF, LF or CR. Lines starting with # are comments, and parse drops
            // any line without a key.
            for (String line : LegacyTextFiles.readText(file).split("\r?\n|\r")) {
                if (!line.startsWith("#"))
                    parse(line, false);
            }
        } catch (IOException e) {
            // A read failure only logs. The store stays empty but keeps its file name, so a later
            // save writes over that file.
            System.err.println("Preferences: cannot read " + fileName + ": " + e);
        }
    }

    private synchronized void parse(String pair, boolean trimValue) {
        int eq = pair.indexOf('=');
        // eq is -1 when there is no '=' and 0 when the key is empty; both are skipped. Only the
        // first '=' splits, so "a=b=c" stores key a with value "b=c".
        if (eq <= 0)
            return;
        String key = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1);
        // A key of only spaces trims to empty and is dropped. A repeated key keeps its first
        // position but takes the later value.
        if (key.length() > 0)
            values.put(key, trimValue ? value.trim() : value);
    }

    public String getFileName() {
        return fileName;
    }

    public synchronized boolean empty() {
        return values.isEmpty();
    }

    // ---- reading ----

    /** The stored text, or null when the key is absent. */
    public synchronized String getPreference(String key) {
        return values.get(key);
    }

    public synchronized String getPreference(String key, String def) {
        String value = values.get(key);
        // Only an absent key gives def; a key stored with an empty value returns that empty text.
        return value == null ? def : value;
    }

    public String get(String key, String def) {
        return getPreference(key, def);
    }

    /** The stored int, or -1 when the key is absent or not a number. */
    public int getIntPreference(String key) {
        // A stored -1 looks the same as a missing or bad value; the two-argument form can tell
        // them apart.
        return getIntPreference(key, -1);
    }

    public int getIntPreference(String key, int def) {
        String value = getPreference(key);
        if (value != null) {
            try {
                // Trimming matters because values read from a file keep the spaces after '=', so
                // "a= 5" parses as 5.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public int getInt(String key, int def) {
        return getIntPreference(key, def);
    }

    public long getLong(String key, long def) {
        String value = getPreference(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public double getDoublePreference(String key, double def) {
        String value = getPreference(key);
        if (value != null) {
            try {
                // Double.parseDouble reads back what setPreference(double) stored, including forms
                // such as "1.0E7".
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public double getDouble(String key, double def) {
        return getDoublePreference(key, def);
    }

    /** "true" or "false" in any case; anything else gives the default. */
    public boolean getBooleanPreference(String key, boolean def) {
        String value = getPreference(key);
        if (value != null) {
            value = value.trim();
            if (value.equalsIgnoreCase("true"))
                return true;
            if (value.equalsIgnoreCase("false"))
                return false;
        }
        return def;
    }

    public boolean getBoolean(String key, boolean def) {
        return getBooleanPreference(key, def);
    }

    // ---- writing ----

    /** Stores the value (null removes the key) and tells the listeners. */
    public void setPreference(String key, String value) {
        if (value == null) {
            removePreference(key);
            return;
        }
        synchronized (this) {
            // A null value never reaches the map, so a null from getPreference always means the
            // key is absent.
            values.put(key, value);
        }
        // Listeners run after the lock is released, on the caller's thread, and are told even when
        // the value did not change.
        fireChange(key);
    }

    public void setPreference(String key, int value) {
        setPreference(key, String.valueOf(value));
    }

    public void setPreference(String key, long value) {
        setPreference(key, String.valueOf(value));
    }

    public void setPreference(String key, double value) {
        setPreference(key, String.valueOf(value));
    }

    public void put(String key, String value) {
        setPreference(key, value);
    }

    public void putInt(String key, int value) {
        setPreference(key, value);
    }

    public void putBoolean(String key, boolean value) {
        setPreference(key, String.valueOf(value));
    }

    public void removePreference(String key) {
        synchronized (this) {
            // Removing an absent key does nothing and notifies no listener.
            if (values.remove(key) == null)
                return;
        }
        fireChange(key);
    }

    public synchronized void clearAll() {
        // Clears the map without telling listeners.
        values.clear();
    }

    // ---- listeners ----

    public void addPreferenceChangeListener(PreferenceChangeListener listener) {
        listeners.add(listener);
    }

    public void removePreferenceChangeListener(PreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    private void fireChange(String key) {
        // Skips building the event when nobody is listening.
        if (listeners.isEmpty())
            return;
        PreferenceChangeEvent event = new PreferenceChangeEvent(this, key);
        for (PreferenceChangeListener listener : listeners)
            listener.preferenceChange(event);
    }

    // ---- saving ----

    /** Writes the store to its file, keys in the order they were first set; unbound stores do nothing. */
    public void savePreferences() {
        save(false);
    }

    /** Writes the store to its file with the keys in alphabetical order. */
    public void saveSortedPreferences() {
        save(true);
    }

    /** Binds the store to the given file and saves it there. */
    public void savePreferences(File file) {
        savePreferences(file.getPath());
    }

    /** Binds the store to the given file name and saves it there. */
    public void savePreferences(String fileName) {
        // The store is rebound before writing, so it stays bound to the new name even if the write
        // fails.
        this.fileName = fileName;
        save(false);
    }

    private void save(boolean sorted) {
        // An unbound store skips saving without any message.
        if (fileName == null)
            return;
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            // The TreeMap is a sorted copy ordered by String.compareTo, so uppercase keys come
            // before lowercase ones. The in-memory order stays as it was.
            Map<String, String> out = sorted ? new TreeMap<String, String>(values) : values;
            // The text is built under the lock and written after the lock is released, so file
            // output does not hold up readers and setters.
            for (Map.Entry<String, String> e : out.entrySet())
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        File file = new File(fileName);
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            // Creates missing parent directories. If that fails, the write's IOException is caught
            // below and logged.
            if (dir != null)
                dir.mkdirs();
            writeFile(file, sb.toString());
        } catch (IOException e) {
            System.err.println("Preferences: cannot write " + fileName + ": " + e);
        }
    }

    /** Writes the text over the file in place, in the legacy charset when it can hold the text. */
    protected void writeFile(File file, String text) throws IOException {
        // Files.write with no options creates or truncates the file. LegacyText.encode picks
        // legacy or UTF-8 bytes so the next load decodes the same text.
        Files.write(file.toPath(), LegacyText.encode(text, LegacyTextFiles.getLegacyCharset()));
    }

}
