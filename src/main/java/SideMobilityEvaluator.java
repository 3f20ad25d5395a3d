/**
 * Evaluates a position from Black's side (side 1, plus pieces) against White (side -1, minus
 * pieces). Results are cached in a 65536-entry table keyed by the board hashes.
 */
public class SideMobilityEvaluator extends Evaluator {
	// number of vertically adjacent set-bit pairs for each byte value
	private static final byte[] bitCounts;
	
	/**
	 * Each slot packs the upper 48 bits of a hash with a 16-bit biased score (score+10000). The
	 * low 16 hash bits select the slot.
	 */
	private final long[] hashTable = new long[1<<16];
	
	/**
	 * Penalty indexed by the length of a run of columns holding none of one side's pieces. A run
	 * must stay below 10 or the index overflows.
	 */
	private static final int[] runScores
		= new int[] { 0, 25, 75, 150, 200, 250, 300, 350, 400, 450 };
	private static final int byteMask = 255;
	
	static {
		bitCounts = new byte[byteMask+1];
		// Counts adjacent set-bit pairs within each byte. For example, 0b0111 has pairs at bits
		// 0-1 and 1-2, so its entry is 2.
		for (int i = byteMask+1; --i >= 0;)
			for (int k = 7; --k >= 0;)
				if (((i>>k) & 1) == 1 && ((i>>(k+1)) & 1) == 1)
					bitCounts[i]++;
	}
	
	// for hashed score values
	private void storeScore(long HashValue, int value) {
		// The +10000 bias keeps negative scores non-negative in the 16-bit field. For example,
		// -9500 is stored as 500 and read back as 500-10000 = -9500.
		hashTable[(int) (HashValue & 0xFFFF)] =
			((HashValue & 0xFFFFFFFFFFFF0000L) |
			(value+10000));
	}
	
	private int lookupScore(long HashValue) {
		long value;
		// A hit needs the stored upper 48 bits to equal the key's. Otherwise another position owns
		// the slot, and 11111111 is returned as the miss marker.
		if (((value=hashTable[(int) (HashValue & 0xFFFFL)])>>16) ==
				(HashValue>>16))
			return (int) (value & 0xFFFF) -10000;
		else
			return 11111111;
	}
	
	/**
	 * initialize 
	 */
	public SideMobilityEvaluator() {
		// Every slot starts at 11111111, so lookups before any store fall through to a miss.
		for (int i = 1<<16; --i >= 0;)
			hashTable[i] = 11111111;
		
		weights = new double[] {
			1.5,	// Black has more pieces
			5.0,	// Black has stronger threats
			1,		// Black has better connectivity
			1,		// Black has fewer runs of empty columns
			5		// Black has better advancement
		};
		
		// Term values are only written when tracing is set. They let the weighted features be
		// inspected one by one.
		features = new double[weights.length];
	}
	
