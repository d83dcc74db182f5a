/*
 * Registration screen for an online tournament. It keeps a sorted set of entrant names and, on
 * each change, rebuilds the entrant list HTML and the tournament details HTML, then recomputes
 * which buttons are shown. The add and remove methods and setWaitingMessage all end in refresh.
 * setSelectedEntrant only stores the name, so the bold highlight and the register/unregister
 * choice change on the next refresh. Tournament data and state (connected, running, registration
 * open) come from the TournamentController given to the constructor, and the button actions send
 * register, start and cancel requests back to it. The HTML panes and the buttons are created
 * lazily and cached.
 */
package com.velravik.desktop.ui.dialog;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.controller.TournamentController;
import com.velravik.desktop.tournament.PayoutStructure;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentLevel;
import com.velravik.desktop.ui.html.HtmlPanel;
import com.velravik.desktop.ui.common.ColorPalette;
import com.velravik.desktop.ui.common.IconButton;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Registration panel for an online tournament: shows the tournament details,
 * the registered players and the register, start and disconnect buttons.
 */

public class TourneyRegistrationPanel extends BasePanel {
	HtmlPanel infoPane;

	HtmlPanel playersPane;

	JButton registerButton;
	JButton unregisterButton;
	JButton disconnectButton;
	JButton startGameButton;
	JButton cancelTourneyButton;

	/**
	 * A TreeSet keeps names in natural string order and drops duplicates, so the list is
	 * alphabetical and adding the same name twice counts once.
	 */
	SortedSet entrants = new TreeSet();

	/**
	 * Shown centred in the info pane below the heading. setWaitingMessage replaces it and triggers
	 * a rebuild.
	 */
	String waitingMessage = Messages.get("TourneyRegistration.WaitingForTournamentInformation");

	/**
	 * This name's presence in entrants decides whether register or unregister shows, and it is the
	 * name shown in bold in the list.
	 */
	String selectedEntrant;

	TournamentController controller;

	public TourneyRegistrationPanel(TournamentController con) {
		controller = con;
	}

	/** Only forwards the activation while the players pane has not been created yet. */
	@Override
	public void activate(OverlayPanel mainFrame){
		if(playersPane == null)
			super.activate(mainFrame);
	}
	public boolean canStartTournament(){
		Tournament info = getTournamentController().getTournament();
		if(info != null){
			info.getStructure().getMinEntrants();

			// While tournament data is loaded, fewer than two entrants always blocks the start.
			// Without data, only the controller state decides.
			if(entrantCount() < 2)
				return false;
		}
		return getTournamentController().isConnected()
			&& !getTournamentController().isRunning()
			&& getTournamentController().isRegistrationOpen();
	}

	public boolean canCancelTournament(){
		return getTournamentController().isConnected()
			&& !getTournamentController().isRunning()
			&& getTournamentController().isRegistrationOpen();
	}

	public void addEntrant(String entrant){
		entrants.add(entrant);
		refresh();
	}

	public void removeEntrant(String entrant){
		entrants.remove(entrant);
		refresh();
	}

	/**
	 * Adds every name before a single refresh, so a bulk load rebuilds the HTML once instead of
	 * once per name.
	 */
	public void addEntrants(String[] theEntrants){
		for(int i=0; i< theEntrants.length;i++){
			entrants.add(theEntrants[i]);
		}
		refresh();
	}

	public int entrantCount(){
		return entrants.size();
	}

	public void refresh(){
		// Rebuilds the entrant list, then the info HTML, whose entrant-count, prize and payout
		// rows read the set, then the buttons.
		updateEntrantList();
		updateInfoHtml();
		updateButtons();
	}

	public void setWaitingMessage(String message){
		waitingMessage = message;
		refresh();
	}

	public void setSelectedEntrant(String entrant){
		selectedEntrant = entrant;
	}

	@Override
	public JLabel getTitle(){
		return new JLabel(Messages.get("TourneyRegistration.OnlineTournamentRegistrationHeading"),SwingConstants.CENTER);
	}
	/** Overridden to get a custom look. */
	@Override
	protected JLabel createStyledHeader(){
		// getTitle returns a new label on each call, so styling it here changes only this header.
		JLabel header = getTitle();
		if(header == null){
			return null;
		}
		header.setFont(new Font("Arial", Font.BOLD, 16));
		header.setForeground(ColorPalette.ACCENT);
		return header;
	}

