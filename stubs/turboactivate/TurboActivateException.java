/*
 * Checked exception carrying only a message.
 */
package turboactivate;

/**
 * Stand-in for the error type of the native TurboActivate licensing SDK (a third-party native
 * library that is not available here): a failed SDK call.
 */
public class TurboActivateException extends Exception {

    private static final long serialVersionUID = 1L;

    public TurboActivateException(String message) {
        super(message);
    }
}
