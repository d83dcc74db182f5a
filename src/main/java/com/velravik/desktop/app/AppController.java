/*
 * The main window of a desktop poker program. It opens itself on the event thread at start-up,
 * then holds the single table in play and switches its content between a main-menu card and a
 * table card. A cash table is built from a ring structure file, with the user in seat 0 and
 * matching opponent profiles beside. A daemon dealer thread plays hands until the dealing flag
 * drops, the table is replaced or a newer dealer takes over. Tournaments, online tables and saved
 * .tbl files all feed the same table field, so most actions first check isTournament or
 * OnlineTable to route elsewhere.
 */
package com.velravik.desktop.app;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.Licensing;
import com.velravik.desktop.g.activation.LicenseManager;
import com.velravik.desktop.ai.players.HumanPlayer;
import com.velravik.desktop.controller.LobbyController;
import com.velravik.desktop.controller.OnlineTable;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.game.TableSession;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.opponents.OpponentList;
import com.velravik.desktop.opponents.OpponentManager;
import com.velravik.desktop.rake.RakeModel;
import com.velravik.desktop.stats.MainFrame;
import com.velravik.desktop.tournament.CashBlinds;
import com.velravik.desktop.tournament.PlayerListener;
import com.velravik.desktop.tournament.TournamentRunner;
import com.velravik.desktop.tournament.TournamentStructure;
import com.velravik.desktop.ui.ScaledFrames;
import com.velravik.desktop.ui.betting.GameLog;
import com.velravik.desktop.ui.betting.TableWindow;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.dialog.BasePanel;
import com.velravik.desktop.ui.dialog.BuyInPrompt;
import com.velravik.desktop.ui.dialog.ProfileChooserPanel;
import com.velravik.desktop.ui.dialog.TournamentOverOverlay;
import com.velravik.desktop.ui.dialog.WelcomeDialog;
import com.velravik.desktop.ui.help.ChatView;

/**
 * The desktop program's main window, and the controller that the menus, actions, dialogs and
 * overlays reach through {@link #getInstance()}. {@link #launch} runs the start-up chain: the
 * messages and settings, the look and feel, the scaled frames, the profile backup and the
 * built-in update, the licence gate when licensing is on, the main window with its menu bar, the
 * profile chooser on the first run or else the welcome dialog, and the window's scaled content.
 */
public class AppController extends JFrame {

    /** The user preference that holds the chosen profile's name; absent before the first run. */
    public static final String PROFILE_KEY = "PROFILE";

    /** The key under which the main window's size is kept. */
    private static final String WINDOW_KEY = "MAIN_WINDOW";

    /**
     * The card names under which the two views sit in the CardLayout; showMainMenu and showTable
     * switch between them by these names.
     */
    private static final String MAIN_MENU_CARD = "mainMenu";
    private static final String TABLE_CARD = "table";

    /** The seat of the user at a new table, and how many computer players sit with the user. */
    private static final int USER_SEAT = 0, DEFAULT_OPPONENTS = 4;
    /** The seat entry of the user in a saved table. */
    private static final String USER_ENTRY = "*user*";

    /**
     * Volatile because it is set on the event thread in createMainWindow while launch and other
     * threads may read it through getInstance.
     */
    private static volatile AppController instance;

    /**
     * One CardLayout shared by the content panel; the main menu card is added in the constructor
     * and the table card later, by getTableWindow.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);

    /** The table in play; null while no game is open. */
    private volatile TableSession table;

    /**
     * Set by startTournament and cleared by the tournament-end callback on the event thread or by
     * abortTournament; isTournament also treats an online tournament table as a tournament.
     */
    private boolean tournamentRunning;

