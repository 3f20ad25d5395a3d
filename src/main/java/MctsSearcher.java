import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monte Carlo tree search: UCT selection with move-weight priors, expansion of one position per
 * simulation, a weighted random playout and backup of the result, with proven wins and losses
 * (±10000) passed up the tree. The tree is a Table of position statistics that the searchers of a
 * parallel player share.
 */
public class MctsSearcher extends SearchBase {

    /** Statistics of one position. */
    public static final class Entry {
        /**
         * Mean points (win 2, draw 1, loss 0) of the player who moved into the position; 10000 or
         * -10000 when it is proven won or lost for that player.
         */
        public double value;
        public int visits;
        public int proofState;
        /**
         * This is the move weight of the move that leads here, used by the prior term in
         * pickByVisits.
         */
        public double prior;

        /** The value less a confidence margin that shrinks as the visits grow. */
        public double adjustedScore(final double factor) {
            // With factor 2 and 4 visits, this is value - 1. At 0 visits the margin is infinite,
            // so a positive factor gives negative infinity.
            return value - factor / Math.sqrt(visits);
        }
    }

    /** Entries by position hash. Entries are never evicted during a search. */
    public static final class Table {
        private final ConcurrentHashMap<Long, Entry> entries;

        public Table(final int bits) {
            // 1 << bits is only the initial capacity, and the map grows past it.
            entries = new ConcurrentHashMap<Long, Entry>(1 << bits);
        }

        /** Returns the entry of the position, or null if it has none. */
        public Entry get(final long hash) {
            return entries.get(hash);
        }

        public Entry getOrCreate(final long hash) {
            Entry entry = entries.get(hash);
            if (entry == null) {
                final Entry created = new Entry();
                // putIfAbsent makes two searchers racing on the same hash share one entry. The
                // losing thread's new entry is dropped.
                if ((entry = entries.putIfAbsent(hash, created)) == null) {
                    entry = created;
                }
            }
            return entry;
        }

        public int getVisits(final long hash) {
            final Entry entry = entries.get(hash);
            return entry == null ? 0 : entry.visits;
        }

        public void clear() {
            entries.clear();
        }

        /**
         * Drops the entries with at most n visits, so the well explored part of the tree is kept
         * for the next move.
         * @return the number of entries kept
         */
        public int prune(final int n) {
            // A proven entry is kept whatever its visit count, so proofs carry over to the next
            // move.
            entries.values().removeIf(entry -> entry.visits <= n && Math.abs(entry.value) < 10000);
            return entries.size();
        }

        /**
         * Adds visits with the given mean value to the entry. A new entry or a proven value takes
         * the value, a proven entry keeps its value, otherwise the running mean is updated.
         */
        public static void update(final Entry e, final double value, final double prior, final int visits) {
            // The entry is shared by the searchers, so the read-modify-write of the mean is done
            // under its lock.
            synchronized (e) {
                if (e.visits == 0 || Math.abs(value) >= 10000) {
                    e.value = value;
                } else if (Math.abs(e.value) < 10000) {
                    // For example, a mean of 1.0 over 3 visits plus one visit of 2 gives (3 + 2) /
                    // 4 = 1.25.
                    e.value = (e.value * e.visits + value * visits) / (e.visits + visits);
                }
                e.visits += visits;
                e.prior = prior;
            }
        }
    }

    protected Table table;
    /** Maximum number of playouts of a search, 0 for no limit. */
    protected int playoutLimit;
    /** Probability of each move pattern, indexed by Move2.evaluate */
    protected double[] weights;
    private final Random random = new Random();
    private int gamesPlayed;
    /** Moves of the current playout, null for a pass, undone when it ends */
    private Move2[] playedMoves;
    /** Weights of the moves of one playout position */
    private double[] moveWeights = new double[128];

    public MctsSearcher() {
    }

    public MctsSearcher(final Game g) {
        game = g;
        moveManager = g.getMoveGenerator();
        weights = moveManager.newWeights();
        // Exponentiation makes every weight positive so it can act as a relative probability. For
        // example, 0 becomes 1.0.
        for (int i = weights.length; --i >= 0;) {
            weights[i] = Math.exp(weights[i]);
        }
    }

    public void setSeed(final int seed) {
        random.setSeed(seed);
    }

    public int getGamesPlayed() {
        return gamesPlayed;
    }

    @Override
    public Move2 generateMoves(final Board3 b) {
        if (table == null) {
            table = new Table(game.tableSize);
        }
        // generateMoves starts each move with an empty tree, while search keeps whatever the given
        // table holds.
        table.clear();
        return search(b, table);
    }

