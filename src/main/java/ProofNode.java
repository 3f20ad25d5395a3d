/**
 * Node of a proof-number tree: proof and disproof numbers, a side type, plus and minus bitboards,
 * and links to first child, next sibling and parent. Static counters track total, open and solved
 * nodes across all instances. Every constructor increments total and open, markSolved moves one
 * node from open to solved, and removeChildren subtracts a whole subtree. equals and sameAs
 * compare both masks and the type.
 */
public final class ProofNode implements Cloneable {

  private static byte DISPROVED = -1;
  private static byte UNKNOWN = 0;
  private static byte PROVED = 1;
  private static int WIDTH_BITS = 21;
  /**
   * (1 << 21) - 1 is 2097151.
   */
  private static int INFINITE_NUMBER = (1 << WIDTH_BITS) - 1;
  private static int ONE = 1;
  private static int MINUS_ONE = -1;
  /**
   * These counters are static, so every tree in the process counts into the same totals.
   */
  public static int totalNodes = 0;
  public static int solvedNodes = 0;
  public static int openNodes = 0;
  public byte type;
  public boolean expanded = false;
  public boolean solved = false;
  public int proofNumber = 1;
  public int disproofNumber = 1;
  public ProofNode nextSibling = null;
  public ProofNode firstChild = null;
  public ProofNode parent = null;
  public long plusMask = 0;
  public long minusMask = 0;
  private static int INFINITE_COUNT = 10000000;

  public ProofNode() {
    totalNodes++;
    openNodes++;
  }

  public ProofNode(final int s) {
    type = (byte) s;
    totalNodes++;
    openNodes++;
  }

  public ProofNode(final Board3 position, final int side) {
    type = (byte) side;
    plusMask = position.plusMask;
    minusMask = position.minusMask;
    totalNodes++;
    openNodes++;
  }

  private ProofNode(final Board3 position) {
    this(position, position.sideToMove);
  }

  public final void setBits(final long plus, final long minus) {
    plusMask = plus;
    minusMask = minus;
  }

  /**
   * The copy is shallow: it shares firstChild, nextSibling and parent with the original, and since
   * no constructor runs it is not added to totalNodes or openNodes.
   */
  @Override
  public final Object clone() {
    try {
      return super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new Error("ProofNode couldn't be cloned");
    }
  }

  public final void markSolved() {
    solved = true;
    openNodes--;
    solvedNodes++;
  }

  /**
   * Recursively detaches the subtree, subtracting each descendant from totalNodes and from
   * solvedNodes or openNodes according to its solved flag; this node's own counts stay.
   */
  public final void removeChildren() {
    for (ProofNode child = firstChild; child != null; child = child.nextSibling) {
      totalNodes--;
      if (child.solved)
        solvedNodes--;
      else
        openNodes--;
      child.removeChildren();
      child.parent = null;
    }
    firstChild = null;
  }

  private long countNodes() {
    long count = 1;
    for (ProofNode child = firstChild; child != null; child = child.nextSibling)
      count += child.countNodes();
    return count;
  }

  private void setBitsFromBoard(final Board3 position) {
    Piece[] p;
    int i;
    // ORs one bit per piece at Board3.height * row + col into the masks, keeping bits already set.
    for (p = position.plusPieces, i = position.plusPieceCount; --i >= 0;)
      this.plusMask |= (1l << (Board3.height * p[i].row + p[i].col));
    for (p = position.minusPieces, i = position.minusPieceCount; --i >= 0;)
      this.minusMask |= (1l << (Board3.height * p[i].row + p[i].col));
  }

  @Override
  public final boolean equals(final Object other) {
    if (other instanceof ProofNode)
      return sameAs(((ProofNode) other));
    return false;
  }

  @Override
  public final int hashCode() {
    // The type byte is sign-extended before the AND: type 1 keeps only bit 0 of the masks'
    // overlap, type 0 gives 0, and type -1 keeps the whole overlap truncated to int.
    return (int) (plusMask & minusMask & type);
  }

  public final boolean sameAs(final ProofNode other) {
    if (plusMask == other.plusMask && minusMask == other.minusMask && type == other.type) {
      return true;
    }
    return false;
  }
}
