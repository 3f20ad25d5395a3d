/*
 * Chooses a move for a position by running a playout-budgeted tree search over a shared
 * transposition table, with optional win/loss proofs. searchRoot prepares the table (pruning it
 * and damping repeated lines, or clearing it), returns at once on a move scored as mate in one,
 * then spends the playout budget through searchTree and picks the root child with the most visits,
 * switching to the runner-up when that one scores higher. searchTree gives each untried child one
 * rollout, then in rounds tops up the leading children to a growing visit target, halving the
 * field each round and recursing with fresh counters per child. Playout, budget and win-point
 * counters (2 win, 1 draw, 0 loss, seen by the player who moved into the node) flow back up the
 * recursion. Returns of 10000 or -10000 carry proven results, which are written into child
 * entries. searchTreeNoBudget is a variant that descends through one chosen child per call.
 */
import java.util.concurrent.atomic.AtomicInteger;

public final class TreeSearch extends MctsSearcher {

    /**
     * Copied from game.proofSearch at the start of each search; when false, proven entries are
     * neither skipped nor used to end a node early.
     */
    private boolean proofEnabled = true;

    private int nodeCounter = 0;

    /**
     * Playout total of the last search, used only for the playouts-per-second log line.
     */
    private int totalPlayouts = 0;

    /**
     * Holds ceil(log2(i)) for each i below 65536, so log2Ceil can look up the round divisor
     * instead of computing logarithms in the search loop.
     */
    private static final double[] log2Table = new double[65536];

    static {
        // Fills the table from 65535 down to 0; index 1 gets 0, 2 gets 1, 3 and 4 get 2, 5 gets 3.
        int i = 65536;
        while (--i >= 0) {
            log2Table[i] = Math.ceil(Math.log(i) / Math.log(2));
        }
    }

    public TreeSearch() {
        table = new Table(game.tableSize);
    }

    public TreeSearch(Game game) {
        super(game);
        table = new Table(this.game.tableSize);
    }

    @Override
    public Move2 generateMoves(Board3 b) {
        return searchRoot(b, b.sideToMove);
    }

