/*
 * Configures the generic hand-history parser for Paradise Poker text exports. The setup method
 * fills the inherited date formats and site labels, then registers regular expressions under named
 * matcher keys. The numbered notes beneath each pattern give the order of its capture groups.
 * Several keys share building blocks: wordPattern supplies the player-name group and allInPattern
 * an optional all-in marker, so changing either one changes every action pattern built from it.
 */
package com.velravik.desktop.handhistory;

import java.text.SimpleDateFormat;

/**
 * Paradise Poker Hand History Parser.
 */
public class ParadisePokerHandParser extends HandHistoryParser {

    @Override
    void setup() {
        strictMode = false;

        // Matches the text shape that header_id captures as group 2: a slash-separated date, a
        // dash, the time, then a parenthesised zone.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss (zzz)");
        // Same layout with the zone part removed, held as a second format for date text that has
        // no zone suffix.
        fallbackDateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
        dateOffset = 1;

        gameName = "Paradise Poker";
        siteName = "PP";
        // The reluctant group stops at the first '(', ':' or ',', so a captured name can never
        // contain those characters. This lets the name end right before ": Fold", " bet $" or " [
        // " in the action patterns.
        wordPattern = "([^(:,]+?)";

        // This is inserted before the "($amount)" group in the blind, call, bet and raise
        // patterns, so an "All-in " marker in front of the amount still lets the line match.
        String allInPattern = "[(All\\-in )]*";
        details = "<html>@ Cardroom Tools Crew<br>Paradise Poker Hand History format.</html>";

        getMatcher("header_id")
                .addPattern(".*Game #(\\d+)\\s+\\-\\s+[(\\(blinds.*\\))|(\\$[\\d\\.,]+/\\$[\\d\\.,]+)].* Texas Hold'em -.*(..../../..\\-..:..:...?.? \\(...\\))\\nTable [('|\")]([^'\"]+)[('|\")] \\(real money\\) \\-\\- Seat.*");
        // 1: Game ID
        // 2: Date & Time
        // 3: Table name

        getMatcher("header_info")
                .addPattern(".*Game #(\\d+)\\s+\\-\\s+[(\\(blinds.*\\))|(\\$[\\d\\.,]+/\\$[\\d\\.,]+)].* Texas Hold'em -.*(..../../..\\-..:..:...?.? \\(...\\))\\nTable [('|\")]([^'\"]+)[('|\")] \\(real money\\) \\-\\- Seat.*");
        // 1: Game ID
        // 2: Date & Time
        // 3: Table name

        getMatcher("game_id").addPattern(".*Game #(\\d+)\\s+\\-\\s+[(\\(blinds.*\\))|(\\$[\\d\\.,]+/\\$[\\d\\.,]+)].* Texas Hold'em -.*");
        // 1: Hand ID

        getMatcher("game_fix_limit_ring").addPattern(".*[(\\(blinds.*\\))|(\\$[\\d\\.,]+/\\$[\\d\\.,]+)][( Limit)]? Texas Hold'em -.*");
        // Pot limit and no limit games are told apart by the words between the blinds text and
        // "Texas Hold'em".
        getMatcher("game_pot_limit_ring").addPattern("\\(blinds.*\\) Pot Limit Texas Hold'em.*");
        getMatcher("game_no_limit_ring").addPattern("\\(blinds.*\\) No Limit Texas Hold'em.*");

        // Tournament game types are registered with a null pattern.
        getMatcher("game_fix_limit_tourney").addPattern(null);
        getMatcher("game_pot_limit_tourney").addPattern(null);
        getMatcher("game_no_limit_tourney").addPattern(null);

        // The leading ".*" accepts any player's small blind line and captures only the amount,
        // whereas post_small_blind also captures the name.
        getMatcher("small_blind_size").addPattern(".*\\s*: Post Small Blind " + allInPattern + "\\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Blind Size

        getMatcher("big_blind_size").addPattern(".*\\s*: Post Big Blind " + allInPattern + "\\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Blind Size

        getMatcher("button").addPattern("\\s*Table [('|\")][^'\"]+[('|\")] \\(real money\\) \\-\\- Seat (\\d+) is the button\\s*");

        // Two spaces must separate the name from "($stack", and the stack amount is group 3.
        getMatcher("player_info").addPattern("\\s*Seat\\s+(\\d+): " + wordPattern + "  \\(\\$([\\d\\.,]+)\\s.*");
        // 1: Player Seat
        // 2: Player Name
        // 3: Stack Size

        getMatcher("flop_cards").addPattern("\\*\\*\\* FLOP \\*\\*\\* : \\[ (..) (..) (..) \\].*");
        // 1: Card (1st)
        // 2: Card (2nd)
        // 3: Card (3rd)

        getMatcher("turn_card").addPattern("\\*\\*\\* TURN \\*\\*\\* : \\[ .. .. .. \\] \\[ (..) \\].*");
        // 1: Card

        getMatcher("river_card").addPattern("\\*\\*\\* RIVER \\*\\*\\* : \\[ .. .. .. .. \\] \\[ (..) \\].*");
        // 1: Card

        getMatcher("post_small_blind").addPattern(wordPattern + "\\s*: Post Small Blind " + allInPattern + "\\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Player Name
        // 2: Blind Amount

        getMatcher("post_big_blind").addPattern(wordPattern + "\\s*: Post Big Blind " + allInPattern + "\\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Player Name
        // 2: Blind Amount

        getMatcher("post_blind").addPattern(wordPattern + "\\s*: Post \\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Player Name
        // 2: Blind Amount

        getMatcher("folds").addPattern(wordPattern + "\\s*: Fold\\s*");
        // 1: Player Name

        getMatcher("checks").addPattern(wordPattern + "\\s*: Check\\s*");
        // 1: Player Name

        getMatcher("calls").addPattern(wordPattern + "\\s*: Call " + allInPattern + "\\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Player Name
        // 2: Call Amount

        getMatcher("bets").addPattern(wordPattern + "\\s*: Bet " + allInPattern + "\\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Player Name
        // 2: Bet Amount

        getMatcher("raises").addPattern(wordPattern + "\\s*: Raise " + allInPattern + "\\(\\$([\\d\\.,]+)\\)\\s*");
        // 1: Player Name
        // 2: Raise Amount

        getMatcher("raises").setAbbreviation("R");

        // Hole cards in the summary are separated by two spaces, unlike the single spaces on the
        // board lines.
        getMatcher("shown_cards").addPattern(wordPattern + " bet \\$[\\d\\.,]+, collected .* \\(showed hand\\) \\[ (..)  (..) \\].*");
        // 1: Player Name
        // 2: Card (1st)
        // 3: Card (2nd)

        getMatcher("mucked_cards").addPattern(wordPattern + " lost \\$[\\d\\.,]+.* \\[ (..)  (..) \\].*");
        // 1: Player Name
        // 2: Card (1st)
        // 3: Card (2nd)

        getMatcher("hero_cards").addPattern("\\s*Dealt to " + wordPattern + " \\[ (..) \\]\\s*");
        // 1: Player Name
        // 2: Card

        getMatcher("rake").addPattern("Pot: \\$[\\d\\.,]+ \\|.* Rake: \\$([\\d\\.,]+)\\s*");
        // 1: Rake Amount

        getMatcher("collected").addPattern(wordPattern + " bet \\$[\\d\\.,]+, collected \\$([\\d\\.,]+),.*");
        // 1: Player Name
        // 2: Collected Amount

        getMatcher("end_of_game").addPattern("-----------------------------------------------------\\s*");

        // The info key holds four patterns, covering street headers, the board line, the dealing
        // line and summary lines ending in "(folded)".
        getMatcher("info").addPattern("\\*\\*\\* .*");
        getMatcher("info").addPattern("Board: \\[.*");
        getMatcher("info").addPattern("Dealing...");
        getMatcher("info").addPattern(".* \\(folded\\)\\s*");
    }

}