    /**
     * Created lazily by getTableWindow and null until then, which is why several methods check it
     * before use.
     */
    private TableWindow tableWindow;
    /**
     * Volatile because the dealer thread compares seats against it in userSeat; replaced for each
     * new cash game, tournament or online table.
     */
    private volatile HumanPlayer user;
    /**
     * The blinds of the local cash game; null for an online table, which makes promptBuyIn do
     * nothing and getDefaultBankroll fall back to 1000.
     */
    private CashBlinds cashGame;
    /**
     * Checked by the dealer loop before each hand, so clearing it stops dealing after the hand in
     * play rather than in the middle of it.
     */
    private volatile boolean dealing;
    /** The thread that deals at the table; an earlier one stops after its hand. */
    private volatile Thread dealerThread;
    /**
     * The table the last dealer thread was started for; a new dealer joins the previous one only
     * when both serve the same table.
     */
    private volatile TableSession dealerTable;
    private final OpponentList profiles = new OpponentList();
    private Opponent selectedOpponent;
    private TournamentRunner tournamentRunner;
    private LobbyController lobbyController;

    /**
     * Starts the program and returns once its main window is shown.
     *
     * @param args the command line, which the program does not use
     */
    public static void launch(String[] args) {
        // These steps run on the calling thread before any window exists; only the window steps
        // below move to the event thread.
        Messages.init();
        Launcher.applyLookAndFeel();
        ScaledFrames.initialize();
        ProfileBackup.backupProfile();
        BuiltinUpdater.updateBuiltins();
        // On the event thread, invokeAndWait would throw an Error, so the window is opened
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            openMainWindow();
            return;
        }
        try {
            // Blocks until openMainWindow returns, so launch returns only once the window is
            // shown.
            SwingUtilities.invokeAndWait(AppController::openMainWindow);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting; the queued window task may
            // still run later.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // Rethrows the exception raised inside openMainWindow as its cause, so the caller sees
            // the real failure rather than the wrapper.
            throw new IllegalStateException("the main window could not be opened", e.getCause());
        }
    }

    /** The steps of the start-up that run on the event thread. */
    private static void openMainWindow() {
        // The frame is created before the licence step because it is the owner passed to the
        // activation window.
        AppController frame = createMainWindow();
        if (Licensing.isLicensingOn()) {
            // Exits the program when there is no access and the user does not activate.
            LicenseManager.activate(frame,
                    Path.of(Messages.getUserSettingsDir()), Messages.getVersion(), Messages.getVersionCode());
        }
        showMainWindow(frame);
    }

    /** The steps of the start-up behind the licence gate: the menus, the profile or welcome step, the window. */
    static void showMainWindow(AppController frame) {
        // The title carries the profile name, so it is set again by selectProfile once a first-run
        // profile is chosen.
        frame.updateTitle();
        frame.setJMenuBar(Messages.isLiteEdition() ? new LiteMenu(frame) : new BaseMenu(frame));
        Preferences prefs = Messages.getPreferences();
        // No stored profile name means the program runs for the first time.
        if (prefs.getPreference(PROFILE_KEY) == null) {
            // Modal: returns once a profile is chosen, through selectProfile.
            new ProfileChooserPanel(frame);
        } else {
            WelcomeDialog.showWelcome(frame, false);
        }
        // The stored window size is read and written through the preference getInt and putInt
        // under WINDOW_KEY.
        ScaledFrames.installScaledContent(frame, frame.content, WINDOW_KEY, prefs::getInt, prefs::putInt);
        ImageLoader.centerOnScreen(frame);
        // Shown last, after sizing and centring, so the window first appears at its final place.
        frame.setVisible(true);
    }

    /** Makes the main window, still hidden, as the program's one; the steps of the start-up show it. */
    static AppController createMainWindow() {
        AppController frame = new AppController();
        // Set before any dialog runs, so code calling getInstance during start-up already finds
        // this frame.
        instance = frame;
        return frame;
    }

    /** The main window; null before {@link #launch}. */
    public static AppController getInstance() {
        return instance;
    }

    /** The main window, as the frame that owns the program's dialogs. */
    public static JFrame getMainFrame() {
        return instance;
    }

    private AppController() {
        setIconImage(Messages.appIcon);
        // Closing is routed through exit so the settings are saved; DO_NOTHING keeps Swing from
        // hiding the window on its own.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        // The size the content asks for before the scaled-content step applies a stored size.
        content.setPreferredSize(new Dimension(800, 600));
        content.add(createMainMenu(), MAIN_MENU_CARD);
        getContentPane().add(content, BorderLayout.CENTER);
    }

    /** The view shown while no game is open: the splash picture and a welcome line. */
    private JPanel createMainMenu() {
        // The splash picture depends on the edition; the welcome line is formatted with the
        // product name.
        JLabel label = new JLabel(Messages.format("Welcome.WelcomePattern", Messages.getProductName()),
                new ImageIcon(Messages.getResourcePath(Messages.isLiteEdition()
                        ? "pix/poki-splash-lite.png" : "pix/poki-splash.png")), SwingConstants.CENTER);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Product name, then " - " and the profile when one is stored, then the licence suffix; with
     * profile P1 the title starts "name - P1".
     */
    private String baseTitle() {
        String profile = Messages.getPreferences().getPreference(PROFILE_KEY);
        return Messages.getProductName() + (profile == null ? "" : " - " + profile)
                + LicenseManager.titleSuffix();
    }

    private void updateTitle() {
        setTitle(baseTitle());
    }

    // ---- the main window

    /** Shows the main menu in place of a table. */
    public void showMainMenu() {
        cards.show(content, MAIN_MENU_CARD);
    }

    /** Shows the wait cursor over the main window while a request is pending. */
    public void setBusy(boolean busy) {
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public boolean isDebug() {
        return Messages.isDebug();
    }

    // ---- the table

    /** The table screen, made when first needed. */
    public TableWindow getTableWindow() {
        // The first call creates the screen and adds it as the table card; later calls reuse it.
        if (tableWindow == null) {
            tableWindow = new TableWindow(this);
            content.add(tableWindow, TABLE_CARD);
        }
        return tableWindow;
    }

    /** The table panel, or null before a table was shown. */
    public TableWindow getTablePanel() {
        // Unlike getTableWindow, this never creates the screen, so callers must allow for null.
        return tableWindow;
    }

    /** The view of the main window that follows the theme. */
    public TableWindow getMainView() {
        return tableWindow;
    }

    /** The table canvas. */
    public AppContext getAppContext() {
        // Goes through getTableWindow, so asking for the canvas creates the table screen if it was
        // not made yet.
        return getTableWindow().getTableCanvas();
    }

    /** The table in play, or null while no game is open. */
    public Seat getTable() {
        return table;
    }

    /** The state of the game at the table in play, or null. */
    public HandState getGameInfo() {
        return table == null ? null : table.getGameSettings();
    }

    public HandState getGame() {
        return getGameInfo();
    }

    /** The player of the person at the computer. */
    public HumanPlayer getUser() {
        return user;
    }

    /** Shows the table, as the one the user plays at when the user's player sits there. */
    public void showTable(Seat shown) {
        // Only a TableSession becomes the table in play; other Seat kinds are shown without
        // replacing the table field.
        Runnable show = () -> {
            if (shown instanceof TableSession) {
                table = (TableSession) shown;
            }
            getTableWindow().getTableCanvas().setTable(shown, user);
            cards.show(content, TABLE_CARD);
            // Never null here, because getTableWindow above created it.
            tableWindow.repaintAll();
        };
        // The dealer thread may call this, so the work is moved to the event thread when needed.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /** Shows a dialog over the table. */
    public void showOverlay(BasePanel panel) {
        getTableWindow().showOverlay(panel);
    }

    public void overlayClosed() {
        if (tableWindow != null) {
            tableWindow.overlayClosed();
        }
    }

    /** Asks which game to play and opens a new table of it. */
    public void newGame() {
        // No new cash game may start while a tournament runs.
        if (isTournament()) {
            return;
        }
        Object[] games = {Messages.getString("Table.LimitGame"), Messages.getString("Table.NoLimitGame")};
        int choice = JOptionPane.showOptionDialog(this, Messages.getString("Table.ChooseGame"),
                Messages.getString("PokerAppMenu.NewGame"), JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, games, games[0]);
        // showOptionDialog returns -1 when the dialog is closed, 0 for the limit game and 1 for
        // the no-limit game.
        if (choice >= 0) {
            startCashGame(choice == 1, true);
        }
    }

    /**
     * Opens a ring-game table of the limit or no-limit structure, with the house's rake, the user
     * at the first seat and, when asked, computer opponents of that game in the next seats.
     */
    public void startCashGame(boolean noLimit, boolean withOpponents) {
        // Stops any dealer after its hand; the dealer loop also quits once the table field below
        // no longer matches its table.
        pauseGame();
        TournamentStructure structure = TournamentStructure.load(
                new File(Messages.getStructuresDir(), noLimit ? "RingNL.xml" : "RingL.xml"));
        CashBlinds blinds = new CashBlinds(structure);
        // Whether the blinds are no-limit comes from the structure file read, not from the
        // argument itself.
        blinds.setNoLimit(structure.isNoLimit());
        TableSession t = new TableSession();
        t.initialize();
        blinds.applyTo(t);
        t.setRake(RakeModel.loadModels().get(0));
        // cashGame and table are set before anyone is seated, because seatOpponent and
        // getDefaultBankroll read them.
        cashGame = blinds;
        table = t;
        user = new HumanPlayer();
        t.seatPlayer(USER_SEAT, getProfileName(), user);
        // The player manager may have added profiles since they were read.
        profiles.reload();
        if (withOpponents) {
            // Opponents fill seats 1 to 4: the check seat < 5 admits at most four, later profiles
            // are skipped, and so is any profile of the other game.
            int seat = USER_SEAT + 1;
            for (Opponent o : profiles.getOpponents()) {
                if (o.isNoLimit() == noLimit && seat < DEFAULT_OPPONENTS + 1) {
                    seatOpponent(o, seat++);
                }
            }
        }
        showTable(t);
    }

    private String getProfileName() {
        // Falls back to "Player" when no profile name is stored.
        return Messages.getPreferences().getPreference(PROFILE_KEY, "Player");
    }

    /** True while the table deals hand after hand. */
    public boolean isDealing() {
        return dealing;
    }

    /** Deals hand after hand until paused; a user without chips buys in first. */
    public void startGame() {
        TableSession t = table;
        // Nothing to deal without a table, while already dealing, during a tournament or at an
        // online table.
        if (t == null || dealing || isTournament() || t instanceof OnlineTable) {
            return;
        }
        int seat = userSeat();
        // A broke user is asked to buy in first; buyIn calls startGame again once chips are added.
        if (seat >= 0 && t.getPlayerState(seat).getBankRoll() <= 0) {
            promptBuyIn(seat);
            return;
        }
        dealing = true;
        t.abortDone();
        // Only a dealer of the same table is waited for, so two dealers never play one table at
        // once; a dealer of an older table stops by itself because its table is no longer the
        // current one.
        Thread previous = t == dealerTable ? dealerThread : null;
        Thread dealer = new Thread(() -> {
            if (previous != null) {
                try {
                    // Waits for the previous dealer's last hand; if interrupted, dealing is
                    // cleared and no hand is played.
                    previous.join();
                } catch (InterruptedException e) {
                    dealing = false;
                    return;
                }
            }
            deal(t);
        }, "Dealer");
        dealerThread = dealer;
        dealerTable = t;
        // A daemon thread, so an unfinished dealer does not keep the program running.
        dealer.setDaemon(true);
        dealer.start();
    }

    /** The dealing stops after the hand in play. */
    public void pauseGame() {
        dealing = false;
    }

    private void deal(TableSession t) {
        // Read once when dealing starts, so every hand of this run is recorded under the same game
        // name.
        CashBlinds blinds = cashGame;
        // Ends when dealing is paused, the table is replaced, or a newer dealer thread took over.
        while (dealing && t == table && Thread.currentThread() == dealerThread) {
            for (int i = 0; i < t.getHandState().getNumSeats(); i++) {
                // Broke computer players are topped up to the default stack before every hand; the
                // user's seat never is.
                if (i != userSeat() && t.isSeatOccupied(i) && t.getPlayerState(i).getBankRoll() <= 0) {
                    t.getPlayerState(i).setStack(getDefaultBankroll());
                }
            }
            int seat = userSeat();
            // A broke user stops the dealing, and the buy-in prompt is shown on the event thread.
            if (seat >= 0 && t.getPlayerState(seat).getBankRoll() <= 0) {
                dealing = false;
                SwingUtilities.invokeLater(() -> promptBuyIn(seat));
                break;
            }
            t.applyPendingSetup();
            // A false result ends the dealing; each hand played is added to the statistics with
            // the profile and game names.
            if (!t.playHand()) {
                dealing = false;
            } else {
                MainFrame.addPlayedHand(t.getHandState(), getProfileName(), blinds.getName(), null);
            }
        }
        // After the last hand, the seats are redrawn on the event thread.
        SwingUtilities.invokeLater(() -> {
            if (tableWindow != null) {
                tableWindow.refreshSeats();
            }
        });
    }

    /** The seat of the user at the table in play, or -1. */
    private int userSeat() {
        TableSession t = table;
        // Scans every seat and compares players by identity; with no table or no user the result
        // is -1.
        for (int i = 0; t != null && i < HandState.MAX_SEATS; i++) {
            if (t.getPlayer(i) == user && user != null) {
                return i;
            }
        }
        return -1;
    }

    /** Asks the user how many chips to bring to the seat. */
    public void promptBuyIn(int seat) {
        TableSession t = table;
        if (t == null || cashGame == null) {
            return;
        }
        HandState hs = t.getHandState();
        // Chips already on the table count as 0 when the seat is empty.
        double onTable = t.isSeatOccupied(seat) ? t.getPlayerState(seat).getBankRoll() : 0;
        showOverlay(new BuyInPrompt(seat, hs.getBigBlindSize(), onTable, cashGame.getMinBuyIn(),
                cashGame.getMaxBuyIn(), 0, false, hs.isNoLimit()));
    }

    /** The chips the user brings to the seat; -1 when the user declined, who then leaves the seat. */
    public void buyIn(int seat, double amount) {
        TableSession t = table;
        if (t instanceof OnlineTable) {
            // At an online table only a positive amount is forwarded; a decline changes nothing
            // here.
            if (amount > 0) {
                ((OnlineTable) t).buyIn(amount);
            }
            return;
        }
        if (t == null) {
            return;
        }
        // A negative amount is a decline; the seat is cleared only if it is the user's, holds no
        // chips and no hand is running.
        if (amount < 0) {
            if (seat == userSeat() && t.getPlayerState(seat).getBankRoll() <= 0 && canChangeSeats()) {
                t.clearSeat(seat);
            }
        } else if (t.isSeatOccupied(seat)) {
            // A buy-in of 0 adds nothing, so startGame finds the stack still empty and prompts
            // again.
            t.getPlayerState(seat).addChips(amount);
            startGame();
        }
        if (tableWindow != null) {
            tableWindow.refreshSeats();
        }
    }

    /** More chips for the seat: the user buys in again. */
    public void requestChips(int seat) {
        if (table instanceof OnlineTable) {
            ((OnlineTable) table).promptBuyIn(seat);
            return;
        }
        promptBuyIn(seat);
    }

    /** The user leaves the seat. */
    public void standUp() {
        if (table instanceof OnlineTable) {
            ((OnlineTable) table).standUp();
            return;
        }
        int seat = userSeat();
        // The user may leave only between hands.
        if (seat >= 0 && canChangeSeats()) {
            table.clearSeat(seat);
            getTablePanel().refreshSeats();
        }
    }

    /** Whether the user plays hands or sits out. */
    public void setPlaying(boolean playing) {
        if (table instanceof OnlineTable) {
            ((OnlineTable) table).setPlaying(playing);
            return;
        }
        int seat = userSeat();
        if (seat >= 0) {
            // Sitting out is the inverse of playing.
            table.getPlayerState(seat).setSittingOut(!playing);
        }
    }

    /** The stack a computer player gets: the most a player may buy in for. */
    public int getDefaultBankroll() {
        // Without a cash game the stack is 1000; otherwise the maximum buy-in truncated to an int,
        // for example 2000.0 gives 2000.
        return cashGame == null ? 1000 : (int) cashGame.getMaxBuyIn();
    }

    public void reloadBankroll(int seat) {
        if (table != null && table.isSeatOccupied(seat) && canChangeSeats()) {
            table.getPlayerState(seat).setStack(getDefaultBankroll());
            getTablePanel().refreshSeats();
        }
    }

    /** Seats the opponent, with a new stack, in place of whoever sat there. */
    public void seatOpponent(Opponent opponent, int seat) {
        // Never replaces the user, and does nothing without a table.
        if (table == null || seat == userSeat()) {
            return;
        }
        table.clearSeat(seat);
        table.seatPlayer(seat, opponent.getName(), opponent.createPlayer());
        table.getPlayerState(seat).setStack(getDefaultBankroll());
    }

    /** The seat is played by the opponent's profile as it is now; its player keeps the chips. */
    public void assignOpponent(Opponent opponent, int seat) {
        if (table == null || !table.isSeatOccupied(seat) || seat == userSeat()) {
            return;
        }
        // The chips are read before the seat is cleared and given to the new player, so the stack
        // survives the swap.
        double chips = table.getPlayerState(seat).getBankRoll();
        table.clearSeat(seat);
        table.seatPlayer(seat, opponent.getName(), opponent.createPlayer());
        table.getPlayerState(seat).setStack(chips);
    }

    /** The opponent chosen last, the first suggestion for a new one. */
    public void selectOpponent(Opponent opponent) {
        selectedOpponent = opponent;
    }

    public Opponent getSelectedOpponent() {
        return selectedOpponent;
    }

    /** Seats change only between hands. */
    public boolean canChangeSeats() {
        // With no table, seats may always change.
        return table == null || !table.isHandActive();
    }

    /** The seats of a tournament are the tournament's. */
    public boolean isSeatingLocked() {
        return isTournament();
    }

    public void clearSeat(int seat) {
        if (table != null) {
            table.clearSeat(seat);
        }
    }

    /** Pauses the dealing so that the seats can be changed, or deals again. */
    public void editTable() {
        // Toggles between pausing and resuming the dealing.
        if (isDealing()) {
            pauseGame();
        } else {
            startGame();
        }
    }

    // ---- saved tables

    /** Saves the table: its game, and who sits where with how many chips. */
    public void saveGame() {
        TableSession t = table;
        // Only a local cash table can be saved, never a tournament.
        if (t == null || cashGame == null || isTournament()) {
            return;
        }
        JFileChooser chooser = new JFileChooser(tablesDir());
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            // The .tbl extension is added when missing, so "home" is saved as "home.tbl".
            saveTable(f.getName().endsWith(".tbl") ? f : new File(f.getPath() + ".tbl"));
        }
    }

    /**
     * Requires a table in play. Writes NO_LIMIT and, for each occupied seat i, SEAT_i and STACK_i;
     * the user's seat is stored as USER_ENTRY, so a user with 500 chips at seat 0 gives
     * SEAT_0=*user* and STACK_0=500.
     */
    public void saveTable(File file) {
        Preferences p = new Preferences();
        p.setPreference("NO_LIMIT", String.valueOf(table.getHandState().isNoLimit()));
        for (int i = 0; i < HandState.MAX_SEATS; i++) {
            if (table.isSeatOccupied(i)) {
                p.setPreference("SEAT_" + i, i == userSeat() ? USER_ENTRY : table.getPlayerName(i));
                p.setPreference("STACK_" + i, table.getPlayerState(i).getBankRoll());
            }
        }
        p.savePreferences(file);
    }

    /** Opens a saved table. */
    public void openGame() {
        if (isTournament()) {
            return;
        }
        JFileChooser chooser = new JFileChooser(tablesDir());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            openTable(chooser.getSelectedFile());
        }
    }

    public void openTable(File file) {
        if (!file.isFile()) {
            return;
        }
        Preferences p = new Preferences(file.getPath());
        // Starts an empty table of the saved game, then empties seat 0 so the user can sit
        // wherever the file says.
        startCashGame(p.getBooleanPreference("NO_LIMIT", false), false);
        table.clearSeat(USER_SEAT);
        for (int i = 0; i < HandState.MAX_SEATS; i++) {
            String name = p.getPreference("SEAT_" + i);
            // A name that Opponent.find does not know leaves that seat empty.
            Opponent o = (name == null || USER_ENTRY.equals(name)) ? null : Opponent.find(name);
            if (USER_ENTRY.equals(name)) {
                table.seatPlayer(i, getProfileName(), user);
            } else if (o != null) {
                seatOpponent(o, i);
            }
            if (table.isSeatOccupied(i)) {
                // A missing STACK entry gives 0, so that player must buy in or is topped up before
                // the next hand.
                table.getPlayerState(i).setStack(p.getDoublePreference("STACK_" + i, 0));
            }
        }
        showTable(table);
    }

    private static File tablesDir() {
        File dir = new File(Messages.getBankDirectory(), "tables");
        // The folder is created on first use so the file choosers can open in it.
        dir.mkdirs();
        return dir;
    }

    // ---- the profiles and the other windows of the table

    /** The session of the user's profile: this program. */
    public AppController getSession() {
        return this;
    }

    public OpponentList getProfiles() {
        return profiles;
    }

    /** After profiles changed: they are read again. */
    public void saveProfiles() {
        profiles.reload();
    }

    public void openPlayerManager() {
        new OpponentManager(this);
    }

    /** Opens the game log of the table in play. */
    public void showLog() {
        if (table != null) {
            GameLog.open(table);
        }
    }

    /** True while the table shown is a table of an online room. */
    public boolean isOnline() {
        return table instanceof OnlineTable;
    }

    public boolean isOnlineMode() {
        return isOnline();
    }

    /** Whether this build plays online (its lobby client is there). */
    public boolean isLobbyAvailable() {
        return Messages.isOnlineAvailable();
    }

    /** The client of the online lobby, made when first needed. */
    public synchronized LobbyController getLobbyController() {
        if (lobbyController == null) {
            lobbyController = new LobbyController();
        }
        return lobbyController;
    }

    /** The lobby window, with the players and ratings tabs. */
    public com.velravik.desktop.ui.help.LobbyWindow getMainWindow() {
        return getLobbyController().getWindow();
    }

    /** Shows the online lobby; without one, the way back is the main menu. */
    public void showLobby() {
        if (isLobbyAvailable()) {
            getLobbyController().showLobby();
        } else {
            showMainMenu();
        }
    }

    /** Asks the lobby again for its players and the account. */
    public void refreshLobby() {
        if (isLobbyAvailable()) {
            getLobbyController().getWindow().refresh();
        }
    }

    /** The chat of the table in play. */
    public static ChatView getChatView() {
        return ChatView.getTableChat();
    }

    /** Shows the table of an online room, where the user plays with the player of that table. */
    public void showOnlineTable(OnlineTable online) {
        pauseGame();
        // Clearing cashGame turns off the local buy-in prompt; the user becomes the online table's
        // own player.
        cashGame = null;
        user = online.getUser();
        showTable(online);
    }

    // ---- tournaments

    /** True while a tournament runs, or when the table in play is an online tournament's. */
    public boolean isTournament() {
        HandState game = getGameInfo();
        // A local tournament counts by its flag; an online table counts when its game says so.
        return tournamentRunning || (isOnline() && game != null && game.isTournament());
    }

    public void setTournamentRunning(boolean running) {
        tournamentRunning = running;
    }

    /** Asks for a tournament of the bank and plays it, the user at a table of it. */
    public void newTournament() {
        if (isTournament()) {
            return;
        }
        File[] files = Messages.getTourneyDir().listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null || files.length == 0) {
            return;
        }
        Object choice = JOptionPane.showInputDialog(this, Messages.getString("Table.ChooseTournament"),
                Messages.getString("PokerAppMenu.NewTournament"), JOptionPane.QUESTION_MESSAGE, null, files, files[0]);
        if (choice != null) {
            startTournament(TournamentStructure.load((File) choice));
        }
    }

    public void startTournament(TournamentStructure structure) {
        pauseGame();
        String name = getProfileName();
        // A new human player for the tournament; the same object is handed to the runner.
        user = new HumanPlayer();
        HumanPlayer player = user;
        tournamentRunning = true;
        tournamentRunner = new TournamentRunner(structure, name, player, structure.getMaxPlayers(), this,
                new TournamentEnd(name));
        tournamentRunner.start();
    }

    /** Shows how the tournament went for the user once it ends. */
    private class TournamentEnd implements PlayerListener {
        private final String name;

        TournamentEnd(String name) {
            this.name = name;
        }

        @Override
        public void onTournamentEnd() {
            // The runner is read on the calling thread; if abortTournament already cleared it, no
            // overlay is shown.
            TournamentRunner runner = tournamentRunner;
            SwingUtilities.invokeLater(() -> {
                tournamentRunning = false;
                if (runner != null) {
                    showOverlay(new TournamentOverOverlay(runner.getTournament(), name));
                }
            });
        }

        /**
         * The remaining tournament events need no action here.
         */
        @Override public void onLevelAdvance(int level, double ante, double sb, double bb) { }
        @Override public void onBreak(int breakNum) { }
        @Override public void onJoin(String playerName) { }
        @Override public void onRebuy(String playerName, double cost, double delta) { }
        @Override public void onAddOn(String playerName, double cost, double delta) { }
        @Override public void onBust(String playerName) { }
        @Override public void onPayout(String playerName, double prize) { }
        @Override public void onPlayerMoved(String playerName, Seat fromTable, Seat toTable, int fromTableNum, int toTableNum) { }
        @Override public void onTablesRemoved(int tableCount) { }
        @Override public void onTournamentStart() { }
        @Override public void onTournamentInfoUpdate() { }
        @Override public void onTournamentUpdate() { }
    }

    /** Gives up the tournament: the hand in play is called off. */
    public void abortTournament() {
        // A running tournament is stopped; with no runner, only the hand at the table is aborted.
        if (tournamentRunner != null) {
            tournamentRunner.stop();
            tournamentRunner = null;
        } else if (table != null) {
            table.abortHand();
        }
        tournamentRunning = false;
    }

    // ---- profiles, editions and licence

    /** Makes the named profile the current one and keeps it for the next start. */
    public void selectProfile(String name) {
        Preferences prefs = Messages.getPreferences();
        prefs.setPreference(PROFILE_KEY, name);
        // Saved at once, so the next start skips the profile chooser.
        prefs.savePreferences();
        updateTitle();
    }

    /** Without a profile the program cannot run, so declining to choose one quits it. */
    public void cancelProfileChoice() {
        exit();
    }

    /** Opens the licence window of this build's licensing mode. */
    public void registerProduct() {
        // With licensing on, the licence window opens; a turbo build gets the activation dialog;
        // any other build only shows a message.
        if (Licensing.isLicensingOn()) {
            LicenseManager.showLicenseDialog(this);
        } else if (Licensing.isTurbo()) {
            // Modal: its constructor shows it.
            new com.velravik.desktop.licensing.ActivationDialog(this);
        } else {
            Messages.showMessage(this, Licensing.DEV_BUILD_LABEL);
        }
    }

    /** Offline play is allowed in every edition but the online-only one. */
    public boolean isOfflineAllowed() {
        return !Messages.isOnlineOnly();
    }

    /** This program is never run from an install medium, so a key is never accepted on it alone. */
    public static boolean isCdMounted() {
        return false;
    }

    /** Shows the demo time that the licence server last reported in the title. */
    public void refreshDemoStatus() {
        setTitle(Messages.format("PokerApp.DemoTitlePattern", baseTitle(),
                ImageLoader.formatDuration(Messages.remainingSeconds * 1000L)));
    }

    // ---- quitting

    /** Saves the settings and ends the program. */
    public void exit() {
        // Settings are saved first; System.exit then ends the program even while a dealer or other
        // thread still runs.
        Messages.saveSettings();
        dispose();
        System.exit(0);
    }

    public void quit() {
        exit();
    }

    public void quitProgram() {
        exit();
    }
}
