/*
 * Keeps the tournament state an online room reports and mirrors it in a registration panel. The
 * package-private on* methods take what the room reports, store what they must in volatile fields,
 * and hand the panel change to update. update runs that change later on the Swing event thread,
 * after showing the overlay the first time. The panel's buttons call the public methods, which
 * only send protocol messages through the room: nothing here changes until the room answers with
 * the matching on* call.
 */
package com.velravik.desktop.controller;

import javax.swing.SwingUtilities;

import com.server.secure.MessageProtocol;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.ui.dialog.TourneyRegistrationPanel;

/**
 * The registration for the tournament of an online tournament room: it keeps what the room says
 * of the tournament (its record, the entrants, whether it started) and shows it in the
 * {@link TourneyRegistrationPanel}, whose buttons register, unregister, start (the owner) or
 * cancel through the room.
 */
public class TournamentController {
    private final MessageProtocol protocol = new MessageProtocol();
    private final OnlineTable room;
    private final String userName;
    private final boolean owner;
    /**
     * Volatile, so values written by the room's calls are visible to whichever thread the panel
     * reads them on.
     */
    private volatile Tournament tournament;
    private volatile boolean running;
    private volatile boolean over;
    private TourneyRegistrationPanel panel;
    private boolean shown;

    public TournamentController(OnlineTable room, String userName, boolean owner) {
        this.room = room;
        this.userName = userName;
        this.owner = owner;
    }

    /** The panel, made when first needed, with the user as the entrant to highlight. */
    public synchronized TourneyRegistrationPanel getPanel() {
        // Created under the object lock, so concurrent first calls share one panel.
        if (panel == null) {
            panel = new TourneyRegistrationPanel(this);
            panel.setSelectedEntrant(userName);
        }
        return panel;
    }

    /** Shows the registration over the table, once. */
    public void showRegistration() {
        TourneyRegistrationPanel p = getPanel();
        // The flag keeps the overlay from being added twice, while the refresh runs on every call.
        if (!shown) {
            shown = true;
            AppController.getInstance().showOverlay(p);
        }
        p.refresh();
    }

    /** The tournament as the room last described it, or null before it did. */
    public Tournament getTournament() {
        return tournament;
    }

    public boolean isConnected() {
        return room.isConnected();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isRegistrationOpen() {
        // Closed once the tournament starts, and it stays closed after the end because over is
        // never cleared.
        return !running && !over;
    }

    /** Whether the user created the room and may start or cancel its tournament. */
    public boolean isOwner() {
        return owner;
    }

    public void startTournament() {
        // Only a request: running is set when the room's onStart arrives.
        room.send(protocol.tourneyStartRequest());
    }

    public void cancel() {
        room.send(protocol.tourneyCancelMessage());
    }

    /** Registers the user for the tournament, or takes the registration back. */
    public void setRegistered(boolean registered) {
        // Nothing changes locally; the entrant list changes when the room's onRegister arrives.
        room.send(protocol.cRegisterMessage(registered));
    }

    // ---- what the room says

    void onTourneyInfo(Tournament t) {
        tournament = t;
        update(p -> p.refresh());
    }

    void onRegister(String name, boolean registered) {
        update(p -> {
            if (registered) {
                p.addEntrant(name);
            } else {
                p.removeEntrant(name);
            }
        });
    }

    void onAllRegister(String[] names) {
        // Empty names are dropped before the panel sees them; for example {"p1", "", "p2"} gives
        // {"p1", "p2"}.
        String[] entrants = java.util.Arrays.stream(names).filter(n -> n.length() > 0).toArray(String[]::new);
        update(p -> p.addEntrants(entrants));
    }

    void onStartInfo(String value) {
        update(p -> p.setWaitingMessage(value));
    }

    void onStart() {
        // Set before the panel update is queued, so isRegistrationOpen is already false before the
        // panel closes.
        running = true;
        update(p -> p.close(true));
    }

    void onOver() {
        running = false;
        over = true;
        update(p -> p.refresh());
    }

    private void update(java.util.function.Consumer<TourneyRegistrationPanel> change) {
        SwingUtilities.invokeLater(() -> {
            // Any message from the room opens the registration, even if the user never asked for
            // it.
            if (!shown) {
                showRegistration();
            }
            change.accept(getPanel());
        });
    }
}
