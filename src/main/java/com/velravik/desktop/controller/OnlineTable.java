/*
 * Mirrors one room of a room server in a HandState and draws it through the table's observers.
 * connect starts a thread that connects, logs in, starts a ping thread and passes each message to
 * MessageProtocol.parseClientXml with this object as the listener, so every on* callback runs on
 * that thread. onGameState builds a fresh HandState per hand. onAction, onSeatCards, onWin and
 * onGameOver then change it, and fire passes each change to the observers and to the user's
 * HumanPlayer. The names, stacks and sitting-out flags of each seat persist between hands in
 * arrays that seed the next HandState. After login, onWelcome shows the table and asks what the
 * room plays. onRoomInfo then either hands the room to a TournamentController or requests a free
 * ring seat, and a user seated with no chips is asked to buy in.
 */
package com.velravik.desktop.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameObserver;
import com.calrevia.server.core.common.PlayerSeat;
import com.melsaro.net.server.client.MessageListener;
import com.server.listen.Connection2;
import com.server.secure.MessageProtocol;
import com.velravik.desktop.ai.players.HumanPlayer;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.game.TableSession;
import com.velravik.desktop.tournament.CashBlinds;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentXmlParser;
import com.velravik.desktop.ui.dialog.BuyInPrompt;
import com.velravik.desktop.ui.dialog.TableViewerPanel;
import com.velravik.desktop.ui.help.ChatView;
import com.velravik.desktop.util.Logger2;
import com.zalratro.ui.ChatBot;

/**
 * A table of a room server as the desktop shows it: the client of the room (one TLS connection,
 * MessageProtocol) that mirrors what the room deals into the table's {@link HandState} and tells
 * the table's observers, so that the main window's table screen draws it. The user's seat is
 * played by a {@link HumanPlayer} whose answer goes back to the room when the room asks for it.
 * Seating, buy-ins, standing up, sitting out and chat go to the room; in a tournament room the
 * {@link TournamentController} takes the registration messages.
 */
public class OnlineTable extends TableSession implements MessageListener {
    /** The seating request for a seat (any free seat with -1). */
    private static final int SIT_REQUEST = 1;

    private final MessageProtocol protocol = new MessageProtocol();
    private final LobbyController lobby;
    private final String roomName;
    private final String userName;
    private final HumanPlayer user = new HumanPlayer();
    /**
     * These arrays are indexed by seat and survive from hand to hand. A null name marks an empty
     * seat, and away holds the sitting-out flag.
     */
    private final String[] names = new String[HandState.MAX_SEATS];
    private final double[] stacks = new double[HandState.MAX_SEATS];
    private final boolean[] away = new boolean[HandState.MAX_SEATS];
    private volatile Connection2 connection;
    /**
     * True from onGameState until onGameOver. Actions and wins that arrive outside that span are
     * dropped.
     */
    private volatile boolean handActive;
    /**
     * -1 while the user holds no seat. fire adds the user as an observer only while this is 0 or
     * more.
     */
    private volatile int mySeat = -1;
    private volatile boolean tournamentRoom;
    private volatile boolean owner;
    /**
     * Ensures the automatic sit(-1) happens at most once per table, even if room info arrives
     * again.
     */
    private volatile boolean seatRequested;
    /**
     * Set only for ring rooms, from the room's structure. promptBuyIn reads its stakes and limits.
     */
    private volatile CashBlinds ring;
    private TournamentController tournament;

    public OnlineTable(LobbyController lobby, String roomName, String userName) {
        this.lobby = lobby;
        this.roomName = roomName;
        this.userName = userName;
        // This table object is replaced by the HandState made at the first onGameState.
        table.setTableName(roomName);
        addGameObserver(new ChatBot());
    }

    public String getRoomName() {
        return roomName;
    }

    public String getUserName() {
        return userName;
    }

    /** The player of the user at this table. */
    public HumanPlayer getUser() {
        return user;
    }

    /** The user's seat, or -1. */
    public int getUserSeat() {
        return mySeat;
    }

    public boolean isTournamentRoom() {
        return tournamentRoom;
    }

    /** The registration of the tournament of this room, or null for a ring game. */
    public TournamentController getTournamentController() {
        return tournament;
    }

    public boolean isConnected() {
        Connection2 c = connection;
        return c != null && !c.isClosed();
    }

