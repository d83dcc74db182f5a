/*
 * Lets the user pick hand-history files or folders, imports them into the owner's hand database on
 * a background thread, and shows a running summary and per-file log. The dialog first shows a
 * start card with instructions, the supported-site list and an import button; chooseFiles stores
 * the selection, switches to the import card and hands this object to the ProgressControl as its
 * BackgroundTask. run then totals the byte sizes, walks each selection through importFile and
 * importHands, and updates shared counters, the log string and the progress value. Those fields
 * are read back on the Swing event thread through invokeLater, and the progress listener swaps the
 * progress bar for the OK button when the task ends or is cancelled.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.handhistory.HandHistoryParser;
import com.velravik.desktop.ui.common.CardPanel;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.common.ToolTipTable;
import com.velravik.desktop.ui.layout.ComponentLayout;
import com.velravik.desktop.ui.progress.BackgroundTask;
import com.velravik.desktop.ui.progress.ProgressActionListener;
import com.velravik.desktop.ui.progress.ProgressControl;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.LegacyTextFiles;

/**
 * This Dialogue does the importing of hand history files.
 * <p/>
 * This is the bit that implements the BackgroundTask that does the work in the background and updates
 * the ProgressControl, which shows the progress and offers cancelling.
 */
public class ImportDialog extends JDialog implements BackgroundTask {

	/**
	 * Source of the hand database and the stats panels that run refreshes after importing.
	 */
	private MainFrame owner;
	/**
	 * Set by chooseFiles before the task starts; run reads it and may contain both files and
	 * directories.
	 */
	private File[] selectedFiles;
	/**
	 * Percentage read by the progress control; volatile so values written on the worker thread are
	 * seen by the thread that polls getProgress.
	 */
	private volatile int progress = 0;
	private JPanel mainPanel;
	private JPanel versionPanel;

	// Card names
	private static final String startCard = "START_CARD";
	/**
	 * Card keys: two cards live in importCards and two in progressCards, and showCard must use the
	 * matching key for its panel.
	 */
	private static final String importCard = "IMPORT_CARD";
	private static final String progressCard = "PROGRESS_CARD";
	private static final String buttonCard = "BUTTON_CARD";

	/**
	 * Static, so every ImportDialog in the same JVM opens its file chooser in the last folder used
	 * by any of them.
	 */
	private static File lastDirectory = null;

	// ImportCards
	private JPanel importCardPanel;
	private JPanel progressPanel;
	private JPanel summaryPanel;
	private JPanel buttonPanel;
	private JLabel summaryLabel;
	/**
	 * Built lazily; its listener switches cards and close behaviour around the task's life.
	 */
	private ProgressControl progressBar;
	/**
	 * Reassigned each time getDetailsPane runs; refreshSummary writes to whichever area was
	 * created last.
	 */
	private JTextArea detailsArea;
	private JButton okButton;

	// Instructions Panel
	private JPanel startPanel;

	// Outer card panel
	private CardPanel importCards;

	// card panel for import
	private CardPanel progressCards;

	// Details for summary
	protected int handsFound = 0;
	/**
	 * Summary counters are added to per file and never reset by run, so they total everything
	 * imported while this dialog exists.
	 */
	protected int handsDuplicated = 0;
	protected int handsOverwritten = 0;
	protected int handsImported = 0;
	protected int handsFailed = 0;
	protected int filesNotImported = 0;
	protected int filesImported = 0;
	/**
	 * Built up on the worker thread and copied whole into detailsArea by refreshSummary.
	 */
	protected String log = "";
	/**
	 * Sum of all selected file sizes from countBytes; updateProgress uses it as the denominator.
	 */
	protected long totalBytes = 0;

	/**
	 * Grows by the parser's reported byte count per hand, or by a whole file's length when no
	 * parser fits.
	 */
	protected long bytesRead = 0;
	/**
	 * Set by importHands so getTitle can name the file in progress; stays null until the first
	 * parsable file.
	 */
	private File currentFile;

	/**
	 * Latest parsed hand number, shown in the title alongside the file name.
	 */
	private long currentHandNumber = -1;

	/**
	 * Constructs and shows the dialog. Note creates modal.
	 *
	 * @param owner The MainFrame
	 */
	public ImportDialog( MainFrame owner ) {
		super( owner );
		this.owner = owner;
		this.setModal( true );
		this.setResizable( false );
		this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		// currentFile is still null here, so this sets the generic "importing hands" text as the
		// window title.
		this.setTitle( getTitle() );

		this.getContentPane().add( getMainPanel() );

		ImageLoader.applyIcon( this );

		// The dialog is modal, so this call does not return until the dialog is closed or
		// disposed.
		this.setVisible( true );
	}

