/*
 * Builds LicenseManager the same way for each test: a temporary state folder, the build's public
 * keys, a LicenseClient bound to one machine id, and a clock the test can move. refresh is called
 * once before the manager is returned. Tests that need an answer point the client at a local HTTP
 * server that refuses every key and trial. The others point it at a port with no listener, so only
 * the local trial rules apply. Two tests bypass the manager's network path: one installs a licence
 * file signed under an unknown key id, and one evaluates LicenseRules directly on a timed licence.
 */
package com.velravik.desktop.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServerStandIn;
import standin.StandInServer;

/**
 * The licence engine's refusals and its trial and expiry rules, each starting from an install
 * without a licence, with the trusted keys of this build and a licence server that refuses (the
 * local stand-in) or cannot be reached.
 */
class LicenseManagerTest {

    /** Nothing listens on this loopback port, so no answer arrives. */
    private static final String NO_SERVER = "http://127.0.0.1:9/license";

    /**
     * JUnit gives each test a fresh empty folder; managers built within one test share it and see
     * each other's saved state.
     */
    @TempDir
    Path stateDir;

    /**
     * JUnit makes a new instance per test, so moving this clock never leaks between tests, but
     * every manager in one test reads it.
     */
    private final MovableClock clock = new MovableClock(Instant.parse("2030-03-01T12:00:00Z"));

    private HttpServer server;

    @AfterEach
    void stopServer() {
        // Null in tests that never start the server.
        if (server != null) {
            server.stop(0);
        }
    }

    private String startRefusingServer() throws Exception {
        server = StandInServer.start("licence", new String[] {"0"}, 0, LicenseServerStandIn::answer);
        // The port is read back from the bound address, so the URL fits whatever port the server
        // received.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
    }

    private LicenseManager manager(String serverUrl) {
        LicenseVerifier verifier = new LicenseVerifier(KeyRegistry.publicKeys());
        // The same verifier serves the manager and the client, so licences from the server and
        // from files are checked against the same keys.
        LicenseManager manager = new LicenseManager(stateDir, verifier,
                new LicenseClient(serverUrl, verifier, "machine-1", LicenseClient.fromSecret("1.0")),
                1, clock);
        // refresh loads whatever the state folder holds, which lets a second manager on the same
        // folder pick up the first one's trial.
        manager.refresh();
        return manager;
    }

    @Test
    void emptyKeyIsRejectedWithoutAskingTheServer() {
        // A key of whitespace only counts as empty and is refused as invalid_key with status NONE.
        LicenseManager.LicenseCheckResult result = manager(NO_SERVER).activateKey("  ", false);
        assertEquals("invalid_key", result.getResponse().getStatus());
        assertEquals(LicenseStatus.NONE, result.getStatus());
    }

    @Test
    void keyRefusedByTheServerGivesNoAccess() throws Exception {
        LicenseManager manager = manager(startRefusingServer());
        LicenseManager.LicenseCheckResult result = manager.activateKey("0123-4567-89ab-cdef", false);
        // isReceived shows that the refusal came from an actual server answer, not from a local
        // check.
        assertTrue(result.getResponse().isReceived());
        assertEquals("invalid_key", result.getResponse().getStatus());
        assertFalse(manager.hasAccess());
    }

    @Test
    void trialAnsweredAsExpiredGivesNoDays() throws Exception {
        LicenseManager manager = manager(startRefusingServer());
        manager.requestTrial();
        // A trial request that the server answers as expired leaves zero days and no access.
        assertEquals(0, manager.getRemainingTrialDays());
        assertFalse(manager.hasAccess());
    }

    @Test
    void localTrialEndsAfterFourteenDays() {
        LicenseManager manager = manager(NO_SERVER);
        manager.requestTrial();
        // With no server answering, requestTrial starts a local trial of fourteen days, counted
        // from the clock.
        assertEquals(14, manager.getRemainingTrialDays());
        assertTrue(manager.hasAccess());
        // Exactly fourteen days later the trial is already over: the days reach 0 at that
        // boundary, not one day after it.
        clock.now = clock.now.plus(Duration.ofDays(14));
        assertEquals(0, manager.getRemainingTrialDays());
        assertFalse(manager.hasAccess());
    }

    @Test
    void clockSetBackEndsTheTrialAfterARestart() {
        // The first manager records its trial in the state folder. The clock then moves back three
        // days, and a new manager on the same folder, as after a restart, ends the trial.
        manager(NO_SERVER).requestTrial();
        clock.now = clock.now.minus(Duration.ofDays(3));
        LicenseManager restarted = manager(NO_SERVER);
        assertEquals(0, restarted.getRemainingTrialDays());
        assertFalse(restarted.hasAccess());
    }

    @Test
    void licenseFileSignedByAnUnknownKeyIsRefused() {
        // The payload is newline-separated key=value lines; keyId names no key known to this
        // build.
        String payload = "keyId=any\nproduct=" + LicenseRules.PRODUCT_ID
                + "\nmachineId=machine-1\nmaxMajorVersion=9\ntype=perpetual\nissuedAt=2030-01-01T00:00:00Z\n";
        // The file holds two Base64 lines, payload then signature; the UNKNOWN_KEY result shows
        // the key id was refused, whatever the signature holds.
        byte[] file = (Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\n" + Base64.getEncoder().encodeToString(new byte[64]) + "\n")
                .getBytes(StandardCharsets.UTF_8);
        LicenseException refused = assertThrows(LicenseException.class,
                () -> manager(NO_SERVER).install(file));
        assertEquals(LicenseException.ErrorKind.UNKNOWN_KEY, refused.getKind());
    }

    @Test
    void timedLicenseIsRefusedWhenExpiredOrWhenTheClockIsSetBack() throws Exception {
        Map<String, String> fields = new HashMap<>(Map.of("product", LicenseRules.PRODUCT_ID,
                "machineId", "machine-1", "maxMajorVersion", "1", "type", "timed",
                "issuedAt", "2030-03-01T12:00:00Z", "expiresAt", "2030-04-01T12:00:00Z"));
        // fromMap builds the licence data straight from fields, with no file or signature
        // involved.
        LicenseData timed = LicenseData.fromMap(fields);
        // At the expiry instant itself the licence already counts as expired; null passes no
        // earlier instant.
        assertEquals(LicenseStatus.EXPIRED, LicenseRules.evaluate(timed, "machine-1", 1,
                Instant.parse("2030-04-01T12:00:00Z"), null));
        // Here now falls inside the validity period but before the later instant passed last, so
        // the result is CLOCK_BACK, not a valid status.
        assertEquals(LicenseStatus.CLOCK_BACK, LicenseRules.evaluate(timed, "machine-1", 1,
                Instant.parse("2030-03-10T12:00:00Z"), Instant.parse("2030-03-20T12:00:00Z")));
    }

    /** A clock the test moves. */
    private static final class MovableClock extends Clock {

        /**
         * Mutable and package-visible, so a test moves time simply by assigning it.
         */
        Instant now;

        MovableClock(Instant now) {
            this.now = now;
        }

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public java.time.ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(java.time.ZoneId zone) {
            // The zone is ignored and the same clock is returned, so every derived clock stays in
            // UTC and keeps following now.
            return this;
        }
    }
}
