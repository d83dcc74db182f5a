/*
 * Holds the set of client sessions for one dealer table and acts as the PlayerEvents target that
 * parsed client XML calls back into. processClients drains each client's queued messages through
 * the message factory, and that factory calls the interface methods below. Those methods route
 * each request by table type: seating and buy-ins to CashTable, tournament commands to
 * AdminTournamentRoom, table jumps to MttTable. The dealer uses forEachClient to count and update
 * clients, and uses the broadcast methods to send to all of them. An optional chat log records
 * broadcast chat so it can be replayed to a joining client.
 */
package com.melsaro.table.dealer;

import com.biotools.meerkat.Action;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.XmlNode;
import com.server.listen.Connection2;
import com.server.secure.ClientSession;
import com.server.secure.Evaluator;
import com.server.secure.PlayerActionHolder;
import com.server.secure.PlayerEvents;
import com.server.secure.OnlineRoom;
import com.server.secure.ProfanityFilter;
import com.server.secure.RoomServer;
import com.server.secure.TournamentTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages all clients and controls how information is dispatched to them.
 */
public class ClientRouter implements PlayerEvents
{
    /**
     * Dealer that owns this router; it supplies the message factory and the seat logic.
     */
    private BaseDealer table;

    /**
     * Raw set of ClientSession objects, iterated without locking; callers must not change it while
     * an iteration is running.
     */
    private Set clients = new HashSet();
    /**
     * Null means chat is not being recorded; startChatLog and clearChatLog switch between the two
     * states.
     */
    private List chatLog = null;

    ClientRouter(BaseDealer table)
    {
        this.table = table;
    }

/*************************************** START PLAYEREVENTS INTERFACE METHODS *************************************/
    @Override
    public void speak(Object o, String message)
    {
        /* remove profanity from message */
        String filteredMessage = ProfanityFilter.filter(message);

        // notify all others in table
        ClientSession client = (ClientSession) o;

        /* if client is not blocked, then broadcast message others */
        if (client.isEnabled())
        {
            // The log keeps the original text, while other clients get the profanity-filtered
            // version.
            Logger2.logChat(client.getName(), message);
            broadcastChat(table.messageFactory.formatMessage(client.getName(), filteredMessage, false));
        }
        else
        {
            /* log the blocked message */
            Logger2.logChat(client.getName(), "BLOCKED: " + message);

            /* send message to client letting him know that he is being blocked */
            client.send(table.messageFactory.formatMessage("",
                    "You have been blocked from chatting by the administrator.  "
                    + "Please contact support if you have any questions.", true));
        }
    }

    /**
     * Hands the action to the action holder for the client's seat, together with the table id it
     * names.
     */
    @Override
    public void action(Object o, Action a, int tableId)
    {
        ClientSession client = (ClientSession) o;
        PlayerActionHolder holder = (PlayerActionHolder)
                table.getActionHolder(client.getSeat());

        holder.offerAction(a, tableId);
    }

    /**
     * Login is handled before a client reaches this router, so a second login is only logged.
     */
    @Override
    public void login(Object o, String after, String itcBal)
    {
        Logger2.warn("connection trying to log in after already logged in");
    }

    /**
     * Replies to a ping with a ping to that client only.
     */
    @Override
    public void ping(Object o)
    {
        ClientSession client = (ClientSession) o;
        client.send(table.messageFactory.formatPing());
    }

    @Override
    public void flashHand(Object o, int card)
    {
        table.flashCards((ClientSession) o, card);
    }

    @Override
    public void flashCard(Object o, int card, int i)
    {
        table.showCards((ClientSession) o, card, i);
    }

    /**
     * Route seat requests to an appropriate object handler. Seat requests are
     * only valid for a cash table.
     */
    @Override
    public void sit(Object o, int request, int seat)
    {
        /* if this is a cash game room */
        if (isCashTable())
        {
            ((CashTable) table).handleSeatRequest((ClientSession) o, request, seat);
        }
    }

    /**
     * Standing up goes through the dealer's removeSeat, which a cash table extends with deferred
     * booting.
     */
    @Override
    public void standUp(Object o)
    {
        table.removeSeat((ClientSession) o);
    }

    @Override
    public void sitOut(Object o, boolean sittingOut)
    {
        table.updateSeatState(o, sittingOut);
    }

