/*
 * Builds and reads an endgame table that keeps two bits per position in one random access file per
 * pair of piece counts. main (and the private solve) size the index range with
 * PositionIndex.positionCount and zero-fill the files. They then run rounds, each either scanning
 * a whole segment page by page (expandPages) or rechecking only the indices still open in a
 * remembered list (updateFromList). Both call search, which scores a position one move deep by
 * reading stored results of its successors through getValue and lookupValue. Rounds stop once
 * neither segment changes, and fillUnknown then marks every remaining zero entry as a draw. The
 * piece counts, segment lengths and update counter are static, so all instances share them.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * End game database (EGDB) of a game, kept in one file per pair of
 * piece counts. This class provides methods to calculate and look up
 * game values. Every position takes two bits of a file: 0 means
 * unknown, 1 and 2 a decided game and 3 a draw.
 */
public class EndGameDatabaseFile {
    // Variables
    /**
     * Number of pieces of the first side.
     */
    private static int                             primaryCount   = 6;
    /**
     * Number of the other pieces.
     */
    private static int                             secondaryCount = 1;
    /**
     * Max indexes for both levels.
     */
    private static long[]                          segmentLengths = new long[2];
    /**
     * Counts entries set across all rounds; it is only printed as progress against the total
     * segment length.
     */
    private static int                             updateCount    = 0;
    /**
     * Two-bit codes as written to the files, where 0 is an unresolved entry; a stored code is seen
     * from the side that moved into the position, so search reads winState as +10000.
     */
    private static byte                            drawState      = 3;
    private static byte                            loseState      = 1;
    private static byte                            winState       = 2;
    /**
     * Draw score used by search; it differs from 0, which search returns when the best successor
     * it reaches is still unresolved.
     */
    private static final int                       DRAW_VALUE     = -100;

    private Game                                   rules;
    private MoveGenerator                          moveGenerator;
    /**
     * Reused by search and getValue; boardConf is the scratch grid that getValue fills with the
     * colour-negated copy.
     */
    private final Board3                           board          = new Board3();
    private final byte[][]                         boardConf      = new byte[Board3.height][Board3.width];

    /**
     * Indices of segment 0 and segment 1 left unresolved by the last full scan. Entries beyond
     * MAX_LIST_SIZE are dropped, so a list that reaches the cap is incomplete and the next round
     * rescans the whole segment instead.
     */
    private AbstractList<Long>                     firstList      = null;
    private AbstractList<Long>                     secondList     = null;
    private static final int                       MAX_LIST_SIZE  = 2097152;

    /**
     * One most-recently-used list of PageBuffers per piece-count pair, searched by lookupValue;
     * its 24 by 24 size also sizes files and inMemoryData in loadExistingFiles.
     */
    private LinkedList[][]                         pageLists      = new LinkedList[24][24];

    /**
     * A page holds 65536 entries: index >>> 16 is the page, index & 0xffff the offset; e.g. index
     * 200000 is page 3, offset 3392.
     */
    private static final int                       PAGE_BITS      = 16;
    private static final long                      PAGE_MASK      = 0xffff;
    /**
     * Upper bound on cached pages per list before lookupValue reuses the least recently used one.
     */
    private static final int                       MAX_PAGES      = 10;

    /**
     * Whole file contents per pair, indexed by piece count minus one, read by lookupValue when
     * inMemory is set.
     */
    private byte[][][]                             inMemoryData;
    private boolean                                inMemory       = false;

    private RandomAccessFile[][]                   files;
    private static final String                    DATABASE_DIR   = "databases" + File.separator;

