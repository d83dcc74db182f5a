/*
 * Adds a simulation step to the rule-based player. Preflop uses the inherited action code, sized
 * and passed through ActionLimiter. Zip mode defers to the parent's getAction, and every other
 * case runs PokerSimulation from the current game state.
 */
package com.velravik.desktop.equity;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.ai.ActionLimiter;
import com.velravik.desktop.ai.RuleBasedPlayer;
import com.velravik.desktop.simulation.PokerSimulation;

public class SimulatingPlayer extends RuleBasedPlayer
{
    private final static int SIMULATION_COUNT = 2000;

    public SimulatingPlayer(Preferences prefs)
    {
        init(prefs);
    }

    @Override
    public void init(Preferences prefs)
    {
        super.init(prefs);
    }

    @Override
    public synchronized Action getAction() 
    {
        int triangle = gameInfo.getNumRaises() != 0 ? 0 : 1;

        // Stage 0 is treated as preflop, where no simulation runs.
        if (gameInfo.getStage() == 0)
        {
            return ActionLimiter.limitAction(Action.getAction(actionCode(), gameInfo.getAmountToCall(seat),
                    gameInfo.getCurrentBetSize()), seat, holeCard1, holeCard2, gameInfo);
        }
        if (gameInfo.isZipMode())
            return super.getAction();

        else
        {
            // Runs only outside preflop and zip mode.
            return simulate();
        }
    }

    private Action simulate()
    {
        PokerSimulation sim = new PokerSimulation(gameInfo);

        for(int i=0; i<100; i++)
        {
            sim.playHand();
            sim.getGame().getPlayer(seat).getBankRoll();
        }
        // Plays 100 simulated hands and then returns a check-or-fold action for the current amount
        // to call.
        return Action.checkOrFoldAction(gameInfo.getAmountToCall(seat));
    }
    
}
