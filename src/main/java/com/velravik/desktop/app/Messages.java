/*
 * Gathers the program's static services behind one class with lazily filled caches. The text
 * bundle and the build properties are read from the classpath once, on first use. The two
 * preference stores are reopened whenever their expected file path differs from the cached one.
 * Every folder helper rebuilds its path from the current working directory on each call, so no
 * path is cached. Edition and licence queries read the build properties or the public licence
 * fields that other code assigns directly, and the window helpers fall back to logging when there
 * is no display.
 */
package com.velravik.desktop.app;

import com.biotools.meerkat.util.Preferences;
import com.biotools.meerkat.util.SafePreferences;
import com.velravik.desktop.ui.ScaledFrames;
import com.velravik.desktop.util.Logger2;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The application's shared static services: texts and message patterns of the bundle
 * {@code messages.properties}, the per-user and install-wide preference stores, the folders under
 * the working directory's {@code data/}, build and edition facts, the licence state that the
 * licensing classes set, logging, and a few window helpers. Everything loads lazily, so the
 * headless servers can use it as well as the desktop app.
 */
public final class Messages {

    /**
     * Resolved relative to this class's package because the name has no leading slash; the build
     * properties path below is absolute on the classpath instead.
     */
    private static final String BUNDLE = "messages.properties";
    private static final String BUILD_PROPERTIES = "/com/velravik/desktop/build.properties";

    /**
     * Null until first use and never reloaded after that, so a missing or unreadable resource
     * leaves it empty for the whole run and every lookup falls back to its key.
     */
    private static Properties bundle;
    private static Properties build;
    /**
     * Cached stores; each access compares the cached store's file name with the expected path and
     * replaces the store when they differ.
     */
    private static Preferences userPrefs;
    private static Preferences appPrefs;

    /** Licence state written by the licensing code: 2 trial running, 3 ended, 4 discontinued, 5 activated. */
    public static int licenseState;
    public static int demoDays;
    public static int demoTerm;
    public static int demoCode;
    public static int heartbeatCount;
    public static int remainingSeconds;
    public static String activeKey;
    /**
     * Initialized during class loading, and this is what first reads the build properties. A
     * missing productId key gives an empty id; thirdPartyName stays null when its key is absent,
     * which is exactly what isThirdPartyDemo tests.
     */
    public static String productId = getBuildProperty("productId", "");
    public static String thirdPartyName = getBuildProperty("thirdParty", null);
    public static boolean batchMode;

    /** The application icon; a blank placeholder image. */
    public static Image APP_ICON = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
    /**
     * These three start as the same image object as APP_ICON; reassigning one field does not
     * change the others.
     */
    public static Image appIcon = APP_ICON;
    public static Image icon = APP_ICON;
    public static Image iconImage = APP_ICON;

    /** Edition code: "DEMO", "PUR..." or "EXP" once the demo has run out. */
    private static String state = getBuildProperty("editionCode", "DEMO");

    private Messages() {
    }

    /** Loads the bundle and the preference stores; later calls do nothing more. */
    public static void init() {
        // Order does not matter because each getter loads on its first call; init only moves the
        // file reads to a moment the caller chooses.
        getBundle();
        getPreferences();
        getAppPreferences();
    }

    // ---- texts ----

    private static synchronized Properties getBundle() {
        if (bundle == null) {
            bundle = new Properties();
            // A missing resource gives a null stream and leaves the bundle empty instead of
            // failing. The reader decodes UTF-8, whereas Properties.load on a raw stream assumes
            // ISO-8859-1.
            try (InputStream in = Messages.class.getResourceAsStream(BUNDLE)) {
                if (in != null)
                    bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.err.println("message bundle not read: " + e);
            }
        }
        return bundle;
    }

    /** The text under the key, or the key itself when the bundle lacks it. */
    public static String getString(String key) {
        // Example: with no entry for Menu.Quit the caller gets the string Menu.Quit back, so a
        // missing text shows its key rather than null.
        return getBundle().getProperty(key, key);
    }

