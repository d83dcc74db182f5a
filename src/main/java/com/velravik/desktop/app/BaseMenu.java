/*
 * The main window's menu bar, whose constructor fills the File, Window, View and Help menus
 * through overridable build methods, each built from small item factories. Every active item goes
 * through createItem, which calls Messages.beginUserAction before the chosen action, which mostly
 * calls into the AppController passed in. Because the constructor calls overridable methods, a
 * subclass's overrides run before that subclass's own fields are set. The Window menu moves, tiles
 * and closes the program's other showing frames.
 */
package com.velravik.desktop.app;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import com.velravik.desktop.download.RegistrationCheck;
import com.velravik.desktop.simulator.SimulatorPanel;
import com.velravik.desktop.stats.HandHistory;
import com.velravik.desktop.stats.MainFrame;
import com.velravik.desktop.stats.StatsController;
import com.velravik.desktop.tree.HandTreeFrame;
import com.velravik.desktop.ui.common.TutorialBrowser;
import com.velravik.desktop.ui.control.actions.PreferenceCheckBoxItem;
import com.velravik.desktop.ui.control.actions.ShowAmountsInBigBlindsItem;
import com.velravik.desktop.ui.dialog.TableImageDialog;
import com.velravik.desktop.ui.dialog.WelcomeDialog;

/**
 * The menu bar of the main window: the File, Window, View and Help menus, each built by an
 * overridable method from the item factories below, so that an edition's menu bar
 * ({@link LiteMenu}) can choose and order the items. Each item opens what it names; an item whose
 * window is not in the program yet is shown disabled.
 */
public class BaseMenu extends JMenuBar {

    /**
     * Set before the build methods run; the item actions read it only when chosen.
     */
    protected AppController controller;
    protected JMenu fileMenu = new JMenu(Messages.getString("PokerAppMenu.File"));
    protected JMenu windowMenu = new JMenu(Messages.getString("PokerAppMenu.Window"));
    protected JMenu viewMenu = new JMenu(Messages.getString("PokerAppMenu.View"));
    /**
     * Named the tools menu but titled Help in the menu bar.
     */
    protected JMenu toolsMenu = new JMenu(Messages.getString("PokerAppMenu.Help"));

    public BaseMenu(AppController controller) {
        this.controller = controller;
        add(buildFileMenu());
        add(buildWindowMenu());
        add(buildViewMenu());
        add(buildToolsMenu());
    }

    protected JMenu buildFileMenu() {
        fileMenu.add(newGameItem());
        fileMenu.add(newTournamentItem());
        fileMenu.add(openGameItem());
        fileMenu.add(saveGameItem());
        fileMenu.add(editTableItem());
        fileMenu.add(playerManagerItem());
        fileMenu.add(handHistoryItem());
        fileMenu.add(statisticsItem());
        // The online item exists only in builds where online play is available.
        if (Messages.isOnlineAvailable()) {
            fileMenu.add(onlineItem());
        }
        fileMenu.addSeparator();
        fileMenu.add(preferencesItem());
        fileMenu.add(languageItem());
        fileMenu.add(importItem());
        fileMenu.add(exportItem());
        fileMenu.addSeparator();
        fileMenu.add(exitItem());
        return fileMenu;
    }

    protected JMenu buildWindowMenu() {
        windowMenu.add(cascadeItem());
        windowMenu.add(tileItem());
        windowMenu.addSeparator();
        windowMenu.add(closeAllItem());
        return windowMenu;
    }

    protected JMenu buildViewMenu() {
        viewMenu.add(showChatItem());
        viewMenu.add(showLogItem());
        viewMenu.add(showStatsItem());
        viewMenu.add(showOddsItem());
        viewMenu.addSeparator();
        viewMenu.add(new ShowAmountsInBigBlindsItem());
        viewMenu.add(new PreferenceCheckBoxItem(Messages.getString("PokerAppMenu.ChipAnimation"),
                Messages.getString("PokerAppMenu.ChipAnimationToolTip"), "USE_CHIP_ANIMATION", true));
        viewMenu.add(new PreferenceCheckBoxItem(Messages.getString("PokerAppMenu.DealAnimation"),
                Messages.getString("PokerAppMenu.DealAnimationToolTip"), "USE_DEAL_ANIMATION", true));
        return viewMenu;
    }

