/*
 * A GUI-capable player that acts by fixed rules. Preflop it follows PreflopChart's code. Postflop
 * it weighs a sampled win chance in no-limit games, or a HandClassifier category in limit games.
 * holeCards stores the seat and cards and gameStartEvent stores the GameInfo, and getAction needs
 * both.
 */
package com.velravik.desktop.ai;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.handeval.HandClassifier;
import com.velravik.desktop.handgroup.PreflopChart;
import com.velravik.desktop.opponents.GuiPlayer;

import javax.swing.JPanel;

public class RuleBasedPlayer implements GuiPlayer {

    /**
     * Set by holeCards. gameInfo is set by gameStartEvent, and preferences by init.
     */
    protected int seat;
    protected Card holeCard1, holeCard2;
    protected GameInfo gameInfo;
    protected Preferences preferences;

    @Override
    public void init(Preferences pr) {
        preferences = pr;
    }

    @Override
    public void holeCards(Card hc1, Card hc2, int seat) {
        this.seat = seat;
        holeCard1 = hc1;
        holeCard2 = hc2;
    }

    @Override
    public void dealHoleCardsEvent() {}

    @Override
    public void actionEvent(int seat, Action act) {}

    @Override
    public void stageEvent(int stage) {}

    @Override
    public void showdownEvent(int seat, Card hc1, Card hc2) {}