    /**
     * Builds the database for the piece counts given on the
     * command line.
     */
    public static void main(String[] args) {
        // assign the calculation-range
        if (args.length == 2) {
            // Two arguments replace the default counts of 6 and 1.
            primaryCount = Integer.parseInt(args[0]);
            secondaryCount = Integer.parseInt(args[1]);
        }
        try {
            long start = System.currentTimeMillis();
            Game rules = new SurakartaGame();
            // With keepInMemory false, initialize builds the page lists and keeps the file handles
            // open for writing.
            rules.keepInMemory = false;
            // The directory must exist before prepareFile opens files inside it.
            new File(DATABASE_DIR + rules.getName()).mkdirs();
            // Board3's cell count and dimensions must be loaded before the constructor and
            // positionCount read them.
            Board3.loadFromGame(rules);
            EndGameDatabaseFile database = new EndGameDatabaseFile(rules);

            try {
                long length = PositionIndex.positionCount(Board3.cellCount, primaryCount, secondaryCount);

                segmentLengths[0] = length;
                segmentLengths[1] = length;
                Log.println("Length: " + length);
                boolean finished = false;

                Log.println();

                Log.println("Initializing...");
                // Four two-bit entries fit in a byte and the extra byte covers a remainder; e.g.
                // 10 positions need 3 bytes.
                long bytesNeeded = (length / 4 + 1);
                // Counts in both orders get a file, one per side; equal counts share a single
                // file.
                database.prepareFile(primaryCount, secondaryCount, bytesNeeded);
                if (primaryCount != secondaryCount)
                    database.prepareFile(secondaryCount, primaryCount, bytesNeeded);
                Log.print("0: ");
                Log.println(updateCount + "/" + (segmentLengths[0] << 1));
                // Null lists force a full scan in round 1, which is also the round that checks
                // terminal positions.
                database.firstList = null;
                database.secondList = null;
                boolean unchanged = false;

                for (byte round = 1; !finished; round++) {
                    Log.print(round + ": ");

                    int pc1 = primaryCount, pc2 = secondaryCount;
                    // Cached pages are dropped because this round rewrites the file, so pages
                    // cached earlier could be stale.
                    database.pageLists[pc2][pc1].clear();
                    database.pageLists[pc1][pc2].clear();
                    // The short list is only trusted when it stayed below the cap and therefore
                    // holds every unresolved index.
                    if (database.firstList != null && database.firstList.size() < MAX_LIST_SIZE)
                        unchanged = database.updateFromList(round, pc1, pc2, 0, database.firstList);
                    else {
                        database.firstList = new LinkedList();
                        unchanged = database.expandPages(round, pc1, pc2, 0, database.firstList);
                    }

                    database.pageLists[pc2][pc1].clear();
                    database.pageLists[pc1][pc2].clear();
                    // With equal counts the second segment is the same file, so it is skipped.
                    if (pc1 != pc2) {
                        if (database.secondList != null && database.secondList.size() < MAX_LIST_SIZE)
                            unchanged &= database.updateFromList(round, pc2, pc1, 1, database.secondList);
                        else {
                            database.secondList = new LinkedList();
                            database.pageLists[pc1][pc2].clear();
                            database.pageLists[pc2][pc1].clear();
                            unchanged &= database.expandPages(round, pc2, pc1, 1, database.secondList);
                        }
                    }

                    // A round that set no entry ends the loop.
                    finished = unchanged;

                    Log.println(updateCount + "/" + (segmentLengths[0] + segmentLengths[1]));
                }

                // Fill all unknown entries with draw value.
                int pc1 = primaryCount, pc2 = secondaryCount;
                // Every entry still 0 after the last round becomes drawState.
                database.fillUnknown(pc1, pc2);
                if (pc1 != pc2)
                    database.fillUnknown(pc2, pc1);

                Log.println("Finished: " + primaryCount + " " + secondaryCount);
                // Move one piece from the primary to the secondary count.
                primaryCount--;
                secondaryCount++;

                // Releases the file handles once both segments are filled.
                database.close();
            } catch (Exception e) {
                throw new Error("Building the database failed", e);
            }

            Log.println("Finished");
            long end = System.currentTimeMillis();
            Log.println("Time needed: " + (end - start));
        } catch (Exception e) {
            throw new Error("Building the database failed", e);
        }
    }

