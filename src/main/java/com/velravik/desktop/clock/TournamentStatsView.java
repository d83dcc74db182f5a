/*
 * Shows tournament totals as an HTML table inside a JLabel. The setters only store values, and the
 * label text changes only when refresh() rebuilds it from buildStatsHtml, so callers set values
 * first and then call refresh. Only total players, prize pool and total chips appear in the table;
 * buy-in and players remaining are kept for their getters.
 */
package com.velravik.desktop.clock;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;

import javax.swing.JLabel;

/**
 * Component that displays the stats of an instance of <code>TournamentClock</code>.
 *
 */
public class TournamentStatsView extends JLabel
{
  double prizePool;
  double totalChips;
  double buyIn;
  int totalPlayers;
  int playersRemaining;

  public void refresh()
  {
    setText(buildStatsHtml());
  }

  /**
   * Each row pairs a right-aligned localized title with a value indented by two non-breaking
   * spaces, and the chip total goes through Action.formatCash just like the prize pool.
   */
  public String buildStatsHtml()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<html>");
    buf.append("<table cellspacing=\"0\" cellpadding=\"1\">");
    buf.append("<tr><td align=\"right\">"+Messages.get("TournamentClock.TournamentStatsView.TotalPlayersTitle")+"</td>");
    buf.append("<td>&nbsp;&nbsp;"+getTotalPlayers() + "</td></tr>\n");
    buf.append("<tr><td align=\"right\">"+Messages.get("TournamentClock.TournamentStatsView.TotalPrizePoolTitle")+"</td>");
    buf.append("<td>&nbsp;&nbsp;" + Action.formatCash(getPrizePool()) + "</td></tr>\n");
    buf.append("<tr><td align=\"right\">"+Messages.get("TournamentClock.TournamentStatsView.TotalChipsTitle")+"</td>");
    buf.append("<td>&nbsp;&nbsp;" + Action.formatCash(getTotalChips()) + "</td></tr>\n");
    buf.append("</table>");
    buf.append("</html>");
    return buf.toString();
  }

  public double getBuyIn()
  {
    return buyIn;
  }

  public void setBuyIn( double buyIn )
  {
    this.buyIn = buyIn;
  }

  public int getPlayersRemaining()
  {
    return playersRemaining;
  }

  public void setPlayersRemaining( int playersRemaining )
  {
    this.playersRemaining = playersRemaining;
  }

  public double getPrizePool()
  {
    return prizePool;
  }

  public void setPrizePool( double prizePool )
  {
    this.prizePool = prizePool;
  }

  public int getTotalPlayers()
  {
    return totalPlayers;
  }

  public void setTotalPlayers( int totalPlayers )
  {
    this.totalPlayers = totalPlayers;
  }
  
  public double getTotalChips()
  {
    return totalChips;
  }

  public void setTotalChips( double totalChips )
  {
    this.totalChips = totalChips;
  }
}
