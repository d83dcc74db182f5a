package com.velravik.desktop.app;

import com.biotools.meerkat.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Copies the profile folder before a newer version first writes to it, since
 * newer versions can store names with non-Latin letters that older versions
 * cannot read.
 */
public final class ProfileBackup {

  /** Subfolder of the profile folder that receives the copy. */
  public static final String BACKUP_DIR_NAME = "backup-before-update";

  /** Preference set once the backup step has run. */
  public static final String PROFILE_BACKUP_KEY = "PROFILE_BACKUP_BEFORE_UPDATE";

  private ProfileBackup() {}

  /**
   * Copies the profile folder into the backup subfolder, once. Nothing is
   * copied when "user.prefs" is empty or missing, or when the backup's
   * README already exists. On an error the preference is not set, so the
   * step is retried on the next launch.
   */
  public static void backupProfile() {
    try {
      final File profileDir = new File(Messages.getProfileDirectory());
      final Preferences preferences = Messages.getPreferences();
      // Any stored value counts as done, whatever its content.
      if (preferences.getPreference(PROFILE_BACKUP_KEY) != null) {
        return;
      }

      final File backupDir = new File(profileDir, BACKUP_DIR_NAME);
      final Path markerFile = backupDir.toPath().resolve("README.txt");

      // File.length gives 0 for a missing file, so a missing or empty user.prefs copies nothing. A
      // README written earlier means a backup already finished.
      if (new File(profileDir, "user.prefs").length() > 0 && !Files.exists(markerFile)) {
        final Path staging = profileDir.toPath().resolve(BACKUP_DIR_NAME + ".partial");
        // Leftovers of an interrupted run are removed first. A backup folder without a README is
        // incomplete.
        deleteRecursively(staging);
        deleteRecursively(backupDir.toPath());
        // The backup folder is passed as the one to skip, so the copy does not recurse into
        // itself.
        copyProfileTree(profileDir.toPath(), backupDir.toPath(), backupDir.toPath(), staging);

        // Written last, so its presence means the copy completed. Files.writeString fails on text
        // that US-ASCII cannot encode.
        Files.writeString(markerFile,
                "Copy of your Holdem Coach folder, made on " + new Date() + "\n"
                        + "by Holdem Coach " + Messages.getVersion() + " before it first wrote to it.\n"
                        + "Newer versions can store names with non-Latin letters, which older\n"
                        + "versions cannot read. To go back to an older version, copy these files\n"
                        + "back one folder up. When everything works, this folder can be deleted.\n",
                StandardCharsets.US_ASCII);

        System.err.println("profile backed up to " + backupDir);
      }

      // Also recorded when nothing needed copying.
      preferences.setPreference(PROFILE_BACKUP_KEY, new Date().toString());
    } catch (Exception ex) {
      System.err.println("profile backup failed: " + ex);
    }
  }

  /** Copies the tree, skipping the backup folder, the staging folder and ".tmp" files. */
  private static void copyProfileTree(Path source, Path target, Path backupDir, Path staging) throws IOException {
    Files.createDirectories(target);

    try (Stream<Path> children = Files.list(source)) {
      for (Path child : (Iterable<Path>) children::iterator) {
        // Paths are compared in full, so only the top-level backup and staging folders match. Any
        // "*.tmp" file or folder is skipped at every depth.
        if (child.equals(backupDir) || child.equals(staging) || child.getFileName().toString().endsWith(".tmp")) {
          continue;
        }
        final Path childTarget = target.resolve(child.getFileName().toString());
        if (Files.isDirectory(child)) {
          copyProfileTree(child, childTarget, backupDir, staging);
        } else {
          // Keeps timestamps. Without REPLACE_EXISTING this would throw on an existing target,
          // which the deletion before copying prevents.
          Files.copy(child, childTarget, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
  }

  /**
   * Children are deleted first because a non-empty directory cannot be deleted.
   */
  private static void deleteRecursively(Path path) throws IOException {
    if (!Files.exists(path)) {
      return;
    }
    if (Files.isDirectory(path)) {
      try (Stream<Path> children = Files.list(path)) {
        for (Iterator<Path> iterator = ((Iterable<Path>) children::iterator).iterator(); iterator.hasNext();) {
          Path child = iterator.next();
          deleteRecursively(child);
        }
      }
    }
    Files.delete(path);
  }
}
