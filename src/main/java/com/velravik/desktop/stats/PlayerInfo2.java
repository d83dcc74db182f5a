/*
 * The read-only view of a run of hands that statistics tables walk by index from 0 to size() - 1.
 */
package com.velravik.desktop.stats;

/**
 * A numbered run of hands that a statistics table reads, such as the hands of one player.
 */
public interface PlayerInfo2 {

    int size();

    Hand2 getHand(int index);
}