    protected JMenu buildToolsMenu() {
        toolsMenu.add(helpContentsItem());
        toolsMenu.add(tutorialItem());
        toolsMenu.add(registerItem());
        toolsMenu.addSeparator();
        toolsMenu.add(websiteItem());
        toolsMenu.add(forumItem());
        toolsMenu.addSeparator();
        toolsMenu.add(checkUpdatesItem());
        toolsMenu.addSeparator();
        toolsMenu.add(simulatorItem());
        toolsMenu.add(handTreeItem());
        toolsMenu.addSeparator();
        toolsMenu.add(aboutItem());
        return toolsMenu;
    }

    /** An item with the text of "PokerAppMenu." + name that runs the action when chosen. */
    protected JMenuItem createItem(String name, Runnable action) {
        JMenuItem item = new JMenuItem(Messages.getString("PokerAppMenu." + name));
        item.addActionListener(e -> {
            // Runs before every action, so an item built without createItem skips this call.
            Messages.beginUserAction();
            action.run();
        });
        return item;
    }

    /** An item for a window that is not in the program yet: shown, but disabled. */
    protected JMenuItem createPendingItem(String name) {
        JMenuItem item = new JMenuItem(Messages.getString("PokerAppMenu." + name));
        // Shown disabled with no action attached.
        item.setEnabled(false);
        return item;
    }

    // ---- File

    protected JMenuItem newGameItem() {
        return createItem("NewGame", () -> controller.newGame());
    }

    protected JMenuItem newTournamentItem() {
        return createItem("NewTournament", () -> controller.newTournament());
    }

    protected JMenuItem openGameItem() {
        return createItem("OpenGame", () -> controller.openGame());
    }

    protected JMenuItem saveGameItem() {
        return createItem("SaveGame", () -> controller.saveGame());
    }

    protected JMenuItem editTableItem() {
        return createItem("EditTable", () -> controller.editTable());
    }

    protected JMenuItem playerManagerItem() {
        return createItem("PlayerManager", () -> controller.openPlayerManager());
    }

    protected JMenuItem handHistoryItem() {
        return createItem("HandHistory", StatsController::showHandHistory);
    }

    protected JMenuItem statisticsItem() {
        return createItem("Statistics", StatsController::showStatistics);
    }

    protected JMenuItem onlineItem() {
        return createItem("Online", () -> controller.showLobby());
    }

    /** The table images, chosen over the table screen; without a game the main menu comes back after. */
    protected JMenuItem preferencesItem() {
        return createItem("Preferences", () -> {
            // The table screen counts as absent when it was never made or is not showing.
            boolean noTable = controller.getTablePanel() == null || !controller.getTablePanel().isShowing();
            if (noTable) {
                // The table screen is brought up even with no table in play, so the overlay has
                // somewhere to appear.
                controller.showTable(controller.getTable());
            }
            controller.showOverlay(new TableImageDialog() {
                @Override
                public void close(boolean proceed) {
                    super.close(proceed);
                    // The main menu comes back only when the table screen was shown just for this
                    // dialog.
                    if (noTable) {
                        controller.showMainMenu();
                    }
                }
            });
        });
    }

    protected JMenuItem languageItem() {
        return createPendingItem("Language");
    }

    protected JMenuItem importItem() {
        return createItem("Import", StatsController::importHands);
    }

    /** Writes the hands imported in this run as hand history text to a file that the user chooses. */
    protected JMenuItem exportItem() {
        return createItem("Export",
                () -> new HandHistory(MainFrame.getInstance().getHandDatabase(), null).export());
    }

    protected JMenuItem exitItem() {
        JMenuItem item = createItem("Exit", () -> controller.exit());
        // Bound to Q with the platform's menu shortcut modifier.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        return item;
    }

    // ---- Window: the program's other open windows

