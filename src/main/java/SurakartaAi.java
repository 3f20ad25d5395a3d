/**
 * Scores a position for the search as a weighted sum of seven features. evaluate splits the work
 * into a per-side part, cached in a transposition table under each side's hash, and a whole-board
 * part built from lookups of the board's row, column and diagonal bit patterns in static tables.
 * evaluateSide both returns its side's weighted score and adds that side's raw values, signed by
 * val, into the shared features array, so evaluate zeroes features 0 to 3 before calling it, while
 * features 4 to 6 are simply overwritten. The static tables are built once when the class loads.
 */
public class SurakartaAi extends MobilityEvaluator {
	
	/**
	 * Holds per-side scores keyed by board.hashSide1 and board.hashSide2; each instance has its
	 * own table.
	 */
	private TranspositionTable transTable = new TranspositionTable();

	/**
	 * After loading, patternTables and mobilityTables point to the same array, and edgeValues is
	 * its row EDGE_INDEX.
	 */
	private static byte[][] patternTables;
	private static final int MAX_INDEX = 13;
	private static byte[][] mobilityTables;
	private static byte[] edgeValues;
	/**
	 * pairTable[i][j]: for each set bit k of byte i, counts bits k-1, k and k+1 of byte j, with a
	 * neighbour beyond bit 0 or bit 7 counted as set; a count of 2 adds 2 and a count of 3 adds 4.
	 * Example: i = 1, j = 3 gives k = 0 with count 1+1+1 = 3, so the entry is 4. The largest entry
	 * is 8*4 = 32, which fits in a byte.
	 */
	private static byte[][] pairTable;
	private static final int LARGE_BONUS = 150;
	private static final int SMALL_BONUS = 75;
	private static final int MOBILITY_FACTOR = 50;
	
	private static final int BLACK_SIDE = 2;
	private static final int WHITE_SIDE = 2;
	private static final int EMPTY_SIDE = 0;
	private static final int EDGE_INDEX = 6;
	private static final int WIN_SCORE = 10000;
	private static final int BYTE_MASK = 0xFF;
	/**
	 * Read by piece.index, so an index must be 0 to 63; the values are symmetric, running from 50
	 * in the middle to -80 at the corners.
	 */
	private static final int[] centreValues = {-80, -25, -20, -20, -20, -20, -25, -80,
		                                       -25,  10,  10,  10,  10,  10,  10, -25,
		                                       -20,  10,  25,  25,  25,  25,  10, -20,
		                                       -20,  10,  25,  50,  50,  25,  10, -20,
		                                       -20,  10,  25,  50,  50,  25,  10, -20,
		                                       -20,  10,  25,  25,  25,  25,  10, -20,
		                                       -25,  10,  10,  10,  10,  10,  10, -25,
		                                       -80, -25, -20, -20, -20, -20, -25, -80
	};
	
	static {
		// The table build time is written to the log.
		long t = System.currentTimeMillis();
		pairTable = new byte[256][256];
		for (int i = 256; --i >= 0; ) {
			for (int j = 256; --j >= 0; ) {
				for (int k = 0; k < 8; ++k) {
					if ((i>>k&1) == 1) {
						int n = 0;
						if (k == 0 || (j>>k-1&1) == 1) ++n;
						if ((j>>k&1) == 1) ++n;
						if (k == 7 || (j>>k+1 &1) == 1) ++n;
						switch (n) {
							case 1:
								break;
							case 2:
								pairTable[i][j] += 2;
								break;
							case 3:
								pairTable[i][j] += 4;
								break;
						}
					}
					
				}
			}
		}
		Log.logLine("Time: " + (System.currentTimeMillis() - t));
		// Takes the tables from MobilityEvaluator3.initTable and makes mobilityTables an alias of
		// the same array.
		patternTables = MobilityEvaluator3.initTable();
		mobilityTables = patternTables;
		edgeValues = patternTables[EDGE_INDEX];
	}
	
