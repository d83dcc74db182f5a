/*
 * Chooses a betting action for one seat by searching the tree of later betting states and scoring
 * each of three actions, indices 0 to 2, which the code treats as fold, call and raise, by
 * recursive expected value. startHand must run first to set the hole cards and the per-hand
 * DealState, and startHandStrengthThread fills handStrength in the background while search polls
 * for it. chooseAction sends stage 0 to a preflop path and every other stage to search, which
 * scores each legal root action through nodeValue. The storedState field walks the searchStore
 * tree alongside the recursion, and evCache keeps button-seat action values so a later search with
 * a matching history can skip searching.
 */
package com.velravik.desktop.holdem.betting;

import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.util.Preferences;
import com.velravik.desktop.handgroup.PreflopExpert;
import com.velravik.desktop.range.StrengthModel;
import com.velravik.desktop.holdem.strategy.ActionMix;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.SecureRandomSource;

public class MiximaxSearch
{
    private static final boolean enableCaching = true;
    private static final boolean enableTracing = false;
    private static final boolean enablePruning = true;
    private static final boolean enableLogging = false;
    private static final boolean enableVerification = true;
    /**
     * Caps the number of river cards sampled when the game is at stage 1 and the search reaches a
     * stage 3 deal; every other deal samples the rest of the deck.
     */
    private int numSimCards;
    /**
     * True samples the action from a softmax mix, and false takes the highest-value valid action.
     * It starts true here, but loadPreferences sets it to false when no preference is stored.
     */
    private boolean mixedBettingSearch;
    /**
     * Read only when mixedBettingSearch is false; when set, actions tied for the best value are
     * chosen at random.
     */
    private boolean spinTies;
    private boolean usePreflopExpert;
    private boolean usePreflopMiximax;
    /**
     * Softmax temperature per unit of raise size; the preflop subclass lowers it for each hand.
     */
    protected double explorationMu;
    /**
     * Multiplier for terminal non-showdown states where the current seat is the button seat; 1.0
     * leaves them unchanged.
     */
    private double foldScale;
    /**
     * Supplies the softmax draw, the tie-break draw and the deck seeds.
     */
    private SecureRandomSource random;
    protected Logger logger;
    private PreflopExpert preflopExpert;
    private PreflopMiximaxSearch preflopSearch;
    protected Hand hand;
    /**
     * Strength that showdownValue reads. chooseAction sets it on the river, and sampleNodeValue
     * sets it for each sampled river card.
     */
    private double handStrengthEstimate;
    /**
     * Written by the background thread and polled by search, with -1.0 meaning not yet computed;
     * volatile makes the write visible to the polling thread.
     */
    private volatile double handStrength;
    protected int currentPlayer;
    protected int nextPlayer;
    protected GameInfo gameInfo;
    /**
     * Root state of the current decision, rebuilt by every chooseAction.
     */
    protected BettingState currentNode;
    /**
     * Per-hand DealState from startHand that every BettingState of the hand is built on.
     */
    protected DealState roundState;
    /**
     * Source of opponent action mixes, showdown expectations and the tree that storedState moves
     * through.
     */
    protected StrengthModel searchStore;
    /**
     * Current position in the searchStore tree. It moves to the child for each action taken and to
     * the '/' child at board deals, and chanceNodeValue restores it after expanding a node.
     */
    protected Object storedState;
    /**
     * Counts nodeValue calls in one search; it is used only for the speed log.
     */
    protected int nodeCount;
    HandEquityCalculator handStrengthCalc;
    protected TrieBase evCache;
    
    /**
     * Builds a PreflopExpert, a HandEquityCalculator and an empty TrieBase up front. The preflop
     * searcher is left unset until startHand needs it.
     */
    public MiximaxSearch(final StrengthModel searchStore, final SecureRandomSource random) {
        this.numSimCards = 4;
        this.mixedBettingSearch = true;
        this.spinTies = false;
        this.usePreflopExpert = false;
        this.usePreflopMiximax = true;
        this.explorationMu = 0.1;
        this.foldScale = 1.0;
        this.random = null;
        this.logger = Logger.getInstance();
        this.preflopExpert = new PreflopExpert();
        this.handStrengthEstimate = 0.0;
        this.currentNode = null;
        this.roundState = null;
        this.searchStore = null;
        this.storedState = null;
        this.handStrengthCalc = new HandEquityCalculator();
        this.evCache = new TrieBase();
        this.searchStore = searchStore;
        this.random = random;
    }
    
