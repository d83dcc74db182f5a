/*
 * Builds the field on a DealerManager in the constructor. Then run, on its own thread from start,
 * repeats prePlayGame2, picks the featured table, calls makeSingleUser and startPlaying, and ends
 * with postPlayGame2, until the tournament is finished or stopped is set. The user's table is
 * featured while he has chips; once he has busted, or when there is no user, the first dealer's
 * table is. stop may be called from another thread: the volatile stopped and pending fields carry
 * it to the loop and to a rebuy or add-on question the tournament thread is blocked on. When the
 * loop ends, the tournament's session is reloaded on the Swing event thread.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.ai.players.HumanPlayer;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.stats.MainFrame;
import com.velravik.desktop.stats.TournamentSession;
import com.velravik.desktop.ui.dialog.RebuyPrompt2;

import javax.swing.SwingUtilities;

/**
 * Runs an offline tournament on a {@link DealerManager}: the user's seat (when a person plays)
 * and computer players from the opponent profiles, then round after round (between-hand work,
 * the user's table as the featured one, one hand on every table, the bookkeeping) until one
 * player is left or the run is stopped. The events go to the listener given.
 */
public class TournamentRunner implements Runnable {

    private final DealerManager manager;
    private final String userName;
    private final HumanPlayer user;
    private final AppController controller;
    /**
     * Set by stop and read by the tournament thread between hands and before it blocks on a
     * prompt; volatile so that thread sees the change.
     */
    private volatile boolean stopped;
    /**
     * The request the tournament thread is waiting on, null otherwise; stop answers it so that the
     * thread does not stay blocked.
     */
    private volatile BlockingRequest pending;

    /**
     * A tournament of the structure for playerCount players; userName and user are null when only
     * computer players play.
     */
    public TournamentRunner(TournamentStructure structure, String userName, HumanPlayer user,
                            int playerCount, AppController controller, PlayerListener listener) {
        this.userName = userName;
        this.user = user;
        this.controller = controller;
        manager = new DealerManager(structure, structure.getName(), user != null, playerCount);
        if (listener != null) {
            manager.addListener(listener);
        }
        // Only with a user are the UserHooks installed; without one no strategy is set here.
        if (user != null) {
            manager.addPlayer(userName, user);
            manager.setStrategy(new UserHooks());
            // The seats the structure's limits leave once the user is in; addComputerPlayers would
            // raise its count to the minimum without counting the user.
            int seats = Math.max(structure.getMinPlayers(), Math.min(playerCount, structure.getMaxPlayers()));
            // isHumanMode picks the single profile every computer player loads; the players differ
            // only by their numbered names.
            String opponent = structure.isHumanMode() ? "Amanda" : "Soli";
            // The loop starts at 1 because the user takes one seat. With limits of 2 to 10 and
            // playerCount 6, the user meets five computer players numbered -1 to -5; with
            // playerCount 20 he meets nine.
            for (int i = 1; i < seats; i++) {
                manager.addPlayer(opponent + "-" + i, Opponent.loadPlayer(opponent));
            }
        } else {
            manager.addComputerPlayers(playerCount);
        }
    }

    public DealerManager getManager() {
        return manager;
    }

    public Tournament getTournament() {
        return manager.getTournament();
    }

    /** Starts the run on a thread of its own. */
    public Thread start() {
        Thread t = new Thread(this, "Tournament");
        t.start();
        return t;
    }

    /** Plays the tournament to its end, or until stopped. */
    @Override
    public void run() {
        Tournament t = manager.getTournament();
        manager.startTournament();
        while (!t.isFinished() && !stopped) {
            manager.prePlayGame2();
            Seat featured = (userName == null) ? null : manager.getDealerByName(userName);
            // A user with 0 chips or fewer is busted, so the first dealer's table is featured
            // instead. findEntry is reached only when userName is set and a table was found for
            // him.
            if (featured == null || t.findEntry(userName).getChips() <= 0) {
                featured = manager.getFirstDealer();
            }
            // Called every round because the featured table is chosen again each round and can
            // differ from the last one.
            manager.makeSingleUser(featured, controller, userName, user);
            manager.startPlaying(featured);
            // Neither a hand called off by stop nor any hand of a computer-only run is recorded.
            if (userName != null && !stopped) {
                MainFrame.addPlayedHand(featured.handState(), userName, t.getName(), t);
            }
            manager.postPlayGame2();
        }
        // Once the tournament is over, its session takes the user's place and prize.
        SwingUtilities.invokeLater(() -> {
            TournamentSession session = TournamentSession.findByTournamentId(t.getId());
            if (session != null) {
                session.reload();
            }
        });
    }

    /** Stops after the hand in play, which is called off. */
    public void stop() {
        // Set first, so the loop ends after this hand and any rebuy or add-on question asked from
        // now on returns 0 without waiting.
        stopped = true;
        manager.abortGame();
        if (user != null) {
            user.cancel();
        }
        manager.finishAbort();
        // Read once into a local because ask may set pending back to null meanwhile; answering 0
        // means no rebuys and no add-on are bought.
        BlockingRequest request = pending;
        if (request != null) {
            request.respond(0);
        }
    }

    /**
     * The user is asked over the table, with a {@link RebuyPrompt2}, how many of the rebuys and
     * whether the add-on offered to his entry he buys; the tournament waits for the answer. The
     * computer players take all that is offered.
     */
    private class UserHooks extends EventHooks {
        @Override
        public int rebuy(DealerManager dealerMgr, String field, int value) {
            // field is a player's name and is compared with userName; the count returned replaces
            // value.
            return field.equals(userName) ? ask(dealerMgr.getTournament(), value, false, 0, 0) : value;
        }

        @Override
        public int addOn(DealerManager dealerMgr, String field, int value, TournamentLevel level) {
            return field.equals(userName)
                    ? ask(dealerMgr.getTournament(), value, true, level.getAddOnChips(), level.getAddOnCost()) : value;
        }

        /**
         * pending is set before the prompt is queued, so a stop that arrives while the prompt is
         * on its way can still answer it. The prompt is built on the Swing event thread while this
         * thread blocks in waitForResponse, unless stop has already run, in which case 0 is
         * returned at once. pending is cleared on both paths.
         */
        private int ask(Tournament t, int max, boolean addOn, double chips, double cost) {
            BlockingRequest request = new BlockingRequest();
            pending = request;
            SwingUtilities.invokeLater(() -> controller.showOverlay(addOn
                    ? new RebuyPrompt2(request, t, t.getName(), max, true, chips, cost)
                    : new RebuyPrompt2(request, t, t.getName(), max, false)));
            int answer = stopped ? 0 : request.waitForResponse();
            pending = null;
            return answer;
        }
    }
}
