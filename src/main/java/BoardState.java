/**
 * Holds a position as two 64-bit occupancy masks plus its hash, so a search can save and restore
 * boards cheaply. load sets bit height*row+col in whiteBits for each plus piece and in blackBits
 * for each minus piece, then copies the hash. store writes the masks back to the cells as 1, -1
 * and 0 and restores the hash. copyFrom duplicates all four fields, including irreversible, which
 * none of these methods set.
 */
public final class BoardState {
    public long whiteBits;
    public long blackBits;
    public long hashKey;
    public boolean irreversible = false;

    public final void load(Board3 b) {
        whiteBits = 0;
        blackBits = 0;
        Piece[] pieces = b.plusPieces;
        int plusPieceCount = b.plusPieceCount;
        for (int i = plusPieceCount; --i >= 0; ) {
            whiteBits |= 1L << Board3.height * pieces[i].row + pieces[i].col;
        }
        pieces = b.minusPieces;
        int minusPieceCount = b.minusPieceCount;
        for (int i = minusPieceCount; --i >= 0; ) {
            blackBits |= 1L << Board3.height * pieces[i].row + pieces[i].col;
        }
        this.hashKey = b.hash;
    }

    public final void store(Board3 b) {
        for (int i = 0; i < Board3.height; i++) {
            for (int j = 0; j < Board3.width; j++) {
                // Black is tested first, so a bit set in both masks is restored as -1.
                if ((blackBits >>> i * Board3.height + j & 1) == 1) {
                    b.cells[i][j] = -1;
                } else if ((whiteBits >>> i * Board3.height + j & 1) == 1) {
                    b.cells[i][j] = 1;
                } else {
                    b.cells[i][j] = 0;
                }
            }
        }
        b.hash = hashKey;
    }

    public final void copyFrom(BoardState other) {
        this.whiteBits = other.whiteBits;
        this.blackBits = other.blackBits;
        this.hashKey = other.hashKey;
        this.irreversible = other.irreversible;
    }

}
