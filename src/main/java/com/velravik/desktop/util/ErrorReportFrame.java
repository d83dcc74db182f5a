/*
 * Collects runtime errors into one shared window that pages through them and can copy a plain-text
 * report to the clipboard. Static reportError logs the summary and exception. Unless the logger's
 * display mode is 1 or 2, it then wraps them in an ErrorEntry and hands it to the shared INSTANCE.
 * showError defers all work to the Swing event thread. There the frame and its list are built on
 * the first error only, the entry is appended and shown, and the window opens unless it is already
 * showing or suppressed by the checkbox. sendReport posts the first fifteen entries with build,
 * locale, key and system properties and keeps the server's reply in response.
 */
package com.velravik.desktop.util;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.velravik.desktop.app.Launcher;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.licensing.LicenseKeyProvider;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.layout.ComponentLayout;

public class ErrorReportFrame extends JFrame {
	
	public final static String UNKNOWN_ERROR = Messages.getString("ErrorReport.UnknownError");
	
	/**
	 * Snapshot of one reported error: its summary, its stack trace text, and the elapsed time when
	 * it was recorded, formatted as minutes and zero-padded seconds.
	 */
	private static class ErrorEntry {
		String summary;
		String stack;
		String time;
		ErrorEntry(String summary, Throwable t) {
			this.summary = summary;
			// A null throwable gets fixed placeholder text instead of a trace.
			stack = (t != null ? Logger2.getStackTraceText(t) : "Error was caught");
			double seconds_total = TimeFormatter.getElapsedSeconds();
			double minutes = Math.floor(seconds_total / (double)60);
			double seconds = Math.floor(seconds_total - minutes * (double)60);
			// Example: 125.7 elapsed seconds gives minutes 2 and seconds 5, passed to the pattern
			// as 2 and "05"; seconds of 10 or more get no padding.
			time = Messages.format("ErrorReport.TimePattern", new Object[]{new Integer((int)minutes), ((seconds >= 10 ? "" : "0") + (int)seconds)});
		}
	}
	
	/**
	 * Window height when details are collapsed; toggleDetails compares the current height with it
	 * to decide which way to switch.
	 */
	final static int COLLAPSED_HEIGHT = 380;		
	/**
	 * Created when the class loads; every static reportError call routes to this one frame, whose
	 * components exist only after the first showError has run.
	 */
	static ErrorReportFrame INSTANCE = new ErrorReportFrame();
	/**
	 * Null until buildFrame runs, which is how showError detects the first error; the list is only
	 * touched on the event thread.
	 */
	private List errorList = null;
	/**
	 * Holds the server reply, or a localized failure message, after sendReport.
	 */
	private String response;
	private JLabel messageLabel;
	private JButton detailsButton;
	private JScrollPane stackScroll;
	private JTextArea stackArea;
	private JLabel pageLabel;
	private JButton nextButton;
	/**
	 * Zero-based position of the shown entry, kept between 0 and errorList.size() - 1 by the page
	 * buttons.
	 */
	private int currentIndex;
	private JCheckBox dontShowAgain;
	
	/**
	 * Synchronized on the class, so concurrent reporters log in turn; a null or empty summary is
	 * replaced by UNKNOWN_ERROR and is not logged as a message.
	 */
	public synchronized static void reportError(String summary, Exception t) {
		if (summary == null || summary.length() == 0) {
			summary = UNKNOWN_ERROR;
		} else {
			Logger2.logMessage(summary);
		}
		
		if (t != null) {
			Logger2.logException(t);
		}
		
		// In display modes 1 and 2 the error is only logged and no window appears.
		if (Logger2.getDisplayMode() != 1 && Logger2.getDisplayMode() != 2) {
			ErrorReportFrame.INSTANCE.showError(new ErrorEntry(summary, t));
		}
	}

	public static void reportError(Exception t) {
		reportError(null, t);
	}
	
	/**
	 * Swing components must be touched on the event thread, so the update runs via invokeLater and
	 * the caller returns before the frame changes.
	 */
	void showError(final ErrorEntry entry) {
		class UpdateRunnable implements Runnable { 
			public void run() {
				if (errorList == null) {
					buildFrame();
				}
				errorList.add(entry);
				// The newest error becomes the current page, e.g. the third error shows page 3 of
				// 3.
				currentIndex = errorList.size() - 1;
				updateView();
				// Once the checkbox is ticked the frame no longer reopens, but later errors are
				// still appended and can be paged to.
				if(!isShowing() && !dontShowAgain.isSelected())
					setVisible(true);
			}
		}
		
		SwingUtilities.invokeLater( new UpdateRunnable() );
	}

	/**
	 * Sets up the list, content and window properties once; it must run before updateView, which
	 * reads components made in createContentPanel.
	 */
	private void buildFrame() {
		errorList = new ArrayList();
		currentIndex = 0;
		
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setContentPane(createContentPanel());
		setTitle(Messages.getString("ErrorReport.ErrorReport"));
		setIconImage(Messages.appIcon);
		ImageLoader.centerOnScreen(this);
		setSize(550, COLLAPSED_HEIGHT);
		setResizable(false);
		// The height is exactly COLLAPSED_HEIGHT at this point, so this call switches to the
		// height computed from the scroll pane position.
		toggleDetails();		
	}
	
