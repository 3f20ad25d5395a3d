/**
 * Configures a six-by-six game for the shared engine: move generator, opening book, default
 * evaluator and search thresholds. It lays out the starting position, ends play once nine or fewer
 * pieces remain, scores a side with no pieces as a win or loss, counts repetitions by walking the
 * board's history two plies at a time, and orders moves by history scores with moves onto occupied
 * cells first.
 */
public class SurakartaGame extends Game {
	private static int defaultRows = 6;
	private static int defaultCols = 5;
	private static int endgamePieceThreshold = 9;
	
	/** Game using the SIA 1.1 evaluator */
	public SurakartaGame() {
		this(new PatternEvaluator2());
	}
	
	private SurakartaGame(Evaluator evaluator) {
		super();
		moveGenerator = new MoveGenerator2();
		openingBookName = "SurakartaOpeningBook";
		this.evaluator = evaluator;
		usesBook = true;
		useRepetitionCheck = true;
		autoPlay = false;
		positiveThreshold = 25;
		negativeThreshold = -25;
		logFlag = false;
		useHistory = true;
		winThreshold = 2000;
		isSymmetric = true;
	}
	
	@Override
	public final int getBoardSize() {
		// The size is fixed at 6, and setBoardSize ignores its argument.
		return 6;
	}
	
	@Override
	public final void setBoardSize(int n) {
	}
	
	@Override
	public final void setupBoard(Board3 board) {
		super.setupBoard(board);
		// Side -1 fills rows 0 and 1, side 1 fills rows 4 and 5, and side 1 moves first.
		byte cells[][] = {{-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1},
				          {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0},
				          {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}};
		board.loadCells(cells);
		board.sideToMove = 1;
	}
	
	@Override
	public final boolean isEndPosition(Board3 board) {
		// Play ends once both sides together hold 9 or fewer pieces, even if neither has lost all.
		return board.plusPieceCount + board.minusPieceCount <= 9 ? true : false;
	}

	@Override
	public final int evaluateTerminal(Board3 board, int lastturn) {
		// A side with no pieces scores 10000 against it; any other end position scores 0.
		if (board.plusPieceCount == 0) return -10000;
		if (board.minusPieceCount == 0) return 10000;
		return 0;
		
	}
	
	@Override
	public final int score(Board3 board, int lastturn) {
		// Only a win or loss is scored here; an undecided position gives 0, so the evaluator scores it.
		return evaluateTerminal(board, lastturn);
	}
	
	@Override
	public final int checkRepetition(Board3 board) {
        	// Returns 0 at once if the current position is irreversible, otherwise stops at the
        	// first irreversible position behind it, returning the count so far.
        	int repetitions = 0;
        	int ply = 0;
        	BoardState[] history = board.history;
		    int index = board.historyIndex;
		    if (board.history[index].irreversible) return 0;
		    --index;
		    long plusMask = board.plusMask;
		    long minusMask = board.minusMask;
        	//only positions with the same side to move are compared
        	while (index > 0) {
        		if (history[index].irreversible) return repetitions;
        		++ply;
        		// ply counts pairs of plies, so after 50 pairs (100 positions) the result is 2.
        		if (ply == 50) return 2;
        		--index;
        		// Only every second earlier position, with the same side to move, is compared; a
        		// second match returns 2.
        		if (history[index].whiteBits == plusMask && history[index].blackBits == minusMask) {
        			++repetitions;
        			if (repetitions > 1) return 2;
        		}
        		if (history[index].irreversible) return repetitions;
        		--index;
        	}
        	return repetitions;
	}
	
	@Override
	public final String[][] getEvaluatorNames() {
		return new String[][] {{"SIA 0.1", SimpleEvaluator2.class.getName()},
				              {"SIA 0.2", BasicEvaluator2.class.getName()},
				              {"SIA 0.3", PatternEvaluator.class.getName()},
				              {"SIA 0.4", SurakartaEvaluator.class.getName()},
				              {"SIA 1.1", PatternEvaluator2.class.getName()}
				              };
	}
	
	@Override
	public final double lazyScore(int score) {
		// Scores at or beyond 2000 either way map to 1 or -1; anything between maps to 0.
		return score >= 2000 ? 1 : score <= -2000 ? -1 : 0;
	}
	
	private static double sigmoidScore(int score) {
		// Example: a score of 400 gives 2/(1+e^-1)-1, about 0.46.
		return score >= 2000 ? 1 : score <= -2000 ? -1 : 
			2.0/(1+Math.exp(-.0025*score))-1;
	}
	
	@Override
	public final void scoreMoves(Move2 list, Board3 board, long[] history, long[] total) {
		byte[][] cells = board.cells;
		// Example: history 3 and total 6 give 10000*0.5*0.5 = 2500; moves onto empty cells get the
		// same ratio plus a large negative offset.
		if (total != null && rhh) {
			for (Move2 m = list; m != null; m = m.next) {
				if (cells[m.toRow][m.toCol] != 0) {
					m.score = (int)(10000.0*(0.5*history[m.key]/total[m.key]));
				}
				else m.score = -1073741823 + (int)(10000.0*(0.5*history[m.key]/total[m.key]));
			}
		}
		else {
			for (Move2 m = list; m != null; m = m.next) {
				if (cells[m.toRow][m.toCol] != 0) {
					// The cast binds before the shift, so the history value is truncated to int
					// and then divided by 4, e.g. 40 gives 10.
					m.score = (int)history[m.key]>>2;
				}
				else m.score = (int)((-1073741823 + history[m.key])>>2);
			}
		}
	}
}
