/*
 * Describes a simple move. Stores the source square, target square, and a compact integer key that can be used in
 * hash tables.
 */

public class Move2 implements Cloneable {

//
// Static variables
//

    private static int maxEntries = 16;
    private static final Move2 EMPTY = new Move2();

//
//Constants
//

    private static final int ROW_SHIFT = 4;
    private static final int COL_SHIFT = 4;
    private static final int TO_ROW_SHIFT = 8;
    private static final int TO_COL_SHIFT = 12;

    private static final int FIELD_MASK = 0xF;
    private static final int COMPACT_ROW_SHIFT = 3;
    private static final int COMPACT_COL_SHIFT = 3;
    private static final int COMPACT_TO_ROW_SHIFT = 6;
    private static final int COMPACT_TO_COL_SHIFT = 9;
    private static final int COMPACT_MASK = 0x7;


//
//Instance variables
//

    public int score;   //main move evaluation score
    public byte flags;

    //
    //Move Linking
    //

    public Move2 next;

    //
    //Move description
    //

    public int fromRow, fromCol;
    public int toRow, toCol;

    public int key;

// ====================================================================================================================
//
//Constructors
//
// ====================================================================================================================

    public Move2() {
    }

    private Move2(int fromRow, int fromCol, int toRow, int toCol) {
        setFromTo(fromRow, fromCol, toRow, toCol);
    }

    /**
     * Parses a notation string and loads fields into this Move.
     */
    public Move2(String notation) {
        parseNotation(notation);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ce) {
            throw new Error("Move couldn't be cloned");
        }
    }

// ====================================================================================================================
//
//Incremental Square/Hash things
//
// ====================================================================================================================

    /**
     * Plays a null move: toggles the side in the hash, pushes the board state and switches the side to move.
     */
    public static final void pushPass(Board3 lb) {
        // The side key is XORed before the state is saved, so the pushed entry carries the hash of
        // the position with the other side to move.
        lb.hash ^= HashKeys.defaultSideKey();
        // Pre-increment: the new state goes in the next slot, and history must be large enough for
        // the deepest line of moves plus passes.
        BoardState lc = lb.history[++lb.historyIndex];

        lc.irreversible = false;
        lc.blackBits = lb.minusMask;
        lc.whiteBits = lb.plusMask;
        lc.hashKey = lb.hash;
        lb.sideToMove = -lb.sideToMove;
    }

    /**
     * Restore a null move.
     */
    public static final void popPass(Board3 lb) {
        restoreState(lb);
        // The side is flipped back after the masks and hash are restored; the two steps touch
        // different fields, so their order does not matter.
        lb.sideToMove = -lb.sideToMove;
    }

    /**
     * Update all bit masks without storing the full board state.
     */
    private void applyFlips(Board3 lb, int lside, boolean capture) {
        if (lside == 1) {
            if (capture) {
                // Square index is row * height + col and must stay below 64 for the long shift to
                // hit a distinct bit; Java masks shift counts to six bits, so a larger index wraps
                // onto another square.
                long toMask = 1L << toRow * lb.height + toCol;
                // Toggling both bits in one XOR clears the start square and sets the target square
                // for the moving side.
                lb.plusMask ^= (1L << fromRow * lb.height + fromCol) ^ toMask;
                // On a capture the opponent's bit on the target square is toggled off; if that
                // square is empty the XOR sets it instead, so capture must match the board.
                lb.minusMask ^= toMask;
            } else {
                lb.plusMask ^= (1L << fromRow * lb.height + fromCol) ^ (1L << toRow * lb.height + toCol);
            }
        } else {
            if (capture) {
                long toMask = 1L << toRow * lb.height + toCol;
                lb.minusMask ^= (1L << fromRow * lb.height + fromCol) ^ toMask;
                lb.plusMask ^= toMask;
            } else {
                lb.minusMask ^= (1L << fromRow * lb.height + fromCol) ^ (1L << toRow * lb.height + toCol);
            }
        }
    }

    /**
     * Updates the minus and plus masks, stores the incremental hash value.
     */
    protected final void applyMove(Board3 lb, int lside, boolean capture) {
        BoardState lc;
        if (lside == 1) {
            if (capture) {
                long toMask = 1L << toRow * lb.height + toCol;
                lb.plusMask ^= (1L << fromRow * lb.height + fromCol) ^ toMask;
                lb.minusMask ^= toMask;
            } else {
                lb.plusMask ^= (1L << fromRow * lb.height + fromCol) ^ (1L << toRow * lb.height + toCol);
            }
        } else {
            if (capture) {
                long toMask = 1L << toRow * lb.height + toCol;
                lb.minusMask ^= (1L << fromRow * lb.height + fromCol) ^ toMask;
                lb.plusMask ^= toMask;
            } else {
                lb.minusMask ^= (1L << fromRow * lb.height + fromCol) ^ (1L << toRow * lb.height + toCol);
            }
        }

        // History is pushed after the masks are updated, so the saved state is the position after
        // the move; restoreState then steps back to the entry below it.
        lc = lb.history[++lb.historyIndex];

        lc.irreversible = capture;
        lc.blackBits = lb.minusMask;
        lc.whiteBits = lb.plusMask;
        // The hash is stored unchanged; callers that need the new hash must update lb.hash before
        // applyMove runs.
        lc.hashKey = lb.hash;
    }

    private static final void saveState(Board3 lb) {
        BoardState lc = lb.history[++lb.historyIndex];

        lc.irreversible = false;
        lc.blackBits = lb.minusMask;
        lc.whiteBits = lb.plusMask;
        lc.hashKey = lb.hash;
    }

    /**
     * Restores the full game state to the previous move.
     */
    protected static final void restoreState(Board3 lb) {
        // Pre-decrement reads the entry below the current one, undoing exactly one push by
        // pushPass, applyMove or saveState; unbalanced pops run off the array start.
        BoardState lc = lb.history[--lb.historyIndex];

        lb.minusMask = lc.blackBits;
        lb.plusMask = lc.whiteBits;
        lb.hash = lc.hashKey;
    }

