/*
 * Configures the shared HandHistoryParser for PokerStars ring-game text. setup fills the settings
 * fields and registers, under each named matcher, the regular expressions a line must match; the
 * reading itself is left to the base class. Tournament matchers get no pattern at all, and a line
 * posting an ante matches fail1, whose label is the reason a hand is refused.
 */
package com.velravik.desktop.handhistory;

import java.text.SimpleDateFormat;

/**
 * PokerStars text format for limit, pot-limit and no-limit ring games.
 */
public class PokerStarsParser extends HandHistoryParser {

    @Override
    void setup() {

        // Uncalled bets are given back on a line of their own and are not part of the collected
        // amounts, so the hand record returns them as well.
        strictMode = true;
        // "2004/08/31 21:51:50 ET": the site's zone names do not parse, so the fallback drops the
        // third word.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
        fallbackDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        dateOffset = 2;
        gameName = "PokerStars";
        siteName = "PS";
        // Names may hold spaces; a name ends at the ": " of an action or the " (" of a seat line.
        wordPattern = "(.+?)";
        details = "<html>@ Poker Genius Team<br>PokerStars Hand History format.<br>not supported: tournaments and hands with antes</html>";

        String game = "PokerStars Game #\\d+: Hold'em (?:Limit|Pot Limit|No Limit) \\(\\$[\\d\\.,]+/\\$[\\d\\.,]+(?: USD)?\\) - .*";
        // Appended to every amount line: an optional all-in note, then any trailing whitespace, so
        // the pattern still matches the whole line.
        String allIn = "(?: and is all-in)?\\s*";

        // The header patterns begin with .*\n, so the game line need not be the first in the
        // block; DOTALL in RegexExtractor lets .* cross lines.
        getMatcher("header_id").addPattern(".*\\nPokerStars Game #\\d+: Hold'em .*");
        // 1: game id, 2: date and time, 3: table name
        getMatcher("header_info").addPattern(".*\\nPokerStars Game #(\\d+): Hold'em [^\\n]* - (\\d{4}/\\d\\d/\\d\\d \\d\\d?:\\d\\d:\\d\\d[^\\n]*)\\nTable '([^']+)'.*");
        getMatcher("game_id").addPattern("PokerStars Game #(\\d+): .*");
        getMatcher("table_name").addPattern("Table '([^']+)' .*");
        // Replacing the whole alternation with one word gives one pattern per limit type, with the
        // same stakes and tail.
        getMatcher("game_fix_limit_ring").addPattern(game.replace("(?:Limit|Pot Limit|No Limit)", "Limit"));
        getMatcher("game_pot_limit_ring").addPattern(game.replace("(?:Limit|Pot Limit|No Limit)", "Pot Limit"));
        getMatcher("game_no_limit_ring").addPattern(game.replace("(?:Limit|Pot Limit|No Limit)", "No Limit"));
        // A null pattern adds nothing, so these matchers stay empty and hasPatterns is false for
        // them.
        getMatcher("game_fix_limit_tourney").addPattern(null);
        getMatcher("game_pot_limit_tourney").addPattern(null);
        getMatcher("game_no_limit_tourney").addPattern(null);
        // Limit games give the small and big bet, the others the blinds.
        getMatcher("stakes").addPattern("PokerStars Game #\\d+: Hold'em [A-Za-z ]+ \\(\\$([\\d\\.,]+)/\\$([\\d\\.,]+)(?: USD)?\\) - .*");
        getMatcher("small_blind_size").addPattern(".*: posts small blind \\$([\\d\\.,]+)" + allIn);
        getMatcher("big_blind_size").addPattern(".*: posts big blind \\$([\\d\\.,]+)" + allIn);
        getMatcher("button").addPattern("Table '[^']+' .*Seat #(\\d+) is the button\\s*");
        // The lazy name stops at the first " ($". Example: "Seat 3: Player One ($12.50 in chips)"
        // gives groups "3", "Player One" and "12.50".
        getMatcher("player_info").addPattern("Seat (\\d+): " + wordPattern + " \\(\\$([\\d\\.,]+) in chips\\)\\s*");
        // player_info must match the whole line, so it fails on this longer line, and sitting-out
        // seats land here instead.
        getMatcher("player_sitting_out").addPattern("Seat (\\d+): " + wordPattern + " \\(\\$[\\d\\.,]+ in chips\\) is sitting out\\s*");
        getMatcher("flop_cards").addPattern("\\*\\*\\* FLOP \\*\\*\\* \\[(..) (..) (..)\\]\\s*");
        getMatcher("turn_card").addPattern("\\*\\*\\* TURN \\*\\*\\* \\[.. .. ..\\] \\[(..)\\]\\s*");
        getMatcher("river_card").addPattern("\\*\\*\\* RIVER \\*\\*\\* \\[.. .. .. ..\\] \\[(..)\\]\\s*");
        getMatcher("post_small_blind").addPattern(wordPattern + ": posts small blind \\$([\\d\\.,]+)" + allIn);
        getMatcher("post_big_blind").addPattern(wordPattern + ": posts big blind \\$([\\d\\.,]+)" + allIn);
        getMatcher("post_double_blind").addPattern(wordPattern + ": posts small & big blinds \\$([\\d\\.,]+)" + allIn);
        // A fold may show the folded cards in brackets.
        getMatcher("folds").addPattern(wordPattern + ": folds(?: \\[.. ..\\])?\\s*");
        getMatcher("checks").addPattern(wordPattern + ": checks\\s*");
        // Only the name is captured; the amount called is not read.
        getMatcher("calls").addPattern(wordPattern + ": calls \\$[\\d\\.,]+" + allIn);
        getMatcher("bets").addPattern(wordPattern + ": bets \\$([\\d\\.,]+)" + allIn);
        // "raises $2 to $4": the total is captured, label m makes it a raise-to.
        getMatcher("raises").addPattern(wordPattern + ": raises \\$[\\d\\.,]+ to \\$([\\d\\.,]+)" + allIn);
        getMatcher("raises").setLabel("m");
        getMatcher("shown_cards").addPattern(wordPattern + ": shows \\[(..) (..)\\].*");
        // An optional parenthesised note may stand between the name and "mucked".
        getMatcher("mucked_cards").addPattern("Seat \\d+: " + wordPattern + " (?:\\([^)]*\\) )?mucked \\[(..) (..)\\]\\s*");
        getMatcher("hero_cards").addPattern("Dealt to " + wordPattern + " \\[(..) (..)\\]\\s*");
        // The rake is read from the summary's total pot line.
        getMatcher("rake").addPattern("Total pot \\$[\\d\\.,]+ .*\\| Rake \\$([\\d\\.,]+)\\s*");
        // Matches winnings from the main pot, a side pot or a plain "pot".
        getMatcher("collected").addPattern(wordPattern + " collected \\$([\\d\\.,]+) from (?:main |side )?pot\\s*");
        // Hands are separated by blank lines.
        getMatcher("end_of_game").addPattern("\\s*");
        getMatcher("info").addPattern("\\*\\*\\* (?:HOLE CARDS|SHOW DOWN|SUMMARY) \\*\\*\\*\\s*");
        getMatcher("info").addPattern("Board \\[.*\\]\\s*");
        getMatcher("info").addPattern("Seat \\d+: .*");
        // The returned amount is not captured here.
        getMatcher("info").addPattern("Uncalled bet \\(\\$[\\d\\.,]+\\) returned to .*");
        getMatcher("info").addPattern(wordPattern + ": (?:mucks hand|doesn't show hand)\\s*");
        // Chat, joining, leaving, time-out and connection lines are counted as information.
        getMatcher("info").addPattern(wordPattern + " (?:said, \".*\"|joins the table.*|leaves the table.*|is sitting out|has timed out.*|is (?:dis)?connected\\s*)");
        // A hand with antes matches fail1; its label is the reason reported.
        getMatcher("fail1").addPattern(wordPattern + ": posts the ante \\$[\\d\\.,]+.*");
        getMatcher("fail1").setLabel("Antes are not currently supported");
    }

}
