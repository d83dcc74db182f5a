/*
 * Shows a window that lists the hands of a HandList2 in a table, with a text area below that shows
 * the selected hand as a formatted record followed by its transcript. prepare builds the Swing
 * content once; showWindow, setCaption and export call it, while selectHand relies on it having
 * run because it uses the table and text area directly. One hole-card flag drives both the detail
 * view and the export, and the table and menu bar are given this frame to call back into.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.HelpDisplay;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.LegacyTextFiles;

/**
 * The hand history window: a list of hands, newest first, seen by one player (or by each hand's
 * hero when no player is given), and below it the selected hand as a summary of the actions by
 * street and as hand history text.
 */
public class HandHistory extends JFrame {

    private final HandList2 hands;
    /**
     * May be null, in which case the caption is blank and getPlayerName gives null.
     */
    private final Player2 player;
    private HandHistoryTable table;
    private JLabel captionLabel;
    private JTextArea detailsArea;
    private boolean showHoleCards = true;
    /**
     * Set on the first call to prepare so that the components are created only once.
     */
    private boolean prepared;

    public HandHistory(HandList2 hands, Player2 player) {
        super(Messages.getString("PokerAppMenu.HandHistory"));
        this.hands = hands;
        this.player = player;
        // Closing disposes of the frame rather than hiding it.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    /** Builds the window's content; showWindow and export do it when needed. */
    public void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        table = new HandHistoryTable(this);
        // A single space keeps the label's height when there is no player.
        captionLabel = new JLabel(player == null ? " " : player.getName());
        captionLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        detailsArea = new JTextArea(12, 60);
        detailsArea.setEditable(false);
        detailsArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane tablePane = new JScrollPane(table);
        tablePane.setPreferredSize(new Dimension(560, 260));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePane, new JScrollPane(detailsArea));
        getContentPane().add(captionLabel, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        setJMenuBar(new HandHistoryMenuBar(this));
        ImageLoader.applyIcon(this);
        pack();
    }

    public void showWindow() {
        prepare();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void setCaption(String caption) {
        prepare();
        captionLabel.setText(caption);
        setTitle(caption);
    }

    /** The player whose view the hands are shown in, or null for each hand's hero. */
    public String getPlayerName() {
        return player == null ? null : player.getName();
    }

    public HandList2 getHands() {
        return hands;
    }

    /** Shows the hand of a table row (newest first), or nothing for -1. */
    public void selectHand(int row) {
        // A row without a hand, such as -1 from an empty selection, clears the text.
        Hand2 hand = table.getHand(row);
        if (hand == null) {
            detailsArea.setText("");
            return;
        }
        detailsArea.setText(HandRecordFormatter.formatHandRecord(hand, false)
                + GameTranscript.buildTranscript(hand, showHoleCards, true));
        // Scrolls back to the start of the new text.
        detailsArea.setCaretPosition(0);
    }

    public void close() {
        if (table != null) {
            // The table is null when prepare never ran.
            table.dispose();
        }
        dispose();
    }

    public void showHelp() {
        HelpDisplay.forTitle(Messages.getString("Stats.HandStats.Help")).showPage("statistics.html");
    }

    public boolean isShowingHoleCards() {
        return showHoleCards;
    }

    public void setShowHoleCards(boolean show) {
        showHoleCards = show;
        if (table != null) {
            // Shows the selected hand again so the change takes effect at once.
            selectHand(table.getSelectedRow());
        }
    }

    /** Writes every hand as hand history text to a file that the user chooses. */
    public void export() {
        prepare();
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // Try-with-resources closes the writer even when a write fails, and an I/O error is shown
        // to the user instead of being thrown.
        try (Writer w = LegacyTextFiles.newWriter(file)) {
            // Writes the hands in the list's own order, with a newline after each transcript.
            for (int i = 0; i < hands.size(); i++) {
                w.write(GameTranscript.buildTranscript(hands.getHand(i), showHoleCards, true));
                w.write("\n");
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }
}