    /**
     * Creates a new EGDB for the given game, using a game specific
     * subclass if one exists.
     * 
     * @param rules
     *            the game to create the database for
     * @return the EGDB representing the given game
     */
    public static EndGameDatabaseFile create(Game rules) {
        try {
            // Loads a class named after the game plus "EndGameDatabaseFile" through its
            // no-argument constructor, then calls initialize because that constructor sets nothing
            // up. Only the three caught exceptions fall back to the base class.
            EndGameDatabaseFile t = (EndGameDatabaseFile) (Class
                    .forName(rules.getName() + "EndGameDatabaseFile")).newInstance();
            t.initialize(rules);
            return t;
        } catch (InstantiationException e) {
            return new EndGameDatabaseFile(rules);
        } catch (IllegalAccessException e) {
            return new EndGameDatabaseFile(rules);
        } catch (ClassNotFoundException e) {
            return new EndGameDatabaseFile(rules);
        }
    }

    /**
     * Leaves all state unset; create must call initialize afterwards.
     */
    protected EndGameDatabaseFile() {
    }

    private EndGameDatabaseFile(Game rules) {
        initialize(rules);
    }

    private void initialize(Game rules) {
        // Page caches are only needed when lookups read from files.
        inMemory = rules.keepInMemory;
        if (!inMemory) {
            for (int i = pageLists.length, j; --i >= 0;)
                for (j = pageLists.length; --j >= 0;)
                    pageLists[i][j] = new LinkedList();
        }
        try {
            // Makes a separate instance of the game class through its no-argument constructor
            // instead of using the caller's object.
            this.rules = rules.getClass().newInstance();
        } catch (Exception e) {
        }
        moveGenerator = this.rules.getMoveGenerator();
        Log.println("SwapNumber: " + Board3.cellCount);
        // Needs rules to be set, because file names and board size come from it.
        loadExistingFiles();

        // In memory mode all data has been copied into arrays, so the files can be closed.
        if (inMemory)
            close();
    }

    /**
     * Runs the same build as main on this instance, but ignores any exception and still logs the
     * final line.
     */
    private void solve() {
        try {
            long length = PositionIndex.positionCount(Board3.cellCount, primaryCount, secondaryCount);

            segmentLengths[0] = length;
            segmentLengths[1] = length;
            Log.println("Length: " + length);
            boolean finished = false;

            Log.println();

            Log.println("Initializing...");
            long bytesNeeded = (length / 4 + 1);
            prepareFile(primaryCount, secondaryCount, bytesNeeded);
            if (primaryCount != secondaryCount)
                prepareFile(secondaryCount, primaryCount, bytesNeeded);
            Log.print("0: ");
            Log.println(updateCount + "/" + (segmentLengths[0] << 1));
            firstList = null;
            secondList = null;
            boolean unchanged = false;

            for (byte round = 1; !finished; round++) {
                Log.print(round + ": ");

                int pc1 = primaryCount, pc2 = secondaryCount;
                pageLists[pc2][pc1].clear();
                pageLists[pc1][pc2].clear();
                if (firstList != null && firstList.size() < MAX_LIST_SIZE)
                    unchanged = updateFromList(round, pc1, pc2, 0, firstList);
                else {
                    firstList = new LinkedList();
                    unchanged = expandPages(round, pc1, pc2, 0, firstList);
                }

                pageLists[pc2][pc1].clear();
                pageLists[pc1][pc2].clear();
                if (pc1 != pc2) {
                    if (secondList != null && secondList.size() < MAX_LIST_SIZE)
                        unchanged &= updateFromList(round, pc2, pc1, 1, secondList);
                    else {
                        secondList = new LinkedList();
                        pageLists[pc1][pc2].clear();
                        pageLists[pc2][pc1].clear();
                        unchanged &= expandPages(round, pc2, pc1, 1, secondList);
                    }
                }

                finished = unchanged;

                Log.println(updateCount + "/" + (segmentLengths[0] + segmentLengths[1]));
            }

            // Fill all unknown entries with draw value.
            int pc1 = primaryCount, pc2 = secondaryCount;
            fillUnknown(pc1, pc2);
            if (pc1 != pc2)
                fillUnknown(pc2, pc1);

            Log.println("Finished: " + primaryCount + " " + secondaryCount);
            // Move one piece from the primary to the secondary count.
            primaryCount--;
            secondaryCount++;

            close();
        } catch (Exception e) {
        }

        Log.println("Finished");
    }

