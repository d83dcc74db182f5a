/*
 * Answers only the feed path with an XML list that gives the locally built version for windows,
 * mac and linux; any other path yields null.
 */
package standin;

import com.velravik.desktop.app.Messages;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the vendor's update feed ({@code RegistrationCheck}, {@code UpdateFeed}), run on
 * this machine: for every system it lists the version of the program built here as the newest
 * release, so there is never a newer one. Start it, then run the program with
 * {@code -Dvelravik.updates.url=http://127.0.0.1:8474/updates/updates.xml}.
 */
public final class UpdateFeedStandIn {

    private UpdateFeedStandIn() {
    }

    public static void main(String[] args) throws IOException {
        String base = "http://127.0.0.1:" + (args.length > 0 ? args[0] : "8474");
        StandInServer.start("update feed", args, 8474, (path, form) -> answer(base, path, form));
    }

    static String answer(String base, String path, Map<String, String> form) {
        if (!path.equals("/updates/updates.xml")) {
            return null;
        }
        String version = Messages.getVersion();
        StringBuilder feed = new StringBuilder("<updates>\n");
        for (String os : new String[] {"windows", "mac", "linux"}) {
            feed.append("  <release os=\"").append(os).append("\" version=\"").append(version)
                    .append("\" url=\"").append(base).append("/updates/").append(os)
                    .append("\"/>\n");
        }
        return feed.append("</updates>\n").toString();
    }
}
