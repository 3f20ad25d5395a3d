/*
 * Plays seeded random games to check move generation and incremental board updates. Most tests use
 * an 8x8 Loa board. After every move, the board's incrementally kept fields, flattened into one
 * string by state, must match those of a board rebuilt from the cells, and undoing all moves must
 * bring the starting string back. The game's bitmap generator and WeightedGenerator must give the
 * same move keys on the same positions, and checks may move only pieces of the side asked. A move
 * list written in the saved-match layout must read back key for key. Fixed Random seeds make every
 * run play the same games.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class MoveGenerationTest {

  /** An 8x8 Loa board set up as a new game starts it. */
  private static Board3 newLoaBoard() {
    // The size is set on a separate LoaGame and loaded into Board3 before the game that is played
    // is created.
    LoaGame sizer = new LoaGame();
    sizer.setBoardSize(8);
    Board3.loadFromGame(sizer);
    Game game = new LoaGame();
    Board3 board = new Board3(game);
    board.startGame(game, game);
    return board;
  }

  private static Set<Integer> keys(Move2 list) {
    Set<Integer> s = new TreeSet<Integer>();
    // A TreeSet drops duplicates and ignores order, so generators that list the same moves
    // differently still compare equal.
    for (Move2 m = list; m != null; m = m.next) s.add(m.key);
    return s;
  }

  private static Move2 pick(Move2 list, Random random) {
    List<Move2> l = new ArrayList<Move2>();
    for (Move2 m = list; m != null; m = m.next) l.add(m);
    // Returns null for an empty list, which callers take as the side having no move.
    return l.isEmpty() ? null : l.get(random.nextInt(l.size()));
  }

  /** Everything a move changes incrementally, as one string. */
  private static String state(Board3 b) {
    return Arrays.deepToString(b.cells) + b.hash + " " + b.sideToMove + " " + b.plusPieceCount + " " + b.minusPieceCount
        + Arrays.toString(b.rowCounts) + Arrays.toString(b.colCounts) + Arrays.toString(b.diagCounts)
        + Arrays.toString(b.antiDiagCounts) + Arrays.toString(b.rowBits) + Arrays.toString(b.colBits)
        + Arrays.toString(b.diagBits) + Arrays.toString(b.antiDiagBits) + " " + b.plusRowSum + " " + b.plusColSum
        + " " + b.minusRowSum + " " + b.minusColSum + " " + b.plusMask + " " + b.minusMask;
  }

  @Test
  public void pieceMovesKeepTheBoardInStepAndUndo() {
    Board3 board = newLoaBoard();
    String start = state(board);
    Random random = new Random(1);
    List<Move2> played = new ArrayList<Move2>();
    int captures = 0;
    for (int ply = 0; ply < 60; ply++) {
      Move2 m = pick(board.getGame().getMoveGenerator().generateMoves(board, board.sideToMove), random);
      if (m == null) break;
      assertTrue(m instanceof PieceMove);
      // The target cell is read before makeMove, because afterwards it holds the moving piece.
      if (board.cells[m.toRow][m.toCol] != 0) captures++;
      m.makeMove(board);
      played.add(m);
      // A board rebuilt from the cells must agree with the incrementally updated one.
      Board3 rebuilt = new Board3(board.getGame());
      for (int r = 0; r < Board3.height; r++) rebuilt.cells[r] = board.cells[r].clone();
      rebuilt.historyIndex = 0;
      rebuilt.reset(board.sideToMove);
      assertEquals("ply " + ply, state(rebuilt), state(board));
    }
    assertTrue(captures > 0);
    // Moves are undone newest first, the reverse of the order played.
    for (int i = played.size(); --i >= 0; ) played.get(i).undoMove(board);
    assertEquals(start, state(board));
  }

  @Test
  public void bitmapAndWeightedGeneratorsGiveTheSameMoves() {
    Board3 board = newLoaBoard();
    MoveGenerator bitmap = board.getGame().getMoveGenerator();
    assertTrue(bitmap instanceof BitmapMoveGenerator);
    WeightedGenerator weighted = new WeightedGenerator();
    Random random = new Random(2);
    for (int ply = 0; ply < 60; ply++) {
      int side = board.sideToMove;
      // Both generators are asked on the same position before any move is made, and their key sets
      // are compared rather than their lists.
      assertEquals("ply " + ply, keys(weighted.generateMoves(board, side)), keys(bitmap.generateMoves(board, side)));
      assertEquals("ply " + ply, keys(weighted.generateCaptures(board, side)), keys(bitmap.generateCaptures(board, side)));
      Move2 m = pick(weighted.generateMoves(board, side), random);
      if (m == null) break;
      m.makeMove(board);
    }
  }

  @Test
  public void checksAreMovesOfTheSideAsked() {
    Board3 board = newLoaBoard();
    Random random = new Random(4);
    // 24 random plies move the game away from the start before checks are asked for.
    for (int ply = 0; ply < 24; ply++) pick(board.getGame().getMoveGenerator().generateMoves(board, board.sideToMove), random).makeMove(board);
    for (MoveGenerator g : new MoveGenerator[] {board.getGame().getMoveGenerator(), new WeightedGenerator()})
      for (int side = -1; side <= 1; side += 2) {
        Move2 list = g.generateChecks(board, side);
        assertNotNull(list);
        for (Move2 m = list; m != null; m = m.next) assertEquals(side, board.cells[m.fromRow][m.fromCol]);
      }
    Board3 clobber = TestBoards.newBoard(ClobberGame::new);
    MoveGenerator g = clobber.getGame().getMoveGenerator();
    // At the Clobber start, the checks of -1 form the same key set as all its moves.
    assertEquals(keys(g.generateMoves(clobber, -1)), keys(g.generateChecks(clobber, -1)));
    Board3 sura = TestBoards.newBoard(SurakartaGame::new);
    g = sura.getGame().getMoveGenerator();
    while (g.generateCaptures(sura, -1) == null) pick(g.generateMoves(sura, sura.sideToMove), random).makeMove(sura);
    assertEquals(keys(g.generateCaptures(sura, -1)), keys(g.generateChecks(sura, -1)));
  }

  @Test
  public void savedMoveListReadsBack() throws Exception {
    Board3 board = newLoaBoard();
    Game game = board.getGame();
    Random random = new Random(3);
    List<Move2> played = new ArrayList<Move2>();
    boolean capture = false;
    // Stops at 40 moves, or once a capture has happened and the count is even, so the moves fill
    // whole numbered lines of two.
    while (played.size() < 40 && !(capture && played.size() % 2 == 0)) {
      Move2 m = pick(game.getMoveGenerator().generateMoves(board, board.sideToMove), random);
      capture |= board.cells[m.toRow][m.toCol] != 0;
      m.makeMove(board);
      played.add(m);
    }
    assertTrue(capture);
    // The layout GameUI.saveMatch writes: a header, then "n<TAB>move<TAB>move" lines.
    File file = File.createTempFile("moves", ".txt");
    file.deleteOnExit();
    try (PrintWriter out = new PrintWriter(file)) {
      out.println("Moves");
      for (int i = 0; i < played.size(); i += 2)
        out.print((i / 2 + 1) + "\t" + played.get(i) + "\t" + played.get(i + 1) + "\r\n");
    }
    Move2[] read = game.readMoves(file.getPath());
    assertEquals(played.size(), read.length);
    // Each read move must carry the key of the move played at the same index.
    for (int i = 0; i < read.length; i++) assertEquals(played.get(i).toString(), played.get(i).key, read[i].key);
  }
}
