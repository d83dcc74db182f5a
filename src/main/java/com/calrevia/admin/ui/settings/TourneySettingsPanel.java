/*
 * Builds the tournament settings form: a template combo and shootout checkbox above a BlindsTable,
 * a column of spinners for buy-in, house fee, starting chips, level length with unit, and players
 * per table, a TableOptionsPanel, and a StartTimeChooser. Templates are loaded from the tourney
 * directory and filtered by their limit flag, and selecting one copies its blind levels, chips,
 * level length and seating into the controls. buildTourneySettings writes the current control
 * values back into the selected TournamentStructure and returns its XML. Listeners tie controls
 * together: the buy-in raises the house-fee minimum, and the shootout box and players-per-table
 * spinner set limits on the table options. Components are created on first use, and several
 * getters create others.
 */
package com.calrevia.admin.ui.settings;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.clock.BlindsTable;
import com.velravik.desktop.tournament.BuyIn;
import com.velravik.desktop.tournament.TournamentLevel;
import com.velravik.desktop.tournament.TournamentStructure;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Settings tournament panel.
 */
public class TourneySettingsPanel extends JPanel {
	private JComboBox tourneyCombo;
	private JCheckBox placeholderBox;

	private JSpinner buyInSpinner;
	private JSpinner houseFeeSpinner;

	private SpinnerNumberModel houseFeeModel;
	private SpinnerNumberModel buyInModel;
	private JLabel buyInLabel;
	private JLabel houseFeeLabel;

	private JSpinner startingChipsSpinner;
	private JSpinner playersPerTableSpinner;
	private SpinnerNumberModel startingChipsModel;
	private SpinnerNumberModel playersPerTableModel;

	private JSpinner levelLengthSpinner;
	private SpinnerNumberModel levelLengthModel;

	private JComboBox optionCombo;

	/**
	 * reloadTourneys lists templates whose isLimit() equals this value.
	 */
	private boolean limitFilter;

	/**
	 * Listeners added by addSettingsListener; a listener added twice is called twice by
	 * notifyListeners.
	 */
	private ArrayList changeListeners = new ArrayList();

	private JCheckBox shootoutBox;
	private StartTimeChooser startTimePanel;
	private JPanel centerPanel;
	private JPanel blindPanel;
	private JPanel westPanel;
	private TableOptionsPanel settings;

	private BlindsTable structurePanel;

	private DefaultComboBoxModel tourneyModel;

	// -1 = not yet set, 0 = shootout off, 1 = shootout on
	int shootoutState = -1; 
	
