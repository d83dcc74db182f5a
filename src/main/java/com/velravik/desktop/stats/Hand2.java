/*
 * Keeps one finished hand for the statistics, filled from a live game state, from a text
 * transcript that VelraVikFormat parses, or from a saved preferences record, and answers questions
 * about it seat by seat. Money is held per seat as the starting stack, the amount put in and the
 * amount collected. Results are then derived as (won - inPot) divided by the big blind, and
 * getChipFactor multiplies them back into money. Questions about steals, cold calls and the last
 * street seen all scan the ordered action log. The session is attached at construction or looked
 * up on first use, and the static stats mode decides how hands sort.
 */
package com.velravik.desktop.stats;

import java.util.ArrayList;
import java.util.List;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;

/**
 * A finished hand as the statistics keep it: the site, table and game number, the seats with
 * their names, stacks and known hole cards, the board, every action in order, what each seat put
 * in and won, and the session the hand belongs to. Amounts are kept in money; the per-seat results
 * that the statistics add up are in small bets (the big blind), and getChipFactor() turns them
 * back into money.
 */
public class Hand2 implements Comparable {

    /**
     * Every per-seat array has this length and seat indexes run from 0 to SEATS - 1; hasPlayer
     * turns away anything outside that range.
     */
    private static final int SEATS = HandState.MAX_SEATS;

    /** 0 orders hands by time, 1 by session and then by time. */
    private static int statsMode = 0;

    /** The index of each seat's player, or -1 for an empty seat. */
    public int[] seatPlayers = new int[SEATS];

    /**
     * A null name marks an empty seat, and hasPlayer and getSeat rely on that, so every seated
     * player must have a non-null name.
     */
    private String[] names = new String[SEATS];
    private double[] startStack = new double[SEATS];
    private double[] inPot = new double[SEATS];
    /**
     * Money collected from the pots, gross of what was put in; a seat that put in 4 and lost all
     * of it holds 0 here.
     */
    private double[] won = new double[SEATS];
    private boolean[] dealtIn = new boolean[SEATS];
    /**
     * Holds null or a partial hand when the cards were not revealed; hasHoleCards asks for exactly
     * two cards.
     */
    private Hand[] holeCards = new Hand[SEATS];
    private List<HandState.LoggedAction> actions = new ArrayList<HandState.LoggedAction>();
    private Hand board = new Hand();
    private String site;
    private String tableName;
    private String hero;
    private long gameNumber;
    private long timestamp;
    /**
     * -1 means no tournament number, and isTournament tests for exactly that value.
     */
    private long tournamentNumber = -1;
    private boolean noLimit;
    private double smallBlind;
    private double bigBlind;
    private double rake;
    /**
     * Stays -1 until set; the preferences constructor stores BTN minus one, so a missing BTN key
     * also leaves -1.
     */
    private int buttonSeat = -1;
    private int smallBlindSeat = -1;
    private int bigBlindSeat = -1;
    /**
     * May stay null until getSession asks GameInfo2.sessionFor, which has to register a session
     * here for getSession to return one.
     */
    private GameInfo2 session;

    /** The site and table a hand was played at. */
    public class TableInfo {
        /**
         * Returns the site name, the same value as getSiteName.
         */
        public String getName() {
            return site;
        }

        public String getSiteName() {
            return site;
        }

        public String getTableName() {
            return tableName;
        }
    }

    /**
     * Records a hand that a game state played or replayed to its end.
     *
     * @param session the session of the hand, or null to find it when it is first asked for
     */
    public Hand2(HandState game, String hero, String site, String table, GameInfo2 session, long time) {
        this.hero = hero;
        this.site = site;
        this.tableName = table;
        this.session = session;
        this.timestamp = time;
        gameNumber = game.getGameId();
        noLimit = game.isNoLimit();
        smallBlind = game.getSmallBlindSize();
        bigBlind = game.getBigBlindSize();
        rake = game.getRake();
        buttonSeat = game.getButtonSeat();
        smallBlindSeat = game.getSmallBlindSeat();
        bigBlindSeat = game.getBigBlindSeat();
        board = game.getBoard();
        for (int i = 0; i < SEATS; i++) {
            PlayerState p = game.getPlayerState(i);
            // An occupied seat maps to its own index, so seatPlayers[i] is either i or -1.
            seatPlayers[i] = (p == null) ? -1 : i;
            if (p != null) {
                names[i] = p.getName();
                startStack[i] = p.getStartingStack();
                inPot[i] = p.getAmountInPot();
                // Net gain plus the amount put in gives the gross amount collected; for example, a
                // seat that put in 10 and netted +15 won 25.
                won[i] = p.getNetGain() + p.getAmountInPot();
                dealtIn[i] = p.inGame();
                holeCards[i] = p.getRevealedHand();
            }
        }
        // The entries go into this hand's own list, so later additions to the game's log do not
        // show up here.
        actions.addAll(game.getActionLog());
        // With a null session the hand stays unregistered until getSession looks one up.
        if (session != null) {
            registerSession(session);
        }
    }

