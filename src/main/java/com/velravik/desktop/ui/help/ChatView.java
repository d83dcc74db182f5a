/*
 * A chat panel: a read-only styled transcript above an input line. postChatMessage appends "name:
 * text" from any thread by moving itself onto the event thread, colours important lines, and trims
 * the oldest text once the transcript grows past a limit. An entered line goes to the current
 * sender, and the input line is enabled only while a sender is set. One shared table chat instance
 * is created lazily and can be shown in its own window, which is also made once and reused.
 */
package com.velravik.desktop.ui.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.velravik.desktop.app.Messages;

/**
 * A chat transcript with an input line: lines are posted with the speaker's name, important ones
 * (from the dealer, the lobby or the administrators) in colour; a line typed and entered goes to
 * the sender given at construction, which sends it to the lobby channel or the table.
 */
public class ChatView extends JPanel {
    /**
     * Once the transcript exceeds this many characters, it is cut back to half this size.
     */
    private static final int MAX_LENGTH = 40000;

    private final JTextPane transcript = new JTextPane();
    private final JTextField input = new JTextField();
    /**
     * Read when a line is entered, so setSender takes effect for the next line.
     */
    private Consumer<String> sender;

    /**
     * Shared by every caller of getTableChat, and guarded by the class lock in the two static
     * methods.
     */
    private static ChatView tableChat;
    private static JFrame tableChatWindow;

    /** The chat of the table in play, which the room's players and the dealer talk in. */
    public static synchronized ChatView getTableChat() {
        if (tableChat == null) {
            // Created without a sender, so its input line stays disabled until setSender is
            // called.
            tableChat = new ChatView(null);
        }
        return tableChat;
    }

    /** Shows the table chat in a window of its own. */
    public static synchronized void showTableChat() {
        // The window is built once; later calls only show it again and bring it to the front.
        if (tableChatWindow == null) {
            tableChatWindow = new JFrame(Messages.getString("PokerAppMenu.ShowChat"));
            tableChatWindow.setIconImage(Messages.appIcon);
            tableChatWindow.getContentPane().add(getTableChat());
            tableChatWindow.pack();
        }
        tableChatWindow.setVisible(true);
        tableChatWindow.toFront();
    }

    public ChatView(Consumer<String> sender) {
        super(new BorderLayout(2, 2));
        this.sender = sender;
        transcript.setEditable(false);
        JScrollPane scroll = new JScrollPane(transcript);
        scroll.setPreferredSize(new Dimension(300, 150));
        add(scroll, BorderLayout.CENTER);
        add(input, BorderLayout.SOUTH);
        input.setEnabled(sender != null);
        input.addActionListener(e -> {
            String text = input.getText().trim();
            // Blank input is ignored, and the text stays in the field when no sender is set.
            if (text.length() > 0 && this.sender != null) {
                this.sender.accept(text);
                input.setText("");
            }
        });
    }

    /** Where typed lines go; null leaves the input line disabled. */
    public void setSender(Consumer<String> sender) {
        this.sender = sender;
        input.setEnabled(sender != null);
    }

    /** Adds a line "from: text" to the transcript; callable from any thread. */
    public void postChatMessage(String from, String text, boolean important) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Swing text documents are changed only on the event thread, so calls from other
            // threads are re-posted there.
            SwingUtilities.invokeLater(() -> postChatMessage(from, text, important));
            return;
        }
        StyledDocument doc = transcript.getStyledDocument();
        SimpleAttributeSet name = new SimpleAttributeSet();
        StyleConstants.setBold(name, true);
        SimpleAttributeSet body = new SimpleAttributeSet();
        if (important) {
            // Important lines get the same fixed colour for the name and the text.
            StyleConstants.setForeground(name, new Color(0x993300));
            StyleConstants.setForeground(body, new Color(0x993300));
        }
        try {
            if (doc.getLength() > MAX_LENGTH) {
                // Keeps the newest MAX_LENGTH / 2 characters, e.g. at 40010 it removes the first
                // 20010 and leaves 20000.
                doc.remove(0, doc.getLength() - MAX_LENGTH / 2);
            }
            // A null or empty speaker gives a line with no name prefix.
            if (from != null && from.length() > 0) {
                doc.insertString(doc.getLength(), from + ": ", name);
            }
            doc.insertString(doc.getLength(), text + "\n", body);
        } catch (BadLocationException e) {
            // The offsets come from the document's own length, so a BadLocationException signals a
            // broken state and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Moving the caret to the end scrolls the newest line into view.
        transcript.setCaretPosition(doc.getLength());
    }

    /** The transcript as plain text. */
    public String getTranscript() {
        return transcript.getText();
    }

    public void clear() {
        transcript.setText("");
    }
}
