/*
 * Scores 8x8 board positions from bit-packed line arrays, where each int line holds one side's
 * pieces in its low byte and the other side's in its high byte. evaluate adds two per-side scores
 * from evaluateSide, each cached under that side's hash. It then adds mobility, blocking, edge,
 * turn and piece-difference terms, each multiplied by its entry in weights. The total plus
 * nextRandom() is cached under the full board hash. The static lookup tables are built once at
 * class load by initTable, which either reads them from a serialized file or generates them by
 * running the move generator over every edge-row pattern and then saves them.
 */
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class BitboardEvaluator extends MobilityEvaluator	{

	/**
	 * Per-instance cache keyed by the full board hash and by each side's hash; evaluate treats a
	 * lookup result of 11111111 as a miss.
	 */
	private MobilityEvaluator.TranspositionTable cache = new MobilityEvaluator.TranspositionTable();
	/**
	 * Indexed [kind][depth][packed line]: kind 0 holds move counts, kind 1 capture-weighted move
	 * scores and kind 2 blocking values. Depth d covers patterns confined to the first d+2 columns
	 * and has 1<<(d+10) entries, so depth 6 spans every 16-bit line value.
	 */
	private static byte[][][] evalTable;
	/**
	 * bitCount[x] counts adjacent pairs of set bits in byte x, e.g. 0b0111 gives 2 and 0b0101
	 * gives 0.
	 */
	private static byte[] bitCount;
	/**
	 * Highest diagonal index walked by the second diagonal loops; indices 13 down to 8 map to
	 * table depths 0 to 5 as ROW_LAST minus the index.
	 */
	private static final int ROW_LAST = 13;
	/**
	 * Alias of evalTable[1]; mobilityEdge is its depth-6 row, used for lines that can be filled
	 * across all eight bits.
	 */
	private static byte[][] mobilityTable3;
	private static byte[] mobilityEdge;
	/**
	 * Alias of evalTable[2], with blockEdge as its depth-6 row, read the same way as the mobility
	 * tables.
	 */
	private static byte[][] blockTable;
	private static byte[] blockEdge;
	/**
	 * edgeTable[a][b] scores the pieces in byte a by how many of their neighbours are occupied in
	 * byte b of the adjacent line.
	 */
	private static byte[][] edgeTable;

	private static final int MAX_SCORE = 120;

	private static final int MAX_TURNS= 60;

	private static final int MIN_DEPTH = 0;
	private static final int ZERO_BIAS = 0;
	private static final int CENTRE_FACTOR = 30;
	private static final int EDGE_FACTOR = 30;
	private static final int SIDE_A = 2;
	private static final int SIDE_B = 2;
	private static final int MIN_MOVES = 0;
	/**
	 * Makes the int cast round up unless the value is already whole: gemRow 3.4 gives begin_row
	 * (int)2.3999... = 2, while gemRow 3.0 gives (int)1.9999... = 1.
	 */
	private static final double ROUND_EPS = 0.99999999999;
	private static final int MAX_DIFF = 6;
	private static final int SCALE = 10000;

	/**
	 * Indexed by a 4-bit 2x2 block pattern: the full block (15) scores 120, any three of four
	 * squares (7, 11, 13, 14) score 60, and everything else scores 0.
	 */
	private static final int[] patternScores = {0, 0, 0, 0, 0, 0, 0, MAX_SCORE/2, 0, 0, 0, MAX_SCORE/2, 0,
			MAX_SCORE/2, MAX_SCORE/2, MAX_SCORE};

	private static final int BYTE_MASK = 255;

	/**
	 * Indexed by Piece.index; symmetric, with corners at -6000 and the four centre squares at
	 * 5000.
	 */
	private static final int[] squareWeights = {-6000, -3000, -2000, -2000, -2000, -2000, -3000, -6000,
			-3000, 900, 1000, 1000, 1000, 1000, 900, -3000,
			-2000, 1000, 2500, 2500, 2500, 2500, 1000, -2000,
			-2000, 1000, 2500, 5000, 5000, 2500, 1000, -2000,
			-2000, 1000, 2500, 5000, 5000, 2500, 1000, -2000,
			-2000, 1000, 2500, 2500, 2500, 2500, 1000, -2000,
			-3000, 900, 1000, 1000, 1000, 1000, 900, -3000,
			-6000, -3000, -2000, -2000, -2000, -2000, -3000, -6000};

	static {
		// Runs once when the class loads, so the first use may block on file I/O or on generating
		// the full tables.
		initTable();
	}

	/**
	 * Index 0 to 11 are each used once: evaluateSide uses 0, 1, 2, 3, 7, 8 and 10, and evaluate
	 * uses 4, 5, 6, 9 and 11.
	 */
	public BitboardEvaluator( )	{
		// a,  b, c, d, e, f, g,  h,  i,  j, k, l
		weights = new double[] {0.128, -1.226, 0.065, -0.4, 0.728, 1.555, 2.44, 0.156, 1.072, 0.737, 3.296, 0.892};
		features = new double[weights.length];
	}

	@Override
	public final int evaluate(Board3 board, int lastturn)	{
		// evaluateSide adds into these features for both sides with +=, so they must be zeroed
		// first; tracing also bypasses every cache read so that all features get recomputed.
		if (tracing) {
			features[0] = 0;
			features[1] = 0;
			features[2] = 0;
			features[3] = 0;
			features[7] = 0;
			features[8] = 0;
			features[10] = 0;
		}
		int whiteScore, blackScore;
		if ((whiteScore = cache.lookup(board.hash)) != 11111111 && !tracing)	{
			return	whiteScore;
		}
		// Side scores are cached under per-side hashes, so positions that share one side's
		// arrangement reuse that score. The plus pieces are scored with side 1 and the minus
		// pieces with -1.
		if ((blackScore = cache.lookup(board.hashSide1)) == 11111111 || tracing) {
			blackScore = evaluateSide(board, board.plusPieces,  board.plusPieceCount, 1);
			cache.store(board.hashSide1, blackScore);
		}
		if ((whiteScore = cache.lookup(board.hashSide2)) == 11111111 || tracing) {
			whiteScore = evaluateSide(board, board.minusPieces, board.minusPieceCount, -1);
			cache.store(board.hashSide2, whiteScore);
		}

		///////////////////////////////////////////////////
		///////   MOBILITY & Blocking PART    //////////////
		///////////////      ////////////////////////////////

		//Local copies of the bit lines
		int[] rowBits = board.rowBits;
		int[] colBits = board.colBits;
		int[] antiDiagBits = board.antiDiagBits;
		int[] diagBits = board.diagBits;
		// Sums the precomputed table entries over the lines; the tables are indexed by the whole
		// 16-bit line, so both sides' pieces are seen together.
		int mobility = mobilityEdge[diagBits[0]]+mobilityEdge[antiDiagBits[7]];
		int block = blockEdge[diagBits[0]]+blockEdge[antiDiagBits[7]];
		int pos = 7;
		// pos runs 6 down to 1; for example pos 6 reads depth 5 for antiDiagBits and depth 0 for
		// diagBits.
		while (--pos>0)	{
			mobility += mobilityEdge[rowBits[pos]]+mobilityEdge[colBits[pos]]+
					mobilityTable3[pos-1][antiDiagBits[pos]]+mobilityTable3[6-pos][diagBits[pos]];
			block += blockEdge[rowBits[pos]]+blockEdge[colBits[pos]]+
					blockTable[pos-1][antiDiagBits[pos]]+blockTable[6-pos][diagBits[pos]];
		}
		for (int pos2=ROW_LAST;pos2>=8;pos2--)	{
			int horigin = ROW_LAST-pos2;
			mobility += mobilityTable3[horigin][antiDiagBits[pos2]]+mobilityTable3[horigin][diagBits[pos2]];
			block += blockTable[horigin][antiDiagBits[pos2]]+blockTable[horigin][diagBits[pos2]];
		}
		// Rows and columns 0 and 7 count at weight 15, while the inner lines and the diagonals
		// count at 30.
		features[4] = (mobility*30+15*(mobilityEdge[rowBits[7]]+mobilityEdge[colBits[7]]+
				mobilityEdge[rowBits[0]]+mobilityEdge[colBits[0]]));
		features[9] = block*30+15*(blockEdge[rowBits[0]]+blockEdge[colBits[0]]+blockEdge[rowBits[7]]+blockEdge[colBits[7]]);

		///////////////////////////////////////////////////
		/////////    EDGETHREAT PART    //////////////
		//////////////            ///////////////////////////////
		features[5] = (25*(edgeScore(board.rowBits)+edgeScore(board.colBits)));
		/////////////////////////////////
		features[6] = (lastturn==1 ? -100 : 100);
		// A difference within ±5 contributes nothing; for example a difference of 7 gives 70 and
		// -6 gives -60.
		int nrPieceDiff = board.plusPieceCount-board.minusPieceCount;
		features[11] = ((nrPieceDiff>=-5 && nrPieceDiff <=5)?0:nrPieceDiff*10);

		// The random term is added before the value is cached under board.hash, so a repeated
		// lookup returns the same value.
		int eval = blackScore-whiteScore+(int)(weights[4]*features[4]+weights[5]*features[5]+
				weights[6]*features[6]+weights[9]*features[9]+weights[11]*features[11])+nextRandom();

		cache.store(board.hash, eval);
		return	eval;
	}

	@Override
	public final int score(Board3 board, int lastturn)	{
		return evaluate(board, lastturn);
	}

	//Compute score for the "side".
	private int evaluateSide(Board3 b, Piece[] list, int n, int side)	{
		// Needs n of at least 1, because list[0] is read and centre and bitSum are divided by n.
		int centre=0, construct=0;
		double avgDistance = 1;
		double sumDistance = 0;
		double gemRow, gemCol;
		int begin_row, end_row, begin_col, end_col;
		if (side==1){
			gemRow = (double) b.plusRowSum/n;
			gemCol = (double) b.plusColSum/n;
		}  else {
			gemRow = (double) b.minusRowSum/n;
			gemCol = (double) b.minusColSum/n;
		}
		// Scans a window of up to three 2x2 block origins per axis around the side's mean row and
		// column.
		begin_row = ((int)(gemRow-SIDE_A+ROUND_EPS));
		end_row = ((int)(gemRow+ROUND_EPS));
		begin_col = ((int)(gemCol-SIDE_A+ROUND_EPS));
		end_col = ((int)(gemCol+ROUND_EPS));
		int min_row = list[0].row;
		int min_col = list[0].col;
		int max_row = min_row;
		int max_col = min_col;
		int i = n;

		while (--i>=0)	{
			centre += squareWeights[list[i].index];
			int row = list[i].row;
			int col = list[i].col;
			double difrow = (row-gemRow);
			double difcol = (col-gemCol);
			difrow = (difrow>=0 ? difrow : -difrow);
			difcol = (difcol>=0 ? difcol : -difcol);
			if (row > max_row)	max_row = row;
			else if (row < min_row)	min_row = row;
			if (col > max_col)	max_col = col;
			else if (col < min_col)	min_col = col;
			// Chebyshev distance from the mean square, minus one.
			double distance = (difrow > difcol ? difrow-1 : difcol-1);
			sumDistance += (distance-8)*(distance-8);
			// avgDistance starts at 1, and only distances above 1 add to it.
			if(distance > 1) {
				avgDistance += distance;
			}
		}
		int[] Horizontal_Bit_Lines = b.rowBits;
		// Clamping keeps i+1 and j+1 within 0 to 7 for the 2x2 lookups.
		if (begin_row < 0)	begin_row = 0;
		if (begin_col < 0)	begin_col = 0;
		if (end_col > 6)	end_col = 6;
		if (end_row > 6)	end_row = 6;
		//Score the 2x2 patterns of the side's pieces around its centre of mass
		if (side<0)	{
			// Minus pieces are read from bits 8 to 15 of each row and plus pieces from bits 0 to
			// 7; each index takes two bits from row i and two from row i+1.
			for (i=begin_row; i<=end_row;i++) {
				for(int j=begin_col;j<=end_col;j++)	{
					construct += patternScores[(Horizontal_Bit_Lines[i]>>j+8&3)|(Horizontal_Bit_Lines[i+1]>>j+8&3)<<2];	//squares
				}
			}
		} else	{
			for (i=begin_row; i<=end_row; i++) {
				for(int j=begin_col;j<=end_col;j++)	{
					construct += patternScores[(Horizontal_Bit_Lines[i]>>j&3)|(Horizontal_Bit_Lines[i+1]>>j&3)<<2];		//for square
				}
			}
		}
		centre /= n;
		// For example, n=4 with distances 2 and 3 gives avgDistance (1+2+3)/4 = 1.5, which becomes
		// 10000/(1.5*1.5+1) ≈ 3077.
		avgDistance = (n>9?(avgDistance-(n-9))/n: avgDistance/n);
		avgDistance = SCALE/(avgDistance*avgDistance+1);
		// Scores 980 when the mean square is at (3.5, 3.5) and -980 when it is at (0, 0).
		double center_value =  80*(12.25-(3.5-gemRow)*(3.5-gemRow)-(3.5-gemCol)*(3.5-gemCol));

		//Mobility copy, edge copy
		int[] rowBits = b.rowBits;
		int[] colBits = b.colBits;
		int[] antiDiagBits = b.antiDiagBits;
		int[] diagBits = b.diagBits;
		int bitSum;
		// Counts this side's adjacent piece pairs over the same lines as the mobility loop, using
		// bitCount on one byte of each line.
		if (side > 0){
			bitSum = bitCount[diagBits[0]&BYTE_MASK]+bitCount[antiDiagBits[7]&BYTE_MASK];
			int pos = 7;
			while (--pos>0)	bitSum += bitCount[rowBits[pos]&BYTE_MASK]+bitCount[colBits[pos]&BYTE_MASK]+
					bitCount[antiDiagBits[pos]&BYTE_MASK]+bitCount[diagBits[pos]&BYTE_MASK];

			for (int pos2=ROW_LAST ; pos2>=8 ; pos2--)	bitSum +=  bitCount[antiDiagBits[pos2]&BYTE_MASK]+bitCount[diagBits[pos2]&BYTE_MASK];
		}
		else	{
			bitSum = bitCount[diagBits[0]>>8]+bitCount[antiDiagBits[7]>>8];
			int pos = 7;
			while (--pos>0)	bitSum += bitCount[rowBits[pos]>>8]+bitCount[colBits[pos]>>8]+
					bitCount[antiDiagBits[pos]>>8]+bitCount[diagBits[pos]>>8];
			for (int pos2=ROW_LAST ; pos2>=8 ; pos2--)	bitSum +=  bitCount[antiDiagBits[pos2]>>8]+bitCount[diagBits[pos2]>>8];
		}

		// For example, 6 pairs among 12 pieces give 5000*6/12 = 2500.
		int numberOfCon = (5000*bitSum)/n;
		// The bounding box spans at least one square per axis, so the divisor is never zero; for
		// example a 3x4 box gives 12800/12 = 1066.
		int area = 12800/((max_row+1-min_row)*(max_col+1-min_col));
		// Plus adds and minus subtracts, so each traced feature holds the difference between the
		// sides.
		if (tracing) {
			features[0] += side*avgDistance;
			features[1] += side*center_value;
			features[2] += side*centre;
			features[3] += side*construct;
			features[7] += side*numberOfCon;
			features[8] += side*area;
			features[10] += side*sumDistance;
		}
		return (int)(weights[0]*avgDistance+weights[1]*center_value+weights[2]*centre+weights[3]*construct+
				weights[7]*numberOfCon+weights[8]*area+weights[10]*sumDistance);
	}

	/**
	 * Recomputes features[4] and features[9] exactly as evaluate does, without touching the other
	 * features.
	 */
	private void updateFeatures(Board3 b){
		int[] Horizontal_Bit_Lines = b.rowBits;
		int[] Vertical_Bit_Lines = b.colBits;
		int[] SWNE_Bit_Lines = b.antiDiagBits;
		int[] SENW_Bit_Lines = b.diagBits;
		int mobility = mobilityEdge[SENW_Bit_Lines[0]]+mobilityEdge[SWNE_Bit_Lines[7]];
		int block = blockEdge[SENW_Bit_Lines[0]]+blockEdge[SWNE_Bit_Lines[7]];
		int i = 7;
		while (--i>0)	{
			mobility += mobilityEdge[Horizontal_Bit_Lines[i]]+mobilityEdge[Vertical_Bit_Lines[i]]+
					mobilityTable3[i-1][SWNE_Bit_Lines[i]]+mobilityTable3[6-i][SENW_Bit_Lines[i]];
			block += blockEdge[Horizontal_Bit_Lines[i]]+blockEdge[Vertical_Bit_Lines[i]]+
					blockTable[i-1][SWNE_Bit_Lines[i]]+blockTable[6-i][SENW_Bit_Lines[i]];
		}
		for (i=ROW_LAST;i>=8;i--)	{
			int horigin = ROW_LAST-i;
			mobility += mobilityTable3[horigin][SWNE_Bit_Lines[i]]+mobilityTable3[horigin][SENW_Bit_Lines[i]];
			block += blockTable[horigin][SWNE_Bit_Lines[i]]+blockTable[horigin][SENW_Bit_Lines[i]];
		}
		features[4] = (mobility*30+15*(mobilityEdge[Horizontal_Bit_Lines[7]]+mobilityEdge[Vertical_Bit_Lines[7]]+
				mobilityEdge[Horizontal_Bit_Lines[0]]+mobilityEdge[Vertical_Bit_Lines[0]]));
		features[9] = block*30+15*(blockEdge[Horizontal_Bit_Lines[0]]+blockEdge[Vertical_Bit_Lines[0]]+blockEdge[Horizontal_Bit_Lines[7]]+blockEdge[Vertical_Bit_Lines[7]]);
	}

	/**
	 * Returns the same adjacent-pair count that evaluateSide computes as bitSum, taken from the
	 * low byte for side > 0 and the high byte otherwise.
	 */
	private static int edgeCount(Board3 b, int side){
		int[] Horizontal_Bit_Lines = b.rowBits;
		int[] Vertical_Bit_Lines = b.colBits;
		int[] SWNE_Bit_Lines = b.antiDiagBits;
		int[] SENW_Bit_Lines = b.diagBits;
		int i;
		int count;
		if (side > 0){
			count = bitCount[SENW_Bit_Lines[0]&BYTE_MASK]+bitCount[SWNE_Bit_Lines[7]&BYTE_MASK];
			i = 7;
			while (--i>0)	count += bitCount[Horizontal_Bit_Lines[i]&BYTE_MASK]+bitCount[Vertical_Bit_Lines[i]&BYTE_MASK]+bitCount[SWNE_Bit_Lines[i]&BYTE_MASK]+bitCount[SENW_Bit_Lines[i]&BYTE_MASK];
			for (i = ROW_LAST; i >= 8; i--)	count +=  bitCount[SWNE_Bit_Lines[i]&BYTE_MASK]+bitCount[SENW_Bit_Lines[i]&BYTE_MASK];
			return count;
		}
		count=bitCount[SENW_Bit_Lines[0]>>8]+bitCount[SWNE_Bit_Lines[7]>>8];
		i = 7;
		while (--i>0)	count += bitCount[Horizontal_Bit_Lines[i]>>8]+bitCount[Vertical_Bit_Lines[i]>>8]+bitCount[SWNE_Bit_Lines[i]>>8]+bitCount[SENW_Bit_Lines[i]>>8];
		for(i = ROW_LAST; i >= 8; i--){
			count +=  bitCount[SWNE_Bit_Lines[i]>>8]+bitCount[SENW_Bit_Lines[i]>>8];
		}
		return count;
	}

	//For each depth, counts the moves along the edge row (packed: low byte one side,
	//high byte the other) and stores the move counts, capture scores and blocking values.
	private static void fillTable(Move2 moveList, int packed, int side)	{
		Move2 m ;
		// depth runs 6 down to 0; a single pattern can fill several depth tables.
		for (int depth=7; --depth>=0;)	{
			int teller = 0;
			int capteller = 0;
			int b_stones = packed&BYTE_MASK;
			int r_stones = packed>>8;
			int stones = (side == 1?b_stones:r_stones);
			// A pattern counts only if both sides' pieces lie within columns 0 to depth+1; for
			// example depth 0 accepts pieces in columns 0 and 1 only.
			if (b_stones<(1<<(depth+2)) && r_stones<(1<<(depth+2)))	{
				for (m = moveList;m != null;m = m.next)	{
					// Only moves that stay in row 0 and land within the window count.
					if (m.fromRow == 0 && m.toRow == 0 && m.toCol <= depth+1)	{
						teller++;
						capteller++;
						// An interior landing gains 1, gains 1 more if flanked by own stones, and
						// loses 1 if the origin was flanked.
						if (m.toCol>0 && m.toCol < depth+1)	{
							if ((stones>>(m.fromCol-1)&1)==1 && (stones>>(m.fromCol+1)&1)==1)
								capteller--;	// sideTHREAT value
							if ((stones>>(m.toCol-1)&1)==1 && (stones>>(m.toCol+1)&1)==1)
								capteller++;
							capteller++;
						}
						// Landing on an occupied square adds 2 when interior and 1 otherwise.
						if ((b_stones>>m.toCol&1)==1 ||(r_stones>>m.toCol&1)==1)	{
							if (m.toCol>0 && m.toCol < depth+1)
								capteller+=2;
							else
								capteller++;
						}
					}
				}
				// initTable calls fillTable once per side for each pattern, so each XOR lands on a
				// zero field: plus counts go in the low three bits, and minus counts are shifted
				// up by 3.
				if (side>0)
					evalTable[0][depth][packed] ^= teller;
				else
					evalTable[0][depth][packed] ^= (teller<<3);
				// Plus scores are added and minus scores subtracted, leaving the difference
				// between the sides.
				evalTable[1][depth][packed] += side*capteller;
				if (side == 1){
					// For k from 1 to depth-1, a plus/minus pair at k, k+1 stores 2k-depth, and
					// the reverse pair stores depth-2k; the highest matching k wins.
					for (int k = 1;k <depth;k++)	{
						if ((b_stones>>k&1)==1 &&(r_stones>>(k+1)&1)==1)	//if WB,
							evalTable[2][depth][packed] = (byte)(2*k-depth);
						else if ((r_stones>>k&1)==1 &&(b_stones>>(k+1)&1)==1)
							evalTable[2][depth][packed] = (byte)(depth-2*k);
					}
				}
			}
		}
	}

	private static int edgeScore(int[] Bit_Lines) {
		return edgeTable[Bit_Lines[0] >> 8][Bit_Lines[1] & BYTE_MASK]+edgeTable[Bit_Lines[7] >> 8][Bit_Lines[6] & BYTE_MASK]-
				edgeTable[Bit_Lines[0] & BYTE_MASK][Bit_Lines[1] >> 8]-edgeTable[Bit_Lines[7] & BYTE_MASK][Bit_Lines[6] >> 8];
	}

	private static void initTable()	{
		long startTime = System.currentTimeMillis();
		edgeTable = new byte[256][256];
		bitCount = new byte[256];
		for (int i=256;--i>=0;)	{
			for (int j=256;--j>=0;)	{
				// For each set bit k of i, teller counts occupied squares among k-1, k and k+1 in
				// j, with the board ends counting as occupied; for example i=1, j=0b10 gives
				// teller 2 and adds 3.
				for(int k=0;k<8;k++){
					if ((i>>k&1)==1){
						int teller = 0;
						if (k == 0 || (j>>(k-1)&1)==1)
							teller++;
						if ((j>>k&1)==1)
							teller++;
						if (k == 7 || (j>>(k+1)&1)==1)
							teller++;
						// One neighbour adds 1 and two add 3, each one more at column 1 or 6 when
						// the square beyond on j is empty; three neighbours add 6.
						switch (teller){
							case (1):	{if ((k == 1 && (j>>(k-1)&1)==0) || (k == 6 && (j>>(k+1)&1)==0)) edgeTable[i][j] += 2;
							else edgeTable[i][j]++; break; }
							case (2):	{if ((k == 1 && (j>>(k-1)&1)==0) || (k == 6 && (j>>(k+1)&1)==0)) edgeTable[i][j] += 4;
							else edgeTable[i][j]+=3; break; }
							case (3):	{edgeTable[i][j]+=6; break; }	}
					}
				}
			}
			// Builds bitCount by testing each bit pair k, k+1.
			for	(int k=7;--k>=0;)	{
				if ((i>>k&1)==1 &&(i>>(k+1)&1)==1)	{
					bitCount[i]++;
				}
			}
		}
		String file_name = "linHaifa";
		// Reading stops at the first failure, which is only logged, and the code falls through to
		// generation.
		try (FileInputStream fileIn = new FileInputStream(file_name);
				ObjectInputStream in = new ObjectInputStream(
					new BufferedInputStream(fileIn))) {
			evalTable = (byte[][][]) in.readObject();
			in.close();
			// Loaded tables are used only when kind 1 has all seven depths.
			if (evalTable[1].length == 7) {
				mobilityTable3=evalTable[1];
				mobilityEdge = evalTable[1][6];
				blockTable = evalTable[2];
				blockEdge = evalTable[2][6];
				Log.print("Time: " + (System.currentTimeMillis() - startTime));
				Log.print(file_name);
				return;
			}
		} catch (IOException e) {
			Log.print("No EvalBitmap");
		} catch (SecurityException e) {
			Log.print("Beveiling");
		} 
		catch (ClassNotFoundException e) {
			Log.print("Couldn't find the class");
		}
		WeightedGenerator generator = new WeightedGenerator();
		evalTable = new byte[3][7][];
		for (int j=0;j<evalTable.length;j++)	{
			for (int i=1;i<8;i++)	{
				// Depth i-1 gets 1<<(i+9) entries, which covers both bytes of patterns using i+1
				// columns.
				evalTable[j][i-1] = new byte[1<<(i+9)];
			}
		}
		// Dimensions are set before the Board3 instance is built.
		Board3.setDimensions(8,8);
		Board3 board = new Board3(new WeightedGenerator(),
				new LoaGame());
		patterns:
		for (int i=0;i< 1<<(2*8);i++)	{
			board.clearCells();
			for (int col = 0; col < 8;col++)	{
				// Skips patterns that put both sides on one column.
				if ((i>>col&1)==1 && (i>>(col+8)&1)==1)	{ //conflict
					continue patterns;
				}
				// Only row 0 is filled; all other cells stay cleared.
				board.cells[0][col] = Board3.pieceAt(i, col, 8);
			}
			board.reset(1);
			fillTable(generator.generateMoves(board, 1), i, 1);
			fillTable(generator.generateMoves(board, -1), i, -1);
		}
		Log.print("Time: " + (System.currentTimeMillis() - startTime) );
		// Aliases are set the same way as after a successful load.
		mobilityTable3=evalTable[1];
		mobilityEdge = evalTable[1][6];
		blockTable = evalTable[2];
		blockEdge = evalTable[2][6];
		// A failed save is only logged; the generated tables stay in use.
		try (FileOutputStream fileOut = new FileOutputStream(file_name);
				ObjectOutputStream out = new ObjectOutputStream(
					fileOut)) {
			out.writeObject(evalTable);
			out.close();
		} catch (IOException e) {
			Log.print("Save problem");
		} 		catch (SecurityException e) {
			Log.print("Beveiling");
		} 
	}
}
