/*
 * Preflop form of the betting search that does not deal board cards. Each later street becomes ten
 * strength buckets, whose probabilities come from a table keyed by the hole cards and the buckets
 * picked on earlier streets. sampleNodeValue walks the buckets street by street and writes
 * firstRaiseIndex, secondRaiseIndex and thirdRaiseIndex, which deeper calls read, so stage 1 must
 * be expanded before stage 2 and stage 2 before stage 3. Showdowns use the river bucket's midpoint
 * as strength, and low-probability branches after stage 1 are estimated by foldValue instead of
 * searched.
 */
package com.velravik.desktop.holdem.betting;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.velravik.desktop.handgroup.PreflopTable;
import com.velravik.desktop.range.StrengthModel;
import com.velravik.desktop.tree.TreeNode2;
import com.velravik.desktop.util.SecureRandomSource;

public class PreflopMiximaxSearch extends MiximaxSearch
{
    private static final boolean enableFastPath = true;
    /**
     * Bucket probability below which branches after stage 1 are estimated instead of searched;
     * sampleNodeValue also writes this value inline.
     */
    private static final double foldThreshold = 0.075;
    private PreflopTable preflopTable;
    /**
     * Bucket index 0 to 9 picked on stage 1; the stage 2 and 3 fields below work the same way and
     * pass the picks to deeper calls.
     */
    private int firstRaiseIndex;
    private int secondRaiseIndex;
    private int thirdRaiseIndex;
    
    public PreflopMiximaxSearch(final StrengthModel searchStore, final SecureRandomSource secureRandomSource) {
        super(searchStore, secureRandomSource);
        this.preflopTable = new PreflopTable("data/pft.dat.zip");
    }
    
    /**
     * Sets the per-hand state without calling startHand and lowers explorationMu to 0.025 for a
     * sharper mix. No strength thread is started, so handStrength keeps its initial 0.0 and
     * search's wait loop exits at once.
     */
    public void startPreflopHand(final GameInfo gameInfo, final Card card, final Card card2, final int seat) {
        this.hand = new Hand();
        this.hand.addCard(card);
        this.hand.addCard(card2);
        this.gameInfo = gameInfo;
        this.roundState = new DealState(gameInfo, seat);
        this.evCache.setDepth(0);
        this.explorationMu = 0.025;
    }
    
    @Override
    public int chooseAction(final GameInfo gameInfo, final String actionHistory) {
        this.gameInfo = gameInfo;
        this.currentNode = new BettingState(gameInfo, this.roundState, actionHistory);
        // Searches on every stage, skipping the parent's stage 0 redirect and its river strength
        // step.
        return this.search(actionHistory);
    }
    
    // Averages over ten strength buckets per street, weighted by the preflop table
    @Override
    public double sampleNodeValue(final BettingState bettingState) {
        final Card card = this.hand.getCard(1);
        final Card card2 = this.hand.getCard(2);
        Object sharedState = null;
        if (this.storedState != null) {
            sharedState = this.searchStore.lookupChar(this.storedState, '/');
        }
        // The result is the sum of value times bucket probability, with no division by the number
        // of buckets.
        double total = 0.0;
        for (int i = 0; i < 10; ++i) {
            this.storedState = sharedState;
            double probability = 0.0;
            if (bettingState.getStage() == 1) {
                this.firstRaiseIndex = i;
                probability = this.preflopTable.getValue(card, card2, this.firstRaiseIndex);
            }
            else if (bettingState.getStage() == 2) {
                this.secondRaiseIndex = i;
                probability = this.preflopTable.getValue2D(card, card2, this.firstRaiseIndex, this.secondRaiseIndex);
            }
            else if (bettingState.getStage() == 3) {
                this.thirdRaiseIndex = i;
                probability = this.preflopTable.getValue3D(card, card2, this.firstRaiseIndex, this.secondRaiseIndex, this.thirdRaiseIndex);
            }
            // Clears the pending flag on the state itself so chanceNodeValue treats it as a
            // betting decision; no cards are dealt.
            bettingState.setBoardPending(false);
            // Buckets with probability 0 are skipped; stage 1 buckets are always searched,
            // whatever their probability.
            if (probability > 0.0) {
                if (probability < 0.075 && bettingState.getStage() > 1) {
                    total += this.foldValue(bettingState) * probability;
                }
                else {
                    total += this.chanceNodeValue(bettingState) * probability;
                }
            }
        }
        return total;
    }
    
    // Estimates an unlikely branch from its bucket strength instead of searching it
    private double foldValue(final BettingState bettingState) {
        // Treats bucket index over 10 as the pot share and grows the pot by a fixed number of
        // raises for the streets left. For example, stage 2, bucket 3, raise size 4, pot 20 and
        // contribution 8 give 0.3 * (20 + 2 * 4) - 8 = 0.4.
        assert bettingState.getStage() > 1;
        double strength = 0.0;
        double remainingBets = 0.0;
        final TreeNode2 node = (TreeNode2)this.storedState;
        if (bettingState.getStage() == 1) {
            strength = this.firstRaiseIndex / 10.0;
            remainingBets = 5.0;
        }
        else if (bettingState.getStage() == 2) {
            strength = this.secondRaiseIndex / 10.0;
            remainingBets = 2.0;
        }
        else if (bettingState.getStage() == 3) {
            strength = this.thirdRaiseIndex / 10.0;
            remainingBets = 1.0;
        }
        final double extraPot = remainingBets * bettingState.getRaiseSize();
        return strength * (bettingState.getPotSize() + extraPot) - bettingState.getContribution(bettingState.getButtonSeat());
    }
    
    @Override
    public double showdownValue(final BettingState bettingState) {
        // Uses the river bucket's midpoint as the strength; for example, bucket 7 gives 0.75.
        return this.searchStore.expectedValue((this.thirdRaiseIndex + 0.5) / 10.0, bettingState, this.storedState);
    }
    
    /**
     * For each weight i, adds the distribution entries below index i * (distribution length /
     * weights length), rounded down, plus half of entry i, then multiplies by the weight. With ten
     * weights and ten entries, weight 3 gets d0 + d1 + d2 + d3 / 2, the mass up to the middle of
     * bucket 3.
     */
    public static double weightedSum(final double[] weights, final double[] distribution) {
        double sum = 0.0;
        for (int i = 0; i < weights.length; ++i) {
            double cumulative = distribution[i] / 2.0;
            for (int end = (int)(i * (distribution.length / (double)weights.length)), j = 0; j < end; ++j) {
                cumulative += distribution[j];
            }
            sum += weights[i] * cumulative;
        }
        return sum;
    }
}
