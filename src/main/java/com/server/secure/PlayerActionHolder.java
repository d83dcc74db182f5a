/*
 * Seat player whose actions are supplied from outside. newRequest opens a request with a fresh id,
 * offerAction stores an action only if its id matches that request, and getAction hands the stored
 * action over once and then clears it. Auto-fold replaces whatever is stored with a fold. All
 * event callbacks are empty.
 */
package com.server.secure;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;

public class PlayerActionHolder implements Player
{
    /**
     * Shared by every holder. Ids start at 1 and wrap to negative values after Integer.MAX_VALUE
     * calls.
     */
    private static int idCounter = 0;
    
    private volatile Action pendingAction;
    /**
     * Before the first newRequest, only id 0 is accepted.
     */
    private int expectedId = 0;
    
    private volatile boolean autoFold = false;
    
    public static synchronized int nextId()
    {
        idCounter += 1;
        return idCounter;
    }
    
    public synchronized boolean offerAction(Action action, int id)
    {
        if(id != expectedId)
        {
            return false;
        }
        // A later offer with the same id overwrites an action that has not been taken yet.
        pendingAction = action;
        return true;
    }
    
    public synchronized void setAutoFold(boolean set)
    {
        this.autoFold = set;
    }
    
    public synchronized boolean isAutoFold()
    {
        return this.autoFold;
    }
    
    public synchronized int newRequest()
    {
        pendingAction = null;
        expectedId = nextId();
        return expectedId;
    }
    
    @Override
    public void init(Preferences arg0)
    {
    }

    @Override
    public void holeCards(Card arg0, Card arg1, int arg2)
    {
    }

    @Override
    public void actionEvent(int seat, Action action)
    {
    }

    @Override
    public synchronized Action getAction()
    {
        // Returns null when nothing has been offered since the last take or request.
        Action action = this.pendingAction;
        pendingAction = null;
        if(autoFold)
        {
            action = Action.foldAction(0);
        }
        return action;
    }
    
    @Override
    public void stageEvent(int stage)
    {
    }

    @Override
    public void showdownEvent(int seat, Card card, Card card2)
    {
    }

    @Override
    public void gameStartEvent(GameInfo g)
    {
    }

    @Override
    public void gameOverEvent()
    {
    }

    @Override
    public void winEvent(int seat, double amount, String potName)
    {
    }

    @Override
    public void gameStateChanged()
    {
    }

    @Override
    public void dealHoleCardsEvent()
    {
    }
}
