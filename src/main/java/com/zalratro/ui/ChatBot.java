/*
 * Watches poker game events and posts canned chat lines for the bot whose name is in botName.
 * gameStartEvent stores the GameInfo that every other handler reads and clears the per-hand
 * showdown flag. showdownEvent sets that flag and adds to a running count. actionEvent and
 * winEvent choose lines from the game state and from random chance. All output goes through say,
 * which stays silent unless the static enabled switch is on and more than ten showdowns have been
 * seen.
 */
package com.zalratro.ui;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.GameObserver;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

public class ChatBot implements GameObserver {
    private GameInfo gameInfo;
    /**
     * Static, so one switch turns chat on or off for every instance at once.
     */
    public static boolean enabled = false;
    private String botName = "Poki-X";
    /**
     * Never reset in this class, so it counts across hands and gates say.
     */
    private int showdownCount = 0;

    /**
     * Per-hand flag: cleared at each game start and set by any showdown event.
     */
    private boolean hasShowdown = false;

    /**
     * Taunt: when the bot calls on the turn after exactly two raises, it speaks with a 20% chance.
     */
    @Override
    public void actionEvent(int player, Action action) {

        //Talk trash based on reraises
        if (isBotPlayer(player) && action.isCall() && gameInfo.isTurn() && gameInfo.getNumRaises() == 2 && Math.random() < .2)
            say("Ha ha. You can't push me off this hand :-)");

        //Major flush draw
        if (gameInfo.getNumToAct()==1 && !gameInfo.isRiver() && action.isCheckOrCall()) {
            int diamonds = 0;
            int clubs = 0;
            int hearts = 0;
            int spades = 0;

            // getCard takes positions 1 through size, hence i+1. The suit test runs inside the
            // loop after every card. For example, on a four-card board with hearts at positions 1,
            // 2 and 4, hearts first reaches three at the fourth card, and only then can "heart" be
            // picked. On a later pass with that suit still at three, the 20% chance is rolled
            // again.
            for (int i=0; i < gameInfo.getBoard().size(); i++) {

                Card card = gameInfo.getBoard().getCard(i+1);
                if (card.getSuit() == 2)
                    diamonds++;
                if (card.getSuit() == 3)
                    clubs++;
                if (card.getSuit() == 1)
                    hearts++;
                if (card.getSuit() == 0)
                    spades++;

                // Picked 50/50 on each pass, independently of the suit.
                String dontDo = Math.random() >= 0.5 ? "Not a ": "Give me a ";
                String suit = null;

                if (diamonds>=3)
                    suit = "diamond";

                if (clubs>=3)
                    suit = "club";

                if (hearts>=3)
                    suit = "heart";

                if (spades>=3)
                    suit = "spade";

                // Later suit checks overwrite earlier ones, so spades would win if two suits both
                // had three.
                if (suit != null && Math.random() < .2)
                    say(dontDo + suit + "!");

            }
            
        }

    }

    @Override
    public void stageEvent(int stage) {

    }

    @Override
    public void showdownEvent(int player, Card card1, Card card2) {
        // Counts every showdownEvent call rather than hands, and is never reset.
        showdownCount++;
        hasShowdown = true;
    }

    @Override
    public void gameStartEvent(GameInfo gameInfo) {
        // Only hasShowdown is cleared per game. showdownCount keeps running across games.
        this.gameInfo = gameInfo;

        hasShowdown = false;
    }

    @Override
    public void gameOverEvent() {

    }

    @Override
    public void gameStateChanged() {
    }

    private boolean noShowdown() {
        return !hasShowdown;
    }

