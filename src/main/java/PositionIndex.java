import java.util.ArrayList;
import java.util.Arrays;

/**
 * Maps boards of 1, -1 and 0 cells to long indices and back, so positions with a given piece count
 * are numbered from 0 without gaps. Each index method visits cells in ascending cell number under
 * its own numbering: bottom row first, mirrored columns, rotated 180 degrees, or top row first.
 * fillBoard inverts the top-row-first numbering. All of the arithmetic reads binomialTable, which
 * the static block fills from binomial's lazily grown Pascal triangle.
 */
public final class PositionIndex {

    // Ranks and unranks board positions with binomial coefficients: the set of occupied
    // cells and the ordering of the two piece types among them each get an index, and
    // both are combined into one position index.

    public static long indexOf(byte[][] space, int wS, int bS) {
        // Only wS + bS is used, and it must equal the number of nonzero cells, because it selects
        // the block size C(cellCount, targetCount). The k-th occupied cell (k from 0) adds C(pos,
        // k+1). The k-th occupied cell that holds 1 adds C(k, m+1), where m counts the earlier 1
        // cells.
        int targetCount = wS + bS;
        long positionIndex = 0, orderIndex = 0;
        int occupiedCount = 0, orderedCount = 0;
        for (int i = Board3.height; --i >= 0; ) {
            byte[] row = space[i];
            for (int j = 0; j < Board3.width; j++) {
                if (row[j] != 0) {
                    int pos = Board3.width * (Board3.height - 1 - i) + j;
                    positionIndex += binomialTable[pos][occupiedCount + 1];
                    if (row[j] == 1) {
                        orderIndex += binomialTable[occupiedCount][orderedCount + 1];
                        orderedCount++;
                    }
                    occupiedCount++;
                }
            }
        }

        int cellCount = Board3.cellCount;
        // Example: cells 2 and 5 occupied, with only cell 5 holding 1. Then positionIndex = C(2,1)
        // + C(5,2) = 12 and orderIndex = C(1,1) = 1, so the result is 12 + C(cellCount, 2). Counts
        // must stay inside the table's 65 rows and 24 columns.
        return positionIndex + binomialTable[cellCount][targetCount] * orderIndex;
    }

    public static long indexOfMirrored(byte[][] space, int wS, int bS) {
        int targetCount = wS + bS;
        long positionIndex = 0, orderIndex = 0;
        int occupiedCount = 0, orderedCount = 0;
        for (int i = Board3.height; --i >= 0; ) {
            byte[] row = space[i];
            // Columns run right to left, so the mirrored number width-1-j still rises within a
            // row, and the rank needs cells in ascending order.
            for (int j = Board3.width; --j >= 0; ) {
                if (row[j] != 0) {
                    int pos = Board3.width * (Board3.height - 1 - i) + Board3.width - 1 - j;
                    positionIndex += binomialTable[pos][occupiedCount + 1];
                    if (row[j] == 1) {
                        orderIndex += binomialTable[occupiedCount][orderedCount + 1];
                        orderedCount++;
                    }
                    occupiedCount++;
                }
            }
        }

        int cellCount = Board3.cellCount;
        return positionIndex + binomialTable[cellCount][targetCount] * orderIndex;
    }

    public static long indexOfRotated(byte[][] space, int wS, int bS) {
        int targetCount = wS + bS;
        long positionIndex = 0, orderIndex = 0;
        int occupiedCount = 0, orderedCount = 0;
        // Rows from top to bottom with reversed columns give the 180-degree rotation of indexOf's
        // numbering, again visited in ascending order.
        for (int i = 0; i < Board3.height; i++) {
            byte[] row = space[i];
            for (int j = Board3.width; --j >= 0; ) {
                if (row[j] != 0) {
                    int pos = Board3.width * i + Board3.width - 1 - j;
                    positionIndex += binomialTable[pos][occupiedCount + 1];
                    if (row[j] == 1) {
                        orderIndex += binomialTable[occupiedCount][orderedCount + 1];
                        orderedCount++;
                    }
                    occupiedCount++;
                }
            }
        }

        int cellCount = Board3.cellCount;
        return positionIndex + binomialTable[cellCount][targetCount] * orderIndex;
    }

