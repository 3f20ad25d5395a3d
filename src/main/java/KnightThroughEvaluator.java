/**
 * This class provides a simple Evaluator for Knightthrough.
 * For both colours it counts how many moves can still be made
 * and how many of them the opponent cannot take away.
 *  
 * @see Evaluator
 * 
 */
public final class KnightThroughEvaluator extends Evaluator {
	/**
	 * Positive marks belong to the vertical-pair (B) pass and negative marks to the
	 * horizontal-pair (R) pass. SOLO marks a safe pair, PAIR marks a pair grouped with its
	 * neighbour block, QUAD marks a pair counted as a double, and TRIPLE marks a double that was
	 * turned into a single.
	 */
	private static final int SOLO_MARK = 1;
	private static final int PAIR_MARK = 2;
	private static final int TRIPLE_MARK = 3;
	private static final int QUAD_MARK = 4;

	private static final int NEG_SOLO_MARK = -1;
	private static final int NEG_PAIR_MARK = -2;
	private static final int NEG_TRIPLE_MARK = -3;
	private static final int NEG_QUAD_MARK = -4;

	/**
	 * Reused across calls and zeroed at the start of each evaluate.
	 */
	private final int[][] cellMarks = new int[Board3.height][Board3.width];

	@Override
	public final int evaluate(Board3 board, final int lastturn) {
		// safeX counts pairs the opponent cannot cover, and maxX counts non-overlapping free
		// pairs; B scans vertical pairs (rows i and i+1 in one column), R scans horizontal ones.
		// Each later rough step adds 2 per two pairs, 1 per three doubles, 1 per two singles, plus
		// 1 when both doubles and singles leave a remainder; for example pairs 3, doubles 4 and
		// singles 1 add 2+1+0+1=4.
		int safeB = 0, maxB = 0, safeR = 0, maxR = 0;
		int singles = 0, doubles = 0, pairs = 0, free = 0;

		for (int j = Board3.width; --j >= 0;)
			for (int i = Board3.height; --i >= 0;) {
				cellMarks[i][j] = 0;
				if (board.cells[i][j] == 0) free++;
			}

		// Check Blue
		for (int j = Board3.width; --j >= 0;) {
			int old = -1, olds = -1;
			// old and olds hold the row of the last counted pair, so a pair overlapping it (one
			// row above) is skipped; a run of 3 free cells in a column adds 1 to maxB, and a run
			// of 4 adds 2.
			for (int i = Board3.height - 1; --i >= 0;) {
				if (board.cells[i][j] == 0 && board.cells[i + 1][j] == 0) {

					if (old != i + 1) {
						maxB++;
						old = i;
					}
					
					// A pair is safe when the cells beside both of its cells, in each neighbouring
					// column, are occupied or off the board, so no horizontal pair can cover it.
					if (olds != i + 1 && 
							(j - 1 < 0 || (board.cells[i][j - 1] != 0 && board.cells[i + 1][j - 1] != 0)) &&
							(j + 1 >= Board3.width || (board.cells[i][j + 1] != 0 && board.cells[i + 1][j + 1] != 0)) ) {
						safeB++;
						olds = i;
						
						// Mark cells as reachable
						cellMarks[i][j] = SOLO_MARK;
						cellMarks[i + 1][j] = SOLO_MARK;
					}
				}
			}
		}

		// Mark free cell pairs that are not yet safe
		for (int j = Board3.width; --j >= 0;)
			for (int i = Board3.height - 1; --i >= 0;) {
				// Skips pairs that are already safe-marked or not fully free.
				if (cellMarks[i][j] > 0 ||
						cellMarks[i + 1][j] > 0 ||
						board.cells[i][j] != 0 || 
						board.cells[i + 1][j] != 0)
					continue;

				// If the left column is off the board or blocked beside this pair, or the right
				// column already holds a PAIR mark beside it, the pair becomes a QUAD and counts
				// as a double; otherwise it and the two cells to its left are PAIR-marked as one
				// pair.
				if (j <= 0 || board.cells[i][j - 1] != 0 || board.cells[i + 1][j - 1] != 0 ||
						(j + 1 < Board3.width && (cellMarks[i][j + 1] == PAIR_MARK || cellMarks[i + 1][j + 1] == PAIR_MARK)) ) {
					cellMarks[i][j] = QUAD_MARK;
					cellMarks[i + 1][j] = QUAD_MARK;
					doubles++;
				} else {
					cellMarks[i][j] = PAIR_MARK;
					cellMarks[i + 1][j] = PAIR_MARK;
					cellMarks[i][j - 1] = PAIR_MARK;
					cellMarks[i + 1][j - 1] = PAIR_MARK;
					pairs++;
				}
			}

		// Convert Doubles into Singles
		for (int j = Board3.width; --j >= 0;)
			for (int i = Board3.height - 1; --i >= 0;)
				if (cellMarks[i][j] == QUAD_MARK && cellMarks[i + 1][j] == QUAD_MARK && 
						(j - 1 < 0 || (cellMarks[i][j - 1] <= 0 && cellMarks[i + 1][j - 1] <= 0)) && 
						(j + 1 >= Board3.width || (cellMarks[i][j + 1] <= 0 && cellMarks[i + 1][j + 1] <= 0)) ) {
					// A QUAD pair whose neighbouring columns are off the board or hold no positive
					// mark becomes TRIPLE, which moves one count from doubles to singles.
					cellMarks[i][j] = TRIPLE_MARK;
					cellMarks[i + 1][j] = TRIPLE_MARK;
					singles++;
					doubles--;
				}

		// Roughly evaluate
		safeB += (2 * (pairs / 2)) + (doubles / 3) + (singles / 2) + 
			(doubles % 3 != 0 && singles % 2 != 0 ? 1 : 0);

		// Reset
		singles = 0; doubles = 0; pairs = 0;

		// Check Red
		for (int i = Board3.height; --i >= 0;) {
			// The same scan runs along each row for horizontal pairs (columns j and j+1), with the
			// rows above and below as the neighbours.
			int old = -1, olds = -1;
			for (int j = Board3.width - 1; --j >= 0;) {
				if (board.cells[i][j] == 0 && board.cells[i][j + 1] == 0) {
					if (old != j + 1) {
						maxR++;
						old = j;
					}
					
					if (olds != j + 1 && 
							(i - 1 < 0 || (board.cells[i - 1][j] != 0 && board.cells[i - 1][j + 1] != 0)) && 
							(i + 1 >= Board3.height || (board.cells[i + 1][j] != 0 && board.cells[i + 1][j + 1] != 0)) ) {
						
						safeR++;
						olds = j;
						
						// Mark cells as reachable
						cellMarks[i][j] = NEG_SOLO_MARK;
						cellMarks[i][j + 1] = NEG_SOLO_MARK;
					}
				}
			}
		}

		// Mark free cell pairs that are not yet safe
		for (int i = Board3.height; --i >= 0;)
			for (int j = Board3.width - 1; --j >= 0;) {
				// Only red marks block here; blue's positive marks count as free and get
				// overwritten.
				if (cellMarks[i][j] < 0 || cellMarks[i][j + 1] < 0 ||
						board.cells[i][j] != 0 || 
						board.cells[i][j + 1] != 0)
					continue;

				// Mirrors the blue rule, with the row above in place of the left column and the
				// row below in place of the right; the PAIR branch marks the row above.
				if (i <= 0 || board.cells[i - 1][j] != 0 || board.cells[i - 1][j + 1] != 0 ||
						(i + 1 < Board3.height && (cellMarks[i + 1][j] == NEG_PAIR_MARK || cellMarks[i + 1][j + 1] == NEG_PAIR_MARK)) ) {
					cellMarks[i][j] = NEG_QUAD_MARK;
					cellMarks[i][j + 1] = NEG_QUAD_MARK;
					doubles++;
				} else {
					cellMarks[i - 1][j] = NEG_PAIR_MARK;
					cellMarks[i - 1][j + 1] = NEG_PAIR_MARK;
					cellMarks[i][j] = NEG_PAIR_MARK;
					cellMarks[i][j + 1] = NEG_PAIR_MARK;
					pairs++;
				}
			}

		// Convert Doubles into Singles
		for (int i = Board3.height; --i >= 0;)
			for (int j = Board3.width - 1; --j >= 0;)
				if (cellMarks[i][j] == NEG_QUAD_MARK && cellMarks[i][j + 1] == NEG_QUAD_MARK && 
						(i - 1 < 0 || (cellMarks[i - 1][j] >= 0 && cellMarks[i - 1][j + 1] >= 0)) && 
						(i + 1 >= Board3.height || (cellMarks[i + 1][j] >= 0 && cellMarks[i + 1][j + 1] >= 0)) ) {
					// Blue's positive marks count as empty when checking the neighbouring rows.
					cellMarks[i][j] = NEG_TRIPLE_MARK;
					cellMarks[i][j + 1] = NEG_TRIPLE_MARK;
					doubles--;
					singles++;
				}

		// Roughly evaluate
		safeR += (2 * (pairs / 2)) + (doubles / 3) + (singles / 2) + 
			(doubles % 3 != 0 && singles % 2 != 0 ? 1 : 0);

		// Each safe pair of the opponent reserves two free cells, so possible moves are capped at
		// half of what remains: with 20 free cells and safeR 3, maxB is at most (20-6)/2 = 7.
		maxB = Math.min(maxB, (free - 2 * safeR) / 2); 
		maxR = Math.min(maxR, (free - 2 * safeB) / 2);

		// Check ending condition
		if (safeB > maxR || (lastturn == 1 && safeB == maxR)) {
			// Blue wins if its safe moves exceed every red move still possible, or equal them when
			// lastturn is 1; red's test below mirrors this with lastturn -1.
			return 10000;
		}
 
		if (safeR > maxB || (lastturn == -1 && safeR == maxB)) {
			return -10000;
		}

		// The safe-move difference weighs 100 and the possible-move difference 10: safeB 4, safeR
		// 2, maxB 9, maxR 7 gives 200+20=220 before Game.scoreOffset().
		return ((maxB - maxR) * 10) + ((safeB - safeR) * 100) + Game.scoreOffset();
	}

}
