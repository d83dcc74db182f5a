/*
 * Builds and queries two tries of betting-history nodes, one reached by labels whose first symbol
 * is uppercase and one by lowercase labels. buildTrees replays heads-up betting from a limped
 * start through copied RoundSummary objects, seeding each node with fixed action ranges or a
 * distribution row, while addEntry and loadFile add observed HandSituation strengths along each
 * label's path. findNode and walkPath turn a history string into a node one symbol at a time, and
 * the stats, value, counting and printing methods read from that node. reset, which the
 * constructor runs, must come first because it creates both roots.
 */
package com.velravik.desktop.tree;

import com.velravik.desktop.holdem.betting.BettingState;
import com.velravik.desktop.holdem.betting.DealState;
import com.velravik.desktop.holdem.betting.RoundSummary;
import com.velravik.desktop.range.HandSituation;
import com.velravik.desktop.holdem.strategy.ActionMix;
import com.velravik.desktop.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

public class ContextTree {
	// action codes, see actionCode()
	public static final int CHECK   = 0;
	public static final int CALL    = 1;
	public static final int BET     = 2;
	public static final int RAISE   = 3;
	public static final int ALL_IN  = 4;
	/**
	 * Equals the -1 that actionCode returns for any symbol it does not list.
	 */
	public static final int NO_ACTION = -1;
	/**
	 * Four rows of 20 entries, one row for each result 0..3 of maxCounterAction and one column per
	 * slot of TreeNode2.getVectorLength(); normalizedRow divides a row by its sum before a
	 * terminal node receives it.
	 */
	public static double normalizedTable[][] = {
		{ 98,98,98,98,98,98,74,59,33,33,33,32,29,23,18,17,15,15,15,16 },
		{ 20,20,20,20,20,20,30,40,80,80,80,80,80,80,80,80,80,40,30,20 },
		{ 10,10,10,10,10,10,10,10,10,10,10,15,25,70,130,130,130,130,130,130 },
		{ 10,10,10,10,10,10,10,10,10,10,10,10,20,25,35,60,110,210,210,210 },
	};
	/**
	 * Both roots are DecisionNodes with symbol '*', so every node path built under them starts
	 * with '*'; reset replaces them, dropping all stored statistics.
	 */
	public DecisionNode 
		upperRoot,
		lowerRoot;
	/**
	 * Flat weight put into every slot of the default distribution that assignDistribution gives
	 * pass-through nodes, button-seat decision nodes and fold terminals.
	 */
	private static final double EPSILON = 0.05;
	private static final double MIN_WEIGHT = 0.05;
	private static final double RAISE_PROB = 0.75;
	private static final double LOW_PROB = 0.2;
	/**
	 * Shared Logger instance that printNode and printLeavesFrom write to, so their output goes
	 * wherever that instance is currently directed.
	 */
	private Logger out = Logger.getInstance();
	private static final boolean DEBUG = false;
	// construction
	public ContextTree() { 
		reset();
	}
	// construction
	public void reset() { 
		// Only a request to the collector, which the JVM may ignore; nothing below depends on it.
		System.gc();
		upperRoot = new DecisionNode(null, '*');
		lowerRoot = new DecisionNode(null, '*');
	}
	
	/**
	 * Runs two passes with the button fixed at seat 0 and the dealing seat alternating; after the
	 * blinds the seat left to act picks which root that pass fills.
	 */
	public void buildTrees() {
		for (int startPos = 0; startPos < 2; startPos++) {
			final int buttonSeat = 0;
			// startPos 0 gives deal seat 1 and startPos 1 gives deal seat 0.
			final int dealSeat = ( startPos + 1 ) % 2;
			final int smallBlindSize = 5;
			
			final int options = 2;
			String names[] = { "Bill", "Ted" };
			int stacks[] = new int[options];
			DealState state = new DealState(
					options,
					smallBlindSize, dealSeat, 
					names, stacks, true);
			RoundSummary betting = new RoundSummary( state, buttonSeat );
			
			// Posting the small blind and a limp puts the walk at the first decision whose history
			// is "sl", which the first preflop branch of assignDistribution asserts.
			betting.completeSmallBlindAndAdvance(); betting.limpAndAdvance();
			
			TreeNode2 rootNode = null;
			if( betting.getCurrentSeat() == buttonSeat )
				rootNode = upperRoot;
			else
				rootNode = lowerRoot;
			assignDistribution( betting, rootNode );
		}
	}

