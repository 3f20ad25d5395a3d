/*
 * Sets up and scores Clobber positions for a game-search framework: the constructor picks the
 * search options and depth from the board's cell count and builds one shared database solver,
 * setupBoard lays out the alternating start, and prepare deletes connected groups of pieces that
 * hold only one colour. Moves are chosen either by asking the solver database about every child
 * position (findBestMove) or, in playouts (scoreCells, scoreBoard), by letting each side make the
 * capture with the highest nextRandom() draw until one side is stuck. The flood fills and playouts
 * share scratch state (the visited grid stamped with counter, regionSizes, scratchBoard,
 * bestCapture), so these methods are not reentrant, and the static parts are shared by every
 * instance.
 */
import java.io.File;
import java.util.ArrayList;

/**
 ** Specification class for the game of Clobber.
 ** 
 ** <DIV><B>Starting Position:</B></DIV>
 ** The initial board is filled with white and black pieces in an alternating manner.
 ** 
 ** <DIV><B>Captures:</B></DIV>
 ** A move takes one of your pieces onto a horizontally or vertically adjacent
 ** opposing piece, which is removed from the board.
 **/
public class ClobberGame extends Game {
	private int lastRow, lastCol;
	/**
	 * Relative path, so it resolves against the working directory; only the instance that creates
	 * the shared solver passes it on.
	 */
	private final String cacheFile = "databases"+File.separator+"Clobber";
	/**
	 * Static and built lazily by the first constructor that finds it null; every later instance
	 * reuses it.
	 */
	private static ClobberSolver solver = null;
	/**
	 * Static, so setBoardSize on any instance changes the size reported by all of them.
	 */
	private static int boardSize = 8;
	/**
	 * Visit stamp: a cell counts as visited in the current traversal only while visited holds the
	 * current counter value, so incrementing counter clears every mark without touching the grid.
	 */
	private static long counter;

	/**
	 ** Constructs a new specification class for playing Clobber.
	 **/
	public ClobberGame() {
		// CachedEvaluator is the default evaluator for games built with this constructor.
		this(new CachedEvaluator());
	}
    
	private ClobberGame(final Evaluator evaluator) {
		this.evaluator			= evaluator;
		this.moveGenerator		= new ClobberPlayer();
		useQuiescence			= false;
		iterativeDeepening		= false;
		hashEnabled	= true;
		nullMove				= false;
		useKillers				= true;
		useHistoryHeuristic		= false;
		useAspiration				= true;
		futility				= true;
		hints					= true;
		openingBookName = "ClobberOpeningBook";
		// Scales a depth of 18 for 64 cells: 64 cells give 18, 36 cells give 10.125 truncated to
		// 10, and 100 cells are special-cased to 30 instead of the formula's 28.
		searchDepth	= (Board3.cellCount == 100) ? 30 : (int)(18 * Board3.cellCount / 64.0);

		hashBits 				= 4;
		algorithm				= Algorithm.PAMC;
		useKillers			= true;
		useHistory			= false;
		nullMove		= false;
		extensions 				= 0;
		lmr 				= false;
		pvSearchEnabled		= true;
		usesBook				= false;
		egdb		= false;
		egdb	= false;
		solverEnabled			= true;
		// All five weights share one value, 1.0 on 100-cell boards and 0.8 on any other size.
		final double weight	= (Board3.cellCount == 100) ? 1.0 : 0.8;
		weightA		= weight;
		weightB				= weight;
		weightC		= weight;
		weightD			= weight;
		weightE				= weight;

		// Only the first construction builds the solver; the 16, 16 arguments match the 16 by 16
		// scratch grids used below.
		if (ClobberGame.solver == null)
			ClobberGame.solver = new ClobberSolver(cacheFile, 16, 16);

		// Preallocates 128 pieces per colour so that scoreBoard can copy positions into them
		// without allocating during playouts.
		for (int i = 128; --i >= 0; ) {
			whitePieces[i] = new Piece(0, 0, -1);
			blackPieces[i] = new Piece(0, 0, 1);
		}
	}
    
