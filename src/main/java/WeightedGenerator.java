/**
 * Generates move lists for a game in which a piece moves along its row, column or diagonal exactly
 * as many squares as there are pieces on that line. It may pass its own pieces but not the
 * opponent's, and may not land on its own piece. Each public generator walks one side's piece list
 * and, for each piece, tests the eight directions in a helper; the helpers differ only in what the
 * landing square may hold. Every accepted move goes through addRayMove, which checks the path and
 * prepends the move to a singly linked list through next. The shared capturesOnly flag makes
 * addRayMove also demand a weight of at least 0.1, and genMoves reuses the same path to recheck
 * one stored move against history marks.
 */
public class WeightedGenerator extends MoveGenerator {
	/**
	 * Indexed by the value scratchMove.evaluate returns; isPromising compares the entry against
	 * 0.1.
	 */
	private final static double[] weights = new double[900];
	/**
	 * Reached only through newWeights, which hands out copies.
	 */
	private final static double[] altWeights = new double[900];
	static {
		// Runs once when the class is initialised, handing both 900-entry tables and the file name
		// to loadWeights; every instance then shares them.
		MoveGenerator.loadWeights(weights, altWeights, "rpweights.txt");
	}
	
	// Packs the occupancy bits around (r, c) into three 3-bit groups: the row
	// above, the row itself and the row below.
	private static int neighbourMask(long position, int r, int c) {
		int neighbours;
		if (c < Board3.width >> 1) {
			int rowBits = Board3.width - 1 - (c + 1);
			int mask = c == 0 ? 6 : 7;
			neighbours = ((int)(position << rowBits + (Board3.height - 1 - r) * Board3.width >>> 61) & mask) << 3;
			if (r > 0) {
				neighbours |= (int)(position << rowBits + (Board3.height - r) * Board3.width >>> 61) & mask;
			}
			if (r < Board3.height - 1) {
				neighbours |= ((int)(position << rowBits + (Board3.height - 1 - (r + 1)) * Board3.width >>> 61) & mask) << 6;
			}
			return neighbours;
		} else {
			int rowBits = c - 1;
			int mask = c == Board3.width - 1 ? 3 : 7;
			neighbours = (int)(position >>> rowBits + r * Board3.width & mask) << 3;
			if (r > 0) {
				neighbours |= (int)(position >>> rowBits + (r - 1) * Board3.width) & mask;
			}
			if (r < Board3.height - 1) {
				neighbours |= (int)(position >>> rowBits + (r + 1) * Board3.width & mask) << 6;
			}
			return neighbours;
		}
	}
	
