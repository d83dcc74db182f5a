/*
 * Tracks the betting of one fixed-limit hold'em hand: whose turn it is, the amount each seat must
 * match, the pot, the board, and a history with one character per action. A state is built from
 * DealState rules or from a GameInfo snapshot. It is then driven by completeSmallBlindAndAdvance
 * and limpAndAdvance for the blinds, followed by the try* or force* actions. Each action moves
 * money, appends to the history and calls advanceTurn, which starts the next stage once numToAct
 * reaches zero. After each new stage the caller deals the board with dealFlop, dealTurn or
 * dealRiver, which clear boardPending.
 */
package com.velravik.desktop.holdem.betting;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.velravik.desktop.util.Logger;

import java.util.StringTokenizer;

/**
 * Betting state of a hand.
 * 1. {call/check; bet/raise; fold} -> next-state/next-turn.
 * 2. next-state -> {reveal, end-of-hand}.
 * 3.1 reveal -> board-pending.
 * 3.2 end-of-hand -> <END>
 * 4. board-pending -> next-state/next-turn.
 *
 * The blinds are played by completing the small blind and limping.
 */
public class BettingState
{
    // -------------------------------------------------//
    // Data Members
    // -------------------------------------------------//
    private Hand board;
    /**
     * Holds one letter per action, upper case for the button seat and lower case for the others,
     * with '/' between rounds; getHighestActionLevel splits it on that separator.
     */
    private StringBuffer history = null;
    /**
     * A normalized index from 0 to getNumPlayers()-1, which is also the index into contributions.
     */
    private int currentSeat = 0; // only applies /before/ hand-over

    private int numActivePlayers = 0;
    /**
     * Counts the seats that must still act before the round closes: bet/raise resets it to
     * numActivePlayers - 1, a new stage resets it to numActivePlayers, and the blinds leave it
     * unchanged.
     */
    private int numToAct;

    /**
     * This is the hand total each seat must have put in. Contributions are hand totals too, and
     * neither is reset between stages, so a seat checks on a later street when its contribution
     * already equals this value.
     */
    private double currentBet = 0.0;
    /**
     * Bets count as well as raises, so the first bet of a round makes it 1; isRaiseCapReached
     * stops further bets and raises at 4, and startNextStage resets it to 0.
     */
    private int numRaises = 0; // # of raises during current betting round
    /**
     * 0 is preflop, 1 flop, 2 turn and 3 river; startNextStage moves it to 4 at the showdown,
     * where isRoundOver becomes true.
     */
    private int stage = 0;

    private double potSize = 0.0;
    /**
     * Set by startNextStage for stages 1 to 3 and cleared by the deal methods; the can* checks do
     * not look at it, so actions are not blocked while it is set.
     */
    private boolean boardPending = false;
    /**
     * The default length of 2 covers objects made by the no-argument constructor until copyFrom
     * resizes the array to getNumPlayers().
     */
    private double[] contributions = new double[2]; // amount put in by each seat
    /**
     * Supplies seats, names, stacks and bet sizes; copyFrom shares this same instance rather than
     * cloning it.
     */
    private DealState rules = null; // current rules for this state

    // -------------------------------------------------//
    //  Methods
    // -------------------------------------------------//
    public BettingState() {}

    public BettingState(DealState rules)
    {
        this.rules = rules;

        board = new Hand();
        // When the rules start at the dealer, the starting seat acts first, including posting the
        // blind in completeSmallBlindAndAdvance; otherwise the seat after it acts first.
        if (this.rules.startsAtDealer()) {
            currentSeat = this.rules.getStartingSeat();
        } else {
            currentSeat = nextSeat(this.rules.getStartingSeat());
        }
        numActivePlayers = this.rules.getNumPlayers();
        // Every seat must act once; the blinds do not decrement this, so preflop closes only after
        // each seat has called, checked, bet or folded.
        numToAct = numActivePlayers;

        currentBet = 0.0;
        numRaises = 0;
        stage = 0;
        potSize = 0.0;
        contributions = new double [this.rules.getNumPlayers()];
        boardPending = false;
        history = new StringBuffer();
    }

