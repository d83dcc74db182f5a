/*
 * Adapts a PlayerModel's strategy to the Meerkat Player callbacks. gameStartEvent stores the
 * GameInfo. holeCards records the seat and the cards and, when no model was given, looks one up
 * for that seat. getAction turns the strategy's choice into an Action and passes it through
 * ActionLimiter. When no model was supplied, gameStartEvent must run before holeCards, because the
 * lookup reads the stored GameInfo.
 */
package com.velravik.desktop.equity;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.ai.ActionLimiter;
import com.velravik.desktop.core.analysis.HandAnalyzer;
import com.velravik.desktop.core.analysis.PlayerModel;

public class BotPlayer implements Player 
{
    private PlayerModel model;
    private Card holeCard1;
    private Card holeCard2;
    private int seat;
    private GameInfo gameInfo;

    public BotPlayer()
    {
       
    }

    public BotPlayer(PlayerModel model)
    {
        this.model = model;
    }

    @Override
    public void init(Preferences preferences)
    {
    }

    @Override
    public void holeCards(Card card, Card card1, int i)
    {
        seat = i;
        holeCard1 = card;
        holeCard2 = card1;
        // A model passed to the constructor is kept. Otherwise the analyzer for the current game
        // supplies the model for this seat, and the lookup runs only while the field is still
        // null.
        if(model == null)
            model = HandAnalyzer.forGame(gameInfo).getPlayerModel(i);
    }

    @Override
    public Action getAction()
    {
        // Sizes the chosen action with this seat's amount to call and the current bet size, then
        // lets ActionLimiter adjust it using the hole cards and game state. holeCards must have
        // run first so that model and seat are set.
        return ActionLimiter.limitAction(
                Action.getAction(model.getStrategy().chooseAction(), 
                    gameInfo.getAmountToCall(seat), gameInfo.getCurrentBetSize()), seat, 
                    holeCard1,holeCard2, gameInfo);
    }

    @Override
    public void actionEvent(int seat, Action action)
    {
    }

    @Override
    public void stageEvent(int stage)
    {
    }

    @Override
    public void showdownEvent(int seat, Card card, Card card2)
    {
    }

    @Override
    public void gameStartEvent(GameInfo gameInfo)
    {
        this.gameInfo = gameInfo;
    }

    @Override
    public void gameOverEvent()
    {
    }

    @Override
    public void winEvent(int seat, double amount, String handName)
    {
    }

    @Override
    public void dealHoleCardsEvent()
    {
    }

    @Override
    public void gameStateChanged()
    {

    }
}
