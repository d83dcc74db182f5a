package com.velravik.desktop;

import com.velravik.desktop.license.KeyRegistry;
import com.velravik.desktop.license.LicenseVerifier;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Fail-closed startup integrity check: before anything else runs, the app jar is compared against
 * a detached signature file beside it.
 *
 * <p>The SHA-256 digest of the running jar is verified against the Base64 signature in
 * {@code <jar>.sig} with the keys from {@link KeyRegistry}. A missing, malformed or non-matching
 * signature fails closed (exit code 3). When the code is not running from a jar, there is nothing
 * to verify and the check passes.</p>
 */
public final class IntegrityCheck {

    /**
     * Always on; not consulted by the check.
     */
    private static final boolean ENABLED = true;

    private IntegrityCheck() {
    }

    /**
     * Verifies the running jar against its detached signature file; on any failure shows a message
     * and exits with code 3.
     */
    public static void verifyIntegrity() {
        if (isJarIntact()) {
            return;
        }
        String message = "Poker Genius cannot start because its program files are damaged.\n"
                + "Please download a fresh copy from https://downloads.example.";
        // When headless, no dialog is attempted and the failure is reported through the exit code
        // alone.
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                JOptionPane.showMessageDialog(null, message, "Poker Genius",
                        JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ignored) {
                // The exit code below still fails loudly.
            }
        }
        // Code 3 marks an integrity failure, distinct from the exit code 0 Main uses after a
        // relaunch.
        System.exit(3);
    }

    /**
     * @return {@code true} when there is no jar to verify; otherwise {@code true} only when the
     * running jar's SHA-256 digest matches a trusted signature stored in its {@code <jar>.sig}
     * sibling. Returns {@code false} for any other state (missing, malformed or non-matching
     * {@code .sig}, unreadable jar) — the caller fails closed.
     */
    public static boolean isJarIntact() {
        Path jar = locateJar();
        if (jar == null) {
            // Dev run from classes/directories: there is no jar to verify.
            return true;
        }
        try {
            // The signature file sits beside the jar, e.g. app.jar is paired with app.jar.sig.
            Path sigFile = jar.resolveSibling(jar.getFileName() + ".sig");
            if (!Files.isRegularFile(sigFile)) {
                return false;
            }
            // The whole jar is read into memory, and its SHA-256 digest is what gets checked
            // against the signature.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar));
            // trim drops a trailing newline. Malformed Base64 throws IllegalArgumentException,
            // which the catch below turns into false.
            byte[] signature = Base64.getDecoder().decode(
                    new String(Files.readAllBytes(sigFile)).trim());
            // One accepting key is enough; with no keys the loop never runs and the check fails.
            for (PublicKey key : trustedKeys()) {
                if (LicenseVerifier.verifySignature(key, digest, signature)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Unreadable or malformed jar/signature files count as tampering: fail closed.
            return false;
        }
    }

    /**
     * The file the running jar was loaded from, or {@code null} when there is none (run from
     * classes or a directory class path).
     */
    private static Path locateJar() {
        try {
            CodeSource codeSource =
                    IntegrityCheck.class.getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                return null;
            }
            // Going through a URI handles escaped characters such as spaces in the path. A
            // location that is not a file URI throws and counts as no jar.
            Path location = Paths.get(codeSource.getLocation().toURI());
            // Class directories and files without the .jar suffix count as development runs and
            // skip the check.
            return Files.isRegularFile(location) && location.toString().endsWith(".jar")
                    ? location
                    : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Currently trusted public keys (all of them).
     */
    private static List<PublicKey> trustedKeys() {
        return new ArrayList<>(KeyRegistry.publicKeys().values());
    }

}
