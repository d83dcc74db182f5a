/*
 * Gives a fixed refusal text for each of three paths and ignores the form; any other path gets
 * null, which is sent as a 404.
 */
package standin;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in, run on this machine, for the vendor's legacy activation, trial-key and demo-heartbeat
 * servers of the older licensing ({@code ActivationClient}, {@code TrialRequestClient},
 * {@code DemoTrial}). It refuses every request: no activation token, no trial key, and the demo
 * time is over. Start it, then run the program with
 * {@code -Dvelravik.legacy.activate.url=http://127.0.0.1:8472/private/activate2.php}
 * {@code -Dvelravik.legacy.trial.url=http://127.0.0.1:8472/private/trial_request.php}
 * {@code -Dvelravik.legacy.heartbeat.url=http://127.0.0.1:8472/private/heartbeat.php}.
 */
public final class LegacyLicenseServerStandIn {

    private LegacyLicenseServerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer.start("legacy licence server", args, 8472,
                LegacyLicenseServerStandIn::answer);
    }

    static String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/private/activate2.php":
                // The first line is not an activation token, so the activation fails.
                return "INVALID\nThis activation code is not valid.";
            case "/private/trial_request.php":
                return "ERR||No trial key can be given out for this request.";
            case "/private/heartbeat.php":
                return "END|0";
            default:
                return null;
        }
    }
}