// ====================================================================================================================
//
//    ////[ move application ]////
//
// ====================================================================================================================

    /**
     * Returns true if this is an instance of a subclass rather than of Move2 itself.
     */
    public final boolean isNotSentinel() {
        // Compares runtime classes, so any subclass instance reports true and a plain Move2
        // reports false.
        return (this.getClass() != EMPTY.getClass());
    }

    //
    //Subclasses need to override
    //

    public void makeMove(Board3 b) {
        // A plain Move2 makes a pass; subclasses override this and undoMove as a pair so push and
        // pop stay balanced.
        pushPass(b);
        return;
    }

    public void undoMove(Board3 b) {
        popPass(b);
    }

// ====================================================================================================================
//
//Initialization
//
// ====================================================================================================================

    /**
     * Sets all fields based on the specified arguments. Encodes a key value.
     */
    public final void setFromTo(int lfromRow, int lfromCol, int ltoRow, int ltoCol) {
        fromRow = lfromRow;
        fromCol = lfromCol;
        toRow = ltoRow;
        toCol = ltoCol;
        key = encodeKey(lfromRow, lfromCol, ltoRow, ltoCol);
    }

    /**
     * Sets all fields with a known key value.
     */
    public final void setFromToKey(int lfromRow, int lfromCol, int ltoRow, int ltoCol, int lkey) {
        fromRow = lfromRow;
        fromCol = lfromCol;
        toRow = ltoRow;
        toCol = ltoCol;
        key = lkey;
    }

    /**
     * Parses a move in string notation into coordinates. String notation is of the form ``a2a3'', ``a2 a3'', ``a2-a3''
     * or ``a2xa3''. Does not deal with more complex cases like ``Bxc6+'' or ``0-0-0'' or ``Kf4''.
     */
    public final void parseNotation(String m) {
        int l = m.length();

        // Four-character form: the second and fourth characters are rank digits turned into rows
        // by columnIndex, the first and third are files.
        if (l == 4) {
            setFromTo(
                    columnIndex(m.charAt(1)), columnIndex(m.charAt(0)),
                    columnIndex(m.charAt(3)), columnIndex(m.charAt(2))
            );
            return;
        }
        // Strings shorter than four characters leave the move unchanged.
        if (l < 4) return;

        // file
        int lfromCol = columnIndex(m.charAt(0));
        int lfromRow, ltoRow, ltoCol;
        int toFileIndex;

        // rank, one or two digits
        if (Character.isDigit(m.charAt(2))) {
            // A two-digit rank is read when the third character is a digit, as in a10b10; the row
            // counts down from the top, so rank 1 becomes row height - 1.
            lfromRow = Board3.height - Integer.parseInt(m.substring(1, 3));
            // toFileIndex is the index of the target file, just after the source rank and any one
            // separator character.
            toFileIndex = 4;
        } else {
            lfromRow = Board3.height - Integer.parseInt(m.substring(1, 2));
            toFileIndex = 3;
        }
        // A digit there is the target rank: no separator, so the target file is one back.
        if (Character.isDigit(m.charAt(toFileIndex))) toFileIndex--;

        ltoCol = columnIndex(m.charAt(toFileIndex));
        // The target rank is everything after the target file, so trailing characters cause a
        // NumberFormatException.
        ltoRow = Board3.height - Integer.parseInt(m.substring(toFileIndex + 1, l));

        setFromTo(lfromRow, lfromCol, ltoRow, ltoCol);
    }

