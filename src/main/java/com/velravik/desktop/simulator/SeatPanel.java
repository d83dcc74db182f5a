/*
 * Shows one seat of the simulator and forwards the user's choice to the owning SimulatorPanel,
 * which does the seating. Choosing any entry first clears the seat, then seats the opponent if the
 * entry is one. reset rebuilds the choices from the owner and zeroes the display.
 */
package com.velravik.desktop.simulator;

import com.velravik.desktop.opponents.Opponent;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One seat row of the simulator: a choice of the opponents that can sit there (the blank first
 * entry empties the seat), the player's name and bankroll, and the seat's running total.
 */
public class SeatPanel extends JPanel {

    private final SimulatorPanel owner;
    private final int seat;
    private final JComboBox opponentBox;
    private final JLabel nameLabel = new JLabel(" ");
    private final JLabel totalLabel = new JLabel("0.0");
    /**
     * The total is kept exact; only the label is rounded.
     */
    private double total;

    public SeatPanel(SimulatorPanel owner, int seat) {
        this.owner = owner;
        this.seat = seat;
        setLayout(new BorderLayout(4, 0));
        setBorder(BorderFactory.createTitledBorder("Seat " + (seat + 1)));
        opponentBox = new JComboBox(owner.getOpponents());
        opponentBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A change of choice also fires a DESELECTED event for the old item; reacting only
                // to SELECTED runs seatSelected once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    seatSelected();
                }
            }
        });
        add(opponentBox, BorderLayout.NORTH);
        add(nameLabel, BorderLayout.CENTER);
        add(totalLabel, BorderLayout.EAST);
    }

    private void seatSelected() {
        Object choice = opponentBox.getSelectedItem();
        owner.clearSeat(seat);
        setLabel(" ");
        // The blank entry is not an Opponent, so choosing it just leaves the seat empty.
        if (choice instanceof Opponent) {
            owner.seatOpponent((Opponent) choice, seat);
        }
    }

    /** Empties the seat's choice, label and total, with the opponent list as it now stands. */
    public void reset() {
        opponentBox.setModel(new javax.swing.DefaultComboBoxModel(owner.getOpponents()));
        setLabel(" ");
        setTotal(0.0);
    }

    public void setTotal(double total) {
        this.total = total;
        // Rounded to two places for display: 3.14159 becomes 314.159, then 314, then 3.14.
        totalLabel.setText(String.valueOf(Math.round(total * 100) / 100.0));
    }

    public double getTotal() {
        return total;
    }

    public void setLabel(String text) {
        nameLabel.setText(text);
    }
}
