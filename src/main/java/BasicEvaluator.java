/**
 * Scores a position for black (the plus pieces, value 1 in cells), where a positive result favours
 * black. evaluate first tries a 65536-slot cache keyed by board.hash. It then ranks each side's
 * best promotion threat and returns ±5000 outright when one side's is higher. Otherwise it adds
 * per-side column-run penalties from scoreColumns (each cached under its own side hash), a
 * near-promotion term from scoreNearPromotion, a 200-per-piece material term and nextRandom(),
 * then clamps the total to ±9500 and caches it. With tracing set, every cache read is ignored and
 * the weighted terms are left in features.
 */
public class BasicEvaluator extends Evaluator {
    /**
     * One slot per low 16 bits of a key. board.hash, hashSide1 and hashSide2 all share this table,
     * so a store under one key replaces whatever any key left in that slot.
     */
    private final long[] hashTable = new long[1<<16];
    
    /**
     * Penalty indexed by the length of a run of adjacent columns with no own piece, so a run of 3
     * costs 150. Entries exist for run lengths 0 to 9.
     */
    private static final int[] runScores
            = new int[] { 0, 25, 75, 150, 200, 250, 300, 350, 400, 450 };
    /**
     * Selects the low eight bits of a colBits entry, which is the part scoreColumns reads for side
     * 1.
     */
    private static final int byteMask = 255;
    
    // for hashed score values
    private void storeScore(long HashValue, int value) {
        // The slot keeps the key's top 48 bits as a check tag and value+10000 in the low 16 bits.
        // The offset makes any score in -10000..55535 non-negative, and evaluate's ±9500 clamp
        // keeps its stores inside that range.
        hashTable[(int) (HashValue & 0xFFFF)] =
                ((HashValue & 0xFFFFFFFFFFFF0000L) |
                        (value+10000));
    }
    
    /**
     * A hit needs the stored tag to equal the key's bits above 16, so a slot last written by a
     * different key with the same low bits reads as a miss. A miss returns 11111111, which no hit
     * can produce because decoded hits lie in -10000..55535.
     */
    private int lookupScore(long HashValue) {
        long value;
        if (((value=hashTable[(int) (HashValue & 0xFFFFL)])>>16) ==
                (HashValue>>16))
            return (int) (value & 0xFFFF) -10000;
        else
            return 11111111;
    }
    
    public BasicEvaluator() {
        // Fills every slot with the miss value before any lookup can happen.
        for (int i = 1<<16; --i >= 0;)
            hashTable[i] = 11111111;
        
        // Only weights 0, 1 and 3 are read here. The other entries just size the features array.
        this.weights = new double[] {
                1.0,	// Black has more pieces
                1.0,	// Black has stronger threats
                1.0,	// unused
                1.0,	// runs of empty columns
                0.5,	// unused
                1.0,	// unused
                1.0 		// unused
        };
        
        // One entry per weight. evaluate writes indexes 0 and 1, and scoreColumns adds into 2 and
        // 3.
        this.features = new double[this.weights.length];
    }
    
