/*
 * Holds one tournament's state and settles it. Entries are added, and the structure or the
 * tournament's own levels give the blinds that syncSeat puts on tables. After each hand,
 * recordBusts or applyBusts reads the stacks from the tables, places the busted players and
 * refreshes totals and ranks. When one player holds chips, they pay through a listener. Every
 * instance stays registered by id in a static map until dispose, and toXml writes the record that
 * getInfo and saveTo use.
 */
package com.velravik.desktop.tournament;

import com.biotools.meerkat.Action;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.game.Seat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One tournament being played or played out: its structure, its entries with their chips, places
 * and payouts, the level reached, the hands and minutes played and the players busted, and a
 * snapshot of each table's seating. After each round {@link #recordBusts} takes the stacks from
 * the tables through a {@link Listener}, places the players who went out, and pays the prizes when
 * one player is left. Tournaments are kept by id for the session lists.
 */
public class Tournament {

    /**
     * The side that runs the tables: it finds a player's table, and hears of a player who went out
     * and of a prize paid.
     */
    public static interface Listener {
        Seat getDealerByName(String name);

        void notifyPlayerLeft(String name);

        void notifyPlayerChips(String name, double chips);
    }

    /**
     * Shared by all instances and guarded by its own lock; a tournament stays referenced here from
     * construction until dispose, so one never disposed is never collected.
     */
    private static final Map<Integer, Tournament> registry = new HashMap<Integer, Tournament>();
    /**
     * Ids count up from 1 and are never reused, even after dispose.
     */
    private static int nextId = 1;

    private final int id;
    private TournamentStructure structure = new TournamentStructure();
    private String name;
    private boolean human;
    private int humanSeat = -1;
    private int seats;
    private final List<TournamentEntry> entries = new ArrayList<TournamentEntry>();
    /**
     * Raw list of SeatSnapshot; readers cast each element.
     */
    private List seatSnapshots = new ArrayList();
    private TournamentLevels levels;
    /** The last level with its stops cleared, played once the levels run out. */
    private TournamentLevel finalLevel;
    private int levelNumber;
    private int handsPlayed;
    /**
     * Set from outside or by refresh; toXml and the summary write it in whole minutes.
     */
    private long millis;
    private int busts;
    /**
     * The entries still holding chips, set at the first start and after each settled round.
     */
    private int remaining;
    private int nextLevelHands;
    private boolean started;
    private double maxChips;
    private double minChips;
    private double totalChips;
    private int activeCount;
    private double averageChips;
    /** The tables of an online tournament, as the room server runs them. */
    private List dealers = new ArrayList();
    /**
     * Extra listeners that are paid when the tournament ends in applyBusts, besides the one passed
     * in there.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();
    /**
     * 0 until setDealers; getElapsedMillis reads that as not yet started.
     */
    private long startMillis;
    private String clock = "";

    public Tournament() {
        synchronized (registry) {
            // Taken under the registry lock, so two tournaments built at once never share an id.
            id = nextId++;
            registry.put(Integer.valueOf(id), this);
        }
    }

    public static Tournament findById(int id) {
        synchronized (registry) {
            return registry.get(Integer.valueOf(id));
        }
    }

    public static Tournament fetchById(int id) {
        return findById(id);
    }

    /** Drops the tournament from the list kept by id. */
    public void dispose() {
        synchronized (registry) {
            registry.remove(Integer.valueOf(id));
        }
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return id;
    }

    // ----- definition

    public TournamentStructure getStructure() {
        return structure;
    }

    public void setStructure(TournamentStructure structure) {
        this.structure = structure;
    }

    /** The structure, whose name is the tournament's kind. */
    public TournamentStructure getDescriptor() {
        return structure;
    }