	/**
	 * Recurses over the betting reachable from round, matching each state to a node: a pending
	 * board passes through a single child, a finished round fills a terminal, and any other state
	 * fills a decision node and then recurses once per legal action, each on its own RoundSummary
	 * copy so sibling branches never see each other's actions.
	 */
	private void assignDistribution(RoundSummary round, TreeNode2 currentNode) {
		double distribution[] = new double[TreeNode2.getVectorLength()];
		for( int i = 0; i < TreeNode2.getVectorLength(); i++ )
			distribution[i] = EPSILON;
			
		if( round.isBoardPending()) {
			// just pass, filling in the current distribution
			assert currentNode instanceof SingleChildNode; 
			currentNode.setProbabilities( distribution );
			TreeNode2 childNode = currentNode.childForSymbol( '/' );
			// The copy keeps the caller's round unchanged when the pending flag is cleared.
			RoundSummary nextRound = new RoundSummary( round );
			nextRound.setBoardPending( false );
			assignDistribution( nextRound, childNode );
		} else if( round.isRoundOver() ) {
			assert currentNode instanceof TerminalNode;
			// A history ending in a fold symbol of either case gets the flat distribution; any
			// other finished round gets a row of normalizedTable.
			if (round.getHistoryString().endsWith("f") || round.getHistoryString().endsWith("F")) {
				currentNode.setProbabilities(distribution);	
			} else {
				// maxCounterAction asserts stage 3 or later, so rounds reaching this line without
				// a fold are expected to have reached the last street.
				currentNode.setProbabilities( normalizedRow( maxCounterAction( round ) ) );
			}
			return; // nothing to do 
		} else {
			assert currentNode instanceof DecisionNode;
			// Indexed by CHECK, CALL and BET; every branch below that sets all three makes them
			// sum to 1, for example .05 + .35 + .6.
			double ranges[] = new double[3];
			
			// We now build the row of weights for the transitions of the decision node
			final int buttonSeat = round.getButtonSeat(); // buttonSeat
			final int openSeat = ( buttonSeat + 1 ) % 2; // e.g. 0 -> 1, 1 -> 0
			
			// Only the seat that is not the button gets hand-set ranges; the button's decision
			// nodes get the flat distribution at the else branch.
			if( round.getCurrentSeat() != round.getButtonSeat()) {	
				// Stage 0 is the first '/'-separated segment of the history; its branches are
				// chosen by the bet the round started with and the number of raises so far.
				if( round.getStage() == 0 ) {
					String historyString = round.getHistoryString();
					// Lowercasing lets the asserts compare histories regardless of the symbol
					// case, so "Sl" and "sl" match alike.
					historyString = normalizeKey( historyString );
					
					if( round.getStartRoundBet( round.getStage() ) == -1 ) {
						assert historyString.equals( "sl" ) : round.getHistoryString();
						ranges[CHECK] = .05;
						ranges[CALL] = .35;
						ranges[BET] = .6;
					} else if( round.getStartRoundBet( round.getStage() ) == 0
							&& round.getNumRaises() == 0 ) {
						assert historyString.equals( "slc" ) : round.getHistoryString();
						ranges[CHECK] = 0;
						ranges[CALL] = .6;
						ranges[BET] = .4;
					} else if( round.getStartRoundBet( round.getStage() ) == 1
							&& round.getNumRaises() == 1 ) {
						assert historyString.equals( "slr" ) : round.getHistoryString();
						ranges[CHECK] = .05;
						ranges[CALL] = .70;
						ranges[BET] = .25;
					} else if( round.getStartRoundBet( round.getStage() ) == 0
							&& round.getNumRaises() == 1) {
						assert historyString.equals( "slcb" ) : round.getHistoryString();
						ranges[CHECK] = 0;
						ranges[CALL] = .8;
						ranges[BET] = .2;
					} else if( round.getNumRaises() == 2
							|| round.getNumRaises() == 3) {
						assert historyString.equals( "slrr" )
						|| historyString.equals( "slrrr" )
						|| historyString.equals( "slcbr" )
						|| historyString.equals( "slcbrr" ) : round.getHistoryString();
						ranges[CHECK] = 0.;
						ranges[CALL] = .75;
						ranges[BET] = .25;
					} else if( round.getNumRaises() == 4) {
						assert historyString.equals( "slrrrr" ) 
						|| historyString.equals( "slcbrrr" ) : round.getHistoryString();
						ranges[CHECK] = .0;
						ranges[CALL] = 1.0;
						ranges[BET] = .0;
					} else {
						// should never get here
						assert false : round.getHistoryString();
					}
				} else { 
					// the history has the structure:
					//   <pre flop> / <flop> / <turn> / <river>
					StringTokenizer tok = new StringTokenizer( round.getHistoryString(), "/" );
					int numToks = tok.countTokens();
					assert numToks >= 1 : round.getHistoryString() + "# toks = " + numToks;
					assert numToks >= round.getStage(): 
						round.getHistoryString() + "# toks = " + numToks;
					// Four slots, one per street; streets beyond the tokens present stay null, so
					// "slc/" at stage 1 yields one token and roundSummaries[1] is null.
					String roundSummaries[] = new String[4];
					for( int i = 0; i < roundSummaries.length; i++) {
						if( i < numToks ) {
							roundSummaries[i] = tok.nextToken();
						} else {
							roundSummaries[i] = null;
						}
					}
					final int stage = round.getStage();
					assert roundSummaries[stage - 1] != null;
					String history = null;
					// history stays null while the current street has no actions; every branch
					// after the first dereferences it, so those branches need the street to have
					// started.
					if( roundSummaries[stage] != null )
						history = normalizeKey( roundSummaries[stage] );
					
					// Sums both seats' raise counts on the previous street; the asserts tie 0 to a
					// checked-through street and 4 to one ending after four bets or raises, and
					// both cases share the same triple.
					int raiseTotal = 0;
					for( int i = 0; i < 2; i++) // two players
						raiseTotal += round.getRaiseCount( stage - 1, i );
					if( round.getNumRaises() == 0 
							&& round.getStartRoundBet( stage ) == -1 ) {
						if( raiseTotal == 0 
							|| raiseTotal == 4 ) {
							assert normalizeKey(roundSummaries[stage-1]).equals( "kk" ) 
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "ck" )
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "brrrc" )
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "rrrrc" ) 
								: roundSummaries[stage - 1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .4; 
							ranges[BET] = .6;
						} 
						else if( round.getRaiseStrength( stage - 1, buttonSeat ) 
								> round.getRaiseStrength( stage - 1, openSeat ) ) {
							assert roundSummaries[stage-1].endsWith( "Bc" ) 
								|| roundSummaries[stage-1].endsWith( "Rc" ) 
								: roundSummaries[stage-1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .6; 
							ranges[BET] = .4;
						}
						else { //called
							assert roundSummaries[stage-1].endsWith( "bC" ) 
								|| roundSummaries[stage-1].endsWith( "rC" ) 
								: roundSummaries[stage-1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .2; 
							ranges[BET] = .8;
						}
					} else if( round.getNumRaises() == 0 
							&& round.getStartRoundBet( stage ) == 0 ) {
						// The current street so far holds a single check.
						assert history.equals( "k" ) : history;
						if( raiseTotal == 0 ||
								raiseTotal == 4 ) {
							assert normalizeKey(roundSummaries[stage-1]).equals( "kk" ) 
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "ck" )
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "brrrc" )
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "rrrrc" ) 
								: roundSummaries[stage - 1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .3; 
							ranges[BET] = .7;
						} 
						else if( round.getRaiseStrength( stage - 1, buttonSeat ) 
								> round.getRaiseStrength( stage - 1, openSeat ) ) {
							assert roundSummaries[stage-1].endsWith( "Bc" ) 
								|| roundSummaries[stage-1].endsWith( "Rc" ) 
								: roundSummaries[stage-1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .4; 
							ranges[BET] = .6;
						} 
						else { //called
							assert roundSummaries[stage-1].endsWith( "bC" ) 
								|| roundSummaries[stage-1].endsWith( "rC" ) 
								: roundSummaries[stage-1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .2; 
							ranges[BET] = .8;
						}
					} else if( round.getNumRaises() == 1 
							&& round.getStartRoundBet( stage ) == 1 ) {
						// The current street so far holds a single bet.
						assert history.equals( "b" );
						if( raiseTotal == 0 ||
								raiseTotal == 4) {
							assert normalizeKey(roundSummaries[stage-1]).equals( "kk" ) 
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "ck" )
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "brrrc" )
								|| normalizeKey(roundSummaries[stage-1]).endsWith( "rrrrc" ) 
								: roundSummaries[stage - 1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .7; 
							ranges[BET] = .3;
						} 
						else if( round.getRaiseStrength( stage - 1, buttonSeat ) 
								> round.getRaiseStrength( stage - 1, openSeat ) ) {
							assert roundSummaries[stage-1].endsWith( "Bc" ) 
								|| roundSummaries[stage-1].endsWith( "Rc" ) 
								: roundSummaries[stage-1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .6; 
							ranges[BET] = .4;
						} 
						else { //called
							assert roundSummaries[stage-1].endsWith( "bC" ) 
								|| roundSummaries[stage-1].endsWith( "rC" ) 
								: roundSummaries[stage-1];
							ranges[CHECK] = 0; 
							ranges[CALL] = .8; 
							ranges[BET] = .2;
						}
					} else if( round.getNumRaises() == 1 
							&& round.getStartRoundBet( stage ) == 0 ) {
						// The current street so far holds a check followed by a bet.
						assert history.equals( "kb" ) : history;
						ranges[CHECK] = 0.;
						ranges[CALL] = .8;
						ranges[BET] = .2;
					} else if( round.getNumRaises() == 2 ) {
						assert history.equals( "br" )
						|| history.equals( "kbr" ) : history;
						// A street that began with a check ("kbr") gets .8/.2; one that began with
						// a bet ("br") gets .75/.25.
						if( round.getStartRoundBet( stage ) == 0 ) {
							ranges[CHECK] = 0.;
							ranges[CALL] = .8;
							ranges[BET] = .2;
						} else {
							ranges[CHECK] = 0.;
							ranges[CALL] = .75;
							ranges[BET] = .25;
						}
					} else if( round.getNumRaises() == 3 ) {
						assert history.equals( "brr" )
						|| history.equals( "kbrr" ) : history;
						ranges[CHECK] = 0.;
						ranges[CALL] = .75;
						ranges[BET] = .25;
					} else if( round.getNumRaises() == 4 ) {
						assert history.equals( "brrr" )
						|| history.equals( "kbrrr" ) : history;
						ranges[CHECK] = 0.;
						ranges[CALL] = 1.0;
						ranges[BET] = .0;
					} else  { // should never get here
						assert false : history;
					}
				}
				
				( (DecisionNode)currentNode ).setRanges( distribution, ranges );
			} else {
				currentNode.setProbabilities( distribution );	
			}
			
			// spawn children
			
			RoundSummary fold = new RoundSummary( round );
			if( fold.tryFold() ) {
				// The symbol the action appended to the history selects the child.
				String history = fold.getHistoryString();
				TreeNode2 childNode = currentNode.childForSymbol( 
						history.charAt( history.length() - 1 ));
				assignDistribution( fold, childNode );
			}
			
			RoundSummary call = new RoundSummary( round );
			if( call.tryCallOrCheck() ) {
				String history = call.getHistoryString();
				TreeNode2 childNode = null;
				// A call that closes a street appends '/' after its own symbol, so the symbol
				// before it is used; a history ending "bc/" selects child 'c'.
				if( history.charAt( history.length() - 1 ) == '/' )
					childNode = currentNode.childForSymbol( 
							history.charAt( history.length() - 2 ));
				else	
					childNode = currentNode.childForSymbol( 
							history.charAt( history.length() - 1 ));
				assignDistribution( call, childNode );
			}
			
			RoundSummary raise = new RoundSummary( round );
			if( raise.tryBetOrRaise() ) {
				String history = raise.getHistoryString();
				TreeNode2 childNode = currentNode.childForSymbol( 
						history.charAt( history.length() - 1 ));
				assignDistribution( raise, childNode );
			}
		}
	}
	