    private static long indexOfBlack(byte[][] space, int wS, int bS) {
        int targetCount = wS + bS;
        long positionIndex = 0, orderIndex = 0;
        int occupiedCount = 0, orderedCount = 0;
        for (int i = 0; i < Board3.height; i++) {
            byte[] row = space[i];
            for (int j = 0; j < Board3.width; j++) {
                if (row[j] != 0) {
                    int pos = Board3.width * i + j;
                    positionIndex += binomialTable[pos][occupiedCount + 1];
                    // This uses the same top-row-first numbering as indexOfFlipped, but the
                    // ordering part marks the -1 cells instead of the 1 cells.
                    if (row[j] == -1) {
                        orderIndex += binomialTable[occupiedCount][orderedCount + 1];
                        orderedCount++;
                    }
                    occupiedCount++;
                }
            }
        }

        int cellCount = Board3.cellCount;
        return positionIndex + binomialTable[cellCount][targetCount] * orderIndex;
    }

    public static long indexOfFlipped(byte[][] space, int wS, int bS) {
        int targetCount = wS + bS;
        long positionIndex = 0, orderIndex = 0;
        int occupiedCount = 0, orderedCount = 0;
        for (int i = 0; i < Board3.height; i++) {
            byte[] row = space[i];
            for (int j = 0; j < Board3.width; j++) {
                if (row[j] != 0) {
                    int pos = Board3.width * i + j;
                    positionIndex += binomialTable[pos][occupiedCount + 1];
                    if (row[j] == 1) {
                        orderIndex += binomialTable[occupiedCount][orderedCount + 1];
                        orderedCount++;
                    }
                    occupiedCount++;
                }
            }
        }

        int cellCount = Board3.cellCount;
        return positionIndex + binomialTable[cellCount][targetCount] * orderIndex;
    }

    private static long indexOfBoard(byte[][] space) {
        // wS tallies -1 cells and bS tallies 1 cells; indexOfFlipped uses only their sum, so the
        // split does not change the result.
        int wS = 0, bS = 0;
        for (int i = Board3.height; --i >= 0; ) {
            byte[] row = space[i];
            for (int j = Board3.width; --j >= 0; ) {
                byte cell;
                if ((cell = row[j]) == -1) {
                    wS++;
                } else if (cell == 1) {
                    bS++;
                }
            }
        }
        return indexOfFlipped(space, wS, bS);
    }

    /**
     * Inverts indexOfFlipped, with bS as the number of 1 cells. The index is split into an order
     * rank (the quotient) and a set rank (the remainder). board should be zeroed, as
     * boardFromIndex supplies it, because a 1 already present at an occupied cell stays 1 and
     * unoccupied cells are never written.
     */
    public static void fillBoard(byte[][] board, long index, int wS, int bS) {
        int boardSize = Board3.cellCount;
        int targetCount = wS + bS;

        long possiblePositions = binomialTable[boardSize][targetCount];

        long orderIndex = index / possiblePositions;
        long position = index % possiblePositions;

        // With the numbers from indexOf's example: remainder 12 unranks to cells [2, 5], and order
        // rank 1 with one marked piece unranks to slot [1]. So cell 5 becomes 1 and cell 2 becomes
        // -1.
        byte[] positions = unrankPositions(position, targetCount, boardSize);
        byte[] ordering = unrankPositions(orderIndex, bS, targetCount);

        for (int i = bS; --i >= 0; ) {
            board[positions[ordering[i]] / Board3.width][positions[ordering[i]] % Board3.width] = 1;
        }
        for (int i = targetCount; --i >= 0; ) {
            int row = positions[i] / Board3.width;
            int col = positions[i] % Board3.width;
            if (board[row][col] != 1) {
                board[row][col] = -1;
            }
        }
    }

    private static byte[][] boardFromIndex(long index, int wS, int bS) {
        byte[][] board = new byte[Board3.height][Board3.width];
        fillBoard(board, index, wS, bS);
        return board;
    }

    /**
     * Greedy inverse of the combinatorial rank. For i from the piece count down to 1, it takes the
     * largest c with C(c, i) <= index, subtracts C(c, i) and continues below c, so the positions
     * come out ascending. Example: index 12 with two pieces gives 5, since C(5,2) = 10 <= 12 < 15;
     * the remainder 2 then gives C(2,1), so the result is [2, 5]. Zero pieces gives an empty
     * array.
     */
    private static byte[] unrankPositions(long index, int numberofPieces, int boardSize) {
        byte currentGuess = (byte) (boardSize - 1);
        byte[] positions = new byte[numberofPieces];
        for (int i = numberofPieces; i > 0; i--) {
            while (PositionIndex.binomialTable[currentGuess][i] > index) {
                currentGuess--;
            }
            positions[i - 1] = currentGuess;
            index -= PositionIndex.binomialTable[currentGuess][i];
            currentGuess--;
        }
        return positions;
    }

    /**
     * This must stay declared above the static block: static initializers run in textual order,
     * and binomial reads this list while the block fills binomialTable.
     */
    private static ArrayList binomialRows = new ArrayList();

