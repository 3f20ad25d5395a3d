import java.util.ArrayList;
import java.util.Iterator;

/**
 * Chain analysis used for scoring and generating boards during the search.
 */
public final class ChainAnalyzer extends SearchBase2 {
	/**
	 * Raising the stamp marks every cell unvisited at once, with no clearing of the array between
	 * scans.
	 */
	private static long visitStamp;
	private static final long[][] visited = new long[16][16];
	/**
	 * Shared static scratch: index 0 counts plus stones, 1 minus; calls on this class must not run
	 * in parallel.
	 */
	private static final int[] groupCounts = new int[2];
	
	/** Scores the boards of the list, removing the decided ones from it */
    @Override
    public final int scoreChains(ArrayList list, Board3 best) {
		Iterator it = list.iterator();

		Board3 b;

		// Count of single-chain boards, two-piece counter and win tallies
		int multi = 0, monoVal = 0, bWins = 0, wWins = 0;
		Board3 last = null;

		while(it.hasNext()) {
			// A lone plus piece whose group touches one minus stone while more remain decides the
			// board at once.
			if((b = (Board3)it.next()).plusPieceCount == 1) {
				groupCounts[0] = groupCounts[1] = 0;
				Evaluator2.countGroup(b, b.plusPieces[0], groupCounts);
				if(groupCounts[1] == 1 && (b.minusPieceCount > 1)) {
					it.remove();
					copyBoard(b, best);
					pool.add(b);
					if(b.minusPieceCount == 2) {
						// With two minus pieces left the result alternates through monoVal instead
						// of scoring as a plain win.
						if(--monoVal < 0) ++wWins;
						else --bWins;
					}
					else ++wWins;
					continue;
				}
				if(b.minusPieceCount <= 4) {
					if(groupCounts[1] == b.minusPieceCount) {
						++multi;
						pool.add(b);
						it.remove();
						last = b;
					}
				}
				continue;
			}
			if(b.minusPieceCount == 1) {
				groupCounts[0] = groupCounts[1] = 0;
				Evaluator2.countGroup(b, b.minusPieces[0], groupCounts);
				if(groupCounts[0] == 1 && (b.plusPieceCount > 1)) {
					it.remove();
					pool.add(b);
					copyBoard(b, best);
					if(b.plusPieceCount == 2) {
						if(++monoVal > 0) ++bWins;
						else --wWins;
					}
					else ++bWins;
					continue;
				}
				if(b.plusPieceCount <= 4) {
					if(groupCounts[0] == b.plusPieceCount) {
						++multi;
						it.remove();
						last = b;
						pool.add(b);
					}
				}
			}

		}

		// A board with wins for both sides returns 4 at once and skips the table.
		int result;

		// Combine the win tallies into a table column
		if(bWins == 0 && wWins == 0) result = 0;
		else if(bWins > 0 && wWins == 0) result = 1;
		else if(bWins == 0 && wWins > 0) result = 2;
		else return 4;			// Both sides have wins

		int target = 0;
		// An odd count of single-chain boards picks the other table row and keeps the last such
		// board as best.
		if((multi & 1) != 0) target = 3;

		if((multi & 1) != 0) copyBoard(last, best);

		return TABLE[target][result];
    }
    
    private final byte[][] scratchSpace = new byte[Board3.height][Board3.width];
    
    /** Creates one board per chain that has stones of both sides */
    @Override
    public final ArrayList splitChains(Board3 b) {
    	ArrayList ret = new ArrayList();
    	// A new stamp per call so chains found by the last scan count as unvisited.
    	++visitStamp;

		Piece[] pieces = b.plusPieces;
		for(int i = b.plusPieceCount; --i >= 0;) {
			if(visited[pieces[i].row][pieces[i].col] == visitStamp) continue;

			// Now to work on a new chain. First clear the scratch space
			for(int j = Board3.height; --j >= 0;) {
				byte[] s = scratchSpace[j];
				// Clears two cells per step, assuming an even width.
				for(int k = Board3.maxCol; k >= 0; k-=2) {
					s[k-1] = s[k] = 0;
				}
			}

			groupCounts[0] = groupCounts[1] = 0;

			// Copy the chain into the scratch space
			floodCopy(b.cells, scratchSpace, pieces[i].row, pieces[i].col);
			// Chains with stones of only one side make no board.
			if(groupCounts[0] <= 0 || groupCounts[1] <= 0) continue;

			Board3 newBoard = obtainBoard(b.getGame());
            newBoard.loadCells(scratchSpace);
			newBoard.rebuild(b.sideToMove);
			ret.add(newBoard);
		}

		return ret;
	}

