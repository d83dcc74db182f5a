package com.velravik.desktop.license;

/**
 * Licence status of this build on this machine for its major version.
 */
public enum LicenseStatus {

    /** Licence valid and effective - a valid trial counts as well. */
    VALID,

    /** No licence file present. */
    NONE,

    /** File present, but unreadable or refused by the verification. */
    INVALID,

    /** The licence belongs to another product. */
    OTHER_PRODUCT,

    /** The licence is bound to another machine. */
    OTHER_MACHINE,

    /** The licence does not cover this build's major version. */
    VERSION_NOT_COVERED,

    /** A time-limited licence has expired. */
    EXPIRED,

    /** The clock lies further behind the newest known instant than the tolerance allows. */
    CLOCK_BACK
}