    @Override
    public final int evaluate(Board3 board, int lastTurn) {
        // Zeroing is needed because scoreColumns adds into features rather than assigning, so
        // stale terms from an earlier position would otherwise remain.
        if (tracing)
            for (int i = features.length; --i >= 0;)
                features[i] = 0;  // reset each time
            
            // Despite the indentation, only the reset loop above depends on tracing; everything
            // from here runs on each call.
            int eval;
            
            // check hash table, unless feature collection is turned on
            if ((eval = lookupScore(board.hash)) != 11111111 &&
                    !tracing) {
                return eval;
            }
            else {
                // Highest threat level over all plus pieces, from 0 to 4. The scan stops early
                // once a 4 is found, since nothing ranks higher.
                int blackThreats = 0;
                Piece[] plusL = board.plusPieces;
                for (int plusLeft = board.plusPieceCount; --plusLeft >= 0;) {
                    // 4 if can promote w/o losing,
                    // 3 if promotion threat is safe next turn,
                    // 2 if can play to threat w/o losing,
                    // 1 if can play to threat w/o moving on bad diagonal,
                    // 0 if no threat
                    int row = plusL[plusLeft].row;
                    int col = plusL[plusLeft].col;
                    // Row maxCol-1 is one step from black's last row: it scores 4 if black moves
                    // next, else 3 when neither diagonal square ahead holds a -1 piece. Row
                    // maxCol-2 counts as a threat in two cases: the last-row square in its column
                    // is empty and col is 1 or maxCol-1 or a last-row square two columns over is
                    // empty; or the square ahead and the last-row squares in the neighbouring
                    // columns are empty. It then scores 2 on black's move, else 1 when no -1 piece
                    // sits diagonally ahead.
                    int possThreat = (row == Board3.maxCol-1) ?
                            (board.sideToMove == 1) ? 4 :
                                    (col == 0 ||
                                    board.cells[row+1][col-1] != -1) &&
                                    (col == Board3.maxCol ||
                                    board.cells[row+1][col+1] != -1) ? 3 : 0 :
                                    (row == Board3.maxCol-2 &&
                                    (board.cells[Board3.maxCol][col] == 0 &&
                                    (col == 1 || col == Board3.maxCol-1 ||
                                    (col > 1 && board.cells[Board3.maxCol][col-2] == 0)
                                    || (col < Board3.maxCol-1 &&
                                    board.cells[Board3.maxCol][col+2] == 0))
                                    || board.cells[row+1][col] == 0 &&
                                    (col == 0 || board.cells[Board3.maxCol][col-1] == 0) &&
                                    (col == Board3.maxCol || board.cells[Board3.maxCol][col+1] == 0))) ?
                                    (board.sideToMove == 1) ? 2 : (col == 0 || board.cells[row+1][col-1]
                                    != -1) && (col == Board3.maxCol ||
                                    board.cells[row+1][col+1] != -1) ? 1 : 0 : 0;
                    if (possThreat > blackThreats)
                        if ((blackThreats = possThreat) > 3)
                            break;
                }
                
                int whiteThreats = 0;
                Piece[] minusL = board.minusPieces;
                for (int minusLeft = board.minusPieceCount; --minusLeft >= 0;) {
                    // 4 if can promote w/o losing,
                    // 3 if promotion threat is safe next turn,
                    // 2 if can play to threat w/o losing,
                    // 1 if can play to threat w/o moving on bad diagonal,
                    // 0 if no threat
                    int row = minusL[minusLeft].row;
                    int col = minusL[minusLeft].col;
                    // Mirror of the plus scan. White advances toward row 0, so rows 1 and 2 take
                    // the parts of maxCol-1 and maxCol-2, and +1 pieces are the guards.
                    int possThreat = (row == 1) ?
                            (board.sideToMove == -1) ? 4 :
                                    (col == 0 || board.cells[0][col-1] != 1) &&
                                    (col == Board3.maxCol ||
                                    board.cells[0][col+1] != 1) ? 3 : 0 :
                                    (row == 2 &&
                                    (board.cells[0][col] == 0 &&
                                    (col == 1 || col == Board3.maxCol-1 ||
                                    (col > 1 && board.cells[0][col-2] == 0) ||
                                    (col < Board3.maxCol-1 && board.cells[0][col+2] == 0))
                                    || board.cells[1][col] == 0 &&
                                    (col == 0 || board.cells[0][col-1] == 0) &&
                                    (col == Board3.maxCol || board.cells[0][col+1] == 0))) ?
                                    (board.sideToMove == -1) ? 2 : (col == 0 || board.cells[1][col-1] !=
                                    1) && (col == Board3.maxCol || board.cells[1][col+1] != 1) ? 1 : 0 : 0;
                    if (possThreat > whiteThreats)
                        if ((whiteThreats = possThreat) > 3)
                            break;
                }
                
                int sum;
                // A higher best threat decides the result outright; for example, black 3 against
                // white 2 returns 5000. These results are not cached, so they are recomputed on
                // each visit.
                if ((sum = blackThreats - whiteThreats) > 0)
                    return 5000;
                else if (sum < 0)
                    return -5000;
                else {
                    // check hash table again
                    int blackValue;
                    // Each side's value is cached under its own key, so a hit here skips
                    // scoreColumns even when board.hash missed. Tracing forces a recompute so that
                    // features[3] gets filled.
                    if ((blackValue = lookupScore(board.hashSide1)) == 11111111 || tracing) {
                        // penalize runs of columns without black pieces
                        blackValue = scoreColumns(board, 1);
                        // put it in the hash table
                        storeScore(board.hashSide1, blackValue);
                    }
                    
                    // check hash table again
                    int whiteValue;
                    if ((whiteValue = lookupScore(board.hashSide2)) == 11111111 || tracing) {
                        // scoreColumns returns zero or a negative penalty, so subtracting
                        // whiteValue later turns white's penalty into a gain for black.
                        whiteValue = scoreColumns(board, -1);
                        storeScore(board.hashSide2, whiteValue);
                    }
                    
                    // give points for having soldiers near promotion
                    int nearProm = 0;
                    Piece pc;
                    for (int plusLeft = board.plusPieceCount; --plusLeft >= 0;) {
                        // Only black pieces at row 4 or beyond and short of row maxCol score.
                        // Excluding row maxCol keeps gap in scoreNearPromotion above zero.
                        if ((pc=board.plusPieces[plusLeft]).row >= 4 && pc.row < Board3.maxCol)
                            nearProm +=
                                    scoreNearPromotion(board,  1,
                                    board.plusPieces[plusLeft].row,
                                    board.plusPieces[plusLeft].col);
                    }
                    
                    for (int minusLeft = board.minusPieceCount; --minusLeft >= 0;) {
                        // White pieces in rows 1 to 3 score and are subtracted from the total.
                        // Excluding row 0 keeps gap nonzero.
                        if ((pc=board.minusPieces[minusLeft]).row <= 3 && pc.row > 0)
                            nearProm -=
                                    scoreNearPromotion(board, -1,
                                    board.minusPieces[minusLeft].row,
                                    board.minusPieces[minusLeft].col);
                    }
                    
                    // Material term of 200 per piece of difference; for example, 5 plus pieces
                    // against 4 minus pieces gives 200.
                    features[0] = 200*(board.plusPieceCount - board.minusPieceCount);
                    features[1] = nearProm;
                    
                    int score;
                    // Sums the side values, weighted material, near-promotion and nextRandom, then
                    // clamps to ±9500 so the stored value+10000 fits in 16 bits. Because the
                    // random term is cached with the score, a later lookup of this position
                    // returns the same noisy value.
                    if ((score = blackValue - whiteValue + (int) (
                            features[0]*weights[0] +
                            features[1]*weights[1])+nextRandom()) > 9500)
                        score = 9500;
                    else if (score < -9500)
                        score = -9500;
                    
                    // Stored even when tracing, replacing whatever held this slot.
                    storeScore(board.hash, score);
                    
                    return score;
                }
            }
    }
    
