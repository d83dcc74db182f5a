/*
 * Times two hand-evaluation calls and logs each result with its elapsed milliseconds, taking the
 * hole cards and the board from the two command-line arguments. It first asks for the expected
 * strength over the cards still to come. It then appends two fixed cards to the board and asks for
 * a direct hand rank.
 */
package com.velravik.desktop.holdem.betting;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.velravik.desktop.util.Logger;

public class HandRankBenchmark
{
    private Logger logger;
    
    public HandRankBenchmark(String holeCards, final String boardCards) {
        this.logger = Logger.getInstance();
        final HandEquityCalculator calculator = new HandEquityCalculator();
        calculator.clearCache();
        final Hand hand = new Hand(holeCards);
        final Hand board = new Hand(boardCards);
        final double equity = 0.0;
        final int size = board.size();
        long searchStart = 0L;
        long searchEnd = 0L;
        long startTime = System.currentTimeMillis();
        // The last argument is how many board cards are still to come, so a three-card board asks
        // for two more.
        final double expectedStrength = calculator.getExpectedStrength(hand, board, size, 5 - size);
        final long strengthEndTime = System.currentTimeMillis();
        this.logger.info("Hand: " + hand + "/" + board);
        this.logger.info("RHS: " + expectedStrength);
        this.logger.info("RHS time: " + (strengthEndTime - startTime) + " ms.");
        new HandEvaluator();
        // Two fixed cards extend the board, so a three-card board argument becomes a five-card
        // board for the rank call.
        board.addCard(new Card("4c"));
        board.addCard(new Card("5d"));
        this.logger.info("Hand: " + hand.toString() + "/" + board.toString());
        startTime = System.currentTimeMillis();
        // The two hole cards are read at positions 1 and 2.
        this.logger.info("Hand rank: " + HandEvaluator.handRank(hand.getCard(1), hand.getCard(2), board));
        final long rankEndTime = System.currentTimeMillis();
        this.logger.info("HR Time: " + (rankEndTime - startTime) + " ms.");
    }
    
    public static void main(final String[] args) {
        final HandRankBenchmark handRankBenchmark = new HandRankBenchmark(args[0], args[1]);
    }
}
