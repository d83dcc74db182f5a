/*
 * Drives the desktop's online play without a network by feeding lobby and room messages straight
 * into the LobbyController and an OnlineTable, then reading the resulting Swing components and the
 * list of messages the table tried to send. Each test gets a fresh main window whose user.dir is a
 * temporary directory, created with the action delay set to zero and the render queue turned off.
 * Teardown closes any online table, disposes both windows and restores user.dir. room() builds the
 * table whose outgoing messages land in sent, so the tests compare them with what MessageProtocol
 * builds. flush, waitFor and find keep the test thread in step with the event thread: flush drains
 * queued events, waitFor polls a condition and find searches component trees.
 */
package com.velravik.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.biotools.meerkat.Action;
import com.calrevia.admin.MessageParser;
import com.calrevia.admin.TableInfo;
import com.calrevia.server.core.common.PlayerSeat;
import com.server.secure.MessageProtocol;
import com.server.secure.OnlineRoom;
import com.velravik.desktop.controller.LobbyController;
import com.velravik.desktop.controller.OnlineTable;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.tournament.TournamentXmlParser;
import com.velravik.desktop.ui.animation.RenderQueue;
import com.velravik.desktop.ui.help.LobbyWindow;
import com.velravik.desktop.ui.help.RatingsPanel;
import com.zalratro.ui.ChatBot;

import standin.RatingsServerStandIn;

/**
 * Online play as the desktop joins it, behind the licence gate: what the lobby says (its
 * MessageParser messages) reaches the lobby window, and a room's messages (MessageProtocol) are
 * played at the main window's table, where the user buys in, acts through the action controls and
 * registers for a tournament; what the user does goes back to the room. Needs a display.
 */
class OnlineTest {

    /**
     * JUnit makes a new directory for each test; it becomes user.dir, and the ratings test writes
     * its ratings.xml here.
     */
    @TempDir
    Path home;
    /**
     * Stays null when the display assumption skips the test before it is read, so close leaves the
     * property alone.
     */
    private String oldUserDir;
    /**
     * Null when the test was skipped, which close checks before touching any window.
     */
    private AppController app;
    /**
     * Turns lobby XML into calls on the LobbyController and also builds that XML (login results,
     * rooms, chat).
     */
    private final MessageParser lobbyMessages = new MessageParser();
    /**
     * Both builds the room's XML and parses it into an OnlineTable, so sent messages can be
     * compared with the strings it builds.
     */
    private final MessageProtocol roomMessages = new MessageProtocol();
    /**
     * Appended on whatever thread the table sends from, including the event thread inside doClick,
     * while the test thread reads it in waitFor.
     */
    private final List<String> sent = new CopyOnWriteArrayList<String>();

