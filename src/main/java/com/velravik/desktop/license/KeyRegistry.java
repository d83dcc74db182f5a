/*
 * Gathers the fixed inputs of the licence layer in static methods: an empty map of trusted keys,
 * the server address (which a system property can override) and the trial marker's preferences
 * node as LicenseManager declares it. It also looks up a key stored under the preference
 * XIDENTITY2. Nothing is cached; each call reads the property or the preferences again.
 */
package com.velravik.desktop.license;

import com.velravik.desktop.app.Messages;

import java.security.PublicKey;
import java.util.Map;

/**
 * What the licence layer trusts and where it asks: the vendor's public Ed25519 keys by key id
 * (they verify licence files and the jar signature), the licence server's address, the node of
 * the trial marker in the user preferences, and a key left by an earlier version.
 *
 * <p>This build carries none of the vendor's public keys, so no licence file and no jar signature
 * verifies; the licence server, or a running trial, alone can give access.</p>
 */
public final class KeyRegistry {

    /** System property pointing the licence client at another server (e.g. a local stand-in). */
    public static final String SERVER_PROPERTY = "velravik.license.server";

    /** The licence server's address when {@link #SERVER_PROPERTY} is not set. */
    public static final String DEFAULT_SERVER_URL = "https://www.license-server.example/license";

    private KeyRegistry() {
    }

    /** The trusted public keys by key id: none in this build. */
    public static Map<String, PublicKey> publicKeys() {
        // Map.of() is immutable, so callers cannot add keys to the map it returns.
        return Map.of();
    }

    /** The base address of the licence server; each request adds its action as a path. */
    public static String serverUrl() {
        // The property is read on every call, so it only has to be set before the call;
        // LicenseClient strips one trailing slash from the address.
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER_URL);
    }

    /** The user-preferences node of the trial marker. */
    public static String preferencesNode() {
        // Returns the LicenseManager constant of this package, so both read the same node.
        return LicenseManager.PREFERENCES_PATH;
    }

    /**
     * The activation key an earlier version stored on this computer (preference
     * {@code XIDENTITY2}, the user's before the installation's), or null when there is none.
     */
    public static String findKey() {
        // A missing preference and an empty stored value are treated alike: both fall through to
        // the next source and end as null.
        String key = Messages.getUserPreferences().get("XIDENTITY2", "");
        if (key.isEmpty()) {
            key = Messages.getAppPreferences().get("XIDENTITY2", "");
        }
        return key.isEmpty() ? null : key;
    }
}