    /**
     * Rebuilds a state from a GameInfo snapshot, numbering the seats still in the game 0, 1, ...
     * in table order so they fit the contributions array; the history string comes from the
     * caller.
     */
    public BettingState(GameInfo gameInfo, DealState rules, String historyString)
    {
        this.rules = rules;

        board = new Hand(gameInfo.getBoard());
        numActivePlayers = gameInfo.getNumActivePlayers();
        numToAct = gameInfo.getNumToAct();

        currentBet = gameInfo.getStakes();
        numRaises = gameInfo.getNumRaises();
        stage = gameInfo.getStage();
        potSize = gameInfo.getMainPotSize();
        contributions = new double [this.rules.getNumPlayers()];
        // index counts only in-game seats; for example, with seats 1 and 3 in the game and seat 3
        // to act, currentSeat becomes 1.
        int index = 0;
        for (int i = 0; i < gameInfo.getNumSeats(); i++) {
            if (gameInfo.inGame(i)) {
                if (i == gameInfo.getCurrentPlayerSeat()) {
                    currentSeat = index; // convert to normalized scale
                }
                // Once the array is full, further in-game seats are skipped and index stops
                // advancing.
                if (index < contributions.length) {
                    contributions[index++] = gameInfo.getPlayer(i).getAmountInPot();
                }
            }
        }
        // The snapshot's board is taken as already dealt.
        boardPending = false;
        history = new StringBuffer(historyString);
    }

    public BettingState(BettingState copyFrom)
    {
        copyFrom(copyFrom);

    }

    /**
     * Overwrites every field from other so that a pooled object can be reused. The history buffer
     * is kept, and the contributions array is kept when its size matches; the board is copied into
     * a new Hand.
     */
    public void copyFrom(BettingState other)
    {
        rules = other.rules;
        board = new Hand(other.getBoard());
        if (history == null) {
            history = new StringBuffer();
        } else {
            history.setLength(0);
        }
        history.append(other.history);
        currentSeat = other.currentSeat;
        numActivePlayers = other.numActivePlayers;
        numToAct = other.numToAct;
        currentBet = other.currentBet;
        numRaises = other.numRaises;
        stage = other.stage;
        potSize = other.potSize;
        boardPending = other.boardPending;
        // An object from the no-argument constructor has length 2, so this resize runs whenever
        // the player count is not 2.
        if (contributions.length != rules.getNumPlayers()) {
            contributions = new double [rules.getNumPlayers()];
        }
        for (int i = 0; i < rules.getNumPlayers(); i++) {
            contributions[i] = other.getContribution(i);
        }
    }

    /*
     * Accessors that delegate to the rules.
     */
    public String getPlayerName(int seat)
    {
        return rules.getPlayerName(seat);
    }

    public double getPlayerStack(int seat)
    {
        return rules.getPlayerStack(seat);
    }

    public int getStartingSeat()
    {
        return rules.getStartingSeat();
    }

    public double getSmallBet()
    {
        return rules.getSmallBet();
    }

    public double getBigBet()
    {
        return rules.getBigBet();
    }

    public int getNumPlayers()
    {
        return rules.getNumPlayers();
    }

    /**
     * Returns the index-based seat number (0..#players-1).
     */
    public int nextSeat(int fromSeat)
    {
        return rules.nextSeat(fromSeat);
    }

    public boolean isInHand(int seat)
    {
        return rules.isInHand(seat);
    }

    public int getMaxRaises()
    {
        return rules.getMaxRaises();
    }

    public boolean startsAtDealer()
    {
        return rules.startsAtDealer();
    }

    public boolean isBoardPending()
    {
        return boardPending;
    }

    public void setBoardPending(boolean value)
    {
        boardPending = value;
    }

    public int getStage()
    {
        return stage;
    }

    public double getPotSize()
    {
        return potSize;
    }

    public int getNumActivePlayers()
    {
        return numActivePlayers;
    }

    public int getNumRaises()
    {
        return numRaises;
    }

    public Hand getBoard()
    {
        return board;
    }

    public double getCurrentContribution()
    {
        return getContribution(currentSeat);
    }

    /**
     * Get which seat is to act now.
     */
    public int getCurrentSeat()
    {
        return currentSeat;
    }

