/*
 * Runs a Hold'em table: the Player array and the HandState together say who sits where, and
 * dealNextHand drives one hand through startNewGame, antes, blinds, hole cards, up to four stages
 * of betting and finishHand. Every step reports through listeners(), which merges the seated
 * players with the registered observers without duplicates. HandState keeps chips, the button, the
 * blinds and the turn; this class keeps the deck, the hole cards and which seats were shown. The
 * volatile flags let another thread stop dealing or watch progress, and the protected steps are
 * the points a subclass dealer overrides.
 */
package com.velravik.desktop.game;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.GameObserver;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.rake.AbstractRake;
import com.velravik.desktop.util.Logger2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A poker table that deals Texas Hold'em: it seats players, posts antes and blinds, shuffles and
 * deals, runs the four betting rounds in limit or no-limit as its {@link HandState} says, asks each
 * player for its action, pays the pots at the showdown and moves the button. Every event goes to
 * the seated players and to the registered observers. The protected steps of a hand are the hooks
 * that a dealer which serves remote clients overrides.
 */
public class Seat {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;

    /** The state of the table's game; {@link #gameInfo} is the same object. */
    protected HandState table;
    protected HandState gameInfo;
    /** The hole cards of each seat in the hand being played. */
    protected Hand[] holeCards = new Hand[HandState.MAX_SEATS];
    /** The player at each seat, or null. */
    protected Player[] seats = new Player[HandState.MAX_SEATS];
    /** When set, players who sit out are not dealt in. */
    protected boolean requirePlayers;
    protected boolean ignoreIdle;
    protected boolean handStarted;

    /**
     * A LinkedHashSet keeps observers in the order added and drops duplicates, so events reach
     * them in a fixed order.
     */
    private final Set<GameObserver> observers = new LinkedHashSet<GameObserver>();
    private final Deck deck = new Deck();
    private AbstractRake rake;
    /** Whether a hand was played with the button where it is, so that the next hand moves it. */
    private boolean buttonPlayed;
    /**
     * Volatile so an abortHand from another thread is seen by the loops of dealNextHand and
     * playRound.
     */
    private volatile boolean aborted;
    private volatile int state = STATE_IDLE;
    private volatile boolean handRunning;
    /**
     * Cleared at the start of each hand and set once finishHand shows down a contested pot, which
     * ends isHandLive.
     */
    private boolean showdown;
    /** The seats whose cards everyone has seen in this hand. */
    private final boolean[] shown = new boolean[HandState.MAX_SEATS];

    public Seat() {
        table = new HandState();
        gameInfo = table;
    }

    /** Puts the table in its starting state: no players and no button. */
    protected void setUp() {
        // Clears the seats, the table and the button flag through resetHand.
        resetHand();
    }

    // ----- observers

    public void addGameObserver(GameObserver observer) {
        observers.add(observer);
    }

    public void addObserver(GameObserver observer) {
        addGameObserver(observer);
    }

    /** The observers added to the table; seated players hear every event without being here. */
    public Set<GameObserver> getObservers() {
        return observers;
    }

