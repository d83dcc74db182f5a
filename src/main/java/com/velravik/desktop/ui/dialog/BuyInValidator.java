/*
 * Static checks of names the user types: a character and length rule for player names that shows a
 * message on failure, a plain length check, and a helper that makes an empty list.
 */
package com.velravik.desktop.ui.dialog;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JOptionPane;

import com.velravik.desktop.app.Messages;

/**
 * Checks of the names that the user types in: player profile names, which also name the profile
 * files, and the lengths of other entered names.
 */
public final class BuyInValidator {

    /** Bounds of a player name. */
    public static final int MIN_NAME_LENGTH = 1;
    public static final int MAX_NAME_LENGTH = 12;

    private BuyInValidator() {
    }

    /**
     * True for a player name of 1 to 12 letters, digits, spaces, '_' or '-'; for any other name a
     * message is shown over the parent and the result is false.
     */
    public static boolean validateName(Component parent, String name) {
        boolean valid = isValidLength(name, MIN_NAME_LENGTH, MAX_NAME_LENGTH);
        // The loop stops at the first bad character and does not run when the length check fails,
        // so a null name never reaches name.length().
        for (int i = 0; valid && i < name.length(); i++) {
            char ch = name.charAt(i);
            // isSpaceChar accepts any Unicode space character, not only ' '.
            valid = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || Character.isSpaceChar(ch);
        }
        if (!valid) {
            JOptionPane.showMessageDialog(parent, Messages.getString("OpponentManager.ErrorShortCharacters"));
        }
        return valid;
    }

    /** True when the text is not null and its length is within the bounds, both included. */
    public static boolean isValidLength(String text, int min, int max) {
        // With bounds 1 and 12, "" and a 13-character name fail, while "a" and a 12-character name
        // pass.
        return text != null && text.length() >= min && text.length() <= max;
    }

    /** A new, empty list, e.g. of a table's column names. */
    public static Vector newVector() {
        // A raw, untyped Vector.
        return new Vector();
    }
}
