/**
 * Dumb evaluator for testing, score is sum_of piece_count diff
 */
public class DumbPlayer extends MobilityEvaluator {

	/** Evaluation Score = Score(player 1) - Score (oponent). **/
	@Override
	public final int evaluate(Board3 board, int lastturn) {
		// Each piece counts 1000, e.g. 12 against 10 gives 2000 plus nextRandom().
		return 1000*(board.plusPieceCount - board.minusPieceCount) + nextRandom();

	}

}
