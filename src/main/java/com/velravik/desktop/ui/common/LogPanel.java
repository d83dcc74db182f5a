/*
 * Shows a read-only, scrolling log in a panel, with text appended in two named styles, "regular"
 * and "bold", that the constructor registers. append holds back a trailing newline and prepends it
 * to the next call. It then passes the insertion to the event thread, or to a new thread when the
 * caret update policy could not be set. insertText trims the document so it stays bounded, inserts
 * the text, then queues a scroll that follows the end only when the view was near the bottom
 * before or after the insert. append and insertText both synchronize on the panel.
 */
package com.velravik.desktop.ui.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Method;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import com.velravik.desktop.util.ErrorReportFrame;

public class LogPanel extends JPanel {
	
	private JTextPane textPane;
	private JScrollPane scrollPane; 
	
	/**
	 * Once the document exceeds this many characters, the next insert first removes half this
	 * length from the start: a 40001-character log drops to 20001 before the new text goes in.
	 */
	private static final int MAX_LENGTH = 40000;
	
	/**
	 * Set by configureCaret when the reflective call fails; append then inserts from a new thread
	 * instead of the event thread.
	 */
	private boolean updatePolicyUnavailable = false;
	/**
	 * True when the last appended text ended in a newline that was held back; the next append
	 * consumes it.
	 */
	private boolean pendingNewline = false;

	public LogPanel(Dimension size) {

		this.textPane = new JTextPane();
		textPane.setFont(new Font("Courier", Font.PLAIN, 12));
		textPane.setEditable(false);
		textPane.setBorder(new EmptyBorder(2, 2, 2, 2));
		Style def = defaultStyle();
		// append looks styles up by these names, so they must match appendRegular and appendBold;
		// "bold" inherits from "regular" and only adds bold.
		Style regular = addStyle("regular", def);
		Style bold = addStyle("bold", regular);
		StyleConstants.setBold(bold, true);
		
		this.scrollPane = new JScrollPane(textPane);
		
		scrollPane.setPreferredSize(size);
		scrollPane.setMinimumSize(size);
		textPane.setMinimumSize(size);
		textPane.setPreferredSize(size);
		// Runs after textPane is created because it replaces that pane's caret.
		configureCaret();
		
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}
	
	private void configureCaret() {
		try {
			// Looked up by reflection because it is not necessarily available
			// in the version that runs on this machine.
			Class[] params = { int.class };
			// Any exception from the lookup or the invoke leaves the pane's existing caret in
			// place and sets updatePolicyUnavailable.
			Method method = DefaultCaret.class.getMethod("setUpdatePolicy", params);
			DefaultCaret caret = new DefaultCaret();
			// Set update policy to DefaultCaret.NEVER_UPDATE
			method.invoke(caret, new Integer(1));
			textPane.setCaret(caret);
			
		} catch (Exception ex) {
			updatePolicyUnavailable = true;
		}
	}
	
	public void setLogFont(Font newFont) {
		textPane.setFont(newFont);
	}
	
	public Style defaultStyle() {
		return StyleContext.getDefaultStyleContext().getStyle("default");
	}
	
	public Style getStyle(String style) {
		return textPane.getStyle(style);
	}
	
	public Style addStyle(String name, Style basedOn) {
		return textPane.addStyle(name, basedOn);
	}
	
	public void appendRegular(String text) {
		append(text, "regular");
	}
	
	public void appendBold(String text) {
		append(text, "bold");
	}
	
