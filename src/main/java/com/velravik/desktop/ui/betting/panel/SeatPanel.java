/*
 * Models and paints one seat of the table canvas. The fixed geometry (centre of the name box, chip
 * anchor and dealer button point) is given at construction. The player's data is read live through
 * the Seat set by setTable, so with no table or no player the seat shows as empty. The bet, chip
 * progress and last action are volatile, so one thread can set them while another paints.
 * getChipState combines bet and progress into the amount still shown in front of the seat.
 */
package com.velravik.desktop.ui.betting.panel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.ui.animation.Animation;
import com.velravik.desktop.ui.control.AmountDisplay;

/**
 * One seat of the table canvas: its place (the name box, the spot of its bet chips and of the
 * dealer button), what it shows of its player (name, stack, cards, last action) and the chips it
 * has in front of it this round.
 */
public class SeatPanel {

    /** The picture of a seat's player; none by default. */
    public static class Avatar {
        public Image image;
    }

    /**
     * Sizes in pixels of the name box and of each card drawn above it.
     */
    public static final int BOX_W = 120, BOX_H = 44, CARD_W = 30, CARD_H = 42;

    public Avatar avatar = new Avatar();
    /** The animation that moves this seat's chips. */
    public Animation animation;

    /**
     * Zero-based seat number, used to look up the player in the Seat.
     */
    private final int seat;
    private final Point center;
    private final Point anchor;
    private final Point buttonPoint;
    private Seat table;
    private volatile double bet;
    /**
     * Fraction of the bet still shown in front of the seat; it starts at 1, and setBet resets it
     * to 1.
     */
    private volatile double chipProgress = 1;
    private volatile String lastAction;

    public SeatPanel(int seat, Point center, Point anchor, Point buttonPoint) {
        this.seat = seat;
        this.center = center;
        this.anchor = anchor;
        this.buttonPoint = buttonPoint;
    }

    public void setTable(Seat table) {
        this.table = table;
    }

    private PlayerState player() {
        // Null both before setTable and for an empty seat; every caller here checks for null.
        return table == null ? null : table.getPlayerState(seat);
    }

    /** The player's name, or null for an empty seat. */
    public String getName() {
        PlayerState p = player();
        return p == null ? null : p.getName();
    }

    public String getStackText() {
        PlayerState p = player();
        return p == null ? "" : AmountDisplay.formatAmount(p.getBankRoll());
    }

    /** The seat's number from 1, or 0 when it is empty. */
    public int getSeatIndex() {
        // One-based, so that 0 can mean an empty seat.
        return player() == null ? 0 : seat + 1;
    }

    public int getSeat() {
        return seat;
    }

    /** Gives the seat's player a stack of this size. */
    public void setBankroll(int amount) {
        PlayerState p = player();
        if (p != null) {
            // Does nothing for an empty seat.
            p.setStack(amount);
        }
    }

    /** Where the seat's bet chips lie. */
    public Point getAnchor() {
        // Returns a copy, so callers cannot move the stored point.
        return new Point(anchor);
    }

    /** Where the dealer button lies when this seat has it. */
    public Point getSeatPoint() {
        return new Point(buttonPoint);
    }

    public Rectangle getBox() {
        // The box is centred on center; e.g. centre (300, 200) gives a box at x 240, y 178.
        return new Rectangle(center.x - BOX_W / 2, center.y - BOX_H / 2, BOX_W, BOX_H);
    }

    public void setBet(double bet) {
        this.bet = bet;
        // A new bet is shown in full, which ends any partly moved state.
        this.chipProgress = 1;
    }

    public double getBet() {
        return bet;
    }

    /** The share of the seat's chips shown in front of it, 0 while they are moved away. */
    public void setChipProgress(double progress) {
        this.chipProgress = progress;
    }

