import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extends the base search with a decomposition test. At deep enough nodes, it asks SearchBase2 to
 * split the board into sub-boards, searches each one with both sides to move and combines the
 * per-part results through SearchBase2.TABLE. A proven win or loss is stored in a 65536-slot table
 * keyed by board.hash and returned without searching. Otherwise the inherited negamax runs, on a
 * board rebuilt from the copied sub-boards when a split happened. The inherited board field is
 * swapped for every sub-search and restored afterwards.
 */
public final class TranspositionSearch extends SearchEngine {
    /**
     * These counters are reset by generateMoves. lookups counts analyses that missed the table,
     * hits counts results proven and stored, and cutoffs counts answers read from the table.
     */
    private long lookups;
    private long hits;
    private long cutoffs;
    private SearchBase2 stateHelper;

    private static final int HASH_SHIFT = 16;

    /**
     * The low 16 bits of the hash select the slot. HIGH_MASK is an int sign-extended to a long, so
     * it keeps bits 16 to 63 for the match check.
     */
    private static final long LOW_MASK = (1 << HASH_SHIFT) - 1;
    private static final long HIGH_MASK = -1 << HASH_SHIFT;
    /**
     * Shifts scores in -10100..10100 into 0..20200, which fits the 16 low bits of an entry; for
     * example, 10095 is stored as 20195.
     */
    private static final int SCORE_OFFSET = 100 * 101;
    private static final long LOW_BITS_MASK = (1 << HASH_SHIFT) - 1;
    /**
     * probeHash returns this on a miss; no decoded 16-bit score can reach this value.
     */
    private static final int NO_SCORE = 11111111;

    private final long[] transpositionTable = new long[1 << HASH_SHIFT];

    public TranspositionSearch() {
    }

    public TranspositionSearch(Game game, HashKeys table) {
        super(game, table);
        stateHelper = game.getSearchBase();
        if (stateHelper == null) {
            game.algorithm = Game.Algorithm.AB;
        }
    }

    private TranspositionSearch(Game game) {
        this(game, null);
    }

    @Override
    public final Move2 generateMoves(Board3 b) {
        hits = 0;
        lookups = 0;
        cutoffs = 0;
        Move2 move = super.generateMoves(b);
        // With no lookups the ratio is 0.0/0, which prints NaN.
        Log.log("Com Counter: " + cutoffs + " Succes ratio: " + (double) hits / lookups + " " + lookups + " " + hits + "\r\n");
        return move;
    }

