/**
 * A fully randomized heuristic evaluator.
 */

public final class RandomEvaluator extends Evaluator {

  @Override
  public final int evaluate(final Board3 board,final int lastTurn) {
    // Ignores the position; every score comes from Game.scoreOffset.
    return Game.scoreOffset();
  }
}
