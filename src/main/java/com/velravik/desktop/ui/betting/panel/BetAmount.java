/*
 * Holds the bet amount and a text being typed for it, with every method locked on the object so
 * callers on different threads see a consistent state. startEditing begins an empty text, type
 * builds it up, and getTypedValue reads it. reset ends typing without changing the amount.
 */
package com.velravik.desktop.ui.betting.panel;

/**
 * The amount the user means to bet or raise by, on top of the call, as the bet panel sets it; while
 * the user types an amount the typed text is kept until it is committed.
 */
public class BetAmount {

    private double amount;
    private boolean editing;
    private final StringBuilder editText = new StringBuilder();

    /** Ends any typing; the amount stays. */
    public synchronized void reset() {
        editing = false;
        editText.setLength(0);
    }

    public synchronized void setAmount(double amount) {
        // Rounded to cents and kept at 0 or above. For example, 12.345 becomes 12.35 and -3
        // becomes 0.
        this.amount = Math.max(0, Math.round(amount * 100) / 100.0);
    }

    public synchronized double getAmount() {
        return amount;
    }

    public synchronized boolean isEditing() {
        return editing;
    }

    public synchronized String getEditText() {
        return editText.toString();
    }

    /** Starts typing an amount from an empty text. */
    public synchronized void startEditing() {
        editing = true;
        editText.setLength(0);
    }

    /** A typed key while editing: digits and one decimal point are added, backspace takes one off. */
    public synchronized void type(char c) {
        if (!editing) {
            return;
        }
        // A backspace on an empty text does nothing.
        if (c == '\b') {
            if (editText.length() > 0) {
                editText.setLength(editText.length() - 1);
            }
        } else if (Character.isDigit(c) || (c == '.' && editText.indexOf(".") < 0)) {
            editText.append(c);
        }
    }

    /** The typed number, or -1 when nothing usable was typed. */
    public synchronized double getTypedValue() {
        try {
            // "5." reads as 5.0 and ".5" as 0.5, while an empty text or a lone "." throws and
            // gives -1.
            return Double.parseDouble(editText.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
