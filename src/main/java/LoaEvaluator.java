/**
 * Line of Action specific evaluator object.
 *
 */
public final class LoaEvaluator extends MobilityEvaluator {

	/**
	 * Highest diagonal index; updateMobility and countEdgeBits walk diagonals 8 through 13
	 * downward from it.
	 */
	private final static int pieceBits = 13;

	/**
	 * After the static block, entry n scores a line of n+2 cells and edgeScores is entry 6, the
	 * full eight-cell table indexed by a 16-bit line value.
	 */
	private final static short[][] patternScores;
	private final static short[] edgeScores;

	/**
	 * Filled by fillTable, where row n has 1<<(n+10) entries, enough for every config whose pieces
	 * of both sides lie in the first n+2 cells, since such a config stays below (1<<(n+2))<<8.
	 */
	private final static short[][] patternTable;
	/**
	 * edgeCounts[a][b] sums a bonus for each set bit of a by how many of its three neighbouring
	 * bits in b are set, with positions past either end counted as set: one neighbour gives 1, two
	 * give 3, three give 6, and bits 1 or 6 whose outer neighbour in b is empty get 2 or 4
	 * instead.
	 */
	private static final byte[][] edgeCounts;
	/**
	 * Number of adjacent set-bit pairs in a byte, so 0b00000111 gives 2.
	 */
	private static final byte[] adjacentCounts;
	private static final int fullBlockScore = 120;

	private static final int partBlockScore = 60;
	private static final int minValue = 0;
	private static final int minBound = 0;

	private static final double halfWeight = 0.5;
	private final static int pieceWeight = 30;
	private final static int ringSize = 2;
	private final static int mobilityWeight = 2;
	private final static int zeroOffset = 0;
	private static final char[] connectionCounts;
	private final static int sideLimit = 6;

	private final static int hashOffset = 10000;
	/**
	 * Indexed by a 2x2 window packed as bits 0-1 for the upper row and 2-3 for the lower; three of
	 * four cells (7, 11, 13, 14) score partBlockScore, all four (15) fullBlockScore, fewer
	 * nothing.
	 */
	private final static int[] patternWeights = new int[] {0, 0, 0, 0, 0, 0, 0, partBlockScore, 0, 0, 0, partBlockScore, 0, partBlockScore, partBlockScore, fullBlockScore};

	/**
	 * Per-square bonus indexed by piece.index: corners -6000, rim -2000, rising to 5000 on the
	 * four centre squares.
	 */
	private final static int[] squareWeights = new int[] {
		-6000, -2000, -2000, -2000, -2000, -2000, -2000, -6000,
		-2000, 1000, 1000, 1000, 1000, 1000, 1000, -2000,
		-2000, 1000, 2500, 2500, 2500, 2500, 1000, -2000,
		-2000, 1000, 2500, 5000, 5000, 2500, 1000, -2000,
		-2000, 1000, 2500, 5000, 5000, 2500, 1000, -2000,
		-2000, 1000, 2500, 2500, 2500, 2500, 1000, -2000,
		-2000, 1000, 1000, 1000, 1000, 1000, 1000, -2000,
		-6000, -2000, -2000, -2000, -2000, -2000, -2000, -6000
	};

	/**
	 * One entry per bucket: the low 16 bits of a hash pick the slot, which keeps the hash's upper
	 * bits with the stored value plus hashOffset in its low 16 bits.
	 */
	private final long hashTable[] = new long[1 << 16];
	private static final int byteMask = 0xff;


	public LoaEvaluator() {
		int i = 1 << 16;
		while(--i>=0) {
			hashTable[i] = 11111111L;
		}
		// One weight per feature slot; features is sized to match so index n pairs up in both.
		weights = new double[]{0.023,-1.225,0.139,-0.412,1.049,1.555,2.015,1.553,0.511,2.0,3.381,0.875, 1.124};
		features = new double[weights.length];
	}

