/*
 * Two move generators precompute, for each side and each stone pattern on a straight line of one
 * to eight cells, the moves along that line, and then find a board's moves by looking up each row,
 * column, diagonal and anti-diagonal by its occupancy bits. Both build their static tables once,
 * at class initialization, by placing each pattern in row 0 of a board and asking a plain
 * WeightedGenerator for the moves that stay in that row. The first class keeps paired from/to byte
 * arrays plus a second table of moves that land on an occupied cell; it loads both from files,
 * rebuilding and saving them if loading fails. The second class packs moves six bits each into
 * ints and writes its table to a file. Each public generate method sets the inherited capturesOnly
 * flag before collecting, and addMove reads it together with history and mask to drop moves.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Generates intermediate moves.
 */
public final class BitmapMoveGenerator extends WeightedGenerator
{
	/**
	 * Indexed [j][0 or 1][k][i]: j is 0 for side 1 and 1 for side -1, [0] holds from positions and
	 * [1] the destination positions at the same array index, k is line length minus one, and i is
	 * the occupancy with one side's stones in the low byte and the other's in the high byte; an
	 * entry stays null when the line has no move.
	 */
	private static byte[][][][][] movesBitMap;
	/**
	 * Same layout as movesBitMap, but holds only moves whose destination cell was occupied when
	 * the table was built.
	 */
	private static byte[][][][][] capMovesBitMap;

	/**
	 * Used as 14 - i to pick the size index for diagonal i in 8..13; for example i = 8 gives size
	 * 6, a seven-cell line.
	 */
	private static final int MAX_DIAGONAL = 14;

	static {
		initBitmaps();
	}

