/*
 * Stores the user's named groups of players in the preferences as comma-joined strings: one key
 * holds the group names, and one key per group holds its members. Every change saves the
 * preferences at once. Names are trimmed on the way in, and split drops blanks, so padding and
 * stray commas never become entries. The all-groups entry is never stored and is built as the
 * union of every group's members.
 */
package com.velravik.desktop.ui.help;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.Messages;

/**
 * The user's groups of online players (friends, rivals, ...), kept in the preferences: the group
 * names under LOBBY_GROUPS and the members of each group under LOBBY_GROUP_ followed by its name.
 * Names may come with the padding the group combo adds; they are trimmed here.
 */
public class GroupManager {
    /** The entry that stands for the members of every group. */
    public static final String ALL_GROUPS = "All Groups";

    private static final String GROUPS_KEY = "LOBBY_GROUPS";
    private static final String MEMBERS_PREFIX = "LOBBY_GROUP_";
    private static final String SEPARATOR = ",";

    /**
     * The store that every read and write goes through.
     */
    private final Preferences prefs;

    public GroupManager() {
        this(Messages.getPreferences());
    }

    GroupManager(Preferences prefs) {
        this.prefs = prefs;
    }

    public ArrayList<String> getGroupNames() {
        // e.g. a stored value of "friends, rivals,," gives [friends, rivals].
        return split(prefs.get(GROUPS_KEY, ""));
    }

    /** The members of the group, or of all groups for {@link #ALL_GROUPS}. */
    public ArrayList<String> getUsers(String group) {
        // A null group is read as "", which finds no members.
        String name = group == null ? "" : group.trim();
        if (name.equals(ALL_GROUPS)) {
            // The linked set keeps the first appearance of each member in group order and drops
            // repeats, e.g. [a, b] and [b, c] give [a, b, c].
            Set<String> all = new LinkedHashSet<String>();
            for (String g : getGroupNames()) {
                all.addAll(getUsers(g));
            }
            return new ArrayList<String>(all);
        }
        return split(prefs.get(MEMBERS_PREFIX + name, ""));
    }

    /** False when the name is taken (or is the all-groups entry). */
    public boolean addGroup(String group) {
        String name = group.trim();
        ArrayList<String> names = getGroupNames();
        // Rejects blank names, the all-groups entry, repeats, and commas, which would split the
        // name when it is read back.
        if (name.length() == 0 || name.equals(ALL_GROUPS) || names.contains(name) || name.contains(SEPARATOR)) {
            return false;
        }
        names.add(name);
        prefs.put(GROUPS_KEY, String.join(SEPARATOR, names));
        // Saved right away, like every other change here.
        prefs.savePreferences();
        return true;
    }

    public void removeGroup(String group) {
        if (group == null) {
            return;
        }
        String name = group.trim();
        ArrayList<String> names = getGroupNames();
        // Unknown names change nothing and trigger no save.
        if (names.remove(name)) {
            prefs.put(GROUPS_KEY, String.join(SEPARATOR, names));
            // The group's member list goes with it, so a later group of the same name starts
            // empty.
            prefs.removePreference(MEMBERS_PREFIX + name);
            prefs.savePreferences();
        }
    }

    /** Puts the user into the group; false when the group does not exist. */
    public boolean addUser(String group, String user) {
        String name = group.trim();
        if (!getGroupNames().contains(name)) {
            return false;
        }
        ArrayList<String> users = getUsers(name);
        // A member already in the group is not added again and nothing is saved, yet the result is
        // still true.
        if (!users.contains(user)) {
            users.add(user);
            prefs.put(MEMBERS_PREFIX + name, String.join(SEPARATOR, users));
            prefs.savePreferences();
        }
        return true;
    }

    /**
     * Splits on commas, trims each part and skips empty parts, so "" gives an empty list.
     */
    private static ArrayList<String> split(String joined) {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : joined.split(SEPARATOR)) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
