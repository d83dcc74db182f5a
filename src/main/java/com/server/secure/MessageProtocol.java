/*
 * Builds and reads the XML text exchanged with table clients. Each builder returns one element as
 * a string through the inherited buildElement and buildTag. Single elements pass true as the first
 * argument, while containers pass false and are finished with buildTag(false, tag, true) after
 * their children. Booleans are written as "t" or "f", and numbers through Integer, Long or
 * Double.toString; player names and chat text go through FileUtils.escapeXml. parseClientXml and
 * parseServerXml switch on the root element name and read back the same attribute names, handing
 * the values to a MessageListener or to PlayerEvents.
 */
package com.server.secure;

import com.biotools.meerkat.Action;
import com.melsaro.net.server.client.MessageListener;
import com.calrevia.server.core.common.PlayerSeat;
import com.melsaro.server.net.common.XmlProtocol;
import com.velravik.desktop.util.FileUtils;
import com.velravik.desktop.util.Logger2;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageProtocol extends XmlProtocol {
	
	 public static final int KIND_ONE = 1;
	 public static final int KIND_TWO = 2;
	 public static final int KIND_THREE = 3;
	 public static final int KIND_FOUR = 4;
	 public static final int KIND_FIVE = 5;
	 public static final int KIND_SIX = 6;
	 public static final int KIND_SEVEN = 7;
     
    /**
     * Writes a gss container with the table attributes be, bi, s, i, L and b, then one py child
     * per list entry. Every entry is cast to PlayerSeat, so the list must hold only PlayerSeat
     * objects. Each player's name is escaped, while stack, seat and status are written as numbers.
     */
    public String gameStateMessage(double betValue, double blindValue, double stakeValue, long handId, boolean limitGame, int buttonSeat, List players) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.buildElement(false, "gss", "be", Double.toString(betValue), "bi", Double.toString(blindValue), "s", Double.toString(stakeValue), "i", Long.toString(handId), "L", limitGame ? "t" : "f", "b", Integer.toString(buttonSeat)));

        for(int index = 0; index < players.size(); ++index) {
           PlayerSeat seat = (PlayerSeat)players.get(index);
           buffer.append(this.buildElement(true, "py", "n", FileUtils.escapeXml(seat.getName()), "b", Double.toString(seat.getStack()), "p", Integer.toString(seat.getSeat()), "s", Integer.toString(seat.getStatus())));
        }

        buffer.append(this.buildTag(false, "gss", true));
        return buffer.toString();
     }

    public String allAnteMessage(double amount) {
        return this.buildElement(true, "allAnte", "amount", Double.toString(amount));
     }

    public String flashCardsMessage(int position, String first, String second) {
        return this.cardsMessage(position, first, second, "flashCards");
     }

    public String shownCardsMessage(int position, String first, String second) {
        return this.cardsMessage(position, first, second, "shownCards");
     }

    public String holeCardsMessage(int position, String first, String second) {
        return this.cardsMessage(position, first, second, "holeCards");
     }

    /**
     * This is the shared layout of the three two-card messages: a container named tag with a pos
     * attribute and exactly two cd children. Card values are written as given, without escaping,
     * and only the root name tells the reader which listener method to call.
     */
    private String cardsMessage(int position, String first, String second, String tag) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.buildElement(false, tag, "pos", Integer.toString(position)));
        buffer.append(this.buildElement(true, "cd", "v", first));
        buffer.append(this.buildElement(true, "cd", "v", second));
        buffer.append(this.buildTag(false, tag, true));
        return buffer.toString();
     }

    /**
     * Like cardsMessage, but with up to three cards under an nS container keyed by id. A null card
     * is skipped, so only the non-null cards appear as cd children. For example, (4, null, null,
     * "x") yields a single cd child, and all three null gives an empty nS.
     */
    public String seatCardsMessage(int id, String first, String second, String third) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.buildElement(false, "nS", "id", Integer.toString(id)));
        if(first != null) {
           buffer.append(this.buildElement(true, "cd", "v", first));
        }

        if(second != null) {
           buffer.append(this.buildElement(true, "cd", "v", second));
        }

        if(third != null) {
           buffer.append(this.buildElement(true, "cd", "v", third));
        }

        buffer.append(this.buildTag(false, "nS", true));
        return buffer.toString();
     }

    /**
     * The info text becomes raw content between the open and close tags, not an attribute, after
     * each newline is turned into a space. The reader parses the whole message, so the inserted
     * text must keep it well-formed. The reader also hands the full message text to the listener,
     * not just this content.
     */
    public String tourneyInfoUpdateMessage(String info) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.buildElement(false, "sendTourneyInfo", "isInfoUpdate", "t"));
        buffer.append(info.replace('\n', ' '));
        buffer.append(this.buildTag(false, "sendTourneyInfo", true));
        return buffer.toString();
     }

    /**
     * Identical to the update variant except that isInfoUpdate is "f", which makes the reader call
     * onTourneyInfo.
     */
    public String tourneyInfoMessage(String info) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.buildElement(false, "sendTourneyInfo", "isInfoUpdate", "f"));
        buffer.append(info.replace('\n', ' '));
        buffer.append(this.buildTag(false, "sendTourneyInfo", true));
        return buffer.toString();
     }

    /**
     * Writes the position p and then the action's type, amount to call and amount. The reader
     * rebuilds the Action with its constructor order (type, toCall, amount).
     */
    public String actionMessage(int position, Action action) {
        return this.buildElement(true, "ac", "p", Integer.toString(position), "i", Integer.toString(action.getType()), "t", Double.toString(action.getToCall()), "a", Double.toString(action.getAmount()));
     }

    public String winMessage(int position, double amount, String hand) {
        return this.buildElement(true, "win", "pos", Integer.toString(position), "hand", hand, "amount", Double.toString(amount));
     }

    /**
     * The reader passes t, i, a and x to onGameAction in this same order.
     */
    public String gameActionMessage(double toCall, double increment, double amount, int extra) {
        return this.buildElement(true, "gA", "t", Double.toString(toCall), "i", Double.toString(increment), "a", Double.toString(amount), "x", Integer.toString(extra));
     }

    public String waitMessage(int seconds) {
        return this.buildElement(true, "wa", "s", Integer.toString(seconds));
     }

    public String gameOverMessage() {
        return this.buildTag(true, "gameOver", false);
     }

    public String dealHoleCardsMessage() {
        return this.buildTag(true, "dealHoleCards", false);
     }

    public String roomClosedMessage() {
        return this.buildTag(true, "roomClosed", false);
     }

    public String startSyncMessage() {
        return this.buildTag(true, "startSync", false);
     }

    public String endSyncMessage() {
        return this.buildTag(true, "endSync", false);
     }

    /**
     * Both the sender and the text go through escapeXml.
     */
    public String talkMessage(String from, String message, boolean important) {
        return this.buildElement(true, "talk", "f", FileUtils.escapeXml(from), "m", FileUtils.escapeXml(message), "i", important?"t":"f");
     }

    /**
     * Unlike talkMessage, the text is not passed through escapeXml, so it must already be fit for
     * an attribute value.
     */
    public String announceMessage(String message) {
        return this.buildElement(true, "an", "m", message);
     }

    public String seatingChangeMessage(int position, String playerName, double bankroll) {
        return this.buildElement(true, "seatingChange", "name", FileUtils.escapeXml(playerName), "pos", Integer.toString(position), "bankroll", Double.toString(bankroll));
     }

    public String playerGoneMessage(int position) {
        return this.buildElement(true, "playerGone", "pos", Integer.toString(position));
     }

    /**
     * Carries the same three values as seatingChangeMessage but under the reserved root. On the
     * reading side, only reserved falls back to 0.0 when the bankroll cannot be parsed.
     */
    public String reservedMessage(int position, String playerName, double bankroll) {
        String escapedName = FileUtils.escapeXml(playerName);
        return this.buildElement(true, "reserved", "pos", Integer.toString(position), "name", escapedName, "bankroll", Double.toString(bankroll));
     }

    public String getLostMessage(String reason) {
        return this.buildElement(true, "getLost", "reason", reason);
     }

    /**
     * onWelcome receives status, owner and started in this order.
     */
    public String welcomeMessage(int status, boolean owner, boolean started) {
        return this.buildElement(true, "welcome", "status", Integer.toString(status), "owner", owner?"t":"f", "started", started?"t":"f");
     }

    public String seatStatusMessage(int position, boolean value) {
        return this.buildElement(true, "so", "p", Integer.toString(position), "v", value?"t":"f");
     }

    public String tourneyListMessage(int position, int status, String argument) {
        return this.buildElement(true, "tL", "p", Integer.toString(position), "s", Integer.toString(status), "a", argument);
     }

    /**
     * Read back as level, ante, sb and bb into onTourneyLevelChange.
     */
    public String tourneyLevelChangeMessage(int level, double ante, double smallBlind, double bigBlind) {
        return this.buildElement(true, "tLevelChange", "level", Integer.toString(level), "ante", Double.toString(ante), "sb", Double.toString(smallBlind), "bb", Double.toString(bigBlind));
     }

    public String tourneyPlayerBustMessage(String playerName) {
        return this.buildElement(true, "tPlayerBust", "name", FileUtils.escapeXml(playerName));
     }

    public String tourneyPlayerPayoutMessage(String playerName, double payout) {
        return this.buildElement(true, "tPlayerPayout", "name", FileUtils.escapeXml(playerName), "payout", Double.toString(payout));
     }

    public String tourneyOverMessage() {
        return this.buildTag(true, "tTourneyOver", false);
     }

    public String tourneyStartMessage() {
        return this.buildTag(true, "tTourneyStart", false);
     }

    /**
     * Rpong is read by parseClientXml as onPong. Its counterpart Rping, built by rpingMessage, is
     * read by parseServerXml as events.ping.
     */
    public String rpongMessage() {
        return this.buildTag(true, "Rpong", false);
     }

    public String startInfoMessage(String value) {
        return this.buildElement(true, "startInfo", "val", value);
     }

    public String showMttBrowserMessage() {
        return this.buildTag(true, "showMTTBrowser", false);
     }

    public String showTourneyRegisterMessage() {
        return this.buildTag(true, "showTourneyRegister", false);
     }

    public String registerMessage(String playerName, boolean registered) {
        return this.buildElement(true, "doReg", "name", FileUtils.escapeXml(playerName), "val", registered?"t":"f");
     }

    /**
     * Writes each escaped name followed by a |, including the last one, so {"ann","bo"} gives
     * "ann|bo|". The reader splits on |, and String.split drops the trailing empty piece, so both
     * names come back. An empty array gives "", which splits into one empty string. Names are
     * expected not to contain |.
     */
    public String allRegisterMessage(String[] names) {
        StringBuffer buffer = new StringBuffer();

        for(int index = 0; index < names.length; ++index) {
           buffer.append(FileUtils.escapeXml(names[index]));
           buffer.append("|");
        }

        return this.buildElement(true, "allReg", "val", buffer.toString());
     }

    /**
     * This is the first of the request builders whose elements parseServerXml reads; chips reaches
     * events.rebuy as a double.
     */
    public String requestRebuyMessage(double chips) {
        return this.buildElement(true, "requestRebuy", "chips", Double.toString(chips));
     }

    public String rakeMessage(double value) {
        return this.buildElement(true, "rake", "value", Double.toString(value));
     }

    public String cRegisterMessage(boolean value) {
        return this.buildElement(true, "cRegister", "val", value?"t":"f");
     }

    public String requestTourneyInfoMessage() {
        return this.buildTag(true, "requestTourneyInfo", false);
     }

    public String tourneyStartRequest() {
        return this.buildTag(true, "tourneyStart", false);
     }

    public String tourneyCancelMessage() {
        return this.buildTag(true, "tourneyCancel", false);
     }

    public String standUpMessage() {
        return this.buildTag(true, "standUp", false);
     }

    public String sayMessage(String message) {
        return this.buildElement(true, "say", "mess", FileUtils.escapeXml(message));
     }

    public String flashMessage(long value) {
        return this.buildElement(true, "flash", "x", Long.toString(value));
     }

    public String flashCardMessage(int index, long value) {
        return this.buildElement(true, "flashCard", "ix", Integer.toString(index), "x", Long.toString(value));
     }

    public String setSittingOutMessage(boolean sittingOut) {
        return this.buildElement(true, "setSittingOut", "val", sittingOut?"t":"f");
     }

    /**
     * Both the name and the password go through escapeXml before they are written.
     */
    public String loginRoomMessage(String playerName, String password) {
        return this.buildElement(true, "loginRoom", "name", FileUtils.escapeXml(playerName), "passwd", FileUtils.escapeXml(password));
     }

    /**
     * Unlike actionMessage, this carries no position and adds an extra integer x. parseServerXml
     * rebuilds the Action in the same (type, toCall, amount) order and passes x after it.
     */
    public String callActionMessage(Action action, int extra) {
        return this.buildElement(true, "cA", "i", Integer.toString(action.getType()), "t", Double.toString(action.getToCall()), "a", Double.toString(action.getAmount()), "x", Integer.toString(extra));
     }

    /**
     * The reader calls events.sit(sender, type, pos).
     */
    public String seatingRequestMessage(int type, int position) {
        return this.buildElement(true, "seatingRequest", "type", Integer.toString(type), "pos", Integer.toString(position));
     }

    public String rpingMessage() {
        return this.buildTag(true, "Rping", false);
     }

    /**
     * The reader passes id to events.jump.
     */
    public String observerMttMessage(int id) {
        return this.buildElement(true, "cObserverMTT", "id", Integer.toString(id));
     }

    // The dealers call the builders above under two other sets of names.
    public String formatMessage(String from, String message, boolean important) { return talkMessage(from, message, important); }
    public String createMessage(String from, String message, boolean important) { return talkMessage(from, message, important); }
    public String createChatMessage(String from, String message, boolean important) { return talkMessage(from, message, important); }
    /**
     * formatPing returns the Rpong element, while formatListStart and formatListEnd return the
     * startSync and endSync markers.
     */
    public String formatPing() { return rpongMessage(); }
    public String formatListStart() { return startSyncMessage(); }
    public String formatListEnd() { return endSyncMessage(); }
    public String formatBroadcast(String message) { return announceMessage(message); }
    public String createNotice(String message) { return announceMessage(message); }
    public String formatRaw(String value) { return startInfoMessage(value); }
    public String formatPlayerStatus(String playerName, boolean registered) { return registerMessage(playerName, registered); }
    public String createRegistrationMessage(String playerName, boolean registered) { return registerMessage(playerName, registered); }
    /**
     * formatSeatBalance and createBetMessage both give a seatingChange element, while
     * formatBalance and createSeatMessage give a reserved one. The reader handles the two roots
     * differently, so swapping these names changes what clients receive.
     */
    public String formatSeatBalance(int position, String playerName, double bankroll) { return seatingChangeMessage(position, playerName, bankroll); }
    public String createBetMessage(int position, String playerName, double bankroll) { return seatingChangeMessage(position, playerName, bankroll); }
    public String formatBalance(int position, String playerName, double bankroll) { return reservedMessage(position, playerName, bankroll); }
    public String createSeatMessage(int position, String playerName, double bankroll) { return reservedMessage(position, playerName, bankroll); }
    public String formatSeatStatus(int position, boolean value) { return seatStatusMessage(position, value); }
    /**
     * formatTableInfo always sends isInfoUpdate "f".
     */
    public String formatTableInfo(String info) { return tourneyInfoMessage(info); }
    /**
     * formatStartInfo and formatEndInfo build the showMTTBrowser and showTourneyRegister tags, not
     * startInfo; formatRaw is the alias that builds startInfo.
     */
    public String formatStartInfo() { return showMttBrowserMessage(); }
    public String formatEndInfo() { return showTourneyRegisterMessage(); }
    public String formatSeatLeft(int position) { return playerGoneMessage(position); }
    public String formatRake(double value) { return rakeMessage(value); }
    public String createBlindMessage(int level, double ante, double smallBlind, double bigBlind) { return tourneyLevelChangeMessage(level, ante, smallBlind, bigBlind); }

    /**
     * Makes one MessageListener call, chosen by the root element name. If parseDocument returns
     * null, the message is dropped without a log. An unknown root is logged as a warning and
     * otherwise ignored. Only the reserved branch catches NumberFormatException; no other branch
     * catches one here.
     */
    public void parseClientXml(String xml, MessageListener listener) {
        Document document = this.parseDocument(xml);
        if(document == null) {
           ;
        } else {
           Element root = document.getDocumentElement();
           String nodeName = root.getNodeName();
           if(nodeName.equals("gss")) {
              // The argument order differs from gameStateMessage: the button b comes before the
              // limit flag L here.
              listener.onGameState(this.getDouble(root, "be"), this.getDouble(root, "bi"), this.getDouble(root, "s"), this.getLong(root, "i"), this.getInt(root, "b"), this.getBoolean(root, "L"), this.getPlayers(root));
           } else if(nodeName.equals("roomClosed")) {
              listener.onRoomClosed();
           } else if(nodeName.equals("allAnte")) {
              listener.onAllAnte(this.getDouble(root, "amount"));
           } else if(nodeName.equals("shownCards")) {
              listener.onShownCards(this.getInt(root, "pos"), this.getCards(root));
           } else if(nodeName.equals("flashCards")) {
              listener.onFlashCards(this.getInt(root, "pos"), this.getCards(root));
           } else if(nodeName.equals("holeCards")) {
              listener.onHoleCards(this.getInt(root, "pos"), this.getCards(root));
           } else if(nodeName.equals("nS")) {
              listener.onSeatCards(this.getInt(root, "id"), this.getCards(root));
           } else if(nodeName.equals("ac")) {
              // The Action is rebuilt from type i, to-call t and amount a, then delivered with the
              // position p.
              Action action = new Action(this.getInt(root, "i"), this.getDouble(root, "t"), this.getDouble(root, "a"));
              listener.onAction(this.getInt(root, "p"), action);
           } else if(nodeName.equals("win")) {
              listener.onWin(this.getInt(root, "pos"), this.getDouble(root, "amount"), this.getString(root, "hand"));
           } else if(nodeName.equals("gA")) {
              listener.onGameAction(this.getDouble(root, "t"), this.getDouble(root, "i"), this.getDouble(root, "a"), this.getInt(root, "x"));
           } else if(nodeName.equals("wa")) {
              listener.onWait(this.getInt(root, "s"));
           } else if(nodeName.equals("gameOver")) {
              listener.onGameOver();
           } else if(nodeName.equals("dealHoleCards")) {
              listener.onDealHoleCards();
           } else if(nodeName.equals("startSync")) {
              listener.onStartSync();
           } else if(nodeName.equals("endSync")) {
              listener.onEndSync();
           } else if(nodeName.equals("welcome")) {
              listener.onWelcome(this.getInt(root, "status"), this.getBoolean(root, "owner"), this.getBoolean(root, "started"));
           } else if(nodeName.equals("getLost")) {
              listener.onGetLost(this.getString(root, "reason"));
           } else if(nodeName.equals("rake")) {
              listener.onRake(this.getDouble(root, "value"));
           } else if(nodeName.equals("talk")) {
              listener.onTalk(this.getString(root, "f"), this.getString(root, "m"), this.getBoolean(root, "i"));
           } else if(nodeName.equals("an")) {
              listener.onAnnounce(this.getString(root, "m"));
           } else if(nodeName.equals("seatingChange")) {
              listener.onSeatingChange(this.getInt(root, "pos"), this.getString(root, "name"), this.getDouble(root, "bankroll"));
           } else if(nodeName.equals("reserved")) {
              int position = this.getInt(root, "pos");
              String playerName = this.getString(root, "name");
              // bankroll stays 0.0 when getDouble throws NumberFormatException, so the reserved
              // seat still reaches the listener. pos and name have no such fallback.
              double bankroll = 0.0D;

              try {
                 bankroll = this.getDouble(root, "bankroll");
              } catch (NumberFormatException ignored) {
                 ;
              }

              listener.onReserved(position, playerName, bankroll);
           } else if(nodeName.equals("sendTourneyInfo")) {
              // Both variants pass the full original xml text, tags included; the flag only picks
              // the listener method.
              if(this.getBoolean(root, "isInfoUpdate")) {
                 listener.onTourneyInfoUpdate(xml);
              } else {
                 listener.onTourneyInfo(xml);
              }
           } else if(nodeName.equals("playerGone")) {
              listener.onPlayerGone(this.getInt(root, "pos"));
           } else if(nodeName.equals("tLevelChange")) {
              listener.onTourneyLevelChange(this.getInt(root, "level"), this.getDouble(root, "ante"), this.getDouble(root, "sb"), this.getDouble(root, "bb"));
           } else if(nodeName.equals("tPlayerBust")) {
              listener.onTourneyPlayerBust(this.getString(root, "name"));
           } else if(nodeName.equals("tPlayerPayout")) {
              listener.onTourneyPlayerPayout(this.getString(root, "name"), this.getDouble(root, "payout"));
           } else if(nodeName.equals("tTourneyOver")) {
              listener.onTourneyOver();
           } else if(nodeName.equals("tTourneyStart")) {
              listener.onTourneyStart();
           } else if(nodeName.equals("so")) {
              listener.onSeatStatus(this.getInt(root, "p"), this.getBoolean(root, "v"));
           } else if(nodeName.equals("tL")) {
              listener.onTourneyList(this.getInt(root, "p"), this.getInt(root, "s"), this.getString(root, "a"));
           } else if(nodeName.equals("Rpong")) {
              listener.onPong();
           } else if(nodeName.equals("startInfo")) {
              listener.onStartInfo(this.getString(root, "val"));
           } else if(nodeName.equals("doReg")) {
              listener.onRegister(this.getString(root, "name"), this.getBoolean(root, "val"));
           } else if(nodeName.equals("allReg")) {
              // Splits the joined names back apart; allRegisterMessage shows the
              // trailing-separator and empty-list cases.
              listener.onAllRegister(this.getString(root, "val").split("[|]"));
           } else if(nodeName.equals("showMTTBrowser")) {
              listener.onShowMttBrowser();
           } else if(nodeName.equals("showTourneyRegister")) {
              listener.onShowTourneyRegister();
           } else {
              Logger2.warn("Unhandled client XML: [" + xml + "]");
           }
        }
     }

    /**
     * Handles client requests in the same way, calling one PlayerEvents method per root name with
     * sender passed through as its first argument. A null parse result is ignored silently, and an
     * unknown root is logged together with the sender.
     */
    public void parseServerXml(String xml, PlayerEvents events, Object sender) {
        Document document = this.parseDocument(xml);
        if(document == null) {
           ;
        } else {
           Element root = document.getDocumentElement();
           String nodeName = root.getNodeName();
           if(nodeName.equals("requestRebuy")) {
              events.rebuy(sender, this.getDouble(root, "chips"));
           } else if(nodeName.equals("requestTourneyInfo")) {
              events.requestTourneyInfo(sender);
           } else if(nodeName.equals("tourneyStart")) {
              events.startTourney(sender);
           } else if(nodeName.equals("tourneyCancel")) {
              events.cancelTourney(sender);
           } else if(nodeName.equals("standUp")) {
              events.standUp(sender);
           } else if(nodeName.equals("say")) {
              events.speak(sender, this.getString(root, "mess"));
           } else if(nodeName.equals("flash")) {
              events.flashHand(sender, this.getInt(root, "x"));
           } else if(nodeName.equals("flashCard")) {
              events.flashCard(sender, this.getInt(root, "ix"), this.getInt(root, "x"));
           } else if(nodeName.equals("cA")) {
              // x is passed as a separate argument after the rebuilt Action.
              events.action(sender, new Action(this.getInt(root, "i"), this.getDouble(root, "t"), this.getDouble(root, "a")), this.getInt(root, "x"));
           } else if(nodeName.equals("seatingRequest")) {
              events.sit(sender, this.getInt(root, "type"), this.getInt(root, "pos"));
           } else if(nodeName.equals("setSittingOut")) {
              events.sitOut(sender, this.getBoolean(root, "val"));
           } else if(nodeName.equals("loginRoom")) {
              events.login(sender, this.getString(root, "name"), this.getString(root, "passwd"));
           } else if(nodeName.equals("Rping")) {
              events.ping(sender);
           } else if(nodeName.equals("cRegister")) {
              events.register(sender, this.getBoolean(root, "val"));
           } else if(nodeName.equals("cObserverMTT")) {
              events.jump(sender, this.getInt(root, "id"));
           } else {
              Logger2.warn("Unhandled server XML: [" + xml + "] from: " + sender);
           }
        }
     }
  }
