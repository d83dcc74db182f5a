/*
 * Writes a table's events into a log window for as long as the window is open. open registers the
 * log as an observer of the table, and the close listener removes it again, so a closed window
 * stops receiving events. Each event turns into one line, bold for a hand start and for the board,
 * and every line is appended on the Swing event thread.
 */
package com.velravik.desktop.ui.betting;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.GameObserver;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.common.LogPanel;
import com.velravik.desktop.ui.control.AmountDisplay;

/**
 * The game log window: it writes down what happens at a table, hand by hand, until it is closed.
 */
public class GameLog implements GameObserver {

    private final Seat table;
    private final LogPanel log = new LogPanel(new Dimension(420, 480));

    private GameLog(Seat table) {
        this.table = table;
    }

    /** Opens a log of the table. */
    public static void open(Seat table) {
        GameLog gameLog = new GameLog(table);
        JFrame frame = ImageLoader.openFrame(gameLog.log, Messages.getString("PokerAppMenu.ShowLog"));
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                // Removing the observer stops events from being written to a disposed window.
                table.getObservers().remove(gameLog);
            }
        });
        // windowClosed is only sent when the frame is disposed, so this close operation is what
        // lets the listener above remove the observer.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Events start arriving only after the window and its close listener exist.
        table.addGameObserver(gameLog);
    }

    private void write(String text, boolean bold) {
        // The log panel is only changed on the event thread, whatever thread sends the event.
        SwingUtilities.invokeLater(() -> {
            if (bold) {
                log.appendBold(text + "\n");
            } else {
                log.appendRegular(text + "\n");
            }
        });
    }

    private String name(int seat) {
        return table.getPlayerName(seat);
    }

    @Override
    public void gameStartEvent(GameInfo gameInfo) {
        // The game info is cast to the table's hand state to read the hand number; any other
        // GameInfo type throws here.
        write(Messages.format("GameLog.HandPattern", ((HandState) gameInfo).getHandNumber()), true);
    }

    @Override
    public void dealHoleCardsEvent() {
    }

    @Override
    public void actionEvent(int seat, Action action) {
        // The amount the seat already has in the pot this round is passed along, so the action can
        // be written with it.
        write(name(seat) + ": " + AmountDisplay.formatAction(action,
                table.getPlayerState(seat).getAmountInPotThisRound()), false);
    }

    @Override
    public void stageEvent(int stage) {
        // Stage 0 writes nothing; each later stage writes the board as it stands when the event
        // comes.
        if (stage > 0) {
            write(table.getHandState().getBoard().toString(), true);
        }
    }

    @Override
    public void showdownEvent(int seat, Card c1, Card c2) {
        write(name(seat) + ": " + c1 + " " + c2, false);
    }

    @Override
    public void winEvent(int seat, double amount, String handName) {
        write(Messages.format("GameLog.WinPattern", name(seat), AmountDisplay.formatAmount(amount)), false);
    }

    @Override
    public void gameStateChanged() {
    }

    @Override
    public void gameOverEvent() {
    }
}
