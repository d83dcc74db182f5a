/*
 * Builds the table screen. The canvas and a dialog overlay are stacked in a layered pane, with the
 * action controls below them. The canvas reports right clicks on seats to showSeatMenu and reports
 * its changes to the controls. A 150 ms timer keeps the bet panel and the controls in step with
 * the table, because the user's turn is only seen by polling. Overlay dialogs are pushed with
 * showOverlay and end with overlayClosed, which hides the overlay once it is empty and gives focus
 * back to the canvas.
 */
package com.velravik.desktop.ui.betting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

import com.velravik.desktop.app.AppContext;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.ui.betting.panel.SeatPanel;
import com.velravik.desktop.ui.control.ActionControls;
import com.velravik.desktop.ui.control.actions.ChangeOpponentAction;
import com.velravik.desktop.ui.control.actions.ClearSeatAction;
import com.velravik.desktop.ui.control.actions.CreateOpponentAction;
import com.velravik.desktop.ui.control.actions.EditOpponentAction;
import com.velravik.desktop.ui.control.actions.IgnorePlayerAction;
import com.velravik.desktop.ui.control.actions.ReloadBankrollAction;
import com.velravik.desktop.ui.control.actions.RequestChipsAction;
import com.velravik.desktop.ui.control.actions.ShowInPlayersTabAction;
import com.velravik.desktop.ui.control.actions.ShowPgoRatingsAction;
import com.velravik.desktop.ui.control.actions.ShowWeightsAction;
import com.velravik.desktop.ui.control.actions.StandUpAction;
import com.velravik.desktop.ui.dialog.BasePanel;
import com.velravik.desktop.ui.dialog.OverlayPanel;

/**
 * The table screen of the main window, and its table panel: the table canvas with the overlay for
 * the table dialogs laid over it, and the action controls under it. A right click on a seat opens
 * the seat's actions.
 */
public class TableWindow extends JPanel {

    private final AppController controller;
    /**
     * Created when the field is initialised, before the constructor body, so the controls can be
     * given it.
     */
    private final AppContext canvas = new AppContext();
    private final OverlayPanel overlay;
    private final ActionControls controls;

    public TableWindow(AppController controller) {
        super(new BorderLayout());
        this.controller = controller;
        overlay = new OverlayPanel(controller);
        // Hidden until the first dialog is shown, so clicks reach the canvas underneath.
        overlay.setVisible(false);
        controls = new ActionControls(controller, canvas);
        JLayeredPane layers = new JLayeredPane();
        Dimension size = canvas.getPreferredSize();
        layers.setPreferredSize(size);
        // A layered pane has no layout manager, so both layers need explicit bounds, here both
        // equal to the canvas's preferred size.
        canvas.setBounds(0, 0, size.width, size.height);
        overlay.setBounds(0, 0, size.width, size.height);
        layers.add(canvas, JLayeredPane.DEFAULT_LAYER);
        // The palette layer lies above the default layer, so dialogs are drawn over the canvas.
        layers.add(overlay, JLayeredPane.PALETTE_LAYER);
        add(layers, BorderLayout.CENTER);
        add(controls, BorderLayout.SOUTH);
        canvas.setSeatMenu(this::showSeatMenu);
        canvas.setChangeListener(controls::update);
        // The footer's action raises by the amount now set in the canvas's bet amount.
        canvas.getFooter().addActionListener(e -> controls.raise(canvas.getBetAmount().getAmount()));
        // The turn of the user is seen by watching the table.
        new Timer(150, e -> {
            canvas.updateBetPanel();
            controls.update();
        }).start();
    }

    public AppContext getTableCanvas() {
        return canvas;
    }

    public ActionControls getActionControls() {
        return controls;
    }

    public OverlayPanel getOverlay() {
        return overlay;
    }

    /** Shows a dialog over the table. */
    public void showOverlay(BasePanel panel) {
        overlay.setVisible(true);
        // The overlay is made visible before the dialog is pushed.
        overlay.pushOverlay(null, panel);
        overlay.repaint();
    }

    /** Hides the overlay once its last dialog closed. */
    public void overlayClosed() {
        // The overlay stays visible while any dialog is still stacked on it.
        if (overlay.getComponentCount() == 0) {
            overlay.setVisible(false);
        }
        // Focus goes back to the canvas, so its keys work again once a dialog closes.
        canvas.requestFocusInWindow();
        repaintAll();
    }

    public boolean isOverlayShown() {
        return overlay.isVisible();
    }

    // ---- the table panel

    public SeatPanel getSeat(int seat) {
        // The seat index must lie within the canvas's seat array.
        return canvas.seats[seat];
    }

    public boolean isLimitGame() {
        HandState hs = canvas.getHandState();
        // With no hand state yet, the game counts as a limit game.
        return hs == null || !hs.isNoLimit();
    }

    /** Shows the seats as they are now. */
    public void refreshSeats() {
        controls.update();
        canvas.repaint();
    }

    public void repaintAll() {
        controls.update();
        repaint();
        canvas.repaint();
    }

    public void refresh() {
        repaintAll();
    }

    /** The actions of a seat: seat, create or edit an opponent, clear the seat, its chips. */
    private void showSeatMenu(int seat, MouseEvent e) {
        Seat table = controller.getTable();
        // Nothing opens when there is no table, when the seat lies beyond the hand's seat count,
        // or while a dialog covers the table.
        if (table == null || seat >= table.getHandState().getNumSeats() || isOverlayShown()) {
            return;
        }
        boolean occupied = table.isSeatOccupied(seat);
        boolean user = seat == canvas.getHeroSeat();
        JPopupMenu menu = new JPopupMenu();
        // The user's own seat gets no opponent entries.
        if (!user) {
            JMenu change = new JMenu(Messages.getString("Table.SeatOpponent"));
            List<Opponent> opponents = controller.getProfiles().getOpponents();
            for (Opponent o : opponents) {
                // Only opponents whose limit flag matches the current game are listed; in a
                // no-limit game, for example, only those whose isLimitPlayer is false appear.
                if (o.isLimitPlayer() == isLimitGame()) {
                    change.add(new ChangeOpponentAction(seat, o));
                }
            }
            // The submenu stays in the menu but is disabled when it would be empty or while
            // seating is locked.
            change.setEnabled(change.getItemCount() > 0 && !controller.isSeatingLocked());
            menu.add(change);
            menu.add(new CreateOpponentAction(seat));
            // Editing and clearing are offered only for a seat that holds a player.
            if (occupied) {
                menu.add(new EditOpponentAction(seat));
                menu.add(new ClearSeatAction(seat));
            }
        }
        if (occupied) {
            menu.add(new ReloadBankrollAction(seat));
            menu.addSeparator();
            menu.add(new ShowWeightsAction(seat));
            menu.add(new RequestChipsAction(seat));
            menu.add(new StandUpAction(seat));
            menu.add(new IgnorePlayerAction(seat));
            // These two entries are offered only while the controller is online.
            if (controller.isOnline()) {
                menu.add(new ShowInPlayersTabAction(seat));
                menu.add(new ShowPgoRatingsAction(seat));
            }
        }
        // The menu opens at the click's position on the canvas.
        menu.show(canvas, e.getX(), e.getY());
    }
}
