/*
 * Starts the desktop program's windows on the Swing event thread and drives them through their
 * components. behindTheGate copies the data folder into a temporary user folder, points user.dir
 * at it, gets the main window through the first-run profile chooser, runs the steps and disposes
 * the window, then restores user.dir. Dialogs are found by polling Window.getWindows in
 * awaitDialog, which remembers each dialog it hands out so later calls return only new ones.
 * Clicks that open a modal dialog go through invokeLater, since invokeAndWait would not return
 * until that dialog closed. Components are found with OnlineTest.find by type and a test on their
 * text or tooltip.
 */
package com.velravik.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.velravik.desktop.Licensing;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.opponents.OpponentManager;
import com.velravik.desktop.ui.common.ProgressDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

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
        // The finally block puts back the old user.dir even when an assertion fails.
        System.setProperty("user.dir", home.resolve("gate").toString());
        try {
            // launch runs on its own daemon thread, so a launch still waiting behind the licence
            // window neither holds the test thread nor keeps the JVM alive.
            Thread starter = new Thread(() -> AppController.launch(new String[0]));
            starter.setDaemon(true);
            starter.start();
            // The licence dialog is marked as seen here, so later awaitDialog calls pass over it
            // while it stays open.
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
        behindTheGate(main -> assertEquals(4, main.getJMenuBar().getMenuCount()));
    }

    @Test
    void withoutABrowserHelpWebsiteShowsTheSiteAddress() throws Exception {
        behindTheGate(main -> {
            // invokeLater because the message dialog is modal; invokeAndWait would block until it
            // closed.
            SwingUtilities.invokeLater(menuItem(main, "PokerAppMenu.Website")::doClick);
            Dialog message = awaitDialog();
            JOptionPane pane = OnlineTest.find(message, JOptionPane.class, p -> true);
            // The dialog is disposed before the assertion, so a failure does not leave it open.
            SwingUtilities.invokeAndWait(message::dispose);
            assertTrue(String.valueOf(pane.getMessage()).startsWith("http://"), String.valueOf(pane.getMessage()));
        });
    }

    @Test
    void aSavedTableOpensWithItsPlayersAndStacksAndAMissingFileLeavesTheTableInPlay() throws Exception {
        behindTheGate(main -> SwingUtilities.invokeAndWait(() -> {
            main.startCashGame(true, true);
            // Seat 2 gets 1234, checked as its bankroll once the file is reopened.
            main.getTable().getPlayerState(2).setStack(1234);
            File saved = home.resolve("saved.tbl").toFile();
            main.saveTable(saved);
            main.startCashGame(false, true);
            Seat limit = main.getTable();
            String opponent = limit.getPlayerName(1);
            // A missing file leaves the same table object with the same opponent in play.
            main.openTable(home.resolve("nosuch.tbl").toFile());
            assertSame(limit, main.getTable());
            assertEquals(opponent, limit.getPlayerName(1));

            main.openTable(saved);
            // The reopened table has the saved game's no-limit betting, the profile name at seat 0
            // and seat 2's 1234.
            assertTrue(main.getTable().getHandState().isNoLimit());
            assertEquals("Tester", main.getTable().getPlayerName(0));
            assertEquals(1234, main.getTable().getPlayerState(2).getBankRoll(), 0.001);
        }));
    }

    @Test
    void aProfileDuplicatedInThePlayerManagerSitsAtTheNextNewGame() throws Exception {
        behindTheGate(main -> {
            SwingUtilities.invokeAndWait(() -> main.startCashGame(true, true));
            OpponentManager manager = duplicateInPlayerManager(main, "Nina");
            SwingUtilities.invokeAndWait(() -> {
                // The manager is closed through a window-closing event, so its own close handling
                // runs rather than a bare dispose.
                manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING));
                main.startCashGame(true, true);
            });
            // The copy made in the manager takes seat 1 in the next game.
            assertEquals("Nina-0", main.getTable().getPlayerName(1));
        });
    }

    @Test
    void aProfileDeletedInThePlayerManagerStaysDeleted() throws Exception {
        behindTheGate(main -> {
            OpponentManager manager = duplicateInPlayerManager(main, "Nina");
            File copy = new File(Messages.getOpponentDirectory(), "Nina-0.pd");
            assertTrue(copy.isFile());
            deleteSelected(manager);
            SwingUtilities.invokeAndWait(() -> manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING)));
            // Both the copy's file and its lookup by name are gone after the manager closes.
            assertFalse(copy.exists());
            assertNull(Opponent.find("Nina-0"));
        });
    }

    @Test
    void deletingAProfileByNameDeletesThatProfileOnly() throws Exception {
        behindTheGate(main -> {
            OpponentManager manager = openPlayerManager(main, "Amanda");
            select(manager, "Soli");
            File amanda = new File(Messages.getOpponentDirectory(), "Amanda.pd");
            SwingUtilities.invokeAndWait(() -> {
                // Returns false for Nina and leaves Amanda's file in place; the first Amanda call
                // returns true and the second false.
                assertFalse(manager.deleteOpponentNamed("Nina"));
                assertTrue(amanda.isFile());
                assertTrue(manager.deleteOpponentNamed("Amanda"));
                assertFalse(manager.deleteOpponentNamed("Amanda"));
                manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING));
            });
            // Amanda's file is gone once the manager has closed.
            assertFalse(amanda.exists());
            assertTrue(new File(Messages.getOpponentDirectory(), "Nina.pd").isFile());
        });
    }

    @Test
    void duplicatingAProfileWhoseNameCannotTakeASuffixAsksForAName() throws Exception {
        behindTheGate(main -> {
            // A profile file named J.R holding only its player class.
            Files.writeString(Path.of(Messages.getOpponentDirectory(), "J.R.pd"), "PLAYER_CLASS=com.velravik.desktop.ai.RuleBasedPlayer\n");
            OpponentManager manager = openPlayerManager(main, "J.R");
            // invokeLater because Create opens a modal dialog asking for a name.
            SwingUtilities.invokeLater(button(manager, "OpponentManager.CreateDescription")::doClick);
            Dialog ask = awaitDialog();
            SwingUtilities.invokeAndWait(() -> {
                OnlineTest.find(ask, JTextField.class, f -> true).setText("JR");
                // The OK button is matched by the look and feel's own label.
                OnlineTest.find(ask, AbstractButton.class,
                        b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText())).doClick();
            });
            SwingUtilities.invokeAndWait(() -> {
                // The new profile takes the typed name and is selected.
                assertEquals("JR", manager.getSelectedNode().toString());
                manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING));
            });
            assertTrue(new File(Messages.getOpponentDirectory(), "JR.pd").isFile());
        });
    }

    @Test
    void createOnAGroupWhoseLastProfileWasDeletedMakesANewProfileOfTheGroup() throws Exception {
        behindTheGate(main -> {
            OpponentManager manager = openPlayerManager(main, "Searcher");
            // Deletes the Searcher profile, then selects the RoutingPlayer group row for Create.
            deleteSelected(manager);
            select(manager, "RoutingPlayer");
            SwingUtilities.invokeAndWait(() -> {
                button(manager, "OpponentManager.CreateDescription").doClick();
                assertEquals("Unknown", manager.getSelectedNode().toString());
                manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING));
            });
            // The new profile gets the group's player class.
            assertEquals("com.velravik.desktop.ai.RoutingPlayer", Opponent.find("Unknown").getPlayerClass());
        });
    }

    @Test
    void afterADeleteThePlayerManagerGoesBackToTheEarlierProfileAndNeverToTheDeletedOne() throws Exception {
        behindTheGate(main -> {
            OpponentManager manager = openPlayerManager(main, "Soli");
            select(manager, "Pokibot");
            deleteSelected(manager);
            select(manager, "Nolan");
            deleteSelected(manager);
            SwingUtilities.invokeAndWait(() -> {
                // After both deletes the selection goes back to Soli, where the manager was
                // opened.
                assertEquals("Soli", manager.getSelectedNode().toString());
                manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING));
            });
        });
    }

    @Test
    void openingAProfileInThePlayerManagerWaitsUntilTheWindowIsClosed() throws Exception {
        behindTheGate(main -> {
            Boolean[] saved = new Boolean[1];
            // openOpponentByName does not return while the window is open, so it is queued;
            // saved[0] stays null until then.
            SwingUtilities.invokeLater(() -> saved[0] = OpponentManager.openOpponentByName("Soli"));
            SwingUtilities.invokeAndWait(() -> {
                // reduce keeps the last showing manager in the window list.
                OpponentManager manager = (OpponentManager) Arrays.stream(Window.getWindows())
                        .filter(w -> w instanceof OpponentManager && w.isShowing()).reduce((older, newer) -> newer).orElseThrow();
                assertNull(saved[0]);
                assertEquals("Soli", manager.getSelectedNode().toString());
                manager.dispatchEvent(new WindowEvent(manager, WindowEvent.WINDOW_CLOSING));
            });
            // Waits up to 5 seconds (50 × 100 ms) for the call to return after closing.
            for (int i = 0; i < 50 && saved[0] == null; i++) {
                Thread.sleep(100);
            }
            assertTrue(saved[0]);
        });
    }

    /** Deletes the manager's selected profile with its Delete button, answering yes. */
    private static void deleteSelected(OpponentManager manager) throws Exception {
        SwingUtilities.invokeLater(button(manager, "OpponentManager.DeleteDescription")::doClick);
        // The confirm dialog is modal, which is why the Delete click above was queued with
        // invokeLater.
        Dialog confirm = awaitDialog();
        SwingUtilities.invokeAndWait(OnlineTest.find(confirm, AbstractButton.class,
                b -> UIManager.getString("OptionPane.yesButtonText").equals(b.getText()))::doClick);
    }

    @Test
    void aProgressDialogClosesWhenItsTaskFails() throws Exception {
        // A dialog left open after its task throws would block show past the 10-second limit and
        // fail the test.
        behindTheGate(main -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ProgressDialog.show(main,
                "Working", () -> { throw new IllegalStateException("task failed"); }, true)));
    }

    @Test
    void aProgressDialogShownOffTheEventThreadClosesAfterAQuickTask() throws Exception {
        behindTheGate(main -> assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // 200 quick tasks shown from a test thread must all close within 30 seconds in total.
            for (int i = 0; i < 200; i++) {
                ProgressDialog.show(main, "Working", () -> { });
            }
        }));
    }

    /** Opens File › Player Manager and duplicates the named profile with its Create button. */
    private static OpponentManager duplicateInPlayerManager(AppController main, String name) throws Exception {
        OpponentManager manager = openPlayerManager(main, name);
        // Create duplicates Nina without asking for a name, so invokeAndWait returns.
        SwingUtilities.invokeAndWait(button(manager, "OpponentManager.CreateDescription")::doClick);
        assertEquals(name + "-0", manager.getSelectedNode().toString());
        return manager;
    }

    /** Opens File › Player Manager and selects the named row. */
    private static OpponentManager openPlayerManager(AppController main, String name) throws Exception {
        SwingUtilities.invokeAndWait(menuItem(main, "PokerAppMenu.PlayerManager")::doClick);
        // reduce keeps the last showing manager in the window list.
        OpponentManager manager = (OpponentManager) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof OpponentManager && w.isShowing()).reduce((older, newer) -> newer).orElseThrow();
        select(manager, name);
        return manager;
    }

    /** Selects the manager's tree row of the text, as a click on it does. */
    private static void select(OpponentManager manager, String name) throws Exception {
        JTree tree = OnlineTest.find(manager, JTree.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            // Each row is expanded as it is visited, so getRowCount grows and the rows under it
            // are searched too; the last row whose text matches stays selected.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
                if (name.equals(tree.getPathForRow(i).getLastPathComponent().toString())) {
                    tree.setSelectionRow(i);
                }
            }
        });
    }

    private static JButton button(Container root, String tooltipKey) {
        // Buttons are found by the localised tooltip text of the key.
        return OnlineTest.find(root, JButton.class, b -> Messages.getString(tooltipKey).equals(b.getToolTipText()));
    }

    /** Steps on the main window. */
    interface MainWindowSteps {
        void run(AppController main) throws Exception;
    }

    /** In a fresh folder with the shipped data: opens the main window as a new user, runs the steps, closes it. */
    private void behindTheGate(MainWindowSteps steps) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String oldUserDir = System.getProperty("user.dir");
        Path data = Path.of(oldUserDir, "data");
        Path user = Files.createDirectories(home.resolve("user"));
        // Files.walk gives each directory before what is inside it, so every folder exists before
        // its files are copied.
        try (var files = Files.walk(data)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Relativising to the parent keeps the leading "data" folder, so the copy lands in
                // user/data.
                Files.copy(f, user.resolve(data.getParent().relativize(f)));
            }
        }
        System.setProperty("user.dir", user.toString());
        try {
            AppController main = chooseProfile();
            try {
                steps.run(main);
            } finally {
                // The main window is disposed on the event thread even when a step fails.
                SwingUtilities.invokeAndWait(main::dispose);
            }
        } finally {
            System.setProperty("user.dir", oldUserDir);
        }
    }

    /** The main window's menu item of the text. */
    static JMenuItem menuItem(AppController main, String key) {
        JMenuBar bar = main.getJMenuBar();
        // Only top-level menu items are searched, not submenus.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                JMenuItem item = bar.getMenu(i).getItem(j);
                // getItem returns null for a separator, which is skipped.
                if (item != null && Messages.getString(key).equals(item.getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    private AppController chooseProfile() throws Exception {
        // The window is built and shown from another thread, because the first-run chooser is
        // modal and would hold this one.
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
        // Waits up to 20 seconds for the chooser to close and the main window to be shown.
        starter.join(20000);

        AppController main = AppController.getInstance();
        assertTrue(main.isShowing());
        // The typed name is stored as the profile preference.
        assertEquals("Tester", Messages.getPreferences().getPreference(AppController.PROFILE_KEY));
        return main;
    }

    /** Dialogs already handed out, e.g. the licence window that stays open. */
    private static final java.util.Set<Window> seen = new java.util.HashSet<>();

    static Dialog awaitDialog() throws InterruptedException {
        // Up to 200 tries 100 ms apart, about 20 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // Only a showing dialog not handed out before is returned.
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
