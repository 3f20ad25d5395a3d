/*
 * Splits a proof-number search over two ProofSearch helpers once the tree is large enough. The
 * constructor builds the helpers from reflective Game copies whose table sizes are halved. When at
 * least 1000 nodes are solved and the node limit leaves room, updateWithCounts grows node with the
 * inherited search. It then repeatedly sorts node's children by proof number, deals them
 * round-robin to node and a clone of it, runs one ProofWorker thread per copy, and merges the
 * children back into node. Smaller cases fall through to the inherited updateWithCounts.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Parallel proof-number search. */
public final class ParallelProofSearch extends ProofSearch {

  private final ProofSearch[] proofSearchers;
  private final ProofWorker[] workers;

  // stops the search immediately
  @Override
  public final void stop() {
    super.stop();
    for (int i = 0; i < proofSearchers.length; i++)
      proofSearchers[i].stop();
  }

  public ParallelProofSearch(final Game template, final int proc) {
    super(template);
    game = template;
    // Math.log(2) / Math.log(2) is 1.0, so shift is 1 and each copy's tableSize is halved, for
    // example from 1048576 to 524288.
    final int shift = (int) (Math.log(2) / Math.log(2));
    proofSearchers = new ProofSearch[2];
    workers = new ProofWorker[2];
    try {
      final Field[] fields = template.getClass().getFields();
      for (int i = 0; i < proofSearchers.length; i++) {
        final Game copy = template.getClass().newInstance();
        copy.setEvaluator(template.getEvaluator().getClass().newInstance());
        for (int j = fields.length; --j >= 0;)
          if (fields[j].getType().isPrimitive() && !Modifier.isFinal(fields[j].getModifiers()))
            fields[j].set(copy, fields[j].get(template));
        copy.tableSize >>= shift;
        proofSearchers[i] = new ProofSearch(copy);
        workers[i] = new ProofWorker(proofSearchers[i]);
      }
    } catch (final InstantiationException e) {

    } catch (final IllegalAccessException e) {

    }
  }

  @Override
  public final Move2 search(final Board3 position, final int side) {
    final ProofNode root = new ProofNode(position, side);
    for (int i = proofSearchers.length; --i >= 0;)
      proofSearchers[i].initRootBounds(root);
    return super.search(position, side);
  }

  @Override
  protected final void updateWithCounts(final ProofNode node) {
    final double solved = ProofNode.solvedNodes;
    int frac;
    // The parallel path needs at least 1000 solved nodes and at least 1000 nodes of room under
    // nodeLimit. frac then becomes solved + totalNodes + 1, the tree size the parallel loop may
    // reach; 1500 solved and 4000 total give 5501.
    if ((frac = (int) solved) >= 1000 && nodeLimit - ProofNode.totalNodes - 1000 >= 0) {
      frac += ProofNode.totalNodes + 1;
      super.searchWithFlag(node, ProofNode.totalNodes + 1000, false);
      if (node.firstChild == null)
        return;
      // The split runs only for a type 1 node whose proof number exceeds its disproof number, or a
      // type -1 node whose proof number is below it. Any other node is searched serially up to
      // frac, and its children are then pruned and counted as solved.
      if (!(node.type == 1 && node.proofNumber > node.disproofNumber ||
          node.type == -1 && node.proofNumber < node.disproofNumber)) {
        for (ProofNode child = searchWithLimit(node, frac).firstChild; child != null;
            child = child.nextSibling) {
          child.removeChildren();
          child.expanded = false;
          child.markSolved();
        }
        return;
      }
      final ThreadGroup group = new ThreadGroup("Parallell Player");
      // nodes[0] is node itself, and the other slots are shallow clones with no children, ready to
      // receive a share of node's children.
      final ProofNode[] nodes = new ProofNode[workers.length];
      nodes[0] = node;
      for (int i = nodes.length; --i > 0;) {
        nodes[i] = (ProofNode) node.clone();
        nodes[i].firstChild = null;
      }
      // Continues until node is proved or disproved, the tree passes frac or nodeLimit, this.nodes
      // passes maxTime, or a stop is requested.
      while (node.proofNumber != 0 && node.disproofNumber != 0
          && ProofNode.totalNodes <= frac
          && ProofNode.totalNodes <= nodeLimit
          && this.nodes <= maxTime
          && !stopRequested) {
        distributeNodes(nodes);
        for (int i = 0; i < workers.length; i++) {
          final Thread t;
          // Each helper starts from this search's node counter; a copy whose share is already
          // decided after updateFromChildren gets no thread in this round.
          proofSearchers[i].nodes = this.nodes;
          updateFromChildren(nodes[i]);
          if (nodes[i].proofNumber != 0 && nodes[i].disproofNumber != 0) {
            t = new Thread(group, workers[i]);
            workers[i].start(nodes[i], frac);
            t.start();
          }
        }
        // Waits in 10 ms steps until every thread in the group has ended.
        synchronized (group) {
          while (group.activeCount() > 0)
            try {
              group.wait(10);
            } catch (final InterruptedException e) {}
        }
        mergeNodes(nodes);
        // this.nodes grows by each helper's counter minus the value held before the round: from
        // 100 with helpers at 130 and 150 it becomes 180.
        long old = this.nodes;
        for (int i = proofSearchers.length; --i >= 0;)
          this.nodes += proofSearchers[i].nodes - old;
      }
      // Afterwards node's children lose their subtrees and count as solved, matching the inherited
      // updateWithCounts.
      for (ProofNode child = node.firstChild; child != null; child = child.nextSibling) {
        child.removeChildren();
        child.expanded = false;
        child.markSolved();
      }
      return;
    }
    super.updateWithCounts(node);
  }

