/*
 * Drives the main window through its own handler methods on the event dispatch thread, with one
 * GameUI launched for the whole class, and checks the board, the labels and the open windows that
 * result. edt wraps invokeAndWait, so each handler has finished before the next assertion runs.
 * Tests that wait for a computer player poll with a deadline instead. A @Before step goes back to
 * Loa before each test. The timeout is cut to 100 ms while the class runs and restored when the
 * window is disposed. click turns a column and row into a point inside that square and sends it
 * straight to the display's first mouse listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window's jobs, driven through GameUI's own handlers in a frame built by GameMaster.launch. */
public class GameUITest {

	private static GameUI ui;
	/**
	 * Kept from before launch lowers the timeout, so close can put the static value back.
	 */
	private static final int timeout = Board3.timeoutMillis;

	@AfterClass
	public static void close() {
		Board3.timeoutMillis = timeout;
		// Disposes the frame that holds the shared GameUI.
		SwingUtilities.getWindowAncestor(ui).dispose();
	}

	@BeforeClass
	public static void launch() throws Exception {
		ui = TestBoards.launch();
		Board3.timeoutMillis = 100;
	}

	@Before
	public void loa() throws Exception {
		// Every test starts from Loa, chosen through the same handler a menu uses. Tests that
		// change the size set it back to 8 themselves.
		edt(() -> ui.game("Loa"));
	}

	static void edt(final Runnable r) throws Exception {
		// invokeAndWait blocks until r has run on the event dispatch thread and rethrows its
		// failures wrapped, which is why callers declare throws Exception.
		SwingUtilities.invokeAndWait(r);
	}

	private static byte[][] cells(final Board3 b) {
		final byte[][] c = new byte[Board3.height][];
		// Each row is cloned, so the snapshot keeps the cells as they were even while the board
		// goes on changing.
		for (int i = 0; i < c.length; i++)
			c[i] = b.cells[i].clone();
		return c;
	}

	@Test
	public void startShowsFirstGameOnTheBoard() {
		assertEquals("GameMaster 2.02", ((Frame) SwingUtilities.getWindowAncestor(ui)).getTitle());
		assertTrue(ui.getDisplay() instanceof LoaBoardDisplay);
		final Board3 b = ui.getDisplay().getBoard();
		assertEquals(8, Board3.width);
		assertEquals(12, b.plusPieceCount);
		assertEquals(12, b.minusPieceCount);
		assertNotNull(b.generateMove());
	}

	@Test
	public void savedGameOpensWithTheSameMovesAndStepsThroughThem() throws Exception {
		final BoardDisplay d = ui.getDisplay();
		final Board3 b = d.getBoard();
		// Both sides are human, so the snapshots taken below see only the moves the test applies
		// itself.
		edt(() -> ui.humanvsHuman());
		final byte[][] start = cells(b);
		String last = null;
		byte[][] afterOne = null;
		for (int i = 0; i < 5; i++) {
			final Move2 m = b.generateMove();
			last = m.toString();
			edt(() -> d.applyMove(m));
			if (i == 0)
				afterOne = cells(b);
		}
		final byte[][] end = cells(b);
		final File f = File.createTempFile("match", ".txt");
		f.deleteOnExit();
		ui.saveMatch(f.getPath());

		// Loading the saved file puts the board back at the start, and fast-forward then replays
		// all five moves.
		edt(() -> ui.loadMoves(f.getPath()));
		assertArrayEquals(start, cells(b));
		edt(() -> ui.fastForwardMoves());
		assertArrayEquals(end, cells(b));
		final File g = File.createTempFile("match", ".txt");
		g.deleteOnExit();
		ui.saveMatch(g.getPath());
		// Saving again after the load must give a file identical line for line, so the round trip
		// loses nothing.
		assertEquals(Files.readAllLines(f.toPath()), Files.readAllLines(g.toPath()));
		assertTrue(Files.readAllLines(f.toPath()).get(3).contains(last));
		edt(() -> ui.fastRewindMoves());
		assertArrayEquals(start, cells(b));
		// After a full rewind, one step forward gives the position after the first move, and undo
		// takes it back to the start.
		edt(() -> ui.forwardMoves());
		assertArrayEquals(afterOne, cells(b));
		edt(() -> ui.undoMove());
		assertArrayEquals(start, cells(b));
	}