    public TournamentStructure getSettings() {
        return structure;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The structure's name and the number, e.g. "Sit and Go #3", with the date when asked. */
    public String generateName(boolean withDate) {
        // The date is today's in the default time zone, not the day play started.
        String s = structure.getName() + " #" + id;
        if (withDate) {
            s += " " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        }
        return s;
    }

    /** Whether a person plays in this tournament. */
    public void setHuman(boolean human) {
        this.human = human;
    }

    public boolean isHumanPresent() {
        return human;
    }

    public boolean isHumanMode() {
        return structure.isHumanMode();
    }

    public void setHumanSeat(int seat) {
        humanSeat = seat;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public boolean isNoLimit() {
        return structure.isNoLimit();
    }

    /** An offline tournament; lobby tournaments are run by the server. */
    public boolean isLobbyTournament() {
        return false;
    }

    // ----- entries

    public void addEntry(TournamentEntry e) {
        // Nothing checks for a duplicate name; findEntry returns the first entry with a name.
        entries.add(e);
    }

    public List<TournamentEntry> getEntries() {
        return entries;
    }

    public int getPlayerCount() {
        return entries.size();
    }

    /** The number of entries still holding chips. */
    public int getEntryCount() {
        int n = 0;
        for (TournamentEntry e : entries) {
            // A busted entry has 0 chips, since recordBusts clamps stacks at 0.
            if (e.getChips() > 0) {
                n++;
            }
        }
        return n;
    }

    public TournamentEntry findEntry(String name) {
        for (TournamentEntry e : entries) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    public TournamentEntry getEntry(String name) {
        return findEntry(name);
    }

    /** The person's name: the entry played by a person, else the first entry. */
    public String getPrimaryHeroName() {
        for (TournamentEntry e : entries) {
            // The player's class is matched by its simple name, so only a class named exactly
            // HumanPlayer counts, not a subclass with another name.
            if (e.getPlayer() != null && e.getPlayer().getClass().getSimpleName().equals("HumanPlayer")) {
                return e.getName();
            }
        }
        // With no entries the answer is null.
        return entries.isEmpty() ? null : entries.get(0).getName();
    }

    // ----- tables

    public List getSeatSnapshots() {
        return seatSnapshots;
    }

    /** Keeps a snapshot of the seating of each of the tables. */
    public void setSeatSnapshots(List tables) {
        // A new list replaces the field rather than the old one being edited, so a list handed out
        // earlier by getSeatSnapshots keeps the earlier snapshots.
        List list = new ArrayList();
        for (int i = 0; i < tables.size(); i++) {
            list.add(new SeatSnapshot((Seat) tables.get(i)));
        }
        seatSnapshots = list;
    }

    /** Puts the blinds and ante of the current level on a table. */
    public void syncSeat(Seat seat) {
        TournamentLevel l = getLevels();
        HandState h = seat.handState();
        h.setTournament(true);
        h.setNoLimit(structure.isNoLimit());
        // The third stake is the big blind in no limit and twice it otherwise, e.g. 100 or 200 at
        // a 50/100 level.
        h.setStakes(l.getSmallBlind(), l.getBigBlind(),
                structure.isNoLimit() ? l.getBigBlind() : 2 * l.getBigBlind());
        h.setAnte(l.getAnte());
    }

    // ----- levels and clock

    public void setLevels(TournamentLevels levels) {
        this.levels = levels;
        // Cleared so the next getLevels builds the final level from the new list, not the old one.
        finalLevel = null;
    }

    /** A copy of the structure's levels. */
    public TournamentLevels getDefaultLevels() {
        return new TournamentLevels(structure.getLevels());
    }

    /** The level being played; past the last one, the last one's blinds with no end. */
    public TournamentLevel getLevels() {
        // The tournament's own levels win; without them the structure's levels are used.
        TournamentLevels list = (levels != null) ? levels : structure.getLevels();
        // levelNumber counts from 0, so with 10 levels the numbers 0 to 9 are played as listed and
        // 10 or more get the final level.
        if (levelNumber < list.size()) {
            return list.getLevel(levelNumber);
        }
        if (finalLevel == null) {
            // Built once and cached, so later calls past the end return the same object and stops
            // applied to it persist.
            finalLevel = new TournamentLevel(list.getLevel(list.size() - 1));
            finalLevel.setOnlyStopValue(-1, TournamentLevel.UNIT_HANDS);
        }
        return finalLevel;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    /** Moves to a level; a stop counted in hands from its start is fixed now. */
    public void setLevelNumber(int n) {
        levelNumber = n;
        // Stops are recalculated from the hands played so far, so when restoring, set handsPlayed
        // before the level.
        recalcStops();
    }

    public void recalcStops() {
        getLevels().applyRelativeStart(handsPlayed);
    }

    public int getHandsPlayed() {
        return handsPlayed;
    }

    public void setHandsPlayed(int n) {
        handsPlayed = n;
    }

    public int getHandCount() {
        return handsPlayed;
    }

    /** Play time so far, in milliseconds. */
    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public int getBusts() {
        return busts;
    }

    public int getRemainingHands() {
        return remaining;
    }

    public void setRemainingHands(int n) {
        remaining = n;
    }

    public int getNextLevelHands() {
        return nextLevelHands;
    }

    public void setNextLevelHands(int n) {
        nextLevelHands = n;
    }

    /** Marks the tournament started, with the stops of the current level fixed. */
    public void start() {
        if (!started) {
            // Only the first start counts the field; a repeated start keeps remaining as it is.
            remaining = getEntryCount();
        }
        started = true;
        // Run on every start, so a restored tournament gets its level's stops fixed from the
        // current number of hands played.
        recalcStops();
    }

    public boolean isStarted() {
        return started;
    }

    /** Over when at most one player holds chips. */
    public boolean isFinished() {
        // Not over before start, even with a single entry.
        return started && getEntryCount() <= 1;
    }

    public boolean isComplete() {
        return isFinished();
    }

    public boolean isLive() {
        return started && !isFinished();
    }

    /** The rebuy of the current level, one at a time. */
    public Rebuy getRebuyOffer() {
        TournamentLevel l = getLevels();
        // One rebuy for the current level, with that level's chips and cost.
        return new Rebuy(levelNumber, 1, l.getRebuyChips(), l.getRebuyCost());
    }

    // ----- the end of a round

    /**
     * Counts the busts of a round and settles them: the stacks are taken from the tables, the
     * players left without chips are placed (the one who began the hand with more chips ahead),
     * and once one player is left he is placed first and the prizes are paid.
     */
    public void recordBusts(int n, Listener tables) {
        recordBusts(n, tables, null);
    }

    /** With a table given, only the players of that table are settled: its hand has ended. */
    private void recordBusts(int n, Listener tables, Seat table) {
        // busts is a running total of the counts callers pass; it is not derived from the stacks
        // read below.
        busts += n;
        // The players in before this round, counted while the stored stacks still hold their old
        // values; it sets the places below.
        int left = getEntryCount();
        List<TournamentEntry> out = new ArrayList<TournamentEntry>();
        for (TournamentEntry e : entries) {
            if (e.getChips() <= 0) {
                continue;
            }
            // Without a table, each player's table is looked up by name; with one, every player is
            // looked up there, and a player absent from it keeps his chips.
            Seat seat = (table == null) ? tables.getDealerByName(e.getName()) : table;
            PlayerState p = (seat == null) ? null : seat.handState().getPlayerInfo(e.getName());
            // No seat or no player info leaves the stored chips, so a player the tables do not
            // know is never busted here.
            double chips = (p == null) ? e.getChips() : p.getBankRoll();
            if (chips <= 0) {
                // The bust records the level and the stack from before this hand, because the
                // entry's chips still hold the old value at this point.
                e.addBustEntry(levelNumber, e.getChips());
                out.add(e);
            }
            // Stacks are clamped at 0, so a negative bankroll is stored as 0.
            e.setChips(Math.max(0, chips));
        }
        Collections.sort(out, TournamentEntry.rankingComparator());
        for (TournamentEntry e : out) {
            // Busted players take the lowest places still open, in sorted order, e.g. with 5 in
            // and 2 out, index 0 gets place 4 and index 1 gets place 5.
            e.setPlace(left - out.size() + 1 + out.indexOf(e));
        }
        for (TournamentEntry e : out) {
            // Listeners are told only after every place is set.
            tables.notifyPlayerLeft(e.getName());
        }
        remaining = getEntryCount();
        // Recomputes the totals and sorts the entries list itself.
        updateStats();
        if (isFinished()) {
            // Paid through the listener given here; applyBusts pays its other listeners.
            payPrizes(tables);
        }
    }

    private void payPrizes(Listener tables) {
        computeResults();
        for (TournamentEntry e : entries) {
            if (e.getPayout() > 0) {
                tables.notifyPlayerChips(e.getName(), e.getPayout());
            }
        }
    }

    /**
     * Settles the results: once the tournament is over the player left with chips is placed
     * first, and every entry gets the prize of its place from the payout table for the field.
     */
    public void computeResults() {
        // Checked before the payouts, so the winner's place 1 is set when prizes are looked up.
        if (isFinished()) {
            for (TournamentEntry e : entries) {
                if (e.getChips() > 0) {
                    e.setPlace(1);
                }
            }
        }
        // Prizes come from the payout table for the number of entries and the current pool;
        // prizes[0] is first place.
        double[] prizes = structure.getPayoutStructure(entries.size()).computePayouts(getPrizePool());
        for (TournamentEntry e : entries) {
            int place = e.getPlace();
            // Unplaced entries (place -1 or 0) and places past the paid ones get 0, e.g. place 4
            // when there are three prizes.
            e.setPayout((place >= 1 && place <= prizes.length) ? prizes[place - 1] : 0);
        }
    }

    public void setMaxChips(double v) {
        maxChips = v;
    }

    public void setMinChips(double v) {
        minChips = v;
    }

    public void setTotalChips(double v) {
        totalChips = v;
    }

    public void setActiveCount(int n) {
        activeCount = n;
    }

    /** Totals the stacks of the players still in: largest, smallest, sum and count. */
    public void computeStacks() {
        maxChips = 0;
        // Stays Double.MAX_VALUE when no one has chips; getMinChipsAvg guards this through
        // activeCount.
        minChips = Double.MAX_VALUE;
        totalChips = 0;
        activeCount = 0;
        for (TournamentEntry e : entries) {
            if (e.getChips() > 0) {
                maxChips = Math.max(maxChips, e.getChips());
                minChips = Math.min(minChips, e.getChips());
                totalChips += e.getChips();
                activeCount++;
            }
        }
    }

    public void computeAverages() {
        // 0 when no one holds chips, avoiding a division by zero.
        averageChips = (activeCount > 0) ? totalChips / activeCount : 0;
    }

    /** Orders the entries by standing: most chips first, then by finishing place. */
    public void computeRanks() {
        // Sorts the live list, so the order seen through getEntries changes after each
        // updateStats.
        Collections.sort(entries, TournamentEntry.rankingComparator());
    }

    public void updateStats() {
        // Order matters: the averages need the totals from computeStacks.
        computeStacks();
        computeAverages();
        computeRanks();
    }

    public double getAverageChips() {
        return averageChips;
    }

    /** The largest stack in average stacks. */
    public double getMaxChipsAvg() {
        // E.g. a 3000 stack with a 1500 average gives 2.0.
        return (averageChips > 0) ? maxChips / averageChips : 0;
    }

    /** The smallest stack in average stacks. */
    public double getMinChipsAvg() {
        return (averageChips > 0 && activeCount > 0) ? minChips / averageChips : 0;
    }

    /** Back to the start: every entry with the starting chips, level 1, nothing played. */
    public void resetState() {
        levelNumber = 0;
        handsPlayed = 0;
        millis = 0;
        busts = 0;
        started = false;
        for (TournamentEntry e : entries) {
            e.setChips(structure.getStartingChips());
            e.setPlace(-1);
            // A payout of -1 marks no result; getPrize reads it as 0.
            e.setPayout(-1);
        }
        // Dropping the tournament's own levels puts the structure's levels back in use.
        levels = null;
        finalLevel = null;
    }

    // ----- money

    /** The buy-ins of all entries (or the guaranteed pool) plus the rebuys and add-ons bought. */
    public double getPrizePool() {
        // prizePoolFor gives the base pool for the field; rebuys and add-ons are added on top for
        // each entry.
        double pool = structure.prizePoolFor(entries.size());
        for (TournamentEntry e : entries) {
            pool += getExtraCost(e);
        }
        return pool;
    }

    private static double getExtraCost(TournamentEntry e) {
        double cost = 0;
        if (e.getRebuys() != null) {
            for (Object r : e.getRebuys()) {
                // Each purchase counts as its number times its cost, e.g. 2 rebuys at 10 add 20.
                cost += ((Rebuy) r).getNum() * ((Rebuy) r).getCost();
            }
        }
        if (e.getAddons() != null) {
            for (Object a : e.getAddons()) {
                cost += ((AddOn) a).getNum() * ((AddOn) a).getCost();
            }
        }
        return cost;
    }

    public double getBuyIn() {
        return structure.getBuyIn();
    }

    public double getAverageBuyIn() {
        return structure.getBuyIn() + structure.getFee();
    }

    /** What the entry paid: buy-in, fee, rebuys and add-ons. */
    public double getEntryCost(TournamentEntry e) {
        // Unlike the pool, each entry's cost includes the fee as well as the buy-in.
        return structure.getBuyIn() + structure.getFee() + getExtraCost(e);
    }

    /** Whether the entry's result is final. */
    public boolean isRecorded(TournamentEntry e) {
        return e != null && e.getPlace() > 0;
    }

    public double getPrize(TournamentEntry e) {
        // The -1 of an unset payout reads as 0.
        return (e == null) ? 0 : Math.max(0, e.getPayout());
    }

    public double getPrize(String name) {
        return getPrize(findEntry(name));
    }

    public double getPayout(TournamentEntry e) {
        return getPrize(e);
    }

    public double getEntryWinnings(TournamentEntry e) {
        return getPrize(e);
    }

    public double getNet(TournamentEntry e) {
        // Negative when the prize is below the cost, e.g. a prize of 0 on a cost of 11 gives -11.
        return getPrize(e) - getEntryCost(e);
    }

    public double getNetWinnings(TournamentEntry e) {
        return getNet(e);
    }

    public double getNetWinnings(String name) {
        TournamentEntry e = findEntry(name);
        // An unknown name gives 0 rather than a negative cost.
        return (e == null) ? 0 : getNet(e);
    }

    /**
     * The part of what the entry paid that it did not win back: 1 out of the money, 0 for a prize
     * at least as large as the cost. A free entry lost all when it won nothing.
     */
    public double getLossFraction(TournamentEntry e) {
        double cost = getEntryCost(e);
        if (cost <= 0) {
            // Without a cost there is nothing to divide by, so only winning or not decides.
            return getPrize(e) > 0 ? 0 : 1;
        }
        // E.g. a cost of 11 and a prize of 5.5 give 0.5; a prize of 22 gives -1, which is clamped
        // to 0.
        return Math.max(0, 1 - getPrize(e) / cost);
    }

    /** The standings as text, a line per entry: place (or "-" while playing), name and prize. */
    public String getResultsText() {
        List<TournamentEntry> list = new ArrayList<TournamentEntry>(entries);
        // A sorted copy, so the entries list keeps its order.
        Collections.sort(list, TournamentEntry.rankingComparator());
        StringBuffer sb = new StringBuffer("Results:\n");
        for (TournamentEntry e : list) {
            sb.append((e.getPlace() > 0 ? e.getPlace() + "." : "-") + " " + e.getName());
            if (getPrize(e) > 0) {
                sb.append(" " + Action.formatCash(getPrize(e)));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /** The summary tab of the results: the field, the money, the play and the hero's result. */
    public String getSummaryHtml(String heroName) {
        StringBuffer sb = new StringBuffer("<html><table cellpadding=\"2\">");
        // String.valueOf turns an unset name into the text null before it is escaped.
        appendRow(sb, "Tournament", com.velravik.desktop.util.XmlNode.escape(String.valueOf(name)));
        appendRow(sb, "Players", String.valueOf(getPlayerCount()));
        appendRow(sb, "Buy-in", Action.formatCash(structure.getBuyIn()) + " + " + Action.formatCash(structure.getFee()));
        appendRow(sb, "Prize pool", Action.formatCash(getPrizePool()));
        appendRow(sb, "Hands", String.valueOf(handsPlayed));
        // Whole minutes by integer division, e.g. 119999 ms shows 1.
        appendRow(sb, "Minutes", String.valueOf(millis / 60000));
        TournamentEntry hero = (heroName == null) ? null : findEntry(heroName);
        if (hero != null) {
            appendRow(sb, "Finish", hero.getPlace() > 0 ? hero.getPlace() + " of " + getPlayerCount() : "-");
            appendRow(sb, "Prize", Action.formatCash(getPrize(hero)));
            appendRow(sb, "Net", Action.formatCash(getNet(hero)));
        }
        return sb.append("</table></html>").toString();
    }

    private static void appendRow(StringBuffer sb, String label, String value) {
        // The label and value go in as given, so callers escape anything that can hold markup, as
        // the name above is.
        sb.append("<tr><td align=\"right\"><b>" + label + ":</b></td><td>" + value + "</td></tr>");
    }

    /** The player's finishing place, -1 while not placed. */
    public int getFinishPosition(String name) {
        TournamentEntry e = findEntry(name);
        return (e == null) ? -1 : e.getPlace();
    }

    public int getPlace(String name) {
        return getFinishPosition(name);
    }

    public boolean isWinner(String name) {
        return getFinishPosition(name) == 1;
    }

    // ----- online tournaments, run by a room server

    /** A tournament of the structure, named with the lobby's tournament number. */
    public static Tournament create(TournamentStructure structure, int id) {
        Tournament t = new Tournament();
        t.setStructure(structure);
        // Named from the lobby id; the tournament's own id, from the registry counter, is
        // separate.
        t.setName(structure.getName() + " #" + id);
        return t;
    }

    /** A ring game as its room tells the players: its structure's XML (game, stakes and buy-in limits). */
    public static String getLabel(CashBlinds ring) {
        return ring.toXml();
    }

    public boolean isOver() {
        return isFinished();
    }

    /** The number of entrants. */
    public int getSeats() {
        return entries.size();
    }

    public void updateSeats(int n) {
        setSeats(n);
    }

    /** Hands the tournament its tables; play starts now and the clock runs from here. */
    public void setDealers(List tables) {
        dealers = tables;
        // The clock is set before start, so elapsed time counts from when the tables arrive.
        startMillis = System.currentTimeMillis();
        start();
    }

    /** Adds a listener that hears of the players going out and the prizes paid. */
    public void addDealerAt(int index, Listener listener) {
        // Inserted at the index, shifting later listeners; an index past the size throws
        // IndexOutOfBoundsException.
        listeners.add(index, listener);
    }

    /** Takes a new snapshot of the tables and the time played, and updates the standings. */
    public void refresh() {
        // Snapshots a fresh copy of the table list on each call.
        setSeatSnapshots(new ArrayList(dealers));
        // millis follows the wall clock since setDealers, replacing any value set by setMillis.
        millis = getElapsedMillis();
        updateStats();
    }

    /** A table leaves play (closing) or goes on after it was rebalanced. */
    public void releaseDealer(Seat table, boolean closing) {
        if (closing) {
            // The remaining tables are snapshotted either way, so a rebalanced table's new seating
            // is recorded.
            dealers.remove(table);
        }
        setSeatSnapshots(new ArrayList(dealers));
    }

    public void setTableSize(int n) {
        structure.setPlayersPerTable(n);
    }

    public void setHandCount(int n) {
        setHandsPlayed(n);
    }

    /** The play time as shown on the clock. */
    public void setClock(String clock) {
        this.clock = clock;
    }

    public long getElapsedMillis() {
        // 0 before setDealers.
        return (startMillis == 0) ? 0 : System.currentTimeMillis() - startMillis;
    }

    /** The players of the table who still had chips and have none left after its hand. */
    public int countBusts(Listener tables, Seat table) {
        int n = 0;
        for (TournamentEntry e : entries) {
            // Players not seated at this table have no player info there and are not counted.
            PlayerState p = table.handState().getPlayerInfo(e.getName());
            if (e.getChips() > 0 && p != null && p.getBankRoll() <= 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Settles the busts of a table's hand: places, then the prizes once one player is left. Once
     * the tournament is over, nothing is settled or paid again.
     */
    public void applyBusts(int n, Listener tables, Seat table) {
        if (isFinished()) {
            return;
        }
        recordBusts(n, tables, table);
        if (isFinished()) {
            for (Listener l : listeners) {
                // The listener passed in was already paid inside recordBusts, so it is skipped
                // here.
                if (l != tables) {
                    payPrizes(l);
                }
            }
        }
    }

    public int getLevel() {
        return getLevelNumber();
    }

    public void setLevel(int n) {
        setLevelNumber(n);
    }

    public double getAnte() {
        return getLevels().getAnte();
    }

    public double getSmallBlind() {
        return getLevels().getSmallBlind();
    }

    public double getBigBlind() {
        return getLevels().getBigBlind();
    }

    /** Puts the current level's blinds and ante on a table. */
    public void attachTable(Seat table) {
        syncSeat(table);
    }

    /** When the level being played ends: after a number of hands, minutes or busts. */
    public BreakSchedule getBreakSchedule() {
        return new BreakSchedule();
    }

    /**
     * Each check reads the current level when called, so one schedule object follows level
     * changes.
     */
    public class BreakSchedule {
        public boolean isBreakLevel(int hands) {
            return getLevels().handsReached(hands);
        }

        public boolean isDueForBreak(long minutes) {
            // Minutes are cut to int for the level's check.
            return getLevels().minutesReached((int) minutes);
        }

        /** Counts as busted the players of the field who hold no chips. */
        public boolean isLimitReached(int players) {
            // Busts are counted as the field minus those still holding chips, e.g. 9 players with
            // 6 holding chips gives 3.
            return getLevels().bustsReached(players - getEntryCount());
        }
    }

    /** The tournament as its record, with the structure (the payouts) or only the standings. */
    public String getInfo(boolean withStructure) {
        String xml = toXml();
        // The structure is removed by an exact text match with its own toXml, so the standings
        // stay.
        return withStructure ? xml : xml.replace(structure.toXml(), "");
    }

    /** Writes the record to a file. */
    public void saveTo(String path) {
        try {
            java.io.File f = new java.io.File(path);
            // A bare file name has no parent and needs no directories.
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            // Written as UTF-8; an existing file is overwritten.
            java.nio.file.Files.write(f.toPath(), toXml().getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            // A failed write is logged and not thrown, so callers are not told it failed.
            com.velravik.desktop.util.Logger2.error("tournament not saved to " + path, e);
        }
    }

    // ----- record

    /** The tournament as written to a record: its structure, an element per entry and per table. */
    public String toXml() {
        StringBuffer sb = new StringBuffer();
        // The name is escaped for the attribute, and minutes are the whole minutes of millis.
        sb.append("<" + TournamentXmlParser.RESULTS_TAG + " name=\"" + com.velravik.desktop.util.XmlNode.escape(String.valueOf(name))
                + "\" hands=\"" + handsPlayed + "\" minutes=\"" + (millis / 60000) + "\">");
        sb.append(structure.toXml());
        for (TournamentEntry e : entries) {
            sb.append(e.toXml());
        }
        for (Object o : seatSnapshots) {
            SeatSnapshot t = (SeatSnapshot) o;
            // Each table is numbered by its snapshot's acting seat.
            sb.append("<table number=\"" + t.getActingSeat() + "\">");
            // Only occupied seats from 0 to MAX_SEATS - 1 are written, each with its index.
            for (int i = 0; i < SeatSnapshot.MAX_SEATS; i++) {
                if (t.isOccupied(i)) {
                    sb.append("<seat n=\"" + i + "\" name=\"" + com.velravik.desktop.util.XmlNode.escape(t.getPlayerName(i)) + "\"/>");
                }
            }
            sb.append("</table>");
        }
        sb.append("</" + TournamentXmlParser.RESULTS_TAG + ">");
        return sb.toString();
    }
}