    public Hand2(HandState game, String hero, String site, String table, GameInfo2 session) {
        // Stamps the hand with the current time in milliseconds.
        this(game, hero, site, table, session, System.currentTimeMillis());
    }

    /**
     * Reads a hand from its transcript (toString), also when the transcript's lines were joined by
     * spaces into one line, as a room reports its hands to the lobby.
     */
    public Hand2(String log) {
        // parseHand's result goes to the copy constructor, which throws IllegalArgumentException
        // when it is null, so text that does not parse as a hand fails here.
        this(new com.velravik.desktop.handhistory.VelraVikFormat().parseHand(transcriptLines(log)));
    }

    /**
     * Shares rather than copies the arrays, action list and board of the given hand, so both
     * objects see the same per-seat data.
     */
    private Hand2(Hand2 h) {
        if (h == null) {
            throw new IllegalArgumentException("not a hand transcript");
        }
        seatPlayers = h.seatPlayers;
        names = h.names;
        startStack = h.startStack;
        inPot = h.inPot;
        won = h.won;
        dealtIn = h.dealtIn;
        holeCards = h.holeCards;
        actions = h.actions;
        board = h.board;
        site = h.site;
        tableName = h.tableName;
        hero = h.hero;
        gameNumber = h.gameNumber;
        timestamp = h.timestamp;
        tournamentNumber = h.tournamentNumber;
        noLimit = h.noLimit;
        smallBlind = h.smallBlind;
        bigBlind = h.bigBlind;
        rake = h.rake;
        buttonSeat = h.buttonSeat;
        smallBlindSeat = h.smallBlindSeat;
        bigBlindSeat = h.bigBlindSeat;
        session = h.session;
    }

