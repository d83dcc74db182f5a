/*
 * Keeps one EquityHistogram per aggression category, keyed 0 to 3 in a sorted map, where the
 * category comes from the last two rounds of a HandSituation label. Histograms are either seeded
 * from fixed weight rows, each normalized to sum to 1, or built up from added situations. lookup
 * then asks a category's histogram for the cumulative weight below a strength. scale needs all
 * four categories present, so seed, or situations covering all four categories, must come first.
 */
package com.velravik.desktop.range;

import com.velravik.desktop.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class StrengthTrie {
    /**
     * Four rows of raw weights, one per category, each 20 long; normalizedRow reads bucketCount()
     * columns, so that count must not exceed 20.
     */
    public static double[][] seedTable;
    /**
     * Integer category to EquityHistogram; being a TreeMap, dump prints categories in ascending
     * order.
     */
    public Map buckets;
    private static final int MAX_BUCKET = 3;
    private static final double TOLERANCE = 0.05D;
    private static final boolean VERBOSE = true;
    private Logger logger;

    public StrengthTrie() {
        this.buckets = new TreeMap();
        this.logger = Logger.getInstance();
        this.init();
    }

    private void init() {
    }

    // Returns the seed row for the given bucket, normalized to sum to 1.
    private double[] normalizedRow(int bucket) {
        // Only categories 0 to 3 have seed rows.
        assert bucket >= 0 && bucket < 4;

        double[] row = new double[EquityHistogram.bucketCount()];
        double total = 0.0D;

        int index;
        for(index = 0; index < EquityHistogram.bucketCount(); ++index) {
            row[index] = seedTable[bucket][index];
            total += row[index];
        }

        // Each seed row has a positive sum, so the division is defined; e.g. an entry of 75 in a
        // row summing to 1000 would become 0.075.
        for(index = 0; index < EquityHistogram.bucketCount(); ++index) {
            row[index] /= total;
        }

        return row;
    }

    public void seed() {
        // Replaces any histogram already stored for categories 0 to 3.
        for(int bucket = 0; bucket <= 3; ++bucket) {
            EquityHistogram histogram = new EquityHistogram(bucket);
            histogram.setBuckets(this.normalizedRow(bucket));
            this.buckets.put(new Integer(bucket), histogram);
        }

        // Runs each histogram's own scale with a unit factor, which works here because all four
        // categories were just stored.
        this.scale(1.0D);
    }

    public void scale(double factor) {
        assert factor >= 0.0D;

        for(int bucket = 0; bucket <= 3; ++bucket) {
            EquityHistogram histogram = (EquityHistogram)this.buckets.get(new Integer(bucket));
            // A missing category fails this assert, or throws NullPointerException on the next
            // line when assertions are off.
            assert histogram != null;

            histogram.scale(factor);
        }

    }

    public void addSituation(HandSituation situation) {
        // The label must hold four '/'-separated rounds for bucketIndex.
        int bucket = bucketIndex(situation.getLabel());
        EquityHistogram histogram = (EquityHistogram)this.buckets.get(new Integer(bucket));
        // Histograms are created lazily, so a category never seen has no entry until seeded or
        // observed.
        if(histogram == null) {
            histogram = new EquityHistogram(bucket);
            histogram.addObservation(situation);
            this.buckets.put(new Integer(bucket), histogram);
        } else {
            histogram.addObservation(situation);
        }

    }

    public double lookup(double strength, int bucket) {
        EquityHistogram histogram = (EquityHistogram)this.buckets.get(new Integer(bucket));
        // -1 is returned when the category has no histogram.
        return histogram == null?-1.0D:histogram.cumulativeBelow(strength);
    }

    public double getStrength(int bucket) {
        EquityHistogram histogram = (EquityHistogram)this.buckets.get(new Integer(bucket));
        // Gives the histogram's total weight, or 0 when the category is absent.
        return histogram == null?0.0D:histogram.getTotalWeight();
    }

    public void dump() {
        Iterator iterator = this.buckets.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry entry = (Entry)iterator.next();
            this.logger.log(entry.getKey() + ": " + entry.getValue());
        }

    }

    /**
     * The first dump prints nothing because the map starts empty; the last one shows the
     * histograms after scale(4.0).
     */
    public static void demo() {
        StrengthTrie trie = new StrengthTrie();
        Logger.getInstance().log("Empty s1...");
        Logger.getInstance().log("StrengthTrie:");
        Logger.getInstance().log("--------");
        trie.dump();
        Logger.getInstance().log("\nSeeding strengthTrie...");
        trie.seed();
        Logger.getInstance().log("StrengthTrie:");
        Logger.getInstance().log("--------");
        trie.dump();
        trie.scale(4.0D);
        Logger.getInstance().log("After scaling...");
        Logger.getInstance().log("StrengthTrie:");
        Logger.getInstance().log("--------");
        trie.dump();
    }

    // The bucket is the highest category among the last two betting rounds of the label.
    public static int bucketIndex(String label) {
        StringTokenizer rounds = new StringTokenizer(label, "/");

        // The label's four '/' tokens are the rounds; only the third and fourth are used.
        assert rounds.countTokens() == 4 : label + "# tok = " + rounds.countTokens();

        rounds.nextToken();
        rounds.nextToken();
        String turn = rounds.nextToken();
        String river = rounds.nextToken();
        int turnCategory = categoryOf(turn);
        int riverCategory = categoryOf(river);
        // Starting at -1 means the result is -1 only when both rounds are unrecognized. Example:
        // "Kk/Bc/KbC/BrC" gives turn 1 and river 2, so bucket 2.
        int highest = -1;
        if(turnCategory > highest) {
            highest = turnCategory;
        }

        if(riverCategory > highest) {
            highest = riverCategory;
        }

        return highest;
    }

    // Maps a single round's action sequence to its aggression category (0 to 3).
    public static int categoryOf(String round) {
        // Matching is exact and case-sensitive against fixed sequences: the first group gives 0,
        // the second 1, the third 2 and the last two groups 3; e.g. "bRc" is 1 and "kBrRrC" is 3.
        if(!round.equals("Kk") && !round.equals("Bc") && !round.equals("kK") && !round.equals("kBc")) {
            if(!round.equals("KbC") && !round.equals("KbRc") && !round.equals("bC") && !round.equals("bRc")) {
                if(!round.equals("BrC") && !round.equals("BrRc") && !round.equals("kBrC") && !round.equals("kBrRc")) {
                    if(!round.equals("KbRrC") && !round.equals("KbRrRc") && !round.equals("bRrC") && !round.equals("bRrRc")) {
                        if(!round.equals("BrRrC") && !round.equals("kBrRrC")) {
                            // An unlisted sequence fails this assert when assertions are on and
                            // otherwise yields -1.
                            assert false;

                            return -1;
                        } else {
                            return 3;
                        }
                    } else {
                        return 3;
                    }
                } else {
                    return 2;
                }
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    static {
        // Row index is the category; the values are raw weights that normalizedRow divides by the
        // row total.
        seedTable = new double[][]{{75.0D, 75.0D, 75.0D, 75.0D, 75.0D, 75.0D, 75.0D, 75.0D, 74.0D, 73.0D, 69.0D, 57.0D, 39.0D, 25.0D, 22.0D, 22.0D, 9.0D, 7.0D, 23.0D, 44.0D}, {10.0D, 10.0D, 10.0D, 10.0D, 10.0D, 10.0D, 10.0D, 10.0D, 11.0D, 15.0D, 37.0D, 91.0D, 171.0D, 236.0D, 236.0D, 171.0D, 91.0D, 37.0D, 15.0D, 11.0D}, {8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 8.0D, 39.0D, 165.0D, 321.0D, 321.0D, 165.0D, 39.0D}, {6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 6.0D, 131.0D, 256.0D, 381.0D, 256.0D}};
    }
}
