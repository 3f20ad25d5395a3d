/**
 * Scores a 6×6 position from side +1's view. evaluateFeatures values each side from weighted
 * cells, spread over lines and a centre-square pattern; evaluate subtracts the two, adds terms for
 * which sides still hold rows and columns 1–4, a clamped sum of precomputed line tables, a
 * side-to-move bonus and nextRandom(), then clamps to ±9000. Side values and full scores share one
 * 65536-slot cache keyed by board.hashSide1, board.hashSide2 and board.hash. The static
 * initialiser fixes the board at 6×6 and fills the line tables from moves generated on single-row
 * placements.
 */
public class SurakartaEvaluator extends Evaluator
{
    /**
     * Alias of patternDatabase: table k scores lines of k+2 cells and has 1 << (k+8) entries.
     */
    private static final short[][] mobilityTable;
    /**
     * Table for six-cell lines, indexed by one side's 6 bits plus the other's 6 bits shifted up by
     * 6.
     */
    private static final short[] valueTable;
    private static final short[][] patternDatabase;

    private final static int SIDE_INDEX = 4;
    private final static int CENTER_INDEX = 5;

    private static int bitCountTable[] = new int[1 << 6];

    /**
     * Each slot keeps the hash bits above 16 and value+10000 in the low 16 bits.
     */
    private final long[] transpositionTable = new long[65536];

    private final static int ZERO_INDEX = 0;
    private final static int BIT_MASK = 63;

    static
    {
        long hulp;
        hulp = System.currentTimeMillis();

        patternDatabase = new short[5][];
        // The shared dimensions are set before the generator and board exist; masks and table
        // sizes here assume six columns.
        Board3.setDimensions(6, 6);
        MoveGenerator2 gen = new MoveGenerator2();

        for (int i = 1; i < 6; i++)
            patternDatabase[i - 1] = new short[1 << (i + 7)];

        Board3 board = new Board3(gen, new SurakartaGame());
        // Tries all 12-bit patterns; updatePatternTable reads the low 6 bits as one side's pieces
        // and the high 6 as the other's, and Board3.isSpanEmpty decides which are scored.
        for (int i = 4096; --i >= 0; )
        {
            if (!Board3.isSpanEmpty(i, 6)) continue;

            board.clearCells();
            byte[] row = board.cells[0];
            for (int col = 6; --col >= 0; )
                row[col] = Board3.pieceAt(i, col, 6);

            board.reset(1);
            updatePatternTable(gen.generateMoves(board, 1), i, 1);
            updatePatternTable(gen.generateMoves(board, -1), i, -1);
        }

        Log.println("Surakarta Eval Time: " + (System.currentTimeMillis() - hulp));
        Log.println("6");
        mobilityTable = patternDatabase;
        valueTable = patternDatabase[4];
        hulp = System.currentTimeMillis();
        Log.println("PatternDatabase Time: " + (System.currentTimeMillis() - hulp));

        // build counting bits lookup table
        for (int i = bitCountTable.length; --i >= 0; ) bitCountTable[i] = countBits(i);
    }

    private final int[] pieceWeights = {3,10,10,10,10,3,10,11,10,10,11,10,10,10,10,10,10,10,10,10,10,10,10,10,10,11,10,10,11,10,3,10,10,10,10,3};

    private static final int FIVE = 5;

    private final static int[] constructTable;

    static
    {
        // Index bits 0–1 are the centre cells of row 2, bits 2–3 those of row 3: one piece scores
        // 5, a diagonal pair (6 or 9) 10, a row or column pair 5, the full square -5, three or
        // none 0.
        constructTable = new int[1 << (2 + 2)];
        constructTable[1] = FIVE;
        constructTable[2] = FIVE;
        constructTable[3] = FIVE;
        constructTable[4] = FIVE;
        constructTable[5] = FIVE;
        constructTable[6] = 10;

        constructTable[8] = FIVE;
        constructTable[9] = 10;
        constructTable[10] = FIVE;

        constructTable[12] = FIVE;
        constructTable[15] = -FIVE;

    }

    private final static int NEGATIVE_FIVE = -FIVE;
    private final static int TEN = 10;

    public SurakartaEvaluator()
    {
        // clear transposition table
        for (int i = transpositionTable.length; --i >= 0; )
            transpositionTable[i] = 11111111;

        // By feature index: 0 cell value, 1 line-table sum, 2 side to move, 3 line occupancy, 4
        // spread, 5 distance, 6 centre square; FIVE >> 1 gives 2.
        weights = new double[]{TEN, FIVE, TEN, TEN, TEN, FIVE >> 1, TEN};
        features = new double[weights.length];

    }

