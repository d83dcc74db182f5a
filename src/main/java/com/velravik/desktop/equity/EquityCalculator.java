/*
 * Estimates the equity of two hole cards by Monte Carlo sampling against opponents drawn from
 * weighted hand ranges. Ranges come either from the player models of the other active seats
 * (estimate) or from one range repeated n times (estimateWithRange), and they sit in parallel
 * arrays that the sampling loops read. Each sample deals opponent hands and any missing board
 * cards, then weights the sample by how likely each opponent's range makes that hand. handShare
 * supplies the pot share that is added. weightedSum and totalWeight persist between calls, so
 * getEquity reports the last estimate.
 */
package com.velravik.desktop.equity;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.biotools.meerkat.util.NChoose2IntTable;
import com.velravik.desktop.core.analysis.HandAnalyzer;
import com.velravik.desktop.core.analysis.HandRange;

public class EquityCalculator
{
    private NChoose2IntTable rankTable;
    /**
     * Scratch storage for the two card indices dealt to each opponent in the current sample.
     * handShare reads it, and its length sets how many opponents are compared.
     */
    private int[][] opponentHands;
    /**
     * Total weight of each opponent's range. Dividing a hand's weight by it gives that hand's
     * share of the range.
     */
    private double[] opponentWeights;
    private HandRange[] opponentRanges;
    private double weightedSum = 0;
    private double totalWeight = 0;

    public EquityCalculator()
    {
    }
    
    private void setOpponents(int activeSeat, GameInfo gameInfo)
    {
        // Leaves out the hero: with four active players, three opponent slots are built.
        int numActivePlayers = gameInfo.getNumActivePlayers()-1;
        int cnt = 0;
        HandAnalyzer analyzer = HandAnalyzer.forGame(gameInfo);
        opponentHands = new int[numActivePlayers][2];
        opponentWeights = new double[numActivePlayers];
        opponentRanges = new HandRange[numActivePlayers];
        
        // Fills the slots in seat order and stops once every slot is filled.
        for(int i = 0; i < gameInfo.getNumSeats() && cnt < numActivePlayers; i++)
        {
            if(i != activeSeat && gameInfo.isActive(i))
            {
                opponentRanges[cnt] = analyzer.getPlayerModel(i).getRange();
                opponentWeights[cnt] = opponentRanges[cnt].getTotalWeight();
                cnt++;
            }
        }
    }
    
    public void setOpponentRange(HandRange range, int n)
    {
        opponentHands = new int[n][2];
        opponentWeights = new double[n];
        opponentRanges = new HandRange[n];
        double w = range.getTotalWeight();
        
        for(int i = 0; i < n; i++)
        {
            opponentRanges[i] = range;
            opponentWeights[i] = w;
        }
    }
    
    public double estimateWithRange
        (
        int numberOfOpponents, HandRange theirRange, 
        Card c1, Card c2, Hand board)
    {
        // The board passed in is kept, and only the missing cards are dealt. The rank table is
        // cleared, so each hand is evaluated directly.
        setOpponentRange(theirRange, numberOfOpponents);
        double e = estimateRandomBoard(numberOfOpponents, c1, c2, board);
        return e;
    }

    public double estimate
        (
        int activeSeat, Card mycard1, Card mycard2, GameInfo gameInfo)
    {
        int npla = gameInfo.getNumActivePlayers()-1;
        // Returns -1 before touching any array when the hero has no active opponent or is not
        // active.
        if(!(npla > 0 && gameInfo.isActive(activeSeat))) return -1;
        setOpponents(activeSeat, gameInfo);
        double e = 0;

        // Preflop uses direct evaluation. Later streets sample runouts and read ranks from a
        // per-runout table.
        if(gameInfo.isPreFlop())
        {
            e = estimateRandomBoard(npla, mycard1, mycard2, gameInfo.getBoard());
        }
        else
        {
            e = estimateBySampling(npla, mycard1, mycard2, gameInfo);
        }
        return e;
    }
    