	/**
	 * Lazily builds the frame: the version banner on top and the card panel in the centre.
	 */
	private JPanel getMainPanel() {
		if ( mainPanel == null ) {
			mainPanel = new JPanel( new BorderLayout( 6, 6 ) );
			mainPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			mainPanel.add( getVersionPanel(), BorderLayout.NORTH );
			mainPanel.add( getCardsPanel(), BorderLayout.CENTER );
		}
		return mainPanel;
	}

	private CardPanel getCardsPanel() {
		if ( importCards == null ) {
			importCards = new CardPanel();
			importCards.addCard( getImportCardPanel(), importCard );
			importCards.addCard( getStartPanel(), startCard );
			// The import card is added first, but the start card is shown until chooseFiles picks
			// files.
			importCards.showCard( startCard );
		}
		return importCards;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Import Card
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private JPanel getImportCardPanel() {
		if ( importCardPanel == null ) {
			importCardPanel = new JPanel( new BorderLayout( 4, 4 ) );
			importCardPanel.setBorder( BorderFactory.createEtchedBorder() );
			importCardPanel.add( getSummaryPanel(), BorderLayout.CENTER );
			importCardPanel.add( getProgressCards(), BorderLayout.SOUTH );
		}
		return importCardPanel;
	}

	private CardPanel getProgressCards() {
		if ( progressCards == null ) {
			progressCards = new CardPanel();
			progressCards.addCard( getProgressPanel(), progressCard );
			progressCards.addCard( getButtonPanel(), buttonCard );
			// The progress bar shows while importing; resetProgressCard later switches to the OK
			// button card.
			progressCards.showCard( progressCard );
		}
		return progressCards;
	}

	private JPanel getProgressPanel() {
		if ( progressPanel == null ) {
			progressPanel = new JPanel( new BorderLayout( 4, 4 ) );
			progressPanel.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
			progressPanel.add( getProgressBar(), BorderLayout.SOUTH );
		}
		return progressPanel;
	}

	private JPanel getButtonPanel() {
		if ( buttonPanel == null ) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
			buttonPanel.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
			buttonPanel.add( Box.createHorizontalGlue() );
			buttonPanel.add( getOkButton() );
			buttonPanel.add( Box.createHorizontalGlue() );
		}
		return buttonPanel;
	}

	/**
	 * OK simply disposes the dialog; it is reachable only after the task ends, because it sits on
	 * the button card.
	 */
	private JButton getOkButton() {
		if ( okButton == null ) {
			okButton = new JButton( Messages.getString( "Stats.ImportDialog.OK" ) );
			class OkListener implements ActionListener {
				@Override
				public void actionPerformed( ActionEvent e ) {
					ImportDialog.this.dispose();
				}
			}
			okButton.addActionListener( new OkListener() );
		}
		return okButton;
	}

	private JPanel getSummaryPanel() {
		if ( summaryPanel == null ) {
			summaryPanel = new JPanel( new BorderLayout( 4, 4 ) );
			summaryPanel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
			summaryPanel.add( getSummaryLabel(), BorderLayout.WEST );
			summaryPanel.add( getDetailsPane(), BorderLayout.CENTER );
		}
		return summaryPanel;
	}

	private ProgressControl getProgressBar() {
		if ( progressBar == null ) {
			progressBar = new ProgressControl();
			class ProgressListener implements ProgressActionListener {
				@Override
				public void onTaskStarted( BackgroundTask task ) {
					// While the task runs, the window close box does nothing, so the dialog cannot
					// be disposed under the worker thread.
					ImportDialog.this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
				}

				@Override
				public void onTaskCancelled( BackgroundTask task ) {
					resetProgressCard();
				}

				@Override
				public void onTaskFinished( BackgroundTask task ) {
					resetProgressCard();
				}
			}
			progressBar.addProgressListener( new ProgressListener() );
		}
		return progressBar;
	}

