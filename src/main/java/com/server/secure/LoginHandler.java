/*
 * Handles one freshly accepted connection until it logs in. The constructor starts the session's
 * own thread, and incoming text goes through dispatch to a shared MessageProtocol parser, which
 * calls back into the PlayerEvents methods here. Only login is allowed; every other request logs a
 * warning and ends the session with finish(true). If the credentials are accepted, the welcome is
 * sent and the connection is handed to RoomServer.onLoggedIn; if they are rejected, a lost message
 * is sent and the session ends. When polled, checkLoginTimeout ends a session that has not logged
 * in within five seconds.
 */
package com.server.secure;

import com.biotools.meerkat.Action;
import com.velravik.desktop.util.Logger2;
import com.server.listen.ClientSession;
import com.server.listen.Connection2;

public class LoginHandler extends ClientSession implements PlayerEvents
{
    /**
     * Static, so every LoginHandler parses through this single instance.
     */
    private final static MessageProtocol protocol = new MessageProtocol();
    
    RoomServer room;
    /**
     * Wall-clock milliseconds at construction; the login timeout is measured from this moment.
     */
    long connectedAt;
    public LoginHandler(Connection2 conn, RoomServer room)
    {
        super(conn);
        this.room = room;
        
        this.connectedAt = System.currentTimeMillis();
        
        // Started last, after room and connectedAt are assigned, so the new thread always sees
        // both fields set.
        new Thread(this).start();
    }
    
    public void checkLoginTimeout()
    {
        // Closed connections are skipped; only open ones are timed out.
        if(getConnection().isClosed())
        {
            return;
        }
        // The test is strictly greater than 5000 ms since construction, so a client at exactly
        // 5000 ms is still allowed.
        if(System.currentTimeMillis() - connectedAt > 5000)
        {
            Logger2.info("login timeout");
            finish(true);
        }
    }
    
    @Override
    public void dispatch(String message)
    {
        // Each parsed request calls back into the matching PlayerEvents method of this handler.
        protocol.parseServerXml(message, this, this);
    }

    @Override
    public void rebuy(Object source, double rebuyAmount)
    {
        Logger2.warn("trying to rebuy before login, booting");
        finish(true);
    }

    @Override
    public void speak(Object source, String text)
    {
        Logger2.warn("trying to speak before login, booting");
        finish(true);
    }

    @Override
    public void action(Object source, Action action, int actionId)
    {
        Logger2.warn("trying to action before login, booting");
        finish(true);
    }

    @Override
    public void sit(Object source, int seatIndex, int stack)
    {
        Logger2.warn("trying to sit before login, booting");
        finish(true);
    }
    
    @Override
    public void login(Object source, String user, String password)
    {
        // The codes come from RoomServer.checkPassword. The room must already have a current game,
        // because isGameRoom and isCurrentPlayer both dereference it.
        int code = room.checkPassword(user, password);
        boolean forTourney = room.isGameRoom();
        boolean isCurrentPlayer = room.isCurrentPlayer(user);
        String message;
        boolean isLogin = false;
        // 42 wrong password, 43 room full, 45 unknown user, 40 and 41 accepted
        if(code == 42)
        {
            message = protocol.getLostMessage("bad password");
        }
        else if(code == 43)
        {
            message = protocol.getLostMessage("room full");
        }
        else if(code == 45)
        {
            message = protocol.getLostMessage("not expecting client of that name");
        }
        else if(code == 40)
        {
            message = protocol.welcomeMessage(40, isCurrentPlayer, forTourney);
            isLogin = true;
        }
        else
        {
            // Any code not matched above lands here, for example 41 for a member, and is accepted
            // like 40.
            message = protocol.welcomeMessage(41, isCurrentPlayer, forTourney);
            isLogin = true;
        }
        
        Connection2 conn = getConnection();
        conn.send(message);
        // Login proceeds only if the send left the connection open; otherwise even accepted
        // credentials end the session through finish(true).
        if(isLogin && ! conn.isClosed())
        {
            // This is the only finish(false) call here, and it runs before the room takes over the
            // same connection; every rejection uses finish(true).
            finish(false);
            room.onLoggedIn(conn, user);
        }
        else
        {
            finish(true);
        }
    }

    @Override
    public void startTourney(Object source)
    {
        Logger2.warn("trying to start tourney before login, booting");
        finish(true);
    }
    
    @Override
    public void cancelTourney(Object source)
    {
        Logger2.warn("trying to cancel tourney before login, booting");
        finish(true);
    }

    @Override
    public void requestTourneyInfo(Object source)
    {
        Logger2.warn("trying to request tourney info before login, booting");
        finish(true);
    }

    @Override
    public void flashHand(Object source, int handId)
    {
        Logger2.warn("trying to flash hand before login, booting");
        finish(true);        
    }

    @Override
    public void flashCard(Object source, int seatIndex, int cardIndex)
    {
        Logger2.warn("trying to flash card before login, booting");
        finish(true);        
    }

    @Override
    public void sitOut(Object source, boolean sitOutNext)
    {
        Logger2.warn("trying to sit out before login, booting");
        finish(true);
    }

    @Override
    public void ping(Object source)
    {
        Logger2.warn("trying to ping before login, booting");
        finish(true);
    }

    @Override
    public void standUp(Object source)
    {
        Logger2.warn("trying to stand up before login, booting");
        finish(true);
    }

    @Override
    public void register(Object source, boolean includeTable)
    {
        Logger2.warn("trying to register before login, booting");
        finish(true);
    }
    
    @Override
    public void jump(Object source, int seat)
    {
        Logger2.warn("trying to jump before login, booting");
        finish(true);
    }
}
