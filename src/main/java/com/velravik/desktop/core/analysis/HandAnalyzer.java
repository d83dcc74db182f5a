/*
 * Keeps one analysis object per game, found through a weak map keyed by the GameInfo, so it lives
 * only as long as the game does. Each analyzer creates a model for a seat the first time it is
 * asked. It also caches the rank tables of boards under keys that join the game's current board
 * with a caller's key. Every method that touches the maps is synchronized, so concurrent callers
 * share one analyzer and its caches.
 */
package com.velravik.desktop.core.analysis;

import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.HandEvaluator;
import com.biotools.meerkat.util.NChoose2IntTable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The analysis of one game: a model of each seat's play and the rank tables of the boards that
 * the equity estimates look at. There is one analyzer for each GameInfo.
 */
public class HandAnalyzer {

    /**
     * The cache keeps at most this many tables; putting the 129th drops the least recently used
     * one.
     */
    private static final int MAX_TABLES = 128;
    /**
     * Entries disappear once nothing else holds the GameInfo; forGame's class lock guards this
     * map.
     */
    private static final Map<GameInfo, HandAnalyzer> ANALYZERS = new WeakHashMap<GameInfo, HandAnalyzer>();

    /**
     * Held weakly because a WeakHashMap value that referred strongly to its key would keep the
     * entry alive.
     */
    private final WeakReference<GameInfo> gameInfo;
    private final Map<Integer, PlayerModel> models = new HashMap<Integer, PlayerModel>();
    /** Rank tables by board, the least recently used dropped first. */
    private final Map<String, NChoose2IntTable> rankTables =
        new LinkedHashMap<String, NChoose2IntTable>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, NChoose2IntTable> eldest) {
                // Called after each put; with access order on (the constructor's true), the eldest
                // entry is the one read or written longest ago.
                return size() > MAX_TABLES;
            }
        };

    private HandAnalyzer(GameInfo gameInfo) {
        this.gameInfo = new WeakReference<GameInfo>(gameInfo);
    }

    public static synchronized HandAnalyzer forGame(GameInfo gameInfo) {
        HandAnalyzer analyzer = ANALYZERS.get(gameInfo);
        if (analyzer == null) {
            analyzer = new HandAnalyzer(gameInfo);
            ANALYZERS.put(gameInfo, analyzer);
        }
        return analyzer;
    }

    /** The analyzer of the game, asked about its current board. */
    public static HandAnalyzer analyze(GameInfo gameInfo) {
        // Returns the same shared analyzer as forGame; nothing is computed here.
        return forGame(gameInfo);
    }

    public synchronized PlayerModel getPlayerModel(int seat) {
        PlayerModel model = models.get(seat);
        // A seat's model is made on first request and kept for the analyzer's lifetime.
        if (model == null) {
            model = new PlayerModel();
            models.put(seat, model);
        }
        return model;
    }

    /**
     * The rank of every hole pair on the board (HandEvaluator.getRanks). It is kept under boardKey
     * together with the game's current board, so a key names the cards added to that board.
     */
    public synchronized NChoose2IntTable getRankTable(Hand board, String boardKey) {
        // The current board is prefixed, so the same boardKey on a later street names a different
        // entry.
        String key = gameInfo.get().getBoard() + "|" + boardKey;
        NChoose2IntTable table = rankTables.get(key);
        if (table == null) {
            table = HandEvaluator.getRanks(board);
            rankTables.put(key, table);
        }
        return table;
    }

    /** The rank table of the game's current board, as HandEvaluator.isTheNuts takes it. */
    public NChoose2IntTable nutsArgument() {
        Hand board = new Hand(gameInfo.get().getBoard());
        board.sort();
        return getRankTable(board, board.toString());
    }
}
