/**
 * Generates moves for side 1 or side -1 on a 6x6 grid of cells, where 0 marks an empty cell. There
 * are two kinds of move: one-cell steps in eight directions to empty cells, and captures along
 * rows and columns that must pass through at least one loop before reaching an enemy piece.
 * lineSteps and diagonalSteps define those loops. Every move goes through addMove, which links it
 * onto the front of a list and drops keys already added since the last generation increment, so
 * each public entry point raises generation first. genMoves rebuilds one supplied move the same
 * way, with history and mask filtering marked keys during that call only.
 */
public final class MoveGenerator2 extends MoveGenerator {
    private int generation;									//Generation counter used to ensure moves are generated only once.
    /**
     * Indexed by Move2.encodeKey, so every key must be below 65536; a slot equal to generation
     * means that move is already in the current list.
     */
    private int[] visitStamp = new int[65536];				//Generation in which the move with this key was last added
    private boolean captureOnly;
	/**
	 * Both arrays are passed to loadWeights once when the class loads; newWeights hands out copies
	 * of tempWeights.
	 */
	private static double[] weights, tempWeights;

	static {
		weights = new double[32];
		tempWeights = new double[32];
		loadWeights(weights, tempWeights, "surakartarps.txt");
	}

	/*
	For each edge cell where a capture line runs off the board, the index into diagonalSteps
	of the loop that continues it.
	 */

	static private final byte[][] lineSteps = {
			{0, 0, 1, 2, 3, 0},
			{4, 0, 0, 0, 0, 5},
			{6, 0, 0, 0, 0, 7},
			{8, 0, 0, 0, 0, 9},
			{10, 0, 0, 0, 0, 11},
			{0, 12, 13, 14, 15, 0}
	};

	/*
	Where a line continues after going round a loop: { row, col, row step, col step }.
	 */

	static private final byte[][] diagonalSteps = {
			{1, 0, 0, 1},
			{2, 0, 0, 1},
			{2, 5, 0, -1},
			{1, 5, 0, -1},
			{0, 1, 1, 0},
			{0, 4, 1, 0},
			{0, 2, 1, 0},
			{0, 3, 1, 0},
			{5, 2, -1, 0},
			{5, 3, -1, 0},
			{5, 1, -1, 0},
			{5, 4, -1, 0},
			{4, 0, 0, 1},
			{3, 0, 0, 1},
			{3, 5, 0, -1},
			{4, 5, 0, -1},
	};

	/**
	 * Walks from (posi, posj) over steps+1 cells, adding dHor to the row and dVer to the column
	 * each step, looking for a plySide piece; any piece of the other side blocks the line. On
	 * reaching an edge cell, lineSteps and diagonalSteps give the next start and direction, and
	 * each later run covers all six cells. signs counts loops passed: a hit with signs 0 gives
	 * null. Example: from (1,2) rightwards with steps 3 it checks columns 2 to 5, then continues
	 * downwards from (0,4).
	 */
	private Piece traceLine(Board3 board, int plySide, int posi, int posj, int dHor, int dVer, int steps, int signs) {
		byte nn;
		while(true) {
			int steplength = 0;
			int endi;
			int endj;
			do {
				endi = posi + (steplength * dHor);
				endj = posj + (steplength * dVer);
				nn = board.cells[endi][endj];
				if (nn == plySide) {
					// a capture has to pass through at least one loop
					if (signs == 0) return null; else
					return (plySide == 1 ? board.plusPieces [board.cellIndex [endi] [endj]] :
							board.minusPieces [board.cellIndex [endi] [endj]]);
				} else if (nn == -plySide) return null;
			} while (++steplength <= steps);
			// signs is tested before it is raised, so the search ends after the run that follows
			// the fourth loop.
			if (signs == 4) return null;
			byte[] diagonalPattern = diagonalSteps[lineSteps[endi][endj]];
			steps = 5;
			posi = diagonalPattern[0];
			posj = diagonalPattern[1];
			dHor = diagonalPattern[2];
			dVer = diagonalPattern[3];
			signs++;
		}
    }