    /**
     * Seated players come first in seat order, then observers; the contains checks keep a player
     * who is also an observer from hearing an event twice. A new list is built on every call, so a
     * seat that changes during an event does not disturb the loop.
     */
    private List<GameObserver> listeners() {
        List<GameObserver> list = new ArrayList<GameObserver>();
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] != null && !list.contains(seats[i])) {
                list.add(seats[i]);
            }
        }
        for (GameObserver o : observers) {
            if (!list.contains(o)) {
                list.add(o);
            }
        }
        return list;
    }

    // ----- seating

    /** Seats a player; one who keeps the seat under the same name keeps its chips. */
    public void seatPlayer(int seat, String name, Player player) {
        // HandState gets the player first; the Player array only says whom to ask for actions and
        // send hole cards.
        table.addPlayer(name, seat);
        seats[seat] = player;
    }

    public void addPlayer(int seat, String name, Player player) {
        seatPlayer(seat, name, player);
    }

    public void addPlayerToGame(int seat, String name, Player player) {
        seatPlayer(seat, name, player);
    }

    public void updateSeat(int seat, String name, Player player) {
        seatPlayer(seat, name, player);
    }

    public void clearSeat(int seat) {
        // The hole cards go with the player, so nothing is sent to or shown for an empty seat.
        table.removePlayer(seat);
        seats[seat] = null;
        holeCards[seat] = null;
    }

    public void removePlayer(int seat) {
        clearSeat(seat);
    }

    public boolean isSeated(int seat) {
        return !table.isEmptySeat(seat);
    }

    public boolean isSeatTaken(int seat) {
        return isSeated(seat);
    }

    public boolean isSeatOccupied(int seat) {
        return isSeated(seat);
    }

    /** The number of seated players. */
    public int countSeats() {
        return table.getPlayerCount();
    }

    public Player getPlayer(int seat) {
        // Out-of-range seats, such as a negative current seat, give null rather than an exception.
        return (seat >= 0 && seat < seats.length) ? seats[seat] : null;
    }

    public Player getSeatPlayer(int seat) {
        return getPlayer(seat);
    }

    public Player getActionHolder(int seat) {
        return getPlayer(seat);
    }

    public String getName(int seat) {
        return table.getPlayerName(seat);
    }

    public String getPlayerName(int seat) {
        return getName(seat);
    }

    public String getSeatName(int seat) {
        return getName(seat);
    }

    public PlayerState getPlayerState(int seat) {
        return table.getPlayerState(seat);
    }

    public PlayerState findPlayerStateBySeat(int seat) {
        return getPlayerState(seat);
    }

    public PlayerState seatAt(int seat) {
        return getPlayerState(seat);
    }

    public HandState handState() {
        return table;
    }

    public HandState getHandState() {
        return table;
    }

    /** The game state, where the stakes are set. */
    public HandState getBlindSettings() {
        return table;
    }

    public HandState getGame() {
        return table;
    }

    public HandState gameInfo() {
        return table;
    }

    public HandState getSeats() {
        return table;
    }

    /** "D", "SB" or "BB" for the seats with the button or a blind, else the seat number from 1. */
    public String getSeatLabel(int seat) {
        // Checked in this order, so a seat that holds the button and a blind shows D. Example:
        // seat 4 with neither shows 5.
        if (seat == table.getButtonSeat()) {
            return "D";
        }
        if (seat == table.getSmallBlindSeat()) {
            return "SB";
        }
        if (seat == table.getBigBlindSeat()) {
            return "BB";
        }
        return String.valueOf(seat + 1);
    }

    /** The number of the table in a multi-table tournament, or -1 for a table outside one. */
    public int getTableNumber() {
        return -1;
    }

    public int getButtonSeat() {
        return table.getButtonSeat();
    }

    /**
     * Puts the button on a seat. When played is false the next hand is dealt with the button
     * there; otherwise the next hand moves it on, as after a hand played with it there.
     */
    public void setButton(int seat, boolean played) {
        table.setButtonSeat(seat);
        buttonPlayed = played;
    }

    /** Readies new seating for the next hand: a table without a button gets it at its first player. */
    public void applyPendingSetup() {
        if (table.getButtonSeat() < 0) {
            // Searching from the last seat finds the first seated player; false keeps the button
            // there for the coming hand.
            setButton(table.nextPlayer(table.getNumSeats() - 1), false);
        }
    }

    public void setSeatCount(int count) {
        table.setNumSeats(count);
    }

    /** The rake taken from the pots, or null for none. */
    public void setRake(AbstractRake rake) {
        this.rake = rake;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** True while the table deals hands, false when the last try found too few players. */
    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    /** Folds the seat out of the hand being played, or out of the next one. */
    public void foldSeat(int seat) {
        table.foldSeat(seat);
    }

    /** Empties every seat and forgets the button; observers, stakes and rake stay. */
    public void resetHand() {
        for (int i = 0; i < seats.length; i++) {
            seats[i] = null;
            holeCards[i] = null;
        }
        table.clear();
        buttonPlayed = false;
    }

    public void dispose() {
        resetHand();
        // Unlike resetHand, this also drops the observers.
        observers.clear();
    }

    /** Calls off the hand being played, which gives back the chips bet, and deals no more. */
    public void abortHand() {
        aborted = true;
    }

    /** Lets the table deal again after an abort. */
    public void abortDone() {
        aborted = false;
    }

    /** True while a hand is being played. */
    public boolean isHandActive() {
        return handRunning;
    }

    /** True while a hand is being played and betting can still go on in it. */
    public boolean isHandLive() {
        // Live needs at least two players with cards and either two or more still able to act or
        // someone still owing an action.
        return handRunning && !showdown && table.getNumActivePlayers() > 1
            && (table.countCanAct() > 1 || table.getNumToAct() > 0);
    }

    /** A dealer's message to the table. */
    public void showMessage(String message, int level) {
        Logger2.info(message);
    }

    // ----- the hand

    public boolean playHand() {
        return dealNextHand();
    }

    /**
     * Plays one hand from the shuffle to the payout. Gives false when fewer than two players can
     * be dealt in or post the blinds, or when the table was told to abort; a hand that started is
     * then called off.
     */
    public boolean dealNextHand() {
        // countReadyPlayers gets the same inverse of requirePlayers that startHand gets, so the
        // count and the deal follow one rule.
        if (aborted || table.countReadyPlayers(!requirePlayers) < 2) {
            state = STATE_IDLE;
            return false;
        }
        state = STATE_RUNNING;
        handRunning = true;
        showdown = false;

        // Antes and blinds go in before any card is dealt; postBlinds can deal players out, and
        // when it gives false no cards are dealt and finishHand(false) gives the chips back.
        startNewGame();
        postAntes();
        boolean dealt = postBlinds();
        if (dealt) {
            sendHoleCards();
            sendGameOver();
            boolean shown = false;
            // Round 0 is before the flop with no board; the loop stops once one player is left or
            // an abort arrives, so later board cards are then never dealt.
            for (int round = 0; round < 4 && !aborted && table.getNumActivePlayers() > 1; round++) {
                dealBoard(round);
                playRound();
                // When betting ends before the river with two or more players still in, their
                // cards are turned up once, before the rest of the board comes; the shown flags
                // keep them from being announced again at the showdown.
                if (!shown && round < 3 && table.getNumActivePlayers() > 1 && !isHandLive()) {
                    shown = true;
                    for (int s : activeSeatsFromButton()) {
                        recordPlayerInfo(table.getPlayerState(s));
                    }
                }
            }
        }
        // An abort during the hand makes played false, so finishHand refunds instead of paying
        // pots.
        boolean played = dealt && !aborted;
        finishHand(played);
        endRound();
        handRunning = false;
        return played;
    }

    /** Starts the hand at the table and tells everyone. */
    protected void startNewGame() {
        // buttonPlayed is passed before it is set true, so only the first hand after
        // setButton(seat, false) or a reset keeps the button in place.
        table.startHand(!requirePlayers, buttonPlayed);
        buttonPlayed = true;
        for (int i = 0; i < holeCards.length; i++) {
            holeCards[i] = null;
            shown[i] = false;
        }
        for (GameObserver o : listeners()) {
            o.gameStartEvent(table);
        }
    }

    private void postAntes() {
        // An ante of zero or less posts nothing.
        if (table.getAnte() <= 0) {
            return;
        }
        for (int i = 0; i < table.getNumSeats(); i++) {
            if (table.inGame(i)) {
                Action ante = table.postAnte(i);
                recordAction(i, ante);
                onBuyInUpdate(i, ante.getAmount(), "ante");
            }
        }
    }

    /**
     * Asks the blinds to post. A player who will not post is dealt out: without a small blind the
     * hand goes on, while the big blind passes on to the next player. False when fewer than two
     * players are left.
     */
    private boolean postBlinds() {
        int sb = table.getSmallBlindSeat();
        // The current player is set first, so a getSeatAction override that asks the player whose
        // turn it is reaches the blind's seat.
        table.setCurrentPlayer(sb);
        if (isRefusal(getSeatAction(sb))) {
            table.dealOut(sb);
            // A small blind seat of -1 marks the hand as having no small blind; it goes on without
            // one.
            table.setSmallBlindSeat(-1);
        } else {
            Action blind = table.postSmallBlind();
            recordAction(sb, blind);
            onBuyInUpdate(sb, blind.getAmount(), "small blind");
        }

        int bb = table.getBigBlindSeat();
        // Each refusal deals the seat out and hands the big blind to the next player, until
        // someone posts or fewer than two players remain. Example: seats 2 and 3 refuse and seat 5
        // posts, so seat 5 is the big blind.
        while (true) {
            if (table.getNumPlayers() < 2) {
                return false;
            }
            table.setCurrentPlayer(bb);
            if (!isRefusal(getSeatAction(bb))) {
                break;
            }
            table.dealOut(bb);
            bb = table.nextPlayer(bb);
            table.setBigBlindSeat(bb);
        }
        Action blind = table.postBigBlind();
        recordAction(bb, blind);
        onBuyInUpdate(bb, blind.getAmount(), "big blind");
        // Moves the turn on from the big blind before betting begins.
        table.nextPlayer();
        return true;
    }

    private static boolean isRefusal(Action action) {
        // A missing action, an action of type 8 or a fold all count as refusing to post.
        return action == null || action.getType() == 8 || action.isFold();
    }

    /** The blind that the seat posts; every player here posts. */
    protected Action getSeatAction(int seat) {
        // Any seat other than the small blind is given the big blind's action.
        if (seat == table.getSmallBlindSeat()) {
            return Action.smallBlindAction(table.getSmallBlindSize());
        }
        return Action.bigBlindAction(table.getBigBlindSize());
    }

    /** Shuffles, deals two cards to each player in, one at a time from the left of the button. */
    public void sendHoleCards() {
        // Reset and shuffled once a hand; the board is dealt later from this same deck, so no
        // board card repeats a hole card.
        deck.reset();
        deck.shuffle();
        int first = table.nextPlayer(table.getButtonSeat());
        // Two passes round the table deal one card per seat per pass; seats are reached through
        // nextPlayer, so only the seats it gives get cards.
        for (int card = 0; card < 2; card++) {
            int s = first;
            do {
                if (holeCards[s] == null) {
                    holeCards[s] = new Hand();
                }
                holeCards[s].addCard(deck.dealCard());
                s = table.nextPlayer(s);
            } while (s != first);
        }
        for (int i = 0; i < holeCards.length; i++) {
            if (holeCards[i] != null && seats[i] != null) {
                // Cards go only to seats with a Player; getCard(1) and getCard(2) are the two
                // cards added above.
                seats[i].holeCards(holeCards[i].getCard(1), holeCards[i].getCard(2), i);
            }
        }
    }

    /** Tells everyone that the hole cards are out. */
    protected void sendGameOver() {
        for (GameObserver o : listeners()) {
            o.dealHoleCardsEvent();
        }
    }

    /** Deals the board of a round (none before the flop) and tells everyone the new stage. */
    protected void dealBoard(int round) {
        // The round number is also the stage sent to stageEvent: 1 deals the flop, 2 the turn, 3
        // the river, and 0 nothing.
        if (round == 1) {
            table.dealFlop(deck.dealCard(), deck.dealCard(), deck.dealCard());
        } else if (round == 2) {
            table.dealTurn(deck.dealCard());
        } else if (round == 3) {
            table.dealRiver(deck.dealCard());
        }
        for (GameObserver o : listeners()) {
            o.stageEvent(round);
        }
    }

    /** Asks each player in turn until nobody has to act; a player who cannot act checks or folds. */
    private void playRound() {
        // Stops when nobody is left to act, one player is left, or an abort arrives.
        while (!aborted && table.getNumActivePlayers() > 1 && table.getNumToAct() > 0) {
            int seat = table.getCurrentPlayerSeat();
            // A negative current seat means no turn is set yet, so the next player is taken.
            if (seat < 0) {
                seat = table.nextPlayer();
            }
            // All-in or sitting-out players, and seats whose Player is missing or gives null, get
            // Action.checkOrFoldAction for what they owe.
            Action action = canActSeat(table.getPlayerState(seat)) ? getCurrentAction() : null;
            if (action == null) {
                action = Action.checkOrFoldAction(table.getAmountToCall(seat));
            }
            handleAction(seat, action);
            // The turn moves on after every action, the forced ones included.
            table.nextPlayer();
        }
    }

    protected boolean canActSeat(PlayerInfo player) {
        return player != null && !player.isAllIn() && !player.isSittingOut();
    }

    /** The action of the player whose turn it is, or null when there is none. */
    protected Action getCurrentAction() {
        Player player = getPlayer(table.getCurrentPlayerSeat());
        return player == null ? null : player.getAction();
    }

    /**
     * Carries out a seat's action as the rules allow it: a fold or sit-out folds, a bet or raise
     * raises (or calls when raising is closed), anything else checks or calls.
     */
    protected void handleAction(int seat, Action action) {
        // Setting the current player first makes fold, raise and call apply to this seat even when
        // a subclass calls this outside playRound.
        table.setCurrentPlayer(seat);
        Action done;
        if (action.isFold() || action.getType() == 8) {
            done = table.fold();
        } else if (action.isBetOrRaise()) {
            done = table.raise(action.getAmount());
        } else {
            done = table.call();
        }
        // Observers hear the action as the table carried it out, which can differ from what was
        // asked.
        recordAction(seat, done);
        onSeatUpdate(seat);
    }

    protected void recordAction(int seat, Action action) {
        for (GameObserver o : listeners()) {
            o.actionEvent(seat, action);
        }
    }

    /** After a seat's chips changed: takes the rake of the pot so far and tells everyone. */
    protected void onSeatUpdate(int seat) {
        updateRake();
        for (GameObserver o : listeners()) {
            o.gameStateChanged();
        }
    }

    /** After a seat put in an ante or a blind. */
    protected void onBuyInUpdate(int seat, double amount, String type) {
        onSeatUpdate(seat);
    }

    private double[] updateRake() {
        // Null means no rake, which finishHand reads as nothing to take from the pots.
        if (rake == null) {
            return null;
        }
        // distributeRake gives one share per pot in pot order, and their sum becomes the table's
        // rake. Example: shares 0.5 and 0.25 set a rake of 0.75.
        double[] shares = rake.distributeRake(table);
        double sum = 0;
        for (double share : shares) {
            sum += share;
        }
        table.setRake(HandState.round(sum));
        return shares;
    }

    /** Turns a player's cards face up, as when nobody can bet any more. */
    protected void recordPlayerInfo(PlayerInfo player) {
        int seat = player.getSeat();
        // Callers pass only seats that were dealt, since the hole cards of any other seat are
        // null.
        showCards(seat, holeCards[seat].getCard(1), holeCards[seat].getCard(2));
    }

    protected void recordShowdown(int seat, Card c1, Card c2) {
        showCards(seat, c1, c2);
    }

    /** Shows a seat's cards; everyone hears of them once a hand. */
    private void showCards(int seat, Card c1, Card c2) {
        // The table learns the cards each time, observers only the first time in a hand, as
        // startNewGame clears the shown flags.
        table.revealCards(seat, c1, c2);
        if (shown[seat]) {
            return;
        }
        shown[seat] = true;
        for (GameObserver o : listeners()) {
            o.showdownEvent(seat, c1, c2);
        }
    }

    /** A win of a pot; handName is null when nobody had to show. */
    protected void recordBet(int seat, double amount, String handName) {
        for (GameObserver o : listeners()) {
            o.winEvent(seat, amount, handName);
        }
    }

    /** Tells everyone that the hand is over. */
    protected void endRound() {
        for (GameObserver o : listeners()) {
            o.gameOverEvent();
        }
    }

    /** The seats still in the hand, in order from the left of the button. */
    private List<Integer> activeSeatsFromButton() {
        List<Integer> order = new ArrayList<Integer>();
        // Starting one seat past the button and wrapping with modulo visits every seat once, the
        // button last. Example: 6 seats and the button at 4 give 5, 0, 1, 2, 3, 4, kept only where
        // active.
        int s = table.getButtonSeat();
        for (int k = 0; k < table.getNumSeats(); k++) {
            s = (s + 1) % table.getNumSeats();
            if (table.isActive(s)) {
                order.add(s);
            }
        }
        return order;
    }

    /**
     * Gives back an uncalled bet, shows down the hands still in (those not yet face up), and pays
     * each pot, less its rake, to the best hand that can win it; a split gives the odd cents to the
     * first winners from the left of the button. A hand that was called off gives every player
     * back what it put in.
     */
    private void finishHand(boolean played) {
        if (!played) {
            // A called-off hand gives everyone back what it put in and takes no rake.
            table.refundAll();
            table.setRake(0);
            table.endHand();
            return;
        }
        // Uncalled chips go back first, so they are never part of a pot or its rake.
        table.returnUncalledBet();
        List<Integer> order = activeSeatsFromButton();
        // With one player left nobody has to show, and that player wins unranked.
        boolean contested = order.size() > 1;
        if (contested) {
            showdown = true;
            for (int s : order) {
                if (!shown[s]) {
                    recordShowdown(s, holeCards[s].getCard(1), holeCards[s].getCard(2));
                }
            }
        }
        SidePot pots = table.getMainPot();
        // The rake is worked out again on the final pots, and each share comes off the pot at the
        // same index.
        double[] shares = updateRake();
        int index = 0;
        for (SidePot pot = pots; pot != null; pot = pot.next(), index++) {
            if (shares != null) {
                pot.setSize(HandState.round(pot.getSize() - shares[index]));
            }
            List<Integer> winners = bestHands(pot.getEligibleSeats(), order);
            // Whole cents keep splits exact: 10.01 over two winners gives 501 and 500 cents, the
            // extra cent to the first winner from the left of the button.
            long cents = Math.round(pot.getSize() * 100);
            for (int w = 0; w < winners.size(); w++) {
                long part = cents / winners.size() + (w < cents % winners.size() ? 1 : 0);
                int seat = winners.get(w);
                table.win(seat, part / 100.0);
                recordBet(seat, part / 100.0, null);
            }
        }
        // The table gets the pots as paid, after the rake came off them.
        table.setResult(pots);
        table.endHand();
    }

    /** Of the seats that can win a pot, those with the best hand, in the given order. */
    private List<Integer> bestHands(List<Integer> eligible, List<Integer> order) {
        List<Integer> best = new ArrayList<Integer>();
        // Starting at MIN_VALUE makes the first eligible seat always the best so far.
        int bestRank = Integer.MIN_VALUE;
        Hand board = table.getBoard();
        for (int s : order) {
            if (!eligible.contains(s)) {
                continue;
            }
            // A lone player is never ranked, so no evaluation runs on a board that may not be
            // complete.
            int rank = (order.size() == 1) ? 0
                : HandEvaluator.rankHand(holeCards[s].getCard(1), holeCards[s].getCard(2), board);
            // A higher rank clears the list and an equal rank joins it, so tied winners keep the
            // order from the button.
            if (rank > bestRank) {
                best.clear();
                bestRank = rank;
            }
            if (rank == bestRank) {
                best.add(s);
            }
        }
        return best;
    }
}
