/*
 * Configures a hand-history parser for a Texas Hold'em export with seat-numbered player lines. It
 * registers regular expressions per named line kind and replaces wordPattern, so a player name is
 * the shortest run of characters without '(', ':' or ','. Names may contain spaces: 'Lucky Ace
 * calls $2' yields 'Lucky Ace'. Amount patterns end with spaceEnd, raises use label r, and ante
 * lines go under fail1 with a message label.
 */
package com.velravik.desktop.handhistory;

import java.text.SimpleDateFormat;

public class VelraVikFormat extends HandHistoryParser {

    @Override
    void setup() {

        strictMode = true;

        dateFormat        = new SimpleDateFormat("MMMM dd, yyyy - HH:mm:ss (zzz)");
        fallbackDateFormat  = new SimpleDateFormat("MMMM dd, yyyy - HH:mm:ss");
        dateOffset        = 5;
        gameName          = "Poker Genius";
        siteName          = "PG";

        // trailing whitespace, optionally with an all-in marker
        String spaceEnd = "(?:(?:\\s*)|(?: \\(all\\-in\\)))*";
        wordPattern = "([^(:,]+?)";

        details           = "<html>@ Poker Genius Team<br>Full support for all ring games exported from<br>the Poker Genius Hand History DB v2.5+<br></html>";

        // The four-line header captures the game number, the table name and a date line shaped
        // like dateFormat: month name, day and comma, four-character year, dash, time and a
        // parenthesised zone of at least three characters.
        getMatcher("header_id").addPattern(".*\\n.* #(\\d+).*Texas Holdem \\(\\$[\\d\\.,]+/\\$[\\d\\.,]+.*\\)\\nTable (.*)\n(\\S+ .., .... \\- ..:..:.. \\(...[^)]*\\))\\n.*");
        // Here the text before '#' is also captured, so the groups in regex order are that text,
        // the game number, the table and the date. The calls below pair indices 1 to 4 with
        // distinct groups.
        getMatcher("header_info").addPattern(".*\\n"+wordPattern+" #(\\d+).*Texas Holdem \\(\\$[\\d\\.,]+/\\$[\\d\\.,]+.*\\)\\nTable (.*)\\n(\\S+ .., .... \\- ..:..:.. \\(...[^)]*\\))\\n.*");
        getMatcher("header_info").setGroupIndex(1, 2);
        getMatcher("header_info").setGroupIndex(3, 3);
        getMatcher("header_info").setGroupIndex(2, 4);
        getMatcher("header_info").setGroupIndex(4, 1);
        getMatcher("game_id").addPattern("[^#]* #([\\d,]+)\\s*");
        // The closing parenthesis must follow the second amount directly, so no-limit lines ending
        // in ' NL)' do not match.
        getMatcher("game_fix_limit_ring").addPattern("Limit Texas Holdem \\(\\$[\\d\\.,]+/\\$[\\d\\.,]+\\)");
        getMatcher("game_pot_limit_ring").addPattern(null);
        getMatcher("game_no_limit_ring").addPattern("No Limit Texas Holdem \\(\\$[\\d\\.,]+/\\$[\\d\\.,]+\\ NL\\)");
        getMatcher("game_fix_limit_tourney").addPattern(null);
        getMatcher("game_pot_limit_tourney").addPattern(null);
        getMatcher("game_no_limit_tourney").addPattern(null);
        // The optional ' NL' lets one pattern read both amounts from limit and no-limit game
        // lines.
        getMatcher("stakes").addPattern(".*Limit Texas Holdem \\(\\$([\\d\\.,]+)/\\$([\\d\\.,]+)(?: NL)?\\)\\s*");
        getMatcher("small_blind_size").addPattern(".*posts small blind\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("big_blind_size").addPattern(".*posts big blind\\s+\\$([\\d\\.,]+)"+spaceEnd);
        // A '*' after the name marks the button seat, followed by either its dollar amount or a
        // (sitting out) marker.
        getMatcher("button").addPattern("\\s?(\\d+)[)}] "+wordPattern+"\\s+\\*\\s+(?:(\\$[\\d\\.,]+)|(\\(sitting out\\))).*");
        // [(\\*)]? is a character class: one optional '(', '*' or ')', not the literal text (*).
        // The seat number may end in '(', '}' or ')'.
        getMatcher("player_info").addPattern("\\s?(\\d+)[(})] "+wordPattern+"\\s+[(\\*)]?\\s*\\$([\\d\\.,]+).*");
        getMatcher("player_sitting_out").addPattern("\\s?(\\d+)[(})] "+wordPattern+"\\s+[(\\*)]?\\s*\\(sitting out\\)\\s*");
        getMatcher("flop_cards").addPattern("FLOP:  (..) (..) (..)\\s*");
        // The turn line repeats the three flop cards and captures only the fourth token; the river
        // line likewise captures the fifth.
        getMatcher("turn_card").addPattern("TURN:  .. .. .. (..)\\s*");
        getMatcher("river_card").addPattern("RIVER:  .. .. .. .. (..)\\s*");
        getMatcher("post_small_blind").addPattern(wordPattern + "\\s+posts small blind\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("post_big_blind").addPattern(wordPattern + "\\s+posts big blind\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("post_dead").addPattern(wordPattern + "\\s+posts dead blind\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("post_blind").addPattern(wordPattern + "\\s+posts blind\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("folds").addPattern(wordPattern + "\\s+folds"+spaceEnd);
        getMatcher("checks").addPattern(wordPattern + "\\s+checks"+spaceEnd);

        getMatcher("calls").addPattern(wordPattern + "\\s+calls\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("bets").addPattern(wordPattern + "\\s+bets\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("raises").addPattern(wordPattern + "\\s+raises\\s+\\$([\\d\\.,]+)"+spaceEnd);
        getMatcher("raises").setLabel("r");
        // Both shown cards and hero cards come from seat lines. A ')' after the seat number fits
        // this pattern, and a '}' fits the hero pattern.
        getMatcher("shown_cards").addPattern("\\s?\\d+\\) "+wordPattern+"\\s+[(\\*)]?\\s*\\$[\\d\\.,]+\\s+(..) (..)");
        getMatcher("mucked_cards").addPattern(wordPattern + " doesn't show \\[ (..), (..) \\].*");
        getMatcher("hero_cards").addPattern("\\s?\\d+} "+wordPattern+"\\s+[(\\*)]?\\s*\\$[\\d\\.,]+\\s+(..) (..)");

        getMatcher("rake").addPattern("\\$([\\d\\.,]+) raked.\\s*");
        getMatcher("collected").addPattern(wordPattern + " wins \\$([\\d\\.,]+).*");
        // Exactly thirty asterisks end a hand; blank lines count as info in this format.
        getMatcher("end_of_game").addPattern("\\*{30}");
        getMatcher("info").addPattern("\\s*");
        getMatcher("info").addPattern("Poker Genius .*");
        getMatcher("info").addPattern("Table.*");
        getMatcher("info").addPattern(wordPattern+"\\s+mucks");
        getMatcher("info").addPattern(wordPattern+"\\s+shows .. ..");
        getMatcher("info").addPattern("(\\S+) .., .... \\- ..:..:.. \\(...[^)]*\\)");

        getMatcher("fail1").addPattern(wordPattern+" antes \\$[\\d\\.,]+.*");
        getMatcher("fail1").setLabel("Antes are not currently supported");


    }

}