    private Move2 addCaptureLines(Move2 move_list, Board3 board, int side, int posi, int posj) {
	// The moving piece's cell is emptied during the traces so a line that loops back through its
	// start is not blocked by the piece itself; it is restored before returning.
	board.cells[posi][posj] = 0;
	// Horizontal traces start only from rows 1 to 4; the extra steps, 5 - posj rightwards and posj
	// leftwards, make each first run end exactly at column 5 or column 0.
	if (posi > 0 && posi <= 4) {
		boolean skip = false;
		Piece back_cell = traceLine(board, -side, posi, posj, 0, 1, 5 - posj, 0);
		if (back_cell != null) {
			move_list = addMove(move_list, posi, posj, back_cell.row, back_cell.col);
			skip |= back_cell.row == posi;
		}
		// The leftward trace runs only when the rightward one found no target or found one on a
		// different row.
		if (!skip) {
			back_cell = traceLine(board, -side, posi, posj, 0, -1, posj, 0);
			if (back_cell != null) {
				move_list = (addMove(move_list, posi, posj, back_cell.row, back_cell.col));
			}
		}
	}
	// Vertical traces mirror the horizontal ones, with the downward run ending at row 5 and the
	// upward run at row 0.
	if (posj > 0 && posj <= 4) {
		boolean skip = false;
		Piece back_cell = traceLine(board, -side, posi, posj, 1, 0, 5 - posi, 0);
		if (back_cell != null) {
			move_list = addMove(move_list, posi, posj, back_cell.row, back_cell.col);
			skip |= back_cell.col == posj;
		}
		if (!skip) {
			back_cell = traceLine(board, -side, posi, posj, -1, 0, posi, 0);
			if (back_cell != null) {
			move_list = (addMove(move_list, posi, posj, back_cell.row, back_cell.col));
			}
		}
	}
	board.cells[posi][posj] = (byte) side;
	return move_list;
}

    /**
     * Returns move_list unchanged if the key was already added in this generation or, while
     * history is set, if history holds mask for it; otherwise a move from obtainMove is prepended
     * and becomes the new head.
     */
    private Move2 addMove (Move2 move_list, int posi, int posj, int to_row, int to_col) {
        Move2 move;
        int key = Move2.encodeKey(posi, posj, to_row, to_col);
        if ((visitStamp[key] != generation) && ((history == null)||(history[key] != mask))) {	//Controleert dat zet nog niet in oude lijst voorkomt!
            visitStamp[key] = generation;
            (move = obtainMove(posi, posj, to_row, to_col)).next = move_list;
            move_list = move;
		}
		return move_list;
	} //addMove

	@Override
	public final Move2 addPieceMoves (Move2 move_list, Board3 board, int side, int row, int col) {
		// A fresh generation stops keys stamped by earlier calls from suppressing this piece's
		// moves.
		generation++;
		return addMovesFrom(move_list, board, side, row, col);
	}

	private Move2 addMovesFrom(Move2 move_list, Board3 board, int side, int row, int col) {
		move_list = addMoveLines(move_list, board, side, row, col);  //Extends move_list
		return addCaptureLines(move_list, board, side, row, col);
	}

	private Move2 addMoveLines(Move2 move_list, Board3 board, int id, int row, int col) {
		byte[][] cells = board.cells;

		// Each of the eight neighbours has its own bounds test and is added only when empty; moves
		// onto enemy pieces come only from capture lines.
		if (col > 0 && cells[row][col - 1] == 0){
			move_list = addMove(move_list, row, col, row, col - 1); //Boven
		}
		if (col < 5 && cells[row][col + 1] == 0) {
			move_list = addMove(move_list, row, col, row, col + 1);        //Onder
		}
		if (row > 0 && cells[row - 1][col] == 0) {
			move_list = addMove(move_list, row, col, row - 1, col); //Links
		}
		if (row < 5 && cells[row + 1][col] == 0) {
			move_list = addMove(move_list, row, col, row + 1, col);        //Rechts
		}
		if (row < 5&& col < 5 && cells[row + 1][col + 1] == 0) {
			move_list = addMove(move_list, row, col, row + 1, col + 1); //Rechts
		}
		if (row > 0 && col> 0 &&cells[row - 1][col - 1] == 0) {
			move_list = addMove(move_list, row, col, row - 1, col - 1);        //Boven
		}
		if (row < 5&& col > 0 && cells[row + 1][col - 1] == 0) {
			move_list = addMove(move_list, row, col, row + 1, col - 1); //Rechts
		}
		if (row > 0 && col < 5&& cells[row - 1][col + 1] == 0) {
			move_list = addMove(move_list, row, col, row - 1, col + 1); //Links
		}
		return move_list;
	}

	/**
	 * Capture lines only, for every piece of the given side.
	 */
	private Move2 generate (Board3 board, int side, boolean orderCaptures) {
		Move2 move_list = null;
		Piece[] pieceList;
		int i;

		generation++;
		// The flag is only stored, and the list is built the same either way, so generateCaptures
		// and generateChecks return the same capture moves.
		captureOnly = orderCaptures;

		if (side == 1) {
			pieceList = board.plusPieces;
			i = board.plusPieceCount;
			// Pieces are visited from last to first and each move is prepended, so the last
			// piece's moves end up at the tail.
			while (--i >= 0) {
				move_list = addCaptureLines(move_list, board, side, pieceList[i].row, pieceList[i].col);
			}
		} else {
			pieceList = board.minusPieces;
			i = board.minusPieceCount;
			while (--i >= 0) {
				move_list = addCaptureLines(move_list, board, side, pieceList[i].row, pieceList[i].col);
			}
		}
		return move_list;
	}

