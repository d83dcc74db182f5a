/*
 * Keeps released BettingState objects in a static list and hands them back last in, first out. An
 * object from obtain holds no usable state until copyFrom fills it, which obtainCopy does.
 */
package com.velravik.desktop.holdem.betting;

import java.util.ArrayList;

/**
 * Object pool for the Betting State.
 */
public class BettingStatePool
{
    private static ArrayList pool = new ArrayList();
    
    public static BettingState obtainCopy(BettingState copyFrom)
    {
        BettingState result = obtain();
        result.copyFrom(copyFrom);
        return result;
    }

    public static BettingState obtain()
    {
        if (pool.size() == 0) {
            return new BettingState();
        } else {
            return (BettingState)pool.remove(pool.size()-1);
        }
    }

    /** 
     * Return a state object to the pool.
     */
    public static void release(BettingState o)
    {
        // The object is stored as it is, with no reset and no check for an object that is already
        // in the pool.
        pool.add(o);
    }
    
    public static void clearPool()
    {
        pool.clear();
    }
}