	/**
	 * Loads the move tables from disk, or builds and saves them when they
	 * cannot be loaded.
	 */
	private static void initBitmaps() {
		String file_name = "CMovesBitMap";
		String capture_file_name = "CapMovesBitMap";
		try (
			ObjectInputStream in = new ObjectInputStream(
                                      new BufferedInputStream(
                                         new FileInputStream(file_name)));
			ObjectInputStream in2 = new ObjectInputStream(
					  new BufferedInputStream(
					     new FileInputStream(capture_file_name)))) {
			long startTime = System.currentTimeMillis();
			movesBitMap = (byte[][][][][]) in.readObject();
			capMovesBitMap = (byte[][][][][]) in2.readObject();
			in.close();
			in2.close();
			// The third level must have 8 line sizes; any other shape falls through to the rebuild
			// below, the same as a failed load.
			if (movesBitMap[0][0].length == 8 && capMovesBitMap[0][0].length == 8) {
				Log.print("Moves Bitmap "
					+ (System.currentTimeMillis() - startTime));
				return;
			}
		}
		catch(IOException e){
			Log.print("No Moves Bitmap");
		}
		catch(SecurityException e){
			Log.print("Beveiling");
		}
		catch(ClassNotFoundException e){
			Log.print("Couldn't find the class to build the moves");
		}
		// Reached only when loading failed or the tables had the wrong shape.
		long startTime = System.currentTimeMillis();
		movesBitMap = new byte[2][2][8][][];
		capMovesBitMap = new byte[2][2][8][][];
		for (int i = movesBitMap.length; --i >= 0;)
			for (int j = movesBitMap[i].length; --j >= 0;)
				for (int k = movesBitMap[i][j].length; --k >= 0;){
					// Length is one more than the largest index that fits k+1 cells: for k = 0 the
					// largest is 0x100 (a stone in the high byte), so the length is 512 - 255 =
					// 257; for k = 7 it is 0xff01.
					movesBitMap[i][j][k] = new byte[(1<<(k+9))-255][];
					capMovesBitMap[i][j][k] = new byte[movesBitMap[i][j][k].length][];
				}
		// The existing weighted generator serves as the reference for which moves are legal for
		// each line pattern.
		WeightedGenerator gen = new WeightedGenerator();
		Board3 b = new Board3(gen,new LoaGame());
		for (int i = 0xff01; --i >= 0;)
			if (Board3.isSpanEmpty(i,8)) {
				// Row 0 is written before reset(1) so that generation below works on this pattern.
				for (int col = 8;--col >= 0;)
					b.cells[0][col] = Board3.pieceAt(i,col,8);
				b.reset(1);
				int b_stones = i & 0xFF;
				int r_stones = i >> 8;
				for (int j = 2; --j >= 0;) {
					Move2 move_list = null;
					// When 8 or more pieces are counted, move_list stays null, the counting loop
					// below finds nothing and breaks, so the entries for this pattern stay null.
					if (b.plusPieceCount + b.minusPieceCount < 8)
						if (j == 0)
							move_list = gen.generateMoves(b, 1);
						else
							move_list = gen.generateMoves(b,-1);
					for (int k = 8; --k >= 0;) {
						int teller = 0;
						// A stone at cell k+1 or beyond does not fit a line of k+1 cells, and
						// since k only decreases, all smaller sizes fail too. Example: b_stones =
						// 0x20 passes for k = 7, 6, 5 and breaks at k = 4 because 0x20 >= 32.
						if ( ( b_stones >= 1<<(k+1) ) || ( r_stones >= 1<<(k+1)) )
							break;
						for (Move2 m = move_list;m != null;m = m.next)
							if (m.fromRow == 0 && m.toRow == 0	&& m.toCol <= k)
								teller++;
						// Moves with toCol <= k are a subset of those for larger k, so a zero
						// count here means zero for every smaller size as well.
						if (teller == 0)
							break;
						// Two passes over the list: one to size the arrays exactly, one to fill
						// them in the same order.
						movesBitMap[j][0][k][i] = new byte[teller];
						movesBitMap[j][1][k][i] = new byte[teller];
						teller = 0;
						for (Move2 m = move_list; m != null; m = m.next)
							if (m.fromRow == 0 && m.toRow == 0	&& m.toCol <= k) {
								movesBitMap[j][0][k][i][teller] = (byte) m.fromCol;
								movesBitMap[j][1][k][i][teller] = (byte) m.toCol;
								teller++;
							}
						teller = 0;
						// A capture is a move whose destination cell is nonzero; these go into the
						// second table in the same paired form.
						for (Move2 m = move_list; m != null; m = m.next)
							if (m.fromRow == 0 && m.toRow == 0	&& m.toCol <= k &&
								b.cells[m.toRow][m.toCol] != 0)
								teller++;
						if (teller != 0) {
							capMovesBitMap[j][0][k][i] = new byte[teller];
							capMovesBitMap[j][1][k][i] = new byte[teller];
							teller = 0;
							for (Move2 m = move_list; m != null; m = m.next)
								if (m.fromRow == 0 && m.toRow == 0	&&
									m.toCol <= k && b.cells[m.toRow][m.toCol] != 0) {
									capMovesBitMap[j][0][k][i][teller] = (byte) m.fromCol;
									capMovesBitMap[j][1][k][i][teller] = (byte) m.toCol;
									teller++;
								}
						}
					 }
					 // The next link is read before release, since the node is handed back to the
					 // generator's pool.
					 for (Move2 m = move_list,next;m != null;m = next){
						next = m.next;
						gen.release(m);
					}
				}
			}
		Log.print("Time MoveBitMap " + (System.currentTimeMillis() - startTime));
		// Saving lets the next start load the tables; a failure is only logged and the tables
		// already built stay in use.
		try{
			ObjectOutputStream out;
			out = new ObjectOutputStream(new FileOutputStream(file_name));
			out.writeObject(movesBitMap);
			out.close();
			ObjectOutputStream out2;
			out2 = new ObjectOutputStream(new FileOutputStream(capture_file_name));
			out2.writeObject(capMovesBitMap);
			out2.close();
		}
		catch(IOException e2){
			Log.print("Save problem with the moves");
		}
		catch(SecurityException e2){
			Log.print("Beveiling");
		}
	}

