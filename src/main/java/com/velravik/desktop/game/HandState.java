/*
 * Holds everything one table's hand needs: players by seat, stakes and mode, button and blind
 * seats, the board, the round's bet and raise counters, the action log and the pots. The betting
 * methods always act for currentSeat and leave moving on to the caller. The small blind posts
 * first, and the current seat must reach the big blind before postBigBlind. After that each action
 * is followed by nextPlayer() until it gives -1; then the next street is dealt. Chips and flags
 * live in each PlayerState; pot, call and raise figures are derived from them on every call and
 * rounded to cents.
 */
package com.velravik.desktop.game;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The state of one table's game: the seated players, the stakes, the button and blinds, the board,
 * the bets of the hand and its pots. A {@link Seat} deals hands through it, a hand-history parser
 * replays recorded hands through the same calls, and players read it as their {@link GameInfo}.
 * The betting calls act for the current player: post a blind, call (or check), raise (or bet) and
 * fold; {@link #nextPlayer()} then moves on to the next player who has to act.
 */
public class HandState implements GameInfo {

    /**
     * The size of the seat array; numSeats can be smaller, and the lookups and counts only look at
     * seats below numSeats.
     */
    public static final int MAX_SEATS = 10;

    /** In limit games a round allows a bet and three raises. */
    private static final int RAISE_CAP = 4;

    /**
     * Shared by every table and changed only under the class lock.
     */
    private static int handCount;

    /**
     * Indexed by seat number; null is an empty seat.
     */
    private final PlayerState[] players = new PlayerState[MAX_SEATS];
    private int numSeats = MAX_SEATS;
    private double smallBlind = 1;
    private double bigBlind = 2;
    /**
     * The limit bet from the turn on; before the turn the big blind is the bet.
     */
    private double bigBet = 4;
    private double ante;
    private boolean noLimit;
    private boolean simulated;
    private boolean tournament;
    /** Marks that a tournament puts on its tables; no rule of the game depends on them. */
    private boolean humanMode;
    private boolean available;
    private boolean seated;
    private String tableName = "";

    private int buttonSeat = -1;
    private int smallBlindSeat = -1;
    private int bigBlindSeat = -1;
    private int currentSeat = -1;
    private long gameId;
    private int handNumber;
    private int stage;
    /**
     * Kept private; getBoard hands out copies.
     */
    private Hand board = new Hand();
    /** No hand runs until the first one starts. */
    private boolean gameOver = true;
    /** The highest live bet of the round. */
    private double roundBet;
    /**
     * The size of the last full raise, which is the no-limit minimum; it is reset to the big blind
     * each round.
     */
    private double lastRaise;
    /**
     * Bets and raises this round, the opening bet included; limit games compare it with RAISE_CAP.
     */
    private int numRaises;
    private double rake;
    /**
     * A set, so a seat that wins several pots counts once in getNumWinners.
     */
    private final Set<Integer> winners = new HashSet<Integer>();
    /**
     * The pots of the finished hand, set by setResult or taken from getMainPot when the hand ends.
     */
    private SidePot result;
    /** Every action of the hand in the order it was carried out. */
    private final List<LoggedAction> actionLog = new ArrayList<LoggedAction>();

    /** One action of the hand: the seat that made it and the stage it was made in. */
    public record LoggedAction(int seat, int stage, Action action) {
    }

    /** Rounds to cents, so that chip sums stay exact. */
    static double round(double v) {
        // Math.round rounds half up; for example 3.14159 becomes 314.159, then 314, then 3.14.
        return Math.round(v * 100) / 100.0;
    }

    /** The number of hands started in this program, at every table. */
    public static synchronized int getHandCount() {
        return handCount;
    }

    private static synchronized void countHand() {
        handCount++;
    }

    // ----- seating

    /** Seats a player, keeping the chips of one who sits at the same seat under the same name. */
    public PlayerState addPlayer(String name, int seat) {
        // A different name or an empty seat gets a new PlayerState. The seat must be 0 to 9, and a
        // seat at or above numSeats is stored but not seen by the lookups.
        PlayerState old = players[seat];
        if (old == null || !old.getName().equals(name)) {
            players[seat] = new PlayerState(this, name, seat);
        }
        return players[seat];
    }

    public void removePlayer(int seat) {
        // The bounds check lets removePlayer(String) pass -1 for an unknown name without effect.
        if (seat >= 0 && seat < MAX_SEATS) {
            players[seat] = null;
        }
    }

    public void removePlayer(String name) {
        removePlayer(getPlayerSeat(name));
    }

    /** Empties every seat and forgets the button; the stakes and settings stay. */
    void clear() {
        for (int i = 0; i < MAX_SEATS; i++) {
            players[i] = null;
        }
        buttonSeat = -1;
        smallBlindSeat = -1;
        bigBlindSeat = -1;
        currentSeat = -1;
        board = new Hand();
        gameOver = true;
        result = null;
    }

    public boolean isEmptySeat(int seat) {
        return getPlayerState(seat) == null;
    }

    public boolean isSeatEmpty(int seat) {
        return isEmptySeat(seat);
    }

    public PlayerState getPlayerState(int seat) {
        // Any seat outside 0 to numSeats - 1, such as -1, gives null.
        return (seat >= 0 && seat < numSeats) ? players[seat] : null;
    }

    public PlayerState getCurrentPlayerState() {
        return getPlayerState(currentSeat);
    }

    @Override
    public PlayerState getPlayer(int seat) {
        return getPlayerState(seat);
    }

    public PlayerState getPlayer(String name) {
        int seat = getPlayerSeat(name);
        return seat < 0 ? null : players[seat];
    }

    public PlayerState findPlayerState(String name) {
        return getPlayer(name);
    }

    public PlayerState getPlayerInfo(String name) {
        return getPlayer(name);
    }

    /** The seat of the named player, or -1. */
    public int getPlayerSeat(String name) {
        // The first seat holding that name is returned.
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null && players[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getPlayerName(int seat) {
        PlayerState p = getPlayerState(seat);
        return p == null ? null : p.getName();
    }

    /** The number of seated players. */
    public int getPlayerCount() {
        int n = 0;
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                n++;
            }
        }
        return n;
    }

    public int getNumPlayersWithChips() {
        int n = 0;
        for (int i = 0; i < numSeats; i++) {
            // Counts every seated player not all in, whether dealt in or folded.
            if (players[i] != null && !players[i].isAllIn()) {
                n++;
            }
        }
        return n;
    }

    /** The number of players that the next hand would deal in. */
    int countReadyPlayers(boolean dealSittingOut) {
        int n = 0;
        for (int i = 0; i < numSeats; i++) {
            if (isReady(players[i], dealSittingOut)) {
                n++;
            }
        }
        return n;
    }

    private static boolean isReady(PlayerState p, boolean dealSittingOut) {
        // A seat is dealt in when it has a player who is not all in and, unless sitting-out
        // players are dealt too, is not sitting out.
        return p != null && !p.isAllIn() && (dealSittingOut || !p.isSittingOut());
    }

    public void revealCards(int seat, Card c1, Card c2) {
        PlayerState p = getPlayerState(seat);
        if (p != null) {
            p.reveal(c1, c2);
        }
    }

    /** Records the hole cards that the named player showed. */
    public void setHoleCards(String name, Card c1, Card c2) {
        // An unknown name gives seat -1, which revealCards ignores.
        revealCards(getPlayerSeat(name), c1, c2);
    }

    // ----- settings

    /** The small blind, the big blind (the small bet of limit games) and the big bet. */
    public void setStakes(double smallBlind, double bigBlind, double bigBet) {
        this.smallBlind = smallBlind;
        this.bigBlind = bigBlind;
        this.bigBet = bigBet;
    }

    /** The stakes as {small blind, big blind, big bet}. */
    public void setBlinds(double[] stakes) {
        // The array must hold at least three values.
        setStakes(stakes[0], stakes[1], stakes[2]);
    }

    public void setAnte(double ante) {
        this.ante = ante;
    }

    @Override
    public double getAnte() {
        return ante;
    }

    @Override
    public double getSmallBlindSize() {
        return smallBlind;
    }

    @Override
    public double getBigBlindSize() {
        return bigBlind;
    }

    public void setNoLimit(boolean noLimit) {
        this.noLimit = noLimit;
    }

    @Override
    public boolean isNoLimit() {
        return noLimit;
    }

    /** A simulation plays its hands as fast as it can. */
    public void setSimulated(boolean simulated) {
        this.simulated = simulated;
    }

    @Override
    public boolean isZipMode() {
        return simulated;
    }

    public void setTournament(boolean tournament) {
        this.tournament = tournament;
    }

    /** Tournament chips are counted, not cash. */
    public boolean isTournament() {
        return tournament;
    }

    public void setHumanMode(boolean humanMode) {
        this.humanMode = humanMode;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setSeated(boolean seated) {
        this.seated = seated;
    }

    void setNumSeats(int numSeats) {
        // Kept within 2 to 10; 12 becomes 10 and 1 becomes 2.
        this.numSeats = Math.max(2, Math.min(MAX_SEATS, numSeats));
    }

    @Override
    public int getNumSeats() {
        return numSeats;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public long getGameId() {
        return gameId;
    }

    /** The number of hands started at this table. */
    public int getHandNumber() {
        return handNumber;
    }

    public void setRake(double rake) {
        this.rake = rake;
    }

    public double getRake() {
        return rake;
    }

    // ----- button and blinds

    @Override
    public int getButtonSeat() {
        return buttonSeat;
    }

    public int getDealerSeat() {
        return buttonSeat;
    }

    public void setButtonSeat(int seat) {
        buttonSeat = seat;
    }

    @Override
    public int getSmallBlindSeat() {
        return smallBlindSeat;
    }

    public void setSmallBlindSeat(int seat) {
        smallBlindSeat = seat;
    }

    public int getBigBlindSeat() {
        return bigBlindSeat;
    }

    public void setBigBlindSeat(int seat) {
        bigBlindSeat = seat;
    }

    /** Heads-up, the button posts the small blind. */
    @Override
    public boolean isReverseBlinds() {
        // Counts the players dealt in, so it follows the hand in progress.
        return getNumPlayers() == 2;
    }

    // ----- the hand

    /**
     * Starts a hand: deals in every seated player with chips (and those sitting out when told to),
     * moves the button on to the next player dealt in unless it is to stay, and puts the blinds on
     * the two players after it (heads-up, on the button and the other player).
     */
    void startHand(boolean dealSittingOut, boolean moveButton) {
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                // Every seated player is told whether this hand deals them in.
                players[i].startHand(isReady(players[i], dealSittingOut));
            }
        }
        board = new Hand();
        stage = 0;
        gameOver = false;
        roundBet = 0;
        // Starting at the big blind makes the first no-limit raise of the hand at least that much.
        lastRaise = bigBlind;
        numRaises = 0;
        rake = 0;
        winners.clear();
        result = null;
        actionLog.clear();
        handNumber++;
        countHand();

        // The button also moves when its seat is no longer dealt in. With no button yet the search
        // starts from the last seat, so the first seat dealt in from seat 0 gets it.
        if (moveButton || !inGame(buttonSeat)) {
            buttonSeat = nextPlayer(buttonSeat < 0 ? numSeats - 1 : buttonSeat);
        }
        // Heads-up with players at 3 and 7 and the button on 3, seat 3 posts the small blind and 7
        // the big. With players at 0, 2 and 5 and the button on 0, seat 2 posts small and 5 big.
        smallBlindSeat = (getNumPlayers() == 2) ? buttonSeat : nextPlayer(buttonSeat);
        bigBlindSeat = nextPlayer(smallBlindSeat);
        // postSmallBlind acts for the current seat, so it has to start on the small blind.
        currentSeat = smallBlindSeat;
    }

    /** Takes a player out of the hand before it is dealt, as one who would not post a blind. */
    void dealOut(int seat) {
        PlayerState p = getPlayerState(seat);
        if (p != null) {
            p.setInGame(false);
        }
    }

    public void setCurrentPlayer(int seat) {
        currentSeat = seat;
    }

    @Override
    public int getCurrentPlayerSeat() {
        return currentSeat;
    }

    private PlayerState current() {
        return getPlayerState(currentSeat);
    }

    /** The seat puts in the ante, which counts towards no call. */
    Action postAnte(int seat) {
        // Passes false to commit, as the dead blind does; blinds, calls and raises that count as
        // bets pass true.
        return log(seat, new Action(10, 0, players[seat].commit(ante, false)));
    }

    public Action postSmallBlind() {
        return log(currentSeat, Action.smallBlindAction(postBlind(smallBlind)));
    }

    /** The big blind sets the bet to call even when a short stack posts less. */
    public Action postBigBlind() {
        return log(currentSeat, Action.bigBlindAction(postBlind(bigBlind)));
    }

    private double postBlind(double size) {
        // The action records what was actually paid, which a short stack can make less than the
        // blind.
        double paid = current().commit(size, true);
        roundBet = Math.max(roundBet, size);
        return paid;
    }

    /** A blind posted out of turn that is dead money. */
    public void postExtraSmallBlind(int seat, double amount) {
        log(seat, Action.postDeadBlindAction(getPlayerState(seat).commit(amount, false)));
    }

    /** A blind posted out of turn that counts as the player's bet. */
    public void postExtraBigBlind(int seat, double amount) {
        PlayerState p = getPlayerState(seat);
        log(seat, Action.postBlindAction(p.commit(amount, true)));
        // The bet to call rises to the player's round bet, so the others owe this blind.
        roundBet = Math.max(roundBet, p.roundBet);
    }

    /** The current player calls what is owed, up to the whole stack, or checks. */
    public Action call() {
        PlayerState p = current();
        // For example, with a round bet of 6 and 2 already in, toCall is 4; nothing owed gives a
        // check.
        double toCall = getAmountToCall(currentSeat);
        // Once marked, needsToAct no longer holds the round open for this player unless a raise
        // follows.
        p.acted = true;
        if (toCall <= 0) {
            return log(currentSeat, Action.checkAction());
        }
        return log(currentSeat, Action.callAction(p.commit(toCall, true)));
    }

    /**
     * The current player bets or raises by the given amount on top of the call: by the bet size in
     * limit games, by at least the last raise in no-limit, and by no more than the stack allows.
     * A player who may not raise calls.
     */
    public Action raise(double amount) {
        PlayerState p = current();
        if (!canRaise(currentSeat)) {
            return call();
        }
        double toCall = getAmountToCall(currentSeat);
        // Limit games ignore the amount; in no-limit an amount below the minimum is lifted to it.
        double by = noLimit ? Math.max(amount, getMinRaise()) : getCurrentBetSize();
        // A raise that reaches the stack becomes all in: with 10 chips, 4 to call and 20 asked, by
        // becomes 6 and all 10 go in.
        if (toCall + by >= p.getBankRoll()) {
            by = round(p.getBankRoll() - toCall);
        }
        p.commit(toCall + by, true);
        // A short all-in raise leaves lastRaise alone: with a last raise of 4, an all-in by 3
        // keeps the minimum at 4.
        if (by >= getMinRaise()) {
            lastRaise = by;
        }
        roundBet = p.roundBet;
        // Every raise counts towards the cap, short all-ins included.
        numRaises++;
        // A raise reopens the action, so everyone else must answer it before the round can end.
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                players[i].acted = false;
            }
        }
        p.acted = true;
        // A raise when something was owed, a bet otherwise.
        return log(currentSeat, (toCall > 0) ? Action.raiseAction(toCall, by) : Action.betAction(by));
    }

    public Action fold() {
        PlayerState p = current();
        double toCall = getAmountToCall(currentSeat);
        // The folded player's chips stay in the pot and count in every pot total.
        p.folded = true;
        p.acted = true;
        return log(currentSeat, Action.foldAction(toCall));
    }

    private Action log(int seat, Action action) {
        // The stage is taken when logging, so each entry keeps the street it happened on.
        actionLog.add(new LoggedAction(seat, stage, action));
        return action;
    }

    /** The actions of the hand so far, in order. */
    public List<LoggedAction> getActionLog() {
        // The list itself, not a copy; it grows with each action and startHand empties it.
        return actionLog;
    }

    /** Marks an all-in current player as done for the round. */
    public void skipAllInPlayer() {
        PlayerState p = current();
        if (p != null) {
            p.acted = true;
        }
    }

    /** Folds a seat out of the hand, or out of the next one when no hand runs. */
    void foldSeat(int seat) {
        PlayerState p = getPlayerState(seat);
        if (p == null) {
            return;
        }
        // With no hand running only the in-game flag is cleared; during a hand the player is
        // marked folded.
        if (gameOver) {
            p.setInGame(false);
        } else {
            p.folded = true;
        }
    }

    private boolean needsToAct(PlayerState p) {
        if (p == null || !p.isActive() || p.isAllIn()) {
            return false;
        }
        // Owing chips always means acting again, whether or not the player has acted.
        if (p.roundBet < roundBet) {
            return true;
        }
        // Otherwise only a player who has not acted acts, and only if someone else can still bet.
        // With every opponent all in and the bet matched, nobody acts.
        return !p.acted && countCanAct() > 1;
    }

    /** The players who are in the hand and have chips left to bet. */
    int countCanAct() {
        int n = 0;
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null && players[i].isActive() && !players[i].isAllIn()) {
                n++;
            }
        }
        return n;
    }

    /** Moves to the next player after the current one who has to act, and gives that seat or -1. */
    public int nextPlayer() {
        int seat = currentSeat;
        for (int k = 0; k < numSeats; k++) {
            // The scan wraps round and looks at the current seat last; from -1 it starts at seat
            // 0. A result of -1 means the round is complete.
            seat = (seat + 1) % numSeats;
            if (needsToAct(getPlayerState(seat))) {
                currentSeat = seat;
                return seat;
            }
        }
        currentSeat = -1;
        return -1;
    }

    @Override
    public int getNumToAct() {
        int n = 0;
        for (int i = 0; i < numSeats; i++) {
            if (needsToAct(players[i])) {
                n++;
            }
        }
        return n;
    }

    public void dealFlop(Card c1, Card c2, Card c3) {
        board.addCard(c1);
        board.addCard(c2);
        board.addCard(c3);
        startRound(1);
    }

    public void dealTurn(Card c) {
        board.addCard(c);
        startRound(2);
    }

    public void dealRiver(Card c) {
        board.addCard(c);
        startRound(3);
    }

    /** A new betting round; the first to act is the first player after the button. */
    private void startRound(int newStage) {
        stage = newStage;
        roundBet = 0;
        lastRaise = bigBlind;
        numRaises = 0;
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                players[i].roundBet = 0;
                players[i].acted = false;
            }
        }
        // Starting from the button makes nextPlayer look at the first seat after it first. If
        // fewer than two players can still bet, it gives -1 and the street has no betting.
        currentSeat = buttonSeat;
        nextPlayer();
    }

    /** Over once no more than one player has not folded. */
    public boolean isHandOver() {
        return getNumActivePlayers() <= 1;
    }

    public boolean isGameOver() {
        return gameOver;
    }

    /** Ends the hand and keeps its pots as the result. */
    public void endHand() {
        // A result set by setResult is kept; otherwise the pots are taken as the chips now stand.
        if (result == null) {
            result = getMainPot();
        }
        gameOver = true;
        currentSeat = -1;
    }

    /** The pots of the last finished hand, or null before one finished. */
    public SidePot getGameResult() {
        // Null while a hand runs, even if a result was set.
        return gameOver ? result : null;
    }

    void setResult(SidePot pots) {
        result = pots;
    }

    /** Gives the biggest bet back down to what anybody else put in: nobody called that part. */
    void returnUncalledBet() {
        int top = -1;
        double second = 0;
        for (int i = 0; i < numSeats; i++) {
            PlayerState p = players[i];
            if (p == null) {
                continue;
            }
            // Tracks the biggest contributor and the most that any other seat put in.
            if (top < 0 || p.getAmountInPot() > players[top].getAmountInPot()) {
                if (top >= 0) {
                    second = Math.max(second, players[top].getAmountInPot());
                }
                top = i;
            } else {
                second = Math.max(second, p.getAmountInPot());
            }
        }
        // With 100, 60 and 20 in, the top seat gets 40 back. With a tie at the top the second
        // equals the first and nothing is returned.
        if (top >= 0 && players[top].getAmountInPot() > second) {
            players[top].refund(round(players[top].getAmountInPot() - second));
        }
    }

    /** A replayed hand gives back the uncalled bet, as the table does before paying the pots. */
    public void applyStrictMode() {
        returnUncalledBet();
    }

    /** Gives back what every player put in this hand, as when the hand is called off. */
    void refundAll() {
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                players[i].refund(players[i].getAmountInPot());
            }
        }
    }

    void win(int seat, double amount) {
        players[seat].win(amount);
        // The seat counts as a winner once, however many pots it takes.
        winners.add(seat);
    }

    public void addWinner(String name) {
        int seat = getPlayerSeat(name);
        // An unknown name is ignored.
        if (seat >= 0) {
            winners.add(seat);
        }
    }

    @Override
    public int getNumWinners() {
        return winners.size();
    }

    // ----- pots

    @Override
    public double getTotalPotSize() {
        double sum = 0;
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                // Folded players' chips count too.
                sum += players[i].getAmountInPot();
            }
        }
        return round(sum);
    }

    /**
     * The pots as the chips now stand: the main pot that every player still in can win, then a
     * side pot above each all-in player's total. The chips of folded players fill the pots up to
     * what they put in.
     */
    public SidePot getMainPot() {
        // The levels are the distinct totals of all-in players still in, plus the highest total of
        // any player still in.
        List<Double> levels = new ArrayList<Double>();
        double top = 0;
        for (int i = 0; i < numSeats; i++) {
            PlayerState p = players[i];
            if (p != null && p.isActive()) {
                top = Math.max(top, p.getAmountInPot());
                if (p.isAllIn() && !levels.contains(p.getAmountInPot())) {
                    levels.add(p.getAmountInPot());
                }
            }
        }
        if (!levels.contains(top)) {
            levels.add(top);
        }
        Collections.sort(levels);

        SidePot first = null;
        SidePot last = null;
        double below = 0;
        double counted = 0;
        for (double level : levels) {
            double size = 0;
            for (int i = 0; i < numSeats; i++) {
                if (players[i] != null) {
                    double in = players[i].getAmountInPot();
                    // Each seated player, folded or not, adds what they put in between the
                    // previous level and this one. For example, A is all in for 20, B and C are in
                    // for 50, and D folded after 30: level 20 gives 80, won by A, B or C, and
                    // level 50 gives 70, won by B or C.
                    size += Math.min(in, level) - Math.min(in, below);
                }
            }
            size = round(size);
            // A zero-sized level makes no pot, except the first, so at least one pot is always
            // returned.
            if (size > 0 || first == null) {
                SidePot pot = new SidePot(size);
                for (int i = 0; i < numSeats; i++) {
                    PlayerState p = players[i];
                    // Only players still in who reached the level can win it.
                    if (p != null && p.isActive() && p.getAmountInPot() >= level) {
                        pot.addSeat(i);
                    }
                }
                if (first == null) {
                    first = pot;
                } else {
                    last.setNext(pot);
                }
                last = pot;
                counted = round(counted + size);
            }
            below = level;
        }
        // Folded players' chips above every level go to the last pot.
        last.setSize(round(last.getSize() + getTotalPotSize() - counted));
        return first;
    }

    @Override
    public double getMainPotSize() {
        return getMainPot().getSize();
    }

    /** What the seat can win: from each player, at most what the seat has in and can still put in. */
    @Override
    public double getEligiblePot(int seat) {
        PlayerState me = getPlayerState(seat);
        if (me == null) {
            return 0;
        }
        // The cap is what the seat can reach in total. With 10 in and 15 behind it is 25, and
        // opponents with 40 and 20 in make the eligible pot 25 + 20 + 10 = 55.
        double cap = me.getAmountInPot() + me.getBankRoll();
        double sum = 0;
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                sum += Math.min(players[i].getAmountInPot(), cap);
            }
        }
        return round(sum);
    }

    /** The most that any player has put in this hand, the total that each must match. */
    @Override
    public double getStakes() {
        double max = 0;
        for (int i = 0; i < numSeats; i++) {
            if (players[i] != null) {
                max = Math.max(max, players[i].getAmountInPot());
            }
        }
        return max;
    }

    // ----- what players read

    @Override
    public int getNumPlayers() {
        int n = 0;
        for (int i = 0; i < numSeats; i++) {
            if (inGame(i)) {
                n++;
            }
        }
        return n;
    }

    @Override
    public int getNumActivePlayers() {
        int n = 0;
        for (int i = 0; i < numSeats; i++) {
            if (isActive(i)) {
                n++;
            }
        }
        return n;
    }

    @Override
    public int getNumRaises() {
        return numRaises;
    }

    /** The next seat after the given one with a player dealt in, or -1. */
    @Override
    public int nextPlayer(int seat) {
        for (int k = 1; k <= numSeats; k++) {
            // The double modulo keeps negative seats in range, so from -1 the first seat tried is
            // 0.
            int s = ((seat + k) % numSeats + numSeats) % numSeats;
            if (inGame(s)) {
                return s;
            }
        }
        return -1;
    }

    @Override
    public int previousPlayer(int seat) {
        for (int k = 1; k <= numSeats; k++) {
            // From seat 0 the first seat tried is numSeats - 1.
            int s = ((seat - k) % numSeats + numSeats) % numSeats;
            if (inGame(s)) {
                return s;
            }
        }
        return -1;
    }

    /** The next seat after the given one with a player who has not folded, or -1. */
    @Override
    public int nextActivePlayer(int seat) {
        for (int k = 1; k <= numSeats; k++) {
            int s = ((seat + k) % numSeats + numSeats) % numSeats;
            if (isActive(s)) {
                return s;
            }
        }
        return -1;
    }

    @Override
    public int getStage() {
        return stage;
    }

    @Override
    public Hand getBoard() {
        // A copy, so callers cannot change the table's board.
        return new Hand(board);
    }

    @Override
    public double getAmountToCall(int seat) {
        PlayerState p = getPlayerState(seat);
        // A seat not in the hand owes nothing, and a player above the round bet gets 0, not a
        // negative amount.
        if (p == null || !p.isActive()) {
            return 0;
        }
        return Math.max(0, round(roundBet - p.roundBet));
    }

    /** What the seat owes, as the room that deals the hand says: the bet to call is the seat's bet and that amount. */
    public void setAmountToCall(int seat, double amount) {
        // Sets the bet for every seat: with 2 in and 4 owed, the round bet becomes 6.
        roundBet = round(getPlayerState(seat).roundBet + amount);
    }

    @Override
    public double getBetsToCall(int seat) {
        // In units of the limit bet: owing 4 with a bet size of 2 is 2 bets.
        return getAmountToCall(seat) / getCurrentBetSize();
    }

    /** The limit bet: the big blind before the turn and the big bet from the turn on. */
    @Override
    public double getCurrentBetSize() {
        // Stages 0 and 1, before the flop and on it, use the big blind; stages 2 and 3 use the big
        // bet.
        return stage < 2 ? bigBlind : bigBet;
    }

    /** The least raise: the limit bet, or in no-limit the last raise and at least the big blind. */
    @Override
    public double getMinRaise() {
        // For example, a last raise of 6 with a big blind of 2 makes the minimum 6.
        return noLimit ? Math.max(lastRaise, bigBlind) : getCurrentBetSize();
    }

    /** The most the current player may raise: the limit bet, or in no-limit the rest of the stack. */
    public double getMaxRaise() {
        if (!noLimit) {
            return getCurrentBetSize();
        }
        PlayerState p = current();
        // The stack minus the call, never below 0.
        return p == null ? 0 : Math.max(0, round(p.getBankRoll() - getAmountToCall(currentSeat)));
    }

    public boolean canRaise() {
        return canRaise(currentSeat);
    }

    /**
     * A player still in with chips beyond the call may raise while another player can answer, and
     * in limit games while the round is under its raise cap.
     */
    @Override
    public boolean canRaise(int seat) {
        PlayerState p = getPlayerState(seat);
        if (p == null || !p.isActive() || p.getBankRoll() <= getAmountToCall(seat)) {
            return false;
        }
        if (!noLimit && numRaises >= RAISE_CAP) {
            return false;
        }
        // With every opponent all in, nobody is left to answer a raise.
        return countCanAct() > 1;
    }

    @Override
    public boolean inGame(int seat) {
        PlayerState p = getPlayerState(seat);
        return p != null && p.inGame();
    }

    /** Dealt in and not folded. */
    @Override
    public boolean isActive(int seat) {
        PlayerState p = getPlayerState(seat);
        return p != null && p.isActive();
    }

    @Override
    public boolean isPreFlop() {
        return stage == 0;
    }

    @Override
    public boolean isPostFlop() {
        return stage > 0;
    }

    @Override
    public boolean isTurn() {
        return stage == 2;
    }

    @Override
    public boolean isRiver() {
        return stage == 3;
    }
}
