/*
 * Runs a real-money table for the seated clients of one room and keeps each client's balance in
 * step with the game's bankroll for that player. runTick loops once a second. Each pass it counts
 * ready players, deals a hand when there are enough, and then boots clients marked as leaving.
 * Around each deal, settleBankrolls pushes client balances and queued buy-ins into the game, and
 * syncBankrolls copies the game's bankrolls back afterwards. Seat changes and cash-outs made while
 * dealingInProgress are posted as deferred tasks, so a player still in a hand keeps their seat and
 * chips until that hand is done.
 */
package com.melsaro.table.dealer;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;
import com.server.secure.ClientSession;
import com.server.secure.Evaluator;
import com.server.secure.OnlineRoom;
import com.server.secure.PlayerActionHolder;
import com.server.secure.RoomServer;
import com.server.secure.ServerLink;

/**
 * Client/dealer interaction specific to a cash game. Tracks money on behalf of
 * all clients and maintains player seating.
 */
public class CashTable extends BaseDealer
{
    /**
     * Last rake sent to clients, rounded to cents. dealNextHand resets it to zero, so the first
     * positive rake of every hand is broadcast.
     */
    private double lastRake = 0;

    public CashTable()
    {
        // Keeps the base dealer from running without players. Seating for this table comes only
        // through handleSeatRequest.
        requirePlayers = true;
    }

    /**
     * Runs the currently active game indefinitely in real time.
     */
    @Override
    protected void runTick()
    {
        // Kept for its timestamp only; the idle checks below use lastTicketTime and
        // lastActionTime.
        long startTime = TimeFormatter.now();
        // Time the table last had enough ready players to try a deal. It is reset whether or not
        // dealNextHand actually starts a hand.
        long lastTicketTime = TimeFormatter.now();
        long lastActionTime = lastTicketTime;
        boolean shutdown = false;

        // play indefinitely
        Logger2.info("game loop started");
        // The loop also stops when another thread has replaced gameThread, so an old loop ends
        // without an explicit shutdown.
        while (!shutdownRequested && !shutdown && gameThread == Thread.currentThread())
        {
            /*
             * Tell lobby to update information when client is waiting for a game to start.
             */
            RoomServer.getInstance().notifyLobby();

            /* remember the last time the table was not idle */
            if (!checkIdleTimeout()) lastActionTime = TimeFormatter.now();

            /* only deal when enough players are ready */
            if (processDeferredTasks())
            {
                // Reset before the deal so that the 30-minute no-hand limit counts from the last
                // pass with enough players.
                lastTicketTime = TimeFormatter.now();

                // start new hand, we have enough players
                if (dealNextHand())
                {
                    logGame();
                    // handStarted only becomes false when there are too few ready players; a
                    // failed deal with enough players leaves it as it was.
                    handStarted = true;
                }

                // remove clients that asked to leave
                removeLeavingPlayers();
            }
            else handStarted = false;

            /* always wait a bit (waiting period is needed, even when waiting
             * for players) */
            long waitTime = 1000;
            // Runs the base dealer's loop for one second, which is where client messages and
            // deferred tasks get their turn.
            runLoopFor(waitTime);

            /* if the table is not running, close the room after 5 minutes
             * without activity or 30 minutes without a hand */
            if (!getGameTable().isRunning())
            {
                // Idle limits are only checked while the table is not running. For example, a
                // table with no hand for 31 minutes closes even if it was active 1 minute ago.
                if (TimeFormatter.elapsed(lastActionTime) > 5 * 60 * 1000) shutdown = true;
                if (TimeFormatter.elapsed(lastTicketTime) > 30 * 60 * 1000) shutdown = true;
            }
        }
        // Once the loop exits, for any reason, every client is unseated and cashed out before the
        // room may close.
        Logger2.info("game loop done");

        /*
         * Clear every seat and refund the balances.
         */
        class BootListener implements Evaluator
        {
            @Override
            public int evaluate(ClientSession c)
            {
                // bootPlayer cashes out active clients and clears their seat; inactive clients are
                // only reset.
                bootPlayer(c);

                return 0;
            }
        }

        // Evaluators here return 0, so the count that forEachClient returns is ignored.
        messageCentre.forEachClient(new BootListener());

        /*
         * if internal timeout has happened, then show client that table is no
         * longer running
         */
        if (shutdown)
        {
            // Only the inactivity timeout gets this notice; a requested shutdown or a thread
            // change skips it and leaves the server running.
            messageCentre.broadcastMessage("This room is closing due to inactivity.");

            //try to flush messages to client at least
            runLoopFor(5000l);

            // The five-second loop above gives the closing notice and the deposit messages time to
            // go out before the room server stops.
            RoomServer.getInstance().shutdown();
        }
    }

