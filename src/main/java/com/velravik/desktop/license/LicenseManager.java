package com.velravik.desktop.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Licence decisions for the whole application. This class wires the licence
 * file, the verifier, the licence server client, the state file and the trial
 * marker in the user preferences together, and keeps the trial window: the
 * trial start only ever moves earlier, whether it comes from the preferences,
 * the state file or the expiry of a trial the server hands over.
 */
public final class LicenseManager {

    /**
     * Holds lastCheck, latestKnown and the trial start per major version. It is read by loadState
     * and written by saveState through a .tmp sibling.
     */
    public static final String STATE_FILE_NAME = "license.state";

    public static final String MACHINE_ID_FILE_NAME = "license-machine.id";

    /** Length of the trial in days. */
    public static final int TRIAL_LENGTH_DAYS = 14;

    public static final int STORE_FORMAT_VERSION = 3;

    public static final String PREFERENCES_PATH = "com/velravik/desktop/license";

    /**
     * The background thread waits this long before its first action.
     */
    private static final Duration INITIAL_CHECK_DELAY = Duration.ofSeconds(30);

    /**
     * Pause between recheck rounds. A round only calls renew when needsRecheck says it is due, so
     * most rounds do nothing.
     */
    private static final Duration CHECK_INTERVAL = Duration.ofHours(6);

    private final Path stateDir;

    private final LicenseFile licenseFile;

    private final LicenseVerifier verifier;

    private final LicenseClient client;

    private final int majorVersion;

    private final Clock clock;

    /** Null when the user preferences are not reachable on this machine. */
    private final Preferences preferences;

    /** The verified licence from the licence file; null when none is stored or it was refused. */
    private LicenseData license;

    /**
     * NONE until the first refresh. Every flow that touches the licence file ends with
     * reloadLicense, so this follows the file.
     */
    private LicenseStatus status = LicenseStatus.NONE;

    /** Last moment a server check was answered, persisted to the state file. */
    private Instant lastCheck;

    /** High-water mark of every instant this installation is known to have seen. */
    private Instant latestKnown;

    /** First trial start this installation knows about; null means never started. */
    private Instant trialStart;

    /** Without user preferences: no trial marker outside the profile. */
    public LicenseManager(Path stateDir, LicenseVerifier verifier, LicenseClient client,
            int majorVersion, Clock clock) {
        this(stateDir, verifier, client, majorVersion, clock, null);
    }

    public LicenseManager(Path stateDir, LicenseVerifier verifier, LicenseClient client,
            int majorVersion, Clock clock, Preferences preferences) {
        this.stateDir = stateDir;
        this.licenseFile = new LicenseFile(stateDir);
        this.verifier = verifier;
        this.client = client;
        this.majorVersion = majorVersion;
        this.clock = clock;
        this.preferences = preferences;
    }

    /** Factory with the real dependencies; the machine ID is read (or created) in stateDir. */
    public static LicenseManager create(Path stateDir, String appVersion, int archVersion) {
        LicenseVerifier verifier = new LicenseVerifier(KeyRegistry.publicKeys());
        // MachineId caches its value per process, so every manager in the process shares one ID.
        String machineId = MachineId.getMachineId(stateDir.resolve(MACHINE_ID_FILE_NAME));
        LicenseClient client = new LicenseClient(KeyRegistry.serverUrl(), verifier, machineId,
                LicenseClient.fromSecret(appVersion));
        Preferences preferences;
        try {
            preferences = Preferences.userRoot().node(KeyRegistry.preferencesNode());
        } catch (RuntimeException e) {
            /* An unavailable store only costs the trial marker outside the profile. */
            System.err.println("licence: no trial marker outside the profile: " + e);
            // With null preferences, loadState and saveState skip the marker and use only the
            // state file.
            preferences = null;
        }
        return new LicenseManager(stateDir, verifier, client,
                LicenseRules.toMajorVersion(archVersion), Clock.systemUTC(), preferences);
    }

    public synchronized LicenseStatus refresh() {
        // State comes first: reloadLicense evaluates against latestKnown, so that value must be
        // loaded before the licence is judged.
        loadState();
        reloadLicense();
        Instant now = clock.instant();
        // latestKnown only moves forward here, so a clock behind it leaves the rollback anchor as
        // it is. The state is saved only when it moved.
        if (latestKnown == null || now.isAfter(latestKnown)) {
            latestKnown = now;
            saveState();
        }
        return status;
    }

