/*
 * Runs the offline table of the main window against computer players. Each test starts from a cash
 * game set up in a temp folder that holds copies of the data the game loads. The test buys in
 * through the overlay, then presses action controls on the event thread while the game runs by
 * itself. Waiting is done by polling every 20 ms for up to 3000 rounds, reading state inside
 * invokeAndWait. Component lookups reuse OnlineTest.find.
 */
package com.velravik.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.tournament.TournamentXmlParser;
import com.velravik.desktop.ui.animation.RenderQueue;
import com.velravik.desktop.ui.control.ActionControls;
import com.velravik.desktop.ui.dialog.TournamentOverOverlay;

/**
 * The table of the main window, started behind the licence gate in a working folder of its own:
 * the user buys in through the buy-in prompt and plays against the computer players through the
 * action controls. Needs a display (e.g. under Xvfb).
 */
class TableTest {

    @TempDir
    Path home;
    private String oldUserDir;
    private AppController app;

    @BeforeEach
    void openTable() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The repository path must be read from user.dir before the property is redirected. bots,
        // structures, rake.xml and pix/bigtables are copied under data in the temp folder, where
        // the game looks once user.dir points there.
        Path repo = Path.of(System.getProperty("user.dir"));
        for (String f : new String[] {"bots", "structures", "rake.xml", "pix/bigtables"}) {
            copy(repo.resolve("data").resolve(f), home.resolve("data").resolve(f));
        }
        oldUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        AppContext.actionDelay = 0;
        RenderQueue.disabled = true;
        SwingUtilities.invokeAndWait(() -> {
            app = AppController.createMainWindow();
            app.setSize(820, 720);
            app.setVisible(true);
            // A cash game is prepared here but not dealt. Each test then calls startGame or starts
            // a tournament instead.
            app.startCashGame(false, true);
        });
    }

    @AfterEach
    void close() throws Exception {
        // app is null when the test was skipped for lack of a display. Otherwise the game is
        // paused and any user player cancelled before the window is disposed.
        if (app != null) {
            app.pauseGame();
            if (app.getUser() != null) {
                app.getUser().cancel();
            }
            SwingUtilities.invokeAndWait(app::dispose);
        }
        if (oldUserDir != null) {
            System.setProperty("user.dir", oldUserDir);
        }
    }

    /**
     * Copies a file, or the direct entries of a folder, creating the target folders first.
     * Files.copy throws if a target already exists.
     */
    private static void copy(Path from, Path to) throws Exception {
        if (Files.isDirectory(from)) {
            Files.createDirectories(to);
            try (var files = Files.list(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, to.resolve(f.getFileName()));
                }
            }
        } else {
            Files.createDirectories(to.getParent());
            Files.copy(from, to);
        }
    }

    /**
     * Types the amount into the overlay's first text field and presses the button labelled with
     * the OnlineBuyInPrompt.OKButton text, both in one event-thread task.
     */
    private void buyIn(String amount) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Container overlay = app.getTableWindow().getOverlay();
            OnlineTest.find(overlay, JTextField.class, f -> true).setText(amount);
            OnlineTest.find(overlay, JButton.class, b -> Messages.getString("OnlineBuyInPrompt.OKButton").equals(b.getText())).doClick();
        });
    }

    /**
     * Reads seat 0, which these tests take to be the user's seat.
     */
    private double userChips() {
        return app.getTable().getPlayerState(0).getBankRoll();
    }

    @Test
    void aBuyInOfAnEmptyOrNonNumericAmountIsRefused() throws Exception {
        SwingUtilities.invokeAndWait(app::startGame);
        assertTrue(app.getTableWindow().isOverlayShown());
        // An empty amount and a non-numeric one must each leave the prompt up, the chips at 0 and
        // no hand dealt. Only 500 closes the prompt and starts dealing.
        buyIn("");
        buyIn("fifty");
        assertTrue(app.getTableWindow().isOverlayShown());
        assertEquals(0, userChips());
        assertTrue(!app.isDealing());
        buyIn("500");
        assertTrue(!app.getTableWindow().isOverlayShown());
        assertTrue(app.isDealing());
    }

    @Test
    void theUserPlaysHandsThroughTheActionControlsWhileTheBotsPlay() throws Exception {
        SwingUtilities.invokeAndWait(app::startGame);
        buyIn("1000");
        int answered = 0;
        // Polls until the user has answered at least six times and three hands have been played. n
        // copies answered because the lambda needs an effectively final value. The button cycles
        // with n % 3: 0 presses control 1, 1 presses control 2 if enabled and otherwise control 1,
        // and 2 presses control 0.
        for (int i = 0; i < 3000 && (answered < 6 || app.getGameInfo().getHandNumber() < 3); i++) {
            Thread.sleep(20);
            final int n = answered;
            boolean[] did = {false};
            SwingUtilities.invokeAndWait(() -> {
                ActionControls controls = app.getTableWindow().getActionControls();
                if (!app.getAppContext().isHeroToAct()) {
                    return;
                }
                JButton raise = (JButton) controls.getComponent(2);
                JButton button = (n % 3 == 1 && raise.isEnabled()) ? raise
                        : (JButton) controls.getComponent(n % 3 == 2 ? 0 : 1);
                button.doClick();
                did[0] = true;
            });
            if (did[0]) {
                answered++;
            }
        }
        assertTrue(answered >= 6, "the user was asked " + answered + " times");
        assertTrue(app.getGameInfo().getHandNumber() >= 3);
        // Any occupied seat holding other than 1000 counts as chips having moved.
        boolean moved = false;
        for (int s = 0; s < 10; s++) {
            moved |= app.getTable().isSeatOccupied(s) && app.getTable().getPlayerState(s).getBankRoll() != 1000;
        }
        assertTrue(moved, "chips went from player to player");
    }

    /** A heads-up tournament started as the menu starts it: the user and one computer player play it out. */
    @Test
    void aHeadsUpTournamentPlaysToItsEndAndANewGameOpensAfterIt() throws Exception {
        // A single level of 100/200, with 1000 chips each and two players per table.
        TournamentStructure headsUp = TournamentXmlParser.parseStructure("<initialize><tournament name=\"Heads Up\""
                + " starting_chips=\"1000\" players_per_table=\"2\" min_players=\"2\" max_players=\"2\"><levels>"
                + "<level small_blind=\"100\" big_blind=\"200\"/></levels></tournament></initialize>");
        SwingUtilities.invokeAndWait(() -> app.startTournament(headsUp));
        // seated keeps the most occupied seats seen whenever the user was to act. The user always
        // presses control 1 until the tournament ends or the 3000 rounds run out.
        int[] seated = {0};
        for (int i = 0; i < 3000 && app.isTournament(); i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> {
                if (app.getAppContext().isHeroToAct()) {
                    int n = 0;
                    for (int s = 0; s < 10; s++) {
                        n += app.getTable().isSeatOccupied(s) ? 1 : 0;
                    }
                    seated[0] = Math.max(seated[0], n);
                    ((JButton) app.getTableWindow().getActionControls().getComponent(1)).doClick();
                }
            });
        }
        // Lets the last queued events run before the end of the tournament and its
        // TournamentOverOverlay are checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(!app.isTournament(), "the tournament ended");
        assertEquals(2, seated[0], "the user and one computer player");
        assertTrue(OnlineTest.find(app.getTableWindow().getOverlay(), TournamentOverOverlay.class, o -> true) != null);
        SwingUtilities.invokeAndWait(() -> app.startCashGame(false, true));
        SwingUtilities.invokeAndWait(app::startGame);
        assertTrue(app.getTableWindow().isOverlayShown(), "the buy-in of a new game");
    }
}