	public synchronized void append(String text, String style) {
		// Example: append("a\n") inserts "a" and sets the flag, then append("b") inserts "\nb", so
		// the log never ends in an empty line.
		if (pendingNewline) {
			text = "\n" + text;
			pendingNewline = false;
		}
		// A trailing newline is held back and prepended to the next text
		if (!text.isEmpty() && text.charAt(text.length() - 1) == '\n') {
			text = text.substring(0, text.length() - 1);
			pendingNewline = true;
		}
		
		// Final copies let the queued task insert this call's text and style.
		final String txt = text;
		final Style s = textPane.getStyle(style);
		if (updatePolicyUnavailable) {
			// Without the caret update policy the text is inserted from a
			// separate thread.
			class ThreadedInsert implements Runnable {
				@Override
				public void run() {
					insertText(txt, s);
				}
			}
			Thread insertThread = new Thread(new ThreadedInsert(), "insert console text");
			insertThread.start();
			
		} else {		
			class EdtInsert implements Runnable {
				@Override
				public void run() {
					insertText(txt, s);
				}
			}
			SwingUtilities.invokeLater(new EdtInsert());
		}
	}
	
	private synchronized void insertText(String text, Style style) {
		try {
			final Document doc = textPane.getDocument();
			// Read before the insert so the scroll decision reflects where the view was; if it was
			// not at the bottom, scrollIfAtBottom checks again later.
			final boolean atBottom = isAtBottom();
			if (doc.getLength() > MAX_LENGTH) {
				// Cut off some text.
				doc.remove(0, (int)(MAX_LENGTH * 0.5));
			}
			doc.insertString(doc.getLength(), text, style);
			class ScrollTask implements Runnable {
				@Override
				public void run() {
					if (atBottom)
						scrollToEnd();
					else
						scrollIfAtBottom();
				}
				
			}				
			SwingUtilities.invokeLater(new ScrollTask());
		} catch (Exception ex) {
			ErrorReportFrame.reportError("", ex);
		} 
	}
	
	private boolean isAtBottom() {
		final int value = scrollPane.getVerticalScrollBar().getValue();
		final int visibleAmount = scrollPane.getVerticalScrollBar().getVisibleAmount();
		// Counts as bottom when within one visible height of the maximum. With maximum 1000 and
		// visible 200, value 700 gives 900 > 800, which is true; value 500 gives 700, which is
		// false.
		return ((value + visibleAmount) > (scrollPane.getVerticalScrollBar().getMaximum() - visibleAmount));
	}
	
	private void scrollToEnd() {
		try {
			// Moving the caret to the end of the document scrolls the pane there; exceptions are
			// dropped.
			textPane.setCaretPosition(textPane.getDocument().getLength());
			
		} catch (Exception ex) {
			// Ignored
		}
	}
	
	private void scrollIfAtBottom() {
		try {
			final Document doc = textPane.getDocument();
			final int value = scrollPane.getVerticalScrollBar().getValue();
			final int visibleAmount = scrollPane.getVerticalScrollBar().getVisibleAmount();
			if ((value + visibleAmount) > (scrollPane.getVerticalScrollBar().getMaximum() - visibleAmount)) {
				textPane.setCaretPosition(doc.getLength());
			}
		} catch (Exception ex) {
			// Ignored
		}
	}
	
	/**
	 * Replaces all text on the event thread without going through insertText, so no trimming is
	 * applied.
	 */
	public void setText(final String text) {
		class SetTextTask implements Runnable {
			public void run() {
				try {
					textPane.setText(text);
				} catch (Exception ex) {
					ErrorReportFrame.reportError("", ex);
				}
			}
		}
		SwingUtilities.invokeLater(new SetTextTask());
	}

	public void scrollToTop() {
		class CaretTopTask implements Runnable {
			public void run() {
				try {
					textPane.setCaretPosition(0);
				} catch (Exception ex) {
					ErrorReportFrame.reportError("", ex);
				}
			}
		}
		SwingUtilities.invokeLater(new CaretTopTask());
	}	
	
	/**
	 * Unlike setText, this removes text on the caller's thread; a newline held back by append
	 * still prefixes the next appended text.
	 */
	public void clear() {
		try {
			Document doc = textPane.getDocument();
			doc.remove(0, doc.getLength());
		} catch (Exception ex) {
			ErrorReportFrame.reportError("", ex);
		} 	
	}
	
	public JTextPane getTextPane() {
		return textPane;
	}
	
	public JScrollPane getScrollPane() {
		return scrollPane;
	}

}
