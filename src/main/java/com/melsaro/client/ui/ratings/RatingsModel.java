/*
 * Turns hand logs and tournament results into per-player ratings and serves them as a five-column
 * Swing table model. Each hand or tournament given to processGame or processTournament adds to the
 * players' raw scores. After that, updateStats finds the lowest and highest raw rating, and
 * updateWinRates rescales every player's rating field onto 0..1. That rescaled value is the
 * confidence later hands use to weigh opponents, so the order games are fed in changes the
 * outcome; this is why generateRatings sorts them by time first. Models can also be rebuilt from
 * the XML that buildXml writes, and sort reorders the rows for display.
 */
package com.melsaro.client.ui.ratings;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.stats.HandList2;
import com.velravik.desktop.stats.TournamentSession;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.Logger2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The table model underlying the player ratings table. Contains a list of
 * players and various methods for computing their ratings.
*/
public class RatingsModel extends AbstractTableModel {
    /**
     * Prefix for the log, ratings and output file paths; as an empty string those paths resolve
     * against the working directory.
     */
    private static String dataDir = "";

    /**
     * Hands a player needs before isRated is true; below it getConfidence returns a fixed 0.01 and
     * getRating returns the current minimum.
     */
    private int ratingThreshold = 500;
    /**
     * Minimum hands for a player to be written into the XML sections that generateRatings builds.
     */
    private int displayThreshold = 500;
    /**
     * Subtracted from a rated player's score as penalty / sqrt(hands) before dividing by hands, so
     * small samples are pulled down harder; Player.getRating shows a worked value.
     */
    private int penalty = 50000;
    /**
     * Part of an opponent's weight granted regardless of their confidence: weight = baseWorth + (1
     * - baseWorth) * confidence, so with 0.05 an unrated opponent (0.01) counts 0.0595 and a fully
     * confident one counts 1.
     */
    private double baseWorth = 0.05;
    /**
     * Read only when titling the third column (Tourneys instead of Hands) and when writing the
     * tournament attribute or header in the XML and HTML output.
     */
    private boolean tournamentMode = false;

    /**
     * These values equal the table's model column indices 0..4, so RatingsTableView can pass a
     * clicked column's index straight to sort.
     */
    public static final int SORT_NAME = 0, SORT_RATING = 1, SORT_HANDS = 2,
            SORT_DOLLARS = 3, SORT_WIN_RATE = 4;

    /**
     * The hand list that loadGames walks.
     */
    private HandList2 games;
    /**
     * Maps each lowercased name to its Player, so names match case-insensitively; players holds
     * the same objects in display order.
     */
    private HashMap playersByName = new HashMap();
    private ArrayList players = new ArrayList();

    /**
     * Extremes of the raw getRating values from the last updateStats; because that scan starts at
     * 0, maxRating is never below 0 and minRating never above 0.
     */
    private double maxRating = 0;
    private double minRating = 0;
    private double averageHands = 0;

    private String tableName;
    private String time;

    public RatingsModel() {
    }

    /**
     * Creates a new RatingsModel that uses the settings from the given
     * preferences file.
     */
    public RatingsModel(String prefsName) {
        loadPreferences(prefsName);
    }

    /**
     * Creates a RatingsModel that analyzes the given game logs.
     */
    public RatingsModel(HandList2 games, String prefsName) {
        // Preferences must be loaded before setGames, since scoring in loadGames already reads
        // penalty, baseWorth and ratingThreshold.
        loadPreferences(prefsName);
        setGames(games);
    }

    private void loadPreferences(String prefsName) {
        Preferences prefs = new Preferences(prefsName);
        ratingThreshold = prefs.getInt("RATING_THRESH", ratingThreshold);
        // Defaults to the rating threshold just loaded rather than to the field's 500, so a file
        // with RATING_THRESH=200 and no DISPLAY_THRESH gives a display threshold of 200.
        displayThreshold = prefs.getInt("DISPLAY_THRESH", ratingThreshold);
        penalty = prefs.getInt("PENALTY", penalty);
        baseWorth = prefs.getDouble("BASE_WORTH", baseWorth);
        tournamentMode = prefs.getBoolean("TOURNEY_MODE", tournamentMode);
    }

