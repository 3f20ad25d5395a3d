/**
 * Scores a 6x6 position as side 1 minus side -1 and caches results in a 65536-slot table keyed by
 * hashes. The class initializer builds pattern tables: it places each 12-bit pattern that
 * isSpanEmpty accepts in row 0, generates one-cell steps with MoveGenerator2 and counts the
 * sideways ones. evaluate combines per-side piece scores, cached by side hash, with a mobility sum
 * from those tables, a side-to-move bonus and a loop-occupation term. It then adds nextRandom
 * noise and clamps the total to ±9000, filling features alongside when tracing.
 */
public class PatternEvaluator extends Evaluator {
	static private final int MAX_RING_INDEX = 9;

	static private final short[][] mobilityTable;
	static private final short[] lineWeights;
	static private final int LINE_LAST = 4;

	/**
	 * Each slot keeps the hash bits above bit 15 plus the value offset by 10000 in the low 16
	 * bits; 11111111 marks an empty slot.
	 */
	private final long hashTable[] = new long[65536]; // indexed by the low 16 bits of a hash
	private static int[] bitCounts;
	/**
	 * In rowBits and colBits the low six bits hold side 1 pieces and the bits from 6 up hold side
	 * -1, as the blue and green masks and scorePieces read them.
	 */
	static private final int BIT_MASK = 63; // 6 bits for Board dimensions
	private final int[] pieceWeights = {
			3, 10, 10, 10, 10, 3,
			10, 11, 10, 10, 11, 10,
			10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10,
			10, 11, 10, 10, 11, 10,
			3, 10, 10, 10, 10, 3
	};
	/**
	 * Table i scores patterns of i+2 cells, indexed with side 1 bits in bits 0 to 5 and side -1
	 * bits from bit 6, so its 1 << (i+8) entries cover every index whose two halves stay below 1
	 * << (i+2).
	 */
	static private final short[][] patternTables = new short[5][];

	static private final int BOARD_EDGE = 5; // last row/column index

	static {
		long t1 = System.currentTimeMillis();
		Board3.setDimensions(6, 6);
		MoveGenerator2 gen = new MoveGenerator2();

		/* Compute pattern values for all possible 5 pawn masks */
		for (int j = 1; j < 6; j++) {
			patternTables[j - 1] = new short[1 << (j + 7)];
		}

		Board3 bd = new Board3(gen, new SurakartaGame());
		/* Enumerate all interesting patterns string-by-string */
		for (int i = 0x1000; --i >= 0; ) {
			if (bd.isSpanEmpty(i, 6)) {
				bd.clearCells();
				byte[] row = bd.cells[0];
				int col = 6;
				while (--col >= 0) {
					row[col] = bd.pieceAt(i, col, 6);
				}
				bd.reset(1);
				updatePatternTable(gen.generateDefenses(bd, 1), i, 1);
				updatePatternTable(gen.generateDefenses(bd, -1), i, -1);
			}
		}
		Log.logLine("Surakarta Eval Time: " + (System.currentTimeMillis() - t1));
		Log.logLine("6");
		mobilityTable = patternTables; // 5 tables

		// The six-cell table scores full rows, full columns and the two longest diagonals.
		lineWeights = patternTables[LINE_LAST];

		t1 = System.currentTimeMillis();
		Log.logLine("PatternDatabase Time: " + (System.currentTimeMillis() - t1));

		// bitCounts[i] is the number of set bits in i for 0 to 63, found by summing bit pairs,
		// then nibbles and so on; for example 45 (binary 101101) gives 4.
		bitCounts = new int[BIT_MASK + 1];
		int v;
		for (int i = bitCounts.length; --i >= 0; ) {
			v = ((i >>> 1) & 0x55555555) + (i & 0x55555555);
			v = (v & 0x33333333) + ((v >>> 2) & 0x33333333);
			v = (v & 0x0F0F0F0F) + ((v >>> 4) & 0x0F0F0F0F);
			v = (v & 0x00FF00FF) + ((v >>> 8) & 0x00FF00FF);
			bitCounts[i] = (v & 0x0000FFFF) + (v >>> 16);
		}
	} /* static initializer */

