package com.velravik.desktop.tree;

import com.biotools.meerkat.HandEvaluator;
import com.velravik.desktop.holdem.betting.BettingState;
import com.velravik.desktop.range.HandSituation;
import com.velravik.desktop.range.NodeStats;
import com.velravik.desktop.util.Logger;

/**
 * Class representing an abstract tree node. The subclasses must implement the
 * children manipulation.
 *
 */
public abstract class TreeNode2 {
	private static final boolean VERBOSE = false;

	private static HandEvaluator handEvaluator;

	protected TreeNode2 parent;

	protected char symbol;

	protected int depth;

	protected int childCount;

	protected String path;

	protected static final boolean TRACE = false;

	protected NodeStats stats = new NodeStats(); 

	protected static final int NO_INDEX = -1;

	/**
	 * Allocates a new <code>TreeNode2</code> object with a single-symbol edge
	 *
	 * @param parent
	 *            this node's parent
	 * @param symbol
	 *            the symbol on the edge from the parent to this node
	 */
	public TreeNode2(TreeNode2 parent, char symbol) {
		this.parent = parent;
		this.symbol = symbol;
		// A child's path is its parent's path plus its own symbol. A root's path is just its
		// symbol, e.g. "*", then "*C" below it.
		if (parent != null) {
			depth = parent.getDepth();
			path = parent.getPath() + symbol;
		} else {
			depth = 0;
			path = "" + symbol;
		}
	}

	/**
	 * Retrieve the parent of this node.
	 *
	 * @return the parent
	 */
	public TreeNode2 getParent() {
		return parent;
	}

	/**
	 * Retrieve this node's edge label.
	 *
	 * @return the edge label
	 */
	public char getSymbol() {
		return symbol;
	}

	/**
	 * Retrieve this node's edge depth.
	 *
	 * @return the edge depth
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * Retrieve this node's number of children.
	 *
	 * @return the number of children this node has
	 */
	public int getChildCount() {
		return childCount;
	}

	/**
	 * Retrieve this node's path label.
	 *
	 * @return the entire path label
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Return the statistical mean of statistic
	 * 
	 * @return statistical mean of statistic
	 */
	public double getMean() {
		return stats.getRealSum();
	}
	
	/**
	 * Return the spread of statistic
	 * 
	 * @return spread of statistic
	 */
	public double getSpread() {
		return stats.getDecayRate();
	}
	
	public double[] getWeights() {
		return( stats.getCurrentCounts() );
	}
	
	public static int getVectorLength() {
		// Must equal the column count of ContextTree.normalizedTable (20), which normalizedRow
		// reads slot by slot.
		return( 20 );
	}

	public abstract TreeNode2 addChild( HandSituation s, double updateAmount, char newSymbol );
	
	public abstract TreeNode2 childForSymbol( char newSymbol );
	
	public abstract TreeNode2 childAtIndex( int index );

	public abstract int indexOfSymbol( char symbol );
	
	public abstract int symbolAtIndex( int index );
	
	/**
	 * describe shows only the edge symbol, for indented tree output. label shows the full path and
	 * is what toString returns.
	 */
	public String describe() {
		return( getSymbol() + " " + statsText() );
	}
	
	public String label() {
		return( getPath() + ": " + statsText());
	}
	
	/**
	 * Return a string representation of the node in the form
	 * path: (mean), s&lt;depth&gt;
	 *
	 * @return a string representation of the node
	 */
	@Override
	public String toString() {
		return( label() );
	}

	private String statsText() {
		return( "(" + Logger.format( getMean(), 3 ) + "), s" + getDepth() );
	}
	
	// record the situation's strength in this node's statistics
	protected void updateStats( HandSituation s, double updateAmount ) {
		double strength = s.getStrength();
		// Negative strengths add no sample.
		if( strength < 0 )
			return;
		stats.addObservation( strength, updateAmount );
	}
	
	protected void setProbabilities( double[] row ) { 
		stats.loadCounts( row ); 
	}
	
	protected void setValue( double value ) {
		stats.scaleTo( value );
	}
	
	/**
	 * state is not read here; the result depends only on this node's weights and scaledValue.
	 */
	public double evaluate( double scaledValue, BettingState state ) { 
		return( NodeStats.cumulativeProbability( getWeights(), scaledValue ));
	}
	
	public double weightAt(int index ) {
		double sum = 0;
		if( parent != null )
			sum += parent.weightAt( index );
		return( sum );
	}
}
