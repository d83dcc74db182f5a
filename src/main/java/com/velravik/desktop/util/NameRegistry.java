/*
 * Hands each requested name a replacement taken from PlayerNameList by giving the name blocks of
 * list indexes. A shared counter stored as MIN in the value file marks the next free index;
 * allocateRange and extendRange take rangeSize indexes from it and append them to the name's
 * comma-separated range list. Per name, a current spot and a 1-based current range number record
 * progress, which assignName moves through nextSpot and advanceRange. The static block runs
 * loadPreferences, which every other method needs; a separate lookup file maps original names to
 * chosen names.
 */
package com.velravik.desktop.util;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.app.Messages;

import java.awt.Point;
import java.io.File;
import java.util.StringTokenizer;

public class NameRegistry {

    /**
     * The first call for a name only sets up its cursor and returns the name unchanged; later
     * calls return the list name at the current spot and then move the cursor. Example with MIN at
     * 0: the name gets 0..99, the first call returns it as is and sets the spot to 1, the second
     * returns nameAt(1) and sets the spot to 2.
     */
    public String assignName(String name) {
        if (rangePrefs.getPreference(name, (String)null) == null)
            allocateRange(name);

        int nextSpot = nextSpot(name);
        if (nextSpot == -1)
            return name;
        else {
            advanceRange(name, nextSpot);
            Messages.log("NameReg: Giving Out: " + nextSpot + " "+  PlayerNameList.instance.nameAt(nextSpot)
                               + " To: " + name);
            return PlayerNameList.instance.nameAt(nextSpot);
        }

    }

    public void putLookup(String origName, String newName)
    {
       lookupPrefs.setPreference(origName, newName);
       return;
    }

    public void removeLookup(String origName)
    {
        // Files are written only when a lookup existed, and the range and value files are saved
        // along with it.
        if(getLookup(origName) != null) {
            lookupPrefs.removePreference(origName);
            lookupPrefs.savePreferences();
            rangePrefs.savePreferences();
            valuePrefs.savePreferences();
        }
        return;
    }
    
    public void loadPreferences() {
        Messages.log("START: Load NameRegistry Preferences " + TimeFormatter.timestamp());

        // Renaming comes first so the Preferences objects below open files that still carried the
        // .dat suffix.
        renameLegacyFiles();

    	String nameFile = Messages.getDataPath() + "nameLookup.dict";
    	String rangeFile = Messages.getDataPath() + "nameRanges.dict";
    	String valueFile = Messages.getDataPath() + "nameValues.dict";
    	String spotFile = Messages.getDataPath() + "nameCurrentSpot.dict";
    	String currRangeFile = Messages.getDataPath() + "nameCurrentRange.dict";
    	
    	lookupPrefs = new Preferences(nameFile);
    	rangePrefs = new Preferences(rangeFile);
    	valuePrefs = new Preferences(valueFile);
    	currentSpotPrefs = new Preferences(spotFile);
    	currentRangePrefs = new Preferences(currRangeFile);

        Messages.log("ENDDD: Load NameRegistry Preferences " + TimeFormatter.timestamp());

    }

    public void savePreferences() {
        // The spot and range cursors are emptied and not written, so only the lookup, range and
        // value files are saved.
        currentSpotPrefs.clearAll();
        currentRangePrefs.clearAll();
        
        lookupPrefs.savePreferences();
        rangePrefs.savePreferences();
        valuePrefs.savePreferences();
    }
    
    public String getLookup(String origName)
    {
       return lookupPrefs.getPreference(origName);
    }

    private void renameLegacyFiles() {
        renameLegacyFile("nameLookup");
        renameLegacyFile("nameRanges");
        renameLegacyFile("nameValues");
        renameLegacyFile("nameCurrentSpot");
        renameLegacyFile("nameCurrentRange");
    }

