import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Performs maximizing learning on an automatically-generated book until the book is believed to be solved.
 * <p/>
 * The number of iterations is set in a constant inside the BookBuilder class.
 */
public final class BookBuilder {
    private static final int MAX_ITERATIONS = 3000;// max iterations
    private static final int PENALTY = 10;// unbalance

    private Game game = null;// game
    private MoveGenerator moveGenerator;// move generator
    private OpeningBook book;// book
    private SearchEngine searcher;// searcher
    private int maxDepth;// max depth

    /**
     * Constructs a new BookBuilder for the given game and book.
     */
    private BookBuilder(Game g, OpeningBook b, int depth) {
        // game
        game = g;
        maxDepth = depth;

        //set up searcher
        searcher = new SearchEngine(game);
        searcher.forceMoveCheck = true;

        //set up generator
        moveGenerator = game.getMoveGenerator();

        book = b;
    }

    /**
     * Constructs a new BookBuilder for the given game. The current book is loaded, if it exists.
     */
    private BookBuilder(Game g, int depth) {
        this(g, OpeningBook.loadOrCreate(g), depth);
    }

// ====================================================================================================================
//
//Book Training
// ====================================================================================================================

    /**
     * Constructs a new BookBuilder for the given game and starts adding entries to its book. The current book is
     * loaded, if it exists.
     */
    public static void trainBook(Game g, int depth) {
        Log.setEcho(false);
        int oldTime = Board3.timeoutMillis;
        int oldDepth = SearchEngine.depthThreshold;
        // A negative timeout is set for training and the old value is put back when training ends.
        Board3.timeoutMillis = -1000;

        Board3 board = new Board3(g);
        board.startGame(g, g);
        BookBuilder b = new BookBuilder(g, depth);
        b.trainPosition(board);

        Log.setEcho(true);
        Board3.timeoutMillis = oldTime;
        SearchEngine.setDepthThreshold(oldDepth);
    }

    private void trainPosition(Board3 board) {
        // ensure root entry is present
        BookEntry rootEntry = book.findEntry(board);

        // add root entry if none exists
        if (rootEntry == null) {
            BookEntry entry = BookEntry.newEntry(board);
            book.addEntry(entry);
        }

        int i = 0;
        while (true) {
            if (i >= MAX_ITERATIONS) break;
            // Training stops once the root is scored as a win or loss of 10000 or more; findEntry
            // must not return null here, since the root was just added.
            if (Math.abs(book.findEntry(board).score) >= 10000) break;

            Log.println("Run " + i);
            negamax(board, 0);
            i++;

            // The book is saved after each run, so stopping partway keeps earlier runs.
            book.save();
        }
        Log.println();
        playBestLine(board);
        Log.println();
    }

    private void playBestLine(Board3 board) {
        //get root entry from book
        BookEntry entry = book.findEntry(board);
        // The line ends at the first position with no book entry; each move is undone on the way
        // back, so the board is restored.
        if (entry == null) return; // no record - main variation over
        Move2 m = entry.decodeMove(game);

        Log.print(" " + m);

        m.makeMove(board);
        playBestLine(board);
        m.undoMove(board);
    }

    private void searchDepth(Board3 board, int depth) {
        //get root entry from book
        BookEntry entry = book.findEntry(board);
        if (entry == null) return; // no record - main variation over
        Move2 m;

        MoveGenerator gen = game.getMoveGenerator();
        int side = board.sideToMove;
        Move2 movelist = gen.generateMoves(board, side);

        for (m = movelist; m != null; m = m.next) {
            m.makeMove(board);
            searchDepth(board, depth - 1);
            m.undoMove(board);
        }

    }

    private void writeDiagram(Board3 board) {
        try {
            FileWriter fileout = new FileWriter("DODiagram.txt", false);
            PrintWriter out = new PrintWriter(fileout); //format data in output feed

            StringBuffer sb = new StringBuffer();
            collectLines(board, 0, sb);
            out.print(sb);
            out.close();
            fileout.close();
        } catch (IOException e) {
        }
    }

    private void collectLines(Board3 board, int pathlength, StringBuffer sb) {
        // get root entry from book
        BookEntry epos = book.findEntry(board);
        Move2 m;
        // Depth 1 marks a leaf scored directly by search, where the line is recorded.
        if (epos.depth == 1) {
            sb.append(epos.score + " " + pathlength + "\n");
            return;
        }
        // Side 1 follows only its stored best move, while every reply of side -1 is walked, so the
        // output lists all lines against the book's choices.
        if (board.sideToMove == 1) {
            m = epos.decodeMove(game);
            m.makeMove(board);
            collectLines(board, pathlength + 1, sb);
            m.undoMove(board);
            return;
        }

        for (m = moveGenerator.generateMoves(board, -1); m != null; m = m.next) {

            m.makeMove(board);
            collectLines(board, pathlength + 1, sb);
            m.undoMove(board);

        }
    }