	/**
	 * Prepends a pooled move to the list, so the list comes out in reverse order of addition. A
	 * move is dropped when its history slot equals mask, and in captures mode also when
	 * isPromising rejects it; the unchanged head is then returned.
	 */
	private Move2 addMove(Move2 move_list, Board3 b, int row, int col, int to_row, int to_col) {
		int index = Move2.encodeKey(row,col,to_row,to_col);
		if (history != null && history[index] == mask)
			return move_list; // Don't add this move
		if (capturesOnly 
			&& isPromising(b,row, col, to_row, to_col) == false)
			return move_list;
		Move2 m = obtainMoveIndexed(row, col, to_row, to_col,index);
		m.next = move_list;
		return m;
	}

/**
 * 	Collects the moves of a side by looking up the occupancy
 * 	of every line of the board in the given move tables.
 */
    private Move2 collectMoves(Board3 b, int side, byte[][][][][] tab_mov) {
		Move2 move_list = null;
		byte[][][] from, to;
		// Side 1 uses table 0; any other value uses table 1.
		if (side == 1){
			from = tab_mov[0][0];
			to = tab_mov[0][1];
		}
		else{
			from = tab_mov[1][0];
			to = tab_mov[1][1];
		}
		// Size index 7 is the eight-cell table, shared by every row and column.
		byte[][] fromh = from[7];
		byte[][] toh = to[7];
		int Horizontal_Bit_Lines[] = b.rowBits;
		int Vertical_Bit_Lines[] = b.colBits;
		int SENW_Bit_Lines[] = b.diagBits;
		int SWNE_Bit_Lines[] = b.antiDiagBits;
		byte[] van, naar;
		// Each pass handles row i, column i, diagonal i of 8 - i cells and anti-diagonal i of i +
		// 1 cells.
		for (int i = 8; --i >= 0;) {

// Horizontal Move
			if ((van = fromh[Horizontal_Bit_Lines[i]]) != null){
				naar = toh[Horizontal_Bit_Lines[i]];
				// van and naar are parallel arrays: van[j] is the from position and naar[j] the
				// destination of the same move.
				for (int j = van.length; --j >= 0; )
					move_list = addMove(move_list, b, i, van[j], i, naar[j]);
			}
// Verticale Move
			if ((van = fromh[Vertical_Bit_Lines[i]])  != null){
				// On a column the stored positions are rows, so they go into the row arguments.
				naar = toh[Vertical_Bit_Lines[i]];
				for (int j = van.length; --j >= 0; )
					move_list = addMove(move_list, b, van[j], i, naar[j], i);
			}
// Diagonale Move
			if ((van = from[7-i][SENW_Bit_Lines[i]]) != null){
				// Diagonal i holds cells (i+p, p); for i = 3 the table of size 4 covers five cells
				// from (3,0) to (7,4).
				naar = to[7-i][SENW_Bit_Lines[i]];
				for(int j = van.length ; --j >= 0;)
					move_list = addMove(move_list, b, i+van[j], van[j], i+naar[j], naar[j]);
			}
// AntiDiagonale Move
			if ((van = from[i][SWNE_Bit_Lines[i]])  != null){
				// Anti-diagonal i holds cells (i-p, p); for i = 2 these are (2,0), (1,1) and
				// (0,2).
				naar = to[i][SWNE_Bit_Lines[i]];
				for(int j = van.length ; --j >= 0;)
					move_list = addMove(move_list, b, i-van[j], van[j], i-naar[j], naar[j]);
			}
		}
		// The remaining six diagonals in each direction, numbered 8 to 13, start on the top or
		// right edge.
		for (int i = 8; i<14; i++){
			int origin = i - 7;
			// For i = 9, origin is 2 and size is 5, a line of six cells.
			int size = MAX_DIAGONAL - i;
// SENW_Bit_Lines
			if ( (van = from[size][SENW_Bit_Lines[i]]) != null) {
				// Diagonal i here holds cells (p, origin+p); for i = 9 it runs from (0,2) to
				// (5,7).
				naar = to[size][SENW_Bit_Lines[i]];
				for (int j = van.length; --j >= 0;)
					move_list = addMove(move_list, b, van[j], origin+van[j], naar[j], origin+naar[j]);
			}
// SWNE_Bit_Lines
			if ( (van = from[size][SWNE_Bit_Lines[i]]) != null) {
				// Anti-diagonal i here holds cells (7-p, origin+p); for i = 9 it runs from (7,2)
				// to (2,7).
				naar = to[size][SWNE_Bit_Lines[i]];
				for (int j = van.length; --j >= 0;)
					move_list = addMove(move_list, b, 7-van[j], origin+van[j], 7-naar[j], origin+naar[j]);
			}
		}
        return move_list;
    }

    /**
     * Generate the intermediate moves for a board.
     * @param b the board to generate from
     * @param side the side to generate
     * @return the list of moves.
     */
    @Override
    public final Move2 generateMoves(Board3 b, int side) {
        // capturesOnly must be set before collectMoves, because addMove reads it for every move.
        capturesOnly = false;
        return collectMoves(b, side, movesBitMap);
    }

    /**
     * Generate the capture moves for a board.
     * @param b the board to generate from
     * @param side the side to generate
     * @return the list of moves.
     */
    @Override
    public final Move2 generateCaptures(Board3 b, int side) {
        // The capture table already keeps only moves onto occupied cells; capturesOnly adds the
        // isPromising filter on top.
        capturesOnly = true;
        return collectMoves(b, side, capMovesBitMap);
    }