    private static final long[][] binomialTable;

    static {
        // The descending loops make the first call binomial(64, 23), which grows the Pascal rows
        // to 64 in one pass; later calls only read the cache. Every entry up to row 64 fits in a
        // long.
        binomialTable = new long[65][24];
        for (int i = binomialTable.length; --i >= 0; ) {
            for (int j = binomialTable[0].length; --j >= 0; ) {
                binomialTable[i][j] = binomial(i, j);
            }
        }
    }

    private static final long binomialTable(int n, int m) {
        return binomialTable[n][m];
    }

    public static long positionCount(int boardSize, int wS, int bS) {
        return PositionIndex.binomial(boardSize, wS + bS) * PositionIndex.binomial(wS + bS, bS);
    }

    private static long binomial(int n, int m) {
        // Any n <= 0 returns 0, so C(0,0) is 0 here, and m above n or below 0 is also 0. The m ==
        // 1 and m == n-1 cases skip the cache.
        if (n <= 0 || n < m || m < 0) {
            return 0;
        } else if (m == 0 || m == n) {
            return 1;
        } else if (m == 1 || m == n - 1) {
            return n;
        }
        if (n >= binomialRows.size()) {
            // Cache miss - calculate range
            Long one = new Long(1);
            // Rows are appended in order, each built from the row above it, so that row is always
            // cached before it is read.
            for (int size = binomialRows.size(); size <= n; size++) {
                ArrayList list = new ArrayList();
                list.add(one);
                for (int i1 = 1; i1 < size; i1++) {
                    list.add(new Long(cachedBinomial(size - 1, i1 - 1) + cachedBinomial(size - 1, i1)));
                }
                list.add(one);
                binomialRows.add(list);
            }
        }
        return cachedBinomial(n, m);
    }

    private static long cachedBinomial(int n, int m) {
        if (n >= binomialRows.size()) {
            return 0;
        }
        ArrayList v = ((ArrayList) binomialRows.get(n));
        if (m >= v.size()) {
            return 0;
        }
        return ((Long) v.get(m)).longValue();
    }

    private static void ensureBinomialRows(int n) {
        Long one = new Long(1);
        for (int i = binomialRows.size(); i <= n; i++) {
            ArrayList v;
            (v = new ArrayList()).add(one);
            for (int j = 1; j < i; j++) {
                v.add(new Long(cachedBinomial(i - 1, j - 1) + cachedBinomial(i - 1, j)));
            }
            v.add(one);
            binomialRows.add(v);
        }
    }

    private static ArrayList[][] orderingTable;

    /**
     * For i unmarked and j marked slots (1 to max each), it unranks every rank k below C(i+j, j),
     * reverses the slots (l becomes i+j-1-l), re-ranks the result and stores an entry at
     * [i-1][j-1]. A rank whose mirror is not smaller gets the next counter value; otherwise the
     * entry holds the mirror's rank. Example with i = j = 1: rank 0 mirrors to rank 1 and gets
     * counter 0, and rank 1 mirrors to rank 0 and stores 0.
     */
    private static void buildOrderings(int wP, int bP) {
        int max = wP;
        if (bP > wP) {
            max = bP;
        }
        orderingTable = new ArrayList[max][max];

        for (int i = 1; i < max + 1; i++) {
            for (int j = 1; j < max + 1; j++) {
                int counter = 0;
                orderingTable[i - 1][j - 1] = new ArrayList();
                long maxIndex = PositionIndex.binomial(i + j, j);
                double mirrorPoint = (double) (i + j - 1) / 2;
                for (int k = 0; k < maxIndex; k++) {
                    byte[] ordering = unrankPositions(k, j, (byte) (i + j));
                    byte[] mirrorOrdering = new byte[ordering.length];
                    for (int l = 0; l < ordering.length; l++) {
                        mirrorOrdering[l] = (byte) (ordering[l] + 2 * (mirrorPoint - ordering[l]));
                    }
                    // The mirrored slots come out descending, so they are sorted before they are
                    // re-ranked.
                    Arrays.sort(mirrorOrdering);
                    long mirrorIndex = 0;
                    for (int l = 0; l < ordering.length; l++) {
                        mirrorIndex += PositionIndex.binomial(mirrorOrdering[l], l + 1);
                    }
                    if (mirrorIndex >= k) {
                        orderingTable[i - 1][j - 1].add(new Long(counter));
                        counter++;
                    } else {
                        orderingTable[i - 1][j - 1].add(new Long(mirrorIndex));
                    }
                }
            }
        }
    }
}