    public synchronized LicenseStatus getStatus() {
        return status;
    }

    /**
     * The licence data read from the licence file, null when there is none -
     * for views that have to address the licence (deactivating it).
     */
    public synchronized LicenseData getLicense() {
        return license;
    }

    /** True when a non-trial licence gives access. */
    public synchronized boolean isLicensed() {
        // A VALID trial licence does not count here; trials give access through
        // getRemainingTrialDays.
        return status == LicenseStatus.VALID
                && license != null && license.getType() != LicenseType.TRIAL;
    }

    /** True when editing is allowed: non-trial licence or a running trial. */
    public synchronized boolean hasAccess() {
        // Both -1 (no trial) and 0 (over or clock set back) deny access.
        return isLicensed() || getRemainingTrialDays() > 0;
    }

    /** When the trial ends, null when there is none. */
    public synchronized Instant getExpiry() {
        // A stored trial licence for this machine wins over the local start. One for another
        // machine falls back to trialStart.
        if (license != null && license.getType() == LicenseType.TRIAL
                && license.getMachineId().equals(client.machineId())) {
            return license.getExpiresAt();
        }
        return trialStart == null ? null : trialStart.plus(Duration.ofDays(TRIAL_LENGTH_DAYS));
    }

    /**
     * Days left of the trial; 0 when over or when the clock was set back, -1
     * when no trial is known.
     */
    public synchronized int getRemainingTrialDays() {
        Instant expiry = getExpiry();
        if (expiry == null) {
            return -1;
        }
        // The rollback test uses the same 48 h tolerance as LicenseRules.evaluate, so both agree
        // on what counts as set back.
        Instant now = clock.instant();
        /* A clock set back past the newest known instant buys no days. */
        boolean rolledBack = latestKnown != null
                && now.plus(LicenseRules.CLOCK_TOLERANCE).isBefore(latestKnown);
        // The expiry instant itself already counts as over.
        if (rolledBack || !now.isBefore(expiry)) {
            return 0;
        }
        long seconds = Duration.between(now, expiry).getSeconds();
        // Example: 1 s left gives 1 day, 86 400 s gives 1, 86 401 s gives 2.
        long days = (seconds + 86_399) / 86_400; // part days end up rounded up
        // Capped at 14, so a trial licence that runs further out never shows more than the trial
        // length.
        return (int) Math.min(TRIAL_LENGTH_DAYS, days);
    }

    /**
     * Days left of a timed licence, five minutes of margin subtracted; 0 means
     * access is over, -1 that no timed licence is held.
     */
    public synchronized int getRemainingDays() {
        if (!isLicensed() || license.getType() != LicenseType.TIMED) {
            return -1;
        }
        // Example: 300 s left counts as 0. 301 s leaves 1 s after the margin and shows as 1 day.
        long seconds = Duration.between(clock.instant(), license.getExpiresAt()).getSeconds()
                - 300; // 5 min margin
        if (seconds <= 0) {
            return 0;
        }
        return (int) ((seconds + 86_399) / 86_400); // part days end up rounded up
    }

    /**
     * Starts the trial locally from now on, if it has not started yet, and asks
     * the server for one. A trial licence the server hands over is stored, and
     * its expiry (or the one of an expired trial) can only move the local start
     * earlier.
     */
    public synchronized LicenseCheckResult requestTrial() {
        // Set before the server is asked, so the local window starts even when no answer arrives.
        if (trialStart == null) {
            trialStart = clock.instant();
        }
        LicenseClient.ServerResponse response = client.requestTrial();
        if (response.isReceived()) {
            applyServerTime(response);
            Instant trialExpiry = null;
            if ("ok".equals(response.getStatus()) && !isLicensed()) {
                /* Not while a licence is held: a trial must not overwrite a
                 * purchased one. */
                storeLicense(response.getLicense());
                try {
                    // Verified once more only to read its expiry. A refused file leaves
                    // trialExpiry null and the start unchanged.
                    trialExpiry = verifier.verifyLicense(response.getLicense())
                            .getExpiresAt();
                } catch (LicenseException | RuntimeException e) {
                    System.err.println("licence: trial answer: " + e);
                }
            } else if ("expired".equals(response.getStatus())) {
                // A missing or unparseable expires field gives null and leaves the start as it is.
                trialExpiry = parseInstant(response.getField("expires"));
            }
            if (trialExpiry != null) {
                /* Only ever earlier: a later start would shorten the local window. */
                trialStart = earlier(trialStart, trialExpiry.minus(
                        Duration.ofDays(TRIAL_LENGTH_DAYS)));
            }
        }
        // Saved even without an answer, so a start set just now survives a restart.
        saveState();
        reloadLicense();
        return new LicenseCheckResult(response, status);
    }

