/*
 * Each test points user.dir at a temporary folder and puts it back afterwards, so the preference
 * store that Messages returns belongs to that folder. The tests check that a profile backup copies
 * the store and raises one preference change, that a save keeps non-ASCII values and leaves no
 * temporary file, that a saved value survives switching to another folder and back, and that level
 * text is drawn from the resource bundle.
 */
package com.velravik.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.biotools.meerkat.util.PreferenceChangeEvent;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.tournament.TournamentLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Messages and the preference stores, through the project classes that use them. */
class MessagesTest {

    @TempDir
    Path home;

    private String oldUserDir;

    @BeforeEach
    void pointWorkingDirectoryAtTemp() {
        oldUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
    }

    @AfterEach
    void restoreWorkingDirectory() {
        System.setProperty("user.dir", oldUserDir);
    }

    @Test
    void profileBackupRecordsItsKeyAndTheStoreSurvivesASave() throws Exception {
        Path profile = home.resolve("data/profile");
        Files.createDirectories(profile);
        // The value with non-ASCII letters is written as UTF-8 to check that reading and saving
        // the store keep it intact.
        Files.write(profile.resolve("user.prefs"), "PLAYER_NAME=Åsa Øberg\n".getBytes(StandardCharsets.UTF_8));

        List<PreferenceChangeEvent> events = new ArrayList<>();
        Messages.getPreferences().addPreferenceChangeListener(events::add);
        ProfileBackup.backupProfile();

        assertTrue(Files.exists(profile.resolve("backup-before-update/user.prefs")));
        assertEquals(1, events.size());
        // Exactly one change event is raised, and it carries the very key constant, hence
        // assertSame.
        assertSame(ProfileBackup.PROFILE_BACKUP_KEY, events.get(0).getKey());

        Messages.getPreferences().savePreferences();
        // A separate store read from the saved file shows what actually reached disk.
        Preferences reread = new Preferences(profile.resolve("user.prefs").toString());
        assertEquals("Åsa Øberg", reread.getPreference("PLAYER_NAME"));
        assertTrue(reread.getPreference(ProfileBackup.PROFILE_BACKUP_KEY) != null);
        assertFalse(Files.exists(profile.resolve("user.prefs.tmp")));
    }

    @Test
    void builtinVersionSurvivesReloadOfTheUserStore(@TempDir Path other) {
        BuiltinUpdater.updateBuiltins();

        // Another working directory has its own store; coming back reloads the saved file.
        System.setProperty("user.dir", other.toString());
        assertNull(Messages.getPreferences().getPreference(BuiltinUpdater.BUILTIN_CONTENT_KEY));
        System.setProperty("user.dir", home.toString());
        // Coming back reloads the file that updateBuiltins saved, so the version must have been
        // written to disk, not only held in memory.
        assertEquals(BuiltinUpdater.BUILTIN_VERSION,
                Messages.getPreferences().getPreference(BuiltinUpdater.BUILTIN_CONTENT_KEY));
        assertTrue(new File(Messages.getProfileDirectory(), "user.prefs").isFile());
    }

    @Test
    void levelTextComesFromTheBundle() {
        TournamentLevel level = new TournamentLevel();
        level.setMinutesUntil(20);
        String text = level.describeRemaining(0, 15, 0);

        // The assertions only check that a 5 appears and that neither a raw key nor an unfilled {0
        // placeholder leaks into the text.
        assertTrue(text.contains("5"), text);
        assertFalse(text.contains("TournamentLevel.") || text.contains("{0"), text);
        // A key missing from the bundle comes back as itself.
        assertEquals("No.Such.Key", Messages.getString("No.Such.Key"));
    }

}