	/**
	 * Returns the cached score for the full position hash unless tracing; otherwise adds both
	 * sides' groupValue results (each cached under its side hash), the weighted mobility, corner,
	 * tempo and material features and nextRandom(), and caches that total. Tracing ignores cached
	 * values so that groupValue refills features.
	 */
	@Override
	public final int evaluate(Board3 position, int lastturn) {
		int eval,staticValue_B,staticValue_R;
		
		if((eval = lookupHash(position.hash)) != 11111111 && !tracing) {
			return eval;
		}
		// Only the slots groupValue accumulates with += are cleared; 4, 5, 6 and 11 are
		// overwritten below.
		if(tracing) {
			features[0] = 0.0;
			features[1] = 0.0;
			features[2] = 0.0;
			features[3] = 0.0;
			features[7] = 0.0;
			features[8] = 0.0;
			features[9] = 0.0;
			features[10] = 0.0;
			features[12] = 0.0;
			staticValue_B = groupValue(position, position.plusPieces, position.plusPieceCount, 1);
			staticValue_R = groupValue(position, position.minusPieces, position.minusPieceCount, -1);
		}else {
			if((staticValue_B = lookupHash(position.hashSide1)) == 11111111) {
				staticValue_B = groupValue(position, position.plusPieces, position.plusPieceCount, 1);
				storeHash(position.hashSide1, staticValue_B);
			}

			if((staticValue_R = lookupHash(position.hashSide2)) == 11111111) {
				staticValue_R = groupValue(position, position.minusPieces, position.minusPieceCount, -1);
				storeHash(position.hashSide2, staticValue_R);
			}
		}

		// Sets features[4] only.
		updateMobility(position);

		/* The pattern scores for the corner regions */
		features[5] = 25*(cornerPatternScore(position.rowBits) + cornerPatternScore(position.colBits));

		features[6] = lastturn == 1 ? -100 : 100;

		// A material difference within five counts 0; beyond that it scales by 10, e.g. seven more
		// plus pieces gives 70.
		int dif = position.plusPieceCount - position.minusPieceCount;
		features[11] = (dif >= -5 && dif <= 5) ? 0 : dif*10;

		// The group values enter unweighted because groupValue already applied its own weights.
		int result = (staticValue_B - staticValue_R) + (int)(weights[4]*features[4] + weights[5]*features[5] + weights[6]*features[6] + weights[11]*features[11]) + nextRandom();
		storeHash(position.hash,result);
		return result;

	}

	@Override
	public final int score(Board3 position, int lastturn){
		return evaluate(position, lastturn);
	}

