import static org.junit.Assert.assertNotNull;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.function.Supplier;

/** What the tests share: boards set up as a new game starts them, move lists, and the main window. */
final class TestBoards {

  /** A board of a game made after a first one has loaded the board dimensions, as GameUI.game() does. */
  static Board3 newBoard(Supplier<Game> make) {
    // Only the first instance is used to load the dimensions; the board is built with the second.
    Board3.loadFromGame(make.get());
    Game game = make.get();
    Board3 board = new Board3(game);
    board.startGame(game, game);
    return board;
  }

  static Move2 find(Move2 list, int fr, int fc, int tr, int tc) {
    for (Move2 m = list; m != null; m = m.next)
      if (m.fromRow == fr && m.fromCol == fc && m.toRow == tr && m.toCol == tc) return m;
    // Gives null when no move matches, which isLegal turns into a failed assertion.
    return null;
  }

  static int count(Move2 list) {
    int n = 0;
    for (Move2 m = list; m != null; m = m.next) n++;
    return n;
  }

  /** True when the move is one the game's generator gives for the side to move. */
  static boolean isLegal(Board3 board, Move2 move) {
    assertNotNull(move);
    for (Move2 m = board.getGame().getMoveGenerator().generateMoves(board, board.sideToMove); m != null; m = m.next)
      if (m.sameKey(move)) return true;
    return false;
  }

  /** A GameUI in a frame built the way GameMaster.launch builds it. */
  static GameUI launch() throws Exception {
    GameUI ui = new GameUI();
    // The parameter types must match launch's declaration exactly, or getDeclaredMethod throws
    // NoSuchMethodException.
    Method launch = GameMaster.class.getDeclaredMethod("launch", Applet.class, String.class,
        Hashtable.class, int.class, int.class);
    // Needed because launch is not accessible from the test.
    launch.setAccessible(true);
    launch.invoke(null, ui, "GameMaster 2.02", new Hashtable<String, String>(), 715, 535);
    return ui;
  }
}