    @Override
    public void winEvent(int player, double amount, String handName) {
        // say posts to this view, so with no chat view there is nowhere to speak.
        if (AppController.getChatView() == null)
            return;


        
        Messages.debug("NumWinners=" + gameInfo.getNumWinners());

        // Hands with exactly two winners get no comment.
        if (gameInfo.getNumWinners()==2)
            return;
        
        // Wins decided before the flop are skipped.
        if (gameInfo.isPreFlop())
            return;


        //Only randomness
        if (Math.random() > .15)
            return;
        
        // Only about 15% of the remaining wins reach this point, since random() must be at most
        // .15. The branch then depends on whether the bot won and whether any cards were shown
        // this hand.
        if (isBotPlayer(player)) { //I won
            if (noShowdown()) {
                // (int)(random()*6) gives 0 through 5 with equal chance, one line each.
                switch ((int) (Math.random() * 6)) {
                    case 0:
                        say("w00t!");
                        break;
                    case 1:
                        say("I thank you for your generous donation");
                        break;
                    case 2:
                        say("Good lay-down sir");
                        break;
                    case 3:
                        say("Humans are obsolete");
                        break;
                    case 4:
                        say("Bluffbot strikes again!");
                        break;
                    case 5:
                        say("Relax, it's only play-money");
                }
            } else {
                // Multiplying by 7 gives 0 through 6, one line for each case.
                switch ((int) (Math.random() * 7)) {
                    case 0:
                        say("Yes!");
                        break;
                    case 1:
                        say("Skill");
                        break;
                    case 2:
                        say("Pass that Dutch");
                        break;
                    case 3:
                        say("By the way, the fold button is on your left...");
                        break;
                    case 4:
                        say("No respect");
                        break;
                    case 5:
                        say("Computers never bluff");
                        break;
                    case 6:
                        say("How about a nice game of chess?");


                }
            }
        } else {
            if (noShowdown()) {
                // Multiplying by 4 gives only 0 through 3.
                switch ((int) (Math.random() * 4)) {
                    case 0:
                        say("I had nothing");
                        break;
                    case 1:
                        say("I'm weak-tight");
                        break;
                    case 2:
                        say("*sigh*");
                        break;
                    case 3:
                        say("I just can't catch any cards!");
                        break;
                    case 4:
                        say("Easy lay down");
                        break;

                }

            } else if (isSuckOut(player)) {
                // Reached only when cards were shown and isSuckOut reports the winner came from
                // behind.
                switch ((int) (Math.random() * 6)) {
                    case 0:
                        say("Nice Suck-out Sir");
                        break;
                    case 1:
                        say("Good River Sir.");
                        break;
                    case 2:
                        say("Phil Laak? More Like Phil LUCK!");
                        break;
                    case 3:
                        say("Lucky");
                        break;
                    case 4:
                        say("Rivered!");
                        break;
                    case 5:
                        say("Nasty");
                        break;

                }
            } else {
                // Gives 0 through 5 for the ordinary loss lines.
                switch ((int) (Math.random() * 6)) {
                    case 0:
                        say("Nice hand sir.");
                        break;
                    case 1:
                        say("Gosh darnit, you got me again.");
                        break;
                    case 2:
                        say("I blame my programmers...");
                        break;
                    case 3:
                        say("Sick!");
                        break;
                    case 4:
                        say("Cold decked");
                    case 5:
                        say("nh");
                        break;

                }

            }

        }
    }

    /**
     * True when the next player led on the flop and the turn,
     * but the given player is ahead on the river.
     */
    private boolean isSuckOut(int player) {
        // A five-card board is needed so that flop, turn and river can all be ranked.
        if (gameInfo.getBoard().size() < 5)
            return false;
        
        // The board is trimmed with removeCard until three cards remain. The turn keeps four, and
        // the river uses the board as returned.
        Hand flop = gameInfo.getBoard();
        while (flop.size()>3)
            flop.removeCard();
        
        Hand turn = gameInfo.getBoard();
        while (turn.size()>4)
            turn.removeCard();
        
        Hand river = gameInfo.getBoard();
        
        Hand playerCards = gameInfo.getPlayer(player).getRevealedHand();
        // The opponent is whoever nextPlayer returns, not necessarily the one who was beaten.
        Hand otherPlayerCards = gameInfo.getPlayer(gameInfo.nextPlayer(player)).getRevealedHand();
        
        // Without both revealed hands there is nothing to compare, so it is not a suck-out.
        if (otherPlayerCards == null || playerCards == null)
            return false;
        
        // Each score ranks the two hole cards together with the board at that street.
        int otherFlopScore = HandEvaluator.rankHand(otherPlayerCards.getCard(1), otherPlayerCards.getCard(2), flop);
        int playerFlopScore = HandEvaluator.rankHand(playerCards.getCard(1), playerCards.getCard(2), flop);
        
        int otherTurnScore = HandEvaluator.rankHand(otherPlayerCards.getCard(1), otherPlayerCards.getCard(2), turn);
        int playerTurnScore = HandEvaluator.rankHand(playerCards.getCard(1), playerCards.getCard(2), turn);

        int otherRiverScore = HandEvaluator.rankHand(otherPlayerCards.getCard(1), otherPlayerCards.getCard(2), river);
        int playerRiverScore = HandEvaluator.rankHand(playerCards.getCard(1), playerCards.getCard(2), river);


         // A larger rankHand value is treated as stronger. For example, opponent against player
         // scores of 500>400 on the flop, 600>450 on the turn and 620<700 on the river give true.
         return otherFlopScore>playerFlopScore && otherTurnScore>playerTurnScore && otherRiverScore<playerRiverScore;
        
       
    }


    private void say(String text) {
        if (enabled) {
            // Speaks only once showdownCount exceeds ten, so at least eleven showdown events must
            // be seen first.
            if (showdownCount <= 10)
                return;

            AppController.getChatView().postChatMessage(botName, text, false);
        }

    }

    private boolean isBotPlayer(int player) {

        // The bot is recognized by an exact, case-sensitive match with botName.
        String name = gameInfo.getPlayerName(player);

        return name.equals(botName);
        
    }

    @Override
    public void dealHoleCardsEvent() {

    }
}