    /**
     * Opens and zero-fills the files of both orders, sharing one file when the counts are equal.
     */
    private void openFiles(long bytesNeeded) {
        prepareFile(primaryCount, secondaryCount, bytesNeeded);
        if (primaryCount != secondaryCount)
            prepareFile(secondaryCount, primaryCount, bytesNeeded);
    }

    /**
     * Opens or creates the file for the pair, sets its length and writes zero bytes over all of
     * it, so every entry starts at 0.
     */
    private void prepareFile(int pc1, int pc2, long bytesNeeded) {
        try {
            if (files[pc1 - 1][pc2 - 1] == null) {
                String fileName = DATABASE_DIR + rules.getName()
                        + File.separator + rules.getName() + " " + Board3.height
                        + "x" + Board3.width + " " + pc1 + "-" + pc2 + " EGDB.txt";

                files[pc1 - 1][pc2 - 1] = new RandomAccessFile(fileName, "rw");
            }
            // setLength alone would keep the old bytes of an existing file, so the zero writes
            // below reset them.
            files[pc1 - 1][pc2 - 1].setLength(bytesNeeded);
            files[pc1 - 1][pc2 - 1].seek(0L);
            byte[] buffer = new byte[1024];
            long pos = bytesNeeded;
            do {
                // Writes 1024-byte chunks and a shorter last one; e.g. 2500 bytes are written as
                // 1024, 1024 and 452.
                int len = (1024L < pos) ? 1024 : (int) pos;
                files[pc1 - 1][pc2 - 1].write(buffer, 0, len);
                pos -= len;
            } while (pos > 0);
        } catch (Exception e) {
        }
    }

    /**
     * Full scan of one segment. Each canonical, unresolved index is searched and set when it has a
     * result, or added to list while it is below the cap. Returns true when no entry changed.
     */
    private boolean expandPages(int round, int pc1, int pc2, int segment,
            AbstractList<Long> list) {
        byte[][] boardConf = new byte[Board3.height][Board3.width];
        byte value;
        boolean restart = false;
        long lastI = 0;
        try {
            long length = segmentLengths[segment];
            PageBuffer buffer = null;
            for (long i = 0; i < length; i++) {
                // A fresh 65536-entry buffer starts at each page boundary.
                if ((i & PAGE_MASK) == 0)
                    buffer = new PageBuffer(files[pc1 - 1][pc2 - 1], (int) (i >> PAGE_BITS),
                            (int) (PAGE_MASK + 1));

                PageBuffer.clearBoard(boardConf);
                PositionIndex.fillBoard(boardConf, i, pc1, pc2);
                // An index is processed only if it is not greater than its rotated, plain and
                // mirrored indices. index2 and index3 start at -1, so once one test fails the
                // later ones fail too.
                long index1 = PositionIndex.indexOfRotated(boardConf, pc1, pc2);
                long index2 = -1, index3 = -1;
                if (i <= index1)
                    index2 = PositionIndex.indexOf(boardConf, pc1, pc2);
                if (i <= index2)
                    index3 = PositionIndex.indexOfMirrored(boardConf, pc1, pc2);
                if (i <= index3) {
                    // Highest canonical index seen, used to trim the segment in round 1.
                    lastI = i;
                    // Only entries still at 0 are searched; decided ones keep their value.
                    if ((value = buffer.get((int) (i & PAGE_MASK))) == 0) {
                        int score = search(round, boardConf);
                        if (score != 0) {
                            // Stored states are seen from the side that moved into the position.
                            if (score >= 10000)
                                value = loseState;
                            else if (score <= -10000)
                                value = winState;
                            else
                                value = drawState;
                            buffer.set((int) (i & PAGE_MASK), value);
                            restart = true;
                            updateCount++;
                        } else if (list.size() < MAX_LIST_SIZE) {
                            list.add(new Long(i));
                        }
                    }
                }
                // Writes the page back at its last offset or at the segment's end, before the next
                // index allocates a new buffer.
                if ((i != 0 && (i & PAGE_MASK) == PAGE_MASK) || i == length - 1) {
                    buffer.flush();
                }
            }

            // Round 1 cuts the segment just past the last canonical index and shrinks the file to
            // match; e.g. lastI 99 gives length 100 and 26 bytes. Later scans stop there.
            if (round == 1) {
                segmentLengths[segment] = lastI + 1;
                files[pc1 - 1][pc2 - 1].setLength(segmentLengths[segment] / 4 + 1);
            }
            Log.print(segmentLengths[segment] + " ");
        } catch (IOException e) {
            throw new Error("This is not normal");
        }
        // Returns false when any entry was set, meaning another round is needed.
        if (restart)
            return false;
        else
            return true;
    }

