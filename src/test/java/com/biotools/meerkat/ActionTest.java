/*
 * Whole amounts drop the cents and fractional ones keep two decimals, while the full form shows
 * cents and puts the minus before the dollar sign.
 */
package com.biotools.meerkat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ActionTest {

    @Test
    void cashShowsCentsOnlyWhenThereAreAny() {
        assertEquals("$720", Action.formatCash(720));
        assertEquals("$1,260", Action.formatCash(1260));
        assertEquals("$2.50", Action.formatCash(2.5));
        assertEquals("-$1,260.00", Action.formatCashFull(-1260));
    }
}