    /*
     * penalize runs of columns without own pieces
     */
    private int scoreColumns(Board3 board, int side) {
        // counter is the length of the current run of columns with no own bits, and vertical
        // accumulates the penalties.
        int vertical = 0, counter = 0;
        int[] Vertical_Bit_Lines = board.colBits;
        // Side 1 tests the low byte of colBits; the other side tests the bits at Board3.width and
        // above.
        if (side == 1) {
            for (int i = Board3.width; --i >= 0;)
                if ((Vertical_Bit_Lines[i] & byteMask) == 0)
                    counter++;
                else if (counter > 0) {
                    // A run ends at the first column that holds an own bit. For example, empty
                    // columns 7 and 6 followed by a filled column 5 subtract runScores[2] = 75.
                    vertical -= runScores[counter];
                    counter = 0;
                }
        }
        else
            for (int i = Board3.width; --i >= 0;)
                if (Vertical_Bit_Lines[i]>>>Board3.width == 0)
                    counter++;
                else if (counter > 0) {
                    vertical -= runScores[counter];
                    counter = 0;
                }
        
        // get last chain if present
        if (counter > 0)
            vertical -= runScores[counter];
        
        // Held at 0, so this term adds nothing to features[2].
        int connections = 0;
        
        if (tracing) {
            // Multiplying by side makes features hold black's term minus white's across the two
            // calls.
            features[3] += side*vertical;
            features[2] += side*connections;
        }
        
        // Weighted by weights[3]; the result is zero or negative.
        return (int) (vertical*weights[3]);
    }
    
