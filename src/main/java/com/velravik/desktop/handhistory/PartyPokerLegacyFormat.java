/*
 * Configures a hand-history parser for an older Texas Hold'em format whose game line reads
 * TexasHTGameTable (Limit). Player names are any run of non-whitespace. Most amounts sit in
 * parentheses without a dollar sign; stacks, balances, rake and all-in amounts are the exceptions.
 * Limit ring games are the only game kind given a pattern; the other five kinds get null. A
 * disconnect-protection line is registered under fail1, with a message as its label.
 */
package com.velravik.desktop.handhistory;

import java.text.SimpleDateFormat;

public class PartyPokerLegacyFormat extends HandHistoryParser {

    @Override
    void setup() {
               
        strictMode = false;
        dateFormat        = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
        // The fallback pattern is the same except that it has no time-zone field.
        fallbackDateFormat  = new SimpleDateFormat("E MMM dd HH:mm:ss yyyy"); 
        dateOffset        = 4;
        gameName          = "Party Poker";
        siteName          = "PPY";
        version           = "0.2 old";
        details           = "<html>@ Poker Genius Team<br>Party Poker older Hand History format.<br>not supported: pot limit and no limit hands<br>not supported: hands containing disconnect protection</html>";

        String player    = "(\\S+)";

        // The literal newline makes this a two-line header: the banner with the game number, then
        // a line naming TexasHTGameTable.
        getMatcher("header_id").addPattern(".*\\*\\*\\*\\*\\* Hand History for Game \\d+ \\*\\*\\*\\*\\*\n.*TexasHTGameTable.*");
        getMatcher("game_id").addPattern(".* Hand History for Game (\\d+) .*");
        // Captures the table name up to ' (' and, as a second group, the digits that follow ' Seat
        // ' later on the same line.
        getMatcher("table_name").addPattern("\\s*Table ([^(]+) \\(.* Seat (\\d+)\\s.*");
        getMatcher("date_time").addPattern(".*TexasHTGameTable .*- (.* 200.).*");
        getMatcher("game_fix_limit_ring").addPattern(".*[\\d\\.,]+/[\\d\\.,]+ TexasHTGameTable \\(Limit\\).*");
        getMatcher("game_pot_limit_ring").addPattern(null);
        getMatcher("game_no_limit_ring").addPattern(null);
        getMatcher("game_fix_limit_tourney").addPattern(null);
        getMatcher("game_pot_limit_tourney").addPattern(null);
        getMatcher("game_no_limit_tourney").addPattern(null);
        // Reads the two numbers before the game name; for example, '2/4 TexasHTGameTable (Limit)'
        // gives 2 and 4.
        getMatcher("stakes").addPattern("([\\d\\.,]+)/([\\d\\.,]+) TexasHTGameTable \\(Limit\\).*");
        getMatcher("small_blind_size").addPattern(".*\\s+posts small blind \\(([\\d\\.,]+)\\)\\s*");
        getMatcher("big_blind_size").addPattern(".*\\s+posts big blind \\(([\\d\\.,]+)\\)\\s*");
        getMatcher("button").addPattern(".* Seat (\\d+) is the button\\s*");
        // The stack is the digits, dots and commas after the last $ inside the parentheses.
        getMatcher("player_info").addPattern("\\s*Seat\\s+(\\d+): "+player+" \\(.*\\$([\\d\\.,]+)\\)\\s*");
        getMatcher("flop_cards").addPattern(".* Dealing Flop .*\\[ (..), (..), (..) \\]\\s*");
        getMatcher("turn_card").addPattern(".* Dealing Turn .*\\[ (..) \\]\\s*");
        getMatcher("river_card").addPattern(".* Dealing River .*\\[ (..) \\]\\s*");
        getMatcher("post_small_blind").addPattern(player + "\\s+posts small blind \\(([\\d\\.,]+)\\)\\s*");
        getMatcher("post_big_blind").addPattern(player + "\\s+posts big blind \\(([\\d\\.,]+)\\)\\s*");
        // Catches 'posts big blind + dead' lines. The plain big-blind pattern does not match
        // these, because it needs '(' right after 'big blind '.
        getMatcher("post_double_blind").addPattern(player + "\\s+posts big blind \\+ dead \\(([\\d\\.,]+)\\)\\s*");
        getMatcher("folds").addPattern(player + "\\s+folds.*");
        getMatcher("checks").addPattern(player + "\\s+checks.*");
        getMatcher("calls").addPattern(player + "\\s+calls \\(([\\d\\.,]+)\\)\\s*");
        getMatcher("bets").addPattern(player + "\\s+bets\\s+\\(([\\d\\.,]+)\\)\\s*");
        // Only the total after 'to' is captured; the parenthesised increment is matched but
        // discarded.
        getMatcher("raises").addPattern(player + "\\s+raises\\s+\\([\\d\\.,]+\\)\\s+to\\s+([\\d\\.,]+)\\s*");
        // With code m, PlayerState.recordAction takes the raise as this total minus the table's
        // current bet. A raise to 6 over a bet of 2 is therefore a raise of 4.
        getMatcher("raises").setLabel("m");
        getMatcher("all_in").addPattern(player + " is all-In\\s+\\[\\$([\\d\\.,]+)\\].*");
        // Shown cards are read from the balance line, where the two cards are separated by a
        // space; mucked cards use a comma.
        getMatcher("shown_cards").addPattern(player + " balance \\$.*\\[ (..) (..) \\].*");
        getMatcher("mucked_cards").addPattern(player + " doesn't show \\[ (..), (..) \\].*");
        getMatcher("hero_cards").addPattern("\\s*Dealt to (.*) \\[ (..), (..) \\].*");
        // Nothing may follow the rake amount on the line.
        getMatcher("rake").addPattern(".*Rake:\\s+\\$([\\d\\.,]+)");
        getMatcher("collected").addPattern(player + " balance \\$.* collected \\$([\\d\\.,]+).*");
        getMatcher("end_of_game").addPattern("\\s*");
        getMatcher("info").addPattern("Board:\\s+.*");
        getMatcher("info").addPattern("Total number of players.*");
        getMatcher("info").addPattern("\\*\\*.+\\*\\*");
        getMatcher("info").addPattern(player + "\\s+balance.*");
        getMatcher("info").addPattern(player + "\\s+has left the table.*");
        getMatcher("fail1").addPattern(player + "\\s+Disconnect Protection enabled.\\s*");
        getMatcher("fail1").setLabel("Disconnction Protected is not currently supported");
    }
    
    
}
