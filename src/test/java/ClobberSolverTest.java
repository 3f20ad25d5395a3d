import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class ClobberSolverTest {

  @After
  public void restoreSize() {
    // Board size and dimensions are static and would carry over into other tests.
    new ClobberGame().setBoardSize(8);
    Board3.setDimensions(8, 8);
  }

  /**
   * The driver builds the tables up to 6 cells into databases/Clobber; read back, they give
   * evaluateBoard's value for every 2x3 board, and ClobberGame plays their winning move.
   */
  @Test
  public void builtTablesGiveValuesAndTheComputerMove() throws Exception {
    ClobberSolver.main(new String[] {"6"});
    ClobberSolver db = new ClobberSolver("databases/Clobber", 16, 16);
    int known = 0;
    // 729 = 3^6: each of the six cells is one base-3 digit, with digit 2 meaning -1; for example,
    // hash 5 gives cell 0 = -1 and cell 1 = 1.
    for (int hash = 0; hash < 729; hash++) {
      byte[][] board = new byte[2][3];
      for (int i = 0, h = hash; i < 6; i++, h /= 3)
        board[i / 3][i % 3] = (byte) (h % 3 == 2 ? -1 : h % 3);
      short value = ClobberSolver.evaluateBoard(board);
      assertEquals(value, ClobberSolver.evaluateWithDb(board, db));
      // Values other than -1 are counted, and more than 500 of the 729 boards must have one.
      if (value != -1) known++;
    }
    assertTrue(known > 500);

    // ClobberGame loads the tables when its shared solver is first made.
    Field solver = ClobberGame.class.getDeclaredField("solver");
    solver.setAccessible(true);
    // Clearing the shared solver makes the next ClobberGame build a new one, which reads the
    // tables just written.
    solver.set(null, null);
    new ClobberGame().setBoardSize(3);
    // The size is set before loadFromGame, so Board3 becomes 3x3.
    Board3.loadFromGame(new ClobberGame());
    Game game = new ClobberGame();
    Board3 board = new Board3(game);
    board.startGame(game, game);
    // A 2x2 square worth *: side 1 to move wins, and only the PAMC player asks the tables.
    board.loadCells(new byte[][] {{1, -1, 0}, {-1, 1, 0}, {0, 0, 0}});
    board.reset(1);
    Move2 best = game.findBestMove(board);
    boolean legal = false;
    for (Move2 m = game.getMoveGenerator().generateMoves(board, 1); m != null; m = m.next)
      legal |= m.toString().equals(best.toString());
    assertTrue(legal);
    Board3 after = board.copy();
    best.makeMove(after);
    short value = ClobberSolver.evaluateBoard(after.cells);
    // After side 1's move, a zero value means side -1, now to move, loses.
    assertTrue(ClobberSolver.isZeroValue(value) || ClobberSolver.isWinningFor(value, (byte) 1));
    // The window asks Board3.chooseMove for the computer's move.
    assertEquals(best.toString(), board.chooseMove(1).toString());
    game.algorithm = Game.Algorithm.AB;
    // Under AB, findBestMove gives no move.
    assertNull(game.findBestMove(board));
  }

  /**
   * {^*, ^ | ^*} is double-up: Right's ^* does not reverse through *, as its right option 0 is
   * not at most the game, so Left wins moving second too (it was given as *).
   */
  @Test
  public void reversibleOptionsKeepTheValue() {
    byte[][] board = {{0, -1, 0, -1}, {-1, 1, 1, -1}, {-1, 0, -1, 0}};
    assertEquals(ClobberSolver.makeValue(2, 0), ClobberSolver.evaluateBoard(board));
  }
}