	@Override
	public final Move2 generateMoves(Board3 board, int side) {
		Move2 move_list = null;
		Piece[] pieceList;
		int i;

		captureOnly = false;
		generation++;
		if (side == 1) {
			pieceList = board.plusPieces;
			i = board.plusPieceCount;
			while (--i >= 0) {
				move_list = addMovesFrom(move_list, board, side, pieceList[i].row, pieceList[i].col);
			}
		} else {
			pieceList = board.minusPieces;
			i = board.minusPieceCount;
			while (--i >= 0) {
				move_list = addMovesFrom(move_list, board, side, pieceList[i].row, pieceList[i].col);
			}
		}
		return move_list;
	}

	@Override
	public final Move2 generateCaptures(Board3 board, int side) {
		return generate(board, side, true);
	}

	@Override
	public final Move2 generateChecks (Board3 board, int side) {
		return generate(board, side, false);
	}

	@Override
	public final Move2 generateDefenses (Board3 board, int side) {
		Move2 move_list = null;
		Piece[] pieceList;
		int i;

		generation++;
		captureOnly = false;
		if (side == 1) {
			pieceList = board.plusPieces;
			i = board.plusPieceCount;
			// Only one-cell steps are added here; no capture lines are traced.
			while (--i >= 0) {
				move_list = addMoveLines(move_list, board, side, pieceList[i].row, pieceList[i].col);
			}
		} else {
			pieceList = board.minusPieces;
			i = board.minusPieceCount;
			while (--i >= 0) {
				move_list = addMoveLines(move_list, board, side, pieceList[i].row, pieceList[i].col);
			}
		}
		return move_list;
	}

	@Override
	protected final Move2 allocMove (int f_row, int f_col, int t_row, int t_col) {
		return new SurakartaMove (f_row, f_col, t_row, t_col);
	}

	@Override
	protected final Move2 allocNewMove() {
		return new SurakartaMove();
	}

	/**
	 * Rebuilds transmove for this board so it passes the same checks as a generated move. Returns
	 * null if the source is not side's piece, or the move is neither an empty one-cell step nor a
	 * capture. Also returns null if a step is asked for while captures is set.
	 */
	@Override
	public final Move2 genMoves(Board3 board, int side, Move2 transmove, long[] moveMarks, long mark, boolean captures) {
		Move2 move_list;
		// A move whose source does not hold one of side's pieces on this board is rejected before
		// any state is touched.
		if ((transmove == null) || (board.cells[transmove.fromRow][transmove.fromCol] != side)) {
			return null;
		}
		captureOnly = captures;
		generation++;
		// Step case: the destination is empty and at most one row and one column away; source
		// equal to destination cannot pass, because the source cell holds a piece.
		if (board.cells[transmove.toRow][transmove.toCol] == 0 && Math.abs(transmove.toRow - transmove.fromRow) <= 1 && Math.abs(transmove.toCol - transmove.fromCol) <= 1) {
			if (captureOnly) {
				return null;
			}
			// history and mask apply only to this one addMove call and are cleared straight after;
			// a marked key makes addMove, and so this method, return null.
			history = moveMarks;
			mask = mark;
			transmove = addMove(null, transmove.fromRow, transmove.fromCol, transmove.toRow, transmove.toCol);
			history = null;
			return transmove;
		} else if (board.cells[transmove.toRow][transmove.toCol] == -side) {
			history = moveMarks;
			mask = mark;
			// Capture case: every capture from the source piece is regenerated under the history
			// filter, so a capture that no loop line reaches, or one that is marked, ends with
			// null.
			move_list = addCaptureLines(null, board, side, transmove.fromRow, transmove.fromCol);
			history = null;
		} else {
			return null;
		}
		Move2 nxt;
		Move2 m;
		// Moves before the match are released one by one, the rest of the list goes back in a
		// single recycleList call, and the match is cut off from it.
		for (m = move_list; m != null; m = nxt) {
			nxt = m.next;
			if (m.sameKey (transmove)) {
				m.next = null;
				recycleList (nxt);
				return m;
			} else {
				release (m);
			}
		}
		return null;
	}

	@Override
	public final double[] newWeights() {
		// A copy is returned so callers can change it without touching the shared static array.
		return tempWeights.clone();
	}
}