	@Override
	public JPanel buildContent(){
		// A new panel is made on each call, but the panes and buttons placed in it are cached, so
		// a second call moves the same components into the new panel.
		JPanel panel = new DialogPanel(new BorderLayout(5,5));
		panel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		panel.add(createInfoPanel(), BorderLayout.WEST);
		panel.add(createPlayersPanel(), BorderLayout.EAST);
		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		return panel;
	}

	private JPanel createButtonPanel(){
		JPanel registerPanel = new JPanel();
		// One row of three equal cells: start, disconnect, and the shared register/unregister
		// slot.
		registerPanel.setLayout(new GridLayout(1, 3, 6, 6));
		registerPanel.add(getStartGameButton());
		registerPanel.add(getDisconnectButton());

		registerPanel.add(createRegisterPanel());

		return registerPanel;
	}
	private JPanel createPlayersPanel(){
		JPanel playersPanel = new JPanel(new BorderLayout(5, 5));
		playersPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(Color.GRAY,
																														Color.BLACK),
																															   Messages.get("TourneyRegistration.RegisteredPlayers"), 4, 2,
				null, Color.WHITE), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		playersPanel.add(getPlayersPane(), BorderLayout.NORTH);
		return playersPanel;
	}

	private JPanel createInfoPanel(){
		JPanel infoPanel = new JPanel(new BorderLayout(5, 10));
		infoPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(Color.GRAY,
																														   Color.BLACK),
																															  Messages.get("TourneyRegistration.TournamentInformationTitle"), 4, 2,
					null, Color.WHITE), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		infoPanel.add(getInfoPane(),BorderLayout.NORTH);
		return infoPanel;
	}

	private JPanel createRegisterPanel(){
		JPanel registerPanel = new JPanel();
		// With a null layout, both buttons sit at the same absolute spot (x 20) and overlap.
		// updateButtons shows at most one of them, since unregister needs the name registered and
		// register needs it absent.
		registerPanel.setLayout(null);
		registerPanel.setBorder(null);
		registerPanel.add(getRegisterButton());
		registerPanel.add(getUnregisterButton());

		// Minimum, preferred and maximum sizes are pinned to the register button's size, because a
		// null layout computes no size of its own.
		Dimension registerButtonSize = getRegisterButton().getPreferredSize();
		registerPanel.setMinimumSize(registerButtonSize);
		registerPanel.setPreferredSize(registerButtonSize);
		registerPanel.setMaximumSize(registerButtonSize);

		return registerPanel;
	}

	private void updateButtons(){
		boolean isRegistered = entrants.contains(selectedEntrant);
		// Register shows only for a name not yet in the set, and only while the count differs from
		// the cap. For example, with a cap of 10 and 10 entrants it is hidden.
		boolean registrationAllowed = !isRegistered && entrants.size() != maxEntrants();

		getUnregisterButton().setVisible(isRegistered);
		getRegisterButton().setVisible(registrationAllowed);
		// Re-enabled on every refresh, which undoes the disabling done by its own click or by
		// cancelTournament. Its visibility then follows canStartTournament.
		getStartGameButton().setEnabled(true);
		getStartGameButton().setVisible(canStartTournament());
		getCancelButton().setVisible(canCancelTournament());
	}

	private int maxEntrants(){
		Tournament info = getTournamentController().getTournament();
		if(info != null){
			return info.getStructure().getMaxEntrants();
		}
		// With no tournament data, the cap is always 10 above the current count, so the count
		// never equals it and registration stays allowed.
		return entrants.size() + 10;
	}

	private void updateInfoHtml(){
		// The accent colour as a hex string, used in the font tag that opens the HTML.
		String s = ImageLoader.toHex(ColorPalette.ACCENT);
		StringBuffer sb = new StringBuffer();
		sb.append("<font color=" + s + ">");

		Tournament info = getTournamentController().getTournament();
		// With no tournament loaded, the pane gets a fixed error text and the rest of the build is
		// skipped.
		if(info == null){
			getInfoPane().setHtml("<html><b>NULL TournamentInfo!></b></html>");
			return;
		}
		if(info.isLobbyTournament()){
			sb.append("<center><b>"+ Messages.format("TourneyRegistration.LobbyPattern", new Object[]{info.getStructure().getLobbyName()}) + "</b></center>");
		} else {
			sb.append("<b><center>"+ Messages.get("TourneyRegistration.SingleTableOnlineTournament") + "</b>");
		}
		sb.append("<center>" + waitingMessage + "</center>");

		// Two-column layout: the left column holds maximum entrants, current entrants, players per
		// table and prize pool, and the right column holds buy-in, start chips and start level.
		// The payouts row spans both columns at the bottom.
		sb.append("<center><table cellpadding=2 cellspacing=2 width=100%>");
		sb.append("<tr><td><table cellspacing=0 cellpadding=0>");
		sb.append(maxEntrantsRow(info));
		sb.append(currentEntrantsRow());
		sb.append(playersPerTableRow(info));
		sb.append(prizePoolRow(info));
		sb.append("</table>");
		sb.append("</td><td valign=\"top\"><table width=100% cellpadding=0 cellspacing=0>");
		sb.append(buyInRow(info));
		sb.append(startChipsRow(info));
		sb.append(startLevelRow(info));
		if(info.isLobbyTournament()){
		} else {
		}
		sb.append("</table>");
		sb.append("</td></tr>");
		sb.append(payoutsRow(info));
		sb.append("</table></center>");

		getInfoPane().setHtml(sb.toString());
	}

	private String maxEntrantsRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td align=left>" + Messages.get("TourneyRegistration.MaximumEntrantsTitle") + "</td>");
		sb.append("<td align=right>" + info.getStructure().getMaxEntrants() + "</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	private String currentEntrantsRow(){
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td align=left>" + Messages.get("TourneyRegistration.CurrentEntrantsTitle") + "</td>");
		sb.append("<td align=right>" +  entrants.size()+ "</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	private String prizePoolRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		// The pool is prizePoolFor(count) plus the per-entrant pool times the count. For example,
		// if prizePoolFor(4) is 100 and the per-entrant pool is 5, four entrants give 100 + 20 =
		// 120.
		double totalPrizePool = info.getStructure().prizePoolFor(entrants.size()) + (info.getStructure().getPoolPerEntrant() * entrants.size());
		sb.append("<tr><td align=left>" + Messages.get("TourneyRegistration.TotalPrizePoolTitle") + "</td>");
		sb.append("<td align=right>" + Action.formatCash(totalPrizePool) + "</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	private String notesRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td colspan=2>");
		sb.append(info.getStructure().getDescription());
		sb.append("</td></tr>");
		return sb.toString();
	}

	private String buyInRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td align=center>" + Messages.get("TourneyRegistration.BuyInTitle") + "</td></tr>");
		// The buy-in is printed as returned, without formatCash. It is followed by either the
		// italic play-money label or the other currency label.
		sb.append("<tr><td align=center>" + info.getStructure().getBuyIn() +" ");
		if(info.getStructure().isPlayMoney()){
			sb.append("<i>" + Messages.get("TourneyRegistration.PlayMoney") + "</i>");
		} else {
			sb.append(Messages.get("TourneyRegistration.PGX"));
		}
		sb.append("</td></tr>");
		return sb.toString();
	}

	private String startChipsRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td align=center>" + Messages.get("TourneyRegistration.StartChipsTitle") + "</td></tr>");
		sb.append("<tr><td align=center>" + Action.formatCash(info.getStructure().getStartChips()));
		sb.append("</td></tr>");
		return sb.toString();
	}

	private String startLevelRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		int startLevel = info.getStructure().getStartLevel();
		// Start levels are one-based and getLevel takes a zero-based index, so start level 1 reads
		// entry 0.
		TournamentLevel level = info.getStructure().getLevel(startLevel -1);
		sb.append("<tr><td align=center>" + Messages.get("TourneyRegistration.StartLevelTitle") + " " +  startLevel + "</td></tr>");
		sb.append("<tr><td align=center>"+ Action.formatCash(level.getSmallBlind()));
		sb.append(" - " + Action.formatCash(level.getBigBlind()));
		sb.append("</td></tr>");
		return sb.toString();
	}

	private String tableSizeHeaderRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td align=center>" + Messages.get("TourneyRegistration.PlayersPerTableTitle") + "</td><tr>");
		sb.append("<tr><td align=center>" + info.getStructure().getPlayersPerTable() +"</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	private String playersPerTableRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td align=left>" + Messages.get("TourneyRegistration.PlayersPerTableTitle") + "</td>");
		sb.append("<td align=right>" + info.getStructure().getPlayersPerTable() +"</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	private String levelLengthCenteredRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		int length = info.getStructure().getLevelLength();
		String unit = info.getStructure().getLevelLengthUnit();
		sb.append("<tr><td align=center>" + Messages.get("TourneyRegistration.LevelLengthTitle") + "</td></tr>");
		sb.append("<tr><td align=center>" + length + " " +  unit + "</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	private String levelLengthRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		int length = info.getStructure().getLevelLength();
		String unit = info.getStructure().getLevelLengthUnit();
		sb.append("<tr><td align=left>" + Messages.get("TourneyRegistration.LevelLengthTitle") + "</td>");
		sb.append("<td align=right>" + length + " " +  unit + "</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	private String payoutsRow(Tournament info){
		StringBuffer sb = new StringBuffer();
		int playerCount = entrants.size();
		// Payouts are shown for at least the minimum entrant count. For example, with 2 entrants
		// and a minimum of 6, the structure for 6 players is used.
		if(playerCount < info.getStructure().getMinEntrants()){
			playerCount = info.getStructure().getMinEntrants();
		}
		PayoutStructure pout = info.getStructure().getPayoutStructure(playerCount);
		sb.append("<tr><td colspan=\"2\" align=\"center\"><b>" + Messages.get("TourneyRegistration.PayoutsTitle") + " </b>");
		if(pout != null){
			for(int i=0;i<pout.getPlaceCount();i++){
				// Places are one-based, so i runs from 0 and payoutFor gets i + 1. The separator
				// goes between entries, not after the last one.
				sb.append(pout.payoutFor(i + 1) + "%");
				if(i+1 < pout.getPlaceCount()){
					sb.append(Messages.get("TourneyRegistration.PayoutSeparaterString"));
				}
			}
		} else {
			// A missing structure only logs a warning, and the row still renders with just the
			// heading.
			Logger2.warn("NULL PAYOUTS");
		}
		sb.append("</td></tr>");
		return sb.toString();
	}

	private void updateEntrantList(){
		StringBuffer sb = new StringBuffer();
		String color = ImageLoader.toHex(ColorPalette.ACCENT);
		sb.append("<table width=100% border=0 cellspacing=0 cellpadding=3>\n");
		for(Iterator it = entrants.iterator(); it.hasNext();){
			String entrant = (String)it.next();
			// Each name is escaped before it goes into the HTML, so a name containing < or & shows
			// as text rather than markup.
			String name = escapeHtml(entrant);
			if(entrant.equals(selectedEntrant)){
				name = "<b>" + name + "</b>";
			}
			// Rows follow TreeSet iteration order, so the list is alphabetical.
			sb.append("<tr><td><font color=" + color + " size=-1 face=arial>" + name + "</td></tr>\n");
		}
		sb.append("</table>\n");
		getPlayersPane().setHtml(sb.toString());
	}

	/**
	 * Escapes the five HTML-significant characters. For example, a<b becomes a&lt;b. A null text
	 * throws NullPointerException.
	 */
	private static String escapeHtml(String text){
		StringBuffer out = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private HtmlPanel getPlayersPane(){
		if(playersPane == null){
			// init runs before getView is used. The 200x200 preferred size sets the width of the
			// east column.
			playersPane = new HtmlPanel();
			playersPane.init();
			playersPane.getView().setFocusable(false);
			playersPane.setPreferredSize(new Dimension(200, 200));
		}
		return playersPane;
	}

	private JButton getDisconnectButton(){
		if(disconnectButton == null){
			disconnectButton = new IconButton("disconnect.png",Messages.get("TourneyRegistration.DisconnectToolTip"));

			class DisconnectListener implements ActionListener {
				public void actionPerformed(ActionEvent event){
					// The cancel prompt appears only when canCancelTournament is true. In every
					// case the lobby is refreshed afterwards.
					if(canCancelTournament()){
						int option = JOptionPane.showConfirmDialog(disconnectButton,
								"Would you like to cancel the tournament?",
								"Cancel Tournament?",
								JOptionPane.YES_NO_OPTION);
						if(option == JOptionPane.YES_OPTION){
							cancelTournament();
						}
						// Clears the busy flag after the prompt, whatever the answer.
						AppController.getInstance().setBusy(false);
				    }
					AppController.getInstance().refreshLobby();
				}
			}
			disconnectButton.addActionListener(new DisconnectListener());
		}
		return disconnectButton;
	}

	private JButton getStartGameButton(){
		if(startGameButton == null){
			startGameButton = new IconButton("start-game.png",Messages.get("TourneyRegistration.StartGameToolTip"));

			class StartGameListener implements ActionListener {
				public void actionPerformed(ActionEvent event){
					getTournamentController().startTournament();
					// Disabled to stop a second start request until updateButtons re-enables it on
					// the next refresh.
					startGameButton.setEnabled(false);
				}
			}
			startGameButton.addActionListener(new StartGameListener());
			startGameButton.setVisible(false);
		}
		return startGameButton;
	}

	private void cancelTournament(){
		// Sends the cancel request, then disables both the cancel and start buttons. A later
		// refresh re-enables start only.
		getTournamentController().cancel();
		getCancelButton().setEnabled(false);
		getStartGameButton().setEnabled(false);
	}

	private JButton getCancelButton(){
		if(cancelTourneyButton == null){
			cancelTourneyButton = new JButton("Cancel Tournament");

			class CancelTourneyListener implements ActionListener {
				public void actionPerformed(ActionEvent event){
					cancelTournament();
				}
			}
			cancelTourneyButton.addActionListener(new CancelTourneyListener());
			// Initial visibility reflects the controller state at creation, and updateButtons
			// keeps it current after that.
			cancelTourneyButton.setVisible(canCancelTournament());
		}
		return cancelTourneyButton;
	}

	private JButton getRegisterButton(){
		if(registerButton == null){
			registerButton = new IconButton("register.png",Messages.get("TourneyRegistration.RegisterToolTip"));

			class RegisterListener implements ActionListener {
				public void actionPerformed(ActionEvent event){
					// Only sends the request. Which of the two buttons shows is recomputed on the
					// next refresh.
					getTournamentController().setRegistered(true);
				}
			}
			registerButton.addActionListener(new RegisterListener());
			// Placed and sized by hand because the null-layout register panel does neither. Its
			// position matches the unregister button, so the two share one slot.
			registerButton.setLocation(20,0);
			registerButton.setSize(registerButton.getPreferredSize());
			registerButton.setVisible(true);
		}
		return registerButton;
	}

	private JButton getUnregisterButton(){
		if(unregisterButton == null){
			unregisterButton = new IconButton("unregister.png",Messages.get("TourneyRegistration.UnregisterToolTip"));

			class UnregisterListener implements ActionListener {
				public void actionPerformed(ActionEvent event){
					getTournamentController().setRegistered(false);
				}
			}
			unregisterButton.addActionListener(new UnregisterListener());
			unregisterButton.setLocation(20,0);
			unregisterButton.setSize(unregisterButton.getPreferredSize());
			// Hidden at first. updateButtons shows it once the selected name is in the entrant
			// set.
			unregisterButton.setVisible(false);
		}
		return unregisterButton;
	}

	private HtmlPanel getInfoPane(){
		if(infoPane == null){
			infoPane = new HtmlPanel();
			infoPane.init();
			infoPane.getView().setFocusable(false);
			// Wider than the players pane (350 against 200) because it holds the two-column
			// details table in the west region.
			infoPane.setPreferredSize(new Dimension(350, 200));
		}
		return infoPane;
	}

	private TournamentController getTournamentController(){
		return controller;
	}
}
