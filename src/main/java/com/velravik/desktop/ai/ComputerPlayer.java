package com.velravik.desktop.ai;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.equity.EquityCalculator;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.opponents.GuiPlayer;

import javax.swing.JPanel;

/**
 * Simple AI-managed player: estimates its equity against the pot and either folds, calls, or
 * raises.
 */
public class ComputerPlayer extends RuleBasedPlayer implements GuiPlayer {

    /**
     * Calculates and returns computed action.
     *
     * @return computed action
     */
    @Override
    public Action getAction() {
        EquityCalculator equityCalculator = new EquityCalculator();
        double maxBet = gameInfo.getAmountToCall(seat);
        double pot = gameInfo.getEligiblePot(seat); //account for splits
        // The estimate is used as the fraction of the pot this seat expects to win.
        double estimatedWinnings = equityCalculator.estimate(seat, holeCard1, holeCard2,
                gameInfo);
        // Rounds to two decimals for the log, e.g. 0.4567 is logged as 0.46.
        Messages.log(" | AIE=" + ((double) Math.round(estimatedWinnings * 100.0d) / 100.0d)
                + ", " + Action.formatCash(estimatedWinnings * (pot + maxBet)));

        // Continue when the call costs less than the expected share of the pot after calling.
        // Example: pot 90, call 10, estimate 0.2 gives 0.2 × 100 = 20, which is more than 10.
        if (maxBet < estimatedWinnings * (pot + maxBet)) {
            // A raise also needs that share to cover the call plus twice the minimum raise. With a
            // minimum raise of 10 that needs over 30, so the example only calls.
            if (maxBet + gameInfo.getMinRaise() * 2.0d
                    < estimatedWinnings * (pot + maxBet)) {
                return Action.raiseAction(maxBet, gameInfo.getMinRaise());
            }
            return Action.callAction(maxBet);
        } else {
            // Equality also folds, since the test above is strictly less than.
            return Action.foldAction(maxBet);
        }
    }

    /**
     * Always returns an empty panel, because this player is not configured through the interface.
     *
     * @return an empty panel
     */
    @Override
    public JPanel iface_getPanel() {
        return new JPanel();
    }

    /**
     * @return the player preferences
     */
    @Override
    public Preferences iface_getPreferences() {
        return preferences;
    }

}
