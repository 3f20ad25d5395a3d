/**
 * A board move that can undo itself.
 */
public class Move3 extends Move2 {

	/** 
	 * The hash key as it was just before this move was done. This allows
	 * undoing the move quickly without recomputing the hash.
	 */
	private long prevHash;
	
	/** Part 1 of incremental hash state before the move */
	private long prevHash_s1;
	
	/** Part 2 of incremental hash state before the move */
	private long prevHash_s2;
	
	/** The piece that was moved */
	private Piece movedPiece;
	
	/**
	 * Create an all-zero move
	 */
	public Move3() {
		super();
	}
	
	/**
	 * Create a move to relocate a piece
	 * @param f_row The row where the piece is to be taken from
	 * @param f_col The column where the piece is to be taken from
	 * @param t_row The row where the piece is to be placed
	 * @param t_col The column where the piece is to be placed
	 */
	public Move3(int f_row, int f_col, int t_row, int t_col) {
		setFromTo(f_row, f_col, t_row, t_col);
	}

	/**
	 * Create a move from its textual representation.
	 * @param s The string representation
	 */
	public Move3(String s) {
		super(s);
	}
	
	/**
	 * Update the row, column and diagonal bit vectors for one
	 * change to the current board.
	 */
	private static void updateLines(Board3 b, int r, int c, int side) {
		// The minus side keeps its bits in a second field above the plus bits, so both sides share
		// one int per line; this needs 2 * width to fit in 31 bits.
		if(side < 0) {			// Minus side bits are shifted up by the board width
			b.rowBits[r] ^= 1 << (c + Board3.width);
			b.colBits[c] ^= 1 << (r + Board3.width);
			
			// Anti-diagonal first, then the main diagonal
			int antiDiag;
			// Anti-diagonals with r+c above maxCol start at the right edge, so their bit index is
			// shifted down to start at 0 along the shorter line.
			if((antiDiag = r+c) <= Board3.maxCol) {
				b.antiDiagBits[antiDiag] ^= 1 << (c + Board3.width);
			}
			else b.antiDiagBits[antiDiag] ^= 1 << (c + (2 * Board3.width - 1) - antiDiag);
			
			// Diagonals below the main one use indices 0..maxCol and those above use maxCol+1
			// onward, so the array needs 2 * maxCol + 1 slots.
			if(r >= c) b.diagBits[r-c] ^= 1 << (c + Board3.width);
			else b.diagBits[c-r + Board3.maxCol] ^= 1 << (r + Board3.width);
			
			return;
		}
    	
    	// XOR toggles the bit, so the same call both sets and clears; makeMove and undoMove rely
    	// on this to share one routine.
    	b.rowBits[r] ^= 1 << (c);
		b.colBits[c] ^= 1 << (r);
		
		// Anti-diagonal first, then the main diagonal
		int antiDiag;
		if((antiDiag = r+c) <= Board3.maxCol) {
			b.antiDiagBits[antiDiag] ^= 1 << (c);
		}
		else {
			b.antiDiagBits[antiDiag] ^= 1 << (c - (antiDiag - Board3.maxCol));
		}
		
		if(r >= c) b.diagBits[r-c] ^= 1 << (c);
		else b.diagBits[c-r + Board3.maxCol] ^= 1 << (r);
	}


    /**
     * {@inheritDoc}
     * 
     * The board hash is updated incrementally.
     */
    @Override
    public void makeMove(Board3 b) {
    	final byte[][] space = b.cells;
    	final int[][] index_space = b.cellIndex;
		// The destination cell holds 0 for an empty square or the captured side's sign, so flags
		// doubles as the capture marker and the value undo writes back.
		flags = space[toRow][toCol];		// Save the capture data for undoing
	
		// Start off with some bookkeeping within the board
		prevHash = b.hash;		// Save for undoing
		prevHash_s1 = b.hashSide1;
		prevHash_s2 = b.hashSide2;
		
		int turn = b.sideToMove;
		b.sideToMove = -turn;	// Turn changes
		
		// Update one side of the board hash and the pointer to the moving
		// stone in the list
		if(turn == 1) {
			// The moving side's own piece is looked up before cellIndex changes.
			movedPiece = b.plusPieces[index_space[fromRow][fromCol]];
			b.hashSide1 ^= HashKeys.pieceKey(fromRow,fromCol,1) ^
				HashKeys.pieceKey(toRow,toCol,1);
			if(flags != 0) b.hashSide2 ^= HashKeys.pieceKey(toRow,toCol,-1);
		}
		else {
			movedPiece = b.minusPieces[index_space[fromRow][fromCol]];
			b.hashSide2 ^= HashKeys.pieceKey(fromRow,fromCol,-1) ^
				HashKeys.pieceKey(toRow,toCol,-1);
			if(flags != 0) b.hashSide1 ^= HashKeys.pieceKey(toRow,toCol,1);
		}
		movedPiece.setPosition(toRow,toCol);
		// The full hash is both side parts plus a key for the side now to move, so equal stone
		// layouts with different movers hash apart.
		b.hash = b.hashSide1 ^ b.hashSide2 ^ HashKeys.sideKey(-turn);
		
		// Move the stone on the board
		space[toRow][toCol] = (byte)turn;
		space[fromRow][fromCol] = 0;
		
		// Update the row, column and diagonal vectors for the moving piece
		updateLines(b,fromRow,fromCol,turn);
		updateLines(b,toRow,toCol,turn);
		
		// Next, update the captured stone if any
		if(flags != 0) {
			// Update the vectors for the captured stone
	    	updateLines(b,toRow,toCol,flags);

	    	// The captured entry is swapped with the last live one and the count shrinks, so lists
	    	// stay packed and undo only has to grow the count again.
	    	if(flags == 1) {
	    		// A plus piece was captured: swap it behind the live pieces
				--b.plusPieceCount;
				int old = index_space[toRow][toCol];
				Piece tmp1 = b.plusPieces[old], tmp2 = b.plusPieces[b.plusPieceCount];
				b.plusPieces[old] = tmp2;
				// The piece swapped into the freed slot gets its cell index fixed, or later
				// lookups would find the wrong entry.
				index_space[tmp2.row][tmp2.col] = old;
				b.plusPieces[b.plusPieceCount] = tmp1;
	    	}
	    	else {
	    		--b.minusPieceCount;
				int old = index_space[toRow][toCol];
				Piece tmp1 = b.minusPieces[old], tmp2 = b.minusPieces[b.minusPieceCount];
				b.minusPieces[old] = tmp2;
				index_space[tmp2.row][tmp2.col] = old;
				b.minusPieces[b.minusPieceCount] = tmp1;
	    	}
			
			applyMove(b, turn, true);
		}
		else {		// A plain relocation move
			applyMove(b, turn, false);
		}
		
		// Now that the pieces have been moved around in the list
		index_space[toRow][toCol] = index_space[fromRow][fromCol];
    }


