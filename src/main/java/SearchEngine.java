import java.io.IOException;
import java.util.Arrays;

/**
 * Alpha-beta player: iterative deepening negamax with a transposition table, killer and
 * history move ordering, null move, quiescence, futility pruning, late move reductions,
 * multi-cut and realization-probability depths, each switched by its Game flag.
 * Scores are seen from the + side; a win is 10100 - pathlength, a loss pathlength - 10100.
 */
public class SearchEngine extends SearchBase {

    /** Index of the k-best choice: 0 plays the best move, 1 and 2 pick among the 2 or 3 best. */
    private static int kBest = 0;
    /** Fixed search depth in plies; 0 means the think time decides. */
    static int depthThreshold = 0;

    /** Bounds as kept in the transposition table; 0 means no entry. */
    private static final int UPPER = 1, LOWER = 2, EXACT = 3;
    /** Node types: principal variation, expected cut and expected all nodes. */
    private static final int PV_NODE = 0, CUT_NODE = 1, ALL_NODE = 2;
    private static final int INFINITE = 20000;
    private static final int MAX_PLY = 128;
    private static final int QUIESCENCE_PLIES = 8;
    private static final double NULL_REDUCTION = 2;
    private static final int FUTILITY_MARGIN = 300;
    private static final int ASPIRATION_WINDOW = 50;
    /** Multi-cut: of the first MC_MOVES moves searched MC_REDUCTION plies shallower, MC_CUTS must fail high. */
    private static final int MC_MOVES = 6, MC_CUTS = 3;
    private static final double MC_REDUCTION = 2;
    /** A move of probability 1/4 costs one ply under RPS. */
    private static final double LOG_QUARTER = Math.log(0.25);

    /** Search even a single legal move, so that it gets a score. */
    public boolean forceMoveCheck = false;
    /** Returned by nodes that carry only a score. */
    protected final Move2 sentinelMove = new Move2();

    private HashKeys table;
    /**
     * history and total are indexed by move key, so every key must be below 65536.
     */
    private final long[] history = new long[65536];
    private final long[] total = new long[65536];
    /**
     * Two killer keys are kept per ply, newest first; -1 marks an empty slot.
     */
    private final int[][] killers = new int[MAX_PLY][2];
    private final Move2 storeMove = new Move2();
    private double[] rpsWeights;

    public SearchEngine() {
    }

    public SearchEngine(Game g) {
        this(g, null);
    }

    public SearchEngine(Game g, HashKeys t) {
        game = g;
        moveManager = g.getMoveGenerator();
        // A table handed over from the previous player is kept while its size still matches.
        if (t != null && t.bits() == g.tableSize) {
            table = t;
        } else {
            table = new HashKeys(g.tableSize);
            table.clear();
        }
    }

    public final HashKeys getTable() {
        return table;
    }

    public static int getKBest() {
        return kBest;
    }

    public static void setKBest(int idx) {
        kBest = idx;
    }

    public static void setDepthThreshold(int plies) {
        depthThreshold = plies;
    }

