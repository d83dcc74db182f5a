/*
 * Maps each five-card hand to a 20-bucket histogram of how likely each possible pair of hole cards
 * is to win against all other pairs on that hand. Offline, writeHistograms computes one histogram
 * per hand in a fixed enumeration order. buildFiles then collapses identical ones into a table of
 * distinct histograms plus a per-hand index into it. At runtime the constructor loads both tables
 * from a zip, and getHistogram turns a hand into its enumeration position with computeIndex, then
 * follows handIndex to the shared row. Histogram values are stored as shorts scaled by 32767.
 */
package com.velravik.desktop.handeval;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.biotools.meerkat.util.NChoose2IntTable;
import com.velravik.desktop.util.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipFile;

public class HandHistograms {

    /**
     * Bucket b covers win probabilities from b/20 up to (b+1)/20.
     */
    public static final int HISTOGRAM_SIZE = 20;
    /**
     * Distinct histograms read from histograms.dat; one row can be shared by many hands.
     */
    private double[][] histograms;
    /**
     * For each hand position given by computeIndex, this holds the row in histograms that has its
     * histogram.
     */
    private int[] handIndex;

    public HandHistograms() {
        // The path is relative, so it resolves against the working directory. A read failure is
        // only printed, leaving the tables null.
        loadZip("data/hists.zip");
    }

    private void averageAllHistograms() {
        double[] hist = new double[HISTOGRAM_SIZE];
        // 2598960 is C(52,5), the number of five-card hands. Each hand's histogram is added once,
        // so a row shared by many hands counts that many times.
        for( int i = 0; i < 2598960; i++ ) {
            double[] aHist = histograms[handIndex[i]];
            for( int j = 0; j < HISTOGRAM_SIZE; j++ ) {
                hist[j] += aHist[j];
            }
        }
        normalize(hist);
        printHistogram(hist);
    }

