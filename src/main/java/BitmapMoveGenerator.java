import java.io.BufferedInputStream;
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
	private static byte[][][][][] movesBitMap;
	private static byte[][][][][] capMovesBitMap;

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
		try {
			ObjectInputStream in = new ObjectInputStream(
                                      new BufferedInputStream(
                                         new FileInputStream(file_name)));
			ObjectInputStream in2 = new ObjectInputStream(
					  new BufferedInputStream(
					     new FileInputStream(capture_file_name)));
			long hulp = System.currentTimeMillis();
			movesBitMap = (byte[][][][][]) in.readObject();
			capMovesBitMap = (byte[][][][][]) in2.readObject();
			in.close();
			in2.close();
			// Loaded tables are only accepted when the third dimension has 8 line lengths.
			// Otherwise the code falls through and rebuilds them as if nothing had been loaded.
			if (movesBitMap[0][0].length == 8 && capMovesBitMap[0][0].length == 8) {
				Log.print("Moves Bitmap "
					+ (System.currentTimeMillis() - hulp));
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
		long hulp = System.currentTimeMillis();
		movesBitMap = new byte[2][2][8][][];
		capMovesBitMap = new byte[2][2][8][][];
		for (int i = movesBitMap.length; --i >= 0;)
			for (int j = movesBitMap[i].length; --j >= 0;)
				for (int k = movesBitMap[i][j].length; --k >= 0;){
					// Length (1<<(k+9))-255 gives 0x101 when k is 0 and 0xff01 when k is 7. This
					// is one more than the largest index i a line of k+1 cells can produce, with
					// black bits low and red bits shifted up by 8.
					movesBitMap[i][j][k] = new byte[(1<<(k+9))-255][];
					capMovesBitMap[i][j][k] = new byte[movesBitMap[i][j][k].length][];
				}
		WeightedGenerator gen = new WeightedGenerator();
		Board3 b = new Board3(gen,new LoaGame());
		// Every 16-bit pattern below 0xff01 is tried. Board3.isSpanEmpty(i,8) filters them, so the
		// tables only get entries for occupancy patterns it accepts.
		for (int i = 0xff01; --i >= 0;)
			if (Board3.isSpanEmpty(i,8)) {
				for (int col = 8;--col >= 0;)
					b.cells[0][col] = Board3.pieceAt(i,col,8);
				b.reset(1);
				int b_stones = i & 0xFF;
				int r_stones = i >> 8;
				for (int j = 2; --j >= 0;) {
					Move2 move_list = null;
					if (b.plusPieceCount + b.minusPieceCount < 8)
						if (j == 0)
							move_list = gen.generateMoves(b, 1);
						else
							move_list = gen.generateMoves(b,-1);
					for (int k = 8; --k >= 0;) {
						int teller = 0;
						// Once a stone sits beyond cell k, this pattern cannot occur on a line of
						// k+1 cells. Longer lines are not checked either, because the loop runs
						// from k=7 downward.
						if ( ( b_stones >= 1<<(k+1) ) || ( r_stones >= 1<<(k+1)) )
							break;
						for (Move2 m = move_list;m != null;m = m.next)
							if (m.fromRow == 0 && m.toRow == 0	&& m.toCol <= k)
								teller++;
						// If no move on row 0 stays within k, none fits a shorter line either, so
						// the smaller k are skipped. Their entries stay null, and collectMoves
						// reads a null entry as "no moves".
						if (teller == 0)
							break;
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
						// Only moves whose target cell is occupied are counted here, so the
						// capture table is a subset of the move table for the same index.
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
					 // Moves are returned to the generator's pool once their from/to columns have
					 // been copied into the tables.
					 for (Move2 m = move_list,next;m != null;m = next){
						next = m.next;
						gen.releaseMove(m);
					}
				}
			}
		Log.print("Time MoveBitMap " + (System.currentTimeMillis() - hulp));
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

	private Move2 addMove(Move2 move_list, Board3 b, int row, int col, int to_row, int to_col) {
		int index = Move2.encodeKey(row,col,to_row,to_col);
		// A move is skipped when its key matches the current exclusion marker.
		if (excluded != null && excluded[index] == excludedValue)
			return move_list; // Don't add this move
		// In captures-only mode, a move is kept only if isPromising accepts it.
		if (capturesOnly 
			&& isPromising(b,row, col, to_row, to_col) == false)
			return move_list;
		Move2 m = createMove(row, col, to_row, to_col,index);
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
		// Index 0 of the first dimension holds moves generated for side 1, and index 1 holds moves
		// for side -1. The second dimension holds the from columns at 0 and the to columns at 1.
		if (side == 1){
			from = tab_mov[0][0];
			to = tab_mov[0][1];
		}
		else{
			from = tab_mov[1][0];
			to = tab_mov[1][1];
		}
		// Rows and columns always have 8 cells, so they use the k=7 tables.
		byte[][] fromh = from[7];
		byte[][] toh = to[7];
		int Horizontal_Bit_Lines[] = b.rowBits;
		int Vertical_Bit_Lines[] = b.colBits;
		int SENW_Bit_Lines[] = b.diagBits;
		int SWNE_Bit_Lines[] = b.antiDiagBits;
		byte[] van, naar;
		for (int i = 8; --i >= 0;) {

// Horizontal Move
			if ((van = fromh[Horizontal_Bit_Lines[i]]) != null){
				naar = toh[Horizontal_Bit_Lines[i]];
				for (int j = van.length; --j >= 0; )
					move_list = addMove(move_list, b, i, van[j], i, naar[j]);
			}
// Verticale Move
			if ((van = fromh[Vertical_Bit_Lines[i]])  != null){
				naar = toh[Vertical_Bit_Lines[i]];
				for (int j = van.length; --j >= 0; )
					move_list = addMove(move_list, b, van[j], i, naar[j], i);
			}
// Diagonale Move
			if ((van = from[7-i][SENW_Bit_Lines[i]]) != null){
				naar = to[7-i][SENW_Bit_Lines[i]];
				for(int j = van.length ; --j >= 0;)
					move_list = addMove(move_list, b, i+van[j], van[j], i+naar[j], naar[j]);
			}
// AntiDiagonale Move
			if ((van = from[i][SWNE_Bit_Lines[i]])  != null){
				naar = to[i][SWNE_Bit_Lines[i]];
				for(int j = van.length ; --j >= 0;)
					move_list = addMove(move_list, b, i-van[j], van[j], i-naar[j], naar[j]);
			}
		}
		// Diagonals 8 to 13 get shorter as i grows. For example, i=8 gives size 6 (7 cells) with
		// origin column 1, and i=13 gives size 1 (2 cells) with origin 6.
		for (int i = 8; i<14; i++){
			int origin = i - 7;
			int size = MAX_DIAGONAL - i;
// SENW_Bit_Lines
			if ( (van = from[size][SENW_Bit_Lines[i]]) != null) {
				naar = to[size][SENW_Bit_Lines[i]];
				for (int j = van.length; --j >= 0;)
					move_list = addMove(move_list, b, van[j], origin+van[j], naar[j], origin+naar[j]);
			}
// SWNE_Bit_Lines
			if ( (van = from[size][SWNE_Bit_Lines[i]]) != null) {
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
        capturesOnly = true;
        return collectMoves(b, side, capMovesBitMap);
    }

    /**
     * Generate the capture moves of side 1 for a board.
     * @param b the board to generate from
     * @return the list of moves.
     */
    @Override
    public final Move2 generateForcedMoves(Board3 b, int side) {
        capturesOnly = false;
        // The side argument is ignored. Moves are always taken from the capture table for side 1.
        return collectMoves(b, 1, capMovesBitMap);
    }

}
