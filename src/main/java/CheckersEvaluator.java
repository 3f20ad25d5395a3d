/**
 * An evaluator for Checkers.
 * 
 * The evaluation combines material, formations, runners and advancement, and
 * returns a decisive score when one side threatens an unstoppable promotion.
 */
public class CheckersEvaluator extends Evaluator {
  /**
   * A cache for evaluation and formation scores.
   */
  private final long[] hashCache = new long[65536];

  /**
   * Selects the low eight bits of a colBits entry. scoreFormation and the pair scoring read this
   * half for side 1, and read the bits above Board3.width for side -1.
   */
  private static final int bottomMask = 255;

  /**
   * The slot is the low 16 bits of the key. The slot keeps the upper 48 key bits as a tag and
   * value + 10000 in its low 16 bits, so a stored value must lie in -10000..55535. A later store
   * to the same slot overwrites the earlier one.
   */
  private void storeCached(long HashValue, int value) {
    hashCache[(int)(HashValue & 0xFFFF)] = (HashValue & 0xFFFFFFFFFFFF0000L) | (value + 10000);
  }

  /**
   * Returns the stored value only when the slot's tag matches the key's upper bits. Otherwise it
   * returns the sentinel 11111111, which callers test for a miss.
   */
  private int loadCached(long HashValue) {
    long value;

    if (((value = hashCache[(int)(HashValue & 0xFFFF)]) >> 16) == (HashValue >> 16))
      return (int)(value & 0xFFFF) - 10000;
    else
      return 11111111;
  }

  /**
   * Penalties for runs of empty columns, indexed by run length.
   */
  private static final int[]  runWeights  = {0, 25, 75, 150, 200, 250, 300, 350, 400, 450};

  /**
   * A score table for adjacent occupied cells in vertical lines.
   */
  private static final byte adjacentPairs[] = new byte[256];

  static {
    // Builds the table for every 8-bit pattern, adding one for each bit index i where bits i and
    // i+1 are both set. For example, 0b00000111 gives 2, 0b00000101 gives 0 and 255 gives 7.
    for (int pattern = 256; --pattern >= 0; ) {
      for (int index = 7; --index >= 0; ) {
        if ((pattern >> index & 1) == 1 && (pattern >> (index + 1) & 1) == 1)
          ++adjacentPairs[pattern];
      }
    }
  }

  /**
   * Clears the cache and sets the feature weights.
   */
  public CheckersEvaluator() {
    // Fills every slot with the sentinel before any lookup.
    for (int index = 65536; --index >= 0; ) {
      /* initialise the hash keys */
      hashCache[index] = 11111111;
    }
    // There are five weights, one per features slot. Weights 2 and 3 are applied inside
    // scoreFormation and the others here in evaluate.
    weights = new double[] {1, 1, 1, 1, 1};
    features = new double[weights.length];
  }

