/*
 * Holds the two parts of a seat price and gives their sum; both are fixed when the object is
 * built, as there is no setter.
 */
package com.velravik.desktop.tournament;

/**
 * The price of a tournament seat: the part that goes to the prize pool and the house's fee.
 */
public class BuyIn {

    double amount;

    double fee;

    public BuyIn(double amount, double fee) {
        this.amount = amount;
        this.fee = fee;
    }

    /** The part of the price that goes to the prize pool. */
    public double getAmount() {
        return amount;
    }

    public double getFee() {
        return fee;
    }

    /** What a player pays: amount plus fee. */
    public double getTotal() {
        // E.g. 10 into the pool and a fee of 1 cost 11.
        return amount + fee;
    }
}
