/*
 * Builds the editor panel of one Opponent. The constructor copies the profile's bot class,
 * no-limit flag and group into input fields and lays out a two-column form. When the bot class
 * implements GuiPlayer, it also makes a bot from the profile and embeds the bot's own settings
 * panel. commit later copies the fields back into the profile's Preferences and saves them, and
 * isAccepted reports whether that happened.
 */
package com.velravik.desktop.opponents;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.Messages;

/**
 * The editor of one opponent profile, as the player manager shows it: the bot class that plays it,
 * whether it plays no-limit games, its group, and the settings panel of its bot when the bot has
 * one. {@link #commit()} writes the settings into the profile's file.
 */
public class GameTable {

    /** The bot classes of the program that a profile can name. */
    static final String[] BOT_CLASSES = {
        "com.velravik.desktop.ai.RuleBasedPlayer",
        "com.velravik.desktop.ai.ComputerPlayer",
        "com.velravik.desktop.ai.RoutingPlayer",
        "com.velravik.desktop.equity.BotPlayer",
        "com.velravik.desktop.equity.SimulatingPlayer",
    };

    /** The editor's view. */
    public final JPanel panel = new JPanel(new BorderLayout(8, 8));

    private final Opponent opponent;
    private final JComboBox<String> classBox = new JComboBox<String>(BOT_CLASSES);
    private final JCheckBox noLimitBox = new JCheckBox(Messages.getString("OpponentManager.NoLimit"));
    private final JTextField groupField = new JTextField(14);
    /**
     * Set only once commit has saved, and stays false when commit found no file.
     */
    private boolean accepted;

    public GameTable(Opponent opponent, OpponentManager manager) {
        this.opponent = opponent;
        // An editable box shows any value passed to setSelectedItem, so a stored class outside
        // BOT_CLASSES still appears.
        classBox.setEditable(true);
        classBox.setSelectedItem(opponent.getPlayerType());
        noLimitBox.setSelected(opponent.isNoLimit());
        // A null group, from a file without PLAYER_CLASS, shows as an empty field.
        groupField.setText(opponent.getGroupName() == null ? "" : opponent.getGroupName());
        // With zero rows and two columns, the grid grows one row per label-and-field pair.
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        form.add(new JLabel(Messages.getString("OpponentManager.Opponents")));
        form.add(new JLabel(opponent.getName()));
        form.add(new JLabel(Messages.getString("GameTable.BotTitle")));
        form.add(classBox);
        form.add(new JLabel(Messages.getString("GameTable.GroupTitle")));
        form.add(groupField);
        // An empty label fills the left cell so that the checkbox lands in the right column.
        form.add(new JLabel(""));
        form.add(noLimitBox);
        panel.add(form, BorderLayout.NORTH);
        try {
            // The class is checked before any bot is made, so bots that are not GuiPlayer are
            // never built just for the editor.
            if (GuiPlayer.class.isAssignableFrom(Class.forName(opponent.getPlayerType()))) {
                // The bot is handed the profile's own Preferences object, so whatever its panel
                // writes into them is saved by commit together with the fields.
                Player bot = opponent.createBot();
                // The cast matches the class check above; a bot that could not be made leaves the
                // panel out.
                JPanel settings = (bot == null) ? null : ((GuiPlayer) bot).iface_getPanel();
                if (settings != null) {
                    panel.add(settings, BorderLayout.CENTER);
                }
            }
        } catch (ClassNotFoundException e) {
            // A bot kept as a class file shows no settings panel.
        }
    }

    /** Whether the profile can be edited: a file that names a bot class. */
    public boolean isValid() {
        // A file without PLAYER_CLASS has a null group, so this tests whether the file names a bot
        // class.
        return opponent.getGroupName() != null;
    }

    /** Writes the settings into the profile and saves its file; a deleted profile stays deleted. */
    public void commit() {
        // Checking the file first keeps a profile deleted while the editor was open from being
        // written back.
        if (!new File(opponent.getFilePath()).isFile()) {
            return;
        }
        Preferences prefs = opponent.getPreferences();
        // The class name is trimmed, so spaces typed around it are not stored.
        prefs.setPreference(Opponent.PLAYER_CLASS, String.valueOf(classBox.getSelectedItem()).trim());
        prefs.setPreference(Opponent.NO_LIMIT, String.valueOf(noLimitBox.isSelected()));
        // A blank field leaves any stored GROUP unchanged; when none is stored, the group stays
        // the simple name of the bot class.
        if (!groupField.getText().trim().isEmpty()) {
            prefs.setPreference(Opponent.GROUP, groupField.getText().trim());
        }
        // The name is written too, so a profile renamed with setName is saved under its new name.
        prefs.setPreference(Opponent.PLAYER_NAME, opponent.getName());
        prefs.savePreferences();
        accepted = true;
    }

    /** Whether the edits were saved. */
    public boolean isAccepted() {
        return accepted;
    }
}