    @BeforeEach
    void openMainWindow() throws Exception {
        // Skips the test before any property or static setting is changed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        oldUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        // Set before the window is created so it is built with them; both are static and close
        // does not reset them.
        AppContext.actionDelay = 0;
        RenderQueue.disabled = true;
        // Built and shown on the event thread; invokeAndWait returns only once the window is
        // visible.
        SwingUtilities.invokeAndWait(() -> {
            app = AppController.createMainWindow();
            app.setSize(820, 720);
            app.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        // The table is closed before the windows are disposed.
        if (app != null) {
            if (app.getTable() instanceof OnlineTable) {
                ((OnlineTable) app.getTable()).close();
            }
            // The lobby window is a separate window from app, so it is disposed on its own.
            SwingUtilities.invokeAndWait(() -> {
                app.getLobbyController().getWindow().dispose();
                app.dispose();
            });
        }
        if (oldUserDir != null) {
            System.setProperty("user.dir", oldUserDir);
        }
    }

    /** A table of a room whose messages to the room are kept instead of sent. */
    private OnlineTable room(String name) {
        // The user name "me" is the one the ring-game test seats at seat 1, which makes that seat
        // the user's.
        return new OnlineTable(app.getLobbyController(), name, "me") {
            @Override
            protected void send(String message) {
                // Nothing goes over the network; the message is only recorded.
                sent.add(message);
            }
        };
    }

    /**
     * The first empty task waits for every event already queued; work those events queue with
     * invokeLater lands behind it and has run before the second one returns.
     */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Polls up to 251 times, 20 ms apart, so a condition gets about five seconds; the predicate's
     * argument is always null.
     */
    private void waitFor(Predicate<Object> done, String what) throws Exception {
        boolean ok = done.test(null);
        for (int i = 0; i < 250 && !ok; i++) {
            Thread.sleep(20);
            ok = done.test(null);
        }
        // Fails with what as the message if the condition never held.
        assertTrue(ok, what);
    }

    @SuppressWarnings("unchecked")
    /** The first component of the type inside c that the test picks; the window tests of this package share it. */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> which) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && which.test((T) x)) {
                return (T) x;
            }
            // Every Swing component extends Container, so the search also descends into buttons,
            // labels and panes.
            if (x instanceof Container) {
                T found = find((Container) x, type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void theLobbyShowsItsRefusalRoomsPlayersAndChat() throws Exception {
        // A refused login (code 3) must put up a dialog whose message is the text for that code.
        LobbyController lobby = app.getLobbyController();
        LobbyWindow window = lobby.getWindow();

        lobbyMessages.parse(lobbyMessages.loginResultXml(3, "n/a"), lobby);
        // A one-element array lets the polling lambda hand the message back.
        String[] refusal = {null};
        waitFor(o -> {
            for (Window w : Window.getWindows()) {
                // Scans every window for a visible dialog holding a JOptionPane; this runs on the
                // test thread, not the event thread.
                JOptionPane pane = w instanceof JDialog && w.isVisible() ? find((JDialog) w, JOptionPane.class, p -> true) : null;
                if (pane != null) {
                    refusal[0] = String.valueOf(pane.getMessage());
                    // Disposed later on the event thread, so the poll returns at once and the
                    // dialog is gone before the next steps.
                    SwingUtilities.invokeLater(w::dispose);
                    return true;
                }
            }
            return false;
        }, "a refusal is shown");
        assertEquals(Messages.getString("OnlineLobby.LoginRefused.3"), refusal[0]);

        // Then a good login, two rooms added and one removed, carol placed at Ring1 and a chat
        // line; only Ring1 should be left.
        lobbyMessages.parse(lobbyMessages.loginOkXml("2.5", "<b>hello</b>"), lobby);
        TableInfo ring = new TableInfo();
        ring.setName("Ring1");
        ring.setDescription("holdem");
        TableInfo quick = new TableInfo();
        quick.setName("Quick");
        lobbyMessages.parse(lobbyMessages.roomXml(ring), lobby);
        lobbyMessages.parse(lobbyMessages.roomXml(quick), lobby);
        lobbyMessages.parse(lobbyMessages.roomRemovedXml(quick), lobby);
        // Raw XML rather than a built message, so the parser must accept this attribute form.
        lobbyMessages.parse("<user n=\"carol\" t=\"Ring1\"/>", lobby);
        lobbyMessages.parse(lobbyMessages.chatXml("1", "carol", "good luck all"), lobby);
        // The lobby window applies these updates on the event thread, so they are drained before
        // checking.
        flush();
        assertEquals(1, window.getRooms().size());
        assertEquals("Ring1", window.getRooms().get(0).getName());
        assertEquals(Arrays.asList("carol"), window.getUsersPanel().getUserListPanel().getChatPanel().getNames());
        assertTrue(window.getChatView().getTranscript().contains("good luck all"));
    }

    /** When the room asks, the user is offered the call or check and presses it; it goes to the room. */
    private void act(String offered, String answer) throws Exception {
        // Set only when a button is actually clicked, so the wait ends after exactly one click.
        String[] shown = {null};
        waitFor(o -> {
            try {
                // Each poll looks at the table on the event thread; the button at index 1 of the
                // action controls is the one whose label the test expects to read "Call $5" or the
                // check text.
                SwingUtilities.invokeAndWait(() -> {
                    if (app.getAppContext().isHeroToAct()) {
                        AbstractButton call = (AbstractButton) app.getTableWindow().getActionControls().getComponent(1);
                        shown[0] = call.getText();
                        call.doClick();
                    }
                });
            } catch (Exception e) {
                // Predicate cannot throw checked exceptions, so failures of invokeAndWait are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return shown[0] != null;
        }, "the user is asked to act");
        assertEquals(offered, shown[0]);
        // The click only counts once the matching action message for that hand shows up in sent.
        waitFor(o -> sent.contains(answer), "the answer goes to the room");
    }

    @Test
    void theRatingsTabShowsAPlayersRatingAndSaysWhenANameIsNotRated() throws Exception {
        Path ratings = home.resolve("ratings.xml");
        Files.writeString(ratings, "<ratinglist><ratings time=\"today\" table=\"No Limit Ring $1/$2\" minhands=\"2\">"
                + "<player name=\"carol\" rating=\"0.75\" hands=\"40\" dollars=\"12.0\" smallbets=\"6.0\"/>"
                + "</ratings></ratinglist>");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RatingsServerStandIn.main(new String[] {String.valueOf(port), ratings.toString()});
        System.setProperty("velravik.ratings.url", "http://127.0.0.1:" + port + "/ratings/");
        RatingsPanel panel = app.getLobbyController().getWindow().getRatingsPanel();
        // Looked up once; the same pane is polled for every later page.
        JEditorPane view = find(panel, JEditorPane.class, v -> true);

        SwingUtilities.invokeAndWait(() -> {
            // The name is given as Carol while the file holds carol; the page is expected to show
            // 7500 for her 0.75 rating.
            panel.setPlayerName("Carol");
            panel.refresh();
        });
        waitFor(o -> view.getText().contains("7500"), "carol's rating is shown");
        SwingUtilities.invokeAndWait(() -> {
            // A second search for dave, a name not in the file, must produce a "not rated" page.
            find(panel, JTextField.class, f -> true).setText("dave");
            find(panel, JButton.class, b -> b.getText().equals(Messages.getString("OnlineRatingsPanel.Search"))).doClick();
        });
        waitFor(o -> view.getText().contains("dave is not rated"), "the page says dave is not rated");
        SwingUtilities.invokeAndWait(() -> panel.getGraphButton().doClick());
        // %2C is the URL-encoded comma, so the graph link must carry both searched names, carol
        // lowercased.
        waitFor(o -> view.getText().contains("h=carol%2Cdave"), "the graph keeps the searched names: " + view.getText());
    }

    @Test
    void theUserBuysInAndPlaysAHandAtAnOnlineRingGame() throws Exception {
        // The account gets a bankroll of 3000 before the room is joined.
        lobbyMessages.parse("<accountInfo bankroll=\"3000\" inPlay=\"0\" reset=\"-1\"/>", app.getLobbyController());
        OnlineTable table = room("Ring1");
        OnlineRoom ring = new OnlineRoom();
        // The structure's 800 starting chips and 5/10 blinds are what the buy-in prompt later
        // shows as the maximum buy-in and the stakes.
        ring.configure("Ring1", "Ring1", TournamentXmlParser.parseStructure("<tournament name=\"No-Limit Ring Game\" type=\"ring\""
                + " starting_chips=\"800\"><levels><level small_blind=\"5\" big_blind=\"10\"/></levels></tournament>"), 10, 10, false, 0);
        // Welcome and table info mark the app online and make the table ask the room for seat 1.
        roomMessages.parseClientXml(roomMessages.welcomeMessage(41, false, true), table);
        roomMessages.parseClientXml(roomMessages.formatTableInfo(ring.getRoomLabel()), table);
        flush();
        assertTrue(app.isOnline());
        assertEquals(roomMessages.seatingRequestMessage(1, -1), sent.get(sent.size() - 1));

        // The user sits at seat 1 with no chips, which brings up the buy-in prompt.
        roomMessages.parseClientXml(roomMessages.seatingChangeMessage(0, "bot", 1000), table);
        roomMessages.parseClientXml(roomMessages.seatingChangeMessage(1, "me", 0), table);
        flush();
        assertTrue(app.getTableWindow().isOverlayShown(), "the buy-in prompt is shown");
        // The terms are the HTML label in the overlay; its rows are table cells, hence the td tags
        // in the checks.
        String terms = find(app.getTableWindow().getOverlay(), JLabel.class, l -> l.getText().startsWith("<html>")).getText();
        assertTrue(terms.contains(Messages.getString("OnlineBuyInPrompt.NoLimitRingStakesTitle") + "</td><td>$5 - $10"), terms);
        assertTrue(terms.contains(Messages.getString("OnlineBuyInPrompt.MaximumBuyIn") + "</td><td>$800"), terms);
        // Buy in for 500, under the 800 maximum.
        SwingUtilities.invokeAndWait(() -> {
            Container overlay = app.getTableWindow().getOverlay();
            find(overlay, JTextField.class, f -> true).setText("500");
            find(overlay, JButton.class, b -> b.getText().equals(Messages.getString("OnlineBuyInPrompt.OKButton"))).doClick();
        });
        // Checked right after the click returns, so the request must be sent within the click.
        assertTrue(sent.contains(roomMessages.requestRebuyMessage(500)));

        // Hand 7 starts with the user holding 500 after buying in.
        roomMessages.parseClientXml(roomMessages.gameStateMessage(10, 10, 5, 7, false, 1,
                Arrays.asList(new PlayerSeat("bot", 1000, 0, 30), new PlayerSeat("me", 500, 1, 30))), table);
        roomMessages.parseClientXml(roomMessages.actionMessage(1, Action.smallBlindAction(5)), table);
        roomMessages.parseClientXml(roomMessages.actionMessage(0, Action.bigBlindAction(10)), table);
        roomMessages.parseClientXml(roomMessages.holeCardsMessage(1, "Ah", "Kd"), table);
        // 495, and 490 later on, are the user's 500 less the 5 small blind and then less the 5
        // call.
        roomMessages.parseClientXml(roomMessages.gameActionMessage(5, 10, 495, 7), table);
        act("Call $5", roomMessages.callActionMessage(Action.callAction(5), 7));
        roomMessages.parseClientXml(roomMessages.actionMessage(1, Action.callAction(5)), table);
        roomMessages.parseClientXml(roomMessages.actionMessage(0, Action.checkAction()), table);
        // Three board cards, the size checked at the end.
        roomMessages.parseClientXml(roomMessages.seatCardsMessage(1, "2c", "7d", "9h"), table);
        roomMessages.parseClientXml(roomMessages.actionMessage(0, Action.checkAction()), table);
        roomMessages.parseClientXml(roomMessages.gameActionMessage(0, 10, 490, 8), table);
        act(Messages.getString("Table.Check"), roomMessages.callActionMessage(Action.checkAction(), 8));
        // Chips traced: the user posts 5, calls 5 more and wins 20, so 500 - 10 + 20 = 510; the
        // bot posts 10, so 1000 - 10 = 990.
        roomMessages.parseClientXml(roomMessages.winMessage(1, 20, "a pair"), table);
        roomMessages.parseClientXml(roomMessages.gameOverMessage(), table);
        flush();
        assertEquals(3, table.getHandState().getBoard().size());
        assertEquals(510, table.getPlayerState(1).getBankRoll(), 0.001);
        assertEquals(990, table.getPlayerState(0).getBankRoll(), 0.001);
        assertNotNull(AppController.getChatView());
    }

    @Test
    void theUserRegistersForAnOnlineTournament() throws Exception {
        // Welcome, then the register screen, tournament info from a default structure and an
        // entrant list holding only alice.
        OnlineTable table = room("Quick");
        roomMessages.parseClientXml(roomMessages.welcomeMessage(41, false, true), table);
        roomMessages.parseClientXml(roomMessages.showTourneyRegisterMessage(), table);
        roomMessages.parseClientXml(roomMessages.tourneyInfoMessage(
                Tournament.create(new TournamentStructure(), 1).getInfo(true)), table);
        roomMessages.parseClientXml(roomMessages.allRegisterMessage(new String[] {"alice"}), table);
        flush();
        assertTrue(table.isTournamentRoom());
        assertNotNull(table.getTournamentController().getTournament());
        Container overlay = app.getTableWindow().getOverlay();
        // The register button is found by its tooltip, not its text.
        JButton register = find(overlay, JButton.class,
                b -> Messages.getString("TourneyRegistration.RegisterToolTip").equals(b.getToolTipText()));
        SwingUtilities.invokeAndWait(register::doClick);
        // Checked right after the click, so the register request must be sent within it.
        assertTrue(sent.contains(roomMessages.cRegisterMessage(true)));

        // The room's echo adds the user: alice plus me makes 2 entrants, and the register button
        // is then hidden.
        roomMessages.parseClientXml(roomMessages.registerMessage("me", true), table);
        flush();
        assertEquals(2, table.getTournamentController().getPanel().entrantCount());
        assertTrue(!register.isVisible(), "a registered user may unregister instead");
    }

    @Test
    void aTableJoinedMidHandWithItsChatBotWaitsForTheNextHand() throws Exception {
        OnlineTable table = room("Ring2");
        // The table watches itself with a ChatBot from the moment it is built.
        assertTrue(table.getObservers().stream().anyMatch(o -> o instanceof ChatBot));
        roomMessages.parseClientXml(roomMessages.seatingChangeMessage(0, "Poki-X", 1000), table);
        roomMessages.parseClientXml(roomMessages.seatingChangeMessage(1, "bot", 1000), table);
        // A raise, a win and game over with no game state before them: the hand began before the
        // table joined, so seat 0 must still hold 1000.
        roomMessages.parseClientXml(roomMessages.actionMessage(0, Action.raiseAction(10, 40)), table);
        roomMessages.parseClientXml(roomMessages.winMessage(0, 90, "a pair"), table);
        roomMessages.parseClientXml(roomMessages.gameOverMessage(), table);
        assertEquals(1000, table.getPlayerState(0).getBankRoll(), 0.001);

        // Once a hand is started by a game state, the 5 small blind takes seat 0 from 1000 to 995.
        roomMessages.parseClientXml(roomMessages.gameStateMessage(10, 10, 5, 8, false, 1,
                Arrays.asList(new PlayerSeat("Poki-X", 1000, 0, 30), new PlayerSeat("bot", 1000, 1, 30))), table);
        roomMessages.parseClientXml(roomMessages.actionMessage(0, Action.smallBlindAction(5)), table);
        assertEquals(995, table.getPlayerState(0).getBankRoll(), 0.001);
    }

    @Test
    void aPlayerSittingOutAtARingGameIsNotDealtIntoTheNextHand() throws Exception {
        OnlineTable table = room("Ring3");
        roomMessages.parseClientXml(roomMessages.seatingChangeMessage(0, "bot", 1000), table);
        roomMessages.parseClientXml(roomMessages.seatingChangeMessage(1, "away", 1000), table);
        // Seat 1 is marked sitting out before the next hand's game state arrives.
        roomMessages.parseClientXml(roomMessages.seatStatusMessage(1, true), table);
        roomMessages.parseClientXml(roomMessages.gameStateMessage(10, 10, 5, 9, false, 0,
                Arrays.asList(new PlayerSeat("bot", 1000, 0, 1), new PlayerSeat("away", 1000, 1, 3))), table);
        assertTrue(table.getPlayerState(1).isSittingOut());
        assertTrue(!table.getPlayerState(1).isActive(), "a player sitting out gets no cards");
    }
}
