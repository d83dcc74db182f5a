package com.velravik.desktop.ui.control;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the bet-size buttons shown next to the bet-amount spinner.
 *
 * <p>Every option's amount is the increment on top of the call. Preflop sizes are given either in
 * big blinds or as a multiple of the amount to call; postflop sizes are a fraction of the pot.
 * Every sized option snaps to a step derived from the big blind so calculated sizes come out as
 * round numbers.
 */
public final class BetSizeOptions {

    /** The kind of bet size an option represents. */
    public enum BetSizeType {
        /** The minimum legal bet/raise. */
        MIN,
        /** A total bet/raise size in big blinds (preflop). */
        BIG_BLINDS,
        /** A raise to a multiple of the amount to call (preflop, e.g. 3x). */
        TIMES,
        /** A fraction of the pot going in on top of the call (postflop). */
        POT_PERCENT,
        /** A full pot-size bet on top of the call. */
        POT,
        /** All the player's chips. */
        ALL_IN
    }

    /**
     * One bet-size button.
     */
    public static final class BetOption {
        /** The size type this button represents. */
        public final BetSizeType type;

        /** The raw size operand (big blinds, pot percentage, or multiple) -- {@code 0} when unused. */
        public final double value;

        /** The amount on top of the call that this option puts in. */
        public final double amount;

        BetOption(final BetSizeType type, final double value, final double amount) {
            this.type = type;
            this.value = value;
            this.amount = amount;
        }

        @Override
        public String toString() {
            return this.type + " " + this.value + " -> " + this.amount;
        }
    }

    /** Preflop sizes in big blinds: 2.5BB, 3BB, 4BB. */
    private static final double[] BIG_BLIND_OPTIONS = {2.5, 3.0, 4.0};

    /** Preflop raises as a multiple of the total amount to call: 2.5x, 3x, 4x. */
    private static final double[] TIMES_OPTIONS = {2.5, 3.0, 4.0};

    /** Post-flop sizes as a fraction of the effective pot. */
    private static final double[] POT_PERCENT_FRACTIONS = {1.0 / 3.0, 0.5, 0.75};

    /** The percentage each pot fraction is labelled with (1/3 → 33, 1/2 → 50, 3/4 → 75). */
    private static final int[] POT_PERCENT_VALUES = {33, 50, 75};

    private BetSizeOptions() {
    }

    /**
     * Computes the bet-size options for the current spot.
     *
     * @param preflop      true in the preflop betting round
     * @param bigBlind     the big blind in chips
     * @param amountToCall the chips needed to call
     * @param myBet        this player's bet so far this round
     * @param potSize      the pot size
     * @param minBet       the minimum-raise increment
     * @param maxBet       this player's maximum remaining bet (all-in)
     * @return the options, MIN first, then the sized options, then POT and ALL IN
     */
    public static List<BetOption> buildBetOptions(final boolean preflop, final double bigBlind, final double amountToCall,
            final double myBet, final double potSize, final double minBet, final double maxBet) {
        final List<BetOption> options = new ArrayList<>();
        // Sizes are worked out as totals the bet reaches, so the call amount includes this
        // player's bet already in; each option subtracts it back to store only the increment.
        final double toCall = amountToCall + myBet;
        // The step comes from the big blind even for postflop pot fractions, e.g. a big blind of 2
        // gives a step of 0.1.
        final double step = stepFor(bigBlind);

        options.add(new BetOption(BetSizeType.MIN, 0, minBet));

        // The 0.001 tolerance lets a call equal to the big blind count as unraised despite
        // floating-point noise.
        if (preflop && toCall <= bigBlind + 0.001) {
            // Unraised pot preflop: fixed sizes in BB, stored as the increment over the call.
            for (final double value : BIG_BLIND_OPTIONS) {
                // Example: big blind 2, step 0.1, 2.5BB gives a total of 5.0; with toCall 2 the
                // increment is 3.0.
                final double total = roundToStep(value * bigBlind, step);
                options.add(new BetOption(BetSizeType.BIG_BLINDS, value, roundCents(total - toCall)));
            }
        } else if (preflop) {
            // Facing a raise preflop: raise to a multiple of the amount to call.
            for (final double value : TIMES_OPTIONS) {
                // Example: toCall 6, step 0.1, 3x gives a total of 18.0 and an increment of 12.0.
                final double total = roundToStep(value * toCall, step);
                options.add(new BetOption(BetSizeType.TIMES, value, roundCents(total - toCall)));
            }
        } else {
            // Post-flop: the increment as a fraction of the effective pot (pot plus this player's bet).
            final double effectivePot = potSize + myBet;
            for (int i = 0; i < POT_PERCENT_FRACTIONS.length; i++) {
                // Example: pot 9, myBet 0, toCall 0, step 0.1; a third of the pot is 3.0, so the
                // increment is 3.0.
                final double total = toCall + POT_PERCENT_FRACTIONS[i] * effectivePot;
                options.add(new BetOption(BetSizeType.POT_PERCENT, POT_PERCENT_VALUES[i],
                        roundCents(roundToStep(total, step) - toCall)));
            }
        }

        // POT and ALL_IN are rounded to cents but never snapped to the step.
        options.add(new BetOption(BetSizeType.POT, 0, roundCents(potSize + myBet)));
        options.add(new BetOption(BetSizeType.ALL_IN, 0, roundCents(maxBet)));
        return options;
    }

    /**
     * The snapping step for a given base size.
     *
     * <p>The step is 5% of the base, floored to a power of ten, and never less than {@code 0.01}.
     *
     * @param base the base size in chips
     * @return the snapping step, {@code 0.01} for a non-positive base
     */
    public static double stepFor(final double base) {
        if (base <= 0) {
            return 0.01;
        }
        final double raw = base / 20.0;
        // The 1e-9 keeps an exact power of ten from flooring one decade low. Examples: base 20
        // gives 1, base 2 gives 0.1, and base 0.1 gives 0.001, which is raised to 0.01.
        return Math.max(0.01, Math.pow(10, Math.floor(Math.log10(raw) + 1e-9)));
    }

    private static double roundToStep(final double amount, final double step) {
        // Rounds half up to the nearest multiple of step, e.g. 5.04 with step 0.1 gives 5.0.
        return Math.floor(amount / step + 0.5) * step;
    }

    private static double roundCents(final double amount) {
        // Removes the binary fraction noise left by the step arithmetic, e.g. 2.9999999 becomes
        // 3.0.
        return Math.round(amount * 100) / 100.0;
    }
}