    /*
     * give points for soldiers near promotion when the columns ahead
     * of them are free, plus a bonus if no opponent piece guards the
     * diagonals ahead; capped at 500.
     */
    private static int scoreNearPromotion(Board3 board, int side,
            int row, int col) {
        int[] bitLines = board.colBits;
        int nearProm = 0;
        int gap, top, bottom;
        
        
        // found black piece, searching down
        if (side == 1) {
            // gap is the number of rows left before black's last row. Window starts run from
            // col-gap, clamped at 0, up to col, capped at row.
            gap = Board3.maxCol-row;
            top = col-gap;
            bottom = col;
            if (top < 0)
                top = 0;
            if (bottom > row)
                bottom = row;
            // Each window covers gap+1 adjacent columns starting at i. A window with no bit at
            // shift position Board3.width+row or above (+ binds before >>>) earns 500/gap. For
            // example, gap 2 gives 250 per clear window, so two clear windows already reach the
            // 500 cap.
            for (int i = top; i <= bottom; i++) {
                int construct = 0;
                for (int j = i; j <= i+gap; j++)
                    construct += bitLines[j]>>>Board3.width+row;
                if (construct == 0)
                    nearProm += 500/gap;
            }
            
            // Extra 100/gap when neither diagonal square ahead holds a -1 piece, e.g. 50 at gap 2.
            if ((col == 0 || board.cells[row+1][col-1] != -1) &&
                    (col == Board3.maxCol || board.cells[row+1][col+1] != -1))
                nearProm += 100/gap;
        }
        // else found white piece, searching up
        else {
            // For white, gap is the row itself, since white promotes at row 0. bottom is capped at
            // maxCol-row.
            gap = row;
            top = col-gap;
            bottom = col;
            if (top < 0)
                top = 0;
            if (bottom > Board3.maxCol-row)
                bottom = Board3.maxCol-row;
            for (int i = top; i <= bottom; i++) {
                int construct = 0;
                for (int j = i; j <= i+gap; j++)
                    construct += bitLines[j] & ((1<<row+1)-1);
                if (construct == 0)
                    nearProm += 500/gap;
            }
            // Bonus when neither diagonal square toward row 0 holds a +1 piece.
            if ((col == 0 || board.cells[row-1][col-1] != 1) &&
                    (col == Board3.maxCol || board.cells[row-1][col+1] != 1))
                nearProm += 100/gap;
        }
        // The cap applies after the bonus, so a piece with every window clear scores exactly 500.
        if (nearProm > 500)
            nearProm = 500;
        return nearProm;
    }
    
    /**
     * Computes, for one piece, the same 0 to 4 level as the inline expression in evaluate's
     * plus-piece loop.
     */
    private static int threatBlack(Board3 board, int row, int col) {
        return row == Board3.maxCol-1 ?
        (board.sideToMove == 1) ? 4 :
            (col == 0 || board.cells[row+1][col-1] != -1) &&
                (col == Board3.maxCol || board.cells[row+1][col+1]
                != -1) ? 3 : 0 :
                    (row == Board3.maxCol-2 &&
                    (board.cells[Board3.maxCol][col] == 0 && (col == 1 ||
                    col == Board3.maxCol-1 || (col > 1 &&
                    board.cells[Board3.maxCol][col-2] == 0) ||
                    (col < Board3.maxCol-1 &&
                    board.cells[Board3.maxCol][col+2] == 0)) ||
                    board.cells[row+1][col] == 0 &&
                    (col == 0 || board.cells[Board3.maxCol][col-1] == 0) &&
                    (col == Board3.maxCol ||
                    board.cells[Board3.maxCol][col+1] == 0))) ?
                (board.sideToMove == 1) ? 2 : (col == 0 ||
                board.cells[row+1][col-1] != -1) &&
                (col == Board3.maxCol ||
                board.cells[row+1][col+1] != -1) ? 1 : 0 : 0;
    }
    
    /**
     * Same for a minus piece, matching the inline expression in evaluate's minus-piece loop.
     */
    private static int threatWhite(Board3 board, int row, int col) {
        return row == 1 ?
        (board.sideToMove == -1) ? 4 : (col == 0 ||
        board.cells[0][col-1] != 1) && (col == Board3.maxCol ||
        board.cells[0][col+1] != 1) ? 3 : 0 : (row == 2 &&
        (board.cells[0][col] == 0 && (col == 1 || col == Board3.maxCol-1 ||
        (col > 1 && board.cells[0][col-2] == 0) ||
        (col<Board3.maxCol-1 && board.cells[0][col+2] == 0)) ||
        board.cells[1][col] == 0 &&
        (col == 0 || board.cells[0][col-1] == 0) &&
        (col == Board3.maxCol || board.cells[0][col+1] == 0))) ?
                (board.sideToMove == -1) ? 2 : (col == 0 ||
                board.cells[1][col-1] != 1) &&
                (col == Board3.maxCol ||
                board.cells[1][col+1] != 1) ? 1 : 0 : 0;
    }
}
