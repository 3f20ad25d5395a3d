/*
 * Checks the Domineering rules: side 1 places vertical dominoes and side -1 horizontal ones, the
 * side left without a placement loses, and the picked evaluator drives both simulate and the
 * search. Boards come from TestBoards.newBoard.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DomineeringGameTest {

  /** A DomineeringGame on its own board, set up as a new game starts it. */
  private static Board3 newBoard() {
    return TestBoards.newBoard(DomineeringGame::new);
  }

  @Test
  public void placementsMakeAndUndo() {
    Board3 board = newBoard();
    int n = Board3.width;
    assertEquals(1, board.sideToMove);
    MoveGenerator gen = board.getGame().getMoveGenerator();
    Move2 vertical = gen.generateMoves(board, 1);
    // An empty n-by-n board has n - 1 vertical slots in each of n columns, and the horizontal
    // count mirrors this.
    assertEquals((n - 1) * n, TestBoards.count(vertical));
    for (Move2 m = vertical; m != null; m = m.next)
      assertTrue(m.toRow == m.fromRow + 1 && m.toCol == m.fromCol);
    Move2 horizontal = gen.generateMoves(board, -1);
    assertEquals((n - 1) * n, TestBoards.count(horizontal));
    for (Move2 m = horizontal; m != null; m = m.next)
      assertTrue(m.toRow == m.fromRow && m.toCol == m.fromCol + 1);
    long hash = board.hash;
    // The key computed before the move must equal the board's hash after it.
    long next = vertical.zobristKey(board);
    vertical.makeMove(board);
    assertEquals(1, board.cells[vertical.fromRow][vertical.fromCol]);
    assertEquals(1, board.cells[vertical.toRow][vertical.toCol]);
    assertEquals(-1, board.sideToMove);
    assertEquals(next, board.hash);
    // The loss of exactly 2 holds for a domino against the top or bottom edge: its own placement
    // and the one overlapping it.
    assertEquals((n - 1) * n - 2, TestBoards.count(gen.generateMoves(board, 1)));
    vertical.undoMove(board);
    assertEquals(0, board.cells[vertical.fromRow][vertical.fromCol]);
    assertEquals(1, board.sideToMove);
    assertEquals(hash, board.hash);
  }

  @Test
  public void sideThatCannotPlaceLoses() {
    Board3 board = newBoard();
    assertEquals(0, board.evaluateResult());
    int n = Board3.width;
    byte[][] cells = new byte[n][n];
    for (byte[] row : cells) java.util.Arrays.fill(row, (byte) 1);
    // Only the three cells at the top left stay empty, so only minus has a placement there.
    cells[0][0] = cells[0][1] = cells[0][2] = 0;
    board.loadCells(cells);
    board.reset(-1);
    Move2 m = board.getGame().getMoveGenerator().generateMoves(board, -1);
    // After minus places, one lone cell remains, so plus cannot place and minus wins with -1.
    m.makeMove(board);
    assertNull(board.getGame().getMoveGenerator().generateMoves(board, 1));
    assertEquals(-1, board.evaluateResult());
  }

  @Test
  public void evaluatorScoresWhenPicked() throws Exception {
    Board3 board = newBoard();
    Game game = board.getGame();
    String[][] names = game.getEvaluatorNames();
    assertEquals(1, names.length);
    Evaluator eval = (Evaluator) Class.forName(names[0][1]).newInstance();
    game.setEvaluator(eval);
    game.getMoveGenerator().generateMoves(board, 1).makeMove(board);
    // After side 1 places a domino, simulate must return the picked evaluator's score for that
    // side.
    int score = game.simulate(board, 1);
    assertNotEquals(0, score);
    assertEquals(eval.evaluate(board, 1), score);
  }

  @Test
  public void searchScoresWithThePickedEvaluator() {
    Board3 board = newBoard();
    Game game = board.getGame();
    final int[] calls = new int[1];
    final Evaluator picked = new KnightThroughEvaluator();
    // The wrapper counts its calls and returns KnightThroughEvaluator's scores, so the test can
    // see whether the search used it.
    game.setEvaluator(new Evaluator() {
      public int evaluate(Board3 b, int lastturn) { calls[0]++; return picked.evaluate(b, lastturn); }
    });
    game.algorithm = Game.Algorithm.AB;
    int timeout = Board3.timeoutMillis;
    Board3.timeoutMillis = 100;
    // The player is set again so that chooseMove searches with this game and its counting
    // evaluator.
    board.setPlayer(1, game);
    Move2 move = board.chooseMove(1);
    Board3.timeoutMillis = timeout;
    assertTrue(TestBoards.isLegal(board, move));
    assertTrue(calls[0] > 0);
  }
}
