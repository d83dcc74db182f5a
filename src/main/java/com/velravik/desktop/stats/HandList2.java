/*
 * Holds hands in insertion order and serves them by index to statistics views through PlayerInfo2,
 * whose size comes from the list itself. Files are read by whichever parser detects their format,
 * and find scans for a copy of a hand already held.
 */
package com.velravik.desktop.stats;

import com.velravik.desktop.handhistory.HandHistoryParser;
import com.velravik.desktop.util.LegacyTextFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An ordered collection of hands: what a parser read from a file, what a hand history window
 * shows, or the hands two players played together.
 */
public class HandList2 extends ArrayList<Hand2> implements PlayerInfo2 {

    public void addHand(Hand2 hand) {
        add(hand);
    }

    @Override
    public Hand2 getHand(int index) {
        return get(index);
    }

    /**
     * Adds the hands of a hand-history file, read by the parser that recognises its format; a
     * file in no known format adds none.
     */
    public void load(File file) throws IOException {
        // The reader is closed in the finally block even when detection or parsing throws.
        BufferedReader reader = LegacyTextFiles.openReader(file);
        try {
            HandHistoryParser parser = HandHistoryParser.detect(reader);
            if (parser != null) {
                parser.parse(reader);
                addAll(parser.getGames());
            }
        } finally {
            reader.close();
        }
    }

    /** The stored copy of the same hand of the same site, or null. */
    public Hand2 find(Hand2 hand) {
        // Linear scan; the first stored hand for which isSameHand holds is returned.
        for (int i = 0; i < size(); i++) {
            if (get(i).isSameHand(hand)) {
                return get(i);
            }
        }
        return null;
    }
}