// ====================================================================================================================
//
//Key Methods
//
// ====================================================================================================================

    /**
     * Decodes key into component values.
     */
    public final void decodeKey(int lkey) {
        fromRow = lkey & FIELD_MASK;
        fromCol = (lkey >>> COL_SHIFT) & FIELD_MASK;
        toRow = (lkey >>> TO_ROW_SHIFT) & FIELD_MASK;
        // Only the lowest four bits of each field are masked; toCol takes every bit above bit 12,
        // so a key from encodeKey with all fields in 0..15 round-trips exactly.
        toCol = (lkey >>> TO_COL_SHIFT);
        key = lkey;
    }

    /**
     * Decodes a compact key into component values.
     */
    public final void decodeCompactKey(int lkey) {
        fromRow = lkey & COMPACT_MASK;
        fromCol = (lkey >>> COMPACT_COL_SHIFT) & COMPACT_MASK;
        toRow = (lkey >>> COMPACT_TO_ROW_SHIFT) & COMPACT_MASK;
        // toCol keeps all bits above bit 9, matching encodeCompactKey; the key is rebuilt in the
        // 16-bit layout so it compares equal to keys from setFromTo.
        toCol = (lkey >>> COMPACT_TO_COL_SHIFT);

        // The stored key always uses the 16-bit layout, whatever layout came in.
        key = encodeKey(fromRow, fromCol, toRow, toCol);
    }

    /**
     * Copies all fields from the specified move.
     */
    public final void copyFrom(Move2 m) {
        fromRow = m.fromRow;
        fromCol = m.fromCol;
        toRow = m.toRow;
        toCol = m.toCol;
        score = m.score;
        // next and flags are not copied, so this move keeps its own list link.
        key = m.key;
    }

// ====================================================================================================================
//        ////[ move comparison ]////
// ====================================================================================================================

    /**
     * Returns true if key is the same as given Move's key
     */
    public boolean equals(Object m) {
        if (m instanceof Move2) return this.sameKey((Move2) m);
        return false;
    }

    /**
     * Is the given Move the same as this one? Determined by key.
     */
    public final boolean sameKey(Move2 m) {
        // Equality is by key only; score and list links are ignored, so moves with equal squares
        // are equal.
        return (m != null && m.key == this.key);
    }

    /**
     * Returns Move's key
     */
    public int hashCode() {
        return key;
    }

//
// Print Methods
//

    public String toString() {
        // Rows print from height, as parseNotation reads them.
        return ((char) (fromCol + 'a')) + "" + (Board3.height - fromRow) + "-" + ((char) (toCol + 'a')) + "" + (Board3.height - toRow);
    }

    /**
     * Prints in the form "a 3 b 4", followed by a line break.
     */
    public final String toDisplayString() {
        return ((char) (fromCol + 'a')) + " " + (Board3.height - fromRow) + " " + ((char) (toCol + 'a')) + " " + (Board3.height - toRow) + "\n";
    }

    /**
     * Returns a minimal representation "a3b4" of the move, without dashes.
     */
    public String toCompactString() {
        return "" + ((char) (fromCol + 'a')) + (Board3.height - fromRow) + ((char) (toCol + 'a')) + (Board3.height - toRow);
    }

