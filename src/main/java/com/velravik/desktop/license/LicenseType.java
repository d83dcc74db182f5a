package com.velravik.desktop.license;

/**
 * The licence types of a signed licence file; the value is the one in the
 * signed payload.
 */
public enum LicenseType {

    PERPETUAL("perpetual"),
    TIMED("timed"),
    TRIAL("trial"),
    /** Time-limited like {@code TIMED}. */
    SUBSCRIPTION("subscription");

    private final String value;

    LicenseType(String value) {
        this.value = value;
    }

    /** The exact wire value ({@code perpetual}, {@code timed}, {@code trial}, {@code subscription}). */
    public String getValue() {
        return value;
    }

    /** Whether the licence expires: every type except {@code PERPETUAL}. */
    public boolean isTimeLimited() {
        // TRIAL and SUBSCRIPTION are included, so evaluate applies the expiry and rollback checks
        // to them.
        return this != PERPETUAL;
    }

    /** The type for a wire value, or null when there is no such type. */
    public static LicenseType fromValue(String wireValue) {
        // An exact, case-sensitive match. A null wire value matches nothing and returns null.
        for (LicenseType type : values()) {
            if (type.value.equals(wireValue)) {
                return type;
            }
        }
        return null;
    }
}
