import java.io.IOException;

/**
 * Best-first proof-number search over an explicit tree of ProofNodes, with hash-table hints,
 * endgame-database probes and optional lazy heuristics.
 */
public class ProofNumberSearch2 extends SearchBase {

    /**
     * sentinel node
     */
    private final ProofNode sentinel = new ProofNode();
    /**
     * Whether a solved node is marked even if not flagged as reusable
     */
    private static boolean hintsEnabled = true;
    /**
     * Scratch board
     */
    private Board3 scratchBoard = new Board3();
    //Search control
    protected int nodeLimit = 10000000;
    //Heuristic
    private int proofBonus = 20;
    private int disproofBonus = 5;
    private int[] moveScores;

    public ProofNumberSearch2() {
    }

    /**
     * Creates a new search instance
     *
     * @param g the game to be searched
     */
    public ProofNumberSearch2(Game g) {
        game = g;
        moveManager = game.getMoveGenerator();
        //Evaluator instance
        if (game.hashEnabled) {
            // The evaluator is only created when hashing is on. Every evaluator.score or store
            // call is guarded by game.hashEnabled.
            evaluator = new Evaluator3(14);
        }
        //Cached move scores
        double[] weights = moveManager.newWeights();
        moveScores = new int[weights.length];
        // The weights array is overwritten with exp(w). moveScores holds 1000*exp(w) truncated,
        // for example w=0 gives 1000, and it is indexed by Move2.evaluate in alphaBeta.
        for (int i = weights.length; --i >= 0;) {
            weights[i] = Math.exp(weights[i]);
            moveScores[i] = (int) (1000 * weights[i]);
        }
        //load endgame database if available
        updateEndGameDatabase();
    }

    public void setNodeLimit(int max) {
        nodeLimit = max;
    }

    private void setBonuses(int proof, int disproof) {
        proofBonus = proof;
        disproofBonus = disproof;
    }

    /**
     * Main search entry
     *
     * @return the best move generated
     */
    @Override
    public Move2 generateMoves(Board3 b) {
        //static evaluator off
        Evaluator.setActive(false);
        //load endgame database if available
        updateEndGameDatabase();
        egdbHits = 0;
        //Current board position
        board = b;
        //Color to make move
        int side = b.sideToMove;
        //Initialize search
        ProofNode.totalNodes = 0;
        //Leaf evaluation counter
        nodes = 0;
        //Time info
        clock = 0;
        //Create root node
        ProofNode root = new ProofNode(b, side);
        // Sets the sentinel bounds from the root's side. Repetitions and -150 draws copy those
        // bounds, so they count against the root player.
        initRootBounds(root);
        //Update hashkeys
        if (game.hashEnabled) {
            HashKeys.update(b, root.type);
        }
        //Evaluate root node
        evaluate(b, root);
        ProofNode lastUpdated = root;
        //Record start search time
        searchStart = System.currentTimeMillis();
        long times = 0;
        //DEBUG
        Log.info("Root Proof: " + root.proofNumber
                + " Root DisProof: " + root.disproofNumber);
        //Search until limit exceeded
        stopRequested = false;
        // Classic loop: select the most-proving leaf, expand it, then back up the values. It
        // starts from the last ancestor that changed rather than from the root.
        while (root.proofNumber != 0
                && root.disproofNumber != 0
                && ProofNode.totalNodes <= nodeLimit
                && nodes <= maxTime
                && !stopRequested) {

            times++;
            //Find most proving node
            ProofNode mostProvingNode = selectMostProving(lastUpdated);
            //Expand most proving node
            expandNode(mostProvingNode);
            //Update ancestors proof/disproof#
            lastUpdated = updateAncestors(mostProvingNode, root);
            // Logs the tree size every 1000 iterations.
            if (times % 1000 == 0) {
                //DEBUG                
                Log.info("Tree size in nodes: " + ProofNode.totalNodes);
            }
        }

        clock = System.currentTimeMillis() - searchStart;

        //static evaluator on
        Evaluator.setActive(true);

        return buildResult(root);
    }

