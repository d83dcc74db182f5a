/*
 * Shows a player's statistics from a hand history as four titled grids of label rows. The grids
 * are built once from message keys and refilled from a HandList each time that list notifies this
 * listener. Each grid keeps a flat label list with three labels per row: a bold title with a
 * description tooltip, a value, and an optional "( count / total )" label. updateStats walks every
 * hand the table's player was dealt into and adds up action counts, stages reached, and pot and
 * winnings sums that depend on the unit. It then writes fixed label indexes through the format
 * helpers. setUnit, refresh, clear and display all trigger that full recompute, and detach
 * unregisters from the model.
 */
package com.velravik.desktop.stats;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.layout.ComponentLayout;
import com.velravik.desktop.util.Logger;

/**
 * Laid out as a 2 by 2 grid filled row by row: steals and misc on top, totals and won below.
 * updateStats reads the four label lists and totalsPanel directly, so the panel getters must have
 * run first; the constructor makes those calls.
 */
public class ActionFrequencyPanel extends JPanel implements HandHistoryListener
{
  private JPanel totalsPanel;
  /**
   * Labels are stored in the order they are added, so row r holds its title at 3r, its value at
   * 3r+1 and its count at 3r+2. updateStats addresses them by these fixed indexes, so inserting or
   * reordering a row shifts every index after it.
   */
  private ArrayList totalsLabels;
  private JPanel miscPanel;
  private ArrayList miscLabels;
  private JPanel stealsPanel;
  private ArrayList stealsLabels;
  private JPanel wonPanel;
  private ArrayList wonLabels;
  /**
   * Read from preferences once at construction and changed later only through setUnit; the switch
   * in updateStats handles the values 0 to 3.
   */
  private int unit = StatsPrefsDialog.getUnitsMode();
  private HandList model;
  private Player2 table;

  public ActionFrequencyPanel(HandList model, Player2 table)
  {
    this.model = model;
    // Registration happens before any panel exists; detach is the matching removal.
    this.model.addListener(this);
    this.table = table;

    getTotalsPanel().setBorder(BorderFactory.createTitledBorder(Messages.getString("Stats.ActionFrequencies.StageSeenPercentTitle")));
    getStealsPanel().setBorder(BorderFactory.createTitledBorder(Messages.getString("Stats.ActionFrequencies.StealsAndCallsTitle")));
    getWonPanel().setBorder(BorderFactory.createTitledBorder(Messages.getString("Stats.ActionFrequencies.WonAtStagePercentTitle")));
    getMiscPanel().setBorder(BorderFactory.createTitledBorder(Messages.getString("Stats.ActionFrequencies.MiscStatsTitle")));
    setLayout(new GridLayout(2, 2, 2, 2));
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    add(getStealsPanel());
    add(getMiscPanel());
    add(getTotalsPanel());
    add(getWonPanel());
  }

