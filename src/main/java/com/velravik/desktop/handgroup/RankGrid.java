/*
 * Stores one value per starting-hand class in a 13x13 grid. Suited hands sit at [higher][lower]
 * and unsuited hands and pairs at [lower][higher]. The grid can be filled from 169 raw doubles in
 * a file, from whitespace-separated text, or cell by cell. Each of those paths re-sorts
 * sortedValues, a descending copy of all 169 values.
 */
package com.velravik.desktop.handgroup;

import com.biotools.meerkat.Card;
import com.velravik.desktop.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

public class RankGrid {

	/**
	 * Row and column indexes are ranks. The header in toString runs from 2 at index 0 to A at
	 * index 12.
	 */
	double[][] grid         = new double[13][13];
	double[]   sortedValues = new double[169];
	
	public RankGrid() {
		
	}
	
	/**
	 * Reads 169 big-endian doubles in row-major order. On an IOException, grid may be partly
	 * filled and sortedValues is not refreshed.
	 */
	public RankGrid(String filename) {
		try {
			RandomAccessFile file = new RandomAccessFile(filename, "r");
			for(int i = 0; i < 13; i++) { for(int j = 0; j < 13; j++) { grid[i][j] = file.readDouble(); }}
			file.close();
			sortValues();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Parses a 13x13 table of values, one row per line, separated by spaces. */
	public void parseGrid(String s) {
		StringTokenizer st = new StringTokenizer(s, "\n");
		for(int i = 0; i < 13; i++) {
			String line = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(line, " ");
			for(int j = 0; j < 13; j++) {
				grid[12-i][12-j] = Double.valueOf(st2.nextToken());
			}
		}
		sortValues();
	}
	
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("     2     3     4     5     6     7     8     9     T     J     Q     K     A    (u)\n");
		for(int i = 0; i < 13; i++) {
			// Each row is labelled by its rank, and values are padded to six characters. Cells
			// right of the diagonal are unsuited and cells left of it are suited, as the (u) and
			// (s) markers show.
			buff.append(" "+Card.getRankChar(i)+"| ");
			for(int j = 0; j < 13; j++) {
				String val = ""+Logger.round(grid[i][j], 2);
				buff.append(val);
				for(int k = val.length(); k < (6); k++) {
					buff.append(" ");
				}
			}
			buff.append("| "+Card.getRankChar(i)+"\n");
		}
		buff.append("(s)  2     3     4     5     6     7     8     9     T     J     Q     K     A\n\n");
		return buff.toString();
	}
	
	public double valueFor(Card a, Card b) {
		return lookup(a.getRank(), b.getRank(), (a.getSuit() == b.getSuit()));
	}
	
	public double lookup(int rank1, int rank2, boolean suited) {
		// With ranks 12 and 11, suited reads grid[12][11] and unsuited reads grid[11][12].
		// Argument order does not matter.
		if(suited)  { if(rank1 > rank2) { return grid[rank1][rank2]; } else { return grid[rank2][rank1]; } } 
		else        { if(rank1 > rank2) { return grid[rank2][rank1]; } else { return grid[rank1][rank2]; } }
	}
	
	public void setValue(Card a, Card b, double value) {
		setValue(a.getRank(), b.getRank(), (a.getSuit() == b.getSuit()), value);
	}
	
	public void setValue(int rank1, int rank2, boolean suited, double value) {
		if(suited) 	{ if(rank1 > rank2) { grid[rank1][rank2] = value; } else { grid[rank2][rank1] = value; } } 
		else 		{ if(rank1 > rank2) { grid[rank2][rank1] = value; } else { grid[rank1][rank2] = value; } }
		// Re-sorting on every set keeps sortedValues in step with grid, at the cost of a full sort
		// per change.
		sortValues();
	}
	
	/** Fills sortedValues with the grid values in descending order. */
	public void sortValues() {
		int index = 0;
		for(int i = 0; i < 13; i++) {
			for(int j = 0; j < 13; j++) {
				sortedValues[index++] = grid[i][j];
			}
		}
		// Bubble sort that repeats passes until one pass makes no swap, giving largest-first
		// order.
		boolean change = true;
		while(change) {
			change = false;
			for(int i = 0; i < 168; i++) {
				if(sortedValues[i] < sortedValues[i+1]) {
					double tmp = sortedValues[i];
					sortedValues[i]   = sortedValues[i+1];
					sortedValues[i+1] = tmp;
					change = true;
				}
			}
		}
	}	
}
