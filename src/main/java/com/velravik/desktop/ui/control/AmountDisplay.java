package com.velravik.desktop.ui.control;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.PlayerInfo;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.TableSession;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * How chip amounts are rendered on the table.
 *
 * <p>{@link #formatAmount(double)} switches between the cash rendering and a big-blind rendering
 * ({@code 1.5BB}) based on a preference toggled from the application menu. The toggle is cached in
 * memory after the first read.
 */
public final class AmountDisplay {

    /** Preference key holding the big-blind display toggle. */
    public static final String SHOW_BB_KEY = "SHOW_AMOUNTS_IN_BB";

    /** Cached toggle state; {@code null} until first read. */
    private static Boolean cachedBigBlindMode;

    private AmountDisplay() {
    }

    /**
     * @return {@code true} when amounts should be shown in big blinds rather than as cash
     */
    public static synchronized boolean isShowingInBigBlinds() {
        // The preference is read once; later changes made other than through setShowingInBigBlinds
        // are not seen.
        if (cachedBigBlindMode == null) {
            try {
                cachedBigBlindMode = Messages.getPreferences().getBoolean(SHOW_BB_KEY, false);
            } catch (final RuntimeException ignored) {
                // A failed read is not cached, so the next call tries the preference again.
                return false;
            }
        }
        return cachedBigBlindMode;
    }

    /**
     * Sets the big-blind display toggle and persists it to the preferences.
     *
     * @param showInBigBlinds {@code true} to display amounts in big blinds, {@code false} for cash
     */
    public static synchronized void setShowingInBigBlinds(final boolean showInBigBlinds) {
        // The cache is updated before the write, so reads see the new value even if persisting
        // throws.
        cachedBigBlindMode = showInBigBlinds;
        Messages.getPreferences().putBoolean(SHOW_BB_KEY, showInBigBlinds);
    }

    /**
     * Formats an amount in the currently selected mode.
     *
     * <p>In big-blind mode the amount is re-expressed in big blinds, but only when the current hand
     * has a big blind; otherwise it is formatted by {@link #formatCash(double)}.
     *
     * @param dollars the amount in chips
     * @return the display string
     */
    public static String formatAmount(final double dollars) {
        // A big blind of 0 means no hand is available, so cash formatting is used even in
        // big-blind mode.
        final double bb = getBigBlindSize();
        if (isShowingInBigBlinds() && bb > 0.0) {
            return formatInBigBlinds(dollars, bb);
        }
        return formatCash(dollars);
    }

    /**
     * Formats a chip amount without the big-blind toggle: as a plain number when
     * {@link #isBigBlindDisplayAvailable()} holds, else as cash.
     *
     * @param dollars the amount in chips
     * @return the formatted amount, never in big blinds
     */
    public static String formatCash(final double dollars) {
        // The plain number is used in tournaments; otherwise the engine's cash format is used.
        return isBigBlindDisplayAvailable() ? formatPlain(dollars) : Action.formatCash(dollars);
    }

    /**
     * Formats a value as a bare number (no currency sign) with at most two decimals.
     *
     * @param value the number to format
     * @return the value with at most two decimal places
     */
    public static String formatPlain(final double value) {
        // Uses the default locale's separators, unlike formatBlindsPlain.
        return new DecimalFormat("#,##0.##").format(value);
    }

    /**
     * Formats an amount expressed as a number of big blinds, e.g. {@code 1.5BB}.
     *
     * @param dollars the amount in chips
     * @param bigBlind the big blind in chips
     * @return a big-blind label such as {@code 30BB} or {@code 1.5BB}
     */
    public static String formatInBigBlinds(final double dollars, final double bigBlind) {
        // Examples with a big blind of 2: 250 gives 125, 3 gives 1.5, and 0.5 gives 0.25. Zero
        // takes the one-decimal pattern and shows as 0.
        final double blinds = dollars / bigBlind;
        final double magnitude = Math.abs(blinds);
        // Whole numbers from 100BB up, one decimal from 1BB, two decimals below 1BB.
        final String pattern;
        // The magnitude is used so negative amounts get the same precision as positive ones.
        if (magnitude >= 100) {
            pattern = "#,##0";
        } else if (magnitude >= 1 || magnitude == 0) {
            pattern = "#,##0.#";
        } else {
            pattern = "0.##";
        }
        final DecimalFormat format = new DecimalFormat(pattern);
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125 shows as 0.13, not 0.12.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return Messages.format("TableAmounts.BigBlindsPattern", new Object[]{format.format(blinds)});
    }

    /**
     * @param dollars an amount in chips
     * @return the same amount expressed in big blinds when big-blind mode is on and a big blind is
     *         available, else the amount unchanged
     */
    public static double toBigBlinds(final double dollars) {
        final double bb = getBigBlindSize();
        return isShowingInBigBlinds() && bb > 0.0 ? dollars / bb : dollars;
    }

    /**
     * @param amount an amount in the active display unit (big blinds in BB mode, chips otherwise)
     * @return the same amount converted back to chips when big-blind mode is on and a big blind is
     *         available, else the amount unchanged
     */
    public static double fromBigBlinds(final double amount) {
        final double bb = getBigBlindSize();
        return isShowingInBigBlinds() && bb > 0.0 ? amount * bb : amount;
    }

    /**
     * Formats an amount in the active display unit as a bare number, rounded to two decimals with a
     * {@code .} decimal separator regardless of locale.
     *
     * @param potSize an amount in chips
     * @return the value as a plain number
     */
    public static String formatBlindsPlain(final double potSize) {
        // Locale.US fixes the '.' separator; the pattern has no grouping, so large values have no
        // separators.
        final DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(toBigBlinds(potSize));
    }

    /**
     * Formats a poker-engine {@link Action} as a label, with amounts rendered through
     * {@link #formatAmount(double)}.
     *
     * <p>A raise is labelled with the caller-supplied total, a call with the amount to call, and
     * bets, blinds, posts and antes with the action's amount. Any other type falls back to the
     * engine label.
     *
     * @param action the engine action
     * @param raisedTo the total a raise is labelled with
     * @return the action label
     */
    public static String formatAction(final Action action, final double raisedTo) {
        // Formatted before the switch, although the call, raise and fallback branches do not use
        // it.
        final String committedPlusAmount = formatAmount(action.getAmount());
        switch (action.getType()) {
            case 2:  return Messages.format("Action.CallPattern", new Object[]{formatAmount(action.getToCall())});
            case 3:  return Messages.format("Action.BetPattern", new Object[]{committedPlusAmount});
            case 4:  return Messages.format("Action.RaiseToPattern", new Object[]{formatAmount(raisedTo)});
            case 5:
            case 6:  return Messages.format("Action.BlindPattern", new Object[]{committedPlusAmount});
            case 7:  return Messages.format("Action.PostPattern", new Object[]{committedPlusAmount});
            case 10: return Messages.format("Action.AntePattern", new Object[]{committedPlusAmount});
            case 12: return Messages.format("Action.PostDeadPattern", new Object[]{committedPlusAmount});
            default: return action.toString();
        }
    }

    /**
     * The amount a player has committed to the pot this round, for display next to the seat.
     *
     * <p>Preflop, the ante is removed from {@link com.biotools.meerkat.PlayerInfo#getAmountInPotThisRound()}.
     *
     * @param player the seated player
     * @param gameInfo the current table state, may be {@code null}
     * @return the committed bet, rounded to cents
     */
    public static double getCommittedBetAmount(final PlayerInfo player, final GameInfo gameInfo) {
        double amount = player.getAmountInPotThisRound();
        if (gameInfo != null && gameInfo.isPreFlop() && gameInfo.getAnte() > 0) {
            // The ante removed is capped at the amount, so the result is never negative, e.g. ante
            // 1 and amount 0.5 give 0.
            amount -= Math.min(gameInfo.getAnte(), amount);
        }
        return Math.round(amount * 100) / 100.0;
    }

    /**
     * @return {@code true} when chip amounts should be formatted as plain numbers instead of cash
     */
    public static boolean isBigBlindDisplayAvailable() {
        try {
            final AppController app = AppController.getInstance();
            if (app == null) {
                return false;
            }
            // True when the controller reports a tournament, or when the table is a TableSession
            // whose settings say tournament. A null table fails the instanceof check and gives
            // false.
            if (app.isTournament()) {
                return true;
            }
            return app.getTable() instanceof TableSession session
                    && (session.getGameSettings() != null && session.getGameSettings().isTournament());
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * @return the big blind of the hand in play, or {@code 0} when no hand is available
     */
    public static double getBigBlindSize() {
        try {
            final AppController app = AppController.getInstance();
            final HandState state = app == null ? null : app.getGameInfo();
            // A null controller or a null hand state both give 0, which callers treat as "no big
            // blind".
            return state == null ? 0.0 : state.getBigBlindSize();
        } catch (final RuntimeException ignored) {
            return 0.0;
        }
    }
}
