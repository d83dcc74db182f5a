/*
 * Keeps one Player2 per key in a shared static map, so repeated lookups of the same key return the
 * same object. A key joins a session or site and a player name with '/', and the profile's name is
 * whatever follows the last '/'. Equality and hashing use only that name, so profiles from
 * different keys with the same name compare equal.
 */
package com.velravik.desktop.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * A player whose statistics are shown: a name as it appears in the hands, kept once per key so
 * that every view of the same player shares one object.
 */
public class Player2 {

    private static final Map<String, Player2> profiles = new HashMap<String, Player2>();

    private final String name;

    public Player2(String name) {
        this.name = name;
    }

    /** The key of a player in a session or at a site. */
    public static String makeKey(String session, String player) {
        // Example: session "s1" and player "p1" give "s1/p1".
        return session + "/" + player;
    }

    /** The player kept under a key; the part after the last '/' is the name. */
    public static synchronized Player2 getProfile(String key) {
        // Synchronized because the map is static and shared by every caller.
        Player2 p = profiles.get(key);
        if (p == null) {
            // With no '/' in the key lastIndexOf gives -1, so the whole key becomes the name;
            // "s1/p1" gives "p1".
            p = new Player2(key.substring(key.lastIndexOf('/') + 1));
            profiles.put(key, p);
        }
        return p;
    }

    public String getName() {
        return name;
    }

    /** The name that the hands seat the player under. */
    public String getPlayerId() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name is compared; the key the profile was stored under plays no part.
        return o instanceof Player2 && ((Player2) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