	/** Returns the largest of the smaller side counts over all chains */
	@Override
	public final int score(Board3 b) {
		++visitStamp;

		int maxVal = 0;

		Piece[] pieces = b.plusPieces;
		for(int i = b.plusPieceCount; --i >= 0;) {
			if(visited[pieces[i].row][pieces[i].col] == visitStamp) continue;

			// Now to work on a new chain
			for(int j = Board3.height; --j >= 0;) {
				byte[] s = scratchSpace[j];
				for(int k = Board3.maxCol; k >= 0; k-=2) {
					s[k-1] = s[k] = 0;
				}
			}

			groupCounts[0] = groupCounts[1] = 0;
			floodCount(b.cells, pieces[i].row, pieces[i].col);

			int temp;
			// Takes the smaller of the two side counts for this chain and keeps the largest over
			// all chains.
			if((temp = (groupCounts[0] > groupCounts[1])?groupCounts[1]: groupCounts[0]) > maxVal) maxVal = temp;
		}

		return maxVal;
	}

	private static boolean hasNeighbor(byte[][] space, int row, int col, int side) {
		if(row > 0 && space[row - 1][col] == side) return true;
		if(col > 0 && space[row][col - 1] == side) return true;
		if(row < Board3.height-1 && space[row + 1][col] == side) return true;
		if(col < Board3.width-1 && space[row][col + 1] == side) return true;

		return false;
	}

	/**
	 * Recursive depth-first walkthrough counting the plus and minus stones
	 * of the chain that touch an opponent stone
	 */
	 private void floodCount(byte[][] space, int row, int col) {
        // The rightward step is done in this loop instead of recursion to keep the call depth
        // down; it stops at an empty cell or the edge.
        while(visited[row][col] != visitStamp) {         // Loop for the rightward cascade
            if(space[row][col] == 1) {
				if(hasNeighbor(space, row, col, -1)) ++groupCounts[0];
			}
			else if(hasNeighbor(space, row, col, 1)) ++groupCounts[1];

            visited[row][col] = visitStamp;
            if(row > 0 && space[row - 1][col] != 0) floodCount(space, row - 1, col);
            if(col > 0 && space[row][col - 1] != 0) floodCount(space, row, col - 1);
            if(row < Board3.height-1 && space[row + 1][col] != 0) floodCount(space, row + 1, col);
            // The loop head stops at a cell already marked, so each cell is counted once.
            if(col >= Board3.width - 1 || space[row][col + 1] == 0) return;		// To reduce function calls
            ++col;          // Sites all along a horizontal line, still...
        }
    }
	 
	 /** Copies the chain over to the destination cells */
	private void floodCopy(byte   [][] space ,byte  [][] des, int row, int col) {
        while(visited[row][col] != visitStamp) {         // Loop for the rightward cascade
            if(space[row][col] == 1) ++groupCounts[0];
			else ++groupCounts[1];

			// Only chain cells are copied; the caller must clear the rest beforehand.
			des[row][col] = space[row][col];
            visited[row][col] = visitStamp;

            if(row > 0 && space[row - 1][col] != 0) floodCopy(space, des, row - 1, col);
            if(col > 0 && space[row][col - 1] != 0) floodCopy(space, des, row, col - 1);
            if(row < Board3.height-1 && space[row + 1][col] != 0) floodCopy(space, des, row + 1, col);
            if(col >= Board3.width - 1 || space[row][col + 1] == 0) return;		// Just to minimize a bit more calls
            ++col;          // Sites all along a horizontal line, still...
		}
    }
	 
	/** Checks whether a lone piece touches all opponent pieces (at most four) */
	private static boolean isSingleChain(Board3 b) {
		// The lone piece must be in contact with every opponent stone, and only up to four stones
		// are tested.
		if(b.plusPieceCount == 1 && (b.minusPieceCount <= 4)) {
			groupCounts[0] = groupCounts[1] = 0;
			Evaluator2.countGroup(b, b.plusPieces[0], groupCounts);
			if(groupCounts[1] == b.minusPieceCount) return true;
		}
		else if(b.minusPieceCount == 1 && (b.plusPieceCount <= 4)) {
			groupCounts[0] = groupCounts[1] = 0;
			Evaluator2.countGroup(b, b.minusPieces[0], groupCounts);
			if(groupCounts[0] == b.plusPieceCount) return true;
		}

		return false;
	}
	 
}