    @Override
    public Move2 generateMoves(Board3 position) {
        searchStart = System.currentTimeMillis();
        if (Board3.tournamentMode)
            updateSearchDepth(position.historyIndex);
        storedBoard = storedBoard == null ? position.copy() : position.copyInto(storedBoard);
        board = position;
        final int side = position.sideToMove;
        stopRequested = false;
        nodes = 0;
        updateEndGameDatabase();
        if (game.hashEnabled)
            table.ageAll();
        Arrays.fill(history, 0);
        Arrays.fill(total, 0);
        for (int i = MAX_PLY; --i >= 0;)
            killers[i][0] = killers[i][1] = -1;
        double[] w;
        // w is read from the generator only when RPS is on. A weight table of length 1 or less
        // turns RPS off, and plyCost then charges one ply per move.
        rpsWeights = game.rps && (w = moveManager.newWeights()).length > 1 ? w : null;

        Move2 rootList = sortMoves(orderMoves(moveManager.generateMoves(position, side), 0));
        // With no legal move this returns null. A single move is played at once with score 0
        // unless forceMoveCheck asks for a search.
        if (rootList == null || (rootList.next == null && !forceMoveCheck)) {
            if (rootList != null)
                rootList.score = 0;
            clock = System.currentTimeMillis() - searchStart;
            return rootList;
        }
        // Moves keep their ordering, and a move not searched yet has the lowest value.
        for (Move2 m = rootList; m != null; m = m.next)
            m.score = -INFINITE;

        Move2 best = rootList;
        int bestValue = -INFINITE;
        int maxDepth = depthThreshold > 0 ? depthThreshold : Math.min(game.maxDepth, MAX_PLY - 1);
        for (int d = 1; d <= maxDepth; d++) {
            int low = -INFINITE, high = INFINITE;
            // The narrow window is used only after the first iteration and away from mate scores.
            // k-best needs real values for every root move, so it always uses the full window.
            if (game.useAspiration && d > 1 && kBest == 0 && Math.abs(bestValue) < 10000) {
                low = bestValue - ASPIRATION_WINDOW;
                high = bestValue + ASPIRATION_WINDOW;
            }
            Move2 iterationBest = searchRoot(rootList, d, side, low, high);
            // A value outside the aspiration window is searched again with the full window.
            if (iterationBest != null && !stopRequested && (iterationBest.score <= low || iterationBest.score >= high))
                iterationBest = searchRoot(rootList, d, side, -INFINITE, INFINITE);
            // An iteration stopped before any root move finished keeps the previous best.
            if (iterationBest != null) {
                best = iterationBest;
                bestValue = iterationBest.score;
            }
            rootList = sortMoves(rootList);
            Log.println("αβ depth " + d + ": " + best + " " + side * bestValue + " nodes " + nodes);
            // A proven win or loss does not change with more depth.
            if (stopRequested || Math.abs(bestValue) >= 10000)
                break;
            // A next iteration that cannot finish in the time left is not started.
            if (depthThreshold == 0 && System.currentTimeMillis() - searchStart > thinkTime / 2)
                break;
        }

        // k-best: a random pick among the best kBest + 1 root moves that do not lose.
        if (kBest > 0 && bestValue > -10000) {
            int n = 0;
            // This counts up to kBest + 1 leading moves whose value is not a loss, in the order of
            // the last sortMoves. With kBest 2 and three such moves, pick is 0, 1 or 2.
            for (Move2 m = rootList; m != null && n <= kBest && m.score > -10000; m = m.next)
                n++;
            int pick = Game.nextRandom() % Math.max(n, 1);
            for (Move2 m = rootList; m != null; m = m.next)
                if (pick-- == 0) {
                    best = m;
                    bestValue = m.score;
                    break;
                }
        }
        // If no iteration finished a root move, a neutral score is reported.
        if (bestValue == -INFINITE)
            bestValue = 0;
        recycleMoves(rootList, best);
        // The chosen move leaves the list as a lone move, with its score turned from the mover's
        // view to the + side's.
        best.next = null;
        best.score = side * bestValue;

        // For pondering: the position after the best move and the reply the table expects there.
        bestMoves[0] = null;
        rootMoves[0] = null;
        if (game.hashEnabled) {
            best.makeMove(board);
            HashEntry entry = table.probe(board.hash);
            // The expected reply is the table move for -side in the position after best, rebuilt
            // through genMoves.
            if (entry.getBound() != 0 && (bestMoves[0] = moveManager.genMoves(board, -side, entry.getMove(), null, 0, false)) != null)
                rootMoves[0] = new FullBoardEntry(board);
            best.undoMove(board);
        }
        waitIfOnHold();
        clock = System.currentTimeMillis() - searchStart;
        Log.println("Time: " + clock + " Nodes: " + nodes);
        return best;
    }

    /**
     * Searches every root move to the given depth inside the window low..high, seen from the
     * side to move, and leaves each move's value for that side in its score. Returns the best
     * move whose search was finished, or null if none was.
     */
    private Move2 searchRoot(Move2 rootList, double depth, int side, int low, int high) {
        Move2 best = null;
        int alpha = low;
        int count = 0;
        for (Move2 m = rootList; m != null; m = m.next) {
            double newDepth = depth - plyCost(m);
            int value;
            m.makeMove(board);
            // The first move gets the full window. Under k-best alpha is never raised, so every
            // move is searched with the full window and gets a value that can be compared with the
            // others.
            if (count == 0 || kBest > 0) {
                value = side * negamax(newDepth, -side, side * alpha, side * high, true, 1, PV_NODE, false).score;
            } else {
                // Later moves are first tested with a null window just above alpha in the mover's
                // view. They are searched again only when they beat alpha without reaching high.
                value = side * negamax(newDepth, -side, side * alpha, side * (alpha + 1), true, 1, CUT_NODE, false).score;
                if (value > alpha && value < high && !stopRequested)
                    value = side * negamax(newDepth, -side, side * alpha, side * high, true, 1, PV_NODE, false).score;
            }
            m.undoMove(board);
            // A move whose search was cut short keeps its -INFINITE score and is not counted.
            if (stopRequested)
                break;
            count++;
            m.score = value;
            if (best == null || value > best.score) {
                best = m;
                if (value > alpha && kBest == 0)
                    alpha = value;
            }
            // Fail high: the value lies outside the window, and the caller searches again.
            if (value >= high)
                break;
        }
        return best;
    }