    /**
     * Returns bestMove, not best, once the search has run; best is returned only on the
     * mate-in-one path.
     */
    private Move2 searchRoot(Board3 position, int side) {
        Evaluator.setActive(false);
        long start = System.currentTimeMillis();
        Game.reseedRandom();
        // Keeps a copy of the root so the position can be restored after storeBestLine; an
        // existing copy buffer is reused rather than reallocated.
        storedBoard = storedBoard == null ? position.copy() : position.copyInto(storedBoard);
        board = position;
        game.prepare(position);
        if (game.reuseTree) {
            long pruneStart = System.currentTimeMillis();
            // Keeps part of the previous tree for reuse; the returned count is only logged.
            int cntNodesKept = table.prune(1);
            Log.debug("TT-keep: ms=" + (System.currentTimeMillis() - pruneStart) + " cnt=" + cntNodesKept);

            // prevents repetitions
            Move2 list = moveManager.generateMoves(position, position.sideToMove);
            boolean repetition = false;
            Move2 move = list;
            while (move != null) {
                move.makeMove(position);
                // With reuseTree on, a root move that leads to a position repeated a second time
                // gets its entry value forced to 1.
                if (game.checkRepetition(position) == 2) {
                    Entry entry;
                    if ((entry = table.get(position.hash)) != null) {
                        entry.value = 1;
                    }
                    repetition = true;
                }
                move.undoMove(position);
                move = move.next;
            }
            // Once any root move reaches a second repetition, every root child's visits are cut to
            // a sixteenth but never below 1, e.g. 400 becomes 25 and 10 becomes 1, so old visit
            // counts weigh less in the next search.
            if (repetition) {
                move = list;
                while (move != null) {
                    Entry entry;
                    if ((entry = table.get(move.zobristKey(position))) != null) {
                        entry.visits = Math.max(1, entry.visits / 16);
                    }
                    move = move.next;
                }
            }
        } else {
            table.clear();
        }
        // Gives the root an entry before searching, because searchTree reads parent.visits from
        // the node's entry.
        Table.update(table.getOrCreate(position.hash), 1, 1, 1);

        proofEnabled = game.proofSearch;

        if (Game.debugTrace) {
            logTimestamp((int) System.currentTimeMillis());
        }

        // With a time limit only 85% of the budget is used, e.g. a budget of 10000 becomes 8500
        // playouts.
        playoutLimit = game.useTimeLimit ? (int) (0.85 * game.playoutBudget()) : game.playoutBudget();
        updateEndGameDatabase();
        nodes = 0;
        egdbHits = 0;
        stopRequested = false;
        nodeCounter = 0;
        totalPlayouts = 0;
        clock = 0;
        // Takes a quick pre-search pick; a score of 10000 or more on it is treated as a mate in
        // one below.
        Move2 best = selectBest(position, moveManager.generateMoves(position, position.sideToMove));
        resetCounters();

        // check for mate in one
        if (best.score >= 10000) {
            // The child position is stored as a proven 10000 in the table so it can be found again
            // after this early return.
            best.makeMove(position);
            Table.update(table.getOrCreate(position.hash), 10000, 1, 1);
            best.undoMove(position);
            Log.info("Mate in one");
            waitIfOnHold();
            return best;
        }

        Log.info("Target Time: " + thinkTime / 1000.0f + "s\r\n");

        AtomicInteger playouts = new AtomicInteger(0), budgetUsed = new AtomicInteger(0); //for tree search
        searchTree(position, 0, playoutLimit, budgetUsed, playouts, new AtomicInteger(0));
        totalPlayouts = playouts.intValue();
        waitIfOnHold();

        // The final pick reads each root child's table entry after the search.
        Move2 list = moveManager.generateMoves(position, side);
        int playoutN, bestPlayoutN = 0, secondBestPlayoutN = 0; // n=number of playouts the move scored.
        double score, bestScore = -10000, secondBestScore = -10000;
        Move2 bestMove = best, secondBestMove = null;
        Move2 move = list;
        while (move != null) {
            Entry stat;
            if ((stat = table.get(move.zobristKey(board))) == null) {
                Log.debug("null");
            } else {
                if (Math.abs(stat.value) < 10000) {
                    // With nonzero visits this reduces to stat.value, the mean win points of the
                    // mover; zero-visit entries are skipped by the playoutN check.
                    score = (0.0 + stat.visits * stat.value) / stat.visits;
                    playoutN = stat.visits;
                } else {
                    score = stat.value;
                    playoutN = stat.visits;
                }
                if (playoutN != 0) {

                    if (score >= 10000) {
                        Log.debug("Solved: " + move + " " + (score / 2) + " " + playoutN);
                        bestScore = score;
                        bestMove = move;
                        // A proven win replaces the current pick; later unproven moves cannot
                        // displace it because of the bestScore < 10000 test below.
                        move.score = side * 10000;
                    } else if (score <= -10000) { // losing move
                        // A losing move is kept only while nothing better exists, and among losses
                        // the most visited one wins.
                        if (bestScore <= -10000 && playoutN > bestPlayoutN) {
                            bestScore = score;
                            bestPlayoutN = playoutN;
                            bestMove = move;
                            move.score = side * -10000;
                        }
                        Log.debug(move + " " + (score / 2) + " " + playoutN);
                    } else { //normal move
                        // Maps the 0 to 2 value range onto 0 to 100 for move.score.
                        move.score = (int) (score * 50.0);
                        Log.debug(move + " " + (score * 50.0) + " " + playoutN);
                        // Ranks unproven moves by visit count and keeps the top two, with their
                        // scores, for the check after the loop.
                        if (score > -10000 && bestScore < 10000) {
                            if (bestScore <= -10000) bestPlayoutN = 0; // any unproven move beats a loss
                            if (playoutN > bestPlayoutN) {
                                secondBestScore = bestScore;
                                secondBestPlayoutN = bestPlayoutN;
                                secondBestMove = bestMove;
                                bestScore = score;
                                bestPlayoutN = playoutN;
                                bestMove = move;
                            } else if (playoutN > secondBestPlayoutN) {
                                secondBestScore = score;
                                secondBestPlayoutN = playoutN;
                                secondBestMove = move;
                            }
                        }
                    }
                }
            }
            move = move.next;
        }

        // prefer the second choice when it scores higher than the most visited move
        if (bestScore > -10000 && bestScore < 10000 && bestMove != null && secondBestMove != null && secondBestScore > bestScore) {
            // E.g. best move value 1.2 over 300 visits, second 1.4 over 200 visits: the second
            // move is returned.
            bestMove = secondBestMove;
        }

        clock = System.currentTimeMillis() - start;
        Log.debug("gps: " + (totalPlayouts / (clock / 1000f)));
        Log.debug("time: " + clock);
        Log.debug("Budget Used: " + budgetUsed + " N: " + totalPlayouts);

        storeBestLine(position, 0);
        // Puts the saved root back into position.
        position = storedBoard.copyInto(position);
        // With two stored best moves, the position after the first one is recorded as rootMoves[0]
        // and the list is shifted by one; otherwise both root records are cleared.
        if (bestMoves[0] != null && bestMoves[1] != null) {
            bestMoves[0].makeMove(position);
            rootMoves[0] = new FullBoardEntry(position);
            bestMoves[0].undoMove(position);
            bestMoves[0] = bestMoves[1];
            bestMoves[1] = null;
        } else {
            rootMoves[0] = null;
            rootMoves[1] = null;
        }

        Log.flush();

        if (game.egdbStats) {
            Log.debug("EGDB Hits " + this.egdbHits);
        }
        Evaluator.setActive(true);
        return bestMove;
    }

