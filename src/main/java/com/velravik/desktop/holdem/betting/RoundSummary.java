/*
 * Wraps a BettingState and records per-stage statistics for two seats: how each round opened, how
 * many bets or raises each seat made, and the rank of each seat's latest raise. Only
 * tryCallOrCheck and tryBetOrRaise update the statistics, before delegating to the state's force*
 * methods. Folds, blinds, doAction and the force* passthroughs change only the state. All other
 * methods forward to the wrapped state.
 */
package com.velravik.desktop.holdem.betting;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.velravik.desktop.util.Logger;

public class RoundSummary
{
    // -------------------------------------------------//
    // Data Members
    // -------------------------------------------------//
    private BettingState state = null;
    /**
     * Indexed by stage 0 to 3; the rules constructor fills it with -1, while the no-argument
     * constructor leaves zeros until copyFrom runs.
     */
    private int startRoundBet[] = new int [4];
    /**
     * Indexed [stage][seat] and sized for two seats only, so a seat index above 1 would overflow
     * this and raiseCount.
     */
    private int raiseStrength[][] = new int [4][2];
    /**
     * Counts the bets and raises made through tryBetOrRaise, per stage and seat.
     */
    private int raiseCount[][] = new int[4][2];


    // -------------------------------------------------//
    //  Methods
    // -------------------------------------------------//
    public RoundSummary() {}

    /**
     * Builds a fresh BettingState from the rules and marks every stage as not yet opened.
     */
    public RoundSummary(DealState rules, int seedValue)
    {
        this.state = new BettingState(rules);

        for (int i = 0; i < 4; i++) {   
            startRoundBet[i] = -1;
            for (int j = 0; j < 2; j++) {
                raiseStrength[i][j] = 0;
                raiseCount[i][j] = 0;
            }
        }
    }

    public RoundSummary(RoundSummary copyFrom)
    {
        copyFrom(copyFrom);
    }

    public void copyFrom(RoundSummary other)
    {
        // The BettingState copy constructor gives the copy its own state, so later actions on
        // either object leave the other unchanged.
        this.state = new BettingState(other.getState());
        for (int i = 0; i < 4; i++) {    
            startRoundBet[i] = other.getStartRoundBet(i);
            for (int j = 0; j < 2; j++) {
                raiseStrength[i][j] = other.getRaiseStrength(i,j);
                raiseCount[i][j] = other.getRaiseCount(i,j);
            }
        }
    }

    /**
     * 0 if the round opened with a call/check, 1 if with a bet/raise, -1 if no such action yet.
     */
    public int getStartRoundBet(int roundIndex)
    {
        return startRoundBet[roundIndex];
    }

    /**
     * Rank of the last raise by seatIndex on stage stageIndex
     * (i.e first raiser, second one...).
     */
    public int getRaiseStrength(int stageIndex, int seatIndex)
    {
        // For example, on one stage seat 0 bets (rank 1), seat 1 raises (rank 2) and seat 0
        // reraises (rank 3).
        return raiseStrength[stageIndex][seatIndex];
    }
    
    public int getRaiseCount(int stageIndex, int seatIndex)
    {
        return raiseCount[stageIndex][seatIndex];
    }

    private BettingState getState()
    {
        return state;
    }

    /**
     * Get the history string.
     */
    public String getHistoryString() {
        return state.getHistory();
    }

    /*
     * Accessors that delegate to the betting state.
     */
    public String getPlayerName(int seat)
    {
        return state.getPlayerName(seat);
    }

    public double getStack(int seat)
    {
        return state.getPlayerStack(seat);
    }

    public int getStartingSeat()
    {
        return state.getStartingSeat();
    }

    public double getSmallBet()
    {
        return state.getSmallBet();
    }

    public double getBigBet()
    {
        return state.getBigBet();
    }

    public int getNumPlayers()
    {
        return state.getNumPlayers();
    }

    public int nextSeat(int fromSeat)
    {
        return state.nextSeat(fromSeat);
    }

    public int getMaxRaises()
    {
        return state.getMaxRaises();
    }

    public boolean isFolded(int seat)
    {
        return !state.isInHand(seat);
    }

    public boolean startsAtDealer()
    {
        return state.startsAtDealer();
    }

    public void setBoardPending(boolean value)
    {
        state.setBoardPending(value);
    }

    public int getStage() 
    {
        return state.getStage();
    }

    public double getPotSize()
    {
        return state.getPotSize();
    }

    public int getNumActivePlayers()
    {
        return state.getNumActivePlayers();
    }

    public int getNumRaises()
    {
        return state.getNumRaises();
    }

