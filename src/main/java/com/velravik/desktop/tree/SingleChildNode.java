/*
 * Tree node with at most one child, a DecisionNode created on first use. It maps the symbol '/' to
 * index 0 and index 0 to action code 3. Each added observation is recorded on that child's
 * statistics rather than on this node.
 */
package com.velravik.desktop.tree;

import com.velravik.desktop.range.HandSituation;

public class SingleChildNode extends TreeNode2
{
    protected DecisionNode child = null;
    protected static final int CHILD_INDEX = 0;
//----------------------------------------------------------------------------------------------------------------------
    public SingleChildNode( TreeNode2 parent, char action )
    {
        super(parent, action);
        // Adds one more level of depth on top of whatever the superclass constructor sets.
        depth++;
    }

    @Override
    public TreeNode2 childAtIndex(int i)
    {
        // Index 0 is the only valid slot. With assertions off, any index returns the child.
        assert i == CHILD_INDEX;
        return child;
    }
 //----------------------------------------------------------------------------------------------------------------------

    @Override
    public TreeNode2 addChild(HandSituation s, double weight, char action )
    {
        // Creates the child if needed, records the situation and weight on the child, and returns
        // it.
        TreeNode2 tn = childForSymbol(action);

        tn.updateStats(s, weight);
        return tn;
    }

//----------------------------------------------------------------------------------------------------------------------
    @Override
    public TreeNode2 childForSymbol(char action)
    {
        assert  ContextTree.actionCode(action) == 3;
        // Creates the single child lazily and counts it once. Repeated calls return the same
        // child, whatever the action.
        if(child == null)
        {
            child = new DecisionNode(this, action );
            childCount++;
        }
        assert getChildCount() <= 1;
        return child;
    }
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public int indexOfSymbol(char symbol)
    {
        switch(symbol)
        {
            case '/':
                return 0;
            default: return -1;
        }
    }
//----------------------------------------------------------------------------------------------------------------------
    @Override
    public int symbolAtIndex(int index)
    {
        switch(index)
        {
            case 0:
                // Index 0 reports action code 3, the same code that childForSymbol asserts.
                return 3;
            default: return -1;
        }
    }
//----------------------------------------------------------------------------------------------------------------------

}