  /**
   * Returns the current evaluation score.
   * 
   * @param game_board
   *          the position to evaluate
   * @param lastturn
   * @return the evaluation score
   */
  @Override
  public final int evaluate(Board3 game_board, int lastturn) {
    int eval = 0;
    int staticValue_B = 0;
    int staticValue_W = 0;

    // When tracing, the features are rebuilt from zero and the cache hit below is skipped, so
    // every term is recomputed.
    if (tracing) {
      for (int index = features.length; --index >= 0; ) {
        features[index] = 0;
      }
    }

    if ((eval = loadCached(game_board.hash)) != 11111111 && !tracing)
      return eval;

    // Keeps the highest threat code among side 1 pieces. Since 4 is the largest code, the loop
    // stops once it is found.
    int countBlack = 0;
    for (int index = game_board.plusPieceCount; --index >= 0;) {
      int threat = scoreEndangeredWhite(game_board, game_board.plusPieces[index].row, game_board.plusPieces[index].col);
      countBlack = (threat > countBlack) ? threat : countBlack;
      if (countBlack > 3) 
        break;   // one top threat is enough
    }
    int countWhite = 0;
    for (int index = game_board.minusPieceCount; --index >= 0;) {
      int threat = scoreEndangeredBlack(game_board, game_board.minusPieces[index].row, game_board.minusPieces[index].col);
      countWhite = (threat > countWhite) ? threat : countWhite;
      if (countWhite > 3) 
        break;
    }
    
    // Any difference in the best threat codes decides the position at once, returning ±5000 before
    // material or formation are counted. These early returns are not stored in the cache.
    int sum = countBlack - countWhite;
    if (sum > 0) // black has the stronger promotion threat
      return 5000;
    if (sum < 0)
      return -5000;

    // Each side's formation score is cached under its own side hash, so any position sharing that
    // side's layout can reuse it. Tracing forces recomputation so that scoreFormation fills
    // features 2 and 3.
    if (((staticValue_B = loadCached(game_board.hashSide1)) == 11111111) || tracing) {
      staticValue_B = scoreFormation(game_board, 1);
      storeCached(game_board.hashSide1, staticValue_B);
    }
    if (((staticValue_W = loadCached(game_board.hashSide2)) == 11111111) || tracing) {
      staticValue_W = scoreFormation(game_board, -1);
      storeCached(game_board.hashSide2, staticValue_W);
    }

    // nP sums runner bonuses as side 1 minus side -1. aV_B and aV_W weight each piece by 2 to the
    // power of its progress, so a side 1 piece on row 5 adds 32 and one on row 1 adds 2.
    int nP = 0;
    int aV_W = 0;
    int aV_B = 0;

    // generate scores for runners and advancement
    for (int index = game_board.plusPieceCount; --index >= 0;) {
      Piece piece = game_board.plusPieces[index];
      aV_B += 1 << piece.row;
      // Only side 1 pieces from row 4 up to one short of the last row count as runners. This also
      // keeps the distance inside scoreRunway at least 1, so its divisions are safe.
      if (piece.row >= 4 && piece.row < Board3.maxCol)
        nP += scoreRunway(game_board, 1, game_board.plusPieces[index].row, game_board.plusPieces[index].col);
    }
    for (int index = game_board.minusPieceCount; --index >= 0;) {
      Piece piece = game_board.minusPieces[index];
      aV_W += 1 << (Board3.maxCol - piece.row);
      // Mirrors the side 1 case: side -1 runners sit on rows 1 to 3, never on row 0.
      if (piece.row <= 3 && piece.row > 0)
        nP -= scoreRunway(game_board, -1, game_board.minusPieces[index].row, game_board.minusPieces[index].col);
    }

    // Material counts 200 per piece of difference, so 5 pieces against 3 gives 400.
    features[0] = 200 * (game_board.plusPieceCount - game_board.minusPieceCount);
    features[1] = nP;
    features[4] = aV_B - aV_W;
    
    // formation difference between the sides
    int score = ((staticValue_B - staticValue_W) + (int)(features[0]* weights[0] + features[1]* weights[1] + features[4]* weights[4])); // bonus for running
    // Adds a quarter of nextRandom(); the integer division truncates toward zero.
    score += nextRandom()/4; // bonus for having turn of play

    // Clamping to ±9500 keeps the cached value plus 10000 inside the 16 bits that storeCached
    // keeps.
    if (score > 9500) 
      score = 9500;
    else if (score < -9500) 
      score = -9500;

    storeCached(game_board.hash, score);

    return score;
  }

	/**
	 * Charges a penalty for each run of adjacent columns holding none of the side's bits, and adds
	 * ten points per pair of neighbouring set bits in each column half. For example, runs of 2 and
	 * 1 empty columns give -75 - 25 = -100.
	 */
	private int scoreFormation(Board3 game_board, int side) {

		int vertical = 0;
		// counter holds the length of the current run of empty columns. A run may be at most 9
		// long, the last index of runWeights.
		int counter = 0; // empty column counter

		// penalty for runs of empty columns
		if (side == 1) {
			for (int index = Board3.width; --index >= 0;) {
				if ((game_board.colBits[index] & bottomMask) == 0) // if the low bits are empty
					counter++;
				else {
					// A non-empty column ends the current run, charging its penalty once and
					// starting a new count.
					if (counter > 0) {
						vertical -= runWeights[counter];
						counter = 0;
					}
				}
			}
			// Charges a run that reaches column 0, which the loop itself never closes.
			if (counter > 0) vertical -= runWeights[counter];
		} else {
			for (int index = Board3.width; --index >= 0;) {
				if ((game_board.colBits[index] >>> Board3.width) == 0) // if the high bits are empty
					counter++;
				else {
					if (counter > 0) {
						vertical -= runWeights[counter];
						counter = 0;
					}
				}
			}
			if (counter > 0) vertical -= runWeights[counter];
		}
		
    int pairSum = 0;
    final int[] colBits = game_board.colBits;

    if (side > 0) {
      for (int index = Board3.width; --index >= 0; )
        pairSum += adjacentPairs[(colBits[index] & bottomMask)];
    }
    else {
      // The shifted high half must be below 256 to index adjacentPairs.
      for (int index = Board3.width; --index >= 0; )
        pairSum += adjacentPairs[(colBits[index] >> Board3.width)];
    }

    final int pairScore = 10 * pairSum;

    // Features are signed by side, so side 1 adds and side -1 subtracts, building the difference
    // between the sides across both calls.
    if (tracing) {
      features[2] += side * pairScore;
      features[3] += side * vertical;
    }
    
    return (int)(vertical * weights[3] + pairScore * weights[2]);
  }

