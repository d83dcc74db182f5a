/*
 * Lays out the lobby's online-users area: a plain user list stacked above the group selector, with
 * a column of group option buttons to the right. The buttons work through the group selector and
 * the lobby window. Refresh re-runs the current group selection, Add and Delete change the groups
 * and rebuild the combo, and Show in Ratings copies the selected group's users into the ratings
 * panel. The groupMode flag decides which of the two lists receives incoming rows.
 */
package com.velravik.desktop.ui.help;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.dialog.BuyInValidator;

public class OnlineUsersPanel extends JPanel {
	private LobbyWindow frame;
	private UserListPanel userListPanel;
	private GroupSelectorPanel groupPanel;
	private JButton showInRatingsButton;
	private JButton deleteGroupButton;
	private JButton addGroupButton;
	private JButton refreshGroupButton;
	/**
	 * Starts false, so rows go to the plain user list until setGroupMode(true) is called.
	 */
	private boolean groupMode = false;
	private JPanel optionsPanel;
	
	public OnlineUsersPanel(LobbyWindow frameClass) {
		this.frame = frameClass;
		setLayout(new BorderLayout());
		JPanel panel = new JPanel(new GridLayout(2, 1, 5, 5));
		panel.add(getUserListPanel());
		panel.add(getGroupPanel());
		// The blank label takes the upper grid cell, so the options sit level with the group
		// selector.
		JPanel panel2 = new JPanel(new GridLayout(2, 1, 5, 5));
		panel2.add(new JLabel(" "));
		panel2.add(buildOptionsPanel());
		add(panel, BorderLayout.CENTER);
		add(panel2, BorderLayout.EAST);
	}

	private JPanel buildOptionsPanel() {
		if (optionsPanel == null) {
			// The grid has seven rows; in restricted mode two blank labels take the place of the
			// Add and Delete buttons, so the layout keeps its shape.
			optionsPanel = new JPanel(new GridLayout(7, 1, 0 ,4));
			optionsPanel.setBorder(BorderFactory.createEmptyBorder(25, 4, 4, 4));
			optionsPanel.add(new JLabel("<html>&nbsp;&nbsp;&nbsp;&nbsp;<b><u>" + Messages.getString("OnlineUsersPanel.GroupOptions") + "</u></b></html>"));
			optionsPanel.add(getShowInRatingsButton());
			optionsPanel.add(new JLabel(""));
			optionsPanel.add(new JLabel(""));
			optionsPanel.add(buildRefreshButton());
			if (!Messages.isRestricted()) {
				optionsPanel.add(getAddGroupButton());
				optionsPanel.add(getDeleteGroupButton());
			} else {
				optionsPanel.add(new JLabel(""));
				optionsPanel.add(new JLabel(""));
			}
		}
		return optionsPanel;
	}
	