    /**
     * Returns 10000 when the player who moved into this position is proven to win, -10000 when
     * proven to lose, and 0 otherwise. Results are added to the caller's counters; wins holds 2
     * per won playout and 1 per draw for the player who moved in.
     */
    private int searchTree(Board3 position, int pathlength, int budget, AtomicInteger budgetUsed, AtomicInteger playouts, AtomicInteger wins) {
        int side = position.sideToMove;
        // A second repetition or reaching the depth limit scores as one drawn playout.
        if (game.checkRepetition(position) == 2 || position.historyIndex >= game.getMaxDepth()) {
            budgetUsed.addAndGet(1);
            playouts.addAndGet(1);
            wins.addAndGet(1); // a draw: one win point
            return 0;
        }

        Entry parent;
        // Proven or drawn nodes are answered from the table without generating moves; a stored
        // draw fills the whole budget with one point per playout.
        if ((parent = table.get(position.hash)) != null) {
            if (parent.value >= 10000) {
                playouts.addAndGet(1);
                wins.addAndGet(2);
                return 10000;
            } else if (parent.proofState <= -10000) { // dead end
                playouts.addAndGet(1);
                return -10000;
            } else if (parent.proofState == 2) { // draw
                playouts.addAndGet(budget);
                wins.addAndGet(budget);
                return 0;
            }
        }

        Move2 moves;
        // With no legal move the side passes, and one rollout from the passed position decides the
        // result.
        if ((moves = moveManager.generateMoves(position, side)) == null) {
            Move2.pushPass(position);
            int result = rollout(position);
            Move2.popPass(position);
            // A result of -150 scores one point like a draw, any result of 0 or more scores 2,
            // anything else 0; the score is then flipped for side 2 minus it when side is not 1.
            int outcome = 0;
            if (result == -150) {
                outcome = 1;
            } else if (result >= 0) {
                outcome = 2;
            }
            outcome = side == 1 ? outcome : 2 - outcome;
            playouts.incrementAndGet();
            budgetUsed.incrementAndGet();
            wins.addAndGet(2 - outcome);
            return 0;
        }

        // count unproven moves to determine live moves, or moves to expand
        int possibleMoves = countUnprovenMoves(position, moves);
        int liveCount = possibleMoves;

        // The forced-move branch below plays only the head of the list, so with more than one move
        // the scores are refreshed and the list re-sorted first.
        if (liveCount == 1 && moves.next != null && proofEnabled) {
            updateMoveScores(position, moves);
            moves = sortMoves(moves);
        }

        Entry entry;
        // Every child is a proven loss for this side, so the player who moved in is proven to win.
        if (liveCount == 0 && proofEnabled) {
            moveManager.release(moves);
            return 10000;
        } else if (liveCount == 1) {
            moves.makeMove(position);
            if ((entry = table.get(position.hash)) == null) {
                entry = table.getOrCreate(position.hash);
            }
            // A forced move gets the whole budget and the same counters, so after the call they
            // hold only this node's child results.
            int proofValue = searchTree(position, pathlength + 1, budget, budgetUsed, playouts, wins);
            moves.undoMove(position);
            if (proofEnabled && (proofValue >= 10000 || proofValue <= -10000)) {
                entry.value = proofValue;
                proofValue = -proofValue;
            } else {
                updateEntry(entry, wins, playouts);
            }
            // Converts the child's win points to this node's mover, e.g. 10 playouts with 7 points
            // become 20 - 7 = 13.
            wins.set(2 * playouts.intValue() - wins.intValue());
            moveManager.release(moves);
            return proofValue;
        }

        if ((int) ((parent.visits + budget) / (liveCount * log2Ceil(liveCount))) <= game.expandThreshold && pathlength > 0) {
            boolean logFlag = game.logFlag;
        }

        // With priors in use, untried moves are rolled out in score order, so a budget that runs
        // out mid-pass covers the highest-scored moves first.
        if (game.priorWeight > 0) {
            updateMoveScores(position, moves);
            moves = sortMoves(moves);
        }

        // roll out each untried move once. Terminal if makes loss.
        Move2 move = moves;
        // Each child with no visits gets one rollout; the pass can stop early on a winning rollout
        // or when the budget is used up.
        while (move != null) {
            if (table.getVisits(move.zobristKey(position)) == 0) {
                move.makeMove(position);
                entry = table.getOrCreate(position.hash);
                int result = rollout(position);
                move.undoMove(position);

                int outcome;
                int value;
                // For side 1, a result of 10001 means this move wins at once, so the child is
                // stored as a proven win and this node is reported lost to its caller.
                if (result * side == 10001) {// side to move wins
                    Table.update(entry, 10000, 1, 1);
                    playouts.incrementAndGet();
                    budgetUsed.incrementAndGet();
                    moveManager.release(moves);
                    return -10000;
                } else if (result * side < -10002 || result * side >= -10000) {
                    outcome = 0;
                    if (result == -150) {
                        outcome = 1;
                    } else if (result >= 0) {
                        outcome = 2;
                    }

                    value = side == 1 ? outcome : 2 - outcome;
                    wins.addAndGet(2 - value);
                } else {
                    // The child is stored as a loss for the side that played it, and the player
                    // who moved in here gets 2 points.
                    value = -10000;
                    wins.addAndGet(2);
                }
                // The prior passed to the entry is the move's evaluation mapped through weights
                // and scaled by priorWeight; evaluate runs on the parent, after undoMove.
                Table.update(entry, value, game.priorWeight * weights[move.evaluate(position)], 1);
                playouts.incrementAndGet();

                // Counts the rollout against the budget and stops when it is reached.
                if (budgetUsed.incrementAndGet() >= budget) {
                    moveManager.release(moves);
                    return 0;
                }
            }
            move = move.next;
        }

        // lower budget on nodes to be at least one
        int bud = 0;
        if (game.priorWeight == 0) {
            updateMoveScores(position, moves);
            moves = sortMoves(moves);
        }
        // Rounds run until one live move is left; liveCount counts moves from the head of the
        // sorted list.
        int n, moveVisits, nodeVisits = parent.visits;
        while (liveCount > 1) {
            // The visit target grows each round, e.g. nodeVisits 0, budget 64 and 4 moves:
            // log2Ceil(4) = 2 so bud = 64 / 8 = 8; next round 2 moves give 64 / 4 = 16 more, bud =
            // 24, spending about 4 x 8 + 2 x 16 = 64.
            bud += Math.max(1, (int) ((nodeVisits + budget) / (liveCount * log2Ceil(possibleMoves))));
            move = moves;
            for (n = 0; n < liveCount; n++) {
                if (proofEnabled) {
                    // Relies on each move already having an entry after the rollout pass. Proven
                    // losses are skipped but still count toward n, so they use up a slot of the
                    // round.
                    if ((entry = table.get(move.zobristKey(position))).value <= -10000) {
                        move = move.next;
                        continue;
                    }
                    moveVisits = entry.visits;
                } else {
                    moveVisits = table.getVisits(move.zobristKey(position));
                }

                // A move is searched only for the visits it lacks below the target.
                if (moveVisits < bud) {

                    int bud1 = bud - moveVisits;
                    int newBud1;
                    // At the root with two moves left, the first move can take the rest of the
                    // budget except what the second still needs, e.g. budget 1000, used 600, bud
                    // 300, second at 250 visits: 400 - 50 = 350.
                    if (pathlength == 0 && liveCount == 2 && n == 0 && (newBud1 = (budget - budgetUsed.intValue()) - (bud - table.getVisits(move.next.zobristKey(position)))) > bud1) {
                        bud1 = newBud1;
                    }

                    // Never asks a child for more than the remaining budget.
                    bud1 = Math.min(bud1, budget - budgetUsed.intValue());
                    // Fresh counters keep this child's totals apart so they can be flipped and
                    // added to this node's counters.
                    AtomicInteger u = new AtomicInteger(0), p = new AtomicInteger(0), w = new AtomicInteger(0);

                    move.makeMove(position);
                    int proofValue = searchTree(position, pathlength + 1, bud1, u, p, w);
                    entry = table.get(position.hash);
                    move.undoMove(position);

                    playouts.addAndGet(p.intValue());
                    budgetUsed.addAndGet(u.intValue());
                    // The child's points are for its own mover, so each playout's 2 points are
                    // split, e.g. p = 10, w = 7 adds 3 here.
                    wins.addAndGet(2 * p.intValue() - w.intValue());

                    // The child's mover is proven to win, so this node's mover loses, whatever the
                    // other children hold.
                    if (proofValue >= 10000) {
                        entry.value = 10000;
                        moveManager.release(moves);
                        return -proofValue;
                    } else if (proofValue <= -10000) {
                        entry.value = proofValue;

                        if (proofEnabled) {
                            // A nonzero result from allChildrenProven is already this node's proof
                            // value and is returned as is.
                            if ((proofValue = allChildrenProven(position, moves)) != 0) {
                                moveManager.release(moves);
                                return proofValue;
                            }
                            if (possibleMoves > 2) {
                                possibleMoves--; // prevent usage of proven move in values computation
                            }
                        }
                    } else {
                        updateEntry(entry, w, p);
                    }

                    if (budgetUsed.intValue() >= budget) {
                        moveManager.release(moves);
                        return 0;
                    }
                }
                move = move.next;
            }
            // Halves the field rounding up, e.g. 5, 3, 2, 1; it never exceeds the remaining
            // unproven moves.
            liveCount = (int) Math.ceil(liveCount / 2.0);
            if (liveCount > possibleMoves) {
                liveCount = possibleMoves;
            }
            updateMoveScores(position, moves);
            moves = sortMoves(moves);
        }

        moveManager.release(moves);

        return 0;
    }