	public PatternEvaluator() {
		int i = 65536;
		while (--i >= 0){
			hashTable[i] = 11111111;
		}
		weights = new double[]{10, 5, 10, 10, 10};
		features = new double[weights.length];
	}

	private void storeHash(long HashValue, int value) {
		// ~0xFFFF widens to a long mask that keeps every hash bit above bit 15; the 10000 offset
		// keeps values from -10000 to 55535 non-negative in 16 bits, and evaluate's ±9000 clamp
		// stays inside that range.
		hashTable[(int) (HashValue & 0x0000FFFF)] = (HashValue & ~0xFFFF) | (value + 10000);
	}

	private int lookupHash(long HashValue) {
		long value;
		// A hit needs the bits above 16 to match; 11111111 signals a miss, since no stored slot
		// decodes to it.
		if (((value = hashTable[(int) (HashValue & 0x0000FFFF)]) >> 16) == (HashValue >> 16)) {
			return (int) (value & 0x0000FFFF) - 10000;
		} else {
			return 11111111;
		}
	}

	@Override
	public final int evaluate(Board3 board, int lastturn) {

		int staticValueB, staticValueR, eval;

		if (tracing) {
			int i = features.length;
			while (--i >= 0) {
				features[i] = 0;
			}
		}

		// A full-position hit returns at once unless tracing, which always recomputes so the
		// features get filled.
		if (((eval = lookupHash(board.hash)) != 11111111) && !tracing) {
			return eval;
		} else {
			// Each side's piece score is cached under its own side hash and reused whenever that
			// hash is found again.
			if (((staticValueB = lookupHash(board.hashSide1)) == 11111111) || tracing) {
				staticValueB = scorePieces(board, board.plusPieces, board.plusPieceCount, 1);
				storeHash(board.hashSide1, staticValueB);
			}
			if (((staticValueR = lookupHash(board.hashSide2)) == 11111111) || tracing) {
				staticValueR = scorePieces(board, board.minusPieces, board.minusPieceCount, -1);
				storeHash(board.hashSide2, staticValueR);
			}
		}

		int value = 0;

		int[] Horizontal_Bit_Lines = board.rowBits;
		int[] Vertical_Bit_Lines = board.colBits;
		int AmountBits = Board3.width;
		// Rows and columns 1 and 4 form the blue set, and 2 and 3 the green set; B masks take side
		// 1 bits, W masks side -1 bits, each nonzero when that side has a piece there.
		int blueB = (Vertical_Bit_Lines[1] & BIT_MASK) | (Vertical_Bit_Lines[4] & BIT_MASK) | (Horizontal_Bit_Lines[1] & BIT_MASK) | (Horizontal_Bit_Lines[4] & BIT_MASK);
		int blueW = (Vertical_Bit_Lines[1] >>> AmountBits) | (Vertical_Bit_Lines[4] >>> AmountBits) | (Horizontal_Bit_Lines[1] >>> AmountBits) | (Horizontal_Bit_Lines[4] >>> AmountBits);
		int greenB = (Vertical_Bit_Lines[2] & BIT_MASK) | (Vertical_Bit_Lines[3] & BIT_MASK) | (Horizontal_Bit_Lines[2] & BIT_MASK) | (Horizontal_Bit_Lines[3] & BIT_MASK);
		int greenW = (Vertical_Bit_Lines[2] >>> AmountBits) | (Vertical_Bit_Lines[3] >>> AmountBits) | (Horizontal_Bit_Lines[2] >>> AmountBits) | (Horizontal_Bit_Lines[3] >>> AmountBits);
		int side = board.sideToMove;
		// Score which side still occupies the inner (green) and outer (blue) loop lines
		{
			// A value is set only when some mask is empty. For example, both sides in green with
			// side -1 absent from blue gives 40, while either set being empty on both sides with
			// the other held by both leaves 0.
			if ((greenB == 0) || (greenW == 0) || (blueB == 0) || (blueW == 0)) {

				if ((greenB == 0) && (greenW == 0) && (blueB == 0) && (blueW == 0)) {
					if (side == 1) {
						value = 500;
					} else {
						value = -500;
					}
				} else if ((greenB == 0) && (greenW == 0) && (blueB == 0) && (blueW != 0)) {
					value = -500;
				} else if ((greenB == 0) && (greenW == 0) && (blueB != 0) && (blueW == 0)) {
					value = 500;
				} else if ((greenB == 0) && (greenW != 0) && (blueB == 0) && (blueW == 0)) {


					if (side == -1) {
						value = -500;
					} else {
						value = 15;
					}
				} else if ((greenB == 0) && (greenW != 0) && (blueB == 0) && (blueW != 0)) {
					value = -500;
				} else if ((greenB == 0) && (greenW != 0) && (blueB != 0) && (blueW == 0)) {
					value = 15;
				} else if ((greenB == 0) && (greenW != 0) && (blueB != 0) && (blueW != 0)) {
					value = -25;
				} else if ((greenB != 0) && (greenW == 0) && (blueB == 0) && (blueW == 0)) {
					if (side == 1) {
						value = 500;
					} else {
						value = -15;
					}
				} else if ((greenB != 0) && (greenW == 0) && (blueB == 0) && (blueW != 0)) {
					value = -15;
				} else if ((greenB != 0) && (greenW == 0) && (blueB != 0) && (blueW == 0)) {
					value = 500;
				} else if ((greenB != 0) && (greenW == 0) && (blueB != 0) && (blueW != 0)) {
					value = 25;
				} else if ((greenB != 0) && (greenW != 0) && (blueB == 0) && (blueW != 0)) {
					value = -40;
				} else if ((greenB != 0) && (greenW != 0) && (blueB != 0) && (blueW == 0)) {
					value = 40;
				}
			}
		}
		evaluateMobility(board);
		features[2] = (side == -1) ? -15 : 15;
		features[3] = value;
		int result;
		// With the constructor's weights, mobility 20, side 1 to move and loop value 40 add 5*20 +
		// 10*15 + 10*40 = 650 to staticValueB - staticValueR before noise and clamping.
		if ((result = (staticValueB - staticValueR + (int) (weights[1] * features[1] + weights[2] * features[2] + weights[3] * features[3])) + nextRandom()) > 9000) {
			result = 9000;
		} else if (result < -9000) {
			result = -9000;
		}
		storeHash(board.hash, result);

		return result;
	}

