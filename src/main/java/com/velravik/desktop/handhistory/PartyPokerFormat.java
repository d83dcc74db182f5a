/*
 * Configures a hand-history parser for a Texas Hold'em text format. It sets the date formats and
 * descriptive strings, then registers regular expressions under named line kinds. Capture groups
 * carry seat numbers, player names from the inherited wordPattern, two-character card tokens and
 * dollar amounts made of digits, dots and commas.
 */
package com.velravik.desktop.handhistory;

import java.text.SimpleDateFormat;

public class PartyPokerFormat extends HandHistoryParser {

    @Override
    void setup() {

        strictMode = false;
        // The fallback pattern is the same except that it has no time-zone field.
        dateFormat        = new SimpleDateFormat("E, MMM dd, HH:mm:ss z yyyy");
        fallbackDateFormat  = new SimpleDateFormat("E, MMM dd, HH:mm:ss yyyy");
        dateOffset        = 4;
        gameName          = "Party Poker";
        siteName          = "PTY";
        details           = "<html>@ Poker Genius Team<br>Party Poker Hand History format.<br>not supported: hands containing bet completions</html>";

        // The literal newline makes this a two-line header: the game-number banner line must be
        // followed by a line naming Texas Hold'em.
        getMatcher("header_id").addPattern(".*\\*\\*\\*\\*\\* Hand History for Game \\d+ \\*\\*\\*\\*\\*\n.*Texas Hold'em.*");
        getMatcher("game_id").addPattern(".* Hand History for Game (\\d+) .*");
        // Only tables marked (Real Money) match. Because [^(]+ stops at the first parenthesis,
        // 'Table Alpha (Real Money)' captures 'Alpha ' with its trailing space.
        getMatcher("table_name").addPattern("Table ([^(]+).*\\(Real Money\\).*");
        // The captured date text must end in a four-character year that starts with 200.
        getMatcher("date_time").addPattern(".*Texas Hold'em - (.* 200.).*");
        getMatcher("game_fix_limit_ring").addPattern(".*\\$[\\d\\.,]+/\\$[\\d\\.,]+ Texas Hold'em -.*");
        getMatcher("game_pot_limit_ring").addPattern(null);
        // Unlike the fixed-limit pattern, this one has a single dollar amount and no leading .*,
        // so the line must begin with the dollar sign.
        getMatcher("game_no_limit_ring").addPattern("\\$[\\d\\.,]+ NL Texas Hold'em -.*");
        getMatcher("game_fix_limit_tourney").addPattern(null);
        getMatcher("game_pot_limit_tourney").addPattern(null);
        getMatcher("game_no_limit_tourney").addPattern(null);
        getMatcher("small_blind_size").addPattern(".*small blind \\[\\$([\\d\\.,]+)\\].*");
        getMatcher("big_blind_size").addPattern(".*big blind \\[\\$([\\d\\.,]+)\\].*");
        getMatcher("button").addPattern("Seat (\\d+)\\sis the button.*");
        getMatcher("player_info").addPattern("\\s*Seat\\s+(\\d+): "+wordPattern+" \\( \\$([\\d\\.,]+) \\).*");
        getMatcher("flop_cards").addPattern(".* Dealing Flop .*\\[ (..), (..), (..) \\].*");
        getMatcher("turn_card").addPattern(".* Dealing Turn .*\\[ (..) \\].*");
        getMatcher("river_card").addPattern(".* Dealing River .*\\[ (..) \\].*");
        getMatcher("post_small_blind").addPattern(wordPattern + "\\s+posts small blind.*");
        getMatcher("post_big_blind").addPattern(wordPattern + "\\s+posts big blind.*");
        getMatcher("folds").addPattern(wordPattern + "\\s+folds.*");
        getMatcher("checks").addPattern(wordPattern + "\\s+checks.*");
        getMatcher("calls").addPattern(wordPattern + "\\s+calls.*");
        getMatcher("bets").addPattern(wordPattern + "\\s+bets\\s+\\[\\$([\\d\\.,]+)\\].*");
        getMatcher("raises").addPattern(wordPattern + "\\s+raises\\s+\\[\\$([\\d\\.,]+)\\].*");
        // R is also a code that PlayerState.recordAction accepts: it adds the amount to the
        // player's current bet and treats the excess over the table bet as the raise.
        getMatcher("raises").setLabel("R");
        getMatcher("all_in").addPattern(wordPattern + " is all-In\\s+\\[\\$([\\d\\.,]+)\\].*");
        getMatcher("shown_cards").addPattern(wordPattern + " shows \\[ (..), (..) \\].*");
        getMatcher("mucked_cards").addPattern(wordPattern + " doesn't show \\[ (..), (..) \\].*");
        // Hole cards follow two spaces inside the brackets and are separated by a space, not by
        // the comma used for board cards.
        getMatcher("hero_cards").addPattern("\\s*Dealt to " + wordPattern + " \\[  (..) (..) \\].*");
        getMatcher("collected").addPattern(wordPattern + " wins \\$([\\d\\.,]+).*");
        getMatcher("end_of_game").addPattern("\\s*");
        getMatcher("info").addPattern(">You have options at Table.*");
        getMatcher("info").addPattern("Total number of players :.*");
        getMatcher("info").addPattern("\\*\\*.+\\*\\*");
        getMatcher("info").addPattern(".*does not show cards.*");
        getMatcher("info").addPattern("Game #.* starts.*");



    }


}