	/**
	 * Returns the larger of the open seat's raise strengths on stages 2 and 3, each capped at 3,
	 * giving a row index 0..3; strengths 5 and 1 become 3 and 1, so 3 is returned.
	 */
	public int maxCounterAction( RoundSummary betting ) {
		assert betting.getStage() >= 3: betting.getStage();
						
		final int buttonSeat = betting.getButtonSeat(); // buttonSeat
		final int openSeat = ( buttonSeat + 1 ) % 2; // e.g. 0 -> 1, 1 -> 0
		int bestCounter = -1;
		int firstCounter = betting.getRaiseStrength( 2, openSeat );
		int secondCounter = betting.getRaiseStrength( 3, openSeat );
		if( firstCounter > 3 )
			firstCounter = 3;
		if( secondCounter > 3 )
			secondCounter = 3;
		if( firstCounter > bestCounter)
			bestCounter = firstCounter;
		if( secondCounter > bestCounter)
			bestCounter = secondCounter;
		return( bestCounter ); // row index into normalizedTable
	}
	
	/**
	 * Copies a row and divides by its sum so its entries total 1; row 1 sums to 1000, so its first
	 * entry of 20 becomes 0.02.
	 */
	private double[] normalizedRow( int actionIndex ) {
		assert( actionIndex >= 0 && actionIndex < 4 );
		double distribution[] = new double[TreeNode2.getVectorLength()];
		double total = 0;
		for( int i = 0; i < TreeNode2.getVectorLength(); i++) {
			distribution[i] = normalizedTable[actionIndex][i];
			total += distribution[i];
		}
		for( int i = 0; i < TreeNode2.getVectorLength(); i++) {
			distribution[i] /= total;
		}
		return( distribution );
	}
	