    // the low 16 bits of the hash select the slot, the remaining bits are kept as lock next to the value
    private void storeEntry(long hashValue, int value)
    {
        // Values must stay within -10000..55535 for value+10000 to fit 16 bits; a score of -9000
        // is stored as 1000.
        transpositionTable[(int) (hashValue & 65535L)] =
                (hashValue & ~65535L) | (value + 10000);
    }

    private int lookupEntry(long hashValue)
    {
        long value;
        // A hit needs the stored bits above 16 to match the hash's; the low 16 hash bits already
        // picked the slot.
        if ((value = transpositionTable[(int) (hashValue & 65535L)]) >> 16
                == hashValue >> 16)
            return (int) (value & 65535) - 10000;
        else return 11111111;
    }

    @Override
    public final int evaluate(Board3 board, int lastturn)
    {
        if (tracing)
            for (int k = features.length; --k >= 0; )
                features[k] = 0;

        int eval;
        if ((eval = lookupEntry(board.hash)) != 11111111 && !tracing) return eval;

        int staticValue_B;
        // The empty statement keeps a cached side value; otherwise the side is evaluated and
        // stored under its own hash.
        if ((staticValue_B = lookupEntry(board.hashSide1)) != 11111111 && !tracing) ;
        else
        {
            staticValue_B = evaluateFeatures(board, board.plusPieces, board.plusPieceCount, 1);
            storeEntry(board.hashSide1, staticValue_B);
        }

        int staticValue_R;
        if ((staticValue_R = lookupEntry(board.hashSide2)) != 11111111 && !tracing) ;
        else
        {
            staticValue_R = evaluateFeatures(board, board.minusPieces, board.minusPieceCount, -1);
            storeEntry(board.hashSide2, staticValue_R);
        }

        int lines = 0;
        int[] Horizontal_Bit_Lines = board.rowBits;
        int[] Vertical_Bit_Lines = board.colBits;

        // Low 6 bits of each line mask hold one side's pieces (BIT_MASK is 63); the bits above
        // width hold the other side's.
        int blueB = (Vertical_Bit_Lines[1] & BIT_MASK)
                | (Vertical_Bit_Lines[4] & BIT_MASK)
                | (Horizontal_Bit_Lines[1] & BIT_MASK)
                | (Horizontal_Bit_Lines[4] & BIT_MASK);
        int blueW = (Vertical_Bit_Lines[1] >>> Board3.width)
                | (Vertical_Bit_Lines[4] >>> Board3.width)
                | (Horizontal_Bit_Lines[1] >>> Board3.width)
                | (Horizontal_Bit_Lines[4] >>> Board3.width);

        int greenB = (Vertical_Bit_Lines[2] & BIT_MASK)
                | (Vertical_Bit_Lines[3] & BIT_MASK)
                | (Horizontal_Bit_Lines[2] & BIT_MASK)
                | (Horizontal_Bit_Lines[3] & BIT_MASK);
        int greenW = (Vertical_Bit_Lines[2] >>> Board3.width)
                | (Vertical_Bit_Lines[3] >>> Board3.width)
                | (Horizontal_Bit_Lines[2] >>> Board3.width)
                | (Horizontal_Bit_Lines[3] >>> Board3.width);

        int side = board.sideToMove;

        // score which side still occupies the inner and outer circuit lines
        if (greenB == 0 || greenW == 0 || blueB == 0 || blueW == 0)
        {
            // Tested as greenB, greenW, blueB, blueW: patterns 0011 and 1100 match no branch and
            // keep lines at 0; no +1 piece here while -1 holds both groups gives -500.
            if (greenB == 0 && greenW == 0 && blueB == 0 && blueW == 0)
                lines = (side == 1 ? 500 : -500);
            else if (greenB == 0 && greenW == 0 && blueB == 0 && blueW != 0)
                lines = -500;
            else if (greenB == 0 && greenW == 0 && blueB != 0 && blueW == 0)
                lines = 500;
            else if (greenB == 0 && greenW != 0 && blueB == 0 && blueW == 0)
                lines = (side == -1 ? -500 : 15);
            else if (greenB == 0 && greenW != 0 && blueB == 0 && blueW != 0)
                lines = -500;
            else if (greenB == 0 && greenW != 0 && blueB != 0 && blueW == 0)
                lines = 15;
            else if (greenB == 0 && greenW != 0 && blueB != 0 && blueW != 0)
                lines = -25;
            else if (greenB != 0 && greenW == 0 && blueB == 0 && blueW == 0)
                lines = (side == 1 ? 500 : -15);
            else if (greenB != 0 && greenW == 0 && blueB == 0 && blueW != 0)
                lines = -15;
            else if (greenB != 0 && greenW == 0 && blueB != 0 && blueW == 0)
                lines = 500;
            else if (greenB != 0 && greenW == 0 && blueB != 0 && blueW != 0)
                lines = 25;
            else if (greenB != 0 && greenW != 0 && blueB == 0 && blueW != 0)
                lines = -40;
            else if (greenB != 0 && greenW != 0 && blueB != 0 && blueW == 0)
                lines = 40;
        }

        int[] rowBits = board.rowBits;
        int[] colBits = board.colBits;
        int[] antiDiagBits = board.antiDiagBits;
        int[] diagBits = board.diagBits;

        int sum = valueTable[diagBits[0]]
                + valueTable[antiDiagBits[Board3.maxCol]];

        int k = Board3.maxCol;
        while (--k > ZERO_INDEX)
            sum += valueTable[rowBits[k]]
                    + valueTable[colBits[k]]
                    + mobilityTable[k - 1][antiDiagBits[k]]
                    + mobilityTable[4 - k][diagBits[k]];


        // Diagonal indices 9 down to width reuse the short tables from index 0 upward, so they
        // mirror the lengths covered in the loop above.
        int horigin = 0;
        k = 10;
        while (--k >= Board3.width)
            sum += mobilityTable[horigin][antiDiagBits[k]]
                    + mobilityTable[horigin++][diagBits[k]];

        // Shift binds looser than addition, so the four border lines are summed and halved
        // together: 9 adds 4 and -5 adds -3, as >> rounds down.
        int clamped = sum
                + (valueTable[rowBits[Board3.maxCol]]
                + valueTable[colBits[Board3.maxCol]]
                + valueTable[rowBits[0]]
                + valueTable[colBits[0]] >> 1);

        if (clamped > 50) clamped = 50;
        else if (clamped < -50) clamped = -50;

        features[1] = clamped;

        // With weight 10 this adds 150 unless -1 is to move, then subtracts 150.
        features[2] = side == -1 ? -15 : 15;

        features[3] = lines;

        // Side values arrive already weighted; the weighted sum is truncated to int before
        // nextRandom() is added.
        int score = staticValue_B - staticValue_R
                + ((int) (weights[1] * features[1]
                + weights[2] * features[2] + weights[3] * features[3]) + nextRandom());

        // The ±9000 clamp keeps the score within what storeEntry packs into 16 bits.
        if (score > 9000)
            score = 9000;
        else if (score < -9000)
            score = -9000;

        // The cached score includes the random term, so a later hit on this hash returns the same
        // value.
        storeEntry(board.hash, score);

        return score;

    }