    public static String get(String key) { return getString(key); }

    public static String getText(String key) { return getString(key); }

    public static String text(String key) { return getString(key); }

    /** The {@link MessageFormat} pattern under the key, filled with the arguments. */
    public static String format(String key, Object... args) {
        // The pattern is filled using the default locale, so numeric arguments follow its digit
        // grouping. With the pattern {0} hands and the argument 5 the result is 5 hands, and a
        // missing key is used as the pattern itself.
        return new MessageFormat(getString(key), getLocale()).format(args);
    }

    public static String getFormattedString(String key, Object[] args) { return format(key, args); }

    public static String formatMessage(String key, Object[] args) { return format(key, args); }

    public static String get(String key, Object[] args) { return format(key, args); }

    // ---- preferences ----

    /** The per-user store, {@code <profile dir>/user.prefs}. */
    public static synchronized Preferences getPreferences() {
        // The path is rebuilt from user.dir on every call, so a changed working directory makes a
        // fresh store for the new file replace the cached one.
        String file = new File(getProfileDirectory(), "user.prefs").getPath();
        if (userPrefs == null || !file.equals(userPrefs.getFileName()))
            userPrefs = new SafePreferences(file);
        return userPrefs;
    }

    public static Preferences preferences() { return getPreferences(); }

    public static Preferences getUserPreferences() { return getPreferences(); }

    /** The install-wide store, {@code data/app.prefs}. */
    public static synchronized Preferences getAppPreferences() {
        // Follows the same caching rule as the user store, keyed on app.prefs in the data folder
        // of the current working directory.
        String file = getFile("app.prefs").getPath();
        if (appPrefs == null || !file.equals(appPrefs.getFileName()))
            appPrefs = new SafePreferences(file);
        return appPrefs;
    }

    public static Preferences getSystemPreferences() { return getAppPreferences(); }

    /** Rewrites a store's file in the current form, keys sorted. */
    public static void updatePrefs(Preferences prefs) {
        prefs.saveSortedPreferences();
    }

    /** Saves both preference stores. */
    public static void saveSettings() {
        getPreferences().savePreferences();
        getAppPreferences().savePreferences();
    }

    public static void saveEmail(String email) {
        // Written to disk at once, so the address is stored without waiting for saveSettings.
        getPreferences().put("EMAIL", email);
        getPreferences().savePreferences();
    }

    public static String getSavedEmail() {
        // Gives an empty string when no address has been saved.
        return getPreferences().get("EMAIL", "");
    }

    // ---- folders and data files ----

    private static File dataDir() {
        // Reads user.dir afresh each time, so every path below follows its current value.
        return new File(System.getProperty("user.dir"), "data");
    }

    /** The data folder, with a trailing separator. */
    public static String getDataPath() {
        // Example: with user.dir set to app, this gives app/data/ on Unix-like systems.
        return dataDir().getPath() + File.separator;
    }

    /** The path of an existing file or folder under the data folder. */
    public static String getDataPath(String name) throws FileNotFoundException {
        // Unlike getFile, this checks existence and turns a missing entry into a checked
        // FileNotFoundException that carries the full path.
        File file = getFile(name);
        if (!file.exists())
            throw new FileNotFoundException(file.getPath());
        return file.getPath();
    }

    public static String dataDirectory() {
        return dataDir().getPath();
    }

    /** A file under the data folder. */
    public static File getFile(String name) {
        // Existence is not checked here; callers that need the check use getDataPath(String) or
        // findDataFile.
        return new File(dataDir(), name);
    }

    public static File getResource(String name) { return getFile(name); }

    public static File getDataFile(String name) { return getFile(name); }

    /** The file under the data folder, or null when it does not exist. */
    public static File findDataFile(String name) {
        File file = getFile(name);
        return file.exists() ? file : null;
    }

