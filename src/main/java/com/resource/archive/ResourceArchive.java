/*
 * Keeps the archive path given at construction. load checks that path and then always throws, and
 * getImageIcon always returns null, so callers must handle both the exception and the null.
 */
package com.resource.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * The reader of the program's encrypted resource archive ({@code data/meerkat.xzf}), with the
 * members that {@code Launcher} calls. The archive's format is not known and no decoder is written
 * for it, so this reader cannot open it: {@link #load} always fails and nothing is served from it.
 */
public class ResourceArchive {

    private final File file;

    public ResourceArchive(File file) {
        this.file = file;
    }

    /** Takes the archive's password; without a decoder it has nothing to unlock. */
    public void setPassword(String password) {
    }

    /**
     * Fails: with a missing archive file, or because the archive cannot be read.
     *
     * @param url where the archive was asked for
     */
    public void load(String url) throws IOException {
        // A missing file gives FileNotFoundException with its path, which a caller can tell apart
        // from the general IOException below.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        throw new IOException("the encrypted archive " + file + " (" + url + ") cannot be read");
    }

    /** No icon is served from an archive that cannot be read. */
    public ImageIcon getImageIcon(String name) {
        // Callers get null for every name.
        return null;
    }
}