// ====================================================================================================================
//
//Game-specific
//
// ====================================================================================================================

    //
    //Subclasses can override
    //

    public int evaluate(Board3 ld) {
        return 0;
    }

    /**
     * Convenience method : does this move capture on the given board? Assumes the move is legal.
     */
    private boolean isToSquareOccupied(Board3 lb) {
        return (lb.cells[toRow][toCol] != 0);
    }

    /**
     * Is this move a potential successor of the given Move? (starts or ends on the same square)
     */
    private boolean sharesSquare(Move2 m) {
        return ((m.fromRow == this.fromRow && m.fromCol == this.fromCol) ||
                (m.toRow == this.toRow && m.toCol == this.toCol));
    }

    /**
     * Returns 100 if this move wins at once, otherwise the number of follow-up moves by the same side (after a pass of
     * the opponent) that would win.
     */
    private int searchScore(Board3 lb, Game lg) {
        int lside = lb.sideToMove;
        int value;
        int count = 0;
        MoveGenerator lm = lg.moveGenerator;

        this.makeMove(lb);

        value = lg.evaluate(lb, lside);

        // A score of exactly 10000 from the mover's point of view is treated as a win.
        if (lside * value == 10000) {
            this.undoMove(lb);
            return 100;
        }
        // The opponent passes so the same side can be tested for a winning second move.
        pushPass(lb);
        Move2 replyList = lm.generateMoves(lb, lside);
        Move2 nextReply;

        for (Move2 reply = replyList; reply != null; reply = nextReply) {
            // The next link is saved first because release may reuse reply and its next field.
            nextReply = reply.next;
            reply.makeMove(lb);
            value = lg.evaluate(lb, lside);

            if (lside * value == 10000) {
                count++;
            }
            reply.undoMove(lb);
            lm.release(reply);
        }
        popPass(lb);
        // Undo runs in reverse order of the makes: the replies, the pass, then this move.
        this.undoMove(lb);

        return count;
    }

    /**
     * Returns the hash key the given board would have after this move. The board itself is not changed.
     */
    public long zobristKey(Board3 lb) {
        byte type;

        type = lb.cells[fromRow][fromCol];

        // XOR with the captured piece's key assumes an empty cell's key leaves the hash unchanged,
        // or that the caller allows for it.
        return lb.hash ^
                HashKeys.pieceKey(fromRow, fromCol, type) ^   //remove piece from start square
                HashKeys.pieceKey(toRow, toCol, type) ^       //add piece to end square
                HashKeys.pieceKey(toRow, toCol, lb.cells[toRow][toCol]) ^ //remove captured piece
                HashKeys.defaultSideKey();                   //toggle sides
    }

    /**
     * Sorts the first count moves of the array by score, best for the given side first.
     */
    public static void sortByScore(Move2[] moves, int count, int side) {
        // Selection sort over the first count entries; count of 0 or 1 leaves the array unchanged.
        int n = count - 1;
        for (int i = 0; i < n; i++) {
            // Multiplying by side makes the same comparison pick the highest score for side 1 and
            // the lowest for side -1.
            int max = side * moves[i].score;
            int maxIndex = i;
            for (int j = i + 1; j < count; j++) {
                if (max < side * moves[j].score) {
                    max = moves[j].score * side;
                    maxIndex = j;
                }
            }
            Move2 smv = moves[maxIndex];
            moves[maxIndex] = moves[i];
            moves[i] = smv;
        }
    }

    /**
     * Evaluates the position resulting from this move.
     */
    public double heuristicValue(Board3 board) {
        return 1;
    }

    /**
     * Scores a Move based on the evaluation that will result from playing it on the given Board3.
     */
    private int evaluateMove(Board3 lb) {
        int h1, h2;
        h1 = lb.getSideGame(lb.sideToMove).getEvaluator().sideScore(lb, -lb.sideToMove);
        this.makeMove(lb);

        h2 = lb.getSideGame(lb.sideToMove).getEvaluator().sideScore(lb, -lb.sideToMove);
        this.undoMove(lb);

        // The difference is taken from the point of view of the side to move after undo.
        h1 = lb.sideToMove * (h2 - h1);

        // Maps the gain into 0..41: above 500 gives 41, below -500 gives 0; for example a gain of
        // 100 gives 21 + 4 = 25, and -100 gives 20 - 4 = 16.
        if (h1 > 500)
            return 41;
        else if (h1 < -500)
            return 0;
        else if (h1 > 0)
            return 20 + 1 + h1 / 25;
        else
            return 20 + h1 / 25;
    }

    /**
     * Returns an ordering value for this move on the given board.
     */
    private int scoreMove(Board3 ld) {
        return evaluate(ld);
    }