	private void updateView() {
		ErrorEntry entry = currentEntry();
		pageLabel.setText(Messages.format("ErrorReport.PageOfPattern",new Object[] {new Integer(currentIndex + 1), new Integer(errorList.size())}));
		stackArea.setText(Messages.format("ErrorReport.StackAtPattern", new Object[] {entry.stack, entry.time}));
		// Wrapping the text in html lets the label break long summaries over several lines.
		messageLabel.setText("<html>" + Messages.format("ErrorReport.ErrorHasOccuredPattern", new Object[] {currentEntry().summary}) + "</html>");
	}

	private ErrorEntry currentEntry() {
		return (ErrorEntry) errorList.get(currentIndex);
	}

	/**
	 * Switches between COLLAPSED_HEIGHT and a height made of the stack pane's top edge minus 2,
	 * plus the root pane offset, plus 40, keeping the width; any height other than
	 * COLLAPSED_HEIGHT counts as expanded and is set back to it.
	 */
	private void toggleDetails() {
		int height = getHeight();
		int newHeight = 0;
		int detailsHeight = stackScroll.getY() - 2 + getRootPaneY() + 80 / 2;
		if (height != COLLAPSED_HEIGHT) {
			detailsButton.setText(Messages.getString("ErrorReport.HideDetailsButton"));
			newHeight = COLLAPSED_HEIGHT;
		} else {
			detailsButton.setText(Messages.getString("ErrorReport.ShowDetailsButton"));
			newHeight = detailsHeight;
		}
		setSize(getSize().width, newHeight);
    validate();
	}
	
	private int getRootPaneY() {
		return getRootPane().getY();
	}
	
	private JPanel createContentPanel() {
		// Placeholder text; updateView replaces it before the frame is first shown.
		messageLabel = new JLabel("<html>" + Messages.getString("ErrorReport.UnableToReadPictureFile") + "</html>");
		JButton sendItButton = new JButton(Messages.getString("ErrorReport.SendErrorReportButton"));
		class SendReportListener implements ActionListener {
			public void actionPerformed(ActionEvent arg0) {
				copyReportToClipboard();
			}
		}
		sendItButton.addActionListener(new SendReportListener());

		JButton closeButton = new JButton(Messages.getString("ErrorReport.CloseWindowButton"));
		class CloseListener implements ActionListener {
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
			}
		}
		closeButton.addActionListener(new CloseListener());
		
		detailsButton = new JButton(Messages.getString("ErrorReport.ShowDetailsButton"));
		class ToggleDetailsListener implements ActionListener {
			public void actionPerformed(ActionEvent arg0) {
				toggleDetails();
			}
		}
		detailsButton.addActionListener(new ToggleDetailsListener());
		
		stackArea = new JTextArea(5, 30);
		// Both scrollbars are always present, since line wrapping is off and stack lines can be
		// long.
		stackScroll = new JScrollPane(stackArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		stackArea.setEditable(false);
		stackArea.setLineWrap(false);
		
		pageLabel = new JLabel(Messages.getString("ErrorReport.1of1"));
		JButton prevButton = new JButton(Messages.getString("ErrorReport.PrevButton"));
		class PrevListener implements ActionListener {
			public void actionPerformed(ActionEvent arg0) {
				// Decrements, then undoes it if it passes the first entry, so previous on page 1
				// changes nothing and skips the redraw.
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex++;
				} else {
					updateView();
				}
			}
		}
		prevButton.addActionListener(new PrevListener());
		
		nextButton = new JButton(Messages.getString("ErrorReport.NextButton"));
		class NextListener implements ActionListener {
			public void actionPerformed(ActionEvent arg0) {
				// Same clamp at the end: on the last page the index returns to size - 1 without a
				// redraw.
				currentIndex++;
				if (currentIndex == errorList.size()) {
					currentIndex--;
				} else {
					updateView();
				}
			}
		}
		nextButton.addActionListener(new NextListener());
		
		dontShowAgain = new JCheckBox(Messages.getString("ErrorReport.DontShowAgainForSession"), false);
		
		JPanel panel = new JPanel();
		panel.setLayout(new ComponentLayout());
		