    /**
     * Used to load ratings from an XML file.
     */
    public RatingsModel(Element e) {
        // Models built this way keep the stored ratings but have zero scores and default
        // preferences. With the default threshold of 500, a player stored with fewer hands reports
        // confidence 0.01 however high the stored rating.
        tableName = e.getAttribute("table");
        time = e.getAttribute("time");
        // The flag is only ever set here, never cleared.
        if (e.getAttribute("tournament").equals("true")) {
            tournamentMode = true;
        }

        // getElementsByTagName searches all descendants, not only direct children.
        NodeList playerElements = e.getElementsByTagName("player");
        for (int i = 0; i < playerElements.getLength(); i++) {
            Element playerElement = (Element) playerElements.item(i);
            loadPlayer(playerElement);
        }
    }

    private void loadPlayer(Element e) {
        Player p = getOrCreatePlayer(e.getAttribute("name"));
        // A non-numeric attribute throws NumberFormatException out of the constructor;
        // parseRatings and RatingsPanel.loadRatings catch it and keep only the tables read before
        // it.
        p.rating = Double.parseDouble(e.getAttribute("rating"));
        p.hands = Integer.parseInt(e.getAttribute("hands"));
        p.dollars = Double.parseDouble(e.getAttribute("dollars"));
        p.smallBets = Double.parseDouble(e.getAttribute("smallbets"));
    }

    /** Returns the game logs being analyzed. */
    public HandList2 getGames() {
        return games;
    }

    /** Sets the game logs being analyzed, calculates their ratings. */
    public void setGames(HandList2 games) {
        this.games = games;
        // Scores are added onto whatever players already exist rather than reset.
        loadGames();
    }

    /** Loads and calculates the ratings for all the games in the HandList2. */
    public void loadGames() {
        // Hands are scored strictly in list order, and each hand's weights come from the
        // confidences left by the hands before it.
        for (int i = 0; i < games.size(); i++) {
            processGame(games.getHand(i));
        }
        // Player.compareTo orders by confidence, so this leaves the list in ascending confidence;
        // sort(SORT_RATING) gives the descending display order.
        Collections.sort(players);
    }

    /** Adds the ratings for a bunch of tournaments. */
    public void addTournaments(List tournamentList) {
        // The earlier mode is put back at the end, so the flag read for column titles and XML
        // keeps the value it had from preferences or the constructor.
        boolean temp = this.tournamentMode;
        this.tournamentMode = true;
        for (int i = 0; i < tournamentList.size(); i++) {
            TournamentSession session = (TournamentSession) tournamentList.get(i);
            processTournament(session);
        }
        Collections.sort(players);
        this.tournamentMode = temp;
    }

    /** Prints out the players that have played at least the given # of hands */
    public void printPlayers(int threshold) {
        for (Iterator i = players.iterator(); i.hasNext();) {
            Player p = (Player) i.next();
            if (p.hands >= threshold) {
                System.out.println(p);
            }
        }
    }

    /**
        Removes any players with less than the given threshold
        of hands.
    */
    public void removeBelowHands(int threshold) {
        // Removing through the iterator avoids a ConcurrentModificationException.
        for (Iterator iter = players.iterator(); iter.hasNext();) {
            Player p = (Player) iter.next();
            if (p.hands < threshold) {
                iter.remove();
            }
        }
    }

