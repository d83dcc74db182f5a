/*
 * Paints one playing card, either as a small Swing component or onto any Graphics2D through the
 * static paintCard, which the component itself calls with its own size and font.
 */
package com.velravik.desktop.ui.betting.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import com.biotools.meerkat.Card;

/**
 * A small face-up card: the rank and suit on a white card, red for hearts and diamonds. A blank
 * card shows its back. {@link #paintCard} draws the same on the table canvas.
 */
public class CardView extends JComponent {

    /**
     * Suit characters indexed by Card.getSuit(); indices 1 and 2 are the ones painted red below.
     */
    private static final String SUITS = "\u2660\u2665\u2666\u2663";

    private final Card card;

    public CardView(Card card) {
        this.card = card;
        setPreferredSize(new Dimension(28, 21));
        // A null card gets no tooltip but still paints, as a back.
        setToolTipText(card == null ? null : card.toString());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Width and height are reduced by one so the outline's right and bottom edges stay inside
        // the component.
        paintCard((Graphics2D) g, card, 0, 0, getWidth() - 1, getHeight() - 1, getFont());
    }

    /** Draws a card in the box: its face, or its back when the card is blank or null. */
    public static void paintCard(Graphics2D g2, Card card, int x, int y, int w, int h, Font font) {
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // A negative index counts as blank, so a Card object can still stand for a hidden card.
        boolean blank = card == null || card.getIndex() < 0;
        g2.setColor(blank ? new Color(60, 80, 160) : Color.WHITE);
        g2.fillRoundRect(x, y, w, h, 5, 5);
        g2.setColor(Color.GRAY);
        g2.drawRoundRect(x, y, w, h, 5, 5);
        if (blank) {
            return;
        }
        String text = Card.getRankChar(card.getRank()) + "" + SUITS.charAt(card.getSuit());
        // Without a font, bold 12-point Dialog is used; otherwise the given font in bold at its
        // own size.
        g2.setFont(font == null ? new Font("Dialog", Font.BOLD, 12) : font.deriveFont(Font.BOLD));
        g2.setColor(card.getSuit() == 1 || card.getSuit() == 2 ? Color.RED : Color.BLACK);
        FontMetrics fm = g2.getFontMetrics();
        // The text is centred by its width, and its baseline sits at (h + ascent - descent) / 2,
        // plus a one-pixel nudge; e.g. h 41, ascent 12 and descent 3 put the baseline at y + 26.
        g2.drawString(text, x + (w - fm.stringWidth(text)) / 2 + 1, y + (h + fm.getAscent() - fm.getDescent()) / 2 + 1);
    }
}
