/*
 * Shows the table list of an online tournament in a standings view and lets the user join a table,
 * either with the join button or by double-clicking a row. A tournament given to setTournamentInfo
 * feeds the shared table model, and its row-to-table-number mapping decides both when the join
 * button is enabled and which table is joined. Joining closes the panel and passes the table
 * number to the OnlineTable set through setSeatingPanel, so that setter has to be called before
 * any join. The content panel and the join and cancel buttons are built lazily and cached, but
 * createButtonPanel makes a new lobby button on every call.
 */
package com.velravik.desktop.ui.dialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.StandingsPanel;
import com.velravik.desktop.tournament.StandingsTableModel;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.controller.OnlineTable;

/**
 * Lists the tables of an online tournament and lets the user join one.
 */

public class TableViewerPanel extends BasePanel {
	private String componentName;
	private OnlineTable seatingPanel;
	private List tableRows;

	private JButton joinButton;
	private JButton cancelButton;
	/**
	 * The model and view are created with the panel, so setTournamentInfo works before
	 * buildContent. The model maps each view row to a table number, and a negative number marks a
	 * row that cannot be joined.
	 */
	private StandingsTableModel tableModel = new StandingsTableModel(null);
	private StandingsPanel tableView = new StandingsPanel(tableModel, "");

	private JPanel contentPanel;

	private JLabel titleLabel;

	JLabel waitingLabel = new JLabel(Messages.get("TourneyTableViewer.WaitingForTableList"));

	public TableViewerPanel(){
		// Cell selection is turned on, and getSelectedRow still reports the row of the selected
		// cell, which the handlers read.
		tableView.getTable().setCellSelectionEnabled(true);
		tableView.setEnabled(true);
		initListeners();
	}

	@Override
	public void activate(OverlayPanel mainFrame){
		super.activate(mainFrame);
	}

	@Override
	public JLabel getTitle(){
		if(titleLabel == null)
			titleLabel = new JLabel(Messages.get("TourneyTableViewer.OnlineTournament"), SwingConstants.CENTER);
		return titleLabel;
	}

	@Override
	public JPanel buildContent(){
		// Built once and cached, so repeated calls return the same panel and the same button
		// instances.
		if(contentPanel == null){
			contentPanel = new DialogPanel(new BorderLayout(8, 8));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(18,18,18,18));
			contentPanel.add(tableView,BorderLayout.CENTER);
			contentPanel.add(new JLabel(Messages.get("TourneyTableViewer.DoubleClickTableToJoin"),SwingConstants.CENTER),BorderLayout.NORTH);
			contentPanel.add(createButtonPanel(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	public JPanel createButtonPanel(){
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		// The 150-pixel struts on both outer edges and the glue on each side keep the three
		// buttons centred, with 20-pixel gaps between them.
		buttonPanel.add(Box.createHorizontalStrut(150));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(getJoinButton());
		buttonPanel.add(Box.createHorizontalStrut(20));
		buttonPanel.add(createLobbyButton());
		buttonPanel.add(Box.createHorizontalStrut(20));
		buttonPanel.add(getCancelButton());
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(Box.createHorizontalStrut(150));
		return buttonPanel;
	}

	public JButton getJoinButton(){
		if(joinButton == null){
			joinButton = new JButton(Messages.get("TourneyTableViewer.JoinButton"));
			class JoinListener implements ActionListener {
				public void actionPerformed(ActionEvent ae){
					joinSelectedTable();
				}
			}
			joinButton.addActionListener(new JoinListener());
			// Starts disabled. The selection handler enables it only when the selected row maps to
			// a table number of zero or more.
			joinButton.setEnabled(false);
		}
		return joinButton;
	}
	public JButton createLobbyButton(){
		JButton lobbyButton = new JButton(Messages.get("TourneyTableViewer.ReturnToLobbyButton"));
		class ReturnToLobbyListener implements ActionListener {
			public void actionPerformed(ActionEvent event){
				returnToLobby();
			}
		}
		lobbyButton.addActionListener(new ReturnToLobbyListener());
		return lobbyButton;
	}

	public JButton createCancelButton(){
		JButton button = new JButton("Cancel");
		class CancelListener implements ActionListener {
			public void actionPerformed(ActionEvent event){
				close(true);
			}
		}
		button.addActionListener(new CancelListener());
		return button;
	}
	private void joinSelectedTable(){
		// The button path and the double-click path both end here. No selection (-1) or a negative
		// table number returns early, and the panel stays open.
		int selectedInd = tableView.getTable().getSelectedRow();
		if(selectedInd < 0)
			return;
		int tableNumber = tableModel.getTableNumber(selectedInd);
		if(tableNumber < 0)
			return;

		// Closes first, then observes. The seating panel must already be set, or the observe call
		// fails on null.
		close(true);
		getSeatingPanel().observe(tableNumber);
	}

	private void returnToLobby(){
		close(true);
		// Shows the lobby, then asks the controller to reload its contents.
		AppController.getInstance().getLobbyController().showLobby();
		AppController.getInstance().refreshLobby();
	}

	@Override
	public void setName(String name){
		// Keeps the name in this class's own field, so getName returns only what was stored here.
		componentName = name;
	}

	@Override
	public String getName(){
		return componentName;
	}

	public void setSeatingPanel(OnlineTable c){
		// joinSelectedTable calls observe on this object, so it must be set before the user can
		// join.
		seatingPanel = c;
	}

	public OnlineTable getSeatingPanel(){
		return seatingPanel;
	}

	public void setTournamentInfo(Tournament info){
		// Only swaps the tournament in the shared model. The join button is re-evaluated on the
		// next selection change, not here.
		tableModel.setTournament(info);
	}

	private void initListeners(){
		class SelectionHandler implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent event){
				// Skips events fired while the selection is still changing, so the button updates
				// once the selection settles.
				if(event.getValueIsAdjusting()) return;
				int selectedInd = tableView.getTable().getSelectedRow();
				if(selectedInd != -1){
					int tableNumber = tableModel.getTableNumber(selectedInd);
					getJoinButton().setEnabled(tableNumber >= 0);
				} else {
					getJoinButton().setEnabled(false);
				}
			}
		}
		// Attached to the selection model, so selection by keyboard and by mouse both update the
		// join button.
		tableView.getTable().getSelectionModel().addListSelectionListener(new SelectionHandler());

		class TableMouseListener extends MouseAdapter {
			public void mouseClicked(MouseEvent e){
			 int selectedInd = tableView.getTable().getSelectedRow();
			 if(selectedInd != -1){
				 int tableNumber = tableModel.getTableNumber(selectedInd);
				 // Only a double click joins. A single click leaves the work to the selection
				 // handler.
				 if (!(e.getClickCount() == 2 && selectedInd >= 0))
					 return;
				 joinSelectedTable();
			 }
			}
		 }
		 tableView.getTable().addMouseListener(new TableMouseListener());
	 }

	 public void setCancelVisible(boolean visible){
		 // Goes through the lazy getter, so this works whether or not buildContent has run yet.
		 getCancelButton().setVisible(visible);
	 }

	 private JButton getCancelButton(){
		 if(cancelButton == null)
			 cancelButton = createCancelButton();
		 return cancelButton;
	 }
}