	@Override
	public final int evaluate(Board3 board, int lastTurn) {
		
		// With tracing set, the cache is bypassed so every term is recomputed for this
		// position.
		if (tracing)
			for (int i = features.length; --i >= 0;)
				features[i] = 0;  // reset each time
			
			int eval;
			
			// check hash table, unless feature collection is turned on
			if ((eval = lookupScore(board.hash)) != 11111111 &&
						!tracing) {
				return eval;
			}
			else {
				int blackThreats = 0;
				Piece[] plusL = board.plusPieces;
				for (int plusLeft = board.plusPieceCount; --plusLeft >= 0;) {
					// 4 if can promote w/o losing,
					// 3 if promotion threat is safe next turn,
					// 2 if can play to threat w/o losing,
					// 1 if can play to threat w/o moving on bad diagonal,
					// 0 if no threat
					int row = plusL[plusLeft].row;
					int col = plusL[plusLeft].col;
					// Threat codes range from 0 to 4. Only the strongest threat for Black is kept.
					int possThreat = (row == Board3.maxCol-1) ?
							(board.sideToMove == 1) ? 4 :
								(col == 0 ||
								board.cells[row+1][col-1] != -1) &&
								(col == Board3.maxCol ||
								board.cells[row+1][col+1] != -1) ? 3 : 0 :
								(row == Board3.maxCol-2 &&
									(board.cells[Board3.maxCol][col] == 0 &&
										(col == 1 || col == Board3.maxCol-1 ||
												(col > 1 && board.cells[Board3.maxCol][col-2] == 0)
												|| (col < Board3.maxCol-1 &&
												board.cells[Board3.maxCol][col+2] == 0))
												|| board.cells[row+1][col] == 0 &&
										(col == 0 || board.cells[Board3.maxCol][col-1] == 0) &&
										(col == Board3.maxCol || board.cells[Board3.maxCol][col+1] == 0))) ?
												(board.sideToMove == 1) ? 2 : (col == 0 || board.cells[row+1][col-1]
														!= -1) && (col == Board3.maxCol ||
														board.cells[row+1][col+1] != -1) ? 1 : 0 : 0;
					// 4 is the highest code, so the scan stops once it is reached.
					if (possThreat > blackThreats)
						if ((blackThreats = possThreat) > 3)
							break;
				}
				
				int whiteThreats = 0;
				Piece[] minusL = board.minusPieces;
				for (int minusLeft = board.minusPieceCount; --minusLeft >= 0;) {
					// 4 if can promote w/o losing,
					// 3 if promotion threat is safe next turn,
					// 2 if can play to threat w/o losing,
					// 1 if can play to threat w/o moving on bad diagonal,
					// 0 if no threat
					int row = minusL[minusLeft].row;
					int col = minusL[minusLeft].col;
					// This mirrors the Black threat test toward row 0 for White.
					int possThreat = (row == 1) ?
							(board.sideToMove == -1) ? 4 :
								(col == 0 || board.cells[0][col-1] != 1) &&
								(col == Board3.maxCol ||
								board.cells[0][col+1] != 1) ? 3 : 0 :
								(row == 2 &&
									(board.cells[0][col] == 0 &&
										(col == 1 || col == Board3.maxCol-1 ||
												(col > 1 && board.cells[0][col-2] == 0) ||
												(col < Board3.maxCol-1 && board.cells[0][col+2] == 0))
												|| board.cells[1][col] == 0 &&
												(col == 0 || board.cells[0][col-1] == 0) &&
												(col == Board3.maxCol || board.cells[0][col+1] == 0))) ?
														(board.sideToMove == -1) ? 2 : (col == 0 || board.cells[1][col-1] !=
														1) && (col == Board3.maxCol || board.cells[1][col+1] != 1) ? 1 : 0 : 0;
					if (possThreat > whiteThreats)
						if ((whiteThreats = possThreat) > 3)
							break;
				}
				
				int sum;
				// Any difference in best threat decides the position outright. The ±5000 result is
				// returned without being cached.
				if ((sum = blackThreats - whiteThreats) > 0)
					return 5000;
				else if (sum < 0)
					return -5000;
				else {
					// check hash table again
					int blackValue;
					// The per-side score depends only on that side's pieces, so it is cached under
					// its own hash and shared between positions.
					if ((blackValue = lookupScore(board.hashSide1)) == 11111111 || tracing) {
						// give points for pieces aligned vertically
						blackValue = scoreColumns(board, 1);
						// put it in the hash table
						storeScore(board.hashSide1, blackValue);
					}
					
					// check hash table again
					int whiteValue;
					if ((whiteValue = lookupScore(board.hashSide2)) == 11111111 || tracing) {
						whiteValue = scoreColumns(board, -1);
						storeScore(board.hashSide2, whiteValue);
					}
					
					// give points for having soldiers near promotion
					int nearProm = 0, advanceWhite = 0, advanceBlack = 0;
					Piece pc;
					for (int plusLeft = board.plusPieceCount; --plusLeft >= 0;) {
						// Advancement grows exponentially with row. For example, a piece on row 5
						// adds 1<<5 = 32.
						advanceBlack += 1<<(pc = board.plusPieces[plusLeft]).row;
						if (pc.row >= 4 && pc.row < Board3.maxCol)
							nearProm +=
								scoreNearPromotion(board,  1,
										board.plusPieces[plusLeft].row,
										board.plusPieces[plusLeft].col);
					}
					
					for (int minusLeft = board.minusPieceCount; --minusLeft >= 0;) {
						// White advances toward row 0, so the shift uses maxCol-row. For example,
						// row 2 with maxCol 7 adds 1<<5 = 32.
						advanceWhite += 1<<Board3.maxCol-(pc = board.minusPieces[minusLeft]).row;
						if (pc.row <= 3 && pc.row > 0)
							nearProm -=
								scoreNearPromotion(board, -1,
										board.minusPieces[minusLeft].row,
										board.minusPieces[minusLeft].col);
					}
					
					features[0] = 200*(board.plusPieceCount - board.minusPieceCount);
					features[1] = nearProm;
					features[4] = advanceBlack - advanceWhite;
					
					int score;
					// The tempo term is scaled down to a quarter. The clamp to ±9500 keeps
					// score+10000 between 500 and 19500, which fits the 16-bit cache field.
					if ((score = blackValue - whiteValue + (int) (features[0]*weights[0] +
							features[1]*weights[1] + features[4]*weights[4])+nextRandom()/4) > 9500)
						score = 9500;
					else if (score < -9500)
						score = -9500;
					
					storeScore(board.hash, score);
					
					return score;
				}
			}
	}
	
