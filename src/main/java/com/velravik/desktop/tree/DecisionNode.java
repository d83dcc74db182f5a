/*
 * A three-way decision point in a tree of betting actions, with fold, call/check and raise/bet
 * symbols mapped to slots 0, 1 and 2. childForSymbol creates children on first use and picks each
 * child's node type from this node's own symbol and depth. addChild sends an observation to that
 * child and adds its weight to this node's BetWeights model. setRanges and setValue update the
 * base class and the model together.
 */
package com.velravik.desktop.tree;

import com.velravik.desktop.holdem.strategy.ActionMix;
import com.velravik.desktop.range.HandSituation;

public class DecisionNode extends TreeNode2 {

	protected TreeNode2[] children = new TreeNode2[3];
	protected BetWeights model = new BetWeights(getSpread());
	
	protected static final int FOLD_INDEX = 0;
	protected static final int CALL_INDEX = 1;
	protected static final int RAISE_INDEX = 2;

	public DecisionNode(TreeNode2 _parent, char _symbol) {
		super(_parent, _symbol);
	}
	
	@Override
	public TreeNode2 childAtIndex(int i) {
		assert i >= 0 && i <= 2;
		return children[i];
	}
	
	@Override
	public TreeNode2 addChild(HandSituation handSituation, double weight, char _symbol) {
		// Creates the child if it is missing; for an unrecognised symbol this is null, so neither
		// the model nor any child is updated.
		TreeNode2 result = childForSymbol(_symbol);
		if (result != null) {
			model.addWeight(indexOfSymbol(_symbol), weight);
			result.updateStats(handSituation, weight);
		}
		return result;
	}
	
	public void setRanges(double[] out, double[] bets) {
		super.setProbabilities(out);
		model.setWeights(bets);
	}
	
	@Override
	public void setValue(double newValue) {
		super.setValue(newValue);
		model.setTotal(newValue);
	}
	
	/**
	 * Given a decision appended to the tree, see where that point appears inside our tree.
	 * 
	 * Creates the child if it does not exist yet; returns null for an unknown action.
	 * @param action
	 */
	@Override
	public TreeNode2 childForSymbol(char action) {
		int index = indexOfSymbol(action);
		if (index == FOLD_INDEX || index == RAISE_INDEX || index == CALL_INDEX) {
			if (children[index] == null) {
				// Incremented only when a slot is first filled, so the count cannot exceed three.
				childCount++;
				if (index == FOLD_INDEX) {
					children[index] = new TerminalNode(this, action);
				} else if (index == RAISE_INDEX) {
					children[index] = new DecisionNode(this, action);
				} else if (index == CALL_INDEX) {
					// If this node's action code is 1 or 2, a call leads to a TerminalNode at
					// depth 3 and a SingleChildNode at other depths; otherwise the code must be 3
					// or 4 and another DecisionNode follows.
					if (ContextTree.actionCode(getSymbol()) == 1 || ContextTree.actionCode(this.getSymbol()) == 2) {
						if (getDepth() == 3) {
							children[index] = new TerminalNode(this, action);
						} else {
							children[index] = new SingleChildNode(this, action);
						}
					} else {
						assert(ContextTree.actionCode(this.getSymbol()) == 3 || ContextTree.actionCode(this.getSymbol()) == 4);
						children[index] = new DecisionNode(this, action);
					}
				} 
				
				assert(children[index] != null);
				assert getChildCount() <= 3;
				return children[index];
			} else {
				return children[index];
			}
		} else {
			return null;
		}

	}
	

	public ActionMix statsText() {
		return model.getPoint();
	}
	
	public double[] getWeights2() {
		return model.getWeights();
	}
	
	@Override
	public String describe() {
		return super.describe() + " " + statsText2();
	}
	
	@Override
	public String label() {
		return super.label() + " " + statsText2();
	}
	
	private String statsText2() {
		return model.getPoint().toString();
	}
	
	@Override
	public int indexOfSymbol(char symbol) {
		switch (symbol) {
		case 'f':
		case 'F':
			return FOLD_INDEX;
		case 'c':
		case 'C':
		case 'k':
		case 'K':
			return CALL_INDEX;
		case 'r':
		case 'R':
		case 'b':
		case 'B':
			return RAISE_INDEX;
		}
		return -1;
	}
	
	@Override
	public int symbolAtIndex(int key) {
		// Slots 0 to 2 map to themselves; any other key gives -1.
		switch (key) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		}
		return -1;
	}

}
