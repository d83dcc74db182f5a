/*
 * Accumulates one player's results within one session, one hand at a time through recordHand, and
 * exposes totals, per-hand rates and a display name. The create factory returns the tournament
 * subclass when the session is a TournamentSession, so callers get prize-based figures without
 * checking the type. Sort key and direction are static and shared by every instance, so
 * setSortOrder must be called before sorting and affects all comparisons after it.
 */
package com.velravik.desktop.stats;

import com.velravik.desktop.app.Messages;

import java.util.Objects;

/**
 * Calculate various player stats
 */
public class PlayerSessionStats implements Comparable {

   /**
    * Sort keys read by compareTo; their order in its switch also sets the tie-break sequence,
    * since an equal result falls into the next case.
    */
   protected static final int SORT_NONE = 0;
   protected static final int SORT_BY_NET = 1;
   protected static final int SORT_BY_HANDS = 2;
   protected static final int SORT_BY_AVERAGE = 3;
   protected static final int SORT_BY_WIN_RATE = 4;
   protected static final int SORT_BY_WIN_SCORE = 5;
   protected static final int SORT_BY_SHARED = 6;
   protected static final int SORT_BY_WINS = 7;

   /**
    * Static, so one setting governs every comparison; it starts at SORT_BY_HANDS.
    */
   protected static int sortKey = 2;
   protected static boolean sortDescending = false;
   private static final int DEFAULT_SORT_KEY = 2;

   protected String playerName;
   private String sessionName;
   protected GameInfo2 session;

   private boolean isButton = false;
   private boolean fromVelraVik = false;
   private boolean marked = false;

   private double totalWinnings = 0;
   private double totalInvested = 0;
   /**
    * Sum of winnings scaled by the session adjustment factor, skipping excluded hands; the
    * tournament subclass replaces its getter with the prize.
    */
   protected double adjustedWinnings = 0;

   private int handsPlayed = 0;
   private int handsInvolved = 0;
   private int showdownCount = 0;
   private int handsWon = 0;

   private double sharedWinnings = 0;

   private Player2 profileRef;

   /**
    * Picks the class by the session's runtime type; the subclass casts session back to
    * TournamentSession, so this check keeps that cast valid.
    */
   public static PlayerSessionStats create(GameInfo2 session,
                                           String playerName) {
      if (session instanceof TournamentSession)
         return new TournamentPlayerSessionStats(session, playerName);
      return new PlayerSessionStats(session, playerName);
   }

   PlayerSessionStats(GameInfo2 session, String playerName) {
      this.playerName = playerName;
      this.sessionName = session.getName();
      this.session = session;
   }

   /**
    * Factor the outcome of this hand into the player stats.
    */
   public void recordHand(Hand2 hand, int playerPosition) {
      // A seat whose name differs from this player's is logged and leaves every counter unchanged;
      // Objects.equals also matches two null names.
      if (!Objects.equals(hand.getPlayerName(playerPosition), playerName)) {
         Messages.logError("PlayerSessionStats error: trying to add return to wrong player");
         return;
      }

      handsPlayed++;
      totalWinnings += hand.getWinnings(playerPosition);
      totalInvested += hand.getInvested(playerPosition);
      // Winnings of 10 with a factor of 0.5 add 5 here; excluded hands still count in
      // totalWinnings and handsPlayed.
      if (!hand.isExcludedFromAdjusted())
         adjustedWinnings += hand.getWinnings(playerPosition) * session.getAdjustmentFactor();

      int playerOutcome = hand.getOutcome(playerPosition, false);

      // for win rate stats
      int playerCalls = hand.countActions(playerPosition, 'c', -1);
      int playerBets = hand.countActions(playerPosition, 'b', -1);
      int playerBluffs = hand.countActions(playerPosition, 'r', -1);
      // A hand counts as involved when the player has at least one action coded 'c', 'b' or 'r';
      // otherwise only handsPlayed rises.
      if ((playerCalls + playerBets + playerBluffs) > 0)
         handsInvolved++;

      // A winning uncontested hand is a full win; only contested hands with outcome code 4 count
      // as showdowns, where a win adds just a share.
      if (hand.getWinnings(playerPosition) > 0 && hand.isUncontested()) {
         handsWon++;
      }
      else if (playerOutcome == 4) {
         showdownCount++;
         // With three winners this adds 1/3, so one uncontested win plus that share gives a win
         // score of about 1.33.
         if (hand.getWinnings(playerPosition) > 0)
            sharedWinnings += 1.0 / hand.getWinnerCount();
      }

      // isButton never resets to false. Holding the button clears fromVelraVik for that hand,
      // but a later non-button hand can set it again.
      if (hand.getButtonPosition() == playerPosition) {
         isButton = true;
         fromVelraVik = false;
      }
      // hands from an offline Poker Genius game mark the player, unless the player holds the button
      else if (hand.getSource() != null
            && hand.getSource().getName() != null
            && hand.getSource().getName().startsWith("Poker Genius")
            && !hand.getSource().getName().endsWith("Online"))
         fromVelraVik = true;

   }

   /**
    * compareTo reads these fields on every call, so change them before a sort starts, not during
    * it.
    */
   public static void setSortOrder(int sortKey, boolean sortDescending) {
      PlayerSessionStats.sortKey = sortKey;
      PlayerSessionStats.sortDescending = sortDescending;
   }

   /**
    * Builds the lookup key from the session and player names on each call instead of returning the
    * stored profileRef.
    */
   public Player2 getProfileRef() {
      return Player2.getProfile(Player2.makeKey(sessionName, playerName));
   }

   public boolean isButton() {
      return isButton;
   }

