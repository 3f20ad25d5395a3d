import java.io.Serializable;

/**
 * An entry in the opening book.
 */
public class BookEntry implements Serializable {
    public long hash;// hashkey
    public final byte side;// player
    public byte depth;// learning depth
    public short score;// score
    protected short moveCode;// move
    public BookEntry nextBook;// next entry
    private static final long serialVersionUID = -137771967928656700L;
    private long playerBits, opponentBits;

    /**
     * Constructs either a BookEntry or FullBoardEntry depending on board size.
     * The two classes are functionally the same, with the latter being used on large boards that don't fit in a long.
     */
    public static BookEntry newEntry(Board3 board) {
        // A board of at most 8x8 fits its occupancy in one 64-bit mask per side; anything larger
        // stores every cell.
        if (Board3.width <= 8 && Board3.height <= 8) {
            return new BookEntry(board);
        } else {
            return new FullBoardEntry(board);
        }
    }

    /**
     * Copies an entry.
     */
    public static BookEntry copyOf(BookEntry old) {
        if (old instanceof FullBoardEntry) {
            return new FullBoardEntry((FullBoardEntry) old);
        } else {
            return new BookEntry(old);
        }
    }

    /**
     * Constructs a new entry for a compact bit representation board. Takes side, hash value and masks from the board.
     */
    public BookEntry(Board3 board) {
        this.side = (byte) board.sideToMove;
        this.hash = board.hash;
        this.playerBits = board.plusMask;
        this.opponentBits = board.minusMask;
    }

    /**
     * Constructs a new entry by copying. Does not copy the link to the next entry.
     */
    public BookEntry(BookEntry entry) {
        this.side = entry.side;
        this.depth = entry.depth;
        this.score = entry.score;
        this.moveCode = entry.moveCode;
        this.hash = entry.hash;
        this.playerBits = entry.playerBits;
        this.opponentBits = entry.opponentBits;
    }

    /**
     * Saves a move into this position.
     */
    public void setMoveCode(Move2 m) {
        // The 3-bit compact layout holds coordinates 0..7 only, which matches the 8x8 limit in
        // newEntry.
        this.moveCode = (short) Move2.encodeCompactKey(m.fromRow, m.fromCol, m.toRow, m.toCol);
    }

    /**
     * Returns the move corresponding to this position.
     */
    public Move2 decodeMove(Game g) {
        //use pre-allocated Move from the Game
        Move2 m = g.getMoveGenerator().newMove();
        short code = moveCode;

        // Masks with 0x07 mirror encodeCompactKey; toCol takes the remaining high bits.
        m.fromRow = code & 0x07;
        m.fromCol = (code >>> 3) & 0x07;
        m.toRow = (code >>> 6) & 0x07;
        m.toCol = (code >>> 9);

        // The 16-bit key is rebuilt so the decoded move compares equal to generated moves.
        m.key = Move2.encodeKey(m.fromRow, m.fromCol, m.toRow, m.toCol);

        return m;
    }

    /**
     * Copies the hash value and the bit masks of the given board.
     */
    public void loadFromBoard(Board3 board) {
        this.hash = board.hash;
        this.playerBits = board.plusMask;
        this.opponentBits = board.minusMask;
    }

    /**
     * Computes the hash value.
     */
    public void computeHash() {
        this.hash = HashKeys.hashBitboards(playerBits, opponentBits, side);
    }

    /**
     * Is the given board equal to this position? Compares board masks and side.
     */
    public boolean matchesBoard(Board3 board) {
        // Masks and side are compared without the hash; two boards with the same masks match even
        // if their hash differs.
        if (this.playerBits == board.plusMask &&
                this.opponentBits == board.minusMask &&
                this.side == board.sideToMove) return true;
        return false;
    }

    /**
     * Returns true if the two entries describe the same position.
     */
    public boolean equalsBoard(BookEntry object) {
        if (this.playerBits == object.playerBits &&
                this.opponentBits == object.opponentBits &&
                this.side == object.side) return true;
        return false;
    }

    /**
     * Returns true if the two entries describe the same position.
     */
    public boolean equals(Object object) {
        if (object instanceof BookEntry) return equalsBoard((BookEntry) object);
        return false;
    }

    /**
     * Returns the hash key.
     */
    public final int hashCode() {
        // Uses the low 32 bits of the hash; equal boards give equal hashes only when the hash was
        // computed the same way.
        return (int) hash;
    }

    //
    //Board transformations
    //

    public void copyFlippedColumns(BookEntry be, Game g) {
        this.playerBits = PageBuffer.flipColumns(be.playerBits);
        this.opponentBits = PageBuffer.flipColumns(be.opponentBits);
        applyColFlip(be, g);
    }

    public void copyFlippedRows(BookEntry be, Game g) {
        this.playerBits = PageBuffer.flipRows(be.playerBits);
        this.opponentBits = PageBuffer.flipRows(be.opponentBits);
        applyRowFlip(be, g);
    }

    public void copyRotated180(BookEntry be, Game g) {
        this.playerBits = PageBuffer.flipColumns(PageBuffer.flipRows(be.playerBits));
        this.opponentBits = PageBuffer.flipColumns(PageBuffer.flipRows(be.opponentBits));
        // Flipping both rows and columns is a 180-degree turn, so the move is rotated to match.
        applyRotation(be, g);
    }

    public final void copyStats(BookEntry be) {
        this.depth = be.depth;
        this.score = be.score;
        this.moveCode = be.moveCode;
    }

    /**
     * Stores the given entry's move mirrored along the vertical axis and recomputes the hash.
     */
    protected final void applyColFlip(BookEntry be, Game g) {
        Move2 m = be.decodeMove(g);
        m.flipColumns();
        // setMoveCode is virtual, so a FullBoardEntry stores the 16-bit key and this class stores
        // the compact one.
        this.setMoveCode(m);
        // The hash is recomputed after the masks or cells change; called before the copy step, the
        // hash would describe the old board.
        this.computeHash();
    }

    /**
     * Stores the given entry's move mirrored along the horizontal axis and recomputes the hash.
     */
    protected final void applyRowFlip(BookEntry be, Game g) {
        Move2 m = be.decodeMove(g);
        m.flipRows();
        this.setMoveCode(m);
        this.computeHash();
    }

    /**
     * Stores the given entry's move rotated by 180 degrees and recomputes the hash.
     */
    protected final void applyRotation(BookEntry be, Game g) {
        Move2 m = be.decodeMove(g);
        m.rotate180();
        this.setMoveCode(m);
        this.computeHash();
    }
}