    /**
     * Rechecks only the listed indices and updates each one by reading its byte, OR-ing the new
     * code in and writing the byte back. Resolved indices are removed through the iterator, so the
     * list shrinks each round.
     */
    private boolean updateFromList(int round, int pc1, int pc2, int segment,
            AbstractList<Long> list) {
        byte[][] boardConf = new byte[Board3.height][Board3.width];
        int shift;
        byte actByte;
        int value;
        boolean restart = false;
        try {
            for (Iterator i = list.iterator(); i.hasNext();) {
                long index = ((Long) i.next()).longValue();
                // Picks the two-bit slot inside the byte; e.g. index 10 is byte 2, shift 2, bits 4
                // and 5.
                shift = (int) ((index) & 0x03);
                PageBuffer.clearBoard(boardConf);
                PositionIndex.fillBoard(boardConf, index, pc1, pc2);
                if ((value = search(round, boardConf)) != 0) {
                    // The OR in the next lines depends on this slot still being 0, which holds
                    // because listed indices were unresolved.
                    actByte = readSegment(index, pc1, pc2);
                    // Stored states are seen from the side that moved into the position.
                    if (value >= 10000)
                        actByte |= loseState << 2 * shift;
                    else if (value <= -10000)
                        actByte |= winState << 2 * shift;
                    else if (value == DRAW_VALUE)
                        actByte |= drawState << 2 * shift;
                    updateCount++;
                    // index / 4 is the byte that holds this entry.
                    files[pc1 - 1][pc2 - 1].seek(index / 4);
                    files[pc1 - 1][pc2 - 1].writeByte(actByte);
                    restart = true;

                    i.remove();
                }
            }

            Log.print(segmentLengths[segment] + " ");
        } catch (IOException e) {
            throw new Error("This is not normal");
        }
        if (restart)
            return false;
        else
            return true;
    }

