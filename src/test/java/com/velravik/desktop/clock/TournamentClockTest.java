/*
 * Builds a ClockFrame on the event thread in a temporary user.dir and checks it by pressing its
 * buttons and reading its display, clock and stats fields directly. Each test runs its steps
 * inside invokeAndWait, so they finish before the assertions read the results.
 */
package com.velravik.desktop.clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clock window driving its TournamentClock; needs a display (skipped when headless). */
class TournamentClockTest {

    @TempDir
    Path home;
    private String oldUserDir;
    private ClockFrame frame;

    @BeforeEach
    void openFrame() throws Exception {
        // Skips the test before user.dir is changed, so closeFrame restores nothing.
        assumeFalse(GraphicsEnvironment.isHeadless());
        oldUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        // Created before the frame is built; the saved pause setting of the third test goes under
        // this temporary home.
        Files.createDirectories(home.resolve("data/clock"));
        SwingUtilities.invokeAndWait(() -> frame = new ClockFrame());
    }

    @AfterEach
    void closeFrame() throws Exception {
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        if (oldUserDir != null)
            System.setProperty("user.dir", oldUserDir);
    }

    @Test
    void nextLevelShowsItsBlindsAndTime() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // 15 minutes a level: after play and one next, level 2 shows 20/40 and 15 × 60 × 1000
            // = 900000 ms.
            frame.levelSpinner.setValue(15);
            frame.playButton.doClick();
            frame.nextButton.doClick();
        });
        // default structure: 10/20, 20/40, 30/60
        assertEquals(2, frame.display.getLevel());
        assertEquals(20.0, frame.display.getSmallBlind());
        assertEquals(40.0, frame.display.getBigBlind());
        assertEquals(15 * 60 * 1000L, frame.display.getTimeMillis());
    }

    @Test
    void theAlarmAtALevelsEndDoesNotHoldUpTheClock() throws Exception {
        // A one-element array lets the event-thread task hand back how long the tick took.
        long[] took = new long[1];
        SwingUtilities.invokeAndWait(() -> {
            frame.playButton.doClick();
            // 15 minutes of ticking is a whole default level, so one tick reaches the level's end
            // and moves on to level 2.
            frame.clock.tickMillis = 15 * 60 * 1000;
            long start = System.currentTimeMillis();
            frame.clock.tick();
            took[0] = System.currentTimeMillis() - start;
        });
        assertEquals(2, frame.display.getLevel());
        // The tick runs on the event thread, so an alarm that blocked it would show up as a long
        // tick.
        assertTrue(took[0] < 1000, "the level's end held the event thread " + took[0] + " ms");
    }

    @Test
    void aSavedPauseAfterEachLevelPausesTheClockAtTheNextLevelAfterARestart() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Closing the window is what stores the ticked pause setting; the new frame stands for
            // a restart that must read it back.
            frame.pauseCheckBox.doClick();
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            frame.dispose();
            frame = new ClockFrame();
            frame.playButton.doClick();
            // With the setting loaded, moving to the next level must leave the clock paused.
            frame.clock.advanceLevel();
        });
        assertTrue(frame.clock.isPaused());
    }

    @Test
    void prizePoolCountsBuyInsRebuysAndAddOns() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.buyInPanel.setCount(20);
            frame.buyInPanel.setPrice(50);
            frame.buyInPanel.setChips(1500);
            frame.rebuyPanel.setCount(4);
            frame.rebuyPanel.setPrice(10);
            frame.rebuyPanel.setChips(1000);
            frame.addOnPanel.setCount(3);
            frame.addOnPanel.setPrice(5);
            frame.addOnPanel.setChips(2000);
        });
        // Prize pool 1000 + 40 + 15 = 1055; chips 30000 + 4000 + 6000 = 40000.
        assertEquals(20 * 50 + 4 * 10 + 3 * 5, frame.stats.getPrizePool());
        assertEquals(20 * 1500 + 4 * 1000 + 3 * 2000, frame.stats.getTotalChips());
    }
}
