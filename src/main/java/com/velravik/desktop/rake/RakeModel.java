package com.velravik.desktop.rake;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A data-driven rake scheme loaded from the external rake.xml file.
 *
 * <p>Each model carries a stakes table per game type: for each big-blind level a rake rate and a
 * cap per player-count band (2, 3, 4, 5+).</p>
 *
 * <p>The XML format:</p>
 * <pre>
 * &lt;rakes&gt;
 *   &lt;model title="Example" noFlopNoDrop="true"&gt;
 *     &lt;limit&gt;
 *       &lt;stakes bb="1.00" percent="5.00" cap2="3.00" cap3="3.00" cap4="3.00" cap5="3.00"/&gt;
 *       ...
 *     &lt;/limit&gt;
 *     &lt;nolimit&gt;
 *       &lt;stakes bb="1.00" percent="5.00" .../&gt;
 *     &lt;/nolimit&gt;
 *   &lt;/model&gt;
 * &lt;/rakes&gt;
 * </pre>
 *
 * <p>percent2 to percent5 override percent for a single band. A model without limit stakes uses
 * its no-limit stakes for limit games too.</p>
 */
public final class RakeModel extends AbstractRake {

    public static final String FILE_NAME = "rake.xml";

    /** One row of the stakes table: rake rate per player-count band up to a per-band cap. */
    static final class StakeLevel {
        final double bigBlind;   // big-blind size, in the amounts used elsewhere in the app
        final double[] percents; // rake rate (percent) for band 2,3,4,5+ (index = playerCount-2, capped)
        final double[] caps;     // rake cap for the same four bands

        StakeLevel(double bigBlind, double[] percents, double[] caps) {
            this.bigBlind = bigBlind;
            this.percents = percents;
            this.caps = caps;
        }
    }

    private final String title;
    private final boolean noRakeWithoutFlop; // no rake is taken unless a flop was seen
    private final List<StakeLevel> noLimitLevels;
    private final List<StakeLevel> limitLevels;

    RakeModel(String title, boolean noRakeWithoutFlop, List<StakeLevel> noLimitLevels, List<StakeLevel> limitLevels) {
    	this.title = title;
    	this.noRakeWithoutFlop = noRakeWithoutFlop;
        this.noLimitLevels = noLimitLevels;
        this.limitLevels = limitLevels.isEmpty() ? noLimitLevels : limitLevels;
    }



    /**
     * Loads every rake model defined by the external rake.xml file. Never throws: an absent file
     * yields an empty list, and so does an unreadable or malformed one (with a diagnostic on
     * stderr).
     */
    public static List<RakeModel> loadModels() {
        File f = Messages.findDataFile(FILE_NAME);
        if (f == null || !f.isFile()) {
            return Collections.emptyList();
        }
        try {
            return parseModels(f);
        } catch (Exception ex) {
            System.err.println("rake models not read from " + f + ": " + ex);
            return Collections.emptyList();
        }
    }

    static List<RakeModel> parseModels(File file) throws Exception {
        // If the parser does not support the DOCTYPE feature below, setFeature throws, and
        // loadModels then returns an empty list.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations, so no external entities are resolved.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(file);
        List<RakeModel> models = new ArrayList<RakeModel>();
        // getElementsByTagName matches model elements at any depth, in document order, not only
        // direct children.
        NodeList modelNodes = doc.getDocumentElement().getElementsByTagName("model");
        for (int i = 0; i < modelNodes.getLength(); i++) {
            Element modelEl = (Element) modelNodes.item(i);
            // An absent title gives an empty string. noFlopNoDrop is true only for the text
            // "true", in any letter case.
            models.add(new RakeModel(modelEl.getAttribute("title"),
                    Boolean.parseBoolean(modelEl.getAttribute("noFlopNoDrop")),
                    parseStakes(modelEl, "nolimit"), parseStakes(modelEl, "limit")));
        }
        return models;
    }

