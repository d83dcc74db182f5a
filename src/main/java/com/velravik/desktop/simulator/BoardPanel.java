/*
 * Lets the user pick a card for a slot from a deck shared with other slots, keeping the deck and
 * the slots in step. A card shown in a slot is out of the deck, and a card leaving a slot goes
 * back. setCard and clear only change the display; reset and the popup choice also move cards in
 * and out of the deck.
 */
package com.velravik.desktop.simulator;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A slot for one card, shown by its name. Clicking the enabled slot offers the cards still in the
 * shared deck; the card chosen is taken from the deck, and the one it replaces goes back.
 */
public class BoardPanel extends JPanel {

    private final Deck deck;
    private final JLabel label = new JLabel("", SwingConstants.CENTER);
    private Card card;

    /** The frame is the window the slot sits in; it may be null. */
    public BoardPanel(Deck deck, JFrame frame) {
        this.deck = deck;
        setPreferredSize(new Dimension(36, 48));
        setMaximumSize(new Dimension(36, 48));
        setBorder(BorderFactory.createEtchedBorder());
        add(label);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A disabled slot ignores clicks.
                if (isEnabled()) {
                    showChoices(e);
                }
            }
        });
    }

    private void showChoices(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        // Positions from getTopCardIndex() through 51 are the cards put on offer.
        for (int i = deck.getTopCardIndex(); i < 52; i++) {
            final Card c = deck.getCard(i);
            JMenuItem item = new JMenuItem(c.toString());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent a) {
                    // The new card leaves the deck before the old one returns: picking Kd over As
                    // takes Kd out, puts As back and shows Kd.
                    Card old = card;
                    deck.extractCard(c);
                    if (old != null) {
                        deck.replaceCard(old);
                    }
                    setCard(c);
                }
            });
            menu.add(item);
        }
        menu.show(this, e.getX(), e.getY());
    }

    /** Shows the card (null for none). */
    public void setCard(Card card) {
        this.card = card;
        label.setText(card == null ? "" : card.toString());
    }

    public Card getCard() {
        return card;
    }

    /** Empties the slot. */
    public void clear() {
        // Unlike reset, this leaves the deck untouched, so a card cleared here stays out of it.
        setCard(null);
    }

    /** Empties the slot, putting its card back into the deck. */
    public void reset() {
        if (card != null) {
            deck.replaceCard(card);
        }
        clear();
    }
}
