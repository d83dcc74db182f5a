/*
 * Operations a room offers for managing its players: turning the room on or off, adding players
 * with credentials and account details, joining a room with its tournament settings, and
 * per-player actions such as kicking, marking away, changing stacks or chips, chat, leaving a seat
 * and sitting out.
 */
package com.server.secure;

import com.velravik.desktop.tournament.TournamentStructure;

public interface RoomCallbacks
{
    public void setActive(boolean active);
    
    
    public void addPlayer(String user, String password, int playerId,
            boolean member, double contribution, int expiration);
    
    public void joinRoom(String player, String password,
            TournamentStructure struct, int startLevel, int seatCount,
            boolean waitingForMoreRegistrations,
            String roomName, int id, boolean includeChat, long wantJoinAt);
    
    public void kickPlayer(String player);
    public void markAway(String player);
    public void setStack(String player, double stack);
    public void addChips(String player, double chips);
    public void chat(String player, String message);
    public void leaveSeat(String player);
    public void setSittingOut(String player, boolean sitout);
}
