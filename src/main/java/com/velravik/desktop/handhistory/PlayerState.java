/*
 * Tracks one seat's part in a parsed hand: starting stack, chips committed, dead blind, hole cards
 * and one action list per betting round. It reads and updates the owning HandRecord's blinds,
 * current and previous bets and stage. recordAction turns a one-letter code plus an amount into
 * Action objects, caps them at the remaining stack and appends them to the list for the table's
 * stage. collectBet moves a street's bet into the pot total, and nextAction replays the recorded
 * actions through a round/action cursor. Inconsistencies are reported to the table, prefixed with
 * the player's name.
 */
package com.velravik.desktop.handhistory;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.velravik.desktop.ui.common.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PlayerState {
    private String name;
    private int seat;
    private double startingStack;
    private double amountInPot;
    private double deadBlind;


    /**
     * Name and starting stack are set later through setName and setStartingStack; sameAs
     * dereferences the name, so it must be set before that call.
     */
    public PlayerState(HandRecord hr, int player) {
        seat = -1;
        this.seat = player;
        actions = new ArrayList();
        totalBet = 0;
        currentBet = 0;
        amountInPot = 0;
        deadBlind = 0;
        table = hr;
    }

    /**
     * Names must match ignoring case, and both players must agree on whether round 0 has an
     * action; if neither has one, that alone decides. Otherwise money in hand may differ by at
     * most the table rake. The loop walks the argument's action lists and indexes this player's at
     * the same positions, so this player needs at least as many entries in each. Hole cards and
     * tag are compared only where the argument has them.
     */
    public boolean sameAs(PlayerState player) {
        if (!player.name.equalsIgnoreCase(name)) return false;
        if (player.hasHoleCards() != hasHoleCards()) return false;
        if (!player.hasHoleCards()) return true;

        
        if (ImageLoader.compare(player.startingStack, startingStack) != 0) return false;
        if (ImageLoader.compare(Math.abs(player.getMoneyInHand() - (getMoneyInHand())),table.getRake()) > 0) return false;
        for (int i = 0; i < player.actions.size(); i++) {
            for (int j = 0; j < ((List) player.actions.get(i)).size(); j++) {
                if (!((Action) ((List) player.actions.get(i)).get(j)).equivalent((Action) ((List) actions.get(i)).get(j)))
                    return false;
            }
        }
        if (player.holeCard1 != null && !player.holeCard1.equals(holeCard1)) return false;
        if (player.holeCard2 != null && !player.holeCard2.equals(holeCard2)) return false;
        if (ImageLoader.compare(player.currentBet, currentBet) != 0) return false;
        if (player.sittingOut != sittingOut) return false;
        if (player.inHand != inHand) return false;
        if (player.postedBlinds != postedBlinds) return false;
        if (player.tag != null && !player.tag.equalsIgnoreCase(tag)) return false;
        if (player.roundIndex != roundIndex) return false;
        return player.actionIndex == actionIndex;
    }

    @Override
    public String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(name + " " + startingStack + " ");
        stringbuffer.append("{" + holeCard1 + "," + holeCard2 + "} ");
        for (int i = 0; i < actions.size(); i++) {
            List list = (List) actions.get(i);
            for (int l = 0; l < list.size(); l++)
                stringbuffer.append(list.get(l));

            if (list.size() > 0)
                stringbuffer.append("/");
        }

        stringbuffer.append(" $");
        stringbuffer.append(getMoneyInHand());
        return stringbuffer.toString();
    }

    /**
     * Adds at most one empty list per call. With two lists and stage 3, one list is added, get(3)
     * fails, and the null return makes recordAction drop the action.
     */
    private List currentRoundActions() {
        if (actions.size() < table.getStage() + 1)
            actions.add(new ArrayList());
        try {
            return (List) actions.get(table.getStage());
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private double remainingStack() {
        return startingStack - amountInPot - deadBlind;
    }

    /**
     * With a starting stack of 10 and 4 already in the pot, a call of 8 commits 6; the table's
     * previous bet rises to at least that.
     */
    private double callBet(double callBet) {
        currentBet = Math.min(callBet, remainingStack());
        double newCommittedBet = Math.max(table.getPreviousBet(), currentBet);
        table.setPreviousBet(newCommittedBet);

        return currentBet;
    }

    private double betAmount(double amount) {
        return commitAmount(amount,true);
    }

    /**
     * If the stack is short and isBigBlind is set, the table bet still becomes the full amount,
     * the previous bet drops to the short commitment, and the normal update is skipped. Otherwise
     * the previous bet becomes min(table bet, amount) and the table bet becomes the larger of the
     * two: a table bet of 2 and an amount of 6 end as 2 and 6.
     */
    private double commitAmount(double amount, boolean isBigBlind) {
        currentBet = Math.min(amount, remainingStack());
        if (currentBet != amount) {
            if (!isBigBlind) {
                logError("current bet is greater than max bet");
            }
            else
            {
                table.setCurrentBet(amount);
                table.setPreviousBet(Math.min(table.getPreviousBet(), currentBet));
                return currentBet;
            }
        }
        if (ImageLoader.compare(table.getPreviousBet(), currentBet) > 0) {
            logError("bet is less than called");
        }
        double prevBet = Math.min(table.getCurrentBet(), amount);
        table.setPreviousBet(prevBet);

        double currentCommittedBet = Math.max(table.getCurrentBet(), amount);
        table.setCurrentBet(currentCommittedBet);

        return currentBet;
    }

    /**
     * Several codes are rewritten into others before dispatch (P, s, z, b, y, A), so the later
     * branches see the rewritten code.
     */
    public void recordAction(String s, double amount) {
        Action a;
        if (Double.isNaN(amount)) {
            logError("bet is NaN");
        }
        List arraysList = currentRoundActions();
        if (arraysList == null) return;
        // A generic post is classified by size in this order. With blinds 1 and 2: 2 gives B, 1
        // gives d, 3 gives D, 0.5 gives B and 2.5 gives D. A post of 4 is logged, stays P, and
        // ends in the unhandled-action error.
        if (s.equals("P")) {
            if (ImageLoader.compare(amount, table.getBigBlind()) == 0) s = "B";
            else if (amount == table.getSmallBlind()) s = "d";
            else if (ImageLoader.compare(amount, table.getSmallBlind() + table.getBigBlind()) == 0) s = "D";
            else if (ImageLoader.compare(amount, table.getBigBlind()) < 0) s = "B";
            else if (ImageLoader.compare(amount, table.getBigBlind() + table.getSmallBlind()) < 0) s = "D";
            else logError("posting more than double blinds");
        }

        if (s.equals("s") || s.equals("z")) {
            // Only the table's small-blind seat posts a real small blind, and it uses the table's
            // size rather than amount; any other seat's small post becomes a dead post of amount.
            if (table.getSmallBlindSeat() == seat) {
                setInHand(true);
                double smallBlind = table.getSmallBlind();
                if (smallBlind == -1d) logError("small blind not set");
                arraysList.add(Action.smallBlindAction(commitAmount(smallBlind,true)));
                return;
            } else {
                s = "d";
            }
        }
        else if (s.equals("B") || s.equals("Z")) {
            // The big blind always commits the table's big-blind size and ignores amount, which is
            // why the implied post below can pass 0.
            this.setPostedBlinds(true);
            double bb = table.getBigBlind();
            if(bb == -1) logError("big blind not set");
            a = Action.bigBlindAction(commitAmount(bb,true));
            arraysList.add(a);
            return;
        }
        if (s.equals("d")) {
            setInHand(true);
            // deadBlind is replaced rather than added to, and it reduces both the remaining stack
            // and the money in hand.
            deadBlind = amount;
            a = Action.postDeadBlindAction(amount);
            arraysList.add(a);
            return;
        }
        if (s.equals("D")) {
            setInHand(true);
            setPostedBlinds(true);
            if (ImageLoader.compare(table.getSmallBlind() + table.getBigBlind(), amount) != 0)
                logError("double posting ammount expected is not small + big");
            deadBlind = table.getSmallBlind();
            a = Action.postDeadBlindAction(table.getSmallBlind());
            arraysList.add(a);
            double bb = table.getBigBlind();
            if(bb == -1) logError("big blind not set");
            a = Action.bigBlindAction(commitAmount(bb,true));
            arraysList.add(a);
            return;
        } else if (s.equals("f")) {
            a = Action.foldAction(table.getCurrentBet());
            arraysList.add(a);
            return;
        } else if (!s.equals("c") && !s.equals("W")) {
            if (s.equals("k") || s.equals("w")) {
                if (!(table.getCurrentBet() == 0) && table.getStage() != 0){
                    logError("check when bet is non 0");
                }
                else if(!(table.getCurrentBet() == 0) && table.getStage() == 0){
                    // The outer test passes when round 0 has no action yet or blinds were posted.
                    // Combined with the inner test, the implied B is therefore recorded only when
                    // round 0 has no action; that call also makes hasHoleCards true, so it happens
                    // once.
                    if(!(hasHoleCards() && !hasPostedBlinds())){
                        if(table.getCurrentBet() == table.getBigBlind()){
                            // a pre-flop check at the big blind size implies the blind was posted
                            if(!hasHoleCards() || !hasPostedBlinds()){
                                recordAction("B",0);
                            }
                        }
                        else{
                            logError("check when bet is non size of big blind (pre flop)");
                        }
                    }
                    else{
                        logError("check when bet is non 0 (pre flop)");
                    }
                }
                a = Action.checkAction();
                arraysList.add(a);
                return;
            }
            if (s.equals("b") || s.equals("y")) {
                // A bet into an existing bet becomes R, so amount is then read as an addition to
                // this player's current bet.
                if (table.getCurrentBet() > 0)
                    s = "R";
                else {
                    a = Action.betAction(betAmount(amount));
                    arraysList.add(a);
                    return;
                }
            }
            if (s.equals("A")) {
                // Example: table bet 10 and current bet 2. An all-in of 5 gives 7, which does not
                // exceed 10, so it is a call capped at the remaining stack; an all-in of 9 would
                // become a raise of 1.
                if ((currentBet + amount) - table.getCurrentBet() > 0)
                    s = "R";
                else {
                    a = Action.callAction(callBet(table.getCurrentBet()));
                    arraysList.add(a);
                    return;
                }
            }
            boolean raise = false;
            double raiseOf = 0;
            // m reads amount as the new total, so 8 over a bet of 4 is a raise of 4. r reads
            // amount as the increment itself. R adds amount to this player's current bet and then
            // subtracts the table bet.
            if(s.equals("m"))
            {
                raise = true;
                raiseOf = amount - table.getCurrentBet();
            }
            else if (s.equals("r")) {
                raise = true;
                raiseOf =  amount;
            }
            else if (s.equals("R")) {
                raise = true;
                raiseOf = (currentBet + amount) - table.getCurrentBet();
            }
            if (raise) {
                if (ImageLoader.compare(raiseOf, remainingStack() - table.getCurrentBet()) > 0)
                    logError("max raiseOf is greater than max bet");
                // The new table bet is the old one plus raiseOf, and the Action records the bet
                // that was faced.
                double oldBet = table.getCurrentBet();
                double previousBet = oldBet;
                betAmount(oldBet + raiseOf);
                a = Action.raiseAction(previousBet, raiseOf);
                arraysList.add(a);
                return;
            } else {
                logError("unhandle action: " + s);
                return;
            }
        } else {
            a = Action.callAction(callBet(table.getCurrentBet()));
            arraysList.add(a);
            return;
        }
    }

    // only lowers the current bet, never raises it
    public void setCurrentBet(double amount) {
        if (ImageLoader.compare(currentBet, amount) > 0) {
            currentBet = amount;
            return;
        } else {
            return;
        }
    }

    /**
     * Moves this street's bet into the pot total and zeroes it; a total above the starting stack
     * is logged.
     */
    public void collectBet() {
        amountInPot += currentBet;
        if (ImageLoader.compare(amountInPot, startingStack) > 0) logError("more money in pot than starting bankroll");
        currentBet = 0;
    }

    public double getCurrentBet() {
        return currentBet;
    }

    public void addHoleCard(Card holeCard) {
        if (holeCard1 == null)
            holeCard1 = holeCard;
        else if (holeCard2 == null)
            holeCard2 = holeCard;
        else
            logError("players cards already set");
    }

    public void setHoleCards(Card cardA, Card cardB) {
        holeCard1 = cardA;
        holeCard2 = cardB;
    }

    public Card getHoleCard(int nCard) {
        if (nCard == 1)
            return holeCard1;
        if (nCard == 2)
            return holeCard2;
        else
            return null;
    }

    /**
     * Tests only whether round 0 has a recorded action; the card fields are not consulted.
     */
    public boolean hasHoleCards() {
        return getAction(0, 0) != null;
    }

    public Action getAction(int roundNum, int actionNum) {
        if (roundNum >= actions.size())
            return null;
        List a = (List) actions.get(roundNum);
        if (actionNum >= a.size())
            return null;
        else
            return (Action) a.get(actionNum);
    }

    /**
     * The cursor starts at round -1, so the first call must pass 0. Asking for the next round
     * moves to its first action, asking for the same round moves one action on, and any other
     * round returns null without moving. Past the end of a list it returns null, but the cursor
     * has already advanced.
     */
    public Action nextAction(int nextRoundIndex) {
        Action action = null;
        if (nextRoundIndex - 1 == roundIndex) {
            roundIndex = nextRoundIndex;
            actionIndex = 0;
        } else if (nextRoundIndex == roundIndex)
            actionIndex++;
        else
            return action;
        try {
            action = (Action) ((List) actions.get(nextRoundIndex)).get(actionIndex);
        } catch (IndexOutOfBoundsException e) {
            return action;
        }
        return action;
    }

    public boolean isLastAction() {
        return roundIndex == actions.size() - 1 && actionIndex == ((List) actions.get(roundIndex)).size() - 1;
    }

    public Action getRiverAction() {
        if (roundIndex == 3)
            return (Action) ((List) actions.get(3)).get(actionIndex);
        else
            return null;
    }

    public double getAmountInPot() {
        return amountInPot;
    }


    public double getStartingStack() {
        return startingStack;
    }


    double getStackRatio(double blind) {
        return getMoneyInHand() / blind;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }


    public void addTotalBet(double amount){
        totalBet += amount;
    }

    public double getTotalBet() {return totalBet;}

    public double getMoneyInHand() {
        return totalBet - amountInPot - deadBlind;
    }

    public boolean hasPostedBlinds() {
        return postedBlinds;
    }

    public void setPostedBlinds(boolean postedBlinds) {
        this.postedBlinds = postedBlinds;
    }

    public boolean isSittingOut() {
        return sittingOut;
    }

    public void setSittingOut(boolean sittingOut) {
        this.sittingOut = sittingOut;
    }

    public boolean isInHand() {
        return inHand;
    }

    public void setInHand(boolean inHand) {
        this.inHand = inHand;
    }

    private void logError(String error) {
        table.addError("(" + getName() + "): " + error);
    }

    /**
     * True once pot chips plus the dead blind reach the starting stack.
     */
    public boolean isAllCommitted() {
        if (ImageLoader.compare(amountInPot + deadBlind, startingStack) > 0)
            logError("has more chips in pot than starting chips");
        return ImageLoader.compare(startingStack, amountInPot + deadBlind) <= 0;
    }

    void setStartingStack(double totalStack) {
        startingStack = totalStack; 
                
    }

    /**
     * hasHoleCards is tested first, so getAction(0, 0) is non-null before getType is read. The
     * player must also start with at most the given big blind, have exactly one round 0 action and
     * have none in round 1.
     */
    public boolean isAllInCall(double handBigBlindSize) {
        return hasHoleCards() && startingStack <= handBigBlindSize && (getAction(0, 0).getType() == 5 || getAction(0, 0).getType() == 6) && getAction(0, 1) == null && getAction(1, 0) == null;
    }

    private HandRecord table;
    private String tag;
    /**
     * -1 until nextAction is first called.
     */
    private int roundIndex = -1;
    private int actionIndex;
    private Card holeCard1;
    private Card holeCard2;
    /**
     * One list per betting round, indexed by the table's stage.
     */
    private List actions;
    boolean postedBlinds;
    boolean sittingOut;
    boolean inHand;
    private double currentBet;
    private double totalBet;

}