	private String normalizeKey( String key ) {
		key = key.toLowerCase();
		return( key );
	}
	
	/**
	 * The label's case picks the root, the root records the situation once, and each label symbol
	 * then calls addChild, which returns the next node; the walk ends early if addChild returns
	 * null.
	 */
	public void addEntry(HandSituation s) {
		assert s != null 
			&& s.getLabel() != null
			&& s.getLabel().length() > 0;
		int index = 0;
		TreeNode2 currentNode;
		String label = s.getLabel();
		char start = label.charAt( index );
		if( Character.isUpperCase( start ) ) 
			currentNode = upperRoot;
		else
			currentNode = lowerRoot;
		
		// updateStats ignores situations with negative strength, so those add nothing to this
		// node.
		currentNode.updateStats( s, 1 );
		while( currentNode != null
				&& index < label.length() ) {
			char symbol = label.charAt( index );
			// The first label symbol is also an edge below the root, so the label "Ck" ends two
			// levels down, at path "*Ck".
			currentNode = currentNode.addChild( s, 1, symbol );
			index++;
		}
	}
	
	/**
	 * An empty history returns upperRoot; otherwise the first symbol's case picks the root and the
	 * whole string, first symbol included, is walked from there.
	 */
	public TreeNode2 findNode(String situation) {
		if( situation.length() == 0)
			return upperRoot;
		TreeNode2 currentRoot, currentNode;
		currentRoot = null;
		char start = situation.charAt( 0 );
		if( Character.isUpperCase( start ) ) 
			currentRoot = upperRoot;
		else
			currentRoot = lowerRoot;
		currentNode = walkPath( currentRoot, situation );
		return( currentNode );
	}
	