    /** The chips in front of the seat: amount, parts to share it in, and the spot. */
    public double[] getChipState() {
        // Index 0 is the bet scaled by progress, e.g. bet 50 at progress 0.4 gives 20; index 2 is
        // the part count of 1, and indices 3 and 4 are the anchor.
        return new double[] {bet * chipProgress, 0, 1, anchor.x, anchor.y};
    }

    public void setLastAction(String text) {
        lastAction = text;
    }

    /**
     * Draws the seat: its cards (face up when shown, else their backs while the player is in the
     * hand) above a box with the name and the stack; the player to act is outlined.
     */
    public void paint(Graphics2D g, HandState hand, Card[] shownCards, boolean toAct) {
        PlayerState p = player();
        Rectangle box = getBox();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // An empty seat gets a translucent box with only its one-based number.
        if (p == null) {
            g.setColor(new Color(0, 0, 0, 70));
            g.fillRoundRect(box.x, box.y, box.width, box.height, 14, 14);
            g.setColor(new Color(255, 255, 255, 120));
            g.setFont(Fonts.stackFont);
            g.drawString(String.valueOf(seat + 1), center.x - 4, center.y + 5);
            return;
        }
        Card[] cards = shownCards;
        Hand revealed = p.getRevealedHand();
        // When no cards are passed in, a two-card revealed hand is used, but only while the player
        // is in the game.
        if (cards == null && revealed != null && revealed.size() == 2 && p.inGame()) {
            cards = new Card[] {revealed.getCard(1), revealed.getCard(2)};
        }
        // Card backs are drawn only while the player is in an unfinished hand and still active in
        // it.
        boolean live = p.inGame() && !hand.isHandOver() && hand.isActive(seat);
        // Cards passed in explicitly are drawn even after the player left the game; revealed ones
        // only while the player is in it.
        if (cards != null && (p.inGame() || shownCards != null)) {
            drawCards(g, cards, box);
        } else if (live) {
            drawCards(g, new Card[] {null, null}, box);
        }
        // The box is painted after the cards so it covers their lower 12 pixels.
        g.setColor(new Color(20, 20, 20, 215));
        g.fillRoundRect(box.x, box.y, box.width, box.height, 14, 14);
        // The player to act gets a 3-pixel orange outline; the stroke is reset to 1 right after.
        g.setStroke(new BasicStroke(toAct ? 3f : 1f));
        g.setColor(toAct ? new Color(255, 190, 60) : new Color(150, 150, 150));
        g.drawRoundRect(box.x, box.y, box.width, box.height, 14, 14);
        g.setStroke(new BasicStroke(1f));
        g.setFont(Fonts.seatFont);
        FontMetrics fm = g.getFontMetrics();
        String name = p.getName();
        // A player who is sitting out gets a grey name.
        g.setColor(p.isSittingOut() ? Color.GRAY : Color.WHITE);
        g.drawString(name, center.x - fm.stringWidth(name) / 2, box.y + 17);
        g.setFont(Fonts.stackFont);
        fm = g.getFontMetrics();
        // While the player is in the game, the last action replaces the stack line; otherwise the
        // stack amount is shown.
        String line = (lastAction != null && p.inGame()) ? lastAction : getStackText();
        g.setColor(new Color(140, 230, 110));
        g.drawString(line, center.x - fm.stringWidth(line) / 2, box.y + 35);
    }

    private void drawCards(Graphics2D g, Card[] cards, Rectangle box) {
        // Both cards are centred over the box with a 4-pixel gap: the first ends 2 pixels left of
        // centre, and the second starts 2 pixels right of it.
        int x = box.x + box.width / 2 - CARD_W - 2;
        int y = box.y - CARD_H + 12;
        for (int i = 0; i < 2; i++) {
            // Reads indices 0 and 1, so the array needs two entries; a null entry paints as a
            // back.
            CardView.paintCard(g, cards[i], x + i * (CARD_W + 4), y, CARD_W, CARD_H, Fonts.cardFont);
        }
    }
}
