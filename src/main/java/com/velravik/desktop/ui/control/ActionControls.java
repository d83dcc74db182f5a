/*
 * Drives the user's moves at the table. The fold, call/check and bet/raise buttons hand an action
 * to the user's player object, but only while the view says the hero is to act. update() relabels
 * and enables the buttons from the hero's amount to call and the hand state, and every click calls
 * it again afterwards. A bet or raise at a limit table uses the minimum raise, while at a no-limit
 * table it opens the raise prompt over the table, which answers later through raise(double).
 */
package com.velravik.desktop.ui.control;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import com.biotools.meerkat.Action;
import com.velravik.desktop.ai.players.HumanPlayer;
import com.velravik.desktop.app.AppContext;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.ui.dialog.RaisePrompt;

/**
 * The buttons under the table: fold, check or call, and bet or raise, enabled while the table
 * waits for the user, who answers through them; and the button that starts or pauses the dealing.
 * A raise at a no-limit table asks for its amount in the {@link RaisePrompt}.
 */
public class ActionControls extends JPanel {

    private final AppController controller;
    /**
     * The table view's state: the hero's seat, whether the hero is to act, the hand state, the bet
     * field and the table.
     */
    private final AppContext canvas;
    private final JButton foldButton = new JButton(Messages.getString("Table.Fold"));
    private final JButton callButton = new JButton(Messages.getString("Table.Check"));
    private final JButton raiseButton = new JButton(Messages.getString("Table.Bet"));
    private final JButton dealButton = new JButton(Messages.getString("Table.Deal"));

    public ActionControls(AppController controller, AppContext canvas) {
        super(new FlowLayout(FlowLayout.CENTER, 12, 6));
        this.controller = controller;
        this.canvas = canvas;
        foldButton.addActionListener(e -> fold());
        callButton.addActionListener(e -> call());
        raiseButton.addActionListener(e -> raiseClicked());
        // One button starts and pauses the dealing, and its label is refreshed right after the
        // toggle.
        dealButton.addActionListener(e -> {
            if (controller.isDealing()) {
                controller.pauseGame();
            } else {
                controller.startGame();
            }
            update();
        });
        add(foldButton);
        add(callButton);
        add(raiseButton);
        add(dealButton);
        update();
    }

    /**
     * The hero's amount to call, or 0 when the seat has no player state; 0 turns the call into a
     * check and the raise into a bet.
     */
    private double toCall() {
        PlayerState p = canvas.getPlayerState(canvas.getHeroSeat());
        return p == null ? 0 : p.getAmountToCall();
    }

    /** Sets the buttons for the turn: enabled while the table waits for the user. */
    public void update() {
        boolean turn = canvas.isHeroToAct();
        HandState hs = canvas.getHandState();
        // Outside the user's turn the amount counts as 0, so the idle buttons read Check and Bet.
        double toCall = turn ? toCall() : 0;
        foldButton.setEnabled(turn);
        callButton.setEnabled(turn);
        // The hand state is asked only during the user's turn, because the && stops before it
        // otherwise.
        raiseButton.setEnabled(turn && hs.canRaise(canvas.getHeroSeat()));
        callButton.setText(toCall > 0 ? Messages.format("Action.CallPattern", AmountDisplay.formatAmount(toCall))
                : Messages.getString("Table.Check"));
        raiseButton.setText(Messages.getString(toCall > 0 ? "Table.Raise" : "Table.Bet"));
        dealButton.setText(Messages.getString(controller.isDealing() ? "Table.Pause" : "Table.Deal"));
        // Dealing can't be started or paused without a table, nor during a tournament.
        dealButton.setEnabled(canvas.getTable() != null && !controller.isTournament());
    }

    private void respond(Action action) {
        HumanPlayer user = controller.getUser();
        // A click that comes when no user player exists or when it is not the hero's turn is
        // dropped.
        if (user == null || !canvas.isHeroToAct()) {
            return;
        }
        // The view learns that the hero acted before the action goes on, and the buttons are
        // refreshed afterwards so that they switch off.
        canvas.heroActed();
        user.respond(action);
        update();
    }

    public void fold() {
        respond(Action.foldAction(toCall()));
    }

    public void call() {
        double toCall = toCall();
        // A call carries the amount to call, while a check carries no amount.
        respond(toCall > 0 ? Action.callAction(toCall) : Action.checkAction());
    }

    /** Bets, or raises by the amount on top of the call. */
    public void raise(double amount) {
        double toCall = toCall();
        // With 2 to call and an amount of 4, the raise action gets 2 and 4; with nothing to call,
        // the amount becomes a plain bet.
        respond(toCall > 0 ? Action.raiseAction(toCall, amount) : Action.betAction(amount));
    }

    /** A limit raise is the bet size; a no-limit raise asks for its amount. */
    private void raiseClicked() {
        HandState hs = canvas.getHandState();
        if (hs == null || !canvas.isHeroToAct()) {
            return;
        }
        if (!hs.isNoLimit()) {
            // At a limit table the bet size is fixed, so no prompt is shown.
            raise(hs.getMinRaise());
            return;
        }
        PlayerState p = hs.getPlayerState(canvas.getHeroSeat());
        // The prompt starts at the larger of the bet field's amount and the minimum raise, e.g. 3
        // and 5 give 5.
        controller.showOverlay(new RaisePrompt(p, Math.max(canvas.getBetAmount().getAmount(), hs.getMinRaise())));
    }
}