    public static String getResourcePath(String name) {
        return getFile(name).getPath();
    }

    public static String resource(String name) { return getResourcePath(name); }

    public static InputStream openResource(String name) {
        try {
            // A missing or unreadable file surfaces as an UncheckedIOException wrapping the
            // FileNotFoundException, and the caller owns the returned stream and must close it.
            return new FileInputStream(getFile(name));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The profile folder, {@code data/profile}: user.prefs, the opponent profiles and the user's files. */
    public static String getProfileDirectory() {
        return getFile("profile").getPath();
    }

    /** The profile folder with a trailing separator. */
    public static String getUserDir() {
        return getProfileDirectory() + File.separator;
    }

    public static String getUserDirectory() { return getProfileDirectory(); }

    public static String getUserSettingsDir() { return getProfileDirectory(); }

    /** Opponent profiles ({@code *.pd}) live in the profile folder. */
    public static String getOpponentDirectory() { return getProfileDirectory(); }

    /** The bank of tables ({@code tables/}) and tournaments ({@code tourneys/tourneys/}). */
    public static String getBankDirectory() {
        return getFile("bank").getPath();
    }

    /** The tournament structures of the bank. */
    public static File getTourneyDir() {
        // Gives data/bank/tourneys/tourneys, with the platform separator inserted between the two
        // equal names.
        return new File(getBankDirectory(), "tourneys" + File.separator + "tourneys");
    }

    /** The ring-game structures (RingL.xml, RingNL.xml). */
    public static File getStructuresDir() {
        return getFile("structures");
    }

    public static File getRingDir() { return getStructuresDir(); }

    /** The working directory. */
    public static File getWorkingFolder() {
        return new File(System.getProperty("user.dir"));
    }

    /** Folder of the import pass/fail logs, with a trailing separator; made when missing. */
    public static String getImportLogPath() {
        // Creates the folder on every call when it is absent; a failed mkdirs is ignored and the
        // path is still returned.
        File dir = new File(getProfileDirectory(), "import");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** A name is free when no opponent profile carries it. */
    public static boolean isNameAvailable(String name) {
        // Example: Bob is free unless data/profile/Bob.pd exists; the name is used exactly as
        // given, so case sensitivity follows the file system.
        return !new File(getOpponentDirectory(), name + ".pd").exists();
    }

    public static int getDefaultPlayerCount() {
        return 10;
    }

    // ---- product and build ----

    private static synchronized String getBuildProperty(String key, String def) {
        // Follows the bundle's load-once rule. The first caller is the productId initializer
        // during class loading, so a read failure is reported then and the defaults apply for the
        // rest of the run.
        if (build == null) {
            build = new Properties();
            try (InputStream in = Messages.class.getResourceAsStream(BUILD_PROPERTIES)) {
                if (in != null)
                    build.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.err.println("build properties not read: " + e);
            }
        }
        return build.getProperty(key, def);
    }

    private static boolean getBuildFlag(String key, boolean def) {
        // Only a case-insensitive true counts, so yes or 1 in the file reads as false, while an
        // absent key gives the default.
        return Boolean.parseBoolean(getBuildProperty(key, String.valueOf(def)));
    }

    public static String getProductName() {
        return getBuildProperty("productName", "Holdem Coach");
    }

    public static String getApplicationName() { return getProductName(); }

    public static String getVersion() {
        return getBuildProperty("version", "0.0");
    }

    /** The version as {@code major*100+minor}; -1 when it is not like "A.B". */
    public static int getVersionCode() {
        String[] parts = getVersion().split("\\.");
        try {
            // Example: 2.5 gives 205 and 1.10 gives 110, and extra parts such as 2.5.1 are
            // ignored. A version without a minor part (index error) or with non-digits
            // (NumberFormatException) lands in the catch and gives -1; the default 0.0 gives 0.
            return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static String getBuildNumber() {
        return getBuildProperty("build", "0");
    }

    public static String getBuildId() { return getBuildNumber(); }

    public static String getBuildDate() {
        return getBuildProperty("date", "");
    }

    public static String getBuildOrigin() {
        return getBuildProperty("origin", "");
    }

    public static String getOrigin() { return getBuildOrigin(); }

    public static String getEditionCode() {
        // Starts as the build's editionCode and can be replaced at runtime through setState;
        // isDemoTimeExpired compares it with EXP.
        return state;
    }

    public static void setState(String code) {
        state = code;
    }

    public static String getProductId() {
        return productId;
    }

    /** The text that activation keys are checked against. */
    public static String getKeyCheckValue() {
        // Falls back to productId when the build sets no separate keyCheck value.
        return getBuildProperty("keyCheck", productId);
    }

    /** A random id made once per installation and kept in the install-wide store. */
    public static synchronized String getInstallationId() {
        // Synchronized so that two first callers cannot each generate and store a different id. A
        // new id is written to disk at once rather than waiting for saveSettings.
        String id = getAppPreferences().get("INSTALLATION_ID", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            getAppPreferences().put("INSTALLATION_ID", id);
            getAppPreferences().savePreferences();
        }
        return id;
    }

    public static String getIdentity() { return getInstallationId(); }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static boolean isWindows() {
        // The empty default avoids a null when os.name is unset, and the prefix match is
        // case-sensitive.
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    // ---- edition ----

    private static String getEdition() {
        // This is a different key from editionCode. Any value other than lite, standard, pro or
        // online makes every edition test below false.
        return getBuildProperty("edition", "standard");
    }

    public static boolean isLite() {
        return getEdition().equals("lite");
    }

    public static boolean isLiteEdition() { return isLite(); }

    public static boolean isLiteVersion() { return isLite(); }

    public static boolean isStandardEdition() {
        return getEdition().equals("standard");
    }

    public static boolean isProVersion() {
        return getEdition().equals("pro");
    }

    public static boolean isOnlineOnly() {
        return getEdition().equals("online");
    }

    public static boolean isOnlineAvailable() {
        // Defaults to true, so a build without this key still reports online features as
        // available; registrationRequired also defaults to true, while the other flags default to
        // false.
        return getBuildFlag("online", true);
    }

    public static boolean isDemoOnly() {
        return getBuildFlag("demoOnly", false);
    }

    public static boolean isTestServer() {
        return getBuildFlag("testServer", false);
    }

    public static boolean isRegistrationRequired() {
        return getBuildFlag("registrationRequired", true);
    }

    public static boolean isPurchaseEnabled() {
        return getBuildFlag("purchase", false);
    }

    public static boolean canPurchaseOnline() { return isPurchaseEnabled(); }

    public static boolean isThirdPartyDemo() {
        // True whenever the build names any third party, whatever that name is.
        return thirdPartyName != null;
    }

    public static boolean isDebug() {
        return getBuildFlag("debug", false);
    }

    public static boolean isDebugMode() { return isDebug(); }

    public static boolean isSupportMode() {
        return getBuildFlag("support", false);
    }

    public static boolean isRandomMode() {
        return getBuildFlag("random", false);
    }

    // ---- licence state, as the licensing classes set it ----

    /** True only once the licensing code has recorded an activation. */
    public static boolean isRegistered() {
        // Only state 5 counts. Trial running, ended and discontinued all read as unregistered, and
        // so does the initial 0 before the licensing code sets anything, so isDemo, isTrial and
        // isRestricted are true in each of those cases.
        return licenseState == 5;
    }

    public static boolean isKeyLicensed() { return isRegistered(); }

    public static boolean isDemo() {
        return !isRegistered();
    }

    public static boolean isTrial() {
        return !isRegistered();
    }

    public static boolean isRestricted() {
        return !isRegistered();
    }

    public static boolean isDemoTimeExpired() {
        // Either source is enough: an EXP edition code from the build or from setState, or licence
        // state 3 set by the licensing code.
        return "EXP".equals(state) || licenseState == 3;
    }

    /** Called by the licensing code once a key has been accepted. */
    public static void enableFullVersion() {
        licenseState = 5;
    }

    /** Called by the licensing code once a purchase has been verified. */
    public static void markPurchased() {
        licenseState = 5;
    }

    public static String getPurchaseAmount() {
        return getBuildProperty("price", "");
    }

    public static String getPurchaseMessage() {
        // The product name fills {0} of the bundle's NagScreen.PurchasePattern.
        return format("NagScreen.PurchasePattern", getProductName());
    }

    /** Opens the purchase page in the browser. */
    public static void showPurchaseOptions() {
        // The address is read from the bundle, and no parent component is passed for any failure
        // message.
        openUrl(null, getString("KeyPromptDialog.PurchaseURL"));
    }

    /** Tells an unregistered user how to buy. */
    public static void checkRegistration() {
        // Shows nothing in state 5; otherwise it shows a blocking message box, or writes a log
        // line when headless.
        if (!isRegistered())
            showMessage(null, getPurchaseMessage());
    }

    // ---- UI preferences ----

    public static boolean isAnimationEnabled() {
        // Read from the user store on every call, so a change applies without a restart. Chip
        // animation and the toggle default to on, and the other options default to off.
        return getPreferences().getBoolean("USE_CHIP_ANIMATION", true);
    }

    public static boolean isCompactLayout() {
        return getPreferences().getBoolean("COMPACT_LAYOUT", false);
    }

    public static boolean isControlsHidden() {
        return getPreferences().getBoolean("HIDE_CONTROLS", false);
    }

    public static boolean isToggleEnabled() {
        return getPreferences().getBoolean("TOGGLE_ENABLED", true);
    }

    public static boolean useSmallFonts() {
        return getPreferences().getBoolean("SMALL_FONTS", false);
    }

    public static boolean shouldLogPassedHands() {
        return getPreferences().getBoolean("LOG_PASSED_HANDS", false);
    }

    // ---- logging ----

    public static void log(String message) {
        // debug and print also land here, at info level.
        Logger2.info(message);
    }

    public static void debug(String message) { log(message); }

    public static void print(String message) { log(message); }

    public static void error(String message) {
        Logger2.error(message);
    }

    public static void logError(String message) { error(message); }

    public static void warn(String message) {
        Logger2.warn(message);
    }

    public static void logWarning(String message) { warn(message); }

    // ---- windows ----

    /** Opens the address in the system browser. */
    public static void openUrl(Component parent, String url) {
        try {
            // Any failure, such as missing Desktop support, a headless JVM or a malformed address,
            // is logged with its stack trace, and the address is then shown as text instead.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            Logger2.error("cannot open " + url, e);
            showMessage(parent, url);
        }
    }

    public static void openBrowser(Component parent, String url) { openUrl(parent, url); }

    /** Shows the text in a message box, or logs it when there is no screen. */
    public static void showMessage(Component parent, String text) {
        // There is no display when headless, and JOptionPane would throw HeadlessException there.
        if (GraphicsEnvironment.isHeadless())
            log(text);
        else
            JOptionPane.showMessageDialog(parent, text);
    }

    public static void showNotice(Component parent, String text) { showMessage(parent, text); }

    /** Restores the frame's stored size and keeps storing it under the key. */
    public static void registerWindow(String key, JFrame frame) {
        Preferences prefs = getPreferences();
        // The getter and setter are bound to the store instance fetched here. If getPreferences
        // later replaces that store, size changes keep going to this instance.
        ScaledFrames.restoreAndTrackWindow(frame, key, prefs::getInt, prefs::putInt);
    }

    public static void register(String key, JFrame frame) { registerWindow(key, frame); }

    public static void beginUserAction() {
        // Writes only a log line at info level.
        debug("user action");
    }

    public static void onWindowReady() {
        debug("window ready");
    }

}
