/*
 * A right-aligned text field whose width in columns fits a given whole amount plus cents.
 */
package com.velravik.desktop.ui.dialog;

import javax.swing.JTextField;

/**
 * The text field where an amount of money is typed. It takes any text: the dialog that reads it
 * checks that it is a number.
 */
public class AmountField extends JTextField {

    /** A field wide enough for amounts of the given size with cents, and at least eight characters. */
    public AmountField(int amount) {
        // 12345 has 5 digits, so it gets 5 + 3 = 8 columns; 1234567 gets 10; shorter amounts still
        // get 8.
        super(Math.max(8, String.valueOf(Math.abs(amount)).length() + 3));
        setHorizontalAlignment(RIGHT);
    }
}