    /** Connects to the room and logs in with the password the lobby gave, on a thread of its own. */
    public void connect(String host, int port, String password) {
        // Connecting and reading run on a new thread, so the lobby's reader thread that called
        // this keeps reading.
        Thread t = new Thread(() -> {
            Connection2 c = new Connection2();
            String error = c.connect(host, port);
            if (error != null) {
                // On failure the field stays null, so send() drops everything, and the error goes
                // to both the table chat and the lobby.
                notice(Messages.format("OnlineTable.ConnectFailedPattern", roomName, error));
                return;
            }
            // The field is set before the login is sent, so send() and close() find this
            // connection.
            connection = c;
            c.send(protocol.loginRoomMessage(userName, password));
            Thread pinger = new Thread(() -> LobbyController.pingLoop(c, protocol.rpingMessage()), "Room Ping");
            pinger.setDaemon(true);
            pinger.start();
            String message;
            while ((message = c.readMessage()) != null) {
                try {
                    protocol.parseClientXml(message, this);
                } catch (RuntimeException e) {
                    Logger2.logException(e);
                }
            }
            // This is false after close(), which has already cleared the field. A connection lost
            // from the other side also cancels the user's player, as close() does.
            if (connection == c) {
                connection = null;
                user.cancel();
            }
        }, "Room Message Loop");
        t.setDaemon(true);
        t.start();
    }

    protected void send(String message) {
        Connection2 c = connection;
        if (c != null) {
            c.send(message);
        }
    }

    /** Leaves the room. */
    public void close() {
        // The field is cleared before close(), so the reader does not repeat the cleanup. The
        // table chat stops using this table as the sender that onWelcome set.
        Connection2 c = connection;
        connection = null;
        user.cancel();
        ChatView.getTableChat().setSender(null);
        if (c != null) {
            c.close();
        }
    }

    // ---- what the user does at the table

    /** Asks for a seat; -1 for any free one. */
    public void sit(int seat) {
        send(protocol.seatingRequestMessage(SIT_REQUEST, seat));
    }

    /** Brings chips from the lobby bankroll to the seat. */
    public void buyIn(double amount) {
        send(protocol.requestRebuyMessage(amount));
    }

    /** Watches the numbered table of the room's tournament. */
    public void observe(int tableNumber) {
        send(protocol.observerMttMessage(tableNumber));
    }

    /**
     * Asks how many chips to bring from the lobby bankroll, at the stakes and within the buy-in
     * limits of the room's ring game (the room refuses more than its maximum).
     */
    public void promptBuyIn(int seat) {
        CashBlinds game = ring;
        // onTable is the user's stack already at that seat, or 0 for an empty seat. A bankroll of
        // -1 (not yet reported) is clamped to 0. ring is set only in ring rooms.
        double onTable = isSeatOccupied(seat) ? getPlayerState(seat).getBankRoll() : 0;
        AppController.getInstance().showOverlay(new BuyInPrompt(seat, game.getBigBlind(), onTable,
                game.getMinBuyIn(), game.getMaxBuyIn(), Math.max(0, lobby.getBankroll()), true, game.isNoLimit()));
    }

    public void standUp() {
        send(protocol.standUpMessage());
    }

    public void setPlaying(boolean playing) {
        send(protocol.setSittingOutMessage(!playing));
    }

    public void say(String text) {
        send(protocol.sayMessage(text));
    }

    @Override
    public boolean isHandActive() {
        return handActive;
    }

    // ---- the mirror of the room's hand

    private void fire(Consumer<GameObserver> event) {
        // The observers are copied, so the list can change while events go out. The user's player
        // is added while seated unless it is already registered, so it gets each event once.
        List<GameObserver> list = new ArrayList<GameObserver>(getObservers());
        if (mySeat >= 0 && !list.contains(user)) {
            list.add(user);
        }
        for (GameObserver o : list) {
            event.accept(o);
        }
    }

    private void seat(int seat, String name, double stack) {
        // Seats outside the table's range are ignored.
        if (seat < 0 || seat >= HandState.MAX_SEATS) {
            return;
        }
        // A null or empty name frees the seat. If it was the user's seat, mySeat becomes -1.
        if (name == null || name.length() == 0) {
            names[seat] = null;
            away[seat] = false;
            clearSeat(seat);
            if (seat == mySeat) {
                mySeat = -1;
            }
        } else {
            names[seat] = name;
            stacks[seat] = stack;
            // Only a seat under the user's own name is played by the user's HumanPlayer. If
            // another name takes the user's former seat, mySeat is reset.
            boolean me = name.equals(userName);
            seatPlayer(seat, name, me ? user : null);
            table.getPlayerState(seat).setBankRoll(stack);
            if (me) {
                mySeat = seat;
            } else if (seat == mySeat) {
                mySeat = -1;
            }
        }
        // Every seat change, including one that frees a seat, redraws the table.
        fire(GameObserver::gameStateChanged);
    }

