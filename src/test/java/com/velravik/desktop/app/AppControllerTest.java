package com.velravik.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.velravik.desktop.Licensing;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program through {@link AppController#launch} in a fresh working directory. Needs a
 * display (e.g. under Xvfb) and is skipped when headless.
 */
class AppControllerTest {

    @TempDir
    Path home;

    @Test
    void launchStopsAtTheLicenceGateOfAnUnlicensedInstall() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String oldUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.resolve("gate").toString());
        try {
            Thread starter = new Thread(() -> AppController.launch(new String[0]));
            starter.setDaemon(true);
            starter.start();
            awaitDialog();
            // The shipped build is a release build: the licence window comes first and the main
            // window waits behind it. The window stays open: closing it ends the program.
            assertTrue(Licensing.isLicensingOn());
            assertFalse(AppController.getInstance().isShowing());
        } finally {
            System.setProperty("user.dir", oldUserDir);
        }
    }

    @Test
    void behindTheGateTheProfileChoiceOpensTheMainWindowWithItsMenuBar() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String oldUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.resolve("user").toString());
        try {
            chooseProfile();
        } finally {
            System.setProperty("user.dir", oldUserDir);
        }
    }

    private void chooseProfile() throws Exception {
        Thread starter = new Thread(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> AppController.showMainWindow(AppController.createMainWindow()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        starter.setDaemon(true);
        starter.start();

        // A fresh profile folder: the first-run profile chooser.
        Dialog first = awaitDialog();
        JTextField name = OnlineTest.find(first, JTextField.class, f -> true);
        assertNotNull(name);
        SwingUtilities.invokeAndWait(() -> name.setText("Tester"));
        AbstractButton next = OnlineTest.find(first, AbstractButton.class,
                b -> Messages.getString("InitialProfileChooser.ContinueButton").equals(b.getText()));
        assertNotNull(next);
        SwingUtilities.invokeLater(next::doClick);
        starter.join(20000);

        AppController main = AppController.getInstance();
        assertTrue(main.isShowing());
        assertEquals(4, main.getJMenuBar().getMenuCount());
        assertEquals("Tester", Messages.getPreferences().getPreference(AppController.PROFILE_KEY));
        SwingUtilities.invokeAndWait(main::dispose);
    }

    /** Dialogs already handed out, e.g. the licence window that stays open. */
    private static final java.util.Set<Window> seen = new java.util.HashSet<>();

    static Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && !seen.contains(w)) {
                    seen.add(w);
                    return (Dialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog was shown");
    }
}
