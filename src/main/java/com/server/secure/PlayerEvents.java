/*
 * Callbacks for each kind of request a client sends, each given the object it came from.
 * LoginHandler implements them and accepts only login; any other call before login ends its
 * session.
 */
package com.server.secure;

import com.biotools.meerkat.Action;

public interface PlayerEvents
{
    public void rebuy( Object source, double rebuyAmount);
    public void speak( Object source, String message);
    public void action( Object source, Action action, int actionId);
    public void sit( Object source, int targetSeatIndex, int stack);
    /**
     * LoginHandler checks these credentials through RoomServer.checkPassword.
     */
    public void login(Object source, String login, String password);
    public void startTourney( Object source );
    public void cancelTourney( Object source );
    public void requestTourneyInfo( Object source );
    public void flashHand( Object source, int handId );
    public void flashCard( Object source, int seatIndex, int cardIndex );
    public void ping( Object source );
    public void standUp( Object source );
    public void sitOut( Object source, boolean sitOutTheNextHand );
    public void register( Object source, boolean includeTable );
    public void jump(Object source, int seat);
}
