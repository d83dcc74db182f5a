package com.velravik.desktop.ui.advice;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.GameInfo;
import com.velravik.desktop.ui.control.AmountDisplay;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

/**
 * Bet-size helpers for advice: the most common bet size among sampled actions,
 * and bet/raise text with the amount in big blinds.
 */
public final class BetSizing {

    /**
     * This caps how many bets and raises are tallied.
     */
    static final int MAX_SAMPLES = 12;

    private BetSizing() {
    }

    /**
     * @param firstAction the first sampled action
     * @param probability sampling stops early when this is at least 0.999; nothing is
     *                    sampled when it is 0 or less
     * @param replay      supplies further sampled actions
     * @param committed   amount added to each bet's to-call and bet amount
     * @return the most common total bet size among the sampled bets and raises, or
     *         -1 if there was none
     */
    public static double mostCommonBetSize(Action firstAction, double probability,
                                           Supplier<Action> replay, double committed) {
        if (probability <= 0) {
            return -1.0;
        }

        Map<Long, Integer> tally = new TreeMap<>();
        recordBet(tally, firstAction, committed);
        // Near-certain play gets 11 more tries, 12 actions with the first. Otherwise up to 24
        // tries are allowed, because actions that are not bets don't count toward the cap.
        int tries = probability >= 0.999 ? MAX_SAMPLES - 1
                : 2 * MAX_SAMPLES;
        // The first action counts only if recordBet tallied it.
        int found = tally.isEmpty() ? 0 : 1;

        for (int i = 0; i < tries && found < MAX_SAMPLES; i++) {
            if (recordBet(tally, replay.get(), committed)) {
                found++;
            }
        }

        // TreeMap iterates in ascending order and only a strictly larger count replaces the mode,
        // so ties go to the smallest size. For example, {500:3, 700:3} gives 5.00.
        long mode = -1;
        int best = 0;

        for (Map.Entry<Long, Integer> e : tally.entrySet()) {
            if (e.getValue() > best) {
                mode = e.getKey();
                best = e.getValue();
            }
        }

        // The result goes back from cents to dollars; 72000 becomes 720.0.
        return mode < 0 ? -1 : mode / 100.0;
    }

    /**
     * Counts the action's total bet size in cents.
     *
     * @return whether the action was a bet or raise
     */
    private static boolean recordBet(Map<Long, Integer> tally, Action a,
                                     double committed) {
        if (a == null || !a.isBetOrRaise()) {
            return false;
        }

        // Rounding to whole cents keeps float noise from splitting equal sizes. Committed 2,
        // to-call 3 and amount 7.2 tally as 1220.
        tally.merge(Math.round((committed + a.getToCall() + a.getAmount()) * 100),
                1, Integer::sum);
        return true;
    }

    /**
     * Formats a bet as, for example, &quot;Bet $720 (36 BB)&quot; or
     * &quot;Raise to $1,260 (4.8 BB)&quot;.
     */
    public static String formatBet(double dollars, boolean isBet, double bigBlind,
                                   boolean allIn) {
        return formatBetWithBlinds(dollars, isBet, bigBlind, allIn, Action::formatCash, false);
    }

    /**
     * Formats a bet using the given money formatter. With {@code blindNotAllIn}
     * and a known big blind, only the amount in big blinds is shown.
     */
    public static String formatBetWithBlinds(double dollars, boolean isBet,
                                             double bigBlind, boolean allIn,
                                             DoubleFunction<String> moneyFormatter,
                                             boolean blindNotAllIn) {
        String verb = isBet ? "Bet " : "Raise to ";
        String blinds = null;

        if (bigBlind > 0) {
            // The value is rounded to one decimal; whole values print without ".0". For example,
            // 720 / 20 gives "36 BB" and 48 / 10 gives "4.8 BB".
            double bbs = Math.round((dollars / bigBlind) * 10.0) / 10.0;
            blinds = (bbs == Math.rint(bbs) ? String.valueOf((long) bbs) : String.valueOf(bbs))
                     + " BB";
        }

        String primary;
        if (blindNotAllIn && blinds != null) {
            primary = verb + blinds;
            // In this mode all-in is appended after the blinds text instead of replacing it.
            return primary + (allIn ? " (all-in)" : "");
        }

        // Here all-in replaces the blinds text, and with no known big blind there is no
        // parenthetical at all.
        String parenthetical = allIn ? "all-in" : blinds;
        primary = verb + moneyFormatter.apply(dollars);
        return parenthetical == null ? primary
                : primary + " (" + parenthetical + ")";
    }

    /**
     * @return true if {@code amount} covers the player's whole bankroll plus what
     * the player has already committed, within half a cent
     */
    public static boolean canAfford(GameInfo g, int seat, double amount) {
        // Half a cent of slack absorbs floating-point error in the sum.
        return amount >= g.getPlayer(seat).getBankRoll()
                       + AmountDisplay.getCommittedBetAmount(g.getPlayer(seat), g) - 0.005;
    }

}
