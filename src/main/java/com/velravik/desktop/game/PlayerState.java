/*
 * Keeps one player's chip accounting for a hand and answers the PlayerInfo questions from it.
 * Chips move only through commit, refund and win, each rounded with HandState.round, so bankRoll,
 * amountInPot and the split of amountInPot into live roundBet and deadMoney stay in step.
 * startHand must run before each hand, since it clears those totals and takes the current bankRoll
 * as the starting stack. The stage and the amount to call are read from the owning HandState,
 * which nothing here changes.
 */
package com.velravik.desktop.game;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.PlayerInfo;

/**
 * One seated player's part of the game that a {@link HandState} runs: the chips behind, the chips
 * put in this hand and in this betting round, and whether the player is dealt in, has folded, has
 * acted this round or sits out. A player with no chips behind is all in.
 */
public class PlayerState implements PlayerInfo {

    /**
     * The hand this player belongs to, read only for the stage and the amount to call.
     */
    private final HandState hand;
    private final String name;
    private final int seat;
    /**
     * Chips behind; at zero or below the player counts as all in.
     */
    private double bankRoll;
    private double startingStack;
    /** Everything put in this hand: antes, dead blinds and bets. */
    private double amountInPot;
    /** The live bets of this round, the part that counts towards calling. */
    double roundBet;
    /** The ante and dead blinds of this hand, which count towards no call. */
    private double deadMoney;
    /**
     * The sum of the pot shares paid through win in this hand.
     */
    private double amountWon;
    private boolean inGame;
    boolean folded;
    /** Has acted of free will in this betting round; posting a blind is no act. */
    boolean acted;
    private boolean sittingOut;
    /**
     * Null until reveal is called; startHand sets it back to null.
     */
    private Hand revealedHand;

    PlayerState(HandState hand, String name, int seat) {
        this.hand = hand;
        this.name = name;
        this.seat = seat;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSeat() {
        return seat;
    }

    @Override
    public double getBankRoll() {
        return bankRoll;
    }

    public void setBankRoll(double bankRoll) {
        // Rounding here keeps stacks set from outside on the same grid as the chips that commit,
        // refund and win move.
        this.bankRoll = HandState.round(bankRoll);
    }

    public void setStack(double stack) {
        setBankRoll(stack);
    }

    public void addChips(double chips) {
        setBankRoll(bankRoll + chips);
    }

    /** The stack the hand started with; a replayed hand starts from it. */
    public void setStartingStack(double stack) {
        startingStack = stack;
        setBankRoll(stack);
    }

    @Override
    public double getAmountInPot() {
        return amountInPot;
    }

    /** This round's bets, with the ante included before the flop. */
    @Override
    public double getAmountInPotThisRound() {
        // Example: at stage 0 an ante of 0.25 posted dead and a big blind of 1 posted live give
        // 1.25; at any later stage only roundBet counts.
        return roundBet + (hand.getStage() == 0 ? deadMoney : 0);
    }

    @Override
    public double getAmountToCall() {
        return hand.getAmountToCall(seat);
    }

    @Override
    public Hand getRevealedHand() {
        return revealedHand;
    }

    void reveal(Card c1, Card c2) {
        revealedHand = new Hand();
        revealedHand.addCard(c1);
        revealedHand.addCard(c2);
    }

    /** Dealt into the hand; a player who folds stays in game until the next hand starts. */
    @Override
    public boolean inGame() {
        return inGame;
    }

    public void setInGame(boolean inGame) {
        this.inGame = inGame;
    }

    public void setActive(boolean active) {
        setInGame(active);
    }

    /** Dealt in and not folded. */
    public boolean isActive() {
        return inGame && !folded;
    }

    /** A replayed player without hole cards was not dealt in. */
    public void setHasHoleCards(boolean hasHoleCards) {
        setInGame(hasHoleCards);
    }

    @Override
    public boolean isAllIn() {
        // Only the stack is checked, so a player with nothing behind reads as all in whether or
        // not it is dealt in.
        return bankRoll <= 0;
    }

    @Override
    public boolean isCommitted() {
        // Commitment is reported as the acted flag, so a player who only posted a blind is not
        // committed.
        return acted;
    }

    @Override
    public boolean isSittingOut() {
        return sittingOut;
    }

    public void setSittingOut(boolean sittingOut) {
        this.sittingOut = sittingOut;
    }

    /** What the hand won less what was put in it. */
    public double getNetGain() {
        // Example: 3 put in and 7.5 won give 4.5; a player who folded and won nothing shows minus
        // what went in.
        return HandState.round(amountWon - amountInPot);
    }

    public void setAmountWon(double amount) {
        amountWon = amount;
    }

    double getAmountWon() {
        return amountWon;
    }

    public double getStartingStack() {
        return startingStack;
    }

    /** Clears the last hand and deals the player in when told to. */
    void startHand(boolean dealtIn) {
        amountInPot = 0;
        roundBet = 0;
        deadMoney = 0;
        amountWon = 0;
        folded = false;
        acted = false;
        revealedHand = null;
        // Taken after chips added between hands, so the net gain of this hand starts from here.
        startingStack = bankRoll;
        inGame = dealtIn;
    }

    /** Moves up to amount from the stack into the pot and gives what moved. */
    double commit(double amount, boolean live) {
        // Capping at bankRoll makes a short stack go all in rather than below zero: asking 10 with
        // 6 behind pays 6 and leaves 0.
        double paid = HandState.round(Math.min(amount, bankRoll));
        bankRoll = HandState.round(bankRoll - paid);
        amountInPot = HandState.round(amountInPot + paid);
        // Live chips count towards calls this round; dead chips only grow amountInPot.
        if (live) {
            roundBet = HandState.round(roundBet + paid);
        } else {
            deadMoney = HandState.round(deadMoney + paid);
        }
        return paid;
    }

    /** Gives back chips that nobody called. */
    void refund(double amount) {
        bankRoll = HandState.round(bankRoll + amount);
        amountInPot = HandState.round(amountInPot - amount);
        // roundBet is floored at zero while the stack and amountInPot take the whole amount.
        // Example: roundBet 4 and a refund of 6 leave roundBet at 0.
        roundBet = Math.max(0, HandState.round(roundBet - amount));
    }

    void win(double amount) {
        bankRoll = HandState.round(bankRoll + amount);
        // Raising both totals lets getNetGain count every pot share.
        amountWon = HandState.round(amountWon + amount);
    }

    @Override
    public String toString() {
        return name + " " + bankRoll;
    }
}