	/*
	 * penalize runs of columns without own pieces and give points
	 * for vertically connected pieces
	 */
	private int scoreColumns(Board3 board, int side) {
		int vertical = 0, counter = 0;
		// The low byte of each colBits entry holds Black's pieces, and the bits above width hold
		// White's.
		int[] Vertical_Bit_Lines = board.colBits;
		if (side == 1) {
			for (int i = Board3.width; --i >= 0;)
				if ((Vertical_Bit_Lines[i] & byteMask) == 0)
					counter++;
				else if (counter > 0) {
					vertical -= runScores[counter];
					counter = 0;
				}
		}
		else
			for (int i = Board3.width; --i >= 0;)
				if (Vertical_Bit_Lines[i]>>>Board3.width == 0)
					counter++;
				else if (counter > 0) {
					vertical -= runScores[counter];
					counter = 0;
				}
		
		// get last chain if present
		if (counter > 0)
			vertical -= runScores[counter];
		
		// Each vertically adjacent pair counts as 10 points.
		int connections = 10*countBits(board, side);
		
		if (tracing) {
			// Multiplying by side stores White's contribution negated, so the terms read from
			// Black's view.
			features[2] += side*connections;
			features[3] += side*vertical;
		}
		
		return (int) (vertical*weights[3] + connections*weights[2]);
	}
	
	/*
	 * give points for soldiers near promotion when the columns ahead
	 * of them are free, plus a bonus if no opponent piece guards the
	 * diagonals ahead; capped at 500.
	 */
	private static int scoreNearPromotion(Board3 board, int side,
			int row, int col) {
		int[] bitLines = board.colBits;
		int nearProm = 0;
		int gap, top, bottom;
		
		
		// found black piece, searching down
		if (side == 1) {
			// gap is the number of rows to the last row. It must be positive, because both 500/gap
			// and 100/gap divide by it.
			gap = Board3.maxCol-row;
			top = col-gap;
			bottom = col;
			if (top < 0)
				top = 0;
			if (bottom > row)
				bottom = row;
			// Each window of gap+1 columns that contains the piece and has no opponent bits left
			// after the shift adds 500/gap. For example, gap 2 adds 250 per free window.
			for (int i = top; i <= bottom; i++) {
				int construct = 0;
				for (int j = i; j <= i+gap; j++)
					construct += bitLines[j]>>>Board3.width+row;
				if (construct == 0)
					nearProm += 500/gap;
			}
			
			// An extra 100/gap is given when neither forward diagonal holds an opponent piece.
			if ((col == 0 || board.cells[row+1][col-1] != -1) &&
				(col == Board3.maxCol || board.cells[row+1][col+1] != -1))
				nearProm += 100/gap;
		}
		// else found white piece, searching up
		else {
			// White promotes toward row 0, so the gap equals row and row must be above 0.
			gap = row;
			top = col-gap;
			bottom = col;
			if (top < 0)
				top = 0;
			if (bottom > Board3.maxCol-row)
				bottom = Board3.maxCol-row;
			for (int i = top; i <= bottom; i++) {
				int construct = 0;
				for (int j = i; j <= i+gap; j++)
					construct += bitLines[j] & ((1<<row+1)-1);
				if (construct == 0)
					nearProm += 500/gap;
			}
			if ((col == 0 || board.cells[row-1][col-1] != 1) &&
				(col == Board3.maxCol || board.cells[row-1][col+1] != 1))
				nearProm += 100/gap;
		}
		// The cap keeps one piece from outweighing the others. Windows plus the bonus could
		// otherwise exceed 500.
		if (nearProm > 500)
			nearProm = 500;
		return nearProm;
	}
	
	private static int threatBlack(Board3 board, int row, int col) {
		return row == Board3.maxCol-1 ?
		(board.sideToMove == 1) ? 4 :
			(col == 0 || board.cells[row+1][col-1] != -1) &&
				(col == Board3.maxCol || board.cells[row+1][col+1]
				                                            != -1) ? 3 : 0 :
					(row == Board3.maxCol-2 &&
					(board.cells[Board3.maxCol][col] == 0 && (col == 1 ||
					col == Board3.maxCol-1 || (col > 1 &&
					board.cells[Board3.maxCol][col-2] == 0) ||
					(col < Board3.maxCol-1 &&
					board.cells[Board3.maxCol][col+2] == 0)) ||
					board.cells[row+1][col] == 0 &&
					(col == 0 || board.cells[Board3.maxCol][col-1] == 0) &&
					(col == Board3.maxCol ||
					board.cells[Board3.maxCol][col+1] == 0))) ?
				(board.sideToMove == 1) ? 2 : (col == 0 ||
				board.cells[row+1][col-1] != -1) &&
				(col == Board3.maxCol ||
				board.cells[row+1][col+1] != -1) ? 1 : 0 : 0;
	}
	
