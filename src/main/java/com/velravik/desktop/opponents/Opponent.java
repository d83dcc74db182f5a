package com.velravik.desktop.opponents;

import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.ai.players.ProfilePlayer;
import com.velravik.desktop.app.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A computer opponent's profile: a {@code <name>.pd} file (Preferences format) in the profile
 * folder or, for the built-in opponents, in {@code data/bots}. Its PLAYER_CLASS names the bot
 * class, which is made and handed the profile through {@code init}.
 */
public class Opponent {

    public static final String PLAYER_CLASS = "PLAYER_CLASS";
    public static final String PLAYER_NAME = "PLAYER_NAME";

    private final Preferences preferences;
    private final String name;

    public Opponent(String path) {
        preferences = new Preferences(path);
        String file = new File(path).getName();
        name = preferences.getPreference(PLAYER_NAME,
                file.endsWith(".pd") ? file.substring(0, file.length() - 3) : file);
    }

    /** The profile of the name in the profile folder, else among the built-in bots; else null. */
    public static Opponent find(String name) {
        File f = new File(Messages.getOpponentDirectory(), name + ".pd");
        if (!f.isFile()) {
            f = Messages.getFile("bots" + File.separator + name + ".pd");
        }
        return f.isFile() ? new Opponent(f.getPath()) : null;
    }

    public static Opponent lookup(String name) {
        return find(name);
    }

    /**
     * A new player for an opponent id (the profile's name) or a bot class name; null when neither
     * gives a player.
     */
    public static Player createPlayer(String idOrClass) {
        Opponent o = find(idOrClass);
        return (o != null) ? o.createPlayer() : newPlayer(idOrClass, new Preferences());
    }

    private static Player newPlayer(String className, Preferences prefs) {
        try {
            Player p = (Player) Class.forName(className).getDeclaredConstructor().newInstance();
            p.init(prefs);
            return p;
        } catch (Exception | LinkageError e) {
            Messages.error("no player of class " + className + ": " + e);
            return null;
        }
    }

    /** A new player of the profile's class, given the profile, playing under its name. */
    public Player createPlayer() {
        Player bot = newPlayer(getPlayerType(), preferences);
        return (bot == null) ? null : new ProfilePlayer(name, bot);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return name;
    }

    /** The bot class of the profile. */
    public String getPlayerType() {
        return preferences.getPreference(PLAYER_CLASS, "com.velravik.desktop.ai.RuleBasedPlayer");
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /** Whether the profile plays no-limit games (NO_LIMIT=true), else limit games. */
    public boolean isNoLimit() {
        return preferences.getBooleanPreference("NO_LIMIT", false);
    }

    public String getPlayerClass() {
        return getPlayerType();
    }

    /** The built-in bots, then the profiles of the profile folder. */
    public static ArrayList getAll() {
        ArrayList all = new ArrayList();
        File[] dirs = {Messages.getFile("bots"), new File(Messages.getOpponentDirectory())};
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().endsWith(".pd")) {
                    all.add(new Opponent(f.getPath()));
                }
            }
        }
        return all;
    }

    public static PlayerFactory getPlayerFactory() {
        return new PlayerFactory();
    }

    /** Makes bots by class name, each handed the first profile of that class (or no settings). */
    public static class PlayerFactory {
        public Player createPlayer(String className) {
            for (Object o : getAll()) {
                Opponent opponent = (Opponent) o;
                if (opponent.getPlayerType().equals(className)) {
                    return opponent.createPlayer();
                }
            }
            return newPlayer(className, new Preferences());
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
