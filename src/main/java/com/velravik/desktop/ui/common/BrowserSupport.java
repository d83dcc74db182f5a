/*
 * Static helpers for the help windows: they turn page URLs into files and read page text. The
 * nested Browser logs each address under its window's name, then hands the address to
 * Messages.openUrl.
 */
package com.velravik.desktop.ui.common;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.velravik.desktop.app.Messages;

/**
 * Link helpers of the help windows: the local file behind a page's URL, the text of a local page,
 * and the system browser that opens the links a page leads out to.
 */
public final class BrowserSupport {

    private BrowserSupport() {
    }

    /**
     * The file that a {@code file:} URL names; for another protocol a path that is never on disk,
     * so that callers load the URL itself.
     */
    public static File toLocalFile(URL url) {
        // Only file URLs map to a real path.
        if ("file".equals(url.getProtocol())) {
            try {
                // toURI decodes escapes such as %20; if the URL is not a valid URI or File rejects
                // it, the raw, still-encoded path is used instead.
                return new File(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                return new File(url.getPath());
            }
        }
        // The whole URL text becomes the file name, e.g. an http address turns into a path with
        // that text.
        return new File(url.toExternalForm());
    }

    /** The text of a page file, read as UTF-8. */
    public static String readFile(File file) throws IOException {
        // Reads the whole file into memory, and I/O errors pass to the caller.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The system browser, under the name of the window whose links it opens. */
    public static Browser getBrowser(String name) {
        return new Browser(name);
    }

    /** Opens addresses in the system browser. */
    public static final class Browser {

        private final String name;

        Browser(String name) {
            this.name = name;
        }

        public void openUrl(URL url) {
            // The name only tags the log line.
            Messages.log(name + ": opening " + url);
            Messages.openUrl(null, url.toExternalForm());
        }
    }
}