    protected JMenuItem cascadeItem() {
        return createItem("Cascade", () -> {
            // Each other window is offset 30 pixels more from the main window's corner: the first
            // at +30,+30, the second at +60,+60.
            Rectangle start = controller.getBounds();
            List<Frame> frames = otherFrames();
            for (int i = 0; i < frames.size(); i++) {
                frames.get(i).setLocation(start.x + 30 * (i + 1), start.y + 30 * (i + 1));
                frames.get(i).toFront();
            }
        });
    }

    protected JMenuItem tileItem() {
        return createItem("Tile", () -> {
            List<Frame> frames = otherFrames();
            if (frames.isEmpty()) {
                return;
            }
            // The usable screen area, excluding taskbars and docks.
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // A near-square grid: for 5 windows, columns is 3 and rows is (5+2)/3 = 2, each cell a
            // third of the width and half the height; window 4 lands in column 1 of row 1.
            int columns = (int) Math.ceil(Math.sqrt(frames.size()));
            int rows = (frames.size() + columns - 1) / columns;
            int width = screen.width / columns;
            int height = screen.height / rows;
            for (int i = 0; i < frames.size(); i++) {
                frames.get(i).setBounds(screen.x + (i % columns) * width, screen.y + (i / columns) * height,
                        width, height);
            }
        });
    }

    /** Closes each of the other windows as its own close button would. */
    protected JMenuItem closeAllItem() {
        return createItem("CloseAll", () -> {
            for (Frame frame : otherFrames()) {
                // A closing event lets each window run its own close handling rather than being
                // disposed directly.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    /** The program's showing windows other than the main window. */
    private List<Frame> otherFrames() {
        List<Frame> frames = new ArrayList<Frame>();
        for (Frame frame : Frame.getFrames()) {
            // getFrames also returns hidden frames, so only showing ones other than the main
            // window are kept.
            if (frame != controller && frame.isShowing()) {
                frames.add(frame);
            }
        }
        return frames;
    }

    // ---- View

    protected JMenuItem showChatItem() {
        return createItem("ShowChat", () -> com.velravik.desktop.ui.help.ChatView.showTableChat());
    }

    protected JMenuItem showLogItem() {
        return createItem("ShowLog", () -> controller.showLog());
    }

    protected JMenuItem showStatsItem() {
        return createItem("ShowStats", StatsController::showStatistics);
    }

    protected JMenuItem showOddsItem() {
        return createPendingItem("ShowOdds");
    }

    // ---- Help, and the analysis tools

    protected JMenuItem simulatorItem() {
        return createItem("Simulator", () -> new SimulatorPanel().showFrame());
    }

    /** Shows the context trees of a .ctx file chosen from data/ctx. */
    protected JMenuItem handTreeItem() {
        return createItem("HandTree", () -> {
            // The chooser opens in the ctx folder from Messages.getFile.
            JFileChooser chooser = new JFileChooser(Messages.getFile("ctx"));
            if (chooser.showOpenDialog(controller) == JFileChooser.APPROVE_OPTION) {
                HandTreeFrame.openHand(chooser.getSelectedFile().getPath());
            }
        });
    }

    protected JMenuItem helpContentsItem() {
        return createItem("HelpContents",
                () -> Messages.openUrl(controller, Messages.getString("PokerAppMenu.HelpURL")));
    }

    protected JMenuItem tutorialItem() {
        return createItem("Tutorial",
                () -> TutorialBrowser.openWindow(Messages.getString("PokerAppMenu.Tutorial")));
    }

    protected JMenuItem registerItem() {
        return createItem("Register", () -> controller.registerProduct());
    }

    protected JMenuItem websiteItem() {
        return createItem("Website",
                () -> Messages.openUrl(controller, Messages.getString("PokerAppMenu.WebsiteURL")));
    }

    protected JMenuItem forumItem() {
        return createItem("Forum",
                () -> Messages.openUrl(controller, Messages.getString("PokerAppMenu.ForumURL")));
    }

    protected JMenuItem checkUpdatesItem() {
        return createItem("CheckUpdates", () -> RegistrationCheck.checkForUpdates(controller));
    }

    protected JMenuItem aboutItem() {
        // The About item opens the welcome dialog.
        return createItem("About", () -> WelcomeDialog.showWelcome(controller, false));
    }
}
