/**
 * Runs a depth-first proof-number search from the current board and returns the chosen move linked
 * to its reply chain. generateMoves resets the counters and the transposition table and calls
 * search on a root whose proof and disproof numbers are both 2097151, the value used throughout as
 * infinity. search reads each child's numbers from the table, lets chooseChild pick the child with
 * the smallest disproof number and set threshold, upperBound, lowerBound and bestNode, derives the
 * child's bounds from them and recurses until its own bounds are met, while evaluateNode settles
 * terminal positions. The board, the table and these fields are shared by every level of the
 * recursion, and expandChild runs a nested search under a node budget.
 */
public class ProofNumberSearch extends SearchBase {
	/**
	 * Second-smallest bounded disproof number among the children scanned by chooseChild, or
	 * infinity.
	 */
	private int upperBound;
	/**
	 * On entry to chooseChild it holds the floor for children's disproof numbers; on exit, the
	 * chosen child's bounded disproof.
	 */
	protected int threshold;
	/**
	 * Proof number of the child chosen by chooseChild.
	 */
	private int lowerBound;
	protected ProofNode bestNode;
	/**
	 * Scratch node returned by lookup and overwritten on every call, so its numbers must be read
	 * before the next lookup.
	 */
	private final ProofNode rootNode = new ProofNode();
	protected TranspositionTable table;
	protected ProofNumberSearch2 searcher;
	/**
	 * timeLimit and scale shape the logistic budget curve in expandChild.
	 */
	private int timeLimit;
	private int scale;
	public boolean stopped = false;
	
	/**
	 * Sets none of the fields the search uses.
	 */
	public ProofNumberSearch() {
	}
	
	public ProofNumberSearch(final Game g) {
		this.game = g;
		moveManager = game.getMoveGenerator();
		// A fresh table created with the argument 19.
		table = new TranspositionTable(19);
		searcher = new ProofNumberSearch2(g);
		timeLimit = 20000000;
		scale = 2500000;
	}

	public ProofNumberSearch(final Game g, final TranspositionTable t) {
		this(g);
		// Replaces the table built by the other constructor.
		table = t;
	}

  @Override
  public Move2 generateMoves(final Board3 board) {
  	this.board = board;
  	final int side = this.board.sideToMove;
  	ProofNode.totalNodes = 0;
  	stopRequested = false;
  	nodes = clock = 0L;
  	// Cleared on every call, so no result carries over from an earlier search.
  	table.clear();
  	searcher.nodes = 0L;
  	ProofNode root = new ProofNode(this.board, side);
  	// This first root only initialises the nested searcher's bounds; the search itself uses a root
  	// rebuilt with type 1.
  	searcher.initRootBounds(root);
  	searcher.nodes = 0L;
  	root = new ProofNode(this.board, 1);
    rootSide = side;
    // With both numbers infinite, only a proof, a disproof, the node budget or a stop request ends
    // the search.
    root.proofNumber = root.disproofNumber = 2097151;
  	searchStart = System.currentTimeMillis();
  	timeControl = false;
  	final Move2 best_move = search(side, 0, root);
  	clock = System.currentTimeMillis() - searchStart;
  	// If clock is 0 the double division gives infinity, which the cast turns into
  	// Integer.MAX_VALUE.
  	Log.info("Nps: " + (int)(1000.0 * nodes / clock) + " Counter " + nodes);
  	// Proof 0 with infinite disproof means the root is proven, so the move is given a winning
  	// score for the side to move; a root decided before any move (game over) has none.
  	if (root.proofNumber == 0 && root.disproofNumber == 2097151 && best_move != null) {
  		Log.info("Proven");
  		best_move.score = rootSide * 10000;
  		// Prints the line of moves that search linked through next.
  		for (Move2 m = best_move; m != null; m = m.next)
  			Log.print(m.toString() + " ");
  		Log.info("");
  	}
  	if (root.proofNumber == 2097151 && root.disproofNumber == 0)
  		Log.info("DisProven");
  	return best_move;
  }
  
