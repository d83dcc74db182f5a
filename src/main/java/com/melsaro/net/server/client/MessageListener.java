/*
 * Callbacks a table client implements, one for each kind of room server message. All of them are
 * abstract, so an implementer must supply every one, even for messages it ignores. The lists are
 * raw, so each element must be cast to Card or PlayerSeat before use. Seats are passed as int
 * indexes and amounts as doubles throughout.
 */
package com.melsaro.net.server.client;

import com.biotools.meerkat.Action;

import java.util.List;

/**
 * Callbacks of a table client for the messages a room server sends it, as
 * MessageProtocol.parseClientXml dispatches them. Cards come as a List of Card, players as a List
 * of PlayerSeat.
 */
public interface MessageListener
{
    public void onGameState(double bet, double blind, double stake, long handId, int buttonSeat, boolean limit, List players);
    public void onRoomClosed();
    public void onAllAnte(double amount);
    /**
     * cards here and in the next three methods holds Card objects; onSeatCards takes a round
     * number where the others take a seat.
     */
    public void onShownCards(int seat, List cards);
    public void onFlashCards(int seat, List cards);
    public void onHoleCards(int seat, List cards);
    public void onSeatCards(int round, List cards);
    /**
     * Action is the same library class whose formatCash RakePanel uses to show amounts.
     */
    public void onAction(int seat, Action action);
    public void onWin(int seat, double amount, String hand);
    public void onGameAction(double toCall, double minRaise, double maxBet, int requestId);
    public void onWait(int seat);
    public void onGameOver();
    public void onDealHoleCards();
    public void onStartSync();
    public void onEndSync();
    public void onWelcome(int status, boolean owner, boolean started);
    public void onGetLost(String reason);
    public void onRake(double value);
    public void onTalk(String from, String message, boolean important);
    public void onAnnounce(String message);
    public void onSeatingChange(int seat, String name, double bankroll);
    public void onReserved(int seat, String name, double bankroll);
    public void onTourneyInfoUpdate(String info);
    public void onTourneyInfo(String info);
    public void onPlayerGone(int seat);
    public void onTourneyLevelChange(int level, double ante, double smallBlind, double bigBlind);
    public void onTourneyPlayerBust(String name);
    public void onTourneyPlayerPayout(String name, double payout);
    public void onTourneyOver();
    public void onTourneyStart();
    public void onSeatStatus(int seat, boolean sittingOut);
    public void onTourneyList(int seat, int secondsLeft, String text);
    public void onPong();
    public void onStartInfo(String value);
    public void onRegister(String name, boolean registered);
    /**
     * Takes an array of names, unlike the card and player callbacks, which take raw Lists.
     */
    public void onAllRegister(String[] names);
    public void onShowMttBrowser();
    public void onShowTourneyRegister();
}
