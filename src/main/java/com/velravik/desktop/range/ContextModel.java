/*
 * Adapts a ContextTree to the StrengthModel interface: each lookup form resolves a betting
 * history, a path from a node, a child index or an action character to a tree node, and mix,
 * toVector and expectedValue read stats from that node. reset must run before anything else, since
 * the tree is null until then; setLabel loads it from a file.
 */
package com.velravik.desktop.range;

import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.holdem.strategy.ActionMix;
import com.velravik.desktop.holdem.betting.BettingState;
import com.velravik.desktop.tree.ContextTree;
import com.velravik.desktop.tree.TreeNode2;
import com.velravik.desktop.util.Logger;

public class ContextModel extends StrengthModel {
	ContextTree trie;

	// Show periodic output at particular moments.
	private static final boolean VERBOSE = true;
	private static Logger log2 = Logger.getInstance();
	/**
	 * Static, so the every-500th-call printing in finish counts calls across all instances.
	 */
	private static int updateCount = 0;

	@Override
	public void reset() {
		trie = new ContextTree();
		trie.buildTrees();
	}

	@Override
	public void configure(Preferences prefs) {
		// The preferences are ignored; configuring just discards the tree and builds a new one.
		reset();
	}

	@Override
	public void scale(double total) {
		assert trie != null;
		trie.applyToAll(total);
	}
	
	@Override
	public void addSituation(HandSituation addition) {
		trie.addEntry(addition);
	}

	@Override
	public Object lookup(String storyString) {
		return trie.findNode(storyString);
	}

	public Object lookup(BettingState state) {
		return trie.findNode(state.getHistory());
	}

	@Override
	public Object lookupIndex(Object node, int index) {
		return trie.childAt((TreeNode2) node, index);
	}

	@Override
	public Object lookupChar(Object node, char id) {
		return trie.childFor((TreeNode2) node, id);
	}

	@Override
	public Object lookup(Object node, String help) {
		return trie.walkPath((TreeNode2) node, help);
	}


	@Override
	public ActionMix mix(BettingState state, Object node) {
		ActionMix result = trie.getStats((TreeNode2) node);
		// When the tree returns no stats for the node, the fixed default mix is used.
		if (result == null) {
			result = defaultDistribution(state);
		}
		return result;
	}

	/**
	 * The first weight is always 0; at the raise cap the second takes all weight, otherwise it is
	 * split 0.75 to 0.25 with the third.
	 */
	private ActionMix defaultDistribution(BettingState state) {
		double[] tempWeights = new double[3];

		// Default to a conservative strategy.
		tempWeights[0] = 0.00f;
		if (state.isRaiseCapReached()) {
			// If cap reached, then call 100% of the time.
			tempWeights[1] = 1.00f;
			tempWeights[2] = 0.00f;
		} else {
			tempWeights[1] = 0.75f;
			tempWeights[2] = 0.25f;
		}

		return new ActionMix(tempWeights[0], tempWeights[1], tempWeights[2]);
	}

	@Override
	public double[] toVector(Object node) {
		return trie.getWeights((TreeNode2) node);
	}

	@Override
	public double expectedValue(double value, BettingState gameState, Object node) {
		return trie.adjustValue(value, gameState, (TreeNode2) node);
	}

	@Override
	public void finish() {
		// The counter starts at 0, so the first call prints and then every 500th call after it;
		// only leaves with at least 5.0 are listed.
		if (VERBOSE && updateCount % 500 == 0) {
			log2.println("\nContext trie: ");
			trie.printLeavesAtLeast(5.0f);
		}
		++updateCount;
	}

	@Override
	public void release(Object node) {}

	public void printNode(Object node) {
		log2.println(((TreeNode2) node).toString());
	}

	@Override
	public void setTitle(String title) {
		trie.skipLine(title);
	}

	@Override
	public void setLabel(String label) {
		trie.loadFile(label);
	}

	public static void demo(String ctxFile) {
		ContextModel ctxModel = new ContextModel();
		ctxModel.reset();
		// Loading needs the fresh tree from reset, so the order here matters.
		ctxModel.setLabel(ctxFile);
		Logger log = Logger.getInstance();
		log.setOutputFile("ctxModel.output");
		log.println("\nContext trie:");
		log.println("---------------");
		ctxModel.finish();

		Object findNode = ctxModel.lookup("rRc/bRrRc/bRc/bRrRc");
		log.println("\nnode = " + findNode);

		TreeNode2 node = (TreeNode2) ctxModel.lookup("Ck/");
		log.println("\nnumChildren = " + node.getChildCount());

		// Four different ways of traversing...
		Object found = ctxModel.lookup("rRc/");
		// Continues from the node found for rRc/ along the remaining path.
		found = ctxModel.lookup(found, "bRrRc/bRc/bRrRc");
		log.println("node = " + found);

		found = ctxModel.lookup("rRc/bRrRc/bRc/bRrR");
		// Takes child 1 of the node, while the next lookup picks its child by the action character
		// c.
		found = ctxModel.lookupIndex(found, 1);
		log.println("node = " + found);

		found = ctxModel.lookup("rRc/bRrRc/bRc/bRrR");
		found = ctxModel.lookupChar(found, 'c');
		log.println("node = " + found);
	}

	public static void main(String[] args) {
		demo(args.length > 0 ? args[0] : "/usr/scratch/devuser/logs/Test.ctx");
	}
}