	/**
	 * cnt must be at least one and pieces[0] must exist; an empty side would divide by zero and
	 * index past the array.
	 */
	private int groupValue(Board3 position, Piece[] pieces, int cnt, int polarity) {
		/* Calculate group weight of all pieces of the same colour and add to staticValue. Also calculate piece groupedness. */
		double distance,difrow,difcol;
		// The result is nine weighted measures for one side: compactness, centre-of-mass
		// centrality, square bonuses, 2x2 blocks, adjacent pairs, bounding area, 4x4 connections,
		// distance spread and variance. With polarity 1 it reads the plus sums and the low byte of
		// each row bitmask, with -1 the minus sums and the high byte.
		double Avg_Distance,sum_distance,xxVar,yyVar,Gem_row,Gem_col;
		int numberOfCon;
		int area;

		/* Piece centrality */
		int centre = 0;


		/* Score of the 2x2 block patterns */
		int construct = 0;

		if(polarity == 1) {
			Gem_row = (double)position.plusRowSum/cnt;
			Gem_col = (double)position.plusColSum/cnt;
		}else {
			Gem_row = (double)position.minusRowSum/cnt;
			Gem_col = (double)position.minusColSum/cnt;
		}

		Avg_Distance = 1;
		sum_distance = 0;

		/* Rows and columns around the centre of mass in which blocks are counted */
		int begin_row = (int)(Gem_row - ringSize + halfWeight);
		int end_row = (int)(Gem_row + zeroOffset + halfWeight);
		int begin_col = (int)(Gem_col - ringSize + halfWeight);
		int end_col = (int)(Gem_col + zeroOffset + halfWeight);

		/* Bounding rectangle */
		int min_row = pieces[0].row;
		// Seeding from a real piece keeps the else-if below sound, since a row cannot be both
		// above max and below min.
		int min_col = pieces[0].col;
		int max_row = min_row;
		int max_col = min_col;

		Piece piece;
		int i = cnt;
		xxVar = 0.0;
		yyVar = 0.0;
		while (--i >= 0) {
			piece = pieces[i];

			/* Bonus For pieces on important squares */
			centre += squareWeights[piece.index];

			/* Iterate over all pieces to avoid recalculating rows and cols of bitboard*/
			int row = piece.row;
			int col = piece.col;

			/* Second moments around the centre of mass */
			difrow = row - Gem_row;
			difcol = col - Gem_col;
			xxVar += (difrow * difrow);
			yyVar += (difcol * difcol);
			difrow = difrow >= 0 ? difrow : -difrow;
			difcol = difcol >= 0 ? difcol : -difcol;

			/* Bounding rectangle*/
			if (row > max_row) {
				max_row = row;
			} else if (row < min_row) {
				min_row = row;
			}
			if (col > max_col) {
				max_col = col;
			} else if (col < min_col) {
				min_col = col;
			}

			/* Distance to the centre of mass minus one */
			distance = (difrow > difcol ? difrow: difcol) - 1;
			sum_distance += ((distance - 8)*(distance - 8));
			if (distance > 1) {
				Avg_Distance += distance;
			}
		}

		xxVar /= cnt;
		yyVar /= cnt;

		int[] Horizontal_Bit_Lines = position.rowBits;

		/* boundary checks for finding blocks*/
		if (begin_row < 0) {
			begin_row = 0;
		}
		if (begin_col < 0) {
			begin_col = 0;
		}
		if (end_col > sideLimit) {
			end_col = sideLimit;
		}
		if (end_row > sideLimit) {
			end_row = sideLimit;
		}

		// Minus pieces sit in bits 8-15 of each row bitmask, hence the extra shift of 8; & 3 takes
		// two adjacent cells.
		if (polarity < 0) {
			for (i = begin_row; i <= end_row; i++) {
				for (int j = begin_col; j <= end_col; j++) {
					/* shift first bits of rows to LSB order */
					construct += patternWeights[(Horizontal_Bit_Lines[i]>>(j+8)&3) | (((Horizontal_Bit_Lines[i+1]>>(j+8)&3))<<2)];
				}
			}
		} else {
			for (i = begin_row; i <= end_row; i++) {
				for (int j = begin_col; j <= end_col; j++) {
					/* shift first bits of rows to LSB order */
					construct += patternWeights[(Horizontal_Bit_Lines[i]>>j&3) | (((Horizontal_Bit_Lines[i+1]>>j&3))<<2)];
				}
			}
		}

		/* boundary checks for constructing pattern bit*/
		if (begin_row > sideLimit - 2) {
			begin_row = sideLimit - 2;
		}
		if (begin_col > sideLimit - 2) {
			begin_col = sideLimit - 2;
		}

		/* 4x4 pattern index for the connection count */
		if (polarity == 1) {
			i = (Horizontal_Bit_Lines[begin_row]   >> begin_col)&15 |
				((Horizontal_Bit_Lines[begin_row+1] >> begin_col)&15) << 4 |
				((Horizontal_Bit_Lines[begin_row+2] >> begin_col)&15) << 8 |
				((Horizontal_Bit_Lines[begin_row+3] >> begin_col)&15) << 12;
		} else {
			i = (Horizontal_Bit_Lines[begin_row]   >> (8+begin_col))&15 |
				((Horizontal_Bit_Lines[begin_row+1] >> (8+begin_col))&15) << 4 |
				((Horizontal_Bit_Lines[begin_row+2] >> (8+begin_col))&15) << 8 |
				((Horizontal_Bit_Lines[begin_row+3] >> (8+begin_col))&15) << 12;
		}

		int centreConnection = (100 * connectionCounts[i]) / cnt;
		centre = centre/cnt; //normalise board score

		/* Finalise measurement */
		Avg_Distance = cnt > 9 ? (Avg_Distance - (cnt-9))/cnt : Avg_Distance/cnt;
		Avg_Distance = 10000/(1+Avg_Distance*Avg_Distance);

		/* Centrality of the centre of mass */
		double center_value = 80.0 * (12.25 - (3.5 - Gem_row) * (3.5 - Gem_row) - (3.5 - Gem_col) * (3.5 - Gem_col));

		numberOfCon = 500*countEdgeBits(position, polarity)/cnt;
		// Integer division: 12800 for a single square, down to 200 for the whole 8x8 board.
		area = 12800 / ((max_row + 1 - min_row) * (max_col + 1 - min_col));
		double variance = 1280 / (1+xxVar*yyVar);

		// Multiplying by polarity makes each slot the plus side minus the minus side, as evaluate
		// combines them.
		if(tracing) {
			features[0] += (polarity * Avg_Distance);
			features[1] += (polarity * center_value);
			features[2] += (polarity * centre);
			features[3] += (polarity * construct);
			features[7] += (polarity*numberOfCon);
			features[8] += (polarity*area);
			features[9] += (polarity*centreConnection);
			features[10] += (polarity*sum_distance);
			features[12] += (polarity*variance);
		}

		return (int)(weights[0]*Avg_Distance + weights[1]*center_value + weights[2]*centre + weights[3]*construct + weights[7]*numberOfCon + weights[8]*area + weights[9]*centreConnection + weights[10]*sum_distance + weights[12]*variance);
	}

