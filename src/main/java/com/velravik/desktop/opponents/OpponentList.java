/*
 * Caches the opponent profiles, loading them on the first request and again on each reload.
 */
package com.velravik.desktop.opponents;

import java.util.ArrayList;
import java.util.List;

/**
 * The opponent profiles of the session, read once and read again after profiles were added or
 * deleted.
 */
public class OpponentList {

    private List<Opponent> opponents;

    /** Reads the profiles again. */
    public synchronized void reload() {
        List<Opponent> list = new ArrayList<Opponent>();
        for (Object o : Opponent.getAll()) {
            list.add((Opponent) o);
        }
        opponents = list;
    }

    public synchronized List<Opponent> getOpponents() {
        if (opponents == null) {
            reload();
        }
        // Callers get a copy, so changing it leaves the cache as it is.
        return new ArrayList<Opponent>(opponents);
    }
}
