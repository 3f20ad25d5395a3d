import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ClobberGameTest {

  /** A ClobberGame on its own 8x8 board, loaded as GameUI.game() does. */
  private static Board3 newBoard() {
    return TestBoards.newBoard(ClobberGame::new);
  }

  @Test
  public void startPositionCapturesAndUndo() {
    Board3 board = newBoard();
    assertEquals(8, Board3.width);
    assertEquals(1, board.sideToMove);
    // A checkerboard with -1 wherever r + c is even.
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 8; c++)
        assertEquals((r + c) % 2 == 0 ? -1 : 1, board.cells[r][c]);
    long hash = board.hash;
    byte[][] cells = new byte[8][];
    // Each row is cloned, so later moves cannot change the saved copy.
    for (int r = 0; r < 8; r++) cells[r] = board.cells[r].clone();
    int count = 0;
    for (Move2 m = board.getGame().getMoveGenerator().generateMoves(board, 1); m != null; m = m.next, count++) {
      // Each move takes a piece of side 1 onto an orthogonally adjacent piece of side -1.
      assertEquals(1, Math.abs(m.toRow - m.fromRow) + Math.abs(m.toCol - m.fromCol));
      assertEquals(-1, board.cells[m.toRow][m.toCol]);
      m.makeMove(board);
      assertEquals(1, board.cells[m.toRow][m.toCol]);
      assertEquals(0, board.cells[m.fromRow][m.fromCol]);
      // One of minus's 32 pieces has been taken.
      assertEquals(31, board.minusPieceCount);
      m.undoMove(board);
      assertEquals(hash, board.hash);
      assertTrue(Arrays.deepEquals(cells, board.cells));
    }
    // 4 captures from each inner piece of side 1, fewer on the edges: 2*8*7 in all.
    assertEquals(112, count);
  }

  /** Each evaluator of the list gives the game's score, and the side to move without a capture loses. */
  @Test
  public void evaluatorsScoreAndEndWithRightWinner() throws Exception {
    // With the random factor off, the game's score must equal the evaluator's exactly.
    Game.randomFactor = false;
    byte[][] end = new byte[8][8];
    // No two opposite pieces are orthogonally adjacent, so neither side has a capture.
    end[0][0] = end[3][3] = 1;
    end[0][2] = end[5][5] = -1;
    String[][] names = new ClobberGame().getEvaluatorNames();
    assertEquals(5, names.length);
    for (String[] name : names) {
      Board3 board = newBoard();
      Game game = board.getGame();
      game.setEvaluator((Evaluator) Class.forName(name[1]).getDeclaredConstructor().newInstance());
      for (int i = 0; i < 4; i++)
        game.getMoveGenerator().generateMoves(board, board.sideToMove).makeMove(board);
      assertEquals(name[0], game.getEvaluator().evaluate(board, -board.sideToMove), game.evaluate(board, -board.sideToMove));
      for (int side : new int[] {1, -1}) {
        board.loadCells(end);
        board.reset(side);
        assertNull(board.generateMove());
        // The side to move has no capture and loses, so -side wins.
        assertEquals(name[0], -side, board.evaluateResult());
        assertEquals(-side * 10000, game.evaluateTerminal(board, -side));
      }
    }
  }
}