  /**
   * Joins the children of every copy back into one sibling list under nodes[0] and reparents them
   * to it. The list starts with the highest-index copy's children, and each copy's last child
   * points at the next lower copy's first child. nodes[0]'s numbers are then recomputed from the
   * merged children.
   */
  private void mergeNodes(final ProofNode[] nodes) {
    ProofNode old = null, node;
    for (int i = nodes.length; --i > 0;) {
      node = nodes[i].firstChild;
      if (old == null)
        old = nodes[i].firstChild;
      if (nodes[i].firstChild == null)
        continue;
      while (true) {
        node.parent = nodes[0];
        if (node.nextSibling == null)
          break;
        node = node.nextSibling;
      }
      nodes[i].firstChild = null;
      node.nextSibling = nodes[i - 1].firstChild;
    }
    if (old != null)
      nodes[0].firstChild = old;
    updateFromChildren(nodes[0]);
  }

  /**
   * Relinks the node with the largest proof number to the head of the list and returns that head;
   * ties keep the earliest node. Proof numbers 3, 7, 5 become 7, 3, 5.
   */
  private static ProofNode moveMaxProofToFront(ProofNode list) {
    if (list.nextSibling == null)
      return list;
    ProofNode max = list, previous = list, old = null;
    for (ProofNode m = list.nextSibling; m != null; m = m.nextSibling) {
      if (max.proofNumber < m.proofNumber) {
        max = m;
        old = previous;
      }
      previous = m;
    }
    if (old != null) {
      old.nextSibling = max.nextSibling;
      max.nextSibling = list;
    }
    return max;
  }

  /**
   * Selection sort by repeated moveMaxProofToFront on the remaining tail, giving descending proof
   * numbers: 3, 7, 5 becomes 7, 5, 3.
   */
  private ProofNode sortByProof(ProofNode list) {
    if (list == null)
      return null;
    ProofNode old;
    list = moveMaxProofToFront(list);
    old = list;
    for (ProofNode m = list.nextSibling; m != null; m = m.nextSibling) {
      m = moveMaxProofToFront(m);
      old.nextSibling = m;
      old = m;
    }
    return list;
  }

  // deals the sorted children of the root copy round-robin over all copies
  private void distributeNodes(final ProofNode[] nodes) {
    int i = 0;
    // Children are pushed on the front of each copy's list, so each copy receives its share in
    // ascending order: proof numbers 9, 7, 4, 2 over two copies give nodes[0] the list 4, 9 and
    // nodes[1] the list 2, 7.
    nodes[0].firstChild = nodes[0].firstChild == null ? null : sortByProof(nodes[0].firstChild);
    ProofNode node = nodes[0].firstChild, next;
    nodes[0].firstChild = null;
    while (node != null) {
      next = node.nextSibling;
      i %= proofSearchers.length;
      node.parent = nodes[i];
      node.nextSibling = nodes[i].firstChild;
      nodes[i].firstChild = node;
      i++;
      node = next;
    }
  }

  /**
   * Holds one thread's subtree root and node limit; start must be called before the thread runs,
   * and it clears the searcher's stop request.
   */
  final class ProofWorker implements Runnable {
    private final ProofSearch searcher;
    private int maxNodes;
    private ProofNode node;

    public ProofWorker(final ProofSearch searcher) {
      this.searcher = searcher;
    }

    public final void start(final ProofNode node, final int max) {
      this.node = node;
      this.maxNodes = max;
      searcher.stopRequested = false;
    }

    @Override
    public final void run() {
      searcher.searchWithFlag(node, maxNodes, true);
      // A proved type 1 root (proof number 0) or a disproved type -1 root (disproof number 0)
      // makes this worker stop every other helper.
      if (node.type == 1 && node.proofNumber == 0 ||
          node.type == -1 && node.disproofNumber == 0) {
        for (int i = proofSearchers.length; --i >= 0;)
          if (proofSearchers[i] != searcher)
            proofSearchers[i].stop();
      }
    }
  }
}