    /**
     * Generate the capture moves of a side for a board.
     * @param b the board to generate from
     * @param side the side to generate
     * @return the list of moves.
     */
    @Override
    public final Move2 generateChecks(Board3 b, int side) {
        // Uses the capture table like generateCaptures, but without the isPromising filter.
        capturesOnly = false;
        return collectMoves(b, side, capMovesBitMap);
    }

}

/*
 * Alternative Move generation algorithm using a table to
 * look up the moves in each row and diagonal
 */
final class BitMapMoveGenerator extends WeightedGenerator {
    /**
     * moveTable[side][size][occupancy] holds the moves of a line with
     * {@code size + 1} cells for the given occupancy bits. Every move takes
     * 6 bits: the lower 3 bits are the from column, the upper 3 bits the to
     * column.
     */
    private static int[][][] moveTable;
    /**
     * Number of slots filled by storeMove during the current generateMovesInto call, and the index
     * of the next free slot.
     */
    private int moveCount;
    static {
        long startTime = System.currentTimeMillis();
        moveTable = new int[2][8][];
        for (int side = moveTable.length; --side >= 0;) {
            // The shift parses as 1 << (size + 9) because + binds tighter than <<; size 7 gives
            // 65536 entries.
            for (int size = moveTable[side].length; --size >= 0;)
                moveTable[side][size] = new int[1 << size + 9];
        }
        WeightedGenerator mg = new WeightedGenerator();
        Board3 board = new Board3(mg, new LoaGame(new DumbPlayer()));

        for (int index = 0xFF01; --index >= 0;) {
            // skip occupancies where both sides claim the same cell
            if ((index & 0xFF & index >>> 8) != 0)
                continue;

            for (int col = 8; --col >= 0;)
                board.cells[0][col] = Board3.pieceAt(index, col, 8);
            board.reset(1);

            int minus = index & 0xFF, plus = index >> 8;
            for (int side = 2; --side >= 0;) {
                Move2 moves = null;
                // side 0 holds moves for side 1 and side 1 holds moves for side -1, matching
                // generateMoves below.
                if (board.plusPieceCount + board.minusPieceCount < 8)
                    moves = side == 0 ? mg.generateMoves(board, 1)
                    : mg.generateMoves(board, -1);

                for (int size = 8; --size >= 0;) {
                    // Unlike the first class this uses continue, so each size is checked on its
                    // own.
                    if (minus >= 1 << size + 1 || plus >= 1 << size + 1)
                        continue;

                    int moveNumber = 0;
                    for (Move2 m = moves; m != null; m = m.next) {
                        if (m.fromRow != 0 || m.toRow != 0
                                || m.toCol > size)
                            continue;
                        // Move n fills bits 6n to 6n+5, from column low, to column high. Example:
                        // moves 2→5 then 4→1 give 42 | 768 = 810; decoding 810 yields 2 and 5,
                        // then 810 >> 6 = 12 yields 4 and 1.
                        moveTable[side][size][index] |= (m.toCol << moveNumber
                                * 6 + 3)
                                | (m.fromCol << moveNumber * 6);
                        ++moveNumber;
                    }
                }
                Move2 n;
                for (Move2 m = moves; m != null; m = n) {
                    n = m.next;
                    mg.release(m);
                }
            }
        }
        Log.debug("Time MoveBitMap "
                + (System.currentTimeMillis() - startTime));

        // The table is written to a file named "test"; this class does not read it back.
        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream("test")));
            out.writeObject(moveTable);
            out.close();
        } catch (IOException e) {
            Log.debug("Save problem with the moves");
        } catch (SecurityException e) {
            Log.debug("Beveiling");
        }
    }

    /**
     * number of diagonals in each direction
     */
    private static final int diagonalLimit = 14;

    /**
     * Applies the same history and capturesOnly filters as the first class and prepends the move
     * to the list.
     */
    private Move2 addMove(Move2 moves, Board3 board, int fromRow,
            int fromCol, int toRow, int toCol) {
        int keyIndex = Move2.encodeKey(fromRow, fromCol, toRow,
                toCol);
        if (history == null || history[keyIndex] != mask)
            if (!capturesOnly || isPromising(board, fromRow, fromCol, toRow,
                    toCol)) {
                Move2 m = obtainMoveIndexed(fromRow, fromCol, toRow, toCol, keyIndex);
                m.next = moves;
                return m;
            }
        return moves;
    }

    /*
     * Rows and columns are numbered 0 to 7. Diagonals (row - column) and
     * antiDiagonals (row + column) are numbered 0 to 13; each one is looked
     * up in the table for its length.
     */
    private Move2 collectMoves(Board3 board, int[][] moveScope) {
        Move2 moves = null;
        int[] moveRow = moveScope[7];
        int row;
        int[] rowBits = board.rowBits;
        int[] colBits = board.colBits;
        int[] diagBits = board.diagBits;
        int[] antiDiagBits = board.antiDiagBits;

        for (int index = 8; --index >= 0;) {
            // Decoding stops once the remaining bits are zero; each step takes the low six bits
            // and shifts them out.
            for (row = moveRow[rowBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, index, fromCol, index,
                    toCol);
            }

            // On a column the decoded positions are rows.
            for (row = moveRow[colBits[index]]; row != 0; row >>= 6) {
                int fromRow = row & 7;
                int toRow = row >> 3 & 7;
                moves = addMove(moves, board, fromRow, index, toRow,
                    index);
            }

            // Diagonal index covers cells (index+p, p) with table size 7 - index, as in the first
            // class.
            for (row = moveScope[7 - index][diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, index + fromCol,
                    fromCol, index + toCol, toCol);
            }

            for (row = moveScope[index][antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, index - fromCol,
                    fromCol, index - toCol, toCol);
            }
        }
        // moveRow is reused here for the table of the diagonal's length, 15 - index cells.
        for (int index = 8; index < diagonalLimit; ++index) {
            final int startRow = index - 7;
            moveRow = moveScope[diagonalLimit - index];
            for (row = moveRow[diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, fromCol,
                    fromCol + startRow, toCol, toCol + startRow);
            }

            for (row = moveRow[antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, 7 - fromCol,
                    fromCol + startRow, 7 - toCol, toCol + startRow);
            }
        }
        return moves;
    }

    @Override
	public final Move2 generateMoves(Board3 board, int side) {
        capturesOnly = false;
        // Side 1 reads moveTable[0]; every other value reads moveTable[1].
        return collectMoves(board, side == 1 ? moveTable[0] : moveTable[1]);
    }

    /**
     * Writes into the caller's preallocated slot moves[moveCount] instead of building a pooled
     * list; only the history mask filters here, not capturesOnly. The array needs enough non-null
     * entries for every move found.
     */
    private void storeMove(Move2[] moves, int fromRow, int fromCol,
            int toRow, int toCol) {
        int keyIndex = Move2.encodeKey(fromRow, fromCol, toRow,
                toCol);
        if (history != null && history[keyIndex] == mask)
            return;
        Move2 move = moves[moveCount];
        move.setFromToKey(fromRow, fromCol, toRow, toCol, keyIndex);
        ++moveCount;
    }

    /*
     * Same line numbering as collectMoves, but the moves are written into
     * the given array.
     */
    private void collectMovesInto(Board3 board, int[][] moveScope,
            Move2[] moves) {
        // Walks the lines in the same order and geometry as collectMoves.
        int[] moveRow = moveScope[7];
        int row;
        int[] rowBits = board.rowBits;
        int[] colBits = board.colBits;
        int[] diagBits = board.diagBits;
        int[] antiDiagBits = board.antiDiagBits;

        for (int index = 8; --index >= 0;) {
            for (row = moveRow[rowBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, index, fromCol, index, toCol);
            }

            for (row = moveRow[colBits[index]]; row != 0; row >>= 6) {
                int fromRow = row & 7;
                int toRow = row >> 3 & 7;
                storeMove(moves, fromRow, index, toRow, index);
            }

            for (row = moveScope[7 - index][diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, index + fromCol, fromCol,
                    index + toCol, toCol);
            }

            for (row = moveScope[index][antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, index - fromCol, fromCol,
                    index - toCol, toCol);
            }
        }
        for (int index = 8; index < diagonalLimit; ++index) {
            final int startRow = index - 7;
            moveRow = moveScope[diagonalLimit - index];
            for (row = moveRow[diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, fromCol,
                    fromCol + startRow, toCol, toCol + startRow);
            }

            for (row = moveRow[antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, 7 - fromCol,
                    fromCol + startRow, 7 - toCol, toCol + startRow);
            }
        }
    }

    /**
     * Resets moveCount before filling and returns how many slots were written; entries past that
     * count are left as they were.
     */
    private int generateMovesInto(Board3 board, int side, Move2[] moves) {
        capturesOnly = false;
        moveCount = 0;
        collectMovesInto(board, side == 1 ? moveTable[0] : moveTable[1],
                moves);
        return moveCount;
    }
}