    public static void updateBook(Board3 board, OpeningBook book) {
        Move2 m;
        BookEntry e;

        if (board.getGame().checkRepetition(board) != 0) {
            return;
        }
        int side = board.sideToMove;
        // return unless every child position is already in the book

        Move2 movelist;
        MoveGenerator gen = board.getGame().getMoveGenerator();
        movelist = gen.generateMoves(board, side);
        for (m = movelist; m != null; m = m.next) {
            m.makeMove(board);
            e = book.findEntry(board);
            // Inner book positions are brought up to date first, so a changed leaf reaches the root.
            if (e != null && e.depth > 1)
                updateBook(board, book);
            m.undoMove(board);

            // Returns early unless every child is already in the book with nonzero depth, and
            // frees the generated list before leaving.
            if (e == null || e.depth == 0) {
                gen.recycleList(movelist);
                return;
            }
        }
        // entry of the current position
        BookEntry ep = book.findEntry(board);
        int bestval = -side * 10000;

        for (m = movelist; m != null; m = m.next) {
            m.makeMove(board);
            e = book.findEntry(board);
            m.undoMove(board);
            // Keeps the child with the best score for the side to move; ties keep the earlier
            // move.
            if (e.score * side > side * bestval) {// e.score is the current value
                // for that move.
                ep.setMoveCode(m);
                ep.score = e.score;
                bestval = e.score;
                ep.depth = (byte) (e.depth + 1);

            }
        }
        book.addEntry(ep);
        gen.recycleList(movelist);
        return;
    }

    private int negamax(Board3 board, int depth) {
        Move2 m, best_move = null;
        BookEntry e, ep;
        int terminal_score;

        if (board.isOver()) {
            return 0;
        }

        int side = board.sideToMove;
        // A win by the side that just moved ends the search with that score.
        if ((terminal_score = game.evaluateTerminal(board, -side)) != 0) {
            return terminal_score;
        }

        Move2 movelist = moveGenerator.generateMoves(board, side);
        int missingCount = 0;
        int bestval = -10000, val;


        for (m = movelist; m != null; m = m.next) {
            m.makeMove(board);
            if ((e = book.findEntry(board)) == null) {
                missingCount++;
                e = BookEntry.newEntry(board);
                // Side 1 searches to maxDepth and the other side one ply less.
                SearchEngine.setDepthThreshold(side == 1 ? maxDepth : maxDepth - 1);// initial
                Move2 bestMove = searcher.generateMoves(board.copy());
                e.score = (short) bestMove.score;
                e.setMoveCode(bestMove);
                e.depth = 1;
                book.addEntry(e);
                if (book.findEntry(board) == null) {
                    Log.println("Terrible Mistake:" + e.score + " " + e.depth);
                }
            } else {
                // Each level of depth costs PENALTY points, so less explored children rank higher
                // and get explored next.
                val = (side * e.score) - (e.depth * PENALTY);
                if (val > bestval) {
                    best_move = m;
                    bestval = val;
                }
            }
            m.undoMove(board);
        }

        // Only when every child was already in the book does the search go deeper along the best
        // child; otherwise this call just adds the missing children.
        if (missingCount == 0 && best_move != null) {
            // best_move stays null when every child is a loss for the mover; the node is then
            // scored from its children below.
            best_move.makeMove(board);
            negamax(board, depth + 1);
            best_move.undoMove(board);
        }
        // entry of the current position
        ep = book.findEntry(board);
        bestval = -side * 10000;// losing score
        for (m = movelist; m != null; m = m.next) {
            m.makeMove(board);
            e = book.findEntry(board);

            if (e.depth == 0) {// exception
                Log.println("error book");
                // This runs with the child move still on the board, before it is undone.
                negamax(board, depth + 1);
            }

            m.undoMove(board);

            if (e.score * side > side * bestval) {// e.score is the current value
                // for that move.
                ep.setMoveCode(m);
                ep.score = e.score;
                bestval = e.score;
                // The node's depth is one more than the chosen child's, so it grows as lines are
                // explored.
                ep.depth = (byte) (e.depth + 1);

            }
        }
        book.addEntry(ep);


        return bestval;
    }

}//end class BookBuilder