    private int evaluateFeatures(Board3 board, Piece[] pieces, int pieceCount, int side)
    {

        int value = 0;
        for (int k = pieceCount; --k >= 0; )
        {
            Piece piece = pieces[k];
            // One weight per cell of the 6×6 grid: corners 3, the four cells diagonally inside
            // them 11, all others 10; piece.index must lie in 0..35.
            value += TEN * pieceWeights[piece.index];
        }

        // The divisor is at least 1 and the numerator 0, so distance is 0 for any piece count.
        int distance = 0 / (1 + (pieceCount * pieceCount >> 1));

        int[] Horizontal_Bit_Lines = board.rowBits;

        int construct;
        // The floor of 2 bounds the divisor below, so distribution is at most 12.5 per piece.
        int max = 2;

        if (side == 1)
        {
            int j = 6;
            int count;
            while (--j >= 0)
            {
                // Side 1's pieces are the low 6 bits of each line; the fullest row or column sets
                // max.
                if ((count = bitCountTable[board.rowBits[j] & BIT_MASK]) > max)
                    max = count;
                if ((count = bitCountTable[board.colBits[j] & BIT_MASK]) > max)
                    max = count;
            }

            // Bits 2 and 3 are the centre columns of rows 2 and 3; side -1 reads them at bits 8
            // and 9.
            construct = constructTable[(Horizontal_Bit_Lines[2] >> 2 & 3)
                    | ((Horizontal_Bit_Lines[3] >> 2 & 3) << 2)];
        }
        else
        {
            int j = 6;
            int count;
            while (--j >= 0)
            {
                // Shifting by 6 leaves side -1's bits, which must stay below 64 to index
                // bitCountTable.
                if ((count = bitCountTable[board.rowBits[j] >> 6]) > max)
                    max = count;
                if ((count = bitCountTable[board.colBits[j] >> 6]) > max)
                    max = count;
            }

            construct = constructTable[(Horizontal_Bit_Lines[2] >> 8 & 3)
                    | ((Horizontal_Bit_Lines[3] >> 8 & 3) << 2)];
        }

        // Pieces spread over more lines raise this: 12 pieces with at most 4 on any line give 75.
        float distribution = (25f * pieceCount) / max;

        if (tracing)
        {
            features[0] += side * value;
            features[SIDE_INDEX + 0] += side * distribution;
            features[SIDE_INDEX + 1] += side * distance;
            features[SIDE_INDEX + 2] += side * construct;
        }

        return (int) (weights[0] * value
                + weights[SIDE_INDEX + 0] * distribution
                + distance * weights[SIDE_INDEX + 1]
                + construct * weights[SIDE_INDEX + 2]);
    }