    /**
     * Searches the field board. beta is the bound in favour of the side to move and alpha the
     * other, both seen from the + side, so a child is searched with (alpha, beta) swapped.
     * Returns the best move, or sentinelMove, with the value from the + side in its score.
     */
    protected Move2 negamax(double depth, int side, int beta, int alpha, boolean nullMove, int pathlength, int nodeType, boolean isExtension) {
        final Move2 result = sentinelMove;
        // The clock is read only every 1024 nodes, and a fixed depth never stops on time.
        if ((++nodes & 1023) == 0 && depthThreshold == 0 && System.currentTimeMillis() - searchStart > thinkTime)
            stopRequested = true;

        int eval = game.evaluate(board, -side);
        if (eval >= 10000) {
            // Shorter wins score higher: a win seen at pathlength 3 is 10097, at pathlength 5 it
            // is 10095.
            result.score = 10100 - pathlength;
            return result;
        }
        if (eval <= -10000) {
            result.score = pathlength - 10100;
            return result;
        }
        // A repetition count of 2 is scored as a draw.
        if (game.checkRepetition(board) == 2) {
            result.score = 0;
            return result;
        }
        // Positions solved by the proof-number search (DP mode).
        if (evaluator != null) {
            int solved = evaluator.score(board.hash);
            if (solved != 0) {
                result.score = solved > 0 ? 10100 - pathlength : pathlength - 10100;
                return result;
            }
        }
        if (endGameDatabase != null && depth <= 0 && game.isEndPosition(board)) {
            try {
                // A read error is ignored, and the search goes on as if the position were not in
                // the database.
                int info = endGameDatabase.getValue(board);
                if (info != 0) {
                    // info 1 is a win for side, 2 a loss, and any other non-zero value a draw.
                    // These scores lie 100 below a search win at the same pathlength.
                    result.score = info == 1 ? side * (10000 - pathlength) : info == 2 ? -side * (10000 - pathlength) : 0;
                    return result;
                }
            } catch (IOException e) {
            }
        }
        // The search stops here at MAX_PLY - 1, and also when no more than two board history
        // entries are left.
        if (stopRequested || pathlength >= MAX_PLY - 1 || board.historyIndex + 2 >= board.history.length) {
            result.score = eval;
            return result;
        }
        if (depth <= 0) {
            result.score = game.useQuiescence ? quiesce(side, beta, alpha, eval, pathlength, QUIESCENCE_PLIES) : eval;
            return result;
        }

        final int alphaOrig = alpha;
        Move2 first = null;
        if (game.hashEnabled) {
            HashEntry entry = table.probe(board.hash);
            int bound;
            if ((bound = entry.getBound()) != 0) {
                int score = entry.getScore();
                // Mate scores are kept relative to the stored node.
                if (score >= 10000)
                    score -= pathlength;
                else if (score <= -10000)
                    score += pathlength;
                // Table bounds cut only outside PV nodes, and only when the stored depth, kept in
                // the heuristic field, covers the depth still to search. Bounds are compared in
                // the mover's view.
                if (nodeType != PV_NODE && entry.getHeuristic() >= depth
                        && (bound == EXACT || (bound == LOWER && side * score >= side * beta) || (bound == UPPER && side * score <= side * alpha))) {
                    result.score = score;
                    return result;
                }
                // The table move becomes a one-move list, searched before anything else is
                // generated.
                if ((first = moveManager.genMoves(board, side, entry.getMove(), null, 0, false)) != null)
                    first.next = null;
            }
        }

        // Null move: the side to move passes, and a reduced search that still fails high cuts.
        if (game.nullMove && nullMove && nodeType != PV_NODE && depth >= 2 && side * eval >= side * beta
                && (side == 1 ? board.plusPieceCount : board.minusPieceCount) > 2) {
            // Passing is tried only when the static value already reaches beta and the mover has
            // more than two pieces. The pass is searched with a null window at beta,
            // NULL_REDUCTION plies below a normal child.
            Move2.pushPass(board);
            int value = negamax(depth - 1 - NULL_REDUCTION, -side, beta - side, beta, false, pathlength + 1, nodeType == CUT_NODE ? ALL_NODE : CUT_NODE, isExtension).score;
            Move2.popPass(board);
            if (!stopRequested && side * value >= side * beta) {
                // first came from the generator and goes back to it on every early return.
                if (first != null)
                    moveManager.release(first);
                result.score = value;
                return result;
            }
        }

        Move2 list = null;
        boolean generated = false;
        // Multi-cut: several moves failing high at reduced depth make a cut.
        if (((game.mcCut && nodeType == CUT_NODE) || (game.mcAll && nodeType == ALL_NODE)) && depth > MC_REDUCTION + 1) {
            // Multi-cut needs depth above MC_REDUCTION + 1 so that a one-ply move still leaves the
            // reduced child some depth. When no cut happens, the main loop reuses this list.
            list = sortMoves(orderMoves(moveManager.generateMoves(board, side), pathlength));
            generated = true;
            int cuts = 0, tried = 0;
            for (Move2 m = list; m != null && tried < MC_MOVES && cuts < MC_CUTS; m = m.next, tried++) {
                double newDepth = depth - plyCost(m) - MC_REDUCTION;
                m.makeMove(board);
                // Each move is tested with a null window at beta only. A move counts toward
                // MC_MOVES whether it cuts or not.
                int value = negamax(newDepth, -side, beta - side, beta, true, pathlength + 1, nodeType == CUT_NODE ? ALL_NODE : CUT_NODE, isExtension).score;
                m.undoMove(board);
                if (side * value >= side * beta)
                    cuts++;
            }
            if (cuts >= MC_CUTS && !stopRequested) {
                recycleMoves(list, null);
                if (first != null)
                    moveManager.release(first);
                result.score = beta;
                return result;
            }
        }

        // Futility: at the frontier, quiet moves cannot lift a hopeless score above alpha.
        final boolean futile = game.futility && nodeType != PV_NODE && depth <= 1 && side * (eval + side * FUTILITY_MARGIN) <= side * alpha;

        Move2 best = null;
        int bestValue = -INFINITE;
        int count = 0;
        boolean inList = false;
        // The table move comes first; the rest of the moves are generated only when it does not cut.
        Move2 m = first;
        while (true) {
            if (m == null) {
                if (inList)
                    break;
                if (!generated) {
                    list = sortMoves(orderMoves(moveManager.generateMoves(board, side), pathlength));
                    generated = true;
                    // A single reply is searched one ply deeper, once per line, in games that extend.
                    if (game.usesExtensions && game.extensions > 0 && !isExtension && first == null && list != null && list.next == null) {
                        // isExtension is passed down the line, so no later single reply in it is
                        // extended.
                        depth += 1;
                        isExtension = true;
                    }
                }
                inList = true;
                m = list;
                continue;
            }
            // The table move was already searched, so it is skipped when it turns up again in the
            // list.
            if (inList && first != null && m.key == first.key) {
                m = m.next;
                continue;
            }
            // This is read before the move is made: a non-empty target cell means a capture.
            boolean capture = board.cells[m.toRow][m.toCol] != 0;
            // The first move is always searched, so best is set unless the search stops. Captures
            // are never pruned.
            if (futile && !capture && count > 0) {
                m = m.next;
                continue;
            }
            double newDepth = depth - plyCost(m);
            int childType = nodeType == CUT_NODE ? ALL_NODE : CUT_NODE;
            int value;
            m.makeMove(board);
            if (count == 0) {
                value = negamax(newDepth, -side, alpha, beta, true, pathlength + 1, nodeType == PV_NODE ? PV_NODE : childType, isExtension).score;
            } else {
                // Late moves that are not captures are first searched one ply shallower.
                double reduced = game.lmr && count >= 3 && !capture && depth >= 3 && nodeType != PV_NODE ? newDepth - 1 : newDepth;
                // Later moves use a null window at alpha in the mover's direction. They are
                // searched again at full depth and window when they beat alpha and were either
                // reduced or stay below beta.
                value = negamax(reduced, -side, alpha, alpha + side, true, pathlength + 1, childType, isExtension).score;
                if (side * value > side * alpha && (reduced < newDepth || side * value < side * beta) && !stopRequested)
                    value = negamax(newDepth, -side, alpha, beta, true, pathlength + 1, nodeType == PV_NODE ? PV_NODE : childType, isExtension).score;
            }
            m.undoMove(board);
            if (stopRequested)
                break;
            // total counts every finished search of a key and history only the searches that cut.
            // Together they give the relative history used in ordering.
            total[m.key]++;
            count++;
            // bestValue is kept in the mover's view, as side * value.
            if (best == null || side * value > bestValue) {
                best = m;
                bestValue = side * value;
                if (side * value > side * alpha) {
                    alpha = value;
                    if (side * alpha >= side * beta) {
                        history[m.key]++;
                        // A key already in the first killer slot is not copied into the second.
                        if (pathlength < MAX_PLY && killers[pathlength][0] != m.key) {
                            killers[pathlength][1] = killers[pathlength][0];
                            killers[pathlength][0] = m.key;
                        }
                        break;
                    }
                }
            }
            m = m.next;
        }

        if (best == null) {
            // A side without a move loses; after a stop the static value is returned.
            result.score = stopRequested ? eval : -side * (10100 - pathlength);
            recycleMoves(list, null);
            if (first != null)
                moveManager.release(first);
            return result;
        }
        if (game.hashEnabled && !stopRequested) {
            int score = side * bestValue;
            storeMove.key = best.key;
            storeMove.next = null;
            // Mate scores are stored relative to this node. A win scored 10097 at pathlength 2 is
            // stored as 10099, and a probe at pathlength 4 reads it back as 10095, still one ply
            // below the probing node.
            storeMove.score = score >= 10000 ? score + pathlength : score <= -10000 ? score - pathlength : score;
            // The mover's best is compared with the window as it was on entry: at or below alpha
            // gives an upper bound, at or above beta a lower bound. The stored depth is capped at
            // 80.
            table.store(board.hash, Math.min(depth, 80), bestValue <= side * alphaOrig ? UPPER : bestValue >= side * beta ? LOWER : EXACT, storeMove);
        }
        // best stays out of the recycled list because it is returned. first is released unless it
        // is best.
        recycleMoves(list, best);
        if (first != null && first != best)
            moveManager.release(first);
        best.next = null;
        best.score = side * bestValue;
        return best;
    }

