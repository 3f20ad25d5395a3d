/**
 * This class is used to represent a single move on the Surakarta game board,
 * implemented here as a byte[][] of 6 by 6 cells.
 */
public final class SurakartaMove extends Move2 {
	/**
	 * evaluate combines the from and to regions into a move category.
	 */
	private static int[][] REGION_TABLE = new int[6][6];
	static {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				if (
				// Corners:
				(i == 0 || i == 5) && (j == 0 || j == 5))
					REGION_TABLE[i][j] = 0;
				else if
				// Edges:
				(i == 0 || i == 5 || j == 0 || j == 5)
					REGION_TABLE[i][j] = 1;
				else if
				// Second ring:
				(i == 1 || i == 4 || j == 1 || j == 4)
					REGION_TABLE[i][j] = 2;
				else
					// Center:
					REGION_TABLE[i][j] = 3;
			}
		}
	}

	/**
	 * Undo state lives on the move object, so a move must be undone on the same instance, in
	 * reverse order of making.
	 */
	private long savedHash;
	private long savedHashSide1;
	private long savedHashSide2;

	private Piece movedStone;

	public SurakartaMove() {
	}

	public SurakartaMove(int f_row, int f_col, int t_row, int t_col) {

		setFromTo(f_row, f_col, t_row, t_col);
	}

	private SurakartaMove(String s) {
		super(s);
	}

	/**
	 * XOR toggles the stone in its row, column and both diagonal masks, so a second identical call
	 * removes it; undoMove relies on this. Side -1 bits sit width places above side +1 bits.
	 */
	private static void updateLines(Board3 b, int row, int col, int party) {

		int antiDiag;
		if (party < 0) {
			b.rowBits[row] ^= 1 << (col + Board3.width);
			b.colBits[col] ^= 1 << (row + Board3.width);
			if ((antiDiag = row + col) <= Board3.maxCol)
				b.antiDiagBits[antiDiag] ^= 1 << (col + Board3.width);
			else
				b.antiDiagBits[antiDiag] ^= 1 << (col + 2 * Board3.width - 1 - antiDiag);
			if (row >= col)
				b.diagBits[row - col] ^= 1 << (col + Board3.width);
			else
				b.diagBits[col - row + Board3.maxCol] ^= 1 << (row + Board3.width);

			return;
		}

		b.rowBits[row] ^= 1 << col;
		b.colBits[col] ^= 1 << row;
		// An anti-diagonal past maxCol starts at column antiDiag - maxCol, so the bit is the
		// offset from there. With maxCol 5, row 4 column 3 lies on anti-diagonal 7 and gets bit 3
		// - 2 = 1.
		if ((antiDiag = row + col) <= Board3.maxCol)
			b.antiDiagBits[antiDiag] ^= 1 << col;
		else
			b.antiDiagBits[antiDiag] ^= 1 << (col - (antiDiag - Board3.maxCol));

		// Diagonals with col > row are stored after index maxCol and use the row as their bit.
		if (row >= col)
			b.diagBits[row - col] ^= 1 << col;
		else
			b.diagBits[col - row + Board3.maxCol] ^= 1 << row;
	}

	/*
	 * Make the move to update the board: switches the side to move, updates
	 * the hash keys, the cells, the line bits and, on a capture, the piece
	 * list of the captured side.
	 */
	@Override
	public final void makeMove(Board3 b) {

		byte[][] cells = b.cells;
		int[][] cellIndex = b.cellIndex;

		// flags keeps what stood on the target, 0 or the captured side, and undoMove writes it
		// back.
		flags = cells[toRow][toCol];
		savedHash = b.hash;
		savedHashSide1 = b.hashSide1;
		savedHashSide2 = b.hashSide2; // for undo / quick restore

		int side = b.sideToMove;
		b.sideToMove = -side;

		if (side == 1) {
			// The mover is looked up before cells or cellIndex change.
			movedStone = b.plusPieces[cellIndex[fromRow][fromCol]];
			b.hashSide1 //
					^= HashKeys.pieceKey(fromRow, fromCol, 1) //
					^ HashKeys.pieceKey(toRow, toCol, 1);
			if (flags != 0)
				b.hashSide2 //
						^= HashKeys.pieceKey(toRow, toCol, -1);
		} else {
			movedStone = b.minusPieces[cellIndex[fromRow][fromCol]];
			b.hashSide2 //
					^= HashKeys.pieceKey(fromRow, fromCol, -1) //
					^ HashKeys.pieceKey(toRow, toCol, -1);
			if (flags != 0)
				b.hashSide1 //
						^= HashKeys.pieceKey(toRow, toCol, 1);
		}
		movedStone.setPosition(toRow, toCol);
		b.hash = b.hashSide1 ^ b.hashSide2 ^ HashKeys.sideKey(-side);

		cells[toRow][toCol] = (byte) side;
		cells[fromRow][fromCol] = 0;

		updateLines(b, fromRow, fromCol, side);
		updateLines(b, toRow, toCol, side);
		int old;
		if (flags != 0) {
			updateLines(b, toRow, toCol, flags);
			if (flags == 1) {
				// The victim is swapped into slot count after the decrement, which keeps the live
				// pieces dense. Its Piece and position stay untouched, so undo revives it just by
				// incrementing the count.
				--b.plusPieceCount;
				Piece p = b.plusPieces[old = cellIndex[toRow][toCol]];
				Piece q = b.plusPieces[b.plusPieceCount];
				b.plusPieces[old] = q;
				cellIndex[q.row][q.col] = old;
				b.plusPieces[b.plusPieceCount] = p;
			} else {
				--b.minusPieceCount;
				Piece p = b.minusPieces[old = cellIndex[toRow][toCol]];
				Piece q = b.minusPieces[b.minusPieceCount];
				b.minusPieces[old] = q;
				cellIndex[q.row][q.col] = old;
				b.minusPieces[b.minusPieceCount] = p;
			}
			applyMove(b, side, true);

		} else
			applyMove(b, side, false);

		// This must follow the capture step, which still reads cellIndex at the target to find the
		// victim.
		cellIndex[toRow][toCol] = cellIndex[fromRow][fromCol];
	}

	@Override
	public final void undoMove(Board3 b) {

		byte[][] cells = b.cells;
		int[][] cellIndex = b.cellIndex;
		int side = -b.sideToMove;
		b.sideToMove = side;

		restoreState(b);

		movedStone.setPosition(fromRow, fromCol);

		cells[fromRow][fromCol] = (byte) side;
		cells[toRow][toCol] = flags;
		// The saved keys are copied back instead of reapplying the XORs.
		b.hash = savedHash;
		b.hashSide1 = savedHashSide1;
		b.hashSide2 = savedHashSide2;

		cellIndex[fromRow][fromCol] = cellIndex[toRow][toCol];

		updateLines(b, fromRow, fromCol, side);
		updateLines(b, toRow, toCol, side);

		if (flags != 0) {
			updateLines(b, toRow, toCol, flags);
			if (flags == 1) {
				// The revived piece is still at slot count, so its cell points back there.
				cellIndex[toRow][toCol] = b.plusPieceCount;
				b.plusPieceCount++;
			} else {
				cellIndex[toRow][toCol] = b.minusPieceCount;
				b.minusPieceCount++;
			}
		}
	}

	@Override
	public final String toString() {

		if (fromCol == 0 && fromRow == 0 && toRow == 0 && toCol == 0)
			return "Pass";
		String s = flags != 0 ? "x" : "-";
		// With height 6, a capture from row 5, column 0 to row 4, column 1 prints a1xb2.
		return String.valueOf((char) ('a' + fromCol)) + (Board3.height - fromRow) + s + (char) ('a' + toCol) + (Board3.height - toRow);
	}

	/*
	 * Returns the compact string representation of the move, or "Pass" for a
	 * pass move.
	 */
	@Override
	public final String toCompactString() {

		if (fromCol == 0 && fromRow == 0 && toRow == 0 && toCol == 0)
			return "Pass";
		else
			return super.toCompactString();
	}

	/*
	 * Categorises the move by whether it captures and by the board regions of
	 * its from and to cells.
	 */
	@Override
	public final int evaluate(Board3 b) {
		// The category is 16 for a capture, plus 4 times the from region, plus the to region,
		// giving 0..31. A capture from an edge cell to the centre gives 16 + 4 + 3 = 23. The
		// capture test needs the board before the move is made.
		int cat = (b.cells[toRow][toCol] != 0 ? 16 : 0);
		switch (REGION_TABLE[fromRow][fromCol]) {
		case 0:
			cat += REGION_TABLE[toRow][toCol];
			break;
		case 1:
			cat += 4 + REGION_TABLE[toRow][toCol];
			break;
		case 2:
			cat += 8 + REGION_TABLE[toRow][toCol];
			break;
		default:
			cat += 12 + REGION_TABLE[toRow][toCol];
			break;
		}
		return cat;
	}
}
