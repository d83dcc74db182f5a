/*
 * Builds an immutable record from the fields of a licence payload, checking each field in a fixed
 * order. The first field that is missing, empty or unparsable throws a MALFORMED LicenseException.
 * An object that exists therefore always has product, machine id, version, type and issue time,
 * plus an end time when its type is time-limited. fromMap is the only way to create one.
 */
package com.velravik.desktop.license;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Map;

/**
 * The fields of a verified licence: key, holder, product, machine, covered major version, type
 * and its instants. A time-limited type must carry {@code expiresAt}.
 */
public final class LicenseData {

    private final String key;
    private final String name;
    private final int activations;
    private final String product;
    private final String machineId;
    private final int maxMajorVersion;
    private final LicenseType type;
    private final Instant issuedAt;
    private final Instant expiresAt;
    private final Instant revalidateAt;

    private LicenseData(Map<String, String> fields) throws LicenseException {
        // key and name are optional and are not checked, so both may be null.
        key = fields.get("key");
        name = fields.get("name");
        // A missing activations field counts as 0, but a present value that is not a number is
        // refused.
        activations = toInt(fields.getOrDefault("activations", "0"), "activations");
        product = required(fields, "product");
        machineId = required(fields, "machineId");
        maxMajorVersion = toInt(required(fields, "maxMajorVersion"), "maxMajorVersion");
        // required runs first, so a missing type reports "no type", while an unknown type reports
        // the value it had.
        type = LicenseType.fromValue(required(fields, "type"));
        if (type == null) {
            throw new LicenseException(LicenseException.ErrorKind.MALFORMED,
                    "unknown licence type " + fields.get("type"));
        }
        issuedAt = toInstant(required(fields, "issuedAt"), "issuedAt");
        // Only time-limited types read expiresAt; for other types any value given is ignored and
        // the getter returns null.
        expiresAt = type.isTimeLimited() ? toInstant(required(fields, "expiresAt"), "expiresAt")
                : null;
        // An empty revalidateAt still counts as present, so it reaches Instant.parse and is
        // refused rather than treated as absent.
        revalidateAt = fields.containsKey("revalidateAt")
                ? toInstant(fields.get("revalidateAt"), "revalidateAt") : null;
    }

    /** Reads the payload fields of a licence; a missing or unreadable field is refused. */
    public static LicenseData fromMap(Map<String, String> fields) throws LicenseException {
        return new LicenseData(fields);
    }

    private static String required(Map<String, String> fields, String field)
            throws LicenseException {
        String value = fields.get(field);
        // Empty counts as missing, so "product=" fails just like an absent product.
        if (value == null || value.isEmpty()) {
            throw new LicenseException(LicenseException.ErrorKind.MALFORMED, "no " + field);
        }
        return value;
    }

    private static int toInt(String value, String field) throws LicenseException {
        try {
            // A value outside the int range, such as 3000000000, throws NumberFormatException and
            // is refused.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new LicenseException(LicenseException.ErrorKind.MALFORMED, "bad " + field);
        }
    }

    private static Instant toInstant(String value, String field) throws LicenseException {
        try {
            // Instant.parse takes only the ISO-8601 instant form with date, time and zone; a bare
            // date is refused.
            return Instant.parse(value);
        } catch (DateTimeException e) {
            throw new LicenseException(LicenseException.ErrorKind.MALFORMED, "bad " + field);
        }
    }

    /** The purchase key, null for a licence without one. */
    public String getKey() {
        return key;
    }

    /** The licence holder's name, null when not given. */
    public String getName() {
        return name;
    }

    public int getActivations() {
        return activations;
    }

    public String getProduct() {
        return product;
    }

    public String getMachineId() {
        return machineId;
    }

    public int getMaxMajorVersion() {
        return maxMajorVersion;
    }

    public LicenseType getType() {
        return type;
    }

    public Instant getIssuedAt() {
        return issuedAt;
    }

    /** The end of a time-limited licence, null for a perpetual one. */
    public Instant getExpiresAt() {
        return expiresAt;
    }

    /** When the licence asks to be revalidated, null when it does not. */
    public Instant getRevalidateAt() {
        return revalidateAt;
    }
}
