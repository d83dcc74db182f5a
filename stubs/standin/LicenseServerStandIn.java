/*
 * Picks a fixed refusal by the path's last segment and ignores the form; only the times vary, each
 * the current instant in ISO-8601 form.
 */
package standin;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

/**
 * Stand-in for the vendor's licence server (the licence layer's {@code LicenseClient}), run on
 * this machine: it refuses every request. Keys are invalid, a trial is answered as already
 * expired, a held licence is no longer active, and no trial extension or lost key is granted.
 * Start it, then run the program with
 * {@code -Dvelravik.license.server=http://127.0.0.1:8471/license}.
 */
public final class LicenseServerStandIn {

    private LicenseServerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer.start("licence server", args, 8471, LicenseServerStandIn::answer);
    }

    /** The refusal for an action, the last segment of the path; null for no known action. */
    public static String answer(String path, Map<String, String> form) {
        String now = Instant.now().toString();
        String status;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "activate":
            case "deactivate":
            case "inspect":
                status = "invalid_key";
                break;
            case "renew":
                status = "not_active";
                break;
            case "trial":
                // The trial ended when it was asked for: no trial days are given.
                return "status=expired\nexpires=" + now + "\nserverTime=" + now + "\n";
            case "lookup":
                status = "no_trial";
                break;
            default:
                return null;
        }
        return "status=" + status + "\nserverTime=" + now + "\n";
    }
}