    /**
     * {@inheritDoc} The board hash is restored from the values saved by
     * makeMove rather than recomputed.
     */
    @Override
    public void undoMove(Board3 b) {
    	final byte[][] space = b.cells;
    	final int[][] index_space = b.cellIndex;
    	
    	// makeMove flipped the side, so negating it again gives the side that made this move.
    	int turn = -b.sideToMove;
    	b.sideToMove = turn;
    	
    	// Undo runs in reverse: list state first, then cells, hash, index and bit vectors.
    	restoreState(b);
    	
    	// This is just to get back the moving piece to what it is in reality
    	movedPiece.setPosition(fromRow,fromCol);
    	space[fromRow][fromCol] = (byte)turn;
		space[toRow][toCol] = flags;	// Also undoes any potential capture

		// Now to restore the hash, index, bit masks and piece lists
		b.hash = prevHash;
		b.hashSide1 = prevHash_s1;
		b.hashSide2 = prevHash_s2;
		// Must come before the captured index is written back to the destination cell.
		index_space[fromRow][fromCol] = index_space[toRow][toCol];
		
		// Now for the bit vectors. Start with the moved piece
		updateLines(b,fromRow,fromCol,turn);
		updateLines(b,toRow,toCol,turn);
		
		if(flags != 0) {
			// Next, take care of an opponent piece's return
	    	updateLines(b,toRow,toCol,flags);

	    	if(flags == 1) {
	    		// A plus piece returns
				index_space[toRow][toCol] = b.plusPieceCount;
				++b.plusPieceCount;
	    	}
	    	else {
	    		// A minus piece returns
				index_space[toRow][toCol] = b.minusPieceCount;
				++b.minusPieceCount;
	    	}
		}
    }
    
    
    /**
	 * Quickly evaluate a move for supporting the alpha-beta search to sort nodes.
	 * A move from near the mover's base rows whose destination has no opponent
	 * stone diagonally ahead gets 0.5, every other move 1.0.
     */
    @Override
    public double heuristicValue(Board3 b) {
    	if(b.sideToMove == 1) {
    		// Only moves starting in the mover's last four rows are weighed; others get 1.0
    		// straight away.
    		if(fromRow < Board3.height - 4) return 1.0;
    		
    		// Edge tests come first so the diagonal reads stay inside the board.
    		if((toCol == 0 || toRow == Board3.maxCol ||
				b.cells[toRow+1][toCol-1] != -1) &&
    			(toCol == Board3.maxCol || toRow == Board3.maxCol ||
    			b.cells[toRow+1][toCol+1] != -1)) return 0.5;
    		return 1.0;
    	}
    	
		if(fromRow > 3) return 1.0;
		
		if((toCol == 0 || toRow == 0 ||
				b.cells[toRow-1][toCol-1] != 1) &&
			(toCol == Board3.maxCol || toRow == 0 ||
			b.cells[toRow-1][toCol+1] != 1)) return 0.5;
		return 1.0;
    }

    
    /**
     * Provides a string representation of the move in long algebraic notation,
     * for example e2-e4. Moves involving a capture look like d3xe5. An all-zero
     * move is shown as "Pass".
     */
    @Override
    public String toString() {
    	// The all-zero move stands for a pass, so the squares are never printed.
    	if(fromCol == 0 && fromRow == 0 && toRow == 0 && toCol == 0) {
    		return "Pass";
    	}
    	String s = (flags != 0)? "x": "-";

    		// Rows count from the top, so the rank shown is height minus row.
    		return (new StringBuilder(String.valueOf((char)(fromCol + 'a')))).append(Board3.height - fromRow).append(s).append
    	    ((char)(toCol + 'a')).append(Board3.height - toRow).toString();

    }
    
    /**
	 * The compact string form; an all-zero move gives "Pass".
	 */
    @Override
    public final String toCompactString() {
    	if(fromCol == 0 && fromRow == 0 && toRow == 0 && toCol == 0) return "Pass";
    	return super.toCompactString();
    }
}
