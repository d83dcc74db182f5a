/*
 * Keeps a decaying weighted count for three betting actions, together with the normalized mix
 * derived from it. addWeight shrinks all counts by a factor from Discounts before adding the new
 * value, so older observations fade. setWeights replaces the counts, and setTotal rescales them
 * without changing their proportions. point is recomputed from weights and total on each addWeight
 * and setWeights call.
 */
package com.velravik.desktop.tree;

import com.velravik.desktop.range.Discounts;
import com.velravik.desktop.holdem.strategy.ActionMix;

/**
 * Stores weights for each betting action for moving average statistics.
 * Can store data about betting frequency among multiple actions or check/ fold, call/ bet, raise.
 *<p>
 */
public class BetWeights
{
    private double [] weights;
    /**
     * Sum of the three weights, kept in step with them by every method that changes them.
     */
    private double total;
    private ActionMix point = null;
    /**
     * Passed to Discounts.posterior together with each added value to obtain the decay factor.
     */
    private double discount = 0.99;
//----------------------------------------------------------------------------------------------------------------------
    public BetWeights()
    {
        weights = new double [3];
        reset();
    }
//----------------------------------------------------------------------------------------------------------------------
    public BetWeights(double discount)
    {
        weights = new double [3];
        this.discount = discount;
        reset();
    }
//----------------------------------------------------------------------------------------------------------------------
    private void reset()
    {
        total = 0;
        point = new ActionMix();
    }
//----------------------------------------------------------------------------------------------------------------------
    public void addWeight(int idx, double value)
    {
        // A mix that is still all zeros is accepted, which covers the first call.
        assert  point.sum() == 0 || point.isValid() : "size = " + total + ", pt = " + point.toString();

        // Example: weights {1,1,0} with total 2, a factor of 0.5 and a value of 1 at index 2 give
        // {0.5,0.5,1}, total 2, and a mix of {0.25,0.25,0.5}. idx must be 0, 1 or 2.
        double acc = Discounts.posterior(discount, value);

        for(int i=0; i<3; i++)
            weights[i] *= acc;

        total *= acc;

        weights[idx] += value;
        total += value;

        //set point from total
        point.set(weights[0]/total, weights[1]/total, weights[2]/total);
        assert  point.isValid() : "size = " + total + ", pt = " + point.toString();
    }
//----------------------------------------------------------------------------------------------------------------------
    public void setWeights(double [] w)
    {
        assert w != null && w.length == 3;
        total = 0;
        for(int i=0; i<3; i++)
        {
            weights[i] = w[i];
            total += w[i];
        }
        //set point from total
        point.set(weights[0]/total, weights[1]/total, weights[2]/total);

        // If w sums to zero, the mix becomes 0/0 (NaN) and this check fails when assertions are
        // enabled.
        assert  point.isValid() : "size = " + total + ", pt = " + point.toString();
    }
//----------------------------------------------------------------------------------------------------------------------
    public void setTotal(double tot)
    {
        // With no counts there is nothing to scale, and returning here avoids dividing by zero.
        if(total == 0.0) return;
        // Example: weights {2,6,2} with total 10 and setTotal(5) give {1,3,1}. The proportions are
        // unchanged, so point is not recomputed.
        double adjustment = tot/total;
        for(int i=0; i<3; i++)
            weights[i] *= adjustment;
        total = tot;
    }
//----------------------------------------------------------------------------------------------------------------------
    public ActionMix getPoint(){ return point; }

//----------------------------------------------------------------------------------------------------------------------
    public double getPointValue(int idx){ return point.get(idx); }
//----------------------------------------------------------------------------------------------------------------------
    public double [] getWeights(){ return weights; }

//----------------------------------------------------------------------------------------------------------------------
    public double getTotal(){ return total; }

}