  protected Move2 search(int side, final int depth, final ProofNode node) {
  	nodes ++;
  	// Each caller on the way up makes the same budget check after its recursive call and returns
  	// as well.
  	if (nodes > maxTime)
  		return new Move2();
  	if (depth >= 340) {
  		// Positions past depth 340 get the largest finite value for both numbers.
  		node.proofNumber = node.disproofNumber = 2097150;
  		return null;
  	}
  	ProofNode entry;
  	final int proof = (entry = lookup(board.hash)).proofNumber;
  	final int disproof = entry.disproofNumber;
  	// A stored entry that already meets one of the node's bounds ends the visit: a node proof
  	// bound of 5 against a stored proof of 7 adopts the stored numbers.
  	if (node.proofNumber <= proof || node.disproofNumber <= disproof) {
  		node.proofNumber = proof;
  		node.disproofNumber = disproof;
  		return null;
  	}
  	if (evaluateNode(node, side))
  		return null;
  	Move2 best_move = null;
  	final Move2 move_list = moveManager.generateMoves(board, side);
  	// When set, each move is scored by the evaluator after making it and undone again.
  	if (timeControl) {
	  	for (Move2 m = move_list; m != null; m = m.next) {
	  		m.makeMove(board);
	  		m.score = game.getEvaluator().evaluate(board, -side);
	  		m.undoMove(board);
	  	}
  	}
  	Move2 reply = null;
    // One fresh child node per move, or a single node standing for a pass when there are no moves.
    final ProofNode node_list = selectChild(move_list, node);
    boolean alzheimer;
    int min, sum, limit;
    final long size = nodes;
    while (true) {
      if (depth == 0 && (nodes & 1023) == 0)
    		Log.info("" + nodes);
    	// Re-read every iteration, so results that the recursion stored for a child are seen
    	// before choosing again.
    	alzheimer = expandNodes(board, node_list, move_list);
    	min = minDisproof(node_list);
    	sum = sumProof(node_list);
    	if (node.proofNumber <= min || node.disproofNumber <= sum)
  			break;
  		// The table's proof number for this position becomes the floor for the children's disproof
  		// numbers in chooseChild.
  		threshold = proof;
    	best_move = chooseChild(node_list, move_list);
    	final ProofNode child = bestNode;
    	// bounds for the chosen child, kept below the infinite value
    	if (!alzheimer) {
    		// Example: disproof bound 10, children's proof sum 6 and chosen proof 2 give 10 + 2 -
    		// 6 = 6, the parent's slack plus the child's own proof.
    		if ((limit = node.disproofNumber+lowerBound-sum) >= 2097151)
    			child.proofNumber = 2097150;
    		else
    			child.proofNumber = limit;
    		// Example: a proof bound of 8 and an upperBound of 4 give the child a disproof bound
    		// of 5, one past the runner-up.
    		child.disproofNumber = Math.min(node.proofNumber, upperBound + 1);
    	}
    	else {
    		if ((limit = lowerBound + 1) >= 2097151)
    			child.proofNumber = 2097150;
    		else
    			child.proofNumber = limit;
    		child.disproofNumber = Math.min(node.proofNumber, Math.max(upperBound, min) + 1);
    	}
    	if (best_move != null) {
    		best_move.makeMove(board);
    		reply = search(-side, depth + 1, child);
    		best_move.undoMove(board);
    	} else {
        // Without a move the side passes, and the child is searched on the same board with the
        // other side to move.
        Move2.pushPass(board);
    		reply = search(-side, depth + 1, child);
        Move2.popPass(board);
    	}
    	// At the root the best move so far is still returned; deeper levels return an empty move
    	// and unwind.
    	if (nodes > maxTime || stopRequested)
    		return depth == 0 ? best_move : new Move2();
    }
    node.proofNumber = min;
    node.disproofNumber = sum;
    // Stores the numbers with the count of nodes spent below this node.
    store(board.hash, nodes-size, node);
    recycleMoves(move_list, best_move);
    if (best_move != null)
    	best_move.next = reply;
    return best_move;
  }
  
  private Move2 chooseChild(final ProofNode node_list, final Move2 move_list) {
  	Move2 best_move = null;
  	final int disproof_bound = threshold;
  	// Example: disproofs 3, 5, 2 with floor 0 choose the third child, leaving threshold 2 and
  	// upperBound 3.
  	threshold = 2097151;
  	upperBound = 2097151;
    int proof;
    int disproof;
    ProofNode entry = node_list;
    bestNode = node_list;
    for (Move2 m = move_list; m != null; m = m.next) {
    	proof = entry.proofNumber;
    	disproof = entry.disproofNumber;
    	if (proof != 2097151)
    		disproof = Math.max(disproof, disproof_bound);
    	if (disproof < threshold) {
  			best_move = m;
  			bestNode = entry;
      	upperBound = threshold;
      	lowerBound = proof;
      	threshold = disproof;
      }
      else if (disproof < upperBound)
  			upperBound = disproof;
      // A child with infinite proof is still counted, then ends the scan.
      if (proof == 2097151)
      	break;
      entry = entry.nextSibling;
    }
    return best_move;
  }
  
  protected static ProofNode selectChild(final Move2 move_list, final ProofNode parent_node) {
  	if (move_list == null)
  		return new ProofNode(-parent_node.type);
  	ProofNode node_list = null;
  	for (Move2 m = move_list; m != null; m = m.next) {
  		final ProofNode n = new ProofNode(-parent_node.type);
  		n.parent = parent_node;
  		// Prepends, so nodes come in reverse order; since all are fresh, pairing them by position
  		// with the moves is still one node per move.
  		n.nextSibling = node_list;
  		node_list = n;
  	}
  	return node_list;
  }

  protected final boolean expandNodes(final Board3 board, final ProofNode node_list, final Move2 move_list) {
  	ProofNode entry, n = node_list;
  	boolean alzheimer = false;
  	for (Move2 m = move_list; m != null; m = m.next) {
    	// A stored entry of 1 and 1 cannot be told apart from a miss, so it is not copied and does
    	// not set alzheimer.
    	if ((entry = lookup(m.zobristKey(board))).proofNumber != 1 || entry.disproofNumber != 1) {
    		n.proofNumber = entry.proofNumber;
    		n.disproofNumber = entry.disproofNumber;
    		alzheimer = true;
    	}
    	n = n.nextSibling;
  	}
  	return alzheimer;
  }

