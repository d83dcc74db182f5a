/*
 * Shows a summary of one player's tournament result, with buttons whose choice depends on whether
 * the tournament is finished. buildContent builds an HTML summary from Tournament queries for that
 * player name, along with a button row. A finished tournament gets one button, which returns to
 * the lobby or the main menu. A running one gets a quit button that aborts first and a continue
 * button that only closes the overlay. focusInput checks the same isFinished state, so focus lands
 * on a button that is actually shown. All navigation goes through the AppController singleton.
 */
package com.velravik.desktop.ui.dialog;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.ui.html.HtmlPanel;
import com.velravik.desktop.ui.common.ColorPalette;
import com.velravik.desktop.ui.common.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TournamentOverOverlay extends BasePanel {

  /**
   * The three buttons are created once per instance. createButtonPanel adds only lobbyButton when
   * the tournament is finished, and otherwise adds quitButton and continueButton.
   */
  private JButton continueButton = new JButton(Messages
      .getString("TournamentOverOverlay.ContinueTournamentButton")); //$NON-NLS-1$

  private JButton quitButton = new JButton(Messages
      .getString("TournamentOverOverlay.QuitTournamentButton")); //$NON-NLS-1$

  private JButton lobbyButton = new JButton(Messages.getString("TournamentOverOverlay.BackToLobbyButton")); //$NON-NLS-1$

  private Tournament tournament = null;

  private String playerName = null;

  public TournamentOverOverlay(Tournament tournament, String playerName) {
    super();
    this.tournament = tournament;
    this.playerName = playerName;
  }

  @Override
  public void activate(OverlayPanel panel) {
    setOverlay(panel);
    initLayout();
  }

  @Override
  public JLabel getTitle() {
    return new JLabel(Messages.getString("TournamentOverOverlay.TournamentSummaryHeading"), //$NON-NLS-1$
        SwingConstants.CENTER);
  }

  private JPanel createSummaryPanel() {
    HtmlPanel summary = new HtmlPanel();
    // Takes the HTML view out of keyboard focus, and focusInput moves focus to a button instead.
    // The preferred size of 400 by 240 sets the summary area in the layout.
    summary.getView().setFocusable(false);
    summary.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    summary.getView().setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    summary.setHtml(buildSummaryHtml());
    summary.getScrollPane().setBorder(BorderFactory.createEmptyBorder());
    summary.setPreferredSize(new Dimension(400, 240));
    return summary;
  }

  /**
   * Reads every figure up front, then writes one of two bodies. When place is -1 it writes a
   * single centered heading. Otherwise it writes a heading, a placement line, an optional prize
   * line and a net result line.
   */
  private String buildSummaryHtml() {
    String tournyName = tournament.getDescriptor().getName();
    double prizePool = tournament.getPrizePool();
    int place = tournament.getFinishPosition(playerName);
    int players = tournament.getPlayerCount();
    boolean isWin = tournament.isWinner(playerName);
    double net = tournament.getNetWinnings(playerName);
    double won = tournament.getPrize(playerName);

    StringBuffer sb = new StringBuffer();
    sb.append("<html>"); //$NON-NLS-1$
    sb.append("<body color=\"" + ImageLoader.toHtmlColor(ColorPalette.FOREGROUND) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$

    if (place == -1) {
      sb.append("<h3 align=\"center\">" + Messages.getString("TournamentOverOverlay.TournamentOver") //$NON-NLS-1$ //$NON-NLS-2$
          + "</h3>"); //$NON-NLS-1$
    } else {

      // Heading order: a win comes first, then any positive prize, then out of the money.
      if (isWin) {
        sb.append("<h3 align=\"center\">" + Messages.getString("TournamentOverOverlay.YouWonTitle") //$NON-NLS-1$ //$NON-NLS-2$
            + "</font></h3>"); //$NON-NLS-1$
      } else if (won > 0) {
        sb.append("<h3 align=\"center\">" //$NON-NLS-1$
            + Messages.getString("TournamentOverOverlay.FinishedInTheMoneyTitle") + "</h3>"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        sb.append("<h3 align=\"center\">" //$NON-NLS-1$
            + Messages.getString("TournamentOverOverlay.FinishedOutOfTheMoneyTitle") + "</h3>"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      sb.append("<p align=\"center\">"); //$NON-NLS-1$
      // Winners get the player count and tournament name. Every other finish uses
      // FinishedInTheMoneyPattern with the ordinal place, so place 3 of 9 passes "3rd", 9 and the
      // name.
      if (isWin) {
        sb.append(Messages.format("TournamentOverOverlay.YouWonPattern", //$NON-NLS-1$
            new Object[]{new Integer(players), tournyName}));
      } else {
        sb
            .append(Messages
                .format(
                    "TournamentOverOverlay.FinishedInTheMoneyPattern", new Object[]{withOrdinalSuffix(place), new Integer(players), tournyName})); //$NON-NLS-1$
      }
      sb.append("</p>"); //$NON-NLS-1$
      // This line appears only when a prize was won, and it shows the prize against the whole
      // prize pool.
      if (won > 0) {
        sb.append("<p align=\"center\">"); //$NON-NLS-1$
        sb
            .append(Messages
                .format(
                    "TournamentOverOverlay.WonOutOfTotalPrizePoolPattern", new Object[]{Action.formatCash(won), Action.formatCash(prizePool)})); //$NON-NLS-1$ 
        sb.append("</p>"); //$NON-NLS-1$
      }

      sb.append("<p align=\"center\">"); //$NON-NLS-1$
      // The amount is never negative, and the sign of net picks the pattern instead. Example: net
      // -25 gives LostPattern with formatCash(25), and net 0 gives BuyBackPattern with a zero
      // amount.
      Object[] amt = new Object[]{Action.formatCash(Math.abs(net))};

      if (net > 0) {
        sb.append(Messages.format("TournamentOverOverlay.ProfitPattern", amt)); //$NON-NLS-1$
      } else if (net < 0) {
        sb.append(Messages.format("TournamentOverOverlay.LostPattern", amt)); //$NON-NLS-1$
      } else {
        sb.append(Messages.format("TournamentOverOverlay.BuyBackPattern", amt)); //$NON-NLS-1$
      }
      sb.append("</p>"); //$NON-NLS-1$
    }
    sb.append("</body>"); //$NON-NLS-1$
    sb.append("</html>"); //$NON-NLS-1$
    return sb.toString();
  }

  private String withOrdinalSuffix(int value) {
    StringBuffer sb = new StringBuffer();
    sb.append(value);
    // i is the last digit, so value % 100 - i is the tens part of the last two digits, and it
    // equals 10 only when the tens digit is 1. Example: 21 gives 21 - 1 = 20, so i = 1 picks
    // "21st". 112 gives 12 - 2 = 10, so the result is "112th".
    int i = value % 10;
    // 11th, 12th, 13th (also 111th, 212th, ...) take "th"
    if (value % 100 - i == 10) {
      sb.append("th"); //$NON-NLS-1$
    } else {
      switch (i) {
        case 1 :
          sb.append("st"); //$NON-NLS-1$
          break;
        case 2 :
          sb.append("nd"); //$NON-NLS-1$
          break;
        case 3 :
          sb.append("rd"); //$NON-NLS-1$
          break;
        default :
          sb.append("th"); //$NON-NLS-1$
          break;
      }
    }
    return sb.toString();
  }

  @Override
  public void focusInput() {
    // Focuses the button that createButtonPanel adds for the same state: lobbyButton when
    // finished, otherwise quitButton.
    if (tournament.isFinished()) {
      lobbyButton.requestFocus();
    } else {
      quitButton.requestFocus();
    }
  }

  private JPanel createButtonPanel() {
    JPanel container = new JPanel();
    container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));

    container.add(Box.createHorizontalGlue());
    // A finished tournament offers only one button, wired to continueTournament. A running one
    // offers quit, which aborts and then leaves, and continue, which closes the overlay.
    if (tournament.isFinished()) {
      class LobbyListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
          continueTournament();
        }

      }
      lobbyButton.addActionListener(new LobbyListener());
      container.add(lobbyButton);
    } else {
      class QuitListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
          quitTournament();
        }

      }
      quitButton.addActionListener(new QuitListener());
      container.add(quitButton);
      container.add(Box.createHorizontalStrut(20));

      class ContinueListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
          onBackToLobby();
        }

      }
      continueButton.addActionListener(new ContinueListener());
      container.add(continueButton);
    }
    container.add(Box.createHorizontalGlue());
    return container;
  }

  @Override
  public JPanel buildContent() {
    // In the BorderLayout the summary goes in NORTH and the buttons in SOUTH, so any extra height
    // stays empty in the middle instead of stretching either part.
    JPanel buttons = createButtonPanel();
    JPanel description = createSummaryPanel();
    DialogPanel container = new DialogPanel();
    container.setLayout(new BorderLayout(5, 5));
    container.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    container.add(description, BorderLayout.NORTH);
    container.add(buttons, BorderLayout.SOUTH);
    return container;
  }

  /**
   * Used once the tournament is finished. It clears the running flag and shows the lobby if one is
   * available, otherwise it shows the main menu. On the main-menu path the flag is left unchanged.
   */
  private void continueTournament() {
    if (AppController.getInstance().isLobbyAvailable()) {
      AppController.getInstance().setTournamentRunning(false);
      AppController.getInstance().showLobby();
    } else {
      AppController.getInstance().showMainMenu();
    }
  }

  /**
   * Aborts the tournament first, then leaves to the lobby or, when no lobby is available, the main
   * menu. Unlike continueTournament, it does not clear the running flag here.
   */
  private void quitTournament() {
    AppController.getInstance().abortTournament();
    if (AppController.getInstance().isLobbyAvailable()) {
      AppController.getInstance().showLobby();
    } else {
      AppController.getInstance().showMainMenu();
    }
  }

  /**
   * Bound to continueButton. It only calls close(true), without aborting the tournament or
   * changing screens.
   */
  private void onBackToLobby() {
    close(true);
  }

}
