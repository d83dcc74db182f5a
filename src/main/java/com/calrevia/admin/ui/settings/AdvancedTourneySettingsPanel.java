/*
 * Builds a small form for a tournament's guest list number, URLs, access mode and advice flag, and
 * packs the entries into one string joined by "}}", which the static parse methods split back
 * apart by position. Reading the group id and the URL also stores their raw text in the
 * preferences under GR_ID and T_URL, and the lazily created fields use those stored values as
 * their starting text the next time the panel is built.
 */
package com.calrevia.admin.ui.settings;

import com.calrevia.admin.ActionFilter;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.XmlNode;
import com.velravik.desktop.ui.layout.ComponentLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * Advanced tournament settings.
 */

public class AdvancedTourneySettingsPanel extends JPanel {
	/**
	 * Preference keys written by readUrl and readGroupId and read back by the field getters as
	 * default text.
	 */
	private static final String TOURNEY_URL_KEY = "T_URL";
	private static final String GROUP_ID_KEY = "GR_ID";

	private JTextField urlField;
	private JTextField groupIdField;

	private JCheckBox advisorBox; 
	private JComboBox accessModeCombo;
	
	public AdvancedTourneySettingsPanel() {
		super();		
		
		this.setLayout(new ComponentLayout());
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),Messages.getString("TourneyRoomPanel.TournamentAdvancedSettingsTitle")),BorderFactory.createEmptyBorder(6,6,6,6)));					

		add("p left",new JLabel("Guest List #:"));
		add("tab",getGroupIdField());
		add("p left",new JLabel("URLs:"));
		add("tab hfill",getUrlField());
		add("p left",new JLabel("Access Mode:"));
		add("tab",getAccessModeCombo());
		add("p left",new JLabel("Advice:"));
		add("tab",getAdvisorBox());
		
		add("p tab",new JLabel("<html><i>Don't forget to use the regular settings as well</i></html>"));
		
	}

	// Fields are joined with "}}": group id, access mode, urls, advice flag
	public String toSettingsString() {
		// Reading the group id runs first, so text that is not a number makes Integer.parseInt
		// throw NumberFormatException before any string is built.
		final String gid = Integer.toString(readGroupId());
		final String mixed = accessModeCode();
		final String u = XmlNode.escape(readUrl());
		final String advice = getAdvisorBox().isSelected()?"t":"f";
		final String sep = "}}";
		// For group id 12, the first access mode, URLs "a b" and advice checked, the result is
		// "12}}ubpde}}a b}}t".
		return gid+sep+mixed+sep+u+sep+advice;
	}
	
	public static int parseGroupId(String settings) {
		// Braces are escaped because split takes a regular expression; field 0 is the group id,
		// which is "-1" when the field was left empty.
		final String [] argValues = settings.split("\\}\\}");
		return Integer.parseInt(argValues[0]);
	}

	public static boolean[] parseFlags(String settings) {
		final String [] argValues = settings.split("\\}\\}");
		// Field 1 is the access-mode code from accessModeCode, such as "ubpd".
		final boolean [] flags = ActionFilter.parseFlags(argValues[1]);
		return flags;  
	}
	public static String[] parseUrls(String settings) {
		final String [] argValues = settings.split("\\}\\}");
		// URLs are separated by single spaces inside field 2.
		final String [] urls = argValues[2].split(" ");
		return urls;				
	}
	public static boolean parseAdvisorAllowed(String settings) {
		final String [] argValues = settings.split("\\}\\}");
		// Only the exact text "t" counts as allowed; anything else gives false.
		return (argValues[3].equals("t"));				
	}

	
	private String readUrl() {
		final String g = getUrlField().getText();
		Messages.getPreferences().put(TOURNEY_URL_KEY, g);
		return g;
	}

	
	private int readGroupId() {
		// -1 stands for an empty field.
		int groupId = -1;
		final String g = getGroupIdField().getText();
		// The raw text is stored before parsing, so even text that fails to parse is kept for next
		// time.
		Messages.getPreferences().put(GROUP_ID_KEY, g);
		
		if (g.length()>0) {
			groupId = Integer.parseInt(g);
		}
		return groupId;
	}
	
	private String accessModeCode() {
		// Index 0 gives "ubpde", 1 gives "ubpd", 2 gives "ubp"; any other index, such as -1 when
		// nothing is selected, falls through to plain "ub".
		int mode = getAccessModeCombo().getSelectedIndex();
		String core = "ub";

		switch (mode) {
			case 0:
				return core + "pde"; 			
			case 1:
				return core + "pd";			
			case 2:
				return core + "p";			
				
		}
		return core;
		
	}
	
	private JTextField getUrlField() {		
		if (urlField == null) {
			urlField = new JTextField(Messages.getPreferences().get(TOURNEY_URL_KEY, ""),16);
		}
		return urlField;
	}	
	
	private JTextField getGroupIdField() {		
		if (groupIdField == null) {
			groupIdField = new JTextField(Messages.getPreferences().get(GROUP_ID_KEY, ""),16);
		}
		return groupIdField;
	}	
	
	private JCheckBox getAdvisorBox() {
		if (advisorBox == null) {
			// Starts checked, so the advice flag is "t" unless the user clears it.
			advisorBox = new JCheckBox("Allow Advisor and Hand Evaluator",true);
		}
		return advisorBox;
	}
	
	private JComboBox getAccessModeCombo() {
		if (accessModeCombo == null) {
			String[] modes = new String[] { "Purchased & Unexpired & Expired" , "Purchased & Unexpired", "Purchased"};
			accessModeCombo = new JComboBox(modes);
		}
		return accessModeCombo;
	}
}
