/*
 * Wraps one .pd profile file in a Preferences object and makes bots from it. Lookups by name
 * search the user's profile folder before data/bots. newPlayer loads the named class, builds it
 * with a no-argument or a Preferences constructor and calls init with the settings, and
 * createPlayer wraps the bot in a ProfilePlayer. getAll merges both folders, with the user's
 * entries winning by name. path and preferences are always replaced together when the file
 * changes.
 */
package com.velravik.desktop.opponents;

import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.ai.players.ProfilePlayer;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.FileClassLoader;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A computer opponent's profile: a {@code <name>.pd} file (Preferences format) in the profile
 * folder or, for the built-in opponents, in {@code data/bots}. Its PLAYER_CLASS names the bot
 * class, which is loaded (from the class path, else from a class file in {@code data/bots}), made
 * and handed the profile; NO_LIMIT tells the game it plays and GROUP the group it is listed in.
 */
public class Opponent {

    /**
     * Keys read from and written to the profile's Preferences.
     */
    public static final String PLAYER_CLASS = "PLAYER_CLASS";
    public static final String PLAYER_NAME = "PLAYER_NAME";
    public static final String NO_LIMIT = "NO_LIMIT";
    public static final String GROUP = "GROUP";

    /**
     * Replaced together with path in saveAs and moveToDirectory, so it always belongs to the file
     * at path.
     */
    private Preferences preferences;
    private String name;
    private String path;

    public Opponent(String path) {
        this(path, null);
    }

    /** The profile in the file, under the given name (or the one it holds when null). */
    public Opponent(String path, String name) {
        this.path = path;
        preferences = new Preferences(path);
        String file = new File(path).getName();
        // An explicit name wins over PLAYER_NAME, which wins over the file name without ".pd";
        // bots/Ace.pd without PLAYER_NAME is named "Ace".
        this.name = (name != null) ? name : preferences.getPreference(PLAYER_NAME,
                file.endsWith(".pd") ? file.substring(0, file.length() - 3) : file);
    }

    /** A copy of the profile as its file holds it. */
    public Opponent(Opponent other) {
        // Rereads the file instead of sharing the other Preferences, so the other profile's
        // unsaved settings are not copied, but its name is.
        this(other.getFilePath(), other.getName());
    }

    /** The profile of the name in the profile folder, else among the built-in bots; else null. */
    public static Opponent find(String name) {
        // The user's folder is checked first, so a user profile hides the built-in one of the same
        // name.
        File f = new File(Messages.getOpponentDirectory(), name + ".pd");
        if (!f.isFile()) {
            f = Messages.getFile("bots" + File.separator + name + ".pd");
        }
        return f.isFile() ? new Opponent(f.getPath()) : null;
    }

    public static Opponent lookup(String name) {
        return find(name);
    }

    public static Opponent load(String name) {
        return find(name);
    }

    public static Opponent loadOpponent(String name) {
        return find(name);
    }

    /** A new player of the profile of the name (with its name), else null. */
    public static Player loadPlayer(String name) {
        // A value that names an existing file is read as a path; anything else is read as a
        // profile name.
        Opponent o = new File(name).isFile() ? new Opponent(name) : find(name);
        return o == null ? null : o.createPlayer();
    }

    /**
     * A new player for an opponent id (the profile's name) or a bot class name; null when neither
     * gives a player.
     */
    public static Player createPlayer(String idOrClass) {
        Opponent o = find(idOrClass);
        // A name with no profile is tried as a class name with empty settings; if that fails too,
        // newPlayer reports it and returns null.
        return (o != null) ? o.createPlayer() : newPlayer(idOrClass, new Preferences());
    }

    /** A bot of the class, made with no arguments and given the settings, or made from them. */
    private static Player newPlayer(String className, Preferences prefs) {
        try {
            Class<?> type = new FileClassLoader(Messages.getFile("bots")).loadClass(className);
            Player p;
            // The no-argument constructor is tried first; only a class without one is built
            // through its Preferences constructor.
            try {
                p = (Player) type.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                p = (Player) type.getDeclaredConstructor(Preferences.class).newInstance(prefs);
            }
            // init runs in both cases, so a bot built from the Preferences receives them a second
            // time.
            p.init(prefs);
            return p;
        } catch (Exception | LinkageError e) {
            Messages.error("no player of class " + className + ": " + e);
            return null;
        }
    }

    /** A new bot of the profile's class, given the profile (whose settings it edits in place). */
    Player createBot() {
        // Shares the profile's Preferences object rather than a copy, so a bot's writes to its
        // settings change this profile.
        return newPlayer(getPlayerType(), preferences);
    }

    /** A new player of the profile's class, given the profile, playing under its name. */
    public Player createPlayer() {
        Player bot = createBot();
        // A bot that could not be made gives null rather than a wrapper.
        return (bot == null) ? null : new ProfilePlayer(name, bot);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return name;
    }

    /** Renames the profile; the file keeps its place until it is saved. */
    public void setName(String name) {
        this.name = name;
        // Only the settings in memory change; the file is written by GameTable.commit or saveAs.
        preferences.setPreference(PLAYER_NAME, name);
    }

    public String getFilePath() {
        return path;
    }

    /** The bot class of the profile. */
    public String getPlayerType() {
        // A profile without PLAYER_CLASS is played by RuleBasedPlayer, although getGroupName gives
        // it no group.
        return preferences.getPreference(PLAYER_CLASS, "com.velravik.desktop.ai.RuleBasedPlayer");
    }