    /**
     * Update bankrolls to the latest client info before starting hand.
     */
    @Override
    public boolean dealNextHand()
    {
        /* reset lastRake */
        lastRake = 0;

        // Settles before the deal so that queued buy-ins become part of the bankroll used for this
        // hand. syncBankrolls then copies the game's results back into each client's balance.
        settleBankrolls();

        //try and deal the hand
        boolean read = super.dealNextHand();

        /* update client records */
        syncBankrolls();

        return read;
    }

    /**
     * Intercept seat request to check if we are allowed to sit down.
     */
    protected void handleSeatRequest(ClientSession client, int type, int seat)
    {
        // Only request type 1 (sit down) is handled; any other value is logged and ignored.
        if (type == 1)
        {
            /* if already seated then just change state to active */
            if (client.isActive())
            {
                Logger2.info("already seated and asking for seat: " + client);
                // A seated client asking for a different explicit seat is reset rather than moved,
                // so it must ask again to sit.
                if (seat != -1 && seat != client.getSeat())
                {
                    Logger2.warn("not sure what to do, clearing old seat");
                    client.reset();
                }
                else
                {
                    /* treat the request as sitting back in */
                    Logger2.info("treating as a sit back in event: " + client);
                    // Same seat or no preference (-1): the request is treated as returning from
                    // sitting out.
                    applySeatState(client, false, true);
                }

                return;
            }

            /* if player is still in game (waiting to be removed) */
            if (dealingInProgress && gameInfo.getPlayer(client.getName()) != null)
            {
                Logger2.info("Asking to sit down while still in the gameInfo, rejecting");
                client.send(messageFactory.formatMessage("Dealer",
                        "Please wait until next game to sit down.", true));
                return;
            }

            /* do not allow sitting at full tables */
            int max = getGameTable().getRoomInfo().getMaxPlayers();
            // Full when the ready-seat count is already at or above the room maximum. For example,
            // max 6 with 6 ready rejects the seventh client.
            if (max <= countReadySeats())
            {
                Logger2.info("full table, unable to fulfill the seat request for: " + client);

                client.send(messageFactory.formatMessage("Dealer",
                        "This table is at its maximum capacity, your seating request was not granted.", true));

                return;
            }

            /* find an empty seat */
            int emptySeat = findFreeSeat(seat);
            if (emptySeat < 0)
            {
                Logger2.info("used seat, unable to fulfill the seat request for: " + client);

                client.send(messageFactory.formatMessage("Dealer", "Unable to find a seat for you, please try again.",
                        true));

                return;
            }

            /* seat client */
            client.setSeat(emptySeat);
            // New seats start at zero; chips come later through requestBuyIn and addBankroll.
            client.setBalance(0);

            String message = messageFactory.formatSeatBalance(emptySeat, client.getName(), 0);
            messageCentre.broadcastChat(message);
        }
        else
        {
            Logger2.warn("unhandled seating request id: " + type);
        }
    }

    /**
     * Runs once per client from ClientRouter.processDisconnects. shouldBoot is checked first, and
     * it also refreshes the client's idle stamp. A BOOT_PLAYER result makes the router drop and
     * close the connection, while SEAT_CLEARED keeps the client connected as an observer.
     */
    @Override
    protected int getSeatPriority(ClientSession client)
    {
        int priority = super.getSeatPriority(client);

        /* Need to remove this player from the seat */
        if (shouldBoot(client))
        {
            bootPlayer(client);
            messageCentre.broadcastChat(messageFactory.formatMessage("", client.getName() + " removed for inactivity.",
                    true));
            return SEAT_CLEARED;
        }

        if (client.isActive() && client.isBalanceZero() && client.isGone())
        {
            bootPlayer(client);
            messageCentre.broadcastChat(messageFactory.formatMessage("", client.getName()
                    + " has disconnected, clearing seat.", true));
            return BOOT_PLAYER;
        }
        else
        {
            return priority;
        }
    }

