/*
 * Shows a ContextTree in a Swing window. The upper and lower roots are converted recursively into
 * DefaultMutableTreeNode copies under a "*" root, and each Swing node holds its TreeNode2 as its
 * user object. Selecting a node prints a histogram of that node's weights, and closing the window
 * ends the JVM. openHand builds the trees, loads a file into them and opens the frame.
 */
package com.velravik.desktop.tree;

import com.velravik.desktop.range.NodeStats;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

public class HandTreeFrame extends JFrame
{
    public HandTreeFrame(final ContextTree tree)
    {
        setSize(400,500);
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("*");
        TreeNode2 upper = tree.upperRoot;
        root.add( createNode(upper) );
        TreeNode2 lower = tree.lowerRoot;
        root.add( createNode(lower) );
        final JTree jtree = new JTree(root);

        JScrollPane scrollPane = new JScrollPane(jtree);
        getContentPane().add(scrollPane);
        
        // Client property read by the Metal look and feel to draw angled connecting lines.
        jtree.putClientProperty("JTree.lineStyle", "Angled");

        TreeSelectionModel sm = jtree.getSelectionModel();
        // Single selection makes getLastSelectedPathComponent the one chosen node.
        sm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        class SelectionListener implements TreeSelectionListener
        {
            @Override
            public void valueChanged(TreeSelectionEvent event)
            {
                // the selected node
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)jtree.getLastSelectedPathComponent();
                // Ignores a cleared selection and the "*" root, whose user object is a String
                // rather than a TreeNode2.
                if ( node == null || !(node.getUserObject() instanceof TreeNode2) ) return;
                TreeNode2 tn = (TreeNode2)node.getUserObject();
                NodeStats.printHistogram(tn.getWeights(), 8);
            }
        }

        SelectionListener listener = new SelectionListener();
        jtree.addTreeSelectionListener(listener);

        class WindowCloser extends WindowAdapter
        {
            @Override
            public void windowClosing(WindowEvent event)
            {
                // Closing this window exits the whole application, not just the frame.
                System.exit(0);
            }
        }
        addWindowListener(new WindowCloser());
        setVisible(true);
    }

    private DefaultMutableTreeNode createNode(TreeNode2 node)
    {
        DefaultMutableTreeNode tn = null;
        // Both branches wrap the node the same way. Only non-terminal nodes get their children
        // added.
        if ( node instanceof TerminalNode )
        {
            tn = new DefaultMutableTreeNode( node );
        }
        else
        {
            tn = new DefaultMutableTreeNode( node );
            addChildren(tn, node);
        }
        return tn;
    }

    private void addChildren(DefaultMutableTreeNode parent, TreeNode2 node)
    {
        DefaultMutableTreeNode tn = null;
        if( node instanceof TerminalNode ) return;
        // A single-child node has at most one child, at index 0.
        if( node instanceof SingleChildNode )
        {
            if(((SingleChildNode) node).childAtIndex(0) != null )
                parent.add( createNode(((SingleChildNode)node).childAtIndex(0)) );
            return;
        }
        // Any other non-terminal node is cast to DecisionNode, so a different subtype throws
        // ClassCastException. Children at indices 0 to 2 are added in order, and null slots are
        // skipped.
        if (((DecisionNode) node).childAtIndex(0) != null )
            parent.add( createNode(((DecisionNode) node).childAtIndex(0)));
        if (((DecisionNode) node).childAtIndex(1) != null )
            parent.add( createNode(((DecisionNode) node).childAtIndex(1)));
        if (((DecisionNode) node).childAtIndex(2) != null )
            parent.add( createNode(((DecisionNode) node).childAtIndex(2)));
    }

    public static void openHand( String fileName )
    {
        ContextTree tree = new ContextTree();
        // The trees are built before the file is loaded into them.
        tree.buildTrees();
        tree.loadFile( fileName );
        new HandTreeFrame(tree);
    }

/////////////////////////////////////////////////////////////////////////////
    public static void main(String[] args)
    {
        // Expects the file name as the first argument. With no argument, args[0] throws
        // ArrayIndexOutOfBoundsException.
        openHand(args[0]);
    }
/////////////////////////////////////////////////////////////////////////////
}