	/**
	 * Sums fillTable's precomputed line scores into features[4]. Rows and columns 1-6 use the
	 * eight-cell table directly, rows and columns 0 and 7 count half through >> 1, and each other
	 * diagonal picks the patternScores entry for its index, while SENW 0 and SWNE 7 use the full
	 * table.
	 */
	private void updateMobility(Board3 position) {
		int[] Horizontal_Bit_Lines = position.rowBits;
		int[] Vertical_Bit_Lines = position.colBits;
		int[] SWNE_Bit_Lines = position.antiDiagBits;
		int[] SENW_Bit_Lines = position.diagBits;

		/* Mobility: Add up scores for line distances */
		int mobility = edgeScores[SENW_Bit_Lines[0]] + edgeScores[SWNE_Bit_Lines[7]];
		for (int i = 7; --i > 0;) {
			mobility += edgeScores[Horizontal_Bit_Lines[i]] + edgeScores[Vertical_Bit_Lines[i]] + patternScores[i - 1][SWNE_Bit_Lines[i]] + patternScores[sideLimit - i][SENW_Bit_Lines[i]];
		}
		/* Add up scores for diagonal distances */
		for (int i = pieceBits, horigin = 0; i >= 8; i--, horigin++) {
			mobility += patternScores[horigin][SWNE_Bit_Lines[i]] + patternScores[horigin][SENW_Bit_Lines[i]];
		}

		/* The mobility Score */
		features[4] = mobility + ((edgeScores[Horizontal_Bit_Lines[7]] + edgeScores[Vertical_Bit_Lines[7]] + edgeScores[Horizontal_Bit_Lines[0]] + edgeScores[Vertical_Bit_Lines[0]]) >> 1);
	}

	/**
	 * Overwrites whatever the bucket held; the value only comes back intact from lookupHash when
	 * value + 10000 lies in 0..65535, since only the low 16 bits are read back.
	 */
	private void storeHash(long hash, int value) {
		hashTable[(int)(hash & 0xffff)] =  hash & -1L<<16 | value + hashOffset;
	}

	/**
	 * A hit returns at most 55535, so the miss marker 11111111 cannot equal a real value.
	 */
	private int lookupHash(long hash){
		long value;
		if((value = hashTable[(int)(hash & 0xffff)])>>16 == hash >>16) {
			return (int)(value&0xffff) - hashOffset;
		}else {
			return 11111111;
		}
	}

	/**
	 * Counts adjacent same-side pairs along rows and columns 1-6 and the diagonals below by
	 * looking up each line's byte in adjacentCounts; plus pieces use the low byte, minus pieces
	 * the high byte through >> 8. Rows and columns 0 and 7 are left out.
	 */
	private static int countEdgeBits(Board3 position, int polarity) {
		int[] Horizontal_Bit_Lines = position.rowBits;
		int[] Vertical_Bit_Lines = position.colBits;
		int[] SWNE_Bit_Lines = position.antiDiagBits;
		int[] SENW_Bit_Lines = position.diagBits;
		/* Add up adjacent piece pairs on horizontal, vertical and diagonal lines */
		int con;

		/* Initialise scores */
		if(polarity > 0){

			con = adjacentCounts[SENW_Bit_Lines[0] & byteMask] + adjacentCounts[SWNE_Bit_Lines[7] & byteMask];


			int i = 7;
			while (--i > 0) {
				con += adjacentCounts[Horizontal_Bit_Lines[i]&byteMask] + adjacentCounts[Vertical_Bit_Lines[i]&byteMask] + adjacentCounts[SWNE_Bit_Lines[i]&byteMask] + adjacentCounts[SENW_Bit_Lines[i]&byteMask];
			}

			/* Remaining diagonals */
			for (i = pieceBits; i >= 8; i--) {
				con += adjacentCounts[SWNE_Bit_Lines[i]&byteMask] + adjacentCounts[SENW_Bit_Lines[i]&byteMask];
			}
			return con;

		}else {
			con = adjacentCounts[SENW_Bit_Lines[0] >> 8] + adjacentCounts[SWNE_Bit_Lines[7] >> 8];
			int i = 7;
			while (--i > 0) {
				con += adjacentCounts[Horizontal_Bit_Lines[i]>>8] + adjacentCounts[Vertical_Bit_Lines[i]>>8] + adjacentCounts[SWNE_Bit_Lines[i]>>8] + adjacentCounts[SENW_Bit_Lines[i]>>8];
			}
			for (i = pieceBits; i >= 8; i--) {
				con += adjacentCounts[SWNE_Bit_Lines[i]>>8] + adjacentCounts[SENW_Bit_Lines[i]>>8];
			}

			return con;
		}
	}

