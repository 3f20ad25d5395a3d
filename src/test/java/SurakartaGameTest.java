/*
 * Checks Surakarta on a 6x6 board: the start position, its 16 first moves each undone back to
 * identical cells and hash, the loss of a side left with no pieces, and two evaluators whose score
 * the game's evaluate returns once they are set. newBoard changes the static board dimensions, so
 * restoreSize sets them back to 8 by 8 after each test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SurakartaGameTest {

  /** Plays the first generated move a few times. */
  private static void playFirstMoves(Board3 board, int plies) {
    // Each ply plays the head of the list generated for the side to move, and makeMove passes the
    // turn, so the sides alternate.
    for (int i = 0; i < plies; i++)
      board.getGame().getMoveGenerator().generateMoves(board, board.sideToMove).makeMove(board);
  }

  @After
  public void restoreSize() {
    Board3.setDimensions(8, 8);
  }

  @Test
  public void startPositionMovesAndUndo() {
    Board3 board = TestBoards.newBoard(SurakartaGame::new);
    assertEquals(6, Board3.width);
    assertEquals(1, board.sideToMove);
    assertEquals(12, board.plusPieceCount);
    assertEquals(12, board.minusPieceCount);
    assertEquals(-1, board.cells[1][3]);
    assertEquals(1, board.cells[4][3]);
    assertEquals(0, board.cells[2][3]);
    long hash = board.hash;
    byte[][] cells = new byte[6][];
    // The rows are cloned so that the check after each undo compares against the position before
    // the move, not against the board's own arrays.
    for (int r = 0; r < 6; r++) cells[r] = board.cells[r].clone();
    int count = 0;
    for (Move2 m = board.getGame().getMoveGenerator().generateMoves(board, 1); m != null; m = m.next, count++) {
      m.makeMove(board);
      assertEquals(-1, board.sideToMove);
      m.undoMove(board);
      assertEquals(hash, board.hash);
      assertTrue(Arrays.deepEquals(cells, board.cells));
    }
    assertEquals(16, count);
  }

  @Test
  public void sideWithoutPiecesLoses() {
    Board3 board = TestBoards.newBoard(SurakartaGame::new);
    byte[][] cells = new byte[6][6];
    cells[2][2] = 1;
    board.loadCells(cells);
    // With only a plus piece left and minus to move, evaluateResult gives 1; the mirrored board
    // gives -1.
    board.reset(-1);
    assertEquals(1, board.evaluateResult());
    cells[2][2] = -1;
    board.loadCells(cells);
    board.reset(1);
    assertEquals(-1, board.evaluateResult());
  }

  /** SurakartaEvaluator (Surakarta's list) and SurakartaAi (Loa's list) give the game's score. */
  @Test
  public void surakartaEvaluatorsScoreWhenPicked() {
    Game.randomFactor = false;
    Game[] games = {new SurakartaGame(), new LoaGame()};
    Evaluator[] evaluators = {new SurakartaEvaluator(), new SurakartaAi()};
    for (int i = 0; i < games.length; i++) {
      Game game = games[i];
      Board3 board = TestBoards.newBoard(() -> game);
      game.setEvaluator(evaluators[i]);
      boolean listed = false;
      for (String[] name : game.getEvaluatorNames())
        listed |= name[1].equals(evaluators[i].getClass().getName());
      assertTrue(listed);
      playFirstMoves(board, 4);
      // The score is taken for the side that has just moved, after four plies.
      int score = evaluators[i].evaluate(board, -board.sideToMove);
      assertNotEquals(0, score);
      assertEquals(score, game.evaluate(board, -board.sideToMove));
    }
  }
}