    /**
     * Push each seated client's balance, including any pending chips, into the
     * game and send the resulting balance to the client.
     */
    private void settleBankrolls()
    {
        // For each active client: re-adds a missing client to the game, folds any queued buy-in
        // into the balance, and sets that as the game bankroll. For example, balance 50 with fee
        // 20 gives bankroll 70, fee 0 and a broadcast of the 20 withdrawal. The client gets its
        // new balance, and the same text is kept as its alias.
        class BankrollSettler implements Evaluator
        {
            @Override
            public int evaluate(ClientSession client)
            {
                /* only care about active clients */
                if (!client.isActive()) return 0;

                /* add back any missing clients into the game */
                PlayerState p = gameInfo.findPlayerState(client.getName());
                if (p == null)
                {
                    // A new PlayerActionHolder is created for a re-added player. The lookup is
                    // repeated because addPlayerToGame gives no state back.
                    addPlayerToGame(client.getSeat(), client.getName(), new PlayerActionHolder());
                    p = gameInfo.findPlayerState(client.getName());
                }

                if (p != null)
                {
                    double balance = client.getBalance();

                    /*
                     * if there are unassessed fees, then add it back to the
                     * client balance
                     */
                    if (client.getFee() > 0)
                    {
                        /* get balance and update */
                        balance = balance + client.getFee();

                        /* send messages to everyone at the table */
                        String msg = messageFactory.formatMessage("", client.getName() + " has withdrawn "
                                + Action.formatCash(client.getFee()), true);
                        messageCentre.broadcastChat(msg);

                        /* clear fee */
                        client.setFee(0);
                        // Clearing the flag lets the client ask for another buy-in.
                        client.setFlagged(false);
                    }

                    /* update the PlayerState with update balance */
                    p.setBankRoll(balance);

                    /* clear the open state once the client has chips */
                    if (balance > 0 && client.isOpen())
                    {
                        // The open state marks a seat waiting for chips. It is cleared once the
                        // seat has a positive balance, so syncBankrolls updates the seat again.
                        client.setOpen(false);
                    }

                    /* send the current balance to the client */
                    String balanceUpdate = messageFactory.formatBalance(client.getSeat(), client.getName(), balance);
                    client.send(balanceUpdate);
                    client.setAlias(balanceUpdate);
                }

                return 0;
            }
        }

        messageCentre.forEachClient(new BankrollSettler());
    }

    /**
     * Add bought-in chips to a client's balance, or queue them until the next
     * hand if the client is still playing the current one.
     */
    public void addBankroll(String n, double amt)
    {
        // Clears the client's flag whenever the client is found, even for zero or negative
        // amounts, so a waiting-list reply with no money still ends the pending request. Unknown
        // names are ignored.
        assert isGameThreadOrUnset();

        ClientSession client = messageCentre.findClientByName(n);
        if (client != null)
        {
            /*
             * Even if there is no money in the add, it may get this event if
             * they were on the waiting list. Just toss out the waiting state.
             */
            client.setFlagged(false);

            /* nothing to add */
            if (amt <= 0) return;

            // Starts from balance plus any fee already queued. Both branches below may replace
            // this with the game bankroll.
            double clientBalance = client.getBalance() + client.getFee();

            PlayerState p = gameInfo.findPlayerState(client.getName());
            // && binds before ||: the buy-in is queued when the seat is in a hand that is not
            // over, or when the game has no state for the player. For example, bankroll 80 in a
            // live hand with amt 20 adds 20 to the fee and broadcasts 100.
            if (gameInfo.inGame(client.getSeat()) && !gameInfo.isGameOver() || (p == null))
            {
                /* tell the client the chips arrive with the next hand */
                client.send(messageFactory.formatMessage("", Action.formatCash(amt) + " will be added when the next hand starts.", true));

                /* queue this amount as a pending fee */
                client.setFee(client.getFee() + amt);

                if (p != null)
                {
                    clientBalance = p.getBankRoll();
                }

                /* send and update balance request to clients */
                String balanceUpdate = messageFactory.formatBalance(client.getSeat(), n, clientBalance + amt);
                messageCentre.broadcastChat(balanceUpdate);
            }
            else
            {
                /* if player's not in the game then take the balance from the game */
                if (!gameInfo.inGame(client.getSeat()) && p != null)
                {
                    // Only this branch is reached with p non-null. A seat out of the game takes
                    // its bankroll from the game. A seat still in a finished game keeps balance
                    // plus fee.
                    clientBalance = p.getBankRoll();
                }

                /* send a message back to all the people at the table */
                String balanceUpdate = messageFactory.formatMessage("", client.getName() + " has withdrawn "
                        + Action.formatCash(amt), true);
                messageCentre.broadcastChat(balanceUpdate);

                /* update client and player state */
                client.setBalance(clientBalance + amt);
                if (p != null)
                {
                    p.setBankRoll(clientBalance + amt);
                }
                
                /* send and update balance request to clients */
                balanceUpdate = messageFactory.formatBalance(client.getSeat(), n, clientBalance + amt);
                messageCentre.broadcastChat(balanceUpdate);
            }
        }
    }