    public int getButtonSeat()
    {
        return rules.getButtonSeat();
    }

    /**
     * Returns -1 if seat is out of range.
     */
    public double getContribution(int seat)
    {
        if (seat >= 0 && seat < rules.getNumPlayers()) {
            return contributions[seat];
        } else {
            return -1;
        }
    }

    /**
     * Return the in-dollar call amount for seat.
     */
    public double getCallAmount(int seat)
    {
        // For example, currentBet 4 and a contribution of 2 leave 2 to call; a result of 0 means
        // the seat can check.
        return currentBet - getContribution(seat);
    }

    /**
     * The call amount in units of getRaiseSize().
     */
    public double getCallAmountInBets(int seat)
    {
        // Preflop with a small bet of 2, currentBet 4 and contribution 2 gives 1.0 bet.
        return (currentBet - getContribution(seat)) / getRaiseSize();
    }

    /**
     * Get the amount each seat has to match.
     */
    public double getCurrentBet()
    {
        return currentBet;
    }

    /**
     * Verifying the round we are on from the stage and doing the
     * appropriate computation
     */
    public double getRaiseSize()
    {
        if (stage < 2) { // PreFlop and Flop
            return rules.getSmallBet();
        }
        // Turn and River
        else return rules.getBigBet();
    }

    /**
     * Get the # of seats still to act in this round.
     */
    public int getNumToAct()
    {
        return numToAct;
    }


    /**
     * Get the actual history string.
     */
    public String getHistory()
    {
        return history.toString();
    }


    /**
     * Highest action level of the turn and river rounds, from the history string.
     */
    public int getHighestActionLevel()
    {
        // 1) parse history string using StringTokenizer by '/'

        StringTokenizer st = new StringTokenizer(history.toString(), "/");

        // All four rounds must appear in the history; StringTokenizer drops empty tokens, so a
        // round with no recorded action lowers the count.
        assert st.countTokens() == 4 : st.countTokens();
        st.nextToken(); // eat preflop
        st.nextToken(); // eat flop string
        String turnRndHist = st.nextToken();
        String riverRndHist = st.nextToken();

        int turnActionLevel = getActionLevel(turnRndHist);
        int riverActionLevel = getActionLevel(riverRndHist);

        // Starting at -1 makes the result the larger of the two round levels, and -1 only when
        // both rounds are unrecognised.
        int actionLevel = -1;

        if (turnActionLevel > actionLevel) actionLevel = turnActionLevel;
        if (riverActionLevel > actionLevel) actionLevel = riverActionLevel;

        return actionLevel;
    }

    /**
     * Matches a whole round string exactly against fixed patterns, where case marks the button
     * seat, and returns 0 to 3; any other string, including one with a fold or blind letter, falls
     * through to -1.
     */
    public int getActionLevel(String actionString)
    {
        if (actionString.equals("Kk") ||
            actionString.equals("Bc") ||
            actionString.equals("kK") ||
            actionString.equals("kBc")) {

            return 0;
        } else if (actionString.equals("KbC") ||
                   actionString.equals("KbRc") ||
                   actionString.equals("bC") ||
                   actionString.equals("bRc")) {

            return 1;
        } else if (actionString.equals("BrC") ||
                   actionString.equals("BrRc") ||
                   actionString.equals("kBrC") ||
                   actionString.equals("kBrRc")) {

            return 2;
        } else if (actionString.equals("KbRrC") ||
                   actionString.equals("KbRrRc") ||
                   actionString.equals("bRrC") ||
                   actionString.equals("bRrRc")) {

            return 3;
        } else if (actionString.equals("BrRrC") ||
                   actionString.equals("kBrRrC")) {
            return 3;
        } else {
            // With assertions enabled an unknown pattern stops here; otherwise the caller receives
            // -1.
            assert false;
            return -1;
        }
    }

    /**
     * Set the flop cards.
     */
    public void dealFlop(Card c1, Card c2, Card c3)
    {
        // Only valid at stage 1, on an empty board or on an already dealt flop, which is then
        // replaced; Hand positions are 1-based, so positions 1 to 3 hold the flop.
        assert stage == 1 : stage;
        assert board.size() == 0 || board.size() == 3;

        if (board.size() == 3) { // replace an already dealt flop
            board.setCard(1, c1);
            board.setCard(2, c2);
            board.setCard(3, c3);
        } else {
            board.addCard(c1);
            board.addCard(c2);
            board.addCard(c3);
        }
        boardPending = false;
    }

