import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class LoaGameTest {

  /** A LoaGame of the given size on its own board, loaded as GameUI.setSize and game() do. */
  private static Board3 newBoard(int size) {
    // The size is set on a separate instance before the board is built; the new board takes its
    // dimensions from it.
    new LoaGame().setBoardSize(size);
    return TestBoards.newBoard(LoaGame::new);
  }

  @After
  public void restoreSize() {
    // The size is shared by every board, so it goes back to 8 for the other tests.
    new LoaGame().setBoardSize(8);
    Board3.setDimensions(8, 8);
  }

  @Test
  public void startPositionMovesAndUndoAtEachSize() {
    int[] sizes = {6, 8, 10};
    int[] startMoves = {24, 36, 48};
    for (int s = 0; s < sizes.length; s++) {
      int n = sizes[s];
      Board3 board = newBoard(n);
      assertEquals(n, Board3.width);
      assertEquals(1, board.sideToMove);
      // Each side fills two edges without the corners: for n = 8 that is 2 * 6 = 12 pieces.
      assertEquals(2 * (n - 2), board.plusPieceCount);
      assertEquals(2 * (n - 2), board.minusPieceCount);
      assertEquals(1, board.cells[n - 1][1]);
      assertEquals(-1, board.cells[1][n - 1]);
      assertEquals(0, board.cells[0][0]);
      Move2 moves = board.getGame().getMoveGenerator().generateMoves(board, 1);
      int count = 0;
      long hash = board.hash;
      byte[][] cells = new byte[n][];
      for (int r = 0; r < n; r++) cells[r] = board.cells[r].clone();
      // Every move is made and undone on the same board, which must come back to the same hash and
      // cells each time.
      for (Move2 m = moves; m != null; m = m.next, count++) {
        m.makeMove(board);
        assertEquals(-1, board.sideToMove);
        m.undoMove(board);
        assertEquals(hash, board.hash);
        assertTrue(Arrays.deepEquals(cells, board.cells));
      }
      assertEquals(startMoves[s], count);
    }
  }

  /** On 10x10 each first move, written without a separator ("b10b8"), reads back as the same move. */
  @Test
  public void movesReadBackFromTheirCompactFormAtSize10() {
    Board3 board = newBoard(10);
    Move2 read = new Move2();
    for (Move2 m = board.getGame().getMoveGenerator().generateMoves(board, 1); m != null; m = m.next) {
      // At size 10 a row number can take two digits, as in "b10b8", so the parse must not assume
      // one.
      read.parseNotation(m.toCompactString());
      assertTrue(m.toCompactString(), read.sameKey(m));
    }
  }

  @Test
  public void connectedSideWinsAtEachSize() {
    for (int n : new int[] {6, 8, 10}) {
      Board3 board = newBoard(n);
      byte[][] cells = new byte[n][n];
      // Plus is one diagonal chain, minus is split in two.
      cells[1][1] = cells[2][2] = cells[3][3] = 1;
      cells[0][n - 1] = cells[n - 1][0] = -1;
      board.loadCells(cells);
      // The result does not depend on whose turn it is.
      board.reset(-1);
      assertEquals(1, board.evaluateResult());
      // Now plus is split and minus is one pair.
      cells[3][3] = 0;
      cells[4][4] = 1;
      cells[n - 1][0] = 0;
      // Minus's two pieces at (0, n-1) and (1, n-2) touch diagonally.
      cells[1][n - 2] = -1;
      board.loadCells(cells);
      board.reset(1);
      assertEquals(-1, board.evaluateResult());
    }
  }
}
