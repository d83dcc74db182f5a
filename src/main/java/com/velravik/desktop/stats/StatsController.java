/*
 * Holds the one statistics session selected, which MainFrame's tournament table sets, and gives
 * the main window's menu static calls that open the statistics window. Each call is queued on the
 * Swing event thread, so the window is made and shown there whatever thread the menu calls from.
 */
package com.velravik.desktop.stats;

import javax.swing.SwingUtilities;

/**
 * The statistics side of the program: the session selected in the statistics windows, and the
 * plain calls that the main window's menu opens the statistics windows with.
 */
public class StatsController {

    /**
     * Made when the class loads, so getInstance needs no locking.
     */
    private static final StatsController instance = new StatsController();

    /**
     * Null until a tournament row is selected in the statistics window.
     */
    private GameInfo2 selectedSession;

    public static StatsController getInstance() {
        return instance;
    }

    public GameInfo2 getSelectedSession() {
        return selectedSession;
    }

    public void setSelectedSession(GameInfo2 session) {
        selectedSession = session;
    }

    /** Shows the statistics window with its players, their figures and the tournaments. */
    public static void showStatistics() {
        SwingUtilities.invokeLater(() -> {
            MainFrame.getInstance().setVisible(true);
            // getInstance makes the window on first use; toFront brings an already open window
            // forward.
            MainFrame.getInstance().toFront();
        });
    }

    /** Shows the statistics window and the import dialog over it. */
    public static void importHands() {
        SwingUtilities.invokeLater(() -> {
            // The window is shown first so the import dialog opens over it.
            MainFrame.getInstance().setVisible(true);
            MainFrame.getInstance().importHands();
        });
    }

    /** Opens the hand history of the imported hands. */
    public static void showHandHistory() {
        // Unlike the other calls, this one does not make the statistics window visible.
        SwingUtilities.invokeLater(() -> MainFrame.getInstance().showHandHistory());
    }
}