	@Override
	public final void setupBoard(final Board3 board) {
		final byte[][] space = board.cells;
		for (int row = space.length; --row >= 0; ) {
			for (int col = space[0].length; --col >= 0; )
				space[row][col] = ((row + col & 1) == 0) ? (byte)-1 : (byte)1;
		}
		// Player 1 moves first.
		board.sideToMove = 1;
	}
    
	@Override
	public final String[][] getEvaluatorNames() {
		// Each row pairs a display label with the evaluator's class name.
		return new String[][] {
			{ "Mila 1.2", EndgameEvaluator.class.getName() },
			{ "Mila 1.3", WeightedEvaluator.class.getName() },
			{ "Mila 1.4", SimpleEvaluator.class.getName() },
			{ "Mila 1.5", CachedEvaluator.class.getName() },
			{ "Mila 2", HeuristicEvaluator.class.getName() },
		};
	}
    
	/**
	 * Both grids are 16 by 16, so region traversals assume no board side is longer than 16.
	 */
	private static final long[][] visited	= new long[16][16];
	/**
	 * Index 0 counts reached cells holding 1 and index 1 counts every other reached cell.
	 */
	private static final int[] regionSizes	= new int[2];

	/**
	 ** Removes every region that does not hold pieces of both colours.
	 **/
	@Override
	public final void prepare(final Board3 my_board) {
		counter ++;
		for (int i = my_board.plusPieceCount; --i >= 0; ) {
			regionSizes[0] = regionSizes[1] = 0;
			// A fresh stamp for the counting pass, so cells stamped by an earlier region do not
			// stop this one.
			counter ++;
			markRegion(false, my_board, my_board.plusPieces[i].row, my_board.plusPieces[i].col);
			if (regionSizes[0] == 0 || regionSizes[1] == 0) {
				// A second increment is needed because the counting pass stamped every cell of the
				// region; with the same stamp the clearing pass would stop at its first cell.
				// Example: three connected plus pieces with no minus neighbour give sizes {3, 0}
				// and are cleared.
				counter ++;
				markRegion(true, my_board, my_board.plusPieces[i].row, my_board.plusPieces[i].col);
			}
		}
		for (int i = my_board.minusPieceCount; --i >= 0; ) {
			regionSizes[0] = regionSizes[1] = 0;
			counter ++;
			markRegion(false, my_board, my_board.minusPieces[i].row, my_board.minusPieces[i].col);
			if (regionSizes[0] == 0 || regionSizes[1] == 0) {
				counter ++;
				markRegion(true, my_board, my_board.minusPieces[i].row, my_board.minusPieces[i].col);
			}
		}
		// Runs only after both loops, so the piece lists walked above still hold the positions
		// from before any clearing.
		my_board.refresh();
	}

	@Override
	public final Board3 prepareBoard(final Board3 board) {
		return board;
	}

	/**
	 * Zeroes on board every cell that is non-zero in subGame, such as a region grid built by
	 * collectRegions.
	 */
	private static void clearRegion(final Board3 board, final byte[][] subGame) {
		for (int row = 0; row < subGame.length; row ++)
			for (int col = 0; col < subGame[0].length; col ++)
				if (subGame[row][col] != 0)
					board.cells[row][col] = 0;
	}

	private ArrayList<byte[][]> collectRegions(final Board3 board) {
		final ArrayList<byte[][]> list = new ArrayList<byte[][]>();
		// One stamp for the whole call, so each region is flooded once; a piece already reached
		// from an earlier piece is skipped.
		counter ++;
		final Piece[] pieces = board.plusPieces;
		// Starting only from plus pieces loses no region worth keeping, since any region holding
		// both colours contains a plus piece.
		for (int i = board.plusPieceCount; --i >= 0; ) {
			if (visited[pieces[i].row][pieces[i].col] != counter) {
				// Each region gets its own board-sized grid in which cells outside the region stay
				// 0.
				final byte[][] destination = new byte[Board3.getHeight()][Board3.getWidth()];
				regionSizes[0] = regionSizes[1] = 0;
				floodRegion(board.cells, destination, pieces[i].row, pieces[i].col);
				if (regionSizes[0] > 0 && regionSizes[1] > 0)
					list.add(destination.clone());
			}
		}
		return list;
	}

