/*
 * Holds one recorded hand: an action label, an amount, two hole cards, a board and, optionally, an
 * opponent's two cards. It is built either by parsing a colon- and slash-separated string or from
 * live game info. Both constructors finish by tallying the label's upper- and lower-case bet and
 * raise letters. They compute an opponent hand rank only when both opponent cards are known.
 */
package com.velravik.desktop.range;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;

import java.util.StringTokenizer;

public class HandSituation {
    private static final HandEvaluator evaluator = new HandEvaluator();
    private String label;
    private int amount;
    private Card firstCard;
    private Card secondCard;
    private Card opponentFirstCard;
    private Card opponentSecondCard;
    private Hand board;
    /**
     * -1 marks that no opponent rank was computed, unlike the 0 that computeStrength gives before
     * the flop.
     */
    private double strength = -1.0D;
    /**
     * Two counters indexed by upperIndex (0) and lowerIndex (1); countActions fills both.
     */
    private int[] actionCounts = new int[2];
    private int upperIndex = 0;
    private int lowerIndex = 1;

    // Parses "label:amount/holeCards/board[/opponentCards]".
    public HandSituation(String encoded) {
        // The label is everything before the first ':', so it may itself contain '/' round
        // separators; only the part after it is split on '/'.
        StringTokenizer parts = new StringTokenizer(encoded, ":");
        this.label = parts.nextToken();
        String details = parts.nextToken();
        StringTokenizer fields = new StringTokenizer(details, "/");
        // Integer.decode also accepts hex ("0x...") or leading-zero octal amounts; a malformed
        // amount throws NumberFormatException.
        this.amount = Integer.decode(fields.nextToken());
        Hand holeCards = new Hand(fields.nextToken());
        this.firstCard = holeCards.getCard(1);
        this.secondCard = holeCards.getCard(2);
        this.board = new Hand(fields.nextToken());
        if(fields.hasMoreTokens()) {
            Hand opponentCards = new Hand(fields.nextToken());
            // Opponent cards are kept only if exactly two non-null cards parse; otherwise both
            // fields stay null and strength stays -1.
            if(opponentCards.size() == 2 && opponentCards.getCard(1) != null && opponentCards.getCard(2) != null) {
                this.opponentFirstCard = opponentCards.getCard(1);
                this.opponentSecondCard = opponentCards.getCard(2);
                this.strength = this.computeStrength(this.opponentFirstCard, this.opponentSecondCard, this.board);
            }
        }

        // Must run after label is assigned, since it reads the label.
        this.countActions();
    }

    public HandSituation(GameInfo info, int seat, int amount, Card firstCard, Card secondCard, Card opponentFirstCard, Card opponentSecondCard, String label) {
        this.label = label;
        this.amount = amount;
        this.firstCard = firstCard;
        this.secondCard = secondCard;
        this.opponentFirstCard = opponentFirstCard;
        this.opponentSecondCard = opponentSecondCard;
        this.board = info.getBoard();
        // Strength needs both opponent cards and a board; if any is null it stays -1.
        if(opponentFirstCard != null && opponentSecondCard != null && this.board != null) {
            this.strength = this.computeStrength(opponentFirstCard, opponentSecondCard, this.board);
        }

        this.countActions();
    }

    // Hand rank is only computed once the flop is out.
    public double computeStrength(Card first, Card second, Hand cards) {
        return cards.size() < 3?0.0D:HandEvaluator.handRank(first, second, cards);
    }

    @Override
    public String toString() {
        return this.label + ":" + this.getAmount() + "/" + this.getHoleCards() + "/" + this.getBoard() + " /" + (this.opponentFirstCard == null?" ":" " + this.opponentFirstCard + " " + this.opponentSecondCard + " /");
    }

    public String getLabel() {
        return this.label;
    }

    public int getAmount() {
        return this.amount;
    }

    public double getStrength() {
        return this.strength;
    }

    public Hand getHoleCards() {
        // Built fresh on each call from the two stored cards, so the returned Hand is not an
        // object this situation holds.
        Hand hand = new Hand();
        hand.addCard(this.firstCard);
        hand.addCard(this.secondCard);
        return hand;
    }

    public Hand getBoard() {
        return this.board;
    }

    public int getLowerCount() {
        return this.actionCounts[this.lowerIndex];
    }

    public int getUpperCount() {
        return this.actionCounts[this.upperIndex];
    }

    // Counts bets/raises in the label: 'B'/'R' as upper, 'b'/'r' as lower; '/' separates rounds.
    private void countActions() {
        // Reset first so that calling this again does not add to earlier counts.
        this.actionCounts[this.upperIndex] = 0;
        this.actionCounts[this.lowerIndex] = 0;

        for(int index = 0; index < this.label.length(); ++index) {
            char action = this.label.charAt(index);
            switch(action) {
            // Cases are character codes: 47 '/', 66 'B', 82 'R', 98 'b', 114 'r'; any other
            // character, such as k or C, is skipped. Example: "Bc/bRc" gives upper 2 (B, R) and
            // lower 1 (b).
            case 47:
                break;
            case 66:
            case 82:
                ++this.actionCounts[this.upperIndex];
                break;
            case 98:
            case 114:
                ++this.actionCounts[this.lowerIndex];
            }
        }

    }
}