	/**
	 * Sums 10 times each piece's cell weight, then finds maxConn, the most of this side's pieces
	 * in one row or column, at least 2. distribution is 25 * n / maxConn, so 12 pieces with at
	 * most 4 in a line give 75. The result is weights[0]*value + weights[4]*distribution; when
	 * tracing, both terms are added to the features signed by side.
	 */
	private int scorePieces(Board3 board, Piece[] list, int n, int side) {
		Piece p;

		int value = 0;

		int i = n;
		while (--i >= 0) {
			p = list[i];
			value += 10 * pieceWeights[p.index];
		}

		int count;
		int maxConn = 2;

		if (side == 1) {
			int i1 = 6;
			while (--i1 >= 0) {
				if ((count = bitCounts[board.rowBits[i1] & BIT_MASK]) > maxConn) {
					maxConn = count;
				}
				if ((count = bitCounts[board.colBits[i1] & BIT_MASK]) > maxConn) {
					maxConn = count;
				}
			}
		} else {
			int i1 = 6;
			while (--i1 >= 0) {
				if ((count = bitCounts[board.rowBits[i1] >> 6]) > maxConn) {
					maxConn = count;
				}
				if ((count = bitCounts[board.colBits[i1] >> 6]) > maxConn) {
					maxConn = count;
				}
			}
		}
		float distribution = (float) 25 * n / maxConn;
		if (tracing) {
			features[0] += (side * value);
			features[4] += (side * distribution);
		}
		return (int) (weights[0] * value + weights[4] * distribution);
	}