    public void dealTurn(Card c)
    {
        // The turn goes to position 4, so the flop must already be on the board.
        assert stage == 2 : stage;
        assert board.size() == 3 || board.size() == 4;

        if (board.size() == 4) { // replace an already dealt turn
            board.setCard(4, c);
        } else {
            board.addCard(c);
        }
        boardPending = false;
    }

    public void dealRiver(Card c)
    {
        assert stage == 3 : stage;
        // The river goes to position 5, after the turn.
        assert board.size() == 4 || board.size() == 5;

        if (board.size() == 5) { // replace an already dealt river
            board.setCard(5, c);
        } else {
            board.addCard(c);
        }
        boardPending = false;
    }

    /**
     * The letter's case records who acted, so the action must be appended before advanceTurn moves
     * currentSeat; every action method appends first for this reason.
     */
    private void appendAction(char action)
    {
        if (action == '/') {
            history.append(action);
        } else if (currentSeat == getButtonSeat()) {
            history.append(Character.toUpperCase(action));
        } else {
            history.append(Character.toLowerCase(action));
        }
    }

    private int advanceToNextSeat()
    {
        currentSeat = nextSeat(currentSeat);
        return currentSeat;
    }

    /**
     * Fold the current-seat.
     */
    private boolean fold()
    {
        // Dropping numActivePlayers to 1 is what makes isRoundOver true and ends the hand; a fold
        // moves no money.
        numActivePlayers--;
        numToAct--;
        appendAction('f');
        return numActivePlayers == 1;
    }

    /**
     * Complete the small blind of the current seat.
     */
    private void completeSmallBlind()
    {
        // Adds half a small bet to currentBet; for example, a small bet of 2 from 0 gives
        // currentBet 1, pot 1 and contribution 1.
        double smallBlind = rules.getSmallBet()/2.0;
        currentBet += smallBlind;
        potSize += (currentBet - getCurrentContribution());
        contributions[currentSeat] = currentBet;
        appendAction('s');
    }

    /**
     * Complete to the small bet amount, but not further (no bet/raise).
     */
    private void limp()
    {
        // Sets currentBet to a full small bet rather than adding to it; after a blind of 1, this
        // seat puts in 2 and the pot reaches 3.
        currentBet = rules.getSmallBet();
        potSize += (currentBet - getCurrentContribution());
        contributions[currentSeat] = currentBet;
        appendAction('l');
    }

    /**
     * Either call (if currentBet > contribution) or check (if currentBet == contribution).
     * Return the in-dollar amount that will be called, if any.
     */
    protected double callOrCheck()
    {
        // The seat's contribution rises to currentBet, so calledAmount is exactly the shortfall; a
        // seat with 1 in facing 2 calls 1 and writes 'c'.
        double calledAmount = currentBet - getCurrentContribution();
        contributions[currentSeat] = currentBet;
        potSize += calledAmount;
        numToAct--;
        if (calledAmount == 0) {
            appendAction('k');
        } else {
            appendAction('c');
        }
        return calledAmount;
    }

    /**
     * Raise by the standard amount; return true if bet, false if raise.
     * Does not check if raises are capped.
     */
    protected boolean betOrRaise()
    {
        // The seat first matches currentBet, then adds one raise size. On the flop with a small
        // bet of 2, currentBet 2 and contribution 2, this is a bet to 4 that adds 2; preflop with
        // contribution 1 facing 2, it is a raise to 4 that adds 3.
        double calledAmount = currentBet - getCurrentContribution();
        currentBet += getRaiseSize();
        potSize += (currentBet - getCurrentContribution());
        contributions[currentSeat] = currentBet;
        if (calledAmount == 0) {
            appendAction('b');
        } else {
            appendAction('r');
        }
        numRaises++;
        // Every other active seat must respond again; the bettor is not counted.
        numToAct = numActivePlayers - 1;
        return (calledAmount == 0);
    }

