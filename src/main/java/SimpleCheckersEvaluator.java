public final class SimpleCheckersEvaluator extends Evaluator {
  private final long[] hashCache = new long[65536];

  private void storeCached(long HashValue, int value) {
    // The slot comes from the low 16 hash bits, and the upper 48 bits act as the key. Values
    // outside -10000 to 55535 do not round-trip, and evaluate here does not clamp its result.
    hashCache[(int)(HashValue & 0xFFFF)] = (HashValue & 0xFFFFFFFFFFFF0000L) | (value + 10000);
  }

  private int loadCached(long HashValue) {
    long value;

    // A mismatch returns the miss code 11111111.
    if (((value = hashCache[(int)(HashValue & 0xFFFF)]) >> 16) == (HashValue >> 16))
      return (int)(value & 0xFFFF) - 10000;
    else
      return 11111111;
  }

  private static final int[] runWeights  = {0, 25, 75, 150, 200, 250, 300, 350, 400, 450}; // penalty by length of a run of empty columns

  private static final int bottomMask = 255;

  public SimpleCheckersEvaluator() {
    for (int index = 65536; --index >= 0; ) {
      /* initialise the hash keys */
      hashCache[index] = 11111111;
    }

    // Seven weights. Index 0 is used both for the formation scale and for material.
    weights = new double[] {1, 1, 1, 1, .5, 1, 1};
    features = new double[weights.length];
  }

  @Override
  public final int evaluate(Board3 game_board, int lastturn) {
    int eval = 0;
    int staticValue_B = 0;
    int staticValue_W = 0;

    if (tracing) {
      for (int index = features.length; --index >= 0; ) {
        features[index] = 0;
      }
    }

    // While collecting, cached results are ignored so that features are recomputed.
    if ((eval = loadCached(game_board.hash)) != 11111111 && !tracing)
      return eval;

    // Each side's formation is cached under that side's own hash, independent of the opponent.
    if (((staticValue_B = loadCached(game_board.hashSide1)) == 11111111) || tracing) {
      staticValue_B = scoreFormation(game_board, 1);
      storeCached(game_board.hashSide1, staticValue_B);
    }
    if (((staticValue_W = loadCached(game_board.hashSide2)) == 11111111) || tracing) {
      staticValue_W = scoreFormation(game_board, -1);
      storeCached(game_board.hashSide2, staticValue_W);
    }

    int nP = 0;

    // generate scores for runners
    for (int index = game_board.plusPieceCount; --index >= 0; ) {
      Piece dam;
      // Runners are the pieces in the far half, short of the goal row (distance 0).
      if (((dam = game_board.plusPieces[index]).row >= 4 && dam.row < Board3.maxCol)) {
        nP += scoreRunway(game_board, 1, game_board.plusPieces[index].row, game_board.plusPieces[index].col);
      }
    }
    for (int index = game_board.minusPieceCount; --index >= 0; ) {
      Piece dam;
      if (((dam = game_board.minusPieces[index]).row <= 3 && dam.row > 0)) {
        nP -= scoreRunway(game_board, -1, game_board.minusPieces[index].row, game_board.minusPieces[index].col);
      }
    }

    // Material is worth 1000 points per piece here, against 200 in CheckersEvaluator.
    features[0] = 1000 * (game_board.plusPieceCount - game_board.minusPieceCount);
    features[1] = nP;

    // formation difference between the sides
    int score = (staticValue_B - staticValue_W) + (int)(features[0]* weights[0] + features[1]* weights[1]);
    // The full tempo bonus is added, unlike the quarter used in CheckersEvaluator.
    score += nextRandom(); // bonus for having turn of play

    storeCached(game_board.hash, score);
    return score;
  }

	/** Scores runs of columns in which the side's bits are empty.
	 * 
	 * @param game_board   the position to score
	 * @param side      The side to score
	 * @return the score for the side
	 */

	private int scoreFormation(Board3 game_board, int side) {

		int vertical = 0;
		int counter = 0; // empty column counter

		if (side == 1) {
			for (int index = Board3.width; --index >= 0;) {

				// The low 8 bits hold side 1's cells in a column word.
				if ((game_board.colBits[index] & bottomMask) == 0) // if the low bits are empty
					counter++; // count 1 more
				else {
					if (counter > 0) { // if there was a previous empty run
						vertical -= runWeights[counter]; // subtract the run penalty
						counter = 0; // reset counter
					}
				}
			}
			if (counter > 0) vertical -= runWeights[counter]; // close a run ending at the last column
		}
		else {
			for (int index = Board3.width; --index >= 0;) {

				// The bits above Board3.width hold side -1's cells.
				if ((game_board.colBits[index] >>> Board3.width) == 0) // if the high bits are empty
					counter++; // count 1 more
				else {
					if (counter > 0) { // if there was a previous empty run
						vertical -= runWeights[counter]; // subtract the run penalty
						counter = 0; // reset counter
					}
				}
			}
			if (counter > 0) vertical -= runWeights[counter]; // close a run ending at the last column
		}

    if (tracing) {
      features[0] += side * vertical;
      features[2] += 0;
    }
    
    return (int)(vertical * weights[0]);
  }

	/** Scores clear paths to the opposition back row. Returns a score for the piece with the given side and coordinates.
	 *    
	 * @param game_board   the position to score
	 * @param side      The side to score, +1 or -1
	 * @return the score for the side
	 */
	private final static int scoreRunway(Board3 game_board, int side, int row, int col) {
		int[] Vertical_Bit_Lines = game_board.colBits;
		int nearProm = 0; // escape able score

		if (side == 1) {
			int dist = Board3.maxCol - row; // distance to prom
			int begin_col = col - dist;
			int end_col = col;

			if (begin_col < 0) begin_col = 0;

			// Keeps candidate + dist within the last column.
			if (end_col > row) end_col = row;

			for (int candidate = begin_col; candidate <= end_col; candidate++) {
				int construct = 0;

				for (int lineCol = candidate; lineCol <= candidate + dist; lineCol++)
					construct += Vertical_Bit_Lines[lineCol] >>> (Board3.width + row);

				if (construct == 0) // if all squares available
					nearProm += 500 / dist; // add a bonus decaying with distance
			}
		} else {
			int dist = row; // distance to prom
			int begin_col = col - dist;
			int end_col = col;

			if (begin_col < 0) begin_col = 0;

			// Keeps candidate + row within the last column.
			if (end_col > Board3.maxCol - row) end_col = Board3.maxCol - row;

			for (int candidate = begin_col; candidate <= end_col; candidate++) {
				int construct = 0;

				for (int lineCol = candidate; lineCol <= candidate + dist; lineCol++)
					construct += Vertical_Bit_Lines[lineCol] & ((1 << (row + 1)) - 1);

				if (construct == 0) // if all squares available
					nearProm += 500 / dist; // add a bonus decaying with distance
			}
		}
		if (nearProm > 500) nearProm = 500;

		return nearProm;
	}
}
