/**
 * Evaluator which takes clustering into account.
 */
public class ClusterEvaluator extends MobilityEvaluator {

	/** Transposition tables which stores evaluation information. **/
	private TranspositionTable cache = new TranspositionTable();

	/** Bonus for a full 2x2 block. **/
	private static final int BLOCK_BONUS = 500;

	/** Bonus for three stones of a 2x2 block or a diagonally linked pair. **/
	private static final int PAIR_BONUS = 250;

	/** Used with MIN_WINDOW to find the end of the block window. **/
	private static final int MIN_GROUP = 2;

	/** Offset of the block window before the centre of mass. **/
	private static final int MIN_WINDOW = 2;
	
	private static final int MIN_SCORE = 0;

	/**
	 * Evaluation Score = Score(player1) - Score(oponent) + position bonus.
	 * Score rewards compact groups near the centre, piece square values
	 * and 2x2 blocks.
	 */
	@Override
	public final int evaluate(Board3 board, int lastturn) {
		// Each side's score is cached under that side's own hash, so an unchanged side reuses its
		// score. A lookup of 11111111 counts as a miss.
		int staticValue_B = cache.lookup(board.hashSide1);
		if (tracing || staticValue_B == 11111111) {
			staticValue_B = groupScore(board, board.plusPieces, board.plusPieceCount, 1);
			cache.store(board.hashSide1, staticValue_B);
		}

		int staticValue_R = cache.lookup(board.hashSide2);
		if (tracing || staticValue_R == 11111111) {
			staticValue_R = groupScore(board, board.minusPieces, board.minusPieceCount, -1);
			cache.store(board.hashSide2, staticValue_R);
		}

		return (staticValue_B - staticValue_R) +Game.scoreOffset();
	}

	private static final int SCORE_SCALE = 10000;
	
	/**
	 * Adds a compactness term around the centre of mass, the nearness of that centre to (3.5,
	 * 3.5), and the square weights. After the integer cast it adds the shape bonuses for cells
	 * equal to side.
	 */
	private static int groupScore(Board3 board, Piece[] list, int n, int side) {
		int SomPos_row = 0, SomPos_col = 0, centre = 0;
		byte[][] space = board.cells;
		int i = n;
		while (--i >= 0) {
			Piece p = list[i];
			SomPos_row += p.row;
			SomPos_col += p.col;
			centre += PIECE_WEIGHTS[p.index];
		}

		double Gem_row = (double) SomPos_row / n;
		double Gem_col = (double) SomPos_col / n;
		double Avg_Distance = 1;
		int construct = 0;

		// With MIN_GROUP at 2 the window is ceil(mean - 2) to ceil(mean). A row mean of 3.4 gives
		// rows 2 to 4.
		int begin_row = (int) Math.ceil(Gem_row - MIN_WINDOW);
		int end_row = (int) Math.ceil(Gem_row + MIN_GROUP - 2);
		int begin_col = (int) Math.ceil(Gem_col - MIN_WINDOW);
		int end_col = (int) Math.ceil(Gem_col + MIN_GROUP - 2);

		i = n;
		while (--i >= 0) {
			int row = list[i].row;
			int col = list[i].col;
			double difrow = Math.abs(row - Gem_row);
			double difcol = Math.abs(col - Gem_col);
			double distance;

			// Chebyshev distance less one. Only values above 1 are summed, so a piece 2.6 rows
			// away adds 1.6 and nearer pieces add nothing.
			if (difrow > difcol)
				distance = difrow - 1.0;
			else
				distance = difcol - 1.0;

			if (distance > 1.0)
				Avg_Distance = Avg_Distance + distance;

			// row < 7 and col < 7 keep row + 1 and col + 1 in range. Three own cells in the 2x2
			// square anchored here earn PAIR_BONUS, and four earn BLOCK_BONUS.
			if (row >= begin_row && row <= end_row && col >= begin_col && row < 7) {
				if (col <= end_col && col < 7) {
					int counter = 0;
					if (space[row][col] == side)
						counter += 1;
					if (space[row][col + 1] == side)
						counter += 1;
					if (space[row + 1][col] == side)
						counter += 1;
					if (space[row + 1][col + 1] == side)
						counter += 1;
					if (counter > 2) {
						if (counter == 3)
							construct = construct + PAIR_BONUS;
						else
							construct = construct + BLOCK_BONUS;
					}
				}

				// Pays PAIR_BONUS when the 2x2 square to the left is own everywhere but its
				// top-left cell.
				if (col - 1 >= 0 && col - 1 >= begin_col && col - 1 <= end_col && space[row][col] == side && space[row + 1][col] == side && space[row][col - 1] != side && space[row + 1][col - 1] == side) {
					construct = construct + PAIR_BONUS;
				}
			}
		}

		// Beyond nine pieces, n - 9 is taken off first. Twelve pieces with a sum of 5 give 2/12,
		// about 0.17.
		if (n > 9)
			Avg_Distance = (Avg_Distance - (n - 9)) / n;
		else
			Avg_Distance = Avg_Distance / n;

		
		
		double center_value = 12.25 - Math.pow((3.5 - Gem_row), 2) - Math.pow((3.5 - Gem_col), 2);
		// 10000 / (avg + 1) dominates: avg 0.75 gives about 5714.
		return  ((int) (SCORE_SCALE*(1.0 / (Avg_Distance + 1)) + center_value + centre)) + construct;
	}

	/**
	 * Only border indices 0 to 7, 56 to 63 and both ends of each row of eight get -20. All other
	 * indices stay 0.
	 */
	private static final int[] PIECE_WEIGHTS = new int[64];

	static {
		PIECE_WEIGHTS[0] = -20;
		PIECE_WEIGHTS[1] = -20;
		PIECE_WEIGHTS[2] = -20;
		PIECE_WEIGHTS[3] = -20;
		PIECE_WEIGHTS[4] = -20;
		PIECE_WEIGHTS[5] = -20;
		PIECE_WEIGHTS[6] = -20;
		PIECE_WEIGHTS[7] = -20;
		PIECE_WEIGHTS[8] = -20;
		PIECE_WEIGHTS[15] = -20;
		PIECE_WEIGHTS[16] = -20;
		PIECE_WEIGHTS[23] = -20;
		PIECE_WEIGHTS[24] = -20;
		PIECE_WEIGHTS[31] = -20;
		PIECE_WEIGHTS[32] = -20;
		PIECE_WEIGHTS[39] = -20;
		PIECE_WEIGHTS[40] = -20;
		PIECE_WEIGHTS[47] = -20;
		PIECE_WEIGHTS[48] = -20;
		PIECE_WEIGHTS[55] = -20;
		PIECE_WEIGHTS[56] = -20;
		PIECE_WEIGHTS[57] = -20;
		PIECE_WEIGHTS[58] = -20;
		PIECE_WEIGHTS[59] = -20;
		PIECE_WEIGHTS[60] = -20;
		PIECE_WEIGHTS[61] = -20;
		PIECE_WEIGHTS[62] = -20;
		PIECE_WEIGHTS[63] = -20;
	}

}