    /**
     * Runs simulations from the position into the table until the think time is used, the search
     * is stopped, the playout limit is reached or the root is proven.
     * @return the most visited move, a proven win before any other; its score is side * 10000 when
     *         it is proven won, -side * 10000 when every move is proven lost
     */
    public Move2 search(final Board3 b, final Table t) {
        table = t;
        board = b;
        final int side = b.sideToMove;
        searchStart = System.currentTimeMillis();
        stopRequested = false;
        resetCounters();
        final Move2 moves = moveManager.generateMoves(b, side);
        if (moves == null) {
            return null;
        }
        final Entry root = t.getOrCreate(b.hash);
        do {
            final int points = descend(b, 0);
            gamesPlayed++;
            Table.update(root, points, root.prior, 1);
            // A proven root cannot change with more simulations, so the loop stops.
            if (Math.abs(points) >= 10000) {
                break;
            }
        } while (!stopRequested && System.currentTimeMillis() - searchStart < thinkTime
                && (playoutLimit == 0 || gamesPlayed < playoutLimit));
        clock = System.currentTimeMillis() - searchStart;

        Move2 best = moves;
        // most starts at -1, so the first move that has an entry is always taken over the default.
        double most = -1;
        for (Move2 m = moves; m != null; m = m.next) {
            final Entry e = t.get(m.zobristKey(b));
            if (e != null) {
                // a proven win outranks any visit count, a proven loss ranks below every other move
                final double count = e.value >= 10000 ? Integer.MAX_VALUE : e.value <= -10000 ? e.visits / 1e9 : e.visits;
                if (count > most) {
                    most = count;
                    best = m;
                }
            }
        }
        final Entry e = t.get(best.zobristKey(b));
        // The mean points (0..2) times 50 give a score from 0 to 100. For example, 1.5 gives 75.
        best.score = e == null ? 0 : e.value >= 10000 ? side * 10000 : e.value <= -10000 ? -side * 10000 : (int) (e.value * 50);
        waitIfOnHold();
        return best;
    }

    /**
     * One simulation below the position: selection, expansion of one move with a playout, and
     * backup into the table.
     * @return the points (win 2, draw 1, loss 0) of the player who moved into the position, or
     *         10000 / -10000 when the position is proven won / lost for that player
     */
    private int descend(final Board3 position, final int pathlength) {
        final int side = position.sideToMove;
        // && binds tighter than ||, so the repetition test applies only below the root, but the
        // depth limit applies everywhere. Both count as a draw (1).
        if (pathlength > 0 && game.checkRepetition(position) == 2 || position.historyIndex >= game.getMaxDepth()) {
            return 1;
        }
        final Entry node = table.getOrCreate(position.hash);
        if (Math.abs(node.value) >= 10000) {
            return (int) node.value;
        }
        nodes++;
        final Move2 moves = moveManager.generateMoves(position, side);
        // Here the side to move must pass. points gives that side's result, and 2 minus it is the
        // result of the player who moved in.
        if (moves == null) {
            Move2.pushPass(position);
            final int result = rollout(position);
            Move2.popPass(position);
            return 2 - points(result, side);
        }
        // Below the root, a node with fewer than 5 visits draws by prior, while the root always
        // uses UCT.
        final Move2 move = pathlength > 0 && node.visits < 5 ? pickByPriors(position, moves) : pickByVisits(position, moves);
        final Entry child = table.getOrCreate(move.zobristKey(position));
        // The weight is read before makeMove because it rates the move in this position. A stored
        // prior is reused after the first visit.
        final double prior = child.visits == 0 ? weights[move.evaluate(position)] : child.prior;
        int result;
        move.makeMove(position);
        if (child.visits == 0) {
            final int outcome = rollout(position);
            // the side that moved wins or loses at once
            result = outcome * side == 10001 ? 10000 : outcome * side == -10001 || outcome * side == -10002 ? -10000 : points(outcome, side);
        } else {
            result = descend(position, pathlength + 1);
        }
        move.undoMove(position);

        // A child won by the mover means this position is lost for the player who moved into it.
        if (result >= 10000) {
            Table.update(child, 10000, prior, 1);
            moveManager.recycleList(moves);
            return -10000;
        } else if (result <= -10000) {
            Table.update(child, -10000, prior, 1);
            // One lost child proves nothing unless every move is lost. Otherwise the result is set
            // to 0, so this simulation returns 2 for the player who moved in.
            if (allLost(position, moves)) {
                moveManager.recycleList(moves);
                return 10000;
            }
            result = 0;
        } else {
            Table.update(child, result, prior, 1);
        }
        moveManager.recycleList(moves);
        return 2 - result;
    }

