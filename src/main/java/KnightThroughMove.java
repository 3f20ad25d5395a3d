/** Knight Moves */
public final class KnightThroughMove extends Move2 {
	/**
	 * Filled by makeMove so undoMove restores the hashes without recomputing them; a move must be
	 * undone before it is made again, or these values are overwritten.
	 */
	private long savedHash;
	private long savedHashSide1;
	private long savedHashSide2;

	public KnightThroughMove() {
		super();
	}

	public KnightThroughMove(int fromRow, int fromCol, int toRow, int toCol) {
		setFromTo(fromRow, fromCol, toRow, toCol);
	}

	private KnightThroughMove(String moveNotation) {
		super(moveNotation);
	}

	/**
	 * Keeps the two bitboards in step by flipping bit col of rowBits[row] and bit row of
	 * colBits[col]; because of XOR, the same call sets a bit or clears it.
	 */
	private static void toggleBits(Board3 board, int row, int col) {
		board.rowBits[row] ^= 1 << col;
		board.colBits[col] ^= 1 << row;
	}

	@Override
	public final void makeMove(Board3 board) {
		// Both cells become 1 whatever the side; hashSide1 takes the piece keys of both cells, and
		// hash is rebuilt with the key of the side that moves next.
		savedHash = board.hash;
		savedHashSide1 = board.hashSide1;
		savedHashSide2 = board.hashSide2;
		board.sideToMove = -board.sideToMove;

		board.hashSide1 ^= HashKeys.pieceKey(fromRow, fromCol, 1) ^ HashKeys.pieceKey(toRow, toCol, 1);
		board.hash = board.hashSide1 ^ board.hashSide2 ^ HashKeys.sideKey(board.sideToMove);

		board.cells[fromRow][fromCol] = 1;
		board.cells[toRow][toCol] = 1;

		toggleBits(board, fromRow, fromCol);
		toggleBits(board, toRow, toCol);

		applyMove(board, 1, false);
		board.cellIndex[toRow][toCol] = board.cellIndex[fromRow][fromCol];
	}

	@Override
	public final void undoMove(Board3 board) {
		// Reverses makeMove: the side flips back, both cells become 0, the hashes come from the
		// saved fields, and toggling both cells again clears their bits.
		board.sideToMove = -board.sideToMove;
		restoreState(board);
		board.cells[fromRow][fromCol] = 0;
		board.cells[toRow][toCol] = 0;
		board.hash = savedHash;
		board.hashSide1 = savedHashSide1;
		board.hashSide2 = savedHashSide2;
		board.cellIndex[fromRow][fromCol] = board.cellIndex[toRow][toCol];

		toggleBits(board, fromRow, fromCol);
		toggleBits(board, toRow, toCol);
	}

	@Override
	public final String toString() {
		// All-zero coordinates mean a pass; otherwise a move from row 6 to row 7 in column 0 on
		// height 8 prints "a2-a1", with "x" instead of "-" when flags is nonzero.
		if (fromCol == 0 && fromRow == 0 && toRow == 0 && toCol == 0) return "Pass";

		String s = (flags != 0) ? "x" : "-";
		return new StringBuilder().append((char) (fromCol + 'a')).append(Board3.height - fromRow).append(s).append(
				(char) (toCol + 'a')).append(Board3.height - toRow).toString();
	}

	@Override
	public final String toCompactString() {
		if (fromCol == 0 && fromRow == 0 && toRow == 0 && toCol == 0) return "Pass";
		return super.toCompactString();
	}

	@Override
	public final long zobristKey(Board3 board) {
		// Gives the hash after this move without making it: the same piece keys as makeMove and
		// the key of the side opposite the one now to move.
		return board.hashSide1 ^ board.hashSide2 ^ HashKeys.pieceKey(fromRow, fromCol, 1) ^ HashKeys.pieceKey(toRow, toCol, 1) ^ HashKeys.sideKey(-board.sideToMove);
	}
}
