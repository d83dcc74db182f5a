/*
 * Holds a game's settings as plain fields with getters and setters, several of them under two
 * names (getLevels and getBlindLevels, getTablePlayers and getPlayersPerTable, getMinPlayers and
 * getMinEntrants). The package's parser fills the protected fields directly, and toXml writes them
 * back under the attribute names the parser reads; getId hands out that XML. The level and payout
 * objects carry the play. Most questions about levels read level 0, and getPayoutStructure picks
 * the table for a field size, which buildPayoutsHtml then prices.
 */
package com.velravik.desktop.tournament;

import com.biotools.meerkat.Action;
import com.velravik.desktop.util.XmlNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The definition of a tournament, as kept in a structure file: price, starting chips, table size,
 * entrant limits, rebuy limit, the blind levels and the payout tables by number of entrants. A
 * ring game is a structure too (see {@link CashBlinds}), whose level 0 holds the stakes. The file
 * is a {@code <tournament>} element holding {@code <levels>} and {@code <payouts>}; it is read by
 * {@link TournamentXmlParser}.
 */
public class TournamentStructure implements TournamentInfo {

    /**
     * Element names shared with the parser, which matches them to find where a structure and its
     * payout tables start.
     */
    public final static String TOURNAMENT_TAG = "tournament";
    public final static String PAYOUTS_TAG = "payouts";

    /**
     * Starts as the default levels; the parser replaces them only when a levels element holds at
     * least one level.
     */
    protected TournamentLevels levels = TournamentLevels.defaultLevels();

    protected String name = "";

    /**
     * Kept when a file gives no starting_chips, as are tablePlayers, minPlayers and maxPlayers,
     * because the parser passes the current value as the default.
     */
    protected int startingChips = 1000;

    /** The part of the price that goes to the prize pool. */
    protected double buyIn = 0;

    /**
     * Written as type ring or tournament; isTournament and isRingGame both read it.
     */
    protected boolean cashGame = false;

    /**
     * Counts toward isFreeEntry but never toward the prize pool, which uses buyIn alone.
     */
    protected double fee = 0;

    /**
     * A guaranteed minimum; prizePoolFor and buildPayoutsHtml take the larger of it and the
     * buy-ins.
     */
    protected double prizePool = 0;

    protected boolean noLimit = true;

    protected boolean privateGame = false;

    protected boolean humanMode = true;

    /**
     * Seats at one table, while minPlayers and maxPlayers bound the whole field.
     */
    protected int tablePlayers = 10;

    protected int minPlayers = 2;

    protected int maxPlayers = 10;

    protected int rebuyLimit = 0;

    protected int handsPerLevel = 0;

    /** A shootout: the winners of the first tables meet at the next ones. */
    protected boolean shootout = false;

    /** Room settings a room creator sets (see the admin settings panels); they travel in the XML. */
    protected int playerTimeouts = 0;

    protected int maxTimeouts = 0;

    protected int unregPlayerTimeouts = 0;

    protected int shareable = 0;

    protected boolean recreation = false;

    protected boolean customized = false;

    /**
     * Raw list of PayoutStructure in the order added; getPayoutStructure's fallback depends on
     * that order.
     */
    protected List payouts = new ArrayList();

    /**
     * Where load read the structure from; it is not written by toXml.
     */
    private File file;

    public TournamentStructure() {
    }

    /**
     * Reads a structure file; a ring-game file gives a {@link CashBlinds}. Null when the file
     * cannot be read.
     */
    public static TournamentStructure load(File f) {
        TournamentStructure s = TournamentXmlParser.parseStructure(f);
        if (s != null) {
            // Only a structure that was actually read gets its file.
            s.setFile(f);
        }
        return s;
    }