    /** Server lookup of a key; the licence state stays as it is. */
    public LicenseCheckResult inspectKey(String key, boolean fetchRevocations) {
        // Not synchronized: the network call runs without the manager lock, and only the status
        // read takes it.
        return new LicenseCheckResult(client.lookup(key.trim(), fetchRevocations), getStatus());
    }

    /** Server lookup of a licence text; the licence state stays as it is. */
    public LicenseCheckResult inspectLicenseText(String text) {
        return new LicenseCheckResult(client.inspect(text.trim()), getStatus());
    }

    /**
     * True when no licence is held and a trial has been started here or a
     * trial licence is stored.
     */
    public synchronized boolean isTrialAvailable() {
        return !isLicensed()
                && (trialStart != null
                        || (license != null && license.getType() == LicenseType.TRIAL));
    }

    /** True when a trial was started here, no trial licence is stored and no licence is held. */
    public synchronized boolean isTrialExpired() {
        return !isLicensed() && trialStart != null
                && (license == null || license.getType() != LicenseType.TRIAL);
    }

    public String getMachineId() {
        return client.machineId();
    }

    /**
     * Verifies a signed licence file exactly as a stored one is verified and
     * stores the original bytes when it is valid on this machine.
     */
    public synchronized LicenseStatus install(byte[] licenseFileBytes)
            throws LicenseException, IOException {
        LicenseData data = verifier.verifyLicense(licenseFileBytes);
        // The same rule as for a stored licence, including the rollback check against latestKnown.
        LicenseStatus result = LicenseRules.evaluate(data, client.machineId(),
                majorVersion, clock.instant(), latestKnown);
        // Only VALID replaces the file. Any other status leaves the stored licence untouched and
        // is just returned.
        if (result == LicenseStatus.VALID) {
            licenseFile.writeLicense(licenseFileBytes);
            reloadLicense();
        }
        return result;
    }

    /** Whether a licence with a key is held and its recheck is due. */
    public synchronized boolean needsRecheck() {
        // A licence without a key is never rechecked.
        return license != null && license.getKey() != null
                && LicenseRules.isRecheckDue(license, lastCheck, clock.instant());
    }

    // ----------------------------------------------------------------- key flows

    /**
     * Activates a purchased key against the server. The key is normalized and
     * format-checked first; the server's answer decides, and an "ok" answer's
     * licence file is verified and stored.
     */
    public synchronized LicenseCheckResult activateKey(String key, boolean fetchRevocations) {
        // A bad format is answered locally with an invalid_key response. Nothing is sent and
        // nothing is saved.
        String normalized = KeyFormatter.normalize(key);
        if (!KeyFormatter.isValid(normalized)) {
            return new LicenseCheckResult(
                    new LicenseClient.ServerResponse(Map.of("status", "invalid_key")),
                    status);
        }
        LicenseClient.ServerResponse response = client.activate(normalized, fetchRevocations);
        if (response.isReceived()) {
            applyServerTime(response);
            if ("ok".equals(response.getStatus())) {
                // Here lastCheck advances only on ok, whereas renew advances it on any received
                // answer.
                lastCheck = clock.instant();
                storeLicense(response.getLicense());
            }
            // Saved on any received answer, since applyServerTime may have moved latestKnown.
            saveState();
            reloadLicense();
        }
        return new LicenseCheckResult(response, status);
    }

    /**
     * Revalidates the held key. An answer that ends the key (revoked, moved,
     * not active, invalid) removes the stored licence; without an answer
     * nothing changes.
     */
    public synchronized LicenseCheckResult renew() {
        // Answered locally without contacting the server; the status stays as it is.
        if (license == null || license.getKey() == null) {
            return new LicenseCheckResult(new LicenseClient.ServerResponse(null), status);
        }
        LicenseClient.ServerResponse response = client.renew(license.getKey());
        if (response.isReceived()) {
            applyServerTime(response);
            // Any received answer counts as a check, so an unknown status also restarts the
            // seven-day window.
            lastCheck = clock.instant();
            switch (response.getStatus()) {
                case "ok":
                    storeLicense(response.getLicense());
                    break;
                case "revoked":
                case "moved":
                case "not_active":
                case "invalid_key":
                    removeLicense();
                    break;
                // Other statuses keep the stored licence.
                default:
                    break;
            }
            saveState();
            reloadLicense();
        }
        return new LicenseCheckResult(response, status);
    }