	/**
	 * Returns null once any symbol has no child, ending the loop. The history must be non-empty
	 * because charAt(0) runs before the loop; findNode screens out that case.
	 */
	public TreeNode2 walkPath( TreeNode2 startNode, String history ) {
		int index = 0;
		TreeNode2 currentNode;
		char start;
		currentNode = startNode;
		start = history.charAt( index );
		while( currentNode != null
				&& index < history.length() ) {
			char symbol = history.charAt( index );
			currentNode = currentNode.childAtIndex( currentNode.indexOfSymbol( symbol ) ); 
			index++;
		}
		return( currentNode );
	}
	
	public TreeNode2 childAt(TreeNode2 node, int index ) {
		if( node == null )
			return null;
		return node.childAtIndex( index );
	}
	
	public TreeNode2 childFor(TreeNode2 node, char symbol ) {
		if( node == null )
			return null;
		int index = node.indexOfSymbol( symbol );
		TreeNode2 childNode = node.childAtIndex( index );
		return childNode;
	}
	
	/**
	 * Returns null for a null node; any node other than a DecisionNode fails the cast.
	 */
	public ActionMix getStats(TreeNode2 node ) {
		if( node != null ) {
			assert node instanceof DecisionNode;
			ActionMix rtn = ( (DecisionNode)node ).statsText();
			return( rtn );
		}
		return( null );
	}
	
	/**
	 * The array allocated on the first line is replaced by the node's own weights, or null is
	 * returned for a null node.
	 */
	public double[] getWeights(TreeNode2 node ) {
		double weights[] = new double[3];
		if( node != null ) {
			assert node instanceof DecisionNode;			
			weights = ((DecisionNode)node).getWeights2();
			return( weights );
		}
		return( null );
	}
	
