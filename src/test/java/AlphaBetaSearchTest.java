import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class AlphaBetaSearchTest {

  /** A board of the game's class, both sides played by the given algorithm, as a new game starts it. */
  private static Board3 newBoard(Class<? extends Game> type, Game.Algorithm algorithm) throws Exception {
    // A separate instance sets Board3's shared dimensions first, as a new game does, before the
    // played game and its board are made.
    Board3.loadFromGame(type.newInstance());
    Game game = type.newInstance();
    game.algorithm = algorithm;
    Board3 board = new Board3(game);
    board.startGame(game, game);
    return board;
  }

  /** Loads the cells and gives the move to side, then sets the players up again for them. */
  private static void setPosition(Board3 board, byte[][] cells, int side) {
    board.loadCells(cells);
    board.historyIndex = 0;
    board.reset(side);
    board.setPlayer(1, board.getGame());
    board.setPlayer(-1, board.getGame());
  }

  @After
  public void restore() {
    // The timeout and ply border are static and shared by every test, so the values the tests
    // lower are put back after each one.
    Board3.timeoutMillis = 5000;
    TimedSearchPlayer.setPlyBorder(35);
  }

  @Test
  public void legalMoveOnLoaAndSurakarta() throws Exception {
    Board3.timeoutMillis = 200;
    for (Game.Algorithm algorithm : new Game.Algorithm[] {Game.Algorithm.AB, Game.Algorithm.DP}) {
      for (Class<? extends Game> type : new Class[] {LoaGame.class, SurakartaGame.class}) {
        Board3 board = newBoard(type, algorithm);
        int side = board.sideToMove;
        Move2 move = board.chooseMove(side);
        assertTrue(type.getName() + " " + algorithm + " " + move, TestBoards.isLegal(board, move));
        // The search must undo all of its trial moves, leaving the same side to move.
        assertEquals(side, board.sideToMove);
      }
    }
  }

  @Test
  public void winningMoveWhereOneMoveWins() throws Exception {
    Board3.timeoutMillis = 1000;
    // Plus takes the last minus piece only by 3,4 -> 0,4 (over the loop); PN runs first in DP.
    TimedSearchPlayer.setPlyBorder(0);
    byte[][] cells = new byte[6][6];
    cells[0][3] = 1;
    cells[0][4] = -1;
    cells[3][4] = 1;
    for (Game.Algorithm algorithm : new Game.Algorithm[] {Game.Algorithm.AB, Game.Algorithm.DP}) {
      Board3 board = newBoard(SurakartaGame.class, algorithm);
      setPosition(board, cells, 1);
      Move2 move = board.chooseMove(1);
      assertEquals(algorithm.toString(), "3,4 0,4", move.fromRow + "," + move.fromCol + " " + move.toRow + "," + move.toCol);
      // A found win scores at least 10000.
      assertTrue(move.score >= 10000);
    }
  }

  @Test
  public void combOnClobberSplitsIntoChains() throws Exception {
    Board3.timeoutMillis = 1000;
    Board3 board = newBoard(ClobberGame.class, Game.Algorithm.COMB);
    // Three chains, few enough pieces for the chain analysis once the search is 6 plies deep.
    byte[][] cells = new byte[Board3.height][Board3.width];
    // Rows 3 and 4 form one 2x8 chain of alternating pieces, and row 0's first four and row 7's
    // last four, with the signs swapped, make the other two.
    for (int c = 0; c < 8; c++) {
      cells[3][c] = (byte) (c % 2 == 0 ? -1 : 1);
      cells[4][c] = (byte) -cells[3][c];
    }
    for (int c = 0; c < 4; c++) {
      cells[0][c] = (byte) (c % 2 == 0 ? 1 : -1);
      cells[7][c + 4] = (byte) -cells[0][c];
    }
    setPosition(board, cells, 1);
    Move2 move = board.chooseMove(1);
    assertTrue(String.valueOf(move), TestBoards.isLegal(board, move));
  }

  @Test
  public void searchStopsWhenAsked() throws Exception {
    Board3.timeoutMillis = 60000;
    for (Game.Algorithm algorithm : new Game.Algorithm[] {Game.Algorithm.AB, Game.Algorithm.DP}) {
      final Board3 board = newBoard(SurakartaGame.class, algorithm);
      // The anonymous thread class can only capture final locals, so the result goes into a
      // one-element array.
      final Move2[] result = new Move2[1];
      Thread thread = new Thread(new Runnable() {
        public void run() {
          result[0] = board.chooseMove(1);
        }
      });
      thread.start();
      // Asked until the search has begun and ends: a stop before the search starts is not for it.
      long until = System.currentTimeMillis() + 10000;
      while (thread.isAlive() && System.currentTimeMillis() < until) {
        board.stopSearch();
        thread.join(20);
      }
      // With a 60 s timeout, only the stop requests can end the search inside the 10 s loop.
      assertFalse(algorithm.toString(), thread.isAlive());
      // A stopped search must still return a legal move.
      assertTrue(TestBoards.isLegal(board, result[0]));
    }
  }
}