	// the step to the right neighbour runs as a loop instead of a recursive call
	private void floodRegion(final byte[][] space, final byte[][] des, int row, int col) {
		while (true) {
			// Also ends the rightward walk once the right neighbour was already reached by another
			// path.
			if (visited[row][col] == counter)
				return;
			if (space[row][col] == 1)
				regionSizes[0] ++;
			else
				regionSizes[1] ++;
			// Copies the cell and stamps it before visiting neighbours, so the recursion never
			// re-enters this cell.
			des[row][col] = space[row][col];
			visited[row][col] = counter;
			// Up, left and down recurse, so stack depth can grow with the size of the region.
			if (row > 0 && space[row - 1][col] != 0)
				floodRegion(space, des, row - 1, col);
			if (col > 0 && space[row][col - 1] != 0)
				floodRegion(space, des, row, col - 1);
			if (row < Board3.height - 1 && space[row + 1][col] != 0)
				floodRegion(space, des, row + 1, col);
			// The rightmost column or an empty right neighbour ends the walk.
			if (col >= Board3.width - 1 || space[row][col + 1] == 0)
				return;
			col ++;
		}
	}

	// the step to the right neighbour runs as a loop instead of a recursive call
	private static void markRegion(final boolean clean, final Board3 my_board, int row, int col) {
		while (true) {
			if (visited[row][col] == counter)
				return;
			// In clearing mode the sizes are left untouched; neighbour tests still see the
			// unvisited cells because they are zeroed only when reached.
			if (clean)
				my_board.cells[row][col] = 0;
			else if (my_board.cells[row][col] == 1)
				regionSizes[0] ++;
			else
				regionSizes[1] ++;
			visited[row][col] = counter;
			if (row > 0 && my_board.cells[row - 1][col] != 0)
				markRegion(clean, my_board, row - 1, col);
			if (col > 0 && my_board.cells[row][col - 1] != 0)
				markRegion(clean, my_board, row, col - 1);
			if (row < Board3.height - 1 && my_board.cells[row + 1][col] != 0)
				markRegion(clean, my_board, row + 1, col);
			if (col >= Board3.width - 1 || my_board.cells[row][col + 1] == 0)
				return;
			col ++;
		}
	}

	@Override
	public final int evaluateTerminal(final Board3 board, final int lastturn) {
		boolean nonMove = true;
		if (board.sideToMove == 1) {
			final Piece[] pieces = board.plusPieces;
			// Stops at the first piece of the side to move that has an opponent beside it; with no
			// pieces nonMove stays true.
			for (int i = board.plusPieceCount; --i >= 0 && nonMove; nonMove = !canMoveFrom(board, pieces[i])) ;
		}
		else {
			final Piece[] pieces = board.minusPieces;
			for (int i = board.minusPieceCount; --i >= 0 && nonMove; nonMove = !canMoveFrom(board, pieces[i])) ;
		}
		// A stuck side loses: side 1 gets -10000 and side -1 gets 10000.
		return nonMove ? -board.sideToMove * 10000 : 0;
	}

	@Override
	public final int evaluateHeuristic(final Board3 board, final int lastturn) {
		// On 64 cells the evaluator is consulted only below 32 pieces; fuller boards just test
		// whether the side to move is stuck.
		if (board.plusPieceCount + board.minusPieceCount < Board3.cellCount / 2) {
			final int result = evaluator.evaluate(board, lastturn);
			// Only decisive values pass: 9999 becomes 0 while -10000 is returned as is.
			return (result > -10000 && result < 10000) ? 0 : result;
		}
		else
			return evaluateTerminal(board, lastturn);
	}

	/**
	 * Applies the same rule as evaluateHeuristic.
	 */
	private int evaluateShallow(final Board3 board, final int lastturn) {
		if (board.plusPieceCount + board.minusPieceCount < Board3.cellCount / 2) {
			final int result = evaluator.evaluate(board, lastturn);
			return (result > -10000 && result < 10000) ? 0 : result;
		}
		else
			return evaluateTerminal(board, lastturn);
	}