    /**
     * Walks one path per call: picks one child, rolls it out when unvisited or recurses into it
     * otherwise, and reports with the same counter and proof rules as searchTree.
     */
    private int searchTreeNoBudget(Board3 position, int pathlength, AtomicInteger budgetUsed, AtomicInteger playouts, AtomicInteger wins) {
        int side = position.sideToMove;
        if (game.checkRepetition(position) == 2 || position.historyIndex >= game.getMaxDepth()) {
            budgetUsed.addAndGet(1);
            playouts.addAndGet(1);
            wins.addAndGet(1); // a draw: one win point
            return 0;
        }

        Entry parent;
        if ((parent = table.get(position.hash)) != null) {
            if (parent.value >= 10000) {
                playouts.addAndGet(1);
                wins.addAndGet(2);
                return 10000;
            } else if (parent.proofState <= -10000) { // dead end
                playouts.addAndGet(1);
                return -10000;
            } else if (parent.proofState == 2) { // draw
                playouts.addAndGet(1);
                wins.addAndGet(1);
                return 0;
            }
        }

        Move2 moves;
        if ((moves = moveManager.generateMoves(position, side)) == null) {
            Move2.pushPass(position);
            int result = rollout(position);
            Move2.popPass(position);
            int outcome = 0;
            if (result == -150) {
                outcome = 1;
            } else if (result >= 0) {
                outcome = 2;
            }
            outcome = side == 1 ? outcome : 2 - outcome;
            playouts.incrementAndGet();
            budgetUsed.incrementAndGet();
            wins.addAndGet(2 - outcome);
            return 0;
        }

        Move2 bestMove;
        // Below the root, a node with fewer than 5 visits chooses by priors; otherwise by visits.
        if (pathlength > 0 && parent.visits < 5) {
            bestMove = pickByPriors(position, moves);
        } else {
            bestMove = pickByVisits(position, moves);
        }

        // With no move chosen, the position is printed and the process exits.
        if (bestMove == null) {
            System.out.println((pathlength > 0 && parent.visits < 5));
            System.out.println(position);
            System.out.println("no move");
            System.exit(0);
        }

        // An unvisited child gets one rollout with the same result mapping as in searchTree.
        if (table.getVisits(bestMove.zobristKey(position)) == 0) { // do rollout
            bestMove.makeMove(position);
            Entry entry;
            entry = table.getOrCreate(position.hash);
            int result = rollout(position);
            bestMove.undoMove(position);

            int outcome;
            int value;
            if (result * side == 10001) {// side to move wins
                Table.update(entry, 10000, 1, 1);
                playouts.incrementAndGet();
                budgetUsed.incrementAndGet();
                return -10000;
            } else if (result * side < -10002 || result * side >= -10000) {
                outcome = 0;
                if (result == -150) {
                    outcome = 1;
                } else if (result >= 0) {
                    outcome = 2;
                }

                value = side == 1 ? outcome : 2 - outcome;
                wins.addAndGet(2 - value);
            } else {
                value = -10000;
                wins.addAndGet(2);
            }
            Table.update(entry, value, game.priorWeight * weights[bestMove.evaluate(position)], 1);
            playouts.incrementAndGet();
            budgetUsed.incrementAndGet();
        } else {
            // Fresh counters for the child, flipped into this node's view as in searchTree.
            AtomicInteger u = new AtomicInteger(0), p = new AtomicInteger(0), w = new AtomicInteger(0);

            bestMove.makeMove(position);
            int proofValue = searchTreeNoBudget(position, pathlength + 1, u, p, w);
            Entry entry = table.get(position.hash);
            bestMove.undoMove(position);

            playouts.addAndGet(p.intValue());
            budgetUsed.addAndGet(u.intValue());
            wins.addAndGet(2 * p.intValue() - w.intValue());

            if (proofValue >= 10000) {
                entry.value = 10000;
                return -proofValue;
            } else if (proofValue <= -10000) {
                entry.value = proofValue;

                if (proofEnabled && (proofValue = allChildrenProven(position, moves)) != 0) {
                    return proofValue;
                }
            } else {
                updateEntry(entry, w, p);
            }
        }
        moveManager.release(moves);
        return 0;
    }

