/**
 * A Lines of Action move: a piece moves along a line as many cells as there are pieces on that
 * line, capturing an opponent piece on the target cell. Besides what Move3 keeps (cells, piece
 * lists, hashes and line bits) it keeps the line counts the generators read as move lengths and
 * the row and column sums the evaluators use for the centre of mass.
 */
public final class PieceMove extends Move3 {

	/**
	 * Type of each cell for capture ordering: 0 corner, 4 edge next to a corner, 1 other edge,
	 * 3 centre, 2 the rest.
	 */
	public static int[][] squareTypes;

	public PieceMove() {
		super();
	}

	public PieceMove(int f_row, int f_col, int t_row, int t_col) {
		super(f_row, f_col, t_row, t_col);
	}

	/**
	 * Fills squareTypes for a board of size by size cells.
	 */
	public static void initTables(int size) {
		// Types follow the ring, the distance to the nearest edge. For size 8 only ring 3 meets 2
		// * ring >= 6, so type 3 is the middle 2 by 2 block and rings 1 and 2 are type 2.
		squareTypes = new int[size][size];
		int last = size - 1;
		for (int r = 0; r < size; r++)
			for (int c = 0; c < size; c++) {
				int ring = Math.min(Math.min(r, c), Math.min(last - r, last - c));
				if (ring == 0) {
					if ((r == 0 || r == last) && (c == 0 || c == last))
						squareTypes[r][c] = 0;
					else if (r == 1 || r == last - 1 || c == 1 || c == last - 1)
						squareTypes[r][c] = 4;
					else
						squareTypes[r][c] = 1;
				}
				else if (2 * ring >= size - 2)
					squareTypes[r][c] = 3;
				else
					squareTypes[r][c] = 2;
			}
	}

	/**
	 * Adds delta to the counts of the row, column and both diagonals through (r, c).
	 */
	private static void updateCounts(Board3 b, int r, int c, int delta) {
		b.rowCounts[r] += delta;
		b.colCounts[c] += delta;
		// Diagonals with r >= c use index r - c. The others are stored from Board3.maxCol upwards,
		// at c - r + Board3.maxCol.
		if (r >= c) b.diagCounts[r - c] += delta;
		else b.diagCounts[c - r + Board3.maxCol] += delta;
		b.antiDiagCounts[r + c] += delta;
	}

	/**
	 * Moves the row and column sums of a side by the given amounts.
	 */
	private static void updateSums(Board3 b, int side, int dRow, int dCol) {
		if (side == 1) {
			b.plusRowSum += dRow;
			b.plusColSum += dCol;
		}
		else {
			b.minusRowSum += dRow;
			b.minusColSum += dCol;
		}
	}

	@Override
	public void makeMove(Board3 b) {
		// The mover is taken before the base class acts on b, so the sums follow the side that
		// moved.
		int turn = b.sideToMove;
		super.makeMove(b);
		// The start cell empties; the target cell only gains a piece when nothing is captured.
		updateCounts(b, fromRow, fromCol, -1);
		// A non-zero flags names the captured side. Its piece leaves the target cell, so that
		// side's sums drop by the target row and column.
		if (flags == 0) updateCounts(b, toRow, toCol, 1);
		else updateSums(b, flags, -toRow, -toCol);
		updateSums(b, turn, toRow - fromRow, toCol - fromCol);
	}

	@Override
	public void undoMove(Board3 b) {
		// Mirrors makeMove step by step. The sums move for b.sideToMove as it stands after the
		// base undo.
		super.undoMove(b);
		updateCounts(b, fromRow, fromCol, 1);
		if (flags == 0) updateCounts(b, toRow, toCol, -1);
		else updateSums(b, flags, toRow, toCol);
		updateSums(b, b.sideToMove, fromRow - toRow, fromCol - toCol);
	}

	/**
	 * Category of the move for the realization probabilities, read before the move is made:
	 * (5 * from type + to type) * 36 + 4 * own neighbours of the target + opponent neighbours of
	 * the target (at most 3), so 0 to 899.
	 */
	@Override
	public int evaluate(Board3 b) {
		byte[][] cells = b.cells;
		int own = cells[fromRow][fromCol];
		int friends = 0, enemies = 0;
		for (int r = toRow - 1; r <= toRow + 1; r++)
			for (int c = toCol - 1; c <= toCol + 1; c++) {
				if (r < 0 || c < 0 || r >= Board3.height || c >= Board3.width
						|| (r == toRow && c == toCol) || (r == fromRow && c == fromCol))
					continue;
				if (cells[r][c] == own) friends++;
				else if (cells[r][c] == -own) enemies++;
			}
		// friends is at most 8 and enemies is capped at 3, so 4 * friends + enemies stays below
		// 36. With from and to types both 4 the result is 24 * 36 + 35 = 899.
		return ((5 * squareTypes[fromRow][fromCol] + squareTypes[toRow][toCol]) * 9 + friends) * 4
				+ Math.min(enemies, 3);
	}
}
