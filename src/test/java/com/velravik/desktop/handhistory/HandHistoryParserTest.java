/*
 * Each test opens a sample hand history, lets HandHistoryParser.detect pick the format from the
 * reader's opening content and then reads hands with readGameLines until it returns null, parsing
 * each one with parseHand into a Hand2. The detect, read and parse calls share one reader in that
 * order. The default locale is US for the whole class and restored afterwards, so locale-dependent
 * parsing behaves the same on any machine.
 */
package com.velravik.desktop.handhistory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velravik.desktop.stats.Hand2;
import com.velravik.desktop.stats.HandRecordFormatter;

/**
 * Imports a file of each supported hand history format as the import dialog does: detect the
 * parser, read each hand's lines and parse them into a Hand2.
 */
class HandHistoryParserTest {

    /**
     * The locale that was in force before the class ran, put back in restoreLocale.
     */
    private static Locale saved;

    @BeforeAll
    static void englishDates() {
        saved = Locale.getDefault();
        // The default locale is JVM-wide, so it holds for every test in the class until restored.
        Locale.setDefault(Locale.US);
    }

    @AfterAll
    static void restoreLocale() {
        Locale.setDefault(saved);
    }

    private static File sample(String name) {
        // Relative to the working directory, so the tests expect to run from the project root.
        return new File("src/test/resources/handhistory/" + name);
    }

    private static List<Hand2> importFile(String name, Class<?> format) throws IOException {
        List<Hand2> hands = new ArrayList<Hand2>();
        try (BufferedReader reader = new BufferedReader(new FileReader(sample(name)))) {
            // detect reads from the same reader that readGameLines then continues, and returns
            // null for an unknown format.
            HandHistoryParser parser = HandHistoryParser.detect(reader);
            assertNotNull(parser, name);
            // An exact class match, so a subclass of the expected parser would fail.
            assertEquals(format, parser.getClass());
            ArrayList lines;
            // Reading stops when readGameLines returns null, at the end of the file.
            while ((lines = parser.readGameLines(reader)) != null) {
                Hand2 hand = parser.parseHand(lines);
                // The parser's last error becomes the failure message when a hand does not parse.
                assertNotNull(hand, parser.getLastError());
                hands.add(hand);
            }
        }
        // Each sample file holds exactly two hands.
        assertEquals(2, hands.size());
        return hands;
    }

    /** The first hand of every sample: Alice folds the flop, Carol wins a $5 showdown. */
    private static void checkShowdown(Hand2 h) {
        // Results are money won or lost: Carol gains 3 and Alice loses 1, the same for every
        // format.
        int alice = h.getSeat("Alice");
        int carol = h.getSeat("Carol");
        assertEquals(1, h.countActions(alice, 'f', 1));
        assertEquals(1, h.countActions(carol, 'b', 1));
        assertEquals(-1.0, h.getResult(alice, 2), 1e-9);
        assertEquals(3.0, h.getResult(carol, 2), 1e-9);
        assertEquals(4, h.getOutcome(carol, false));
        assertEquals("Kh Ks", h.getHoleCards(carol).toString());
    }

    @Test
    void velravikFormatReturnsTheUncalledRaise() throws IOException {
        List<Hand2> hands = importFile("velravik.txt", VelraVikFormat.class);
        checkShowdown(hands.get(0));
        Hand2 h = hands.get(1);
        int bob = h.getSeat("Bob");
        // Bob's raise, counted at stage 0, ends with him 3 up; the two steal situations are codes
        // the parser is expected to produce.
        assertEquals(1, h.countActions(bob, 'r', 0));
        assertEquals(3.0, h.getResult(bob, 2), 1e-9);
        assertEquals(5, h.getStealSituation(bob));
        assertEquals(4, h.getStealSituation(h.getSeat("Alice")));
    }

    @Test
    void partyPokerRaisesCountFromTheOwnBet() throws IOException {
        List<Hand2> hands = importFile("partypoker.txt", PartyPokerFormat.class);
        checkShowdown(hands.get(0));
        Hand2 h = hands.get(1);
        int alice = h.getSeat("Alice");
        assertEquals(1, h.countActions(alice, 'r', 1));
        // Alice wins 6.5 while Bob loses 6.0.
        assertEquals(6.5, h.getResult(alice, 2), 1e-9);
        assertEquals(-6.0, h.getResult(h.getSeat("Bob"), 2), 1e-9);
    }