    @Override
    public void onGameState(double bet, double blind, double stake, long handId, int buttonSeat, boolean limit,
            List players) {
        // Each hand gets a new HandState, which becomes both table and gameInfo. The third stake
        // is 2 * blind for a limit game (blind 10 gives 20) and the blind itself otherwise (10).
        HandState hs = new HandState();
        hs.setTableName(roomName);
        hs.setGameId(handId);
        hs.setStakes(stake, blind, limit ? 2 * blind : blind);
        hs.setNoLimit(!limit);
        hs.setTournament(tournamentRoom);
        hs.setButtonSeat(buttonSeat);
        table = hs;
        gameInfo = hs;
        // Listed seats overwrite names and stacks. Seats not listed keep whatever names they had
        // before.
        for (Object o : players) {
            PlayerSeat p = (PlayerSeat) o;
            names[p.getSeat()] = p.getName();
            stacks[p.getSeat()] = p.getStack();
        }
        for (int i = 0; i < HandState.MAX_SEATS; i++) {
            if (names[i] != null) {
                boolean me = names[i].equals(userName);
                seatPlayer(i, names[i], me ? user : null);
                PlayerState ps = hs.getPlayerState(i);
                ps.setBankRoll(stacks[i]);
                ps.setSittingOut(away[i]);
                // A seat is dealt in only with chips, and in a ring game only when not sitting
                // out. Examples: stack 0 is out; a ring game, away, with 500 is out; a tournament,
                // away, with 500 is in.
                boolean in = stacks[i] > 0 && (tournamentRoom || !away[i]);
                ps.setInGame(in);
                ps.setActive(in);
                ps.setHasHoleCards(in);
                if (me) {
                    mySeat = i;
                }
            }
        }
        // Set before the start event, so observers already see isHandActive() as true.
        handActive = true;
        fire(o -> o.gameStartEvent(hs));
    }

    @Override
    public void onAction(int seat, Action action) {
        HandState hs = table;
        // Actions for an unknown seat or outside a hand are dropped.
        if (hs.getPlayerState(seat) == null || !handActive) {
            return;
        }
        // The acting seat is set first, so the HandState calls below apply to that seat.
        hs.setCurrentPlayer(seat);
        // Types 5 and 6 also record the blind seats, 7 and 10/12 post extra blinds of the given
        // amount, 0 and 8 fold, 3 and 4 raise by the amount, and any other type is applied as a
        // call.
        switch (action.getType()) {
        case 5:
            hs.setSmallBlindSeat(seat);
            hs.postSmallBlind();
            break;
        case 6:
            hs.setBigBlindSeat(seat);
            hs.postBigBlind();
            break;
        case 7:
            hs.postExtraBigBlind(seat, action.getAmount());
            break;
        case 10:
        case 12:
            hs.postExtraSmallBlind(seat, action.getAmount());
            break;
        case 0:
        case 8:
            hs.fold();
            break;
        case 3:
        case 4:
            hs.raise(action.getAmount());
            break;
        default:
            hs.call();
            break;
        }
        // The new stack is copied back, so the next onGameState starts from it.
        stacks[seat] = hs.getPlayerState(seat).getBankRoll();
        fire(o -> o.actionEvent(seat, action));
        fire(GameObserver::gameStateChanged);
    }

    @Override
    public void onHoleCards(int seat, List cards) {
        // Cards are taken for the user's seat, or for any seat while the user has no seat. Only
        // the first two are used.
        if (cards.size() >= 2 && (seat == mySeat || mySeat < 0)) {
            user.holeCards((Card) cards.get(0), (Card) cards.get(1), seat);
        }
    }

    @Override
    public void onDealHoleCards() {
        fire(GameObserver::dealHoleCardsEvent);
    }

