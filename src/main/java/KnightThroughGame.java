/** Definition of Knightthrough */
public class KnightThroughGame extends Game {
	private static int defaultRows = 8;
	private static int defaultCols = 8;
	private static int defaultDepth = 7;

	public KnightThroughGame() {
		// The public constructor defaults to KiaEvaluator; the private one takes any evaluator.
		this(new KiaEvaluator());
	}

	/**
	 * Sets the search options inherited from Game: iterative deepening with hashing, history and
	 * killer heuristics, depth 4 to 18, 1000 ms, and no passing.
	 */
	private KnightThroughGame(Evaluator evaluator) {
		this.evaluator = evaluator;
		moveGenerator = new KnightMoveGenerator();

		allowPass = false;
		countDraws = false;
		searching = false;
		hashEnabled = true;
		useQuiescence = false;
		iterativeDeepening = true;
		useHistory = true;
		useKillers = true;
		maxDepth = 18;
		minDepth = 4;
		depthOffset = 0;
		maxMs = 1000;
		showCoordinates = true;
		showLastMove = true;
		allowsUndo = true;
	}

	@Override
	public final String[][] getEvaluatorNames() {
		// Each entry pairs a display name with a class name.
		return new String[][] { 
				{ "KIA", KiaEvaluator.class.getName() },
				{ "DUMB", DumbPlayer.class.getName() } 
		};
	}

	@Override
	public final int score(Board3 board, final int lastturn) {

		// With side 1 to move, any bit of rowBits[0] above the low Board3.width bits gives -10000;
		// otherwise any low-width bit of rowBits[Board3.maxCol] gives 10000 (the mask is 0xFF for
		// width 8).
		if (board.sideToMove == 1) {
			if (board.rowBits[0] >>> Board3.width != 0)
				return -10000;
		} else {
			if ((board.rowBits[Board3.maxCol] & ((1 << Board3.width)-1)) != 0)
				return 10000;
		}
		return 0;
	}

	@Override
	public final int evaluateTerminal(Board3 board, final int lastturn) {

		// Like score, but also looks two rows further in: with side 1 to move, low bits in
		// rowBits[maxCol-1] or [maxCol-2] give 10000; otherwise high bits in rowBits[1] or [2]
		// give -10000.
		if (board.sideToMove == 1) {
			if (board.rowBits[0] >>> Board3.width != 0)
				return -10000;
			if ((board.rowBits[Board3.maxCol-1] & ((1 << Board3.width)-1)) != 0 ||
					(board.rowBits[Board3.maxCol-2] & ((1 << Board3.width)-1)) != 0)
				return 10000;
		} else {
			if ((board.rowBits[Board3.maxCol] & ((1 << Board3.width)-1)) != 0)
				return 10000;
			if (board.rowBits[1] >>> Board3.width != 0 || 
					board.rowBits[2] >>> Board3.width != 0)
				return -10000;
		}
		
		return 0;
	}

	@Override
	public final void setupBoard(Board3 board) {
		super.setupBoard(board);

		// Rows 0 and 1 are filled with 1, and rows Board3.maxCol and maxCol-1 with -1; side -1
		// moves first.
		final byte[][] space = new byte[Board3.height][Board3.width];
		for (int i = 0; i < Board3.width; i++) {
			space[0][i] = space[1][i] = 1;
			space[Board3.maxCol][i] = space[Board3.maxCol-1][i] = -1;
		}

		board.sideToMove = -1;
		board.loadCells(space);
	}
	
	/**
	 * Static, so all games share this board size.
	 */
	private static int boardSize = 8; 

	@Override
	public final int getBoardSize() {
		return boardSize;
	}

	@Override
	public final void setBoardSize(int size) {
		boardSize = size;
	}

}