    public double estimateBySampling
        (
        int npla, Card mycard1, Card mycard2, GameInfo gameInfo)
    {
        boolean done = false;
        weightedSum = 0;
        totalWeight = 0;
        int max_loops = 30000;
        int loops = 0;
        
        // Each dealt runout is reused for 500 opponent deals. The outer loop ends only once loops
        // exceeds 30000, so it samples 61 runouts and 30500 deals, even on the river where no card
        // is dealt.
        int number_of_turns = 500;
        Hand board = gameInfo.getBoard();
        Deck deck = new Deck();
        Deck copy_deck = new Deck();
        deck.extractCard(mycard1);
        deck.extractCard(mycard2);
        deck.extractHand(board);
        int needed = 5 - board.size();
        
        while(!done)
        {
            Hand newcomm = new Hand();
            for(int i = 0; i < needed; ++i)
            {
                // Dealt cards leave deck and are put back below, so deck and board end as they
                // began.
                int idx = deck.dealCard().getIndex();
                board.addCard(idx);
                newcomm.addCard(idx);
            }
            newcomm.sort();
            
            // Rank table for the completed board. rankOf reads hand ranks from it instead of
            // evaluating each hand.
            rankTable = 
                HandAnalyzer.forGame(gameInfo).getRankTable(board, newcomm.toString());
            
            for(int c = 0; c < number_of_turns; ++c)
            {
                // Opponents are dealt from a fresh copy each time, so the runout deck stays
                // intact.
                copy_deck.copy(deck);
                
                double w20 = 1;
                for(int i = 0; i < npla; ++i)
                {
                    opponentHands[i][0] = copy_deck.dealCard().getIndex();
                    opponentHands[i][1] = copy_deck.dealCard().getIndex();
                    
                    // Example: a hand weighted 0.5 in a range of total 100 contributes a factor of
                    // 0.005. One opponent holding a zero-weight hand makes the whole sample count
                    // for nothing.
                    w20 *= (opponentRanges[i].getWeight(opponentHands[i][0], opponentHands[i][1])/opponentWeights[i]);
                }
                
                weightedSum += w20 * handShare(mycard1.getIndex(), mycard2.getIndex(), board);
                totalWeight += w20;
                loops++;
            }
            
            for(int i = 0; i < needed; ++i)
            {
                deck.replaceCard(board.getLastCardIndex());
                board.removeCard();
            }

            if (loops > max_loops)
                done = true;
        }
        
        // Weighted mean of the pot share. If every sample weighed zero, this is 0/0 and yields
        // NaN.
        return weightedSum/totalWeight;
    }

    public double getEquity()
    {
        // Result of the most recent estimate. Before any estimate has run, this is 0/0, giving
        // NaN.
        return weightedSum/totalWeight;
    }
    
    private double estimateRandomBoard
        (int npla, Card mycard1, Card mycard2, Hand inputhand)
    {
        // The loop stops when cnt exceeds this, so 12501 samples are drawn.
        int max_loops = 12500;
        weightedSum = 0;
        totalWeight = 0;
        
        // This is the caller's own Hand object. Cards are appended and then removed on each pass,
        // so it ends at its original size.
        Hand final_hand = inputhand;
        
        Deck deck = new Deck();
        deck.extractCard(mycard1);
        deck.extractCard(mycard2);
        deck.extractHand(final_hand);

        Deck copy_deck = new Deck();
        rankTable = null;
        boolean done = false;
        int cnt = 0;
        int num_to_deal = 5 - final_hand.size();
        
        while(!done)
        {
            copy_deck.copy(deck);

            for(int i = 0; i < num_to_deal; ++i)
            {
                final_hand.addCard(copy_deck.dealCard().getIndex());
            }
            
            double w = 1;
            for(int i = 0; i < npla; ++i)
            {
                opponentHands[i][0] = copy_deck.dealCard().getIndex();
                opponentHands[i][1] = copy_deck.dealCard().getIndex();

                w *= (opponentRanges[i].getWeight(opponentHands[i][0], opponentHands[i][1]) / opponentWeights[i]);
            }
            
            weightedSum += w*handShare(mycard1.getIndex(), mycard2.getIndex(), final_hand);
            totalWeight += w;
            cnt++;
            
            for(int i = 0; i < num_to_deal; ++i)
                final_hand.removeCard();
            if(cnt > max_loops)
                done = true;
        }

        return weightedSum/totalWeight;
    }

    /**
     * Returns the hero's share for this sample: 0 if any opponent ranks higher, otherwise 1 split
     * among the tied players. Example: with two opponents, one tied and one lower, cnt is 1 and
     * the share is 1/2.
     */
    protected final double handShare(int mycard1, int mycard2, Hand board)
    {
        int cnt = 0;
        int myRank = rankOf(mycard1, mycard2, board);
        
        for(int i = 0; i < opponentHands.length; i++)
        {
            int opponentRank = rankOf(opponentHands[i][0], opponentHands[i][1], board);
            
            if(opponentRank > myRank)
                return 0;
            if(opponentRank == myRank)
                cnt++;
        }
        
        return 1.0/(cnt+1);
    }

    protected final int rankOf
        (int card1, int card2, Hand board)
    {
        // The table is set by estimateBySampling and cleared by estimateRandomBoard. Without it,
        // each hand is ranked with the board.
        if(rankTable != null)
        {
            return rankTable.get(card1, card2);
        }
        else
        {
            return HandEvaluator.rankHand(card1, card2, board);
        }
    }
}