    /**
     * A missing key takes the second argument as its default, so calling this moves
     * mixedBettingSearch to false and foldScale to 0.6 unless the preferences set them.
     */
    public void loadPreferences(final Preferences preferences) {
        this.numSimCards = preferences.getIntPreference("NUM_SIM_CARDS", 4);
        this.explorationMu = preferences.getDoublePreference("EXPLORATION_MU", 0.1);
        this.mixedBettingSearch = preferences.getBooleanPreference("MIXED_BETTING_SEARCH", false);
        this.spinTies = preferences.getBooleanPreference("SPIN_TIES", false);
        this.usePreflopExpert = preferences.getBooleanPreference("USE_PREFLOP_EXPERT", false);
        this.usePreflopMiximax = preferences.getBooleanPreference("USE_PREFLOP_MIXIMAX", true);
        this.foldScale = preferences.getDoublePreference("FOLD_SCALE", 0.6);
    }
    
    public void setGameInfo(final GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }
    
    /**
     * Must run before chooseAction because it builds the DealState every BettingState uses and
     * clears the strength and EV caches for the new hand. The preflop searcher is created once,
     * reused, and given the same cards and seat.
     */
    public void startHand(final Card card, final Card card2, final int currentPlayer) {
        this.hand = new Hand();
        this.hand.addCard(card);
        this.hand.addCard(card2);
        this.roundState = new DealState(this.gameInfo, currentPlayer);
        this.currentPlayer = currentPlayer;
        this.nextPlayer = this.gameInfo.nextActivePlayer(this.currentPlayer);
        this.handStrengthCalc.clearCache();
        this.evCache.setDepth(0);
        this.handStrengthEstimate = 0.0;
        if (this.usePreflopMiximax) {
            if (this.preflopSearch == null) {
                this.preflopSearch = new PreflopMiximaxSearch(this.searchStore, this.random);
            }
            this.preflopSearch.startPreflopHand(this.gameInfo, card, card2, currentPlayer);
        }
    }
    