    public String getPlayerClass() {
        return getPlayerType();
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /** Whether the profile plays no-limit games (NO_LIMIT=true), else limit games. */
    public boolean isNoLimit() {
        return preferences.getBooleanPreference(NO_LIMIT, false);
    }

    public boolean isLimitPlayer() {
        return !isNoLimit();
    }

    /**
     * The group the profile is listed in: its GROUP, else the simple name of its bot class; null
     * for a file that names no bot class, which is no profile.
     */
    public String getGroupName() {
        // Read without a default so that a missing class can be told apart.
        String type = preferences.getPreference(PLAYER_CLASS);
        if (type == null) {
            return null;
        }
        // PLAYER_CLASS com.velravik.desktop.ai.ComputerPlayer without GROUP gives the group
        // "ComputerPlayer"; a name with no dot is used whole, because lastIndexOf returns -1.
        return preferences.getPreference(GROUP, type.substring(type.lastIndexOf('.') + 1));
    }

    /** Saves the profile under the name in the profile folder. */
    public void saveAs(String newName) {
        // setName stores the new name in the current Preferences before they are written, so the
        // new file carries it.
        setName(newName);
        File f = new File(Messages.getOpponentDirectory(), newName + ".pd");
        // The old file stays where it is; from here on this profile points at the new file and
        // reads it again.
        preferences.savePreferences(f);
        path = f.getPath();
        preferences = new Preferences(path);
    }

    /** Moves the profile's file into the folder. */
    public void moveToDirectory(String dir) {
        File from = new File(path);
        File to = new File(dir, from.getName());
        try {
            // An existing file of the same name in the folder is replaced; on failure, path and
            // preferences stay as they were.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            path = to.getPath();
            preferences = new Preferences(path);
        } catch (IOException e) {
            Messages.error("cannot move " + from + ": " + e);
        }
    }

    public boolean deleteFile() {
        // Only the file is removed; this object keeps its path and its settings in memory, and
        // GameTable.commit then writes nothing.
        return new File(path).delete();
    }

    /** Edits the profile in a window of its own and returns when it is closed; OK saves it. */
    public void openEditor() {
        GameTable editor = new GameTable(this, null);
        // The dialog is modal and has no owner, so setVisible blocks until it closes. Closing
        // without OK skips commit and leaves the file unchanged.
        JDialog dialog = new JDialog((java.awt.Frame) null, Messages.getString("OpponentManager.SettingsTitle"), true);
        JButton ok = new JButton(Messages.getString("OnlineBuyInPrompt.OKButton"));
        ok.addActionListener(e -> {
            // commit runs before dispose; if the file was deleted in the meantime, commit writes
            // nothing.
            editor.commit();
            dialog.dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        dialog.getContentPane().add(editor.panel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /** The profiles (.pd files) in the folder. */
    public static ArrayList loadFromDirectory(String dir) {
        ArrayList list = new ArrayList();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            // Sorting by path puts the profiles in file-name order.
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().endsWith(".pd")) {
                    list.add(new Opponent(f.getPath()));
                }
            }
        }
        return list;
    }

    /**
     * Every opponent: the user's profiles, then the built-in bots that no profile of the user
     * replaces. A profile folder without any profile first gets copies of the built-in ones, for the
     * user to edit and to make new opponents from.
     */
    public static ArrayList getAll() {
        String dir = Messages.getOpponentDirectory();
        ArrayList builtIn = loadFromDirectory(Messages.getFile("bots").getPath());
        // The user folder counts as empty when it holds no .pd file, even if it exists with other
        // files in it.
        if (loadFromDirectory(dir).isEmpty()) {
            new File(dir).mkdirs();
            for (Object o : builtIn) {
                File from = new File(((Opponent) o).getFilePath());
                try {
                    // The copies keep their file names, and therefore the built-in profile names
                    // as well.
                    Files.copy(from.toPath(), new File(dir, from.getName()).toPath());
                } catch (IOException e) {
                    Messages.error("cannot copy " + from + ": " + e);
                }
            }
        }
        // Keyed by profile name in insertion order: the user's profiles first in file order, then
        // the built-ins whose names are not taken yet. A repeated user name replaces the value but
        // keeps the first entry's place.
        Map<String, Opponent> all = new LinkedHashMap<String, Opponent>();
        for (Object o : loadFromDirectory(dir)) {
            all.put(((Opponent) o).getName(), (Opponent) o);
        }
        for (Object o : builtIn) {
            all.putIfAbsent(((Opponent) o).getName(), (Opponent) o);
        }
        return new ArrayList(all.values());
    }

    public static ArrayList loadAll() {
        return getAll();
    }

    public static ArrayList loadBuiltIn() {
        return getAll();
    }

    public static PlayerFactory getPlayerFactory() {
        return new PlayerFactory();
    }

    /** Makes bots by class name, each handed the first profile of that class (or no settings). */
    public static class PlayerFactory {
        public Player createPlayer(String className) {
            // Calls getAll each time, which may copy the built-ins into an empty profile folder;
            // the first profile whose class matches exactly wins.
            for (Object o : getAll()) {
                Opponent opponent = (Opponent) o;
                if (opponent.getPlayerType().equals(className)) {
                    return opponent.createPlayer();
                }
            }
            // With no profile of that class, the result is an unconfigured bot, as
            // createPlayer(String) makes for a name with no profile.
            return newPlayer(className, new Preferences());
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
