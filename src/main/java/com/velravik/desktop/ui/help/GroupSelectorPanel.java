/*
 * Shows a group picker above a user list: a bold title and a 240-pixel combo box whose first entry
 * is the all-groups label and whose other entries are the group manager's group names, indented
 * with spaces. Choosing an entry fires the combo's action listener, which clears the list and
 * fills it with that group's users, marking each one selected in the lobby window. Incoming rows
 * are filtered before they reach the inherited chat panel.
 */
package com.velravik.desktop.ui.help;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.layout.ComponentLayout;

public class GroupSelectorPanel extends UserListPanel {
	private LobbyWindow mainWindow;
	private JComboBox groupCombo;
	
	public GroupSelectorPanel(LobbyWindow mainWindow) {
		super(mainWindow);
		this.mainWindow = mainWindow;
	}
	
	@Override
	protected JPanel buildPanel() {
		JPanel panel = new JPanel(); 
		panel.setLayout(new ComponentLayout(0, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
		panel.add("", Box.createHorizontalStrut(35));
		panel.add("", new JLabel("<html><b>" + Messages.getString("OnlineUserGroupsPanel.GroupsTitle") + "</b></html>"));
		panel.add("", Box.createHorizontalStrut(5));
		panel.add("", getGroupCombo());
		panel.add("", Box.createHorizontalStrut(5));
		return panel;
	}
	
	/**
	 * Builds the combo once, wires its listener, then fills it; refreshGroups uses the field
	 * directly, so the combo must exist before refreshGroups is called.
	 */
	private JComboBox getGroupCombo() {
		if (groupCombo == null) {
			groupCombo = new JComboBox();
			groupCombo.setMinimumSize(new Dimension(240, 25));
			groupCombo.setPreferredSize(new Dimension(240, 25));
			class GroupSelectionListener implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					onGroupSelected();
				}
			}
			groupCombo.addActionListener(new GroupSelectionListener());
			refreshGroups();
		}
		return groupCombo;
	}
	
	public void refreshGroups() {
		groupCombo.removeAllItems();
		// The all-groups entry gets two leading spaces and each group gets four, so item text
		// never equals a bare group name.
		Iterator iterator = getGroupManager().getGroupNames().iterator();
		groupCombo.addItem("  " + GroupManager.ALL_GROUPS);
		while (iterator.hasNext()) {
			groupCombo.addItem("    " + (String) iterator.next());
		}
	}
	
	@Override
	protected void onGroupSelected() {
		String selectedGroup = (String) getGroupCombo().getSelectedItem();
		// A null or all-blank selection can occur while the combo is emptied or refilled, and is
		// ignored.
		if (selectedGroup == null || selectedGroup.length() == 0 || selectedGroup.trim().length() == 0) {
			return;
		}

		clearUsers();
		// The item is passed exactly as shown, leading spaces included.
		ArrayList<String> groupUsers = getGroupManager().getUsers(selectedGroup);
		for (String groupUser : groupUsers) {
			super.appendMessage(groupUser, "  -", "USER");
			mainWindow.setUserSelected(groupUser, true);
		}
	}
	
	@Override
	public void appendMessage(String from, String vpip, String currentSubClientNickName) {
		// The string "null" from the sender is replaced with the lobby label; rows for "results"
		// are dropped, and a null argument would throw a NullPointerException.
		if (vpip.equals("null"))  {
			vpip = " " + Messages.getString("OnlineUserGroupsPanel.Lobby");
		}
		if (!currentSubClientNickName.equals("results")) {
			getChatPanel().appendMessage(from, vpip, currentSubClientNickName);
		}
	}
	
	public void selectGroup(String groupName) {
		ArrayList<String> groupNames = getGroupManager().getGroupNames();
		// Index 0 of the combo holds the all-groups entry
		int i = 1;
		// With group names [a, b], selecting "b" sets index 2; a name that is not found leaves the
		// selection unchanged, and a repeated name ends on its last match.
		for (String groupName2: groupNames) {
			if (groupName2.equals(groupName)) {
				getGroupCombo().setSelectedIndex(i);
			}
			i++;
		}
	}
	
	/**
	 * Returns the padded combo text, or null if nothing is selected.
	 */
	public String getSelectedGroup() {
		return (String) getGroupCombo().getSelectedItem();
	}
	
	/**
	 * Re-selecting the current index makes JComboBox fire an action event, so onGroupSelected runs
	 * again and reloads the list.
	 */
	public void refreshSelection() {
		getGroupCombo().setSelectedIndex(getGroupCombo().getSelectedIndex());
	}
}