    private void renameLegacyFile(String filePrefix) {
        File existingFile = new File(Messages.getDataPath(), filePrefix + ".dat");
        if (existingFile.exists()) {
            try {
                // The boolean from renameTo is not checked, so a failed rename leaves the .dat
                // file where it is without any log.
                existingFile.renameTo(new File(Messages.getDataPath(), filePrefix  + ".dict"));                
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
    }

    private int nextSpot(String name) {

        int spot = currentSpotPrefs.getIntPreference(name);
        if (spot == -1) {
            // first request only initializes the spot; the name itself is handed back
            initSpot(name);
            return -1;
        }

        return spot;
    }

    private int initSpot(String name) {

        int rangeFirst = (int) getFirstRange(name).getX();
        // assign the next spot in list
        int spotToAssign = rangeFirst;

        // The spot is set one past the range start, so the next assignName hands out rangeFirst +
        // 1.
        setSpot(name, spotToAssign + 1);
        currentRangePrefs.setPreference(name, 1);

        return spotToAssign;
    }

    private void advanceRange(String name, int currentSpot) {

        int currRange = currentRangePrefs.getIntPreference(name);
        // Y is the inclusive end of the current range; while the spot is below it the cursor just
        // steps by one.
        if (currentSpot < getRange(name, currRange).getY())
            setSpot(name, currentSpot + 1);
        else if (currRange < getRangeCount(name)) {
            currRange++;
            Point range = getRange(name, currRange);
            currentRangePrefs.setPreference(name, currRange);
            setSpot(name, (int) range.getX());
        } else {

            // Past the last block the range number is raised before extendRange appends a new
            // block, so getRange below finds it: range 1 of 0..99 finished at spot 99 moves to
            // range 2, starting at the current MIN.
            currRange++;
            currentRangePrefs.setPreference(name, currRange);
            // expand the ranges already
            extendRange(name);
            // go to the new beginning range
            setSpot(name, (int) getRange(name, currRange).getX());
        }
    }

    private String allocateRange(String name) {
          // MIN defaults to 0 for the first allocation and rises by rangeSize each time, so blocks
          // never overlap between names.
          int startValue = valuePrefs.getIntPreference("MIN", 0);

        setRange(name, startValue, startValue + rangeSize - 1);
        // update the range value
        valuePrefs.setPreference("MIN", startValue + rangeSize);

        // return the new ranges for this string
        return getRangeValue(name);
    }

    ///////////////////
    // helpers for raw data prefs object
    ///////////////////

    private int getRangeCount(String name) {
        // Ranges are stored as start,end pairs, so "0,99,200,299" has four tokens and counts as
        // two ranges.
        String rangeVal = getRangeValue(name);
        if (rangeVal == null)
            return 0;
        else
            return new StringTokenizer(rangeVal, ",").countTokens() / 2;
    }

    private String getRangeValue(String name) {
        return rangePrefs.getPreference(name, (String)null);
    }

    private Point getFirstRange(String name) {
        String rangeVal = getRangeValue(name);

        StringTokenizer tkn = new StringTokenizer(rangeVal, ",");
        String rangeMinStr = tkn.nextToken();
        String rangeMaxStr = tkn.nextToken();

        return new Point(Integer.parseInt(rangeMinStr),
                                Integer.parseInt(rangeMaxStr));
    }

    /**
     * Range numbers are 1-based; for n the loop skips 2*(n-1) tokens, so range 2 of "0,99,200,299"
     * is Point(200,299), and a number above the count gives null.
     */
    private Point getRange(String name, int rangeCount) {

        if (rangeCount == 1)
            return getFirstRange(name);
        else {
            if (rangeCount > getRangeCount(name))
                return null;

            String rangeVal = getRangeValue(name);

            StringTokenizer tkn = new StringTokenizer(rangeVal, ",");
            for (int i = 1; i < rangeCount; i++) {
                tkn.nextToken();
                tkn.nextToken();
            }
            String rangeMinStr = tkn.nextToken();
            String rangeMaxStr = tkn.nextToken();
            return new Point(Integer.parseInt(rangeMinStr),
                                    Integer.parseInt(rangeMaxStr));
        }
    }

    private void setRange(String name, int start, int end) {

        String range = start + "," + end;
        rangePrefs.setPreference(name, range);
    }

    private void extendRange(String name) {
        String origRangeValue = rangePrefs.getPreference(name, (String)null);
        if (origRangeValue == null)
            return ;

        // No default is needed: a name only has a range value after allocateRange, which has
        // already written MIN.
        int startValue = valuePrefs.getIntPreference("MIN");
        int endValue = startValue + rangeSize - 1;
        int topOfList = startValue + rangeSize;

        String range = origRangeValue + "," + startValue + "," + endValue;
        rangePrefs.setPreference(name, range);

        // update the range value
        valuePrefs.setPreference("MIN", topOfList);

    }

    private void setSpot(String name, int val) {
        currentSpotPrefs.setPreference(name, val);
    }

    private int getSpot(String name) {
        return currentSpotPrefs.getIntPreference(name);
    }

    private Preferences lookupPrefs;
    private Preferences rangePrefs;
    private Preferences valuePrefs;
    private Preferences currentSpotPrefs;
    private Preferences currentRangePrefs;
    public static NameRegistry instance = new NameRegistry();
    protected int rangeSize = 100;

	static {
		// Loading runs during class initialisation, after instance is built, so its Preferences
		// fields are set before other classes can use it.
		instance.loadPreferences();
	}
}
