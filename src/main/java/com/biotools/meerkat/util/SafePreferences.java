/*
 * Saves preferences by overriding the parent's file write, so every save goes through
 * LegacyTextFiles.writeText while loading and all other logic stay in Preferences.
 */
package com.biotools.meerkat.util;

import com.velravik.desktop.util.LegacyTextFiles;

import java.io.File;
import java.io.IOException;

/**
 * A {@link Preferences} store whose saves survive a crash: the text goes to a temporary file
 * beside the target, which then replaces the target whole.
 */
public class SafePreferences extends Preferences {

    public SafePreferences(String fileName) {
        super(fileName);
    }

    @Override
    protected void writeFile(File file, String text) throws IOException {
        LegacyTextFiles.writeText(file, text);
    }

}