    private void advanceTurn() {
        // The seat moves on first; the stage advances only when nobody is left to act and more
        // than one player remains, so a folded-out hand keeps its stage.
        advanceToNextSeat();
        if (numActivePlayers == 1 ||   // hand is decided
            numToAct > 0) {            // still need to act
            //nothing
        } else {
            startNextStage();
        }
    }

    private void startNextStage()
    {
        // At stage 4 only the counter changes. Before that, the method resets the seat, raise
        // count and numToAct, marks the board pending, and writes the '/' separator.
        stage++;
        if (stage != 4) { // stage 4 is the showdown
            boardPending = true;
            // Postflop action always starts at the seat after the starting seat, whatever
            // startsAtDealer says.
            currentSeat = nextSeat(rules.getStartingSeat());
            numRaises = 0;
            numToAct = numActivePlayers;
            appendAction('/');
        }
    }

    public boolean isHandOver()
    {
        // Uses the same test as isRoundOver: true once one player is left or stage 4 is reached.
        return isRoundOver();
    }

    public boolean isShowdown()
    {
        return isRoundOver() && numActivePlayers > 1;
    }

    public boolean isBoardDealPending()
    {
        return boardPending;
    }

    public boolean canFold()
    {
        return !isRoundOver();
    }

    public boolean canCallOrCheck()
    {
        return !isRoundOver();
    }

    public boolean canBetOrRaise()
    {
        return !isRoundOver() && !isRaiseCapReached();
    }

    public boolean isRoundOver()
    {
        // True only when the whole hand has ended; it stays false between betting rounds.
        return numActivePlayers == 1 || stage == 4;
    }

    public boolean isRaiseCapReached()
    {
        // A fixed cap of four bets or raises per round, independent of getMaxRaises().
        return numRaises >= 4;
    }

    // Play an action from [0..2]
    public boolean tryAction(int action)
    {
        // The indices are 0 fold, 1 call/check and 2 bet/raise, matching the ThreeSlotValues
        // slots; other values return false when assertions are off.
        assert action == 0 || action == 1 || action == 2;
        if (action == 0) return tryFold();
        else if (action == 1) return tryCallOrCheck();
        else if (action == 2) return tryBetOrRaise();
        return false;
    }

    // Returns if action is allowed.
    public boolean isActionAllowed(int action)
    {
        assert action == 0 || action == 1 || action == 2;
        if (action == 0) return canFold();
        else if (action == 1) return canCallOrCheck();
        else if (action == 2) return canBetOrRaise();
        return false;
    }

    // Play an action from [0..2]
    public void doAction(int action)
    {
        assert action == 0 || action == 1 || action == 2;
        // Skips the can* checks that tryAction makes; the force* methods only assert them.
        if (action == 0) forceFold();
        if (action == 1) forceCallOrCheck();
        if (action == 2) forceBetOrRaise();
    }

    /**
     * tryFold, tryCallOrCheck and tryBetOrRaise perform the action only if it is allowed.
     * Auto "advances" to the next-turn.
     */
    public boolean tryFold()
    {
        boolean performedAction = false;

        // The legality check comes first, so a false return leaves the state untouched.
        if (canFold()) {
            performedAction = true;
            fold();
            advanceTurn();
        }
        return performedAction;
    }

    /**
     * Returns true if the action was performed, false if it was not (i.e "not canXXXX()")
     */
    public boolean tryCallOrCheck()
    {
        boolean performedAction = false;

        if (canCallOrCheck()) {
            performedAction = true;
            callOrCheck();
            advanceTurn();
        }
        return performedAction;
    }

    /**
     * Returns true if the action was performed, false if it was not (i.e "not canXXXX()")
     */
    public boolean tryBetOrRaise()
    {
        boolean performedAction = false;

        if (canBetOrRaise()) {
            performedAction = true;
            betOrRaise();
            advanceTurn();
        }
        return performedAction;
    }



    /**
     * Forcefully perform the action and advance the "turn".
     */
    public void forceFold()
    {
        // Legality is checked only when assertions are enabled.
        assert canFold();
        fold();
        advanceTurn();
    }

    public void forceCallOrCheck()
    {
        assert canCallOrCheck();
        callOrCheck();
        advanceTurn();
    }

