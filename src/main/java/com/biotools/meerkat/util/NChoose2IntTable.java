/*
 * Stores one int per unordered pair in a flat triangular array, with both argument orders sharing
 * one slot. HandEvaluator fills one table per board. getValues exposes the array itself, so writes
 * to it show through get.
 */
package com.biotools.meerkat.util;

/**
 * An int for each unordered pair of distinct indexes below n, such as a rank for each pair of
 * hole cards. get(i, j) and get(j, i) read the same entry.
 */
public class NChoose2IntTable {

    private final int[] values;

    public NChoose2IntTable(int n) {
        // For n = 52 that is 52 * 51 / 2 = 1326 slots.
        values = new int[n * (n - 1) / 2];
    }

    /**
     * For example, (3, 1) and (1, 3) both give 3 * 2 / 2 + 1 = 4. The two indexes must differ.
     */
    private static int slot(int i, int j) {
        // Pairs are stored with the larger index first: (1,0) is 0, (2,0) is 1, (2,1) is 2.
        return i > j ? i * (i - 1) / 2 + j : j * (j - 1) / 2 + i;
    }

    public int get(int i, int j) {
        return values[slot(i, j)];
    }

    public void set(int i, int j, int value) {
        values[slot(i, j)] = value;
    }

    /** The backing array itself, in the order of slot(i, j). */
    public int[] getValues() {
        return values;
    }
}
