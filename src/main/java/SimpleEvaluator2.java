/**
 * Scores a position as 10 times the weight at each side 1 piece's index minus the same for each
 * side -1 piece, plus noise from nextRandom; indices 0, 5, 30 and 35 weigh 3.
 */
public class SimpleEvaluator2 extends Evaluator {
    public SimpleEvaluator2() {
        weights = new double[]{3, 9, 9, 9, 9, 3, 10,
        		10, 10, 10, 10, 10,
                10, 10, 10, 10, 10,
                10, 10, 10, 10, 10,
                10, 10, 10, 10, 10,
				10, 10, 10, 3, 9, 9, 9, 9, 3};
        features = new double[weights.length];
    }

    @Override
    public final int evaluate (Board3 board, int color) {
        int i;
        Piece p;
        double value = 0;

        if (tracing) {
            i = features.length;
            while (--i >= 0) {
                features[i] = 0;
            }
        }

        i = board.plusPieceCount;
        while (--i >= 0) {
            p = board.plusPieces[i];
            //feature vector: +10 at the index of each plus piece, -10 for each minus piece
            features[p.index] = 10D;
			// For example, a side 1 piece at index 1 adds 90 and one at index 0 adds 30.
			value += 10 * weights[p.index];
        }

        i = board.minusPieceCount;
        while (--i >= 0) {
            p = board.minusPieces[i];
            features[p.index] = -10D;
			value -= 10 * weights[p.index];
        }
        // The double sum is truncated to an int before the noise is added.
        return ((int) value + nextRandom());
    }
}
