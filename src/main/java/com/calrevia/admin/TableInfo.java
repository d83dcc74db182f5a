/*
 * Holds one room's settings and last reported state, filled by the lobby through setters or
 * rebuilt on a client from a room element. Setters for the fields clients see go through mark,
 * which raises changed only when the value really differs, so a caller can poll isChanged and
 * clear it with setChanged(false) afterwards. The lock type and status are worked out on demand
 * from the password, seat counts and tournament, unless a reported value was stored. wasRunning
 * latches once two seats are ready, so a tournament that then drops below two reads as finished.
 * reset clears that game state for reuse.
 */
package com.calrevia.admin;

import com.calrevia.admin.ui.settings.AdvancedTourneySettingsPanel;
import com.calrevia.server.core.common.PlayerSeat;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.TournamentInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The lobby's record of one room: where it runs, how it is locked, the game set up in it and the
 * state its room server last reported. Clients get the same record from the lobby's room
 * messages (see MessageParser). The room password gives a lock of type 13 (open) when empty and
 * type 10 otherwise, with the password as both keys. The tag (the advanced tournament settings
 * string) limits who may join.
 */
public class TableInfo
{
    private String name;
    private String description;
    private String host;
    private int roomNumber;
    /**
     * Starts empty, and setSeatInfo turns null into "", so an unset password reads as an open room
     * (13).
     */
    private String password = "";
    private TournamentInfo tournament;
    private boolean permanent;
    private boolean visible = true;
    private long startTime = -1;
    /**
     * Starts unrestricted, and only setTag replaces it.
     */
    private ActionFilter locks = ActionFilter.unrestricted();
    private int readySeats;
    private int seats;
    private int waitingSeats;
    private int gameId;
    /**
     * Set by setSeatCount once the room runs; only reset clears it.
     */
    private boolean wasRunning;
    private List players = new ArrayList();
    /**
     * volatile, so a write by one thread is visible to another thread reading isChanged.
     */
    private volatile boolean changed;
    /**
     * -1 means derive the value from the password; only the Element constructor stores a real one.
     */
    private int lockType = -1;
    /**
     * null means getStatus derives the text; only the Element constructor sets it.
     */
    private String status;

    public TableInfo()
    {
    }

    /**
     * A record read back from the lobby's room message.
     */
    public TableInfo(Element el)
    {
        name = el.getAttribute("n");
        description = el.getAttribute("s");
        // DOM getAttribute yields "" for a missing attribute, so a message lacking any numeric
        // field throws NumberFormatException here. Host, password, tournament and locks keep their
        // defaults on a client copy.
        lockType = Integer.parseInt(el.getAttribute("lk"));
        readySeats = Integer.parseInt(el.getAttribute("nP"));
        seats = Integer.parseInt(el.getAttribute("m"));
        waitingSeats = Integer.parseInt(el.getAttribute("nO"));
        startTime = Long.parseLong(el.getAttribute("tm"));
        visible = el.getAttribute("v").equals("t");
        status = el.getAttribute("st");
    }

    public ActionFilter getLocks()
    {
        return locks;
    }

    public int getLockType()
    {
        if (lockType >= 0)
            return lockType;
        // For example, password "" gives 13 and "abc" gives 10, unless a reported lock type of 0
        // or more was stored.
        return (password == null || password.length() == 0) ? 13 : 10;
    }

    public int getType()
    {
        return getLockType();
    }

    public String getKeyOne()
    {
        return password;
    }

    public String getKeyTwo()
    {
        return password;
    }

    public int getPort()
    {
        return roomNumber;
    }

