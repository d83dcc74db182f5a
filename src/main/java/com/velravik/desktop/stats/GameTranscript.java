/*
 * Turns one Hand2 into text in a fixed order: header, seat lines, actions with board lines
 * inserted as streets change, optional results, then the end line. The stage counter ties actions
 * to streets, and appendBoard prints a street's board from the hand's board cards. The two flags
 * only decide whether hole cards and results are written.
 */
package com.velravik.desktop.stats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.biotools.meerkat.Action;
import com.velravik.desktop.game.HandState;

/**
 * Writes a hand in the program's own hand history text, the format that VelraVikFormat reads:
 * the header, one line per seat, one line per action with the board between the streets, the
 * winners and a closing line of 30 asterisks.
 */
public class GameTranscript {

    private static final String END_LINE = "******************************";

    /**
     * @param showCards write the hole cards that are known on the seat lines
     * @param showResults write the winners and the rake
     */
    public static String buildTranscript(Hand2 hand, boolean showCards, boolean showResults) {
        StringBuilder sb = new StringBuilder();
        sb.append(hand.getTableInfo().getSiteName()).append(" #").append(hand.getGameNumber()).append('\n');
        sb.append(hand.isNoLimit() ? "No Limit Texas Holdem (" + hand.getStakes() + " NL)"
                : "Limit Texas Holdem (" + hand.getStakes() + ")").append('\n');
        sb.append("Table ").append(hand.getTableInfo().getTableName()).append('\n');
        sb.append(new SimpleDateFormat("MMMM dd, yyyy - HH:mm:ss (zzz)", Locale.ENGLISH)
                .format(new Date(hand.getTimestamp()))).append('\n');
        // Seats 0 to 9 are scanned and printed from 1; empty seats are skipped.
        for (int seat = 0; seat < 10; seat++) {
            if (!hand.hasPlayer(seat)) {
                continue;
            }
            // A brace after the number marks the hero's seat, a parenthesis any other; a trailing
            // asterisk marks the button.
            sb.append(seat + 1).append(seat == hand.getHeroSeat() ? "} " : ") ").append(hand.getPlayerName(seat));
            if (seat == hand.getButtonSeat()) {
                sb.append(" *");
            }
            // A player sitting out gets no stack and no cards.
            if (!hand.isPlaying(seat)) {
                sb.append(" (sitting out)\n");
                continue;
            }
            sb.append(' ').append(Action.formatCashFull(hand.getStartStack(seat)));
            if (showCards && hand.hasHoleCards(seat)) {
                sb.append(' ').append(hand.getHoleCards(seat));
            }
            sb.append('\n');
        }
        // Counts the board lines written so far: 0 before the flop, 3 after the river.
        int stage = 0;
        for (HandState.LoggedAction a : hand.getActions()) {
            // Before an action of a later street, every board line up to it is written, so a jump
            // from stage 0 to 2 writes both flop and turn.
            while (stage < a.stage()) {
                stage++;
                appendBoard(sb, hand, stage);
            }
            sb.append(hand.getPlayerName(a.seat())).append(' ').append(describe(a.action())).append('\n');
        }
        // Streets with no actions, as when players are all in, still get their board lines if the
        // cards exist: a five-card board after only preflop action writes flop, turn and river.
        while (stage < 3 && hand.getBoard().size() >= stage + 3) {
            stage++;
            appendBoard(sb, hand, stage);
        }
        if (showResults) {
            for (int seat = 0; seat < 10; seat++) {
                // Only seats that won more than zero are listed.
                if (hand.getAmountWon(seat) > 0) {
                    sb.append(hand.getPlayerName(seat)).append(" wins ")
                            .append(Action.formatCashFull(hand.getAmountWon(seat))).append('\n');
                }
            }
            if (hand.getRake() > 0) {
                sb.append(Action.formatCashFull(hand.getRake())).append(" raked.\n");
            }
        }
        sb.append(END_LINE).append('\n');
        return sb.toString();
    }

    private static void appendBoard(StringBuilder sb, Hand2 hand, int stage) {
        String[] names = {"FLOP:  ", "TURN:  ", "RIVER:  "};
        StringBuilder cards = new StringBuilder();
        // Board positions 1 through stage + 2, capped at the board's size: three cards for the
        // flop, four for the turn, five for the river.
        for (int i = 1; i <= stage + 2 && i <= hand.getBoard().size(); i++) {
            cards.append(i > 1 ? " " : "").append(hand.getBoard().getCard(i));
        }
        sb.append(names[stage - 1]).append(cards).append('\n');
    }

    private static String describe(Action a) {
        switch (a.getType()) {
        case 0:
            return "folds";
        case 1:
            return "checks";
        // A call prints the amount to call; the other amounts come from getAmount.
        case 2:
            return "calls " + Action.formatCashFull(a.getToCall());
        case 3:
            return "bets " + Action.formatCashFull(a.getAmount());
        case 4:
            return "raises " + Action.formatCashFull(a.getAmount());
        case 5:
            return "posts small blind " + Action.formatCashFull(a.getAmount());
        case 6:
            return "posts big blind " + Action.formatCashFull(a.getAmount());
        case 7:
            return "posts blind " + Action.formatCashFull(a.getAmount());
        case 10:
            return "antes " + Action.formatCashFull(a.getAmount());
        case 12:
            return "posts dead blind " + Action.formatCashFull(a.getAmount());
        // Other action types fall back to the action's own text.
        default:
            return a.toString();
        }
    }
}
