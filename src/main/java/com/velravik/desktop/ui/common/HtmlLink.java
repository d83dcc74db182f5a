/*
 * A JLabel that acts as a link. While it is enabled, each click becomes an ACTION_PERFORMED event
 * whose command is the label text. The event goes to the label's own listeners in the order they
 * were added.
 */
package com.velravik.desktop.ui.common;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * A label, usually HTML text, that acts as a link: it shows a hand cursor and a click on it, while
 * it is enabled, is passed to its link listeners as an action event.
 */
public class HtmlLink extends JLabel {

    /**
     * A plain list, so a listener added twice is called twice.
     */
    private final List<ActionListener> listeners = new ArrayList<>();

    public HtmlLink(String html) {
        super(html);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A disabled link ignores clicks.
                if (isEnabled()) {
                    ActionEvent event = new ActionEvent(HtmlLink.this, ActionEvent.ACTION_PERFORMED, getText());
                    // Loops over a copy, so a listener can add listeners during a click without a
                    // ConcurrentModificationException; the new ones hear only later clicks.
                    for (ActionListener listener : new ArrayList<>(listeners)) {
                        listener.actionPerformed(event);
                    }
                }
            }
        });
    }

    /** Adds a listener that hears every click on the link. */
    public void addLinkListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void addClickListener(ActionListener listener) { addLinkListener(listener); }
}
