/**
 * Scores a Surakarta position as one side's material minus the other's, plus a clamped
 * line-pattern term, a side-to-move term and a little random noise. The static block fills level
 * tables by placing each accepted 12-bit pattern on row 0 of a 6 by 6 board and scoring both
 * sides' row-zero defence moves. scoreMobility then looks up each row, column and diagonal mask in
 * those tables. Totals are cached in a 65536-slot table under the full hash, and each side's
 * material under that side's own hash.
 */
public class BasicEvaluator2 extends Evaluator {

	private static final int BOARD_LAST = 9;
	private static final int FOUR = 4;
	private static final int FIVE = 5;

	/**
	 * Level L holds 1 << (L + 8) entries, enough for any pattern whose two 6-bit halves are each
	 * below 1 << (L + 2).
	 */
	private static final short[][] PATTERN_DB = new short[FIVE][];

	private final long[] hashTable;
	/**
	 * 36 entries that read the same from either end; each value is multiplied by 10 when scored.
	 */
	private final int[] PIECE_VALUES = { 3, 9, 9, 9, 9, 3, 10, 11, 10, 10, 11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 10, 10, 11,
			10, 3, 9, 9, 9, 9, 3 };

	private static final short[][] PATTERN_WEIGHTS;
	private static final short[] EDGE_WEIGHTS;

	static {

		long hulp = System.currentTimeMillis();
		Board3.setDimensions(FIVE + 1, FIVE + 1);
		MoveGenerator2 gen = new MoveGenerator2();

		// pre-allocate space for the pattern database
		for (int i = 1; i < FIVE + 1; i++)
			PATTERN_DB[i - 1] = new short[1 << (i + 7)];

		// Fill the pattern database from every possible first-row pattern
		Board3 board = new Board3(gen, new SurakartaGame());
		// accumulatePatterns reads the low 6 bits of i as one side's stones and the bits above as
		// the other's.
		for (int i = (1 << 12); --i >= 0;) {

			if (Board3.isSpanEmpty(i, FIVE + 1)) {
				board.clearCells();
				byte[] row = board.cells[0];
				for (int col = FIVE + 1; --col >= 0;)
					row[col] = Board3.pieceAt(i, col, FIVE + 1);

				board.reset(1);
				accumulatePatterns(gen.generateDefenses(board, 1), i, 1);
				accumulatePatterns(gen.generateDefenses(board, -1), i, -1);
			}
		}

		Log.logLine("Surakarta Eval Time: " + (System.currentTimeMillis() - hulp));
		Log.logLine("6");
		PATTERN_WEIGHTS = PATTERN_DB;
		// Level 4 has 4096 entries, so any full 12-bit line mask can index it.
		EDGE_WEIGHTS = PATTERN_DB[BOARD_LAST - FIVE];

		hulp = System.currentTimeMillis();
		Log.logLine("PatternDatabase Time: " + (System.currentTimeMillis() - hulp));
	}

	public BasicEvaluator2() {

		// 11111111 marks an empty hash table entry
		hashTable = new long[1 << 16];
		for (int i = (1 << 16); --i >= 0;)
			hashTable[i] = 11111111L;

		weights = new double[] { 01, 01, 01 };
		features = new double[weights.length];
	}

	private void storeHash(long hash, int value) {

		// The low 16 hash bits pick the slot and are replaced by value + 10000, so a value only
		// round-trips while it lies in -10000..55535.
		hashTable[((int) hash) & ((1 << 16) - 1)] = (hash & ~((1 << 16) - 1)) | (value + 10000);
	}

	private int loadHash(long hash) {

		long value = hashTable[((int) hash) & ((1 << 16) - 1)];
		if (value >> 16 == hash >> 16)
			return (int) (value & ((1 << 16) - 1)) - 10000;
		return 11111111;
	}