    /**
     * Scores one hand over seats 0 to 9. Every seated player gets a hand counted, and each player
     * who won or lost then gains or loses score against every seated opponent on the opposite
     * side. Each such term is weighted by confidence and scaled by the amount over the pot. Raw
     * and normalized ratings are refreshed at the end, so the next hand sees the updated
     * confidences.
     */
    private void processGame(Hand2 h) {
        for (int s = 0; s < 10; s++) {
            if (h.isPlaying(s)) {
                // They were in the game.
                Player p = getOrCreatePlayer(h.getPlayerName(s));
                // Counted before the zero check, so break-even hands still count toward the rating
                // threshold and the per-hand averages.
                p.hands++;

                // Skip the guy if he didn't win or lose
                double winnings = h.getWinnings(s);
                if (winnings == 0) {
                    continue;
                }

                // Winnings are treated as small-bet units: smallBets adds them directly and
                // dollars converts them with the hand's small bet, e.g. 3 units at a small bet of
                // 0.50 add 1.50 dollars.
                p.smallBets += winnings;
                p.dollars += winnings * h.getSmallBet();

                double score = 0;
                double pot = h.getPot();
                // Compare against every other player in the hand
                for (int o = 0; o < 10; o++) {
                    // Skip myself and empty seats...
                    if (o == s || !h.isPlaying(o)) {
                        continue;
                    }

                    Player other = getOrCreatePlayer(h.getPlayerName(o));
                    double otherWinning = h.getWinnings(o);
                    // A winner scores only against losers and a loser only against winners;
                    // opponents on the same side, or who broke even, add nothing.
                    if (winnings > 0 && otherWinning < 0) {
                        // Guy won, other guy lost
                        double bet = Math.abs(otherWinning);
                        // Worked example with baseWorth 0.05: an opponent at confidence 0.8 who
                        // lost 2 into a pot of 10 adds (0.05 + 0.95 * 0.8) * 0.2 = 0.81 * 0.2 =
                        // 0.162.
                        score += (baseWorth + (1 - baseWorth) * other.getConfidence()) *
                                (bet / pot);
                    } else if (winnings < 0 && otherWinning > 0) {
                        // Guy lost, the other guy won.
                        double guyConfidence = p.getConfidence() * 0.25;
                        double otherConfidence = other.getConfidence() * 0.75;
                        double combinedConfidence = guyConfidence + otherConfidence;
                        // A loss blends a quarter of the player's own confidence with three
                        // quarters of the winner's, and winnings is negative here, so the term
                        // lowers the score. With own confidence 0.4, winner 0.8, baseWorth 0.05
                        // and a loss of 2 in a pot of 10: 0.1 + 0.6 = 0.7, weight 0.715, change
                        // -0.143.
                        score += (baseWorth + (1 - baseWorth) * combinedConfidence) *
                                (winnings / pot);
                    }
                }
                // Confidences only move in updateWinRates below, so every opponent comparison
                // within this hand uses the same confidences.
                p.score += score;
            }
        } // end for each seat

        // Order matters: updateStats must set minRating and maxRating before updateWinRates
        // rescales with them.
        updateStats();
        updateWinRates();
    }

    private void processTournament(TournamentSession ts) {
        Tournament t = ts.getTournament();

        t.computeResults();

        List entries = t.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            TournamentEntry te = (TournamentEntry) entries.get(i);
            Player p = getOrCreatePlayer(te.getName());

            // Share of the prize pool this entry took, e.g. a prize of 25 from a pool of 50 is
            // 0.5.
            double potPercent = t.getPrize(te) / t.getPrizePool();
            // One tournament counts as one hand, which is why the third column reads Tourneys in
            // tournament mode. Net winnings go into both smallBets and dollars, so the win-rate
            // column shows net winnings per tournament.
            p.hands++;
            p.smallBets += t.getNetWinnings(te);
            p.dollars += t.getNetWinnings(te);

            // Compute how much the guy gets..
            double score = 0;
            for (int j = 0; j < entries.size(); j++) {
                if (i == j) {
                    // Skip myself
                    continue;
                }

                TournamentEntry other = (TournamentEntry) entries.get(j);
                Player otherPlayer = getOrCreatePlayer(other.getName());
                double otherTourneyPercentLost = t.getLossFraction(other);

                // Credit against each other entrant is that entrant's weight times this entry's
                // pool share times the fraction the entrant lost. With baseWorth 0.05, an entrant
                // at confidence 0.01 who lost 0.2 and a pool share of 0.5 give 0.0595 * 0.1 =
                // 0.00595.
                score += (baseWorth + (1 - baseWorth) *
                        otherPlayer.getConfidence()) * (potPercent * otherTourneyPercentLost);
            }
            p.score += score;
        }

