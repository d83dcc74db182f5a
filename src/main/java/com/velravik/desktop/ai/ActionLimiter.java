package com.velravik.desktop.ai;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.HandEvaluator;
import com.velravik.desktop.core.analysis.HandAnalyzer;

/**
 * Post-processes a player action to enforce simple betting-sanity rules: a fold is downgraded to a
 * check when checking is free, a bet/raise is downgraded to a call when raising is impossible, and
 * once four raises have been made a raise is downgraded to a call unless it is on the river with
 * the nuts.
 */
public class ActionLimiter {

    /**
     * Limits the given action.
     *
     * @param action        raw player action
     * @param seat          acting seat
     * @param holeCard1     first hole card
     * @param holeCard2     second hole card
     * @param gameInfo      current game information
     * @return limited action
     */
    public static Action limitAction(Action action, int seat, Card holeCard1, Card holeCard2,
            GameInfo gameInfo) {
        double maxBet = gameInfo.getAmountToCall(seat);
        // With nothing to call, checking is free, so a fold becomes a check.
        if ((action.isFold()) && (maxBet == 0.0d)) {
            action = Action.checkAction();
        } else if (action.isBetOrRaise() && !gameInfo.canRaise(seat)) {
            // The replacement call uses the call amount read before any conversion.
            action = Action.callAction(maxBet);
        }
        // Only raises are capped here; a plain bet passes through unchanged.
        if (action.isRaise() && gameInfo.getNumRaises() >= 4) {
            // Preflop, the cap applies whatever the hand.
            if (gameInfo.isPreFlop()) {
                action = Action.callAction(maxBet);
            } else if (HandEvaluator.isTheNuts(holeCard1, holeCard2, gameInfo.getBoard(),
                    HandAnalyzer.analyze(gameInfo).nutsArgument()) && gameInfo.isRiver()) {
                // Raise with the nuts on the river: keep it.
            } else {
                // Any other raise after the cap becomes a call, including a nut hand before the
                // river.
                action = Action.callAction(maxBet);
            }
        }
        return action;
    }

}
