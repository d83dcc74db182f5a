/*
 * Holds one number per betting action, indexed 0 fold, 1 call/check and 2 bet/raise as in
 * tryAction, with a flag marking which entries are meaningful.
 */
package com.velravik.desktop.holdem.betting;

import com.velravik.desktop.util.Logger;

public class ThreeSlotValues
{
    // -------------------------------------------------//
    // Data Members                                     //
    // -------------------------------------------------//
    public double values[] = null;      // 0 - fold, 1 - call/check, 2 - bet/raise
    public boolean valid[] = null;      // 0 - fold, 1 - call/check, 2 - bet/raise
    
    /**
     * Both arrays start as zeros and false, so every slot prints n/a until it is marked valid.
     */
    public ThreeSlotValues() {
        values = new double[3];
        valid = new boolean[3];
    }
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append("[");
        for (int i = 0; i < 3; i++) {
            if (i != 0) s.append(", ");
            // Valid slots print to three decimals; the others print n/a, so an invalid fold slot
            // gives "[n/a, ...".
            if (valid[i]) {
                s.append(Logger.formatDouble(values[i], 3));
            } else {
                s.append("n/a");
            }
        }
        s.append("]");
        return s.toString();
    }
}
