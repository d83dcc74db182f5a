package com.melsaro.table.dealer;

import com.server.listen.Connection2;
import com.server.secure.ClientSession;
import com.server.secure.Evaluator;
import com.server.secure.GameRecord;
import com.server.secure.MessageProtocol;
import com.server.secure.PlayerActionHolder;
import com.server.secure.ProfanityFilter;
import com.server.secure.RoomServer;
import com.calrevia.server.core.common.PlayerSeat;
import com.calrevia.server.core.common.ServerConfig;
import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseDealer extends Seat
{
  protected static int PRIORITY_LOW = 0, PRIORITY_NORMAL = 1, PRIORITY_HIGH = 2;
  // what the room does with a client after getSeatPriority: drop it, it left, or its seat was cleared
  protected static int BOOT_PLAYER = 3, LEAVE_LOUNGE = 4, SEAT_CLEARED = 5;
  protected static MessageProtocol messageFactory = new MessageProtocol(); // used as
                                                                            // utility
                                                                            // for
                                                                            // constructing
                                                                            // messages
  public static String FIELD_SEPARATOR = "|";
  public static String MESSAGE_TAG = "INSF";

  // manages the client connections and handles connect and disconnect events
  ClientRouter messageCentre = new ClientRouter(this);
  List queuedTasks = new ArrayList();
  List pendingTasks = new ArrayList();
  volatile boolean shutdownRequested = false;// set when the process should
                                             // exit after the game loop.
  int actionTimeout;// how long before we fold a player?
  int flashCount = 0;// number of flashes and shows in this hand
  long lastActivity = TimeFormatter.now();// last activity on this table
  long nextPeriodicCheck = TimeFormatter.now();// next time the periodic
                                               // tasks run.
  boolean dealingInProgress = false;// is a deal of the game currently in
                                    // progress, if so, deferred tasks wait
  volatile Thread gameThread = null;// maintain separate thread for executing
                                    // game actions.

  public BaseDealer()
  {
    // If a subclass overrides setUp, it runs before that subclass's field initialisers.
    setUp();
  }

  /**
   * Starts the game thread.
   */
  public void startGameThread(int threadNumber)
  {
    // create the thread and run the object
    Runnable r = new Runnable()
      {
        @Override
        public void run()
        {
          // runTick runs once. If shutdown was requested by then, the process exits after a 2 s
          // pause.
          runTick();
          if (shutdownRequested)
          {
            ImageLoader.sleep(2000L);
            System.exit(0);
          }
        }
      };
    gameThread = new Thread(r, "GameLoop-" + threadNumber);
    gameThread.start();
  }

  /**
   * Game tick should be implemented to drive updates to your game.
   */
  protected abstract void runTick();

  /**
   * Called via system thread to run a task synchronously between loop cycles.
   */
  public void enqueueTask(Runnable d)
  {
    // Tasks run one after another on the game loop's next pass.
    synchronized (queuedTasks)
    {
      queuedTasks.add(d);
    }
  }

  /**
   * Queues a task that runs only while no hand is being dealt.
   */
  public void postDeferredTask(Runnable d)
  {
    synchronized (pendingTasks)
    {
      pendingTasks.add(d);

      // run the pending tasks now if we don't have a hand in play
      if (!dealingInProgress) processDeferredTasks();
    }
  }

  /**
   * Runs the game loop for the given number of milliseconds.
   */
  protected void runLoopFor(long p)
  {
    assert (isGameThreadOrUnset());
    long time = TimeFormatter.now();
    // p is in milliseconds, as every caller passes it.
    long runFor = time + p;

    while (true)
    {
      boolean didDeferred = false;
      boolean didClients = false;
      boolean didQueued = false;
      int attempts = 0;

      try
      {
        // Deferred tasks such as sit-out changes are held back while a hand is being dealt.
        if (!dealingInProgress) didDeferred = processDeferredTasks();

        // check for data received from connections
        didClients = messageCentre.processClients();

        didQueued = processQueuedTasks();

      }
      catch (Exception ex)
      {
        // shutdown() sets messageCentre to null first, so a null here means the failure came from
        // shutting down, and the loop exits.
        if (messageCentre == null)
        {
          Logger2.info("null messageCentre, dealer should close");
          ImageLoader.sleep(75);
          return;// shutting down.
        }

        Logger2.error("troubling processing, hoping it will go away", ex);
      }

      // don't do periodics on every loop.
      time = TimeFormatter.now();
      if (time >= nextPeriodicCheck)
      {
        try
        {
          runPeriodicTasks();
        }
        catch (Exception ex)
        {
          if (messageCentre == null)
          {
            Logger2.info("null messageCentre, dealer should close");
            return;// shutting down.
          }
          Logger2.error("trouble in periodic tasks, hoping it will go away", ex);
        }
        time = TimeFormatter.now();
        // Periodic tasks run at most once a second, measured from when the previous run finished.
        nextPeriodicCheck = time + 1000;
      }

      // break at the end of a turn.
      if (time >= runFor) { return; }

      // The loop sleeps only on a pass where nothing happened. lastActivity therefore moves only
      // on real work, and checkIdleTimeout relies on it.
      if (!didDeferred && !didClients && !didQueued)
        ImageLoader.sleep(75);
      else
        // remember when something was last done
        lastActivity = time;
    }
  }

  /**
   * Override to run tasks about once a second.
   */
  protected boolean runPeriodicTasks()
  {
    return false;
  }

  /**
   * Runs the deferred tasks and handles any remaining disconnects.
   */
  private boolean processDeferredTasks()
  {
    boolean action = false;
    List mt = null;

    // make defensive copy of queue
    synchronized (pendingTasks)
    {
      // Copying and clearing under the lock lets running tasks post new tasks without a concurrent
      // modification; those new tasks run on a later pass.
      mt = new ArrayList(pendingTasks);
      pendingTasks.clear();
    }

    // Run task.
    for (Iterator iterator = mt.iterator(); iterator.hasNext();)
    {
      action = true;
      Runnable d = (Runnable) iterator.next();
      d.run();
      // The task's monitor is notified after it runs, so a thread waiting on that Runnable wakes
      // once it has finished.
      synchronized (d)
      {
        d.notifyAll();
      }
    }

    if (messageCentre.processDisconnects()) action = true;

    // throttle to reduce cpu
    ImageLoader.sleep(100);

    return action;
  }

  /**
   * Runs the queued tasks.
   */
  private boolean processQueuedTasks()
  {
    boolean action = false;
    List mt = null;

    // make defensive copy of queue
    synchronized (queuedTasks)
    {
      mt = new ArrayList(queuedTasks);
      queuedTasks.clear();

    }

    // run task, one at a time.
    for (Iterator iterator = mt.iterator(); iterator.hasNext();)
    {
      action = true;
      Runnable d = (Runnable) iterator.next();
      try
      {
        d.run();
      }
      catch (RuntimeException ex)
      {
        Logger2.error("troubling processing, hoping it will go away", ex);
      }
      finally
      {
        synchronized (d)
        {
          d.notifyAll();
        }
      }
    }

    return action;
  }

  /**
   * Stores the player's name on the connection and queues its seat handling.
   */
  public void registerPlayer(Connection2 connection, String playerName)
  {
    // save name into state so accessible later
    final ClientSession client = (ClientSession) connection;
    client.setName(playerName);

    // handle registration for player async
    Runnable t1 = new Runnable()
      {
        @Override
        public void run()
        {
          handleSeatRequest(client);
        }
      };

    // Seat handling runs later on the game loop, not on the connection's thread.
    enqueueTask(t1);
  }

  /**
   * Process a command from the client asynchronously.
   */
  public void handleCommandAsync(String commandString)
  {
    final String command = commandString;

    // create a task to handle command for player
    Runnable t1 = new Runnable()
      {
        @Override
        public void run()
        {
          handleCommand(command);
        }
      };

    enqueueTask(t1);
  }

  /**
   * Get the number of active players at the table.
   */
  public int countReadySeats()
  {
    assert (isGameThreadOrUnset());
    Evaluator e = new ReadySeatCounter(this);
    return messageCentre.forEachClient(e);
  }

  /**
   * Get the number of clients at the table.
   */
  public int getClientCount()
  {
    return messageCentre.clientCount();
  }

  /**
   * Applies an evaluator to the named client asynchronously.
   */
  public void findSeatAndApply(String nickName, boolean continueWhenNotFound,
      final Evaluator aPot)
  {

    // create a task to find a player in the game on the game thread and
    // hand it to the evaluator.
    final String name = nickName;
    final boolean shouldContinue = continueWhenNotFound;
    final Evaluator pot = aPot;

    Runnable t1 = new Runnable()
      {
        @Override
        public void run()
        {
          ClientSession player = messageCentre.findClientByName(name);
          // When continueWhenNotFound is true, the evaluator also runs with a null session for an
          // unknown name.
          if (player != null || shouldContinue) pot.evaluate(player);
        }
      };
    enqueueTask(t1);
  }

  /**
   * Shutdown game unconditionally, removes the client connections and stops
   * the game thread.
   */
  public void shutdown()
  {
    // stop connections.
    ClientRouter room = messageCentre;
    // messageCentre is cleared before the clients are removed, so the game loop's exception
    // handlers see null and return.
    messageCentre = null;

    if (room != null)
    {
      room.removeAllClients();
    }

    // stop the game thread
    Thread temp = gameThread;
    gameThread = null;
    if (temp != null)
    {
      temp.interrupt();
    }

    flashCount = 0;
  }

  /**
   * Handles a newly registered client, replacing an older session with the
   * same name.
   */
  protected void handleSeatRequest(ClientSession client)
  {
    // look for a player sharing nickname that is not logged in
    ClientSession swap = messageCentre
        .findClientByName(client.getName());

    if ((swap != null) && (!swap.isConnected()))
    {
      if (swap.isImpersonating())
      {
        // new client does not know your password.
        Logger2.info("Impersonation!! of " + swap.getName());
        // The newcomer loses its name and is not added to the table. The existing session is left
        // in place.
        client.setName(null);
        client.connect();
        return;
      }
      else
      {
        // cause an existing player to log off, to maintain identity among
        // players.
        if (!swap.isConnected()) swap.connect();
      }
    }

    // add the client connection
    messageCentre.addClient(client);
    client.flush();

    // The new session is added before the old one is removed. An active old session is resumed;
    // otherwise the newcomer joins fresh.
    if ((swap != null) && (swap.isActive()))
      reconnectPlayer(client, swap);
    else
      addNewPlayer(client);

    // lastly remove the old player from the list.
    if (swap != null) messageCentre.removeClient(swap);
  }

  /**
   * Updates the sit-out state of a seat.
   */
  protected void updateSeatState(Object seatObj, boolean state)
  {
    ClientSession player = (ClientSession) seatObj;
    PlayerState ourPlayer = getGame().getPlayerState(player.getSeat());

    if (ourPlayer != null)
    {
      // Sitting back in (state false) always applies at once. Sitting out applies at once only
      // when the player is not active; otherwise it is deferred until no hand is being dealt.
      boolean ready = !state || !ourPlayer.isActive();
      applySeatState(seatObj, state, ready);
    }
  }

  /**
   * Implementation of Updating of seat state, either at once or between the
   * hands.
   */
  protected void applySeatState(Object seatObj, final boolean active,
      boolean sync)
  {
    // update the seat, make sure it shows
    final ClientSession player = (ClientSession) seatObj;
    // Sessions that are not active are ignored.
    if (!player.isActive()) return;

    Runnable run = new Runnable()
      {
        @Override
        public void run()
        {
          PlayerState ourPlayer = getGame().getPlayerState(player.getSeat());
          if (ourPlayer != null)
          {
            ourPlayer.setSittingOut(active);

            // set the time the player changed status.
            player.stampStart();

            // broadcast sit-out status back to the clients
            messageCentre.broadcastChat(messageFactory.seatStatusMessage(
                player.getSeat(), active));
          }
        }
      };

    if (sync)
    {
      run.run();
    }
    else
    {
      // put this after so as not to disrupt the current hand.
      postDeferredTask(run);
    }
  }

  /**
   * Remove a player from the table as soon as it is safe when the player is
   * leaving.
   */
  protected void removeSeat(final ClientSession player)
  {
    // dis-allow the skipping the line on this client.
    player.setUpdated(false);

    // Only a leaving player, one that is connected but not active, is removed, and the removal
    // happens on the game loop.
    if (isLeaving(player))
    {

      // proccess on the game thread.
      Runnable d = new Runnable()
        {
          @Override
          public void run()
          {
            messageCentre.removeClient(player);
          }
        };
      enqueueTask(d);
    }

  }

  protected void ensureSeatActive(ClientSession player)
  {
    if (!player.isConnected()) player.connect();
  }

  /**
   * Is the player leaving, and shouldn't have his connection stored.
   */
  protected boolean isLeaving(ClientSession player)
  {
    return player.isConnected() && !player.isActive();
  }

  protected int getSeatPriority(ClientSession player)
  {

    int priority = PRIORITY_LOW;

    return priority;
  }

  /**
   * Have the player return to the hand if possible and play along.
   */
  private void reconnectPlayer(ClientSession player, ClientSession swap)
  {
    Logger2.info("Reconnection of " + player.getName());
    messageCentre.broadcastChat(messageFactory.talkMessage("",
        player.getName() + " has reconnected.", true));

    // send our seat arrangement.
    messageCentre.sendTableState(player);

    // send state about the blinds, bet sizes, and ante
    messageCentre.sendSeatState(player);

    swap.setWaiting(false);

    player.copyFrom(swap);

    player.sendMessage(player.getAlias());

    // resend the state of the table
    messageCentre.sendTableInfo(player);

    // send up the cards dealt
    player.sendMessage(player.getToken());

    // if action is on the player resend it.
    int currentSeat = table.getCurrentPlayerSeat();

    // Bet options are resent only when action is on this seat while a hand is being dealt.
    if ((currentSeat == player.getSeat()) && dealingInProgress)
    {
      player.sendMessage(buildBetOptions(currentSeat,
          (PlayerActionHolder) getSeatPlayer(currentSeat)));
    }
  }

  public void removeSeatNow(ClientSession player)
  {
    assert (isGameThreadOrUnset());
    messageCentre.removeClient(player);
  }

  protected void addNewPlayer(ClientSession player)
  {

    // send state about the blinds, bet sizes, and ante
    messageCentre.sendSeatState(player);

    // send our seat arrangement.
    messageCentre.sendTableState(player);

    // send the state of the table
    messageCentre.sendTableInfo(player);

    // need to enable skip the line option.
    player.setUpdated(true);

    // let the room know someone logged in.
    messageCentre.broadcastChat(messageFactory.talkMessage("",
        player.getName() + " has joined the room.", true));

  }

  /**
   * Flash both hole cards of a player for the given game.
   */
  protected void flashCards(ClientSession player, int gameId)
  {
    // make sure we are not expecting a different game.
    if (table.getGameId() != gameId) { return; }

    int seat = player.getSeat();
    PlayerInfo info = table.getPlayer(seat);
    Card first = holeCards[seat].getCard(1);
    Card second = holeCards[seat].getCard(2);

    table.revealCards(info.getSeat(), first, second);

    // make sure to tell the room what the player is showing.
    String message = info.getName() + " flashes "
        + holeCards[seat].flashingString();
    showMessage(message, 1);

    // Transmit to all players for displays
    messageCentre.broadcastChat(messageFactory.flashCardsMessage(seat,
        first.toString(), second.toString()));

    // up the flash count, which will trigger a delay to be added.
    flashCount++;
  }

  /**
   * Show one hole card of a player for the given game.
   */
  protected void showCards(ClientSession player, int type, int gameId)
  {
    // make sure we are not expecting a different game.
    if (table.getGameId() != gameId) { return; }

    int seat = player.getSeat();
    PlayerInfo info = table.getPlayer(seat);

    // Type 1 reveals only the first hole card and type 2 only the second; the other card is a
    // blank Card. Any other type reveals neither card, and the message names the blank second
    // card.
    Card first = (type != 1) ? new Card()
        : holeCards[seat].getCard(1);
    Card second = (type != 2) ? new Card()
        : holeCards[seat].getCard(2);

    table.revealCards(info.getSeat(), first, second);

    // make sure to tell the room what the player is showing.
    String message = info.getName() + " shows "
        + ((type == 1) ? first : second);
    showMessage(message, 1);

    messageCentre.broadcastChat(messageFactory.flashCardsMessage(seat,
        first.toString(), second.toString()));

    flashCount++;
  }

  /**
   * Over-ridden so that deferred tasks wait while a hand is dealt.
   */
  @Override
  public boolean dealNextHand()
  {
    dealingInProgress = true;
    boolean ret = super.dealNextHand();
    dealingInProgress = false;
    return ret;
  }

  /**
   * Checks whether the player in this seat can act.
   */
  @Override
  protected boolean canActSeat(PlayerInfo player)
  {
    // basic checking.
    if (player == null) { return false; }
    if (player.isAllIn()) { return false; }
    if (player.isSittingOut()) { return false; }

    // make sure you can't kick off someone from the game and take their seat.
    ClientSession info = messageCentre.findClientBySeat(player
        .getSeat());

    if (info == null) { return false; }

    // The session found at the seat must carry the seated player's name, so another client cannot
    // act for that seat.
    return info.getName().equals(player.getName());
  }

  /**
   * Overridden to broadcast the new game state to the clients.
   */
  @Override
  protected void startNewGame()
  {
    // The id is set before super.startNewGame because every message built from then on includes
    // it.
    table.setGameId(RoomServer.getInstance().nextGameId());
    Logger2.info("Stating New Game " + table.getGameId());

    // make sure this happens first, all messages have it in them.
    super.startNewGame();

    messageCentre.startChatLog();

    // send the game state message out, it should catch all players in the game.
    List states = new ArrayList();
    for (int i = 0; i < table.getNumSeats(); i++)
    {
      PlayerSeat seat = buildSeatState(i, false);
      if (seat != null)
      {
        states.add(seat);
      }
    }

    // build the info for the table and broadcast.
    String message = messageFactory.gameStateMessage(table.getCurrentBetSize(),
        table.getBigBlindSize(), table.getSmallBlindSize(), table.getGameId(),
        !table.isNoLimit(), table.getButtonSeat(), states);

    messageCentre.broadcastChat(message);

    // visit each client.
    Evaluator client = new Evaluator()
      {
        @Override
        public int evaluate(ClientSession toSend)
        {
          return 0;
        }
      };
    messageCentre.forEachClient(client);

    // send all clients the ante at the table.
    String anteMessage = messageFactory.allAnteMessage(table.getAnte());

    messageCentre.broadcastChat(anteMessage);
  }

  /**
   * Sends out the whole cards to each seat. Overridden so that they are not
   * sent out to all.
   */
  @Override
  public void sendHoleCards()
  {
    assert (isGameThreadOrUnset());
    super.sendHoleCards();

    // Seats 0 through 9 are scanned, whatever the table size.
    for (int i = 0; i < 10; i++)
    {
      if (table.inGame(i))
      {
        String hand = messageFactory.holeCardsMessage(i,
            holeCards[i].getCard(1).toString(),
            holeCards[i].getCard(2).toString());

        // find the player at the seat and send the player the hole cards.
        String name = table.getPlayerName(i);
        ClientSession playerToSend = messageCentre.findClientByName(name);

        // only as long as the player is at the original seat.
        if ((playerToSend != null) && playerToSend.isAtSeat(i))
        {
          playerToSend.setToken(hand);
          playerToSend.sendMessage(hand);
        }
        else
        {
          Logger2.info("can't find person to send whole cards to: " + name);
        }
      }
    }

  }

  /**
   * Over-ridden to put in a pause for every flash.
   */
  @Override
  protected void endRound()
  {
    // The counter is reset before the first wait. Flashes or shows made during any wait add one
    // more action-timeout wait each. For example, two flashes give one poll-interval run plus two
    // action-timeout runs.
    flashCount = 0;
    runLoopFor(ServerConfig.getPollInterval());

    while (flashCount != 0)
    {
      flashCount--;
      runLoopFor(ServerConfig.getActionTimeout());
    }

    super.endRound();

    String message = messageFactory.gameOverMessage();

    // broadcast the game being over to all clients.
    messageCentre.broadcastChat(message);
    messageCentre.clearChatLog();

    // visit each client.
    Evaluator client = new Evaluator()
      {
        @Override
        public int evaluate(ClientSession toSend)
        {
          return 0;
        }
      };
    messageCentre.forEachClient(client);
  }

  /**
   * Overridden to send out the flop, turn, and river.
   */
  @Override
  protected void dealBoard(int round)
  {
    // deal the board
    super.dealBoard(round);

    // pause between the rounds while the hand is live.
    if (isHandLive())
    {
      runLoopFor(ServerConfig.getLoginTimeout());
    }

    String message;
    Hand cards = table.getBoard();

    // broadcast the community cards of this round.
    if (round == 0)
    {
      message = messageFactory.seatCardsMessage(round, null, null, null);
    }
    else if (round == 1)
    {
      message = messageFactory.seatCardsMessage(round, cards.getCard(1)
          .toString(), cards.getCard(2).toString(),
          cards.getCard(3).toString());
    }
    else if (round == 2)
    {
      message = messageFactory.seatCardsMessage(round, cards.getCard(4)
          .toString(), null, null);
    }
    else
    {
      message = messageFactory.seatCardsMessage(round, cards.getCard(5)
          .toString(), null, null);
    }
    messageCentre.broadcastChat(message);

  }

  @Override
  protected void sendGameOver()
  {
    super.sendGameOver();

    String message = messageFactory.dealHoleCardsMessage();
    messageCentre.broadcastChat(message);
  }

  /**
   * Broadcasts the action of a player to the table.
   */
  @Override
  protected void recordAction(int seat, Action act)
  {

    super.recordAction(seat, act);

    String message = messageFactory
        .actionMessage(seat, act);
    messageCentre.broadcastChat(message);

    // visit each client.
    Evaluator client = new Evaluator()
      {
        @Override
        public int evaluate(ClientSession toSend)
        {
          return 0;
        }
      };
    messageCentre.forEachClient(client);

  }

  /**
   * Broadcasts a win to the table.
   */
  @Override
  protected void recordBet(int seat, double total, String potIndex)
  {
    super.recordBet(seat, total, potIndex);

    String message = messageFactory.winMessage(seat, total, potIndex);
    messageCentre.broadcastChat(message);
  }

  /**
   * Broadcasts the cards a player has shown.
   */
  @Override
  protected void recordShowdown(int seat, Card first, Card second)
  {
    super.recordShowdown(seat, first, second);

    String message = messageFactory.shownCardsMessage(seat,
        first.toString(), second.toString());
    messageCentre.broadcastChat(message);

    // pause once the hand is no longer live.
    if (!isHandLive())
    {
      runLoopFor(ServerConfig.getChatDelay());
    }
  }

  /**
   * Shows the hole cards of the given player.
   */
  @Override
  protected void recordPlayerInfo(PlayerInfo result)
  {
    super.recordPlayerInfo(result);

    int seat = result.getSeat();
    // This goes through recordShowdown, so the cards are broadcast and the same pause can apply.
    recordShowdown(seat, holeCards[seat].getCard(1), holeCards[seat]
        .getCard(2));

  }

  /**
   * Gets the blind action of a seat, sitting out when none comes.
   */
  @Override
  protected Action getSeatAction(int playerToAct)
  {
    Action seatAction = null;
    Player currentPlayer = getSeatPlayer(playerToAct);

    // tell the room who is to act.
    try
    {

      String name = getSeatName(playerToAct);
      messageCentre.broadcastMessage("Waiting for " + name
          + " to post blind or wait.");

      // request action from the player, or timeout if necessary.
      seatAction = requestAction(currentPlayer, playerToAct);
    }
    catch (Exception e)
    {
      Logger2.warn("problem getting next action, doing sit-out");
      Logger2.exception(e);
    }

    // A missing blind answer sits the seat out so the game keeps moving.
    if (seatAction == null)
    {
      // keep from stalling the game, and let the game recover
      seatAction = Action.sitout();
    }

    return seatAction;
  }

  /**
   * Gets the action of the current player, folding when none comes.
   */
  @Override
  protected Action getCurrentAction()
  {
    int playerToAct = table.getCurrentPlayerSeat();
    Player currentPlayer = getSeatPlayer(playerToAct);
    Action seatAction = null;

    try
    {
      // request action from the player, or timeout if necessary.
      seatAction = requestAction(currentPlayer, playerToAct);
    }
    catch (Exception e)
    {
      Logger2.warn("problem getting next action, doing fold");
      Logger2.exception(e);
    }

    if (seatAction == null)
    {
      // A missing answer folds, using the current amount to call.
      seatAction = Action.foldAction(table.getAmountToCall(playerToAct));
    }

    return seatAction;
  }

  /**
   * Try to get player action in a limited period of time.
   */
  private Action requestAction(Player currentPlayer, int seat)
  {
    // Players that are not PlayerActionHolder answer directly, with no timeout and no session
    // checks.
    if (!(currentPlayer instanceof PlayerActionHolder))
    {
      // get robot to act
      return currentPlayer.getAction();
    }

    // lets figure out if the person talking is really the person sitting there.
    ClientSession our = messageCentre.findClientBySeat(seat);

    // if they logged out, no action.
    if (our == null) { return null; }

    // no action if player is sitting out
    if (isSeatSittingOut(seat)) { return null; }

    // if the players don't match, then we can't wait for ourselves.
    if (!our.getName().equals(getSeatName(seat))) { return null; }

    if (our.isConnected())
    {
      // A session that reports isConnected is sat out at once and never receives bet options. The
      // null return then makes the caller fold or sit the seat out.
      applySeatState(our, true, true);
      return null;
    }

    // send the bet options to the player.
    our.sendMessage(buildBetOptions(seat,
        (PlayerActionHolder) currentPlayer));

    return waitForAction((PlayerActionHolder) currentPlayer, our);
  }

  private Action waitForAction(PlayerActionHolder currentPlayer,
      ClientSession our)
  {
    // do the delay part over and over again
    Action action;
    long start = TimeFormatter.now();
    long timeout = getActionTimeout();
    int timeouts = 0;
    // Worked numbers for a 20000 ms timeout: tipDelay is 5000 and tipStep stays 1000, so countdown
    // messages start about 5 s in and repeat about once a second. For any non-negative timeout,
    // timeout / 10 never exceeds timeout / 4, so tipDelay is always timeout / 4.
    long tipDelay = timeout / 4;
    long tipStep = 1 * 1000;
    if (timeout / 10 > tipDelay) tipDelay = timeout / 10;
    // tipStep grows past one second only when timeout exceeds 50999 ms. For example, 100000 ms
    // gives a 2000 ms step between countdown messages.
    if (timeout / 50 > tipStep) tipStep = timeout / 50;
    action = currentPlayer.getAction();

    while (action == null)
    {
      long elapsed = TimeFormatter.elapsedSince(start);
      // A negative elapsed value, meaning the clock went backwards, is treated as a timeout, so
      // the wait cannot go on forever.
      if (elapsed > timeout || elapsed < 0)
      {
        messageCentre.broadcastChat(messageFactory.tourneyListMessage(
            our.getSeat(), 0, our.getName() + " has timed out."));
        Logger2.info("folding because of timeout");
        applySeatState(our, true, true);
        return null;
      }

      elapsed -= tipDelay;
      if (elapsed > timeouts * tipStep)
      {
        timeouts++;
        // Because tipDelay was subtracted from elapsed just above, this works out to the whole
        // seconds left, timeout minus the real elapsed time. For example, 5100 ms into a 20000 ms
        // timeout gives round(14.9) = 15.
        long diff = Math.round((timeout - elapsed - tipDelay) / 1000.0);
        messageCentre.broadcastChat(messageFactory.tourneyListMessage(
            our.getSeat(), (int) diff, ""));
      }
      // wait for user interaction.
      runLoopFor(100);
      action = currentPlayer.getAction();

      // Leaving here returns null, which the callers turn into a sit-out or a fold.
      if (isSeatSittingOut(our.getSeat())) { break; }
    }
    return action;

  }

  /**
   * Builds the bet options message for the seat.
   */
  private String buildBetOptions(int seat, PlayerActionHolder currentPlayer)
  {

    double myE = 0.0, maxBet = 0.0;
    double amountToCall = table.getAmountToCall(seat);

    // use cash-stack to size bet in game.
    if (table.canRaise())
    {

      // Worked numbers: bankroll 100, call 20, min raise 10 and max raise 40 give an effective
      // stack of 80. The minimum is then 10, and the maximum is 80 in no-limit or 40 in limit.
      // With a bankroll of 25, both become 5.
      double cashStatck = table.getPlayer(seat).getBankRoll();
      double effectiveStack = cashStatck - amountToCall;

      if (effectiveStack > table.getMinRaise())
        myE = table.getMinRaise();
      else
        myE = effectiveStack;

      if (effectiveStack > table.getMaxRaise())
      {

        // no limit.
        if (table.isNoLimit())
          maxBet = effectiveStack;
        else
          maxBet = table.getMaxRaise();
      }
      else
        maxBet = effectiveStack;
    }

    // A bankroll below the amount to call makes these negative, so they are clamped to 0. When
    // raising is not allowed, both stay 0.
    if (myE < 0) myE = 0;
    if (maxBet < 0) maxBet = 0;
    if (amountToCall < 0) amountToCall = 0;

    int protocol = currentPlayer.newRequest();
    messageCentre.broadcastChat(messageFactory.waitMessage(seat));

    return messageFactory.gameActionMessage(amountToCall, myE, maxBet,
        protocol);
  }

  /**
   * Create some simple structures to send to the table when reconnecting.
   */
  public List getSeatStates()
  {
    assert (isGameThreadOrUnset());
    List states = new ArrayList();
    for (int i = 0; i < 10; i++)
    {
      PlayerSeat s = buildSeatState(i, true);
      if (s != null)
      {
        states.add(s);
      }
    }

    return states;
  }

  protected PlayerSeat buildSeatState(int i, boolean withAddOn)
  {
    ClientSession seat = messageCentre.findClientBySeat(i);
    String name = null;
    double chips = 0;

    if (seat == null)
      return null;
    else
      name = seat.getName();
    // balance plus fee is used only when the table has no PlayerState for the name. Otherwise it
    // is replaced by the bankroll, plus the chips in the pot while the game runs.
    PlayerState ourPlayer = table.findPlayerState(name);
    chips = seat.getBalance();
    if (withAddOn) chips += seat.getFee();

    if (ourPlayer != null)
    {
      chips = ourPlayer.getBankRoll();

      // while the game runs, count the chips in the pot too.
      if (!getGame().isGameOver()) chips += ourPlayer.getAmountInPot();
    }

    // now don't make it possible to do something silly.
    if (chips < 0) chips = 0;

    int status = 1;// playing
    // A seated player not in the game gets status 3 when sitting out and 7 otherwise.
    if (ourPlayer != null && !ourPlayer.inGame())
    {
      if (ourPlayer.isSittingOut())
        status = 3;
      else
        status = 7;
    }

    // Rounds half up to two places; for example, 3.14159 becomes 3.14.
    chips = roundToCents(chips);

    return new PlayerSeat(name, chips, i, status);
  }

  /**
   * Checks the table to see if the player is flagged," sitout" at the table.
   */
  protected boolean isSeatSittingOut(int seat)
  {
    PlayerInfo info = getGame().getPlayer(seat);
    if (info != null)
    {
      // player him-self waiting, or allin and can skip.
      return info.isSittingOut() || (!info.inGame() && info.isAllIn());
    }

    return false;
  }

  /**
   * Look for idle table, and if idle enough, reset it.
   */
  protected boolean checkIdleTimeout()
  {
    // A table with no clients always counts as idle.
    if (messageCentre.clientCount() == 0) return true;

    long idleTime = TimeFormatter.elapsedSince(lastActivity);
    // 1000 * 60 * 5 = 300000 ms.
    if (idleTime > 1000 * 60 * 5)// if idle for 5 minutes
    {
      // disconnect the clients
      Evaluator client = new Evaluator()
        {
          @Override
          public int evaluate(ClientSession toSend)
          {
            if (!toSend.isConnected()) toSend.connect();
            return 0;
          }
        };
      messageCentre.forEachClient(client);
      return true;
    }
    else
      return false;
  }

  /**
   * Enables or disables chat for the named player.
   */
  public void setChatEnabled(String name, boolean enabled)
  {
    ClientSession client = messageCentre.findClientByName(name);
    if (client != null) client.setEnabled(enabled);
  }

  /**
   * Boot a user from this server, if found.
   */
  public void bootPlayer(String what)
  {
    ClientSession client = messageCentre.findClientByName(what);
    if (client != null) bootSeat(client);
  }

  /**
   * Just disconnect the client from the game.
   */
  public void bootSeat(ClientSession client)
  {
    messageCentre.broadcastChat(messageFactory.talkMessage("",
        client.getName() + " has been booted.", true));

    messageCentre.standUp((Object) client);
  }

  /**
   * Process command.
   */
  private void handleCommand(String commandString)
  {
    // This command stops all further checks.
    if (commandString.equals("reloadSwears"))
    {
      ProfanityFilter.reset();
      return;
    }
    // These checks are not chained with else, so a command can match more than one prefix. The
    // substring offsets skip the keyword and one following character, so "boot name" yields
    // "name".
    if (commandString.startsWith("boot"))
    {
      // The bare word "boot" throws StringIndexOutOfBoundsException here; the game loop catches
      // and logs it.
      bootPlayer(commandString.substring(5));
    }
    if (commandString.startsWith("banchat"))
    {
      String name = commandString.substring(8);
      ClientSession client = messageCentre
          .findClientByName(name);

      if (client != null) client.setEnabled(false);
    }
    if (commandString.startsWith("say"))
    {
      String chat = commandString.substring(4);
      messageCentre.broadcastChat(messageFactory.talkMessage(
          "", chat, true));

    }
  }

  /**
   * Milliseconds a player has to act.
   */
  protected int getActionTimeout()
  {
    return actionTimeout;
  }

  /**
   * Sets the milliseconds a player has to act.
   */
  public void setActionTimeout(int actionDelay)
  {
    actionTimeout = actionDelay;
  }

  /**
   * The current game of the room server.
   */
  protected GameRecord getGameConfig()
  {
    return RoomServer.getInstance().getCurrentGame();
  }

  /**
   * Asks the process to exit once the game loop ends.
   */
  public void requestShutdown()
  {
    shutdownRequested = true;
  }

  /**
   * Says something to the table.
   */
  public void sayToTable(String what)
  {
    assert (isGameThreadOrUnset());
    messageCentre.broadcastChat(messageFactory.talkMessage("", what, true));
  }

  /**
   * Send some off-format string to the players.
   */
  public void sendRawMessage(String message)
  {
    assert (isGameThreadOrUnset());
    messageCentre.broadcastChat(message);
  }

  /**
   * True when no game thread is set or the caller is the game thread.
   */
  protected boolean isGameThreadOrUnset()
  {
    // Before a game thread exists, any thread passes this check.
    return gameThread == null ? true : (Thread.currentThread() == gameThread);
  }

  /**
   * test if in correct thread.
   */
  protected boolean isCurrentGameThread()
  {
    // A local copy keeps a concurrent shutdown from clearing the field mid-check. Unlike
    // isGameThreadOrUnset, this returns false when no thread is set.
    Thread newThread = gameThread;
    if (newThread == null)
      return false;
    else
    {
      synchronized (newThread)
      {
        return Thread.currentThread() == newThread;
      }
    }
  }

  /**
   * sends a message to a player.
   */
  public void sendMessageToPlayer(String name, String message)
  {
    ClientSession client = messageCentre.findClientByName(name);
    if (client != null)
    {
      client.sendMessage(messageFactory.talkMessage("", message, true));
    }
  }

  /**
   * Just allow for simple conversion to cents.
   */
  protected double roundToCents(double amount)
  {
    double rounded = 0;

    rounded = Math.round(100 * amount);
    rounded = rounded / 100.0;

    return rounded;
  }
}
