package com.velravik.desktop.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Brings the built-in tables and tournaments of the bank up to date with the
 * copies shipped under {@code data/logs/}.
 *
 * <ul>
 *   <li>{@code data/builtin-legacy.txt} lists built-in files, one
 *       {@code path<TAB>sha256} line each (hash over content with all
 *       whitespace removed). Blank lines and lines starting with {@code #}
 *       are ignored.</li>
 *   <li>A listed file whose content still matches its hash is replaced with
 *       the shipped copy when that differs, or moved to
 *       {@code retired-builtins/} when no copy ships any more.</li>
 *   <li>A listed file carrying any other content is kept.</li>
 *   <li>Shipped {@code .tbl} files under {@code tables/} and {@code .xml}
 *       files under {@code tourneys/tourneys/} that are missing from the bank
 *       are added.</li>
 * </ul>
 *
 * <p>The processed version is recorded in the {@code BUILTIN_CONTENT}
 * preference; when it equals {@link #BUILTIN_VERSION} the whole step is
 * skipped.</p>
 */
public final class BuiltinUpdater {

  /** Preference key holding the last processed built-in content version. */
  public static final String BUILTIN_CONTENT_KEY = "BUILTIN_CONTENT";

  /** Built-in content version (not the app version). */
  public static final String BUILTIN_VERSION = "150";

  /** Stock hashes of the built-in files. */
  public static final String LEGACY_FILE_NAME = "builtin-legacy.txt";

  /** Folder inside the bank that receives retired built-ins. */
  public static final String RETIRED_DIR_NAME = "retired-builtins";

  /** Subtrees of the bank that receive plain file additions, each with the
   *  file extension it accepts (tables are {@code .tbl}, tournaments
   *  {@code .xml}). */
  static final String[][] BUILTIN_DIR_EXTENSIONS = {
          {"tables", ".tbl"},
          {"tourneys/tourneys", ".xml"}};

  public static final class BuiltinSyncResult {
    public final List<String> replacedFiles = new ArrayList<>();
    public final List<String> retiredFiles = new ArrayList<>();
    public final List<String> addedFiles = new ArrayList<>();
    public final List<String> keptFiles = new ArrayList<>();

    @Override
    public String toString() {
      return "replaced " + replacedFiles
              + ", retired " + retiredFiles
              + ", added " + addedFiles
              + ", kept (changed by the user) " + keptFiles;
    }
  }

  private BuiltinUpdater() {}

  /**
   * Processes a not-yet-seen built-in version against the on-disk bank and
   * records it, so a failed attempt (locked files, full disk) is retried on
   * the next launch. A bank without a {@code tables} folder is left alone,
   * but the version is still recorded. Any processing error is caught and
   * logged.
   */
  public static void updateBuiltins() {
    try {
      // Any stored value other than this exact version, including none, runs the step again.
      if (BUILTIN_VERSION.equals(Messages.getPreferences().getPreference(BUILTIN_CONTENT_KEY))) {
        return;
      }

      final Path bankDir = Path.of(Messages.getBankDirectory());
      if (Files.isDirectory(bankDir.resolve("tables"))) {
        final BuiltinSyncResult result = syncBuiltins(
                Path.of("data", "logs"), bankDir, Path.of("data", LEGACY_FILE_NAME));
        System.err.println("built-in tables and tournaments: " + result);
      }

      // Reached only when no step above threw, so a failed sync leaves the old value and is
      // retried on the next launch.
      Messages.getPreferences().setPreference(BUILTIN_CONTENT_KEY, BUILTIN_VERSION);
      Messages.getPreferences().savePreferences();
    } catch (Exception ex) {
      System.err.println("built-in tables and tournaments not updated: " + ex);
    }
  }

  /**
   * Applies the rules above. Listed files missing from the bank are skipped.
   */
  public static BuiltinSyncResult syncBuiltins(Path logDir, Path bankDir, Path legacyFile) throws IOException {
    final BuiltinSyncResult result = new BuiltinSyncResult();
    final Path retiredDir = bankDir.resolve(RETIRED_DIR_NAME);
    final Map<String, String> legacyHashes = readLegacyEntries(legacyFile);

    // Runs in the order of the legacy file, since readLegacyEntries keeps insertion order.
    for (Map.Entry<String, String> legacy : legacyHashes.entrySet()) {
      final String relativePath = legacy.getKey();
      final Path user = bankDir.resolve(relativePath);
      // A listed file missing from the bank is not restored here. The loop below adds it back only
      // if a copy ships under one of the add-only subtrees.
      if (!Files.isRegularFile(user)) {
        continue; // not present in the bank
      }
      // Edits that only add or remove spaces, tabs or line breaks keep the stock hash, so such a
      // file still counts as unmodified.
      if (!legacy.getValue().equals(hashContent(user))) {
        result.keptFiles.add(relativePath);
        continue;
      }

      final Path shipped = logDir.resolve(relativePath);
      if (Files.isRegularFile(shipped)) {
        // Copied only when the shipped content differs from the stock hash.
        if (!legacy.getValue().equals(hashContent(shipped))) {
          Files.copy(shipped, user, StandardCopyOption.REPLACE_EXISTING);
          result.replacedFiles.add(relativePath);
        }
      } else {
        // The retired file keeps its relative path under retired-builtins. An earlier retired file
        // at the same path is overwritten.
        final Path tombstone = retiredDir.resolve(relativePath);
        Files.createDirectories(tombstone.getParent());
        Files.move(user, tombstone, StandardCopyOption.REPLACE_EXISTING);
        result.retiredFiles.add(relativePath);
      }
    }

    for (String[] subtree : BUILTIN_DIR_EXTENSIONS) {
      final Path shippedDir = logDir.resolve(subtree[0]);
      if (!Files.isDirectory(shippedDir)) {
        continue;
      }
      try (Stream<Path> files = Files.list(shippedDir)) {
        // Sorted so files are added, and listed in addedFiles, in a fixed order whatever order
        // Files.list returns.
        for (Path shipped : (Iterable<Path>) files.sorted()::iterator) {
          final String fileName = shipped.getFileName().toString();
          final Path user = bankDir.resolve(subtree[0]).resolve(fileName);
          // Only direct children with the right extension are added. Subfolders and any file
          // already in the bank are skipped, so user content is never overwritten here.
          if (!fileName.endsWith(subtree[1]) || !Files.isRegularFile(shipped) || Files.exists(user)) {
            continue;
          }
          Files.createDirectories(user.getParent());
          // Without REPLACE_EXISTING, a file that appears after the check above makes this throw
          // rather than replace it.
          Files.copy(shipped, user);
          result.addedFiles.add(subtree[0] + "/" + fileName);
        }
      }
    }

    return result;
  }

  /** Ordered path-to-hash mapping parsed from lines of "{@code path<TAB>hash}". */
  static Map<String, String> readLegacyEntries(Path legacyFile) throws IOException {
    final Map<String, String> entries = new LinkedHashMap<>();
    for (String line : Files.readAllLines(legacyFile)) {
      // Only a '#' in the first column marks a comment.
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      // A line needs exactly one tab. "path\t" splits to one field and "a\tb\tc" to three, and
      // both are dropped. For a repeated path the later hash wins but the first position is kept.
      final String[] fields = line.split("\t");
      if (fields.length == 2) {
        entries.put(fields[0].trim(), fields[1].trim());
      }
    }
    return entries;
  }

  /**
   * SHA-256 over the file content with all whitespace removed, as hex.
   */
  public static String hashContent(Path file) throws IOException {
    final byte[] content = Files.readAllBytes(file);
    // Sized for the worst case; pos counts the bytes kept. Only space, tab, CR and LF are dropped,
    // so "a b\r\n" hashes the same as "ab".
    final byte[] stripped = new byte[content.length];
    int pos = 0;
    for (byte b : content) {
      if (b != ' ' && b != '\t' && b != '\r' && b != '\n') {
        stripped[pos++] = b;
      }
    }
    try {
      final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      sha256.update(stripped, 0, pos);
      return HexFormat.of().formatHex(sha256.digest());
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(ex);
    }
  }
}