    /**
     * Runs one round over both segments like the loop in main, but returns true when something
     * changed.
     */
    private boolean iterate(int round, int pc1, int pc2) {
        boolean unchanged = false;
        pageLists[pc2][pc1].clear();
        pageLists[pc1][pc2].clear();
        if (firstList != null && firstList.size() < MAX_LIST_SIZE)
            unchanged = updateFromList(round, pc1, pc2, 0, firstList);
        else {
            firstList = new LinkedList();
            unchanged = expandPages(round, pc1, pc2, 0, firstList);
        }

        pageLists[pc2][pc1].clear();
        pageLists[pc1][pc2].clear();
        if (pc1 != pc2) {
            if (secondList != null && secondList.size() < MAX_LIST_SIZE)
                unchanged &= updateFromList(round, pc2, pc1, 1, secondList);
            else {
                secondList = new LinkedList();
                pageLists[pc1][pc2].clear();
                pageLists[pc2][pc1].clear();
                unchanged &= expandPages(round, pc2, pc1, 1, secondList);
            }
        }
        Log.println(updateCount + "/" + (segmentLengths[0] + segmentLengths[1]));
        if (unchanged)
            return false;
        else
            return true;
    }

    /**
     * Returns the whole byte, which holds four entries.
     */
    private byte readSegment(long index, int pc1, int pc2) throws IOException {
        files[pc1 - 1][pc2 - 1].seek(index / 4);
        return files[pc1 - 1][pc2 - 1].readByte();
    }

    /**
     * Returns the two-bit code for an index. In memory mode it shifts the byte directly; e.g.
     * index 13 is byte 3, bits 2 and 3. Otherwise it searches the page list, moving a hit to the
     * front. On a miss it reloads the last page when the list is full, or adds a new page.
     */
    private byte lookupValue(long index, LinkedList<PageBuffer> pageList,
            int pc1, int pc2) throws IOException {
        if (inMemory)
            return (byte) (((inMemoryData[pc1 - 1][pc2 - 1][(int) (index >> 2)]) >>> ((int) ((index) & 0x03) << 1)) & 0x03);
        ListIterator<PageBuffer> iter = pageList.listIterator();
        PageBuffer p = null;
        int pageNumber = (int) (index >>> PAGE_BITS);
        while (iter.hasNext()) {
            if ((p = iter.next()).pageNumber() == pageNumber) {
                iter.remove();
                pageList.addFirst(p);
                return p.get((int) (index & PAGE_MASK));
            }
        }
        // Only get here if page is not in list.
        if (pageList.size() >= MAX_PAGES) {
            p = pageList.getLast();
            // The least recently used buffer is reloaded with the new page instead of allocating
            // another.
            p.load(files[pc1 - 1][pc2 - 1], pageNumber, (int) (PAGE_MASK + 1));
            pageList.removeLast();
        } else {
            p = new PageBuffer(files[pc1 - 1][pc2 - 1], pageNumber, (int) (PAGE_MASK + 1));
        }
        pageList.addFirst(p);
        return p.get((int) (index & PAGE_MASK));
    }

    /**
     * Scores the position for side 1 one move deep: 10000 win, -10000 loss, DRAW_VALUE draw, or 0
     * when an unresolved successor is the best found. Round 1 tests the position itself for a
     * terminal result and uses generateMoves, while later rounds skip that test and use
     * generateAllMoves.
     */
    private final int search(int round, byte[][] boardConf) throws IOException {
        board.loadCells(boardConf);
        board.reset(1);
        int value;
        int bestScore;
        int score;
        Move2 moves = null;
        boolean lastChance = true;

        // Check if already terminal.
        if (round > 1) {
            value = 0;
        } else {
            value = rules.evaluateTerminal(board, -1);
        }

        if (value == 0) {
            if ((moves = (round == 1) ? moveGenerator.generateMoves(board, 1)
                    : moveGenerator.generateAllMoves(board, 1)) == null)
                moves = new Move2();
            bestScore = -10000;
        } else {
            // A terminal position needs no moves; its score is clamped to the three stored levels.
            if (1 * value >= 10000)
                bestScore = 10000;
            else if (1 * value <= -10000)
                bestScore = -10000;
            else
                bestScore = DRAW_VALUE;
        }
        
        for (Move2 i = moves; i != null; i = i.next) {
            i.makeMove(board);
            // A successor that is not terminal takes its stored code, which getValue reads for the
            // side now to move.
            if ((score = rules.evaluateTerminal(board, 1)) == 0) {
                byte val = getValue(board);
                if (val == winState)
                    score = 10000;
                else if (val == loseState)
                    score = -10000;
                else if (val == drawState)
                    score = DRAW_VALUE;
            } else {
                if (1 * score >= 10000)
                    score = 10000;
                else if (1 * score <= -10000)
                    score = -10000;
                else
                    score = DRAW_VALUE;
            }
            i.undoMove(board);
            // Takes the maximum over moves and stops at the first win, since no score is higher.
            if (score > bestScore) {
                bestScore = score;
                if (score >= 10000)
                    break;
            }

            // In rounds after the first, once the list ends with a nonzero best, the result of
            // generateNoMoves is appended once and scored too.
            if (i.next == null && bestScore != 0 && round > 1 && lastChance) {
                lastChance = false;
                i.next = moveGenerator.generateNoMoves(board, 1);
            }

        }
        // Returns the move list to the generator unless it holds one entry or none.
        if (moves != null && moves.next != null)
            moveGenerator.recycleList(moves);
        return bestScore;
    }