	/**
	 * Evaluate the board position using either table look-up or hand crafted
	 * evaluation functions.
	 * 
	 * @param b
	 *            the board, already filled with a position (i.e. with some
	 *            pieces).
	 * @param lastturn
	 *            the side of the last turn.
	 * @return Evaluation Score of the board.
	 */
	@Override
	public final int evaluate(Board3 b, int lastturn) {

		if (tracing) {
			for (int k = features.length; --k >= 0;)
				features[k] = 0; // reset features for tracing
		}

		int eval, staticPlus, staticMinus;
		// Tracing bypasses the cache so that the features are recomputed.
		if ((eval = loadHash(b.hash)) != 11111111 && !tracing)
			return eval;

		// The material score reads only that side's pieces, so it stays valid while just the
		// opponent's pieces change.
		if ((staticPlus = loadHash(b.hashSide1)) == 11111111 || tracing) {

			staticPlus = scoreLinePieces(b.plusPieces, b.plusPieceCount, +1);
			storeHash(b.hashSide1, staticPlus);
		}
		if ((staticMinus = loadHash(b.hashSide2)) == 11111111 || tracing) {

			staticMinus = scoreLinePieces(b.minusPieces, b.minusPieceCount, -1);
			storeHash(b.hashSide2, staticMinus);
		}

		scoreMobility(b);

		features[2] = lastturn == 1 ? -15 : 15;

		// The sum is stored unclamped. nextRandom() / 4 truncates toward zero, so 7 gives 1 and -7
		// gives -1.
		eval = staticPlus - staticMinus
				+ ((int) (weights[1] * features[1] + weights[2] * features[2])
						+ nextRandom() / 4);
		storeHash(b.hash, eval);

		return eval;
	}

	/*
	 * Scores the material of one side.
	 */
	private int scoreLinePieces(Piece[] list, int n, int side) {

		int pieceCount = 0;
		for (int k = n; --k >= 0;) {
			Piece p = list[k];
			pieceCount += 10 * (PIECE_VALUES[p.index]);
		}

		if (tracing) {

			features[0] += side * pieceCount;
		}
		return (int) (weights[0] * pieceCount);
	}

	private void scoreMobility(Board3 b) {

		int[] rowBits = b.rowBits;
		int[] colBits = b.colBits;

		int[] antiDiagBits = b.antiDiagBits;
		int[] diagBits = b.diagBits;

		// The inner rows and columns and the two full diagonals use the 4096-entry table.
		// Anti-diagonal k, with k + 1 cells, uses level k - 1, whose size fits k + 1 stones per
		// side.
		int eval = EDGE_WEIGHTS[diagBits[0]] + EDGE_WEIGHTS[antiDiagBits[Board3.maxCol]];
		for (int k = Board3.maxCol; --k > 0;)
			eval += EDGE_WEIGHTS[rowBits[k]] + EDGE_WEIGHTS[colBits[k]] + PATTERN_WEIGHTS[k - 1][antiDiagBits[k]] + PATTERN_WEIGHTS[(FIVE - 1) - k][diagBits[k]];

		for (int k = BOARD_LAST, horigin = 0; k >= Board3.width; --k, ++horigin)
			eval += PATTERN_WEIGHTS[horigin][antiDiagBits[k]] + PATTERN_WEIGHTS[horigin][diagBits[k]];

		// The shift binds looser than +, so only the four outer rows and columns count half. The
		// total is then clamped, so 64 becomes 50.
		features[1] = (eval += EDGE_WEIGHTS[rowBits[Board3.maxCol]] + EDGE_WEIGHTS[colBits[Board3.maxCol]] + EDGE_WEIGHTS[rowBits[0]] + EDGE_WEIGHTS[colBits[0]] >> 1) > 50 ? 50
				: (eval < -50 ? -50 : eval);
	}

	private static void accumulatePatterns(Move2 moves, int j, int side) {
		int capteller;
		for (int level = (FIVE), b_stones, r_stones; --level >= 0;) {

			capteller = 0;
			b_stones = j & 0x3f;
			r_stones = j >> 6;
			// With both halves below 1 << (level + 2), j stays below 1 << (level + 8), the size of
			// that level's table.
			if (b_stones >= (1 << (level + 2)) || r_stones >= (1 << (level + 2)))
				continue;
			for (Move2 m = moves; m != null; m = m.next)
				if (m.fromRow == 0 && m.toRow == 0 && m.toCol <= level + 1) {
					++capteller;
					if ((m.toCol > 0) && (m.toCol < level + 1))
						++capteller;
				}
			PATTERN_DB[level][j] += FIVE * side * capteller;
		}
	}
}