    public String toXml() {
        // These attribute names must match what startStructure reads, or a structure sent as XML
        // loses settings on the other side.
        XmlNode root = new XmlNode(TOURNAMENT_TAG);
        root.setAttribute("name", name);
        root.setAttribute("type", cashGame ? "ring" : "tournament");
        root.setAttribute("limit", noLimit ? "nolimit" : "limit");
        root.setAttribute("buy_in", buyIn);
        root.setAttribute("fee", fee);
        root.setAttribute("prize_pool", prizePool);
        root.setAttribute("starting_chips", startingChips);
        root.setAttribute("players_per_table", tablePlayers);
        root.setAttribute("min_players", minPlayers);
        root.setAttribute("max_players", maxPlayers);
        root.setAttribute("rebuys_per_player", rebuyLimit);
        root.setAttribute("hands_per_level", handsPerLevel);
        root.setAttribute("human", humanMode);
        root.setAttribute("private", privateGame);
        root.setAttribute("shootout", shootout);
        root.setAttribute("player_timeouts", playerTimeouts);
        root.setAttribute("max_timeouts", maxTimeouts);
        root.setAttribute("unreg_player_timeouts", unregPlayerTimeouts);
        root.setAttribute("shareable", shareable);
        root.setAttribute("recreation", recreation);
        root.setAttribute("customized", customized);
        // Levels come before payouts, each in the order held, which is the order the parser adds
        // them back.
        root.addChild(levels.toXml());
        XmlNode payoutsNode = new XmlNode(PAYOUTS_TAG);
        for (Iterator i = payouts.iterator(); i.hasNext();) {
            payoutsNode.addChild(((PayoutStructure) i.next()).toXml());
        }
        root.addChild(payoutsNode);
        return root.toString();
    }

    /** The name, as shown in lists of structures. */
    @Override
    public String toString() {
        return name;
    }