    @Test
    void partyPokerLegacyReadsTheBalanceLines() throws IOException {
        List<Hand2> hands = importFile("partypoker-legacy.txt", PartyPokerLegacyFormat.class);
        checkShowdown(hands.get(0));
        Hand2 h = hands.get(1);
        assertEquals(1, h.countActions(h.getSeat("Bob"), 'r', 0));
        assertEquals(5.5, h.getResult(h.getSeat("Alice"), 2), 1e-9);
        assertEquals("Ac Kc", h.getHoleCards(h.getSeat("Bob")).toString());
    }

    @Test
    void partyPokerLegacyReadsAStackWithAThousandsComma() throws IOException {
        // Only Carol's stack line is changed, to use a thousands comma.
        String text = new String(Files.readAllBytes(sample("partypoker-legacy.txt").toPath()))
                .replace("Carol ( $100)", "Carol ( $1,100)");
        BufferedReader reader = new BufferedReader(new StringReader(text));
        HandHistoryParser parser = HandHistoryParser.detect(reader);
        // Only the first hand is read, which must still be the showdown hand.
        Hand2 h = parser.parseHand(parser.readGameLines(reader));
        assertNotNull(h, parser.getLastError());
        checkShowdown(h);
        // The comma is dropped: "$1,100" reads as 1100.
        assertEquals(1100.0, h.getStartStack(h.getSeat("Carol")), 1e-9);
    }

    @Test
    void paradisePokerJoinsTheDealtCards() throws IOException {
        List<Hand2> hands = importFile("paradise.txt", ParadisePokerHandParser.class);
        checkShowdown(hands.get(0));
        Hand2 h = hands.get(1);
        int alice = h.getSeat("Alice");
        // The hole cards are expected joined into one pair.
        assertEquals("9s 9h", h.getHoleCards(alice).toString());
        assertEquals(5.5, h.getResult(alice, 2), 1e-9);
        assertEquals(1, h.countActions(h.getSeat("Bob"), 'c', 2));
    }

    @Test
    void pokerStarsNoLimitHandEndsWithAnUncalledBet() throws IOException {
        List<Hand2> hands = importFile("pokerstars.txt", PokerStarsParser.class);
        checkShowdown(hands.get(0));
        Hand2 h = hands.get(1);
        int alice = h.getSeat("Alice");
        assertTrue(h.isNoLimit());
        assertEquals(1, h.countActions(alice, 'r', 0));
        // Alice wins 9.5 while Bob loses 9.0; Bob last sees stage 1.
        assertEquals(9.5, h.getResult(alice, 2), 1e-9);
        assertEquals(-9.0, h.getResult(h.getSeat("Bob"), 2), 1e-9);
        assertEquals(1, h.getLastStageSeen(h.getSeat("Bob"), false));
    }

    @Test
    void replayedHandRecordShowsEachStreet() throws IOException {
        Hand2 h = importFile("pokerstars.txt", PokerStarsParser.class).get(0);
        // The rows must match exactly, spacing included.
        String text = HandRecordFormatter.formatHandRecord(h, false);
        assertTrue(text.contains("Carol     lk   b    k   k"), text);
        assertTrue(text.contains("Alice *    c    f"), text);
    }

    @Test
    void handRecordCsvLineListsEachStreetsActions() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(sample("pokerstars.txt")))) {
            HandHistoryParser parser = HandHistoryParser.detect(reader);
            assertNotNull(parser.parseHand(parser.readGameLines(reader)), parser.getLastError());
            // Builds the CSV from the builder left by the first parsed hand; it runs on another
            // thread and is cut off after five seconds.
            String csv = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> parser.handBuilder.toCsvString());
            // Bob, Carol and Alice end at -2.0, 3.0 and -1.0, which add up to 0.
            assertTrue(csv.startsWith("3,,,,,sBcck/kbfc/kk/kk,#2345678901,Bob,Carol,Alice,-2.0,3.0,-1.0,"), csv);
        }
    }

    @Test
    void fileInNoKnownFormatFindsNoParser() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(sample("unknown.txt")))) {
            // detect returns null for a file in no known format, and parseFile returns null for
            // the same file.
            assertNull(HandHistoryParser.detect(reader));
        }
        assertNull(HandHistoryParser.parseFile(sample("unknown.txt")));
    }
}
