package com.velravik.desktop.tournament;

/**
 * A listener to the events of a tournament run by a {@link DealerManager}; the same callbacks as
 * {@link TournamentListener}.
 */
public interface PlayerListener extends TournamentListener {
}
