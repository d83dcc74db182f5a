/*
 * Keeps a sorted map from context strings to ThreeSlotValues for one depth: setDepth clears it,
 * addNode fills it, setTitle prunes it to a prefix and lookup reads it.
 */
package com.velravik.desktop.holdem.betting;

import com.velravik.desktop.util.Logger;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TrieBase {
	private static final boolean DEBUG_PRINT = false;
	private static final boolean DEBUG_TRACE = false;

	private Logger log = Logger.getInstance();
	// Keywords.
	protected Map nodes;

	protected int depth = -1;

	public TrieBase() {
		nodes = new TreeMap();
	}

	// True when no nodes are loaded.
	public boolean finish() {
		return nodes.isEmpty();
	}

	// Start loading nodes.
	public void setDepth(int newDepth) {
		nodes.clear();
		depth = newDepth;
	}

	public void addNode(String nodeTitle, ThreeSlotValues node) {
		nodes.put(nodeTitle, node);
	}

	/**
	 * Returns the depth given to setDepth, or -1 before the first call; nothing is cleared.
	 */
	public int reset() {
		return depth;
	}

	public ThreeSlotValues lookup(String context) {
		if (nodes == null || nodes.isEmpty()) {
			return null;
		} else {
			return (ThreeSlotValues) nodes.get(context);
		}
	}

	public void setTitle(String title) {
		// Keep only the contexts that start with the title.
		for (Iterator it = nodes.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry pair = (Map.Entry) it.next();
			String context = (String) pair.getKey();
			if (!context.startsWith(title)) it.remove();
		}
	}

	
	public void dump() {
		for (Iterator it = nodes.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry pair = (Map.Entry) it.next();
			log.println("  " + pair.getKey() + ": " + pair.getValue());
		}
	}
}