    /**
     * Send a message to client telling them their buy-in request has been
     * rejected.
     */
    public void notifyInsufficientFunds(String n, double amt)
    {
        // Clears the flag so that requestBuyIn accepts a new request. The lookup in gameInfo has
        // no effect on what is sent.
        assert isGameThreadOrUnset();

        PlayerState p = gameInfo.findPlayerState(n);
        ClientSession client = messageCentre.findClientByName(n);
        if (client != null)
        {
            client.setFlagged(false);
        }

        if (client != null)
        {
            // Clients whose player id is at most 19 get a readable sentence. All others get
            // MESSAGE_TAG, FIELD_SEPARATOR and the amount, for the client to format.
            if (RoomServer.getInstance().getPlayerId(client.getName()) <= 19)
            {
                /* send a message about buy in */
                client.send(messageFactory.formatMessage("", "Insufficient Funds. You have " + Action.formatCash(amt)
                        + " available.", true));
            }
            else
            {
                client.send(messageFactory.formatMessage("", MESSAGE_TAG + FIELD_SEPARATOR + Action.formatCash(amt), true));
            }
        }
    }

    /**
     * Casts the base game config; this dealer expects an OnlineRoom config and the cast throws
     * otherwise.
     */
    private OnlineRoom getGameTable()
    {
        return (OnlineRoom) getGameConfig();
    }

    /**
     * Called when a client stands up. During a hand the client is only marked leaving and set
     * waiting; removeLeavingPlayers boots it after a later deal. Otherwise it is booted at once.
     */
    @Override
    protected void removeSeat(ClientSession client)
    {
        super.removeSeat(client);

        /*
         * While dealing, only mark the client as leaving; the seat is
         * cleared after the hand.
         */
        if (dealingInProgress)
        {
            applySeatState(client, true, true);
            client.setWaiting(true);
        }
        else
        {
            bootPlayer(client);
        }

        messageCentre.broadcastChat(messageFactory.formatMessage("", client.getName() + " has left the room.", true));
    }

    /**
     * Remove any players who have indicated they want to leave the table.
     */
    private void removeLeavingPlayers()
    {
        // Runs after each deal attempt with enough players. It boots every client set waiting by
        // removeSeat, clearing waiting first so a client is booted once.
        class PendingBuyInChecker implements Evaluator
        {
            @Override
            public int evaluate(ClientSession c)
            {
                if (c.isWaiting())
                {
                    c.setWaiting(false);
                    bootPlayer(c);
                }

                return 0;
            }
        }

        messageCentre.forEachClient(new PendingBuyInChecker());
    }

