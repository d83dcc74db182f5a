/*
 * Draws the poker table on an 800 by 600 canvas and follows one table's events as its observer.
 * The table calls the event methods on its own dealing thread. Each event hands its changes to the
 * Swing event thread through invokeAndWait and then sleeps for actionDelay, so the dealing thread
 * waits while the user watches. Painting reads the live hand state through getHandState and never
 * locks it. A drawing failure is swallowed so that the next repaint can try again. The bet panel
 * is shown only while the user's seat is to act at a no-limit table and may raise. The typed bet
 * amount and the footer text are kept in step through refresh.
 */
package com.velravik.desktop.app;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.GameObserver;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.Player;
import com.velravik.desktop.ai.players.HumanPlayer;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.ui.animation.BetChipAnimation;
import com.velravik.desktop.ui.animation.ChipAnimation;
import com.velravik.desktop.ui.animation.DealAnimation;
import com.velravik.desktop.ui.animation.PotRakeLabel;
import com.velravik.desktop.ui.animation.RenderQueue;
import com.velravik.desktop.ui.animation.TableSettings;
import com.velravik.desktop.ui.animation.ToggleLabel;
import com.velravik.desktop.ui.betting.panel.AbstractComponent;
import com.velravik.desktop.ui.betting.panel.BetAmount;
import com.velravik.desktop.ui.betting.panel.BetPanel;
import com.velravik.desktop.ui.betting.panel.CardView;
import com.velravik.desktop.ui.betting.panel.Fonts;
import com.velravik.desktop.ui.betting.panel.Footer;
import com.velravik.desktop.ui.betting.panel.SeatPanel;
import com.velravik.desktop.ui.control.AmountDisplay;

/**
 * The table canvas and the context of the table view: it draws the table that is shown (felt,
 * board, pot, seats and cards), the chips, the dealer button and the labels through its
 * {@link RenderQueue}, and the bet panel of the user's seat. It follows the table's events, which
 * come from the thread that deals, and paces them so that the user can follow the play. The static
 * helpers set and reset quality rendering hints.
 */
public class AppContext extends JComponent implements GameObserver {

    public static final int CANVAS_WIDTH = 800, CANVAS_HEIGHT = 600;
    /**
     * The middle of the oval that seats, board, felt and pot text are placed around.
     */
    private static final Point CENTER = new Point(400, 265);

    /** Milliseconds the table waits after a computer player's action, and between hands. */
    public static int actionDelay = 500;

    /** The seats of the canvas. */
    public SeatPanel[] seats = new SeatPanel[HandState.MAX_SEATS];
    public boolean compactLayout;
    /** The chips in the middle: the pot of the rounds before this one. */
    public double betAmount;
    /** The text of the corner label, or null. */
    public String toggleText;

    /**
     * Started at the end of the constructor; paintComponent draws it after the seats.
     */
    private final RenderQueue renderQueue;
    private final BetAmount bet = new BetAmount();
    private final ChipAnimation potChips = new ChipAnimation();
    private final DealAnimation button = new DealAnimation();
    private final Footer footer = new Footer();
    private final BetPanel betPanel;
    /**
     * Filled by the bet panel in the constructor; mouse events go to each of these in turn.
     */
    private final List<AbstractComponent> components = new ArrayList<AbstractComponent>();
    /**
     * Volatile because the dealing thread reads these fields too: getHeroSeat, for one, is called
     * from actionEvent on that thread.
     */
    private volatile Seat table;
    private volatile HumanPlayer user;
    /**
     * The seat that acted last, or -1 after a street or a new hand. It lets isHeroToAct ignore the
     * user's turn once the user has answered, before the hand state moves on.
     */
    private volatile int lastActor = -1;
    /**
     * Remembers the last shown state, so updateBetPanel changes the panel only when the state
     * flips.
     */
    private boolean betPanelShown;
    private boolean rakeShown;
    private BiConsumer<Integer, MouseEvent> seatMenu;
    private Runnable changeListener;