	@Override
	public final Move2 findBestMove(final Board3 board) {
		if (algorithm == Algorithm.PAMC) {
			// A database value of -1 for the current position means no move is chosen.
			if (ClobberSolver.evaluateWithDb(board.cells, solver) == -1)
				return null;
			Move2 moves = moveGenerator.generateMoves(board, board.sideToMove);
			Move2 bestMove = null;
			// -1 marks that no candidate has been seen yet, so the first child always becomes the
			// first best.
			short bestValue = -1;
			while (moves != null) {
				final Board3 newBoard = board.copy();
				moves.makeMove(newBoard);
				short currentValue = ClobberSolver.evaluateWithDb(newBoard.cells, solver);
				// values are stored from the side of player 1, so mirror them for player -1
				if (board.sideToMove == -1)
					currentValue = (currentValue == -1) ? -1 : ClobberSolver.makeValue(-1 * ClobberSolver.getUps(currentValue), currentValue >> 8);
				if (bestValue == -1) {
					bestValue = currentValue;
					bestMove = moves;
				}
				else {
					// A positive result means the new child's value beats the best so far.
					final int dominates = ClobberSolver.compareOptions(currentValue, bestValue, true);
					if (dominates > 0) {
						bestValue = currentValue;
						bestMove = moves;
					}
					else if (dominates == 0 && currentValue != bestValue && bestValue >> 8 > 0) {
						bestValue = currentValue;
						bestMove = moves;
					}
				}
				moves = moves.next;
			}
			return bestMove;
		}
		// Every other algorithm returns null from here.
		return null;
	}

	@Override
	public final int simulate(final Board3 board, final int lastturn) {
		final int winner = evaluator.evaluate(board, lastturn);
		// Only -150 is adjusted by lastturn: with lastturn -1 it becomes -151, with 1 it becomes
		// -149.
		return (winner == -150) ? winner + lastturn : winner;
	}

	private static boolean canMoveFrom(final Board3 board, final Piece p) {
		// Tests against the opponent of board.sideToMove, not of the piece's own colour, so it
		// answers only for pieces of the side to move.
		final int opponent = -board.sideToMove;
		if (p.row > 0 && board.cells[p.row - 1][p.col] == opponent)
			return true;
		if (p.col > 0 && board.cells[p.row][p.col - 1] == opponent)
			return true;
		if (p.row < Board3.height - 1 && board.cells[p.row + 1][p.col] == opponent)
			return true;
		if (p.col < Board3.width - 1 && board.cells[p.row][p.col + 1] == opponent)
			return true;
		return false;
	}
	
	/**
	 * Playouts change only this copy, so the caller's board stays as it was.
	 */
	private final byte[][] scratchBoard	= new byte[16][16];
	/**
	 * Holder for the best capture found so far: fromCol -1 means none, and a score of
	 * Integer.MIN_VALUE lets any draw win.
	 */
	private final Move2 bestCapture	= new Move2();
	/**
	 * Maps each cell to the index of its piece in whitePieces or blackPieces during scoreBoard.
	 */
	private int[][] pieceIndex = new int[16][16];
	private Piece[] whitePieces = new Piece[128];
	private Piece[] blackPieces = new Piece[128];

