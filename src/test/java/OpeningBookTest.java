import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Clobber 3x3 book trained by BookBuilder (as the viewer's Expand does), saved, loaded again,
 * played from, and changed (as the viewer's Change Value does).
 */
public class OpeningBookTest {
    private static Game game;

    @BeforeClass
    public static void train() {
        game = new ClobberGame();
        game.setBoardSize(3);
        Board3.loadFromGame(game);
        BookBuilder.trainBook(game, 2);
    }

    @AfterClass
    public static void removeBook() {
        new File("ClobberOpeningBook3x3").delete();
        new File("bakClobberOpeningBook3x3").delete();
        game.setBoardSize(8);
    }

    private static Board3 start() {
        Board3.loadFromGame(game);
        Board3 board = new Board3(game);
        board.startGame(game, game);
        return board;
    }

    @Test
    public void trainedBookLoadsAndGivesALegalBookMove() {
        OpeningBook book = OpeningBook.loadFromFile(game);
        assertNotNull(book);
        Board3 board = start();
        BookEntry root = book.findEntry(board);
        assertTrue(root.depth >= 2);
        Move2 move = book.getBookMove(board);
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
        while (book.findEntry(board).depth > 1) {
            parent = board.copy();
            book.findEntry(board).decodeMove(game).makeMove(board);
        }
        assertTrue(book.findEntry(start()).depth > 2);
        BookEntry leaf = book.findEntry(board);
        // The parent's side to move now finds this leaf best.
        leaf.score = (short) (parent.sideToMove * 10100);
        book.addEntry(leaf);
        BookBuilder.updateBook(start(), book);
        book.save();

        OpeningBook reloaded = OpeningBook.loadFromFile(game);
        assertEquals(leaf.score, reloaded.findEntry(board).score);
        assertEquals(leaf.score, reloaded.findEntry(parent).score);
    }
}
