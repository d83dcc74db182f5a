/*
 * Holds one pot as a node in a singly linked chain, walked from the main pot with hasNext and
 * next. The setters are package-private, so only classes in this package build the chain and fill
 * in sizes and eligible seats.
 */
package com.velravik.desktop.game;

import java.util.ArrayList;
import java.util.List;

/**
 * One pot of a hand and a link to the next: the main pot first, then one side pot for each
 * all-in level above it. Each pot holds its chips and the seats that can win it.
 */
public class SidePot {

    private double size;
    private final List<Integer> seats = new ArrayList<Integer>();
    private SidePot next;

    SidePot(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    void setSize(double size) {
        this.size = size;
    }

    public boolean hasNext() {
        return next != null;
    }

    public SidePot next() {
        return next;
    }

    void setNext(SidePot next) {
        this.next = next;
    }

    /** The number of pots from this one to the last, the pots that a rake is split over. */
    public int getNumPots() {
        // Counts recursively to the end of the chain: called on a main pot with two side pots
        // after it, this gives 1 + (1 + 1) = 3.
        return next == null ? 1 : 1 + next.getNumPots();
    }

    /** The seats that can win this pot, in seat order. */
    List<Integer> getEligibleSeats() {
        // Returns the pot's own list, not a copy, so a caller that changes it changes the pot.
        return seats;
    }

    void addSeat(int seat) {
        seats.add(seat);
    }
}
