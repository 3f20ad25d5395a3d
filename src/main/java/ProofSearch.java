/**
 * Proof-number search driver built on ProofNumberSearch2. search resets the global ProofNode
 * counters and builds and evaluates a root. It then loops: select a most-proving node, expand it
 * through updateWithCounts, and update ancestors. The loop ends when the root is proved or
 * disproved, the tree passes nodeLimit, nodes passes maxTime, or a stop is requested. An optional
 * focus node leaves only one root move open, and evaluator activity is switched off until just
 * before the result is built.
 */
public class ProofSearch extends ProofNumberSearch2 {

  private boolean provenFlag = false;
  private boolean stopFlag = false;
  private boolean rootFlag = false;
  private long startTime;
  /**
   * setNodeLimit keeps these at twice and 8/30 of the node limit; the initial timeLimit is 8 *
   * 10000000 / 30 = 2666666 by integer division.
   */
  private double nodeLimit2 = 2 * 10000000;
  private double timeLimit = 8 * 10000000 / 30;
  private ProofNode focusNode = null;

  protected ProofSearch() {}

  public ProofSearch(Game g) {
    super(g);
  }

  @Override
  public final Move2 generateMoves(Board3 b) {
    return search(b, b.sideToMove);
  }

  @Override
  public final void setNodeLimit(int max) {
    super.setNodeLimit(max);
    // A limit of 300000 gives nodeLimit2 600000 and timeLimit 80000.
    nodeLimit2 = 2 * nodeLimit;
    timeLimit = 8 * nodeLimit / 30;
  }

  /**
   * Builds focusNode from the position after move and evaluates it, undoes the move, and searches
   * the original position with only that move left open; focusNode is cleared afterwards.
   */
  private Move2 playFocusMove(Board3 position, Move2 move) {
    Log.info("Focus Move: " + move);
    move.makeMove(position);
    focusNode = new ProofNode(position, position.sideToMove);
    evaluate(position, focusNode);
    move.undoMove(position);
    Move2 back = search(position, position.sideToMove);
    focusNode = null;
    return back;
  }

  public Move2 search(Board3 startBoard, int side) {
    Evaluator.setActive(false);
    board = startBoard;
    // Counters are reset before the root is built, so the root is counted as node 1; afterwards
    // solvedNodes is 1 and openNodes 0, with the root marked solved.
    ProofNode.totalNodes = 0;
    updateEndGameDatabase();
    egdbHits = 0;
    nodes = 0;
    clock = 0;
    stopRequested = false;
    searchStart = System.currentTimeMillis();
    final ProofNode root = new ProofNode(startBoard, side);
    initRootBounds(root);
    ProofNode.solvedNodes = 1;
    ProofNode.openNodes = 0;
    root.solved = true;
    evaluate(startBoard, root);
    updateWithCounts(root);
    ProofNode node;
    ProofNode mostProving;
    node = mostProving = root;
    long loops = 0;
    if (focusNode != null) {
      // every root move other than the focus move counts as decided
      for (ProofNode child = node.firstChild; child != null;
          child = child.nextSibling)
        if (!focusNode.sameAs(child))
          if (child.type == 1) {
            // 2097151 equals ProofNode's infinite number (1 << 21) - 1: a type 1 child gets proof
            // 0 and any other child gets disproof 0.
            child.proofNumber = 0;
            child.disproofNumber = 2097151;
          } else {
            child.proofNumber = 2097151;
            child.disproofNumber = 0;
          }
      // Pulls the forced numbers from the root's children into the root before the main loop.
      updateAncestors(node, node);
    } else if (node.firstChild != null) {}
    while (node.proofNumber != 0 && node.disproofNumber != 0
        && ProofNode.totalNodes <= nodeLimit
        && nodes <= maxTime
        && !stopRequested) {
      loops++;
      // Each iteration selects from the node returned by the previous updateAncestors, not from
      // the root, and updates from the expanded node's parent up to the root.
      ProofNode next = selectMostProving(mostProving);
      updateWithCounts(next);
      mostProving = updateAncestors(next.parent, node);
      if (loops % 1000 == 0) {
        Log.info("Tree Size in Nodes: " + ProofNode.totalNodes + " Pn: "
            + node.proofNumber + " Dpn:  " + node.disproofNumber + " "
            + (endGameDatabase != null ? "EGDB Counter: " + egdbHits : ""));
      }
    }
    clock = System.currentTimeMillis() - searchStart;
    if (endGameDatabase != null) Log.info("EGDB Counter: " + egdbHits);
    Evaluator.setActive(true);
    return buildResult(root);
  }

  /**
   * Runs the same focus handling and most-proving loop as search on an existing root, without
   * resetting counters or building a result.
   */
  private void expandNode(final ProofNode root) {
    ProofNode currentNode = root;
    long times = 0;
    if (focusNode != null) {
      for (ProofNode n = root.firstChild; n != null; n = n.nextSibling)
        if (!focusNode.sameAs(n)) {
          if (n.type == 1) {
            n.proofNumber = 0;
            n.disproofNumber = 2097151;
          } else {
            n.proofNumber = 2097151;
            n.disproofNumber = 0;
          }
        }
      updateAncestors(root, root);
    } else if (root.firstChild != null) {}
    while (root.proofNumber != 0 && root.disproofNumber != 0
        && ProofNode.totalNodes <= nodeLimit
        && nodes <= maxTime
        && !stopRequested) {
      times++;
      ProofNode mostProvingNode = selectMostProving(currentNode);
      updateWithCounts(mostProvingNode);
      currentNode = updateAncestors(mostProvingNode.parent, root);
      if (times % 1000 == 0) {
        Log.info("Tree Size in Nodes: " + ProofNode.totalNodes + " Pn: "
            + root.proofNumber + " Dpn:  " + root.disproofNumber + " "
            + (endGameDatabase != null ? "EGDB Counter: " + egdbHits : ""));
      }
    }
  }

  protected final double scale(int x) {
    return 1.0;
  }

  /**
   * Searches node with a limit of solved + totalNodes + 1, then strips each child of the returned
   * node of its subtree, marks it unexpanded and counts it as solved; 20 solved and 50 total nodes
   * give a limit of 71.
   */
  protected void updateWithCounts(ProofNode node) {
    final double solved = ProofNode.solvedNodes;
    for (ProofNode n = searchWithLimit(
        node,
        (int) (solved + ProofNode.totalNodes + 1)).firstChild; n != null; n =
        n.nextSibling) {
      n.removeChildren();
      n.expanded = false;
      n.markSolved();
    }
  }

  /**
   * Descends from node to the child with the largest proof number (type above 0) or the largest
   * disproof number (otherwise), considering only children whose other number is non-zero, and
   * returns the first node without children.
   */
  private static ProofNode findMatchingMove(ProofNode node) {
    int max = 0;
    ProofNode best;
    while (node.firstChild != null) {
      max = 0;
      best = null;
      if (node.type > 0) {
        for (ProofNode n = node.firstChild; n != null; n = n.nextSibling)
          if (max < n.proofNumber && n.disproofNumber > 0) {
            max = n.proofNumber;
            best = n;
          }
      } else {
        for (ProofNode n = node.firstChild; n != null; n = n.nextSibling)
          if (max < n.disproofNumber && n.proofNumber > 0) {
            max = n.disproofNumber;
            best = n;
          }
      }
      node = best;
    }
    return node;
  }
}