    /**
     * Logs statistics, maps the chosen root child back to a legal move, and scores it. The score
     * is ±10000 for a solved root, ±150 signed against the root's side for a disproven draw, and 0
     * otherwise.
     */
    protected final Move2 buildResult(ProofNode root) {
        Log.info("Total Time: " + clock);
        Log.info("Total Nodes visited: " + nodes);
        Log.info("Total Nodes: " + ProofNode.totalNodes);
        Log.info("Nps: " + (long) (1000.0 * nodes / clock));

        //Traverse 1 ply deep; a root settled before expansion (game over) has no move
        Move2 resultmove = root.firstChild == null ? null : findMatchingMove(selectChild(root));
        if (resultmove == null) return null;
        if (root.proofNumber == 0 && root.type > 0) {
            Log.info("Black wins");
            resultmove.score = 10000;
        } else if (root.disproofNumber == 0 && root.type < 0) {
            Log.info("White wins");
            resultmove.score = -10000;
        } else if (root.proofNumber == 2097151 && root.type > 0) {
            Log.info("First player to lose, White wins");
            resultmove.score = -10000;
        } else if (root.disproofNumber == 2097151 && root.type < 0) {
            Log.info("First player to lose, Black wins");
            resultmove.score = 10000;
        } else {
            Log.info("I don't know");
            if ((root.proofNumber == 0 && root.type < 0)
                    || (root.disproofNumber == 0 && root.type > 0)) {

                resultmove.score = (root.type) * -150;
                Log.info("DisProven " + resultmove.score);
            } else {
                resultmove.score = 0;
            }
        }
        Log.info(resultmove.toString());
        //DEBUG
        Log.info("Root Proof: " + root.proofNumber
                + " Root DisProof: " + root.disproofNumber);
        return resultmove;
    }

    /**
     * Finds the root move whose resulting board has bitboards equal to the child node's. Moves are
     * found by position, not stored in the tree.
     */
    private Move2 findMatchingMove(ProofNode child) {

        Move2 moves;
        for (Move2 m = moves = moveManager.generateMoves(board, board.sideToMove); m != null; m = m.next) {
            m.makeMove(board);
            boolean matches = child.plusMask == board.plusMask
                    && child.minusMask == board.minusMask;

            m.undoMove(board);
            if (matches) {
                return m;
            }
        }
        return null;
    }

    public final ProofNode searchWithLimit(ProofNode root, long maxnodes) {
        return searchUntil(root, maxnodes);
    }

    public final ProofNode searchWithFlag(ProofNode root, long maxnodes, boolean isTimes) {
        return searchUntil(root, maxnodes);
    }

    public final ProofNode searchWithThreshold(ProofNode root, long maxnodes, int threshold) {
        return searchUntil(root, maxnodes);
    }

    /**
     * Shared best-first loop for the searchWith* entry points. Their extra flag and threshold
     * arguments are ignored. An unexpanded root is reset to 1/1 before the search starts.
     */
    private ProofNode searchUntil(ProofNode root, long maxmemnodes) {
        if (root.firstChild == null) {
            root.proofNumber = 1;
            root.disproofNumber = 1;
        }
        ProofNode lastUpdated = root;
        while (root.proofNumber != 0
                && root.disproofNumber != 0
                && ProofNode.totalNodes <= maxmemnodes
                && ProofNode.totalNodes <= nodeLimit
                && nodes <= maxTime
                && !stopRequested) {

            ProofNode mostProvingNode = selectMostProving(lastUpdated);
            expandNode(mostProvingNode);
            lastUpdated = updateAncestors(mostProvingNode, root);
        }
        return root;
    }

