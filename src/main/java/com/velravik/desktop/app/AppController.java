package com.velravik.desktop.app;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.Licensing;
import com.velravik.desktop.g.activation.LicenseManager;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.TableSession;
import com.velravik.desktop.ui.ScaledFrames;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.dialog.ProfileChooserPanel;
import com.velravik.desktop.ui.dialog.WelcomeDialog;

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

    private static final String MAIN_MENU_CARD = "mainMenu";

    private static volatile AppController instance;

    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);

    /** The table in play; null while no game is open. */
    private TableSession table;

    private boolean tournamentRunning;

    /**
     * Starts the program and returns once its main window is shown.
     *
     * @param args the command line, which the program does not use
     */
    public static void launch(String[] args) {
        Messages.init();
        Launcher.applyLookAndFeel();
        ScaledFrames.initialize();
        ProfileBackup.backupProfile();
        BuiltinUpdater.updateBuiltins();
        if (SwingUtilities.isEventDispatchThread()) {
            openMainWindow();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(AppController::openMainWindow);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("the main window could not be opened", e.getCause());
        }
    }

    /** The steps of the start-up that run on the event thread. */
    private static void openMainWindow() {
        AppController frame = new AppController();
        instance = frame;
        if (Licensing.isLicensingOn()) {
            // Exits the program when there is no access and the user does not activate.
            LicenseManager.activate(frame,
                    Path.of(Messages.getUserSettingsDir()), Messages.getVersion(), Messages.getVersionCode());
        }
        frame.updateTitle();
        frame.setJMenuBar(Messages.isLiteEdition() ? new LiteMenu(frame) : new BaseMenu(frame));
        Preferences prefs = Messages.getPreferences();
        if (prefs.getPreference(PROFILE_KEY) == null) {
            // Modal: returns once a profile is chosen, through selectProfile.
            new ProfileChooserPanel(frame);
        } else {
            WelcomeDialog.showWelcome(frame, false);
        }
        ScaledFrames.installScaledContent(frame, frame.content, WINDOW_KEY, prefs::getInt, prefs::putInt);
        ImageLoader.centerOnScreen(frame);
        frame.setVisible(true);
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
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        content.setPreferredSize(new Dimension(800, 600));
        content.add(createMainMenu(), MAIN_MENU_CARD);
        getContentPane().add(content, BorderLayout.CENTER);
    }

    /** The view shown while no game is open: the splash picture and a welcome line. */
    private JPanel createMainMenu() {
        JLabel label = new JLabel(Messages.format("Welcome.WelcomePattern", Messages.getProductName()),
                new ImageIcon(Messages.getResourcePath(Messages.isLiteEdition()
                        ? "pix/poki-splash-lite.png" : "pix/poki-splash.png")), SwingConstants.CENTER);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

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

    /** The table in play, or null while no game is open. */
    public TableSession getTable() {
        return table;
    }

    /** The state of the game at the table in play, or null. */
    public HandState getGameInfo() {
        return table == null ? null : table.getGameSettings();
    }

    /** Seats change only between hands. */
    public boolean canChangeSeats() {
        return table == null || !table.isHandActive();
    }

    public void clearSeat(int seat) {
        if (table != null) {
            table.clearSeat(seat);
        }
    }

    // ---- tournaments

    /** True while a tournament runs, or when the table in play is a tournament's. */
    public boolean isTournament() {
        HandState game = getGameInfo();
        return tournamentRunning || (game != null && game.isTournament());
    }

    public void setTournamentRunning(boolean running) {
        tournamentRunning = running;
    }

    /** Gives up the tournament: the hand in play is called off. */
    public void abortTournament() {
        if (table != null) {
            table.abortHand();
        }
        tournamentRunning = false;
    }

    // ---- profiles, editions and licence

    /** Makes the named profile the current one and keeps it for the next start. */
    public void selectProfile(String name) {
        Preferences prefs = Messages.getPreferences();
        prefs.setPreference(PROFILE_KEY, name);
        prefs.savePreferences();
        updateTitle();
    }

    /** Without a profile the program cannot run, so declining to choose one quits it. */
    public void cancelProfileChoice() {
        exit();
    }

    /** Opens the licence window of this build's licensing mode. */
    public void registerProduct() {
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
    public boolean isCdMounted() {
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
