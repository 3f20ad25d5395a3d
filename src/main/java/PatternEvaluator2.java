/**
 * Scores a Surakarta position from material, a clamped line-pattern term and a side-to-move term.
 * It also scores, per side, how thinly the pieces spread over rows and columns and which cells of
 * the central 2 by 2 block they hold. The static block fills CONSTRUCT_TABLE, builds level tables
 * from each accepted first-row pattern by scoring row-zero defence moves, and precomputes 6-bit
 * population counts. evaluate tries the full-position hash, then each side's cached scoreLines
 * result, and stores the sum clamped to -9000..9000.
 */
public class PatternEvaluator2 extends Evaluator {

	private static final int BOARD_LAST = 9;
	private static final int FOUR = 4;
	private static final int FIVE = 5;

	private static final int[] CONSTRUCT_TABLE = new int[16];
	private static int[] POPCOUNT;
	private static final short[][] PATTERN_DB;

	private final long[] hashTable;
	private final int[] PIECE_VALUES = { 3, 10, 10, 10, 10, 3, 10, 11, 10, 10, 11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 10, 10, 11,
			10, 3, 10, 10, 10, 10, 3 };

	private static final short[][] PATTERN_WEIGHTS;
	private static final short[] EDGE_WEIGHTS;

	static {

		// The index is built in scoreLines: bit 0 is row 2 column 2, bit 1 row 2 column 3, bit 2
		// row 3 column 2 and bit 3 row 3 column 3. A diagonal pair (6 or 9) gives 10, the full
		// block (15) gives -5, and 0, 7, 11, 13 and 14 stay 0.
		CONSTRUCT_TABLE[01] = 5;
		CONSTRUCT_TABLE[02] = 5;
		CONSTRUCT_TABLE[03] = 5;
		CONSTRUCT_TABLE[04] = 5;
		CONSTRUCT_TABLE[05] = 5;
		CONSTRUCT_TABLE[06] = 10;
		CONSTRUCT_TABLE[8] = 5;
		CONSTRUCT_TABLE[9] = 10;

		CONSTRUCT_TABLE[10] = 5;
		CONSTRUCT_TABLE[12] = 5;

		CONSTRUCT_TABLE[15] = -5;

		PATTERN_DB = new short[FIVE][];

		long hulp = System.currentTimeMillis();
		Board3.setDimensions(FIVE + 1, FIVE + 1);
		MoveGenerator2 gen = new MoveGenerator2();

		// pre-allocate space for the pattern database
		for (int i = 1; i < FIVE + 1; i++)
			PATTERN_DB[i - 1] = new short[1 << (i + 7)];

		// Fill the pattern database from every possible first-row pattern
		Board3 board = new Board3(gen, new SurakartaGame());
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

		POPCOUNT = new int[1 << 6];
		// Adds bit pairs, then pairs of pairs, nibbles and bytes, so each entry holds the set-bit
		// count of its 6-bit index; for example, 45 (101101) gives 4.
		for (int i = (1 << 6); --i >= 0;) { // pre-calculate the bit counts

			int t1 = ((i & 0x55555555) + (i >>> 1 & 0x55555555));
			int t2 = ((t1 & 0x33333333) + (t1 >>> 2 & 0x33333333));
			int t3 = ((t2 & 0xf0f0f0f) + (t2 >>> 4 & 0xf0f0f0f));
			int t4 = ((t3 & 0x00ff00ff) + (t3 >>> 8 & 0x00ff00ff));
			POPCOUNT[i] = (t4 & 0xffff) + (t4 >>> 16);
		}
	}

	public PatternEvaluator2() {

		// 11111111 marks an empty hash table entry
		hashTable = new long[1 << 16];
		for (int i = (1 << 16); --i >= 0;)
			hashTable[i] = 11111111L;

		// This class reads index 0 for material, 1 for the line term, 2 for side to move, 4 for
		// spread and 6 for the central block.
		weights = new double[] { 10, 05, 10, 10, 10, 02, 10 };
		features = new double[weights.length];
	}

	private void storeHash(long hash, int value) {

		// The value must lie in -10000..55535 to fit the 16 low bits without touching the hash
		// tag.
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

		if ((staticPlus = loadHash(b.hashSide1)) == 11111111 || tracing) {

			staticPlus = scoreLines(b, b.plusPieces, b.plusPieceCount, +1);
			storeHash(b.hashSide1, staticPlus);
		}
		if ((staticMinus = loadHash(b.hashSide2)) == 11111111 || tracing) {

			staticMinus = scoreLines(b, b.minusPieces, b.minusPieceCount, -1);
			storeHash(b.hashSide2, staticMinus);
		}

		int side = b.sideToMove;

		scoreMobility(b);
		features[2] = side == -1 ? -15 : 15;

		// Clamping keeps value + 10000 between 1000 and 19000, inside the 16 bits that storeHash
		// packs.
		if ((eval = staticPlus - staticMinus + ((int) (weights[1] * features[1] + weights[2] * features[2]) + nextRandom())) > 9000)
			eval = 9000;
		else if (eval < -9000)
			eval = -9000;

		storeHash(b.hash, eval);
		return eval;
	}