  protected final ProofNode lookup(final long hashValue) {
  	final TranspositionEntry entry;
  	if ((entry = table.get(hashValue)) != null) {
  		rootNode.proofNumber = entry.getProofNumber();
  		rootNode.disproofNumber = entry.getDisproofNumber();
  	}
  	else
  		rootNode.proofNumber = rootNode.disproofNumber = 1;
  	return rootNode;
  }
  
  protected final void store(final long hashValue, final long size, final ProofNode n) {
  	table.store(hashValue, size, n);
  }
  
  protected static int minDisproof(final ProofNode node_list) {
  	// An empty list gives infinity.
  	int min = 2097151;
  	for (ProofNode n = node_list; n != null; n = n.nextSibling)
  		min = Math.min(min, n.disproofNumber);
  	return min;
  }
  
  protected static int sumProof(final ProofNode node_list) {
  	int sum = 0;
  	for (ProofNode n = node_list; n != null; n = n.nextSibling) {
    	// The sum saturates: an infinite child returns infinity at once, and finite sums stop at
    	// 2097150, so 2097000 plus 200 gives 2097150.
    	if (sum + n.proofNumber >= 2097151) {
    		if (n.proofNumber == 2097151)
    			return n.proofNumber;
    		sum = 2097150;
    	}
    	else
    		sum += n.proofNumber;
  	}
  	return sum;
  }
  
  protected final boolean evaluateNode(final ProofNode node, final int side) {
  	final int score;
  	// The evaluator sees the side that just moved; -150 settles the node at once.
  	if ((score = game.evaluateHeuristic(board, -side)) == -150) {
  		if (node.type == -1) {
  			node.proofNumber = 0;
  			node.disproofNumber = 2097151;
  		}
  		else {
  			node.proofNumber = 2097151;
  			node.disproofNumber = 0;
  		}
  		store(board.hash, 1, node);
  		return true;
  	}
  	if (Math.abs(score) >= 10000) {
  		// Example: with rootSide 1, a score of 10000 at a type -1 node gives proof infinity and
  		// disproof 0.
  		if (node.type == -1) {
  			// A decisive score counts for or against depending on whether it matches the root side
  			// held in rootSide.
  			if (rootSide * score == 10000) {
	  			node.proofNumber = 2097151;
	  			node.disproofNumber = 0;
	  		}
	  		else {
	  			node.proofNumber = 0;
	  			node.disproofNumber = 2097151;
	  		}
  		}
  		else {
  			if (rootSide * score == -10000) {
  				node.proofNumber = 2097151;
  				node.disproofNumber = 0;
  			}
  			else {
	  			node.proofNumber = 0;
	  			node.disproofNumber = 2097151;
  			}
  		}
  		store(board.hash, 1, node);
  		return true;
  	}
    if (board.isOver()) {
    	if (node.type == -1) {
	    	node.proofNumber = 0;
	  		node.disproofNumber = 2097151;
    	}
    	else {
    		node.proofNumber = 2097151;
    		node.disproofNumber = 0;
    	}
    	store(board.hash, 1, node);
    	return true;
    }
    // Masks are copied only for positions that are not terminal.
    node.plusMask = board.plusMask;
    node.minusMask = board.minusMask;
    return false;
  }

  public final void expandChild(final Move2 best_move, final int side, final ProofNode n) {
  	best_move.makeMove(board);
  	searcher.nodes = 0L;
  	// A terminal child is already settled and stored by evaluateNode.
  	if (!evaluateNode(n, -side)) {
  		n.proofNumber = n.disproofNumber = 1;
    	ProofNode root;
    	(root = new ProofNode(board, -side)).parent = n.parent;
    	// With 20000000 entries the exponent is 0, the factor 0.5 and the second budget term
    	// 30000001; the first term caps it by the nodes left before maxTime.
    	ProofNode.totalNodes = table.size();
    	// node budget grows with the table size along a logistic curve, capped by the nodes left
    	searcher.searchWithLimit(root, (long)Math.min(maxTime-nodes+1+table.size(), table.size()*(1.0/(1.0+Math.pow(Math.E, (double)(timeLimit-table.size())/scale)))+1.0+table.size()));
    	// A type -1 root holds the numbers from the other side's view, so they are swapped into n.
    	if (root.type == -1) {
    		n.proofNumber = root.disproofNumber;
    		n.disproofNumber = root.proofNumber;
    	}
    	else {
    		n.proofNumber = root.proofNumber;
    		n.disproofNumber = root.disproofNumber;
    	}
    	store(board.hash, searcher.nodes, n);
    	root.parent = null;
  	}
  	// The extra 1 counts this child itself.
  	nodes += searcher.nodes + 1;
  	best_move.undoMove(board);
  }
  
  /**
   * Changes the logistic budget curve used by expandChild.
   */
  private void setLimits(final int timeLimit, final int scale) {
  	this.timeLimit = timeLimit;
  	this.scale = scale;
  }
}
