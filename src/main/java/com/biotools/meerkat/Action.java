/*
 * Represents one betting action as an immutable type code plus two amounts, built through one
 * factory method per kind. Predicates group the codes, and a dollar formatter is shared with
 * toString. getAction maps a three-way fold, call or raise choice onto the right code for what is
 * owed. equivalent compares actions whose amounts may differ by floating-point drift.
 */
package com.biotools.meerkat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One player action: a type code, the amount the player had to call and the amount put in
 * beyond that (the bet, the raise increment or the blind). The type codes travel on the wire and
 * in hand records: 0 fold, 1 check, 2 call, 3 bet, 4 raise, 5 small blind, 6 big blind, 7 post
 * blind, 8 sit out, 9 muck, 10 ante, 11 "w", 12 post dead blind.
 */
public class Action {

    /**
     * Indexed by type code, so the order must match the codes listed for the class. toString falls
     * back to "Action n" for a code outside this array.
     */
    private static final String[] NAMES = {"Fold", "Check", "Call", "Bet", "Raise", "Small Blind",
        "Big Blind", "Post Blind", "Sit Out", "Muck", "Ante", "W", "Post Dead Blind"};

    private final int type;
    private final double toCall;
    private final double amount;

    public Action(int type, double toCall, double amount) {
        this.type = type;
        this.toCall = toCall;
        this.amount = amount;
    }

    public static Action foldAction(double toCall) {
        return new Action(0, toCall, 0);
    }

    public static Action checkAction() {
        return new Action(1, 0, 0);
    }

    public static Action callAction(double toCall) {
        return new Action(2, toCall, 0);
    }

    public static Action betAction(double amount) {
        return new Action(3, 0, amount);
    }

    /** A raise of raiseBy on top of the toCall that was owed. */
    public static Action raiseAction(double toCall, double raiseBy) {
        return new Action(4, toCall, raiseBy);
    }

    public static Action smallBlindAction(double amount) {
        return new Action(5, 0, amount);
    }

    public static Action bigBlindAction(double amount) {
        return new Action(6, 0, amount);
    }

    public static Action postBlindAction(double amount) {
        return new Action(7, 0, amount);
    }

    public static Action sitout() {
        return new Action(8, 0, 0);
    }

    public static Action postDeadBlindAction(double amount) {
        return new Action(12, 0, amount);
    }

    /** A check when nothing is owed, else a fold. */
    public static Action checkOrFoldAction(double toCall) {
        return toCall == 0 ? checkAction() : foldAction(toCall);
    }

    /**
     * The action of a decision index: 0 fold, 1 call, 2 raise by amount. With nothing to call, a
     * call is a check and a raise is a bet.
     */
    public static Action getAction(int index, double toCall, double amount) {
        // Any index other than 0 or 1, including a negative one, reaches the bet-or-raise line
        // below. For example, getAction(2, 0, 10) gives a bet of 10, and getAction(2, 5, 10) gives
        // a raise of 10 over the 5 owed.
        if (index == 0) {
            return foldAction(toCall);
        }
        if (index == 1) {
            return toCall == 0 ? checkAction() : callAction(toCall);
        }
        return toCall == 0 ? betAction(amount) : raiseAction(toCall, amount);
    }

    public int getType() {
        return type;
    }

    public double getToCall() {
        return toCall;
    }

    public double getAmount() {
        return amount;
    }

    public boolean isFold() {
        return type == 0;
    }

    public boolean isCall() {
        return type == 2;
    }

    public boolean isCheckOrCall() {
        return type == 1 || type == 2;
    }

    public boolean isBetOrRaise() {
        return type == 3 || type == 4;
    }

    public boolean isRaise() {
        return type == 4;
    }

    /** Small blind, big blind, posted blind and dead blind; an ante is not a blind. */
    public boolean isBlind() {
        return type == 5 || type == 6 || type == 7 || type == 12;
    }

    /** Same type, and amounts equal to within half a cent. */
    public boolean equivalent(Action a) {
        // The 0.005 tolerance absorbs floating-point drift, so 9.999999 and 10.0 match. A null
        // argument is never equivalent.
        return a != null && a.type == type && Math.abs(a.toCall - toCall) < 0.005
            && Math.abs(a.amount - amount) < 0.005;
    }

    /** Dollars with thousands separators and cents only when there are any: "$720", "$1,260", "$2.50". */
    public static String formatCash(double dollars) {
        // Rounding to whole cents first decides the pattern. 2.5 gives 250 cents, not a multiple
        // of 100, so the result is "$2.50". 1259.999 gives 126000 cents, so the whole-dollar
        // pattern applies and the result is "$1,260".
        long cents = Math.round(Math.abs(dollars) * 100);
        return format(dollars, cents % 100 == 0 ? "#,##0" : "#,##0.00");
    }

    /** Dollars with thousands separators and always the cents: "$1,260.00". */
    public static String formatCashFull(double dollars) {
        return format(dollars, "#,##0.00");
    }

    private static String format(double dollars, String pattern) {
        // US symbols keep the comma and the point the same whatever the default locale is. The
        // absolute value is formatted, and the sign is added separately.
        String text = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US))
            .format(Math.abs(dollars));
        // Amounts that round to zero, such as -0.001, print as "$0" rather than "-$0".
        return (dollars <= -0.005 ? "-$" : "$") + text;
    }

    /** The type's name and the amount called, bet, raised by or posted: "Fold", "Call $5". */
    @Override
    public String toString() {
        String name = (type >= 0 && type < NAMES.length) ? NAMES[type] : "Action " + type;
        // A call shows the amount owed and every other type shows its amount, so raiseAction(5,
        // 10) prints "Raise $10". A zero amount, as for a fold or a check, shows the name alone.
        double shown = type == 2 ? toCall : amount;
        return shown > 0 ? name + " " + formatCash(shown) : name;
    }
}
