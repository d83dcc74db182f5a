/*
 * Checks that ImageLoader.compareAmounts treats 0.1 + 0.2 and 0.3 as equal, yet orders amounts one
 * cent apart by the sign of its result.
 */
package com.velravik.desktop.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The amount comparison that the hand-history balance checks rest on. */
class ImageLoaderTest {

    @Test
    void amountsEqualUpToRoundingButNotACentApart() {
        // In double arithmetic 0.1 + 0.2 is 0.30000000000000004, so an exact comparison would not
        // return 0 here.
        assertEquals(0, ImageLoader.compareAmounts(0.1 + 0.2, 0.3));
        assertTrue(ImageLoader.compareAmounts(10.00, 10.01) < 0);
        assertTrue(ImageLoader.compareAmounts(10.01, 10.00) > 0);
    }

}