    /**
     * Update proof and disproof numbers of node
     *
     * @param node Node
     */
    protected static void updateFromChildren(ProofNode node) {
        //If node has children
        if (node.expanded) {
            //If MAX to play
            if (node.type < 0) {
                //Reset node values to minimum
                node.proofNumber = 0;
                node.disproofNumber = 2097151;
                //Find child with min.disproof# 
                for (ProofNode n = node.firstChild; n != null; n = n.nextSibling) {
                    if (n.disproofNumber < node.disproofNumber) {
                        node.disproofNumber = n.disproofNumber;
                    }

                    // Example: 2097000 + 200 is at least 2097150, so the value is clamped to
                    // 2097149, unless the node is already disproven.
                    if ((n.proofNumber + node.proofNumber) >= 2097150) {
                        if (node.disproofNumber == 0) {
                            node.proofNumber = n.proofNumber;
                            return;
                        }
                        node.proofNumber = 2097149;
                    } else {
                        node.proofNumber += n.proofNumber;
                    }
                }
                //If MIN to play
            } else {
                //Reset node values to maximum
                node.proofNumber = 2097151;
                node.disproofNumber = 0;
                //Find child with min.proof#
                for (ProofNode n = node.firstChild; n != null; n = n.nextSibling) {
                    if (n.proofNumber < node.proofNumber) {
                        node.proofNumber = n.proofNumber;
                    }

                    if ((n.disproofNumber + node.disproofNumber) >= 2097150) {
                        if (node.proofNumber == 0) {
                            node.disproofNumber = n.disproofNumber;
                            return;
                        }
                        node.disproofNumber = 2097149;
                    } else {
                        node.disproofNumber += n.disproofNumber;
                    }
                }
            }
        }
    }

    /**
     * Alternate update from children method.
     *
     * @param node
     */
    private static void updateWithCounts(ProofNode node) {
        if (node.expanded) {
            int k = 0;
            //If MAX to play
            if (node.type < 0) {
                //Reset node values to minimum
                node.proofNumber = 0;
                node.disproofNumber = 2097151;
                //Find child with min.disproof# 
                for (ProofNode n = node.firstChild; n != null; n = n.nextSibling) {
                    //Update min disproof 
                    if (n.disproofNumber < node.disproofNumber) {
                        node.disproofNumber = n.disproofNumber;
                        //If min disproof 0
                        if (node.disproofNumber == 0) {
                            //Set proof to same value 
                            node.proofNumber = n.proofNumber;
                            return;
                        }
                    }

                    if (n.proofNumber != 0) {
                        //Increase unproven nodes count
                        k++;
                        //Track max proof value among unproven children
                        if (n.proofNumber > node.proofNumber) {
                            node.proofNumber = n.proofNumber;
                        }
                    }
                }
                //If improved disproof
                if (node.disproofNumber < 2097150) {
                    //Alternate update
                    //node.proofNumber = max child proof + number of unproven children - 1
                    node.proofNumber += k - 1;
                    //Prevent overflow
                    if (node.proofNumber >= 2097150) {
                        node.proofNumber = 2097149;
                    }
                }
                //If MIN to play
            } else {
                //Reset node values to maximum
                node.proofNumber = 2097151;
                node.disproofNumber = 0;
                //Find child with min.proof#
                for (ProofNode n = node.firstChild; n != null; n = n.nextSibling) {
                    //Update min.proof#
                    if (n.proofNumber < node.proofNumber) {
                        node.proofNumber = n.proofNumber;
                        //If min.proof# 0
                        if (node.proofNumber == 0) {
                            node.disproofNumber = n.disproofNumber;
                            return;
                        }
                    }
                    if (n.disproofNumber != 0) {
                        //Increase undisproven nodes count
                        k++;
                        //Track max disproof value among undisproven children
                        if (n.disproofNumber > node.disproofNumber) {
                            node.disproofNumber = n.disproofNumber;
                        }
                    }
                }
                //If improved proof
                if (node.proofNumber < 2097150) {
                    //Alternate update
                    //node.disproofNumber = max child disproof + number of undisproven children - 1
                    node.disproofNumber += k - 1;
                    //Prevent overflow
                    if (node.disproofNumber >= 2097150) {
                        node.disproofNumber = 2097149;
                    }
                }
            }
        }
    }

    /**
     * Select most proving descendant
     *
     * @param node Node to search from
     * @return The most proving descendant of node
     */
    protected final ProofNode selectMostProving(ProofNode node) {
        while (node.expanded) {
            node = selectChild(node);
        }
        return node;
    }

