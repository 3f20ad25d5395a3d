/*
 * Builds the Surakarta endgame database files for the one-against-one and two-against-one piece
 * counts once for the class, then checks getValue and the alpha-beta search with the database
 * switched on against positions whose outcome the move generator alone settles. The place helper
 * writes squares numbered 0 to 35, row by row, into a blank 6x6 board and resets it with +1 to
 * move. everyMoveAllowsCapture tries each +1 move and looks for a -1 capture in reply. Every test
 * relies on the shared game and database that buildDatabase sets up, and the searching tests put
 * the static depth threshold back in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Surakarta endgame database as EndGameDatabaseFile.main builds it, read back by getValue
 * and by the alpha-beta search with EGDB on.
 */
public class EndGameDatabaseTest {
    /**
     * Shared by all tests. Board3.loadFromGame is called with it before the database is created
     * from it.
     */
    private static Game game;
    private static EndGameDatabaseFile database;

    @BeforeClass
    public static void buildDatabase() {
        // Lower totals first: captures from 2-1 lead into the 1-1 file.
        EndGameDatabaseFile.main(new String[] {"1", "1"});
        EndGameDatabaseFile.main(new String[] {"2", "1"});
        game = new SurakartaGame();
        // Board3 takes its setup from this game here, before the database is opened and before any
        // board of the tests is made.
        Board3.loadFromGame(game);
        database = EndGameDatabaseFile.create(game);
    }

    private static Board3 newBoard() {
        return TestBoards.newBoard(() -> game);
    }

    private static Board3 place(Board3 board, int[] plus, int[] minus) {
        // Square s goes to row s / 6 and column s % 6, so s = 20 lands on row 3, column 2. A
        // square in both arrays ends as -1, because minus is written last.
        byte[][] cells = new byte[6][6];
        for (int i = 0; i < plus.length; i++) cells[plus[i] / 6][plus[i] % 6] = 1;
        for (int i = 0; i < minus.length; i++) cells[minus[i] / 6][minus[i] % 6] = -1;
        board.loadCells(cells);
        // Callers pass the same Board3 each time, so the position a caller keeps is overwritten by
        // the next call to place.
        board.reset(1);
        return board;
    }

    /** True when every move of the side to move lets the other side capture. */
    private static boolean everyMoveAllowsCapture(Board3 board) {
        MoveGenerator generator = game.getMoveGenerator();
        // Each move is made and undone in turn, so the board is back in its position whichever way
        // the method returns. With no moves at all the loop is skipped and the result is true.
        for (Move2 m = generator.generateMoves(board, 1); m != null; m = m.next) {
            m.makeMove(board);
            boolean capture = generator.generateCaptures(board, -1) != null;
            m.undoMove(board);
            if (!capture) return false;
        }
        return true;
    }

    @Test
    public void valuesAgreeWithTheRules() throws Exception {
        Board3 board = newBoard();
        int won = 0, lost = 0;
        // Covers every +1 square p with every unordered pair a < b of other squares, and uses each
        // triple twice with the colours swapped.
        for (int p = 0; p < 36; p++)
            for (int a = 0; a < 36; a++)
                for (int b = a + 1; b < 36; b++) {
                    if (a == p || b == p) continue;
                    // Two +1 pieces against one: a capture wins at once.
                    Board3 twoAgainstOne = place(board, new int[] {a, b}, new int[] {p});
                    // With a single -1 piece left, any capture by +1 removes it, so the database
                    // must give 1 for every such position.
                    if (game.getMoveGenerator().generateCaptures(twoAgainstOne, 1) != null) {
                        assertEquals(1, database.getValue(twoAgainstOne));
                        won++;
                    }
                    // One +1 piece against two: lost when every move leaves it to be captured.
                    Board3 oneAgainstTwo = place(board, new int[] {p}, new int[] {a, b});
                    if (everyMoveAllowsCapture(oneAgainstTwo)) {
                        assertEquals(2, database.getValue(oneAgainstTwo));
                        lost++;
                    }
                }
        // Fails if the loops found no position of either kind, so the test cannot pass without
        // checking anything.
        assertTrue(won > 0 && lost > 0);
    }

