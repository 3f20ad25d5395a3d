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
		final String[][] evaluatorNames = new String[][] { { "JDomi", KnightThroughEvaluator.class.getName() } };

		return evaluatorNames;
	}

	@Override
	public final int score(Board3 p,int q)
	{
		int i;
		int x;

		// Returns 0 while the side to move still has a free pair. A side with no pair gets its
		// decisive score: -10000 for vertical, 10000 for horizontal.
		if(p.sideToMove==1) {
			// vertical to move: look for a free vertical pair
			x = p.width;

			while(--x>=0) {
				i = p.height;

				// The loop stops at i=1, so i-1 never goes below 0.
				while(--i>0) {
					if(p.cells[i][x]==0) {
						if(p.cells[i-1][x]==0)
							return 0;
					}
				}
			}

			return -10000;
		}

		// horizontal to move: look for a free horizontal pair
		x = p.width;

		// The loop stops at x=1, so x-1 stays in range.
		while(--x>0) {
			i = p.height;

			while(--i>=0) {
				if(p.cells[i][x]==0) {
					if(p.cells[i][x-1]==0)
						return 0;
				}
			}
		}

		return 10000;
	}

	@Override
	public final int evaluateHeuristic(Board3 cc,int cs)
	{
		int r;

		// Only decisive scores at or beyond ±10000 pass through; every other score becomes 0.
		if((r = evaluator.evaluate(cc,cs))<=-10000)
            return r;
        if (r>=10000)
            return r;

		return 0;
	}

	@Override
	public final int simulate(Board3 cc,int cs)
	{
		int r;
		// cs is added only when the score is exactly -150.
		if (((r = evaluator.evaluate(cc, cs))==-150))
            r += cs;
        return r;
	}

	/**
	 * This is static, so every game instance shares one depth.
	 */
	private static int searchDepth = 12;

	@Override
	public final int getBoardSize()
	{
		return searchDepth;
	}

	@Override
	public final void setBoardSize(int s)
	{
		searchDepth = s;
	}

}