	private void evaluateMobility(Board3 board) {

		int mobilityScore;
		int[] Horizontal_Bit_Lines = board.rowBits;
		int[] Vertical_Bit_Lines = board.colBits;
		int[] SWNE_Bit_Lines = board.antiDiagBits;
		int[] SENW_Bit_Lines = board.diagBits;

		/* Sum the pattern values of all lines. */
		mobilityScore = lineWeights[SENW_Bit_Lines[0]] + lineWeights[SWNE_Bit_Lines[Board3.maxCol]];
		for (int i = Board3.maxCol; --i > 0; ) {
			mobilityScore += lineWeights[Horizontal_Bit_Lines[i]] + lineWeights[Vertical_Bit_Lines[i]] + mobilityTable[i - 1][SWNE_Bit_Lines[i]] + mobilityTable[4 - i][SENW_Bit_Lines[i]];
		}
		int horigin = 0;
		// Diagonal indices from 9 down to the board width read tables 0, 1 and so on in turn, so
		// index 9 uses the two-cell table.
		for (int i = MAX_RING_INDEX; i >= Board3.width; i--) {
			mobilityScore += mobilityTable[horigin][(SWNE_Bit_Lines[i])] + mobilityTable[horigin][(SENW_Bit_Lines[i])];
			horigin++;
		}
		/*
		The first and last rows and columns count half.
		 */
		mobilityScore += (lineWeights[Horizontal_Bit_Lines[Board3.maxCol]] + lineWeights[Vertical_Bit_Lines[Board3.maxCol]]
				+ lineWeights[Horizontal_Bit_Lines[0]] + lineWeights[Vertical_Bit_Lines[0]]) >> 1;
		// Clamped to ±50 before weights[1] scales it, limiting mobility to ±250 with the
		// constructor's weights.
		if (mobilityScore > 50) {
			mobilityScore = 50;
		} else if (mobilityScore < -50) {
			mobilityScore = -50;
		}
		features[1] = mobilityScore;
	}

	static private int countBits(int x) {
		x = ((x >>> 1) & 0x55555555) + (x & 0x55555555);
		x = (x & 0x33333333) + ((x >>> 2) & 0x33333333);
		x = (x & 0x0F0F0F0F) + ((x >>> 4) & 0x0F0F0F0F);
		x = (x & 0x00FF00FF) + ((x >>> 8) & 0x00FF00FF);
		return (x & 0x0000FFFF) + (x >>> 16);
	}

	/**
	 * For each i whose bit width, i+2, holds both halves of j, counts side's steps that stay in
	 * row 0 and end at column i+1 or lower; columns 1 to i count twice, columns 0 and i+1 once.
	 * The entry changes by 5 * side * count, so side 1 adds and side -1 subtracts. Example: for i
	 * = 2, steps to columns 1 and 3 count 3 and add 15 for side 1.
	 */
	static private void updatePatternTable(Move2 move_list, int j, int side) {
		int i = 5;
		while (--i >= 0) {
			int plusBits = j & BIT_MASK;
			int minusBits = j >> 6;
			if ((plusBits < (1 << (i + 2)))) {
				if (minusBits < (1 << (i + 2))) {
					Move2 m;
					int capteller = 0;
					for (m = move_list; m != null; m = m.next) {
						if ((m.fromRow == 0 && m.toRow == 0) && (m.toCol <= i + 1)) {
							capteller++;
							if (m.toCol > 0 && m.toCol < i + 1) {
								capteller++;
							}
						}
					}
					patternTables[(i)][j] += (5 * side * capteller);
				}
			}
		}
	}
}