    /**
     * With proofs on, children without an entry or with value above -10000 count as live; without
     * proofs every move counts.
     */
    private int countUnprovenMoves(Board3 position, Move2 list) {
        if (proofEnabled) {
            int counter = 0;
            Entry entry;
            while (list != null) {
                if ((entry = table.get(list.zobristKey(position))) == null || entry.value > -10000) {
                    counter++;
                }
                list = list.next;
            }
            return counter;
        } else {
            int counter = 0;
            while (list != null) {
                counter++;
                list = list.next;
            }
            return counter;
        }
    }

    /**
     * Sets each move's score for sorting: table value plus a prior bonus that shrinks as the move
     * gathers visits the mover did not win.
     */
    private void updateMoveScores(Board3 position, Move2 list) {
        Entry entry;
        Move2 move = list;
        while (move != null) {
            if ((entry = this.table.get(move.zobristKey(position))) != null) {
                // Equals 1 + visits x (2 - value), the mover's lost points plus one; e.g. visits
                // 10, value 1 give 11, and with priorWeight 1 and prior 300 the score is 1000 x (1
                // + 300 / 600) = 1500.
                double pseudoCount = 1 + (2 * entry.visits - entry.visits * entry.value);
                move.score = (int) (1000 * (entry.value + (game.priorWeight * (entry.prior) / (50.0 * (pseudoCount + 1)))));
            } else {
                // Moves without an entry start from 2, the top of the ordinary value range, plus
                // the prior term.
                move.score = 1000 * (2 + (game.priorWeight * (move.evaluate(position)) / 50));
            }
            move = move.next;
        }
    }