    /**
     * Select equal proof # child
     *
     * @param node Node
     * @return Equal proof # child
     */
    private static ProofNode selectChild(ProofNode node) {
        ProofNode n = node.firstChild;
        //If max to play    
        if (node.type > 0) {
            //Select equal proof child
            while (n.proofNumber != node.proofNumber) {
                n = n.nextSibling;
            }
            return n;
        } else {
            //Select equal disproof child
            while (n.disproofNumber
                    != node.disproofNumber) {
                n = n.nextSibling;
            }
            return n;
        }
    }

    /**
     * Expands a node creating its children.
     *
     * @param node Node to be expanded
     */
    private void expandNode(ProofNode node) {
        //Node to push
        ProofNode current = node;
        Board3 scratch = scratchBoard;
        double lazyScore = 0;
        //If quiescence search state 
        if (game.lazy && timeControl) {
            //Copy state to current board sync
            scratch.setMasks(current.plusMask, current.minusMask);
            scratch.reset(current.type);
            lazyScore = game.lazyScore(game.simulate(scratch, -current.type));
        } else if (game.lazy) {
            //Copy state to current board sync
            scratch.setMasks(current.plusMask, current.minusMask);
            scratch.reset(current.type);
        } else {
            //Copy state to current board sync
            scratch.loadFromNode(current);
        }

        //If leaf is terminal node
        if (game.hashEnabled) {
            //Update hashkeys
            HashKeys.update(scratch, current.type);
            //Lookup table entry
            int score;
            // A solved hash entry, with |score| at least 10000, adds one synthetic child carrying
            // the proven bounds instead of generating moves; the root gets its moves.
            if (current.parent != null && Math.abs(score = evaluator.score(scratch.hash)) >= 10000) {
                //Record 1st child
                ProofNode child = new ProofNode();
                current.firstChild = child;
                child.parent = current;
                //If max to play                
                if (score > 0) {
                    child.proofNumber = 0;
                    child.disproofNumber = 2097151;
                    //If min to play
                } else {
                    child.proofNumber = 2097151;
                    child.disproofNumber = 0;
                }

                node.expanded = true;
                return;
            }
        }

        //else expand node                                                
        //Generate moves
        Move2 moveList;
        if ((moveList = moveManager.generateMoves(scratch, current.type)) != null) {
            //Make 1st move
            moveList.makeMove(scratch);
            //Record 1st child
            ProofNode child = new ProofNode(scratch, -current.type);
            current.firstChild = child;
            child.parent = current;
            //Evaluate node
            evaluate(scratch, child, lazyScore);
            //Undo move
            moveList.undoMove(scratch);

            Move2 move = moveList.next;
            // Cut-off: at a positive-type node a child with proof 0 already proves it, and at a
            // negative-type node a child with disproof 0 does.
            while (move != null && !((current.type > 0 && child.proofNumber == 0)
                    || (current.type < 0 && child.disproofNumber == 0))) {
                //Make next move
                move.makeMove(scratch);
                //Record next child
                ProofNode nextChild = new ProofNode(scratch, -current.type);
                child.nextSibling = nextChild;
                child = child.nextSibling;
                child.parent = current;
                //Evaluate node
                evaluate(scratch, nextChild, lazyScore);
                //Undo move
                move.undoMove(scratch);
                //Time control
                if (timeLimited && (nodes & 1023) == 0) {
                    if (System.currentTimeMillis() - searchStart > thinkTime) {
                        stopRequested = true;
                    }
                }

                move = move.next;
            }
        } else {
            //Record 1st child
            ProofNode child = new ProofNode(scratch, -current.type);
            current.firstChild = child;
            child.parent = current;
        }

        moveManager.recycleList(moveList);
        node.expanded = true;
    }

