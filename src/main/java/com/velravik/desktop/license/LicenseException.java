/*
 * A checked exception that carries, besides its message, the reason for the refusal as an
 * ErrorKind. Callers can branch on getKind instead of parsing the text.
 */
package com.velravik.desktop.license;

/**
 * A licence file that must not take effect: it cannot be read, names an unknown key, or its
 * signature does not match.
 */
public final class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Why a licence file was refused. */
    public enum ErrorKind {
        /** The file or its payload cannot be read as a licence. */
        MALFORMED,
        /** The payload names no key this build trusts. */
        UNKNOWN_KEY,
        /** The signature does not match the payload. */
        BAD_SIGNATURE
    }

    private final ErrorKind kind;

    public LicenseException(ErrorKind kind, String message) {
        // The kind is prefixed to the message, so MALFORMED with "no product" gives "MALFORMED: no
        // product".
        super(kind + ": " + message);
        this.kind = kind;
    }

    public ErrorKind getKind() {
        return kind;
    }
}