    @Override
    public void gameStartEvent(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    @Override
    public void gameStateChanged() {}

    @Override
    public void gameOverEvent() {}

    @Override
    public void winEvent(int seat, double money, String handName) {}

    @Override
    public Action getAction() {

        if (gameInfo.isNoLimit())
          return getNoLimitAction();
        else
           return getLimitAction();
    }

    /** The preflop chart's code for the hole cards: 0 fold, 1 call, 2 raise. */
    protected int actionCode() {
        return PreflopChart.getPreflopAction(holeCard1, holeCard2, seat, gameInfo);
    }

    /**
     * Simulates 50 single-opponent hands on the current board, each with two random cards, and
     * scores a tie as half a win. For example, 30 wins and 10 ties give (30 + 5) / 50 = 0.7. In
     * random mode it returns a uniform random value instead.
     */
    private double estimateWinProbability(Card hc1, Card hc2, Hand board) {
       
        if (Messages.isRandomMode())
        	return Math.random();
           
        final int simulations = 50;
        int wins = 0, ties = 0;
        // A larger rank is a stronger hand, as the comparisons below assume.
        int myHandRank = HandEvaluator.rankHand(hc1, hc2, gameInfo.getBoard());
        Deck deck = new Deck();
        // Known board and hole cards are removed so the sampled opponent cards can't duplicate
        // them.
        deck.extractHand(gameInfo.getBoard());
        deck.extractCard(hc1);
        deck.extractCard(hc2);
        for(int i = 0; i < simulations; i++) {
            Card hc3 = deck.extractRandomCard();
            Card hc4 = deck.extractRandomCard();
            int rank = HandEvaluator.rankHand(hc3, hc4, gameInfo.getBoard());
            if (myHandRank > rank)
                wins++;
            if (myHandRank == rank)
                ties++;
            // Returning both cards keeps the deck full, so every iteration draws from the same
            // remaining cards.
            deck.replaceCard(hc3);
            deck.replaceCard(hc4);
        }
        // Dividing by 2.0 keeps the tie share fractional.
        return (wins+ties/2.0)/simulations;
    }

    public Action getNoLimitAction() {

        // In no-limit play the chart code is turned into an action, with the minimum raise as the
        // raise size.
        if (gameInfo.isPreFlop())
            return Action.getAction(PreflopChart.getPreflopAction(holeCard1, holeCard2, seat, gameInfo), gameInfo.getAmountToCall(seat), gameInfo.getMinRaise());
        else
        if (gameInfo.isPostFlop()) {
            double winProb = estimateWinProbability(holeCard1, holeCard2, gameInfo.getBoard());
            // Each tier's random check is independent, so a strong hand that fails one check falls
            // to the lower tiers. For example, at 0.9 it bets half the pot with chance 0.2, then
            // twice the minimum raise with chance 0.2, then the minimum raise in the 0.8 and 0.65
            // tiers, and otherwise checks.
            if (gameInfo.getAmountToCall(seat)==0.0) { // No action facing us
                if (winProb>=0.95 && Math.random()<0.5)
                    return Action.betAction(gameInfo.getMainPotSize());
                if (winProb>=0.85) {
                    if (Math.random()<0.2)
                        return Action.betAction(0.5*gameInfo.getMainPotSize());
                    if (Math.random()<0.2)
                        return Action.betAction(2.0*gameInfo.getMinRaise());
                }
                if (winProb>=0.8 && Math.random()<0.25)
                    return Action.betAction(gameInfo.getMinRaise());
                if (winProb>=0.65 && Math.random()<0.25)
                    return Action.betAction(gameInfo.getMinRaise());
            } else {
                // Somebody bets or raises
                if (winProb>=0.9 && Math.random()<0.25)
                    return Action.raiseAction(gameInfo.getAmountToCall(seat), 0.5*gameInfo.getMainPotSize());
                // Hands of at least 0.8 that skip the raise still call. Hands from 0.7 up to 0.8
                // call only bets of at most ten big blinds.
                if (winProb>=0.8)
                    return Action.callAction(gameInfo.getAmountToCall(seat));
                if (winProb>=0.7 && gameInfo.getAmountToCall(seat)<=10*gameInfo.getBigBlindSize())
                    return Action.callAction(gameInfo.getAmountToCall(seat));
            }
        }

        // Reached by weak postflop hands and by any stage that is neither preflop nor postflop. It
        // checks when there is nothing to call and folds otherwise.
        return Action.checkOrFoldAction(gameInfo.getAmountToCall(seat));
    }

    public Action getLimitAction() {

        // In limit play the current bet size serves as the raise amount.
        if(gameInfo.isPreFlop())
            return Action.getAction(PreflopChart.getPreflopAction(holeCard1, holeCard2, seat, gameInfo), gameInfo.getAmountToCall(seat), gameInfo.getCurrentBetSize());
        else
        if (gameInfo.isPostFlop()) {

              // Board plus both hole cards. Postflop that is at least 3 + 2 = 5 cards, which the
              // assert expects.
              Hand cards = new Hand(gameInfo.getBoard());
              cards.addCard(holeCard1);
              cards.addCard(holeCard2);
              
              assert cards.size()>=5;
              
              // Category of the hole cards combined with the board
              int rank = HandClassifier.classify(cards);
              
              if (gameInfo.getAmountToCall(seat)==0.0) { // No action facing us            
                    // Any category of 1 or more opens with one fixed bet.
                    if (rank>=1)
                       return Action.betAction(gameInfo.getCurrentBetSize());
              } else {
                    // Opponent bets or raises
                    if (rank>=3)
                        return Action.raiseAction(gameInfo.getAmountToCall(seat), gameInfo.getCurrentBetSize());
                    // Category 2 calls any bet. Category 1 calls only when the amount owed is at
                    // most one big blind.
                    if (rank>=2)
                        return Action.callAction(gameInfo.getAmountToCall(seat));
                    if (rank>=1 && gameInfo.getAmountToCall(seat)<=gameInfo.getBigBlindSize())
                        return Action.callAction(gameInfo.getAmountToCall(seat));
                }
            }
        
        return Action.checkOrFoldAction(gameInfo.getAmountToCall(seat));
         
    }
    
    @Override
    public JPanel iface_getPanel() {
        // A fresh empty panel on every call, so this player shows no settings.
        return new JPanel();
    }

    @Override
    public Preferences iface_getPreferences() {
        return preferences;
    }
}
