/*
 * Lets the user pick the background colors for winning, neutral and losing player statistics, and
 * holds static units state and localized unit labels. At class load the three colors are read from
 * the preferences returned by Messages.getPreferences(), falling back to light defaults, and a
 * darker border color is derived from each. The constructor fills three swatches from those static
 * colors and shows a modal dialog. OK writes any changed swatch color back to the static fields
 * and to the preferences, Cancel discards the edits, and Restore Defaults only resets the
 * swatches. The static label methods turn a units mode from 0 to 3 into a localized string, and a
 * mode of -1 is first replaced by the stored PLAYER_STATS_UNITS preference.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ColorSwatch;
import com.velravik.desktop.ui.common.WindowUtils;

public class StatsPrefsDialog extends JDialog {

	/**
	 * Preference keys under which each color is stored as the int returned by Color.getRGB().
	 */
	public static final String POSITIVE_COLOR_KEY = "POSITIVE_COLOR";
	public static final String NEUTRAL_COLOR_KEY = "NEUTRAL_COLOR";
	public static final String NEGATIVE_COLOR_KEY = "NEGATIVE_COLOR";

	// light green
	protected static Color defaultPositiveColor = new Color(200, 255, 200);
	// light gray
	protected static Color defaultNeutralColor = new Color(240, 240, 240);
	// light red
	protected static Color defaultNegativeColor = new Color(255, 200, 200);

	/**
	 * These initializers run in textual order, so the default colors above must stay declared
	 * first; the loaders read them as fallbacks and would see null otherwise.
	 */
	protected static Color positiveColor = loadPositiveColor();
	protected static Color neutralColor = loadNeutralColor();
	protected static Color negativeColor = loadNegativeColor();

	/**
	 * Border colors come from Color.darker(), which scales each component by 0.7; the default
	 * positive color (200, 255, 200) gives (140, 178, 140).
	 */
	protected static Color positiveBorderColor = positiveColor.darker();
	protected static Color neutralBorderColor = neutralColor.darker();
	protected static Color negativeBorderColor = negativeColor.darker();

	// Units mode
	//
	private static int unitsMode = 2; // -1 is uninitialized.

	// Values 0,1,2 & 3 are used as addresses into this array. The
	// order MUST
	// match the order they're defined in, except for -1 (which is an
	// unused, never initialized value).
	//
	private static final String[][] unitLabels = {
			{ Messages.getString("Stats.StatsPrefs.SmallBetsPerHour") },
			{ Messages.getString("Stats.StatsPrefs.BigBetsPerHour") },
			{ Messages.getString("Stats.StatsPrefs.DollarsPerHour") },
			{ Messages.getString("Stats.StatsPrefs.TournamentsPerHour") } };

	// Panel elements & interface
	//
	private ButtonGroup unitGroup = new ButtonGroup();

	/**
	 * One radio button per units label, indexed by the same mode value as unitLabels.
	 */
	private JRadioButton[] unitButtons = new JRadioButton[unitLabels.length];

	private ColorSwatch positiveSwatch = new ColorSwatch();
	private ColorSwatch neutralSwatch = new ColorSwatch();
	private ColorSwatch negativeSwatch = new ColorSwatch();

	/**
	 * setModal(true) comes before setVisible(true), so the constructor blocks until the dialog is
	 * disposed by OK, Cancel or the close box.
	 */
	public StatsPrefsDialog(JFrame playerStatsFrame) {
		super(playerStatsFrame);
		// Loads the current static colors into the swatches before the color panel is built around
		// them.
		refreshSwatches();

		JPanel backgroundPanel = new JPanel();
		backgroundPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12,
				12));
		backgroundPanel.setLayout(new BorderLayout(12, 12));

		backgroundPanel.add(createColorPanel(), BorderLayout.CENTER);
		backgroundPanel.add(createButtonPanel(), BorderLayout.SOUTH);

		getContentPane().add(backgroundPanel);

		setTitle(Messages.getString("Stats.StatsPrefs.ColorPreferences"));
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		WindowUtils.placeWindow(this);
		setModal(true);
		setVisible(true);
	}

	/**
	 * Only delegates to JDialog.dispose(); the OK and Cancel listeners and DISPOSE_ON_CLOSE all
	 * end up here.
	 */
	public void dispose()
	{
		super.dispose();
	}
	
	private void refreshSwatches() {
		positiveSwatch.setBackground(positiveColor);
		neutralSwatch.setBackground(neutralColor);
		negativeSwatch.setBackground(negativeColor);
	}

	/**
	 * Builds a titled column of radio buttons in one ButtonGroup, so at most one units mode can be
	 * selected.
	 */
	private JPanel createUnitsPanel() {
		JPanel jp = new JPanel(new GridLayout(unitLabels.length, 1));
		jp.setBorder(BorderFactory.createTitledBorder(Messages
				.getString("Stats.StatsPrefs.DisplayUnits")));

		// A stored mode of 2 selects the third button. A value outside 0 to 3 matches no index, so
		// no button starts selected.
		int currentMode = Messages.getPreferences().getInt(
				"PLAYER_STATS_UNITS", 0);

		for (int i = 0; i < unitLabels.length; i++) {
			unitButtons[i] = new JRadioButton(unitLabels[i][0]);
			unitGroup.add(unitButtons[i]);
			jp.add(unitButtons[i]);
			if (i == currentMode)
				unitButtons[i].setSelected(true);
		}

		return jp;
	}

	private JPanel createColorPanel() {
		positiveSwatch.setSwatchSize(24, 24);
		positiveSwatch.setEditable(true);
		neutralSwatch.setSwatchSize(24, 24);
		neutralSwatch.setEditable(true);
		negativeSwatch.setSwatchSize(24, 24);
		negativeSwatch.setEditable(true);

		// One row of six cells with a 4-pixel horizontal gap, holding a right-aligned label
		// followed by its swatch for each of the three colors.
		JPanel jp = new JPanel(new GridLayout(1, 6, 4, 8));
		jp.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

		jp.add(new JLabel(Messages.getString("Stats.StatsPrefs.WinningTitle"), JLabel.RIGHT));
		jp.add(positiveSwatch);
		jp.add(new JLabel(Messages.getString("Stats.StatsPrefs.NeutralTitle"), JLabel.RIGHT));
		jp.add(neutralSwatch);
		jp.add(new JLabel(Messages.getString("Stats.StatsPrefs.LosingTitle"), JLabel.RIGHT));
		jp.add(negativeSwatch);

		return jp;
	}

	private JPanel createButtonPanel() {
		JButton restoreDefaults = new JButton(
				Messages.getString("Stats.StatsPrefs.RestorToDefaultButton"));
		class RestoreDefaultsListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				resetColors();
			}
		}
		// Restore Defaults only changes the swatches, so nothing is stored until OK is pressed.
		restoreDefaults.addActionListener(new RestoreDefaultsListener());

		JButton ok = new JButton(Messages.getString("Stats.StatsPrefs.OKButton"));
		class OkListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				// The colors are saved before dispose() so the static fields and preferences hold
				// the new values by the time the blocked constructor returns.
				saveColors();
				dispose();
			}
		}
		ok.addActionListener(new OkListener());

		JButton cancel = new JButton(Messages.getString("Stats.StatsPrefs.CancelButton"));
		class CancelListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				// Closes without calling saveColors(), so static colors and stored preferences
				// keep their previous values.
				dispose();
			}
		}
		cancel.addActionListener(new CancelListener());

		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.LINE_AXIS));
		jp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		jp.add(Box.createHorizontalStrut(6));
		jp.add(restoreDefaults);
		// The glue takes up the spare width, keeping Restore Defaults at the left and OK and
		// Cancel at the right.
		jp.add(Box.createHorizontalGlue());
		jp.add(Box.createHorizontalStrut(12));
		jp.add(ok);
		jp.add(Box.createHorizontalStrut(12));
		jp.add(cancel);
		jp.add(Box.createHorizontalStrut(6));

		return jp;
	}

	/**
	 * Only the swatches are touched; the static colors and stored preferences change only if OK
	 * follows.
	 */
	private void resetColors() {
		positiveSwatch.setColor(defaultPositiveColor);
		neutralSwatch.setColor(defaultNeutralColor);
		negativeSwatch.setColor(defaultNegativeColor);
	}

	/**
	 * Each color is handled on its own, and only a color that differs from its swatch gets its
	 * field, its border color and its preference entry replaced; unchanged colors cause no
	 * preference writes.
	 */
	private void saveColors() {
		if (!positiveColor.equals(positiveSwatch.getColor())) {
			positiveColor = positiveSwatch.getColor();
			positiveBorderColor = positiveColor.darker();
			Messages.getPreferences().putInt(POSITIVE_COLOR_KEY, positiveColor.getRGB());
		}
		if (!neutralColor.equals(neutralSwatch.getColor())) {
			neutralColor = neutralSwatch.getColor();
			neutralBorderColor = neutralColor.darker();
			Messages.getPreferences().putInt(NEUTRAL_COLOR_KEY, neutralColor.getRGB());
		}
		if (!negativeColor.equals(negativeSwatch.getColor())) {
			negativeColor = negativeSwatch.getColor();
			negativeBorderColor = negativeColor.darker();
			Messages.getPreferences().putInt(NEGATIVE_COLOR_KEY, negativeColor.getRGB());
		}
	}

	/**
	 * The Color(int) constructor uses only the low 24 bits, so a stored getRGB() value such as the
	 * default positive color's rebuilds an opaque (200, 255, 200) whatever its alpha bits hold.
	 */
	private static Color loadPositiveColor() {
		int rgb = Messages.getPreferences().getInt(POSITIVE_COLOR_KEY,
				defaultPositiveColor.getRGB());
		return new Color(rgb);
	}

	private static Color loadNeutralColor() {
		int rgb = Messages.getPreferences()
				.getInt(NEUTRAL_COLOR_KEY, defaultNeutralColor.getRGB());
		return new Color(rgb);
	}

	private static Color loadNegativeColor() {
		int rgb = Messages.getPreferences().getInt(NEGATIVE_COLOR_KEY,
				defaultNegativeColor.getRGB());
		return new Color(rgb);
	}

	// Units mode queries; an uninitialized mode (-1) is read from the
	// preferences first.
	//
	public static boolean isSmallBetsUnits() {
		// The stored mode is read lazily, only while the field holds -1, and then kept for later
		// calls.
		if (unitsMode == -1)
			unitsMode = Messages.getPreferences().getInt("PLAYER_STATS_UNITS", 0);

		return (unitsMode == 0);
	}

	public static boolean isBigBetsUnits() {
		if (unitsMode == -1)
			unitsMode = Messages.getPreferences().getInt("PLAYER_STATS_UNITS", 0);
		return (unitsMode == 1);
	}

	public static boolean isDollarsUnits() {
		if (unitsMode == -1)
			unitsMode = Messages.getPreferences().getInt("PLAYER_STATS_UNITS", 0);
		return (unitsMode == 2);
	}

	/**
	 * Passes the current mode to getPerHandLabel, which handles -1 by reading the stored mode.
	 */
	public static String getCurrentPerHandLabel() {
		return getPerHandLabel(unitsMode);
	}

	public static String getPerHandLabel(int units) {
		String ret;
		switch (units) {
		// Stores the preference value into unitsMode, then returns the per-hand label for that
		// mode.
		case -1:
			unitsMode = Messages
					.getPreferences()
					.getInt("PLAYER_STATS_UNITS", 0);
			ret = getCurrentPerHandLabel();
			break;

		case 0:
			ret = Messages.getString("Stats.StatsPrefs.SBPerHand");
			break;

		case 1:
			ret = Messages.getString("Stats.StatsPrefs.BBPerHand");
			break;

		case 2:
			ret = Messages.getString("Stats.StatsPrefs.DollarsPerHand");
			break;

		case 3:
			ret = Messages.getString("Stats.StatsPrefs.TournamentsPerHand");
			break;

		// Any value other than -1 to 3 gets a generic unknown label rather than an exception.
		default:
			ret = Messages.getString("Stats.StatsPrefs.UnknownPerHand");
		}
		return ret;
	}

	public static String getCurrentPerHourLabel() {
		return getPerHourLabel(unitsMode);
	}

	/**
	 * Maps modes 0 to 3 to per-hour labels, with a generic label for any other value.
	 */
	public static String getPerHourLabel(int units) {
		String ret;
		switch (units) {
		case -1:
			unitsMode = Messages
					.getPreferences()
					.getInt("PLAYER_STATS_UNITS", 0);
			ret = getCurrentPerHandLabel();
			break;

		case 0:
			ret = Messages.getString("Stats.StatsPrefs.SBPerHour");
			break;

		case 1:
			ret = Messages.getString("Stats.StatsPrefs.BBPerHour");
			break;

		case 2:
			ret = Messages.getString("Stats.StatsPrefs.DolPerHour");
			break;

		case 3:
			ret = Messages.getString("Stats.StatsPrefs.TPerHour");
			break;

		default:
			ret = Messages.getString("Stats.StatsPrefs.UnkPerHour");
		}
		return ret;
	}

	/**
	 * Gives the same result as getCurrentPerHandLabel().
	 */
	public static String getCurrentPerHandTitle() {
		return getPerHandLabel(unitsMode);
	}

	/**
	 * Maps modes 0 to 3 to a short won label, so mode 1 gives the text under
	 * Stats.StatsPrefs.BBWon.
	 */
	public static String getWonLabel(int units) {
		String ret;
		switch (units) {
		case -1:
			unitsMode = Messages
					.getPreferences()
					.getInt("PLAYER_STATS_UNITS", 0);
			ret = getCurrentPerHandLabel();
			break;

		case 0:
			ret = Messages.getString("Stats.StatsPrefs.SBWon");
			break;

		case 1:
			ret = Messages.getString("Stats.StatsPrefs.BBWon");
			break;

		case 2:
			ret = Messages.getString("Stats.StatsPrefs.MoneyWon");
			break;

		case 3:
			ret = Messages.getString("Stats.StatsPrefs.TournamentsWon");
			break;

		default:
			ret = Messages.getString("Stats.StatsPrefs.AmountWon");
		}
		return ret;
	}

	/**
	 * Maps modes 0 to 3 to total-won labels, such as dollars won for mode 2.
	 */
	public static String getTotalWonLabel(int units) {
		String ret;
		switch (units) {
		case -1:
			unitsMode = Messages
					.getPreferences()
					.getInt("PLAYER_STATS_UNITS", 0);
			ret = getCurrentPerHandLabel();
			break;

		case 0:
			ret = Messages.getString("Stats.StatsPrefs.SmallBetsWon");
			break;

		case 1:
			ret = Messages.getString("Stats.StatsPrefs.BigBetsWon");
			break;

		case 2:
			ret = Messages.getString("Stats.StatsPrefs.DollarsWon");
			break;

		case 3:
			ret = Messages.getString("Stats.StatsPrefs.TournamentChipsWon");
			break;

		default:
			ret = Messages.getString("Stats.StatsPrefs.AmountWon");
		}
		return ret;
	}

	/**
	 * While the mode is -1 it is read from the stored PLAYER_STATS_UNITS value, falling back to 2
	 * here rather than the 0 used elsewhere.
	 */
	public static int getUnitsMode() {
		if (unitsMode == -1)
			unitsMode = Messages.getPreferences().getInt("PLAYER_STATS_UNITS", 2);
		return unitsMode;
	}

	/**
	 * Maps modes 0 to 3 to an abbreviated unit name, with the generic amount-won text for any
	 * other value.
	 */
	public static String getShortUnitLabel(int units) {
		String ret;
		switch (units) {
		case -1:
			unitsMode = Messages
					.getPreferences()
					.getInt("PLAYER_STATS_UNITS", 0);
			ret = getCurrentPerHandLabel();
			break;

		case 0:
			ret = Messages.getString("Stats.StatsPrefs.SB");
			break;

		case 1:
			ret = Messages.getString("Stats.StatsPrefs.BB");
			break;

		case 2:
			ret = Messages.getString("Stats.StatsPrefs.Money");
			break;

		case 3:
			ret = Messages.getString("Stats.StatsPrefs.T");
			break;

		default:
			ret = Messages.getString("Stats.StatsPrefs.AmountWon");
		}
		return ret;
	}

}
