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
 * card shows its back.
 */
public class CardView extends JComponent {

    private static final String SUITS = "\u2660\u2665\u2666\u2663";

    private final Card card;

    public CardView(Card card) {
        this.card = card;
        setPreferredSize(new Dimension(28, 21));
        setToolTipText(card == null ? null : card.toString());
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        boolean blank = card == null || card.getIndex() < 0;
        g2.setColor(blank ? new Color(60, 80, 160) : Color.WHITE);
        g2.fillRoundRect(0, 0, w, h, 5, 5);
        g2.setColor(Color.GRAY);
        g2.drawRoundRect(0, 0, w, h, 5, 5);
        if (blank) {
            return;
        }
        String text = Card.getRankChar(card.getRank()) + "" + SUITS.charAt(card.getSuit());
        g2.setFont(getFont() == null ? new Font("Dialog", Font.BOLD, 12) : getFont().deriveFont(Font.BOLD));
        g2.setColor(card.getSuit() == 1 || card.getSuit() == 2 ? Color.RED : Color.BLACK);
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(text, (w - fm.stringWidth(text)) / 2 + 1, (h + fm.getAscent() - fm.getDescent()) / 2 + 1);
    }
}
