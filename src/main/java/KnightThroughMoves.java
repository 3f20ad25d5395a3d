/** Move generator for Knightthrough. */
public final class KnightThroughMoves extends MoveGenerator {
	/**
	 * Set by each generator before it calls addMove, which reads it to decide whether to call
	 * isLegalMove.
	 */
	private boolean checkLegality;

	@Override
	protected final Move2 allocNewMove() {
		return new KnightThroughMove();
	}

	@Override
	protected final Move2 allocMove(int fromRow, int fromCol, int toRow, int toCol) {
		return new KnightThroughMove(fromRow, fromCol, toRow, toCol);
	}

	@Override
	public final Move2 addPieceMoves(Move2 moveList, Board3 board, int side, int row, int col) {
		if (side == 1) {
			if (row + 1 < Board3.height && board.cells[row][col] == 0 && board.cells[row + 1][col] == 0) {
				moveList = addMove(moveList, board, side, row, col, row + 1, col);
			}
		} else {
			if (col + 1 < Board3.width && board.cells[row][col] == 0 && board.cells[row][col + 1] == 0) {
				moveList = addMove(moveList, board, side, row, col, row, col + 1);
			}
		}
		return moveList;
	}

	@Override
	public final Move2 generateMoves(Board3 board, final int side) {
		Move2 moveList = null;
		checkLegality = false;

		// Scans every free vertical pair for side 1, or every horizontal pair otherwise; each move
		// is pushed onto the head of the list, so the pair at row 0, column 0 ends up first.
		if (side == 1) {
			for (int i = Board3.height - 1; --i >= 0;) {
				for (int j = Board3.width; --j >= 0;) {
					if (board.cells[i][j] == 0 && board.cells[i + 1][j] == 0) {
						moveList = addMove(moveList, board, side, i, j, i + 1, j);
					}
				}
			}
		} else {
			for (int i = Board3.height; --i >= 0;) {
				for (int j = Board3.width - 1; --j >= 0;) {
					if (board.cells[i][j] == 0 && board.cells[i][j + 1] == 0) {
						moveList = addMove(moveList, board, side, i, j, i, j + 1);
					}
				}
			}
		}

		return moveList;
	}

	@Override
	public final Move2 generateDefenses(Board3 board, final int side) {
		Move2 moveList = null;
		// Same scan as generateMoves, but with the legality check switched on.
		checkLegality = true;

		if (side == 1) {
			for (int i = Board3.height - 1; --i >= 0;) {
				for (int j = Board3.width; --j >= 0;) {
					if (board.cells[i][j] == 0 && board.cells[i + 1][j] == 0) {
						moveList = addMove(moveList, board, side, i, j, i + 1, j);
					}
				}
			}
		} else {
			for (int i = Board3.height; --i >= 0;) {
				for (int j = Board3.width - 1; --j >= 0;) {
					if (board.cells[i][j] == 0 && board.cells[i][j + 1] == 0) {
						moveList = addMove(moveList, board, side, i, j, i, j + 1);
					}
				}
			}
		}

		return moveList;
	}

	@Override
	public final Move2 genMoves(Board3 board, final int side, Move2 transmove, long[] table, long key, boolean checkLegal) {
		// Rebuilds a stored move for this board: null when it is absent or when either cell is
		// taken; otherwise it passes through addMove with history and mask set, so it is dropped
		// if its table slot already equals key. history is cleared afterwards, so later generators
		// skip that test.
		if (transmove == null) return null;
		checkLegality = checkLegal;
		if (board.cells[transmove.fromRow][transmove.fromCol] != 0 || board.cells[transmove.toRow][transmove.toCol] != 0)
			return null;
		
		this.history = table;
		this.mask = key;
		transmove = addMove(null, board, side, transmove.fromRow, transmove.fromCol, transmove.toRow, transmove.toCol);
		this.history = null;
		return transmove;
	}

	private Move2 addMove(Move2 moveList, Board3 board, int side, int row, int col, int toRow, int toCol) {
		// A move is skipped if its table slot already holds mask, or if the legality check is
		// on and fails.
		if (history != null && history[Move2.encodeKey(row, col, toRow, toCol)] == mask ||
				(checkLegality && !isLegalMove(board, row, col, toRow, toCol)))
			return moveList;
		
		Move2 move;
		(move = obtainMove(row, col, toRow, toCol)).next = moveList;
		return move;
	}

	@Override
	public final Move2 generateCaptures(Board3 board, final int side) {
		// Returns no captures for any position.
		return null;
	}

	@Override
	public final Move2 generateChecks(Board3 board, final int side) {
		// Every move is treated as a check candidate.
		return generateMoves(board, side);
	}
}