    public void loadZip(String zipFileName) {
        try {
            ZipFile zipFile = new ZipFile(zipFileName);
            InputStream in = zipFile.getInputStream(zipFile.getEntry("histograms.dat"));
            DataInputStream inData = new DataInputStream(new BufferedInputStream(in));
            System.out.println("Reading Histogram File:");
            readHistograms(inData);
            in = zipFile.getInputStream(zipFile.getEntry("hindex.dat"));
            inData = new DataInputStream(new BufferedInputStream(in));
            System.out.println("Reading index File:");
            readIndex(inData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadHistogramFile(String histFile) {
        try {
            System.out.println("Reading Histogram File:");
            DataInputStream inStream = new DataInputStream(new FileInputStream(histFile));
            readHistograms(inStream);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readHistograms(DataInputStream inStream) throws IOException {
        int nhists = inStream.readInt();
        histograms = new double[nhists][HISTOGRAM_SIZE];
        for( int i = 0; i < nhists; i++ ) {
            for( int j = 0; j < HISTOGRAM_SIZE; j++ ) {
                // Undoes the scaling in writeHistogram: a stored 32767 reads back as 1.0.
                histograms[i][j] = ((double) inStream.readShort()) / 32767.0;
            }
        }
    }

    public void loadIndexFile(String indexFile) {
        try {
            System.out.println("Reading Index File:");
            DataInputStream inStream = new DataInputStream(new FileInputStream(indexFile));
            readIndex(inStream);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readIndex(DataInputStream inStream) throws IOException {
        int nindex = inStream.readInt();
        handIndex = new int[nindex];
        for (int i = 0; i < nindex; i++) {
            handIndex[i] = inStream.readInt();
        }
    }

    public double[] getHistogram(Hand hand) {
        Hand hand2 = new Hand(hand);
        hand2.sort();
        int handIndex2 = computeIndex(hand2);
        // There are two lookups, from hand position to a shared row number and then to that row.
        // The returned array is the stored row itself, so changing it changes every hand that
        // shares it.
        int histIndex = handIndex[handIndex2];
        return histograms[histIndex];
    }

    /**
     * for the given hole cards, return the probability of winning vs. the deck
     */
    public static double winProbability(Card c1, Card c2, NChoose2IntTable ranks, Deck deck) {
        int r = ranks.get(c1.getIndex(), c2.getIndex());
        int wins = 0;
        int losses = 0;
        int ties = 0;
        int rOpp;
        // Positions from getTopCardIndex to 51 are the cards left in the deck. Pairs that include
        // either hero card are skipped, so each opponent pair comes from the other remaining
        // cards.
        for( int i = deck.getTopCardIndex(); i < 52; i++ ) {
            int i1 = deck.getCard(i).getIndex();
            if( i1 == c1.getIndex() || i1 == c2.getIndex() ) {
                continue;
            }
            for( int j = i + 1; j < 52; j++ ) {
                int j1 = deck.getCard(j).getIndex();
                if( j1 == c1.getIndex() || j1 == c2.getIndex() ) {
                    continue;
                }
                rOpp = ranks.get(i1, j1);
                // Larger rank values from the table beat smaller ones.
                if( r > rOpp ) {
                    wins++;
                } else if( r < rOpp ) {
                    losses++;
                } else {
                    ties++;
                }
            }
        }
        // Ties count as half a win: 3 wins, 1 loss and 2 ties give (3 + 1) / 6 ≈ 0.667.
        return (wins + ties / 2.0) / (wins + losses + ties);
    }

    public static synchronized double[] computeHistogram(Hand hand) {
        double[] hist = new double[HISTOGRAM_SIZE];
        Deck deck = new Deck();
        deck.extractHand(hand);
        double winProb;
        NChoose2IntTable ranks = HandEvaluator.getRanks(hand);
        double total = 0.0D;
        for( int i = deck.getTopCardIndex(); i < 52; i++ ) {
            Card c1 = deck.getCard(i);
            for( int j = i + 1; j < 52; j++ ) {
                // Each remaining two-card combination is taken as the hero's hole cards and scored
                // against every other pair. The histogram therefore counts hole-card pairs by win
                // probability.
                winProb = winProbability(c1, deck.getCard(j), ranks, deck);
                if( winProb == 1.0 ) {
                    // Nudges a certain win just below 1.0 so it lands in the last bucket, index
                    // 19, instead of index 20, which is past the array.
                    winProb = winProb - 0.000001;
                }
                // Truncation picks the bucket: 0.37 * 20 = 7.4 goes to bucket 7.
                int histIndex = (int) (winProb * hist.length);
                hist[histIndex]++;
            }
        }
        normalize(hist);
        return hist;
    }

    /**
     * Scales in place so the tallest bucket becomes 1.0. The values are relative heights, not
     * probabilities that sum to 1.
     */
    public static void normalize(double[] hist) {
        double max = hist[0];
        for( int i = 1; i < hist.length; i++ ) {
            if( hist[i] > max ) {
                max = hist[i];
            }
        }
        for( int i = 0; i < hist.length; i++ ) {
            hist[i] = hist[i] / max;
        }
    }

    public void writeHistograms(String outFile) {
        try {
            RandomAccessFile outData = new RandomAccessFile(outFile, "rw");
            int histNum = 0;
            Hand hand = new Hand();
            // Nested loops enumerate each hand as strictly decreasing card indexes i > j > k > l >
            // m and write histograms in the order that computeIndex reproduces. The file has no
            // header, just one 20-short record per hand.
            for( int i = 4; i < 52; i++ ) {
                hand.addCard(new Card(i));
                for( int j = 3; j < i; j++ ) {
                    hand.addCard(new Card(j));
                    for( int k = 2; k < j; k++ ) {
                        hand.addCard(new Card(k));
                        System.out.println(histNum + ")" + hand.toString());
                        for( int l = 1; l < k; l++ ) {
                            hand.addCard(new Card(l));
                            for( int m = 0; m < l; m++ ) {
                                hand.addCard(new Card(m));
                                writeHistogram(computeHistogram(hand), outData);
                                histNum++;
                                hand.removeCard();
                            }
                            hand.removeCard();
                        }
                        hand.removeCard();
                    }
                    hand.removeCard();
                }
                hand.removeCard();
            }
            outData.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeHistogram(double[] hist, RandomAccessFile inData) {
        try {
            for( int i = 0; i < hist.length; i++ ) {
                // Truncates to a short; inputs from normalize lie in 0..1, so stored values stay
                // in 0..32767.
                inData.writeShort((short) (hist[i] * 32767.0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public double[] readHistogram(String inFile, int histIndex) {
        // Records are HISTOGRAM_SIZE shorts, 40 bytes each, with no header, as writeHistograms
        // produces them; for example, record 3 starts at byte 120.
        int histData = 2 * HISTOGRAM_SIZE * histIndex;
        try {
            RandomAccessFile inData = new RandomAccessFile(inFile, "r");
            inData.seek(histData);
            double[] hist = new double[HISTOGRAM_SIZE];
            for( int i = 0; i < hist.length; i++ ) {
                hist[i] = ((double) inData.readShort()) / 32767.0;
            }
            inData.close();
            return hist;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null signals that the file could not be opened or read.
        return null;
    }

    /**
     * Loops over h1's length, so h2 must be at least as long.
     */
    public static double squaredDistance(double[] h1, double[] h2) {
        double squaredDist = 0.0D;
        for( int i = 0; i < h1.length; i++ ) {
            squaredDist += ((h1[i] - h2[i]) * (h1[i] - h2[i]));
        }
        return squaredDist;
    }

    public int computeIndex(Hand hand) {
        Hand hand2 = new Hand(hand);
        hand2.sort();
        // getCard is used with positions 1 to 5, so the hand needs five cards.
        int c1 = hand2.getCard(1).getIndex();
        int c2 = hand2.getCard(2).getIndex();
        int c3 = hand2.getCard(3).getIndex();
        int c4 = hand2.getCard(4).getIndex();
        int c5 = hand2.getCard(5).getIndex();
        // Computes the combinatorial index C(c1,5) + C(c2,4) + C(c3,3) + C(c4,2) + C(c5,1). When
        // c1 > c2 > ... > c5 this is the hand's position in writeHistograms' loop order; for
        // example, 4,3,2,1,0 gives 0 and 5,3,2,1,0 gives 1. Each product divides exactly, and the
        // largest, 51*50*49*48*47 = 281,887,200, fits in an int.
        int p1 = ((c1 * (c1 - 1) * (c1 - 2) * (c1 - 3) * (c1 - 4)) / 120);
        int p2 = ((c2 * (c2 - 1) * (c2 - 2) * (c2 - 3)) / 24);
        int p3 = ((c3 * (c3 - 1) * (c3 - 2)) / 6);
        int p4 = ((c4 * (c4 - 1)) / 2);
        int p5 = c5;
        return p1 + p2 + p3 + p4 + p5;
    }

    public void buildFiles(String inFile) {
        try {
            // The calls must run in this order, because writeHistogramData replaces each map value
            // with the row number that writeIndexFile then looks up. Output names are relative to
            // the working directory.
            Hashtable hists = readRawHistograms(inFile);
            writeHistogramData("histograms.dat", hists);
            writeIndexFile(inFile, "hindex.dat", hists);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Hashtable readRawHistograms(String inFile) throws IOException {
        Hashtable list = new Hashtable();
        RandomAccessFile inData = new RandomAccessFile(inFile, "r");
        for( int i = 0; i < 2598960; i++ ) {
            short[] indices = new short[HISTOGRAM_SIZE];
            StringBuffer str = new StringBuffer();
            for( int j = 0; j < HISTOGRAM_SIZE; j++ ) {
                indices[j] = inData.readShort();
                // The key joins the 20 shorts with dots, so identical histograms from different
                // hands collapse into one entry.
                str.append(indices[j]);
                str.append('.');
            }
            list.put(str.toString(), indices);
            if( i % 5000 == 0 ) {
                System.out.println(i + ") list.size() = " + list.size());
            }
        }
        inData.close();
        System.out.println("list.size() = " + list.size());
        return list;
    }

    private void writeHistogramData(String outFile, Hashtable list) throws IOException {
        System.out.println("Writing histograms file...");
        int histDataIndex = 0;
        DataOutputStream outStream = new DataOutputStream(new FileOutputStream(outFile));
        // The header is the count of distinct histograms, which readHistograms uses to size its
        // table.
        outStream.writeInt(list.size());
        Enumeration histNums = list.keys();
        while( histNums.hasMoreElements() ) {
            String histNum = (String) histNums.nextElement();
            short[] indices = (short[]) list.get(histNum);
            for( int i = 0; i < HISTOGRAM_SIZE; i++ ) {
                outStream.writeShort(indices[i]);
            }
            // Row numbers follow the enumeration order, so each matches the position its histogram
            // was just written at. Replacing the value of an existing key leaves the set of keys
            // unchanged.
            list.put(histNum, new Integer(histDataIndex++));
        }
        outStream.close();
    }

    private void writeIndexFile(String histFile, String indexFile, Hashtable list) throws IOException {
        System.out.println("Writing index file...");
        DataOutputStream outStream = new DataOutputStream(new FileOutputStream(indexFile));
        DataInputStream inStream = new DataInputStream(new FileInputStream(histFile));
        // write number of hands
        outStream.writeInt(2598960);
        // Re-reads the raw file in the same order, so entry i of hindex.dat is the row for hand
        // position i.
        for( int i = 0; i < 2598960; i++ ) {
            short[] indices = new short[HISTOGRAM_SIZE];
            StringBuffer str = new StringBuffer();
            for( int j = 0; j < HISTOGRAM_SIZE; j++ ) {
                indices[j] = inStream.readShort();
                str.append(indices[j]);
                str.append('.');
            }
            // Relies on writeHistogramData having replaced the short[] values with Integer row
            // numbers.
            int index = (Integer) list.get(str.toString());
            assert index < 80000;
            outStream.writeInt(index);
        }
        inStream.close();
        outStream.close();
        System.out.println("DONE");
    }

    public int findHandIndex(Hand hand) {
        Hand iterHand = new Hand();
        // Sorts the caller's hand in place before comparing.
        hand.sort();
        int index = 0;
        // Does a linear search through the same enumeration as writeHistograms and returns the
        // first position whose hand equals the given one, or -1 if none does.
        for( int i = 4; i < 52; i++ ) {
            iterHand.addCard(new Card(i));
            for( int j = 3; j < i; j++ ) {
                iterHand.addCard(new Card(j));
                for( int k = 2; k < j; k++ ) {
                    iterHand.addCard(new Card(k));
                    for( int l = 1; l < k; l++ ) {
                        iterHand.addCard(new Card(l));
                        for( int m = 0; m < l; m++ ) {
                            iterHand.addCard(new Card(m));
                            if( iterHand.equals(hand) ) {
                                System.out.println(hand + " = " + iterHand);
                                return index;
                            }
                            index++;
                            iterHand.removeCard();
                        }
                        iterHand.removeCard();
                    }
                    iterHand.removeCard();
                }
                iterHand.removeCard();
            }
            iterHand.removeCard();
        }
        return -1;
    }

    public void printHistogram(double[] hist) {
        printBars(hist, 10);
        for( int i = 0; i < HISTOGRAM_SIZE; i++ ) {
            System.out.print("\t" + Logger.format(hist[i], 4));
        }
        System.out.println(" ");
    }

    public static void printBars(double[] histogram, int height) {
        // The small floor on the maximum keeps the division finite when every bucket is zero or
        // negative.
        double max = 0.0000001;
        int r;
        int c;
        for( int i = 0; i < histogram.length; i++ ) {
            if( histogram[i] > max ) {
                max = histogram[i];
            }
        }
        // Rows print from the top down, so a column gets a star in row r once its bar reaches r.
        for( r = height; r > 0; r-- ) {
            for( c = 0; c < histogram.length; c++ ) {
                // Bar height is rounded to whole rows: with height 10, a bucket at 0.55 of the
                // maximum gets 6 stars, in the bottom six rows.
                int len = (int) Math.round((histogram[c] / max) * height);
                if( len >= r ) {
                    System.out.print("*");
                } else {
                    System.out.print(" ");
                }
            }
            System.out.println();
        }
        for( r = 0; r < histogram.length; r++ ) {
            System.out.print("-");
        }
        System.out.print("\n\n");
    }

    public void printHandHistogram(Hand hand) {
        System.out.println("Hand: " + hand);
        printHistogram(computeHistogram(hand));
        // Prints the freshly computed histogram above the stored one for the same hand, which
        // needs the tables loaded.
        printHistogram(getHistogram(hand));
    }

    public void run() {
        // Needs both tables loaded, as the constructor does.
        averageAllHistograms();
        printHandHistogram(new Hand("Qd Js 7s 5s 2s"));
    }


}