    /**
     * Update ancestors proof/disproof#
     *
     * @param node Node to start updating from
     * @param root Tree root
     * @return First ancestor(including itself) which proof/disproof# has been
     * updated.
     */
    protected final ProofNode updateAncestors(ProofNode node, ProofNode root) {
        //Record old state
        int oldProof = node.proofNumber;
        int oldDisProof = node.disproofNumber;
        //Update proof/disproof# based on children
        updateFromChildren(node);
        //If proof/disproof# not changed, stop updating
        if (node.proofNumber == oldProof
                && node.disproofNumber == oldDisProof) {
            return node;
        }
        //If node is proven or disproven, not root, and is reusable
        if ((node.proofNumber == 0
                || node.disproofNumber == 0) && node.parent != null
                && (hintsEnabled || node.solved)) {

            //Mark node as solved
            node.markSolved();
            //Update table
            if (game.hashEnabled) {
                storeTableEntry(node);
            }
        }
        //Traverse up the tree
        while (node != root) {
            //Go up a level
            node = node.parent;
            //Record old state
            oldProof = node.proofNumber;
            oldDisProof = node.disproofNumber;
            //Update proof/disproof# based on children
            updateFromChildren(node);
            //If proof/disproof# not changed, stop updating
            if (node.proofNumber == oldProof
                    && node.disproofNumber == oldDisProof) {

                //Return first node to update
                return node;
            }
            //If node is proven or disproven and not root
            if ((node.proofNumber == 0
                    || node.disproofNumber == 0) && node.parent != null) {

                //Mark node as solved
                node.markSolved();
                //Update table
                if (game.hashEnabled) {
                    storeTableEntry(node);
                }
            }
        }
        //If reach root node return it to stop update loop
        return node;
    }

    //*********Heuristics*********
    /**
     * Evaluates a node in the tree, prefilling endposition proof/disproof
     * values.
     *
     * A node which represents a win/loss position will have its proof/disproof
     * numbers set to represent an already proven/disproven state. Otherwise the
     * node will have its proof/disproof numbers modified by the heuristics.
     *
     * @param node Node to be evaluated
     * @param b Board entering state of the argument node
     */
    protected final void evaluate(Board3 b, ProofNode node) {
        evaluate(b, node, 0.0);
    }

    /**
     * Sets initial bounds for a new node. Solved hash entries (below the root) come first, then the endgame
     * database, then the ±10000 terminal scores, then repetition, and finally the optional
     * heuristics.
     */
    private void evaluate(Board3 b, ProofNode node, double lazyScore) {
        int score;
        if (game.hashEnabled && node.parent != null && Math.abs(score = evaluator.score(b.hash)) >= 10000) {
            //Check for loop
            if (isRepetition(node)) {
                return;
            }
            //If max to play                
            if (score > 0) {
                node.proofNumber = 0;
                node.disproofNumber = 2097151;
                return;
            } //If min to play
            else {
                node.proofNumber = 2097151;
                node.disproofNumber = 0;
                return;
            }
        }
        //static evaluation
        nodes++;
        //Check for terminal node (not using ply limit); evaluate the one just left
        int score1 = game.evaluate(b, -node.type);
        // The endgame database is probed only for quiet non-root end positions. A result of 1 or 2
        // gives a signed win, any other nonzero result gives a -150 draw, and I/O errors leave
        // score1 unchanged.
        if (game.egdb && score1 == 0 && node.parent != null && endGameDatabase != null && game.isEndPosition(b)) {

            try {
                int info;
                if ((info = endGameDatabase.getValue(b)) != 0) {
                    egdbHits++;
                    if (info == 1) {
                        score1 = node.type * 10000;
                    } else if (info == 2) {
                        score1 = -node.type * 10000;
                    } else {
                        score1 = -150;
                    }
                }
            } catch (IOException ex) {
            }
        }
        // -150 marks a draw and takes the sentinel bounds, which count against the root side.
        if (score1 == -150) {
            //Prefill node
            node.proofNumber = sentinel.proofNumber;
            node.disproofNumber = sentinel.disproofNumber;
            return;
        } //If terminal position
        else if (Math.abs(score1) == 10000) {
            //If max to play
            if (score1 > 0) {
                //Prefill node
                node.proofNumber = 0;
                node.disproofNumber = 2097151;
                return;
            } //If min to play
            else {
                //Prefill node
                node.proofNumber = 2097151;
                node.disproofNumber = 0;
                return;
            }
        }
        //Check for loop
        if (isRepetition(node)) {
            return;
        }
        //Heuristics
        //Play out node
        //Enable quiescence search
        if (timeControl) {
            //Search around the position                        
            int counter = game.getEvaluator().evaluate(b, node.type);
            //If stalemate
            if (counter <= 0) {
                return;
            }
            //If max to play
            if (node.type > 0) {
                node.disproofNumber = counter;
                //lazy scoring
                if (game.lazy) {
                    //Max wants to win                   
                    node.proofNumber += (int) (proofBonus - proofBonus * lazyScore);
                    node.disproofNumber += (int) (node.disproofNumber * (disproofBonus + disproofBonus * lazyScore));
                }
            } else {
                //If min to play
                node.proofNumber = counter;
                //lazy scoring
                if (game.lazy) {
                    //Min wants to win
                    node.disproofNumber += (int) (proofBonus + proofBonus * lazyScore);
                    node.proofNumber += (int) (node.proofNumber * (disproofBonus - disproofBonus * lazyScore));
                }
            }
        } else if (game.lazy) {
            lazyScore = game.lazyScore(game.simulate(b, -node.type));
            node.proofNumber += (int) (proofBonus - proofBonus * lazyScore);
            node.disproofNumber += (int) (proofBonus + proofBonus * lazyScore);
        }
    }
    //*********END-Heuristics*********
    
    
    