    public static void applyQualityHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }

    public static void resetQualityHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
    }

    /**
     * Aliases of the two methods above, with the same effect.
     */
    public static void applyRenderingHints(Graphics2D g) { applyQualityHints(g); }
    public static void setRenderHints(Graphics2D g) { applyQualityHints(g); }
    public static void restoreRenderingHints(Graphics2D g) { resetQualityHints(g); }
    public static void resetRenderHints(Graphics2D g) { resetQualityHints(g); }

    public AppContext() {
        setPreferredSize(new Dimension(CANVAS_WIDTH, CANVAS_HEIGHT));
        setFocusable(true);
        for (int i = 0; i < seats.length; i++) {
            // Seat 0 at the bottom, left of the middle, the others clockwise around the oval.
            double a = Math.PI / 2 + Math.PI / seats.length + 2 * Math.PI * i / seats.length;
            int x = CENTER.x + (int) (330 * Math.cos(a));
            int y = CENTER.y + (int) (205 * Math.sin(a));
            // The anchor and button points use smaller ellipses on the same angle, so bets and the
            // dealer button sit between the seat and the middle.
            Point anchor = new Point(CENTER.x + (int) (200 * Math.cos(a)) - 10, CENTER.y + (int) (115 * Math.sin(a)));
            Point buttonPoint = new Point(CENTER.x + (int) (255 * Math.cos(a)) + 22, CENTER.y + (int) (150 * Math.sin(a)) - 10);
            seats[i] = new SeatPanel(i, new Point(x, y), anchor, buttonPoint);
        }
        renderQueue = new RenderQueue(this);
        DealAnimation.loadImages(renderQueue);
        renderQueue.register(potChips);
        for (int i = 0; i < seats.length; i++) {
            renderQueue.register(new BetChipAnimation(i));
        }
        renderQueue.register(button);
        renderQueue.register(new PotRakeLabel());
        renderQueue.register(new ToggleLabel());
        betPanel = new BetPanel(this, footer, 625, 592);
        // The bet panel adds its controls to this list, and then each one is registered so the
        // render queue draws it.
        betPanel.addComponents(components);
        for (AbstractComponent c : components) {
            renderQueue.register(c);
        }
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                // A right click or popup trigger opens the seat menu and is not passed to the
                // controls.
                if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                    openSeatMenu(e);
                    return;
                }
                for (AbstractComponent c : components) {
                    c.handlePress(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Iterates over a copy, so a control that changes the list while it handles the
                // release does not break the loop.
                for (AbstractComponent c : new ArrayList<AbstractComponent>(components)) {
                    c.handleRelease(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                for (AbstractComponent c : components) {
                    c.handleHover(e.getX(), e.getY());
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                typeBet(e.getKeyChar());
            }
        });
        // Started last, once every animation and control is registered.
        renderQueue.start();
    }

    // ---- the table shown

    /** Shows the table and follows its events; the user's seat is the one the user's player sits at. */
    public void setTable(Seat newTable, HumanPlayer newUser) {
        Seat old = table;
        // Setting the same table and user again is a no-op, so this view is never added twice as
        // an observer.
        if (old == newTable && user == newUser) {
            return;
        }
        if (old != null && old != newTable) {
            // The old table stops notifying this view before the new one starts.
            old.getObservers().remove(this);
        }
        table = newTable;
        user = newUser;
        lastActor = -1;
        rakeShown = false;
        // The panels are cleared so that nothing from the old table's hand stays on screen.
        for (SeatPanel s : seats) {
            s.setTable(newTable);
            s.setBet(0);
            s.setLastAction(null);
        }
        betAmount = 0;
        if (newTable != null) {
            newTable.addGameObserver(this);
            // The button is placed at once; later moves come from gameStartEvent.
            button.setSource(newTable.getButtonSeat());
        }
        updateBetPanel();
        repaint();
    }

    public Seat getTable() {
        return table;
    }

    public HandState getHandState() {
        // Read into a local once, so a concurrent setTable cannot swap the table between the null
        // check and the call.
        Seat t = table;
        return t == null ? null : t.getHandState();
    }

    public PlayerState getPlayerState(int seat) {
        HandState hs = getHandState();
        return (hs == null || seat < 0) ? null : hs.getPlayerState(seat);
    }

    /** The seat of the user's player at the table shown, or -1. */
    public int getHeroSeat() {
        Seat t = table;
        HumanPlayer u = user;
        if (t == null || u == null) {
            return -1;
        }
        // Finds the seat by identity: the seat whose player is this exact HumanPlayer.
        for (int i = 0; i < HandState.MAX_SEATS; i++) {
            Player p = t.getPlayer(i);
            if (p == u) {
                return i;
            }
        }
        return -1;
    }

    /** True while the table waits for the user's action. */
    public boolean isHeroToAct() {
        Seat t = table;
        int hero = getHeroSeat();
        if (t == null || hero < 0 || !t.isHandActive()) {
            return false;
        }
        HandState hs = t.getHandState();
        PlayerState p = hs.getPlayerState(hero);
        // lastActor != hero covers the moment after the user's answer, when the hand still shows
        // the hero as the current player. All-in players and a hand with one player left get no
        // turn.
        return hs.getCurrentPlayerSeat() == hero && lastActor != hero && p != null && p.isActive()
                && !p.isAllIn() && hs.getNumActivePlayers() > 1;
    }

    /** The user has answered: the controls wait for the next turn. */
    public void heroActed() {
        // Marks the hero as the last actor, so isHeroToAct turns false and updateBetPanel hides
        // the panel.
        lastActor = getHeroSeat();
        updateBetPanel();
    }

    public BetAmount getBetAmount() {
        return bet;
    }

    public Footer getFooter() {
        return footer;
    }

    public RenderQueue getRenderQueue() {
        return renderQueue;
    }

    /** The game state the labels read: this view. */
    public AppContext getGameState() {
        return this;
    }

    /** Whether a rake was taken from the pot of the hand shown. */
    public boolean isRakeShown() {
        return rakeShown;
    }

    /** The pot the labels read. */
    public HandState getPotState() {
        return getHandState();
    }

    public void setSeatMenu(BiConsumer<Integer, MouseEvent> seatMenu) {
        this.seatMenu = seatMenu;
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    // ---- the bet panel

    /** Repaints the bet amount and tells the controls. */
    public void refresh() {
        updateFooter();
        if (changeListener != null) {
            changeListener.run();
        }
        repaint();
    }

    /** The user clicked the amount: the bet is typed from now on. */
    public void clearSelection() {
        bet.startEditing();
        requestFocusInWindow();
        repaint();
    }

    private void typeBet(char c) {
        if (!bet.isEditing()) {
            return;
        }
        // Escape throws away the typed text; Enter commits it; any other key is added to the text.
        if (c == KeyEvent.VK_ESCAPE) {
            bet.reset();
        } else if (c == '\n' || c == '\r') {
            // The typed value is read before reset clears it. A negative value is ignored, and so
            // is the case with no hero seat.
            double typed = bet.getTypedValue();
            PlayerState p = getPlayerState(getHeroSeat());
            bet.reset();
            if (typed >= 0 && p != null) {
                double total = AmountDisplay.fromBigBlinds(typed);
                // The typed total is stored as the part above the call, and updateFooter adds the
                // call back. For a total of 12, with 2 committed and 4 to call, the stored amount
                // is 6, and the footer again shows 2 + 4 + 6 = 12.
                bet.setAmount(total - AmountDisplay.getCommittedBetAmount(p, getHandState()) - p.getAmountToCall());
            }
        } else {
            bet.type(c);
        }
        refresh();
    }

    /** Shows the bet panel while the user is to act at a no-limit table and may raise. */
    public void updateBetPanel() {
        HandState hs = getHandState();
        // isHeroToAct is checked first and is false when there is no hand, so a null hand state is
        // never read here.
        boolean show = isHeroToAct() && hs.isNoLimit() && hs.canRaise(getHeroSeat());
        if (show != betPanelShown) {
            betPanelShown = show;
            if (show) {
                // The amount is reset to the minimum raise only when the panel appears, not on
                // every event while it stays open.
                bet.reset();
                bet.setAmount(hs.getMinRaise());
            }
            betPanel.setPanelVisible(show);
            updateFooter();
            repaint();
        }
    }

    private void updateFooter() {
        PlayerState p = getPlayerState(getHeroSeat());
        if (p == null) {
            return;
        }
        // The footer shows the full total: committed chips, plus the call, plus the bet amount. It
        // reads "raise to" when there is something to call and "bet" when there is not.
        double total = AmountDisplay.getCommittedBetAmount(p, getHandState()) + p.getAmountToCall() + bet.getAmount();
        footer.setActionCommand(Messages.format(p.getAmountToCall() > 0 ? "Action.RaiseToPattern" : "Action.BetPattern",
                AmountDisplay.formatAmount(total)));
    }

    // ---- the canvas

    public int getCanvasWidth() {
        // Before layout the size is zero, so the fixed canvas size is used, and the snapshot and
        // paint still get a real area.
        return getWidth() > 0 ? getWidth() : CANVAS_WIDTH;
    }

    public int getCanvasHeight() {
        return getHeight() > 0 ? getHeight() : CANVAS_HEIGHT;
    }

    /** A picture of the table as it is drawn now. */
    public Image getCanvasImage() {
        // An RGB image with no alpha, drawn through the same paint code as the screen.
        BufferedImage image = new BufferedImage(getCanvasWidth(), getCanvasHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        paintComponent(g);
        g.dispose();
        return image;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Works on a copy, so the hints set here do not leak to the caller's graphics; the finally
        // block disposes the copy.
        Graphics2D g = (Graphics2D) g0.create();
        try {
            applyQualityHints(g);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            HandState hs = getHandState();
            paintFelt(g, hs != null && hs.isNoLimit());
            if (hs != null) {
                paintBoard(g, hs);
                int hero = getHeroSeat();
                HumanPlayer u = user;
                for (int i = 0; i < hs.getNumSeats() && i < seats.length; i++) {
                    Card[] shown = null;
                    // Only the hero's own cards are passed face up, and only while the hero is
                    // still in the hand.
                    if (i == hero && u != null && u.getCard1() != null && hs.inGame(i)) {
                        shown = new Card[] {u.getCard1(), u.getCard2()};
                    }
                    boolean toAct = table.isHandActive() && hs.getCurrentPlayerSeat() == i && hs.isActive(i);
                    seats[i].paint(g, hs, shown, toAct);
                }
            }
            renderQueue.paint(g);
        } catch (RuntimeException e) {
            // The dealing thread changed the table while it was drawn; the next frame draws it again.
        } finally {
            g.dispose();
        }
    }

    /**
     * Three layers are drawn: the carpet over the whole canvas, the rail in a 720 by 460 oval and
     * the felt in a 670 by 410 oval, both centred on CENTER. A missing image is replaced by a
     * plain colour.
     */
    private void paintFelt(Graphics2D g, boolean noLimit) {
        int w = getCanvasWidth();
        int h = getCanvasHeight();
        TableSettings settings = TableSettings.instance;
        paintImage(g, settings.getCarpet(noLimit), null, new Color(60, 20, 25), 0, 0, w, h);
        Shape rail = new Ellipse2D.Double(CENTER.x - 360, CENTER.y - 230, 720, 460);
        paintImage(g, settings.getTable(noLimit), rail, new Color(100, 65, 30), 0, 0, w, h);
        Shape felt = new Ellipse2D.Double(CENTER.x - 335, CENTER.y - 205, 670, 410);
        paintImage(g, settings.getFelt(noLimit), felt, new Color(30, 110, 50), 0, 0, w, h);
        g.setColor(new Color(0, 0, 0, 90));
        g.setStroke(new BasicStroke(3f));
        g.draw(felt);
        g.setStroke(new BasicStroke(1f));
    }

    private static void paintImage(Graphics2D g, Image image, Shape clip, Color fallback, int x, int y, int w, int h) {
        // A copy again, so the clip applies to this one image only.
        Graphics2D g2 = (Graphics2D) g.create();
        if (clip != null) {
            g2.clip(clip);
        }
        if (image != null) {
            g2.drawImage(image, x, y, w, h, null);
        } else {
            g2.setColor(fallback);
            g2.fillRect(x, y, w, h);
        }
        g2.dispose();
    }

    private void paintBoard(Graphics2D g, HandState hs) {
        Hand board = hs.getBoard();
        int w = 46, h = 64, gap = 6;
        // Five card slots are centred even when fewer cards are out: (5 * 46 + 4 * 6) / 2 = 127,
        // so x0 = 273, and the cards sit from y = 195.
        int x0 = CENTER.x - (5 * w + 4 * gap) / 2;
        int y = CENTER.y - 70;
        // The board is indexed from 1, so card i goes in slot i - 1.
        for (int i = 1; board != null && i <= board.size(); i++) {
            CardView.paintCard(g, board.getCard(i), x0 + (i - 1) * (w + gap), y, w, h, Fonts.cardFont.deriveFont(20f));
        }
        double pot = hs.getTotalPotSize();
        if (pot > 0) {
            String text = Messages.format("Table.PotPattern", AmountDisplay.formatAmount(pot));
            g.setFont(Fonts.potFont);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.WHITE);
            // Centred 22 pixels below the cards, at y = 195 + 64 + 22 = 281.
            g.drawString(text, CENTER.x - fm.stringWidth(text) / 2, y + h + 22);
        }
    }

    private void openSeatMenu(MouseEvent e) {
        if (seatMenu == null) {
            return;
        }
        for (SeatPanel s : seats) {
            // The first seat whose box contains the click gets the menu; a click outside every box
            // does nothing.
            if (s.getBox().contains(e.getPoint())) {
                seatMenu.accept(s.getSeat(), e);
                return;
            }
        }
    }

    // ---- the table's events, on the dealing thread

    /** Runs the change on the event thread and waits for it, so that it sees the table as it is now. */
    private void onEventThread(Runnable change) {
        // Runs the change directly when already on the event thread, because invokeAndWait cannot
        // be called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            change.run();
            return;
        }
        try {
            // Blocks the dealing thread until the change is done, so the next event sees this one
            // applied.
            SwingUtilities.invokeAndWait(change);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // A failure inside the change is reported, and the dealing thread carries on.
            Messages.error("table view: " + e.getCause());
        }
    }

    private static void pause(int millis) {
        // Only the dealing thread sleeps. On the event thread the sleep is skipped, so painting
        // and input never freeze.
        if (millis > 0 && !SwingUtilities.isEventDispatchThread()) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void gameStartEvent(GameInfo gameInfo) {
        onEventThread(() -> {
            for (SeatPanel s : seats) {
                s.setBet(0);
                s.setLastAction(null);
            }
            betAmount = 0;
            potChips.resetProgress();
            rakeShown = false;
            lastActor = -1;
            // The cast assumes the table passes a HandState as the GameInfo.
            button.moveTo(((HandState) gameInfo).getButtonSeat());
            repaint();
        });
    }

    @Override
    public void dealHoleCardsEvent() {
        onEventThread(this::refresh);
    }

    @Override
    public void actionEvent(int seat, Action action) {
        onEventThread(() -> {
            PlayerState p = getPlayerState(seat);
            if (p != null) {
                seats[seat].setBet(p.getAmountInPotThisRound());
                seats[seat].setLastAction(action.isFold() ? Messages.getString("Table.Fold")
                        : action.getType() == 1 ? Messages.getString("Table.Check")
                        : AmountDisplay.formatAction(action, p.getAmountInPotThisRound()));
            }
            lastActor = seat;
            // Read after every action, so the rake label follows the pot as it changes.
            rakeShown = getHandState().getRake() > 0;
            updateBetPanel();
            refresh();
        });
        // Only other players' actions are paced; after the user's own action the deal goes on at
        // once.
        if (seat != getHeroSeat()) {
            pause(actionDelay);
        }
    }

    @Override
    public void stageEvent(int stage) {
        // Stage 0 starts preflop, when there are no bets from an earlier street to gather.
        if (stage == 0) {
            return;
        }
        onEventThread(() -> {
            collectBets();
            lastActor = -1;
            updateBetPanel();
            refresh();
        });
        // The pause lets the bets visibly reach the pot before the next street's cards are shown.
        pause(actionDelay);
    }

    /** Moves the bets of the round to the pot. */
    private void collectBets() {
        for (SeatPanel s : seats) {
            if (s.getBet() > 0) {
                ((BetChipAnimation) s.animation).collectToSeat(true);
            }
            s.setLastAction(null);
        }
        HandState hs = getHandState();
        // The middle chips show the whole pot after the bets are gathered; with no hand they show
        // 0.
        betAmount = hs == null ? 0 : hs.getTotalPotSize();
    }

    @Override
    public void showdownEvent(int seat, Card c1, Card c2) {
        onEventThread(this::refresh);
    }

    @Override
    public void winEvent(int seat, double amount, String handName) {
        // First the last bets are gathered into the pot, then after a pause the win is shown at
        // the winning seat and the pot chips are animated toward it.
        onEventThread(() -> {
            collectBets();
            updateBetPanel();
        });
        pause(actionDelay);
        onEventThread(() -> {
            seats[seat].setBet(amount);
            seats[seat].setLastAction(Messages.format("Table.WinsPattern", AmountDisplay.formatAmount(amount)));
            ((BetChipAnimation) seats[seat].animation).collectToPot(1.0);
            potChips.start();
            refresh();
        });
        pause(actionDelay);
    }

    @Override
    public void gameStateChanged() {
        onEventThread(this::refresh);
    }

    @Override
    public void gameOverEvent() {
        onEventThread(() -> {
            updateBetPanel();
            refresh();
        });
        // Waits three delays, so the result stays on screen before the next hand starts.
        pause(3 * actionDelay);
    }
}