    @Override
    public void onSeatCards(int round, List cards) {
        HandState hs = table;
        // Round 1 needs three cards. Rounds 2 and 3 use the last card, so either the new card
        // alone or the whole board works; for example, round 2 with four cards deals the fourth as
        // the turn. Round 0 only fires the stage event, and any other round, or too few cards, is
        // dropped without an event.
        if (round == 1 && cards.size() >= 3) {
            hs.dealFlop((Card) cards.get(0), (Card) cards.get(1), (Card) cards.get(2));
        } else if ((round == 2 || round == 3) && !cards.isEmpty()) {
            Card c = (Card) cards.get(cards.size() - 1);
            if (round == 2) {
                hs.dealTurn(c);
            } else {
                hs.dealRiver(c);
            }
        } else if (round != 0) {
            return;
        }
        fire(o -> o.stageEvent(round));
    }

    /**
     * The room asks the user to act: the table offers the user what the room says is owed, waits
     * for the user's answer and sends it.
     */
    @Override
    public void onGameAction(double toCall, double minRaise, double maxBet, int requestId) {
        // mySeat is read once. With no seat the request gets no answer.
        int seat = mySeat;
        if (seat < 0) {
            return;
        }
        table.setCurrentPlayer(seat);
        table.setAmountToCall(seat, toCall);
        fire(GameObserver::gameStateChanged);
        // The wait for the user runs on its own thread, so the reader keeps handling room
        // messages. A null answer becomes check-or-fold for toCall, and requestId is sent back
        // with the answer.
        Thread t = new Thread(() -> {
            Action a = user.getAction();
            if (a == null) {
                a = Action.checkOrFoldAction(toCall);
            }
            send(protocol.callActionMessage(a, requestId));
        }, "Online Action");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onShownCards(int seat, List cards) {
        // Cards for an unknown seat, or fewer than two cards, are ignored. Flashed cards take the
        // same path.
        if (cards.size() >= 2 && table.getPlayerState(seat) != null) {
            Card c1 = (Card) cards.get(0);
            Card c2 = (Card) cards.get(1);
            table.revealCards(seat, c1, c2);
            fire(o -> o.showdownEvent(seat, c1, c2));
        }
    }

    @Override
    public void onFlashCards(int seat, List cards) {
        onShownCards(seat, cards);
    }

    @Override
    public void onWin(int seat, double amount, String hand) {
        PlayerState ps = table.getPlayerState(seat);
        if (ps == null || !handActive) {
            return;
        }
        // The win is added to the local stack and copied to stacks for the next hand.
        ps.setBankRoll(ps.getBankRoll() + amount);
        stacks[seat] = ps.getBankRoll();
        table.addWinner(ps.getName());
        fire(o -> o.winEvent(seat, amount, hand));
    }

    @Override
    public void onGameOver() {
        table.endHand();
        handActive = false;
        fire(GameObserver::gameOverEvent);
    }

    @Override
    public void onAllAnte(double amount) {
        table.setAnte(amount);
    }

    @Override
    public void onRake(double value) {
        table.setRake(value);
    }

    @Override
    public void onWait(int seat) {
    }

    @Override
    public void onStartSync() {
    }

    @Override
    public void onEndSync() {
    }

    @Override
    public void onPong() {
    }

    // ---- the room

    /** Logged in: the table is shown, and the room is asked what it plays. */
    @Override
    public void onWelcome(int status, boolean owner, boolean started) {
        // owner is stored first, because tournament() passes it to the TournamentController when
        // that controller is made.
        this.owner = owner;
        ChatView.getTableChat().setSender(this::say);
        LobbyController.onEdt(() -> {
            AppController.getInstance().showOnlineTable(this);
            AppController.getInstance().toFront();
        });
        // The answer comes back through onTourneyInfo or onTourneyInfoUpdate to onRoomInfo.
        send(protocol.requestTourneyInfoMessage());
    }

    /** A tournament room (it offers registration, or describes a tournament) gets its registration. */
    private synchronized TournamentController tournament() {
        // Synchronized, so there is only one controller. The first call marks both the room and
        // the current table as a tournament, and later HandStates copy tournamentRoom.
        if (tournament == null) {
            tournamentRoom = true;
            table.setTournament(true);
            tournament = new TournamentController(this, userName, owner);
        }
        return tournament;
    }

    /**
     * What the room plays: a tournament's record, or the structure of a ring game, at which the
     * user then asks for a free seat.
     */
    private void onRoomInfo(String info) {
        // A parsable tournament record makes this a tournament room. Otherwise, once and only
        // outside a tournament, the text is read as the ring structure and a free seat is
        // requested.
        Tournament t = TournamentXmlParser.parseDealersString(info);
        if (t != null) {
            tournament().onTourneyInfo(t);
        } else if (!tournamentRoom && !seatRequested) {
            ring = (CashBlinds) TournamentXmlParser.parseStructure(info);
            seatRequested = true;
            sit(-1);
        }
    }

    @Override
    public void onSeatingChange(int seat, String name, double bankroll) {
        seat(seat, name, bankroll);
        // A user seated with no chips in a ring game, for example right after the automatic
        // sit(-1), is asked on the event thread to bring chips.
        if (name != null && name.equals(userName) && bankroll <= 0 && !tournamentRoom) {
            LobbyController.onEdt(() -> AppController.getInstance().requestChips(seat));
        }
    }

    @Override
    public void onReserved(int seat, String name, double bankroll) {
        seat(seat, name, bankroll);
    }

    @Override
    public void onPlayerGone(int seat) {
        seat(seat, null, 0);
    }

    @Override
    public void onSeatStatus(int seat, boolean sittingOut) {
        PlayerState ps = table.getPlayerState(seat);
        if (ps != null) {
            // The flag is kept in away, so the next onGameState keeps the seat sitting out.
            away[seat] = sittingOut;
            ps.setSittingOut(sittingOut);
            fire(GameObserver::gameStateChanged);
        }
    }

    @Override
    public void onTalk(String from, String message, boolean important) {
        String text = message;
        // The text after the five-character prefix is put into the insufficient-funds pattern.
        if (text.startsWith("INSF|")) {
            text = Messages.format("OnlineTable.InsufficientFundsPattern", text.substring(5));
        }
        ChatView.getTableChat().postChatMessage(from, text, important);
    }

    @Override
    public void onAnnounce(String message) {
        ChatView.getTableChat().postChatMessage(Messages.getString("OnlineTable.Dealer"), message, true);
    }

    @Override
    public void onGetLost(String reason) {
        // The connection is closed before the notice goes to the table chat and the lobby.
        close();
        notice(Messages.format("OnlineTable.RefusedPattern", roomName, reason));
    }

    @Override
    public void onRoomClosed() {
        close();
        notice(Messages.format("OnlineTable.ClosedPattern", roomName));
    }

    private void notice(String text) {
        ChatView.getTableChat().postChatMessage(Messages.getString("OnlineTable.Dealer"), text, true);
        lobby.onNotice(text);
    }

    // ---- tournament messages go to the registration

    @Override
    public void onTourneyInfoUpdate(String info) {
        onRoomInfo(info);
    }

    @Override
    public void onTourneyInfo(String info) {
        onRoomInfo(info);
    }

    @Override
    public void onRegister(String name, boolean registered) {
        tournament().onRegister(name, registered);
    }

    @Override
    public void onAllRegister(String[] names) {
        tournament().onAllRegister(names);
    }

    @Override
    public void onStartInfo(String value) {
        tournament().onStartInfo(value);
    }

    @Override
    public void onTourneyStart() {
        tournament().onStart();
    }

    @Override
    public void onTourneyOver() {
        tournament().onOver();
    }

    @Override
    public void onShowTourneyRegister() {
        // The controller is fetched on the reader thread, and its registration is shown on the
        // event thread.
        TournamentController t = tournament();
        LobbyController.onEdt(t::showRegistration);
    }

    /** A watcher of a running tournament is shown its tables, to join one. */
    @Override
    public void onShowMttBrowser() {
        // The tournament is read on the reader thread, and the viewer is built on the event thread
        // with this table for seating.
        Tournament t = tournament().getTournament();
        LobbyController.onEdt(() -> {
            TableViewerPanel viewer = new TableViewerPanel();
            viewer.setSeatingPanel(this);
            viewer.setTournamentInfo(t);
            AppController.getInstance().showOverlay(viewer);
        });
    }

    @Override
    public void onTourneyLevelChange(int level, double ante, double smallBlind, double bigBlind) {
        // The ante is received but not shown in the message.
        ChatView.getTableChat().postChatMessage(Messages.getString("OnlineTable.Dealer"),
                Messages.format("OnlineTable.LevelPattern", level, Action.formatCash(smallBlind), Action.formatCash(bigBlind)), true);
    }

    @Override
    public void onTourneyPlayerBust(String name) {
    }

    @Override
    public void onTourneyPlayerPayout(String name, double payout) {
        // Each payout is posted to the table chat as the name, a colon and the formatted amount.
        ChatView.getTableChat().postChatMessage(Messages.getString("OnlineTable.Dealer"),
                name + ": " + Action.formatCash(payout), true);
    }

    @Override
    public void onTourneyList(int seat, int secondsLeft, String text) {
    }
}
