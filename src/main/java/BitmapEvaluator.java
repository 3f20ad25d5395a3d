/*
 * Scores a position on an 8x8 board as the plus side's advantage over the minus side. Each side
 * gets a static score from evaluateSide, built from distance to its centre of gravity, centrality,
 * 2x2 clusters, adjacent pairs and spread. That score is cached in a per-instance transposition
 * table under the side's hash. evaluate subtracts the minus score from the plus score, then adds
 * weighted mobility, block, edge and last-turn terms read from lookup tables. The static
 * initializer builds those tables once: the pair tables directly, and the per-line move tables by
 * loading them from a file or by generating them from every two-colour occupancy of one row and
 * saving them.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BitmapEvaluator extends MobilityEvaluator {

	/**
	 * Caches each side's evaluateSide result, keyed by board.hashSide1 or board.hashSide2, so a
	 * side only has to be scored again when its own hash changes.
	 */
	private TranspositionTable transpositionTable = new TranspositionTable();

	/**
	 * Holds three table kinds, each with 7 arrays. Array d has 1 << (d+10) entries and describes a
	 * line of d+2 cells. An entry is indexed by a 16-bit line state whose low byte holds the plus
	 * side's stones and whose high byte holds the minus side's stones.
	 */
	static private byte[][][]	bitmaps;
	
	/**
	 * Number of horizontally adjacent set-bit pairs in each 8-bit occupancy, for example 0b0111
	 * gives 2 and 255 gives 7.
	 */
	static private byte[] pairCounts;
	
	/**
	 * Highest diagonal index read by the mobility and pair loops; indices 8 to 13 are walked
	 * downward, and index 14 is never read.
	 */
	static private final int BITS_LIMIT = 13; 
	
	/**
	 * mobilityTables[k] is bitmaps[1][k], which covers lines of k+2 cells; mobilityEdge is table
	 * 6, used for full 8-cell lines.
	 */
	static private byte [][] mobilityTables;
	static private byte [] mobilityEdge;
	/**
	 * Same layout as the mobility tables, but taken from bitmaps[2], the adjacent opposite-colour
	 * pair table.
	 */
	static private byte [][] blockTables;
	static private byte [] blockEdge;
	
	
	/**
	 * pairScores[i][j] scores the stones of occupancy i by how many cells of a neighbouring line j
	 * touch them.
	 */
	static private byte [][] pairScores;
	
	static private final int  CONSTRUCT_LARGE = 150;
	static private final int CONSTRUCT_SMALL = 75;
	static private final int MOBILITY_WEIGHT = 30;
	static private final int BLOCK_WEIGHT = 30;
	static private final int FRAME_SIZE = 2;
	static private final int EDGE_SIZE = 2;
	static private final int MIN_INDEX = 0;
	static private final int MAX_INDEX = 6;
	
	static private final int SCORE_SCALE = 10000;
	static private final int BYTE_MASK = 255;
	
	/**
	 * Per-cell weights in 64 entries, symmetric on both axes: -80 in the corners up to 50 in the
	 * four centre cells. evaluateSide averages these over a side's pieces.
	 */
	static private final int [] CELL_WEIGHTS = {-80, -25, -20, -20, -20, -20, -25, -80, 
										        -25,   10,  10,  10,  10,  10,  10, -25, 
										        -20,   10,  25,  25,  25,  25,  10, -20,
										        -20,   10,  25,  50,  50,  25,  10, -20,
										        -20,   10,  25,  50,  50,  25,  10, -20,
										        -20,   10,  25,  25,  25,  25,  10, -20,
										        -25,   10,  10,  10,  10,  10,  10, -25,
										        -80, -25, -20, -20, -20, -20, -25, -80};
	
	// Load or build the lookup tables once
	static {
		// Runs at class load, before any constructor, so every instance shares the tables and
		// evaluate can rely on all of them being set.
		initTable();
	}
	
	/**
	 * Default constructor, sets the feature weights
	 *
	 */
	public BitmapEvaluator() {

        // Eleven weights pair with features 0 to 10. Indices 0-3, 7, 8 and 10 weight the per-side
        // terms in evaluateSide; 4, 5, 6 and 9 weight the board-wide terms in evaluate.
        weights = new double[] {.211, -18.780, 12.328, .594, 1.043, 1.567, 2.775, 17.032, 9.445, .465, 2.459};
    
		//Alle waarden op 0 zetten
		features = new double[weights.length];

	} // BitmapEvaluator
    
     /**
     * Alternate evaluation function:  the Bitmap feature evaluator combined with the transposition table
     */
    @Override
    public final int evaluate(Board3 board, int lastTurn) {

      // Reset the per-side features
      features[0] = 0.0;
      features[1] = 0.0;
      features[2] = 0.0;
      features[3] = 0.0;
      features[7] = 0.0;
      features[8] = 0.0;
      features[10] = 0.0;
      
      // Berekening scores door Bitmaps en/of hashTabel
      int staticValueB = transpositionTable.lookup(board.hashSide1);
      
      // A lookup result of 11111111 means no entry: the side is evaluated and stored under its
      // hash. tracing bypasses the table but still refreshes the entry.
      if (tracing || staticValueB == 11111111) {
    	  staticValueB = evaluateSide(board, board.plusPieces, board.plusPieceCount, +1);
    	  transpositionTable.store(board.hashSide1, staticValueB);
      }
      
    	  
      int staticValueR = transpositionTable.lookup(board.hashSide2);
      if (tracing || staticValueR == 11111111) {
          staticValueR = evaluateSide(board, board.minusPieces, board.minusPieceCount, -1);
          transpositionTable.store (board.hashSide2, staticValueR);
      }
      
      // Assigns features 4 and 9 outright, which is why they, like 5 and 6, are left out of the
      // reset above.
      computeMobility(board);
      
      // Randbezetting
      features[5] = 25 * (edgeDifference(board.rowBits) + edgeDifference(board.colBits));
      
      // Splitscore
      features[6] = lastTurn * -100;
      
      // A positive result favours the plus side. The weighted sum is truncated to int before
      // Game.scoreOffset() is added.
      return (int)(staticValueB - staticValueR 
              + weights[4]*features[4]
              + weights[5]*features[5]
              + weights[6]*features[6]
              + weights[9]*features[9]) + Game.scoreOffset();
    }  
    
    @Override
    public final int score(Board3 board, int lastTurn) {
      // Shares evaluate's caching, so score and evaluate return the same value for the same board
      // and turn.
      return evaluate(board, lastTurn);
    }    
    
    
	/**
	 * Requires at least one piece, because pieces[0] seeds the bounds and piecesCount is a
	 * divisor. The return value is the side's own positive-weighted score, while the features are
	 * accumulated with the side's sign so they hold plus minus minus.
	 */
	private int evaluateSide(Board3 board, Piece [] pieces, int piecesCount, int side) {
		
		double centre = 0.0;
		byte [][] space = board.cells;
				
		double Gem_row, Gem_col;
		if (side == 1) {
			Gem_row = (double) board.plusRowSum/piecesCount;
			Gem_col = (double) board.plusColSum/piecesCount;
		} else {
			Gem_row = (double) board.minusRowSum/piecesCount;
			Gem_col = (double) board.minusColSum/piecesCount;
		}
		
		double Avg_Distance = 1.0;
		double sum_distance = 0.0;
		int construct = 0;
		int column;
		
		// The window spans up to three rows and columns around the centre of gravity. For example,
		// Gem_row 3.4 gives begin_row 2 and end_row 4, so 2x2 squares anchored at rows 2 to 4
		// cover rows 2 to 5.
		int begin_row = (int) Math.ceil(Gem_row - 2.0);
		int end_row = (int) Math.ceil(Gem_row + 0.0);
		int begin_col = (int) Math.ceil(Gem_col - 2.0);
		int end_col = (int) Math.ceil(Gem_col + 0.0);
		
		int min_row = pieces[0].row;
		int min_col = pieces[0].col;
		int max_row = min_row;
		int max_col = min_col;
		int idx = piecesCount ;
		
		while (--idx >= 0) {
			
			centre += CELL_WEIGHTS[pieces[idx].index];
			
			int row = pieces[idx].row;
			column  = pieces[idx].col;
			
			double difrow = row - Gem_row;
			double difcol = column - Gem_col;
			difrow = (difrow >= 0) ? difrow : -difrow;
			difcol = (difcol >= 0) ? difcol : -difcol;
			
			// else-if is enough here because min and max both start at pieces[0], so no row can
			// exceed max and fall below min at once.
			if (row > max_row) max_row = row;
			else if (row < min_row) min_row = row;
			
			if (column > max_col) max_col = column;
			else if (column < min_col) min_col = column;
			
			// Distance to the centre of gravity
			double distance = (difrow > difcol) ? difrow - 1 : difcol - 1;
			sum_distance += (distance - 8.0) * (distance - 8.0); 
			if (distance > 1) Avg_Distance += distance; 
			
			// row < 7 keeps row+1 on the board for both the square test and the step-down test.
			// Each square is counted only from its top-left piece, so a full square is added once.
			if ((row >= begin_row) && (row <= end_row) && (column >= begin_col) && (row < 7)) {
				
				if ((column <= end_col) && (column < 7)) {
					// Construct: own stones in the 2x2 square
					int counter = 0;
					if (space[row][column] == side) {counter++;}
					if (space[row][column + 1] == side) {counter++;}
					if (space[row + 1][column] == side) {counter++;}
					if (space[row + 1][column + 1] == side) {counter++;}
					
					if (counter > 2) {
						if (counter == 3) { construct += CONSTRUCT_SMALL;}
						else {construct += CONSTRUCT_LARGE;}
					}
				}
				
				// Stones stepping down to the left
				if ((column > 0) && (column - 1 >= begin_col) && (column - 1 <= end_col) &&
						(space[row][column] == side) && (space[row + 1][column] == side) &&
						(space[row][column - 1] != side) && (space[row + 1][column - 1] == side)) {
					construct += CONSTRUCT_SMALL;
				}
				
			}
		} // while de pieces
				
		// Example: 4 pieces at distances 0, 0, 2 and 3 give 1+2+3 = 6, then 6/4 = 1.5, then
		// 10000/2.5 = 4000. Above 9 pieces, the excess count is subtracted before dividing.
		if (piecesCount > 9) {Avg_Distance = (Avg_Distance - (piecesCount - 9))/piecesCount;}
		else {Avg_Distance /= piecesCount;}
		Avg_Distance = SCORE_SCALE * (1 / (Avg_Distance + 1));
		centre /= piecesCount;
		// 8*12.25 = 98 when the centre of gravity is at (3.5, 3.5), falling to -98 at a corner
		// such as (0, 0).
		double center_value = 8 * (12.25 - (3.5 - Gem_row) * (3.5 - Gem_row) - (3.5 - Gem_col) * (3.5 - Gem_col));
		
		int cellSum;
		
		int [] rowBits = board.rowBits;
		int [] colBits	= board.colBits;
		int [] antiDiagBits 	= board.antiDiagBits;
		int [] diagBits	= board.diagBits;
		
		// Counts adjacent own pairs on diagonal 0, anti-diagonal 7, rows, columns and both
		// diagonal directions 1 to 6, and diagonals 8 to 13. Rows and columns 0 and 7 are not
		// counted. The low byte is the plus side and the high byte the minus side.
		if (side > 0) {
			cellSum = (pairCounts[diagBits[0] & BYTE_MASK] + pairCounts[antiDiagBits[7] & BYTE_MASK]);
			idx = 7;
			while (--idx > 0) {
				cellSum += pairCounts[rowBits[idx] & BYTE_MASK] + pairCounts[colBits[idx] & BYTE_MASK] +
						   pairCounts[antiDiagBits[idx] & BYTE_MASK] + pairCounts[diagBits[idx] & BYTE_MASK];
			} // for Bits
			for (idx = BITS_LIMIT; idx >= 8; idx--) {
				cellSum += pairCounts[antiDiagBits[idx] & BYTE_MASK] + pairCounts[diagBits[idx] & BYTE_MASK];
			} // for antiDiagBits
		} else {
			cellSum = (pairCounts[diagBits[0] >> 8] + pairCounts[antiDiagBits[7] >> 8]);
			idx = 7;
			while (--idx > 0) {
				cellSum += pairCounts[rowBits[idx] >> 8] + pairCounts[colBits[idx] >> 8] +
						   pairCounts[antiDiagBits[idx] >> 8] + pairCounts[diagBits[idx] >> 8];
			} // for Bits
			for (idx = BITS_LIMIT; idx >= 8; idx--) {
				cellSum += pairCounts[antiDiagBits[idx] >> 8] + pairCounts[diagBits[idx] >> 8];
			} // for antiDiagBits
		}
		
		double numberOfCon = 50.0 * cellSum/piecesCount;
		
		// Area
		double area = (1280.0/((1.0 + max_row - min_row) * (max_col + 1 - min_col)));
		
		features[0] += side * Avg_Distance;
		features[1] += side * center_value;
		features[2] += side * centre;
		features[3] += side * construct;
		features[7] += side * numberOfCon;
		features[8] += side * area;
		features[10] += side * sum_distance;
		
		return (int) (weights[0] * Avg_Distance + weights[1] * center_value +
				      weights[2] * centre + weights[3] * construct +
				      weights[7] * numberOfCon + weights[8] * area +
				      weights[10] * sum_distance);
	} // evaluateSide	
	
	/*
	 * Computes the mobility and block features from the bit lines of the board
	 */
	private void computeMobility(Board3 board) {
		int [] rowBits = board.rowBits;
		int [] colBits = board.colBits;
		int [] antiDiagBits = board.antiDiagBits;
		int [] diagBits = board.diagBits;
		// Lines index the tables by their full 16-bit state, so both sides' stones select one
		// entry that already holds the plus-minus-minus value.
		int mobility = mobilityEdge[diagBits[0]] + mobilityEdge[antiDiagBits[7]];
		int block = blockEdge[diagBits[0]] + blockEdge[antiDiagBits[7]];
		int idx = 7;
		while (--idx > 0) {
			// Anti-diagonal idx reads table idx-1, which covers idx+1 cells. Diagonal idx reads
			// table 6-idx, which covers 8-idx cells.
			mobility += mobilityEdge[rowBits[idx]] + mobilityEdge[colBits[idx]] + mobilityTables[idx - 1][antiDiagBits[idx]]
					+ mobilityTables[6 - idx][diagBits[idx]];
			block += blockEdge[rowBits[idx]] + blockEdge[colBits[idx]] + blockTables[idx - 1][antiDiagBits[idx]]
					+ blockTables[6 - idx][diagBits[idx]];
		}
		for (idx = BITS_LIMIT; idx >= 8; idx--) {
			// Diagonals 8 to 13 map to tables 5 down to 0, covering 7 down to 2 cells.
			int origin = BITS_LIMIT - idx;
			mobility += mobilityTables[origin][antiDiagBits[idx]] + mobilityTables[origin][diagBits[idx]];
			block += blockTables[origin][antiDiagBits[idx]] + blockTables[origin][diagBits[idx]];
		}
		// Outer rows and columns 0 and 7 are weighted 15 instead of 30, so edge lines count half
		// as much as inner lines.
		features[4] = mobility * MOBILITY_WEIGHT + 15 * (mobilityEdge[rowBits[7]] + mobilityEdge[colBits[7]]
				+ mobilityEdge[rowBits[0]] + mobilityEdge[colBits[0]]);
		features[9] = block * BLOCK_WEIGHT + 15 * (blockEdge[rowBits[0]] + blockEdge[colBits[0]]
				+ blockEdge[rowBits[7]] + blockEdge[colBits[7]]);
	} // computeMobility

	
  /*
   *  Used by initTable to fill the bitmaps
   */
  private static void fillTable(Move2 move_list, int state, int side) {

    // The state is only scored at depth values where both colours fit in the first depth+2 cells;
    // every valid depth's array receives its own entry.
    for (int depth = 0; depth < 7; ++depth) {
      int count = 0;
      int captures = 0;
      int blackStones = state % 256;
      int redStones = state >> 8;

      if (blackStones < (1 << (depth + 2)) && redStones < (1 << (depth + 2))) {

        for (Move2 move = move_list; move != null; move = move.next) {

          // Only moves that stay in row 0, where the state was written, and end inside the line
          // are counted. An empty end cell scores 1, an empty interior cell 2, an occupied end
          // cell 2 and an occupied interior cell 4.
          if (move.fromRow == 0 && move.toRow == 0) {
            if (move.toCol <= depth + 1) {
              ++count;
              ++captures;

              if ( ((blackStones>>move.toCol)&1) == 1 || ((redStones>>move.toCol)&1) == 1) {
                ++captures;
                if (move.toCol > 0 && move.toCol < depth + 1) {
                  captures += 2;
                }
              } else {
                if (move.toCol > 0 && move.toCol < depth + 1) {
                  ++captures;
                }
              }
                
            }
          }
        }

        // Each state meets each side once per depth on a zero-initialised byte, so the XOR places
        // the plus count in the low 3 bits and the minus count from bit 3 up.
        if (side > 0) {
          bitmaps[0][depth][state] ^= count;
        } else {
          bitmaps[0][depth][state] ^= count << 3;
        }
        
        // The plus side adds and the minus side subtracts, so the entry is the net capture score.
        bitmaps[1][depth][state] += side * captures;
        
        // 2k - depth is twice the offset of the pair's midpoint from the line's midpoint; the sign
        // tells which colour sits on the lower cell. For an 8-cell line (depth 6), plus at 2 and
        // minus at 3 gives -2. The last matching k wins.
        for (int k = 1; k < depth; ++k) {
          if ( ((blackStones>>k)&1) == 1 && ((redStones>>(k+1))&1) == 1) {
            bitmaps[2][depth][state] = (byte)(2*k - depth);
          } else if ( ((redStones>>k)&1) == 1 && ((blackStones>>(k+1))&1) == 1) {
            bitmaps[2][depth][state] = (byte)(depth - 2*k);
          }
        }
      }
    }
  } // fillTable
  
	/**
	 * Returns the same adjacent-pair count that evaluateSide computes as cellSum for the given
	 * side.
	 */
	private static int getNumberOfConnection(Board3 board, int side) {
		int [] rowBits = board.rowBits;
		int [] colBits = board.colBits;
		int [] antiDiagBits = board.antiDiagBits;
		int [] diagBits = board.diagBits;
		int con;
		if (side > 0) {
			con = pairCounts[diagBits[0] & BYTE_MASK] + pairCounts[antiDiagBits[7] & BYTE_MASK];
			int idx = 7;
			while (--idx > 0) {
				con += pairCounts[rowBits[idx] & BYTE_MASK] + pairCounts[colBits[idx] & BYTE_MASK]
						+ pairCounts[antiDiagBits[idx] & BYTE_MASK] + pairCounts[diagBits[idx] & BYTE_MASK];
			}
			for (idx = BITS_LIMIT; idx >= 8; idx--) {
				con += pairCounts[antiDiagBits[idx] & BYTE_MASK] + pairCounts[diagBits[idx] & BYTE_MASK];
			}
			return con;
		}
		con = pairCounts[diagBits[0] >> 8] + pairCounts[antiDiagBits[7] >> 8];
		int idx = 7;
		while (--idx > 0) {
			con += pairCounts[rowBits[idx] >> 8] + pairCounts[colBits[idx] >> 8] + pairCounts[antiDiagBits[idx] >> 8]
					+ pairCounts[diagBits[idx] >> 8];
		}
		for (idx = BITS_LIMIT; idx >= 8; idx--) {
			con += pairCounts[antiDiagBits[idx] >> 8] + pairCounts[diagBits[idx] >> 8];
		}
		return con;
	} // getNumberOfConnection

	/*
	 * Difference between the edge scores of both sides, using the two outer lines at each edge
	 */
	private static int edgeDifference(int [] bitLines) {
		// The first two terms score the minus side's stones on each outer line against the plus
		// side's stones on the adjacent inner line. The last two score the reverse case and are
		// subtracted.
		return pairScores[bitLines[0] >> 8][bitLines[1] & BYTE_MASK] + pairScores[bitLines[7] >> 8][bitLines[6] & BYTE_MASK]
				- pairScores[bitLines[0] & BYTE_MASK][bitLines[1] >> 8] - pairScores[bitLines[7] & BYTE_MASK][bitLines[6] >> 8];
	} // edgeDifference

	/*
	 * Builds the pair tables and loads the bitmaps from file, or generates and saves them
	 */
	private static void initTable() {
		// Times only the pair-table build, which is logged before the file is tried.
		long hulp = System.currentTimeMillis();
		pairScores = new byte[256][256];
		pairCounts = new byte[256];
		int i = 256;
		while (--i >= 0) {
			int j = 256;
			while (--j >= 0) {
				for (int k = 0; k < 8; k++) {
					if ((i >> k & 1) == 1) {
						int teller = 0;
						// A stone on an end cell counts the missing off-board neighbour as
						// touched. For example, i = 1 with j = 0 gives teller 1 and
						// pairScores[1][0] = 1, while i = 2 with j = 2 gives teller 1 plus the
						// cell-1 bonus, so 2.
						if (k == 0 || (j >> k - 1 & 1) == 1) {
							teller++;
						}
						if ((j >> k & 1) == 1) {
							teller++;
						}
						if (k == 7 || (j >> k + 1 & 1) == 1) {
							teller++;
						}
						switch (teller) {
							case 1:
								if (k == 1 && (j >> k - 1 & 1) == 0 || k == 6 && (j >> k + 1 & 1) == 0) {
									pairScores[i][j] += 2;
									break;
								}
								pairScores[i][j]++;
								break;
							case 2:
								if (k == 1 && (j >> k - 1 & 1) == 0 || k == 6 && (j >> k + 1 & 1) == 0) {
									pairScores[i][j] += 4;
									break;
								}
								pairScores[i][j] += 3;
								break;
							case 3:
								pairScores[i][j] += 6;
								break;
							default:
								break;
						}
					}
				}
			}
			for (int k = 0; k < 7; k++) {
				if ((i >> k & 1) == 1 && (i >> k + 1 & 1) == 1) {
					pairCounts[i]++;
				}
			}
		}
		Log.logLine("Time: " + (System.currentTimeMillis() - hulp));
		String file_name = "UltimateMobilityBitmap";
		try (FileInputStream fileIn = new FileInputStream(file_name);
				ObjectInputStream in = new ObjectInputStream(fileIn)) {
			bitmaps = (byte[][][]) in.readObject();
			in.close();
			// A loaded file is used only if table 1 has 7 arrays; otherwise, and after any caught
			// exception, the tables are regenerated and the file is rewritten.
			if (bitmaps[1].length == 7) {
				mobilityTables = bitmaps[1];
				mobilityEdge = bitmaps[1][6];
				blockTables = bitmaps[2];
				blockEdge = bitmaps[2][6];
				Log.logLine(file_name);
				return;
			}
		} catch (IOException e) {
			Log.logLine("No Bitmap");
		} catch (SecurityException e) {
			Log.logLine("Beveiling");
		} catch (ClassNotFoundException e) {
			Log.logLine("Couldn't find the class");
		}
		MoveGenerator gen = new WeightedGenerator();
		bitmaps = new byte[3][7][];
		for (int j = 0; j < bitmaps.length; j++) {
			for (int depth = 1; depth < 8; depth++) {
				// Array depth-1 holds 1 << (depth+9) entries, so the 8-cell table has 65536, one
				// for every 16-bit state.
				bitmaps[j][depth - 1] = new byte[1 << (depth + 9)];
			}
		}
		Board3.setDimensions(8, 8);
		Board3 board = new Board3(new WeightedGenerator(), new LoaGame());
		for (int state = 0; state < 65536; state++) {
			board.clearCells();
			int col;
			for (col = 0; col < 8; col++) {
				// Setting col to 100 ends the loop and marks the state as skipped, because a
				// normal pass leaves col at 8.
				if ((state >> col & 1) == 1 && (state >> col + 8 & 1) == 1) {
					// Both sides on the same cell: skip this state
					col = 100;
				} else {
					board.cells[0][col] = Board3.pieceAt(state, col, 8);
				}
			}
			if (col < 100) {
				board.reset(1);
				// Only states with fewer than 8 stones in the row get move entries; full rows keep
				// their zero entries.
				if (board.plusPieceCount + board.minusPieceCount < 8) {
					fillTable(gen.generateMoves(board, 1), state, 1);
					fillTable(gen.generateMoves(board, -1), state, -1);
				}
			}
		}
		// Built tables are published before the save, so a failed write still leaves the evaluator
		// usable.
		mobilityTables = bitmaps[1];
		mobilityEdge = bitmaps[1][6];
		blockTables = bitmaps[2];
		blockEdge = bitmaps[2][6];
		try (FileOutputStream fileOut = new FileOutputStream(file_name);
				ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			out.writeObject(bitmaps);
			out.close();
		} catch (IOException e) {
			Log.logLine("Save problem");
		} catch (SecurityException e) {
			Log.logLine("Beveiling");
		}
	} // initTable

} // BitmapEvaluator
