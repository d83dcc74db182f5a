/*
 * Copies the hand-history resources into a temporary folder, opens the import dialog through the
 * stats controller and imports that folder on the test thread. Afterwards it lists the process's
 * descriptors under /proc/self/fd and expects none to still point into the folder. The test is
 * skipped when there is no display or no /proc, and user.dir points at the temporary home only
 * while the dialog is in use.
 */
package com.velravik.desktop.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import dialog as the main window's Import item opens it, importing a folder of hand
 * histories file by file as its background task does. Needs a display; reads the process's open
 * files from /proc.
 */
class ImportDialogTest {

    @TempDir
    Path home;

    @Test
    void eachImportedFileIsClosedAgain() throws Exception {
        // Assumptions skip the test instead of failing it on machines that cannot run it.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path open = Path.of("/proc/self/fd");
        assumeTrue(Files.isDirectory(open), "needs /proc");
        Path folder = Files.createDirectories(home.resolve("histories"));
        try (var files = Files.list(Path.of("src/test/resources/handhistory"))) {
            // Casting the method reference to Iterable lets the stream be walked by a for-each
            // loop; each copy keeps its file name.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, folder.resolve(f.getFileName()));
            }
        }
        String oldUserDir = System.getProperty("user.dir");
        // The old value is saved above and restored in the outer finally, so later tests see the
        // original working directory.
        System.setProperty("user.dir", home.toString());
        try {
            StatsController.importHands();
            ImportDialog dialog = awaitImportDialog();
            try {
                dialog.importFile(folder.toFile());
                // The dialog's counter must reach five for the import of this folder.
                assertEquals(5, dialog.filesImported);
                try (var fds = Files.list(open)) {
                    // Each descriptor entry is a symbolic link to what it has open, so a target
                    // under the folder means a copied history file was left open.
                    List<String> left = fds.map(ImportDialogTest::target)
                            .filter(t -> t.startsWith(folder.toString())).collect(Collectors.toList());
                    assertEquals(List.of(), left);
                }
            } finally {
                // Disposal runs on the event thread and in a finally block, so neither window
                // outlives the test even when an assertion fails.
                SwingUtilities.invokeAndWait(() -> {
                    dialog.dispose();
                    MainFrame.getInstance().dispose();
                });
            }
        } finally {
            System.setProperty("user.dir", oldUserDir);
        }
    }

    /**
     * An entry whose link cannot be read, such as a descriptor closed between the listing and the
     * read, maps to an empty string instead of failing the whole stream.
     */
    private static String target(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Polls up to 200 times with 100 ms sleeps, about 20 seconds in all, and returns the first
     * showing ImportDialog. An AssertionError is thrown if none appears.
     */
    private static ImportDialog awaitImportDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof ImportDialog && w.isShowing()) {
                    return (ImportDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no import dialog was shown");
    }
}