	public SurakartaAi() {
		// One weight per feature slot: weights 0 to 3 are applied inside evaluateSide, and weights
		// 4 to 6 in evaluate's return.
		weights = new double[] {.063, -18.784, 4.464, 2.861, 1.039, 1.572, 1.968};
		features = new double[weights.length];
	}
	
	@Override
	public final int evaluate(Board3 board, int lastTurn) {
		//the per-side features are accumulated by evaluateSide
		features[0] = 0;
		features[1] = 0;
		features[2] = 0;
		features[3] = 0;
		// On a table hit evaluateSide is not run, so features 0 to 3 keep the zero set above; only
		// a miss or tracing fills them.
		int sideScore1 = transTable.lookup(board.hashSide1);
		// A lookup result of 11111111 is treated as a miss. tracing forces recomputation even on
		// a hit.
		if (tracing || sideScore1 == 11111111) {
			sideScore1 = evaluateSide(board, board.plusPieces, board.plusPieceCount, 1);
			transTable.store(board.hashSide1, sideScore1);
		}
		int sideScore2 = transTable.lookup(board.hashSide2);
		if (tracing || sideScore2 == 11111111) {
			// Side 2 passes -1, so its raw features are subtracted in features; its score is
			// subtracted in the return.
			sideScore2 = evaluateSide(board, board.minusPieces, board.minusPieceCount, -1);
			transTable.store(board.hashSide2, sideScore2);
		}
		
		//mobility
		double[] f = features;
		Board3 b = board;
		// Rows and columns always use edgeValues; for diagonals, index k and index 14-k share a
		// table row, e.g. antiDiagBits[1] and antiDiagBits[13] both use row 0, while diagBits runs
		// the rows the other way (diagBits[1] uses row 5). Each lookup assumes the pattern value
		// is a valid index into its row.
		f[4] = MOBILITY_FACTOR*(
				    (edgeValues[b.rowBits[ 0]])+
				    (edgeValues[b.colBits[ 0]])+
				    (edgeValues[b.diagBits[0]])+
				    (edgeValues[b.rowBits[ 1]])+
				    (edgeValues[b.colBits[ 1]])+
				    (mobilityTables[0][b.antiDiagBits[1]])+
				    (mobilityTables[5][b.diagBits[1]])+
				    (edgeValues[b.rowBits[ 2]])+
				    (edgeValues[b.colBits[ 2]])+
				    (mobilityTables[1][b.antiDiagBits[2]])+
				    (mobilityTables[4][b.diagBits[2]])+
				    (edgeValues[b.rowBits[ 3]])+
				    (edgeValues[b.colBits[ 3]])+
				    (mobilityTables[2][b.antiDiagBits[3]])+
				    (mobilityTables[3][b.diagBits[3]])+
				    (edgeValues[b.rowBits[ 4]])+
				    (edgeValues[b.colBits[ 4]])+
				    (mobilityTables[3][b.antiDiagBits[4]])+
				    (mobilityTables[2][b.diagBits[4]])+
				    (edgeValues[b.rowBits[ 5]])+
				    (edgeValues[b.colBits[ 5]])+
				    (mobilityTables[4][b.antiDiagBits[5]])+
				    (mobilityTables[1][b.diagBits[5]])+
				    (edgeValues[b.rowBits[ 6]])+
				    (edgeValues[b.colBits[ 6]])+
				    (mobilityTables[5][b.antiDiagBits[6]])+
				    (mobilityTables[0][b.diagBits[6]])+
				    (edgeValues[b.rowBits[ 7]])+
				    (edgeValues[b.colBits[ 7]])+
				    (edgeValues[b.antiDiagBits[7]])+
				    (mobilityTables[5][b.antiDiagBits[8]])+
				    (mobilityTables[5][b.diagBits[8]])+
				    (mobilityTables[4][b.antiDiagBits[9]])+
				    (mobilityTables[4][b.diagBits[9]])+
				    (mobilityTables[3][b.antiDiagBits[10]])+
				    (mobilityTables[3][b.diagBits[10]])+
				    (mobilityTables[2][b.antiDiagBits[11]])+
				    (mobilityTables[2][b.diagBits[11]])+
				    (mobilityTables[1][b.antiDiagBits[12]])+
				    (mobilityTables[1][b.diagBits[12]])+
				    (mobilityTables[0][b.antiDiagBits[13]])+
				    (mobilityTables[0][b.diagBits[13]]));
		// Compares the two outer lines of each edge with their neighbours through pairTable, for
		// rows and for columns.
		f[5] = 40*(bitLineScore(b.rowBits)+bitLineScore(b.colBits));
		// Each unit of lastTurn is worth -100 before weighting.
		f[6] = -100*lastTurn;
		// Cached or fresh side scores already carry weights 0 to 3; the board-wide terms are
		// weighted here and Game.scoreOffset() is added before truncating to int.
		return (int)(sideScore1-sideScore2+weights[4]*f[4]+weights[5]*f[5]+weights[6]*f[6]+Game.scoreOffset());
	}
	