    public Hand getBoard()
    {
        return state.getBoard();
    }

    public double getContribution(int seat)
    {
        return state.getContribution(seat);
    }

    public double getCurrentContribution()
    {
        return state.getCurrentContribution();
    }

    public int getCurrentSeat()
    {
        return state.getCurrentSeat();
    }

    public int getButtonSeat()
    {
        return state.getButtonSeat();
    }

    public double getCallAmount(int seat)
    {
        return state.getCallAmount(seat); 
    }

    public double getCallAmountInBets(int seat) {
        return state.getCallAmountInBets(seat);
    
    }

    public double getCurrentBet()
    {
        return state.getCurrentBet();
    }

    public double getRaiseSize()
    {
        return state.getRaiseSize();
    }

    public int getNumToAct()
    {
        return state.getNumToAct();
    }

    public boolean isActionAllowed(int actionStateIndex) {
        return state.isActionAllowed(actionStateIndex);
    
    }

    public boolean canFold()
    {
        return state.canFold();
    }

    public boolean canCallOrCheck()
    {
        return state.canCallOrCheck();
    }

    public boolean canBetOrRaise()
    {
        return state.canBetOrRaise();
    }

    public boolean isRaiseCapReached()
    {
        return state.isRaiseCapReached();
    }

    public boolean isBoardPending()
    {
        return state.isBoardPending();
    }
    
    public boolean isRoundOver()
    {
        return state.isRoundOver();
    }

    public boolean isHandOver()
    {
        // Same as isRoundOver: both mean the whole hand has ended.
        return state.isRoundOver();
    }

    public boolean isShowdown()
    {
        return state.isShowdown();
    }

    /******/

    public void dealFlop(Card c1, Card c2, Card c3)
    {
        state.dealFlop(c1, c2, c3);
    }

    public void dealTurn(Card c)
    {
        state.dealTurn(c);
    }

    public void dealRiver(Card c)
    {
        state.dealRiver(c);    
    }

    // Play an action from [0..2]
    public boolean tryAction(int action) {
        // Routes indices 0 to 2 to this class's own try methods, so a call/check or bet/raise made
        // through here is counted.
        assert action == 0 || action ==  1 || action == 2;
        if (action == 0) return tryFold();
        else if (action== 1) return tryCallOrCheck();
        else if (action== 2) return tryBetOrRaise();
        return false;
    }

    public boolean tryFold()
    {
        return state.tryFold();
    }

    public boolean tryCallOrCheck()
    {
        if (canCallOrCheck()) {
            // The stage is read before the action because a call that closes the round advances
            // the stage; canCallOrCheck() is false at stage 4, which keeps the index below 4.
            if (startRoundBet[getStage()] < 0) {
                startRoundBet[getStage()] = 0;
            }
            // force* is used because legality was just checked; it advances the turn without
            // touching the statistics.
            state.forceCallOrCheck();
            return true;
        }
        return false;
    }

    public boolean tryBetOrRaise()
    {
        if (canBetOrRaise()) {
            // Read before forceBetOrRaise moves the turn to the next seat.
            int currentSeat = getCurrentSeat();
            if (startRoundBet[getStage()] < 0) {
                startRoundBet[getStage()] = 1;
            }
            raiseCount[getStage()][currentSeat]++;
            // The new rank is one above the highest rank held by any other seat on this stage; for
            // example, after an opponent's rank-2 raise this raise is rank 3. The seat's own
            // earlier rank is ignored and overwritten.
            int highestPreviousRaise = -1;
            for (int i = 0; i < getNumPlayers(); i++) {
                if (i != currentSeat) {
                    if (raiseStrength[getStage()][i] > highestPreviousRaise) {
                        highestPreviousRaise = raiseStrength[getStage()][i];
                    }
                }
            }
            assert highestPreviousRaise >= 0 && (highestPreviousRaise + 1) <= 4;
	        // The first counted bet of a stage gets rank 1, because unrecorded seats hold 0.
	        raiseStrength[getStage()][currentSeat] = highestPreviousRaise + 1;
            state.forceBetOrRaise();
            return true;
        }
        return false;
    }

    public boolean completeSmallBlindAndAdvance()
    {
        return state.completeSmallBlindAndAdvance();
    }

    public boolean limpAndAdvance()
    {
        return state.limpAndAdvance();
    }

    /**
     * Call one of 3 actions [0,1,2] for (fold, call/check, bet/raise).  Writes history only.
     */
    public void doAction(int action) {
        state.doAction(action);
    }

    // Other operations - these are not counted in the raise statistics
    public void forceFold()
    {
        state.forceFold();
    }

