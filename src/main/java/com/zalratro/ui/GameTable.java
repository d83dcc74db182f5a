package com.zalratro.ui;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.calrevia.server.core.common.PlayerSeat;
import com.melsaro.net.server.client.MessageListener;
import com.server.listen.Connection2;
import com.server.secure.MessageProtocol;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;

import java.util.List;

/**
 * The remote-bot client's side of a room: a connection to the room server the lobby sent it to.
 * It logs in with the room password, asks for a seat (and registers, in a tournament room), buys
 * in with the account's chips, keeps the hand the room deals in a HandState that the player reads
 * as its GameInfo, passes the room's events on to the player and answers the room's action
 * requests with the player's actions.
 */
public class GameTable implements MessageListener {

    private final BasePlayer owner;
    private final Player player;
    private final String userName;
    private final MessageProtocol protocol = new MessageProtocol();

    private volatile Connection2 connection;
    private volatile boolean closed = false;

    /** The hand being played, as the room reports it; a new one each hand. */
    private HandState game = new HandState();
    private int seat = -1;
    /** Set once the hole cards of the hand are dealt; before that the room asks for blinds. */
    private boolean dealt = false;
    /** The chips last asked for; halved when the room says it is over the table's maximum. */
    private double buyIn = 0;

    public GameTable(BasePlayer owner, String host, int port, String password, Player player, String userName) {
        this.owner = owner;
        this.player = player;
        this.userName = userName;
    }

    /**
     * Connects to the room, logs in and starts reading its messages; a connection that fails is
     * reported to the owner as a lost room.
     */
    public void connect(String host, int port, String password) {
        closed = false;
        Connection2 c = new Connection2();
        String error = c.connect(host, port);
        if (error != null) {
            owner.printErr("Room connection failed: " + error);
            owner.onRoomDisconnected();
            return;
        }
        connection = c;
        send(protocol.loginRoomMessage(userName, password));
        new Thread(new Runnable() {
            public void run() {
                readMessages();
            }
        }, "Room Message Loop").start();
    }

    private void readMessages() {
        Connection2 c = connection;
        while (!closed && c != null) {
            String message = c.readMessage();
            if (message == null) {
                break;
            }
            received(message);
        }
        if (!closed) {
            closed = true;
            owner.onRoomDisconnected();
        }
    }

    /** Handles one message of the room. */
    void received(String xml) {
        protocol.parseClientXml(xml, this);
    }

    void send(String message) {
        Connection2 c = connection;
        if (c != null) {
            c.send(message);
        }
    }

