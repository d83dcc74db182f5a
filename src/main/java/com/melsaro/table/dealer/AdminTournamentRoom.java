/*
 * Runs the waiting phase of an admin-run tournament room. A game-thread loop in runTick calls
 * shouldStart about once a second and broadcasts status text. It then either hands the registered
 * sessions to the tournament table or closes the room on cancel, shutdown or a long pre-start idle
 * spell. Players join through registerPlayer; for paid entry the buy-in is requested over
 * ServerLink and settled later by handleBuyinPaid or handleBuyinFailed. Registration, refunds and
 * the start check synchronize on lock. The seat overrides send leaving, disconnected and booted
 * players through unregisterPlayer.
 */
package com.melsaro.table.dealer;

import com.calrevia.server.core.common.PlayerSeat;
import com.biotools.meerkat.Action;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;
import com.server.secure.ClientSession;
import com.server.secure.Evaluator;
import com.server.secure.RoomServer;
import com.server.secure.TournamentTable;
import com.server.secure.ServerLink;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Admin version of a tournament room
 */
public class AdminTournamentRoom extends BaseDealer
{
    /**
     * the actual game table state
     */
    public TournamentTable game;

    /**
     * set to true if a start command was received
     */
    boolean startRequested = false;

    /**
     * determines the time before the tournament begins
     */
    Long countdownStart = null;

    /**
     * Not read or written anywhere in this class; the idle timer that runTick uses is its local
     * idleRunsSince.
     */
    long idleSince;

    // if non-null, then the date of the scheduled start
    Date scheduledStart = null;

    /**
     * Monitor for registration work: registerPlayer, the buy-in callbacks, unregisterPlayer,
     * shouldStart and processQueuedTasks all hold it, so fee, balance and active changes on a
     * session never interleave with the full-table count or the start hand-off.
     */
    Object lock = new Object();

    /**
     * Names of players whose buy-in withdrawal has been sent but not yet answered; registerPlayer
     * counts them as taken seats so concurrent requests cannot overfill the table.
     */
    HashSet pendingRegistrations = new HashSet();

    /**
     * Volatile because handleCancelCommand sets it from a command thread while registerPlayer,
     * handleBuyinPaid and shouldStart read it before taking lock and the game loop tests it on
     * every pass.
     */
    private volatile boolean cancelled = false;

    @Override
    protected void runTick() {
        // Start of the current idle spell; it is reset on each pass where checkIdleTimeout returns
        // false, so it only ages while that check keeps reporting true.
        long idleRunsSince = TimeFormatter.now();
        boolean taintedTable = false;
        Logger2.info("MTT admin game loop started");
        // The identity test on gameThread ends this loop if the dealer has moved on to another
        // thread, even when no flag is set.
        while (
            !shutdownRequested &&
            !taintedTable &&
            !cancelled &&
            gameThread == Thread.currentThread()) {
            if (!checkIdleTimeout()) {
                idleRunsSince = TimeFormatter.now();
            }

            // A true result runs the hand-off exactly once and then leaves the loop, so
            // processQueuedTasks is never repeated by this method.
            if (shouldStart()) {
                processQueuedTasks();
                break;
            }

            // Pumps the dealer's queued work for one second, which sets the pace of status
            // broadcasts and lobby updates.
            runLoopFor(1000);

            RoomServer.getInstance().notifyLobby();

            //section: close a room that stays idle before the start
            if (!getTournamentTable().isStarted() && !getTournamentTable().isFinished()) {
                // 300000 ms is five minutes; marking the table tainted ends the loop on the next
                // condition check.
                if (TimeFormatter.elapsedSince(idleRunsSince) > 300000) {
                    taintedTable = true;
                }
            }
        }
        Logger2.info("MTT admin game loop done");
        // A normal start leaves through the break with none of these flags set, so the room is
        // kept open for play.
        if (shutdownRequested || taintedTable || cancelled) {
            // Unregisters every client first so that paid buy-ins are deposited back before the
            // server shuts down.
            processDeferredTasks();

            //section: close the room for various reason: cancelled, inactive, emergency abort
            if (taintedTable) {
                messageCentre.broadcastMessage("This room is closing due to inactivity.");
                // Keeps the loop running five more seconds so the closing notice reaches clients
                // before shutdown.
                runLoopFor(5000);
            }
            RoomServer.getInstance().shutdown();
            // Cleared on the closing path only; processDeferredTasks already checks it for null.
            messageCentre = null;
        }
    }

