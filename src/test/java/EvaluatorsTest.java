import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class EvaluatorsTest {

  /**
   * Picks every evaluator of the game's list as SettingsDialog does (by class name) and has the
   * game score a position two plies into a new game with it: the game must consult the evaluator.
   */
  private static void scoreWithEach(Game first) throws Exception {
    Board3.loadFromGame(first); // as GameUI.game: the size first, then the game that is played
    // A second instance of the same class is played, after the first has set the size.
    Game game = first.getClass().getDeclaredConstructor().newInstance();
    String[][] names = game.getEvaluatorNames();
    for (String[] name : names)
      Class.forName(name[1]); // static tables (built in the working folder when missing)
    Board3.loadFromGame(game);
    Board3 board = new Board3(game);
    board.startGame(game, game);
    // After two plies the position differs from the start, and the first side is to move again.
    for (int ply = 0; ply < 2; ply++)
      game.getMoveGenerator().generateMoves(board, board.sideToMove).makeMove(board);
    for (String[] name : names) {
      Evaluator e = (Evaluator) Class.forName(name[1]).getDeclaredConstructor().newInstance();
      game.setEvaluator(e);
      // The position is scored for the side that has just moved.
      assertEquals(name[0], e.evaluate(board, -board.sideToMove), game.evaluate(board, -board.sideToMove));
    }
  }

  @Test
  public void loaEvaluatorsScoreAPosition() throws Exception {
    scoreWithEach(new LoaGame());
    // These files are written by the evaluators' class loading above.
    for (String table : new String[] {"NumberOfMoves64", "MobilityBitmap", "ExpMobilityBitmap", "linHaifa",
        "UltimateMobilityBitmap"})
      assertTrue(table, new File(table).isFile());
    LoaGame loa = new LoaGame();
    // The size applies to every LoaGame; it is set back to 8 in the finally block, so later tests
    // see 8x8.
    loa.setBoardSize(10); // the list for other widths
    try {
      scoreWithEach(new LoaGame());
    } finally {
      loa.setBoardSize(8);
    }
  }

  @Test
  public void clobberEvaluatorsScoreAPosition() throws Exception {
    scoreWithEach(new ClobberGame());
  }

  @Test
  public void surakartaEvaluatorsScoreAPosition() throws Exception {
    scoreWithEach(new SurakartaGame());
  }

  @Test
  public void breakThroughEvaluatorsScoreAPosition() throws Exception {
    scoreWithEach(new BreakThroughGame());
  }

  @Test
  public void knightThroughEvaluatorsScoreAPosition() throws Exception {
    scoreWithEach(new KnightThroughGame());
  }

  @Test
  public void domineeringEvaluatorScoresAPosition() throws Exception {
    scoreWithEach(new DomineeringGame());
  }

  private static Board3 position(Game game, int[][] plus, int[][] minus) {
    Board3.loadFromGame(game);
    Board3 board = new Board3(game);
    board.startGame(game, game);
    byte[][] cells = new byte[Board3.height][Board3.width];
    for (int[] p : plus) cells[p[0]][p[1]] = 1;
    for (int[] p : minus) cells[p[0]][p[1]] = -1;
    board.loadCells(cells);
    board.reset(1);
    return board;
  }

  /** The searches' raw evaluator calls reach final positions: a piece on its goal row. */
  @Test
  public void evaluatorsScoreAPieceOnItsGoalRow() {
    Game game = new BreakThroughGame();
    Board3 board = position(game, new int[][] {{7, 3}, {3, 6}}, new int[][] {{0, 4}, {4, 1}});
    // With plus on row 7 and minus on row 0, no evaluator may throw for either side.
    Evaluator[] evaluators = {new BasicEvaluator(), new BoardEvaluator(), new DampedBoardEvaluator(),
        new BoardEvaluator2(), new SideMobilityEvaluator(), new KiaEvaluator(), new SimpleCheckersEvaluator()};
    for (Evaluator e : evaluators) {
      e.evaluate(board, 1);
      e.evaluate(board, -1);
    }
  }

  /** SimpleCheckersEvaluator scores a position and its mirror image (sides swapped) alike. */
  @Test
  public void simpleCheckersEvaluatorScoresMirroredRunnersAlike() {
    Game game = new BreakThroughGame();
    // The second position is the first with rows mirrored (r to 7 - r) and the sides swapped, so
    // the scores must be negatives of each other.
    int plus = new SimpleCheckersEvaluator().evaluate(position(game, new int[][] {{4, 3}}, new int[][] {{7, 0}}), 1);
    int minus = new SimpleCheckersEvaluator().evaluate(position(game, new int[][] {{0, 0}}, new int[][] {{3, 3}}), 1);
    assertEquals(-plus, minus);
  }

  /** BasicEvaluator shows its empty-column runs as their own feature, not in the material slot. */
  @Test
  public void basicEvaluatorKeepsRunsApartFromMaterial() {
    Board3 board = position(new BreakThroughGame(), new int[][] {{1, 0}, {1, 1}}, new int[][] {{6, 0}});
    Evaluator e = new BasicEvaluator();
    e.evaluate(board, -1);
    assertEquals(200.0, e.getFeatures()[0], 0);
    assertTrue(e.getFeatures()[3] != 0);
  }

  /** LoaEvaluator's 4x4 connection count pairs a south-west neighbour in column 0 too. */
  @Test
  public void loaConnectionCountIsMirrorSymmetric() {
    Game game = new LoaGame();
    int[][] minus = {{0, 7}, {7, 7}};
    Evaluator e = new LoaEvaluator();
    // The 3,0 to 4,1 pair is the south-east diagonal, and its mirror 3,1 to 4,0 puts the
    // south-west neighbour in column 0.
    e.evaluate(position(game, new int[][] {{3, 0}, {4, 1}}, minus), -1);
    double southEast = e.getFeatures()[9];
    e.evaluate(position(game, new int[][] {{3, 1}, {4, 0}}, minus), -1);
    assertEquals(southEast, e.getFeatures()[9], 0);
    assertTrue(southEast > 0);
  }

  /** NumberOfMoves64, saved to the working folder, is read back from there, not rebuilt. */
  @Test
  public void mobilityTableIsReadBackFromTheWorkingFolder() throws Exception {
    // Makes sure NumberOfMoves64 exists in the working folder before its time is set.
    new DumbPlayer();
    File table = new File("NumberOfMoves64");
    // A fixed time, so any rewrite of the file by a rebuild would change it.
    assertTrue(table.setLastModified(1000000000000L));
    URL classes = MobilityEvaluator.class.getProtectionDomain().getCodeSource().getLocation();
    // With no parent, the fresh loader loads the classes anew, so their static initialisers run
    // again.
    try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, null)) {
      Class.forName("DumbPlayer", true, fresh);
    }
    assertEquals(1000000000000L, table.lastModified());
  }
}