   public boolean isFromVelraVik() {
      return fromVelraVik;
   }

   public String getPlayerName() {
      return playerName;
   }

   public String getSessionName() {
      return sessionName;
   }

   public int getHandsPlayed() {
      return handsPlayed;
   }

   public GameInfo2 getSession() {
      return session;
   }

   public double getAdjustedWinnings() {
      return adjustedWinnings;
   }

   public double getTotalInvested() {
      return totalInvested;
   }

   public double getTotalWinnings() {
      return totalWinnings;
   }

   public double getNetProfit() {
      return totalWinnings;
   }
   public double getNetWinnings() {
      return getAdjustedWinnings();
   }

   public int getHandsInvolved() {
      return handsInvolved;
   }

   public double getWinScore() {
      return handsWon + sharedWinnings;
   }

   public int getShowdownCount() {
      return showdownCount;
   }

   public double getSharedWinnings() {
      return sharedWinnings;
   }

   public int getHandsWon() { return handsWon; }

   /**
    * Returns 0 before any hand is recorded instead of dividing by zero; the other per-hand getters
    * use the same guard.
    */
   public double getWinningsPerHand() {
      return ((handsPlayed <= 0) ? 0 : totalWinnings / handsPlayed);
   }

   public double getProfitPerHand() {
      return (handsPlayed <= 0 ? 0 : getNetProfit() / handsPlayed);
   }

   public double getAdjustedPerHand() {
      return handsPlayed <= 0 ? 0 : getAdjustedWinnings() / handsPlayed;
   }

   public double getAveragePerHand() {
      return getWinningsPerHand();
   }

   /**
    * Only a positive average gets a leading '+'; an average of 0 gets no sign.
    */
   public String formatAverage() {
      return (getAveragePerHand() <= 0 ? "" : "+") + StatsFormats.AMOUNT.format(
            getAveragePerHand());
   }

   public double getWinRate() {
      return getHandsInvolved() / (double)getHandsPlayed();
   }

   /**
    * Four uncontested wins plus 0.5 in shared wins over 10 hands gives 0.45.
    */
   public double getWinScorePerHand() {
      return ((handsPlayed <= 0) ? 0 : (handsWon + sharedWinnings) / handsPlayed);
   }

   public double getSharedPerHand() { return (handsPlayed <= 0 ? 0 : sharedWinnings / handsPlayed); }

   public double getWinsPerHand() { return handsPlayed <= 0 ? 0 : (double)handsWon / handsPlayed; }

   public String getDisplayName() {
      // display buttons a bit bolder
      if (isButton())
         return "<html><b>" + playerName + "</b></html>";
      return playerName;
   }

   public String toString() {
      return "[" + sessionName + "][" + session.getDescription() + "][" + playerName + "]";
   }

   public int compareTo(Object other) {
      PlayerSessionStats otherStats = (PlayerSessionStats) other;

      // invert results if sorting descending
      byte sortFactor = (byte) (sortDescending ? -1 : 1);

      // No case has a break: equal values fall into the next key, so later stats and finally the
      // name break ties. A smaller value returns positive, so with sortDescending false larger
      // values sort first; sortFactor flips that.
      switch (sortKey) {
         case SORT_BY_NET:
            if (getNetWinnings() < otherStats.getNetWinnings())
               return 1*sortFactor;
            else if (getNetWinnings() > otherStats.getNetWinnings())
               return -1*sortFactor;
         case SORT_BY_HANDS:
            if (getHandsPlayed() < otherStats.getHandsPlayed())
               return 1*sortFactor;
            else if (getHandsPlayed() > otherStats.getHandsPlayed())
               return -1*sortFactor;
         case SORT_BY_AVERAGE:
            if (getAveragePerHand() < otherStats.getAveragePerHand())
               return 1*sortFactor;
            else if (getAveragePerHand() > otherStats.getAveragePerHand())
               return -1*sortFactor;
         case SORT_BY_WIN_RATE:
            if (getWinRate() < otherStats.getWinRate())
               return 1*sortFactor;
            else if (getWinRate() > otherStats.getWinRate())
               return -1*sortFactor;
         case SORT_BY_WIN_SCORE:
            if (getWinScorePerHand() < otherStats.getWinScorePerHand())
               return 1*sortFactor;
            else if (getWinScorePerHand() > otherStats.getWinScorePerHand())
               return -1*sortFactor;
         case SORT_BY_SHARED:
            if (getSharedPerHand() < otherStats.getSharedPerHand())
               return 1*sortFactor;
            else if (getSharedPerHand() > otherStats.getSharedPerHand())
               return -1*sortFactor;
         case SORT_BY_WINS:
            if (getWinsPerHand() < otherStats.getWinsPerHand())
               return 1*sortFactor;
            else if (getWinsPerHand() > otherStats.getWinsPerHand())
               return -1*sortFactor;
         case SORT_NONE:
            // 0x19 is below 0x1e, so button players precede the rest before names compare
            // case-insensitively.
            char prefix1 = isButton() ? (char) 0x19 : (char) 0x1e;
            char prefix2 = otherStats.isButton() ? (char) 0x19
                  : (char) 0x1e;
            return ((prefix1 + playerName).compareToIgnoreCase(prefix2
                  + otherStats.playerName) * sortFactor);
      }

      // Reached only for keys outside the defined constants, which treat every pair as equal.
      return 0;
   }

   public void setMarked(boolean marked) {
      this.marked = marked;
   }

   public boolean isMarked() {
      return marked;
   }

   public void setProfileRef(Player2 profileRef) {
      this.profileRef = profileRef;
   }

   public boolean isTournament() {
      return false;
   }

}