    /**
     * Drops pending buy-ins without a refund message, then runs unregisterPlayer over every
     * connected client; it is skipped when messageCentre is already gone.
     */
    private void processDeferredTasks() {
        pendingRegistrations.clear();

        //unregister everybody
        if (messageCentre != null) {
            class UnregisterAllVisitor implements Evaluator {
                @Override
                public int evaluate(ClientSession csession) {
                    unregisterPlayer(csession);
                    if (csession.isActive()) {
                        unregisterPlayer(csession);
                    }
                    return 0;
                }
            }
            messageCentre.forEachClient(new UnregisterAllVisitor());
        }
    }

    /**
     * Runs under lock so no registration or buy-in reply can change a session between the last
     * start check and the moment the clients are taken from messageCentre and passed to
     * startTourney.
     */
    private void processQueuedTasks() {
        synchronized (lock) {
            pendingRegistrations.clear();

            //section: start the tournament
            if (!game.getTourneyInfo().getSettings().isFreeEntry()) {
                class BuyinRefundVisitor implements Evaluator {
                    @Override
                    public int evaluate(ClientSession csession) {
                        if (csession.isActive()) {
                            csession.setBalance(0);
                        }
                        if (csession.getFee() > 0) {
                            Logger2.warn("Error: Should not happen -- potential race condition!");
                            Logger2.warn("Error: " + csession.getName() + " : " + csession.getFee());
                        }
                        ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildDepositChips(csession.getName(), csession.getBalance()));
                        return 0;
                    }
                }
                messageCentre.forEachClient(new BuyinRefundVisitor());
            }

            Set set = messageCentre.takeClients();

            //section: tell the game to go ahead and deal the tourney
            getTournamentTable().startTourney(set);
        }
    }

    /**
     * Returns true only when the start should happen now. Every false path broadcasts a status
     * line, except the early cancelled return and a scheduled start still in the future; that case
     * broadcasts its own text through isScheduledStartReached.
     */
    private boolean shouldStart() {
        if (cancelled)
            return false;

        synchronized (lock) {
            // firstly determine if the tournament should start -- from the clients perspective

            int numOfReadyPlayers = countReadySeats();

            String statusMessage = "";
            if (getTournamentTable().isStarted() || getTournamentTable().isFinished()) {
                long remainingMillis = -1;
                int maxplayers = getTableState().getSettings().getMaxPlayers();
                int minplayers = getTableState().getSettings().getMinPlayers();
                // Countdown length in ms: 420000 when turbo is set, otherwise 180000; it is cut to
                // 15000 below for a reached scheduled start or a full table.
                int campUntilStart =
                    getTableState().getSettings().isTurbo() ? 420000 : 180000;

                if (scheduledStart != null) {
                    if (isScheduledStartReached()) {
                        campUntilStart = 15000;
                    } else {
                        return false;
                    }
                }

                if (numOfReadyPlayers == maxplayers) {
                    campUntilStart = 15000;
                }

                // Too few players clears countdownStart, so once enough join again the countdown
                // restarts from the full length.
                if (numOfReadyPlayers < minplayers) {
                    statusMessage = "Tournament will start after at least " + minplayers + " players join the game.";
                    countdownStart = null;

                    if (scheduledStart != null) {
                        Date now = new Date();
                        // Example: a start scheduled for the past with 3 of 4 required players is
                        // pushed back 300000 ms; with nobody ready the schedule is dropped.
                        if (scheduledStart.before(now) && numOfReadyPlayers > 0) {
                            // delay for 5 minutes
                            messageCentre.broadcastChat(messageFactory.createMessage("", "There are not enough players to start the tournament.  We will wait another five minutes.", true));

                            scheduledStart = new Date(now.getTime() + 5 * 60 * 1000);
                        } else {
                            scheduledStart = null;
                        }
                    }
                } else {
                    if (countdownStart == null) {
                        countdownStart = new Long(TimeFormatter.now());
                    }

                    // Example: campUntilStart 180000 and 170500 ms elapsed leave 9500 ms, shown as
                    // ceil(9.5) = 10 seconds; 30000 ms elapsed leaves 150000, shown as ceil(2.5) =
                    // 3 minutes.
                    remainingMillis = campUntilStart - TimeFormatter.elapsedSince(countdownStart.longValue());

                    if (remainingMillis <= 0) {
                        return true;
                    } else if (remainingMillis <= 15000) {
                        int secondsToStart = (int) Math.ceil(remainingMillis / 1000d);
                        if (secondsToStart < 1) {
                            secondsToStart = 1;
                        }
                        statusMessage = "Tournament will start in " + secondsToStart + " second" +
                            (secondsToStart == 1 ? "." : "s.");
                    } else {
                        int minutesToStart = (int) Math.ceil(remainingMillis / 60000d);
                        if (minutesToStart < 1) {
                            minutesToStart = 1;
                        }
                        statusMessage = "Tournament will start in " + minutesToStart + " minute" +
                            (minutesToStart == 1 ? "." : "s.");
                    }
                }
            } else {
                // In this branch only the owner's start command matters, and it needs at least two
                // ready seats.
                if (startRequested && numOfReadyPlayers >= 2) {
                    return true;
                }
                if (startRequested) {
                    statusMessage = "Tournament will start after at least two players are registered.";
                } else {
                    statusMessage = "Tournament will start after " + getTournamentTable().getStarterName() + " starts the game.";
                }
            }

            messageCentre.broadcastRaw(statusMessage);

            return false;
        }
    }

    /**
     * Requires scheduledStart to be non-null. When the time has not yet come, it broadcasts the
     * remaining duration itself.
     */
    private boolean isScheduledStartReached() {
        long remainingMillis = scheduledStart.getTime() - System.currentTimeMillis();
        if (remainingMillis <= 0) {
            return true;
        } else {
            String statusMessage = "Tournament will start in " + ImageLoader.formatDuration(remainingMillis) + ".";
            messageCentre.broadcastRaw(statusMessage);
            return false;
        }
    }

    public void handleStartCommand(Object source) {
        ClientSession csession = (ClientSession) source;
        // Only the session that RoomServer reports as the current player may start; others get a
        // private refusal.
        if (!RoomServer.getInstance().isCurrentPlayer(csession.getName())) {
            csession.sendMessage(messageFactory.createMessage("", "You can't start the game, you're not the owner.", true));
        } else {
            startRequested = true;
        }
    }

    public void handleCancelCommand(Object source) {
        ClientSession csession = (ClientSession) source;
        if (!RoomServer.getInstance().isCurrentPlayer(csession.getName())) {
            csession.sendMessage(messageFactory.createMessage("", "You can't cancel the game, you're not the owner.", true));
        } else {
            messageCentre.broadcastChat(messageFactory.createMessage("", "The tournament has been canceled by " + csession.getName(), true));
            // Setting the flag is all that is needed: the game loop sees it and runs the closing
            // path, which unregisters and refunds everyone.
            cancelled = true;
        }
    }

    private Tournament getTableState() {
        return getTournamentTable().getTourneyInfo();
    }

    /**
     * Rejects, in order: a session with a buy-in already pending, one already active, and any
     * request once the table is full. For paid entry it queues the player and asks ServerLink to
     * withdraw the buy-in; activation then waits for handleBuyinPaid.
     */
    public void registerPlayer(ClientSession csession) {
        if (cancelled) {
            return;
        }

        synchronized (lock) {
            if (csession.getFee() > 0) {
                Logger2.warn("already pending a buyin: " + csession);
                return;
            }

            if (csession.isActive()) {
                Logger2.warn("try to register twice: " + csession);
                csession.sendMessage(messageFactory.createRegistrationMessage(csession.getName(), true));
                return;
            }

            // Example: maxPlayers 10 with 7 ready seats and 3 pending buy-ins gives 10 <= 10, so
            // the table counts as full.
            if (getTableState().getSettings().getMaxPlayers() <= countReadySeats() + pendingRegistrations.size()) {
                //advise the user: the tourney is full -- nothing to do here.
                Logger2.info("full table, unable to fulfill the register request for: " + csession);
                csession.sendMessage(messageFactory.createMessage("Dealer", "This tournament is full.  Unable to register.", true));
            } else {
                //we're good: queue them up to pay.
                double buyin = getTableState().getSettings().getBuyIn();
                // Free entry needs no payment round trip, so the player is activated and announced
                // at once.
                if (getTableState().getSettings().isFreeEntry()) {
                    csession.markActive(true);

                    // mark the player as seated
                    String msg = messageFactory.createRegistrationMessage(csession.getName(), true);

                    messageCentre.broadcastChat(msg);

                    // increment the player count
                    RoomServer.getInstance().notifyLobby();
                } else {
                    pendingRegistrations.add(csession.getName());
                    // The fee set here is the marker that blocks repeat requests until a buy-in
                    // reply clears it.
                    csession.setFee(buyin);
                    ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildWithdrawChips(csession.getName(), buyin));
                }
            }
        }
    }

    /**
     * After a cancel the withdrawn buy-in is only deposited back. The pending entry is removed
     * before the session lookup, so it is cleared even if the player has already gone.
     */
    public void handleBuyinPaid(String name, double balance) {
        if (cancelled) {
            // A refused withdrawal reports -1, and nothing was taken then.
            if (balance > 0) {
                ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildDepositChips(name, balance));
            }
            return;
        }

        synchronized (lock) {
            // Removed before the session lookup so that a player who has left no longer holds a
            // seat in the full-table count.
            pendingRegistrations.remove(name);

            ClientSession csession = messageCentre.findClientByName(name);
            if (csession == null) {
                return;
            }

            final double buyin = getTableState().getSettings().getBuyIn();

            // Clearing the fee ends the pending state whatever the reported balance.
            csession.setFee(0);

            if (balance < buyin) {
                return;
            } else {
                csession.setBalance(balance);
            }

            csession.markActive(true);

            // mark the player as seated
            String msg = messageFactory.createRegistrationMessage(csession.getName(), true);

            messageCentre.broadcastChat(msg);

            // increment the player count
            RoomServer.getInstance().notifyLobby();
        }
    }

    /**
     * Frees the pending seat and clears the fee, then tells the player the available balance.
     * Player ids up to 19 get plain text; any other id gets a message that starts with MESSAGE_TAG
     * and FIELD_SEPARATOR, followed by the formatted amount.
     */
    public void handleBuyinFailed(String name, double balance) {
        synchronized (lock) {
            pendingRegistrations.remove(name);

            ClientSession csession = messageCentre.findClientByName(name);
            if (csession == null) {
                return;
            }

            csession.setFee(0);

            if (RoomServer.getInstance().getPlayerId(csession.getName()) <= 19) {
                // send plain message
                csession.sendMessage(messageFactory.createMessage("", "Insufficient Funds. You have " + Action.formatCash(balance) + " available.", true));
            } else {
                csession.sendMessage(messageFactory.createMessage("", MESSAGE_TAG + FIELD_SEPARATOR + Action.formatCash(balance), true));
            }
        }
    }

    /**
     * A session that is not active only gets a private unregistration notice, with no refund or
     * broadcast. An active one in a paid tournament has its balance deposited back and zeroed
     * before reset, so the same chips are not deposited twice.
     */
    public void unregisterPlayer(ClientSession csession) {
        synchronized (lock) {
            pendingRegistrations.remove(csession.getName());

            if (!csession.isActive()) {
                csession.sendMessage(messageFactory.createRegistrationMessage(csession.getName(), false));
                return;
            }

            if (!getTableState().getSettings().isFreeEntry()) {
                ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildDepositChips(csession.getName(), csession.getBalance()));
                csession.setBalance(0);
            }

            csession.reset();

            String msg = messageFactory.createRegistrationMessage(csession.getName(), false);

            messageCentre.broadcastChat(msg);

            // decrement the player count
            RoomServer.getInstance().notifyLobby();
        }
    }

    /**
     * Each call looks up the current game on the RoomServer singleton and casts it, so it assumes
     * that game is a TournamentTable.
     */
    private TournamentTable getTournamentTable() {
        return (TournamentTable) RoomServer.getInstance().getCurrentGame();
    }

    @Override
    public void removeSeat(ClientSession csession) {
        // The base removal runs first; the player is then announced as gone and unregistered,
        // which refunds a paid buy-in.
        super.removeSeat(csession);

        messageCentre.broadcastChat(messageFactory.createMessage("", csession.getName() + " has left the room.", true));

        unregisterPlayer(csession);
    }

    @Override
    protected void ensureSeatActive(ClientSession csession) {
        // Besides the base handling, a disconnect also costs the player the registration and
        // returns any buy-in.
        super.ensureSeatActive(csession);

        messageCentre.broadcastChat(messageFactory.createMessage("", csession.getName() + " has disconnected.", true));

        unregisterPlayer(csession);
    }

    @Override
    protected void addNewPlayer(ClientSession csession) {
        // send him all the info he need
        // 1. seat state
        messageCentre.sendSeatState(csession);
        // The newcomer gets seat state, end info, table state and table info before the room
        // announces the arrival.
        messageCentre.sendEndInfo(csession);
        // 2. game status
        messageCentre.sendTableState(csession);
        // 3. table info
        messageCentre.sendTableInfo(csession);

        messageCentre.broadcastChat(messageFactory.createMessage("", csession.getName() + " has joined the room.", true));
    }

    /**
     * Must run on the game thread or while none is set. Appends one PlayerSeat per active session
     * to the caller's list, each carrying the given buyin amount.
     */
    public void collectBuyins(final List players, final double buyin) {
        assert isGameThreadOrUnset();
        class BuyinCollector implements Evaluator {
            @Override
            public int evaluate(ClientSession csession) {
                if (csession.isActive()) {
                    PlayerSeat seat = new PlayerSeat(csession.getName(), buyin, -1, 1);
                    players.add(seat);
                }
                return 0;
            }
        }
        messageCentre.forEachClient(new BuyinCollector());
    }

    public void setScheduledStart(Date start) {
        this.scheduledStart = start;
    }

    @Override
    public void bootSeat(ClientSession csession) {
        // Unregisters before the base boot so the refund and broadcast happen while the session is
        // still known to the room.
        unregisterPlayer(csession);
        super.bootSeat(csession);
    }
}
