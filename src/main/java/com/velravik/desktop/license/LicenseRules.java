package com.velravik.desktop.license;

import java.time.Duration;
import java.time.Instant;

/**
 * The pure decision core of the licence: which status licence data has on this
 * machine and when the next revalidation falls due. Free of files, network and
 * preferences.
 */
public final class LicenseRules {

    /** The product id this desktop build accepts. */
    public static final String PRODUCT_ID = "poker-genius-desktop";

    /**
     * How far the clock may lie behind the newest known instant before it
     * counts as set back.
     */
    public static final Duration CLOCK_TOLERANCE = Duration.ofHours(48);

    /** How long after the last check a recheck falls due. */
    public static final Duration REVALIDATION_WINDOW = Duration.ofDays(7);

    private LicenseRules() {
        // constants and pure functions only
    }

    /** The major version of an architecture version given in hundredths. */
    public static int toMajorVersion(int archVersionInCents) {
        // Example: 250 gives 2 and 199 gives 1, because integer division truncates.
        return archVersionInCents / 100;
    }

    /**
     * Which status the licence data has on this machine at the given major
     * version. A time-limited licence is also checked against the clock: the
     * anchor is the later of its issue time and the newest known instant, and
     * a clock more than {@link #CLOCK_TOLERANCE} behind it counts as set back.
     */
    public static LicenseStatus evaluate(LicenseData license, String machineId,
            int majorVersion, Instant now, Instant latestKnown) {
        // The checks run in this order and the first failure decides. A foreign-machine licence
        // reports OTHER_MACHINE even when it is also expired.
        if (!PRODUCT_ID.equals(license.getProduct())) {
            return LicenseStatus.OTHER_PRODUCT;
        }
        if (!license.getMachineId().equals(machineId)) {
            return LicenseStatus.OTHER_MACHINE;
        }
        // A major version equal to the maximum is covered.
        if (majorVersion > license.getMaxMajorVersion()) {
            return LicenseStatus.VERSION_NOT_COVERED;
        }
        if (license.getType().isTimeLimited()) {
            // The issue time also serves as anchor, so a clock before the issue of a fresh licence
            // counts as set back even with no history.
            Instant anchor = latestKnown != null && latestKnown.isAfter(license.getIssuedAt())
                    ? latestKnown
                    : license.getIssuedAt();
            // Example: with the anchor at noon, a now 49 h earlier gives CLOCK_BACK and one 47 h
            // earlier passes.
            if (now.plus(CLOCK_TOLERANCE).isBefore(anchor)) {
                return LicenseStatus.CLOCK_BACK;
            }
            // The expiry instant itself counts as expired.
            if (!now.isBefore(license.getExpiresAt())) {
                return LicenseStatus.EXPIRED;
            }
        }
        return LicenseStatus.VALID;
    }

    /**
     * Whether the recheck is due now: there was no check yet, the clock lies
     * before the last check, the window since it is over, or the licence's own
     * revalidation time has been reached.
     */
    public static boolean isRecheckDue(LicenseData license, Instant lastCheck, Instant now) {
        // A clock before lastCheck forces a recheck at once, so setting it back cannot postpone
        // the seven-day window.
        if (lastCheck == null || now.isBefore(lastCheck)
                || !now.isBefore(lastCheck.plus(REVALIDATION_WINDOW))) {
            return true;
        }
        Instant revalidateAt = license == null ? null : license.getRevalidateAt();
        // Without a licence-given revalidation time, only the window decides.
        return revalidateAt != null && !now.isBefore(revalidateAt);
    }
}
