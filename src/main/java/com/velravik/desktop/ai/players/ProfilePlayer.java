/*
 * Puts a computer opponent under a profile's name by forwarding every Player call, unchanged and
 * in the same order, to the wrapped bot. The wrapper adds only the name and holds no game state of
 * its own, so the bot gets exactly the events the table sends. The caller must pass a bot that is
 * not null.
 */
package com.velravik.desktop.ai.players;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;

/**
 * A computer opponent played from its profile: the profile's bot, under the profile's name, to
 * which every call is passed on.
 */
public class ProfilePlayer implements Player {

    /**
     * Kept apart from the bot, which never sees it.
     */
    private final String name;
    private final Player bot;

    public ProfilePlayer(String name, Player bot) {
        this.name = name;
        this.bot = bot;
    }

    public String getName() {
        return name;
    }

    @Override
    public void init(Preferences prefs) {
        bot.init(prefs);
    }

    @Override
    public void holeCards(Card c1, Card c2, int seat) {
        bot.holeCards(c1, c2, seat);
    }

    @Override
    public Action getAction() {
        return bot.getAction();
    }

    @Override
    public void gameStartEvent(GameInfo gameInfo) {
        bot.gameStartEvent(gameInfo);
    }

    @Override
    public void dealHoleCardsEvent() {
        bot.dealHoleCardsEvent();
    }

    @Override
    public void actionEvent(int seat, Action action) {
        bot.actionEvent(seat, action);
    }

    @Override
    public void stageEvent(int stage) {
        bot.stageEvent(stage);
    }

    @Override
    public void showdownEvent(int seat, Card c1, Card c2) {
        bot.showdownEvent(seat, c1, c2);
    }

    @Override
    public void winEvent(int seat, double amount, String handName) {
        bot.winEvent(seat, amount, handName);
    }

    @Override
    public void gameStateChanged() {
        bot.gameStateChanged();
    }

    @Override
    public void gameOverEvent() {
        bot.gameOverEvent();
    }
}