    /**
     * Route buy in requests to appropriate handler.
     */
    @Override
    public void rebuy(Object o, double amt)
    {
        // Buy-ins only apply to cash tables; on other tables the request is ignored.
        if (!isCashTable()) return;

        ((CashTable) table).requestBuyIn((ClientSession) o, amt);
    }

    @Override
    public void requestTourneyInfo(Object o)
    {
        sendSeatState((ClientSession) o);
    }

    @Override
    public void startTourney(Object o)
    {
        // Tournament start, cancel and registration only work at an AdminTournamentRoom table;
        // elsewhere they are ignored.
        if (!(table instanceof AdminTournamentRoom)) return;

        ((AdminTournamentRoom) table).handleStartCommand(o);
    }

    @Override
    public void cancelTourney(Object o)
    {
        if (!(table instanceof AdminTournamentRoom)) return;

        ((AdminTournamentRoom) table).handleCancelCommand(o);
    }

    @Override
    public void register(Object o, boolean doRegister)
    {
        if (!(table instanceof AdminTournamentRoom)) return;

        AdminTournamentRoom atr = (AdminTournamentRoom) table;
        if (doRegister)
        {
            atr.registerPlayer((ClientSession) o);
        }
        else
        {
            atr.unregisterPlayer((ClientSession) o);
        }
    }

    @Override
    public void jump(Object o, int tableId)
    {
        // Moves an observer between tables through the MttTable's room; other table types ignore
        // it.
        if (!(table instanceof MttTable)) return;

        ((MttTable) table).room.moveObserver((ClientSession) o, (MttTable) table, tableId);
    }

/*************************************** END PLAYEREVENTS INTERFACE METHODS *************************************/

    /**
     * Dispatch all messages available from clients.
     *
     * @return true if any client message was processed.
     */
    public boolean processClients()
    {
        // Leaving clients are dropped before and after their messages are read, so a client that
        // starts leaving during dispatch is still removed in the same pass. Removal goes through
        // the iterator to avoid a ConcurrentModificationException. The result is true if any
        // message, including a null one, was polled.
        boolean gotMessage = false;

        /* iterate through all the clients and dispatch their queued messages */
        Iterator it = clients.iterator();
        while (it.hasNext())
        {
            ClientSession client = (ClientSession) it.next();

            if (table.isLeaving(client))
            {
                it.remove();
                continue;
            }

            /* send all available messages to respective receivers */
            while (client.hasMessages())
            {
                String message = client.pollMessage();

                /* process message */
                gotMessage = true;

                if (message == null)
                {
                    /* a null message means the player's connection has dropped */
                    table.ensureSeatActive(client);
                }
                else
                {
                    /* dispatch to where it needs to go */
                    table.messageFactory.parseServerXml(message, this, client);
                }
            }

            /* if a client is leaving the table, actually remove them from the
             * client list
             */
            if (table.isLeaving(client)) it.remove();
        }

        return gotMessage;
    }

    /**
     * Returns the sum of the evaluator's return codes. For example, ReadyPlayerCounter returns 1
     * per ready client, so the sum is the ready count. The evaluator must not add or remove
     * clients, since the HashSet iterator would throw on its next step.
     */
    public int forEachClient(Evaluator e)
    {
        int count = 0;
        Iterator it = clients.iterator();
        while (it.hasNext())
        {
            ClientSession client = (ClientSession) it.next();

            /* perform the tasks on each client, and increment counter if asked */
            int code = e.evaluate(client);
            count += code;
        }

        return count;
    }

