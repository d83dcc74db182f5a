/*
 * A new handler is made for each parse. SAX calls startElement and endElement in document order,
 * and the handler records what it is inside of in its fields: levels and level, payout and
 * firstPlace, tournament, entry and table. Each field is set when its element opens and cleared
 * when it closes, and a child is read only while its parent's field is set. So the same tag means
 * different things by place: rebuy inside a level is a level setting, and inside a player it is
 * that entry's rebuy. The static methods wrap a string or a file, run the parse, and return the
 * structure or tournament built, or null on any error.
 */
package com.velravik.desktop.tournament;

import com.velravik.desktop.app.Messages;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the tournament XML: a structure ({@code <tournament>} with its levels and payout tables,
 * also when wrapped in another element such as a room's {@code <initialize>}), and a tournament
 * record ({@code <tournament_results>} with the structure and a {@code <player>} per entry, with
 * its rebuys, add-ons and bust, then a {@code <table>} per table with its seats). It drives the SAX
 * readers of TournamentLevel, PayoutStructure and TournamentEntry.
 */
public class TournamentXmlParser extends DefaultHandler {

    public final static String RESULTS_TAG = "tournament_results";

    private TournamentStructure structure;
    private TournamentLevels levels;
    private TournamentLevel level;
    private PayoutStructure payout;
    /**
     * The place the next payout row must start at; reset to 1 for each payout table.
     */
    private int firstPlace;
    private Tournament tournament;
    private TournamentEntry entry;
    private SeatSnapshot table;

    /** The structure in the text, or null when there is none or the text is not XML. */
    public static TournamentStructure parseStructure(String xml) {
        TournamentXmlParser p = parse(new InputSource(new StringReader(xml)), xml);
        return p == null ? null : p.structure;
    }

    public static TournamentStructure parseStructure(File f) {
        // The file's URI is passed as the system id, so the parser opens and reads the file
        // itself.
        TournamentXmlParser p = parse(new InputSource(f.toURI().toString()), f.getPath());
        return p == null ? null : p.structure;
    }

    /** The tournament recorded in the text, or null when it holds none. */
    public static Tournament parseDealersString(String xml) {
        TournamentXmlParser p = parse(new InputSource(new StringReader(xml)), xml);
        return p == null ? null : p.tournament;
    }

    /**
     * Every failure is logged with what (the path, or the whole text) and becomes null: an
     * unreadable file, bad XML, or a number attribute that is not a number. A DOCTYPE declaration
     * also fails, because of the feature set here. A handler is returned only when the whole
     * document was read.
     */
    private static TournamentXmlParser parse(InputSource in, String what) {
        TournamentXmlParser handler = new TournamentXmlParser();
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.newSAXParser().parse(in, handler);
            return handler;
        } catch (Exception e) {
            Messages.error("tournament XML not read (" + e + "): " + what);
            return null;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        if (qName.equals(RESULTS_TAG)) {
            tournament = new Tournament();
            tournament.setName(a.getValue("name"));
            tournament.setHandsPlayed(intValue(a, "hands", 0));
            // The long literal keeps the product from overflowing int: 40000 minutes is 2.4
            // billion milliseconds, more than an int holds.
            tournament.setMillis(intValue(a, "minutes", 0) * 60000L);
        } else if (qName.equals(TournamentStructure.TOURNAMENT_TAG)) {
            // A tournament element may stand alone or sit inside a results element or any other
            // wrapper; each one starts a new structure.
            startStructure(a);
        } else if (qName.equals(TournamentLevels.LEVELS_TAG)) {
            levels = new TournamentLevels();
        } else if (qName.equals(TournamentLevel.LEVEL_TAG) && levels != null) {
            level = TournamentLevel.parseLevel(a);
            levels.addLevel(level);
        } else if (level != null) {
            if (qName.equals("rebuy")) {
                level.readRebuy(a);
            } else if (qName.equals("play")) {
                level.readStop(a);
            } else if (qName.equals("break")) {
                level.readBreak(a);
            } else if (qName.equals("add_on")) {
                level.readAddOn(a);
            } else if (qName.equals("chip_race")) {
                level.readChipRace(a);
            } else if (qName.equals("color_up")) {
                level.readColorUp(a);
            }
        } else if (qName.equals(PayoutStructure.payoutsTag) && structure != null) {
            payout = PayoutStructure.fromAttributes(a);
            firstPlace = 1;
            structure.addPayoutStructure(payout);
        } else if (qName.equals(PayoutSpot.SPOT_TAG) && payout != null) {
            readSpot(a);
        } else if (qName.equals("table") && tournament != null) {
            table = new SeatSnapshot();
            // The table's number attribute is stored with setActingSeat, or -1 when it is missing.
            table.setActingSeat(intValue(a, "number", -1));
            tournament.getSeatSnapshots().add(table);
        } else if (qName.equals("seat") && table != null) {
            table.setPlayerName(intValue(a, "n", -1), a.getValue("name"));
        } else if (qName.equals("player") && tournament != null) {
            entry = TournamentEntry.fromXml(a);
            // fromXml may return null; entry then stays null, and the player's rebuy, addOn and
            // bust children are ignored.
            if (entry != null) {
                tournament.addEntry(entry);
            }
        } else if (entry != null) {
            if (qName.equals("rebuy")) {
                entry.parseRebuy(a);
            } else if (qName.equals("addOn")) {
                entry.parseAddon(a);
            } else if (qName.equals("bust")) {
                entry.parseBustInfo(a);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals(TournamentLevel.LEVEL_TAG)) {
            level = null;
        } else if (qName.equals(TournamentLevels.LEVELS_TAG)) {
            // A levels element with no levels leaves the structure's current levels, the defaults,
            // untouched.
            if (structure != null && levels.size() > 0) {
                structure.setLevels(levels);
            }
            levels = null;
        } else if (qName.equals(PayoutStructure.payoutsTag)) {
            payout = null;
        } else if (qName.equals("player")) {
            entry = null;
        } else if (qName.equals("table")) {
            table = null;
        } else if (qName.equals(TournamentStructure.TOURNAMENT_TAG) && tournament != null) {
            // Only inside a results element is the structure attached to the tournament, at its
            // closing tag, by which point its levels and payouts are already in place.
            tournament.setStructure(structure);
        }
    }

    private void startStructure(Attributes a) {
        // Type ring makes a CashBlinds; any other type, or none, gives a plain tournament
        // structure.
        structure = "ring".equals(a.getValue("type")) ? new CashBlinds() : new TournamentStructure();
        structure.name = value(a, "name", "");
        structure.noLimit = !"limit".equals(a.getValue("limit"));
        structure.buyIn = doubleValue(a, "buy_in", 0);
        structure.fee = doubleValue(a, "fee", 0);
        structure.prizePool = doubleValue(a, "prize_pool", 0);
        // Missing size attributes keep the field defaults (1000 chips, 10 per table, 2 to 10
        // players), while missing money, rebuy and timeout attributes give 0.
        structure.startingChips = intValue(a, "starting_chips", structure.startingChips);
        structure.tablePlayers = intValue(a, "players_per_table", structure.tablePlayers);
        structure.minPlayers = intValue(a, "min_players", structure.minPlayers);
        structure.maxPlayers = intValue(a, "max_players", structure.maxPlayers);
        structure.rebuyLimit = intValue(a, "rebuys_per_player", 0);
        structure.handsPerLevel = intValue(a, "hands_per_level", 0);
        // The defaults differ: human mode is on unless the value is exactly false, while private,
        // shootout, recreation and customized are on only when it is exactly true.
        structure.humanMode = !"false".equals(a.getValue("human"));
        structure.privateGame = "true".equals(a.getValue("private"));
        structure.shootout = "true".equals(a.getValue("shootout"));
        structure.playerTimeouts = intValue(a, "player_timeouts", 0);
        structure.maxTimeouts = intValue(a, "max_timeouts", 0);
        structure.unregPlayerTimeouts = intValue(a, "unreg_player_timeouts", 0);
        structure.shareable = intValue(a, "shareable", 0);
        structure.recreation = "true".equals(a.getValue("recreation"));
        structure.customized = "true".equals(a.getValue("customized"));
    }

    /** A payout row must go on from the place after the previous row, as PayoutSpot.fromXml says. */
    private void readSpot(Attributes a) {
        // Rows must chain: 1-1 then 2-3 moves firstPlace from 1 to 2 to 4. A row without
        // min_finish starts at firstPlace, and one without max_finish covers a single place.
        int min = intValue(a, "min_finish", firstPlace);
        int max = intValue(a, "max_finish", min);
        double percent = doubleValue(a, "percent", 0);
        // A rejected row is logged and dropped, and firstPlace stays where it was, so the next row
        // must still start at the place this one should have.
        if (min != firstPlace || max < min || max > payout.getMaxEntrants() || percent < 0) {
            Messages.error("payout places " + min + "-" + max + " do not follow place "
                    + (firstPlace - 1));
            return;
        }
        payout.addPayout(new PayoutSpot(min, max, percent, intValue(a, "type", 0)));
        firstPlace = max + 1;
    }

    private static String value(Attributes a, String name, String def) {
        String s = a.getValue(name);
        return s == null ? def : s;
    }

    private static int intValue(Attributes a, String name, int def) {
        String s = a.getValue(name);
        // Numbers are read as doubles and truncated, so 12.9 gives 12; text that is not a number
        // throws, which ends the parse with null.
        return s == null ? def : (int) Double.parseDouble(s.trim());
    }

    private static double doubleValue(Attributes a, String name, double def) {
        String s = a.getValue(name);
        return s == null ? def : Double.parseDouble(s.trim());
    }
}