    /**
     * Folds counters from a subtree into an entry: proven values and -150 are left as they are,
     * other values become a running mean, and visits always grow by the playouts.
     */
    private static void updateEntry(Entry entry, AtomicInteger wins, AtomicInteger playouts) {
        if (entry.value >= 10000 || entry.value <= -10000 || entry.value == -150) {
            // don't update values
        } else {
            // E.g. value 1 over 2 visits plus 6 points from 2 playouts gives (2 + 6) / 4 = 2.
            entry.value = (entry.value * entry.visits + wins.intValue()) / (entry.visits + playouts.intValue());
        }
        entry.visits += playouts.intValue();
    }

    /**
     * Returns 0 when any child is unexplored or has a non-negative ordinary value, -10000 when the
     * first non-negative child found is a proven win, and 10000 when every child is negative.
     */
    private int allChildrenProven(Board3 position, Move2 moveList) {
        Entry child;
        Move2 move = moveList;
        while (move != null) {
            if ((child = table.get(move.zobristKey(position))) == null) {
                return 0; // unexplored child
            } else if (child.value >= 0) {
                if (child.value >= 10000) {
                    return -10000;
                } else {
                    return 0;
                }
            }
            move = move.next;
        }
        return 10000; // every child has a negative value
    }

    /**
     * Uses the table for n below 65536 and computes the same ceiling of log2 for larger n.
     */
    private static double log2Ceil(int n) {
        if (n >= log2Table.length) {
            return Math.ceil(Math.log(n) / Math.log(2));
        }
        return log2Table[n];
    }

}