    /** Points of side from a rollout result seen from +: win 2, draw 1, loss 0. */
    private static int points(final int result, final int side) {
        // The draw code is checked first because, being negative, it would otherwise read as a win
        // for minus.
        if (result == -150) {
            return 1;
        }
        return (result >= 0) == (side == 1) ? 2 : 0;
    }

    private boolean allLost(final Board3 position, final Move2 moves) {
        for (Move2 m = moves; m != null; m = m.next) {
            final Entry e = table.get(m.zobristKey(position));
            if (e == null || e.value > -10000) {
                return false;
            }
        }
        return true;
    }

    /**
     * UCT: the move with the best mean value plus exploration and prior terms. A proven win is
     * taken at once, proven losses are skipped, unvisited moves come first, the most probable
     * first.
     */
    protected Move2 pickByVisits(final Board3 position, final Move2 moves) {
        final Entry parent = table.get(position.hash);
        // With no parent entry this is log 1 = 0, so the exploration term vanishes.
        final double logVisits = Math.log(parent == null ? 1 : parent.visits + 1);
        Move2 best = moves;
        double bestValue = Double.NEGATIVE_INFINITY;
        for (Move2 m = moves; m != null; m = m.next) {
            final Entry e = table.get(m.zobristKey(position));
            final double value;
            if (e != null && e.value >= 10000) {
                return m;
            } else if (e != null && e.value <= -10000) {
                continue;
            } else if (e == null || e.visits == 0) {
                value = 1000 + weights[m.evaluate(position)];
            } else {
                // e.value / 2 maps mean points 0..2 into 0..1. The prior term fades as visits
                // grow.
                value = e.value / 2 + 0.7 * Math.sqrt(logVisits / e.visits) + game.priorWeight * e.prior / (e.visits + 1);
            }
            if (value > bestValue) {
                bestValue = value;
                best = m;
            }
        }
        return best;
    }

    /**
     * Draws a move with a probability proportional to its weight. A proven win is taken at once,
     * proven losses are skipped.
     */
    protected Move2 pickByPriors(final Board3 position, final Move2 moves) {
        double total = 0;
        for (Move2 m = moves; m != null; m = m.next) {
            final Entry e = table.get(m.zobristKey(position));
            if (e != null && e.value >= 10000) {
                return m;
            }
            if (e == null || e.value > -10000) {
                total += weights[m.evaluate(position)];
            }
        }
        // If every move is proven lost, total is 0, no draw goes below 0 and the head of the list
        // is returned.
        double r = random.nextDouble() * total;
        for (Move2 m = moves; m != null; m = m.next) {
            final Entry e = table.get(m.zobristKey(position));
            if ((e == null || e.value > -10000) && (r -= weights[m.evaluate(position)]) < 0) {
                return m;
            }
        }
        return moves;
    }

    /**
     * Plays the game out from the position and restores it.
     * @return seen from +: 10001 / -10001 when the position is already won for + / -, 10002 * side
     *         to move when that side wins with its next move, -150 for a draw, otherwise a value
     *         of at least 0 when + won the playout and below 0 when - won it
     */
    protected int rollout(final Board3 b) {
        int result = game.evaluateTerminal(b, -b.sideToMove);
        if (Math.abs(result) >= 10000) {
            return result > 0 ? 10001 : -10001;
        } else if (result == -150) {
            return result;
        }
        // This list also serves as the first playout position's moves, so it is recycled here only
        // when a win in one ends the rollout.
        Move2 moves = moveManager.generateMoves(b, b.sideToMove);
        for (Move2 m = moves; m != null; m = m.next) {
            m.makeMove(b);
            result = game.evaluateTerminal(b, -b.sideToMove);
            m.undoMove(b);
            if (result * b.sideToMove >= 10000) {
                moveManager.recycleList(moves);
                return 10002 * b.sideToMove;
            }
        }
        if (playedMoves == null) {
            // The array is allocated once per searcher and reused by every rollout.
            playedMoves = new Move2[game.getMaxDepth() + 1];
        }
        int n = 0;
        while (true) {
            if (b.historyIndex >= game.getMaxDepth()) {
                result = -150;
                break;
            }
            if (moves == null) {
                Move2.pushPass(b);
                playedMoves[n++] = null;
            } else {
                final Move2 move = game.alphaBetaPlayout ? searchPlayoutMove(b, moves, 1)
                        : game.greedy ? searchPlayoutMove(b, moves, 0) : randomMove(b, moves);
                recycleMoves(moves, move);
                move.makeMove(b);
                playedMoves[n++] = move;
            }
            result = game.evaluateTerminal(b, -b.sideToMove);
            if (Math.abs(result) >= 10000 || result == -150) {
                break;
            }
            // evaluation cut-off: a clearly decided position ends the playout
            final double decided;
            if (game.cutOff && (decided = game.lazyScore(game.evaluateQuick(b, -b.sideToMove))) != 0) {
                // Per the return convention, 1 stands for a plus win and -1 for a minus win.
                result = decided > 0 ? 1 : -1;
                break;
            }
            moves = moveManager.generateMoves(b, b.sideToMove);
        }
        // Moves are undone in reverse order, and passes are popped rather than undone. Each move
        // is released only after its undo.
        while (--n >= 0) {
            if (playedMoves[n] == null) {
                Move2.popPass(b);
            } else {
                playedMoves[n].undoMove(b);
                moveManager.release(playedMoves[n]);
            }
        }
        return result;
    }

