/*
 * Keeps the single hand database of the run and shows it in two tabs: a player list whose
 * selection rebuilds a statistics panel, and a tournament table whose selection sets the
 * controller's selected session and fills the results panel. Hands reach the database from the
 * import dialog and from addPlayedHand; every change to the database runs on the Swing event
 * thread and is followed by refreshPlayers, which rebuilds both lists from the hands and the
 * sessions. The window is a lazily made singleton that hides rather than closes, so the database
 * outlives the window being shut.
 */
package com.velravik.desktop.stats;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.tournament.Tournament;
import com.velravik.desktop.ui.common.ImageLoader;

/**
 * The statistics window and the owner of the hand database: the hands imported in this run and
 * those the user played at the desktop table. It lists the players of the hands, shows the
 * selected player's statistics, and the tournament sessions with their results; its menu imports
 * hand histories, opens the hand history and the colour and units preferences.
 */
public class MainFrame extends JFrame {

    /**
     * Made by getInstance; the constructor is private, so this is the only window.
     */
    private static MainFrame instance;

    private final HandList database = new HandList();
    private final DefaultListModel<String> playerModel = new DefaultListModel<String>();
    private final JList<String> playerList = new JList<String>(playerModel);
    private final JPanel statsHolder = new JPanel(new BorderLayout());
    private final SessionTable sessionTable = new SessionTable();
    private final TournamentResultsPanel resultsPanel = new TournamentResultsPanel();
    private PlayerStatsPanel statsPanel;

    /** The statistics window, made on first use. */
    public static synchronized MainFrame getInstance() {
        if (instance == null) {
            instance = new MainFrame();
        }
        return instance;
    }

