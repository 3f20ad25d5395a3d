/**
 * Solves a position by depth-first proof-number search with iterative threshold widening.
 * generateMoves hands the board to searchRoot, which resets the counters and table, then
 * repeatedly calls search on a root node whose proof/disproof thresholds grow by one per round. It
 * stops when the root is solved, the nodes budget passes maxTime, a stop is requested, or a
 * threshold hits the 2^21-1 cap. search recurses through make/undo on the shared board, adopts
 * transposition entries, and uses selectBest, which sets the shared bestNode and threshold fields,
 * to choose the child to descend into. Each returned move is linked through next to its reply,
 * forming a line.
 */
public final class DfPnSearch extends ProofNumberSearch {

    public DfPnSearch() {}

    public DfPnSearch(Game g) {
        super(g);
    }

    private DfPnSearch(Game g, TranspositionTable t) {
        super(g, t);
    }

    @Override
    public Move2 generateMoves(Board3 b) {
        return searchRoot(b, b.sideToMove);
    }

    private Move2 searchRoot(Board3 position, int side) {

        // Every call starts from zeroed counters and an empty table, so nothing from an earlier
        // position carries over.
        board = position;
        ProofNode.totalNodes = 0;
        nodes = 0;
        clock = 0;
        stopRequested = false;
        table.clear();
        searcher.nodes = 0;

        ProofNode root = new ProofNode(board, side);
        searcher.initRootBounds(root);

        searcher.nodes = 0;
        // The node that is actually searched always has type 1; the side-typed root above is used
        // only to seed bounds.
        ProofNode searchNode = new ProofNode(board, 1);

        rootSide = side;

        searchNode.proofNumber = 1;
        searchNode.disproofNumber = 1;

        searchStart = System.currentTimeMillis();
        timeControl = false;

        Move2 bestMove = null;

        while (nodes < maxTime && !stopRequested) {
            bestMove = search(side, 0, searchNode);

            if (searchNode.proofNumber == 0 || searchNode.disproofNumber == 0) {
                break;
            }

            // The smaller threshold grows, or proof on a tie: (1,1) becomes (2,1), then (2,2),
            // then (3,2).
            if (searchNode.proofNumber <= searchNode.disproofNumber) {
                searchNode.proofNumber++;
            } else {
                searchNode.disproofNumber++;
            }

            // 2^21-1 is the ceiling value; reaching it ends widening so the counters cannot grow
            // further.
            if (searchNode.proofNumber == (1 << 21) - 1 || searchNode.disproofNumber == (1 << 21) - 1) {
                if (bestMove != null) bestMove.score = (1 << 21) - 1;
                Log.info("Overflow");
                break;
            }
        }

        clock = System.currentTimeMillis() - searchStart;
        nodes = nodes + searcher.nodes;
        Log.info("Nps: " + (int) (1000.0 * (nodes) / clock) + " Counter" + nodes);

        // Proven only when proof is 0 and disproof is exactly the cap, and the score is signed by
        // the side. A zero bound paired with any other value, or a root decided before any move
        // (game over), falls through to the undecided branch.
        if (searchNode.proofNumber == 0 && searchNode.disproofNumber == (1 << 21) - 1 && bestMove != null) {
            Log.info("Proven");
            bestMove.score = rootSide * 10000;
            for (Move2 m = bestMove; m != null; m = m.next) {
                Log.write(m.toString() + " ");
            }
            Log.info("");
        } else if (searchNode.proofNumber == (1 << 21) - 1 && searchNode.disproofNumber == 0 && bestMove != null) {
            bestMove.score = rootSide * -150;
            Log.info("DisProven " + bestMove.score);
        } else {
            Log.info("I don't know" + searchNode.proofNumber + " " + searchNode.disproofNumber);
        }

        Log.info("Table Counter: " + table.size());
        return bestMove;
    }