	/*
	 * Scores one side's material, the spread of its pieces over the lines and
	 * its construct pattern in the middle rows.
	 */
	private int scoreLines(Board3 b, Piece[] list, int n, int side) {

		int pieceCount = 0;
		for (int k = n; --k >= 0;) {
			Piece p = list[k];
			pieceCount += 10 * (PIECE_VALUES[p.index]);
		}

		// A floor of 2 keeps the divisor positive and caps the spread score at 12.5 per piece.
		int maxCnt = 2;
		int nBits;
		int[] rowBits = b.rowBits;
		// Plus stones sit in the low 6 bits of each mask and minus stones above them, so each
		// branch reads only its own side. That is why the result can be cached under the side
		// hash.
		if (side == 1) {
			for (int k = FIVE + 1; --k >= 0;) {
				if ((nBits = POPCOUNT[b.rowBits[k] & ((1 << FIVE + 1) - 1)]) > maxCnt)
					maxCnt = nBits;
				if ((nBits = POPCOUNT[b.colBits[k] & ((1 << FIVE + 1) - 1)]) > maxCnt)
					maxCnt = nBits;
			}
			nBits = CONSTRUCT_TABLE[((rowBits[2] >> 2) & 03)//
					| (((rowBits[3] >> 2) & 03) << 02)//
			];

		} else {
			for (int k = FIVE + 1; --k >= 0;) {
				if ((nBits = POPCOUNT[b.rowBits[k] >> (FIVE + 1)]) > maxCnt)
					maxCnt = nBits;
				if ((nBits = POPCOUNT[b.colBits[k] >> (FIVE + 1)]) > maxCnt)
					maxCnt = nBits;
			}
			nBits = CONSTRUCT_TABLE[((rowBits[2] >> 8) & 03)//
					| (((rowBits[3] >> 8) & 03) << 2)//
			];

		}

		// Fewer pieces per line score higher: 12 pieces with at most 4 in any row or column give
		// 25 * 12 / 4 = 75.
		float score = 25f * n / maxCnt;
		if (tracing) {

			features[0] += side * pieceCount;
			features[4] += side * score;
			features[6] += side * nBits;
		}
		return (int) (weights[0] * pieceCount + weights[4] * score + weights[6] * nBits);
	}

	private void scoreMobility(Board3 b) {

		int[] rowBits = b.rowBits;
		int[] colBits = b.colBits;

		int[] antiDiagBits = b.antiDiagBits;
		int[] diagBits = b.diagBits;

		int eval = EDGE_WEIGHTS[diagBits[0]] + EDGE_WEIGHTS[antiDiagBits[Board3.maxCol]];
		for (int k = Board3.maxCol; --k > 0;)
			eval += EDGE_WEIGHTS[rowBits[k]] + EDGE_WEIGHTS[colBits[k]] + PATTERN_WEIGHTS[k - 1][antiDiagBits[k]] + PATTERN_WEIGHTS[(FIVE - 1) - k][diagBits[k]];

		for (int k = BOARD_LAST, horigin = 0; k >= Board3.width; --k, ++horigin)
			eval += PATTERN_WEIGHTS[horigin][antiDiagBits[k]] + PATTERN_WEIGHTS[horigin][diagBits[k]];

		// The shift binds looser than +, so only the four outer rows and columns count half before
		// the total is clamped to -50..50.
		features[1] = (eval += EDGE_WEIGHTS[rowBits[Board3.maxCol]] + EDGE_WEIGHTS[colBits[Board3.maxCol]] + EDGE_WEIGHTS[rowBits[0]] + EDGE_WEIGHTS[colBits[0]] >> 1) > 50 ? 50
				: (eval < -50 ? -50 : eval);
	}

	private static int bitCount(int x) {
		x = (x & 0x55555555) + (x >>> 1 & 0x55555555);
		x = (x & 0x33333333) + (x >>> 2 & 0x33333333);
		x = (x & 0xf0f0f0f) + (x >>> 4 & 0xf0f0f0f);
		x = (x & 0x00ff00ff) + (x >>> 8 & 0x00ff00ff);
		return (x & 0xffff) + (x >>> 16);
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
