package com.velravik.desktop.util;

/**
 * A String to Integer mapping that assumes unique integer values are
 * assigned to each string.
 */
public class StringTable extends IndexedMap {

    // Returns the existing index associated with this string if there
    // is one. Otherwise, assigns the next availible index to this
    // string and returns that index.
    public int indexOfOrAdd(String s) {
        // The lookup goes through IndexedMap, keyed by the string itself.
        IndexedMap.IndexEntry l = lookup((Object) s);
        if (l != null)
            return l.getIndex();
        // The next index is size(). It stays unique only while the used indices run densely from
        // 0, which setAt() can break.
        int n = size();
        addAt(n, s);
        return n;
    }

    // Sets the index of this string. The caller must ensure the
    // integer provided is unique.
    public void setAt(String s, int i) {
        addAt(i, s);
    }

    public boolean hasKey(String s) {
        return lookup((Object) s) != null;
    }

    /**
     * Returns -1 when the string has no index.
     */
    public int find(String s) {
        IndexedMap.IndexEntry l = lookup((Object) s);
        if (l != null)
            return l.getIndex();
        return -1;
    }

    public String nameAt(int i) {
        return (String) keyAt(i);
    }
}
