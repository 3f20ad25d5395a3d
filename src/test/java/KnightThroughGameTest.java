/*
 * Checks Knight Through rules on an 8x8 board: the start position and knight-jump counts, a
 * capture made and undone, the far-row win, and that the game scores with whichever listed
 * evaluator it is given. Boards come from TestBoards.newBoard, or from a blank cell array loaded
 * and reset with a chosen side to move.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KnightThroughGameTest {

  /** A KnightThroughGame on its own board, set up as a new game starts it. */
  private static Board3 newBoard() {
    return TestBoards.newBoard(KnightThroughGame::new);
  }

  @Test
  public void startPositionAndKnightMoves() {
    Board3 board = newBoard();
    assertEquals(8, Board3.width);
    assertEquals(-1, board.sideToMove);
    assertEquals(16, board.plusPieceCount);
    assertEquals(-1, board.cells[7][0]);
    MoveGenerator gen = board.getGame().getMoveGenerator();
    Move2 moves = gen.generateMoves(board, -1);
    // Back row: two-row jumps only (14); front row: one-row (12) and two-row (14) jumps.
    assertEquals(40, TestBoards.count(moves));
    assertNotNull(TestBoards.find(moves, 7, 0, 5, 1));
    assertNotNull(TestBoards.find(moves, 6, 3, 5, 1));
    // A one-row jump from the back row is absent, such as row 7, column 2 to row 6, column 0.
    assertNull(TestBoards.find(moves, 7, 2, 6, 0));
    assertNull(gen.generateCaptures(board, -1));
  }

  @Test
  public void captureMakeAndUndo() {
    Board3 board = newBoard();
    byte[][] cells = new byte[8][8];
    cells[0][0] = 1;
    cells[3][2] = 1;
    cells[4][4] = -1;
    cells[7][7] = -1;
    board.loadCells(cells);
    board.reset(-1);
    // The hash is kept so the test can check that undo restores it exactly.
    long hash = board.hash;
    Move2 captures = board.getGame().getMoveGenerator().generateCaptures(board, -1);
    assertEquals(1, TestBoards.count(captures));
    // -1 moves toward row 0, so the jump from (4,4) one row up and two columns left lands on the
    // +1 piece at (3,2).
    assertNotNull(TestBoards.find(captures, 4, 4, 3, 2));
    captures.makeMove(board);
    assertEquals(-1, board.cells[3][2]);
    assertEquals(0, board.cells[4][4]);
    assertEquals(1, board.plusPieceCount);
    captures.undoMove(board);
    assertEquals(1, board.cells[3][2]);
    assertEquals(2, board.plusPieceCount);
    assertEquals(-1, board.sideToMove);
    assertEquals(hash, board.hash);
  }

  @Test
  public void reachingTheFarRowWins() {
    Board3 board = newBoard();
    byte[][] cells = new byte[8][8];
    cells[0][0] = 1;
    cells[3][3] = -1;
    board.loadCells(cells);
    board.reset(-1);
    MoveGenerator gen = board.getGame().getMoveGenerator();
    // Two rows short of the goal the game goes on.
    Move2 m = TestBoards.find(gen.generateMoves(board, -1), 3, 3, 2, 5);
    m.makeMove(board);
    assertEquals(0, board.evaluateResult());
    // +1 makes a quiet move so that -1 can jump from row 2 to row 0, its goal row.
    TestBoards.find(gen.generateMoves(board, 1), 0, 0, 1, 2).makeMove(board);
    TestBoards.find(gen.generateMoves(board, -1), 2, 5, 0, 4).makeMove(board);
    assertEquals(-1, board.evaluateResult());
  }

  @Test
  public void eachEvaluatorScoresWhenPicked() throws Exception {
    Board3 board = newBoard();
    Game game = board.getGame();
    // Takes away two +1 pieces and moves a -1 piece forward, so the material is unbalanced and a
    // zero score would fail the check below.
    board.cells[0][0] = 0;
    board.cells[1][1] = 0;
    board.cells[4][4] = -1;
    board.cells[7][4] = 0;
    board.reset(1);
    String[][] names = game.getEvaluatorNames();
    assertEquals(2, names.length);
    for (String[] name : names) {
      Evaluator eval = (Evaluator) Class.forName(name[1]).newInstance();
      game.setEvaluator(eval);
      int score = game.evaluate(board, -1);
      // The score must be non-zero and equal to the evaluator's own result, which shows the game
      // calls the evaluator it was given.
      assertNotEquals(name[0], 0, score);
      assertEquals(name[0], eval.evaluate(board, -1), score);
    }
  }
}
