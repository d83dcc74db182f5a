package com.velravik.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Licensing mode for this build.
 *
 * <p><b>Default is OFF.</b> The {@link #LICENSING_PROPERTY} system property selects the mode:
 * {@code on}, {@code turbo}, anything else (including unset) means OFF.</p>
 *
 * <p><b>Fail-closed build flag.</b> A classpath resource, {@code build.properties}, carries the
 * key {@code release}. When {@code release=true}, {@link #getMode()} returns
 * {@link LicenseMode#ON} <i>regardless</i> of any system property.</p>
 */
public final class Licensing {

    /**
     * System property that selects the licensing mode: {@code on}, {@code turbo}, anything else
     * (including unset) means off.
     */
    public static final String LICENSING_PROPERTY = "velravik.licensing";

    /**
     * Classpath resource carrying the fail-closed build flag (Java properties format).
     */
    public static final String BUILD_PROPERTIES_PATH = "com/velravik/desktop/build.properties";

    /**
     * Label for a development build.
     */
    public static final String DEV_BUILD_LABEL = "Development build (licensing disabled)";

    /**
     * The three build/runtime licensing modes.
     */
    public enum LicenseMode {

        /**
         * No license gate — the default.
         */
        OFF,
        /**
         * Turbo mode.
         */
        TURBO,
        /**
         * The license gate is armed.
         */
        ON
    }

    /**
     * Fail-closed build flag, read once: when {@code true} the system property is powerless and the
     * mode is always {@link LicenseMode#ON}.
     */
    private static final boolean RELEASE_BUILD = readReleaseFlag();

    private Licensing() {
        // Constant holder; not instantiable.
    }

    /**
     * Resolves the licensing mode. A {@link #RELEASE_BUILD} resource flag wins and forces
     * {@link LicenseMode#ON} regardless of the system property; otherwise the {@link
     * #LICENSING_PROPERTY} system property decides: {@code on} → {@link LicenseMode#ON}, {@code
     * turbo} → {@link LicenseMode#TURBO}, otherwise (unset/unknown) → {@link LicenseMode#OFF}.
     */
    public static LicenseMode getMode() {
        // Checked first, so a release jar cannot be switched off or to turbo with the system
        // property.
        if (RELEASE_BUILD) {
            return LicenseMode.ON;
        }
        // An unset property defaults to "off" and falls through to OFF. Matching ignores case, so
        // "ON" and "Turbo" also select a mode.
        String value = System.getProperty(LICENSING_PROPERTY, "off");
        if ("on".equalsIgnoreCase(value)) {
            return LicenseMode.ON;
        }
        if ("turbo".equalsIgnoreCase(value)) {
            return LicenseMode.TURBO;
        }
        return LicenseMode.OFF;
    }

    /**
     * @return whether the fail-closed release build flag is set.
     */
    public static boolean isRelease() {
        return RELEASE_BUILD;
    }

    /**
     * @return whether licensing is in turbo mode.
     */
    public static boolean isTurbo() {
        // getMode rereads the system property on every call, so a runtime change takes effect on
        // the next check unless the release flag is set.
        return getMode() == LicenseMode.TURBO;
    }

    /**
     * @return whether the license gate is armed for this run.
     */
    public static boolean isLicensingOn() {
        return getMode() == LicenseMode.ON;
    }

    /**
     * Reads the fail-closed {@link #BUILD_PROPERTIES_PATH} classpath resource: any failure
     * (missing resource, IO error) means {@code false}, so only a jar that explicitly carries
     * {@code release=true} fails closed.
     */
    private static boolean readReleaseFlag() {
        // Looked up through the class loader, so the resource path has no leading slash.
        try (InputStream in = Licensing.class.getClassLoader()
                .getResourceAsStream(BUILD_PROPERTIES_PATH)) {
            // A missing resource is the normal development case and leaves the flag off.
            if (in == null) {
                return false;
            }
            Properties props = new Properties();
            props.load(in);
            // Only "true", in any case and with surrounding whitespace ignored, sets the flag;
            // values such as "yes" or "1" leave it off.
            return "true".equalsIgnoreCase(props.getProperty("release", "false").trim());
        } catch (IOException e) {
            return false;
        }
    }

}
