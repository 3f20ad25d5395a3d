public class DomineeringGame extends Game
{
	public DomineeringGame() {
		this(new KnightThroughEvaluator());
	}

	private DomineeringGame(Evaluator e) {
		evaluator = e;

		moveGenerator = new KnightThroughMoves();

		hints = false;

		autoPlay = false;

		logFlag = false;

		allowsUndo = true;

		randomOpening = false;

		hashEnabled = true;

		quickSearch = true;

		openingBookName = "DomineeringOpeningBook";

		// default values
		tableSize = 18;
		threadCount = 4;
	}

	@Override
	public final String[][] getEvaluatorNames()
	{
		return new String[][] { { "JDomi", KnightThroughEvaluator.class.getName() } };
	}

	@Override
	public final int score(Board3 board,int lastturn)
	{
		int i;
		int x;

		// Returns 0 while the side to move still has a free pair. A side with no pair gets its
		// decisive score: -10000 for vertical, 10000 for horizontal.
		if(board.sideToMove==1) {
			// vertical to move: look for a free vertical pair
			x = board.width;

			while(--x>=0) {
				i = board.height;

				// The loop stops at i=1, so i-1 never goes below 0.
				while(--i>0) {
					if(board.cells[i][x]==0) {
						if(board.cells[i-1][x]==0)
							return 0;
					}
				}
			}

			return -10000;
		}

		// horizontal to move: look for a free horizontal pair
		x = board.width;

		// The loop stops at x=1, so x-1 stays in range.
		while(--x>0) {
			i = board.height;

			while(--i>=0) {
				if(board.cells[i][x]==0) {
					if(board.cells[i][x-1]==0)
						return 0;
				}
			}
		}

		return 10000;
	}

	@Override
	public final int evaluateHeuristic(Board3 board,int lastturn)
	{
		int r;

		// Only decisive scores at or beyond ±10000 pass through; every other score becomes 0.
		if((r = evaluator.evaluate(board,lastturn))<=-10000)
            return r;
        if (r>=10000)
            return r;

		return 0;
	}

	@Override
	public final int simulate(Board3 board,int lastturn)
	{
		int r;
		// lastturn is added only when the score is exactly -150.
		if (((r = evaluator.evaluate(board, lastturn))==-150))
            r += lastturn;
        return r;
	}

	/**
	 * This is static, so every game instance shares one board size.
	 */
	private static int boardSize = 12;

	@Override
	public final int getBoardSize()
	{
		return boardSize;
	}

	@Override
	public final void setBoardSize(int s)
	{
		boardSize = s;
	}

}
