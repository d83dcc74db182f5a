/*
 * Checks a Swing text field or combo box against configured rules when Swing asks it to verify,
 * and reports the first broken rule in a shared label, prefixed by the field name. Callers set the
 * rules through the setters, then verify dispatches by component type. Each check either writes a
 * red HTML message and rejects the input, or clears the label and accepts it. The setters keep
 * digitsOnly and noNumbers from both being on.
 */
package com.velravik.desktop.payment;

import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

class FieldInputVerifier extends InputVerifier {

    /**
     * A value of -1 turns a length bound off; lengths are counted with spaces removed.
     */
    private int minLength = -1, maxLength = -1;
    private boolean digitsOnly = false;
    /**
     * noNumbers starts on, so a new verifier applies the letters-and-spaces pattern until
     * setDigitsOnly(true) or setNoNumbers(false) is called.
     */
    private boolean noNumbers = true;
    protected boolean required = true;
    private JLabel label;
    private String fieldName;

    public FieldInputVerifier( JLabel label, String fieldName ) {
        this.fieldName = fieldName;
        this.label = label;
    }

    protected void showError( String message ) {
        // The message reads as a sentence after the field name, e.g. fieldName "Zip" gives "Zip
        // needs value selected".
        label.setText("<html><font color=red>" + fieldName + " " + message);
    }

    protected void clearError() {
        label.setText(" ");
    }

    @Override
    public boolean verify(JComponent input) {
        if ( input instanceof JTextField ) {
            return verifyTextField( (JTextField)input );
        } else if ( input instanceof JComboBox ) {
            return verifyComboBox( (JComboBox)input );
        }
        // Components of any other type are always accepted.
        return true;
    }

    private boolean verifyComboBox( JComboBox input ) {
        // With required set, the selection is accepted and the label cleared without looking at
        // it; otherwise the selected item must be a String of at least two characters.
        if ( required ) {
            clearError();
            return true;
        }
        String value = (String)input.getSelectedItem();
        // placeholder entries carry a '-' as their second character
        if ( value.charAt(1) == '-' ) {
            showError( "needs value selected" );
            return false;
        }
        return true;
    }

    private boolean verifyTextField( JTextField input ) {
        String value = input.getText();
        // Spaces are stripped only for the length checks, and the pattern checks below see the raw
        // text; e.g. "1234 5678" counts as 8.
        int length = value.replaceAll( " ","" ).length();

        // With required set, an empty field passes before any other rule. Otherwise the rules run
        // in the order min, max, digits, letters, and only the first failure's message is shown.
        if ( required && value.length() == 0 ) {
            clearError();
            return true;
        }

        if ( minLength != -1 && length < minLength ) {
            showError( "needs to be at least " + minLength + " " +
                       (digitsOnly ? "numbers" : "characters") );
            return false;
        }
        if ( maxLength != -1 && length > maxLength ) {
            showError( "cannot be more than " + maxLength + " " +
                       (digitsOnly ? "numbers" : "characters") );
            return false;
        }
        if ( digitsOnly &&
                !Pattern.compile("[\\d\\ ]+").matcher("").reset(value).matches() ) {
            showError( "cannot contain letters" );
            return false;
        }
        if ( noNumbers &&
                !Pattern.compile("[a-zA-z\\ ]*").matcher("").reset(value).matches() ) {
            showError( "cannot contain numbers" );
            return false;
        }

        clearError();
        return true;
    }

    public void setMaxLength( int maxLength ) {
        this.maxLength = maxLength;
    }

    public void setMinLength( int minLength ) {
        this.minLength = minLength;
    }

    public void setDigitsOnly( boolean digitsOnly ) {
        this.digitsOnly = digitsOnly;
        // Turning one flag on turns the other off, but turning a flag off leaves the other alone,
        // so both can be off.
        if ( digitsOnly )
            this.noNumbers = false;
    }

    public void setNoNumbers( boolean noNumbers ) {
        this.noNumbers = noNumbers;
        if ( noNumbers )
            this.digitsOnly = false;
    }

    public void setRequired( boolean required ) {
        this.required = required;
    }

}
