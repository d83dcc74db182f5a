package com.velravik.desktop.license;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The licence file {@code license.lic} in the data directory. Writes go
 * through a temporary file and a move, atomic where the file system allows it,
 * with a plain write in place as the last resort.
 */
public final class LicenseFile {

    public static final String FILE_NAME = "license.lic";

    private final Path file;

    public LicenseFile(Path dataDir) {
        this.file = dataDir.resolve(FILE_NAME);
    }

    public Path getFile() {
        return file;
    }

    /** The current file, or null when none is present. */
    public byte[] readLicense() throws IOException {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // The size is checked before reading, so an oversized file is refused without loading it.
        // Exactly 16384 bytes is allowed.
        if (Files.size(file) > 16384L) {
            throw new IOException(file + " is larger than 16384 bytes");
        }
        return Files.readAllBytes(file);
    }

    public void writeLicense(byte[] licenseFile) throws IOException {
        // toAbsolutePath gives a bare relative name a parent to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // A fixed .tmp sibling in the same directory keeps the move on one file system.
        Path tmp = tempFile();
        Files.write(tmp, licenseFile);
        try {
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicUnsupported) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException moveFailed) {
            // A folder that refuses the move still gets the licence, written in place.
            Files.write(file, licenseFile);
            // The temp file is removed only after the in-place write succeeded; a failure there
            // propagates to the caller.
            Files.deleteIfExists(tmp);
        }
    }

    /** Afterwards the licence is gone; deleting what was never there is fine. */
    public void deleteLicense() throws IOException {
        Files.deleteIfExists(file);
        // Also clears a temp file left by an interrupted write.
        Files.deleteIfExists(tempFile());
    }

    private Path tempFile() {
        return file.resolveSibling(FILE_NAME + ".tmp");
    }
}