    //*********Search hints*********
    /**
     * Move buffers, one per search depth
     */
    private Move2[][] moveBuffers = new Move2[4][100];

    /**
     * Performs Alpha-Beta search from current position.
     *
     * @param b Board position
     * @param depth Maximum depth (ply)
     * @return Principal value of current position
     */
    private int alphaBeta(Board3 b, int alpha, int beta, int depth) {
        //Fetch stand pat score for current position
        int max, side;
        max = side = b.sideToMove;
        max = side * game.evaluateQuick(b, -side);
        //If evaluation reached max depth
        if (depth == 0 || max <= -10000 || max >= 10000 || max == side * -150) {
            return max;
        }
        //Generate moves
        Move2 list = moveManager.generateMoves(b, side);

        //Fetch the appropriate move buffer
        Move2[] mArray = moveBuffers[depth];

        //Scoring       
        int i = 0;
        Move2 m = list;
        while (m != null) {
            mArray[i++] = m;
            m.score = moveScores[m.evaluate(b)];
            m = m.next;
        }
        int counter = i;
        //Top 5 selective search
        int cutOff = counter >= 5 && depth != 2 ? 5 : counter;
        //Check and Tactical moves
        int j, bestIndex;
        // A partial selection sort: each slot swaps in the best remaining move, so only cutOff
        // moves are ever sorted.
        for (int slot = 0; slot < cutOff; slot++) {
            int bestScore = mArray[i = slot].score;
            bestIndex = i;
            j = i + 1;
            //Selection sort
            while (j < counter) {
                if (bestScore < mArray[j].score) {
                    bestScore = mArray[j].score;
                    bestIndex = j;
                }
                j++;
            }
            Move2 best;
            //Reused variable i
            best = mArray[i = bestIndex];
            //Make move
            best.makeMove(b);
            //Search recursively
            int value = -alphaBeta(b, -beta, -alpha, depth - 1);
            //Undo move
            best.undoMove(b);
            if (value > beta) {
                moveManager.release(list);
                return value;
            }
            // Update node value if necessary
            if (value > max) {
                max = value;
            }
            // The move at slot is moved to the chosen index so it stays among the candidates for
            // later slots.
            mArray[i] = mArray[slot];
        }
        moveManager.release(list);
        return max;
    }
    //*********END Search hints*********