	@Test
	public void savedBoardOpensWithTheSameCells() throws Exception {
		final BoardDisplay d = ui.getDisplay();
		final Board3 b = d.getBoard();
		edt(() -> ui.humanvsHuman());
		final Move2 m = b.generateMove();
		edt(() -> d.applyMove(m));
		final byte[][] saved = cells(b);
		final int side = b.sideToMove;
		final File f = File.createTempFile("board", ".sbf");
		f.deleteOnExit();
		d.saveBoard(f.getPath());
		// restart must change the cells, or the equality after openBoard would not show that the
		// file restored them.
		edt(() -> ui.restart());
		assertFalse(Arrays.deepEquals(saved, cells(b)));
		edt(() -> {
			try {
				d.openBoard(f.getPath());
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		});
		assertArrayEquals(saved, cells(b));
		// The side to move comes back along with the cells.
		assertEquals(side, b.sideToMove);
	}

	@Test
	public void setupClicksPlacePiecesThenPlayStartsThere() throws Exception {
		final BoardDisplay d = ui.getDisplay();
		final Board3 b = d.getBoard();
		// Set-up mode starts from an empty board, as the loop checks.
		edt(() -> ui.setUp());
		for (final byte[] row : b.cells)
			assertArrayEquals(new byte[Board3.width], row);
		// one click: +1 on a3; two clicks: -1 on h8
		edt(() -> {
			// Arguments are column, then screen row. Board row 8 - 3 = 5 is rank 3, so column 0
			// there is a3.
			click(d, 0, 8 - 3);
			click(d, 7, 0);
			click(d, 7, 0);
		});
		assertEquals(1, b.cells[8 - 3][0]);
		assertEquals(-1, b.cells[0][7]);
		// The only +1 piece sits on row 5 and the only -1 piece on row 0. So each generated move
		// starts on one of those rows, depending on whose turn it is.
		edt(() -> ui.play());
		assertEquals(1, b.plusPieceCount);
		assertEquals(1, b.minusPieceCount);
		for (Move2 m = b.generateMove(); m != null; m = m.next)
			assertEquals(b.sideToMove == 1 ? 5 : 0, m.fromRow);
	}

	private static void click(final BoardDisplay d, final int col, final int row) {
		// Squares start one square width in from the left edge, and the +1 puts the point just
		// inside the square. For column 7 and a square width w, x is 8w + 1.
		final int x = (col + 1) * d.squareWidth + 1, y = row * d.squareHeight + 1;
		// The event is handed straight to the listener, not posted to the Swing queue, so callers
		// run click inside edt.
		d.getMouseListeners()[0].mouseClicked(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
	}

	@Test
	public void computerVersusComputerPlaysToTheEnd() throws Exception {
		edt(() -> ui.game("Clobber"));
		// A 4x4 Clobber board keeps a full computer-versus-computer game short. Size 8 is set back
		// at the end.
		edt(() -> ui.setSize(4));
		final BoardDisplay d = ui.getDisplay();
		d.numberOfGames = 1;
		edt(() -> ui.computervsComputer());
		final long until = System.currentTimeMillis() + 60000;
		// computervsComputer returns before the game ends, so this polls for up to 60 seconds
		// until the result label shows the score.
		while (!ui.resultLabel.getText().startsWith("Black: ") && System.currentTimeMillis() < until)
			Thread.sleep(50);
		assertTrue(ui.resultLabel.getText().startsWith("Black: "));
		assertTrue(d.gameOver);
		edt(() -> ui.setSize(8));
	}

	@Test
	public void startKeepsTheConfiguredTableSize() throws Exception {
		// A GameMaster.xml in the test classes comes first on the class path.
		final File xml = new File(new File(GameUITest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "GameMaster.xml");
		Files.write(xml.toPath(), new String(GameUI.class.getResourceAsStream("GameMaster.xml").readAllBytes(), "UTF-8")
				.replace("sizeTT=\"16\"", "sizeTT=\"20\"").getBytes("UTF-8"));
		GameUI other = null;
		try {
			other = TestBoards.launch();
			// The evaluator for side 1 in the new window must carry the table size from the edited
			// XML.
			assertEquals(20, other.getDisplay().getSBE(1).tableSize);
		} finally {
			xml.delete();
			// Undoes the static state the second launch may change: the table size goes back to 16
			// and the timeout back to 100 ms.
			Game.setTableSize(16);
			Board3.timeoutMillis = 100;
			if (other != null)
				SwingUtilities.getWindowAncestor(other).dispose();
		}
	}

	@Test
	public void selfPlayDrawScoresForNeitherSide() throws Exception {
		final BoardDisplay d = ui.getDisplay();
		final Board3 b = d.getBoard();
		edt(() -> ui.setUp());
		// +1 on a8 and b5, -1 on a6 and h1: a8xa6 joins +1 and leaves one -1, a draw under the draw rule
		edt(() -> {
			// Screen row equals board row here. So a8 is cell (0,0), b5 is (3,1), a6 is (2,0) and
			// h1 is (7,7), and the double clicks make the two -1 pieces.
			click(d, 0, 0);
			click(d, 1, 3);
			click(d, 0, 2);
			click(d, 0, 2);
			click(d, 7, 7);
			click(d, 7, 7);
			ui.play();
			ui.humanvsHuman();
		});
		assertEquals(1, b.sideToMove);
		// With no human players and a single game, applying the move ends the match, and the
		// labels show that one game's scores.
		d.setNoHuman(true);
		d.numberOfGames = 1;
		// The move from row 0, column 0 to row 2, column 0 is the a8xa6 capture.
		final Move2 m = TestBoards.find(b.generateMove(), 0, 0, 2, 0);
		edt(() -> d.applyMove(m));
		assertTrue(d.gameOver);
		assertEquals("Black: 0 Party 1: 0", ui.resultLabel.getText());
		assertEquals("White: 0 Party 2: 0", ui.statusLabel.getText());
	}

	@Test
	public void eachGameAndSizeLoads() throws Exception {
		for (final String name : new String[] { "Clobber", "Surakarta", "BreakThrough", "Domineering",
				"KnightThrough", "Loa" }) {
			edt(() -> ui.game(name));
			// Each game must bring up its own display class, named after the game.
			assertEquals(name + "BoardDisplay", ui.getDisplay().getClass().getName());
			assertNotNull(name, ui.getDisplay().getBoard().generateMove());
		}
		edt(() -> ui.setSize(6));
		assertEquals(6, Board3.width);
		assertEquals(6, ui.getDisplay().getBoard().cells.length);
		edt(() -> ui.setSize(8));
		assertEquals(8, Board3.width);
	}

	@Test
	public void menuHandlersDoTheirJobs() throws Exception {
		final BoardDisplay d = ui.getDisplay();
		final Board3 b = d.getBoard();
		// A long timeout keeps the computer's search running until forceMove stops it.
		Board3.timeoutMillis = 60000;
		edt(() -> ui.flip());
		// Force Move stops the search that the computer's thread has started on its copy of the board.
		final Field engine = BoardDisplay.class.getDeclaredField("searchEngine");
		engine.setAccessible(true);
		final long started = System.currentTimeMillis() + 60000;
		while (engine.get(d) == null && System.currentTimeMillis() < started)
			Thread.sleep(10);
		edt(() -> ui.forceMove());
		Board3.timeoutMillis = 100;
		// Exactly one move has been played once the forced move lands.
		assertEquals(1, b.historyIndex);
		edt(() -> ui.humanvsHuman());
		final int side = b.sideToMove;
		// Deferring hands the turn to the other side, and undo hands it back.
		edt(() -> ui.deferMove());
		assertEquals(-side, b.sideToMove);
		edt(() -> ui.undoMove());
		assertEquals(side, b.sideToMove);

		// Two toggles bring the piece images back to the GIF setting.
		edt(() -> ui.showDifferentPieces());
		assertFalse(BoardDisplay.isGifImages());
		edt(() -> ui.showDifferentPieces());
		assertTrue(BoardDisplay.isGifImages());
		edt(() -> {
			d.mirrorY(true);
			ui.rotate();
		});
		assertTrue(d.mirrored);
		edt(() -> d.mirrorY(false));

		edt(() -> ui.showRules());
		edt(() -> ui.showAbout());
		assertTrue(showing("Rules"));
		assertTrue(showing("About"));

		// invokeLater lets the test go on while the handler runs. The loop then waits up to 5
		// seconds for the evaluation dialog to show.
		SwingUtilities.invokeLater(() -> ui.displayRootValue());
		final long until = System.currentTimeMillis() + 5000;
		while (!showing("Evaluation LoaEvaluator") && System.currentTimeMillis() < until)
			Thread.sleep(50);
		assertTrue(showing("Evaluation LoaEvaluator"));
		// Closes the dialogs and help frames opened here so that later tests find no extra
		// windows.
		edt(() -> {
			for (final Window w : Window.getWindows())
				if (w instanceof JDialog || w instanceof GameUI.HelpFrame)
					w.dispose();
		});
	}

	private static boolean showing(final String title) {
		for (final Window w : Window.getWindows())
			if (w.isShowing() && (w instanceof Frame && title.equals(((Frame) w).getTitle())
					|| w instanceof JDialog && title.equals(((JDialog) w).getTitle())))
				return true;
		return false;
	}

	@Test
	public void rotatedBoardTakesClicksOnTheSquaresShown() throws Exception {
		final BoardDisplay d = ui.getDisplay();
		final Board3 b = d.getBoard();
		edt(() -> ui.humanvsHuman());
		final JCheckBoxMenuItem item = (JCheckBoxMenuItem) ui.getJMenuBar().getMenu(3).getItem(3); // View > Rotate Board
		final Move2 m = b.generateMove();
		final int side = b.sideToMove;
		edt(() -> {
			item.setSelected(true);
			ui.rotate();
			// Rotation shows cell (r, c) at (height-1-r, width-1-c), so the clicks go where the
			// squares appear. On 8x8 a move from row 6, column 2 is clicked at screen row 1,
			// column 5.
			click(d, Board3.width - 1 - m.fromCol, Board3.height - 1 - m.fromRow);
			click(d, Board3.width - 1 - m.toCol, Board3.height - 1 - m.toRow);
			item.setSelected(false);
			ui.rotate();
		});
		// The piece must land on the move's own board squares even though the clicks were at
		// rotated positions.
		assertEquals(side, b.cells[m.toRow][m.toCol]);
		assertEquals(0, b.cells[m.fromRow][m.fromCol]);
	}
}