	/**
	 * count must be at least 1, or the averages below divide by zero and become NaN.
	 */
	private int evaluateSide(Board3 board, Piece[] pieces, int count, int val) {
		int score = 0;
		int x = 0;
		int y = 0;
		int z = 0;
		int w;
		byte[][] cells = board.cells;
		for (int i = count; --i >= 0; ) {
			Piece piece = pieces[i];
			x += piece.row;
			y += piece.col;
			z += centreValues[piece.index];
		}
		// Centre of mass of the side's pieces.
		double x2 = (double)x/count;
		double y2 = (double)y/count;
		
		double total = 1;
		// 3.5*3.5 minus the squared distance of the centre of mass from (3.5, 3.5), times 8: a
		// centre at (3.5, 3.5) gives 98, one at (0, 0) gives 8*(12.25-24.5) = -98.
		double f1 = 8*(
				3.5*3.5 - (3.5-x2)*(3.5-x2) - (3.5-y2)*(3.5-y2));
		//spread of the pieces around their centre of mass
		for (int i = count; --i >= 0; ) {
			int px = pieces[i].row;
			int py = pieces[i].col;
			double dx = Math.abs(px-x2);
			double dy = Math.abs(py-y2);
			// Chebyshev distance from the centre of mass, less 1; only values above 1 add to
			// total, e.g. a piece 3 rows away adds 2.
			double diff = dx > dy ? dx-1 : dy-1;
			
			if (diff > 1) total += diff;
		}
		// Window of rows ceil(x2-2) to ceil(x2) and likewise for columns; x2 = 2.5 gives rows 1 to
		// 3.
		int beginRow = (int)Math.ceil(x2-2);
		int endRow = (int)Math.ceil(x2+0);
		int beginCol = (int)Math.ceil(y2-2);
		int endCol = (int)Math.ceil(y2+0);
		// Skipping pieces at row or column 7 keeps px+1 and py+1 at most 7 in the 2x2 test.
		int limit = 7;
		
		//2x2 blocks of own pieces near the centre of mass
		for (int i = count; --i >= 0; ) {
			int px = pieces[i].row;
			int py = pieces[i].col;
			if (px < beginRow || px > endRow || py < beginCol || px >= limit) continue;
			if (py > endCol || py >= limit) continue;

			w = 0;
			// Counts own pieces in the 2x2 block whose top-left cell is this piece; 3 earns
			// SMALL_BONUS and 4 earns LARGE_BONUS.
			if (cells[px][py] == val) ++w;
			if (cells[px][py+1] == val) ++w;
			if (cells[px+1][py] == val) ++w;
			if (cells[px+1][py+1] == val) ++w;
			if (w > 2) {
				if (w == 3) score += SMALL_BONUS;
				else score += LARGE_BONUS;
			}
		}
		
		//L-shaped formations of three own pieces
		for (int i = count; --i >= 0; ) {
			int px = pieces[i].row;
			int py = pieces[i].col;
			if (px < beginRow || px > endRow || py < beginCol || px >= limit) continue;
			// Guards the py-1 reads below.
			if (py - 1 < 0) continue;

			if (py - 1 >= beginCol && py - 1 <= endCol) {
				// Rewards the piece, the cell below it and the cell below-left being own pieces
				// while the cell to its left is not.
				if (cells[px][py] == val && 
					cells[px + 1][py] == val &&
					cells[px][py - 1] != val &&
					cells[px + 1][py - 1] == val) 
				{
					score += SMALL_BONUS;
				}
			}
		}
		
		// Example: 12 pieces with total 7 give (7-3)/12 = 0.333; 6 pieces with total 4 give 4/6 =
		// 0.667.
		if (count > 9) {
			total = (total-(count-9))/(count);
		}
		else total = total/count;
		// A normalised total of 0.333 gives 10000/1.333 = 7500, so tighter groups score higher.
		features[0] += val*WIN_SCORE*(1/(total+1));
		features[1] += val*f1;
		features[2] += val*z;
		features[3] += val*score;
		// The same four raw values as above, each multiplied by its weight and truncated to int.
		return (int)(weights[0]*WIN_SCORE*(1/(total+1))+
				weights[1]*f1+
				weights[2]*z +
				weights[3]*score);
	}
	