	// Evaluate a move for likelihood of leading to a capture.
	protected boolean capturesOnly;
	/**
	 * Reused by isPromising for every query, so its fields hold only the most recent move tested.
	 */
	private final Move2 scratchMove = new PieceMove();
	public final boolean isPromising(Board3 board, int r1, int c1, int r2, int c2) {
		// evaluate must return an index from 0 to 899, since weights holds 900 entries.
		scratchMove.fromRow = r1;
		scratchMove.fromCol = c1;
		scratchMove.toRow = r2;
		scratchMove.toCol = c2;
		// Use a threshold to prune moves from consideration of
		// leading to captures.
		if (weights[scratchMove.evaluate(board)] >= 0.1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks only at the length - 1 squares strictly between start and target, so own pieces may be
	 * jumped and the landing square is left to the callers; for length 1 the loop does not run and
	 * the path counts as clear.
	 */
	private static boolean isPathClear(byte[][] space, int opponent, int r, int c, int dr, int dc, int length) {
		for (int i = 1; i < length; i++) {
			if (space[r + i * dr][c + i * dc] == opponent) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the new list head, either a move prepended to moveList or moveList unchanged; the
	 * target lies length steps along (dr, dc), so r1 = 4, c1 = 2, dr = -1, dc = 1, length = 3
	 * gives (1, 5).
	 */
	private Move2 addRayMove(Move2 moveList, Board3 board, int turn, int r1, int c1, int dr, int dc, int length) {
		byte[][] space = board.cells;
		int r2 = r1 + length * dr;
		int c2 = c1 + length * dc;
		// While a transposition check is running, a move whose key slot already holds mask is
		// skipped so it is not produced twice.
		if (history != null && history[Move2.encodeKey(r1, c1, r2, c2)] == mask) {
			return moveList;
		}
		// The opponent is -turn, so the two sides are coded with opposite signs and 0 is an empty
		// square.
		if (isPathClear(space, -turn, r1, c1, dr, dc, length)
				&& (!capturesOnly || isPromising(board, r1, c1, r2, c2))) {
			Move2 move = obtainMove(r1, c1, r2, c2);
			// Prepending keeps each addition constant time, so each list comes out in reverse
			// order of discovery.
			move.next = moveList;
			return move;
		}
		return moveList;
	}
	
	@Override
	protected final Move2 allocNewMove() {
		return new PieceMove();
	};
	@Override
	protected final Move2 allocMove(int row1, int col1, int row2, int col2) {
		return new PieceMove(row1, col1, row2, col2);
	};
	@Override
	public final Move2 addPieceMoves(Move2 moveList, Board3 board, int turn, int r, int c) {
		// Directions are tested in pairs that share one line count, and a direction is tried only
		// when its target is on the board and not held by a piece of turn.
		int len = board.rowCounts[r];
		byte[][] space = board.cells;
		if (c >= len && space[r][c - len] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, 0, -1, len);
		if (c + len < Board3.width && space[r][c + len] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, 0, 1, len);
		len = board.colCounts[c];
		if (r >= len && space[r - len][c] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, -1, 0, len);
		if (r + len < Board3.height && space[r + len][c] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, 1, 0, len);
		// Down-right diagonals are indexed by r - c, with those above the main diagonal shifted
		// past maxCol; for example r = 2, c = 5 reads diagCounts[3 + maxCol].
		if (r >= c) {
			len = board.diagCounts[r - c];
		} else {
			len = board.diagCounts[c - r + Board3.maxCol];
		}
		if (r + len < Board3.height && c + len < Board3.width && space[r + len][c + len] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, 1, 1, len);
		if (r >= len && c >= len && space[r - len][c - len] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, -1, -1, len);
		// Anti-diagonals share r + c, so (1, 4) and (3, 2) read the same count at index 5.
		len = board.antiDiagCounts[r + c];
		if (c >= len && r + len < Board3.height && space[r + len][c - len] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, 1, -1, len);
		if (r >= len && c + len < Board3.width && space[r - len][c + len] != turn)
			moveList = addRayMove(moveList, board, turn, r, c, -1, 1, len);
		return moveList;
	}
	@Override
	public Move2 generateMoves(Board3 board, int turn) {
		Move2 moveList = null;
		// Clearing the flag here means no weight filter applies, even if an earlier call left it
		// set.
		capturesOnly = false;
		if (turn == 1) {
			Piece[] list = board.plusPieces;
			int i = board.plusPieceCount;
			// Pieces are visited from the last index down, and since moves are prepended, the
			// final list begins with the moves of piece 0.
			while (--i >= 0) {
				moveList = addPieceMoves(moveList, board, turn, list[i].row, list[i].col);
			}
		} else {
			Piece[] list = board.minusPieces;
			int i = board.minusPieceCount;
			while (--i >= 0) {
				moveList = addPieceMoves(moveList, board, turn, list[i].row, list[i].col);
			}
		}
		return moveList;
	}
	private Move2 addCaptureMoves(Move2 moveList, Board3 board, int turn, int r, int c) {
		// Same direction tests as addPieceMoves, except that the landing square must hold an
		// opponent piece.
		int len = board.rowCounts[r];
		byte[][] space = board.cells;
		int opponent = -turn;
		if (c >= len && space[r][c - len] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, 0, -1, len);
		if (c + len < Board3.width && space[r][c + len] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, 0, 1, len);
		len = board.colCounts[c];
		if (r >= len && space[r - len][c] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, -1, 0, len);
		if (r + len < Board3.height && space[r + len][c] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, 1, 0, len);
		if (r >= c) {
			len = board.diagCounts[r - c];
		} else {
			len = board.diagCounts[c - r + Board3.maxCol];
		}
		if (r + len < Board3.height && c + len < Board3.width && space[r + len][c + len] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, 1, 1, len);
		if (r >= len && c >= len && space[r - len][c - len] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, -1, -1, len);
		len = board.antiDiagCounts[r + c];
		if (r + len < Board3.height && c >= len && space[r + len][c - len] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, 1, -1, len);
		if (r >= len && c + len < Board3.width && space[r - len][c + len] == opponent)
			moveList = addRayMove(moveList, board, turn, r, c, -1, 1, len);
		return moveList;
	}
	@Override
	public Move2 generateCaptures(Board3 board, int turn) {
		Move2 moveList = null;
		// Set before the walk so each addRayMove call also filters by isPromising, then cleared
		// afterwards so later calls start unfiltered.
		capturesOnly = true;
		if (turn == 1) {
			Piece[] list = board.plusPieces;
			int i = board.plusPieceCount;
			while (--i >= 0) {
				moveList = addCaptureMoves(moveList, board, turn, list[i].row, list[i].col);
			}
		} else {
			Piece[] list = board.minusPieces;
			int i = board.minusPieceCount;
			while (--i >= 0) {
				moveList = addCaptureMoves(moveList, board, turn, list[i].row, list[i].col);
			}
		}
		capturesOnly = false;
		return moveList;
	}
	@Override
	public Move2 generateChecks(Board3 board, int turn) {
		Move2 moveList = null;
		// Collects the same opponent-landing moves as generateCaptures but with the flag off, so
		// no weight threshold applies.
		capturesOnly = false;
		// Any turn other than 1 reads the minus side.
		Piece[] list = turn == 1 ? board.plusPieces : board.minusPieces;
		int i = turn == 1 ? board.plusPieceCount : board.minusPieceCount;
		while (--i >= 0) {
			moveList = addCaptureMoves(moveList, board, turn, list[i].row, list[i].col);
		}
		return moveList;
	}
	
	private Move2 addQuietMoves(Move2 moveList, Board3 board, int turn, int r, int c) {
		// Only empty landing squares, value 0, qualify, which gives the non-capturing moves.
		int len = board.rowCounts[r];
		byte[][] space = board.cells;
		if (c >= len && space[r][c - len] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, 0, -1, len);
		if (c + len < Board3.width && space[r][c + len] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, 0, 1, len);
		len = board.colCounts[c];
		if (r >= len && space[r - len][c] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, -1, 0, len);
		if (r + len < Board3.height && space[r + len][c] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, 1, 0, len);
		if (r >= c) {
			len = board.diagCounts[r - c];
		} else {
			len = board.diagCounts[c - r + Board3.maxCol];
		}
		if (r + len < Board3.height && c + len < Board3.width && space[r + len][c + len] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, 1, 1, len);
		if (r >= len && c >= len && space[r - len][c - len] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, -1, -1, len);
		len = board.antiDiagCounts[r + c];
		if (r + len < Board3.height && c >= len && space[r + len][c - len] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, 1, -1, len);
		if (r >= len && c + len < Board3.width && space[r - len][c + len] == 0)
			moveList = addRayMove(moveList, board, turn, r, c, -1, 1, len);
		return moveList;
	}
	@Override
	public final Move2 generateDefenses(Board3 board, int turn) {
		Move2 moveList = null;
		// Returns the non-capturing moves of every piece of turn, with no weight filter.
		capturesOnly = false;
		if (turn == 1) {
			Piece[] list = board.plusPieces;
			int i = board.plusPieceCount;
			while (--i >= 0) {
				moveList = addQuietMoves(moveList, board, turn, list[i].row, list[i].col);
			}
		} else {
			Piece[] list = board.minusPieces;
			int i = board.minusPieceCount;
			while (--i >= 0) {
				moveList = addQuietMoves(moveList, board, turn, list[i].row, list[i].col);
			}
		}
		return moveList;
	}
	// Checks whether a move taken from the transposition table is still playable
	// in the current position and, if so, returns it as a fresh move.
	@Override
	public final Move2 genMoves(Board3 board, int turn, Move2 move,
			long[] moveMarks, long mark, boolean isCapture) {
		// A missing stored move yields null before capturesOnly is touched.
		if (move == null) {
			return null;
		} else {
			capturesOnly = isCapture;
		}
		int r1 = move.fromRow;
		int c1 = move.fromCol;
		int r2 = move.toRow;
		int c2 = move.toCol;
		byte[][] pieces = board.cells;
		// The source square must still hold a piece of turn.
		if (pieces[r1][c1] != turn) {
			return null;
		}
		// Without the flag any target not held by turn passes; with it the target must hold an
		// opponent piece, and addRayMove will also apply the weight threshold.
		if (!capturesOnly && pieces[r2][c2] != turn
			|| capturesOnly && pieces[r2][c2] == -turn) {
			// The source and target squares fit; check the move's direction and distance.
			int dr = r2 - r1;
			int dc = c2 - c1;
			int len;
			int ahead;
			// Each branch turns the offset into a unit step plus a distance ahead and reads the
			// count for that line; for example (3, 2) to (1, 4) gives dr = -2 and dc = 2, so ahead
			// is 2, the step is (-1, 1) and the count is antiDiagCounts[5].
			if (dr == 0) {
				len = board.rowCounts[r1];
				if (dc >= 0) {
					ahead = dc;
					dc = 1;
				} else {
					ahead = -dc;
					dc = -1;
				}
			} else if (dc == 0) {
				len = board.colCounts[c1];
				if (dr >= 0) {
					ahead = dr;
					dr = 1;
				} else {
					ahead = -dr;
					dr = -1;
				}
			} else {
				// For diagonals the distance is taken from the row offset alone.
				ahead = dr >= 0 ? dr : -dr;
				dr = dr > 0 ? 1 : -1;
				dc = dc > 0 ? 1 : -1;
				if (dr == dc) {
					if (r1 >= c1) {
						len = board.diagCounts[r1 - c1];
					} else {
						len = board.diagCounts[c1 - r1 + Board3.maxCol];
					}
				} else {
					len = board.antiDiagCounts[r1 + c1];
				}
			}
			// A move must travel exactly as far as there are pieces on its line.
			if (ahead != len) {
				return null;
			}
			// history is set only around this single call and cleared right after, so ordinary
			// generation never consults the table.
			history = moveMarks;
			mask = mark;
			// Given an empty list, addRayMove returns the single rebuilt move, or null when the
			// path is blocked, the key is already marked or the weight filter rejects it.
			Move2 first = addRayMove(null, board, turn, r1, c1, dr, dc, len);
			history = null;
			return first;
		} else {
			return null;
		}
	}
	
	@Override
	public final double[] newWeights() {
		// A fresh copy of altWeights, so a caller can change it without affecting the shared
		// static table.
		return altWeights.clone();
	}
}