	/**
	 ** Plays out the position on a scratch board, each side always taking its
	 ** best scored capture, until the side to move has no capture left.
	 **/
	@Override
	public final int scoreCells(final byte[][] space, byte turn) {
		byte opponent = (byte)-turn;
		byte scratchRow[];
		bestCapture.fromCol = -1;
		bestCapture.score = Integer.MIN_VALUE;
		// The first scan reads space while copying it; both hold the same cells because nothing
		// has been applied yet.
		for (int row = Board3.height; --row >= 0; ) {
			final byte[] spaceRow = space[row];
			scratchRow = scratchBoard[row];
			for (int col = Board3.width; --col >= 0; ) {
				scratchRow[col] = spaceRow[col];
				if (spaceRow[col] == turn) {
					checkUp(space, row, col, opponent);
					checkDown(space, row, col, opponent);
					checkLeft(space, row, col, opponent);
					checkRight(space, row, col, opponent);
				}
			}
		}
		while (bestCapture.fromCol != -1) {
			scratchRow = scratchBoard[bestCapture.fromRow];
			scratchRow[bestCapture.fromCol] = 0;
			scratchRow = scratchBoard[bestCapture.toRow];
			// Writing turn overwrites the captured opponent piece on the scratch board.
			scratchRow[bestCapture.toCol] = turn;
			turn = opponent;
			opponent = (byte)-opponent;
			// Reset before rescanning, so a scan that finds nothing ends the loop.
			bestCapture.fromCol = -1;
			bestCapture.score = Integer.MIN_VALUE;
			for (int row = Board3.height; --row >= 0; ) {
				final byte[] cellRow = scratchBoard[row];
				for (int col = Board3.width; --col >= 0; ) {
					if (cellRow[col] == turn) {
						checkUp(scratchBoard, row, col, opponent);
						checkDown(scratchBoard, row, col, opponent);
						checkLeft(scratchBoard, row, col, opponent);
						checkRight(scratchBoard, row, col, opponent);
					}
				}
			}
		}
		// The side left to move had no capture and loses: turn 1 gives -10000, turn -1 gives
		// 10000.
		return (turn == 1) ? -10000 : 10000;
	}

	/**
	 ** Plays out the position with the piece lists, starting the capture search
	 ** of each turn at a random piece, until the side to move has no capture left.
	 **/
	@Override
	public final int scoreBoard(final Board3 board) {
		int turn = board.sideToMove, j;
		for (int i = Board3.height; --i >= 0; ) {
			final byte[] cellRow = board.cells[i];
			final byte[] scratchRow = scratchBoard[i];
			final int[] indexRow = board.cellIndex[i];
			final int[] pieceIndexRow = pieceIndex[i];
			for (int k = Board3.width; --k >= 0; ) {
				scratchRow[k] = cellRow[k];
				pieceIndexRow[k] = indexRow[k];
			}
		}
		// Live entries sit at indices below these counts; captured pieces are swapped past them.
		int bCounter = board.plusPieceCount;
		int wCounter = board.minusPieceCount;
		// blackPieces mirrors the plus pieces (value 1) and whitePieces the minus pieces.
		for (int i = bCounter; --i >= 0; ) {
			blackPieces[i].row = board.plusPieces[i].row;
			blackPieces[i].col = board.plusPieces[i].col;
		}
		for (int i = wCounter; --i >= 0; ) {
			whitePieces[i].row = board.minusPieces[i].row;
			whitePieces[i].col = board.minusPieces[i].col;
		}
		final byte[][] space = scratchBoard;
		while (true) {
			bestCapture.fromCol = -1;
			bestCapture.score = Integer.MIN_VALUE;
			final int opponent = -turn;
			int count, begin;
			Piece[] pieces;
			if (turn == 1) {
				count = bCounter;
				pieces = blackPieces;
			}
			else {
				count = wCounter;
				pieces = whitePieces;
			}
			// Starts at a random index and wraps: with count 5 and a fraction of 0.5, begin is 2,
			// so pieces 2, 3, 4 are tried and then 0, 1.
			for (begin = (int)(nextFraction() * count), j = begin; j < count; j ++) {
				final int row = pieces[j].row;
				final int col = pieces[j].col;
				checkUp(space, row, col, opponent);
				checkDown(space, row, col, opponent);
				checkLeft(space, row, col, opponent);
				checkRight(space, row, col, opponent);
				// Stops at the first piece that has any capture; among that piece's up to four
				// captures, the highest draw wins.
				if (bestCapture.fromCol != -1)
					break;
			}
			if (bestCapture.fromCol == -1) {
				for (j = 0; j < begin; j ++) {
					final int row = pieces[j].row;
					final int col = pieces[j].col;
					checkUp(space, row, col, opponent);
					checkDown(space, row, col, opponent);
					checkLeft(space, row, col, opponent);
					checkRight(space, row, col, opponent);
					if (bestCapture.fromCol != -1)
						break;
				}
			}
			// An empty piece list or no capture means the side to move loses, scored ±10100 here
			// rather than scoreCells' ±10000.
			if (bestCapture.fromCol == -1)
				return (turn == 1) ? -10100 : 10100;
			space[bestCapture.fromRow][bestCapture.fromCol] = 0;
			if (turn == -1) {
				Piece p, q;
				whitePieces[pieceIndex[bestCapture.fromRow][bestCapture.fromCol]].setPosition(bestCapture.toRow, bestCapture.toCol);
				space[bestCapture.toRow][bestCapture.toCol] = -1;
				bCounter --;
				// move the captured piece behind the live part of the list
				int old = pieceIndex[bestCapture.toRow][bestCapture.toCol];
				p = blackPieces[old];
				q = blackPieces[bCounter];
				blackPieces[old] = q;
				// When the captured piece is already the last live entry, p and q are the same
				// piece and the swap leaves everything in place.
				pieceIndex[q.row][q.col] = old;
				blackPieces[bCounter] = p;
				turn = 1;
			}
			else {
				Piece p, q;
				blackPieces[pieceIndex[bestCapture.fromRow][bestCapture.fromCol]].setPosition(bestCapture.toRow, bestCapture.toCol);
				space[bestCapture.toRow][bestCapture.toCol] = 1;
				wCounter --;
				// move the captured piece behind the live part of the list
				int old = pieceIndex[bestCapture.toRow][bestCapture.toCol];
				p = whitePieces[old];
				q = whitePieces[wCounter];
				whitePieces[old] = q;
				pieceIndex[q.row][q.col] = old;
				whitePieces[wCounter] = p;
				turn = -1;
			}
			// Must come after old was read, because it overwrites the captured piece's index at
			// the target cell with the mover's index.
			pieceIndex[bestCapture.toRow][bestCapture.toCol] = pieceIndex[bestCapture.fromRow][bestCapture.fromCol];
		}
	}