        updateStats();
        updateWinRates();
    }

    /**
     * Scans raw getRating values; unrated players report the previous minRating, so they can never
     * push the minimum lower.
     */
    private void updateStats() {
        double maxR = 0;
        double minR = 0;
        int totalHands = 0;
        int count = 0;

        for (Iterator i = players.iterator(); i.hasNext();) {
            Player p = (Player) i.next();
            count++;
            totalHands += p.hands;
            if (p.getRating() > maxR) {
                maxR = p.getRating();
            }
            if (p.getRating() < minR) {
                minR = p.getRating();
            }
        }

        maxRating = maxR == 0 ? 0 : maxR;
        minRating = minR;
        // With no players this is 0 / 0.0, which gives NaN rather than an exception.
        averageHands = totalHands / (double) count;
    }

    private void updateWinRates() {
        for (Iterator i = players.iterator(); i.hasNext();) {
            Player p = (Player) i.next();
            // Rescales each raw rating onto 0..1 within the current range: with min -5, max 0 and
            // a raw -4.412, the stored rating is 0.588 / 5 ≈ 0.118. Unrated players report
            // minRating itself and so land on 0.
            p.rating = Math.abs(p.getRating() - minRating) / nonZero(Math.abs(maxRating - minRating));
        }
    }

    /**
     * Keeps the division defined when every player has the same raw rating. Every numerator is
     * then 0 as well, so every rating becomes 0, as on the first hands while no one has reached
     * the threshold.
     */
    private double nonZero(double d) {
        if (d == 0) {
            return 0.000000001;
        } 
        return d;
    }

    /**
        Returns the indicated player.
    */
    public Player getPlayer(int i) {
        // Rows map straight onto the players list in its current sort order; an index past the end
        // throws IndexOutOfBoundsException.
        return (Player) players.get(i);
    }

    /**
        Returns the existing Player object for the guy with given name, 
        or creates a new entry and returns that.
    */
    public Player getOrCreatePlayer(String name) {
        // Player names are not case sensitive.
        Player p = (Player) playersByName.get(name.toLowerCase());
        // The first spelling seen becomes the display name, e.g. "Bob" then "BOB" both return the
        // Player named "Bob". New players go to the end of the list unsorted; loadGames,
        // addTournaments and the XML loaders sort afterwards.
        if (p == null) {
            p = new Player();
            p.name = name;
            playersByName.put(name.toLowerCase(), p);
            players.add(p);
        }
        return p;
    }


    /**
        Sorts the players by the given attribute. 
    */
    public void sort(final int sortMode) {

        class PlayerComparator implements Comparator {
            public int compare(Object o1, Object o2) {
                Player p1 = (Player) o1;
                Player p2 = (Player) o2;
                // Every case compares p2 with p1, so each order is descending: highest confidence,
                // most hands, most dollars and best win rate come first, and names run from Z to
                // A. An unknown mode compares everything as equal, and the stable sort leaves the
                // order unchanged.
                switch (sortMode) {
                    case SORT_NAME:
                        return p2.name.compareToIgnoreCase(p1.name);
                    case SORT_HANDS:
                        return Double.compare(p2.hands, p1.hands);
                    case SORT_DOLLARS:
                        return Double.compare(p2.dollars, p1.dollars);
                    case SORT_RATING:
                        return p2.compareTo(p1);
                    case SORT_WIN_RATE:
                        return Double.compare(p2.getSmallBetsPerHand(), p1.getSmallBetsPerHand());
                    default:
                        return 0;
                }
            }
        };

        Collections.sort(players, new PlayerComparator());
        // Notifies listening tables so the view redraws the new row order.
        fireTableDataChanged();
    }

    private String buildHtml(int threshold) {
        StringBuffer buf = new StringBuffer();
        // The heading stamps the time of building, not the time the ratings were loaded.
        buf.append("\n<h3>Updated " + DateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.SHORT).format(new Date()) + "</h3>\n");
        buf.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" align=\"center\">\n");
        buf.append("<tr class=\"title\">\n");
        buf.append("  <td align=\"center\">Player</td>\n");
        buf.append("  <td align=\"center\">Rating</td>\n");
        if (tournamentMode) {
            buf.append("  <td align=\"center\">Tourneys</td>\n");
        } else {
            buf.append("  <td align=\"center\">Hands</td>\n");
        }
        buf.append("  <td align=\"center\">Dollars</td>\n");
        buf.append("  <td align=\"center\">Win-Rate</td>\n");
        buf.append("</tr>\n");

        // Flipped before each printed row, so the first shown row gets "odd"; skipped players do
        // not flip it, which keeps the stripes alternating.
        boolean stripe = true;

        for (Iterator i = players.iterator(); i.hasNext();) {
            Player p = (Player) i.next();
            if (p.hands < threshold) {
                continue;
            }
            stripe = !stripe;
            buf.append("<tr class=\"" + (stripe ? "even" : "odd") + "\">\n");
            buf.append("  <td align=\"center\"><b>" + p.name + "</b></td>\n");
            // The rating column shows confidence scaled by 10000 and rounded, e.g. 0.4567 becomes
            // 4567; unrated players show 100.
            buf.append("  <td align=\"center\">" + Math.round(p.getConfidence() * 10000) + "</td>\n");
            buf.append("  <td align=\"center\">" + p.hands + "</td>\n");

            buf.append("  <td class=\"" + (p.dollars <= 0 ? "negative" : "positive") +
                    "\" align=\"center\">" +
                    Action.formatCashFull(p.dollars) + "</td>\n");

            // Win-rate is rounded to two decimals through a long, e.g. 1.2345 becomes 123 / 100.0
            // = 1.23.
            buf.append("  <td class=\"" + (p.getSmallBetsPerHand() <= 0 ? "negative" : "positive") +
                    "\" align=\"center\">" +
                    Math.round(p.getSmallBetsPerHand() * 100) / 100.0 + "</td>\n");

            buf.append("</tr>\n");
        }
        buf.append("</table>\n");
        return buf.toString();
    }

    /**
     * Builds the XML for the ratings.
     */
    private String buildXml(int threshold, String tableName) {
        StringBuffer buf = new StringBuffer();
        String timeStamp = DateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.SHORT).format(new Date());

        // Text values pass through FileUtils.escapeXml; numbers use Java's default formatting,
        // which the parse calls in loadPlayer read back.
        buf.append("<ratings time=\"" +
                FileUtils.escapeXml(timeStamp) +
                "\" table=\"" + FileUtils.escapeXml(tableName) + "\"" +
                (tournamentMode ? " tournament=\"true\"" : "") +
                " minhands=\"" + threshold + "\" >\n");
        for (Iterator i = players.iterator(); i.hasNext();) {
            Player p = (Player) i.next();
            if (p.hands < threshold) {
                continue;
            }

            buf.append("   <player");
            buf.append(" name=\"" + FileUtils.escapeXml(p.name) + "\"");
            // The stored 0..1 rating is written, and RatingsModel(Element) reads it back into the
            // same field.
            buf.append(" rating=\"" + p.rating + "\"");
            buf.append(" hands=\"" + p.hands + "\"");
            buf.append(" dollars=\"" + p.dollars + "\"");
            buf.append(" smallbets=\"" + p.smallBets + "\"");
            buf.append("/>\n");
        }
        buf.append("</ratings>\n");
        System.out.println(buf.toString());
        return buf.toString();
    }

    /** The player's name and numeric rating. */
    public class Player implements Comparable {
        /**
         * Display name as first seen; playersByName is keyed by its lowercased form.
         */
        String name;
        // Ratings are on a 0-1 scale.
        double rating;
        // Hands played
        int hands;
        // Dollar winnings
        double dollars;
        // This player's score
        double score;
        // Small bets won.
        double smallBets;

        /**
         * Raw per-hand rating after the sample-size penalty: with penalty 50000, 500 hands and a
         * score of 30, p = 50000 / sqrt(500) ≈ 2236.07, giving (30 - 2236.07) / 500 ≈ -4.41.
         * Players below the threshold report minRating.
         */
        public double getRating() {
            if (isRated()) {
                double p = penalty / Math.sqrt(hands);
                return (score - p) / hands;
            }
            return minRating;
        }

        public double getSmallBetsPerHand() {
            return smallBets / (double) hands;
        }

        /**
         * Confidence is the normalized 0..1 rating from the last updateWinRates or from the XML.
         * It weighs opponents in scoring, orders players in compareTo, and is the value shown
         * times 10000.
         */
        public double getConfidence() {
            if (!isRated()) {
                // Unrated players get a small, nonzero confidence.
                return 0.01;
            }
            return rating;
        }

        public boolean isRated() {
            return hands >= ratingThreshold;
        }

        public String toString() {
            return Logger.pad(name, 12) + ": " +
                    Logger.pad(Action.formatCash(dollars), 12) +
                    " " + Logger.pad(Math.round((smallBets / hands) * 100) /
                    100.0 + " ", 7) +
                    Logger.pad(Math.round(getRating() * 100) /
                            100.0 + " ", 7) +
                    "(" + hands + ") " +
                    Math.round(rating * 10000);
        }

        /**
         * Ascending by confidence; sort(SORT_RATING) reverses this by swapping the arguments.
         */
        public int compareTo(Object o) {
            return Double.compare(getConfidence(), ((Player) o).getConfidence());
        }
    }

    public int getRowCount() {
        return players.size();
    }

    public int getColumnCount() {
        // Matches the five cases in getValueAt and getColumnName.
        return 5;
    }

    public Object getValueAt(int r, int c) {
        Player player = getPlayer(r);
        if (player == null) {
            return null;
        }
        switch (c) {
            case 0:
                return player.name;
            case 1:
                return Integer.toString((int) Math.round(player.getConfidence() * 10000));
            case 2:
                // The hands column is an Integer while the other columns are Strings.
                return new Integer(player.hands);
            case 3:
                return Action.formatCashFull(player.dollars);
            case 4:
                return Double.toString(
                        Math.round(player.getSmallBetsPerHand() * 100) / 100.0);
        }
        return null;
    }

    public String getColumnName(int c) {
        switch (c) {
            case 0:
                return "Player";
            case 1:
                return "Rating";
            case 2:
                return tournamentMode ? "Tourneys" : "Hands";
            case 3:
                return "Dollars";
            case 4:
                return "Win-Rate";
            default:
                return "";
        }
    }

    public boolean isCellEditable(int r, int c) {
        return false;
    }

    public String getTableName() {
        return tableName;
    }

    public String toString() {
        // Also the text that JComboBox's default renderer shows for each model in RatingsPanel.
        return tableName;
    }


    /**
     * Orders hands by ascending timestamp so scoring follows play order, which matters because
     * each hand's weights depend on earlier hands. Equal timestamps compare as 0, and
     * Collections.sort is stable, so those hands keep their log order.
     */
    private static void sortGames(HandList2 handList) {
        class GameComparator implements Comparator {
            public int compare(Object o1, Object o2) {
                Hand2 h1 = (Hand2) o1;
                Hand2 h2 = (Hand2) o2;

                if (h1.getTimestamp() > h2.getTimestamp()) {
                    return 1;
                }
                // Reached only when h1's timestamp is not greater, so >= holds here only for equal
                // values.
                if (h1.getTimestamp() >= h2.getTimestamp()) {
                    return 0;
                }
                return -1;
            }
        }
        Collections.sort(handList, new GameComparator());
    }

    /**
     * The same chronological ordering for tournament sessions by start time, with ties kept in
     * list order.
     */
    private static void sortTournaments(ArrayList tSessions) {
        class SessionComparator implements Comparator {
            public int compare(Object o1, Object o2) {
                TournamentSession t1 = (TournamentSession) o1;
                TournamentSession t2 = (TournamentSession) o2;
                if (t1.getStartTime() > t2.getStartTime()) {
                    return 1;
                }
                if (t1.getStartTime() >= t2.getStartTime()) {
                    return 0;
                }
                return -1;
            }
        }
        Collections.sort(tSessions, new SessionComparator());
    }

    /** Reads a list of ratings loaded from an XML file. */
    public static HashMap parseRatings(InputStream in) {
        // Keyed by table name; a later ratings element with the same table name replaces the
        // earlier one. On any parse or number error the error is logged and the tables read so far
        // are returned.
        HashMap ret = new HashMap();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Refuse DOCTYPE declarations so no external entities are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.parse(in);
            Element root = doc.getDocumentElement();
            // Finds ratings elements at any depth below the root, such as those under the
            // ratinglist root that generateRatings writes.
            NodeList nodes = root.getElementsByTagName("ratings");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                RatingsModel model = new RatingsModel(e);
                // Sorted on load so each table opens with the highest confidence first.
                model.sort(RatingsModel.SORT_RATING);
                ret.put(model.getTableName(), model);
            }
        } catch (Exception e) {
            Logger2.logError(e);
        }
        return ret;
    }

    /**
     * Generates the player ratings from the game logs and writes them
     * to ratings.xml.
     */
    public static void generateRatings(boolean alternative) {
        Messages.batchMode = true;

        // Read in the game logs
        HandList2 logs = new HandList2();
        try {
            // If the log cannot be read, the stack trace is printed and processing continues with
            // the list as it stands.
            logs.load(new File(dataDir + "all_games.log"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sets, because every hand of a tournament shares its session, so each session is
        // collected once however many hands it has.
        HashSet nlTourneys = new HashSet();
        HashSet btiTourneys = new HashSet();

        HandList2 games1 = new HandList2(); // NL ring, big blind 1.0
        HandList2 games2 = new HandList2();
        HandList2 gamesf = new HandList2();

        int count = -1;
        for (int i = 0; i < logs.size(); i++) {
            Hand2 hand = logs.getHand(i);
            String gameType = hand.getSession().getName();

            // Gather the various interesting game logs.
            if (hand.getSession().isTournament()) {
                // String.matches needs the whole name to match, so the trailing .* makes each
                // pattern a prefix test. Tournament sessions go to one of two sets by prefix, and
                // ring hands go to the 1.0 or 2.0 big-blind list or the limit list. Any hand
                // matching none of these is dropped.
                if (gameType.matches("» No Limit .*")) {
                    nlTourneys.add(hand.getSession());
                } else if (gameType.matches("VPromotions SnG.*")) {
                    btiTourneys.add(hand.getSession());
                }
            } else {
                if (gameType.matches("» No Limit Ring.*")) {
                    // Exact double comparison, so only big blinds of exactly 1.0 or 2.0 are kept.
                    if (hand.getBigBlind() == 1.0) {
                        games1.add(hand);
                    }
                    if (hand.getBigBlind() == 2.0) {
                        games2.add(hand);
                    }
                } else if (hand.getSession().getName().matches("» Limit Ring.*")) {
                    gamesf.add(hand);
                }
            }
        }
        sortGames(games1);
        sortGames(games2);
        sortGames(gamesf);

        Messages.log("GAMES: " + logs.size());
        Messages.log("NL1 RANKED GAMES: " + games1.size());
        Messages.log("NL2 RANKED GAMES: " + games2.size());
        Messages.log("FL1 RANKED GAMES: " + gamesf.size());
        Messages.log("NL1 RANKED TOURNEY: " + nlTourneys.size());
        Messages.log("BTI RANKED TOURNEY: " + btiTourneys.size());

        // Copied into lists because HashSet has no order; sortTournaments then puts them in
        // start-time order for scoring.
        ArrayList nlOneTourneys = new ArrayList(nlTourneys);
        ArrayList btiRankedList = new ArrayList(btiTourneys);
        sortTournaments(nlOneTourneys);
        sortTournaments(btiRankedList);

        // ------------------------------------------------
        // NL $0.50/$1.00
        // ------------------------------------------------
        RatingsModel model = new RatingsModel(games1,
                "nlr1.prefs");
        model.sort(RatingsModel.SORT_RATING);
        // Adds to NLR-2.txt every player with at least 1000 hands and confidence 0.75 or more; the
        // second no-limit model writes NLR-3.txt the same way.
        model.writeNameList("NLR-2.txt", 1000, 0.75);
        // Each section is built with its own preferences file, so thresholds, penalty and base
        // worth can differ per table.
        String nl1 = model.buildXml(model.displayThreshold,
                "No Limit Ring $0.50/$1.00");

        // -------------------------------------------------
        // NL $1/$2
        // -------------------------------------------------
        model = new RatingsModel(games2, "nlr2.prefs");
        model.sort(RatingsModel.SORT_RATING);
        model.writeNameList("NLR-3.txt", 1000, 0.75);
        String nl2 = model.buildXml(model.displayThreshold,
                "No Limit Ring $1/$2");

        // -------------------------------------------------
        // Limit $0.50/$1.00
        // -------------------------------------------------

        model = new RatingsModel(gamesf, "flr1.prefs");
        model.sort(RatingsModel.SORT_RATING);
        String tl1 = model.buildXml(model.displayThreshold,
                "Limit Ring $0.50/$1.00");


        // -------------------------------------------------
        // NL Tourneys
        // -------------------------------------------------

        // NL Ratings
        RatingsModel tModel = new RatingsModel("nlt1.prefs");
        tModel.addTournaments(nlOneTourneys);
        tModel.sort(RatingsModel.SORT_RATING);
        String nlSandGs = tModel.buildXml(tModel.displayThreshold,
                "No Limit SnG $5");


        // -------------------------------------------------
        // BTI
        // -------------------------------------------------

        RatingsModel btiModel = new RatingsModel("bti.prefs");
        btiModel.addTournaments(btiRankedList);
        btiModel.sort(RatingsModel.SORT_RATING);
        String btiSandGs = btiModel.buildXml(btiModel.displayThreshold,
                "VPromotions SnG $1");


        // -------------------------------------------------

        // Write the whole ranking out to an XML file.
        String str = "<ratinglist>\n" +
                nl1 + "\n\n" +
                tl1 + "\n\n" +
                nlSandGs + "\n\n" +
                btiSandGs + "\n\n" +
                nl2 + "\n" +
                "</ratinglist>\n";
        // Sections are written in this order rather than the order they were built, and
        // RatingsPanel lists them in the same order; the text is encoded as UTF-8.
        try {
            FileUtils.writeBytes(str.getBytes("UTF-8"), new File(dataDir + "ratings.xml"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Show the ratings that were just written.
        if (!alternative) {
            RatingsPanel ratingsPanel = new RatingsPanel();
            try {
                // Reads back the file just written rather than reusing the models, so the window
                // shows what a later load of ratings.xml would.
                ratingsPanel.loadRatings(new FileInputStream(dataDir + "ratings.xml"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            JFrame frame = ImageLoader.openFrame(ratingsPanel, "Player Ratings");
            // Closing the window ends the JVM.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
    }

    /**
     * Merges qualifying players into a name file. Lines already in the file are kept whether or
     * not those players still qualify, so the list only grows. New names are lowercased, the
     * HashSet removes duplicates, and names are written back in HashSet iteration order, not
     * sorted.
     */
    private void writeNameList(String fileName, int threshold, double confidence) {
        HashSet names = new HashSet();

        // Read any existing names from the file... 
        String names2 = FileUtils.readTextFile(fileName);
        // A null result is treated as no existing names, starting from an empty set.
        if (names2 != null) {
            String[] parts = names2.split("\n");
            for (int i = 0; i < parts.length; i++) {
                String s = parts[i];
                names.add(s);
            }
        }

        for (Iterator i = players.iterator(); i.hasNext();) {
            Player p = (Player) i.next();
            if (p.hands >= threshold && p.getConfidence() >= confidence) {
                names.add(p.name.toLowerCase());
            }
        }

        // Write the whole thing back out.
        try {
            // Opening the file can throw FileNotFoundException, an IOException caught below;
            // PrintStream records later write errors internally instead of throwing.
            PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            for (Iterator j = names.iterator(); j.hasNext();) {
                String n = (String) j.next();
                out.println(n);
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the full pipeline and then shows the ratings window.
     */
    public static void main(String[] args) {
        generateRatings(false);
    }


}