  /**
   * Builds the panel and its labels on the first call only and returns the same panel afterwards.
   * Six title/description pairs give six rows and 18 labels. The first title is added with no
   * constraint, each later title starts with "br", and the value and count cells are added with
   * "tab".
   */
  private JPanel getTotalsPanel()
  {
    if (this.totalsPanel == null)
    {
      this.totalsPanel = new JPanel(new ComponentLayout(5, 3));
      this.totalsLabels = new ArrayList();

      ArrayList lstLabels = new ArrayList();
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.TotalHandsTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.TotalHandsDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.HandsPlayedTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.HandsPlayedDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.FlopsSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.FlopsSeenDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.TurnsSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.TurnsSeenDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.RiversSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.RiversSeenDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.ShowdownsSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.ShowdownsSeenDescription"));

      for (int i = 0; i < lstLabels.size(); i += 2)
      {
        JLabel jlblTmp = new JLabel((String)lstLabels.get(i));
        // Style 1 is Font.BOLD, so titles are bold at 11 points while the value and count labels
        // keep the plain style at the same size.
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(1, 11.0F));
        // The html wrapper makes Swing render the description tooltip as HTML.
        jlblTmp.setToolTipText(new StringBuilder().append("<html>").append(lstLabels.get(i + 1)).append("</html>").toString());
        if (i == 0)
          this.totalsPanel.add(jlblTmp);
        else {
          this.totalsPanel.add("br", jlblTmp);
        }
        this.totalsLabels.add(jlblTmp);
        // The value cell starts as the Stats.NA text and the count cell as empty; rows that
        // updateStats never writes, such as the total hands count at index 2, keep these initial
        // texts.
        jlblTmp = new JLabel(Messages.getString("Stats.NA"));
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.totalsPanel.add("tab", jlblTmp);
        this.totalsLabels.add(jlblTmp);
        jlblTmp = new JLabel("");
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.totalsPanel.add("tab", jlblTmp);
        this.totalsLabels.add(jlblTmp);
      }
    }
    return this.totalsPanel;
  }

  /**
   * Same row pattern as getTotalsPanel, with four rows and 12 labels; updateStats fills value and
   * count pairs at 1/2, 4/5, 7/8 and 10/11.
   */
  private JPanel getStealsPanel()
  {
    if (this.stealsPanel == null)
    {
      this.stealsPanel = new JPanel(new ComponentLayout(5, 5));
      this.stealsLabels = new ArrayList();

      ArrayList lstLabels = new ArrayList();
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.FoldedSBToStealTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.FoldedSBToStealDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.FoldedBBToStealTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.FoldedBBToStealDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.AttemptToStealTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.AttemptToStealDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.ColdCallPercentTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.ColdCallPercentDescription"));

      for (int i = 0; i < lstLabels.size(); i += 2)
      {
        JLabel jlblTmp = new JLabel((String)lstLabels.get(i));
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(1, 11.0F));
        jlblTmp.setToolTipText(new StringBuilder().append("<html>").append(lstLabels.get(i + 1)).append("</html>").toString());
        if (i == 0)
          this.stealsPanel.add(jlblTmp);
        else {
          this.stealsPanel.add("br", jlblTmp);
        }
        this.stealsLabels.add(jlblTmp);
        jlblTmp = new JLabel(Messages.getString("Stats.NA"));
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.stealsPanel.add("tab", jlblTmp);
        this.stealsLabels.add(jlblTmp);
        jlblTmp = new JLabel("");
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.stealsPanel.add("tab", jlblTmp);
        this.stealsLabels.add(jlblTmp);
      }
    }
    return this.stealsPanel;
  }

  /**
   * Four rows and 12 labels. The second title is formatted with the unit label that is current at
   * construction; updateStats rewrites that title at index 3 so it follows later unit changes.
   */
  private JPanel getMiscPanel()
  {
    if (this.miscPanel == null)
    {
      this.miscPanel = new JPanel(new ComponentLayout(5, 5));
      this.miscLabels = new ArrayList();

      ArrayList lstLabels = new ArrayList();
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.AveragePotSizeTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.AveragePotSizeDescription"));
      lstLabels.add(Messages.format("Stats.ActionFrequencies.UnitsPer100HandsTitlePattern", new Object[] { StatsPrefsDialog.getShortUnitLabel(this.unit) }));

      lstLabels.add(Messages.getString("Stats.ActionFrequencies.UnitsPer100HandsDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.PreFlopRaiseTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.PreFlopRaiseDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.TotalAggressionTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.TotalAggressionDescription"));

      for (int i = 0; i < lstLabels.size(); i += 2)
      {
        JLabel jlblTmp = new JLabel((String)lstLabels.get(i));
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(1, 11.0F));
        jlblTmp.setToolTipText(new StringBuilder().append("<html>").append(lstLabels.get(i + 1)).append("</html>").toString());
        if (i == 0)
          this.miscPanel.add(jlblTmp);
        else {
          this.miscPanel.add("br", jlblTmp);
        }
        this.miscLabels.add(jlblTmp);
        jlblTmp = new JLabel(Messages.getString("Stats.NA"));
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.miscPanel.add("tab", jlblTmp);
        this.miscLabels.add(jlblTmp);
        jlblTmp = new JLabel("");
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.miscPanel.add("tab", jlblTmp);
        this.miscLabels.add(jlblTmp);
      }
    }
    return this.miscPanel;
  }

  /**
   * Six rows and 18 labels in the same stage order as the totals panel, so from the third row on,
   * row k of both panels uses the same stage threshold.
   */
  private JPanel getWonPanel()
  {
    if (this.wonPanel == null)
    {
      this.wonPanel = new JPanel(new ComponentLayout(5, 3));
      this.wonLabels = new ArrayList();

      ArrayList lstLabels = new ArrayList();
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonOverallTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonOverallDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfPlayedTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfPlayedDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfFlopSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfFlopSeenDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfTurnSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfTurnSeenDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfRiverSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfRiverSeenDescription"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfShowdownSeenTitle"));
      lstLabels.add(Messages.getString("Stats.ActionFrequencies.WonIfShowdownSeenDescription"));

      for (int i = 0; i < lstLabels.size(); i += 2)
      {
        JLabel jlblTmp = new JLabel((String)lstLabels.get(i));
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(1, 11.0F));
        jlblTmp.setToolTipText(new StringBuilder().append("<html>").append(lstLabels.get(i + 1)).append("</html>").toString());
        if (i == 0)
          this.wonPanel.add(jlblTmp);
        else {
          this.wonPanel.add("br", jlblTmp);
        }
        this.wonLabels.add(jlblTmp);
        jlblTmp = new JLabel(Messages.getString("Stats.NA"));
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.wonPanel.add("tab", jlblTmp);
        this.wonLabels.add(jlblTmp);
        jlblTmp = new JLabel("");
        jlblTmp.setFont(jlblTmp.getFont().deriveFont(11.0F));
        this.wonPanel.add("tab", jlblTmp);
        this.wonLabels.add(jlblTmp);
      }
    }
    return this.wonPanel;
  }

  /**
   * Recomputes at once. When the model is empty or the table is null, updateStats returns before
   * it relabels the misc title, so that title keeps the old unit until an update runs with data.
   */
  public void setUnit(int unit)
  {
    this.unit = unit;
    updateStats();
  }

  /**
   * Recomputes every figure from the first hand on each call; nothing is kept between calls, so
   * the cost grows with the number of hands in the model.
   */
  public void updateStats()
  {
    double dTotalWon = 0.0D;
    double dIfPlayed = 0.0D;
    double dTotalBet = 0.0D;
    double dIfSeen = 0.0D;
    double dConvertedWon = 0.0D;
    int iHands = 0;
    int iFolds = 0;
    int iChecks = 0;
    int iCalls = 0;
    int iBets = 0;
    int iRaises = 0;
    int iAgg = 0;
    int iAggWon = 0;
    int iAggRaises = 0;

    int[] aWonAtStage = new int[5];
    int iTotalWonHands = 0;
    int iTotalSeen = 0;
    int[] aSeenAtStage = new int[5];
    for (int i = 0; i < 5; i++)
    {
      aSeenAtStage[i] = 0;
      aWonAtStage[i] = 0;
    }

    ArrayList lstTournamentsPlayed = new ArrayList(); 
    int iVPIP = 0;
    int iVPIPNoOption = 0;

    int[] aVPIPByPos = new int[7];

    // Without hands or a table there is no player to look up, so all four panels are hidden; the
    // next call that has data makes them visible again.
    if ((this.model.size() == 0) || (this.table == null)) {
      getWonPanel().setVisible(false);
      getStealsPanel().setVisible(false);
      getMiscPanel().setVisible(false);
      this.totalsPanel.setVisible(false);
      return;
    }
    getWonPanel().setVisible(true);
    getStealsPanel().setVisible(true);
    getMiscPanel().setVisible(true);
    this.totalsPanel.setVisible(true);

    for (int i = 0; i < this.model.size(); i++)
    {
      Hand2 hand = this.model.getHand(i);
      // Hands the player was not dealt into are skipped entirely, so iHands can be 0 even when the
      // model is not empty; every percent then reads NA and every count stays empty.
      int iPos = hand.getSeatOf(this.table.getPlayerId());

      if (hand.isDealtIn(iPos))
      {
        double dWon = hand.getWinnings(iPos);
        dTotalWon += dWon;

        // In unit mode 2, one hand without a conversion rate sets dIfPlayed to NaN, and it stays
        // NaN because adding to NaN gives NaN. formatRatio checks for NaN, so the average pot then
        // shows NA for the whole history.
        if ((this.unit == 2) && (hand.isConversionRateMissing()))
        {
          dIfPlayed = (0.0D / 0.0D);
        }
        else
        {
          dConvertedWon += dWon * hand.getConversionRate();
          dIfPlayed += hand.getPotSize() * hand.getConversionRate();
        }
        iHands++;
        // dIfSeen sums raw pot sizes without conversion and feeds the average pot in units 0 and
        // 1.
        dIfSeen += hand.getPotSize();
        // The contains check keeps each tournament session once, so its buy-in and prize are added
        // once however many hands were played in it.
        if ((hand.getSession().isTournament()) && (!lstTournamentsPlayed.contains(hand.getSession())))
        {
          lstTournamentsPlayed.add(hand.getSession());
        }
        dTotalBet += hand.getAmountBet(iPos);

        // The result indexes the five-slot stage arrays, so it must be 0 to 4. A hand last seen at
        // stage 2 adds one to aSeenAtStage[2], and also to aWonAtStage[2] if its winnings were
        // positive.
        int iSeen = hand.getLastStageSeen(iPos, false);
        aSeenAtStage[iSeen] +=1;
        if (dWon > 0.0D) {
          aWonAtStage[iSeen] +=1;
        }

        int iHandFolds = hand.countActions(iPos, 'f', -1);
        int iHandChecks = hand.countActions(iPos, 'k', -1);
        int iHandCalls = hand.countActions(iPos, 'c', -1);
        int iHandBets = hand.countActions(iPos, 'b', -1);
        int iHandRaises = hand.countActions(iPos, 'r', -1);

        // iAgg counts hands with at least one call, bet or raise. It is the numerator of the
        // hands-played row and the denominator of the won-if-played row.
        if (iHandCalls + iHandBets + iHandRaises > 0)
        {
          iAgg++;
          if (dWon > 0.0D) 
        	iAggWon +=1;
        }

        // The stage argument is 0 here rather than -1; the result feeds the pre-flop raise row as
        // hands with such a raise out of iHands.
        if (hand.countActions(iPos, 'r', 0) > 0) 
          iAggRaises +=1;
        // Worked example: a code of 12 adds 1 to iVPIP and 2 to iVPIPNoOption, so if it were the
        // only hand, the cold call row would show 33.3% from 1 / 3.
        int iBefore = hand.getColdCallCode(iPos, -1);
 
        // tens digit counts the calls, units digit the remaining chances
        iVPIP += iBefore / 10;
        iVPIPNoOption += iBefore % 10;
 
        // The result indexes a seven-slot array, so values outside 0 to 6 throw
        // ArrayIndexOutOfBoundsException. The slots are later read in the pairs (2 of 2+1), (4 of
        // 4+3) and (5 of 5+6) for the three steal rows.
        aVPIPByPos[hand.getStealSituation(iPos)] +=1;
 
        iFolds += iHandFolds;
        iChecks += iHandChecks;
        iCalls += iHandCalls;
        iBets += iHandBets;
        iRaises += iHandRaises;
      }
    }

    // Only tournaments where the player has a place, meaning getPlaceFor is not -1, add their
    // buy-in and prize. The prize enters dConvertedWon, so it affects units per 100 hands only in
    // modes 2 and 3.
    for (int i = 0; i < lstTournamentsPlayed.size(); i++)
    {
      if (((TournamentSession)lstTournamentsPlayed.get(i)).getPlaceFor(this.table.getPlayerId()) != -1)
      {
        dTotalBet += ((TournamentSession)lstTournamentsPlayed.get(i)).getSettings().getBuyIn().getAmount();

        dConvertedWon += ((TournamentSession)lstTournamentsPlayed.get(i)).getPrizeFor(this.table.getPlayerId());
      }
    }
    double dUnitWon = 0.0D; double dUnitHands = 0.0D;
    // Mode 0 uses raw sums, mode 1 halves both raw sums, and modes 2 and 3 use converted sums. Any
    // other value leaves both at 0, so the average pot and the units per 100 hands come out as 0
    // whenever iHands is not zero.
    switch (this.unit)
    {
    case 0:
      dUnitWon = dTotalWon;
      dUnitHands = dIfSeen;
      break;
    case 1:
      dUnitWon = dTotalWon * 0.5D;
      dUnitHands = dIfSeen * 0.5D;
      break;
    case 2:
      dUnitWon = dConvertedWon;
      dUnitHands = dIfPlayed;
      break;
    case 3:
      dUnitWon = dConvertedWon;
      dUnitHands = dIfPlayed;
    }

    // Stage rows are cumulative: "seen the flop" adds slots 1 to 4, the turn adds 2 to 4, and so
    // on. For example, with 10 hands and aSeenAtStage {4,3,1,1,1}, flops seen is 6 / 10 = 60%,
    // turns 3 / 10 and showdowns 1 / 10. The won rows divide the same wins-at-or-beyond counts by
    // seen-at-or-beyond counts instead of by iHands.
    int iTotalWon = aWonAtStage[0] + aWonAtStage[1] + aWonAtStage[2] + aWonAtStage[3] + aWonAtStage[4];

    ((JLabel)this.stealsLabels.get(1)).setText(formatPercent(aVPIPByPos[2], aVPIPByPos[2] + aVPIPByPos[1]));
    ((JLabel)this.stealsLabels.get(2)).setText(formatCount(aVPIPByPos[2], aVPIPByPos[2] + aVPIPByPos[1]));

    ((JLabel)this.stealsLabels.get(4)).setText(formatPercent(aVPIPByPos[4], aVPIPByPos[4] + aVPIPByPos[3]));
    ((JLabel)this.stealsLabels.get(5)).setText(formatCount(aVPIPByPos[4], aVPIPByPos[4] + aVPIPByPos[3]));

    ((JLabel)this.stealsLabels.get(7)).setText(formatPercent(aVPIPByPos[5], aVPIPByPos[5] + aVPIPByPos[6]));
    ((JLabel)this.stealsLabels.get(8)).setText(formatCount(aVPIPByPos[5], aVPIPByPos[5] + aVPIPByPos[6]));

    ((JLabel)this.stealsLabels.get(10)).setText(formatPercent(iVPIP, iVPIP + iVPIPNoOption));
    ((JLabel)this.stealsLabels.get(11)).setText(formatCount(iVPIP, iVPIP + iVPIPNoOption));

    ((JLabel)this.miscLabels.get(1)).setText(new StringBuilder().append(StatsPrefsDialog.getShortUnitLabel(this.unit)).append(" ").append(formatRatio(dUnitHands, iHands)).toString());

    // The average pot is the unit label, a space and the unit pot sum divided by iHands. Units per
    // 100 hands is 100 times the unit winnings over iHands, so 25 won over 50 hands gives 2500 /
    // 50 = 50. Aggression divides raises plus bets by calls, using 0.1 when there are no calls: 3
    // and 0 gives 30, and the count shows ( 3 / 0 ) because the cast truncates 0.1.
    Object[] args = { StatsPrefsDialog.getShortUnitLabel(this.unit) };
    ((JLabel)this.miscLabels.get(3)).setText(Messages.format("Stats.ActionFrequencies.UnitsPer100HandsTitlePattern", args));

    ((JLabel)this.miscLabels.get(4)).setText(formatRatio(dUnitWon * 100.0D, iHands));

    ((JLabel)this.miscLabels.get(7)).setText(formatPercent(iAggRaises, iHands));
    ((JLabel)this.miscLabels.get(8)).setText(formatCount(iAggRaises, iHands));

    ((JLabel)this.miscLabels.get(10)).setText(formatRatio(iRaises + iBets, iCalls != 0 ? iCalls : 0.1D));
    ((JLabel)this.miscLabels.get(11)).setText(formatCount(iRaises + iBets, iCalls != 0 ? iCalls : 0.1D));

    ((JLabel)this.wonLabels.get(1)).setText(formatPercent(iTotalWon, iHands));
    ((JLabel)this.wonLabels.get(2)).setText(formatCount(iTotalWon, iHands));

    ((JLabel)this.wonLabels.get(4)).setText(formatPercent(iAggWon, iAgg));
    ((JLabel)this.wonLabels.get(5)).setText(formatCount(iAggWon, iAgg));

    ((JLabel)this.wonLabels.get(7)).setText(formatPercent(aWonAtStage[1] + aWonAtStage[2] + aWonAtStage[3] + aWonAtStage[4], aSeenAtStage[1] + aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4]));

    ((JLabel)this.wonLabels.get(8)).setText(formatCount(aWonAtStage[1] + aWonAtStage[2] + aWonAtStage[3] + aWonAtStage[4], aSeenAtStage[1] + aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4]));

    ((JLabel)this.wonLabels.get(10)).setText(formatPercent(aWonAtStage[2] + aWonAtStage[3] + aWonAtStage[4], aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4]));

    ((JLabel)this.wonLabels.get(11)).setText(formatCount(aWonAtStage[2] + aWonAtStage[3] + aWonAtStage[4], aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4]));

    ((JLabel)this.wonLabels.get(13)).setText(formatPercent(aWonAtStage[3] + aWonAtStage[4], aSeenAtStage[3] + aSeenAtStage[4]));

    ((JLabel)this.wonLabels.get(14)).setText(formatCount(aWonAtStage[3] + aWonAtStage[4], aSeenAtStage[3] + aSeenAtStage[4]));

    ((JLabel)this.wonLabels.get(16)).setText(formatPercent(aWonAtStage[4], aSeenAtStage[4]));

    ((JLabel)this.wonLabels.get(17)).setText(formatCount(aWonAtStage[4], aSeenAtStage[4]));

    ((JLabel)this.totalsLabels.get(1)).setText(new StringBuilder().append(iHands).toString());
    ((JLabel)this.totalsLabels.get(4)).setText(formatPercent(iAgg, iHands));
    ((JLabel)this.totalsLabels.get(5)).setText(formatCount(iAgg, iHands));

    ((JLabel)this.totalsLabels.get(7)).setText(formatPercent(aSeenAtStage[1] + aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4], iHands));
    ((JLabel)this.totalsLabels.get(8)).setText(formatCount(aSeenAtStage[1] + aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4], iHands));

    ((JLabel)this.totalsLabels.get(10)).setText(formatPercent(aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4], iHands));

    ((JLabel)this.totalsLabels.get(11)).setText(formatCount(aSeenAtStage[2] + aSeenAtStage[3] + aSeenAtStage[4], iHands));

    ((JLabel)this.totalsLabels.get(13)).setText(formatPercent(aSeenAtStage[3] + aSeenAtStage[4], iHands));
    ((JLabel)this.totalsLabels.get(14)).setText(formatCount(aSeenAtStage[3] + aSeenAtStage[4], iHands));

    ((JLabel)this.totalsLabels.get(16)).setText(formatPercent(aSeenAtStage[4], iHands));
    ((JLabel)this.totalsLabels.get(17)).setText(formatCount(aSeenAtStage[4], iHands));
  }

  /**
   * Returns NA for a zero divisor or a NaN numerator; otherwise the quotient goes to Logger.format
   * with argument 2, unlike formatPercent, which passes 1.
   */
  private String formatRatio(double dTop, double dBottom)
  {
    if ((dBottom == 0.0D) || (Double.isNaN(dTop)))
    {
      return Messages.getString("Stats.NA");
    }
    return new StringBuilder().append(Logger.format(dTop / dBottom, 2)).toString();
  }

  /**
   * Joins formatRatio and formatCount in one string; a zero divisor gives NA alone without the
   * count.
   */
  private String formatRatioWithCount(double dTop, double dBottom)
  {
    if (dBottom == 0.0D) return Messages.getString("Stats.NA");
    else return new StringBuilder().append(formatRatio(dTop, dBottom)).append(formatCount(dTop, dBottom)).toString();
  }
  /**
   * Scales the quotient by 100 before formatting and appends "%", so 6 of 10 gives 60 followed by
   * the sign. A NaN numerator is not checked here, unlike in formatRatio.
   */
  private String formatPercent(double dTop, double dBottom) {
    if (dBottom == 0.0D) return Messages.getString("Stats.NA");
    else return new StringBuilder().append(Logger.format(100.0D * (dTop / dBottom), 1)).append("%").toString();
  }

  /**
   * Combines a percent and its count in one string, for example 60% followed by " ( 6 / 10 )", and
   * returns NA alone when the divisor is zero.
   */
  private String formatPercentWithCount(double dTop, double dBottom)
  {
    if (dBottom == 0.0D) return Messages.getString("Stats.NA");
    else return new StringBuilder().append(formatPercent(dTop, dBottom)).append(formatCount(dTop, dBottom)).toString(); 
  }

  /**
   * Returns an empty string for a zero divisor so the count label blanks out next to an NA value.
   * Both numbers are truncated to int, so fractional inputs such as 0.1 print as 0.
   */
  private String formatCount(double dTop, double dBottom) {
    if (dBottom == 0.0D) return "";
    else return new StringBuilder().append(" ( ").append((int)dTop).append(" / ").append((int)dBottom).append(" )").toString();
  }
  /**
   * Notifications are not applied one at a time; every one leads to a full recompute through
   * updateStats.
   */
  @Override
  public void refresh() {
    updateStats(); }

  /**
   * Clearing also recomputes from the model's current content, so an emptied model hides the
   * panels through the early return in updateStats.
   */
  @Override
  public void clear() {
    refresh(); }

  /**
   * The passed hand is ignored; the view is rebuilt from the whole model.
   */
  @Override
  public void display(Hand2 hand)
  {
    updateStats();
  }

  /**
   * Removes the listener added in the constructor, so the model no longer calls this panel's
   * refresh, clear or display.
   */
  protected void detach()
  {
    this.model.removeListener(this);
  }
}