	/**
	 * Each candidate capture draws a fresh nextRandom() value; the strict comparison keeps the
	 * earlier candidate on equal draws.
	 */
	private void checkUp(final byte[][] space, final int row, final int col, final int opponent) {
		if (row > 0 && space[row - 1][col] == opponent) {
			final int value = nextRandom();
			if (value > bestCapture.score) {
				bestCapture.score = value;
				bestCapture.fromRow = row;
				bestCapture.fromCol = col;
				bestCapture.toRow = row - 1;
				bestCapture.toCol = col;
			}
		}
	}

	private void checkDown(final byte[][] space, final int row, final int col, final int opponent) {
		// Tests the cell one row down for an opponent piece.
		if (row < Board3.maxCol && space[row + 1][col] == opponent) {
			final int value = nextRandom();
			if (value > bestCapture.score) {
				bestCapture.score = value;
				bestCapture.fromRow = row;
				bestCapture.fromCol = col;
				bestCapture.toRow = row + 1;
				bestCapture.toCol = col;
			}
		}
	}

	private void checkLeft(final byte[][] space, final int row, final int col, final int opponent) {
		if (col > 0 && space[row][col - 1] == opponent) {
			final int value = nextRandom();
			if (value > bestCapture.score) {
				bestCapture.score = value;
				bestCapture.fromRow = row;
				bestCapture.fromCol = col;
				bestCapture.toRow = row;
				bestCapture.toCol = col - 1;
			}
		}
	}

	private void checkRight(final byte[][] space, final int row, final int col, final int opponent) {
		if (col < Board3.maxCol && space[row][col + 1] == opponent) {
			final int value = nextRandom();
			if (value > bestCapture.score) {
				bestCapture.score = value;
				bestCapture.fromRow = row;
				bestCapture.fromCol = col;
				bestCapture.toRow = row;
				bestCapture.toCol = col + 1;
			}
		}
	}

	@Override
	public final int getMaxDepth() {
		// Each move removes one piece, so a game has fewer moves than cells.
		return Board3.cellCount;
	}

	@Override
	public final int getBoardSize() {
		return boardSize;
	}

	/**
	 ** Sets the board size shared by all Clobber games.
	 **/
	@Override
	public final void setBoardSize(final int size) {
		boardSize = size;
	}
	
	@Override
	public final SearchBase2 getSearchBase() { return new ChainAnalyzer(); }
}
