/*
 * Replaces cash figures with tournament results: adjusted winnings become the prize, invested
 * becomes the buy-in once the session has a place, and the average column shows place or chips.
 * Each method reaches the session through getTournament's cast.
 */
package com.velravik.desktop.stats;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;

/**
 * Calculate various player stats
 */
public class TournamentPlayerSessionStats extends PlayerSessionStats {
   TournamentPlayerSessionStats(GameInfo2 session,
                                String playerName) {
      super(session, playerName);
   }

   public TournamentSession getTournament() {
      return (TournamentSession) session;
   }

   public double getAdjustedWinnings() {
      return getTournament().getPrizeFor(playerName);
   }

   /**
    * With no place (-1) the entry's chip count is shown; without an entry the code falls through
    * and formats -1 as the place.
    */
   public String getPlaceText() {
      int place = getTournament().getPlaceFor(playerName);
      if (place == -1) {
         Tournament t = getTournament().getTournament();
         if (t != null) {
            TournamentEntry entry = t.getEntry(playerName);
            if (entry != null)
               return StatsFormats.CHIPS.format(entry.getChips());
         }
      }

      int numPlayers = getTournament().getPlayerCount();
      return Messages.formatMessage(
            "PlayerSessionTournyStats.PlaceOfPattern",
            new Object[]{new Integer(place),
                  new Integer(numPlayers)});
   }

   public String formatAverage() {
      return getPlaceText();
   }

   /**
    * Reads the place from the tournament entry, not getPlaceFor; -1 when the tournament or entry
    * is missing.
    */
   public int getPlace() {
      Tournament t = getTournament().getTournament();
      TournamentEntry entry = t == null ? null : t.getEntry(playerName);
      if (entry == null)
         return -1;
      else
         return entry.getPlace();
   }

   public boolean isTournament() {
      return true;
   }

   public double getTotalInvested() {
      if (getTournament().getPlaceFor(playerName) != -1)
         return getTournament().getTournament().getStructure().getBuyIn();
      else
         return 0;
   }

   public int compareTo(Object other) {
      TournamentPlayerSessionStats otherStats = (TournamentPlayerSessionStats) other;

      // invert results if sorting descending
      byte sortFactor = (byte) (sortDescending ? -1 : 1);

      // Place decides SORT_BY_AVERAGE first; ties and other keys use the parent chain.
      switch (sortKey) {
         case SORT_BY_AVERAGE:
            if (getPlace() < otherStats.getPlace())
               return 1 * sortFactor;
            else if (getPlace() > otherStats.getPlace())
               return -1 * sortFactor;
            break;
      }

      return super.compareTo(other);
   }
}