    /**
     * Returns the database value for the given board.
     */
    public final byte getValue(Board3 board) throws IOException {
        // Counts minus one index files and inMemoryData; the page lists and lookups use the counts
        // themselves.
        int pc1 = board.minusPieceCount - 1, pc2 = board.plusPieceCount - 1;

        long candidate = 0, index;
        // With side 1 to move the cells are read as given; otherwise they are colour-negated below
        // and the count order is swapped, so both cases use the same tables.
        if (board.sideToMove == 1) {
            if (files[pc1][pc2] == null && inMemoryData[pc1][pc2] == null) {
                return 0;
            }
            // The smallest of the flipped, rotated, plain and mirrored indices selects the stored
            // entry.
            index = PositionIndex.indexOfFlipped(board.cells, board.minusPieceCount, board.plusPieceCount);
            if ((candidate = PositionIndex.indexOfRotated(board.cells, board.minusPieceCount, board.plusPieceCount)) < index)
                index = candidate;
            if ((candidate = PositionIndex.indexOf(board.cells, board.minusPieceCount, board.plusPieceCount)) < index)
                index = candidate;
            if ((candidate = PositionIndex.indexOfMirrored(board.cells, board.minusPieceCount, board.plusPieceCount)) < index)
                index = candidate;
            return lookupValue(index, pageLists[board.minusPieceCount][board.plusPieceCount], board.minusPieceCount, board.plusPieceCount);
        } 
		// Returns 0, read as unresolved by search, when no data exists for the swapped pair.
		if (files[pc2][pc1] == null && inMemoryData[pc2][pc1] == null) {
			return 0;
		}
		PageBuffer.copyNegated(board.cells, boardConf);
		index = PositionIndex.indexOfFlipped(boardConf, board.plusPieceCount, board.minusPieceCount);
		if ((candidate = PositionIndex.indexOfRotated(boardConf, board.plusPieceCount, board.minusPieceCount)) < index)
			index = candidate;
		if ((candidate = PositionIndex.indexOf(boardConf, board.plusPieceCount, board.minusPieceCount)) < index)
			index = candidate;
		if ((candidate = PositionIndex.indexOfMirrored(boardConf, board.plusPieceCount, board.minusPieceCount)) < index)
			index = candidate;
		return lookupValue(index, pageLists[board.plusPieceCount][board.minusPieceCount], board.plusPieceCount, board.minusPieceCount);
	}
    