	/* Connection values for groups */
	private static void initTable() {
		int teller;
		// For every 16-bit 4x4 occupancy, each connected pair is counted once by looking only
		// right, down, down-right and down-left; a corner 2x2 block (bits 0, 1, 4, 5) yields 6.
		for(int i = (1<<16); --i >=0;) {
			teller = 0;

			for (int k = 4; --k >= 0;) {
				for (int l = 4; --l >= 0;) {
					// Shift binds looser than +, so this tests bit 4k+l.
					if ((i >> (k << 2) + l & 1) == 1) {
						if (l + 1 < 4 && (i >> (k << 2) + l + 1 & 1) == 1) {
							teller++;
						}
						if (k + 1 < 4 && (i >> (k << 2) + l + 4 & 1) == 1) {
							teller++;
						}
						if (l + 1 < 4 && k + 1 < 4 && (i >> (k << 2) + l + 5 & 1) == 1) {
							teller++;
						}
						if (l - 1 >= 0 && k + 1 < 4 && (i >> (k << 2) + l + 3 & 1) == 1) {
							teller++;
						}
					}
				}
			}
			connectionCounts[i] = (char)teller;
		}
	}

	/* Initialise edge and diagonal scores */
	static {
		// Builds every lookup table once at class load: edgeCounts and adjacentCounts by bit
		// tests, patternTable by generating real moves on a one-row board for each line config,
		// then connectionCounts through initTable; patternScores and edgeScores are assigned only
		// after patternTable is filled.
		final int edgeCnt = 1<<8;

		edgeCounts = new byte[edgeCnt][edgeCnt];
		adjacentCounts = new byte[edgeCnt];
		patternTable = new short[7][];
		final byte Single = 1;
		final byte SingleCorner = 2;
		final byte Double = 3;
		final byte DoubleCorner = 4;
		final byte Triple = 6;
		Move2 moveList;
		int k;
		long hulp = System.currentTimeMillis();

		//Cornercheck
		int i = edgeCnt;
		while(--i >=0) {
		byte muur[] = edgeCounts[i];
			int j = edgeCnt;
			while(--j >=0) {
				for(k=0;k<8;k++) {
					if((i>>k&1) == 1) {
						int teller = 0;
						// The board edge counts as an occupied neighbour, so bits 0 and 7 start
						// with one.
						if(k==0 || (j>>(k-1)&1) ==1)
							teller++;
						if((j>>k&1) ==1) teller++;
						if(k==7 || (j>>(k+1)&1) ==1)
							teller++;

						switch(teller) {
							case 1:
								if(k==1 && (j>>(k-1)&1) == 0 || k == 6 && (j>>(k+1)&1) ==0)
									muur[j] += SingleCorner;
								else
									muur[j] += Single;
								break;
							case 2:
								if(k==1 && (j>>(k-1)&1) == 0 || k == 6 && (j>>(k+1)&1) ==0)
									muur[j] += DoubleCorner;
								else
									muur[j] += Double;
								break;
							case 3:
								muur[j] += Triple;
							break;
						}

					}
				}
			}
			// Depends only on i, so it runs once per i after the inner loop.
			k = 7;
			while(--k >=0) {
				if((i>>k&1) == 1 && ((i>>(k+1))&1) == 1)
					adjacentCounts[i]++;

			}

		}

		Board3.setDimensions(8,8);

		WeightedGenerator gen = new WeightedGenerator();
		for(i = 1; i < 8; i++) {
			patternTable[i-1] = new short[1 << i + 9];
		}

		Board3 hulpPosition = new Board3(gen, new LoaGame());
		byte[] rowArray;
		// Each 16-bit value is a candidate line, low byte plus pieces and high byte minus pieces;
		// values accepted by isSpanEmpty are laid on row 0.
		for(i=(1<<16);--i>=0;) {
			if(Board3.isSpanEmpty(i, 8)) {
				hulpPosition.clearCells();
				rowArray = hulpPosition.cells[0];
				k = 8;

				while(--k>=0)
					rowArray[k] = Board3.pieceAt(i, k, 8);

				hulpPosition.reset(1);
				moveList = gen.generateMoves(hulpPosition, 1);
				// Both polarities add into the same entries, so each holds the plus-side score
				// minus the minus-side score.
				fillTable(moveList, i,1);
				moveList = gen.generateMoves(hulpPosition, -1);
				fillTable(moveList, i, -1);
			}
		}

		Log.debug(new StringBuilder("LoaTurinEval Time: ").append(System.currentTimeMillis() - hulp).toString());

		patternScores = patternTable;
		edgeScores = patternTable[6];

		hulp = System.currentTimeMillis();
		connectionCounts = new char[1 << 16];
		initTable();
		Log.debug(new StringBuilder("PatternDatabase Time: ").append(System.currentTimeMillis() - hulp).toString());
	}

