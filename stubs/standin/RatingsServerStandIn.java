/*
 * Builds each page from the ratings file, parsed anew on every request, listing per ratings
 * element the players whose name matches sf or a, ignoring case. Ratings are multiplied by 10000
 * and rounded (0.0123 shows as 123), and the win-rate is smallbets over hands rounded to two
 * places (25 over 10 hands shows 2.5). Any failure while reading returns the heading so far with
 * the error text.
 */
package standin;

import com.biotools.meerkat.Action;
import com.velravik.desktop.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor's ratings pages that the online lobby's Ratings tab ({@code RatingsPanel})
 * shows, run on this machine: it answers from the {@code ratings.xml} that {@code RatingsModel}
 * writes, read anew for each request. The search ({@code sf}) or else the query ({@code a}) names a
 * player, whose rows of each rated game are listed, or every row when no one is named; each name
 * links to that player's page and carries the keywords ({@code h}). Start it where the file is
 * (or give its path after the port), then run the program with
 * {@code -Dvelravik.ratings.url=http://127.0.0.1:8475/ratings/}.
 */
public final class RatingsServerStandIn {

    private RatingsServerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        File ratings = new File(args.length > 1 ? args[1] : "ratings.xml");
        StandInServer.start("ratings pages", args, 8475, (path, form) -> answer(ratings, path, form));
    }

    static String answer(File ratings, String path, Map<String, String> form) {
        if (!path.startsWith("/ratings/")) {
            return null;
        }
        String name = form.getOrDefault("sf", form.getOrDefault("a", "")).trim();
        StringBuilder keywords = new StringBuilder();
        for (String keyword : form.getOrDefault("h", "").split(",")) {
            // The panel splits a link's keywords on the encoded comma.
            keywords.append(keywords.length() > 0 ? "%2C" : "")
                    .append(URLEncoder.encode(keyword, StandardCharsets.UTF_8));
        }
        StringBuilder page = new StringBuilder("<html><body>\n<h2>Ratings"
                + (name.isEmpty() ? "" : " of " + FileUtils.escapeXml(name)) + "</h2>\n");
        int rows = 0;
        try {
            NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ratings)
                    .getElementsByTagName("ratings");
            for (int t = 0; t < tables.getLength(); t++) {
                Element table = (Element) tables.item(t);
                StringBuilder list = new StringBuilder();
                NodeList players = table.getElementsByTagName("player");
                for (int i = 0; i < players.getLength(); i++) {
                    Element p = (Element) players.item(i);
                    String player = p.getAttribute("name");
                    if (name.isEmpty() || player.equalsIgnoreCase(name)) {
                        int hands = Integer.parseInt(p.getAttribute("hands"));
                        list.append("<tr><td><a href=\"").append(path).append("?a=")
                                .append(URLEncoder.encode(player.toLowerCase(), StandardCharsets.UTF_8))
                                .append("&h=").append(keywords).append("\">")
                                .append(FileUtils.escapeXml(player)).append("</a></td><td>")
                                .append(Math.round(Double.parseDouble(p.getAttribute("rating")) * 10000))
                                .append("</td><td>").append(hands).append("</td><td>")
                                .append(Action.formatCashFull(Double.parseDouble(p.getAttribute("dollars"))))
                                .append("</td><td>").append(Math.round(
                                        Double.parseDouble(p.getAttribute("smallbets")) / hands * 100) / 100.0)
                                .append("</td></tr>\n");
                        rows++;
                    }
                }
                if (list.length() > 0) {
                    page.append("<h3>").append(FileUtils.escapeXml(table.getAttribute("table")))
                            .append(" (").append(FileUtils.escapeXml(table.getAttribute("time")))
                            .append(")</h3>\n<table border=\"1\"><tr><th>Player</th><th>Rating</th><th>")
                            .append(table.getAttribute("tournament").equals("true") ? "Tourneys" : "Hands")
                            .append("</th><th>Dollars</th><th>Win-Rate</th></tr>\n").append(list)
                            .append("</table>\n");
                }
            }
        } catch (Exception e) {
            return page.append("<p>No ratings can be read from ").append(FileUtils.escapeXml(ratings.getPath()))
                    .append(": ").append(FileUtils.escapeXml(String.valueOf(e))).append("</p></body></html>\n").toString();
        }
        if (rows == 0) {
            page.append(name.isEmpty() ? "<p>No player is rated yet.</p>\n"
                    : "<p>" + FileUtils.escapeXml(name) + " is not rated.</p>\n");
        }
        return page.append("</body></html>\n").toString();
    }
}
