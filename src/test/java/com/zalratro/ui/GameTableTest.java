/*
 * Runs the room client GameTable against hand-written room messages and records what it would
 * send. A BasePlayer is built as the owner without showing its window, and GameTable's send is
 * overridden to append to a list, so no connection is used. Each test feeds XML through received
 * in the order a room sends it and compares the recorded messages with ones built by
 * MessageProtocol. The outside-bot test reaches private state of BasePlayer by reflection to feed
 * it bot lines directly.
 */
package com.zalratro.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.biotools.meerkat.Action;
import com.server.secure.MessageProtocol;
import com.velravik.desktop.opponents.Opponent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The remote bot at a room: buying in, posting blinds, answering the room's action requests, and
 * reading an outside bot's "ACTION:" lines. Needs a display (BasePlayer is a window).
 */
class GameTableTest {

    /**
     * Builds the messages expected in the sent list, so the tests need not spell out their XML.
     */
    private final MessageProtocol protocol = new MessageProtocol();
    private final List<String> sent = new ArrayList<String>();
    private BasePlayer owner;
    private GameTable table;

    @BeforeEach
    void setUp() {
        owner = new BasePlayer(true);
        owner.showWindow = false;
        owner.buildUi();
        // Port 0 and a send that only records keep every message in this list.
        table = new GameTable(owner, "127.0.0.1", 0, "pw", Opponent.loadPlayer("data/bots/Amanda.pd"), "hero") {
            @Override
            void send(String message) {
                sent.add(message);
            }
        };
    }

    /** Three seats, hero in the small blind (seat 1), limit 5/10. */
    private void startHand() {
        table.received("<gss be=\"10.0\" bi=\"10.0\" s=\"5.0\" i=\"7\" L=\"t\" b=\"0\"><py n=\"ann\" b=\"500.0\" p=\"0\" s=\"1\"/>"
                + "<py n=\"hero\" b=\"500.0\" p=\"1\" s=\"1\"/><py n=\"bob\" b=\"500.0\" p=\"2\" s=\"1\"/></gss>");
    }

    private void dealAndCall() {
        // Seat 1, the hero, posts the 5 small blind and seat 2 the 10 big blind.
        table.received("<ac p=\"1\" i=\"5\" t=\"0.0\" a=\"5.0\"/>");
        table.received("<ac p=\"2\" i=\"6\" t=\"0.0\" a=\"10.0\"/>");
        table.received("<holeCards pos=\"1\"><cd v=\"As\"/><cd v=\"Ad\"/></holeCards>");
        table.received("<dealHoleCards/>");
        table.received("<nS id=\"0\"></nS>");
        table.received("<wa s=\"0\"/>");
        table.received("<ac p=\"0\" i=\"2\" t=\"10.0\" a=\"0.0\"/>");
        // Seat 0 has called 10; this makes it the hero's turn with 5 still to call.
        table.received("<wa s=\"1\"/>");
    }

    @Test
    void seatsAndBuysInHalvingWhatTheRoomRefuses() {
        // Sets the amount of the first buy-in request to 3000, as the expected messages show.
        owner.onBlindsUpdate(3000, 0, 0);
        table.received("<welcome status=\"41\" owner=\"f\" started=\"t\"/>");
        table.received("<seatingChange name=\"hero\" pos=\"1\" bankroll=\"0.0\"/>");
        // The room's refusal makes the client ask again for half, 1500.
        table.received("<talk f=\"\" m=\"You cannot buy in for over the maximum\" i=\"t\"/>");
        // Order matters: the seat request, registration, then each buy-in request in turn.
        assertEquals(List.of(protocol.seatingRequestMessage(1, -1), protocol.cRegisterMessage(true),
                protocol.requestRebuyMessage(3000), protocol.requestRebuyMessage(1500)), sent);
    }

    @Test
    void postsTheBlindThenTheBotAnswersWithTheRequestId() {
        startHand();
        // x is the request id; the small blind answer must carry 3 back.
        table.received("<gA t=\"0.0\" i=\"10.0\" a=\"10.0\" x=\"3\"/>");
        assertEquals(protocol.callActionMessage(Action.smallBlindAction(5), 3), sent.get(0));

        dealAndCall();
        // The big blind of 10 less the 5 already posted.
        assertEquals(5.0, table.getGameInfo().getAmountToCall(1), 0.001);
        table.received("<gA t=\"5.0\" i=\"10.0\" a=\"10.0\" x=\"9\"/>");
        String answer = sent.get(1);
        assertEquals(true, answer.startsWith("<cA ") && answer.contains("x=\"9\""), answer);
        // The test reads i="0" in the answer as a fold, which two aces must not make.
        assertFalse(answer.contains("i=\"0\""), "aces folded: " + answer);
    }

    @Test
    void readsTheOutsideBotsActionLines() throws Exception {
        // Sets BasePlayer's private table and seat so handleBotLine treats the bot as the hero in
        // seat 1 at this table.
        Field tableField = BasePlayer.class.getDeclaredField("table");
        tableField.setAccessible(true);
        tableField.set(owner, table);
        Field seatField = BasePlayer.class.getDeclaredField("seat");
        seatField.setAccessible(true);
        seatField.set(owner, 1);
        startHand();
        dealAndCall();

        assertEquals(0, botLine("ACTION: FOLD").getType());
        Action call = botLine("ACTION: CALL");
        assertEquals(2, call.getType());
        // The call amount is taken from the hand state, the 5 the hero still owes.
        assertEquals(5.0, call.getToCall(), 0.001);
        Action raise = botLine("ACTION: RAISE $12.5");
        assertEquals(4, raise.getType());
        assertEquals(12.5, raise.getAmount(), 0.001);
        // BET with no amount, and RAISE with an amount that is not a number, both come out at
        // 10.0.
        assertEquals(10.0, botLine("ACTION: BET").getAmount(), 0.001);
        assertEquals(10.0, botLine("ACTION: RAISE $lots").getAmount(), 0.001);

        // The turn passes to seat 2, so a line from the hero's bot must now make no action.
        table.received("<wa s=\"2\"/>");
        assertNull(botLine("ACTION: CALL"), "acted out of turn");
    }

    /** Hands one line of the outside bot to the client and gives the action it made of it. */
    private Action botLine(String line) throws Exception {
        Field pending = BasePlayer.class.getDeclaredField("pendingAction");
        pending.setAccessible(true);
        // Clearing pendingAction first means a null result comes from this line alone, not from an
        // action left by an earlier line.
        pending.set(owner, null);
        Method m = BasePlayer.class.getDeclaredMethod("handleBotLine", String.class);
        m.setAccessible(true);
        m.invoke(owner, line);
        return (Action) pending.get(owner);
    }
}
