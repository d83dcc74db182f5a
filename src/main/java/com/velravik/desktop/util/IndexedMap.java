package com.velravik.desktop.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys, each with an integer index: a key finds its index and an index finds its key.
 */
public class IndexedMap {

    private final Map<Object, IndexEntry> entries = new HashMap<Object, IndexEntry>();
    private final List<Object> keys = new ArrayList<Object>();

    /** A key's index. */
    public static class IndexEntry {
        private final int index;

        IndexEntry(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /** The key's entry, or null when the key has none. */
    public IndexEntry lookup(Object key) {
        return entries.get(key);
    }

    /** Gives the key the index; a key set earlier keeps the index it had. */
    public void addAt(int index, Object key) {
        if (entries.containsKey(key)) {
            return;
        }
        entries.put(key, new IndexEntry(index));
        while (keys.size() <= index) {
            keys.add(null);
        }
        keys.set(index, key);
    }

    /** The key at the index, or null. */
    public Object keyAt(int index) {
        return index >= 0 && index < keys.size() ? keys.get(index) : null;
    }

    public int size() {
        return entries.size();
    }

    public Set<Object> keySet() {
        return entries.keySet();
    }
}