    /**
     * Scans the game's directory and opens every matching file, copying its bytes into memory when
     * inMemory is set.
     */
    private void loadExistingFiles() {
        files = new RandomAccessFile[pageLists.length][pageLists.length];
        inMemoryData = new byte[pageLists.length][pageLists.length][];
        String[] fileNames;
        String dataFileDir = DATABASE_DIR + rules.getName() + File.separator;
        fileNames = new File(dataFileDir).list();
        // No database directory for this game.
        if (fileNames == null)
            return;
        // File names are expected as "<name> <h>x<w> <a>-<b> EGDB.txt". Only the height field is
        // compared with the game's size, and a and b are the piece counts, starting at 1. Other
        // files are skipped.
        for (int i = fileNames.length; --i >= 0;) {
            // File names are expected as "<name> <h>x<w> <a>-<b> EGDB.txt"; other names are
            // skipped.
            if (!fileNames[i].matches("\\S+ \\d+x\\d+ \\d+-\\d+ EGDB\\.txt"))
                continue;
            StringTokenizer str;
            str = new StringTokenizer(fileNames[i], " ");
            // The first token is the game name and is not checked.
            String size = str.nextToken();
            size = new StringTokenizer(str.nextToken(), "x").nextToken();
            int tempSize = Integer.parseInt(size);
            // Only the height field is compared with the game's board size.
            if (tempSize != rules.getBoardSize())
                continue;
            str = new StringTokenizer(str.nextToken(), "-");
            String firstCount = str.nextToken();
            String secondCount = str.nextToken();
            // Counts start at 1 in file names and at 0 in the arrays.
            int pc1 = Integer.parseInt(firstCount) - 1;
            int pc2 = Integer.parseInt(secondCount) - 1;

            try {
                files[pc1][pc2] = new RandomAccessFile(dataFileDir
                        + fileNames[i], "rw");
                if (inMemory) {
                    // Reads the whole file into an array of its length.
                    inMemoryData[pc1][pc2] = new byte[(int) files[pc1][pc2].length()];
                    files[pc1][pc2].read(inMemoryData[pc1][pc2]);
                }
            } catch (Exception e) {
                // On failure the pair has neither a file nor data, so getValue returns 0 for it.
                files[pc1][pc2] = null;
                inMemoryData[pc1][pc2] = null;
            }
        }
    }

    /**
     * Closes all file handles.
     */
    public final void close() {
        // Closes every open handle and nulls it, so later lookups only find pairs held in
        // inMemoryData.
        try {
            for (int i = files.length, j; --i >= 0;)
                for (j = files[i].length; --j >= 0;)
                    if (files[i][j] != null) {
                        files[i][j].close();
                        files[i][j] = null;
                    }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the file in 1024-byte blocks and sets each zero two-bit slot to drawState (3). Each
     * block is written back at the offset it came from. E.g. byte 0x06 keeps slots 0 and 1 and
     * becomes 0xF6.
     */
    private void fillUnknown(int pc1, int pc2) throws Exception {
        byte[] buffer = new byte[1024];
        int bytesRead, i;
        byte segment;
        long pos = 0;

        files[pc1 - 1][pc2 - 1].seek(0L);

        while ((bytesRead = files[pc1 - 1][pc2 - 1].read(buffer)) != -1) {

            for (i = 0; i < bytesRead; i++) {
                segment = buffer[i];
                if ((segment & 0x03) == 0)
                    segment |= 0x03;
                if (((segment >>> 2) & 0x03) == 0)
                    segment |= 0x0C;
                if (((segment >>> 4) & 0x03) == 0)
                    segment |= 0x30;
                if (((segment >>> 6) & 0x03) == 0)
                    segment |= 0xC0;

                buffer[i] = segment;
            }

            // write back
            files[pc1 - 1][pc2 - 1].seek(pos);
            files[pc1 - 1][pc2 - 1].write(buffer, 0, bytesRead);

            pos += bytesRead;
        }
    }

    /**
     * Fills both orders of the pair, once when the counts are equal.
     */
    private void fillBoth(int pc1, int pc2) throws Exception {
        fillUnknown(pc1, pc2);
        if (pc1 != pc2)
            fillUnknown(pc2, pc1);
    }

    /**
     * Closes any handles still open when the object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

}