//
//Key Encoding
//

    /**
     * Encodes a 16 bit key from the specified arguments. Note: assumes range from 0 to 15.
     */
    public static final int encodeKey(int lfromRow, int lfromCol, int ltoRow, int ltoCol) {
        // Four bits per field: from (1,2) to (3,4) gives 1 | 2<<4 | 3<<8 | 4<<12 = 0x4321. A field
        // above 15 spills into the next field, so equal keys then no longer imply equal squares.
        return lfromRow | (lfromCol << COL_SHIFT) | (ltoRow << TO_ROW_SHIFT) | (ltoCol << TO_COL_SHIFT);
    }

    /**
     * Encodes a 12 bit key from the specified arguments. Note: assumes range from 0 to 7.
     */
    public static final int encodeCompactKey(int lfromRow, int lfromCol, int ltoRow, int ltoCol) {
        // Three bits per field, so all values must be 0..7; from (1,2) to (3,4) gives 1 | 16 | 192
        // | 2048 = 2257, which fits the 16-bit short stored by BookEntry.
        return lfromRow | (lfromCol << COMPACT_COL_SHIFT) | (ltoRow << COMPACT_TO_ROW_SHIFT) | (ltoCol << COMPACT_TO_COL_SHIFT);
    }

//
//Logical Transformations
//

    /**
     * Mirrors a move along the vertical axis.
     */
    public final void flipColumns() {
        fromCol = Board3.width - 1 - fromCol;
        toCol = Board3.width - 1 - toCol;
        key = encodeKey(fromRow, fromCol, toRow, toCol);
    }

    /**
     * Mirrors a move along the horizontal axis.
     */
    public final void flipRows() {
        // Rows are reflected using width rather than height, so this is a true mirror only on
        // square boards.
        fromRow = Board3.width - 1 - fromRow;
        toRow = Board3.width - 1 - toRow;
        key = encodeKey(fromRow, fromCol, toRow, toCol);
    }

    /**
     * Rotates by 180 degrees.
     */
    public final void rotate180() {
        fromCol = Board3.width - 1 - fromCol;
        toCol = Board3.width - 1 - toCol;
        fromRow = Board3.width - 1 - fromRow;
        toRow = Board3.width - 1 - toRow;
        key = encodeKey(fromRow, fromCol, toRow, toCol);
    }

    /**
     * transpose the move (rows become columns)
     */
    private void transpose() {
        int ltoCol = toCol;
        int lfromCol = fromCol;
        fromCol = fromRow;
        toCol = toRow;
        fromRow = lfromCol;
        toRow = ltoCol;
        key = encodeKey(fromRow, fromCol, toRow, toCol);
    }

    /**
     * anti-transpose the move
     */
    private void antiTranspose() {
        int ltoCol = toCol;
        int lfromCol = fromCol;
        fromCol = Board3.width - 1 - fromRow;
        toCol = Board3.width - 1 - toRow;
        // Rows come from the old columns reflected by height, columns from the old rows reflected
        // by width.
        fromRow = Board3.height - 1 - lfromCol;
        toRow = Board3.height - 1 - ltoCol;
        key = encodeKey(fromRow, fromCol, toRow, toCol);
    }

    /**
     * Rotate the board index values for the move
     */
    public final void rotateBoard() {
        fromCol = Board3.width - 1 - fromCol;
        toCol = Board3.width - 1 - toCol;
        fromRow = Board3.height - 1 - fromRow;
        toRow = Board3.height - 1 - toRow;
        key = encodeKey(fromRow, fromCol, toRow, toCol);
    }

    /**
     * Converts a lower case file letter to a column index, or a rank digit to a row index.
     */
    public static int columnIndex(char ch) {
        if (ch >= 'a' && ch <= 'z') {
            return ch - 'a';
        }
        // A digit becomes a row counted from the top: on an 8-high board '1' gives 8 - '1' + '0' =
        // 7.
        return Board3.height - ch + '0';
    }

// ====================================================================================================================
//
//Array Operations
//
// ====================================================================================================================

    /**
     * Sorts the given linked list.
     */
    public static Move2 sortList(Move2 mlist, int side) {
        // Quicksort on the linked list using the head as pivot; an empty or one-element list is
        // returned as is.
        if (mlist == null || mlist.next == null) //trivial
        {
            return mlist;
        }

        Move2 list1 = null, list2 = mlist;
        Move2 pivot = mlist;
        Move2 x;

        //
        //partition
        //

        mlist = mlist.next;
        pivot.next = null;

        while (mlist != null) {
            // Moves that score better than the pivot for side go to list2, the rest, ties
            // included, go to list1.
            if (pivot.score * side < mlist.score * side) //insert into list2
            {
                x = mlist;
                mlist = mlist.next;

                x.next = list2;
                list2 = x;
            } else //insert into list1
            {
                x = mlist;
                mlist = mlist.next;

                x.next = list1;
                list1 = x;
            }
        }

        //
        //sort subtrees
        //
        list1 = sortList(list1, side);
        list2 = sortList(list2, side);

        //
        //merge
        //

        pivot.next = list1;
        return list2;
    }
}
