import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {

  /** A Loa game on an 8x8 board, started as BoardDisplay starts a new game. */
  private static Board3 newLoaBoard() {
    Game game = new LoaGame();
    Board3.loadFromGame(game);
    Board3 board = new Board3(game);
    board.startGame(game, game);
    return board;
  }

  /** Plays the generated move fr,fc -> tr,tc of the side to move. */
  private static void play(Board3 board, int fr, int fc, int tr, int tc) {
    for (Move2 m = board.generateMove(); m != null; m = m.next) {
      if (m.fromRow == fr && m.fromCol == fc && m.toRow == tr && m.toCol == tc) {
        m.makeMove(board);
        return;
      }
    }
    fail("no move " + fr + "," + fc + "-" + tr + "," + tc);
  }

  /** Four plies that return the pieces to where they stood. */
  private static void shuffle(Board3 board) {
    // Plus steps 0,1 to 2,1 and minus steps 1,0 to 1,2, then each steps back, so the cells return
    // to the start position.
    play(board, 0, 1, 2, 1);
    play(board, 1, 0, 1, 2);
    play(board, 2, 1, 0, 1);
    play(board, 1, 2, 1, 0);
  }

  /** Boards with the same cells are equal and hash alike, whoever is to move. */
  @Test
  public void equalBoardsHashAlike() {
    Board3 board = newLoaBoard(), other = newLoaBoard();
    // The two boards differ only in the side to move.
    other.reset(-1);
    assertEquals(board, other);
    assertEquals(board.hashCode(), other.hashCode());
  }

  @Test
  public void thirdOccurrenceEndsTheGame() {
    Board3 board = newLoaBoard();
    assertEquals(1, board.sideToMove);
    shuffle(board);
    // After one shuffle, the start position has occurred once before.
    assertEquals(1, board.getGame().checkRepetition(board));
    assertFalse(board.isOver());
    shuffle(board);
    assertEquals(2, board.getGame().checkRepetition(board));
    // Two earlier occurrences plus the current one make the third, which ends the game.
    assertTrue(board.isOver());
  }
}