	public TourneySettingsPanel(boolean limit) {
		super();

		// The constructor stores the negation of its argument, so new TourneySettingsPanel(true)
		// lists templates whose isLimit() is false.
		limitFilter = !limit;

		setLayout(new BorderLayout(6, 6));

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), Messages.getString("TourneyRoomPanel.TournamentSettingsTitle")), BorderFactory.createEmptyBorder(6, 6, 6, 6)));

		// The center panel is built first; creating the template combo selects the first template,
		// and its listener creates and fills the spinners, option combo, structure table and table
		// options before the west panel adds them.
		add(buildCenterPanel(), BorderLayout.CENTER);
		add(buildWestPanel(), BorderLayout.WEST);
		add(getStartTimePanel(), BorderLayout.SOUTH);

	}

	private StartTimeChooser getStartTimePanel() {
		if (startTimePanel == null) {
			startTimePanel = new StartTimeChooser();
		}
		return startTimePanel;
	}

	private JPanel buildCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel(new BorderLayout(6, 4));
			centerPanel.add(buildBlindPanel(), BorderLayout.NORTH);
			centerPanel.add(getStructurePanel(), BorderLayout.CENTER);

		}
		return centerPanel;
	}

	private JPanel buildBlindPanel() {
		if (blindPanel == null) {
			final JPanel p = new JPanel(new GridLayout(0, 1, 8, 2));
			final JPanel p1 = new JPanel(new GridLayout(0, 1, 8, 2));
			p.add(new JLabel(Messages.getString("TourneyRoomPanel.BllindStructureTitle")));
			p.add(new JLabel(" "));
			p1.add(getTourneyCombo());
			// GridLayout ignores the BorderLayout constraint, so the checkbox simply becomes the
			// row below the combo.
			p1.add(getShootoutBox(), BorderLayout.CENTER);
			blindPanel = new JPanel(new BorderLayout(8, 8));
			blindPanel.add(p, BorderLayout.WEST);
			blindPanel.add(p1, BorderLayout.CENTER);
		}
		return blindPanel;
	}

	private JPanel buildWestPanel() {
		if (westPanel == null) {
			final JPanel boxPanel = new JPanel();
			boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.X_AXIS));
			// The level length spinner and its unit combo share one row.
			boxPanel.add(getLevelLengthSpinner());
			boxPanel.add(Box.createHorizontalStrut(4));
			boxPanel.add(getOptionCombo());

			final JPanel p = new JPanel(new GridLayout(0, 1, 8, 8));
			final JPanel p1 = new JPanel(new GridLayout(0, 1, 8, 8));
			// Labels in p and controls in p1 pair up row by row, so both lists must stay in the
			// same order.
			p.add(getBuyInLabel());
			p.add(getHouseFeeLabel());
			p.add(new JLabel(Messages.getString("TourneyRoomPanel.StartingChipsTitle"), SwingConstants.RIGHT));
			p.add(new JLabel(Messages.getString("TourneyRoomPanel.LevelLengthTitle"), SwingConstants.RIGHT));
			p.add(new JLabel(Messages.getString("TourneyRoomPanel.PlayersPerTableTitle"), SwingConstants.RIGHT));

			p1.add(getBuyInSpinner());
			p1.add(getHouseFeeSpinner());
			p1.add(getStartingChipsSpinner());
			p1.add(boxPanel);
			p1.add(getPlayersPerTableSpinner());

			final JPanel controls = new JPanel(new BorderLayout(8, 8));
			controls.add(p, BorderLayout.WEST);
			controls.add(p1, BorderLayout.CENTER);

			westPanel = new JPanel(new BorderLayout(8, 8));
			westPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			westPanel.add(controls, BorderLayout.NORTH);
			westPanel.add(getSettings(), BorderLayout.SOUTH);

		}
		return westPanel;
	}

	public TableOptionsPanel getSettings() {
		if (settings == null) {
			settings = new TableOptionsPanel();
		}
		return settings;
	}

	private BlindsTable getStructurePanel() {
		if (structurePanel == null) {
			structurePanel = new BlindsTable();
		}
		return structurePanel;
	}

	public JComboBox getTourneyCombo() {
		if (tourneyCombo == null) {
			tourneyCombo = new JComboBox(getTourneyModel());
			// Templates are loaded before the listener is attached, so filling the model does not
			// run it.
			reloadTourneys();

			class SelectionListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					TournamentStructure tourney = (TournamentStructure) tourneyCombo.getSelectedItem();

					if (tourney != null) {

						applyTourneySelection();

						getStructurePanel().setLevels(tourney.getBlindLevels());
						getStartingChipsModel().setValue(new Integer(tourney.getStartingChips()));
						getLevelLengthModel().setValue(new Integer(tourney.getLevelLength()));
						// When a template allows more players than fit at one table, the unit is
						// forced to index 0 and locked; otherwise the template's own unit is shown
						// and can be changed.
						if (tourney.getMaxPlayers() > tourney.getPlayersPerTable()) {
							getOptionCombo().setSelectedIndex(0);
							getOptionCombo().setEnabled(false);
						} else {
							getOptionCombo().setSelectedIndex(tourney.getLevelUnit());
							getOptionCombo().setEnabled(true);
						}
						getPlayersPerTableModel().setValue(new Integer(tourney.getPlayersPerTable()));
					}
				}
			}

			tourneyCombo.addActionListener(new SelectionListener());
			// Applies the first template even if it is already selected. Nothing is selected
			// when no template matched the filter.
			if (tourneyCombo.getItemCount() > 0) {
				tourneyCombo.setSelectedIndex(0);
			}
		}
		return tourneyCombo;
	}

	public void applyTourneySelection() {
		TournamentStructure tourney = (TournamentStructure) tourneyCombo.getSelectedItem();
		if (tourney != null) {

			if (tourney.getMaxPlayers() > tourney.getPlayersPerTable()) {
				// Templates with more players than one table need at least 3 per table;
				// single-table templates allow 2.
				getPlayersPerTableModel().setMinimum(new Integer(3));
			} else {
				getPlayersPerTableModel().setMinimum(new Integer(2));
			}
			// The player limit passed on is capped at 200; a template allowing 1000 players gives
			// 200.
			getSettings().setMaxPlayers(Math.min(tourney.getMaxPlayers(), 200));

		}
	}

	public DefaultComboBoxModel getTourneyModel() {
		if (tourneyModel == null) {
			tourneyModel = new DefaultComboBoxModel();
		}
		return tourneyModel;
	}

	// Reloads the tournament templates that match the limit filter
	public void reloadTourneys() {
		// Clearing first keeps a reload from adding templates twice; the model then selects the
		// first template added.
		getTourneyModel().removeAllElements();
		final File[] files = Messages.getTourneyDir().listFiles();
		for (int i = 0; i < files.length; i++) {
			// Only .xml files are loaded; a file that fails to load has its stack trace printed
			// and is skipped so the rest still load.
			if (files[i].getName().endsWith(".xml")) {
				try {
					TournamentStructure tourney = TournamentStructure.load(files[i]);
					if (tourney.isLimit() == this.isLimitFilter()) {
						getTourneyModel().addElement(tourney);
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}

	public TournamentStructure getSelectedTourney() {
		return (TournamentStructure) getTourneyCombo().getSelectedItem();
	}

	public JSpinner getStartingChipsSpinner() {
		if (startingChipsSpinner == null) {
			startingChipsSpinner = new JSpinner(getStartingChipsModel());
		}
		return startingChipsSpinner;
	}

	public SpinnerNumberModel getStartingChipsModel() {
		if (startingChipsModel == null) {
			// Starts at 1000 chips, range 100 to 500000, step 100.
			startingChipsModel = new SpinnerNumberModel(1000, 100, 500000, 100);
		}
		return startingChipsModel;
	}

	public JSpinner getPlayersPerTableSpinner() {
		if (playersPerTableSpinner == null) {
			playersPerTableSpinner = new JSpinner(getPlayersPerTableModel());
			class SettingsChangeListener implements ChangeListener {
				public void stateChanged(ChangeEvent e) {
					if (getShootoutBox().isSelected()) {
						// While shootout is on, each change of players per table reapplies that
						// count as the limit on the players and seats fields.
						enableShootoutMode(readPlayersPerTable());
					}
				}
			}
			playersPerTableSpinner.addChangeListener(new SettingsChangeListener());
		}
		return playersPerTableSpinner;
	}

	public SpinnerNumberModel getPlayersPerTableModel() {
		if (playersPerTableModel == null) {
			// Starts at 10, range 2 to 10, step 1.
			playersPerTableModel = new SpinnerNumberModel(10, 2, 10, 1);
		}
		return playersPerTableModel;
	}

	public JComboBox getOptionCombo() {
		if (optionCombo == null) {
			DefaultComboBoxModel m = new DefaultComboBoxModel();

			// Three units, indices 0 to 2; the selected index is passed as the unit to
			// setLevelLength.
			for (int i = 0; i <= 2; i++) {
				m.addElement(TournamentLevel.unitName(i));
			}

			optionCombo = new JComboBox(m);
			optionCombo.setSelectedIndex(0);

		}
		return optionCombo;
	}

	public JSpinner getLevelLengthSpinner() {
		if (levelLengthSpinner == null) {
			levelLengthSpinner = new JSpinner(getLevelLengthModel());
		}
		return levelLengthSpinner;
	}

	public SpinnerNumberModel getLevelLengthModel() {
		if (levelLengthModel == null) {
			// Starts at 1, range 1 to 240, step 1.
			levelLengthModel = new SpinnerNumberModel(1, 1, 240, 1);
		}
		return levelLengthModel;
	}

	private JLabel getBuyInLabel() {
		if (buyInLabel == null) {
			buyInLabel = new JLabel(Messages.getString("TourneyRoomPanel.BuyInTitle"), SwingConstants.RIGHT);
		}
		return buyInLabel;
	}

	private JLabel getHouseFeeLabel() {
		if (houseFeeLabel == null) {
			houseFeeLabel = new JLabel(Messages.getString("TourneyRoomPanel.HouseFeeTitle"), SwingConstants.RIGHT);
		}
		return houseFeeLabel;
	}

	public JCheckBox getShootoutBox() {
		if (shootoutBox == null) {
			shootoutBox = new JCheckBox(Messages.getString("TourneyRoomPanel.ShootoutCheckbox"));
			class ShootoutListener implements ChangeListener {
				public void stateChanged(ChangeEvent e) {
					syncShootoutState();
				}
			}
			shootoutBox.addChangeListener(new ShootoutListener());
		}
		return shootoutBox;
	}

	public JSpinner getHouseFeeSpinner() {
		if (houseFeeSpinner == null) {
			houseFeeSpinner = new JSpinner(getHouseFeeModel());
		}
		return houseFeeSpinner;
	}

	public JSpinner getBuyInSpinner() {
		if (buyInSpinner == null) {
			buyInSpinner = new JSpinner(getBuyInModel());
			// Keeps the house fee at no less than a tenth of the buy-in
			class FeeAdjustListener implements ChangeListener {
				public void stateChanged(ChangeEvent e) {
					// readBuyIn returns an int, so the division is integer division: a buy-in of
					// 55 gives a minimum of 5.0, and a fee of 3 is raised to 5.
					getHouseFeeModel().setMinimum(new Double(Math.floor(readBuyIn() / 10)));
					if (Math.floor(readBuyIn() / 10) > readHouseFee())
						getHouseFeeModel().setValue(getHouseFeeModel().getMinimum());
				}
			}
			buyInSpinner.addChangeListener(new FeeAdjustListener());
		}
		return buyInSpinner;
	}

	public SpinnerNumberModel getHouseFeeModel() {
		if (houseFeeModel == null) {
			houseFeeModel = new SpinnerNumberModel();
			// The first minimum is the buy-in divided by 10 without truncation; the default buy-in
			// of 10 gives 1.0, which also becomes the starting fee.
			houseFeeModel.setMinimum(new Double(Double.parseDouble(getBuyInSpinner().getValue().toString()) / 10));
			houseFeeModel.setValue(houseFeeModel.getMinimum());
		}
		return houseFeeModel;
	}

	public SpinnerNumberModel getBuyInModel() {
		if (buyInModel == null) {
			buyInModel = new SpinnerNumberModel();
			// Minimum 0, no maximum, starting at 10.0.
			buyInModel.setMinimum(new Double(0));
			buyInModel.setValue(new Double(10));
		}
		return buyInModel;
	}

	public void addSettingsListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void notifyListeners() {
		for (int i = 0; i < changeListeners.size(); i++) {
			ChangeListener l = (ChangeListener) changeListeners.get(i);
			// Each listener gets a new event whose source is an empty string, not this panel.
			l.stateChanged(new ChangeEvent(""));
		}
	}

	public String buildTourneySettings(boolean shareable, boolean recreation) {
		// The selected template object itself is modified, so repeated calls keep overwriting the
		// same object held in the combo model.
		TournamentStructure ts = (TournamentStructure) getTourneyCombo().getSelectedItem();

		int playerTimeouts = getSettings().getPlayerTimeouts();
		int unregPlayerTimeouts = getSettings().getUnregPlayerTimeouts();
		int startingChips = readStartingChips();
		int levelLength = readLevelLength();
		int option = getOptionCombo().getSelectedIndex();
		int playersPerTable = readPlayersPerTable();
		int buyInCashPart = readBuyIn();
		int buyInFeePart = readHouseFee();
		boolean shootout = getShootoutBox().isSelected();
		BlindsTable bt = getStructurePanel();
		
		ts.setRecreation(recreation);
		// The buy-in amount and house fee go in as a single BuyIn entry.
		ts.setBuyIns(buildBlindList(buyInCashPart, buyInFeePart));
		ts.setShareable(shareable?1:0);
		ts.setPlayerTimeouts(playerTimeouts);
		ts.setStartingChips(startingChips);
		ts.setBlindLevels(bt.getLevels());
		// option is the unit index from the option combo.
		ts.setLevelLength(levelLength, option);
		ts.setPlayersPerTable(playersPerTable);
		// The same player timeout value is set both as player timeouts and as max timeouts.
		ts.setMaxTimeouts(playerTimeouts);
		ts.setUnregPlayerTimeouts(unregPlayerTimeouts);
		ts.setCustomized(true);
		ts.getOptions().setShootout(shootout);

		return ts.toXml();

	}

	private int readLevelLength() {
		try {
			// Committing first makes typed but unconfirmed text count; on a parse failure the
			// model keeps its last valid value.
			getLevelLengthSpinner().commitEdit();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return getLevelLengthModel().getNumber().intValue();

	}

	private int readHouseFee() {
		try {
			getHouseFeeSpinner().commitEdit();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		// intValue truncates the Double fee, so 2.5 reads as 2.
		return getHouseFeeModel().getNumber().intValue();

	}

	private int readBuyIn() {
		try {
			getBuyInSpinner().commitEdit();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return getBuyInModel().getNumber().intValue();

	}

	private int readPlayersPerTable() {
		try {
			getPlayersPerTableSpinner().commitEdit();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return getPlayersPerTableModel().getNumber().intValue();

	}

	private int readStartingChips() {
		try {
			getStartingChipsSpinner().commitEdit();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return getStartingChipsModel().getNumber().intValue();

	}

	private ArrayList buildBlindList(int buyInCashPart, int buyInFeePart) {
		BuyIn bi = new BuyIn(buyInCashPart, buyInFeePart);
		ArrayList result = new ArrayList();
		result.add(bi);
		return result;
	}

	public boolean isLimitFilter() {
		return limitFilter;
	}

	public void setLimitFilter(boolean limitFilter) {
		// Templates are reloaded only when the filter actually changes.
		if (this.limitFilter != limitFilter) {
			this.limitFilter = limitFilter;
			reloadTourneys();
		}
	}

	public long getStartTimeMillis() {
		// Returns -1 when no start time is set or the chosen time has passed.
		return getStartTimePanel().getStartTimeMillis();
	}

	/**
	 * A checkbox ChangeListener also fires on rollover and press, so shootoutState lets this act
	 * only when the selection really changes.
	 */
	private void syncShootoutState() {
		if (getShootoutBox().isSelected()) {
			if (shootoutState != 1) {
				shootoutState = 1;
				enableShootoutMode(readPlayersPerTable());
			}
		} else {
			if (shootoutState != 0) {
				shootoutState = 0;
				disableShootoutMode();
			}			
		}				
	}
	
	private void enableShootoutMode(int playersPerTable) {
		// With shootout on and 6 players per table, both the players and seats fields are limited
		// to 6.
		getPlayersPerTableModel().setMinimum(new Integer(2));
		getSettings().setShootoutMode(true);
		getSettings().getPlayersField().setLimit(playersPerTable);
		getSettings().getSeatsField().setLimit(playersPerTable);
	}
	
	private void disableShootoutMode() {
		getPlayersPerTableModel().setMinimum(new Integer(3));
		getSettings().setShootoutMode(false);		
		// Reapplying the template resets the players-per-table minimum by template type and
		// restores the capped player limit.
		applyTourneySelection();
	}	
}