    private MainFrame() {
        super(Messages.getString("PokerAppMenu.Statistics"));
        // Closing only hides the window, so the singleton and its hands stay alive for the next
        // showStatistics.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        playerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        playerList.addListSelectionListener(e -> {
            // Ignoring adjusting events rebuilds the statistics panel once per finished selection
            // rather than on every intermediate step.
            if (!e.getValueIsAdjusting()) {
                showPlayer(getSelectedPlayer());
            }
        });
        JScrollPane players = new JScrollPane(playerList);
        players.setPreferredSize(new Dimension(170, 400));
        players.setBorder(BorderFactory.createTitledBorder(Messages.getString("Stats.MainFrame.Players")));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, players, statsHolder);

        sessionTable.addSelectionListener(e -> {
            Tournament t = sessionTable.getSelectedSession();
            if (t != null) {
                // The session is looked up by the tournament's id; the results panel is given the
                // hero name held by the session table.
                StatsController.getInstance().setSelectedSession(TournamentSession.findByTournamentId(t.getId()));
                resultsPanel.showTournament(t, sessionTable.getHeroName());
            }
        });
        JPanel tournaments = new JPanel(new BorderLayout());
        tournaments.add(sessionTable, BorderLayout.NORTH);
        tournaments.add(resultsPanel, BorderLayout.CENTER);

        JTabbedPane tabs = new JTabbedPane();
        tabs.add(Messages.getString("Stats.MainFrame.Players"), split);
        tabs.add(Messages.getString("Stats.MainFrame.Tournaments"), tournaments);
        getContentPane().add(tabs, BorderLayout.CENTER);
        setJMenuBar(createMenuBar());
        ImageLoader.applyIcon(this);
        // Fills the lists from whatever the database already holds when the window is first made.
        refreshPlayers();
        setSize(1150, 760);
        setLocationRelativeTo(null);
    }

    private JMenuBar createMenuBar() {
        JMenu file = new JMenu(Messages.getString("Stats.HandHistoryMenu.File"));
        // Each item runs its action on the event thread through the action listener built by item.
        file.add(item("PokerAppMenu.Import", () -> importHands()));
        file.add(item("PokerAppMenu.HandHistory", () -> showHandHistory()));
        file.add(item("Stats.StatsPrefs.ColorPreferences", () -> {
            new StatsPrefsDialog(this);
            // Repaints the window once the dialog's constructor has returned.
            repaint();
        }));
        file.addSeparator();
        file.add(item("Stats.HandHistoryMenu.Close", () -> setVisible(false)));
        JMenu help = new JMenu(Messages.getString("Stats.HandHistoryMenu.Help"));
        help.add(item("Stats.HandStats.Help", () -> {
            // The help item does nothing until a player has been selected and a panel exists.
            if (statsPanel != null) {
                statsPanel.showHelp();
            }
        }));
        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(help);
        return bar;
    }

    private static JMenuItem item(String key, Runnable action) {
        JMenuItem item = new JMenuItem(Messages.getString(key));
        item.addActionListener(e -> action.run());
        return item;
    }

    public HandList getHandDatabase() {
        return database;
    }

    /**
     * A hand that the user finished at the desktop table joins the hand database when he was dealt
     * in: a ring hand in its ring session as imported hands are, a hand of an offline tournament in
     * that tournament's session.
     */
    public static void addPlayedHand(HandState game, String hero, String table, Tournament tn) {
        // The hand is built on the caller's thread, but the database and the window are touched
        // only inside the queued task on the event thread.
        Hand2 hand = new Hand2(game, hero, Messages.getProductName(), table, null);
        // Hands in which the hero's seat was not dealt in are dropped without being queued.
        if (hand.isPlaying(hand.getHeroSeat())) {
            SwingUtilities.invokeLater(() -> {
                if (tn != null) {
                    // The tournament's session is made or found before the hand joins the
                    // database, so the rebuilt session table can list it.
                    TournamentSession.getOrCreateFor(hand, tn, Messages.getProductName(), hero);
                }
                getInstance().database.addHand(hand);
                // getInstance also makes the window here if it does not exist yet; the refresh
                // itself is queued again and runs in a later event.
                getInstance().refreshStatsPanels();
            });
        }
    }

    /** Opens the import dialog; it returns when the dialog is closed. */
    public void importHands() {
        new ImportDialog(this);
    }

    /** Opens the hand history of the selected player, or of every hand seen by its hero. */
    public void showHandHistory() {
        Player2 p = getSelectedPlayer();
        HandList2 hands = new HandList2();
        for (int i = 0; i < database.size(); i++) {
            Hand2 h = database.getHand(i);
            // With no player selected the first test short-circuits and every hand goes in;
            // otherwise only hands where that name's seat is dealt in.
            if (p == null || h.isPlaying(h.getSeat(p.getName()))) {
                hands.addHand(h);
            }
        }
        HandHistory history = new HandHistory(hands, p);
        history.showWindow();
        if (p != null) {
            history.setCaption(p.getName());
        }
    }

    private Player2 getSelectedPlayer() {
        String entry = playerList.getSelectedValue();
        // Entries read "name (count)"; cutting at the last " (" keeps names that themselves
        // contain " (": "p1 (x) (12)" gives "p1 (x)". The bare name is used as the profile key.
        return entry == null ? null : Player2.getProfile(entry.substring(0, entry.lastIndexOf(" (")));
    }

    private void showPlayer(Player2 p) {
        if (statsPanel != null) {
            // The old panel is disposed before it is removed, and the field is cleared so the help
            // item stops using it.
            statsPanel.dispose();
            statsHolder.remove(statsPanel);
            statsPanel = null;
        }
        if (p != null) {
            statsPanel = new PlayerStatsPanel(database, p, this);
            statsHolder.add(statsPanel, BorderLayout.CENTER);
            // The new panel is filled from the database at once rather than waiting for the next
            // refresh.
            statsPanel.getModel().update();
        }
        // Revalidate and repaint are needed after Swing children change for the holder to lay out
        // and show the new panel.
        statsHolder.revalidate();
        statsHolder.repaint();
    }

    /** Lists the players of the hands, with their hand counts, and keeps the selection. */
    private void refreshPlayers() {
        // Case-insensitive keys merge names that differ only in case into one entry under the
        // spelling seen first, and order the list alphabetically regardless of case.
        Map<String, Integer> counts = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < database.size(); i++) {
            Hand2 h = database.getHand(i);
            for (int seat = 0; seat < 10; seat++) {
                if (h.isPlaying(seat)) {
                    // A player is counted once per hand in which the seat is dealt in.
                    counts.merge(h.getPlayerName(seat), 1, Integer::sum);
                }
            }
        }
        String selected = playerList.getSelectedValue();
        // The selected name is saved before the model is cleared, since clearing discards the
        // list's entries.
        String name = selected == null ? null : selected.substring(0, selected.lastIndexOf(" ("));
        playerModel.clear();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String entry = e.getKey() + " (" + e.getValue() + ")";
            playerModel.addElement(entry);
            if (e.getKey().equals(name)) {
                // Re-selecting the kept name fires the selection listener, which rebuilds that
                // player's panel; the match here is case-sensitive.
                playerList.setSelectedValue(entry, true);
            }
        }
        sessionTable.clearSessions();
        for (Object o : GameInfo2.getSessions()) {
            // Only tournament sessions that carry a tournament are listed; ring sessions and other
            // objects are skipped.
            if (o instanceof TournamentSession && ((TournamentSession) o).getTournament() != null) {
                sessionTable.addSession(((TournamentSession) o).getTournament());
            }
        }
    }

    /** After an import: lists the players again and recomputes the open statistics. */
    public void refreshStatsPanels() {
        // Queued on the event thread so this method can be called from any thread, such as the
        // import code.
        SwingUtilities.invokeLater(() -> {
            refreshPlayers();
            if (statsPanel != null) {
                statsPanel.getModel().update();
            }
        });
    }

    /** The older copies of hands imported again leave the database. */
    public void reportOverwrittenHands(HandList2 hands) {
        // The loop runs over a copy, so removing hands from a session's list cannot disturb it
        // even when that list is the one passed in.
        List<Hand2> old = new ArrayList<Hand2>(hands);
        for (Hand2 h : old) {
            h.getSession().getHands().remove(h);
            // Removal matches by identity, not equals, so only these exact objects leave; walking
            // from the end keeps the remaining indices valid while removing.
            for (int i = database.size() - 1; i >= 0; i--) {
                if (database.get(i) == h) {
                    database.remove(i);
                }
            }
        }
    }

    public void reportDuplicateHands(HandList2 hands) {
        // An empty list logs nothing; the hands themselves are not touched.
        if (hands.size() > 0) {
            Messages.log("Hands repeated within the file, not imported again: " + hands.size());
        }
    }
}