	/* estimate mobility for a line with a certain configuration, polarity of the pieces involved */
	private static void fillTable(Move2 mobList, int config, int polarity) {
		// For each shorter line of i+2 cells (i from 6 to 0), scores the configs whose pieces all
		// fit in it, counting only moves that stay on row 0 within those cells.
		int stones,capteller,b_stones,r_stones;
		Move2 moveList;

		int i = 7;
		while (--i >= 0) {
			capteller = 0;
			b_stones = (config & -1) & byteMask;		//b stones are represented with the lowest bits
			r_stones = config >> 8;		//r stones are represented with the highest bits
			stones = polarity == 1? b_stones : r_stones;

			// Both sides must fit in the first i+2 cells, which also keeps config below 1<<(i+10),
			// the size of patternTable[i].
			if (b_stones < (1 << (i + 2)) && r_stones < (1 << (i + 2))) {
				/* Estimate mobility scores for middle of board by simulating centre piece movement */
				moveList = mobList;
				while (moveList != null) {
					if (moveList.fromRow == 0 && moveList.toRow == 0 && moveList.toCol <= i + 1) {
						capteller++;
						if (moveList.toCol > 0 && moveList.toCol < i + 1) {
							// Leaving an interior cell between two own pieces costs one; landing
							// between two own pieces earns one more.
							if (((stones >> moveList.fromCol - 1) & 1) == 1 && ((stones >> moveList.fromCol + 1) & 1) == 1) {
								capteller--;//-1 for when this piece was needed
							}
							if (((stones >> moveList.toCol - 1) & 1) == 1 && ((stones >> moveList.toCol + 1) & 1) == 1) {
								capteller++;//+1 for taking an important square
							}
							capteller++;//+1 for being added to the mobility
						}

						// Landing on an occupied cell of either colour adds 1, or 2 when the
						// target is interior.
						if (((b_stones >> moveList.toCol) & 1) == 1 || ((r_stones >> moveList.toCol) & 1) == 1) {//piece blocking mobilities
							capteller++;
							if(moveList.toCol > 0 && moveList.toCol < i + 1)
								capteller++;
						}
					}
					moveList = moveList.next;
				}

				// For example capteller 3 on a four-cell line (i 2) for plus gives (short)65.52 =
				// 65; two-cell lines (i 0) are halved.
				patternTable[i][config] += (short)(0.728*pieceWeight*polarity*capteller*(i == 0 ? 0.5 : 1.0));

				// On the plus pass only, each plus/minus pair at j, j+1 adds 22.11*(2j-i)
				// truncated, or the mirrored amount when the minus piece comes first; for i 4 and
				// j 1 that is -44.
				if(polarity == 1){//add the full variance of piece arrangement between the blockades
					for(int j=1;j<i;j++)
						if(((b_stones>>j) & 1) == 1 && ((r_stones>>(j+1)) & 1) == 1)
							patternTable[i][config] += (int)(22.11*(2*j-i));
						else if(((r_stones>>j) & 1) == 1 && ((b_stones>>(j+1)) & 1) == 1)
							patternTable[i][config] += (int)(22.11*(i-2*j));
				}
			}
		}
	}

	private static int cornerPatternScore(int[] Bit_Lines) {
		return (edgeCounts[Bit_Lines[0] >> 8][Bit_Lines[1] & byteMask] + edgeCounts[Bit_Lines[7] >> 8][Bit_Lines[6] & byteMask]) -
		       (edgeCounts[Bit_Lines[0] & byteMask][Bit_Lines[1] >> 8] + edgeCounts[Bit_Lines[7] & byteMask][Bit_Lines[6] >> 8]);
	}
}