    /**
     * Captures only, from the stand-pat value eval, for at most plies more plies.
     */
    private int quiesce(int side, int beta, int alpha, int eval, int pathlength, int plies) {
        // Stand pat: a static value at or beyond beta cuts at once. The search also ends after
        // plies captures, or at the same limits as negamax.
        if (side * eval >= side * beta || plies <= 0 || pathlength >= MAX_PLY - 1 || board.historyIndex + 2 >= board.history.length)
            return eval;
        if (side * eval > side * alpha)
            alpha = eval;
        int best = eval;
        Move2 list = moveManager.generateCaptures(board, side);
        for (Move2 m = list; m != null; m = m.next) {
            m.makeMove(board);
            nodes++;
            // After the capture -side is to move, so passing side here matches the call in
            // negamax.
            int value = game.evaluate(board, side);
            // A win or loss right after the capture is scored at pathlength + 1, as negamax would
            // score it one ply down.
            if (value >= 10000)
                value = 10100 - pathlength - 1;
            else if (value <= -10000)
                value = pathlength + 1 - 10100;
            else
                value = quiesce(-side, alpha, beta, value, pathlength + 1, plies - 1);
            m.undoMove(board);
            if (side * value > side * best) {
                best = value;
                if (side * value > side * alpha) {
                    alpha = value;
                    if (side * alpha >= side * beta)
                        break;
                }
            }
        }
        moveManager.recycleList(list);
        return best;
    }

