/*
 * Drives two tournament dialogs without showing them, both on the SitAndGo structure from the
 * tourney folder. The rebuy prompt must hand its chosen count to a BlockingRequest that another
 * thread waits on. The table viewer must enable its join button only for the row of a player who
 * sits at a table. findTable searches the built content for the JTable, since the panel does not
 * expose it.
 */
package com.velravik.desktop.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.BlockingRequest;
import com.velravik.desktop.tournament.SeatSnapshot;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.tournament.TournamentEntry;
import com.velravik.desktop.tournament.TournamentStructure;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class TournamentPromptsTest {

    private static Tournament sitAndGo() {
        return Tournament.create(TournamentStructure.load(new File(Messages.getTourneyDir(), "SitAndGo.xml")), 0);
    }

    /** The count chosen in the rebuy prompt reaches the tournament's thread waiting for it. */
    @Test
    void rebuyCountChosenInThePromptAnswersTheWaitingThread() throws Exception {
        BlockingRequest request = new BlockingRequest();
        // supplyAsync runs waitForResponse on a pool thread, which plays the tournament's thread;
        // this future completes only once the prompt answers the request.
        CompletableFuture<Integer> answer = CompletableFuture.supplyAsync(request::waitForResponse);
        RebuyPrompt2 prompt = new RebuyPrompt2(request, sitAndGo(), "Sit", 3, false);
        prompt.buildContent();
        prompt.quantityBox.setSelectedItem(Integer.valueOf(2));
        // The answer is read only after both calls, so the 2 chosen with true must still be what
        // the waiting thread gets after the later false call.
        prompt.onRebuyChosen(true);
        prompt.onRebuyChosen(false);
        // The 5-second bound makes a prompt that never answers fail the test instead of hanging
        // it.
        assertEquals(2, answer.get(5, TimeUnit.SECONDS).intValue());
    }

    /** A player's row joins the table he sits at; a player out sits at none. */
    @Test
    void onlyTheRowOfASeatedPlayerCanBeJoined() {
        Tournament t = sitAndGo();
        // Zero chips and a finishing place of 2 make this the player who is out.
        TournamentEntry out = new TournamentEntry("Out", 0, null);
        out.setPlace(2);
        t.addEntry(out);
        t.addEntry(new TournamentEntry("Seated", 1500, null));
        SeatSnapshot table = new SeatSnapshot();
        // Seat 3 holds the seated player, while seat 4 is the one acting, so the two values can be
        // told apart below.
        table.setPlayerName(3, "Seated");
        table.setActingSeat(4);
        t.getSeatSnapshots().add(table);

        TableViewerPanel viewer = new TableViewerPanel();
        viewer.setTournamentInfo(t);
        JTable rows = (JTable) findTable(viewer.buildContent());
        // Row 0 enables join although the seated player was added second, so the rows do not
        // simply follow the order of addEntry.
        rows.changeSelection(0, 0, false, false);
        assertTrue(viewer.getJoinButton().isEnabled());
        // Column 3 shows 4, the acting seat of the player's table, not his own seat 3.
        assertEquals(4, rows.getValueAt(0, 3));
        rows.changeSelection(1, 0, false, false);
        assertFalse(viewer.getJoinButton().isEnabled());
    }

    /**
     * Depth-first, returning the first JTable found in any nested container, or null when there is
     * none.
     */
    private static java.awt.Component findTable(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            java.awt.Component found = child instanceof JTable ? child
                    : child instanceof java.awt.Container ? findTable((java.awt.Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