	public ActionMix statsAt(String history) {
		return( getStats( findNode( history ) ) );
	}

	/**
	 * Sets up the same starting states as buildTrees, but walks with BettingState and follows
	 * child slots by index instead of by symbol.
	 */
	public void applyToAll(double newValue ) {
		// walk both trees, setting the value on every node reachable by legal actions
		for( int startPos = 0; startPos < 2; startPos++) {
			final int buttonSeat = 0;
			final int dealSeat = ( startPos + 1 ) % 2;
			final int smallBlindSize = 5;
			final int playerCount = 2;
			String names[] = { "Bill", "Ted" };
			int stacks[] = new int[playerCount];
			DealState state = new DealState(
					playerCount,
					smallBlindSize, dealSeat,
					names, stacks, true);
			BettingState actionState = new BettingState( state );
			actionState.completeSmallBlindAndAdvance();
			actionState.limpAndAdvance();
			
			TreeNode2 rootNode = null;
			if( actionState.getCurrentSeat() == buttonSeat )
				rootNode = upperRoot;
			else
				rootNode = lowerRoot;
			applyToNode( actionState, rootNode, newValue );
		}
	}
	
	/**
	 * Sets the value on this node, then descends: a pending board goes to slot 0, and an
	 * unfinished hand visits slot 0 for fold, 1 for call and 2 for raise when that action is legal
	 * and the slot is filled; a finished hand stops here.
	 */
	private void applyToNode(BettingState state, TreeNode2 node, double newValue ) {
		if( node == null)
			return;
		node.setValue( newValue );
		if( state.isBoardDealPending()) {
			// just pass on to the single child
			assert ( node != null 
					&& node instanceof SingleChildNode );
			TreeNode2 childNode = node.childAtIndex( 0 );
			BettingState nextRound = new BettingState( state );
			nextRound.setBoardPending( false );
			applyToNode( nextRound, childNode, newValue );
		} else if( !state.isHandOver() ) {
			assert ( node != null 
					&& node instanceof DecisionNode );
			BettingState folded = new BettingState( state );
			if( folded.tryFold() ) {
				TreeNode2 childNode = node.childAtIndex( 0 );
				if( childNode != null )
					applyToNode( folded, childNode, newValue );
			}
			
			BettingState called = new BettingState( state );
			if( called.tryCallOrCheck() ) {
				TreeNode2 childNode = node.childAtIndex( 1 );
				if( childNode != null )
					applyToNode( called, childNode, newValue );
			}
			
			BettingState raised = new BettingState( state );
			if( raised.tryBetOrRaise() ) {
				TreeNode2 childNode = node.childAtIndex( 2 );
				if( childNode != null )
					applyToNode( raised, childNode, newValue );
			}
		}
	}
	
	/**
	 * A null node or an evaluate result of -1 leaves the input value unchanged; otherwise the
	 * node's result replaces it.
	 */
	public double adjustValue(double value, BettingState state, TreeNode2 node) {
		if( node != null ) {
			double newValue = node.evaluate( value, state );
			assert( ! Double.isNaN( newValue ) );
			if( newValue != -1 )
				return( newValue );
			else {
				return( value );
			}
		} else {
			return( value );
		}
	}

	public double adjustValueAt(double value, BettingState state, String history) {
		return( adjustValue(value, state, findNode( history )) );
	}
	
	// show the trie
	public void printTree() {
		printNode( upperRoot, 0 );
		printNode( lowerRoot, 0 );
	}
	
	/**
	 * Display the node's substance, followed by each of its children (recursively).
	 *
	 */
	public void printNode( TreeNode2 node, int currentDepth ) { // depth = separators to put before printing nodes
		if( node == null )
			return;
		for( int i = 0; i < currentDepth; i++ )
			out.print( "   " );
		out.printLine( node.describe() );
		int index = 0;
		
		// Runs getChildCount times while skipping empty slots, so the child count must equal the
		// number of filled slots for the inner scan to stop.
		for( int i = 0; i < node.getChildCount(); i++ ) {
			
			while( (node.childAtIndex( index ) == null)  ) 
				index++;
			
			TreeNode2 childNode = node.childAtIndex( index );
			printNode( childNode, currentDepth + 1 );
			index++;
		}
	} // end printNode
	
	// count the number of {complete situations} in the tree
	public int countLeaves() {
		// A threshold of 0 counts every terminal node whose mean is not negative.
		return countLeavesFrom( 0 );
	}
	