	private JButton buildRefreshButton() {
		if (refreshGroupButton == null) {
			refreshGroupButton = new JButton(Messages.getString("OnlineUsersPanel.RefreshGroup"));
			class RefreshGroupListener implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// A single-shot Swing Timer turns the button back on after 2000 ms, which
					// limits refresh clicks to one every two seconds.
					class ReenableButtonListener implements ActionListener {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							refreshGroupButton.setEnabled(true);
						}
					}
					Timer timer = new Timer(2000, new ReenableButtonListener());
					timer.setRepeats(false);
					timer.start();
					refreshGroupButton.setEnabled(false);
					// Re-fires the combo's action event, so the selected group's users are fetched
					// again.
					getGroupPanel().refreshSelection();
				}
			}
			refreshGroupButton.addActionListener(new RefreshGroupListener());	
		}
		return refreshGroupButton;
	}
	
	/** Asks the lobby for the players again. */
	public void refresh() {
		frame.refresh();
	}

	public UserListPanel getUserListPanel() {
		if (userListPanel == null) {
			userListPanel = new UserListPanel(frame);
		}
		return userListPanel;
	}
	
	public GroupSelectorPanel getGroupPanel() {
		if (groupPanel == null) {
			groupPanel = new GroupSelectorPanel(frame);
		}
		return groupPanel;
	}
	
	public JButton getAddGroupButton() {
		if (addGroupButton == null) {
			addGroupButton = new JButton(Messages.getString("OnlineUsersPanel.AddGroup"));
			class AddGroupListener implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					String newGroup = JOptionPane.showInputDialog(frame, new JLabel(Messages.getString("OnlineUsersPanel.NameOfGroupToAdd")), Messages.getString("OnlineUsersPanel.AddGroup"), JOptionPane.QUESTION_MESSAGE);
					// A null result means the dialog was cancelled, so nothing is changed.
					if (newGroup == null) {
						 return;
					}
					// Names whose length falls outside 2 to 50 are rejected with the invalid-name
					// message.
					if (BuyInValidator.isValidLength(newGroup, 2, 50)) {
						// addGroup returning false is reported as a duplicate group; on success
						// the combo is rebuilt, then the new group is selected, which loads its
						// users.
						if (!getGroupPanel().getGroupManager().addGroup(newGroup)) {
							JOptionPane.showMessageDialog(frame, Messages.getString("OnlineUsersPanel.GroupAlreadyExistsError"), Messages.getString("OnlineUsersPanel.GroupNotPermitted"), JOptionPane.ERROR_MESSAGE);
						} else {
							getGroupPanel().refreshGroups();
							getGroupPanel().selectGroup(newGroup);
						}					
					} else {
						JOptionPane.showMessageDialog(frame, Messages.getString("OnlineUsersPanel.GroupNameInvalidError"), Messages.getString("OnlineUsersPanel.GroupNotPermitted"), JOptionPane.ERROR_MESSAGE);
					}
				}				
			}
			addGroupButton.addActionListener(new AddGroupListener());
		}
		return addGroupButton;
	}
	
	public JButton getDeleteGroupButton() {
		if (deleteGroupButton == null) {
			deleteGroupButton = new JButton(Messages.getString("OnlineUsersPanel.DeleteGroup"));
			class DeleteGroupListener implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Passes the selected combo text, leading spaces included, to removeGroup,
					// then rebuilds the combo.
					frame.getGroupManager().removeGroup(getGroupPanel().getSelectedGroup());
					getGroupPanel().refreshGroups();
				}					
			}
			deleteGroupButton.addActionListener(new DeleteGroupListener());			
		}
		return deleteGroupButton;
	}
	
	public JButton getShowInRatingsButton() {
		if (showInRatingsButton == null) {
			showInRatingsButton = new JButton(Messages.getString("OnlineUsersPanel.ShowInRatings"));
			class ShowInRatingsListener implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The ratings panel is cleared first so it holds only the selected group's
					// users, then it is redrawn and the lobby is asked to refresh.
					frame.getRatingsPanel().clear();
					Iterator iterator = frame.getGroupManager().getUsers(getGroupPanel().getSelectedGroup()).iterator();
					while (iterator.hasNext()) {
						frame.getRatingsPanel().add((String) iterator.next());
					}
					frame.getRatingsPanel().refresh();
					frame.refresh();
				}				
			}
			showInRatingsButton.addActionListener(new ShowInRatingsListener());
		}
		return showInRatingsButton;
	}

	public boolean isGroupMode() {
		return groupMode;
	}

	public void setGroupMode(boolean groupMode) {
		this.groupMode = groupMode;
	}
	
	/**
	 * Rows go to the group selector when groupMode is true and to the plain user list otherwise.
	 */
	public void showMessage(String from, String vpip, String currentSubClientNickName) {
		if (groupMode) {
			getGroupPanel().appendMessage(from, vpip, currentSubClientNickName);
		} else {
			getUserListPanel().appendMessage(from, vpip, currentSubClientNickName);
		}
	}
}
