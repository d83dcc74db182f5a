/*
 * Ranks card hands through native functions, picking the library to load in a static initializer
 * from the os.name system property. The instance methods pass a hand's card array to a native
 * ranker chosen by hand size. The static helpers rank a board and hole card against a full hand,
 * and fill a pair table sized for 52 cards.
 */
package com.velravik.desktop.handeval;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEval;
import com.biotools.meerkat.util.NChoose2IntTable;

/**
 * Hand evaluator backed by a native library chosen by operating system.
 */
public final class CHandRankDllEvaluator implements HandEval {
    static {
        try {
            String osname = System.getProperty("os.name");
            // os.name is matched exactly for Linux, SunOS and Mac OS X and by prefix for Windows,
            // and the last two load the same library name. Any other system reaches assert false,
            // which only fails when assertions are enabled.
            if (osname.equals("Linux")) System.loadLibrary("eval_linux");
            else if (osname.equals("SunOS")) System.loadLibrary("eval_sunos");
            else if (osname.equals("Mac OS X")) System.loadLibrary("eval");
            else if (osname.startsWith("Windows"))
                System.loadLibrary("eval");
            else assert false;
        } catch (Exception e) {
            e.printStackTrace();
            assert false;
        }
    }

    public static native int CRankHandFast(int[] c);
    public static native int CRankHandFast7(int[] c);
    public static native double CHandRank(int board, int hole, int[] c);

    public static double handRankAgainst(Card board, Card hole, Hand allCards)
    {
        // The card indexes and the full card array go straight to native CHandRank, and its double
        // result is returned unchanged.
        return CHandRank(board.getIndex(), hole.getIndex(), allCards.getCardArray());
    }
    @Override
    public int rankHand(Hand h)
    {
        // Only sizes 5, 6 and 7 are ranked; any other size fails the assertion when assertions are
        // enabled and otherwise falls through to return -1.
        switch(h.size())
        {
            case 5: return rankHand5(h);
            case 6: return rankHand6(h);
            case 7: return rankHand7(h);
            default: assert(false);
        }
        return -1;
    }
    @Override
    public int rankHand7(Hand h) { return CRankHandFast7(h.getCardArray()); }
    @Override
    public int rankHand6(Hand h) { return CRankHandFast(h.getCardArray()); }
    @Override
    public int rankHand5(Hand h) { return CRankHandFast(h.getCardArray()); }
    public static native void CGetRanks(int[] ints, int[] ranks);
    public static NChoose2IntTable getRankTable(Hand cards)
    {
        // The table's getValues array is handed to CGetRanks together with the hand's cards for
        // the native code to write into.
        NChoose2IntTable table = new NChoose2IntTable(52);
        CGetRanks(cards.getCardArray(), table.getValues());
        return table;
    }
}