	private static int threatWhite(Board3 board, int row, int col) {
		return row == 1 ?
		(board.sideToMove == -1) ? 4 : (col == 0 ||
		board.cells[0][col-1] != 1) && (col == Board3.maxCol ||
		board.cells[0][col+1] != 1) ? 3 : 0 : (row == 2 &&
		(board.cells[0][col] == 0 && (col == 1 || col == Board3.maxCol-1 ||
			(col > 1 && board.cells[0][col-2] == 0) ||
			(col<Board3.maxCol-1 && board.cells[0][col+2] == 0)) ||
		board.cells[1][col] == 0 &&
		(col == 0 || board.cells[0][col-1] == 0) &&
		(col == Board3.maxCol || board.cells[0][col+1] == 0))) ?
				(board.sideToMove == -1) ? 2 : (col == 0 ||
						board.cells[1][col-1] != 1) &&
						(col == Board3.maxCol ||
								board.cells[1][col+1] != 1) ? 1 : 0 : 0;
	}
	
	/*
	 * number of safe moves forward for black
	 */
	private int countMobilityBlack(Board3 board, int row, int col) {
		int mob = 0;
		int toRow = row+1;
		// A diagonal step is counted unless the target holds Black's own piece. A straight step
		// needs an empty cell.
		if (col < Board3.maxCol) {
			if (board.cells[toRow][col+1] != 1 &&
					isSafeBlack(board, toRow, col+1))
				mob++;
		}
		if (col > 0) {
			if (board.cells[toRow][col-1] != 1 &&
					isSafeBlack(board, toRow, col-1))
				mob++;
		}
		if (board.cells[toRow][col] == 0 &&
				isSafeBlack(board, toRow, col))
			mob++;
		
		return mob;
	}
	
	private static boolean isSafeBlack(Board3 board, int toRow, int toCol)  {
		// The target is unsafe if a White piece sits on either diagonal one row further on. On the
		// last row, no such cell exists.
		if ((toCol != 0 && toRow != Board3.maxCol &&
				board.cells[toRow+1][toCol-1] == -1) || (toCol != Board3.maxCol &&
				toRow != Board3.maxCol  && board.cells[toRow+1][toCol+1] == -1))
			return false;
		else
			return true;
	}
	
	/*
	 * number of safe moves forward for white
	 */
	private int countMobilityWhite(Board3 board, int row, int col) {
		int mob = 0;
		int toRow = row-1;
		if (col < Board3.maxCol) {
			if (board.cells[toRow][col+1] != -1 &&
					isSafeWhite(board, toRow, col+1))
				mob++;
		}
		if (col > 0) {
			if (board.cells[toRow][col-1] != -1 &&
					isSafeWhite(board, toRow, col-1))
				mob++;
		}
		if (board.cells[toRow][col] == 0 &&
				isSafeWhite(board, toRow, col))
			mob++;
		
		return mob;
	}
	
	private static boolean isSafeWhite(Board3 board, int toRow, int toCol)  {
		// This mirrors the Black safety check toward row 0, looking for Black pieces on the
		// diagonals.
		if ((toCol != 0 && toRow != 0 &&
				board.cells[toRow-1][toCol-1] == 1) || (toCol != Board3.maxCol &&
				toRow != 0  && board.cells[toRow-1][toCol+1] == 1))
			return false;
		else
			return true;
	}
	
	/**
	 * Count the number of vertically connected pieces for specified side.
	 * Every pair of adjacent vertically connected pieces counts as one.
	 */
	private static int countBits(Board3 board, int side) {
		int con = 0;
		int[] Vertical_Bit_Lines = board.colBits;
		// The table lookup per byte gives the pair count. White's bits are first shifted down
		// below width.
		if (side > 0)
			for (int i = Board3.width; --i >= 0;)
				con += bitCounts[Vertical_Bit_Lines[i] & byteMask];
		else
			for (int i = Board3.width; --i >= 0;)
				con += bitCounts[Vertical_Bit_Lines[i]>>Board3.width];
		return con;
	}
}
