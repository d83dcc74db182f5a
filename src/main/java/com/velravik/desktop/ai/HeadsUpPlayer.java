/*
 * Plays heads-up limit hands by asking a search for each decision and teaching the opponent model
 * from every finished hand. init builds the model and the search, and gameStartEvent builds them
 * with default preferences if the table never called init. During a hand the table's events write
 * the betting history: one letter per action, and '/' at each new street. The bankroll is taken at
 * holeCards so that gameOverEvent can work out the result. gameOverEvent turns the hand into a
 * situation, teaches it to the model, and appends it to the context file when one is set.
 */
package com.velravik.desktop.ai;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.holdem.betting.MiximaxSearch;
import com.velravik.desktop.range.ContextModel;
import com.velravik.desktop.range.HandSituation;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.SecureRandomSource;

/**
 * The heads-up limit bot. Each decision is searched by MiximaxSearch against a ContextModel of the
 * opponent, and every finished hand is taught to that model as a HandSituation: the betting
 * history after the blinds (this bot's actions in upper case, '/' between streets), its result in
 * small bets, its hole cards, the board and the opponent's cards when shown. When the profile
 * names a CONTEXT_FILE, the model first loads that file and each hand is appended to it as one
 * line, the .ctx format that the context-tree tools read.
 */
public class HeadsUpPlayer implements Player {

    /**
     * Shared with the search, which is built on it, so situations added in gameOverEvent shape
     * later decisions.
     */
    private ContextModel model;
    private MiximaxSearch search;
    /**
     * Null unless the profile sets CONTEXT_FILE; it is also the model's label and the file each
     * hand is appended to.
     */
    private String contextFile;

    private GameInfo gameInfo;
    private int seat;
    private Card holeCard1, holeCard2;
    private Card opponentCard1, opponentCard2;
    /**
     * Cleared at each game start; read by getAction and by gameOverEvent.
     */
    private StringBuffer history = new StringBuffer();
    private double startBankRoll;

    @Override
    public void init(Preferences prefs) {
        // A null means no profile, so the preference defaults apply.
        if (prefs == null) {
            prefs = new Preferences();
        }
        model = new ContextModel();
        model.configure(prefs);
        contextFile = prefs.getPreference("CONTEXT_FILE", null);
        if (contextFile != null) {
            model.setLabel(contextFile);
        }
        search = new MiximaxSearch(model, SecureRandomSource.getInstance());
        search.loadPreferences(prefs);
    }

    @Override
    public void gameStartEvent(GameInfo gameInfo) {
        // init is run here if the table skipped it, so search is never null below.
        if (search == null) {
            init(null);
        }
        this.gameInfo = gameInfo;
        search.setGameInfo(gameInfo);
        history.setLength(0);
        opponentCard1 = null;
        opponentCard2 = null;
        // -1 until holeCards arrives; gameOverEvent skips a hand whose seat is still -1, such as
        // one this bot was not dealt into.
        seat = -1;
    }

    @Override
    public void holeCards(Card c1, Card c2, int seat) {
        this.seat = seat;
        holeCard1 = c1;
        holeCard2 = c2;
        // Adds back what is already in the pot, such as a posted blind, so the start is the stack
        // before the hand: 95 left after posting 5 gives 100.
        startBankRoll = gameInfo.getPlayer(seat).getBankRoll() + gameInfo.getPlayer(seat).getAmountInPot();
        search.startHand(c1, c2, seat);
    }

    @Override
    public Action getAction() {
        int code = search.chooseAction(gameInfo, history.toString());
        // The limiter has the last word and may change the action the search picked.
        Action action = Action.getAction(code, gameInfo.getAmountToCall(seat), gameInfo.getCurrentBetSize());
        return ActionLimiter.limitAction(action, seat, holeCard1, holeCard2, gameInfo);
    }

    /** Writes the action as its history letter: f, k, c, b or r, upper case for this seat. */
    @Override
    public void actionEvent(int actor, Action action) {
        char letter;
        switch (action.getType()) {
            case 0: letter = 'f'; break;
            case 1: letter = 'k'; break;
            case 2: letter = 'c'; break;
            case 3: letter = 'b'; break;
            case 4: letter = 'r'; break;
            default: return; // blinds and antes are not in the history
        }
        history.append(actor == seat ? Character.toUpperCase(letter) : letter);
    }

    @Override
    public void stageEvent(int stage) {
        // Stage 0 is preflop and has no separator, so "rC/kB" is two preflop actions and then two
        // flop actions.
        if (stage > 0) {
            history.append('/');
        }
        // The expected strength is worked out while the opponent acts. On the river the search
        // computes the showdown strength itself.
        if (stage == 1 || stage == 2) {
            search.startHandStrengthThread();
        }
    }

    @Override
    public void showdownEvent(int shower, Card c1, Card c2) {
        // Only the opponent's shown cards are kept; if they are never shown, both stay null from
        // gameStartEvent.
        if (shower != seat) {
            opponentCard1 = c1;
            opponentCard2 = c2;
        }
    }

    @Override
    public void gameOverEvent() {
        // No hole cards this hand, or no voluntary action, means there is nothing to learn.
        if (seat < 0 || history.length() == 0) {
            return;
        }
        double net = gameInfo.getPlayer(seat).getBankRoll() - startBankRoll;
        // The net change is rounded to whole big blinds: a gain of 30 at a big blind of 10 gives
        // 3, and a loss of 14 gives -1.
        int amount = (int) Math.round(net / gameInfo.getBigBlindSize());
        HandSituation situation = new HandSituation(gameInfo, seat, amount, holeCard1, holeCard2,
            opponentCard1, opponentCard2, history.toString());
        model.addSituation(situation);
        if (contextFile != null) {
            Logger.appendToFile(situation + "\n", contextFile);
        }
    }

    @Override
    public void winEvent(int winner, double amount, String handName) {}

    @Override
    public void dealHoleCardsEvent() {}

    @Override
    public void gameStateChanged() {}
}