    @Test
    public void searchWithEgdbReadsTheDatabase() throws Exception {
        Board3 board = newBoard(), lostPosition = null;
        for (int p = 0; p < 36 && lostPosition == null; p++)
            for (int a = 0; a < 36 && lostPosition == null; a++)
                for (int b = a + 1; b < 36 && lostPosition == null; b++)
                    if (a != p && b != p) {
                        place(board, new int[] {p}, new int[] {a, b});
                        // Takes the first one-against-two position that both the database and the
                        // move generator call lost. If none exists, lostPosition stays null and
                        // setPlayer throws a NullPointerException.
                        if (database.getValue(board) == 2 && everyMoveAllowsCapture(board))
                            lostPosition = board;
                    }
        // Quiescence is off, so only the one-ply search and the database decide the score.
        game.egdb = true;
        game.useQuiescence = false;
        lostPosition.setPlayer(1, game);
        // The threshold is static, so finally sets it back to 0 for the other tests.
        SearchEngine.setDepthThreshold(1);
        try {
            // One ply sees no capture; only the database knows every reply loses.
            Move2 move = lostPosition.chooseMove(1);
            // The score must be exactly 1 - 10000, the value the search gives when the database
            // reports the position lost.
            assertEquals(1 - 10000, move.score);
        } finally {
            SearchEngine.setDepthThreshold(0);
            game.egdb = false;
        }
    }

    @Test
    public void failedBuildIsReportedAndElevenPiecesLoad() throws Exception {
        Error reported = null;
        try {
            // A piece count of 0 must end the build by throwing an Error, not by returning.
            EndGameDatabaseFile.main(new String[] {"0", "1"});
        } catch (Error e) {
            reported = e;
        }
        assertNotNull(reported);
        // An empty file named for an 11-1 table is put where create will meet it. finally deletes
        // it even if create or close throws.
        File eleven = new File("databases/Surakarta/Surakarta 6x6 11-1 EGDB.txt");
        eleven.createNewFile();
        try {
            EndGameDatabaseFile.create(game).close();
        } finally {
            eleven.delete();
        }
    }

    @Test
    public void pageBufferReloadedPastTheEndReadsAndStoresItsOwnCells() throws Exception {
        File file = File.createTempFile("page", ".txt");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // The file holds only these two -1 bytes. So when get(0) returns 0 after load moves
            // the page past the end, the page has not kept the old bytes.
            data.write(new byte[] {-1, -1});
            PageBuffer page = new PageBuffer(data, 0, 0);
            page.load(data, 1, 0x10000);
            assertEquals(0, page.get(0));
            page.set(5, (byte) 2);
            page.flush();
            // A fresh PageBuffer opened with 1 and 0 must see the 2 stored at index 5, which shows
            // that flush wrote the cell to the file.
            assertEquals(2, new PageBuffer(data, 1, 0).get(5));
        } finally {
            file.delete();
        }
    }

    @Test
    public void searchWithEgdbCapturesTheLastPiece() throws Exception {
        // X....X / ...... / ...... / ..O... with Black to move: a database win, taken in 7 plies.
        Board3 board = place(newBoard(), new int[] {0, 5}, new int[] {20});
        Game player = new SurakartaGame();
        player.egdb = true;
        board.setPlayer(1, player);
        board.setPlayer(-1, player);
        SearchEngine.setDepthThreshold(7);
        try {
            // Each side moves in turn with the database on. The loop stops early once the last -1
            // piece is gone, and the assertion below fails if seven plies were not enough.
            for (int ply = 0; ply < 7 && board.minusPieceCount > 0; ply++)
                board.chooseMove(board.sideToMove).makeMove(board);
            assertEquals(0, board.minusPieceCount);
        } finally {
            SearchEngine.setDepthThreshold(0);
        }
    }
}
