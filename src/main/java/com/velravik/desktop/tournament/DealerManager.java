/*
 * Runs a multi-table tournament round by round: it builds one Seat per table from the Tournament's
 * entries or saved seat snapshots, plays one hand at every table, and between hands rebalances
 * players across tables, advances levels and applies rebuys, add-ons and busts. A caller is
 * expected to run prePlayGame2 (balance and level up), then startPlaying or playAllTables (play
 * the hands), then postPlayGame2 (record hands, time and busts, write snapshots). The volatile
 * state field, written under lock, drives that cycle and an abort handshake between abortGame,
 * postPlayGame2 and finishAbort. Registered PlayerListeners hear about every seating, chip and
 * table change.
 */
package com.velravik.desktop.tournament;

import com.biotools.meerkat.GameObserver;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.ai.players.HumanPlayer;
import com.velravik.desktop.ai.players.ProfilePlayer;
import com.velravik.desktop.ai.RuleBasedPlayer;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.rake.AbstractRake;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DealerManager implements Tournament.Listener {

   private static final boolean DEBUG = false;

   /**
    * Cycle states held in state. prePlayGame2 enters GAME_START from GAME_DONE or GAME_ABORT_DONE,
    * startPlaying passes through GAME_PLAYING to GAME_PLAYING_DONE, and postPlayGame2 returns to
    * GAME_DONE. An abort runs GAME_ABORTING (abortGame), then GAME_ABORT_READY (awaitAbortDone),
    * then GAME_ABORT_DONE (finishAbort).
    */
   public static final int GAME_START = 0;
   public static final int GAME_PLAYING = 1;
   public static final int GAME_ABORTING = 2;
   public static final int GAME_ABORT_READY = 3;
   public static final int GAME_ABORT_DONE = 4;
   public static final int GAME_PLAYING_DONE = 5;
   public static final int GAME_DONE = 6;

   private boolean initialized = false;

   protected Tournament tournament;

   /**
    * One Seat per table, in play order. balanceTables re-sorts it largest table first, and index 0
    * is the table that getFirstDealer, getPrimaryDealer and addToFirstDealer use.
    */
   protected List dealers;

   /**
    * Net number of players moved into (+) or out of (-) each table during the last balanceTables,
    * indexed by sorted table position. It is null until the first balance, and a non-zero entry
    * makes that table's button be set again.
    */
   int[] pendingMoves;

   /**
    * Wall-clock time when playTables began, -1 before any play; postPlayGame2 adds the elapsed
    * span to the tournament's running play time.
    */
   long gameStartTime;

   /**
    * Set under lock once the calling thread has finished its hand or hands; awaitTablesDone waits
    * until both this and backgroundTablesDone are true.
    */
   volatile boolean featureTableDone;

   /**
    * Set under lock by the background thread when it has played every non-feature table, or set
    * directly when no background thread runs.
    */
   volatile boolean backgroundTablesDone;

   TournamentLogger stats;

   protected Set listeners;

   /**
    * Hooks asked how many rebuys and add-ons a player takes; prePlayGame2 disables it and
    * abortGame enables it when an abort arrives outside GAME_PLAYING.
    */
   EventHooks strategy;

   /**
    * Player name to the Seat where that name sits; it is valid only as of the last
    * rebuildPlayerIndex, so it must be rebuilt after any seating change.
    */
   HashMap playersByName;

   /**
    * Volatile so abortGame, finishAbort and isActive can read it without the lock; every write
    * happens while holding lock, followed by notifyAll.
    */
   private volatile int state;

   /**
    * The state abortGame found when it began; finishAbort uses it to decide whether tables must
    * resume, and postPlayGame2 to decide when the handshake runs and whether the hand is recorded.
    */
   private volatile int savedState;

   /**
    * In debug mode prePlayGame2 pauses after a level change for as long as this stays true; only
    * setLogging writes it.
    */
   private volatile boolean logEnabled;

   /**
    * Monitor for state, savedState and both done flags; every wait and notifyAll in this class
    * uses it.
    */
   Object lock;

   /**
    * Uses the default player count from Messages.
    */
   public DealerManager(TournamentStructure structure, 
                        String tName,
                        boolean humanPlayer) {
      this(structure, tName, humanPlayer, Messages.getDefaultPlayerCount());
   }


   /**
    * Creates a fresh Tournament but no tables; startTournament seats the entries later. With a
    * human player the human seat index equals playerCount, otherwise it is -1, and the seat count
    * is playerCount either way.
    */
   public DealerManager(TournamentStructure structure, 
                        String tName, 
                        boolean humanPlayer, 
                        int playerCount) {
      this.initialized = false;
      this.tournament = null;
      this.dealers = new ArrayList();
      this.pendingMoves = null;
      this.gameStartTime = -1;
      this.featureTableDone = false;
      this.backgroundTablesDone = false;
      this.stats = new TournamentLogger();
      this.listeners = new HashSet();
      this.strategy = new EventHooks();
      this.playersByName = new HashMap();
    
      // Starting in GAME_DONE lets the first prePlayGame2 call move to GAME_START.
      this.state = GAME_DONE;
      this.savedState = GAME_DONE;
      this.lock = new Object();
      this.logEnabled = false;
      tournament = new Tournament();
      tournament.setStructure(structure);
      tournament.setName(tName);
      tournament.setHuman(humanPlayer);
      if (humanPlayer) {
         tournament.setHumanSeat(playerCount);
         tournament.setSeats(playerCount);
      } else {
         tournament.setHumanSeat(-1);
         tournament.setSeats(playerCount);
      }
   }

   /**
    * Resumes a saved Tournament by rebuilding its tables from the stored seat snapshots, then
    * pushes the current level and chip averages to listeners (none are registered yet at this
    * point).
    */
   public DealerManager(Tournament t) {
      this.initialized = false;
      this.tournament = null;
      this.dealers = new ArrayList();
      this.pendingMoves = null;
      this.gameStartTime = -1;
      this.featureTableDone = false;
      this.backgroundTablesDone = false;
      this.stats = new TournamentLogger();
      this.listeners = new HashSet();
      this.strategy = new EventHooks();
      this.playersByName = new HashMap();
    
      this.state = GAME_DONE;
      this.savedState = GAME_DONE;
      this.lock = new Object();
      this.logEnabled = false;
      this.tournament = t;
      loadDealers();
      notifyStatsChanged();
   
      this.pendingMoves = null;
   }

   /**
    * Builds one table per seat snapshot in snapshot order; a null snapshot trips an assertion when
    * assertions are on and is skipped otherwise. The name index is rebuilt once at the end so
    * lookups match the new tables.
    */
   private void loadDealers() {
      List dealerInfo = tournament.getSeatSnapshots();
   
      for (int d = 0; d < dealerInfo.size(); d++) {
         SeatSnapshot info = (SeatSnapshot)dealerInfo.get(d);
         if (info == null) {
            assert(false);
            continue;
         }
      
         Seat dealer = createDealer(info);
         dealers.add(dealer);
      }
   
      rebuildPlayerIndex();
   }

   /**
    * Restores one table: each of the ten seats that names a player gets that entry's Player object
    * and chip count and is marked in game. A name with no tournament entry is logged and left
    * unseated, then button, blinds and hand-active flag are copied from the snapshot.
    */
   private Seat createDealer(SeatSnapshot info) {
      ModelledSeat dealer = new ModelledSeat();
      dealer.handState().setHumanMode(tournament.isHumanMode());
      dealer.resetHand();
      dealer.setRake((AbstractRake)null);
      for (int s = 0; s < 10; s++) {
         String playerName = info.getPlayerName(s);
         if (playerName != null) {
            TournamentEntry e = tournament.findEntry(playerName);
            if (e == null) {
               Messages.log("No tournament player entry for a name in a tournament dealer info object!");
               assert(false);
               continue;
            }
         
            dealer.seatPlayer(s, playerName, e.getPlayer());
            dealer.getPlayerState(s).setBankRoll(e.getChips());
            dealer.getPlayerState(s).setInGame(true);
         }
      }
   
      dealer.setSeatInfo(info.getDealerSeat(), 
                         info.getSmallBlindSeat(), 
                         info.getBigBlindSeat(), 
                         info.isHandActive());
   
      return dealer;
   }

   protected Seat getDealer(int pos) {
      return (Seat)dealers.get(pos);
   }

   /**
    * Linear scan using equals against each table, so cost grows with the table count.
    */
   public boolean containsDealer(Seat d) {
      Iterator iter = dealers.iterator();
      while (iter.hasNext()) {
         Seat i = (Seat)iter.next();
         if (d.equals(i)) {
            return true;
         }
      }
   
      return false;
   }

   /**
    * Returns null for a name that was not seated at the last rebuildPlayerIndex.
    */
   @Override
   public Seat getDealerByName(String p) {
      return (Seat)playersByName.get(p);
   }

   /**
    * ArrayList.get throws IndexOutOfBoundsException when no tables exist.
    */
   public Seat getFirstDealer() {
      return getDealer(0);
   }

   /**
    * Plays one hand at every table and blocks until all are done; it does nothing unless state is
    * GAME_START, i.e. prePlayGame2 ran first. It is synchronized on the instance as well as lock,
    * so a second call waits for the first.
    */
   public synchronized void startPlaying(Seat featureTable) {
      synchronized (lock) {
         if (state != GAME_START) {
            return;
         } 
      }
   
      playTables(featureTable);
   
      synchronized (lock) {
         // awaitTablesDone takes lock again (reentrant) and its wait releases it, letting the
         // background thread set its flag.
         awaitTablesDone();
      
         assert(backgroundTablesDone && featureTableDone) : 
            "bkgrndTablesDone = " + backgroundTablesDone + ", featTableDone = " + featureTableDone; 
      
         // If an abort began during play, state stays GAME_ABORTING so postPlayGame2 runs the
         // abort handshake instead of treating the hand as finished.
         if (state != GAME_ABORTING) {
            state = GAME_PLAYING_DONE;
            lock.notifyAll();
         }  
      }
   }

   /**
    * Resets every modelled table to not running, marks the start time and GAME_PLAYING, then
    * plays. With a feature table, the other tables play on a background thread while the caller
    * plays the feature table; without one, the caller plays every table in order. Both done flags
    * end up true on every path, which awaitTablesDone requires.
    */
   private void playTables(final Seat featureTable) {
      synchronized (lock) {
         assert(state != GAME_ABORTING) : "state = " + getStateName();
      
         // Reset all tables.
         for (int d = 0; d < dealers.size(); d++) {
            Seat dealer = getDealer(d);
            if (dealer instanceof ModelledSeat) {
               ((ModelledSeat)dealer).setRunning(false);
            }
         }
      
         gameStartTime = System.currentTimeMillis();
         state = GAME_PLAYING;
         backgroundTablesDone = false;
         featureTableDone = false;
         lock.notifyAll();
      }
      
      // An abort that arrived after GAME_PLAYING was set must still mark both flags done, or
      // startPlaying would wait forever.
      if (featureTable != null) {
         synchronized (lock) {
            if (state == GAME_ABORTING) {
               backgroundTablesDone = true;
               featureTableDone = true;
               lock.notifyAll();
               return;
            }
         
            backgroundTablesDone = false;
            featureTableDone = false;
            lock.notifyAll();
         }
         
         // Second abort check outside the lock, done again before the background thread is
         // started.
         if (state == GAME_ABORTING) {
            synchronized (lock) {
               backgroundTablesDone = true;
               featureTableDone = true;
               lock.notifyAll();
            }
            
            return;
         }     
         
         // The background thread starts before the feature hand so both run at once; the feature
         // hand is skipped if an abort landed in between.
         startBackgroundThread(featureTable);
         if (state != GAME_ABORTING) {
            featureTable.playHand();
         }
      } else {
         // No background thread runs in this branch, so its flag is set at once; featureTableDone
         // waits for the loop below.
         synchronized (lock) {
            backgroundTablesDone = true;
            featureTableDone = false;
            lock.notifyAll();
         }
      
         // Plays tables one after another on the calling thread and stops before the next table
         // once an abort is seen.
         for (int i = 0; i < dealers.size() && 
           state != GAME_ABORTING; i++) {
            getDealer(i).playHand();
         }
      }
   
      // Both branches reach here; in the feature branch the background thread sets the other flag
      // itself.
      synchronized (lock) {
         featureTableDone = true;
         lock.notifyAll();
      }
   }

   /**
    * Blocks until both done flags are true; InterruptedException is swallowed and the wait
    * resumes, so an interrupt cannot end it early.
    */
   private void awaitTablesDone() {
      synchronized (lock) {
         while (true) {
            if (!backgroundTablesDone || 
               !featureTableDone) {
               try {
                  lock.wait();
               } catch (InterruptedException e) {
               }
            
               continue;
            }
         
            break;
         }
      }
   }

   /**
    * Called by postPlayGame2 while already holding lock. Announces GAME_ABORT_READY to
    * finishAbort, then waits (releasing lock) until finishAbort moves the state on, which is
    * expected to be GAME_ABORT_DONE.
    */
   private void awaitAbortDone() {
      synchronized (lock) {
         // Signal that we're ready to abort the game.
         state = GAME_ABORT_READY;
         lock.notifyAll();
      
         while (state == GAME_ABORT_READY) 
            try {
               lock.wait();
            } catch (InterruptedException ie) {
            }
         
      
         assert(state == GAME_ABORT_DONE) : "state = " + getStateName(); 
      }
   }

   /**
    * Starts an abort from any active state. It returns at once when nothing is running or an abort
    * is already under way, and records the current state in savedState for finishAbort and
    * postPlayGame2.
    */
   public void abortGame() {
      if ((state == GAME_DONE) || (state == GAME_ABORT_DONE)) {
         return;
      }
   
      synchronized (lock) {
         // A second call while an abort is under way leaves the handshake as it is.
         if ((state == GAME_ABORTING) || (state == GAME_ABORT_READY)) {
            return;
         }
      
         savedState = state;
      
         // Outside play only the strategy hooks are enabled; during GAME_PLAYING every table is
         // told to abort its hand as well, so playHand calls can return.
         if (state != GAME_PLAYING) {
            strategy.setEnabled(true);
            state = GAME_ABORTING;
            lock.notifyAll();
         } else {
            state = GAME_ABORTING;
            lock.notifyAll();
            notifyDealersAborted();
         }
      }
   }

   /**
    * Calls abortHand on each table in list order.
    */
   private void notifyDealersAborted() {
      for (int d = 0; d < dealers.size(); d++) {
         getDealer(d).abortHand();
      }
   }

   /**
    * Second half of the abort handshake, usually on another thread than abortGame. It blocks until
    * postPlayGame2 reaches GAME_ABORT_READY; if the abort interrupted play, each table gets
    * abortDone, and then GAME_ABORT_DONE releases the waiting postPlayGame2.
    */
   public void finishAbort() {
      if ((state == GAME_DONE) || (state == GAME_ABORT_DONE)) {
         return;
      }
   
      synchronized (lock) {
         // Interruptions are swallowed, so this only returns once another thread sets
         // GAME_ABORT_READY.
         while (state != GAME_ABORT_READY) {
            try {
               lock.wait();
            } catch (InterruptedException ie) {
            }
         }
      
         assert(state == GAME_ABORT_READY) : 
            "  state = " + getStateName(); 
         if (savedState == GAME_PLAYING) {
            notifyDealersResumed();
         }
        
         // Now signal that the abort has been handled.
         state = GAME_ABORT_DONE;
         lock.notifyAll();
      }
   }

   /**
    * Calls abortDone on each table, the counterpart of notifyDealersAborted.
    */
   private void notifyDealersResumed() {
      for (int d = 0; d < dealers.size(); d++) {
         getDealer(d).abortDone();
      }
   }

   public int getState() {
      return state;
   }

   /**
    * True from GAME_START through the abort states until GAME_DONE or GAME_ABORT_DONE is reached.
    */
   public boolean isActive() {
      return ((getState() != GAME_DONE) && (getState() != GAME_ABORT_DONE));
   }

   public String getStateName() {
      return stateName(state);
   }

   /**
    * Maps a state constant to its name for logging; any other value gives "UNKNOWN".
    */
   private String stateName(int s) {
      switch (s) {
      case GAME_START:
         return "GAME_START";
      case GAME_PLAYING:
         return "GAME_PLAYING";
      case GAME_ABORTING:
         return "GAME_ABORTING";
      case GAME_ABORT_READY:
         return "GAME_ABORT_READY";
      case GAME_ABORT_DONE:
         return "GAME_ABORT_DONE";
      case GAME_PLAYING_DONE:
         return "GAME_PLAYING_DONE";
      case GAME_DONE:
         return "GAME_DONE";
      default:
         return "UNKNOWN";
      }
   }

   /**
    * Runs runBackgroundTables on a new thread named "PlayBackgroundTables" at minimum priority, so
    * the feature table on the calling thread gets precedence.
    */
   private void startBackgroundThread(final Seat featureTable) {
      class BackgroundTableTask implements Runnable {
         @Override
         public void run() {
            runBackgroundTables(featureTable);
         }
      }
   
      Thread bkgrdThread = 
         new Thread(new BackgroundTableTask(), "PlayBackgroundTables");
      bkgrdThread.setPriority(Thread.MIN_PRIORITY);
      bkgrdThread.start();
   }

   /**
    * Plays one hand at each table except the feature table, in list order, checking for an abort
    * before each one. The done flag is set after the loop even when an abort cut it short, so
    * awaitTablesDone is still released.
    */
   private void runBackgroundTables(Seat featureTable) {
      synchronized (lock) {
         backgroundTablesDone = false;
         lock.notifyAll();
      }
   
      for (int i = 0; i < dealers.size(); i++) {
         if (state == GAME_ABORTING)
            break;
      
         Seat dealer = getDealer(i);
         if (dealer != featureTable) {
            dealer.playHand();
         }
      }
   
      synchronized (lock) {
         backgroundTablesDone = true;
         lock.notifyAll();
      }
   }

   public Tournament getTournament() {
      return tournament;
   }

   /**
    * Seats all entries for a new tournament. Table sizes come from splitIntoTables, the entries
    * are shuffled, and consecutive chunks go to new tables. For example, 23 entries with 10 per
    * table give sizes [8,8,7]: the first 8 shuffled entries fill table 0, the next 8 fill table 1
    * and the last 7 fill table 2.
    */
   private void seatDealers() {
      // Randomly arrange players into this number of tables.
      List pl = tournament.getEntries();
      assert(pl.size() == tournament.getEntryCount());
      int[] numPlayers = splitIntoTables(pl.size(), 
                                         tournament.getStructure()
                                            .getTablePlayers());
      Messages.log("===============================================");
      Messages.log("Setting up a " + numPlayers.length + 
         "-Table Tournament");
      Messages.log("===============================================");
   
      // Copying first makes the shuffle reorder this local list instead of the one returned by
      // getEntries.
      List players = new ArrayList();
      for (int i = 0; i < pl.size(); i++) {
         players.add(pl.get(i));
      }
   
      Collections.shuffle(players);
   
      int pIndex = 0;
      for (int t = 0; t < numPlayers.length; t++) {
         List dealerPlayers = new ArrayList();
      
         for (int p = 0; p < numPlayers[t]; p++) {
            dealerPlayers.add(players.get(pIndex++));
         }
      
      
         // Seat them at a random seat number.
         class SeatDealerAction implements SeatCallback {
            @Override
            public void seat(Seat dealer, TournamentEntry tPlayer, int seatNumber) {
               dealer.seatPlayer(seatNumber, tPlayer.getName(), 
                                    tPlayer.getPlayer());
               dealer.getPlayerState(seatNumber)
                  .setBankRoll(tPlayer.getChips());
               dealer.getPlayerState(seatNumber).setInGame(true);
            }
         }
      
         Seat dealer = addDealer();
         seatAndShuffle(dealer, dealerPlayers, tournament, 
                           new SeatDealerAction());
      }
   
      rebuildPlayerIndex();
   }

   /**
    * Appends a new modelled table to the end of dealers and returns it for the caller to fill.
    */
   protected Seat addDealer() {
      Seat dealer = (Seat)null;
      ModelledSeat modelledSeat = new ModelledSeat();
      dealers.add(modelledSeat);
      return modelledSeat;
   }

   /**
    * Prepares an empty table and seats tablePlayers in random order. It shuffles the caller's list
    * in place, spreads the players over the fixed layouts from seatIndices, and puts the button on
    * the lowest in-game seat, or -1 if there is none. The list needs 2 to 10 entries, the only
    * sizes seatIndices has layouts for.
    */
   public static void seatAndShuffle(Seat dealer, 
                                     List tablePlayers, 
                                     Tournament t, 
                                     SeatCallback callback) {
      dealer.handState().setHumanMode(t.getStructure().isHumanMode());
      dealer.resetHand();
      dealer.setRake((AbstractRake)null);
      Collections.shuffle(tablePlayers);
   
      int[] trueSeats = seatIndices(tablePlayers.size());
      for (int i = 0; i < tablePlayers.size(); i++) {
         callback.seat(dealer, (TournamentEntry)tablePlayers.get(i), 
                        trueSeats[i]);
      }
   
      int button = -1;
      for (int i = 0; i < 10; i++) {
         if (dealer.handState().inGame(i)) {
            button = i;
            break;
         }
      }
   
      dealer.setButton(button, false);
   }

   /**
    * Fixed seat layouts that spread players evenly around ten seats, e.g. 3 players sit at 0, 3
    * and 7 and 5 players at every other seat. Any count outside 2 to 10 returns null.
    */
   public static int[] seatIndices(int numPlayers) {     
      if (numPlayers == 2) {
         return new int[] {0, 5};
      } else if (numPlayers == 3) {
         return new int[] {0, 3, 7};
      } else if (numPlayers == 4) {
         return new int[] {0, 2, 5, 7};
      } else if (numPlayers == 5) {
         return new int[] {0, 2, 4, 6, 8};
      } else if (numPlayers == 6) {
         return new int[] {0, 2, 3, 5, 7, 8};
      } else if (numPlayers == 7) {
         return new int[] {0, 2, 3, 4, 6, 7, 8};
      } else if (numPlayers == 8) {
         return new int[] {0, 1, 3, 4, 5, 6, 7, 8};
      } else if (numPlayers == 9) {
         return new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9};
      } else if (numPlayers == 10) {
         return new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
      }
    
      return (int[])null;
   }

   /**
    * Splits numPlayers into the fewest tables of at most maxNum, with sizes differing by at most
    * one and larger tables first. For example, 23 players with max 10: ceil(2.3) = 3 tables,
    * target 7.67, sizes 8 and 7, and 23 - 3*7 = 2 tables get 8, giving [8,8,7]. With 12 players
    * and max 9 it gives [6,6].
    */
   public static int[] splitIntoTables(int numPlayers, int maxNum) {
      int[] ret = (int[])null;
   
      // First figure number of tables to use.
      int numTables = (int)Math.ceil(numPlayers/(double)maxNum);
   
      // Assume the number of tables is a good target for players.
      double target = numPlayers/(double)numTables;
   
      // Largest and smallest table sizes around this target.
      int largestTable = (int)Math.ceil(target);
      int smallestTable = (int)Math.floor(target);
   
      // Counts how many tables take the extra player: the players left over when every table has
      // the smaller size.
      int maxTables = numPlayers - 
                                (numTables * smallestTable);
      ret = new int[numTables];
      for (int i = 0; i < ret.length; i++) {
         if (i < maxTables) {
            ret[i] = largestTable;
         } else {
            ret[i] = smallestTable;
         }
      }
   
      // Make sure we didn't make a big error!
      int sum = 0;
      for (int i = 0; i < ret.length; i++) {
         sum += ret[i];
      }
   
      // Checks that the sizes add back up to numPlayers.
      assert(sum == numPlayers);
    
      return ret;
   }

   /**
    * Rebalances between hands: clears busted players, drops empty tables, then moves players so
    * table sizes match splitIntoTables for the remaining entries. Tables are sorted largest first
    * so they line up with the descending target sizes. Tables past the target count get target 0
    * and are drained into earlier short tables. For example, 16 entries, max 9, counts [7,6,3] and
    * targets [8,8,0]: table 0 takes 1 from table 2, table 1 takes the remaining 2, and the empty
    * third table is removed.
    */
   private void balanceTables() {
      removeBustedPlayers();
      removeEmptyDealers();
      // Verify number of players.
      if (tournament.getEntryCount() == 1) // We have a winner
         return;
   
      int[] numExTables = splitIntoTables(tournament.getEntryCount(), 
                                          tournament.getStructure()
                                             .getTablePlayers());
   
      // Assumes no new tables are needed: the remaining players never need more tables than are
      // already seated.
      assert(dealers.size() >= numExTables.length);
   
      // See if there's any unbalanced assignments between tables.
      int[] numFutureTables = new int[dealers.size()];
      for (int i = 0; i < numExTables.length; i++) {
         numFutureTables[i] = numExTables[i];
      }
   
      Messages.log("Existing dealers:");
      logDealerCounts();
   
      // sort dealers into player order with the highest player
      // count first
      Collections.sort(dealers, seatCountComparator);
   
      Messages.log("Existing dealers (sorted):");
      logDealerCounts();
   
      resetBalanceCounts();
   
      // Each table at or below the current index is settled; surplus only goes to, and shortfall
      // only comes from, tables later in the sorted order.
      for (int i = 0; i < dealers.size(); i++) {
         Seat dealer = getDealer(i);
      
         int n = dealer.handState().getPlayerCount();
         if (n == 0) {
            continue;
         } else if (n > numFutureTables[i]) {
            // need to remove people from this table...
         
            // current table can only hold this many
            int diff1 = n - numFutureTables[i];
         
            // Pushes surplus to later tables below their target, filling each in turn until diff1
            // is used up.
            for (int j = i + 1; j < dealers.size(); j++) {
               Seat dealer2 = getDealer(j);
               int m = dealer2.handState().getPlayerCount();
               if (m < numFutureTables[j]) {
                  int diff2 = numFutureTables[j] - m;
                  if (diff1 <= diff2) {
                     // move diff1 number to table j
                     movePlayers(dealer, dealer2, diff1);
                     pendingMoves[i] -= diff1;
                     pendingMoves[j] += diff1;
                     break;
                  } else {
                     // fill up table j and continue looking
                     movePlayers(dealer, dealer2, diff2);
                     pendingMoves[i] -= diff2;
                     pendingMoves[j] += diff2;
                     diff1 -= diff2;
                  }
               }
            }
         } else if (n < numFutureTables[i]) {
            // need to add players to this table
            int diff1 = numFutureTables[i] - n;
         
            // Pulls players from later tables above their target, draining each surplus in turn
            // until the shortfall is covered.
            for (int j = i + 1; j < dealers.size(); j++) {
               Seat dealer2 = getDealer(j);
               int m = dealer2.handState().getPlayerCount();
               if (m > numFutureTables[j]) {
                  int diff2 = m - numFutureTables[j];
                  if (diff2 >= diff1) {
                     // just enough moves...
                     movePlayers(dealer2, dealer, diff1);
                     pendingMoves[i] += diff1;
                     pendingMoves[j] -= diff1;
                     break;
                  } else {
                     // exhaust table j and keep looking 
                     // for players
                     movePlayers(dealer2, dealer, diff2);
                     pendingMoves[i] += diff2;
                     pendingMoves[j] -= diff2;
                     diff1 -= diff2;
                  }
               }
            }
         }
      }
   
      // Removes tables that the moves above emptied, such as tables past the target count.
      removeEmptyDealers();
   
      // Only tables that gained or lost players get their button set again.
      for (int i = 0; i < dealers.size(); i++) {
         Seat dealer = getDealer(i);
         if (pendingMoves[i] != 0) {
            reshuffleDealer(dealer);
         }
      }
   
      Messages.log("Dealers after balancing:");
      logDealerCounts();
   }

   /**
    * Moves up to number players from one table to another, scanning source seats 0 to 9. Seats
    * whose player state reports all-in are left in place, as removeBustedPlayers and
    * logDealerCounts also treat them as out of play. Each moved player keeps name, Player object,
    * bankroll and in-game flag, takes the first empty destination seat, and listeners hear about
    * the move.
    */
   private void movePlayers(Seat from, Seat to, int number) {
      int n = 0;
   
      for (int i = 0; i < 10; i++) {
         if (!from.handState().isEmptySeat(i)
               && !from.getPlayerState(i).isAllIn()) {
            String name = from.getName(i);
            Player player = from.getPlayer(i);
            PlayerState info = from.getPlayerState(i);
         
            from.clearSeat(i);
         
            for (int j = 0; j < 10; j++) {
               if (!to.handState().isEmptySeat(j)) {
                  continue;
               }
            
               // Seat the player.
               to.seatPlayer(j, name, player);
               to.handState().getPlayerState(j)
                  .setBankRoll(info.getBankRoll());
               to.handState().getPlayerState(j)
                  .setInGame(info.inGame());
               notifyPlayerMoved(name, from, to, i, j);
               n++;
               break;
            }
         }
      
         if (n == number)
            break;
      }
   
      // Checks that the source table had enough movable players.
      assert(n == number);      
   }

   /**
    * Reseats a table's in-game, non-all-in players onto the seatIndices layout for the table's
    * player count, in their old seat order, after resetting the hand; the first reseated player
    * gets the button.
    */
   private void seatNewPlayers(Seat dealer) {
      int n = dealer.handState().getPlayerCount();
      int[] trueSeats = seatIndices(n);
      int index = 0;
      String[] names = new String[n];
      Player[] players = new Player[n];
      PlayerInfo[] infos = new PlayerInfo[n];
   
      for (int i = 0; i < 10; i++) {
         if (dealer.handState().inGame(i)) {
            if (!dealer.getPlayerState(i).isAllIn()) {
               names[index] = dealer.getName(i);
               players[index] = dealer.getPlayer(i);
               infos[index] = dealer.getPlayerState(i);
               index++;
            }
         }
      }
   
      dealer.resetHand();
   
      index = 0;
      for (int i = 0; i < 10; i++) {
         // Once every collected player is reseated, the remaining seats are passed over.
         if (!(index < trueSeats.length)) {
            continue;
         }
      
         if (i != trueSeats[index]) {
            continue;
         }
      
         dealer.seatPlayer(i, names[index], players[index]);
         dealer.handState().getPlayerState(i)
            .setBankRoll(infos[index].getBankRoll());
         dealer.handState().getPlayerState(i)
            .setInGame(infos[index].inGame());
         if (index == 0) {
            dealer.setButton(i, false);
         }
      
         index++;
      }
   }

   /**
    * Calls setButton again with the table's current button seat and true, where initial seating
    * passes false.
    */
   private void reshuffleDealer(Seat dealer) {
      int button = dealer.getButtonSeat();
      dealer.setButton(button, true);
   }

   /**
    * Disposes and removes every table with no players, using the iterator so removal is allowed
    * mid-loop, then tells listeners how many tables went. With a human present, Player observers
    * on a removed table are moved to table 0 so they keep watching.
    */
   private void removeEmptyDealers() {
      // Remove any empty dealers.
      int total = 0;
      for (Iterator iter = dealers.iterator(); iter
         .hasNext();) {
         Seat dealer = (Seat)iter.next();
      
         if (dealer.handState().getPlayerCount() == 0) {
            if (tournament.isHumanPresent()) {
               Set observers = dealer.getObservers();
               for (Iterator oIter = observers.iterator(); oIter
                  .hasNext();) {
                  GameObserver o = (GameObserver)oIter.next();
               
                  if (o instanceof Player) {
                     addToFirstDealer(o);
                  }
               }
            }
            dealer.dispose();
            iter.remove();
            total++;
         }
      }
   
      if (total > 0) {
         notifyPlayerCountChanged(total);
      }
   }

   /**
    * Adds the observer to table 0; ArrayList.get throws if no tables remain.
    */
   private void addToFirstDealer(GameObserver g) {
      Seat dealer = getDealer(0);
      if (dealer != null) {
         dealer.addObserver(g);
      }
   }

   /**
    * Clears every seat whose player state reports all-in, counting them for the log. With a human
    * present the Player object is added back to the same table as an observer, where
    * removeEmptyDealers can later carry it to table 0; otherwise the entry's Player reference is
    * dropped.
    */
   private void removeBustedPlayers() {
      // Remove busted players from the tables.
      int total = 0;
      for (Iterator iter = dealers.iterator(); iter
         .hasNext();) {
         Seat dealer = (Seat)iter.next();
      
         for (int i = 0; i < 10; i++) {
            if ((dealer.handState().isEmptySeat(i)) ||
               (!dealer.handState().getPlayerState(i)
                  .isAllIn())) {
               continue;
            }
         
            // Remove this player.
            String name = dealer.getName(i);
            Player player = dealer.getPlayer(i);
         
            dealer.clearSeat(i);
            total++;
         
            if (tournament.isHumanPresent()) {
               // Keep the player object; it keeps watching as an observer.
               if (player != null) {
                  dealer.addObserver((GameObserver)player);
               }
            } else {
               // Clear out the player object.
               TournamentEntry entry = tournament.findEntry(name);
               entry.setPlayer((Player)null);
            }
         }
      }
   
      Messages.log("removed " + total + " busted players");
   }

   /**
    * Logs active players per table in list order, e.g. "[8,7,7]", counting occupied seats that are
    * not all-in.
    */
   private void logDealerCounts() {
      StringBuffer line = new StringBuffer();
      line.append("[");
      boolean first = true;
      for (Iterator iter = dealers.iterator(); iter
         .hasNext();) {
         Seat dealer = (Seat)iter.next();
      
         int n = 0;
         for (int i = 0; i < 10; i++) {
            if (!dealer.handState().isEmptySeat(i) && 
               !dealer.handState().getPlayerState(i).isAllIn()) {
               n++;
            }
         }
         if (!first) {
            line.append("," + n);
         } else {
            line.append(n);
            first = false;
         }
      }
   
      line.append("]");
   
      Messages.log(line.toString());
   }

   /**
    * Sizes pendingMoves to the current table count, which must follow the sort and the first
    * removeEmptyDealers in balanceTables.
    */
   private void resetBalanceCounts() {
      pendingMoves = new int[dealers.size()];
      for (int i = 0; i < dealers.size(); i++) {
         pendingMoves[i] = 0;
      }
   }

   /**
    * Orders tables by player count, largest first: for counts 9 and 3, compareDoubles gives 1 and
    * the negation turns it into -1, so the 9-player table sorts ahead. Collections.sort is stable,
    * so equal tables keep their order.
    */
   private static final Comparator seatCountComparator = new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
         Seat d1 = (Seat)o1;
         Seat d2 = (Seat)o2;
      
         int r = DealerManager.compareDoubles(d1.handState().getPlayerCount(), 
                                       d2.handState().getPlayerCount());
      
         if (r != 0) {
            r = -r;
         }
      
         return r;
      }
   };

   /**
    * Seats all current entries at new tables and starts the tournament, so entries must be added
    * first through addPlayer or addComputerPlayers. Snapshots are saved and zero busts recorded
    * before tournament.start, and listeners hear the round update only when a human is present.
    */
   public void startTournament() {
      Messages.log("Starting tournament...");
      tournament.setLevels(tournament.getDefaultLevels());
      seatDealers();
      tournament.setSeatSnapshots(dealers);
      tournament.recordBusts(0, this);
      tournament.start();
      if (tournament.isHumanPresent()) {
         notifyRoundStarted();
      }
      notifyGameStarted();
      notifyStatsChanged();
   }

   /**
    * Logs one line per in-game seat for the hand: a "*" marks the button, the name is padded to 11
    * characters, and the bankroll is truncated to whole dollars.
    */
   private void logHandResults(Seat seat) {
      HandState handState = seat.handState();
   
      Messages.log("HAND #" + handState.getHandNumber());
   
      for (int player = 0; player < handState.getNumSeats(); player++) {
         if (handState.inGame(player)) {
            Messages.log(((player != handState.getButtonSeat()) ?
                  " " : "*") + 
                     Logger.pad(handState.getPlayerName(player), 11) +
               " $" + (int)handState.getPlayerState(player)
               .getBankRoll());
         }   
      }
      Messages.log("------------------");
   }

   /**
    * Closes a played hand. It only proceeds from GAME_PLAYING_DONE or GAME_ABORTING; any other
    * state logs and returns without recording anything. It adds one hand and the elapsed play
    * time, settles rebuys and busts, saves snapshots and notifies listeners. An abort that began
    * during play is handled before recording, and one that began after play is handled at the end.
    */
   public void postPlayGame2() {
      synchronized (lock) {
         Messages.log("begin postPlayGame()");
         Messages.log("state = " + getStateName());
         Messages.log("int. state = " + stateName(savedState));
         switch (state) {
         case GAME_ABORTING:
            // Handle the possibility that the abort was started
            // during the game playing phase.
            if (savedState != GAME_PLAYING_DONE) {
               awaitAbortDone();
            
               Messages.log("Handled abort initiated during GAME_PLAYING");
               Messages.log("state = " + getStateName());
               Messages.log("end postPlayGame() with abort done");
            
               // The abort came before any hand was played, so no hand or play time is recorded.
               if (savedState == GAME_START) {
                  state = GAME_DONE;
                  lock.notifyAll();
                  return;
               }
            }
            break;
         case GAME_PLAYING_DONE:
            break;
         default:
            Messages.log("short-circuiting postPlayGame()");
            Messages.log("state = " + getStateName());
            Messages.log("end postPlayGame()");
            return;
         }
      }
   
      // Reached after normal play or after an abort that cut play short; both count as one hand
      // played.
      tournament.setHandsPlayed(tournament.getHandsPlayed() + 1);
   
      // Update our lifetime tournament info. Note that this is a running 
      // total of the time during which the game was actually being played.
      tournament.setMillis(tournament.getMillis() + (System
         .currentTimeMillis() - gameStartTime));
   
      // Also applies any rebuys the strategy hooks choose, before busts are counted.
      int playersBusted = countEliminated();
   
      tournament.recordBusts(playersBusted, this);
      tournament.setSeatSnapshots(dealers);
      tournament.start();
   
      notifyRoundEnded();
      if (tournament.isFinished())
         notifyGameEnded();
   
      // An abort that arrived after GAME_PLAYING_DONE is settled here, so the recorded hand stands
      // before finishAbort completes.
      synchronized (lock) {
         if (state == GAME_ABORTING) {
            awaitAbortDone();
            Messages.log("cleaning up post game-playing abort");
            assert(savedState == GAME_PLAYING_DONE) : 
               "state = " + getStateName() + ", int. state = " + 
               stateName(savedState); 
            assert(state == GAME_ABORT_DONE) : "state = " + getStateName() + 
               ", int. state = " + stateName(savedState); 
         }
      
         state = GAME_DONE;
         lock.notifyAll();
      }
    
      Messages.log("end postPlayGame() normal");
   }

   /**
    * Prepares the next hand: only from GAME_DONE or GAME_ABORT_DONE, it disables the strategy
    * hooks and enters GAME_START, then balances tables and saves snapshots. Level advance happens
    * here too. startPlaying and makeSingleUser both require the GAME_START set here.
    */
   public void prePlayGame2() {
      synchronized (lock) {
         Messages.log("begin prePlayGame()");
         Messages.log("state = " + getStateName());
         if ((state != GAME_DONE) && 
            (state != GAME_ABORT_DONE)) {
            return;
         }
      
         strategy.setEnabled(false);
         state = GAME_START;
         savedState = GAME_START;
         lock.notifyAll();
      }
   
      balanceTables();
      tournament.setSeatSnapshots(dealers);
      // balanceTables moves players between tables, so the name index must be rebuilt before
      // anything looks players up.
      rebuildPlayerIndex();
     
      if (!tournament.isFinished()) {
         int oldLevel = tournament.getLevelNumber();
         int newLevel = 
            tournament.getLevelNumber();
         

         // Advances one level per pass while any limit is reached: hands played, whole minutes of
         // play, or busts. Minutes are truncated, e.g. 150000 ms counts as 2. The three tests are
         // repeated through getLevels() after each setLevelNumber, so a single call can pass
         // several levels.
         while ((tournament.getLevels().handsReached(
                              tournament.getHandsPlayed())) 
                              || (tournament.getLevels()
                              .minutesReached((int)(tournament.getMillis() / 
                                       (60 * 1000L))))
                                       || (tournament.getLevels().bustsReached(tournament.getBusts()))) {
            newLevel++;
            tournament.setLevelNumber(newLevel);
         }
      
      
         if (newLevel != oldLevel) {
      
            // Add-ons are offered for each level being left, from oldLevel up to just below
            // newLevel.
            applyLevelBonuses(oldLevel, newLevel);
         
            Messages.log("Incrementing tournament level...");
            Messages.log("   handsPlayed: " + tournament.getHandsPlayed());
            notifyStatsChanged();
         
            // Debug pause: holds here in 100 ms steps while setLogging(true) is in effect.
            if (Messages.isDebug()){
               while (logEnabled) {
                  sleep(100);
               }
            }
         
         }
      }
   
      Messages.log("end prePlayGame()");
   }

   /**
    * Rebuilds the name index from every occupied seat at every table; if one name sat at two
    * tables, the later table in list order wins.
    */
   protected void rebuildPlayerIndex() {
      playersByName.clear();
      for (int i = 0; i < dealers.size(); i++) {
         Seat dealer = getDealer(i);
      
         for (int p = 0; p < 10; p++) {
            if (!dealer.handState().isEmptySeat(p)) {
               playersByName.put(dealer.getName(p), dealer);
            }
         }
      }
   }

   /**
    * Counts entries still holding chips on record whose table bankroll is zero after rebuys. Each
    * such entry is offered the rebuys countRebuys allows, and the number the hooks accept adds
    * rebuyChips each to both the entry and the table. For example, 0 chips with 2 rebuys bought at
    * 1000 chips each leaves 2000 and is not counted as busted.
    */
   private int countEliminated() {
      int playersBusted = 0;
      List players = tournament.getEntries();
   
      for (int p = 0; p < players.size(); p++) {
         TournamentEntry t = (TournamentEntry)players.get(p);
         if (t.getChips() > 0.0D) {
            Seat r = getDealerByName(t.getName());
            // Every entry with chips must be seated, so the name index has to be current.
            assert(r != null);// The register needs to contain the player.
            double chips = r.handState()
               .getPlayerInfo(t.getName()).getBankRoll();
            int rebuys = 
               countRebuys(chips, t.getRebuyCount(), 
                           tournament.getStructure().getRebuyLimit(), 
                           tournament.getLevels());
            if (rebuys > 0) {
               int purchased = strategy.rebuy(this, t.getName(), 
                                                    rebuys);
               if (purchased > 0) {
                  double added = purchased * tournament.getLevels()
                     .getRebuyChips();
                  double newChips = chips + added;
                  double cost = purchased * tournament.getLevels().getRebuyCost();
               
                  t.addRebuy(tournament.getLevelNumber(), purchased, 
                                 tournament.getLevels().getRebuyChips(), 
                        tournament.getLevels().getRebuyCost());
                  t.setChips(newChips);
                  r.handState()
                     .getPlayerInfo(t.getName()).setBankRoll(newChips);
                  chips = newChips;
               
                  notifyChipsAdded(t.getName(), added, cost);
               }
            }
         
            if (chips == 0.0D) {
               playersBusted++;
            }
         }
      }
   
      return playersBusted;
   }

   /**
    * Counts how many rebuys a player may take: none once the limit is used or while chips exceed
    * rebuyMin, otherwise one per rebuy left while the stack before it stays under rebuyMax. For
    * example, 0 chips, 1 of 3 used, 1000 per rebuy and max 1500: i=0 tests 0 < 1500 and i=1 tests
    * 1000 < 1500, so 2. With max 1000 the second test fails, so 1.
    */
   public static int countRebuys(double chips, int numRebuys, 
                                 int rebuyLimit, TournamentLevel rLevel) {
      int rebuys = 0;
      if ((numRebuys < rebuyLimit) && (chips <= rLevel.getRebuyMin())) {
         for (int i = 0; i < (rebuyLimit - numRebuys); i++) {
            if (chips + (i * rLevel.getRebuyChips()) < rLevel.getRebuyMax()) {
               rebuys++;
            } else {
               break;
            }
         }
      }
   
      return rebuys;

   }

   /**
    * Offers the add-on of each level from startLevel up to endLevel - 1 that has one, skipping
    * negative indices and levels past the structure's count. Each eligible seated entry the hooks
    * accept gets the add-on chips at the table and in its entry, with the add-on recorded for that
    * level. If any stack changed, stops are recalculated and listeners get a round update.
    */
   private void applyLevelBonuses(int startLevel, int endLevel) {
      boolean playersChanged = false;
   
      for (int i = startLevel; (i < endLevel) && 
        (i < tournament.getStructure().getLevelCount()); i++) {
         if ((i < 0) || 
           !tournament.getStructure().getLevel(i).hasAddOn()) {
            continue;
         }
      
         TournamentLevel l = tournament.getStructure().getLevel(i);
         List players = tournament.getEntries();
      
         for (int p = 0; p < players.size(); p++) {
            TournamentEntry player = (TournamentEntry)players.get(p);
         
            if (!canRebuy(player, l, i)) {
               continue;
            }
         
            Seat r = getDealerByName(player.getName());
            // Entries not seated at any table, or not found in that table's hand state, are
            // skipped.
            if ((r == null) ||
               (r.handState().getPlayerInfo(player.getName()) == 
               null)) {
               continue;
            }
         
            if (strategy.addOn(this, player.getName(), 1, l) < 1) {
               continue;
            }
         
            double bonus = l.getAddOnChips();
            double chips = 
               r.handState()
                  .getPlayerInfo(player.getName()).getBankRoll() + bonus;
         
            player.addAddon(i, 1, bonus, l.getAddOnCost());
            player.setChips(chips);
            r.handState()
               .getPlayerInfo(player.getName()).setBankRoll(chips);
            // Reports the add-on to listeners, which reach them as onRebuy.
            notifyChipsRemoved(player.getName(), bonus, 
                                 l.getAddOnCost());
            playersChanged = true;
         }
      }
   
      if (playersChanged) {
         tournament.recalcStops();
         notifyRoundEnded();
      }
   }

   /**
    * Eligible when the level has an add-on, the entry still has chips, and it has not already
    * taken that level's add-on.
    */
   public static boolean canRebuy(TournamentEntry t, TournamentLevel l, int level) {
      return (l.hasAddOn() && (t.getChips() > 0.0D) && (!t
              .hasAddon(level)));
   }

   /**
    * Closes a round's statistics: remaining hands drop by the bust count, and each entry with
    * chips is synced to its table bankroll. Entries whose table stack is zero get a bust record, a
    * finishing place equal to the new remaining count, and a listener notice. Max, min, total and
    * active count cover the surviving stacks only; min stays Double.MAX_VALUE when none survive.
    */
   private void updateRoundStats(int busts) {
      int roundHands = tournament.getRemainingHands() - busts;
      tournament.setRemainingHands(roundHands);
   
      double maxChips = 0;
      double minChips = Double.MAX_VALUE;
      double totalChips = 0;
      int activeCount = 0;
   
      List ps = tournament.getEntries();
      for (int i = 0; i < ps.size(); i++) {
         TournamentEntry p = (TournamentEntry)ps.get(i);
      
         double chips = p.getChips();
         if (chips > 0.0) {
            // Sync up with table.
            Seat r = getDealerByName(p.getName());
            double tableChips = r
               .handState().getPlayerInfo(p.getName())
               .getBankRoll();
            if (tableChips == 0) {
               p.addBustEntry(tournament.getLevelNumber(), chips);
               p.setPlace(roundHands);
               notifyPlayerLeft(p.getName());
            } else {
               if (tableChips > maxChips) {
                  maxChips = tableChips;
               }
               if (tableChips < minChips) {
                  minChips = tableChips;
               }
            
               totalChips += tableChips;
               activeCount++;
            }
         
            p.setChips(tableChips);
         }
      }
   
      tournament.setMaxChips(maxChips);
      tournament.setMinChips(minChips);
      tournament.setTotalChips(totalChips);
      tournament.setActiveCount(activeCount);
      tournament.computeAverages();
      tournament.computeRanks();
      tournament.computeStacks();
      tournament.recalcStops();
      // Adds one level's worth of hands, minus the current entry count, to the hand count for the
      // next level.
      tournament.setNextLevelHands(tournament.getNextLevelHands() + 
         tournament.getStructure().getHandsPerLevel() - tournament.getEntryCount());
   
      tournament.updateStats();
   }

   /**
    * Counts entries with chips on record whose table bankroll is now exactly zero; null entries
    * are skipped.
    */
   private int countBustedEntries() {
      int numBusts = 0;
      List ps = tournament.getEntries();
   
      for (int i = 0; i < ps.size(); i++) {
         TournamentEntry p = (TournamentEntry)ps.get(i);
         if (p == null) {
            continue;
         }
      
         if (p.getChips() > 0.0D) {
            Seat r = getDealerByName(p.getName());
            double chips = 
               r.handState()
                  .getPlayerInfo(p.getName()).getBankRoll();
            if (chips == 0.0D) {
               numBusts++;
            }
         }
      }
   
      return numBusts;
   }

   /**
    * Hands each table to tournament.syncSeat in list order; notifyStatsChanged runs this before
    * notifying listeners.
    */
   private void syncDealers() {
      // Sync dealers.
      for (int i = 0; i < dealers.size(); i++) {
         Seat dealer = getDealer(i);
         tournament.syncSeat(dealer);
      }
   }

   /**
    * Requests finalization and a garbage collection, then logs memory in use.
    */
   private void runGarbageCollection() {
      System.runFinalization();
      System.gc();
   
      Messages.log("MEM: " + ImageLoader.usedMemory());
   }

   /**
    * Adds computer entries, with the count clamped to the structure's maximum and then raised to
    * its minimum, so the minimum wins if they conflict. Human mode picks one opponent profile and
    * other modes another. Each entry is named "<profile>-<index>", e.g. "<profile>-0", and an
    * entry is skipped if the profile or its Player cannot be created, so fewer than num may be
    * added.
    */
   public void addComputerPlayers(int num) {
      if (num > tournament.getStructure().getMaxPlayers()) {
         Messages.log("Limiting tournament to max # of players: " + 
            tournament.getStructure().getMaxPlayers());
         num = tournament.getStructure().getMaxPlayers();
      }
   
      // Make sure there is the needed minimum # of players.
      if (num < tournament.getStructure().getMinPlayers()) {
         Messages.log("Making sure there is the needed minimum # of players: " + 
            tournament.getStructure().getMinPlayers());
         num = tournament.getStructure().getMinPlayers();
      }
   
      for (int t = 0; t < num; t++) {
         String opponent;
         if (tournament.getStructure().isHumanMode()) {
            opponent = "Amanda";
         } else {
            opponent = "Soli";
         }
      
         Opponent info = Opponent.find(opponent);
         if (info != null) {
            Player p = Opponent.createPlayer(info.getId());
            if (p != null) {
               addPlayer(opponent + "-" + t, p);
            }
         }
      }
   }

   /**
    * Returns -1, 0 or 1 by numeric order; int player counts are widened to double for the call.
    */
   private static int compareDoubles(double v1, double v2) {
      int r = 0;
      if (v1 < v2) {
         r = -1;
      } else if (v1 > v2) {
         r = 1;
      }
      return r;
   }

   /**
    * A null argument keeps the current hooks, so strategy is never set to null.
    */
   public void setStrategy(EventHooks strategy) {
      if (strategy != null) {
         this.strategy = strategy;
      }
   }

   /**
    * Reassigns table categories and Player objects for a single-user view, but only while in
    * GAME_START (between prePlayGame2 and startPlaying); in any other state it logs and returns.
    */
   public void makeSingleUser(Seat featuredTable, AppController c, 
                              String profileUser, HumanPlayer hp) {
      synchronized (lock) {
         Messages.log("begin makeSingleUser()");
         Messages.log("state = " + getStateName());
         Messages.log("int. state = " + stateName(savedState));
      
         switch (state) {
         case GAME_START:
            break;
         default:
            Messages.log("end makeSingleUser()");
            return;
         }
      }
   
      makeSingleUserImpl(featuredTable, c, profileUser, hp);
   }

   /**
    * Makes featuredTable category 0 and picks reserved (1) and weighted (2 to 4) tables up to
    * per-size targets. It then gives each seated entry a Player suited to its table's kind, the
    * profile user getting hp, and starts, stops and attaches tables to the controller to match. A
    * null featuredTable asserts and returns.
    */
   public void makeSingleUserImpl(Seat featuredTable, AppController c, 
                                  String profileUser, HumanPlayer hp) {
   
      if (featuredTable == null) {
         assert(false) : "Passed in dealer to makeSingleUser() is null";
         return;
      }
   
      System.currentTimeMillis();
   
      // Target number of tables per category; category 0 is the
      // featured table.
      int[] categoryCounts = new int[5];
      if (dealers.size() <= 2) {
         categoryCounts[0] = 1;
         categoryCounts[1] = 1;
      } else if (dealers.size() <= 5) {
         categoryCounts[0] = 1;
         categoryCounts[1] = 2;
         categoryCounts[2] = 2;
      } else if (dealers.size() <= 50) {
         categoryCounts[0] = 1;
         categoryCounts[1] = 0;
         categoryCounts[2] = 49;
      } else {
         categoryCounts[0] = 1;
      }
   
      int[] categorySizes = new int[5];
      // First pass: the given table becomes category 0, any other table already reserved or
      // featured becomes reserved (category 1), and the rest are counted by weight into slots 2
      // (heavy), 3 (medium) or 4 (other).
      for (int i = 0; i < dealers.size(); i++) {
         ModelledSeat dealer = (ModelledSeat)dealers
            .get(i);
         if (dealer == featuredTable) {
            categorySizes[0]++;
            dealer.setCategory(0);
            continue;
         }
      
         // setup the featured and reserved tables...
         if (!dealer.isReserved() && !dealer.isFeatured()) {
            if (dealer.isHeavy()) {
               categorySizes[2]++;
            } else if (dealer.isMedium()) {
               categorySizes[3]++;
            } else {
               categorySizes[4]++;
            }
         } else {
            if (dealer.isFeatured()) {
               Messages.log("Took featured table status away from a dealer!");
            }
         
            dealer.setCategory(1);
            categorySizes[1]++;
            continue;
         }
      }
   
      // Second pass, in list order: each table is promoted into the first category still below
      // target, reserved first, then category 2, then light tables into category 3, moving its
      // count out of its old slot.
      for (int i = 0; i < dealers.size(); i++) {
         ModelledSeat dealer = (ModelledSeat)dealers
            .get(i);
      
         if (categorySizes[1] < categoryCounts[1]) {
            if (dealer.isHeavy()) {
               dealer.setCategory(1);
               categorySizes[1]++;
               categorySizes[2]--;
            } else if (dealer.isMedium()) {
               dealer.setCategory(1);
               categorySizes[1]++;
               categorySizes[3]--;
            } else if (dealer.isLight()) {
               dealer.setCategory(1);
               categorySizes[1]++;
               categorySizes[4]--;
            }
         } else if (categorySizes[2] < categoryCounts[2]) {
            if (dealer.isMedium()) {
               dealer.setCategory(2);
               categorySizes[2]++;
               categorySizes[3]--;
            } else if (dealer.isLight()) {
               dealer.setCategory(2);
               categorySizes[2]++;
               categorySizes[4]--;
            }
         } else {
            if (dealer.isLight()) {
               dealer.setCategory(3);
               categorySizes[3]++;
               categorySizes[4]--;
            }   
         }
      }

      // Only entries with chips are seated; the table's kind then picks the Player: featured or
      // reserved gets the profile user's human player or a resolved opponent, heavy a default
      // opponent, medium a rule-based player.
      List ps = tournament.getEntries();
      for (int i = 0; i < ps.size(); i++) {
         TournamentEntry p = (TournamentEntry)ps.get(i);
         if (!(p.getChips() > 0.0)) {
            continue;
         }
      
         ModelledSeat r = (ModelledSeat)getDealerByName(p.getName());
         if (r == null) {
            assert(false);
            continue;
         }
      
         if (r.isFeatured() || r.isReserved()) {
            if (p.getName().equals(profileUser)) {
               seatHumanPlayer(r, p, hp);
            } else {
               seatOpponent(r, p);
            }
         } else if (r.isHeavy()) {
            assert(!p.getName().equals(profileUser)) : "Trying to make the profile player mediumweight";
            seatDefaultOpponent(r, p);
         } else if (r.isMedium()) {
            assert(!p.getName().equals(profileUser)) : "Trying to make the profile player mediumweight";
            seatDummyPlayer(r, p);
         } else {
            assert(false);
         }
      }
   
      // Featured tables are started, marked unavailable and not seated, attached to the
      // controller, and focused on the profile user's seat when that seat is above 0. Reserved
      // tables are started and attached remotely; all others are stopped if running and attached
      // remotely.
      for (int i = 0; i < dealers.size(); i++) {  
         ModelledSeat w = (ModelledSeat)getDealer(i);  
      
         if (w.isFeatured()) {
            if (!w.isPlaying()) {
               w.start();
            }
            w.handState().setAvailable(false);
            w.handState().setSeated(false);
            if (c != null) {
               w.attach(c);
            }
         
            if (profileUser != null) {
               int seat = w.handState().getPlayerSeat(profileUser);
               if (seat > 0) {
                  w.setFocusSeat(seat);
               }
            }
         } else if (w.isReserved()) {
            if (!w.isPlaying()) {
               w.start();
            }
            w.handState().setAvailable(true);
            w.handState().setSeated(true);
            if (c != null) {
               w.attachRemote(c);
            }
         } else {
            if (w.isPlaying()) {
               Messages.log("Actually removing a modeller from a tournament dealer!");
               w.stop();
            }
         
            w.handState().setAvailable(true);
            w.handState().setSeated(true);
            if (c != null) {
               w.attachRemote(c);
            }
         }
      }
   
      Messages.log("end makeSingleUser()");
   }

   /**
    * Makes sure the profile user's entry and seat hold hp. If the entry's Player is not a
    * HumanPlayer, hp is installed in the entry and seated with the entry's chips. Otherwise the
    * seat is only checked for matching chips (a mismatch is logged) and for holding hp.
    */
   private void seatHumanPlayer(Seat r, TournamentEntry p, HumanPlayer hp) {
      if ((p.getPlayer() == null) || 
        !(p.getPlayer() instanceof HumanPlayer)) {
         Messages.log("Need to add the human player to the manager");
         String player = p.getName();
         int seat = r.handState().getPlayerSeat(player);
         assert(seat != -1) : "Can't find the player in the dealer";        
         assert(r.getPlayerState(seat).getBankRoll() == p.getChips());
         p.setPlayer(hp);
         assert((r.getPlayer(seat) == null) || 
            (r.getPlayer(seat) == p.getPlayer()));
         r.seatPlayer(seat, player, p.getPlayer());
      
         r.getPlayerState(seat).setBankRoll(p.getChips());
         r.getPlayerState(seat).setInGame(true);
      
         Messages.log("Put the human player into both the dealer and manager!");
      } else {
         int seat = r.handState().getPlayerSeat(p.getName());
         assert(seat != -1) : "Can't find the player in the dealer";
         if (r.getPlayerState(seat).getBankRoll() != p.getChips()) {
            Messages.log("Chips are out of wack!");
         }
         assert(r.getPlayerState(seat).getBankRoll() == 
               p.getChips()) : "dealer chips: " + 
            r.getPlayerState(seat)
               .getBankRoll() + ", tourn player chips: " + p.getChips();
         assert((r.getPlayer(seat) == p.getPlayer()) && 
            (p.getPlayer() == hp));
      }
   }

   /**
    * Replaces the seat's Player only when it is null, rule-based, or of the wrong kind for the
    * mode. It resolves the entry's Player, falling back to a RuleBasedPlayer if that yields null,
    * and seats it with the entry's chips.
    */
   private void seatOpponent(Seat r, TournamentEntry p) {
      if (!needsReplacement(p.getPlayer())) {
         return;
      }

      String player = p.getName();
      int seat = r.handState().getPlayerSeat(player);
      assert(seat != -1);
      assert(p.getChips() == 
         r.getPlayerState(seat).getBankRoll());

      // Resolve the Player object now.
      p.resolvePlayer();
         
      if (p.getPlayer() == null) {
         Logger2.error("Player could not be created for " + 
            player);
         Logger2.error("Creating DummyPlayer as substitute");
         p.setPlayer(new RuleBasedPlayer());
      }
         
      r.seatPlayer(seat, player, p.getPlayer());
      r.getPlayerState(seat).setBankRoll(p.getChips());
      r.getPlayerState(seat).setInGame(true);
   }

   /**
    * Leaves the seat untouched if its Player is of the wrong kind for the mode. Human mode gets a
    * new RuleBasedPlayer; other modes get a fallback profile Player unless one is already a
    * ProfilePlayer. If that profile is not found the existing Player is kept.
    */
   private void seatDefaultOpponent(Seat r, TournamentEntry p) {
      if (!isAcceptableForTournament(p.getPlayer())) {
         return;
      }

      String player = p.getName();
      int seat = r.handState().getPlayerSeat(player);
      assert(seat != -1);
      assert(r.getPlayerState(seat).getBankRoll() == p.getChips());
         
      if (tournament.isHumanMode()) {
         p.setPlayer(new RuleBasedPlayer());
      } else if ((p.getPlayer() == null) || 
        !(p.getPlayer() instanceof ProfilePlayer)) {
         Opponent info = Opponent.find("Soli");
         if (info != null) {
            Player pl = Opponent.createPlayer(info.getId());
            if (pl != null) {
               p.setPlayer(pl);
            } else {
               assert(false);
               p.setPlayer(new RuleBasedPlayer());
            }
         }
      }
         
      assert(p.getPlayer() != null) : "Couldn't create player for " + 
         p.getName();
         
      r.seatPlayer(seat, player, p.getPlayer());
      r.getPlayerState(seat).setBankRoll(p.getChips());
      r.getPlayerState(seat).setInGame(true);
   }

   /**
    * Seats a fresh RuleBasedPlayer with the entry's chips, unless the seat already has one.
    */
   private void seatDummyPlayer(Seat r, TournamentEntry p) {
      if (!isAcceptableForSingle(p.getPlayer())) {
         return;
      }
         
      String player = p.getName();
      int seat = r.handState().getPlayerSeat(player);
      assert(seat != -1);
      assert(r.getPlayerState(seat).getBankRoll() == p.getChips());
         

      p.setPlayer(new RuleBasedPlayer());
      r.seatPlayer(seat, player, p.getPlayer());
      r.getPlayerState(seat).setBankRoll(p.getChips());
      r.getPlayerState(seat).setInGame(true);
   }

   /**
    * True for a missing Player, a rule-based one, or one of the wrong kind for the mode.
    */
   private boolean needsReplacement(Player player) {
      return ((player == null) || 
              isDummy(player) || 
              isMismatchedPlayer(player));
   }

   /**
    * A missing Player counts as acceptable; otherwise the kind must suit the mode.
    */
   private boolean isAcceptableForTournament(Player player) {
      return ((player == null) || !isMismatchedPlayer(player));
   }

   /**
    * A missing Player counts as acceptable; otherwise anything but a RuleBasedPlayer.
    */
   private boolean isAcceptableForSingle(Player player) {
      return (player == null) || !isDummy(player);
   }

   private boolean isDummy(Player player) {
      return player instanceof RuleBasedPlayer;   
   }

   /**
    * Wrong kind means a rule-based player in human mode, or a profile player outside it.
    */
   private boolean isMismatchedPlayer(Player player) {
      return ((tournament.isHumanMode()) && 
         (player instanceof RuleBasedPlayer)) || 
           ((!tournament.isHumanMode()) && 
         (player instanceof ProfilePlayer));
    
   }

   private boolean isNotDummy(Player player) {
      return (!(player instanceof RuleBasedPlayer));
   }

   /**
    * Logs how many seated players and tables there are, grouped by class name; seats whose entry
    * has no Player object are counted under "null". Assertions check that each table seat and its
    * tournament entry share the same Player object.
    */
   private void logPlayerCounts() {
      // Logging stuff.
      int numPlayers = 0;
      int numDealers = 0;
      HashMap playerClasses = new HashMap(); // Set of class types
      // and counts.
      HashMap dealerClasses = new HashMap(); // Set of class types
   
      for (int i = 0; i < dealers.size(); i++) {
         Seat dealer = getDealer(i);
         numDealers++;
         Integer dt = (Integer)dealerClasses.get(dealer.getClass()
            .getName());
         if (dt != null) {
            int v = dt.intValue();
            dealerClasses.put(dealer.getClass().getName(), 
                                 new Integer(v + 1));
         } else {
            dealerClasses.put(dealer.getClass().getName(), 
                                 new Integer(1));
         }
      
         for (int j = 0; j < 10; j++) {
            String player = dealer.getName(j);
         
            if (player != null) {
               Player dPlayer1 = tournament.findEntry(player).getPlayer();
               Player dPlayer2 = dealer.getPlayer(j);
               assert(dPlayer1 == dPlayer2);
            
               if (dPlayer1 == null) {
                  Integer class1 = (Integer)playerClasses.get("null");
                  if (class1 != null) {
                     int v = class1.intValue();
                     playerClasses.put("null", new Integer(v + 1));
                  } else {
                     playerClasses.put("null", new Integer(1));
                  }
               } else {
                  Integer class1 = (Integer)playerClasses.get(dPlayer1
                     .getClass().getName());
               
                  if (class1 != null) {
                     int v = class1.intValue();
                  
                     playerClasses.put(dPlayer1.getClass().getName(), 
                                          new Integer(v + 1));
                  } else {
                     playerClasses.put(dPlayer1.getClass().getName(), 
                                          new Integer(1));
                  }
               }
            
               numPlayers++;
            }
         }
      }
   
      Messages.log("=================== PLAY GAME ========================");
      Messages.log("NumPlayers: " + numPlayers + ", NumDealers: " + 
         numDealers);
      Messages.log("Players: ");
      for (Iterator iter = playerClasses.entrySet().iterator(); iter
         .hasNext();) {
         Map.Entry entry = (Map.Entry)iter.next();
      
         Messages.log("  PlayerClassName: " + entry.getKey() + ", Count: " + 
            entry.getValue());
      }
   
      Messages.log("Dealers: ");
      for (Iterator iter = dealerClasses.entrySet().iterator(); iter
         .hasNext();) {
         Map.Entry entry = (Map.Entry)iter.next();
      
         Messages.log("  DealerClassName: " + entry.getKey() + ", Count: " + 
            entry.getValue());
      }
    
      Messages.log("======================================================");
   }

   /**
    * Falls back to a generated name when the tournament has none.
    */
   public String getTournamentName() {
      String s = tournament.getName();
      if (s == null) {
         s = tournament.generateName(true);
      }
      return s;
   }

   /**
    * Places one entry at a given seat of a table; seatAndShuffle calls it once per player with
    * seat numbers from seatIndices.
    */
   public static interface SeatCallback {
      public void seat(Seat dealer, TournamentEntry tPlayer, int seatNumber);
   }

   /**
    * False without a tournament; otherwise it is the tournament's finished flag.
    */
   public boolean isTournament() {
      if (tournament == null) {
         return false;
      }
      return tournament.isFinished();
   }

   /**
    * Disposes every table, then empties the table list and the listener set; playersByName is left
    * as it is until rebuildPlayerIndex clears it.
    */
   public synchronized void clearDealers() {
      for (Iterator iter = dealers.iterator(); iter.hasNext();) {
         Seat dealer = (Seat)iter.next();
      
         dealer.dispose();
      }
      dealers.clear();
    
      listeners.clear();
   }

   public void reset() {
      tournament.resetState();
   }

   /**
    * Listeners hear the name before the entry, with the structure's starting chips, is added.
    */
   public void addPlayer(String player, Player obj) {
      notifyPlayerNamed(player);
      tournament.addEntry(new TournamentEntry(player, tournament.getStructure()
         .getStartingChips(), obj));
   }

   /**
    * With no feature table every hand plays one after another on the calling thread.
    */
   public synchronized void playAllTables() {
      startPlaying((Seat)null);
   }

   public void addListener(PlayerListener l) {
      listeners.add(l);
   }

   public void removeListener(PlayerListener l) {
      listeners.remove(l);
   }

   public boolean hasListener(PlayerListener l) {
      return listeners.contains(l);
   }

   /**
    * Returns the live listener set, so changes through it affect notifications.
    */
   public Set getListeners() {
      return listeners;
   }

   /**
    * Syncs each table to the tournament, then sends listeners the 1-based level number (level 0
    * shows as 1) with the tournament's average, max and min chip figures.
    */
   public void notifyStatsChanged() {
      int nLevel = tournament.getLevelNumber() + 1;
      double totalChips = tournament.getAverageChips();
      double maxChips = tournament.getMaxChipsAvg();
      double minChips = tournament.getMinChipsAvg();
      syncDealers();
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onLevelAdvance(nLevel, totalChips, maxChips, minChips);
      }
   }

   public void notifyLevelChanged(int newLevel) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onBreak(newLevel);
      }
   }

   public void notifyPlayerNamed(String name) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onJoin(name);
      }
   }

   /**
    * Called after rebuys in countEliminated; listeners receive it as onAddOn.
    */
   public void notifyChipsAdded(String name, double gains, double cost) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onAddOn(name, gains, cost);
      }
   }

   /**
    * Called after add-ons in applyLevelBonuses; listeners receive it as onRebuy.
    */
   public void notifyChipsRemoved(String name, double gains, double cost) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onRebuy(name, gains, cost);
      }
   }

   @Override
   public void notifyPlayerLeft(String name) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onBust(name);
      }
   }

   public void notifyPlayerMoved(String name, Seat oldDealer, 
                                 Seat newDealer, int oldSeat, int newSeat) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onPlayerMoved(name, oldDealer, newDealer, oldSeat, newSeat);
      }
   }

   /**
    * The argument is the number of tables just removed, not a player count.
    */
   public void notifyPlayerCountChanged(int totalRemovedTables) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onTablesRemoved(totalRemovedTables);
      }
   }

   public void notifyGameStarted() {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onTournamentStart();
      }
   }

   public void notifyGameEnded() {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onTournamentEnd();
      }
   }

   /**
    * Listeners receive this as onTournamentInfoUpdate.
    */
   public void notifyRoundEnded() {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onTournamentInfoUpdate();
      }
   }

   /**
    * Listeners receive this as onTournamentUpdate.
    */
   public void notifyRoundStarted() {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onTournamentUpdate();
      }
   }

   @Override
   public void notifyPlayerChips(String name, double chips) {
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
         PlayerListener l = (PlayerListener)iter.next();
         l.onPayout(name, chips);
      }
   }

   protected Seat getPrimaryDealer() {
      return getDealer(0);
   }

   public String getName2() {
      return getTournamentName();
   }

   /**
    * Accepts and ignores its argument.
    */
   public void setListener(Object gr) {}

   public boolean isEnabled() {
      return true;
   }

   public void setVerbose(boolean v) {}

   /**
    * Has effect only when Messages is in debug mode; true pauses prePlayGame2 after a level change
    * until it is set back to false.
    */
   public void setLogging(boolean value) {
      if (Messages.isDebug()){
    
         this.logEnabled = value;
      }
   }

   /**
    * Sleeps the current thread; an interrupt just ends the sleep early and is not passed on.
    */
   private void sleep(long ms) {
      try {
         Thread.currentThread().sleep(ms);
      } catch (InterruptedException ie) {
      }
   }

}
