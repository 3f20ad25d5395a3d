import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class ProofAndMonteCarloSearchTest {

  private static final Game.Algorithm[] SEARCHES = {Game.Algorithm.PNS, Game.Algorithm.PNS2, Game.Algorithm.DFPN,
      Game.Algorithm.PDS, Game.Algorithm.PAMC, Game.Algorithm.PAPN, Game.Algorithm.SHOT};

  /** A Loa board (rows from the top, '+' and '-' pieces) with side to move, both sides played by the algorithm. */
  private static Board3 loaBoard(Game.Algorithm algorithm, String rows, int side) {
    // Board3 takes Loa's 8x8 dimensions before the board is built.
    Board3.loadFromGame(new LoaGame());
    Game game = new LoaGame();
    game.algorithm = algorithm;
    Board3 board = new Board3(game);
    board.startGame(game, game);
    byte[][] cells = new byte[8][8];
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 8; c++)
        cells[r][c] = (byte) ("-.+".indexOf(rows.split("/")[r].charAt(c)) - 1);
    board.loadCells(cells);
    // No earlier moves count: the position starts fresh.
    board.historyIndex = 0;
    board.reset(side);
    return board;
  }

  @After
  public void restore() {
    // timeoutMillis is static, so it goes back to 5000 after each test.
    Board3.timeoutMillis = 5000;
  }

  @Test
  public void legalMoveWhereEveryMoveLoses() {
    Board3.timeoutMillis = 300;
    // Minus to move: whatever it plays, plus joins its pieces with the next move.
    for (Game.Algorithm algorithm : SEARCHES) {
      Board3 board = loaBoard(algorithm, "......../..-..-../......../.....-../......../......../....+.../......++", -1);
      Move2 move = board.chooseMove(-1);
      assertTrue(algorithm + " " + move, TestBoards.isLegal(board, move));
      // chooseMove returns a move but does not play it.
      assertEquals(-1, board.sideToMove);
    }
  }

  @Test
  public void winningMoveWhereOneMoveWins() {
    Board3.timeoutMillis = 300;
    // Only 4,4 -> 2,2 (over the empty 3,3) joins plus's three pieces.
    for (Game.Algorithm algorithm : SEARCHES) {
      Board3 board = loaBoard(algorithm, "......../.++...../......../......../....+.../......../-......-/........", 1);
      Move2 move = board.chooseMove(1);
      // The diagonal through 4,4 holds two pieces, 1,1 and 4,4, so the move goes two squares and
      // lands next to 1,1 and 1,2.
      assertEquals(algorithm.toString(), "4,4 2,2", move.fromRow + "," + move.fromCol + " " + move.toRow + "," + move.toCol);
      // A score of 10000 or more marks a proven win.
      assertTrue(algorithm + " " + move.score, move.score >= 10000);
    }
  }

  @Test
  public void solversOnDecidedPositions() {
    Board3.timeoutMillis = 300;
    // Minus is down to one piece, so minus has won before any search: there is no move to give.
    for (Game.Algorithm algorithm : new Game.Algorithm[] {Game.Algorithm.PNS, Game.Algorithm.PNS2, Game.Algorithm.DFPN})
      assertNull(algorithm.toString(), loaBoard(algorithm, "......../..-...../......../.....+../......../......../....++../........", -1).chooseMove(-1));
    // PN² proves plus's win, then plays on into positions its proof has already solved.
    Board3 board = loaBoard(Game.Algorithm.PNS2, "+.....-./......../..+...../......../....-.../......../.+...-../........", 1);
    // Four plies, both sides chosen by PN².
    for (int ply = 0; ply < 4; ply++) {
      Move2 move = board.chooseMove(board.sideToMove);
      assertTrue(ply + " " + move, TestBoards.isLegal(board, move));
      move.makeMove(board);
    }
  }

  @Test(timeout = 20000)
  public void stopEndsTheSolversWithALegalMove() throws Exception {
    for (Game.Algorithm algorithm : new Game.Algorithm[] {Game.Algorithm.PNS, Game.Algorithm.DFPN}) {
      // A full start-like position, too large to solve before the stop.
      final Board3 board = loaBoard(algorithm, ".++++++./-......-/-......-/-......-/-......-/-......-/-......-/.++++++.", 1);
      final Move2[] move = new Move2[1];
      // The move is handed out of the thread through this array.
      Thread thread = new Thread(() -> move[0] = board.chooseMove(1));
      Field player = Board3.class.getDeclaredField("currentPlayer");
      player.setAccessible(true);
      thread.start();
      // Stopped once the solver has searched a node: a stop before its search starts is not for it.
      while (thread.isAlive() && (player.get(board) == null || ((SearchBase) player.get(board)).nodes == 0))
        Thread.sleep(5);
      // The test's 20 s timeout catches a solver that ignores the stop.
      board.stopSearch();
      thread.join();
      assertTrue(algorithm.toString(), TestBoards.isLegal(board, move[0]));
    }
  }

  @Test
  public void monteCarloMoveOnAnOpenPosition() {
    Board3.timeoutMillis = 300;
    for (Game.Algorithm algorithm : new Game.Algorithm[] {Game.Algorithm.PAMC, Game.Algorithm.SHOT}) {
      // Few pieces and nothing decided, so only the Monte Carlo searches play it out.
      Board3 board = loaBoard(algorithm, "+......./......../......../...-..../......../......../..+....-/.-.....+", 1);
      assertTrue(algorithm.toString(), TestBoards.isLegal(board, board.chooseMove(1)));
    }
  }
}