    @Override
    protected final Move2 negamax(double depth, int side, int beta, int alpha, boolean nullMove, int pathlength, int nodeType, boolean isExtension) {
        Board3 conBoard = board;
        // The analysis runs only at depth above 5 (above 4 when nodeType is 0) and while fewer
        // than cellCount - 32 pieces remain.
        if ((depth > 5 || (depth > 4 && nodeType == 0)) && board.minusPieceCount + board.plusPieceCount < Board3.cellCount - 32) {
            Move2 bestMove = sentinelMove;
            int boardScore;
            // A stored entry fixes only the sign. The score is rebuilt from the current pathlength
            // so that a nearer win scores higher, for example 10097 at pathlength 3.
            if ((boardScore = probeHash(board.hash)) != NO_SCORE) {
                if (boardScore >= 10000) {
                    bestMove.score = 10100 - pathlength;
                } else {
                    bestMove.score = pathlength - 10100;
                }
                cutoffs++;
                return bestMove;
            }
            lookups++;
            ArrayList list;
            // With zero or one sub-board there is nothing to combine, and the search below runs on
            // board itself.
            if ((list = stateHelper.splitChains(board)).size() > 1) {
                // Conspiracy analysis: every sub-board is searched for both sides to move
                boolean hasReducible = false;
                int minThreatCount = 0;
                int maxThreatCount = 0;
                conBoard = stateHelper.obtainBoard(board.getGame());
                conBoard.clearCells();
                int outcome;
                // Outcome 4 means undecided, so every pooled board is returned and plain negamax
                // runs on the original board.
                if ((outcome = stateHelper.scoreChains(list, conBoard)) == 4) {
                    stateHelper.recycleAll(list);
                    stateHelper.recycle(conBoard);
                    return super.negamax(depth, side, beta, alpha, nullMove, pathlength, nodeType, isExtension);
                }
                if (outcome == 5) {
                    hasReducible = true;
                    maxThreatCount = 1;
                } else if (outcome == 6) {
                    hasReducible = true;
                    minThreatCount = 1;
                } else if (outcome == 3) {
                    hasReducible = true;
                }
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Board3 subBoard = (Board3) it.next();
                    int subResult;
                    // A part that is not a clear win or loss, or a stop request, ends the
                    // analysis. The part is copied into conBoard so the fallback search still sees
                    // it.
                    if (Math.abs(subResult = scoreSubtree(subBoard, depth - 2, side, nullMove, pathlength, isExtension)) < 10000 || stopRequested) {
                        outcome = 4;
                        SearchBase2.copyBoard(subBoard, conBoard);
                        break;
                    }
                    // The same part is searched again with the other side to move, by pushing a
                    // pass around the call.
                    Move2.pushPass(subBoard);
                    int subScore = scoreSubtree(subBoard, depth - 2, -side, nullMove, pathlength, isExtension);
                    Move2.popPass(subBoard);
                    if (Math.abs(subScore) < 10000 || stopRequested) {
                        outcome = 4;
                        SearchBase2.copyBoard(subBoard, conBoard);
                        break;
                    }
                    int subOutcome;
                    // scoreSubtree clamps results to ±10000, so equality means both searches
                    // reached the same win or loss whatever the distance. A part that matches
                    // neither test is skipped by continue and is never copied into conBoard.
                    if (subResult == subScore) {
                        if (subResult >= 10000) {
                            subOutcome = 1;
                            maxThreatCount++;
                            SearchBase2.copyBoard(subBoard, conBoard);
                        } else {
                            subOutcome = 2;
                            minThreatCount++;
                            SearchBase2.copyBoard(subBoard, conBoard);
                        }
                    } else if (side * subResult >= 10000) {
                        subOutcome = 3;
                        SearchBase2.copyBoard(subBoard, conBoard);
                    } else {
                        continue;
                    }
                    // Under starting outcome 5 only outcome-1 parts may follow, and under 6 only
                    // outcome-2 parts; anything else makes the node undecided. These outcomes
                    // bypass TABLE, so 5 or 6 survives to the score step.
                    if (outcome == 5) {
                        if (subOutcome == 1) {
                            continue;
                        }
                        outcome = 4;
                        break;
                    }
                    if (outcome == 6) {
                        if (subOutcome == 2) {
                            continue;
                        }
                        outcome = 4;
                        break;
                    }
                    // Combine the outcome so far with this sub-board's result
                    if ((outcome = SearchBase2.TABLE[outcome][subOutcome]) == 4) {
                        break;
                    }
                }
                // After a break, the unvisited parts are copied in as well, so conBoard holds
                // every part except those skipped by continue.
                while (it.hasNext()) {
                    SearchBase2.copyBoard((Board3) it.next(), conBoard);
                }
                stateHelper.recycleAll(list);
                if (outcome != 4) {
                    // Convert outcome to score
                    int score = 0;
                    // Outcomes 1 and 2 are wins for +1 and -1, outcome 3 favours the side to move
                    // and outcome 0 penalises it. Outcome 5 or 6 counts only with the matching
                    // side to move, or with two threats and a reducible part. Any other case
                    // leaves score 0, which is not stored.
                    if (outcome == 1) {
                        score = 10100 - pathlength;
                    } else if (outcome == 2) {
                        score = pathlength - 10100;
                    } else if (outcome == 3) {
                        if (side == 1) {
                            score = 10100 - pathlength;
                        } else {
                            score = pathlength - 10100;
                        }
                    } else if (outcome == 0) {
                        if (side != 1) {
                            score = 10100 - pathlength;
                        } else {
                            score = pathlength - 10100;
                        }
                    } else if (outcome == 5 && (side == 1 || maxThreatCount >= 2 && hasReducible)) {
                        score = 10100 - pathlength;
                    } else if (outcome == 6 && (side == -1 || minThreatCount >= 2 && hasReducible)) {
                        score = pathlength - 10100;
                    }
                    if (Math.abs(score) >= 10000) {
                        hits++;
                        bestMove.score = score;
                        storeHash(board.hash, score);
                        return bestMove;
                    }
                }
                // This is reached when the analysis proved nothing; conBoard is rebuilt for the
                // current side to move before it is searched.
                conBoard.rebuild(board.sideToMove);
            }
        }
        // The inherited search reads the board field, so it is swapped to conBoard and restored
        // afterwards. conBoard is recycled only when it came from the pool.
        Board3 savedBoard = board;
        board = conBoard;
        Move2 move = super.negamax(depth, side, beta, alpha, nullMove, pathlength, nodeType, isExtension);
        if (savedBoard != conBoard) {
            stateHelper.recycle(conBoard);
        }
        board = savedBoard;
        return move;
    }

    /**
     * Returns +10000 or -10000 for a win or loss and the raw value otherwise. The static
     * evaluation is tried first, and a full-window search with nodeType 0 runs only when that
     * evaluation is undecided.
     */
    private int scoreSubtree(Board3 child, double depth, int side, boolean nullMove, int pathlength, boolean isExtension) {
        int value;
        if ((value = game.evaluate(child, -side)) >= 10000) {
            return 10000;
        } else if (value <= -10000) {
            return -10000;
        }
        Board3 savedBoard = board;
        board = child; // negamax uses board, not child
        // This is the expensive call - tree search
        value = super.negamax(depth, side, side * 10000, -side * 10000, nullMove, pathlength, 0, isExtension).score;
        board = savedBoard;
        if (value >= 10000) {
            return 10000;
        } else if (value <= -10000) {
            return -10000;
        }
        return value;
    }

    private void storeHash(long hashValue, int score) {
        // The low bits of the hash select the slot; in the entry they are replaced by the offset score
        transpositionTable[(int) (hashValue & LOW_MASK)] = (hashValue & HIGH_MASK) | (score + SCORE_OFFSET);
    }

    private int probeHash(long hashValue) {
        long storedValue;
        // The high bits of the entry must match the hash; the low bits hold the offset score
        if ((storedValue = transpositionTable[(int) (hashValue & LOW_MASK)]) >> HASH_SHIFT == (hashValue & HIGH_MASK) >> HASH_SHIFT) {
            return (int) (LOW_MASK & storedValue) - SCORE_OFFSET;
        }
        return NO_SCORE;
    }

}