	/**
	 * Called from the progress listener on task end or cancel; the card switch and close-mode
	 * reset go through invokeLater so Swing components change only on the event thread.
	 */
	private void resetProgressCard() {
		class ResetProgressTask implements Runnable {
			@Override
			public void run() {
				getProgressCards().showCard( buttonCard );
				ImportDialog.this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
			}
		}
		SwingUtilities.invokeLater( new ResetProgressTask() );
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Version Panel
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private JPanel getVersionPanel() {
		if ( versionPanel == null ) {
			JLabel titleLabel = new JLabel( Messages.format( "Stats.ImportDialog.HandHistoryImportVersionPattern", new Object[] { "2.5.0" } ), SwingConstants.CENTER );
			titleLabel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			titleLabel.setFont( titleLabel.getFont().deriveFont( Font.BOLD ) );
			titleLabel.setForeground( Color.WHITE );

			versionPanel = new JPanel( new BorderLayout( 4, 4 ) );
			versionPanel.setBackground( Color.GRAY );
			versionPanel.setBorder( BorderFactory.createEtchedBorder() );
			versionPanel.add( titleLabel, BorderLayout.CENTER );
		}
		return versionPanel;
	}

	private JLabel getSummaryLabel() {
		if ( summaryLabel == null ) {
			summaryLabel = new JLabel( "<html></html>" );
			summaryLabel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( Messages.getString( "Stats.ImportDialog.ImportSummary" ) ), BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ) );
			// Fixed size keeps the summary column steady as the counts change.
			summaryLabel.setPreferredSize( new Dimension( 190, 185 ) );
		}
		return summaryLabel;
	}

	/**
	 * Not lazy: every call creates a new text area and rebinds detailsArea, so it is called only
	 * once, from the lazily built summary panel.
	 */
	private JScrollPane getDetailsPane() {
		detailsArea = new JTextArea( Messages.getString( "Stats.ImportDialog.ImportingDotDot" ), 6, 50 );
		detailsArea.setLineWrap( true );
		detailsArea.setWrapStyleWord( true );
		detailsArea.setEditable( false );
		JScrollPane detailsPane = new JScrollPane( detailsArea );
		detailsPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		detailsPane.setPreferredSize( new Dimension( 400, 180 ) );
		detailsPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( Messages.getString( "Stats.ImportDialog.Details" ) ), BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ), detailsPane.getBorder() ) );
		return detailsPane;
	}

	// implements BackgroundTask
	@Override
	public int getProgress() {
		// Polled by the progress control; runs from 1 to 100 during run.
		return progress;
	}

	// implements BackgroundTask
	@Override
	public void cancel() {
		// Only raises the flag; countBytes, run and importHands check it between items, so the
		// current hand or file finishes first.
		cancelled = true;
	}

	// implements BackgroundTask
	@Override
	public boolean isCancellable() {
		return true;
	}

	// implements BackgroundTask
	@Override
	public String getTitle() {
		// Three forms: file and hand number once a hand is parsed, file only before that, and a
		// generic text before any file is opened.
		if ( currentFile != null ) {
			if ( currentHandNumber != -1 ) {
				return Messages.format( "Stats.ImportDialog.ImportingHandsNameHandNumberPattern", new Object[] { currentFile.getName(), new Long( currentHandNumber ) } );
			}
			else {
				return Messages.format( "Stats.ImportDialog.ImportingHandsNamePattern", new Object[] { currentFile.getName() } );
			}
		}
		else {
			return Messages.getString( "Stats.ImportDialog.ImportingHands" );
		}
	}

	/**
	 * Volatile because cancel may be called on a different thread from the one running run;
	 * checkDemoLimit also sets it.
	 */
	volatile boolean cancelled = false;

	/**
	 * Recurses into directories and adds each plain file's length to totalBytes, stopping early on
	 * cancel.
	 */
	private void countBytes( File[] file ) {
		for( int i = 0 ; i < file.length ; i++ ) {
			if ( cancelled ) break;
			File f = file[ i ];
			if ( f.isDirectory() ) countBytes( f.listFiles() );
			else totalBytes += FileUtils.fileLength( f );
		}
	}

	private void updateProgress() {
		// Maps bytes read onto 5..99 while bytesRead is at most totalBytes; for example 500 of
		// 1000 bytes gives 5 + round(94 × 0.5) = 52.
		int p = 5 + (int)Math.round( 94 * ( ( (double)bytesRead ) / totalBytes ) );
		progress = p;
	}

	// implements BackgroundTask
	@Override
	public void run() {
		// Resets the cancel flag and the byte total, but not the summary counters or bytesRead.
		cancelled = false;
		progress = 1;
		totalBytes = 0;
		countBytes( selectedFiles );
		refreshSummary();
		progress = 5;

		// turn off update of stat panels on new hands
		owner.getHandDatabase().autoUpdateStats = false;

		// Each top-level selection is imported in turn, with progress and summary refreshed after
		// each one.
		for( int i = 0 ; i < selectedFiles.length ; i++ ) {
			if ( cancelled ) break;
			importFile( selectedFiles[ i ] );
			updateProgress();
			refreshSummary();
		}

		// reset and recalc stuff since we turned off the recalc-per-new-hand thing
		owner.getHandDatabase().autoUpdateStats = true;
		// Runs even after a cancel, because the loop only breaks, so stats are always rebuilt and
		// auto-update turned back on.
		owner.getHandDatabase().recalculate();
		owner.getHandDatabase().notifyChanged();

		owner.refreshStatsPanels();

		// 99 covers the clean-up below, and 100 is set last as the final step.
		progress = 99;
		System.runFinalization();
		System.gc();
		System.err.println( "MEM: " + ImageLoader.getMemoryStatus() );
		progress = 100;
	}

	private void refreshSummary() {
		class RefreshSummaryTask implements Runnable {
			@Override
			public void run() {
				// Rebuilds the whole HTML summary from the counters each time, so calls in any
				// order show the latest totals.
				getSummaryLabel().setText( "<html>" +
						"<table cellspacing=\"0\" cellpadding=\"1\">" +
						"<tr><td width=10></td><td width=120>" + Messages.getString( "Stats.ImportDialog.FilesImportedTitle" ) + " </td><td width=25  align=right>" + filesImported + "</td>" +
						"<tr><td width=10></td><td>" + Messages.getString( "Stats.ImportDialog.FilesNotImportedTitle" ) + " </td><td align=right>" + filesNotImported + "</td>" +
						"</table>" +
						"<hr>" +
						"<table cellspacing=\"0\" cellpadding=\"1\">" +
						"<tr><td width=10></td><td width=120>" + Messages.getString( "Stats.ImportDialog.HandsFoundTitle" ) + " </td><td width=25 align=right>" + handsFound + "</td>" +
						"<tr><td width=10></td><td>" + Messages.getString( "Stats.ImportDialog.HandsImportedTitle" ) + " </td><td align=right>" + handsImported + "</td>" +
						"<tr><td width=10></td><td>" + Messages.getString( "Stats.ImportDialog.HandsOverwrittenTitle" ) + " </td><td align=right>" + handsOverwritten + "</td>" +
						"<tr><td width=10></td><td>" + Messages.getString( "Stats.ImportDialog.HandsDuplicatedTitle" ) + " </td><td align=right>" + handsDuplicated + "</td>" +
						"<tr><td width=10></td><td>" + Messages.getString( "Stats.ImportDialog.HandsFailedTitle" ) + " </td><td align=right>" + handsFailed + "</td>" +
						"</table>" +
						"</html>" );
				detailsArea.setText( log );
			}
		}
		SwingUtilities.invokeLater( new RefreshSummaryTask() );
	}

	/**
	 * Directories recurse into their children; for a plain file it opens a reader, detects a
	 * parser, imports hands and counts the file as imported or not imported.
	 */
	void importFile( File f ) {
		if ( cancelled ) return;
		// The directory branch returns without its own progress update, since each child file
		// updates progress itself.
		if ( f.isDirectory() ) {
			File[] file = f.listFiles();
			for( int i = 0 ; i < file.length ; i++ ) {
				importFile( file[ i ] );
			}
			return;
		}

		System.out.println( "IMPORTING: " + f );
		log += Messages.format( "Stats.ImportDialog.ImportingNamePattern", new Object[] { f.getName() } ) + "\n";
		// -1 means no hand has been parsed yet in this file. getTitle then shows only the file
		// name.
		currentHandNumber = -1;

		BufferedReader br = null;
		HandHistoryParser parser = null;
		try {
			// An open failure leaves br null, which is logged below as a file that cannot be
			// opened.
			br = LegacyTextFiles.openReader( f );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		if ( br != null ) {
			// The parser is chosen from the file content read through br; null means no supported
			// format.
			parser = HandHistoryParser.detect( br );
			if ( parser != null ) {
				importHands( parser, br, f );
				filesImported++;
			}
			else {
				log += "   " + Messages.getString( "Stats.ImportDialog.CannotFindParser" ) + "\n";
				filesNotImported++;
				// The whole file is counted as read, so progress still moves past a skipped file.
				bytesRead += FileUtils.fileLength( f );
			}
			try {
				br.close();
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}
		else {
			log += "   " + Messages.getString( "Stats.ImportDialog.CannotOpenFile" ) + "\n";
			filesNotImported++;
		}
		log += "\n";

		// Publishes progress and the log after every file, including files found inside
		// directories.
		updateProgress();
		refreshSummary();
	}

	private void importHands( HandHistoryParser parser, BufferedReader br, File f ) {
		// Recorded before parsing so getTitle names this file while its hands are read.
		currentFile = f;
		ArrayList/*<String>*/ holding = null;
		BufferedWriter p = null;
		BufferedWriter fl = null;
		try {
			// Two log files per imported file under the import log folder, "pass-" and "fail-"
			// plus the file name; both are created even if nothing is written to them.
			p = new BufferedWriter( LegacyTextFiles.newWriter( new File( Messages.getImportLogPath() + "pass-" + f.getName() ) ) );
			String errorLogPath = Messages.getImportLogPath() + "fail-" + f.getName();
			fl = new BufferedWriter( LegacyTextFiles.newWriter( new File( errorLogPath ) ) );
			HandList2 newHands = new HandList2();
			HandList2 rereadHands = new HandList2();
			HandList2 duplicateHands = new HandList2();
			int foundCount = 0, failedCount = 0;
			// Each round reads one hand's lines; null from the parser ends the file.
			while ( ( holding = parser.readGameLines( br ) ) != null ) {
				if ( cancelled ) break;
				// Checked before each hand, so the demo cap stops the import as soon as the
				// database holds 1000 hands.
				if ( checkDemoLimit() ) break;
				bytesRead += parser.getBytesRead();
				Messages.debug("bytes read = " + bytesRead + " / " + totalBytes + " : " + (int)Math.round(100L * bytesRead / (double)totalBytes) + "%");
				// require a minimum number of lines per hand
				if ( holding.size() > 10 ) {
					// Only blocks of more than 10 lines count as found hands; shorter blocks are
					// skipped without being counted.
					Hand2 h = parser.parseHand( holding );
					BufferedWriter w;
					foundCount++;
					if ( h != null ) {
						currentHandNumber = h.getHandNumber();
						if ( newHands.find( h ) == null ) { // not yet seen in this file
							// existing copy of this hand, if any
							Hand2 dupHand = owner.getHandDatabase().find(h);
							// The database lookup above must come before addHand, or the lookup
							// would find the hand just added.
							newHands.add( h );
							owner.getHandDatabase().addHand(h);

							if ( Messages.shouldLogPassedHands() ) w = p;
							else w = null;
							// A hand already in the database is replaced and counted as
							// overwritten rather than new.
							if ( dupHand != null ) rereadHands.add( dupHand );
						}
						else {
							duplicateHands.add( h );

							// Repeats within the same file are not added again and are not written
							// to either log.
							holding.add( 0, Messages.getString( "Stats.ImportDialog.DuplicateWarning" ) );
							w = null;
						}
					}
					else {
						// Failed hands go to the fail log, headed by the parser's last error
						// message.
						holding.add( 0, "### " + parser.getLastError() );
						w = fl;
						failedCount++;
					}
					// w is null for duplicates and for passed hands when passed-hand logging is
					// off, so only those cases skip writing.
					if ( w != null ) {
						Iterator/*<String>*/ iter = holding.iterator();
						while( iter.hasNext() ) {
							w.write( iter.next() + "\n" );
						}
					}
				}
				// Progress advances per hand, including short blocks, so large files move the bar
				// smoothly.
				updateProgress();

			}
			// Both reports are made even when the lists are empty, and even after a cancel or demo
			// stop.
			owner.reportOverwrittenHands( rereadHands );
			owner.reportDuplicateHands( duplicateHands );
			if ( foundCount > 0 ) {
				handsFound += foundCount;
				// New hands that replaced existing ones are left out of the imported count: for
				// example, 10 unique hands with 3 already stored give 7 imported and 3
				// overwritten.
				handsImported += newHands.size() - rereadHands.size();
				handsDuplicated += duplicateHands.size();
				handsOverwritten += rereadHands.size();
				handsFailed += failedCount;
				log += "   " + Messages.format( "Stats.ImportDialog.UsingParserPattern", new Object[] { parser.getSiteName(), parser.getVersion() } ) + "\n";
				log += "   " + Messages.format( "Stats.ImportDialog.HandsFoundPattern", new Object[] { new Integer( foundCount ) } ) + "\n";
				log += "   " + Messages.format( "Stats.ImportDialog.NewHandsImportedPattern", new Object[] { new Integer( newHands.size() - rereadHands.size() ) } ) + "\n";
				log += "   " + Messages.format( "Stats.ImportDialog.HandsDuplicatedPattern", new Object[] { new Integer( duplicateHands.size() ) } ) + "\n";
				log += "   " + Messages.format( "Stats.ImportDialog.HandsOverwrittenPattern", new Object[] { new Integer( rereadHands.size() ) } ) + "\n";
				if ( failedCount > 0 ) {
					log += "   " + Messages.format( "Stats.ImportDialog.HandsFailedImportPattern", new Object[] { new Integer( failedCount ) } ) + "\n";
					log += "      -" + Messages.format( "Stats.ImportDialog.ErrorLogFileWrittenPattern", new Object[] { errorLogPath } ) + "\n";
				}
			}
			// On an IOException the catch below runs instead, so these closes are skipped.
			if ( p != null ) p.close();
			if ( fl != null ) fl.close();
		}
		catch( IOException e ) {
			Messages.debug("BBB: i/o error, this should be handled better");
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once the demo cap is reached; it also sets cancelled, so the remaining files
	 * stop too.
	 */
	private boolean checkDemoLimit() {
		// The message box is shown through invokeLater because this runs on the worker thread.
		if ( Messages.isDemo() && owner.getHandDatabase().size() >= 1000 ) {
			cancelled = true;
			class DemoLimitTask implements Runnable {
				@Override
				public void run() {
					JOptionPane.showMessageDialog( getMainPanel(), "This demo is limited to 1000 hands." );
					Messages.checkRegistration();
				}
			}
			SwingUtilities.invokeLater( new DemoLimitTask() );
			return true;
		}
		else {
			return false;
		}

	}

	/**
	 * Creates the panel with the import instructions, the supported sites
	 * and the import and cancel buttons.
	 */
	private JPanel getStartPanel() {

		// Built once; the layout strings such as "hfill" and "br" tell ComponentLayout how to
		// place each part.
		if ( startPanel == null ) {

			startPanel = new JPanel( new ComponentLayout() );

			startPanel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );

			StringBuffer labelbuf = new StringBuffer();
			labelbuf.append(
					"<html> "
							+ Messages.format( "Stats.ImportDialog.InstructionsPattern", new Object[] { Messages.getString( "Stats.ImportDialog.ForumsURL" ) } )
							+ "</html>" );

			JLabel topLabel = new JLabel( labelbuf.toString() );
			topLabel.setPreferredSize( new Dimension( 200, 120 ) );
			topLabel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( Messages.getString( "Stats.ImportDialog.Help" ) ), BorderFactory.createEmptyBorder( 1, 8, 1, 8 ) ) );

			// The instructions label fills the width above the site list and the buttons.
			startPanel.add( "hfill", topLabel );

			JButton importButton = new JButton( Messages.getString( "Stats.ImportDialog.ImportDotDot" ) );

			class ChooseListener implements ActionListener {
				@Override
				public void actionPerformed( ActionEvent e ) {
					chooseFiles();
				}
			}
			importButton.addActionListener( new ChooseListener() );

			JButton cancelButton = new JButton( Messages.getString( "Stats.ImportDialog.Cancel" ) );

			class CancelListener implements ActionListener {
				@Override
				public void actionPerformed( ActionEvent e ) {
					ImportDialog.this.dispose();
				}
			}
			cancelButton.addActionListener( new CancelListener() );

			JPanel buttonPanel = new JPanel();
			buttonPanel.setBorder( BorderFactory.createEmptyBorder( 6, 2, 1, 2 ) );
			buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
			buttonPanel.add( Box.createHorizontalGlue() );
			buttonPanel.add( importButton );
			buttonPanel.add( Box.createHorizontalGlue() );
			buttonPanel.add( cancelButton );
			buttonPanel.add( Box.createHorizontalGlue() );

			// Each "br" starts a new row, placing the site table and then the buttons below the
			// help text.
			startPanel.add( "br hfill", getSitesPanel() );
			startPanel.add( "br hfill", buttonPanel );
		}
		return startPanel;
	}

	/**
	 * Builds a new panel each call, listing one row per parser from createParsers, with that
	 * parser's details as the row tooltip.
	 */
	public JPanel getSitesPanel() {
		JPanel p = new JPanel();
		p.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( Messages.getString( "Stats.ImportDialog.SupportedOnlinePokerSites" ) ), BorderFactory.createEmptyBorder( 2, 6, 2, 6 ) ) );
		p.setLayout( new ComponentLayout() );

		// Final so the local table model and table classes can read it for tooltips.
		final HandHistoryParser[] parsers = HandHistoryParser.createParsers();

		final String[] columnNames = new String[] { Messages.getString( "Stats.ImportDialog.OnlineSite" ) };
		String[][] data = new String[ parsers.length ][ columnNames.length ];
		for( int j = 0 ; j < parsers.length ; j++ ) {
			data[ j ][ 0 ] = parsers[ j ].getSiteName();
		}

		class SiteTableModel extends AbstractTableModel {

			private Object[][] data_;
			private String[] columnNames_ = columnNames;

			/**
			 * Keeps only the table data; getDetails reads the enclosing parsers array instead of
			 * this argument.
			 */
			public SiteTableModel( String[][] data, HandHistoryParser[] parsers ) {
				data_ = data;
			}

			@Override
			public int getColumnCount() {
				return columnNames_.length;
			}

			@Override
			public int getRowCount() {
				return data_.length;
			}

			@Override
			public String getColumnName( int col ) {
				return columnNames_[ col ];
			}

			@Override
			public Object getValueAt( int row, int col ) {
				return data_[ row ][ col ];
			}

			/**
			 * The column is ignored; the tooltip depends only on the row.
			 */
			public String getDetails( int row, int col ) {
				return parsers[ row ].getDetails();
			}

		}

		final SiteTableModel siteModel = new SiteTableModel( data, parsers );

		class SiteTable extends ToolTipTable {

			public SiteTable( SiteTableModel siteModel ) {
				super( siteModel );
			}

			@Override
			public String getToolTipText( MouseEvent e ) {
				// The tooltip comes from the row under the mouse pointer.
				return siteModel.getDetails( rowAtPoint( e.getPoint() ), columnAtPoint( e.getPoint() ) );
			}

		}

		SiteTable siteTable = new SiteTable( siteModel );

		siteTable.getColumnModel().getColumn( 0 ).setPreferredWidth( 150 );
		siteTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		siteTable.setFocusable( false );

		// Reports no row as selected, so clicks never highlight a site row.
		class NoSelectionModel extends DefaultListSelectionModel {
			@Override
			public boolean isSelectedIndex( int index ) { return false; }

			@Override
			public boolean isSelectionEmpty() { return true; }
		}

		// Replaces the single-selection model set just above with the never-selected one.
		siteTable.setSelectionModel( new NoSelectionModel() );

		JScrollPane ps = new JScrollPane( siteTable );

		ps.setPreferredSize( new Dimension( 150, 100 ) );


		JLabel tablesLabel = new JLabel(Messages.getString("Stats.ImportDialog.RestrictionsLabel"));

		p.add( "center", tablesLabel );
		p.add( "", ps );
		return p;
	}

	/**
	 * Lets the user pick files or directories and starts importing them
	 * in the background.
	 */
	public void chooseFiles() {
		// Registration is checked before the chooser opens.
		Messages.checkRegistration();

		JFileChooser chooser;
		// Reopens in the folder last used by any import dialog, if there is one.
		if ( lastDirectory != null ) {
			chooser = new JFileChooser( lastDirectory );
		} else {
			chooser = new JFileChooser();
		}


		chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
		chooser.setFileHidingEnabled( true );
		chooser.setMultiSelectionEnabled( true );

		// Cancelling the chooser returns with the start card still shown and no task started.
		if ( chooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) return;

		// Saved only on approval, so a cancelled chooser keeps the previous folder.
		lastDirectory = chooser.getCurrentDirectory();

		selectedFiles = chooser.getSelectedFiles();

		// Switches to the import card first, so the summary and progress bar are visible before
		// run begins.
		getCardsPanel().showCard( importCard );

		// Starts this dialog as the background task; run then executes under the progress control,
		// which calls the listener methods set in getProgressBar.
		getProgressBar().start( this );
	}

}
