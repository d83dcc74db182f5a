/*
 * Loads a context file into a new, unseeded ContextTree, directs the shared logger to a file, then
 * prints the trie, all leaves and the leaves whose mean is at least 10, and looks up two
 * histories. The constructor does all the work; main only picks the file name.
 */
package com.velravik.desktop.tree;

import com.velravik.desktop.util.Logger;

public class ContextTreeDemo {
	public ContextTreeDemo(String ctxFile) {
		ContextTree tree = new ContextTree();
		tree.loadFile( ctxFile );
		Logger logger = Logger.getInstance();
		// Redirection happens after loading, so loadFile's not-found message still goes to
		// standard output.
		logger.setOutputFile( "contextOutput.txt.newest" );
		
		logger.printLine("\nContext trie:");
		logger.printLine("---------------");
		tree.printTree();
		
		logger.printLine("\nLeaves( all ) [" + tree.countLeaves() + "]:");
		logger.printLine("---------------------");
		tree.printLeaves();
		
		int threshold = 10;
		logger.printLine("\nLeaves( >=" + threshold + " ) [" + tree.countLeavesFrom( threshold ) + "]:");
		logger.printLine("---------------------");
		tree.printLeavesAtLeast( threshold );
		
		TreeNode2 node = tree.findNode( "rRc/bRrRc/bRc/bRrRc" );
		logger.printLine("node = " + node );
		// findNode returns null when the loaded data has no "Ck/" path, and the next line then
		// fails on the null.
		TreeNode2 checkNode = tree.findNode( "Ck/" );
		int childCount = checkNode.getChildCount();
		logger.printLine("numChildren = " + childCount );
	}
	
	public static void main( String args[] ) {
		new ContextTreeDemo(args.length > 0 ? args[0] : "/usr/scratch/jdoe/logs/Test.ctx"); // kick off the class' constructor
	}
}
