/**
 * A variant evaluator based on the mobility concept.  
 */
public final class MobilityEvaluator2 extends Evaluator {

	@Override
	public final int evaluate(Board3 b, int side) {
        int bMovP = 0, wMovP = 0;
        Piece[] p = b.plusPieces;

        // A piece counts as mobile only when it touches both a minus and a plus stone
        // orthogonally; the minus pieces below use the same test.
        for(int i = b.plusPieceCount; --i >= 0;) {
			if(hasNeighbor(b, p[i], -1) &&
        		hasNeighbor(b, p[i], 1)) ++bMovP;
        }

        p = b.minusPieces;
        for(int i = b.minusPieceCount; --i >= 0;) {
        	if(hasNeighbor(b, p[i], -1) &&
			   hasNeighbor(b, p[i], 1)) ++wMovP;
		}

        // Three mobile plus pieces against one minus piece give 200 plus the offset.
        return 100 * (bMovP - wMovP) + Game.scoreOffset();
    }
    
	private static boolean hasNeighbor(Board3 b, Piece p, int side) {
		if(p.row > 0 && b.cells[p.row - 1][p.col] == side) return true;
		if(p.col > 0 && b.cells[p.row][p.col - 1] == side) return true;
		if(p.row < Board3.height-1 && b.cells[p.row + 1][p.col] == side) return true;
		if(p.col < Board3.width-1 && b.cells[p.row][p.col + 1] == side) return true;

		return false;
	}
}
