/*
 * Asks the user for a name and a starting profile, then saves a copy of that profile under the new
 * name. createOpponent builds the choice list from Opponent.getAll() and shows one form until the
 * input passes both name checks or the user cancels. It then hands the result to create, which
 * does the copy and the save.
 */
package com.velravik.desktop.opponents;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import java.awt.GridLayout;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

/**
 * Makes a new opponent: the user names it and picks the profile it starts from (among those that
 * play the table's game); it is saved as a profile of its own.
 */
public class OpponentFactory {

    /** The new opponent, or null when the user cancels. */
    public static Opponent createOpponent(AppController app) {
        // With no controller or no table panel the list falls back to limit profiles; otherwise it
        // follows the game of the open table.
        boolean limit = app == null || app.getTablePanel() == null || app.getTablePanel().isLimitGame();
        List<Opponent> templates = new ArrayList<Opponent>();
        for (Object o : Opponent.getAll()) {
            if (((Opponent) o).isLimitPlayer() == limit) {
                templates.add((Opponent) o);
            }
        }
        // When no profile plays that game, every profile is offered, so the box is empty only when
        // there are no profiles at all.
        if (templates.isEmpty()) {
            for (Object o : Opponent.getAll()) {
                templates.add((Opponent) o);
            }
        }
        JComboBox<Opponent> templateBox = new JComboBox<Opponent>(templates.toArray(new Opponent[0]));
        JTextField nameField = new JTextField(12);
        JPanel form = new JPanel(new GridLayout(2, 2, 6, 6));
        form.add(new JLabel(Messages.getString("OpponentFactory.NameTitle")));
        form.add(nameField);
        form.add(new JLabel(Messages.getString("OpponentFactory.TemplateTitle")));
        form.add(templateBox);
        String title = Messages.getString("Actions.CreateOpponent");
        // The same form is shown again after each error, so the typed name and the chosen template
        // stay as they were.
        while (true) {
            int answer = JOptionPane.showConfirmDialog(app, form, title, JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            // Cancel, closing the dialog, or an empty template box all end with null and nothing
            // saved.
            if (answer != JOptionPane.OK_OPTION || templateBox.getSelectedItem() == null) {
                return null;
            }
            String name = nameField.getText().trim();
            // The trimmed name is checked with bounds 1 and 12 first, then for being free; each
            // failure shows its message and loops.
            if (!OpponentManager.isValidName(name, 1, 12)) {
                JOptionPane.showMessageDialog(app, Messages.getString("OpponentManager.ErrorShortCharacters"));
            } else if (!Messages.isNameAvailable(name)) {
                JOptionPane.showMessageDialog(app, Messages.getString("OpponentManager.ErrorInUse"));
            } else {
                return create((Opponent) templateBox.getSelectedItem(), name);
            }
        }
    }

    /** A new profile under the name, with the settings of the template, saved in the profile folder. */
    public static Opponent create(Opponent template, String name) {
        Opponent opponent = new Opponent(template);
        opponent.saveAs(name);
        return opponent;
    }
}