		panel.add("p center", messageLabel);
		panel.add("p p center", sendItButton);
		panel.add(closeButton);
		panel.add(detailsButton);
		panel.add("p center", dontShowAgain);
		panel.add("p hfill vfill", stackScroll);
		panel.add("p left", pageLabel);
		panel.add("center", prevButton);
		panel.add(nextButton);
		return panel;
	}

	/**
	 * Builds a text report of version, build, locale, six system properties and at most the first
	 * 15 entries, each headed by its number, time and summary, then puts it on the system
	 * clipboard.
	 */
	protected void copyReportToClipboard() { 
		StringBuilder report = new StringBuilder("Poker Genius error report\n");
		report.append("Version: ").append(Messages.getVersion()).append(" (build ").append(Messages.getBuildNumber()).append(")\n");
		report.append("Language: ").append(Messages.getLocale()).append('\n');
		String[] propKeys = new String[] {
			"java.version",
			"java.vendor",
			"java.vm.name",
			"os.name",
			"os.arch", 
			"os.version"
			};
		for (int i = 0; i < propKeys.length; i++) {
			report.append(propKeys[i]).append(": ").append(System.getProperty(propKeys[i])).append('\n');
		}
		// With 20 errors, only entries 1 to 15 are included.
		int count = Math.min(errorList.size(), 15);
		for (int i = 0; i < count; i++) {
			ErrorEntry error = (ErrorEntry) errorList.get(i);
			report.append("\n--- ").append((i + 1)).append(" at ").append(error.time).append(": ").append(error.summary).append('\n');
			report.append(error.stack).append('\n');
		}
		// Clipboard access can throw at runtime, for example when the clipboard is unavailable, so
		// a failure notice is shown instead.
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(report.toString()), null);
			JOptionPane.showMessageDialog(this, Messages.getString("ErrorReport.Copied"));
		} catch (RuntimeException e) {
			JOptionPane.showMessageDialog(this, Messages.getString("ErrorReport.CopyFailed"));
		}
	}
	
	/**
	 * Builds a URL-encoded form body and posts it to the URL taken from the message bundle,
	 * storing the reply text in response.
	 */
	protected void sendReport() {
		String[] propKeys = new String[] {
			"java.version",
			"java.vendor",
			"java.home",
			"java.vm.version",
			"java.vm.name",
			"os.name",
			"os.arch", 
			"os.version"
			};
		response = null;
		LicenseKeyProvider keyProvider = new LicenseKeyProvider();
		String key = keyProvider.getKey("N/A");
		
		OutputStreamWriter wr = null;
		try {
			StringBuffer lineBuffer = new StringBuffer();
			StringBuffer summary = new StringBuffer();
			StringBuffer stack = new StringBuffer();
			StringBuffer times = new StringBuffer();
			// Capped at 15 entries, while numReports below sends the full count, so 20 errors give
			// 15 pieces per field and numReports=20.
			int count = errorList.size();
			if (count > 15) {
				count = 15;
			}
			// Each entry adds one newline-terminated piece to each of the summary, stack and time
			// fields.
			for (int i = 0; i < count; i++) {
				ErrorEntry error = (ErrorEntry) errorList.get(i);
				summary.append(error.summary);
				summary.append('\n');
				stack.append(error.stack);
				stack.append('\n');
				times.append(error.time);
				times.append('\n');
			}
			String data = URLEncoder.encode("summary", "UTF-8") + "=" + URLEncoder.encode(summary.toString(), "UTF-8");
			data += "&" + URLEncoder.encode("stack", "UTF-8") + "=" + URLEncoder.encode(stack.toString(), "UTF-8");
			data += "&" + URLEncoder.encode("build", "UTF-8") + "=" + URLEncoder.encode(Messages.getBuildNumber(), "UTF-8");
			data += "&" + URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode(times.toString(), "UTF-8");
			data += "&" + URLEncoder.encode("numReports", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(errorList.size()), "UTF-8");
			data += "&" + URLEncoder.encode("locale", "UTF-8") + "=" + URLEncoder.encode(Messages.getLocale().toString(), "UTF-8");
			data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8");
			for (int i = 0; i < propKeys.length; i++) {
				// Dots are removed from property names, so java.version is sent as javaversion.
				String pair= URLEncoder.encode(propKeys[i].replaceAll("\\.", ""), "UTF-8") + "=" + URLEncoder.encode(System.getProperty(propKeys[i]), "UTF-8");
				data += "&" + pair;
			}
			
			// Send data
			URL url = new URL(Messages.getString("ErrorReport.ErrorReportURL"));
			URLConnection conn = url.openConnection();
			// Output must be enabled before getOutputStream; for an HTTP URL this makes the
			// request a POST carrying the form body.
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Reads the whole reply line by line, ending every line with a newline.
			while ((line = rd.readLine()) != null) {
			    lineBuffer.append(line);
			    lineBuffer.append('\n');
			}
			wr.close();
			rd.close();
			response = lineBuffer.toString();
		} catch (Exception t) {
			// Any failure while encoding, connecting or reading leaves a localized error message
			// in response instead of the reply.
			response = Messages.getString("ErrorReport.ErrorOccuredTryingToContactTheServer");
		}
	}

	/**
	 * Exercises the window: after a pause it reports a missing-file error with a summary, then
	 * after another pause a null dereference with an empty summary, giving two pages.
	 */
	public static void main(String[] args) {
		Launcher.applyLookAndFeel();
		ImageLoader.sleep(3600L);
		
		try {
			FileInputStream fileIn = new FileInputStream("not there");
		} catch (FileNotFoundException fnf) {
			ErrorReportFrame.reportError(Messages.getString("ErrorReport.ErrorDownloadingPatch"), fnf);
		}
		
		ImageLoader.sleep(3600L);
		
		try {
			Object o = null;
			o.toString();
		} catch (Exception snafu) {
			ErrorReportFrame.reportError("", snafu);
		}
	}
}