    //Not used
    private void expandNodeWithBoard(ProofNode node) {
        Board3 b = scratchBoard;
        //Node to push
        double lazyScore = 0;
        //If quiescence search state 
        if (game.lazy && timeControl) {
            //Copy state to current board sync
            b.setMasks(node.plusMask, node.minusMask);
            b.reset(node.type);
            lazyScore = game.lazyScore(game.simulate(b, -node.type));
        } //If lazy scoring
        else if (game.lazy) {
            //Copy state to current board sync
            b.setMasks(node.plusMask, node.minusMask);
            b.reset(node.type);
        } else {
            //Copy state to current board sync
            b.loadFromNode(node);
        }

        //If leaf is terminal node
        if (game.hashEnabled) {
            //Update hashkeys
            HashKeys.update(b, node.type);
            //Lookup table entry
            int score;
            if (Math.abs(score = evaluator.score(b.hash)) >= 10000) {
                //Record 1st child
                ProofNode n = new ProofNode();
                node.firstChild = n;
                n.parent = node;
                //If max to play                
                if (score > 0) {
                    n.proofNumber = 0;
                    n.disproofNumber = 2097151;
                } else {
                    n.proofNumber = 2097151;
                    n.disproofNumber = 0;
                }
                return;
            }
        }

        //else expand node                                                
        //Generate moves
        Move2 moveList;
        if ((moveList = moveManager.generateMoves(b, node.type)) != null) {
            //Make 1st move
            moveList.makeMove(b);
            //Record 1st child
            ProofNode n = new ProofNode(b, -node.type);
            node.firstChild = n;
            n.parent = node;
            //Evaluate node
            evaluate(b, n, lazyScore);
            //Undo move
            moveList.undoMove(b);
            Move2 m = moveList.next;
            while (m != null && !((node.type > 0 && n.proofNumber == 0)
                    || (node.type < 0 && n.disproofNumber == 0))) {
                //Make next move
                m.makeMove(b);
                //Record next child
                ProofNode newn = new ProofNode(b, -node.type);
                n.nextSibling = newn;
                n = n.nextSibling;
                n.parent = node;
                //Evaluate node
                evaluate(b, newn, lazyScore);
                //Undo move
                m.undoMove(b);
                //Time control
                if (timeLimited && (nodes & 1023) == 0) {
                    if (System.currentTimeMillis() - searchStart > thinkTime) {
                        stopRequested = true;
                    }
                }

                m = m.next;
            }
        } else {
            //Record 1st child
            ProofNode n = new ProofNode(b, -node.type);
            node.firstChild = n;
            n.parent = node;
        }

        moveManager.release(moveList);
    }

    /**
     * Stores information in transposition table
     *
     * @param node Node to be stored
     */
    private void storeTableEntry(ProofNode node) {
        // Only solved values that differ from the sentinel's bounds are stored. A node whose zero
        // came from a repetition or draw prefill is not cached as a win or loss.
        if (node.proofNumber == 0 && node.proofNumber != sentinel.proofNumber) {
           evaluator.store(HashKeys.get(node), 10000);
           return;
        } else if (node.disproofNumber == 0 && node.disproofNumber != sentinel.disproofNumber) {
            evaluator.store(HashKeys.get(node), -10000);
            return;
        }

    }
    //*********Repetitions*********

    /**
     * Check for loop position
     *
     * Compares the node with its ancestors of the same side to move; the
     * second match counts as a repetition.
     *
     * @param node Node to check for repetition
     * @return true if node is a repetition, with its bounds set from the
     * sentinel
     */
    private boolean isRepetition(ProofNode node) {
        ProofNode n = node;
        int continuous = 0;

        //Traverse up the tree
        while (n.parent != null) {

            n = n.parent;
            if (n.parent == null) {
                return false;
            }
            n = n.parent;

            if (node.plusMask == n.plusMask
                    && node.minusMask == n.minusMask) {

                continuous++;
                //If (number of) repetition
                if (continuous == 2) {
                    //Fill argument node proof/disproof bounds
                    node.proofNumber = sentinel.proofNumber;
                    node.disproofNumber = sentinel.disproofNumber;
                    return true;
                }
            }
        }

        return false;
    }
    //*********END Repetitions*********

    /**
     * Initializes the proof and disproof numbers of sentinel node
     *
     * @param root The tree root
     */
    public final void initRootBounds(ProofNode root) {
        if (root.type > 0) {
            sentinel.proofNumber = 2097150;
            sentinel.disproofNumber = 0;
        } else {
            sentinel.proofNumber = 0;
            sentinel.disproofNumber = 2097150;
        }
    }
}