    /**
     * The lines of a transcript. A transcript joined into one line is cut again before its header
     * parts, its seats (whose names it learns there), each player's action, the board and the end.
     */
    static ArrayList transcriptLines(String log) {
        ArrayList lines = new ArrayList();
        // Text that already has line breaks is split on LF or CRLF and returned as it is.
        if (log.indexOf('\n') >= 0) {
            lines.addAll(java.util.Arrays.asList(log.split("\r?\n")));
            return lines;
        }
        // Splits the one-line header into the game title ending in a hash and number, the game
        // type with its stakes in brackets, the table name, the date and time with a bracketed
        // zone, and the rest.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*? #[\\d,]+) ((?:No )?Limit Texas Holdem \\(.*?\\)) Table (.*?) "
                + "([A-Z][a-z]+ \\d\\d, \\d{4} - \\d\\d:\\d\\d:\\d\\d \\([^)]*\\)) (.*)").matcher(log);
        // A line that the header pattern does not match is returned whole, as the only line.
        if (!m.matches()) {
            lines.add(log);
            return lines;
        }
        lines.add(m.group(1));
        lines.add(m.group(2));
        lines.add("Table " + m.group(3));
        lines.add(m.group(4));
        String rest = m.group(5);
        // A seat is a number followed by ) or }, then the name, an optional star, and either
        // sitting out or a dollar stack with up to two shown cards.
        java.util.regex.Pattern seat = java.util.regex.Pattern.compile(
                "(\\d+[)}] (.+?)(?: \\*)?(?: \\(sitting out\\)| \\$[\\d,]+\\.\\d\\d(?: [2-9TJQKA][shdc] [2-9TJQKA][shdc])?)) (.*)");
        StringBuilder names = new StringBuilder();
        // Peels one seat at a time off the front of rest and stops at the first text that is not a
        // seat.
        for (m = seat.matcher(rest); m.matches(); m = seat.matcher(rest)) {
            lines.add(m.group(1));
            // The quoted names joined by | form an alternation, so a name that contains regex
            // characters still matches literally.
            names.append(names.length() > 0 ? "|" : "").append(java.util.regex.Pattern.quote(m.group(2)));
            rest = m.group(3);
        }
        // A new line starts before a known player name followed by an action word, before a street
        // marker, before the raked amount and before a run of thirty stars.
        String cut = "(?:" + names + ") (?:folds|checks|calls|bets|raises|posts|antes|wins)|(?:FLOP|TURN|RIVER):  |\\$[\\d,.]+ raked\\.|\\*{30}";
        // The added leading space lets the first part be cut as well; a cut at the very start
        // leaves an empty first piece, which the next line removes.
        lines.addAll(java.util.Arrays.asList((" " + rest.trim()).split(" (?=" + cut + ")")));
        lines.remove("");
        return lines;
    }

    /**
     * Reads a hand from the keys a hand record writes: SITE, TABLE, ID, TIME, BTN, SB, BB, BOARD,
     * HERO, RAKE and per seat number PN (name), PB (starting stack) and PV (result in big blinds).
     * The record carries no actions.
     */
    public Hand2(Preferences p) {
        site = p.getPreference("SITE");
        tableName = p.getPreference("TABLE");
        hero = p.getPreference("HERO");
        gameNumber = p.getLong("ID", -1);
        timestamp = p.getLong("TIME", 0);
        // Any non-zero GAME value marks a no-limit game.
        noLimit = p.getInt("GAME", 0) != 0;
        smallBlind = p.getDouble("SB", 0);
        bigBlind = p.getDouble("BB", 0);
        rake = p.getDouble("RAKE", 0);
        // BTN is stored one-based, so BTN 3 becomes seat 2.
        buttonSeat = p.getInt("BTN", 0) - 1;
        String cards = p.getPreference("BOARD", "");
        // Reads the board two characters per card, drops a trailing odd character, and skips any
        // pair whose Card index is negative.
        for (int i = 0; i + 2 <= cards.length(); i += 2) {
            Card c = new Card(cards.substring(i, i + 2));
            if (c.getIndex() >= 0) {
                board.addCard(c);
            }
        }
        for (int i = 0; i < SEATS; i++) {
            String name = p.getPreference("PN" + (i + 1));
            seatPlayers[i] = (name == null) ? -1 : i;
            if (name != null) {
                names[i] = name;
                startStack[i] = p.getDouble("PB" + (i + 1), 0);
                // PV is the net result in big blinds; a loss goes into inPot and a gain into won,
                // so getWinnings gives PV back. For example, PV -1.5 with a big blind of 2 gives
                // inPot 3, won 0 and winnings (0 - 3) / 2 = -1.5.
                double net = p.getDouble("PV" + (i + 1), 0) * bigBlind;
                won[i] = Math.max(0, net);
                inPot[i] = Math.max(0, -net);
                // Every named seat counts as dealt in, because the record carries no flag for
                // this.
                dealtIn[i] = true;
            }
        }
    }

    /** Sets how hands order themselves: 0 by time, 1 by session and then by time. */
    public static void setStatsMode(int mode) {
        // Changes compareTo for every hand at once, so a list sorted under one mode has to be
        // sorted again after a change.
        statsMode = mode;
    }

    // ----- seats

    /** The seat of the named player, or -1. */
    public int getSeat(String name) {
        // A linear search in which the lowest seat with an equal name wins; a null name matches no
        // seat.
        for (int i = 0; i < SEATS; i++) {
            if (names[i] != null && names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getSeatIndex(String name) {
        return getSeat(name);
    }

    public int getSeatOf(String name) {
        return getSeat(name);
    }

    public int getPlayerIndex(String name) {
        return getSeat(name);
    }

    public int getHeroSeat() {
        return hero == null ? -1 : getSeat(hero);
    }

    /** The seat shown when no player is chosen: the hero's. */
    public int getDefaultSeat() {
        return getHeroSeat();
    }

    public int getButtonSeat() {
        return buttonSeat;
    }

    public int getButtonPosition() {
        return buttonSeat;
    }

    public int getBigBlindSeat() {
        return bigBlindSeat;
    }

    /** The small blind, who may give up the least by folding. */
    public int getPassiveIndex() {
        return smallBlindSeat;
    }

    /** The big blind, who wins the blinds when everyone folds. */
    public int getAggressiveIndex() {
        return bigBlindSeat;
    }

    public String getPlayerName(int seat) {
        return hasPlayer(seat) ? names[seat] : null;
    }

    public boolean hasPlayer(int seat) {
        // Guards the array access in the per-seat getters, so an out-of-range seat such as -1 from
        // getSeat gives 0 or null instead of an exception.
        return seat >= 0 && seat < SEATS && names[seat] != null;
    }

    public boolean hasSeat(int seat) {
        return hasPlayer(seat);
    }

    /** Seated and dealt into the hand. */
    public boolean isPlaying(int seat) {
        return hasPlayer(seat) && dealtIn[seat];
    }

    public boolean isDealtIn(int seat) {
        return isPlaying(seat);
    }

    public boolean isPlayerInHand(int seat) {
        return isPlaying(seat);
    }

    public boolean isSittingIn(int seat) {
        return isPlaying(seat);
    }

    public boolean isActive(int seat) {
        return isPlaying(seat);
    }

    /** The players dealt into the hand. */
    public int getNumPlayers() {
        // Counts seats that are both occupied and dealt in, not merely occupied.
        int n = 0;
        for (int i = 0; i < SEATS; i++) {
            if (isPlaying(i)) {
                n++;
            }
        }
        return n;
    }

    /** The seat slots of the hand: its callers loop over them and ask isActive(seat). */
    public int getPlayerCount() {
        // Always SEATS, however many seats are occupied.
        return SEATS;
    }

    // ----- money

    /** The money of one small bet, the unit of the per-seat results. */
    public double getSmallBet() {
        // Returns the big blind, so in this class the small bet and the big blind are the same
        // unit.
        return bigBlind;
    }

    public double getBigBlind() {
        return bigBlind;
    }

    public double getBlindAmount() {
        return bigBlind;
    }

    public double getChipFactor() {
        return getSmallBet();
    }

    public double getUnitFactor() {
        return getSmallBet();
    }

    public double getConversionRate() {
        return getSmallBet();
    }

    public double getChipWeight() {
        return getSmallBet();
    }

    /** Tournament chips have no known money value. */
    public boolean isConversionRateMissing() {
        return isTournament();
    }

    /** What the seat won less what it put in, in small bets. */
    public double getWinnings(int seat) {
        // For example, won 25 and put in 10 with a big blind of 2 gives (25 - 10) / 2 = 7.5 small
        // bets. A big blind of 0 makes the double division give infinity or NaN.
        return hasPlayer(seat) ? (won[seat] - inPot[seat]) / getSmallBet() : 0;
    }

    public double getNetWon(int seat) {
        return getWinnings(seat);
    }

    public double getNet(int seat) { return getNetWon(seat); }

    public double getNetSb(int seat) {
        return getWinnings(seat);
    }

    /** What the seat put in the pot, in small bets. */
    public double getInvested(int seat) {
        return hasPlayer(seat) ? inPot[seat] / getSmallBet() : 0;
    }

    /** What the seat put in the pot, in money. */
    public double getAmountBet(int seat) {
        return hasPlayer(seat) ? inPot[seat] : 0;
    }

    public double getMoneyIn(int seat) {
        return getAmountBet(seat);
    }

    /** The seat's result in a units mode: 0 small bets, 1 big bets, 2 money, 3 tournament chips. */
    public double getResult(int seat, int mode) {
        double net = getWinnings(seat);
        switch (mode) {
        case 0:
            return net;
        case 1:
            // A big bet is two small bets, so the result is halved.
            return net / 2;
        default:
            // Modes 2, 3 and any other value all give money: the small-bet result times the big
            // blind.
            return net * getChipFactor();
        }
    }

    /**
     * The seat's results in money over the hands of its session up to this one, with this hand
     * itself when included is set.
     */
    public double sumWinnings(int seat, boolean included) {
        String name = getPlayerName(seat);
        double sum = 0;
        // Walks the session's hands in list order and stops at this hand by identity, so only
        // earlier hands count; if this hand is not in the list, every hand is summed.
        List<Hand2> hands = getSession().getHands();
        for (Hand2 h : hands) {
            if (h == this) {
                break;
            }
            // In a hand where the name is not seated, getSeat gives -1 and so the winnings are 0.
            sum += h.getWinnings(h.getSeat(name)) * h.getChipFactor();
        }
        return included ? sum + getWinnings(seat) * getChipFactor() : sum;
    }

    public double getStartStack(int seat) {
        return hasPlayer(seat) ? startStack[seat] : 0;
    }

    public double getStartingStack(int seat) {
        return getStartStack(seat);
    }

    /** A seat's money: 0 the starting stack, 1 put in, 2 the stack at the end, 3 the net result. */
    public double getSeatAmount(int seat, int which) {
        switch (which) {
        case 0:
            return getStartStack(seat);
        case 1:
            return getAmountBet(seat);
        case 2:
            // The end stack is the start minus what was put in plus what was collected; for
            // example, 100 - 10 + 25 = 115.
            return getStartStack(seat) - getAmountBet(seat) + (hasPlayer(seat) ? won[seat] : 0);
        default:
            // Any other value gives the net result in money: small bets times the big blind.
            return getWinnings(seat) * getSmallBet();
        }
    }

    /** Tournament hands show the stacks at the end rather than the results. */
    public boolean useSecondTotal() {
        return isTournament();
    }

    /** What the seat collected from the pots, in money. */
    public double getAmountWon(int seat) {
        return hasPlayer(seat) ? won[seat] : 0;
    }

    public double getRake() {
        return rake;
    }

    /** The seat's share of the rake, in proportion to what it won. */
    public double getRake(int seat) {
        // Sums what every seat collected; empty seats keep the array default of 0.
        double total = 0;
        for (int i = 0; i < SEATS; i++) {
            total += won[i];
        }
        // For example, a rake of 1 with seats winning 30 and 10 gives shares of 0.75 and 0.25;
        // when nothing was won, every share is 0.
        return total > 0 && hasPlayer(seat) ? rake * won[seat] / total : 0;
    }

    /** The pot in small bets, the rake included, the unit of getWinnings. */
    public double getPot() {
        double pot = 0;
        for (int i = 0; i < SEATS; i++) {
            pot += inPot[i];
        }
        // Dividing by the big blind puts the pot in the unit of getWinnings; for example, 30 put
        // in at a big blind of 2 gives 15.
        return pot / getSmallBet();
    }

    /** The pot in small bets. */
    public double getPotSize() {
        return getPot();
    }

    /** The bet sizes: the small and big bet in limit games, the blinds in no-limit. */
    public double[] getBets() {
        // Limit games double the big blind for the big bet, so a big blind of 2 gives 2/4.
        return noLimit ? new double[] {smallBlind, bigBlind} : new double[] {bigBlind, 2 * bigBlind};
    }

    /** The winners that a loser's money is shared among. */
    public int getShareDivisor() {
        // Never below 1, so callers can divide by it even when nobody won.
        return Math.max(1, getWinnerCount());
    }

    public int getWinnerCount() {
        int n = 0;
        for (int i = 0; i < SEATS; i++) {
            // A seat counts as a winner only when it collected more than 0.
            if (won[i] > 0) {
                n++;
            }
        }
        return n;
    }

    /** Tournament chip results are left out of the money totals of a session. */
    public boolean isExcludedFromAdjusted() {
        return isTournament();
    }

    // ----- actions

    /** The actions in the order they were made. */
    public List<HandState.LoggedAction> getActions() {
        return actions;
    }

    /**
     * Counts the seat's actions of one kind: 'f' fold, 'k' check, 'c' call, 'b' bet, 'r' raise,
     * on one street (0 pre-flop to 3 river) or on all when street is -1.
     */
    public int countActions(int seat, char kind, int street) {
        // The letter's index in the string is compared with the action type, so f is 0 and r is 4;
        // any other letter gives -1.
        int type = "fkcbr".indexOf(kind);
        int n = 0;
        for (HandState.LoggedAction a : actions) {
            // A street of -1 counts the actions of every street.
            if (a.seat() == seat && a.action().getType() == type && (street == -1 || a.stage() == street)) {
                n++;
            }
        }
        return n;
    }

    private boolean hasFolded(int seat) {
        return countActions(seat, 'f', -1) > 0;
    }

    /** Everyone but one player folded. */
    public boolean isUncontested() {
        int left = 0;
        for (int i = 0; i < SEATS; i++) {
            // Counts the seats dealt in that never folded; one or none left means nobody contested
            // the pot.
            if (isPlaying(i) && !hasFolded(i)) {
                left++;
            }
        }
        return left <= 1;
    }

    /**
     * The last stage the seat saw while still in the hand: 0 pre-flop to 3 the river, 4 when it
     * went to a showdown. With acted set, only the stages in which the seat acted count.
     */
    public int getLastStageSeen(int seat, boolean acted) {
        // A seat not dealt in reports stage 0.
        if (!isPlaying(seat)) {
            return 0;
        }
        // A seat that never folded, in a hand where at least two stayed in, is taken to reach the
        // showdown.
        if (!hasFolded(seat) && !isUncontested()) {
            return 4;
        }
        int last = 0;
        // A fold by the seat ends the scan at the fold's stage. Otherwise the highest stage is
        // kept, from every action or only from the seat's own when acted is set. Example: the seat
        // acts only pre-flop and the others fold on the flop, so acted false gives 1 and acted
        // true gives 0.
        for (HandState.LoggedAction a : actions) {
            if (a.seat() == seat && a.action().isFold()) {
                return a.stage();
            }
            if (!acted || a.seat() == seat) {
                last = Math.max(last, a.stage());
            }
        }
        return last;
    }

    public int getLastStreet(int seat, boolean acted) {
        return getLastStageSeen(seat, acted);
    }

    /** How far the seat got: the last stage seen, 4 for a showdown. */
    public int getOutcome(int seat, boolean acted) {
        return getLastStageSeen(seat, acted);
    }

    /** The pre-flop actions other than blinds and antes, in order. */
    private List<HandState.LoggedAction> preflopActions() {
        List<HandState.LoggedAction> list = new ArrayList<HandState.LoggedAction>();
        for (HandState.LoggedAction a : actions) {
            int type = a.action().getType();
            // Types 0 to 4 are the fold, check, call, bet and raise letters of countActions; any
            // other type is left out.
            if (a.stage() == 0 && type >= 0 && type <= 4) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Whether the seat cold-called before the flop: it faced a raise with no money of its own in
     * the pot. The tens count a call, the units a chance not taken, 0 means no chance.
     */
    public int getColdCallCode(int seat, int street) {
        // The blinds already have money in the pot, so they never count as cold calling.
        if (!isPlaying(seat) || seat == smallBlindSeat || seat == bigBlindSeat) {
            return 0;
        }
        boolean raised = false;
        // Only the seat's first action decides: before any raise it had no chance, and after one a
        // call gives 10 and anything else gives 1.
        for (HandState.LoggedAction a : preflopActions()) {
            if (a.seat() == seat) {
                if (!raised) {
                    return 0;
                }
                return a.action().isCall() ? 10 : 1;
            }
            if (a.action().isRaise()) {
                raised = true;
            }
        }
        return 0;
    }

    /**
     * The seat's part in a blind steal: 5 raised first in from the button or the small blind, 6
     * had that chance and did not raise; facing a steal, 1 the small blind defended and 2 it
     * folded, 3 the big blind defended and 4 it folded; 0 none of these.
     */
    public int getStealSituation(int seat) {
        if (!isPlaying(seat)) {
            return 0;
        }
        // stealer is the seat that raised first in from the button or small blind, and stays -1
        // while none has. open stays true only until the first action that is not a fold.
        int stealer = -1;
        boolean open = true;
        for (HandState.LoggedAction a : preflopActions()) {
            boolean stealSeat = a.seat() == buttonSeat || a.seat() == smallBlindSeat;
            // The seat's first action, while the pot is still unopened and the seat is a steal
            // seat, is the steal chance.
            if (a.seat() == seat && open && stealSeat && stealer < 0) {
                return a.action().isRaise() ? 5 : 6;
            }
            // Once a steal is under way, the seat's next action is its answer; the small blind
            // counts as facing a steal only from the button.
            if (stealer >= 0 && a.seat() == seat) {
                if (seat == smallBlindSeat && stealer == buttonSeat) {
                    return a.action().isFold() ? 2 : 1;
                }
                if (seat == bigBlindSeat) {
                    return a.action().isFold() ? 4 : 3;
                }
                return 0;
            }
            // The first action that is not a fold closes the pot, and it names the stealer only if
            // it is a raise from a steal seat. For example, when everyone folds to the button and
            // the button raises, stealer becomes the button and open becomes false; a later fold
            // by the big blind then gives 4.
            if (stealer < 0 && !a.action().isFold()) {
                if (open && stealSeat && a.action().isRaise()) {
                    stealer = a.seat();
                }
                open = false;
            }
        }
        return 0;
    }

    // ----- cards

    /** The seat's hole cards, or null when they are not known. */
    public Hand getHoleCards(int seat) {
        return hasPlayer(seat) ? holeCards[seat] : null;
    }

    public boolean hasHoleCards(int seat) {
        // Known cards need exactly two cards, so a partial hand counts as unknown.
        return getHoleCards(seat) != null && getHoleCards(seat).size() == 2;
    }

    public Hand getBoard() {
        return board;
    }

    // ----- the game

    public long getGameNumber() {
        return gameNumber;
    }

    public long getHandNumber() {
        return gameNumber;
    }

    /** The number of the tournament the hand was played in, or -1. */
    public long getTournamentNumber() {
        return tournamentNumber;
    }

    public String getTournamentId() {
        // Gives the text -1 when there is no tournament number.
        return String.valueOf(tournamentNumber);
    }

    /** A hand with a tournament number, or one of a tournament's session. */
    public boolean isTournament() {
        // A tournament session also makes a hand without its own number a tournament hand.
        return tournamentNumber != -1 || (session != null && session.isTournament());
    }

    public boolean isRingGame() {
        return !isTournament();
    }

    public boolean isNoLimit() {
        return noLimit;
    }

    public double getSmallBlind() {
        return smallBlind;
    }

    /** The stakes as the game line writes them: the bets in limit games, the blinds in no-limit. */
    public String getStakes() {
        double[] bets = getBets();
        return Action.formatCash(bets[0]) + "/" + Action.formatCash(bets[1]);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getHero() {
        return hero;
    }

    public TableInfo getTableInfo() {
        // Creates a new inner object on each call, which reads the hand's current site and table
        // fields.
        return new TableInfo();
    }

    public TableInfo getSource() {
        return getTableInfo();
    }

    // ----- the session

    /** The session of the hand, found or started when first asked for. */
    public GameInfo2 getSession() {
        if (session == null) {
            // Relies on sessionFor registering a session on this hand through registerSession;
            // otherwise null is returned.
            GameInfo2.sessionFor(this);
        }
        return session;
    }

    public GameInfo2 getGameInfo() {
        return getSession();
    }

    public GameInfo2 getGameRecord() {
        return getSession();
    }

    public void registerSession(GameInfo2 session) {
        this.session = session;
    }

    /** The same hand of the same site. */
    public boolean isSameHand(Hand2 other) {
        // Hands with the same number from different sites are different hands; two null sites
        // count as equal.
        return other != null && other.gameNumber == gameNumber
                && (site == null ? other.site == null : site.equals(other.site));
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything other than a Hand2.
        Hand2 other = (Hand2) o;
        // In mode 1, hands of different sessions order by session start time, which may look up a
        // session for both hands. Hands of the same session, and all hands in mode 0, order by
        // timestamp.
        if (statsMode == 1 && getSession() != other.getSession()) {
            return Long.compare(getSession().getStartTime(), other.getSession().getStartTime());
        }
        return Long.compare(timestamp, other.timestamp);
    }

    /** The hand in the program's own text format. */
    @Override
    public String toString() {
        // The second argument is the same hole-card flag that HandHistory passes, so the hole
        // cards are included; the String constructor reads this text back.
        return GameTranscript.buildTranscript(this, true, true);
    }
}