    public void forceCallOrCheck()
    {
        state.forceCallOrCheck();
    }

    public void forceBetOrRaise()
    {
        state.forceBetOrRaise();
    }
    
    /**
     * Prints the history, then the raise counts, raise ranks and round openings for stages 0 to 3,
     * with each stage's seats in the order formatBySeat gives.
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer();

        s.append("#raises = [");
        for (int i = 0; i < 4; i++) {
            s.append("{");
            s.append(formatBySeat(raiseCount[i]));
            s.append("}");
            if (i < 3) s.append(",");
        }
        s.append("]");

        s.append("\nstrength = [");
        for (int i = 0; i < 4; i++) {
            s.append("{");
            s.append(formatBySeat(raiseStrength[i]));
            s.append("}");
            if (i < 3) s.append(",");
        }
        s.append("]");

        s.append("\nbet_to_start_rnd = [");
        for (int i = 0; i < 4; i++) {
            s.append(startRoundBet[i]);
            if (i < 3) s.append(",");
        }
        s.append("]");
        return state.getHistory() + ":\n" + s.toString() + "\n";
    }

    private String formatBySeat(int counts[])
    {
        StringBuffer s = new StringBuffer();
        // index starts one seat past the starting seat and advances before each read, so output
        // begins two seats after getStartingSeat(), one later than BettingState.toString.
        int index = nextSeat(getStartingSeat());
        for (int i = 0; i < getNumPlayers(); i++) {
            index = nextSeat(index);
            if (i != 0) s.append(",");
            s.append(counts[index]);
        }
        return s.toString();

    }

    /**
     * Runs a two-player example that logs the statistics and compares them with a copy taken
     * before the river; the asserts need -ea.
     */
    public static void runExample() 
    { // scratch-pad of usage
        int numPlayers = 2;
        int maxRaises = 5;
        int buttonSeat = 0;
        String playerNames[] = new String[] {"Phil", "Ann"};
        int playerStacks[] = new int [2];
        DealState rules = new DealState(numPlayers, maxRaises, buttonSeat, playerNames, playerStacks, true);
        rules.setLogger(Logger.getInstance());

        RoundSummary currentState = new RoundSummary(rules, 0);

        currentState.completeSmallBlindAndAdvance();
        currentState.limpAndAdvance();

        assert currentState.getStage() == 0;
        currentState.tryCallOrCheck();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        // Refused: the bet and three raises before it reached the cap of 4, so this returns false
        // and records nothing.
        currentState.tryBetOrRaise();
        currentState.tryCallOrCheck();
        Logger.getInstance().log("GameSummary:");
        Logger.getInstance().log("----------");
        Logger.getInstance().log(currentState.toString());

        assert currentState.getStage() == 1;
        assert currentState.isBoardPending();
        currentState.dealFlop(new Card("Ks"), new Card("8h"), new Card("2h"));
        assert !currentState.isBoardPending();

        assert currentState.getStage() == 1;
        currentState.tryCallOrCheck();
        currentState.tryBetOrRaise();
        currentState.tryCallOrCheck();

        assert currentState.getStage() == 2;
        assert currentState.isBoardPending();
        currentState.dealTurn(new Card("2s"));
        assert !currentState.isBoardPending();

        assert currentState.getStage() == 2;
        currentState.tryCallOrCheck();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryCallOrCheck();

        assert currentState.getStage() == 3;
        assert currentState.isBoardPending();
        currentState.dealRiver(new Card("9h"));
        assert !currentState.isBoardPending();
        assert currentState.getStage() == 3;

        // Taken before the river action, so the later logs show the copy's stage-3 opening still
        // at -1 while the original's is filled.
        RoundSummary copy = new RoundSummary(currentState);
        Logger.getInstance().log("GameSummary:");
        Logger.getInstance().log("----------");
        Logger.getInstance().log(currentState.toString());
        Logger.getInstance().log("GameSummary Copy:");
        Logger.getInstance().log("-----------------");
        Logger.getInstance().log(copy.toString());

        currentState.tryBetOrRaise();
        currentState.tryBetOrRaise();
        currentState.tryCallOrCheck();

        Logger.getInstance().log("GameSummary:");
        Logger.getInstance().log("----------");
        Logger.getInstance().log(currentState.toString());
        Logger.getInstance().log("GameSummary Copy:");
        Logger.getInstance().log("-----------------");
        Logger.getInstance().log(copy.toString());

        assert currentState.isRoundOver();
        assert currentState.isShowdown();
        assert currentState.getStage() == 4;
    }

    public static void main(String[] args)
    {
        runExample();
    }
}