	/**
	 * Counts windows of dist + 1 adjacent columns, each starting at or left of the piece, that
	 * hold no opposing bit in the rows from the piece to the promotion row. Each clear window adds
	 * 500 / dist; with dist 2, two clear windows already reach the cap.
	 */
	private final static int scoreRunway(Board3 game_board, int side, int row, int col) {
		int[] Vertical_Bit_Lines = game_board.colBits;
		int nearProm = 0; // escape able score

		if (side == 1) {
			int dist = Board3.maxCol - row; // distance to prom
			int begin_col = col - dist;
			int end_col = col;

			if (begin_col < 0) begin_col = 0;

			// Capping end_col at row keeps candidate + dist at most Board3.maxCol, so every window
			// stays inside colBits.
			if (end_col > row) end_col = row;

			for (int candidate = begin_col; candidate <= end_col; candidate++) {
				int construct = 0;

				for (int lineCol = candidate; lineCol <= candidate + dist; lineCol++)
					construct += Vertical_Bit_Lines[lineCol] >>> (Board3.width + row);

				if (construct == 0) nearProm += 500 / dist;
			}

			// or having ability to chase (a diagonal adjacent)
			if ((col == 0 || game_board.cells[row + 1][col - 1] != -1) && (col == Board3.maxCol || game_board.cells[row + 1][col + 1] != -1)) nearProm += 100 / dist;
		} else {
			int dist = row; // distance to prom
			int begin_col = col - dist;
			int end_col = col;

			if (begin_col < 0) begin_col = 0;

			// For side -1, dist equals row, so capping end_col at maxCol - row keeps candidate +
			// dist on the board.
			if (end_col > Board3.maxCol - row) end_col = Board3.maxCol - row;

			for (int candidate = begin_col; candidate <= end_col; candidate++) {
				int construct = 0;

				for (int lineCol = candidate; lineCol <= candidate + dist; lineCol++)
					construct += Vertical_Bit_Lines[lineCol] & ((1 << (row + 1)) - 1);

				if (construct == 0) nearProm += 500 / dist;
			}

			// or having ability to chase (a diagonal adjacent)
			if ((col == 0 || game_board.cells[row - 1][col - 1] != 1) && (col == Board3.maxCol || game_board.cells[row - 1][col + 1] != 1)) nearProm += 100 / dist;
		}

		// The cap limits one runner to 500, however many windows are clear.
		if (nearProm > 500) nearProm = 500;

		return nearProm;
	}

	// returns a promotion threat code for a side 1 piece on the given square
	private static int scoreEndangeredWhite(Board3 currentBoard, int row, int col) {
		// One row from promotion, the code is 4 if side 1 is to move. Otherwise it is 3 only when
		// neither forward diagonal holds a side -1 piece, and failing that it falls through to 0.
		if (row == Board3.maxCol - 1) { // one step from promotion

			if (currentBoard.sideToMove == 1) return 4; // go immediately for promotion.

			if ((col == 0 || currentBoard.cells[row + 1][col - 1] != -1) && (col == Board3.maxCol || currentBoard.cells[row + 1][col + 1] != -1)) 
				return 3;
		}

		// Two rows away, the piece qualifies if the last-row square ahead is empty and col is 1 or
		// maxCol-1 or a last-row square two columns off is empty. It also qualifies if the square
		// directly ahead and both last-row diagonal squares are empty. A qualifying piece scores 2
		// if side 1 is to move, otherwise 1 if its forward diagonals are free of side -1 pieces.
		if (row == Board3.maxCol - 2
				&& ((currentBoard.cells[Board3.maxCol][col] == 0
				&&(col == 1 
				|| col == Board3.maxCol - 1
				|| (col > 1 && currentBoard.cells[Board3.maxCol][col - 2] == 0)
				|| (col < Board3.maxCol - 1 && currentBoard.cells[Board3.maxCol][col + 2] == 0)))
				|| (currentBoard.cells[row + 1][col] == 0
				&& (col == 0 || currentBoard.cells[Board3.maxCol][col - 1] == 0)
				&& (col == Board3.maxCol || currentBoard.cells[Board3.maxCol][col + 1] == 0)))) 
		{
			if (currentBoard.sideToMove == 1) return 2;
			
			if ((col == 0 || currentBoard.cells[row + 1][col - 1] != -1) && (col == Board3.maxCol || currentBoard.cells[row + 1][col + 1] != -1)) 
				return 1;
		}

		return 0;
	}

