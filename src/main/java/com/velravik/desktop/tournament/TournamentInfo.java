/*
 * Read-only view of a room's game for the lobby: kind (tournament or ring), privacy, price,
 * guaranteed pool and name, plus the XML the room receives.
 */
package com.velravik.desktop.tournament;

/**
 * What the lobby keeps of the game set up in a room: whether it is a tournament, its price and
 * prize, and its definition as XML ({@link #getId()}), which the room is sent. Implemented by
 * {@link TournamentStructure}.
 */
public interface TournamentInfo {

    boolean isTournament();

    boolean isPrivate();

    double getBuyIn();

    double getPrizePool();

    String getName();

    /** The definition of the game as XML. */
    String getId();
}