    public void setRoomNumber(int roomNumber)
    {
        this.roomNumber = roomNumber;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getName()
    {
        return name;
    }

    public String getTableName()
    {
        return name;
    }

    public void setName(String name)
    {
        mark(this.name, name);
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        mark(this.description, description);
        this.description = description;
    }

    /**
     * The description the owner gave when creating the room, until the room reports its own.
     */
    public void setServer(String description)
    {
        setDescription(description);
    }

    /**
     * The room password.
     */
    public void setSeatInfo(String password)
    {
        this.password = (password == null) ? "" : password;
    }

    public void setSeatCount(int readySeats)
    {
        mark(this.readySeats, readySeats);
        this.readySeats = readySeats;
        // For example, ready counts of 3 then 1 leave wasRunning true, so a tournament table then
        // reports finished.
        if (isRunning())
            wasRunning = true;
    }

    public void setSeatsTaken(int seats)
    {
        mark(this.seats, seats);
        this.seats = seats;
    }

    public void setGamesRunning(int waitingSeats)
    {
        mark(this.waitingSeats, waitingSeats);
        this.waitingSeats = waitingSeats;
    }

    /**
     * The game id the room reported; it is handed back as the start id when the room is set up
     * again.
     */
    public void setPlayerCount(int gameId)
    {
        // This does not go through mark, so a new game id alone does not set changed.
        this.gameId = gameId;
    }

    public int getSettings()
    {
        return gameId;
    }

    public void setPlayers(List players)
    {
        // players must not be null, since its toString is taken; old and new lists count as equal
        // when they print alike.
        mark(this.players.toString(), players.toString());
        this.players = players;
    }

    public List<PlayerSeat> getSeats()
    {
        return players;
    }

    public List getSeatList()
    {
        return players;
    }

    public void setStartTime(long startTime)
    {
        mark(this.startTime, startTime);
        this.startTime = startTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setTournament(TournamentInfo tournament)
    {
        this.tournament = tournament;
    }

    public void setWaitForRemoteTables(boolean permanent)
    {
        this.permanent = permanent;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * The advanced tournament settings string ("group}}roles}}urls}}advice"); empty or null means
     * anyone may join.
     */
    public void setTag(String tag)
    {
        // Any non-empty tag is parsed into a group id and flags for the filter.
        if (tag == null || tag.length() == 0)
            locks = ActionFilter.unrestricted();
        else
            locks = new ActionFilter(AdvancedTourneySettingsPanel.parseGroupId(tag),
                    AdvancedTourneySettingsPanel.parseFlags(tag));
    }

    /**
     * Forgets the state of an earlier game in this room.
     */
    public void reset()
    {
        // Name, password, settings, start time and game id survive, and changed is forced true
        // even if nothing differed.
        readySeats = 0;
        seats = 0;
        waitingSeats = 0;
        wasRunning = false;
        players = new ArrayList();
        changed = true;
    }

    public boolean isChanged()
    {
        return changed;
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    /**
     * Custom rooms play for play money; permanent rooms use the players' bankrolls.
     */
    public boolean isPlayMoney()
    {
        return !permanent;
    }

    public boolean getLogKey()
    {
        return permanent;
    }

    public boolean shouldLogHistory()
    {
        return tournament != null;
    }

    public boolean isCashGame()
    {
        return tournament != null && !tournament.isTournament();
    }

    public boolean isTournamentTable()
    {
        return tournament != null && tournament.isTournament();
    }

    /**
     * At least two players are ready to play.
     */
    public boolean isRunning()
    {
        return readySeats >= 2;
    }

    /**
     * A tournament that was running and is down to its last player.
     */
    public boolean isFinished()
    {
        // wasRunning keeps a tournament that is still registering, and so has never had two ready
        // seats, from reading as finished.
        return isTournamentTable() && wasRunning && !isRunning();
    }

    public String getStatus()
    {
        // A reported status wins, even an empty one. Finished is tested before running because a
        // finished table is never running.
        if (status != null)
            return status;
        if (isFinished())
            return Messages.get("Online.Room.Finished");
        if (isRunning())
            return Messages.get("Online.Room.InProgress");
        if (isTournamentTable())
            return Messages.get("Online.Room.Registering");
        return Messages.get("Online.Room.WaitingForPlayers");
    }

    public String getGameState()
    {
        return getStatus();
    }

    public int getReadySeats()
    {
        return readySeats;
    }

    public int getSeatsTaken()
    {
        return seats;
    }

    int getWaitingSeats()
    {
        return waitingSeats;
    }

    private void mark(Object oldValue, Object newValue)
    {
        // ints and longs arrive boxed, so equals compares values: mark(3, 3) changes nothing and
        // mark(3, 4) sets changed. mark never clears the flag.
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue))
            changed = true;
    }

    @Override
    public String toString()
    {
        return name + " (" + readySeats + "/" + seats + ") " + getStatus();
    }
}
