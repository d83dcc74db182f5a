/*
 * Builds a private data folder from the project's bots and structures and points user.dir at it.
 * It then drives OpponentManager on the Swing thread to duplicate the selected opponent and to
 * create a new one in its group. Both profiles are then looked up through Opponent, seated at a
 * two-player limit TableSession, and played for one hand. user.dir is restored in a finally block,
 * so later tests read the real data folder again.
 */
package com.velravik.desktop.opponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velravik.desktop.game.TableSession;
import com.velravik.desktop.tournament.CashBlinds;
import com.velravik.desktop.tournament.TournamentStructure;

/**
 * The player manager makes a new opponent in a group and duplicates one, as its Create button
 * and Duplicate menu item do; both profiles then sit and play at a table. Needs a display.
 */
class OpponentManagerTest {

    @TempDir
    Path home;

    @Test
    void createdAndDuplicatedProfilesSitAtTheTable() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The repository root is read from user.dir before that property is redirected below.
        Path repo = Path.of(System.getProperty("user.dir"));
        for (String dir : new String[] {"bots", "structures"}) {
            Files.createDirectories(home.resolve("data").resolve(dir));
            try (var files = Files.list(repo.resolve("data").resolve(dir))) {
                // The cast turns the Stream's iterator method into an Iterable for the for loop;
                // the try closes the stream.
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, home.resolve("data").resolve(dir).resolve(f.getFileName()));
                }
            }
        }
        String oldUserDir = System.getProperty("user.dir");
        // The code under test reads and writes its data relative to user.dir, as the profile file
        // checked below shows, so from here on it works under the temporary home.
        System.setProperty("user.dir", home.toString());
        try {
            // A one-element array carries the manager out of the lambda, which can't assign to a
            // local variable.
            OpponentManager[] manager = new OpponentManager[1];
            // invokeAndWait runs all Swing work on the event thread and finishes it before the
            // checks below; a failed assertion inside returns wrapped in an
            // InvocationTargetException.
            SwingUtilities.invokeAndWait(() -> {
                manager[0] = new OpponentManager(null);
                OpponentManager m = manager[0];
                // The first opponent is selected: duplicate it.
                String original = m.getSelectedNode().toString();
                new DuplicateAction(m, "duplicate").actionPerformed(null);
                // The duplicate is named after its original with -0 appended, and it becomes the
                // selection.
                assertEquals(original + "-0", m.getSelectedNode().toString());
                // On its group, a new opponent is made.
                JTree tree = find(m.getContentPane(), JTree.class);
                // Moving the selection up to the parent node makes editSelected act on the group,
                // which creates a new opponent there; the checks below expect it to be named
                // Unknown.
                tree.setSelectionPath(tree.getSelectionPath().getParentPath());
                m.editSelected();
                m.dispose();
            });
            String duplicate = null;
            // Any opponent whose name ends in -0 is taken as the duplicate.
            for (Object o : Opponent.getAll()) {
                if (o.toString().endsWith("-0")) {
                    duplicate = o.toString();
                }
            }
            assertNotNull(duplicate);
            Opponent created = Opponent.find("Unknown");
            assertNotNull(created);
            // The new profile must be saved as Unknown.pd under data/profile in the temporary
            // home.
            assertTrue(home.resolve("data/profile/Unknown.pd").toFile().isFile());

            TableSession table = new TableSession();
            table.initialize();
            CashBlinds blinds = new CashBlinds(TournamentStructure.load(home.resolve("data/structures/RingL.xml").toFile()));
            blinds.setNoLimit(false);
            // The limit stakes of RingL.xml go onto the table before anyone sits.
            blinds.applyTo(table);
            table.seatPlayer(0, created.getName(), created.createPlayer());
            Opponent copy = Opponent.find(duplicate);
            table.seatPlayer(1, copy.getName(), copy.createPlayer());
            table.getPlayerState(0).setStack(1000);
            table.getPlayerState(1).setStack(1000);
            // The seats and stacks set above take effect only through applyPendingSetup, which
            // must come before playHand.
            table.applyPendingSetup();
            assertTrue(table.playHand());
            // No chips appear or vanish: the two bankrolls still sum to the two starting stacks of
            // 1000.
            assertEquals(2000, table.getPlayerState(0).getBankRoll() + table.getPlayerState(1).getBankRoll(), 0.001);
        } finally {
            System.setProperty("user.dir", oldUserDir);
        }
    }

    /**
     * Depth-first search through the component tree; returns the first match in child order, or
     * null if none is found.
     */
    private static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