    public void broadcastChat(String message)
    {
        // Only chat broadcasts are recorded; broadcastMessage and broadcastRaw are not replayed to
        // joiners.
        if (chatLog != null) chatLog.add(message);

        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            // Each element is sent as a Connection2, so every client in the set must also be one.
            Connection2 connection2 = (Connection2) it.next();
            connection2.send(message);
        }
    }

    public void removeAllClients()
    {
        class ClientResetter implements Evaluator
        {
            @Override
            public int evaluate(ClientSession client)
            {
                client.close();
                return 0;
            }
        }

        /* disconnect all with no regard to current state */
        forEachClient(new ClientResetter());

        // Connections are closed before the set is emptied. Seats are not reset here.
        clients.clear();
    }

    public boolean processDisconnects()
    {
        boolean hasClients = false;
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();
            // For a cash table this call may already boot the client's seat.
            int result = table.getSeatPriority(client);

            // Only BOOT_PLAYER drops the client from this router; other results keep it connected.
            if (result == BaseDealer.BOOT_PLAYER)
            {
                /* remove client from table */
                it.remove();

                /* close connection */
                client.close();
                client.reset();
            }

            // The result is true while any client returns something other than LEAVE_LOUNGE.
            if (result != BaseDealer.LEAVE_LOUNGE)
            {
                hasClients = true;
            }
        }

        return hasClients;
    }

    /**
     * With a chat log, the recorded messages are sent between the list-start and list-end tags.
     * Without one, only the end tag is sent, so the client still sees an empty list.
     */
    public void sendTableInfo(ClientSession client)
    {
        /* there is no chat log so just send the end tag */
        if (chatLog == null)
        {
            client.send(table.messageFactory.formatListEnd());
            return;
        }

        /* Tell the user we are ready to receive a history buffer */
        client.send(table.messageFactory.formatListStart());

        for (Iterator it = chatLog.iterator(); it.hasNext();)
        {
            String chatMessage = (String) it.next();
            client.send(chatMessage);
        }

        /* Tell the user that we sent the history buffer */
        client.send(table.messageFactory.formatListEnd());
    }

    /**
     * Sends only when client.acquireKey accepts the text, so a client can skip repeats of an
     * identical notice such as the waiting message sent each loop.
     */
    public void broadcastMessage(String message)
    {
        String fullMessage = table.messageFactory.formatBroadcast(message);
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();

            /* do not send duplicate messages */
            if (client.acquireKey(fullMessage)) client.send(fullMessage);
        }
    }

    public void broadcastRaw(String message)
    {
        // The text is XML-escaped before being wrapped, unlike broadcastMessage.
        String fullMessage = table.messageFactory.formatRaw(XmlNode.escape(message));
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();

            /* do not send duplicate messages */
            if (client.acquireKey(fullMessage)) client.send(fullMessage);
        }
    }

    public void sendTableState(final ClientSession client)
    {
        // Tables that are not cash tables, outside a game room, only list the names of seated
        // clients. Other tables send each seat's balance plus a status for seats that are sitting
        // out.
        if (!isCashTable() && !RoomServer.getInstance().isGameRoom())
        {
            class PlayerLeftNotifier implements Evaluator
            {
                @Override
                public int evaluate(ClientSession c)
                {
                    if (c.isActive())
                    {
                        client.send(table.messageFactory.formatPlayerStatus(c.getName(), true));
                    }
                    return 0;
                }
            }

            forEachClient(new PlayerLeftNotifier());
            return;
        }

        class SeatChangeNotifier implements Evaluator
        {
            @Override
            public int evaluate(ClientSession c)
            {
                if (c.isActive())
                {
                    client.send(table.messageFactory.formatSeatBalance(c.getSeat(), c.getName(), c.getBalance()));

                    if (table.isSeatSittingOut(c.getSeat()))
                    {
                        client.send(table.messageFactory.formatSeatStatus(c.getSeat(), true));
                    }
                }

                return 0;
            }
        }

        forEachClient(new SeatChangeNotifier());
    }

    public ClientSession findClientByName(String n)
    {
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();
            // Case-insensitive; the first match in set order is returned.
            if (n.equalsIgnoreCase(client.getName())) return client;
        }

        return null;
    }

    /**
     * Only seated clients match, so observers are never found by seat.
     */
    public ClientSession findClientBySeat(int idx)
    {
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();
            if (client.isActive() && (client.getSeat() == idx)) return client;
        }

        return null;
    }

    /**
     * Cash tables send the room label, other tables send the tournament status text. The config
     * cast must match the table type.
     */
    public void sendSeatState(final ClientSession client)
    {
        if (isCashTable())
        {
            OnlineRoom gt = (OnlineRoom) table.getGameConfig();
            client.send(table.messageFactory.formatTableInfo(gt.getRoomLabel()));
        }
        else
        {
            TournamentTable tt = (TournamentTable) table.getGameConfig();
            client.send(table.messageFactory.formatTableInfo(
                    tt.getStatusText(true)));
        }
    }

    public void sendStartInfo(ClientSession client)
    {
        /* case only occurs for tournament tables */
        assert !(table instanceof CashTable);

        // Cash tables never get start or end info; the assert only fires when assertions are
        // enabled.
        if (isCashTable()) return;

        client.send(table.messageFactory.formatStartInfo());
    }

    /**
     * Clears a client's seat state, as for an observer that starts over at a table.
     */
    public void resetClient(ClientSession client)
    {
        // Only the client's state is reset; it stays in the set.
        client.reset();
    }

    /**
     * Brings an observer in step with the tournament: it is shown the browser of the tables.
     */
    public void syncClient(ClientSession client)
    {
        // Only sends start info, so this does nothing at a cash table.
        sendStartInfo(client);
    }

    public void sendEndInfo(ClientSession client)
    {
        /* case only occurs for tournament tables */
        assert !(table instanceof CashTable);

        if (isCashTable()) return;

        client.send(table.messageFactory.formatEndInfo());
    }

    public int clientCount()
    {
        return clients.size();
    }

    /**
     * MttTable also keeps track of client names, so each change to the set is passed on to it.
     */
    public void addClient(ClientSession client)
    {
        clients.add(client);
        if (table instanceof MttTable)
        {
            ((MttTable) table).addClient(client.getName());
        }
    }

    /**
     * Adds the whole collection at once, then registers each name with an MttTable.
     */
    public void addClients(Collection lst)
    {
        clients.addAll(lst);
        if (table instanceof MttTable)
        {
            Iterator iter = lst.iterator();
            while (iter.hasNext())
            {
                ClientSession client = (ClientSession) iter.next();
                ((MttTable) table).addClient(client.getName());
            }
        }
    }

    /**
     * Removing an unknown client changes nothing in the set, but the name is still passed to an
     * MttTable.
     */
    public void removeClient(ClientSession client)
    {
        clients.remove(client);
        if (table instanceof MttTable)
        {
            ((MttTable) table).removeClient(client.getName());
        }
    }

    private boolean isObserverTable()
    {
        return (table instanceof MttTable) ||
                (table instanceof AdminTournamentRoom);
    }

    /**
     * The sit, rebuy and seat-state methods pick their path from this check.
     */
    private boolean isCashTable()
    {
        return table instanceof CashTable;
    }

    /**
     * Drops the recorded history, and later chat is no longer recorded.
     */
    public void clearChatLog()
    {
        chatLog = null;
    }

    /**
     * Starts an empty log, discarding any earlier one.
     */
    public void startChatLog()
    {
        chatLog = new ArrayList();
    }

    /**
     * Gives the current set to the caller and starts a new empty one. The caller then owns the old
     * set, and MttTable is not told of the change.
     */
    public Set takeClients()
    {
        Set s = clients;
        clients = new HashSet();
        return s;
    }

    /**
     * Shuffles the seated clients and returns the first amt. The list is a view backed by the
     * shuffled list, and amt must not exceed the seated count or subList throws
     * IndexOutOfBoundsException.
     */
    public List pickRandomClients(int amt)
    {
        ArrayList arr = new ArrayList();
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();
            if (client.isActive())
            {
                arr.add(client);
            }
        }

        Collections.shuffle(arr);
        return arr.subList(0, amt);
    }

    /**
     * Returns the clients without an active seat, which are the observers.
     */
    public List getUnseatedClients()
    {
        ArrayList arr = new ArrayList();
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();
            if (!client.isActive()) arr.add(client);
        }

        return arr;
    }

    /**
     * Goes through removeClient so an MttTable is updated for each one.
     */
    public void removeClients(List l)
    {
        Iterator iter = l.iterator();
        while (iter.hasNext())
        {
            ClientSession c = (ClientSession) iter.next();
            removeClient(c);
        }
    }

    /**
     * Matches names case-sensitively, unlike findClientByName. Every match is reset but stays in
     * the set.
     */
    public void disconnectByName(String name)
    {
        for (Iterator it = clients.iterator(); it.hasNext();)
        {
            ClientSession client = (ClientSession) it.next();
            if (name.equals(client.getName()))
            {
                client.reset();
            }
        }
    }
}