    /**
     * Stores the -1.0 sentinel before starting the thread, so the next search waits for a real
     * value. Any exception stores 0.0 so the wait ends without reaching its time limit.
     */
    public void startHandStrengthThread() {
        this.handStrength = -1.0;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The fourth argument is the number of board cards left to deal; for example,
                    // a three-card flop gives 2.
                    MiximaxSearch.this.handStrength = MiximaxSearch.this.handStrengthCalc.getExpectedStrength(MiximaxSearch.this.hand, MiximaxSearch.this.gameInfo.getBoard(), MiximaxSearch.this.gameInfo.getBoard().size(), 5 - MiximaxSearch.this.gameInfo.getBoard().size());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    MiximaxSearch.this.handStrength = 0.0;
                }
            }
        };
        new Thread(runnable, "computeHandStrength()").start();
    }
    
    public TrieBase getEvCache() {
        return this.evCache;
    }
    
    /**
     * Builds the root BettingState from the action history. Stage 0 goes to chooseExpertAction
     * with no search. At stage 3 the strength on the full board is computed first so that
     * showdownValue can use it.
     */
    public int chooseAction(final GameInfo gameInfo, final String actionHistory) {
        this.gameInfo = gameInfo;
        this.currentNode = new BettingState(gameInfo, this.roundState, actionHistory);
        if (gameInfo.getStage() == 0) {
            return this.chooseExpertAction(actionHistory);
        }
        if (this.currentNode.getStage() == 3) {
            this.handStrengthEstimate = this.handStrengthCalc.getHandStrength(this.hand, this.currentNode.getBoard());
        }
        return this.search(actionHistory);
    }
    
    /**
     * Returns the chosen action index. Root values come from evCache when its lookup for the
     * history succeeds. Otherwise each action is tried on a pooled copy and valued by nodeValue,
     * with storedState first moved to the store child for that action. Actions that fail tryAction
     * are marked invalid and keep value 0.
     */
    public int search(final String actionHistory) {
        final long startTime = System.currentTimeMillis();
        this.nodeCount = 0;
        // wait for the background hand strength computation, at most 20 seconds
        while (this.handStrength == -1.0) {
            try {
                Thread.sleep(25L);
            }
            catch (InterruptedException ex) {}
            // Once 20 seconds have passed, 0.0 replaces the sentinel so later calls do not wait
            // again.
            if (System.currentTimeMillis() - startTime <= 20000L) {
                continue;
            }
            this.handStrength = 0.0;
            System.out.println("Waited 20 seconds on thread...");
            break;
        }
        // A null lookup means the store has no entry for this history. The log then shows " ? ",
        // and storedState stays null through the whole search.
        final Object lookup = this.searchStore.lookup(actionHistory);
        this.storedState = null;
        this.logger.info(" | Miximax: " + this.hand + " | " + ((this.gameInfo.getStage() <= 0) ? " " : (this.currentNode.getBoard() + " | AHS=" + Logger.format(this.handStrength, 4))) + " [" + actionHistory + "]" + ((lookup != null) ? "" : " ? "));
        // A cache hit skips the search and leaves nodeCount at 0, so no speed line is logged.
        final ThreeSlotValues cached = this.evCache.lookup(this.currentNode.getHistory());
        ThreeSlotValues actionValues;
        if (cached != null) {
            this.logger.info(" | SAVED SEARCHING ");
            actionValues = cached;
        }
        else {
            final ThreeSlotValues computed = new ThreeSlotValues();
            for (int i = 0; i < 3; ++i) {
                // Each action runs on a pooled copy so currentNode still holds the root state for
                // the next action.
                final BettingState copy = BettingStatePool.obtainCopy(this.currentNode);
                if (!copy.tryAction(i)) {
                    computed.valid[i] = false;
                }
                else {
                    if (lookup != null) {
                        this.storedState = this.searchStore.lookupIndex(lookup, i);
                    }
                    computed.valid[i] = true;
                    computed.values[i] = this.nodeValue(copy);
                    BettingStatePool.release(copy);
                }
            }
            actionValues = computed;
        }
        // The speed line is logged only for stages 0 and 1 and only when nodes were visited.
        if (this.nodeCount > 0 && this.gameInfo.getStage() <= 1) {
            final double seconds = (System.currentTimeMillis() - startTime) / 1000.0;
            final double nodesPerSecond = this.nodeCount / seconds;
            this.logger.info(" | " + this.nodeCount + " nodes @ " + Logger.format(nodesPerSecond, 1) + " n/sec, " + Logger.format(seconds, 2) + "sec");
        }
        this.logger.debug(" | EVs = " + actionValues);
        final int chosenAction = this.chooseMixedAction(this.currentNode, actionValues);
        Object lookupIndex = null;
        if (lookup != null) {
            lookupIndex = this.searchStore.lookupIndex(lookup, chosenAction);
        }
        // The chosen action is applied to a fresh copy so the history after that action can be
        // handed to evCache.setTitle.
        final BettingState copy2 = BettingStatePool.obtainCopy(this.currentNode);
        copy2.tryAction(chosenAction);
        this.evCache.setTitle(copy2.getHistory());
        BettingStatePool.release(copy2);
        return chosenAction;
    }
    
    /**
     * Preflop choice comes from the miximax subclass when enabled, otherwise from the
     * PreflopExpert when enabled, and otherwise is action 1.
     */
    private synchronized int chooseExpertAction(final String actionHistory) {
        if (this.usePreflopMiximax) {
            return this.preflopSearch.chooseAction(this.gameInfo, actionHistory);
        }
        if (this.usePreflopExpert) {
            return this.preflopExpert.decideAction(this.hand.getCard(1), this.hand.getCard(2), this.gameInfo);
        }
        return 1;
    }
    
    // Softmax over the EV gap to the best action, with temperature explorationMu * raise size
    protected ActionMix mixedBettingProbs(final BettingState bettingState, final ThreeSlotValues threeSlotValues) {
        double foldEv = threeSlotValues.values[0];
        double callEv = threeSlotValues.values[1];
        double raiseEv = threeSlotValues.values[2];
        // Folding counts only when the button seat owes a nonzero amount; with nothing to call,
        // the fold weight is forced to 0.
        final boolean canFold = bettingState.getCallAmountInBets(bettingState.getButtonSeat()) != 0.0;
        // The temperature grows with raise size, so the same value gap gives a flatter mix at
        // larger raise sizes.
        final double temperature = this.explorationMu * bettingState.getRaiseSize();
        // Call seeds bestEv and is always treated as available, so the best action gets weight
        // exactly 1 and every other action gets less.
        double bestEv = callEv;
        if (foldEv > bestEv && canFold) {
            bestEv = foldEv;
        }
        if (raiseEv > bestEv && threeSlotValues.valid[2]) {
            bestEv = raiseEv;
        }
        // Example: explorationMu 0.1 and raise size 2 give temperature 0.2. With fold -1, call 0.5
        // and raise 0.7, the weights are about 0.0002, 0.368 and 1. After normalizing, these
        // become about 0.0001, 0.269 and 0.731.
        double foldWeight = Math.exp(-1.0 * ((bestEv - foldEv) / temperature));
        double callWeight = Math.exp(-1.0 * ((bestEv - callEv) / temperature));
        double raiseWeight = Math.exp(-1.0 * ((bestEv - raiseEv) / temperature));
        if (!canFold) {
            foldWeight = 0.0;
        }
        if (!threeSlotValues.valid[2]) {
            raiseWeight = 0.0;
        }
        final ActionMix actionMix = new ActionMix(foldWeight, callWeight, raiseWeight);
        actionMix.normalize();
        return actionMix;
    }
    
    /**
     * The mixed path uses one random draw against the normalized softmax mix; otherwise
     * chooseBestAction decides.
     */
    protected int chooseMixedAction(final BettingState bettingState, final ThreeSlotValues threeSlotValues) {
        int bestIndex = -1;
        if (this.mixedBettingSearch) {
            final ActionMix mixedBettingProbs = this.mixedBettingProbs(bettingState, threeSlotValues);
            this.logger.info(" pt = " + mixedBettingProbs);
            bestIndex = mixedBettingProbs.sample(this.random.nextDouble());
        }
        else {
            bestIndex = this.chooseBestAction(threeSlotValues);
        }
        return bestIndex;
    }
    
    /**
     * The scan runs from index 2 down to 0 with a strict comparison, so among equal values the
     * highest index wins; for example, call and raise both at 1.0 picks raise. If no action is
     * valid, index 2 is returned.
     */
    private int chooseBestAction(final ThreeSlotValues threeSlotValues) {
        double bestValue = Double.NEGATIVE_INFINITY;
        int bestIndex = threeSlotValues.values.length - 1;
        if (this.spinTies) {
            // pick uniformly among the valid actions sharing the best value
            int tieCount = 0;
            // Uses >= so equal values are counted; for example, valid values {0.2, 1.0, 1.0} give
            // tieCount 2 and probability 0.5 each for indices 1 and 2.
            for (int i = threeSlotValues.values.length - 1; i >= 0; --i) {
                if (threeSlotValues.values[i] >= bestValue && threeSlotValues.valid[i]) {
                    if (threeSlotValues.values[i] > bestValue) {
                        tieCount = 1;
                    }
                    else {
                        ++tieCount;
                    }
                    bestValue = threeSlotValues.values[i];
                }
            }
            double tieProbability = 1.0 / tieCount;
            if (tieCount == 1) {
                tieProbability = 1.0;
            }
            final double[] probabilities = new double[3];
            for (int j = threeSlotValues.values.length - 1; j >= 0; --j) {
                if (threeSlotValues.values[j] == bestValue && threeSlotValues.valid[j]) {
                    probabilities[j] = tieProbability;
                }
                else {
                    probabilities[j] = 0.0;
                }
            }
            bestIndex = ActionMix.sampleIndex(probabilities[0], probabilities[1], probabilities[2], this.random.nextDouble());
        }
        else {
            for (int k = threeSlotValues.values.length - 1; k >= 0; --k) {
                if (threeSlotValues.values[k] > bestValue && threeSlotValues.valid[k]) {
                    bestValue = threeSlotValues.values[k];
                    bestIndex = k;
                }
            }
        }
        return bestIndex;
    }
    
    /**
     * Value of a button-seat decision: in mixed mode it is the average of the valid action values
     * weighted by the same softmax mix that chooseMixedAction samples from, and otherwise it is
     * the best valid value.
     */
    private double expectedValueOfMix(final BettingState bettingState, final ThreeSlotValues threeSlotValues) {
        if (this.mixedBettingSearch) {
            double ev = 0.0;
            final ActionMix mixedBettingProbs = this.mixedBettingProbs(bettingState, threeSlotValues);
            if (mixedBettingProbs != null) {
                for (int i = 0; i < 3; ++i) {
                    if (threeSlotValues.valid[i]) {
                        ev += mixedBettingProbs.probabilityAt(i) * threeSlotValues.values[i];
                    }
                }
            }
            else {
                this.logger.info("null mixed betting prob triple");
                System.exit(-1);
            }
            return ev;
        }
        return this.maxEv(threeSlotValues);
    }
    
    /**
     * Returns negative infinity when no action is valid.
     */
    private double maxEv(final ThreeSlotValues threeSlotValues) {
        double bestValue = Double.NEGATIVE_INFINITY;
        int bestIndex = threeSlotValues.values.length - 1;
        for (int i = threeSlotValues.values.length - 1; i >= 0; --i) {
            if (threeSlotValues.values[i] > bestValue && threeSlotValues.valid[i]) {
                bestValue = threeSlotValues.values[i];
                bestIndex = i;
            }
        }
        return bestValue;
    }
    
    /**
     * Opponent node value: valid child values weighted by the store's mix for that node.
     */
    private double mixedEv(final ThreeSlotValues threeSlotValues, final ActionMix actionMix) {
        double ev = 0.0;
        for (int i = 0; i < 3; ++i) {
            if (threeSlotValues.valid[i]) {
                ev += threeSlotValues.values[i] * actionMix.probabilityAt(i);
            }
        }
        return ev;
    }
    
    /**
     * Sorts each node into one of three kinds. A pending board deal is averaged over sampled
     * cards, a finished hand is scored directly, and anything else is a betting decision valued by
     * chanceNodeValue.
     */
    public double nodeValue(final BettingState bettingState) {
        ++this.nodeCount;
        double nodeValue = 0.0;
        if (bettingState.isBoardDealPending()) {
            nodeValue = this.sampleNodeValue(bettingState);
            assert !Double.isNaN(nodeValue);
        }
        else if (bettingState.isHandOver()) {
            nodeValue = this.terminalValue(bettingState);
            assert !Double.isNaN(nodeValue);
        }
        else {
            nodeValue = this.chanceNodeValue(bettingState);
            assert !Double.isNaN(nodeValue);
        }
        return nodeValue;
    }
    
    /**
     * Values a betting decision for the seat to act. For any seat other than the button seat the
     * store supplies an action mix, and children with probability 0 are not expanded because they
     * add nothing in mixedEv. The store position is saved on entry, moved to each child's entry
     * before recursing, and restored before returning, so siblings and the caller all see the same
     * position.
     */
    protected double chanceNodeValue(final BettingState bettingState) {
        ActionMix mixFor = null;
        final Object storedState = this.storedState;
        if (bettingState.getCurrentSeat() != bettingState.getButtonSeat()) {
            mixFor = this.searchStore.mix(bettingState, this.storedState);
            assert mixFor != null;
        }
        final ThreeSlotValues threeSlotValues = new ThreeSlotValues();
        Object childState = null;
        for (int i = 0; i < 3; ++i) {
            if (!bettingState.isActionAllowed(i)) {
                threeSlotValues.valid[i] = false;
            }
            else {
                threeSlotValues.valid[i] = true;
                if (bettingState.getCurrentSeat() != bettingState.getButtonSeat() && mixFor.probabilityAt(i) == 0.0) {
                    threeSlotValues.values[i] = 0.0;
                }
                else {
                    final BettingState copy = BettingStatePool.obtainCopy(bettingState);
                    copy.doAction(i);
                    if (storedState != null) {
                        this.storedState = this.searchStore.lookupIndex(storedState, i);
                    }
                    threeSlotValues.values[i] = this.nodeValue(copy);
                    BettingStatePool.release(copy);
                }
            }
        }
        this.storedState = storedState;
        return this.nodeValueFromChildren(threeSlotValues, mixFor, bettingState);
    }
    
    /**
     * A button-seat node is valued through expectedValueOfMix, and its child values go into
     * evCache when its stage equals the value evCache.reset() returns. Opponent nodes use the
     * store's mix.
     */
    public double nodeValueFromChildren(final ThreeSlotValues threeSlotValues, final ActionMix actionMix, final BettingState bettingState) {
        double value = 0.0;
        if (bettingState.getCurrentSeat() == bettingState.getButtonSeat()) {
            value = this.expectedValueOfMix(bettingState, threeSlotValues);
            if (bettingState.getStage() == this.evCache.reset()) {
                this.evCache.addNode(bettingState.getHistory(), threeSlotValues);
            }
        }
        else {
            value = this.mixedEv(threeSlotValues, actionMix);
        }
        assert !Double.isNaN(value);
        return value;
    }
    
    /**
     * Averages decision values over board cards drawn from a deck that is seeded, shuffled and
     * stripped of the known board and hole cards. The seed loop repeats until it draws a nonzero
     * seed. Each sample deals into this same bettingState rather than into a copy.
     */
    public double sampleNodeValue(final BettingState bettingState) {
        double total = 0.0;
        int samples = 0;
        long seed;
        for (seed = 0L; seed == 0L; seed = this.random.nextLong()) {}
        final Deck deck = new Deck(seed);
        deck.reset();
        deck.shuffle();
        deck.extractHand(bettingState.getBoard());
        deck.extractHand(this.hand);
        Object sharedState = null;
        if (this.storedState != null) {
            sharedState = this.searchStore.lookupChar(this.storedState, '/');
        }
        int dealtCount = 0;
        // Every sample restarts from the store's '/' child so all cards begin at the same tree
        // position. The limit is numSimCards (default 4) only when the game is at stage 1 and this
        // deal is the river.
        for (int topCardIndex = deck.getTopCardIndex(), limit = (this.gameInfo.getStage() == 1 && bettingState.getStage() == 3) ? this.numSimCards : 52; topCardIndex < 52 && samples < limit; ++samples, ++topCardIndex) {
            this.storedState = sharedState;
            if (bettingState.getStage() == 2) {
                bettingState.dealTurn(deck.getCard(topCardIndex));
            }
            else if (bettingState.getStage() == 3) {
                bettingState.dealRiver(deck.getCard(topCardIndex));
                // Each sampled river card refreshes handStrengthEstimate, and showdownValue reads
                // it deeper in the recursion.
                this.handStrengthEstimate = this.handStrengthCalc.getHandStrength(this.hand, bettingState.getBoard());
            }
            else {
                assert false;
            }
            total += this.chanceNodeValue(bettingState);
        }
        assert samples != 0;
        final double average = total / samples;
        return average;
    }
    
    /**
     * Button-seat net result: the share of the pot won times the pot size, minus what the button
     * seat put in.
     */
    public double terminalValue(final BettingState bettingState) {
        double showdownValue;
        if (!bettingState.isShowdown()) {
            // With no showdown, the hand is won outright when the current seat is the button seat.
            // For example, a pot of 10 with 4 contributed gives 6 or -4.
            showdownValue = ((bettingState.getCurrentSeat() == bettingState.getButtonSeat()) ? 1.0 : 0.0);
        }
        else {
            showdownValue = this.showdownValue(bettingState);
            assert !Double.isNaN(showdownValue);
        }
        double value = showdownValue * bettingState.getPotSize() - bettingState.getContribution(bettingState.getButtonSeat());
        // Only the winning non-showdown case is scaled, so the 6 above becomes 3.6 at foldScale
        // 0.6.
        if (!bettingState.isShowdown() && bettingState.getCurrentSeat() == bettingState.getButtonSeat() && this.foldScale != 1.0) {
            value *= this.foldScale;
        }
        assert !Double.isNaN(value);
        return value;
    }
    
    /**
     * Expected pot share for the button seat at showdown. It is 1.0 when the estimate is exactly
     * 1.0; otherwise the store computes it from handStrengthEstimate and the current store
     * position.
     */
    public double showdownValue(final BettingState bettingState) {
        double value = -1.0;
        if (this.handStrengthEstimate == 1.0) {
            value = 1.0;
        }
        else {
            value = this.searchStore.expectedValue(this.handStrengthEstimate, bettingState, this.storedState);
        }
        return value;
    }
}
