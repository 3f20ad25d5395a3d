/**
 * An extended BookEntry that stores the full board state rather than a compact encoding. Use only on large boards where
 * the compact bit representation does not fit in a 64-bit long word.
 */
public final class FullBoardEntry extends BookEntry {
    private static final long serialVersionUID = -2500414072087475859L;
    /**
     * Indexed [height][width], as Board3.cells is: the loops below run x over the rows.
     */
    private final byte[][] boardCopy = new byte[Board3.height][Board3.width];

    public FullBoardEntry(Board3 board) {
        super(board);
        int x = Board3.height, y;
        while (--x >= 0) {
            y = Board3.width;
            while (--y >= 0) {
                boardCopy[x][y] = board.cells[x][y];
            }
        }
    }

    /**
     * Constructs a new/copied entry.
     */
    public FullBoardEntry(FullBoardEntry entry) {
        super(entry);
        int x = Board3.height, y;
        while (--x >= 0) {
            y = Board3.width;
            while (--y >= 0) {
                this.boardCopy[x][y] = entry.boardCopy[x][y];
            }
        }
    }

    /**
     * Copies the hash value and the cells of the given board.
     */
    public final void loadFromBoard(Board3 board) {
        this.hash = board.hash;
        int x = Board3.height, y;
        while (--x >= 0) {
            y = Board3.width;
            while (--y >= 0) {
                this.boardCopy[x][y] = board.cells[x][y];
            }
        }
    }

    /**
     * Copies the hash and the board from the given entry. Assumes that the two boards have the same dimensions.
     */
    private void copyFrom(FullBoardEntry entry) {
        this.hash = entry.hash;
        int x = Board3.height, y;
        while (--x >= 0) {
            y = Board3.width;
            while (--y >= 0) {
                this.boardCopy[x][y] = entry.boardCopy[x][y];
            }
        }
    }

    /**
     * Returns a shallow copy of this entry's board state.
     */
    public final byte[][] getBoardCopy() {
        // clone on a 2-D array copies only the outer array; the row arrays are still shared with
        // this entry.
        return boardCopy.clone();
    }

    //
    //implement abstract methods of superclass
    //

    public final void computeHash() {
        this.hash = HashKeys.hashSpace(boardCopy, side);
    }

    public final void setMoveCode(Move2 m) {
        // The full 16-bit key is stored in the short; decodeMove casts through char to read it
        // back without sign extension, so keys with bit 15 set survive.
        this.moveCode = (short) m.key;
    }

    public final Move2 decodeMove(Game g) {
        Move2 m = g.getMoveGenerator().newMove();
        m.decodeKey((char) moveCode);
        return m;
    }

    /**
     * An entry of another class never counts as equal.
     */
    public final boolean equalsBoard(BookEntry be) {
        if (be instanceof FullBoardEntry) {
            FullBoardEntry fbe = (FullBoardEntry) be;

            // Hash and side are compared first so the cell-by-cell loop runs only on likely
            // matches.
            if (this.hash == fbe.hash && this.side == fbe.side) {
                for (int x = Board3.height; --x >= 0; ) {
                    for (int y = Board3.width; --y >= 0; ) {
                        if (this.boardCopy[x][y] != fbe.boardCopy[x][y]) {
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        }
        return be instanceof FullBoardEntry;
    }

    public final boolean matchesBoard(Board3 board) {
        if (this.hash == board.hash && this.side == board.sideToMove) {
            for (int x = Board3.height; --x >= 0; ) {
                for (int y = Board3.width; --y >= 0; ) {
                    if (board.cells[x][y] != boardCopy[x][y]) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    //
    //Board transformations
    //

    public final void copyFlippedColumns(BookEntry be, Game g) {
        this.copyFrom((FullBoardEntry) be);

        //flip the copied cells
        PageBuffer.mirrorColumns(this.boardCopy);
        applyColFlip(be, g);
    }

    public final void copyFlippedRows(BookEntry be, Game g) {
        this.copyFrom((FullBoardEntry) be);

        //flip the copied cells
        PageBuffer.mirrorRows(this.boardCopy);
        applyRowFlip(be, g);
    }

    public final void copyRotated180(BookEntry be, Game g) {
        this.copyFrom((FullBoardEntry) be);

        //flip the copied cells
        PageBuffer.mirrorColumns(this.boardCopy);
        PageBuffer.mirrorRows(this.boardCopy);
        applyRotation(be, g);
    }
}
