/**
 * Evaluator counting the pieces of each side that are in contact with the
 * opponent, with a shortcut for positions where only lone contacts remain.
 */
public class EndgameEvaluator extends Evaluator2 {
	
	@Override
	public final int evaluate(Board3 b, int side) {
		int bMovP = 0, wMovP = 0;
		Piece[] p = b.plusPieces;
		boolean wipeOut = true;
		int forcedCounter = 0;
		
		// A plus piece with exactly one minus neighbour adds to bMovP if it also touches a plus
		// piece, and to forcedCounter otherwise; a piece with two or more minus neighbours also
		// clears wipeOut.
		for(int i = b.plusPieceCount; --i >= 0;) {
			int plusContacts = countNeighbors(b, p[i], 1);
			int minusContacts;
			if((minusContacts = countNeighbors(b, p[i], -1)) == 1 && plusContacts > 0) {
				++bMovP;
				wipeOut = false;
			}
			else if(minusContacts == 1) ++forcedCounter;
			else if(minusContacts > 1) wipeOut = false;
		}
		
		p = b.minusPieces;
		for(int i = b.minusPieceCount; --i >= 0;) {
			int plusContacts = countNeighbors(b, p[i], 1);
			int minusContacts = countNeighbors(b, p[i], -1);
			if(minusContacts > 0 && plusContacts == 1) {
				++wMovP;
				wipeOut = false;
			}
			else if(plusContacts > 1) wipeOut = false;
		}
		
		if(wipeOut) {
			// Only lone contacts remain, so the parity of forcedCounter picks the sign: with side
			// 1, two forced pieces give 10000 and three give -10000.
			if((forcedCounter & 1) == 0) return side * 10000;
			return -side * 10000;
		}
		
		return 100 * (bMovP - wMovP) + Game.scoreOffset();
	}

	/**
	 * Counts the orthogonal neighbours, from 0 to 4, whose cell equals side, skipping any that
	 * would fall off the board.
	 */
	private static int countNeighbors(Board3 b, Piece p, int side) {
		int counter = 0;
		if(p.row > 0 && b.cells[p.row - 1][p.col] == side) ++counter;
		if(p.col > 0 && b.cells[p.row][p.col - 1] == side) ++counter;
		if(p.row < Board3.height-1 &&
		   b.cells[p.row + 1][p.col] == side) ++counter;
		if(p.col < Board3.width-1 &&
		   b.cells[p.row][p.col + 1] == side) ++counter;

		return counter;
	}
	
}
