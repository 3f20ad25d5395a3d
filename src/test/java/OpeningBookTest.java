import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Clobber 3x3 book trained by the viewer's Expand button from the empty book, saved, loaded
 * again, played from, and changed (as the viewer's Change Value does).
 */
public class OpeningBookTest {
    private static Game game;
    private static GameUI ui;
    /**
     * Written on the event thread and read by the test thread.
     */
    private static volatile int rows;

    @BeforeClass
    public static void train() throws Exception {
        ui = TestBoards.launch();
        SwingUtilities.invokeAndWait(() -> {
            ui.game("Clobber");
            ui.setSize(3);
            ui.setBookValue();
        });
        game = ui.getDisplay().getSBE(1);
        // Clicked later, not waited for: Expand asks for the depth in a modal input dialog, and
        // the OK press must come from the loop below.
        SwingUtilities.invokeLater(SettingsDialogTest.button(BookViewer.getInstance(), "Expand")::doClick);
        // The depth is asked in an input dialog; its default 2 is taken, then the viewer reopens
        // on the trained book and shows its lines.
        long until = System.currentTimeMillis() + 60000;
        // Every 50 ms: press OK on any showing dialog, then count the tree's rows; two or more
        // means the root opened onto its lines.
        while (rows < 2 && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        SettingsDialogTest.button((JDialog) w, UIManager.getString("OptionPane.okButtonText")).doClick();
                JTree shown = (JTree) ((JScrollPane) BookViewer.getInstance().getContentPane().getComponent(0))
                        .getViewport().getView();
                shown.expandRow(0);
                rows = shown.getRowCount();
            });
        }
    }

    @AfterClass
    public static void removeBook() {
        BookViewer.getInstance().dispose();
        SwingUtilities.getWindowAncestor(ui).dispose();
        // The book and its backup are written to the working directory.
        new File("ClobberOpeningBook3x3").delete();
        new File("bakClobberOpeningBook3x3").delete();
        // Back to the 8x8 size the other tests expect.
        game.setBoardSize(8);
    }

    private static Board3 start() {
        Board3.loadFromGame(game);
        Board3 board = new Board3(game);
        board.startGame(game, game);
        return board;
    }

    @Test
    public void expandShowsTheBookAndLaterSearchesThinkByTime() {
        assertTrue(rows > 1);
        // Solving Clobber 3x3 takes the search deeper than the 2 plies used in training.
        assertTrue(Math.abs(new SearchEngine(game).generateMoves(start()).score) >= 10000);
    }

    @Test
    public void trainedBookLoadsAndGivesALegalBookMove() {
        OpeningBook book = OpeningBook.loadFromFile(game);
        assertNotNull(book);
        Board3 board = start();
        BookEntry root = book.findEntry(board);
        assertTrue(root.depth >= 2);
        Move2 move = book.getBookMove(board);
        // The book move is legal and carries the root entry's score.
        assertTrue(game.getMoveGenerator().containsMove(board, move));
        assertEquals(root.score, move.score);
    }

    @Test
    public void changedLeafValueReachesItsParentAndIsSaved() {
        OpeningBook book = OpeningBook.loadFromFile(game);
        Board3 board = start();
        board.refresh();
        // Follow the book's main line to its leaf; the leaf's parent is below the root.
        Board3 parent = null;
        // Each step keeps a copy of the board before playing the book move, so the loop ends with
        // parent one move above the leaf.
        while (book.findEntry(board).depth > 1) {
            parent = board.copy();
            book.findEntry(board).decodeMove(game).makeMove(board);
        }
        assertTrue(book.findEntry(start()).depth > 2);
        BookEntry leaf = book.findEntry(board);
        // The parent's side to move now finds this leaf best.
        leaf.score = (short) (parent.sideToMove * 10100);
        book.addEntry(leaf);
        // The change is propagated up from the start, then saved; the reload checks both the leaf
        // and its parent.
        BookBuilder.updateBook(start(), book);
        book.save();

        OpeningBook reloaded = OpeningBook.loadFromFile(game);
        assertEquals(leaf.score, reloaded.findEntry(board).score);
        assertEquals(leaf.score, reloaded.findEntry(parent).score);
    }
}