	/**
	 * Computes the same sum that evaluate builds inline as f[4].
	 */
	private static int mobilityScore(Board3 b) {
		return MOBILITY_FACTOR*(
				    (edgeValues[b.rowBits[ 0]])+
				    (edgeValues[b.colBits[ 0]])+
				    (edgeValues[b.diagBits[0]])+
				    (edgeValues[b.rowBits[ 1]])+
				    (edgeValues[b.colBits[ 1]])+
				    (mobilityTables[0][b.antiDiagBits[1]])+
				    (mobilityTables[5][b.diagBits[1]])+
				    (edgeValues[b.rowBits[ 2]])+
				    (edgeValues[b.colBits[ 2]])+
				    (mobilityTables[1][b.antiDiagBits[2]])+
				    (mobilityTables[4][b.diagBits[2]])+
				    (edgeValues[b.rowBits[ 3]])+
				    (edgeValues[b.colBits[ 3]])+
				    (mobilityTables[2][b.antiDiagBits[3]])+
				    (mobilityTables[3][b.diagBits[3]])+
				    (edgeValues[b.rowBits[ 4]])+
				    (edgeValues[b.colBits[ 4]])+
				    (mobilityTables[3][b.antiDiagBits[4]])+
				    (mobilityTables[2][b.diagBits[4]])+
				    (edgeValues[b.rowBits[ 5]])+
				    (edgeValues[b.colBits[ 5]])+
				    (mobilityTables[4][b.antiDiagBits[5]])+
				    (mobilityTables[1][b.diagBits[5]])+
				    (edgeValues[b.rowBits[ 6]])+
				    (edgeValues[b.colBits[ 6]])+
				    (mobilityTables[5][b.antiDiagBits[6]])+
				    (mobilityTables[0][b.diagBits[6]])+
				    (edgeValues[b.rowBits[ 7]])+
				    (edgeValues[b.colBits[ 7]])+
				    (edgeValues[b.antiDiagBits[7]])+
				    (mobilityTables[5][b.antiDiagBits[8]])+
				    (mobilityTables[5][b.diagBits[8]])+
				    (mobilityTables[4][b.antiDiagBits[9]])+
				    (mobilityTables[4][b.diagBits[9]])+
				    (mobilityTables[3][b.antiDiagBits[10]])+
				    (mobilityTables[3][b.diagBits[10]])+
				    (mobilityTables[2][b.antiDiagBits[11]])+
				    (mobilityTables[2][b.diagBits[11]])+
				    (mobilityTables[1][b.antiDiagBits[12]])+
				    (mobilityTables[1][b.diagBits[12]])+
				    (mobilityTables[0][b.antiDiagBits[13]])+
				    (mobilityTables[0][b.diagBits[13]]));
	}
	