    /** Deactivates the held key. */
    public synchronized LicenseCheckResult deactivate() {
        if (license == null || license.getKey() == null) {
            return new LicenseCheckResult(new LicenseClient.ServerResponse(null), status);
        }
        LicenseClient.ServerResponse response = client.deactivate(license.getKey());
        if (response.isReceived()) {
            applyServerTime(response);
            // Unlike renew, moved is not in this list and keeps the licence.
            switch (response.getStatus()) {
                case "ok":
                case "not_active":
                case "invalid_key":
                case "revoked":
                    removeLicense();
                    break;
                default:
                    break;
            }
            saveState();
            reloadLicense();
        }
        return new LicenseCheckResult(response, status);
    }

    /**
     * Starts the background check thread: after a short delay a known trial is
     * requested from the server again, then the held key is revalidated every
     * six hours when due. Received answers go to the consumer on this worker
     * thread - to be marshalled onto the UI thread by the caller.
     */
    public void startBackgroundCheck(Consumer<LicenseCheckResult> onResult) {
        // requestTrial and renew are synchronized and hold the manager lock across their network
        // call, so other synchronized callers wait for it.
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(INITIAL_CHECK_DELAY.toMillis());

                // Trial results are not passed to onResult; only received renew answers are.
                if (isTrialAvailable()) {
                    requestTrial();
                }

                // Loops until an interrupt or a runtime exception; either one ends the checks for
                // the rest of the process.
                while (true) {
                    if (needsRecheck()) {
                        LicenseCheckResult result = renew();
                        if (result.getResponse().isReceived()) {
                            onResult.accept(result);
                        }
                    }
                    Thread.sleep(CHECK_INTERVAL.toMillis());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread; an interrupt is the only normal
                // way to stop it.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                /* Reported, not rethrown: a failed check must not end the app. */
                System.err.println("licence check: " + e);
            }
        }, "licence-check");
        // A daemon, so this thread does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    private void reloadLicense() {
        // Cleared first, so every early return leaves license null with the matching status.
        license = null;
        byte[] bytes;
        try {
            bytes = licenseFile.readLicense();
        } catch (IOException e) {
            System.err.println("licence: " + e);
            // A read error, including a file over 16384 bytes, counts as INVALID, not NONE.
            status = LicenseStatus.INVALID;
            return;
        }
        if (bytes == null) {
            status = LicenseStatus.NONE;
            return;
        }
        try {
            license = verifier.verifyLicense(bytes);
        } catch (LicenseException e) {
            System.err.println("licence: stored file refused: " + e.getMessage());
            status = LicenseStatus.INVALID;
            return;
        }
        // A correctly signed file can still be OTHER_MACHINE or EXPIRED. license keeps the data in
        // that case, which is why isLicensed also checks status.
        status = LicenseRules.evaluate(license, client.machineId(), majorVersion,
                clock.instant(), latestKnown);
    }

    /**
     * Verifies and stores a server-delivered licence file; a file for another
     * computer is refused. Storage failures are only reported.
     */
    private void storeLicense(byte[] bytes) {
        // Null means the answer carried no licence file, and the stored one stays.
        if (bytes == null) {
            return;
        }
        try {
            LicenseData delivered = verifier.verifyLicense(bytes);
            // Only the signature and the machine are checked before writing; reloadLicense judges
            // the rest.
            if (!delivered.getMachineId().equals(client.machineId())) {
                System.err.println("licence: server sent a licence for another computer");
                return;
            }
            licenseFile.writeLicense(bytes);
        } catch (LicenseException | IOException e) {
            System.err.println("licence: cannot store the licence: " + e);
        }
    }

    /** Removes the stored licence; errors are reported. */
    private void removeLicense() {
        try {
            licenseFile.deleteLicense();
        } catch (IOException e) {
            System.err.println("licence: cannot remove the licence: " + e);
        }
    }

    private void applyServerTime(LicenseClient.ServerResponse response) {
        Instant serverTime = parseInstant(response.getField("serverTime"));
        // Example with the 48 h tolerance: a latestKnown 50 h ahead of serverTime is pulled back
        // to it, while one 10 h ahead stays.
        if (serverTime != null && (latestKnown == null || serverTime.isAfter(latestKnown)
                || latestKnown.isAfter(serverTime.plus(LicenseRules.CLOCK_TOLERANCE)))) {
            /* Pulled back only when it lies more than CLOCK_TOLERANCE ahead
             * of the server's time. */
            latestKnown = serverTime;
        }
    }

    /**
     * The read values are merged with the ones in memory, so repeated refreshes never move
     * trialStart later or latestKnown earlier. lastCheck, by contrast, is replaced from the file.
     */
    private void loadState() {
        /* The trial marker outside the profile first, then the state file in
         * the profile. Unreadable values count as not known. */
        if (preferences != null) {
            // Keyed by major version, so each major version has its own trial.
            trialStart = earlier(trialStart,
                    parseInstant(preferences.get("trialStart" + majorVersion, null)));
            /* The later one here: a newer instant is the stronger anchor. */
            latestKnown = later(latestKnown,
                    parseInstant(preferences.get("latestKnown", null)));
        }

        Path stateFile = stateDir.resolve(STATE_FILE_NAME);
        if (!Files.isRegularFile(stateFile)) {
            return;
        }
        try {
            Properties props = new Properties();
            // Besides I/O errors, Properties.load throws IllegalArgumentException on a malformed
            // escape; both are caught below.
            props.load(new ByteArrayInputStream(Files.readAllBytes(stateFile)));

            // A missing entry sets lastCheck to null, which makes a recheck due.
            lastCheck = parseInstant(props.getProperty("lastCheck"));
            latestKnown = later(latestKnown,
                    parseInstant(props.getProperty("latestKnown")));
            trialStart = earlier(trialStart,
                    parseInstant(props.getProperty("trialStart" + majorVersion)));
        } catch (IOException | IllegalArgumentException e) {
            /* A damaged state file must not block the app. */
            System.err.println("licence: state file ignored: " + e);
        }
    }

    /**
     * The preferences marker is written before the file, so a failed file write still leaves the
     * marker.
     */
    private void saveState() {
        Properties props = new Properties();
        if (lastCheck != null) {
            props.setProperty("lastCheck", lastCheck.toString());
        }
        if (latestKnown != null) {
            props.setProperty("latestKnown", latestKnown.toString());
        }
        if (trialStart != null) {
            props.setProperty("trialStart" + majorVersion, trialStart.toString());
        }

        /* The trial marker outside the profile; errors are only reported. */
        if (preferences != null && (trialStart != null || latestKnown != null)) {
            try {
                if (trialStart != null) {
                    preferences.put("trialStart" + majorVersion, trialStart.toString());
                }
                if (latestKnown != null) {
                    preferences.put("latestKnown", latestKnown.toString());
                }
                // Pushes the values to the backing store now instead of whenever the store syncs.
                preferences.flush();
            } catch (BackingStoreException | RuntimeException e) {
                System.err.println("licence: trial marker not written: " + e);
            }
        }

        /* Written to a temporary file and moved into place. */
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.store(out, "Poker Genius licence state (ADR-011)");
            Files.createDirectories(stateDir);
            Path target = stateDir.resolve(STATE_FILE_NAME);
            // A failure before the move leaves the previous state file intact.
            Path tmp = stateDir.resolve(STATE_FILE_NAME + ".tmp");
            Files.write(tmp, out.toByteArray());
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // The fallback replaces the file without atomicity.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            System.err.println("licence: cannot write the state: " + e);
        }
    }

    /** The earlier of two instants, a null one counts as missing. */
    private static Instant earlier(Instant a, Instant b) {
        // earlier(null, null) is null; on a tie b is returned.
        return a == null ? b : (b == null || a.isBefore(b) ? a : b);
    }

    /** The later of two instants, a null one counts as missing. */
    private static Instant later(Instant a, Instant b) {
        return a == null ? b : (b == null || a.isAfter(b) ? a : b);
    }

    /**
     * Null for missing or malformed text, and callers treat both as not known.
     */
    private static Instant parseInstant(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Instant.parse(text);
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** Server answer and the licence status after it. */
    public static final class LicenseCheckResult {

        private final LicenseClient.ServerResponse response;

        private final LicenseStatus status;

        LicenseCheckResult(LicenseClient.ServerResponse response, LicenseStatus status) {
            this.response = response;
            this.status = status;
        }

        public LicenseClient.ServerResponse getResponse() {
            return response;
        }

        public LicenseStatus getStatus() {
            return status;
        }
    }
}
