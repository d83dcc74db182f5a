package com.velravik.desktop.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stable machine identification: a salted hash of the OS-provided identifier,
 * or of a random ID kept in a file when the platform provides none.
 */
public final class MachineId {

    /** Salt prefix of the hashed ID: sha256("VelraVikDesktop/machine/v1:" + ID). */
    private static final String ID_SALT_PREFIX = "VelraVikDesktop/machine/v1:";

    private static final String UUID_REGEX =
            "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}";

    private static final Pattern WINDOWS_GUID_PATTERN = Pattern.compile(
            "MachineGuid\\s+REG_SZ\\s+\\{?(" + UUID_REGEX + ")\\}?");

    private static final Pattern MAC_UUID_PATTERN = Pattern.compile(
            "\"IOPlatformUUID\"\\s*=\\s*\"(" + UUID_REGEX + ")\"");

    private static final Pattern HEX32_PATTERN = Pattern.compile("[0-9a-f]{32}");

    private static final Pattern UUID_PATTERN = Pattern.compile(UUID_REGEX);

    /** How long a platform tool may take to answer. */
    private static final long COMMAND_TIMEOUT_SECONDS = 10;

    /**
     * Guarded by the class lock through the synchronized getMachineId. The first fallbackIdFile
     * passed wins for the whole process.
     */
    private static String cachedId;

    private MachineId() {
        // static utility
    }

    /**
     * The machine ID of this computer: the salted hash of the platform ID,
     * with a stable random ID kept in {@code fallbackIdFile} as the last
     * resort. Computed once per process; the platform is asked on the calling
     * thread.
     */
    public static synchronized String getMachineId(Path fallbackIdFile) {
        if (cachedId == null) {
            // The first call may wait up to the tool timeout on the calling thread.
            cachedId = fromOsOrRandom(readPlatformId(), fallbackIdFile);
        }
        return cachedId;
    }

    /**
     * Pure composition logic behind {@link #getMachineId}: a salted OS ID wins,
     * otherwise a stable random ID is kept in the file.
     */
    public static String fromOsOrRandom(String osId, Path fallbackIdFile) {
        // The random: prefix keeps a fallback ID from hashing the same as an OS ID with the same
        // text.
        return hashMachineId(osId != null ? osId : "random:" + loadOrCreateRandomId(fallbackIdFile));
    }

    /** {@code sha256(salt + id.trim().toLowerCase())} without surrounding braces, as lowercase hex. */
    public static String hashMachineId(String id) {
        // Lowercasing and brace stripping make the braced uppercase form and the plain lowercase
        // form of one GUID hash alike.
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        // Strips one pair of braces, and only when both are present.
        if (normalized.startsWith("{") && normalized.endsWith("}")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((ID_SALT_PREFIX + normalized).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is part of every JDK", e); // cannot happen
        }
    }

    /**
     * The raw platform ID, or null when the platform provides none.
     * Identifiers are never written out here.
     */
    public static String readPlatformId() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            if (osName.startsWith("windows")) {
                // /reg:64 reads the 64-bit registry view, so a 32-bit JVM gets the same value.
                return parseWindowsGuid(runCommand(findRegExe(),
                        "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                        "/v", "MachineGuid", "/reg:64"));
            }
            if (osName.startsWith("mac")) {
                return parseMacUuid(runCommand("/usr/sbin/ioreg",
                        "-rd1", "-c", "IOPlatformExpertDevice"));
            }
            // Other systems: the systemd ID, then the dbus ID as fallback.
            for (String candidate : new String[] {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                Path idFile = Path.of(candidate);
                if (Files.isReadable(idFile)) {
                    // A file that fails the 32-hex check is skipped in favour of the next
                    // candidate.
                    String id = parseLinuxId(Files.readString(idFile, StandardCharsets.ISO_8859_1));
                    if (id != null) {
                        return id;
                    }
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // Unsuitable answer from the platform: fall back to the random ID.
            System.err.println("machine id: " + e);
            return null;
        }
    }

    public static String parseWindowsGuid(String regQueryOutput) {
        Matcher m = WINDOWS_GUID_PATTERN.matcher(regQueryOutput);
        // First match only. The braces lie outside the group, so the value comes back without
        // them.
        return m.find() ? m.group(1) : null;
    }

    public static String parseMacUuid(String ioregOutput) {
        Matcher m = MAC_UUID_PATTERN.matcher(ioregOutput);
        return m.find() ? m.group(1) : null;
    }

    /** The machine ID or the dbus ID, i.e. exactly 32 lowercase hex characters. */
    public static String parseLinuxId(String idFileContent) {
        String id = idFileContent.trim();
        // Uppercase or dashed content is refused.
        return HEX32_PATTERN.matcher(id).matches() ? id : null;
    }

    /** A persisted random ID, created on first call; without persistence a transient one. */
    private static String loadOrCreateRandomId(Path fallbackIdFile) {
        try {
            if (Files.isRegularFile(fallbackIdFile)) {
                String stored = Files.readString(fallbackIdFile, StandardCharsets.ISO_8859_1).trim();
                // A damaged or non-UUID file is overwritten with a new ID, which changes the
                // machine ID.
                if (UUID_PATTERN.matcher(stored).matches()) {
                    return stored;
                }
            }
            String fresh = UUID.randomUUID().toString();
            Files.createDirectories(fallbackIdFile.toAbsolutePath().getParent());
            // Written with a trailing newline, which reads remove through trim.
            Files.writeString(fallbackIdFile, fresh + "\n", StandardCharsets.US_ASCII);
            return fresh;
        } catch (IOException e) {
            System.err.println("machine id: cannot keep a random id in "
                    + fallbackIdFile + ": " + e);
            // Not persisted: each process start gets a new ID, and the machine ID changes with it.
            return UUID.randomUUID().toString();
        }
    }

    private static String findRegExe() {
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot != null) {
            Path explicit = Path.of(systemRoot, "System32", "reg.exe");
            if (Files.isRegularFile(explicit)) {
                return explicit.toString();
            }
        }
        // Falls back to a PATH lookup when SystemRoot is unset or reg.exe is not found there.
        return "reg"; // PATH lookup
    }

    /** Runs a platform tool; standard output plus error output, bounded by a timeout. */
    private static String runCommand(String... command) throws IOException {
        // The merged streams mean error text lands in the parsed output. The patterns only pick
        // out their own line.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

        // The output is read on another thread, so that a hanging tool runs
        // into the timeout instead of blocking the read.
        CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
            try (InputStream in = process.getInputStream()) {
                return in.readAllBytes();
            } catch (IOException e) {
                return new byte[0];
            }
        });

        try {
            // On timeout the tool is killed and the empty answer matches no pattern, so the caller
            // falls back.
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            // The second timeout bounds the reader after a normal exit.
            return new String(output.get(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS),
                    StandardCharsets.ISO_8859_1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return "";
        } catch (Exception e) {
            // A failed or slow reader also yields an empty answer.
            return "";
        }
    }
}