    /**
     * Gives each move its ordering score: history (relative when the game says so) and killers.
     */
    private Move2 orderMoves(Move2 list, int pathlength) {
        if (list == null)
            return null;
        if (game.useHistory) {
            game.scoreMoves(list, board, history, total);
        } else {
            for (Move2 m = list; m != null; m = m.next)
                m.score = 0;
        }
        // Killers outrank any history score, the newer killer first.
        if (game.useKillers && pathlength < MAX_PLY) {
            for (Move2 m = list; m != null; m = m.next)
                if (m.key == killers[pathlength][0])
                    m.score = Integer.MAX_VALUE;
                else if (m.key == killers[pathlength][1])
                    m.score = Integer.MAX_VALUE - 1;
        }
        return list;
    }

    /**
     * One ply, or under RPS the move's realization probability in plies of probability 1/4.
     */
    private double plyCost(Move2 m) {
        if (rpsWeights == null)
            return 1;
        // A weight equal to LOG_QUARTER costs 1 ply, and twice that costs 2. Weights closer to
        // zero than half of LOG_QUARTER, or positive, are held at 0.5, so every move uses up
        // depth. evaluate runs before the move is made.
        return Math.max(0.5, rpsWeights[m.evaluate(board)] / LOG_QUARTER);
    }
}