	/**
	 * As mobilityScore, except turn is added inside the bracket, so it counts MOBILITY_FACTOR
	 * times.
	 */
	private static int scoreWithTurn(Board3 b, int turn) {
		return MOBILITY_FACTOR*(
				    (edgeValues[b.rowBits[ 0]])+
				    (edgeValues[b.colBits[ 0]])+
				    (edgeValues[b.diagBits[0]])+
				    (edgeValues[b.rowBits[ 1]])+
				    (edgeValues[b.colBits[ 1]])+
				    (mobilityTables[0][b.antiDiagBits[1]])+
				    (mobilityTables[5][b.diagBits[1]])+
				    (edgeValues[b.rowBits[ 2]])+
				    (edgeValues[b.colBits[ 2]])+
				    (mobilityTables[1][b.antiDiagBits[2]])+
				    (mobilityTables[4][b.diagBits[2]])+
				    (edgeValues[b.rowBits[ 3]])+
				    (edgeValues[b.colBits[ 3]])+
				    (mobilityTables[2][b.antiDiagBits[3]])+
				    (mobilityTables[3][b.diagBits[3]])+
				    (edgeValues[b.rowBits[ 4]])+
				    (edgeValues[b.colBits[ 4]])+
				    (mobilityTables[3][b.antiDiagBits[4]])+
				    (mobilityTables[2][b.diagBits[4]])+
				    (edgeValues[b.rowBits[ 5]])+
				    (edgeValues[b.colBits[ 5]])+
				    (mobilityTables[4][b.antiDiagBits[5]])+
				    (mobilityTables[1][b.diagBits[5]])+
				    (edgeValues[b.rowBits[ 6]])+
				    (edgeValues[b.colBits[ 6]])+
				    (mobilityTables[5][b.antiDiagBits[6]])+
				    (mobilityTables[0][b.diagBits[6]])+
				    (edgeValues[b.rowBits[ 7]])+
				    (edgeValues[b.colBits[ 7]])+
				    (edgeValues[b.antiDiagBits[7]])+
				    (mobilityTables[5][b.antiDiagBits[8]])+
				    (mobilityTables[5][b.diagBits[8]])+
				    (mobilityTables[4][b.antiDiagBits[9]])+
				    (mobilityTables[4][b.diagBits[9]])+
				    (mobilityTables[3][b.antiDiagBits[10]])+
				    (mobilityTables[3][b.diagBits[10]])+
				    (mobilityTables[2][b.antiDiagBits[11]])+
				    (mobilityTables[2][b.diagBits[11]])+
				    (mobilityTables[1][b.antiDiagBits[12]])+
				    (mobilityTables[1][b.diagBits[12]])+
				    (mobilityTables[0][b.antiDiagBits[13]])+
				    (mobilityTables[0][b.diagBits[13]])+
				    turn);
	}
	
	private static int bitLineScore(int[] bits) {
		return pairTable[bits[0]>>8][bits[1]&BYTE_MASK] + 
		       pairTable[bits[7]>>8][bits[6]&BYTE_MASK] -
		       pairTable[bits[0]&BYTE_MASK][bits[1]>>8] - 
		       pairTable[bits[7]&BYTE_MASK][bits[6]>>8];
	}
	
	/**
	 * Rebuilds pairTable and the pattern tables exactly as the static initialiser does.
	 */
	private static void initTable() {
		long t = System.currentTimeMillis();
		pairTable = new byte[256][256];
		for (int i = 256; --i >= 0; ) {
			for (int j = 256; --j >= 0; ) {
				for (int k = 0; k < 8; ++k) {
					if ((i>>k&1) == 1) {
						int n = 0;
						if (k == 0 || (j>>k-1&1) == 1) ++n;
						if ((j>>k&1) == 1) ++n;
						if (k == 7 || (j>>k+1 &1) == 1) ++n;
						switch (n) {
							case 1:
								break;
							case 2:
								pairTable[i][j] += 2;
								break;
							case 3:
								pairTable[i][j] += 4;
								break;
						}
					}
				}
			}
		}
		Log.logLine("Time: " + (System.currentTimeMillis() - t));
		mobilityTables = patternTables = MobilityEvaluator3.initTable();
		edgeValues = patternTables[EDGE_INDEX];
	}
}