    /** Leaves the seat and closes the connection. */
    public void close() {
        if (closed) {
            return;
        }
        send(protocol.standUpMessage());
        closed = true;
        Connection2 c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    public void sendChat(String user, String text) {
        send(protocol.sayMessage(text));
    }

    public void setSitOut(boolean sitOut) {
        send(protocol.setSittingOutMessage(sitOut));
    }

    public GameInfo getGameInfo() {
        return game;
    }

    private boolean isMe(String name) {
        return name != null && name.equalsIgnoreCase(userName);
    }

    /** Asks for chips when the seat has none: the account's chips, or the last amount halved. */
    private void requestBuyIn(boolean halve) {
        double amount = halve ? Math.floor(buyIn / 2) : owner.getBankroll();
        if (amount < 1) {
            owner.printErr("No chips to buy in with");
            return;
        }
        buyIn = amount;
        owner.logLine("Buying in for " + Action.formatCash(amount));
        send(protocol.requestRebuyMessage(amount));
    }

    private Card card(List cards, int i) {
        return cards.size() > i ? (Card) cards.get(i) : null;
    }

    // MessageListener

    @Override
    public void onWelcome(int status, boolean isOwner, boolean started) {
        owner.logLine("Joined the room");
        // a ring game seats the player, a tournament room registers him; each room ignores the other
        send(protocol.seatingRequestMessage(1, -1));
        send(protocol.cRegisterMessage(true));
    }

    @Override
    public void onGetLost(String reason) {
        owner.printErr("Room refused the login: " + reason);
        close();
        owner.onRoomDisconnected();
    }

    @Override
    public void onRoomClosed() {
        owner.printErr("The room closed");
        close();
        owner.onRoomDisconnected();
    }

    @Override
    public void onGameState(double bet, double blind, double stake, long handId, int buttonSeat, boolean limit,
            List players) {
        HandState g = new HandState();
        g.setNoLimit(!limit);
        g.setStakes(stake, blind, limit ? 2 * blind : blind);
        g.setGameId(handId);
        g.setButtonSeat(buttonSeat);
        for (int i = 0; i < players.size(); i++) {
            PlayerSeat ps = (PlayerSeat) players.get(i);
            PlayerState p = g.addPlayer(ps.getName(), ps.getSeat());
            p.setStartingStack(ps.getStack());
            p.setInGame(ps.getStatus() == 1);
            if (isMe(ps.getName())) {
                seat = ps.getSeat();
            }
        }
        game = g;
        dealt = false;
        player.gameStartEvent(g);
    }

    @Override
    public void onAllAnte(double amount) {
        game.setAnte(amount);
    }

    @Override
    public void onHoleCards(int position, List cards) {
        seat = position;
        dealt = true;
        player.holeCards(card(cards, 0), card(cards, 1), position);
    }

    @Override
    public void onDealHoleCards() {
        dealt = true;
        player.dealHoleCardsEvent();
    }

    @Override
    public void onSeatCards(int round, List cards) {
        if (round == 1 && cards.size() == 3) {
            game.dealFlop(card(cards, 0), card(cards, 1), card(cards, 2));
        } else if (round == 2 && cards.size() == 1) {
            game.dealTurn(card(cards, 0));
        } else if (round == 3 && cards.size() == 1) {
            game.dealRiver(card(cards, 0));
        }
        player.stageEvent(round);
    }

    @Override
    public void onWait(int position) {
        game.setCurrentPlayer(position);
    }

    /** Carries a seat's action out on the hand, the way the room did, and tells the player. */
    @Override
    public void onAction(int position, Action action) {
        HandState g = game;
        if (g.getPlayerState(position) != null) {
            g.setCurrentPlayer(position);
            switch (action.getType()) {
            case 0:
            case 8:
            case 9:
                g.fold();
                break;
            case 1:
            case 2:
                g.call();
                break;
            case 3:
            case 4:
                g.raise(action.getAmount());
                break;
            case 5:
                g.setSmallBlindSeat(position);
                g.postSmallBlind();
                break;
            case 6:
                g.setBigBlindSeat(position);
                g.postBigBlind();
                break;
            case 7:
                g.postExtraBigBlind(position, action.getAmount());
                break;
            default:
                // antes and dead blinds: money in the pot that counts towards no call
                g.postExtraSmallBlind(position, action.getAmount());
                break;
            }
            if (!action.isBlind() && action.getType() != 10) {
                g.nextPlayer();
            }
        }
        player.actionEvent(position, action);
        player.gameStateChanged();
    }

    /**
     * The room asks this seat to act, and the answer carries the request id. Before the cards are
     * dealt it asks for a blind, which is posted (the small one when none is in yet); after that
     * the player decides.
     */
    @Override
    public void onGameAction(double toCall, double minRaise, double maxBet, int requestId) {
        if (!dealt) {
            boolean small = game.getSmallBlindSeat() < 0;
            send(protocol.callActionMessage(small ? Action.smallBlindAction(game.getSmallBlindSize())
                    : Action.bigBlindAction(game.getBigBlindSize()), requestId));
            return;
        }
        if (seat >= 0) {
            game.setCurrentPlayer(seat);
        }
        Action action = player.getAction();
        if (action == null) {
            action = Action.checkOrFoldAction(toCall);
        }
        send(protocol.callActionMessage(action, requestId));
    }

    @Override
    public void onShownCards(int position, List cards) {
        game.revealCards(position, card(cards, 0), card(cards, 1));
        player.showdownEvent(position, card(cards, 0), card(cards, 1));
    }

    @Override
    public void onFlashCards(int position, List cards) {
        onShownCards(position, cards);
    }

    @Override
    public void onWin(int position, double amount, String hand) {
        game.addWinner(game.getPlayerName(position));
        player.winEvent(position, amount, hand);
    }

    @Override
    public void onGameOver() {
        game.endHand();
        player.gameOverEvent();
    }

    @Override
    public void onTalk(String from, String message, boolean important) {
        owner.logStyled("[R] " + (from.length() > 0 ? from + ": " : "") + message, "ROOM_CHAT_STYLE");
        if (from.length() == 0 && message.startsWith("You cannot buy in for over the maximum")) {
            requestBuyIn(true);
        }
    }

    @Override
    public void onAnnounce(String message) {
        owner.logStyled("[R] " + message, "ROOM_CHAT_STYLE");
    }

    /** A player took a seat, or a seat's chips changed; a seat of ours without chips buys in. */
    @Override
    public void onSeatingChange(int position, String name, double bankroll) {
        if (isMe(name)) {
            seat = position;
            if (bankroll <= 0) {
                requestBuyIn(false);
            }
        }
    }

    @Override
    public void onReserved(int position, String name, double bankroll) {
        onSeatingChange(position, name, bankroll);
    }

    @Override
    public void onSeatStatus(int position, boolean sittingOut) {
        if (position == seat) {
            owner.setSitOut(sittingOut);
        }
    }

    @Override
    public void onPlayerGone(int position) {
        if (position == seat) {
            seat = -1;
        }
    }

    @Override
    public void onTourneyInfo(String info) {
    }

    @Override
    public void onTourneyInfoUpdate(String info) {
    }

    @Override
    public void onTourneyLevelChange(int level, double ante, double smallBlind, double bigBlind) {
        owner.logLine("Level " + level + ": " + Action.formatCash(smallBlind) + "/" + Action.formatCash(bigBlind));
    }

    @Override
    public void onTourneyPlayerBust(String name) {
        owner.logLine(name + " is out");
    }

    @Override
    public void onTourneyPlayerPayout(String name, double payout) {
        owner.logLine(name + " wins " + Action.formatCash(payout));
    }

    @Override
    public void onTourneyOver() {
        owner.logLine("The tournament is over");
    }

    @Override
    public void onTourneyStart() {
        owner.logLine("The tournament starts");
    }

    @Override
    public void onRegister(String name, boolean registered) {
        if (isMe(name)) {
            owner.logLine(registered ? "Registered" : "Not registered");
        }
    }

    @Override
    public void onRake(double value) {
    }

    @Override
    public void onStartSync() {
    }

    @Override
    public void onEndSync() {
    }

    @Override
    public void onTourneyList(int position, int secondsLeft, String text) {
    }

    @Override
    public void onPong() {
    }

    @Override
    public void onStartInfo(String value) {
    }

    @Override
    public void onAllRegister(String[] names) {
    }

    @Override
    public void onShowMttBrowser() {
    }

    @Override
    public void onShowTourneyRegister() {
    }
}