    /** The name and the blinds of the first level, e.g. "Turbo (10/20)". */
    public String describe() {
        TournamentLevel l = getLevel(0);
        return name + " (" + Action.formatCash(l.getSmallBlind()) + "/"
                + Action.formatCash(l.getBigBlind()) + ")";
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public TournamentLevels getLevels() {
        return levels;
    }

    public void setLevels(TournamentLevels levels) {
        this.levels = levels;
    }

    public TournamentLevels getBlindLevels() {
        return levels;
    }

    public void setBlindLevels(TournamentLevels levels) {
        this.levels = levels;
    }

    /** The length of the first level, in its unit (see getLevelUnit). */
    public int getLevelLength() {
        // The stop of level 0 only; after setLevelDuration, the later stops are multiples of it.
        return getLevel(0).getStopValue();
    }

    /** The unit the first level ends in, a TournamentLevel UNIT_ constant. */
    public int getLevelUnit() {
        return getLevel(0).getStopType();
    }

    public void setLevelLength(int length, int unit) {
        setLevelDuration(length, unit);
    }

    public TournamentLevel getLevel(int i) {
        return levels.getLevel(i);
    }

    public int getLevelCount() {
        return levels.size();
    }

    /**
     * Gives every level the same length in the unit (a TournamentLevel UNIT_ constant); the stops
     * count from the start, so with 15 minutes level 3 ends at minute 45.
     */
    public void setLevelDuration(int length, int unit) {
        for (int i = 0; i < levels.size(); i++) {
            // Level i ends at length times (i + 1), so all levels run equally long; each level's
            // earlier stop value and unit are replaced.
            levels.getLevel(i).setOnlyStopValue(length * (i + 1), unit);
        }
    }

    /** The prize pool for a number of entrants: their buy-ins, or the guaranteed pool if more. */
    public double prizePoolFor(int entrants) {
        // Only buyIn counts, not fee. With a guarantee of 500 and a buy-in of 10, 30 entrants give
        // max(500, 300) = 500, and 80 entrants give 800.
        return Math.max(prizePool, entrants * buyIn);
    }

    public int computePrizeAmount(int entrants) {
        // Rounded to the nearest whole unit, so 812.5 gives 813.
        return (int) Math.round(prizePoolFor(entrants));
    }

    /** The guaranteed prize pool, 0 for none. */
    @Override
    public double getPrizePool() {
        return prizePool;
    }

    public boolean isNoLimit() {
        return noLimit;
    }

    public boolean isLimit() {
        return !noLimit;
    }

    public void setNoLimit(boolean noLimit) {
        this.noLimit = noLimit;
    }

    @Override
    public boolean isTournament() {
        return !cashGame;
    }

    public boolean isRingGame() {
        return cashGame;
    }

    @Override
    public boolean isPrivate() {
        return privateGame;
    }

    /** The structure as XML, the form in which a room is sent it. */
    @Override
    public String getId() {
        // Built anew on every call, so it reflects the fields as they are at that moment.
        return toXml();
    }

    /** Whether the computer players are played at full strength (profiles) for a person. */
    public boolean isHumanMode() {
        return humanMode;
    }

    public boolean isShootout() {
        return shootout;
    }

    /** The tournament's options; setting shootout there sets it here. */
    public class Options {
        public void setShootout(boolean on) {
            shootout = on;
        }
    }

    public Options getOptions() {
        return new Options();
    }

    /** Time-outs a seated player may run up. */
    public void setPlayerTimeouts(int n) {
        playerTimeouts = n;
    }

    public void setMaxTimeouts(int n) {
        maxTimeouts = n;
    }

    /** Time-outs a player who is away (sitting out) may run up. */
    public void setUnregPlayerTimeouts(int n) {
        unregPlayerTimeouts = n;
    }

    /** 1 when the room may be shared with other rooms' players, else 0. */
    public void setShareable(int shareable) {
        this.shareable = shareable;
    }

    /** A play-for-fun room. */
    public void setRecreation(boolean recreation) {
        this.recreation = recreation;
    }

    /** Set once a creator has changed the template. */
    public void setCustomized(boolean customized) {
        this.customized = customized;
    }

    /** The price from the first BuyIn of the list (the panels offer one). */
    public void setBuyIns(List buyIns) {
        // An empty list leaves the price as it was; entries after the first are ignored.
        if (!buyIns.isEmpty()) {
            BuyIn b = (BuyIn) buyIns.get(0);
            setBuyIn(b.getAmount(), b.getFee());
        }
    }

    /** No buy-in and no fee. */
    public boolean isFreeEntry() {
        // An exact sum of doubles: a buy-in and fee of 0 is free, while a fee of 0.01 is not.
        return buyIn + fee == 0;
    }

    /** Played for nothing: a free entry with no prize pool guaranteed. */
    public boolean isPlayable() {
        // A free entry that still guarantees a pool gives false.
        return isFreeEntry() && prizePool == 0;
    }

    /** Levels of five minutes or less. */
    public boolean isTurbo() {
        TournamentLevel l = getLevel(0);
        // Only a level 0 that stops by minutes qualifies, and a stop of 0 counts as no length: 5
        // minutes is turbo, 6 is not, and levels sized by hands never are.
        return l.getStopType() == TournamentLevel.UNIT_MINUTES && l.getStopValue() > 0 && l.getStopValue() <= 5;
    }

    /** The size of the field: once a tournament starts, the number of players who entered. */
    public void setPlayers(int n) {
        // Overwrites maxPlayers, so getMaxPlayers, getMaxEntrants and the max_players attribute in
        // toXml all give the field size afterward.
        maxPlayers = n;
    }

    public int getTablePlayers() {
        return tablePlayers;
    }

    public int getPlayersPerTable() {
        return tablePlayers;
    }

    public void setPlayersPerTable(int n) {
        tablePlayers = n;
    }

    public int getRebuyLimit() {
        return rebuyLimit;
    }

    public int getRebuysPerPlayer() {
        return rebuyLimit;
    }

    public void setRebuysPerPlayer(int n) {
        rebuyLimit = n;
    }

    /** Hands each player is expected to play per level; 0 when levels are not sized by hands. */
    public int getHandsPerLevel() {
        return handsPerLevel;
    }

    public int getMinPlayers() {
        return minPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getMinEntrants() {
        return minPlayers;
    }

    public int getMaxEntrants() {
        return maxPlayers;
    }

    public void setPlayerLimits(int min, int max) {
        minPlayers = min;
        maxPlayers = max;
    }

    public int getStartingChips() {
        return startingChips;
    }

    public int getStartChips() {
        return startingChips;
    }

    public void setStartingChips(int chips) {
        startingChips = chips;
    }

    @Override
    public double getBuyIn() {
        return buyIn;
    }

    public double getFee() {
        return fee;
    }

    /** The stakes a tournament's results are filed under: its buy-in, written as a hand's stakes are. */
    public String getStakes() {
        return Action.formatCash(buyIn);
    }

    public void setBuyIn(double buyIn, double fee) {
        this.buyIn = buyIn;
        this.fee = fee;
    }

    public void setEntryFee(int fee) {
        this.fee = fee;
    }

    public List getPayouts() {
        return payouts;
    }

    public void addPayoutStructure(PayoutStructure p) {
        // Appended at the end; getPayoutStructure tries the tables in this order.
        payouts.add(p);
    }

    /**
     * The payout table for the number of entrants: the one covering it, else the last one whose
     * minimum it meets, else winner takes all.
     */
    public PayoutStructure getPayoutStructure(int entrants) {
        PayoutStructure met = null;
        // Tables are tried in list order. With tables for 2-9 and 10-45, 12 entrants are covered
        // by the second, which is returned. When none covers the count, met ends as the last table
        // whose minimum the count reaches, so 60 entrants get the 10-45 table.
        for (Iterator i = payouts.iterator(); i.hasNext();) {
            PayoutStructure p = (PayoutStructure) i.next();
            if (p.covers(entrants)) {
                return p;
            }
            if (p.meetsMin(entrants)) {
                met = p;
            }
        }
        if (met == null) {
            // With no tables, or a count below every minimum, a table for any field size is made
            // that pays place 1 the whole pool.
            met = new PayoutStructure(1, Integer.MAX_VALUE);
            met.addPayout(new PayoutSpot(1, 1, 100, 0));
        }
        return met;
    }

    /**
     * The levels as an HTML table: level, ante, blinds (for a limit game the bets, the big blind
     * and twice it) and the stop, counted from the start.
     */
    public String buildLevelsHtml(boolean noLimit) {
        StringBuffer sb = new StringBuffer("<html><table cellpadding=\"2\"><tr><th>Level</th><th>Ante</th><th>"
                + (noLimit ? "Blinds" : "Bets") + "</th><th>Until</th></tr>");
        for (int i = 0; i < levels.size(); i++) {
            TournamentLevel l = levels.getLevel(i);
            // For a limit game the columns are the small and big bets, taken as the big blind and
            // twice it: a big blind of 20 shows 20/40.
            double low = noLimit ? l.getSmallBlind() : l.getBigBlind();
            double high = noLimit ? l.getBigBlind() : 2 * l.getBigBlind();
            // A stop of 0 or less shows as a dash; otherwise it is the cumulative stop in the
            // level's own unit.
            String until = (l.getStopValue() > 0) ? l.getStopValue() + " " + TournamentLevel.unitName(l.getStopType()) : "-";
            sb.append("<tr><td align=\"right\">" + (i + 1) + "</td><td align=\"right\">" + Action.formatCash(l.getAnte())
                    + "</td><td align=\"right\">" + Action.formatCash(low) + "/" + Action.formatCash(high)
                    + "</td><td align=\"right\">" + until + "</td></tr>");
        }
        return sb.append("</table></html>").toString();
    }

    /**
     * The payout table for a field of players who paid the buy-in, as HTML: each paid place with
     * its percent and its prize from the pool (the buy-ins, or the guaranteed pool if more).
     */
    public String buildPayoutsHtml(int players, double buyIn) {
        // Uses the buyIn argument, not the field, so the pool can be shown for another price: 40
        // players at 25 against a guarantee of 500 give 1000.
        double pool = Math.max(prizePool, players * buyIn);
        PayoutStructure p = getPayoutStructure(players);
        // One prize per paid place; the loop runs over this array and asks payoutFor for place i +
        // 1, so each row's percent matches its prize.
        double[] prizes = p.computePayouts(pool);
        StringBuffer sb = new StringBuffer("<html><p>" + players + " players, prize pool " + Action.formatCash(pool) + "</p>"
                + "<table cellpadding=\"2\"><tr><th>Place</th><th>Percent</th><th>Prize</th></tr>");
        for (int i = 0; i < prizes.length; i++) {
            sb.append("<tr><td align=\"right\">" + (i + 1) + "</td><td align=\"right\">" + p.payoutFor(i + 1)
                    + "%</td><td align=\"right\">" + Action.formatCash(prizes[i]) + "</td></tr>");
        }
        return sb.append("</table></html>").toString();
    }

    /** The name the lobby lists the tournament under. */
    public String getLobbyName() {
        return name;
    }

    public String getDescription() {
        return describe();
    }

    /** What each entrant adds on top of prizePoolFor, which already counts the buy-ins. */
    public double getPoolPerEntrant() {
        // Always 0, so adding it to prizePoolFor changes nothing.
        return 0;
    }

    /** The level play starts at, counted from 1: the first of the levels. */
    public int getStartLevel() {
        return 1;
    }

    /** Played for no money: nothing is taken to enter. */
    public boolean isPlayMoney() {
        return isFreeEntry();
    }

    /** The word for the unit of getLevelLength, e.g. "minutes". */
    public String getLevelLengthUnit() {
        // Hands and busts have their own patterns; any other unit, minutes included, uses the
        // minutes pattern. The pattern is formatted with an empty count and then trimmed.
        String key = getLevelUnit() == TournamentLevel.UNIT_HANDS ? "TournamentLevel.HandsPattern"
            : getLevelUnit() == TournamentLevel.UNIT_BUSTS ? "TournamentLevel.BustsPattern" : "TournamentLevel.MinutesPattern";
        return com.velravik.desktop.app.Messages.format(key, "").trim();
    }
}
