/*
 * Checks the Breakthrough rules on boards made by TestBoards.newBoard: the start position and its
 * moves, a diagonal capture and its undo, wins by reaching the far row, and each listed
 * evaluator's score. Several tests load their own cells and call reset for the side to move.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BreakThroughGameTest {

  /** A BreakThroughGame on its own board, set up as a new game starts it. */
  private static Board3 newBoard() {
    return TestBoards.newBoard(BreakThroughGame::new);
  }

  @Test
  public void startPositionAndMoves() {
    Board3 board = newBoard();
    // Minus moves first, with plus starting on rows 0 and 1 and minus on rows 6 and 7.
    assertEquals(-1, board.sideToMove);
    assertEquals(16, board.plusPieceCount);
    assertEquals(16, board.minusPieceCount);
    assertEquals(1, board.cells[1][3]);
    assertEquals(-1, board.cells[6][3]);
    MoveGenerator gen = board.getGame().getMoveGenerator();
    // Only the front row moves: 8 straight steps and 14 diagonal ones.
    Move2 moves = gen.generateMoves(board, -1);
    // Each of the 8 front-row pieces steps straight ahead, and each has two diagonals except the
    // two edge pieces, which have one: 8 + (16 - 2) = 22.
    assertEquals(22, TestBoards.count(moves));
    assertNotNull(TestBoards.find(moves, 6, 0, 5, 1));
    // The back row is blocked by its own front row, so it has no move at the start.
    assertNull(TestBoards.find(moves, 7, 0, 6, 0));
    assertNull(gen.generateCaptures(board, -1));
  }

  @Test
  public void captureMakeAndUndo() {
    Board3 board = newBoard();
    byte[][] cells = new byte[8][8];
    cells[0][0] = 1;
    cells[3][3] = 1;
    cells[4][4] = -1;
    cells[4][3] = -1;
    cells[7][7] = -1;
    board.loadCells(cells);
    board.reset(-1);
    long hash = board.hash;
    MoveGenerator gen = board.getGame().getMoveGenerator();
    // Minus at 4,4 can take plus at 3,3 diagonally, which is the only capture in this position.
    Move2 captures = gen.generateCaptures(board, -1);
    assertEquals(1, TestBoards.count(captures));
    assertNotNull(TestBoards.find(captures, 4, 4, 3, 3));
    // A straight step onto an enemy piece is not a move.
    assertNull(TestBoards.find(gen.generateMoves(board, -1), 4, 3, 3, 3));
    captures.makeMove(board);
    assertEquals(-1, board.cells[3][3]);
    // The capture drops plus from 2 pieces to 1 and passes the move to plus.
    assertEquals(1, board.plusPieceCount);
    assertEquals(1, board.sideToMove);
    captures.undoMove(board);
    assertEquals(1, board.cells[3][3]);
    assertEquals(-1, board.cells[4][4]);
    assertEquals(2, board.plusPieceCount);
    // Undo must restore the cells, the piece count and the hash recorded before the move.
    assertEquals(hash, board.hash);
  }

  @Test
  public void reachingTheFarRowWins() {
    Board3 board = newBoard();
    byte[][] cells = new byte[8][8];
    cells[6][2] = 1;
    cells[1][5] = -1;
    board.loadCells(cells);
    board.reset(-1);
    // No piece stands on a far row yet, so the result is 0.
    assertEquals(0, board.evaluateResult());
    Move2 m = TestBoards.find(board.getGame().getMoveGenerator().generateMoves(board, -1), 1, 5, 0, 5);
    m.makeMove(board);
    assertEquals(-1, board.evaluateResult());
    m.undoMove(board);
    // After the undo, reset gives the move to plus so that its own step to row 7 can be generated.
    board.reset(1);
    TestBoards.find(board.getGame().getMoveGenerator().generateMoves(board, 1), 6, 2, 7, 2).makeMove(board);
    assertEquals(1, board.evaluateResult());
  }

  @Test
  public void eachEvaluatorScoresWhenPicked() throws Exception {
    Board3 board = newBoard();
    Game game = board.getGame();
    // Minus is two pieces up and has a runner on row 2; the evaluator's score reaches evaluate.
    board.cells[1][0] = 0;
    board.cells[0][0] = 0;
    board.cells[2][4] = -1;
    board.cells[7][4] = 0;
    board.reset(1);
    String[][] names = game.getEvaluatorNames();
    assertEquals(6, names.length);
    for (String[] name : names) {
      Evaluator eval = (Evaluator) Class.forName(name[1]).newInstance();
      game.setEvaluator(eval);
      int score = game.evaluate(board, -1);
      assertNotEquals(name[0], 0, score);
      // Game.evaluate must pass the chosen evaluator's score through unchanged.
      assertEquals(name[0], eval.evaluate(board, -1), score);
    }
  }
}
