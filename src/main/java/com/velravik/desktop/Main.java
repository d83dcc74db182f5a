package com.velravik.desktop;

import com.velravik.desktop.app.AppController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Application entry point.
 *
 * <p>Around {@link AppController} it adds two behaviours:</p>
 *
 * <ul>
 *   <li><b>Integrity check</b> — verifies the app jar against its detached signature
 *       ({@code <jar>.sig}) before anything else runs; a failure shows a message and exits
 *       (code 3).</li>
 *   <li><b>Self-restart</b> — re-launches the jpackage launcher with the application image
 *       directory as working directory when the app was started from another directory.</li>
 * </ul>
 */
public final class Main {

    /**
     * jpackage sets this system property in packaged apps to the launcher path.
     */
    public static final String APP_PATH_PROPERTY = "jpackage.app-path";

    /**
     * Prevents an endless restart loop if the relaunch does not actually change the directory.
     */
    static final String RESTARTED_ENV = "VELRAVIK_RESTARTED";

    private Main() {
    }

    /**
     * Program entry.
     *
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        // Runs before the relaunch logic, so a jar that fails the check exits with code 3 instead
        // of first spawning a relaunched copy.
        IntegrityCheck.verifyIntegrity();

        String appPath = System.getProperty(APP_PATH_PROPERTY);
        Path appDir = findAppDir(appPath);
        // The child process carries the marker, so it launches normally even if its working
        // directory still differs, and no second relaunch happens.
        if (appDir != null && !isWorkingDirectory(appDir)
                && System.getenv(RESTARTED_ENV) == null) {
            try {
                ProcessBuilder builder = new ProcessBuilder(buildCommand(appPath, args));
                builder.directory(appDir.toFile());
                builder.inheritIO();
                // Only the child's environment gets the marker; this process's environment is left
                // as it is.
                builder.environment().put(RESTARTED_ENV, "1");
                builder.start();
                // The parent exits right after starting the child, without waiting for it; the
                // child keeps the console through inheritIO.
                System.exit(0);
                return;
            } catch (IOException ignored) {
                // Relaunch failed — continue with the current directory instead of dying.
            }
        }
        AppController.launch(args);
    }

    /**
     * The directory to re-launch from: the parent of {@link #APP_PATH_PROPERTY} when it points at
     * a real application image (it contains the {@code data} directory), else {@code null}.
     */
    static Path findAppDir(String appPath) {
        // Unset outside a packaged app, so development runs never relaunch.
        if (appPath == null || appPath.isEmpty()) {
            return null;
        }
        Path launcher = Path.of(appPath).toAbsolutePath();
        Path parent = launcher.getParent();
        if (parent != null && Files.isDirectory(parent.resolve("data"))) {
            return parent;
        }
        return null;
    }

    /**
     * True when the current working directory is already the application image directory.
     */
    static boolean isWorkingDirectory(Path appDir) {
        // An empty path resolves against the current working directory.
        Path userDir = new File("").getAbsoluteFile().toPath();
        try {
            return Files.isSameFile(userDir, appDir);
        } catch (IOException ignored) {
            // Used when either path cannot be resolved on disk; this compares the path text only,
            // so symlinks or differing letter case report false.
            return userDir.normalize().equals(appDir.normalize());
        }
    }

    /**
     * Builds the re-launch command line: the launcher path plus the original arguments, unchanged.
     */
    static List<String> buildCommand(String appPath, String[] args) {
        List<String> command = new ArrayList<>();
        command.add(appPath);
        // List.of throws on a null element.
        command.addAll(List.of(args));
        return command;
    }

}