	// count leaves from a particular node
	public int countLeavesIn( TreeNode2 node ) {
		return countLeavesAtLeast( node, 0 );
	}
	
	// count the number of situations in the tree with a strength >= threshold
	public int countLeavesFrom(double threshold) {
		int count = 0;
		count += countLeavesAtLeast( upperRoot, threshold );
		count += countLeavesAtLeast( lowerRoot, threshold );
		return( count );
	}

	// count the number of situations from the node with a strength >= threshold
	public int countLeavesAtLeast(TreeNode2 node, double threshold) {
		if( node == null )
			return( 0 );
		if( node instanceof TerminalNode ) {
			return( node.getMean() < threshold? 0 : 1 );
		}else {
			int count = 0; 
			int index = 0;
			for( int i = 0; i < node.getChildCount(); i++ ) {
				while( (node.childAtIndex( index ) == null)  ) 
					index++;
				TreeNode2 childNode = node.childAtIndex( index );
				count += countLeavesAtLeast( childNode, threshold );
				index++;
			}
			return( count );
		}
	}
	
	// show all leaves of the trie
	public void printLeaves() {
		printLeavesAtLeast( 0 );
	}
	
	public void printLeavesAtLeast(double threshold) {
		printLeavesFrom( upperRoot, threshold );
		printLeavesFrom( lowerRoot, threshold );
	}
	/**
	 * Display the leaves below the node whose mean is at least the threshold (recursively).
	 *
	 */
	public void printLeavesFrom( TreeNode2 node, double threshold ) {
		if( node == null )
			return;
		if( node instanceof TerminalNode ) {
			if( node.getMean() >= threshold ) {
				out.printLine( node.toString() );
			}
		}else {
			int index = 0;
			for( int i = 0; i < node.getChildCount(); i++ ) {
				while( (node.childAtIndex( index ) == null)  ) 
					index++;
				TreeNode2 childNode = node.childAtIndex( index );
				printLeavesFrom( childNode, threshold );
				index++;
			}
		}
	}
		
	public void skipLine(String line){} // no-op
	
	/**
	 * Each line becomes a HandSituation passed to addEntry. A missing file prints a message and
	 * leaves the tree unchanged; other read errors print a stack trace, and entries added before
	 * the error stay.
	 */
	public void loadFile( String fileName ) {
		RandomAccessFile fileInput;
		String newLine;
		
		try{
			fileInput = new RandomAccessFile(fileName, "r");
			newLine = fileInput.readLine();
			while( newLine != null ) {
				addEntry( new HandSituation(newLine));
				
				newLine = fileInput.readLine();
			}
			fileInput.close();
		} 
		catch(FileNotFoundException e) {
			System.out.println("File Not Found: [" + fileName + "]");
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upper and lower case symbols map alike; for example 'r' gives BET and 'k' gives CALL, and
	 * any unlisted symbol gives -1.
	 */
	public static int actionCode(char symbol ) {
		int rtn = -1;
		switch( symbol ) {
		case '*':
			rtn = ALL_IN;
			break;
		case '/':
			rtn = RAISE;
			break;
		case 'B':
		case 'R':
		case 'b':
		case 'r':
			rtn = BET;
			break;
		case 'K':
		case 'C':
		case 'c':
		case 'k':
			rtn = CALL;
			break;
		case 'F':
		case 'f':
			rtn = CHECK;
			break;
		}
		return( rtn );
	}
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~
	// test driver for trie ~~~
	// ~~~~~~~~~~~~~~~~~~~~~~~~
	public static void main(String[] args) {

		// An optional argument names the .ctx file. Priors are seeded first, then logged entries
		// are added on top.
		ContextTree treeOfSeeds = new ContextTree();
		treeOfSeeds.buildTrees();
		treeOfSeeds.loadFile( args.length > 0 ? args[0] : "/usr/scratch/jdoe/logs/seededMixi/Opti.ctx" );
		
		Logger.getInstance().printLine("Seeded tree:");
		Logger.getInstance().printLine("------------");
		treeOfSeeds.printTree();
		
		// now set a value on every node
		
		double incomingValue = 1;
		// Every node reachable by legal actions has its statistics rescaled by setValue to this
		// value.
		treeOfSeeds.applyToAll( incomingValue );
		Logger.getInstance().printLine("Scaled tree:");
		Logger.getInstance().printLine("-----------");
		treeOfSeeds.printTree();
	}
}