    /** Draws a playout move with a probability proportional to its weight. */
    private Move2 randomMove(final Board3 b, final Move2 moves) {
        double total = 0;
        int i = 0;
        for (Move2 m = moves; m != null; m = m.next, i++) {
            if (i == moveWeights.length) {
                // The weight array doubles when a position has more moves than it holds, for
                // example from 128 to 256.
                moveWeights = Arrays.copyOf(moveWeights, 2 * i);
            }
            total += moveWeights[i] = weights[m.evaluate(b)];
        }
        double r = random.nextDouble() * total;
        i = 0;
        for (Move2 m = moves; m != null; m = m.next) {
            if ((r -= moveWeights[i++]) < 0) {
                return m;
            }
        }
        return moves;
    }

    /** The playout move with the best evaluation: greedy at depth 0, an αβ search below that. */
    private Move2 searchPlayoutMove(final Board3 b, final Move2 moves, final int depth) {
        Move2 best = moves;
        // -20000 lies below any score from the αβ search, so the first move always replaces it.
        int alpha = -20000;
        for (Move2 m = moves; m != null; m = m.next) {
            m.makeMove(b);
            final int value = -alphaBeta(b, depth, -20000, -alpha);
            m.undoMove(b);
            if (value > alpha) {
                alpha = value;
                best = m;
            }
        }
        return best;
    }

    /** Negamax αβ with the evaluator at the leaves, seen from the side to move. */
    private int alphaBeta(final Board3 b, final int depth, int alpha, final int beta) {
        final int side = b.sideToMove;
        final int result = game.evaluateTerminal(b, -side);
        if (Math.abs(result) >= 10000) {
            // The terminal value is seen from +, and multiplying by side turns it into the
            // side-to-move view that negamax needs.
            return side * result;
        }
        final Move2 moves;
        if (depth == 0 || b.historyIndex >= game.getMaxDepth() || (moves = moveManager.generateMoves(b, side)) == null) {
            return side * game.evaluateQuick(b, -side);
        }
        // The loop stops as soon as alpha reaches beta, and the remaining moves are skipped.
        for (Move2 m = moves; m != null && alpha < beta; m = m.next) {
            m.makeMove(b);
            alpha = Math.max(alpha, -alphaBeta(b, depth - 1, -beta, -alpha));
            m.undoMove(b);
        }
        moveManager.recycleList(moves);
        return alpha;
    }

    /**
     * The move that scores best for the side to move after one ply, scored for that side, so a
     * score of 10000 or more is a win in one.
     */
    protected Move2 selectBest(final Board3 b, final Move2 moves) {
        final int side = b.sideToMove;
        Move2 best = moves;
        for (Move2 m = moves; m != null; m = m.next) {
            m.makeMove(b);
            // side is taken before makeMove, so the score is from the view of the player who made
            // m.
            m.score = side * game.evaluate(b, side);
            m.undoMove(b);
            if (m.score > best.score) {
                best = m;
            }
        }
        return best;
    }

    protected void resetCounters() {
        gamesPlayed = 0;
        nodes = 0;
    }

    /** Stores the line of best-valued moves from the position in bestMoves, for pondering. */
    protected void storeBestLine(final Board3 b, final int depth) {
        if (depth >= bestMoves.length || game.checkRepetition(b) == 2 || b.historyIndex >= game.getMaxDepth()) {
            return;
        }
        Move2 best = null;
        double max = Double.NEGATIVE_INFINITY;
        for (Move2 m = moveManager.generateMoves(b, b.sideToMove); m != null; m = m.next) {
            final Entry e = table.get(m.zobristKey(b));
            // Entry values are the mover's mean points, so the maximum is the side to move's best
            // move. Moves without an entry are skipped.
            if (e != null && e.value > max) {
                max = e.value;
                best = m;
            }
        }
        bestMoves[depth] = best;
        if (best != null) {
            best.makeMove(b);
            storeBestLine(b, depth + 1);
            best.undoMove(b);
        }
    }

    protected void logTimestamp(final int t) {
        Log.debug("Time stamp: " + t);
    }
}