    @Override
    protected final Move2 search(int side, int depth, ProofNode node) {
        nodes++;

        // Past the budget an empty Move2 is returned rather than null, without touching the node's
        // bounds.
        if (nodes > maxTime) {
            return new Move2();
        }

        // At depth 340 both bounds are set to 2097150, one below the cap, so the branch looks very
        // costly but stays unsolved.
        if (depth >= 340) {
            node.proofNumber = 2097150;
            node.disproofNumber = 2097150;
            return null;
        }

        ProofNode entry;
        int proof = (entry = lookup(board.hash)).proofNumber;
        int disproof = entry.disproofNumber;

        // A solved entry, or one whose bounds already meet both thresholds, is adopted without
        // expansion; for example, thresholds (3,5) against entry (4,6) return at once.
        if (proof == 0 || disproof == 0 || (node.proofNumber <= proof && node.disproofNumber <= disproof)) {

            node.proofNumber = proof;
            node.disproofNumber = disproof;

            return null;
        }

        if (evaluateNode(node, side)) {
            return null;
        }

        Move2 moveList = moveManager.generateMoves(board, side);

        // With timeControl on, each move gets a static score from the opponent's side before
        // children are expanded.
        if (timeControl) {
            for (Move2 m = moveList; m != null; m = m.next) {
                m.makeMove(board);
                m.score = game.getEvaluator().evaluate(board, -side);
                m.undoMove(board);
            }
        }

        Move2 bestMove = null;
        Move2 opponentMove = null;

        ProofNode nodeList;
        // The node count at entry lets store record the subtree size as nodes - size.
        long size = nodes;

        int min, sum;
        nodeList = selectChild(moveList, node);

        while (true) {
            expandNodes(board, nodeList, moveList);
            min = minDisproof(nodeList);

            // sumProof and minDisproof give the node's combined bounds. A zero in
            // either one means the node is solved.
            if ((sum = sumProof(nodeList)) == 0 || min == 0) {
                break;
            }

            if (node.proofNumber <= min && node.disproofNumber <= sum) {
                break;
            }

            // proof becomes a floor: no child is given a threshold below the current minimum
            // disproof.
            proof = Math.max(proof, min);

            bestMove = selectBest(nodeList, moveList, proof);

            ProofNode n;
            ProofNode selectedNode = n = bestNode;
            // The chosen child's counts become its thresholds, with one side raised by one and
            // clamped to 2097150 so it never equals the cap.
            if (node.disproofNumber > sum && (selectedNode.proofNumber <= selectedNode.disproofNumber || node.proofNumber <= min)) {
                n.proofNumber = selectedNode.proofNumber + 1;
                if (n.proofNumber == (1 << 21) - 1) {
                    n.proofNumber = 2097150;
                }
                n.disproofNumber = selectedNode.disproofNumber;
            } else {
                n.proofNumber = selectedNode.proofNumber;
                n.disproofNumber = selectedNode.disproofNumber + 1;
                if (n.disproofNumber == (1 << 21) - 1) {
                    n.disproofNumber = 2097150;
                }
            }

            // A null bestMove means no move was chosen, so the child is searched after a pass.
            if (bestMove != null) {

                bestMove.makeMove(board);
                opponentMove = search(-side, depth + 1, n);
                bestMove.undoMove(board);
            } else {
                Move2.pushPass(board);
                opponentMove = search(-side, depth + 1, n);
                Move2.popPass(board);
            }

            if (nodes > maxTime || stopRequested) {
                // Only the root returns its partial best move when interrupted; deeper calls
                // return an empty Move2.
                return depth == 0 ? bestMove : new Move2();
            }
        }

        node.proofNumber = min;
        node.disproofNumber = sum;

        // The entry is stored before recycleMoves. bestMove is kept out of the release so it can
        // still be linked to the reply.
        store(board.hash, nodes - size, node);
        // The entry is stored before recycleMoves, and bestMove is excluded from recycling.
        recycleMoves(moveList, bestMove);

        if (bestMove != null) {
            bestMove.next = opponentMove;
        }

        return bestMove;
    }

    /**
     * Chooses the child with the lowest threshold, max(disproof, proof floor) or 0 when disproof
     * is 0, breaking ties on lower proof. For disproofs (2,0,5) with floor 3, the thresholds are
     * 3,0,5, so the second child wins.
     */
    private Move2 selectBest(ProofNode nodeList, Move2 moveList, int proof) {
        int min = (1 << 21) - 1,
                minp = (1 << 21) - 1;

        Move2 bestMove = null;

        ProofNode entry = nodeList;
        bestNode = nodeList;
        for (Move2 m = moveList; m != null; m = m.next) {
            threshold = entry.disproofNumber;
            if (threshold != 0) {
                threshold = Math.max(threshold, proof);
            }

            if (threshold < min || (threshold == min && entry.proofNumber < minp)) {
                min = threshold;
                minp = entry.proofNumber;
                bestMove = m;
                bestNode = entry;
            }

            // A child whose proof equals the cap ends the scan, returning the best found so far.
            if (entry.proofNumber == (1 << 21) - 1) {
                return bestMove;
            }

            entry = entry.nextSibling;
        }

        return bestMove;
    }
}