    private static List<StakeLevel> parseStakes(Element modelEl, String section) {
        List<StakeLevel> levels = new ArrayList<StakeLevel>();
        NodeList sections = modelEl.getElementsByTagName(section);
        if (sections.getLength() == 0) {
            return levels;
        }
        // Only the first section with this tag name is read.
        NodeList stakes = ((Element) sections.item(0)).getElementsByTagName("stakes");
        for (int i = 0; i < stakes.getLength(); i++) {
            Element st = (Element) stakes.item(i);
            double[] percents = new double[4];
            double[] caps = new double[4];
            for (int band = 2; band <= 5; band++) {
                // getAttribute returns an empty string for an absent attribute, hence the
                // fallback. If percent, a cap or bb is also missing, parseDouble throws and the
                // whole file yields no models.
                String raw = st.getAttribute("percent" + band);
                if (raw.isEmpty()) {
                    raw = st.getAttribute("percent");
                }
                percents[band - 2] = Double.parseDouble(raw);
                caps[band - 2] = Double.parseDouble(st.getAttribute("cap" + band));
            }
            levels.add(new StakeLevel(Double.parseDouble(st.getAttribute("bb")), percents, caps));
        }
        // Ascending order lets findStake keep the last level at or below the big blind. The sort
        // is stable, so among equal bb values the one later in the file wins.
        levels.sort((a, b) -> Double.compare(a.bigBlind, b.bigBlind));
        return levels;
    }

    /**
     * Finds the stake level to use for a given big blind: the highest configured level whose big
     * blind is at or below the hand's big blind. If the hand is below every level, the lowest
     * level applies.
     */
    StakeLevel findStake(boolean isNoLimit, double bigBlindSize) {
        List<StakeLevel> levels = isNoLimit ? noLimitLevels : limitLevels;
        StakeLevel best = null;
        for (StakeLevel level : levels) {
            // The first level is always taken as the fallback. The epsilon lets a computed big
            // blind such as 0.0999999999 still match a 0.10 level.
            if (best == null || level.bigBlind <= bigBlindSize + 1e-9) {
                best = level;
            }
        }
        // Null only when the table is empty.
        return best;
    }

    private static int seatIndex(int playerCount) {
        // Maps 2 players to 0, 3 to 1, 4 to 2, and 5 or more to 3. Counts below 2 map to 0.
        return Math.max(0, Math.min(3, playerCount - 2));
    }

    /** Computes the rake for a pot under this model. */
    public double rakeAmount(boolean isNoLimit, double bigBlindSize, int playerCount, boolean flopSeen, double pot) {
        if (noRakeWithoutFlop && !flopSeen) {
            return 0.0;
        }
        StakeLevel stake = findStake(isNoLimit, bigBlindSize);
        if (stake == null || pot <= 0) {
            return 0.0;
        }
        int idx = seatIndex(playerCount);
        // Rounded down to the cent; the small epsilon absorbs floating-point error.
        double rounded = Math.floor(pot * stake.percents[idx] + 1e-6) / 100.0;
        // The cap applies after rounding.
        return Math.min(rounded, stake.caps[idx]);
    }

    @Override
    public double computeRake(HandState h, double pot) {
        // A flop counts as seen whenever the hand is past preflop.
        return rakeAmount(h.isNoLimit(), h.getBigBlindSize(), h.getNumPlayers(),
                !h.isPreFlop(), pot);
    }




    /**
     * Builds the description from the stakes table of the matching stake level.
     * Returns an empty string when no stake level is configured.
     */
    @Override
    public String getDescription(int playerCount, boolean isNoLimit, double pot) {
        // The pot argument is passed as the big blind when choosing the stake level.
        StakeLevel stake = findStake(isNoLimit, pot);
        if (stake == null) {
            return "";
        }
        String[] bands = {"2", "3", "4", "5+"};
        StringBuilder sb = new StringBuilder();
        int start = 0;
        // Consecutive bands with equal percent and cap form one clause. b == 4 lies past the last
        // band and always closes the open group, and short-circuiting keeps index 4 from being
        // read.
        for (int b = 1; b <= 4; b++) {
            boolean changed = b >= 4 || stake.percents[b] != stake.percents[start] || stake.caps[b] != stake.caps[start];
            if (!changed) {
                continue;
            }
            String count;
            // A single group covering all four bands reads "any number of" players.
            if (start == 0 && b == 4) {
                count = "any number of";
            } else if (start == b - 1) {
                count = bands[start];
            } else {
                count = bands[start] + "-" + bands[b - 1];
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(roundToCents(stake.percents[start])).append("% up to ")
                    .append(Action.formatCash(stake.caps[start])).append(" with ").append(count).append(" players");
            start = b;
        }
        if (noRakeWithoutFlop) {
            sb.append("; no rake without a flop");
        }
        return sb.toString();
    }

    /**
     * Formats a percentage: whole values without decimals (5), others with one decimal (7.5).
     */
    private static String roundToCents(double percent) {
        // Locale.ROOT keeps a dot as the decimal separator under any default locale.
        return percent == Math.rint(percent) ? String.valueOf((long) percent)
                : String.format(Locale.ROOT, "%.1f", percent);
    }

    @Override
	public String getTitle() {
		return title;
	}
}
