/*
 * Builds a Swing window for running a poker tournament clock: a config side (a blinds table with a
 * toolbar for choosing structures, level length, buy-in/rebuy/add-on panels, payouts and stats)
 * and a display side with play, step, reset and break controls. The constructor builds the whole
 * panel tree first, then runs setConfigEnabled, updateRunControls and the refresh methods, which
 * all read fields that only exist after building. Structures come from a combo model filled with a
 * built-in default plus each .xml file in a per-user "clock" directory; selecting one goes through
 * setStructure, which hands the structure and the panel values to the shared TournamentClock. The
 * public show* and update* methods forward clock state to the view and buttons. When the window
 * closes, a running clock is paused and settings and payouts are saved.
 */
package com.velravik.desktop.clock;

import com.velravik.desktop.app.Launcher;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.TournamentLevels;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.ui.common.IconButton;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.layout.ComponentLayout;
import com.velravik.desktop.util.ErrorReportFrame;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.XmlNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class ClockFrame extends JFrame {

	/**
	 * The view components are created while the panels are built, so they stay null until
	 * buildMainPanel has run; refreshStats and refreshBlinds check for this.
	 */
	protected TournamentClockView display;
	protected BlindsTable blinds;
	protected TournamentStatsView stats;
	
	/**
	 * The structure currently selected in the combo. It is set by setStructure and newTournament,
	 * and saveTournament and deleteTournament read it without a null check.
	 */
	protected TournamentStructure structure;
	/**
	 * Created in the constructor before any panel is built, because the pause checkbox, the
	 * display view and the button listeners all use it.
	 */
	protected TournamentClock clock;
	
	protected PayoutPanel payouts;
	
	protected JButton prevButton;
	protected JButton nextButton;
	protected JButton playButton;
	protected JButton resetButton;
	protected JButton breakButton;
	protected JButton spareButton;
	
	protected JButton hideConfigButton;
	
	protected JSpinner breakSpinner;
	protected JSpinner levelSpinner;
	
	protected SpinnerNumberModel breakSpinnerModel;
	protected SpinnerNumberModel levelSpinnerModel;
	/**
	 * Created in the constructor and not in getTournamentCombo, which only adds a listener and a
	 * model to this existing instance.
	 */
	protected JComboBox tournamentCombo;
	/**
	 * Replaced with a new model on every loadTournaments call; new and delete act on it directly.
	 */
	protected DefaultComboBoxModel structureModel;

	protected JCheckBox pauseCheckBox;
	
	protected JPanel configPanel;
	
	protected BuyInPanel buyInPanel;
	protected BuyInPanel rebuyPanel;
	protected BuyInPanel addOnPanel;
	
	/**
	 * Stays false until setStructure receives a non-null structure; setConfigEnabled uses it to
	 * gate the entry panels and the play button.
	 */
	protected boolean structureLoaded = false;
	
	/**
	 * Preference keys. Each is read when its component is created and written by saveSettings, so
	 * renaming one loses the value stored under the old key.
	 */
	private final String pauseAfterLevelKey = "pauseAfterLevel";
	private final String levelLengthKey = "levelLength";
	private final String breakLengthKey = "breakLength";
	private final String numStartPlayersKey = "numStartPlayers";
	private final String startingChipsKey = "startingchips";
	private final String startingPriceKey = "startingPrice";
	private final String structureKey = "structure";
	
	private final String rebuyPriceKey = "rebuyPrice";
	private final String rebuyChipsKey = "rebuyChips";
	
	private final String addOnPriceKey = "addonPrice";
	private final String addOnChipsKey = "addonChips";

	private static ClockFrame instance;
	/**
	 * Creates the frame lazily on first call; the constructor also shows it.
	 */
	public static ClockFrame getInstance() {
		if (instance == null)
			instance = new ClockFrame();
		return instance;
	}
	
	public static void main(String[] args) {
		// The look and feel is applied before construction so the new components pick it up.
		Launcher.applyLookAndFeel();
		new ClockFrame();
	}
	
	public ClockFrame() {
		super();
		tournamentCombo = new JComboBox();
		clock = new TournamentClock(this);
		
		setTitle(Messages.getString("TournamentClock.TournamentClockApp.TournamentClockHeading"));
		
		setIconImage(Messages.iconImage);
		
		// Building the panels also loads the tournaments (getToolBar calls getTournamentCombo), so
		// setStructure runs during this call, before the level spinner exists.
		getContentPane().add(buildMainPanel());
				
		// Run again after building so the entry panels and play button are disabled when no
		// structure could be selected.
		setConfigEnabled();
		// Needs nextButton, prevButton, resetButton, breakButton, breakSpinner and toolBar, all
		// created by buildMainPanel; called earlier it would throw a NullPointerException.
		updateRunControls();
		
		refreshBlinds();
		refreshStats();
		updateTooltips();
		
		// Hiding instead of disposing keeps the frame and its clock alive, so the window can be
		// shown again with the same state.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		class WindowCloseListener extends WindowAdapter {
			public void windowClosing(WindowEvent evt) {
				// Only a clock that is running is paused; pausing an unstarted or already paused
				// clock is avoided.
				if (clock.isStarted() && !clock.isPaused())
					clock.pause();
				saveSettings();
			}
		}
	
		addWindowListener(new WindowCloseListener());
		Messages.registerWindow("CLOCK_WINDOW", this);
		
		setSize(800, 600);
		
		setVisible(true);
	}
	
	public JPanel buildMainPanel() {
		JPanel mainPanel = new JPanel(new BorderLayout(8, 8));
		mainPanel.setBorder(ImageLoader.createEmptyBorder(6));
		mainPanel.add(getConfigPanel(), BorderLayout.WEST);
		mainPanel.add(buildCenterPanel(), BorderLayout.CENTER);
		return mainPanel;
	}
	
	public JPanel getConfigPanel() {
		// Built once and cached because toggleConfig later shows or hides this same panel. The
		// blinds side is built before the payouts side, so the structure is already selected when
		// buildPayoutsPanel checks structureLoaded.
		if (this.configPanel == null) {
			this.configPanel = new JPanel(new BorderLayout(8, 8));
			configPanel.setBorder(ImageLoader.createPaddedBorder(BorderFactory.createEtchedBorder(), 8));
			configPanel.add(buildBlindsPanel(), BorderLayout.CENTER);
			configPanel.add(buildPayoutsPanel(), BorderLayout.SOUTH);
		}
		return configPanel;
	}
	
	public JPanel buildCenterPanel() {
		JPanel centerPanel = new JPanel(new BorderLayout(4, 4));
		centerPanel.add(buildDisplayPanel(), BorderLayout.CENTER);
		centerPanel.add(buildControlBar(), BorderLayout.SOUTH);
		return centerPanel;
	}
	
	
	/**
	 * Stacks the buy-in, rebuy and add-on panels; placing the stack in the north of a BorderLayout
	 * keeps them at their preferred height at the top instead of stretching them.
	 */
	public JPanel buildConfigColumn() {
		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
		
		inputPanel.add(getBuyInPanel());
		inputPanel.add(Box.createVerticalStrut(5));
		inputPanel.add(getRebuyPanel());
		inputPanel.add(Box.createVerticalStrut(5));
		inputPanel.add(getAddOnPanel());
		inputPanel.add(Box.createVerticalStrut(5));
		inputPanel.add(Box.createVerticalGlue());
		
		JPanel pushNorth = new JPanel(new BorderLayout());
		pushNorth.add(inputPanel, BorderLayout.NORTH);
		return pushNorth;
	}
	
	public JPanel buildDisplayPanel() {
		JPanel displayPanel = new JPanel();
		displayPanel.setLayout(new ComponentLayout());
		displayPanel.setPreferredSize(new Dimension(550, 350));
		display = new TournamentClockView(clock);
		displayPanel.add(" hfill vfill", display);
		return displayPanel;
	}
	
	public JPanel buildStatsPanel() {
		JPanel statPanel = new JPanel();
		statPanel.setLayout(new ComponentLayout());
		statPanel.setBorder(BorderFactory.createEtchedBorder());
		// Until this runs, refreshStats does nothing because stats is still null.
		stats = new TournamentStatsView();
		statPanel.add(" ", stats);
		return statPanel;
	}
	
	private JPanel buildBlindsPanel() {
		JPanel blindsPanel = new JPanel(new BorderLayout(6, 6));
		// The table must exist before getToolBar runs, because loading the tournaments calls
		// setStructure, which writes levels into it.
		blinds = new BlindsTable();
		blindsPanel.add(getToolBar(), BorderLayout.NORTH);
		blindsPanel.add(blinds, BorderLayout.CENTER);
		blindsPanel.add(buildLevelPanel(), BorderLayout.SOUTH);
		return blindsPanel;
	}
	
	private JPanel buildPayoutsPanel() {
		JPanel payoutPanel = new JPanel(new BorderLayout(4, 4));
		payouts = new PayoutPanel();
		
		File dir = getClockDirectory();
		if (dir != null) {
			File payoutFile = new File(dir, "payouts.prefs");
			if (payoutFile.exists()) {
				// Restores the payout settings that savePayouts wrote at the last close, before
				// the first update.
				payouts.loadSettings(Logger.parseFile(payoutFile));
			}
		}
		
		payouts.setPreferredSize(new Dimension(200, 100));
		// True here whenever a structure was selected while the blinds panel was built.
		if (structureLoaded)
			updatePayouts();
		JPanel payoutSubPanel = new JPanel(new BorderLayout(4, 4));
		payoutSubPanel.add(payouts, BorderLayout.CENTER);
		payoutSubPanel.add(buildStatsPanel(), BorderLayout.SOUTH);
		payoutPanel.add(buildConfigColumn(), BorderLayout.WEST);
		payoutPanel.add(payoutSubPanel, BorderLayout.CENTER);
		
		return payoutPanel;
	}
	
	public JPanel buildControlBar() {
	
		JPanel panel = new JPanel();
		panel.setBorder(ImageLoader.createEmptyBorder(4));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// Glue on both ends centres the row of buttons.
		panel.add(Box.createHorizontalGlue());
		panel.add(getPrevButton());
		panel.add(Box.createHorizontalStrut(10));
		panel.add(getPlayButton());
		panel.add(Box.createHorizontalStrut(10));
		panel.add(getNextButton());
		panel.add(Box.createHorizontalStrut(10));
		panel.add(getResetButton());
		panel.add(Box.createHorizontalGlue());
		JPanel buttonSubPanel = new JPanel(new BorderLayout(6, 6));
		buttonSubPanel.add(panel, BorderLayout.CENTER);
		buttonSubPanel.add(buildBreakPanel(), BorderLayout.SOUTH);
		return buttonSubPanel;
	}
	
	private BuyInPanel getBuyInPanel() {
		// Lazy, because setStructure and setConfigEnabled can ask for this panel before the config
		// column is built. The defaults are 10 players at a price of 20 with 1000 chips, and the
		// player count is limited to 2 to 3000.
		if (buyInPanel == null) {
			buyInPanel = new BuyInPanel(this, Messages.getString("TournamentClock.TournamentClockApp.BuyIns"));
			buyInPanel.setCount(Messages.getPreferences().getInt(numStartPlayersKey, 10));
			buyInPanel.setCountRange(2, 3000);
			buyInPanel.setPrice(Messages.getPreferences().getInt(startingPriceKey, 20));
			buyInPanel.setChips(Messages.getPreferences().getInt(startingChipsKey, 1000));
			buyInPanel.setToolTips(Messages.getString("TournamentClock.TournamentClockApp.AdjustBuyInPlayers"), Messages.getString("TournamentClock.TournamentClockApp.AdjustBuyInPrice"), Messages.getString("TournamentClock.TournamentClockApp.AdjustBuyInChips"));
		}
		return buyInPanel;
	}
	
	private BuyInPanel getRebuyPanel() {
		if (rebuyPanel == null) {
			rebuyPanel = new BuyInPanel(this, Messages.getString("TournamentClock.TournamentClockApp.Rebuys"));
			// The rebuy count always starts at 0; saveSettings stores only its chips and price.
			rebuyPanel.setCount(0);
			rebuyPanel.setPrice(Messages.getPreferences().getInt(rebuyPriceKey, 5));
			rebuyPanel.setChips(Messages.getPreferences().getInt(rebuyChipsKey, 1000));
			rebuyPanel.setToolTips(Messages.getString("TournamentClock.TournamentClockApp.AdjustRebuyNumber"), Messages.getString("TournamentClock.TournamentClockApp.AdjustRebuyPrice"), Messages.getString("TournamentClock.TournamentClockApp.AdjusRebuytChips"));
		}
		return rebuyPanel;
	}
	
	private BuyInPanel getAddOnPanel() {
		if (addOnPanel == null) {
			addOnPanel = new BuyInPanel(this, Messages.getString("TournamentClock.TournamentClockApp.AddOns"));
			// Like rebuys, the add-on count is never restored and starts at 0.
			addOnPanel.setCount(0);
			addOnPanel.setPrice(Messages.getPreferences().getInt(addOnPriceKey, 5));
			addOnPanel.setChips(Messages.getPreferences().getInt(addOnChipsKey, 1000));
			addOnPanel.setToolTips(Messages.getString("TournamentClock.TournamentClockApp.AdjustAddOnNumber"), Messages.getString("TournamentClock.TournamentClockApp.AdjustAddOnPrice"), Messages.getString("TournamentClock.TournamentClockApp.AdjustAddOnChips"));
		}
		return addOnPanel;
	}
	
	JToolBar toolBar;
	
	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar(SwingConstants.HORIZONTAL);
			toolBar.setRollover(true);
			toolBar.setFloatable(false);
			toolBar.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			
			// updateRunControls enables and disables components 0 and 1 by index, so the new and
			// delete buttons must stay first; putting anything before them would change which
			// controls get toggled.
			toolBar.add(getNewTournamentButton());
			toolBar.add(getDeleteButton());
			toolBar.add(getSaveButton());
			toolBar.addSeparator();
			toolBar.add(getTournamentCombo());
		}
		return toolBar;
	}
	
	protected JButton newTournamentButton;
	private JButton getNewTournamentButton () {
		if (this.newTournamentButton == null) {
			this.newTournamentButton = new IconButton("add.png", Messages.getString("TournamentClock.TournamentClockApp.NewTournament"));
			class NewTournamentListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					newTournament();
				}
			}
			this.newTournamentButton.addActionListener(new NewTournamentListener());
		}
		return this.newTournamentButton;
	}
	
	private void newTournament () {
		String description = JOptionPane.showInputDialog(
			this,
			Messages.getString("TournamentClock.TournamentClockApp.UntitledStructureDescription"),
			Messages.getString("TournamentClock.TournamentClockApp.UntitledStructure"));
			
		// A null description means the dialog was cancelled, and nothing is created.
		if (description != null) {
			try {
				TournamentStructure newTournament = createDefaultStructure();
				newTournament.setName(description);
				// A uniquely named "uts*.xml" file in the clock directory, so loadTournaments
				// lists this structure on the next start.
				newTournament.setFile(File.createTempFile("uts", ".xml", getClockDirectory()));
				structure = newTournament;
				// saveTournament first copies the blinds table into the structure, so the saved
				// file holds the levels currently shown rather than the defaults just set.
				// Selecting the new item afterwards lets the combo listener load those levels.
				saveTournament();
				
				structureModel.addElement(newTournament);
				structureModel.setSelectedItem(newTournament);
			} catch (IOException ioe) {
				// On failure nothing is added to the combo, but structure already points at the
				// unsaved new object if the temp file was created.
				Logger2.log(ioe);
			}
		}
	}
	
	protected JButton deleteButton;
	private JButton getDeleteButton () {
		if (this.deleteButton == null) {
			this.deleteButton = new IconButton("del.png", Messages.getString("TournamentClock.TournamentClockApp.DeleteTournamentDescription"));
			class DeleteListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					deleteTournament();
				}
			}
			this.deleteButton.addActionListener(new DeleteListener());
		}
		return this.deleteButton;
	}
	
	private void deleteTournament () {
		int response = JOptionPane.showConfirmDialog(this, Messages.format("TournamentClock.TournamentClockApp.DeleteTournamentStructurePattern", new Object[] {structure.getName()}), Messages.getString("TournamentClock.TournamentClockApp.DeleteTournamentStructure"), JOptionPane.YES_NO_OPTION);
		// Only a Yes answer deletes; closing the dialog or answering No keeps the structure.
		if (response == JOptionPane.YES_OPTION) {
			// the built-in default structure has no file
			if (structure.getFile() != null)
				structure.getFile().delete();
			// Removes whatever the combo has selected, which the delete path treats as the same
			// object as structure.
			structureModel.removeElement(structureModel.getSelectedItem());
		}
	}

	protected JButton saveButton;	
	private JButton getSaveButton() {
		if (this.saveButton == null) {
			this.saveButton = new IconButton("save.png", Messages.getString("TournamentClock.TournamentClockApp.SaveDescription"));
			class SaveListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					saveTournament();
				}
			}
			this.saveButton.addActionListener(new SaveListener());
		}
		return this.saveButton;
	}
	
	private void saveTournament() {
		// Structures without a file, such as the built-in default, are never written.
		if (structure.getFile() != null) {
			try {
			// The table is copied into the structure first, so edits to the levels are what gets
			// saved; getBytes uses the platform's default charset.
			structure.setLevels(blinds.getLevels());
			byte [] bytes = structure.toXml().getBytes();
				FileUtils.writeBytes(bytes, structure.getFile());
			} catch (IOException ioe) {
				Logger2.log(ioe);
			}
		}
	}
	
	private JPanel buildLevelPanel() {
		JPanel levelPanel = new JPanel();
		levelPanel.setLayout(new BoxLayout(levelPanel, BoxLayout.X_AXIS));
		levelPanel.setBorder(ImageLoader.createEmptyBorder(2));
	
		JLabel levelLabel = new JLabel(Messages.getString("TournamentClock.TournamentClockApp.LevelLengthTitle"));		

		JLabel minLabel = new JLabel(Messages.getString("TournamentClock.TournamentClockApp.Minutes"));

		int levelLength = Messages.getPreferences().getInt(levelLengthKey, 10);
		// Level length is 1 to 120 minutes in steps of 1, default 10. SpinnerNumberModel throws
		// IllegalArgumentException if the stored value lies outside this range.
		levelSpinnerModel = new SpinnerNumberModel(levelLength, 1, 120, 1);
		levelSpinner = new JSpinner(levelSpinnerModel);

		levelPanel.add(levelLabel);
		levelPanel.add(Box.createHorizontalStrut(4));
		levelPanel.add(levelSpinner);
		levelPanel.add(Box.createHorizontalStrut(4));
		levelPanel.add(minLabel);
		levelPanel.add(Box.createHorizontalStrut(10));
		levelPanel.add(Box.createHorizontalGlue());
		levelPanel.add(getPauseCheckBox());	
		
		return levelPanel;
	}
	
	private JCheckBox getPauseCheckBox() {
		if (pauseCheckBox == null) {
			pauseCheckBox = new JCheckBox(Messages.getString("TournamentClock.TournamentClockApp.PauseAfterEachLevel"));
			pauseCheckBox.setSelected(Messages.getPreferences().getBoolean(pauseAfterLevelKey, false));
			// The clock's auto-pause is synced once here and again on every click, so the clock
			// and the checkbox always agree.
			clock.setAutoPause(pauseCheckBox.isSelected());
			class PauseListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					clock.setAutoPause(pauseCheckBox.isSelected());
				}
			}
			pauseCheckBox.addActionListener(new PauseListener());
		}
		return pauseCheckBox;
	}

	private JPanel buildBreakPanel() {
		JLabel minutesLabel = new JLabel(Messages.getString("TournamentClock.TournamentClockApp.MinutesLowercase"));
		int breakLength = Messages.getPreferences().getInt(breakLengthKey, 5);
		// Break length is 1 to 60 minutes, default 5, with the same range rule as the level
		// spinner.
		breakSpinnerModel = new SpinnerNumberModel(breakLength, 1, 60, 1);
		breakSpinner = new JSpinner(breakSpinnerModel);
		breakSpinner.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.AdjustLenghOfBreak"));

		breakButton = new JButton(Messages.getString("TournamentClock.TournamentClockApp.StartBreak"));
		breakButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.StartBreakClock"));
		
		class BreakListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				// Toggles on the clock's own break state rather than on the button, so a break
				// ended elsewhere is still handled correctly; only the tooltip changes here, and
				// setBreakButtonText sets the label.
				if (clock.isOnBreak()) {
					clock.endBreak();
					breakButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.StartBreakTimer"));
				} else {
					clock.startBreak(getBreakMinutes());
					breakButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.StopBreakTimer"));
				}
			}
		}
		
		breakButton.addActionListener(new BreakListener());
		
		hideConfigButton = new JButton(Messages.getString("TournamentClock.TournamentClockApp.HideConfigButton"));
		hideConfigButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.HideConfigButtonToolTip"));
		
		class HideConfigListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				toggleConfig();
			}
		}
		hideConfigButton.addActionListener(new HideConfigListener());
		
		JPanel panel = new JPanel(new ComponentLayout());
		panel.setBorder(ImageLoader.createEmptyBorder(4));
		
		panel.add(" center ", hideConfigButton);
		
		panel.add( " ", Box.createHorizontalStrut(5));
		panel.add(" ", breakButton);
		
		panel.add(" ", breakSpinner);
		panel.add(" ", minutesLabel);
		
		return panel;
	}
	
	private JPanel buildEmptyPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new ComponentLayout());
		panel.setBorder(BorderFactory.createEtchedBorder());
		return panel;
	}
	
	public JButton getResetButton() {
			// Not cached: each call makes a new button and overwrites the field, and
			// updateRunControls acts on whichever button was built last.
			resetButton = new JButton(new ImageIcon("data/pix/Redo24.gif"));
			resetButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.ResetClock"));
			
			class ResetListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					clock.resetClock();
					// Row 0 of the table is the first level, matching the reset clock.
					blinds.setCurrentLevel(0);
				}
			}
			
			resetButton.addActionListener(new ResetListener());
			
		return resetButton;
	}
	
	private JButton getPrevButton() {
		prevButton = new JButton(new ImageIcon("data/pix/StepBack24.gif"));
		prevButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.PreviousLevel"));
		
		class PrevLevelListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				// Stepping always leaves the clock paused, so the operator must press play to
				// continue the new level.
				clock.previousLevel();
				clock.pause();
			}
		}
		
		prevButton.addActionListener(new PrevLevelListener());
		
		return prevButton;
	}
	
	private JButton getNextButton() {
		nextButton = new JButton(new ImageIcon("data/pix/StepForward24.gif"));
		nextButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.NextLevel"));
		
		class NextLevelListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				clock.advanceLevel();
				clock.pause();
			}
		}
		
		nextButton.addActionListener(new NextLevelListener());

		return nextButton;
	}
	
	private JButton getPlayButton() {
		// Lazy and cached, because setConfigEnabled enables it during tournament loading, before
		// buildControlBar adds this same instance.
		if (playButton == null) {
			playButton = new JButton(new ImageIcon("data/pix/Play24.gif"));
			
			class PlayListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					// Three states: an unstarted clock is started (with the panel values pushed
					// first), a paused one resumes and shows the pause icon, and a running one
					// pauses and shows the play icon.
					if (!clock.isStarted()) {
						startClock();
					} else if (clock.isPaused()) {
						clock.resume();
						playButton.setIcon(new ImageIcon("data/pix/Pause24.gif"));
					} else {
						clock.pause();
						playButton.setIcon(new ImageIcon("data/pix/Play24.gif"));
					}
				}
			}
			playButton.addActionListener(new PlayListener());
		}
		
		return playButton;
	}
	
	public JComboBox getTournamentCombo() {
		class StructureListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				setStructure((TournamentStructure) tournamentCombo.getSelectedItem());
				refreshStats();
			}
		}
		// Each call adds another listener; getToolBar caches its toolbar, so this runs once per
		// frame.
		tournamentCombo.addActionListener(new StructureListener());
		
		loadTournaments();
		
		tournamentCombo.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.SelectTournament"));
		return tournamentCombo;
	}
	
	private void loadTournaments() {
		structureModel = new DefaultComboBoxModel();
		File [] structureDirFiles = getClockDirectory().listFiles();
	
		// The default structure is always index 0, with file-based structures after it.
		structureModel.addElement(createDefaultStructure());
	
		// Every .xml file in the clock directory is loaded in the order listFiles returns, which
		// File does not guarantee. The saved index in preferences is therefore a position, not a
		// name, and can pick another structure if the files change.
		for (int i = 0; i < structureDirFiles.length; i++) {
			if (structureDirFiles[i].getName().endsWith(".xml")) {
				TournamentStructure newTourn = TournamentStructure.load(structureDirFiles[i]);
				structureModel.addElement(newTourn);
			}
		}
		tournamentCombo.setModel(structureModel);
		
		int selected = Messages.getPreferences().getInt(structureKey, 0);
		
		// Out-of-range saved indexes are ignored, leaving the model's current selection.
		if (selected >= 0 && selected < tournamentCombo.getItemCount())
			tournamentCombo.setSelectedIndex(selected);
		System.out.println("Loading struct: " + tournamentCombo.getSelectedItem());
		// Applied directly, so the chosen structure reaches the clock and table while the frame is
		// still being built.
		setStructure((TournamentStructure) tournamentCombo.getSelectedItem());
	}
	
	public TournamentStructure createDefaultStructure() {
		// Has no file, so saveTournament skips it and deleteTournament only removes it from the
		// list.
		TournamentStructure defaultStructureFile = new TournamentStructure();
		defaultStructureFile.setLevels(TournamentLevels.defaultLevels());
		defaultStructureFile.setName(Messages.getString("TournamentClock.TournamentClockApp.InitialStructure"));
		
		return defaultStructureFile;
	}
	
	private File getClockDirectory() {
		File clockDir = new File(Messages.getUserDirectory(), "clock");
		// On first use, the bundled "clock" resource is copied as the starting set of structures.
		// A failed copy is reported, but the directory is still returned and later code uses it.
		if (!clockDir.exists()) {
			try {
				FileUtils.copyDirectory(Messages.getResource("clock"), clockDir);
			} catch (IOException ioe) {
				ErrorReportFrame.reportError(ioe);
			}
		}
		return clockDir;
	}
	
	public void setStructure(TournamentStructure struct) {
		structure = struct;
		// A null structure clears the field but leaves the clock, table and enabled state as they
		// were.
		if (struct != null) {
			System.out.println("Loading structure: " + struct.getName());
			// The clock must receive the structure before pushSettingsToClock, which writes the
			// table's levels into clock.getTournament().
			clock.setTournament(struct);
			
			blinds.setLevels(struct.getLevels());
			structureLoaded = true;
			setConfigEnabled();
			// Loading levels is not a user edit, so the modified flag is cleared right after
			// filling the table.
			blinds.setModified(false);
			pushSettingsToClock();
			refreshBlinds();
		}
	
	}
	
	public void refreshStats() {
		if (clock != null) {
			if (stats != null) {
				// Total and remaining players both come from the buy-in count, so remaining resets
				// to the full field on every refresh.
				stats.setTotalPlayers(getBuyInPanel().getCount());
				stats.setPlayersRemaining(getBuyInPanel().getCount());
				stats.setTotalChips(clock.totalChips());
				stats.setPrizePool(clock.totalPrizePool());
				// pushSettingsToClock stores the buy-in price with setRebuyChips, so with a price
				// of 20 the stats show a buy-in of 20.
				stats.setBuyIn(clock.getRebuyChips());
				stats.refresh();
				
				updatePayouts();
			}
		}
	}
	
	public void refreshBlinds() {
		if (blinds != null) {
			if (structure != null) {
				blinds.setLevels(structure.getLevels());
			}
		}
	}
	
	protected void updatePayouts() {
		if (payouts == null)
			return;
	
		// Payouts are recomputed from the clock's prize pool and entry count, so they only reflect
		// values already pushed to the clock.
		payouts.update(clock.totalPrizePool(), clock.getEntries());
	}
	
	public void setConfigEnabled() {
		getBuyInPanel().setEnabled(structureLoaded);
		getRebuyPanel().setEnabled(structureLoaded);
		getAddOnPanel().setEnabled(structureLoaded);
		// Uses the lazy getters, so this also works before the config column and control bar
		// exist.
		getPlayButton().setEnabled(structureLoaded);
	}
	
	public void updateRunControls() {
		// Before the start, stepping, reset and break are disabled while the structure choice and
		// new/delete are enabled; starting the clock reverses all of these. The save button,
		// component 2, is not affected.
		nextButton.setEnabled(clock.isStarted());
		prevButton.setEnabled(clock.isStarted());
		resetButton.setEnabled(clock.isStarted());
		breakButton.setEnabled(clock.isStarted());
		breakSpinner.setEnabled(clock.isStarted());
		blinds.setStarted(clock.isStarted());
		blinds.setModified(false);
		
		tournamentCombo.setEnabled(!clock.isStarted());
		// the new and delete tournament buttons
		toolBar.getComponent(0).setEnabled(!clock.isStarted());
		toolBar.getComponent(1).setEnabled(!clock.isStarted());
	}
	
	public void updateTooltips() {
		// The tooltips follow three states: not started, paused and running.
		if (!clock.isStarted()) {
			levelSpinner.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.AdjustLevelLengthToolTip"));
			playButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.StartClockToolTip"));
		} else {
			levelSpinner.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.AdjustNextLevelToolTip"));
			if (clock.isPaused()) {
				playButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.ResumClockToolTip"));
			} else {
				playButton.setToolTipText(Messages.getString("TournamentClock.TournamentClockApp.PauseClock"));
			}
		}
	}
	
	public void updateBreakButtons() {
		// Stepping levels is blocked while a break runs and allowed again when it ends.
		nextButton.setEnabled(!clock.isOnBreak());
		prevButton.setEnabled(!clock.isOnBreak());
	}
	
	public void pushSettingsToClock() {
		// Mapping of panels to the clock: buy-in count gives entries, buy-in price goes to
		// setRebuyChips and buy-in chips to setStartingChips; rebuy panel values feed the clock's
		// addon setters and add-on panel values its bustout setters.
		clock.setEntries(getBuyInPanel().getCount());
		clock.setRebuyChips(getBuyInPanel().getPrice());
		clock.setStartingChips(getBuyInPanel().getChips());
		
		// Writes the current table contents into the clock's tournament, so unsaved edits in the
		// table take effect.
		clock.getTournament().setLevels(blinds.getLevels());
		clock.setShowBlinds(true);
		
		clock.setAddons(getRebuyPanel().getCount());
		clock.setAddonChips(getRebuyPanel().getChips());
		clock.setAddonCost(getRebuyPanel().getPrice());
		
		clock.setChipsHidden(true);
		
		clock.setBustouts(getAddOnPanel().getCount());
		clock.setBustoutChips(getAddOnPanel().getChips());
		clock.setBustoutFee(getAddOnPanel().getPrice());
		
		// During construction the first setStructure runs before buildLevelPanel, so the spinner
		// can still be null here.
		if (levelSpinner != null) {
			clock.setLevelTime(this.getLevelMinutes());
		}
	}
	
	private void toggleConfig() {
		// The button label is chosen from the new visibility: "hide" text when now visible and
		// "show" text when now hidden.
		configPanel.setVisible(!configPanel.isVisible());
		String buttonText = configPanel.isVisible() ?
								Messages.getString("TournamentClock.TournamentClockApp.HideConfig") :
								Messages.getString("TournamentClock.TournamentClockApp.ShowConfig");
		hideConfigButton.setText(buttonText);
	}

	private void startClock() {
		// Pushing first makes the clock start with the current panel values and table levels.
		pushSettingsToClock();
		clock.startClock();
	}
	
	public void showTime(long time) {
		this.display.setTimeMillis(time);
	}
	
	public void showLevel(int level) {
		this.display.setLevel(level);
		// The displayed level counts from 1 while table rows count from 0, so level 3 highlights
		// row 2.
		this.blinds.setCurrentLevel(level - 1);
	}
	
	public void showBlinds(String blinds) {
		this.display.setTitle(blinds);
	}
	
	public void showStackSize(double numchips) {
		// Each show method forwards its value unchanged to the display setter it calls.
		this.display.setBigBlind(numchips);
	}
	
	public void showRebuyCount(double times) {
		this.display.setSmallBlind(times);
	}
	
	public void showAddOnCount(double times) {
		this.display.setAnte(times);
	}
	
	public void updatePlayIcon(String text) {
		// Matches against the localized labels: the pause label selects the pause icon, and the
		// resume or start labels select the play icon. Any other text leaves the icon unchanged.
		if (text.equals(Messages.getString("TournamentClock.TournamentClockApp.Pause"))) {
			playButton.setIcon(new ImageIcon("data/pix/Pause24.gif"));
		} else if (text.equals(Messages.getString("TournamentClock.TournamentClockApp.Resume")) || text.equals(Messages.getString("TournamentClock.TournamentClockApp.Start"))) {
			playButton.setIcon(new ImageIcon("data/pix/Play24.gif"));
		}
	}
	
	public void setBreakButtonText(String text) {
		breakButton.setText(text);
	}

	public void setClock(TournamentClock clock) {
		this.clock = clock;
	}
	
	public int getBreakMinutes() {
		// The spinner models are built from int values, so getValue returns an Integer here.
		return ((Integer) breakSpinner.getValue());
	}
	
	public int getLevelMinutes() {
		return ((Integer) (levelSpinner.getValue()));
	}

	public void saveSettings() {
		// The panel fields are used directly, so this must run only after the frame is fully
		// built; the rebuy and add-on counts are not stored.
		Messages.getPreferences().putBoolean(pauseAfterLevelKey, pauseCheckBox.isSelected());		
		Messages.getPreferences().putInt(structureKey, tournamentCombo.getSelectedIndex());
		Messages.getPreferences().putInt(levelLengthKey, this.getLevelMinutes());
		Messages.getPreferences().putInt(breakLengthKey, this.getBreakMinutes());
		Messages.getPreferences().putInt(startingChipsKey, buyInPanel.getChips());
		Messages.getPreferences().putInt(startingPriceKey, buyInPanel.getPrice());
		Messages.getPreferences().putInt(numStartPlayersKey, buyInPanel.getCount());
		
		Messages.getPreferences().putInt(rebuyChipsKey, rebuyPanel.getChips());
		Messages.getPreferences().putInt(rebuyPriceKey, rebuyPanel.getPrice());
		
		Messages.getPreferences().putInt(addOnChipsKey, addOnPanel.getChips());
		Messages.getPreferences().putInt(addOnPriceKey, addOnPanel.getPrice());
		// Payouts go to their own file in the clock directory, not into preferences.
		Messages.getPreferences().savePreferences();
		
		savePayouts();
	}
	
	private void savePayouts() {
		if (payouts == null)
			return;
	
		XmlNode payoutNode = payouts.getSettings();
		
		// A panel with no settings leaves any earlier payouts.prefs untouched.
		if (payoutNode == null)
			return;
			
		File dir = getClockDirectory();
		if (dir != null) {
			try {
				// buildPayoutsPanel parses this file at the next start; a write failure is only
				// logged.
				FileUtils.writeBytes(payoutNode.toString().getBytes(), new File(dir, "payouts.prefs"));
			} catch (IOException ioe) {
				Logger2.log(ioe);
			}
		}
	}
}