    /**
     * Locks the client so two buy-in requests cannot both pass the pending check. For example,
     * bankroll 150, fee 0, max 200 and amount 60 gives 210, which is rejected. addBankroll and
     * notifyInsufficientFunds both clear the flag set here.
     */
    protected void requestBuyIn(ClientSession client, double amount)
    {
        synchronized (client)
        {
            double pendingFee = client.getFee();
            if (pendingFee > 0 || client.isFlagged())
            {
                // client already has a pending buy-in or has requested
                client.send(messageFactory.formatMessage("", "You have already requested chips", true));
                return;
            }

            // Unseated clients are dropped silently, with no message.
            if (!client.isActive()) return; // dont' have a seat

            /*
             * Chips in play and chips still pending both count towards the
             * maximum buy in. No chips can be added while active in a hand.
             */
            double bankRoll = 0;
            // Looks up by seat, not by name as the other methods do.
            PlayerState p = findPlayerStateBySeat(client.getSeat());
            if (p != null)
            {
                bankRoll = p.getBankRoll();
            }
            bankRoll += pendingFee;
            double buyInMax = getTableSettings().getRoomInfo().getMaxBuyIn();
            double buyInMin = getTableSettings().getRoomInfo().getMinBuyIn();

            if (bankRoll + amount > buyInMax)
            {
                client.send(messageFactory.formatMessage("", "You cannot buy in for over the maximum", true));
                return;
            }

            // Rejected while the player is active in a hand that is not over; addBankroll would
            // only queue the chips then.
            if ((p != null) && p.isActive() && !gameInfo.isGameOver())
            {
                client.send(messageFactory.formatMessage("", "You cannot add chips while active in a hand", true));
                return;
            }

            /* mark the buy-in as requested */
            client.setFlagged(true);

            /* queue the buy-in with the ledger */
            ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildWithdrawChips(client.getName(), amount));
        }
    }

    /**
     * Same cast as getGameTable.
     */
    private OnlineRoom getTableSettings()
    {
        return ((OnlineRoom) getGameConfig());
    }

    /**
     * ClientRouter calls this when a client's message queue gives null, which is how a dropped
     * connection shows. A seated client then gets a disconnect notice when isUpdated is true, and
     * its seat state is refreshed with a new stamp.
     */
    @Override
    protected void ensureSeatActive(ClientSession client)
    {
        super.ensureSeatActive(client);

        if (client.isActive())
        {
            if (client.isUpdated())
            {
                messageCentre.broadcastChat(messageFactory.formatMessage("",
                        client.getName() + " has disconnected.", true));
            }

            /* set active, but new stamp */
            applySeatState(client, true, false);
        }
    }

    /**
     * Just take their seat for them and refund balance, but leave them alone
     * and connected to the table.
     */
    private void bootPlayer(ClientSession client)
    {
        // Set only when booting during a hand for a player who is not in that hand. Such a seat is
        // freed at once, and only the removal from gameInfo waits for the deferred tasks.
        boolean clearPlayer = false;

        if (client.isActive())
        {
            if (dealingInProgress)
            {
                /* find out if player is a part of the game */
                PlayerInfo player = gameInfo.getPlayer(client.getName());

                if (player == null)
                {
                    // The mismatch falls through to the deferred removal path below, without the
                    // immediate seat-left broadcast.
                    Logger2.info("Error: booting a null player info, while we say he is in the seat."
                            + "  GameInfo/Dealer mismatch, not informing clients,");
                }
                else if (!player.inGame())
                {
                    clearPlayer = true;
                    messageCentre.broadcastChat(messageFactory.formatSeatLeft(client.getSeat()));
                }
            }

            // refund the balance
            cashOutPlayer(client);

            if (!clearPlayer)
            {
                // When dealing, the removal, seat-left broadcast and reset wait for the deferred
                // tasks. Otherwise they run now. client is effectively final, so these local
                // classes can use it.
                class DisconnectRunnable implements Runnable
                {
                    @Override
                    public void run()
                    {
                        gameInfo.removePlayer(client.getName());
                        messageCentre.broadcastChat(messageFactory.formatSeatLeft(client.getSeat()));
                        client.reset();
                    }
                }

                DisconnectRunnable disconnect = new DisconnectRunnable();
                if (dealingInProgress)
                {
                    postDeferredTask(disconnect);
                }
                else
                {
                    disconnect.run();
                }
            }
            else
            {
                client.reset();
                postDeferredTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        gameInfo.removePlayer(client.getName());
                    }
                });
            }
        }
        else
        {
            // Inactive clients have no chips at the table and are only reset.
            client.reset();
        }
    }

    /**
     * Sends one deposit of balance plus fee for the client. The game's bankroll replaces the
     * balance when the player is still in gameInfo. For example, balance 0, fee 25 and game
     * bankroll 140 deposits 165. The deposit is sent even when the amount is zero, but it is
     * announced only when positive.
     */
    private void cashOutPlayer(final ClientSession client)
    {
        class DepositRunnable implements Runnable
        {
            @Override
            public void run()
            {
                /* prefer the bankroll from the game if the player is still in it */
                PlayerInfo computedInfo = gameInfo.getPlayer(client.getName());
                if (computedInfo != null)
                {
                    client.setBalance(computedInfo.getBankRoll());
                }

                double amount = client.getBalance() + client.getFee();

                //queue deposit message
                ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildDepositChips(client.getName(), amount));

                /* notify clients */
                if (amount > 0)
                {
                    messageCentre.broadcastChat(messageFactory.formatMessage("", client.getName() + " has deposited "
                            + Action.formatCash(amount), true));
                }
            }
        }

        DepositRunnable deposit = new DepositRunnable();
        // Deferred while the seat is in the hand being dealt, so the deposit uses the bankroll
        // after the hand settles.
        if (client.isActive() && dealingInProgress && gameInfo.inGame(client.getSeat()))
        {
            postDeferredTask(deposit);
        }
        else
        {
            deposit.run();
        }
    }

    /**
     * After a deal, copies each active client's game bankroll into its balance. Open clients are
     * skipped so that a pending buy-in state is not overwritten.
     */
    private void syncBankrolls()
    {
        class BankrollSyncer implements Evaluator
        {
            @Override
            public int evaluate(ClientSession client)
            {
                //skip clients without a seat
                if (!client.isActive()) return 0;

                //don't reset clients that are formulating a new add bankroll request
                if (client.isOpen()) return 0;

                PlayerInfo info = gameInfo.getPlayer(client.getName());
                if (info == null)
                {
                    Logger2.warn("could not find player bankroll for "
                            + client.getName());
                }
                else
                {
                    //client seat is set so update bankroll
                    client.setBalance(info.getBankRoll());
                }

                return 0;
            }
        }

        messageCentre.forEachClient(new BankrollSyncer());
    }

    /**
     * Ready means seated, not sitting out, and either open or holding a positive balance.
     * forEachClient adds up the 1s, so the result is the ready count.
     */
    private int countReadyPlayers()
    {
        class ReadyPlayerCounter implements Evaluator
        {
            @Override
            public int evaluate(ClientSession client)
            {
                // each ready client adds one to the total
                if (client.isActive() && !isSeatSittingOut(client.getSeat()) &&
                    (client.isOpen() || !(client.getBalance() <= 0)))
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        }

        return messageCentre.forEachClient(new ReadyPlayerCounter());
    }

    /**
     * Writes the finished hand to the log file and reports it as one line. Any exception is logged
     * and swallowed, so a logging failure never stops the game loop.
     */
    private void logGame()
    {
        String gameName = getGameTable().getTitle();
        String logFile = Logger2.logFileName();
        try
        {
            if (getGame().getGameResult() != null)
            {
                /* log and update stats */
                Hand2 hand = new Hand2(getGame(), null, "Poker Genius Server",
                        gameName, null);
                if (hand != null)
                {
                    String handHistory = hand.toString();

                    //write to filesystem
                    Logger.write(handHistory, logFile);

                    //flatten to a single line
                    String singleLineHand = handHistory.replace('\n', ' ');

                    //queue with the ledger
                    ServerLink.current.sendText(ServerLink.current.getMessageBuilder().buildReportHand(singleLineHand));
                }
            }
        }
        catch (Exception ex)
        {
            Logger2.warn("couldn't log game");
            Logger2.error(ex);
        }
    }

    /**
     * Clear the seat if it should be cleared.
     */
    private boolean shouldBoot(ClientSession client)
    {
        // Limits are in milliseconds. With an action timeout of 30000 the base is max(300000,
        // 60000) = 300000. A table that is not full multiplies that to 1500000, and a gone or
        // idle-open client overrides it to 120000.
        final int MIN_TIME = 1000 * 60 * 5;
        final int MAX_TIME = getActionTimeout() * 2;
        long timeOut = Math.max(MIN_TIME, MAX_TIME);

        /* if table is not full, than keep players much longer */
        if (getGame().getNumPlayers() < getTableSettings().getRoomInfo().getMaxPlayers())
        {
            timeOut *= 5;
        }

        /* if client is gone, then boot */
        if (client.isGone())
        {
            timeOut = 1000 * 60 * 2;
        }

        // The two-minute limit also applies when ignoreIdle is set for an open seat; it replaces
        // the not-full multiplier.
        if (client.isActive() && client.isOpen() && ignoreIdle)
        {
            timeOut = 1000 * 60 * 2;
        }

        /* only seated clients that are open or sitting out can time out */
        boolean shouldCheckTimeout = client.isActive() && (client.isOpen() || isSeatSittingOut(client.getSeat()));

        /* update stamp, and only check time out for those clients */
        client.updateStamp(shouldCheckTimeout);

        // updateStamp runs before this check on every call, so the stamp handling depends on
        // whether the client is being timed.
        return shouldCheckTimeout && (TimeFormatter.elapsed(client.getStampTime()) > timeOut);
    }

    /**
     * Count players and message users where needed.
     */
    public boolean processDeferredTasks()
    {
        // Only counts ready players despite the name. With min 2 and one ready, it broadcasts the
        // waiting notice and returns false, so runTick skips dealing for that pass.
        assert isGameThreadOrUnset();

        int nAvail = countReadyPlayers();
        int minPlayers = getGameTable().getRoomInfo().getMinPlayers();
        if (nAvail < minPlayers)
        {
            messageCentre.broadcastMessage("Waiting for at least " + minPlayers +
                    " players.");
        }

        return nAvail >= minPlayers;
    }

    /**
     * Assumes ten seats. Active clients mark their seat taken; the requested seat wins if in range
     * and free, else the lowest free seat, else -1. For example, request 3 with seats 0, 1 and 3
     * taken returns 2.
     */
    private int findFreeSeat(int requestedSeat)
    {
        // mark all seats free
        boolean[] seatOccupied = new boolean[10];

        for (int i = 0; i < seatOccupied.length; i++)
        {
            seatOccupied[i] = false;
        }

        class SeatOccupancyMarker implements Evaluator
        {
            @Override
            public int evaluate(ClientSession client)
            {
                if (client.isActive()) seatOccupied[client.getSeat()] = true;
                return 0;
            }
        }

        // update table
        messageCentre.forEachClient(new SeatOccupancyMarker());

        // if seat is available then use it
        if ((requestedSeat >= 0) && (requestedSeat < seatOccupied.length) && !seatOccupied[requestedSeat])
        {
            return requestedSeat;
        }

        // otherwise choose the next seat
        for (int i = 0; i < seatOccupied.length; i++)
        {
            if (!seatOccupied[i])
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Folds also refresh the lobby, which is updated otherwise once per runTick pass.
     */
    protected void handleAction(int seat, Action a)
    {
        super.handleAction(seat, a);

        if (a.isFold())
        {
            RoomServer.getInstance().notifyLobby();
        }
    }

    /**
     * Broadcast rake changes after a seat update.
     */
    protected void onSeatUpdate(int seat)
    {
        // Runs processQueuedTasks after every seat update so rake changes reach clients during the
        // hand.
        super.onSeatUpdate(seat);
        processQueuedTasks();
    }

    /**
     * Same rake check after a buy-in update.
     */
    protected void onBuyInUpdate(int seat, double amount, String type)
    {
        super.onBuyInUpdate(seat, amount, type);
        processQueuedTasks();
    }

    /**
     * Broadcast the rake to clients whenever it changes.
     */
    protected void processQueuedTasks()
    {
        // Broadcasts only a positive rake that differs from the last one sent. For example, after
        // a reset to 0, a rake of 1.5 is sent as 1.50 and repeats of it are not.
        double newRake = gameInfo.getRake();
        if ((newRake > 0) && (newRake != lastRake))
        {
            lastRake = roundToCents(newRake);

            /* broadcast the new rake */
            messageCentre.broadcastChat(messageFactory.formatRake(lastRake));
        }
    }

    /**
     * Cashes out and clears the seat here before the base class handles the boot.
     */
    @Override
    public void bootSeat(ClientSession client)
    {
        bootPlayer(client);
        super.bootSeat(client);
    }
}