    /**
     * Computes the same clamped line-table sum as evaluate, border lines halved, and stores it in
     * features[1] instead of returning it.
     */
    private void evaluateMobility(Board3 board)
    {
        int[] Horizontal_Bit_Lines = board.rowBits;
        int[] Vertical_Bit_Lines = board.colBits;

        int[] SWNE_Bit_Lines = board.antiDiagBits;
        int[] SENW_Bit_Lines = board.diagBits;

        int mobility = valueTable[SENW_Bit_Lines[0]]
                + valueTable[SWNE_Bit_Lines[Board3.maxCol]];

        int k = Board3.maxCol;
        while (--k > ZERO_INDEX)
            mobility += valueTable[Horizontal_Bit_Lines[k]]
                    + valueTable[Vertical_Bit_Lines[k]]
                    + mobilityTable[k - 1][SWNE_Bit_Lines[k]]
                    + mobilityTable[4 - k][SENW_Bit_Lines[k]];

        int horigin = 0;
        for (k = 10; --k >= Board3.width; )
            mobility += mobilityTable[horigin][SWNE_Bit_Lines[k]]
                    + mobilityTable[horigin++][SENW_Bit_Lines[k]];

        mobility += valueTable[Horizontal_Bit_Lines[Board3.maxCol]]
                + valueTable[Vertical_Bit_Lines[Board3.maxCol]]
                + valueTable[Horizontal_Bit_Lines[0]]
                + valueTable[Vertical_Bit_Lines[0]] >> 1;

        if (mobility > 50) mobility = 50;
        else if (mobility < -50) mobility = -50;
        features[1] = mobility;
    }

    // parallel bit count
    private static int countBits(int x)
    {
        // Adds neighbouring counts in widening groups; for 45 (101101) the pair counts are 1, 2
        // and 1, summing to 4.
        x = (x >>> 1 & 0x55555555) + (x & 0x55555555);
        x = (x >>> 2 & 0x33333333) + (x & 0x33333333);
        x = (x >>> 4 & 0x0F0F0F0F) + (x & 0x0F0F0F0F);
        x = (x >>> 8 & 0x00FF00FF) + (x & 0x00FF00FF);
        x = (x >>> 16 & 0x0000FFFF) + (x & 0x0000FFFF);
        return x;
    }

    // adds a bonus per side for the capturing moves found on a single line pattern
    private static void updatePatternTable(
            Move2 move_list,
            int pattern,
            int side)
    {
        // Table k takes only patterns whose halves are both below 1 << (k+2), so pattern stays
        // below its size 1 << (k+8).
        int k = 5;
        while (--k >= 0)
        {
            int capteller = 0;
            int b_stones = pattern & BIT_MASK;
            int r_stones = pattern >> 6;
            if (b_stones < (1 << k + 2) && r_stones < (1 << k + 2))
            {
                Move2 move = move_list;
                while (move != null)
                {
                    // A move counts if it starts and ends on row 0 within column k+1, twice if it
                    // lands strictly inside: with k = 3, column 2 adds 2 and column 4 adds 1.
                    if (move.fromRow == 0
                            && move.toRow == 0
                            && move.toCol <= k + 1)
                    {
                        capteller++;
                        if (move.toCol > 0
                                && move.toCol < (k + 1))
                            capteller++;
                    }
                    move = move.next;
                }
                // Both sides' calls add into the same entry with opposite signs.
                patternDatabase[k][pattern] +=
                        FIVE * side * capteller;
            }
        }
    }

}
