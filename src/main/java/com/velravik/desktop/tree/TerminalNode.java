/*
 * Leaf of the context tree: it has no children and maps no symbol or index. Child lookups assert
 * when assertions are enabled and return null otherwise. addChild returns null without asserting,
 * so a walk down the tree ends here. describe and label add a space and an empty stats string to
 * the superclass text.
 */
package com.velravik.desktop.tree;

import com.velravik.desktop.range.HandSituation;

public class TerminalNode extends TreeNode2
{
//----------------------------------------------------------------------------------------------------------------------
    public TerminalNode( TreeNode2 parent, char action )
    {
        super(parent, action);
    }

    @Override
    public TreeNode2 childAtIndex(int i)
    {
        // Reaching here means a caller asked a leaf for a child. With assertions off, the caller
        // gets null.
        assert false;
        return null;
    }
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public int indexOfSymbol(char symbol)
    {
        // No symbol leads anywhere from a leaf.
        return -1;
    }
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public int symbolAtIndex(int index)
    {
        return -1;
    }
//----------------------------------------------------------------------------------------------------------------------
    @Override
    public TreeNode2 addChild(HandSituation s, double weight, char action )
    {
        // Unlike childForSymbol, there is no assertion here. Adding below a leaf yields null and
        // records no statistics.
        return null;
    }
//----------------------------------------------------------------------------------------------------------------------
    @Override
    public TreeNode2 childForSymbol(char action)
    {
        assert  false;
        return null;
    }
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public String describe()         {        return super.describe() + " " + statsText();    }
//----------------------------------------------------------------------------------------------------------------------
    @Override
    public String label()         {        return super.label() + " " + statsText();    }
//----------------------------------------------------------------------------------------------------------------------
    private String statsText()
    {
        // Empty, so describe and label both end with a trailing space.
        return "";
    }
//----------------------------------------------------------------------------------------------------------------------
}