	// returns a promotion threat code for a side -1 piece on the given square
	private static int scoreEndangeredBlack(Board3 currentBoard, int row, int col) {
		// Mirrors scoreEndangeredWhite for side -1, whose promotion row is 0, and returns the same
		// codes 0 to 4.
		if (row == 1) { // one step from promotion
			if (currentBoard.sideToMove == -1) return 4; // go immediately for promotion.

			// no opposing piece can capture on the diagonals
			if ((col == 0 || currentBoard.cells[0][col - 1] != 1) && (col == Board3.maxCol || currentBoard.cells[0][col + 1] != 1)) return 3;
		}

		// two steps from promotion with free squares ahead
		if (row == 2
				&& ((currentBoard.cells[0][col] == 0
				&&(col == 1 
				|| col == Board3.maxCol - 1
				|| (col > 1 && currentBoard.cells[0][col - 2] == 0)
				|| (col < Board3.maxCol - 1 && currentBoard.cells[0][col + 2] == 0)))
				|| (currentBoard.cells[1][col] == 0
				&& (col == 0 || currentBoard.cells[0][col - 1] == 0)
				&& (col == Board3.maxCol || currentBoard.cells[0][col + 1] == 0)))) 
		{
			if (currentBoard.sideToMove == -1) 
				return 2; // forced imminent promotion.
			if ((col == 0 || currentBoard.cells[1][col - 1] != 1) && (col == Board3.maxCol || currentBoard.cells[1][col + 1] != 1)) 
				return 1;
		}

		return 0;
	}

	/**
	 * Counts forward moves for a side 1 piece under the generator's rules: a diagonal onto any
	 * square without a side 1 piece, or straight only onto an empty one. Only targets that
	 * isSafeAhead accepts are counted. The piece must be below the last row, because row + 1 is
	 * indexed unchecked.
	 */
	private int countForwardMoves(Board3 currentBoard, int row, int col) {
		int mob = 0;

		if (col < Board3.maxCol
				&& currentBoard.cells[row + 1][col + 1] != 1
				&& isSafeAhead(currentBoard, row + 1, col + 1)) 
			mob++;

		if (col > 0
				&& currentBoard.cells[row + 1][col - 1] != 1
				&& isSafeAhead(currentBoard, row + 1, col - 1)) 
			mob++;

		if (currentBoard.cells[row + 1][col] == 0
				&& isSafeAhead(currentBoard, row + 1, col)) 
			mob++;

		return mob;
	}

	private static boolean isSafeAhead(Board3 currentBoard, int toRow, int toCol) {
		// A target is unsafe when a side -1 piece sits on either of its forward diagonals. The
		// edge and last-row tests keep the indices on the board.
		if ((toCol != 0 && toRow != Board3.maxCol)
				&& currentBoard.cells[toRow + 1][toCol - 1] == -1) return false;
		
		if ((toCol != Board3.maxCol && toRow != Board3.maxCol)
				&& currentBoard.cells[toRow + 1][toCol + 1] == -1) return false;

		return true;
	}

	/**
	 * Mirrors countForwardMoves for side -1 moving toward row 0, so the piece must be above row 0.
	 */
	private int countBackwardMoves(Board3 currentBoard, int row, int col) {
		int mob = 0;

		if (col < Board3.maxCol
				&& currentBoard.cells[row - 1][col + 1] != -1
				&& isSafeBehind(currentBoard, row - 1, col + 1)) 
			mob++;

		if (col > 0
				&& currentBoard.cells[row - 1][col - 1] != -1
				&& isSafeBehind(currentBoard, row - 1, col - 1)) 
			mob++;

		if (currentBoard.cells[row - 1][col] == 0
				&& isSafeBehind(currentBoard, row - 1, col)) 
			mob++;

		return mob;
	}

	/**
	 * A target is unsafe when a side 1 piece sits on either diagonal below it. Row 0 and the edge
	 * columns have no such square.
	 */
	private static boolean isSafeBehind(Board3 currentBoard, int toRow, int toCol) {
		if ((toCol != 0 && toRow != 0) && currentBoard.cells[toRow - 1][toCol - 1] == 1) return false;
		
		if (toCol != Board3.maxCol && toRow != 0 && currentBoard.cells[toRow - 1][toCol + 1] == 1) return false;
	
		return true;
	}

	/**
	 * Returns the raw adjacent-pair count for one side's half of each column, the same sum that
	 * scoreFormation multiplies by 10.
	 */
	private final static int scoreAdjacentPairs(Board3 game_board, int side) {
		int con = 0;
		int[] Vertical_Bit_Lines = game_board.colBits;

		if (side > 0)
			for (int index = Board3.width; --index >= 0;)
				con += adjacentPairs[(Vertical_Bit_Lines[index] & bottomMask)];
		else
			for (int index = Board3.width; --index >= 0;)
				con += adjacentPairs[(Vertical_Bit_Lines[index] >> Board3.width)];

		return con;
	}
}
