/*
 * Loads a pool of names from names.txt once during class initialisation and maps any non-negative
 * index to a name, adding a letter or number suffix once the index passes the pool size.
 */
package com.velravik.desktop.util;

import com.velravik.desktop.app.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * wrapper for a file containing a pool of names
 *
 */
public class PlayerNameList {

	/**
	 * Past the pool, the index wraps and index / length - 1 picks the suffix: with 50 names, index
	 * 120 gives names[20] + " B.", and index 1350 gives names[0] + " 26".
	 */
	public String nameAt(int index) {
		if (index < names.length)
			return names[index];
		else {
			int nameIndex = index % names.length;
			int number = index / names.length - 1;
			if (number < suffixes.length)
				return names[nameIndex] + suffixes[number];
			else
				return names[nameIndex] + " " + Integer.toString(number);
		}

	}

	private void loadNames(File inputFile) {
		try {
			BufferedReader inputReader = new BufferedReader(new FileReader(
					inputFile));

			// The first line must hold the count of names that follow, which sizes the array; an
			// empty file returns before the suffixes are filled.
			String inputLine = inputReader.readLine();
			int count = 0;

			if (inputLine == null) {
				System.err.println("empty name file");
				return;
			}

			names = new String[Integer.parseInt(inputLine)];
			while ((inputLine = inputReader.readLine()) != null) {
				names[count] = inputLine;
				count++;
			}

			inputReader.close();
		} catch (IOException e) {
			ErrorReportFrame.reportError("", e);
		}

		suffixes = new String[26];
		suffixes[0] = " A.";
		suffixes[1] = " B.";
		suffixes[2] = " C.";
		suffixes[3] = " D.";
		suffixes[4] = " E.";
		suffixes[5] = " F.";
		suffixes[6] = " G.";
		suffixes[7] = " H.";
		suffixes[8] = " I.";
		suffixes[9] = " J.";
		suffixes[10] = " K.";
		suffixes[11] = " L.";
		suffixes[12] = " M.";
		suffixes[13] = " N.";
		suffixes[14] = " O.";
		suffixes[15] = " P.";
		suffixes[16] = " Q.";
		suffixes[17] = " R.";
		suffixes[18] = " S.";
		suffixes[19] = " T.";
		suffixes[20] = " U.";
		suffixes[21] = " V.";
		suffixes[22] = " W.";
		suffixes[23] = " X.";
		suffixes[24] = " Y.";
		suffixes[25] = " Z.";

	}

	String[] names;
	String[] suffixes;

	public static PlayerNameList instance = new PlayerNameList();

	static {
		instance.loadNames(Messages.getDataFile("names.txt"));
	}
}
