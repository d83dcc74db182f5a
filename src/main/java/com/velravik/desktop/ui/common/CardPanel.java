/*
 * Wraps a CardLayout so cards are added and switched by name; showing a name that was never added
 * leaves the current card visible.
 */
package com.velravik.desktop.ui.common;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel that shows one of its named cards at a time.
 */
public class CardPanel extends JPanel {

    private final CardLayout layout = new CardLayout();

    public CardPanel() {
        setLayout(layout);
    }

    public void addCard(Component card, String name) {
        add(card, name);
    }

    public void showCard(String name) {
        layout.show(this, name);
    }
}