    public void forceBetOrRaise()
    {
        assert canBetOrRaise();
        betOrRaise();
        advanceTurn();
    }


    /**
     * Complete the small blind for the current seat and advance the "turn".
     */
    public boolean completeSmallBlindAndAdvance()
    {
        // Always returns true; the blind is posted without any legality check.
        completeSmallBlind();
        advanceTurn();
        return true;
    }

    public boolean limpAndAdvance()
    {
        limp();
        advanceTurn();
        return true;
    }

    /**
     * Output in CSV format.
     */
    public String toString()
    {
        // Writes the player count, the five board slots, the history, then each name and each
        // contribution, starting from the seat after getStartingSeat(); every field ends with a
        // comma.
        StringBuffer sb = new StringBuffer();
        sb.append(rules.getNumPlayers()+",");
        sb.append(getBoardString());
        sb.append(",");
        sb.append(history);
        sb.append(",");

        // Names:
        int index = rules.getStartingSeat();
        for (int i = 0; i < rules.getNumPlayers(); i++) {
            index = rules.nextSeat(index);
            sb.append(rules.getPlayerName(index));
            sb.append(",");
        }

        // Contributions:
        index = rules.getStartingSeat();
        for (int i = 0; i < rules.getNumPlayers(); i++) {
            index = rules.nextSeat(index);
            sb.append(contributions[index]);
            sb.append(",");
        }

        return sb.toString();
    }

    private String getBoardString()
    {
        StringBuffer sb = new StringBuffer();
        // Undealt positions print as "??", so a flop-only board ends with two such pairs.
        for (int i = 1; i <= 5; i++) {
            if (i > board.size()) {
                sb.append("??");
            } else {
                sb.append(board.getCard(i).toString());
            }
        }
        return sb.toString();
    }


    public static void runExample()
    { // scratch-pad of usage
        // Drives a two-player hand to showdown as an example; its asserts run only with -ea.
        int numPlayers = 2;
        int maxRaises = 5;
        int buttonSeat = 0;
        String playerNames[] = new String[] {"Phil", "Ann"};
        int playerStacks[] = new int [2];
        DealState rules = new DealState(numPlayers, maxRaises, buttonSeat, playerNames, playerStacks, true);
        rules.setLogger(Logger.getInstance());

        BettingState currentState = new BettingState(rules);

        // One seat completes half a small bet, and the next limps to a full small bet.
        currentState.completeSmallBlindAndAdvance();

        currentState.limpAndAdvance();

        assert currentState.getStage() == 0;
        // The call matches the limp and the check closes preflop, so stage 1 begins with the board
        // pending.
        currentState.tryCallOrCheck();
        currentState.tryCallOrCheck();

        assert currentState.getStage() == 1;
        assert currentState.isBoardDealPending();
        currentState.dealFlop(new Card("Ks"), new Card("8h"), new Card("2h"));
        assert !currentState.isBoardDealPending();

        assert currentState.getStage() == 1;
        currentState.tryCallOrCheck();
        currentState.tryBetOrRaise();
        currentState.tryCallOrCheck();

        assert currentState.getStage() == 2;
        assert currentState.isBoardDealPending();
        currentState.dealTurn(new Card("2s"));
        assert !currentState.isBoardDealPending();

        assert currentState.getStage() == 2;
        // A check, then a bet and three raises: after the fourth, numRaises is 4 and only a call
        // remains.
        currentState.tryCallOrCheck();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryCallOrCheck();

        assert currentState.getStage() == 3;
        assert currentState.isBoardDealPending();
        currentState.dealRiver(new Card("9h"));
        assert !currentState.isBoardDealPending();

        assert currentState.getStage() == 3;
        // Bet, raise and call finish the river and move the stage to 4, a showdown with both
        // players in.
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryCallOrCheck();

        assert currentState.isHandOver();
        assert currentState.isShowdown();
        assert currentState.getStage() == 4;

        // Display status and other information
        Logger.getInstance().log("GameState:");
        Logger.getInstance().log("----------");
        Logger.getInstance().log(currentState.toString());
    }

    public static void main(String[] args)
    {
        runExample();
    }
}
