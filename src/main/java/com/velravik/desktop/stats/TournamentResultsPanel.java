/*
 * Shows one tournament's results as a black title banner above four tabs: standings, an HTML
 * summary, blind levels and payouts. The constructor builds each part once, and showTournament,
 * given a non-null tournament and a hero name, refills them all: the standings table gets the
 * tournament and selects the hero's row, the title is rebuilt from the matching session, and the
 * three HTML panes get markup built by the tournament and its structure. The HTML panes and the
 * title label are created lazily by their getters, so later calls reuse the components already
 * placed in the layout.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.ui.html.HtmlPanel;
import com.velravik.desktop.ui.common.TitleLabel;
import com.velravik.desktop.ui.help.StandingsTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class TournamentResultsPanel extends JPanel {
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    private StandingsTable standingsTable;
    private JLabel titleLabel;
    private HtmlPanel levelsPanel = null;
    private HtmlPanel payoutsPanel = null;
    private HtmlPanel summaryPanel = null;

//------------------------------------------------------------------------------
//
// Methods
//
//------------------------------------------------------------------------------

    public TournamentResultsPanel() {
        super();

        setLayout(new BorderLayout(6, 6));
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // Creating the title here gives updateStandings a label to write into.
        add(titlePane(), BorderLayout.NORTH);

        JTabbedPane mainPane = new JTabbedPane();

        mainPane.add(Messages.getString("Stats.TournamentResultsPanel.Standings"), standingsPane());
        mainPane.add(Messages.getString("Stats.TournamentResultsPanel.Summary"), summaryPane());
        mainPane.add(Messages.getString("Stats.TournamentResultsPanel.Levels"), levelsPane());
        mainPane.add(Messages.getString("Stats.TournamentResultsPanel.Payouts"), payoutsPane());

        add(mainPane, BorderLayout.CENTER);
    }

    private JComponent standingsPane() {
        // Sortable but disabled and unfocusable, so the table is for viewing only; the hero's row
        // is marked through the selection model instead.
        standingsTable = new StandingsTable();
        standingsTable.setSortable(true);
        standingsTable.setFocusable(false);
        standingsTable.setEnabled(false);

        JScrollPane sp = new JScrollPane(standingsTable);

        // Sized for ten rows plus the header and a 2-pixel margin: a 20-pixel header and 16-pixel
        // rows give 2 + 20 + 160 = 182.
        int height = 2 + (int) standingsTable.getTableHeader().getPreferredSize().getHeight() + (10 * standingsTable.getRowHeight());

        sp.setMinimumSize(new Dimension(350, height));
        sp.setPreferredSize(new Dimension(350, height));

        sp.setBackground(Color.WHITE);
        sp.getViewport().setBackground(Color.WHITE);

        return sp;
    }

    private HtmlPanel levelsPane() {
        // Created on first call; later calls from updateLevels return the same panel placed in the
        // Levels tab.
        if (levelsPanel == null) {
            levelsPanel = new HtmlPanel();

            levelsPanel.getTextComponent().setFocusable(false);
            levelsPanel.setPreferredSize(new Dimension(200, 100));
        }

        return levelsPanel;
    }

    private HtmlPanel payoutsPane() {
        if (payoutsPanel == null) {
            payoutsPanel = new HtmlPanel();

            payoutsPanel.getTextComponent().setFocusable(false);
            payoutsPanel.setPreferredSize(new Dimension(200, 100));
        }

        return payoutsPanel;
    }

    private HtmlPanel summaryPane() {
        if (summaryPanel == null) {
            summaryPanel = new HtmlPanel();

            summaryPanel.getTextComponent().setFocusable(false);
            summaryPanel.setPreferredSize(new Dimension(200, 100));
        }

        return summaryPanel;
    }

    public void showTournament(Tournament tn, String heroName) {
        // A null tournament leaves every pane showing what it had.
        if (tn != null) {
            updateStandings(tn, heroName);
            updateLevels(tn);
            updatePayouts(tn);
            updateSummary(tn, heroName);
        }
    }

    private void updateStandings(Tournament tn, String heroName) {
        standingsTable.setTournament(tn);

        if (tn != null) {
            // Places count from 1 while table rows count from 0, so first place selects row 0.
            int heroPlace = tn.getPlace(heroName);

            if (heroPlace >= 0) {
                standingsTable.getSelectionModel().setSelectionInterval(heroPlace - 1, heroPlace - 1);
            }
        }

        // The banner is refreshed here rather than in showTournament, so it follows each standings
        // change.
        titleLabel.setText(buildTitleHtml(tn, heroName));
    }

    private void updateLevels(Tournament tn) {
        if (tn != null) {
            String html = tn.getStructure().buildLevelsHtml(tn.isNoLimit());

            levelsPane().setHtml(html);
        }
    }

    private void updatePayouts(Tournament tn) {
        // Payout markup depends on how many players entered and on the buy-in.
        String html = tn.getStructure().buildPayoutsHtml(tn.getPlayerCount(), tn.getBuyIn());

        payoutsPane().setHtml(html);
    }

    private void updateSummary(Tournament tn, String heroName) {
        // The summary is built per hero, so the same tournament can read differently for different
        // hero names.
        String html = tn.getSummaryHtml(heroName);

        summaryPane().setHtml(html);
    }

    private JComponent titlePane() {
        if (titleLabel == null) {
            titleLabel = new TitleLabel(0.5, "<html></html>", JLabel.CENTER);
            titleLabel.setBackground(Color.BLACK);
            titleLabel.setForeground(Color.WHITE);
            titleLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }

        return titleLabel;
    }

    private String buildTitleHtml(Tournament tn, String heroName) {
        if (tn == null) {
            return "";
        }

        // Times and site name come from the session registered for this tournament id, while the
        // structure name and buy-in come from the tournament.
        TournamentSession session = TournamentSession.findByTournamentId(tn.getId());

        StringBuffer sb = new StringBuffer();

        sb.append("<html>");
        sb.append("<div align=\"center\">");

        sb.append("<h3><b>");

        String key = "Stats.TournamentResultsPanel.TitleAtSitePattern";

        // The pattern receives the structure name, then the site name.
        Object[] args = {tn.getStructure().getName(), session.getSiteName()};

        sb.append(Messages.format(key, args));

        sb.append("</b></h3>");

        sb.append("<table width=\"100%\" align=\"center\" cellpadding=\"2\" cellspacing=\"2\">");

        sb.append("<tr>");
        sb.append("<td align=\"right\"><b>" + Messages.getString("Stats.TournamentResultsPanel.StartedTitle"
                ) + "</b></td>");
        // Start and end times are epoch milliseconds printed with Date.toString's default format.
        sb.append("<td>" + new Date(session.getStartTime()) + "</td>");
        sb.append("<td align=\"right\">&nbsp;&nbsp;&nbsp;</td>");
        sb.append("<td align=\"right\"><b>" + Messages.getString("Stats.TournamentResultsPanel.DurationTitle"
                ) + "</b></td>");
        sb.append("<td>" + session.getDuration() + "</td>");
        sb.append("</tr>");

        sb.append("<tr>");
        sb.append("<td align=\"right\"><b>" + Messages.getString("Stats.TournamentResultsPanel.FinishedTitle"
                ) + "</b></td>");
        sb.append("<td>" + new Date(session.getEndTime()) + "</td>");
        sb.append("<td align=\"right\">&nbsp;&nbsp;&nbsp;</td>");
        // The buy-in sits in the second row's last cell, opposite the finish time, with no label.
        sb.append("<td>" + Action.formatCash(tn.getBuyIn()) + "</td>");
        sb.append("</tr>");

        sb.append("</table>");
        sb.append("</div>");
        sb.append("</html>");

        return sb.toString();
    }
}
