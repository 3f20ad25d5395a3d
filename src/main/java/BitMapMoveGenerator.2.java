import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/*
 * Alternative Move generation algorithm using a table to
 * look up the moves in each row and diagonal
 */
public final class BitMapMoveGenerator extends WeightedGenerator {
    /**
     * moveTable[side][size][occupancy] holds the moves of a line with
     * {@code size + 1} cells for the given occupancy bits. Every move takes
     * 6 bits: the lower 3 bits are the from column, the upper 3 bits the to
     * column.
     */
    private static int[][][] moveTable;
    static {
        long startTime = System.currentTimeMillis();
        moveTable = new int[2][8][];
        for (int side = moveTable.length; --side >= 0;) {
            for (int size = moveTable[side].length; --size >= 0;)
                moveTable[side][size] = new int[1 << size + 9];
        }
        WeightedGenerator mg = new WeightedGenerator();
        Board3 board = new Board3(mg, new LoaGame(new DumbPlayer()));

        // The loop starts at 0xFF00, where all eight cells belong to plus, and runs down to the
        // empty line at 0.
        for (int index = 0xFF01; --index >= 0;) {
            // skip occupancies where both sides claim the same cell
            if ((index & 0xFF & index >>> 8) != 0)
                continue;

            for (int col = 8; --col >= 0;)
                board.cells[0][col] = Board3.pieceAt(index, col, 8);
            board.reset(1);

            int minus = index & 0xFF, plus = index >> 8;
            for (int side = 2; --side >= 0;) {
                Move2 moves = null;
                // When all eight cells are occupied, moves stays null, so that occupancy keeps an
                // empty entry in every table.
                if (board.plusPieceCount + board.minusPieceCount < 8)
                    moves = side == 0 ? mg.generateMoves(board, 1)
                    : mg.generateMoves(board, -1);

                for (int size = 8; --size >= 0;) {
                    // A shorter line only covers occupancies that fit in its size + 1 cells. For
                    // example, size 2 accepts only bit patterns below 8 on each side.
                    if (minus >= 1 << size + 1 || plus >= 1 << size + 1)
                        continue;

                    int moveNumber = 0;
                    for (Move2 m = moves; m != null; m = m.next) {
                        // Only moves within row 0 that land inside the first size + 1 cells belong
                        // to the line of this size.
                        if (m.fromRow != 0 || m.toRow != 0
                                || m.toCol > size)
                            continue;
                        // Moves are packed 6 bits apart in discovery order. Decoding stops at the
                        // first all-zero group, so the entry's value alone tells how many moves it
                        // holds.
                        moveTable[side][size][index] |= (m.toCol << moveNumber
                                * 6 + 3)
                                | (m.fromCol << moveNumber * 6);
                        ++moveNumber;
                    }
                }
                Move2 n;
                // The generated moves are recycled only after every table size has read them.
                for (Move2 m = moves; m != null; m = n) {
                    n = m.next;
                    mg.recycle(m);
                }
            }
        }
        Log.debug("Time MoveBitMap "
                + (System.currentTimeMillis() - startTime));

        // The finished table is written to a file named "test". A failure here is only logged and
        // leaves the table in memory usable.
        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream("test")));
            out.writeObject(moveTable);
            out.close();
        } catch (IOException e) {
            Log.debug("Save problem with the moves");
        } catch (SecurityException e) {
            Log.debug("Beveiling");
        }
    }

    /**
     * number of diagonals in each direction
     */
    private static final int diagonalLimit = 14;

    private Move2 addMove(Move2 moves, Board3 board, int fromRow,
            int fromCol, int toRow, int toCol) {
        int keyIndex = Move2.encodeKey(fromRow, fromCol, toRow,
                toCol);
        // A move whose transposition slot already holds the current hashKey is left out of the
        // list. In captures-only mode, a move must also pass isPromising.
        if (transpositionTable == null || transpositionTable[keyIndex] != hashKey)
            if (!capturesOnly || isPromising(board, fromRow, fromCol, toRow,
                    toCol)) {
                Move2 m = createMove(fromRow, fromCol, toRow, toCol, keyIndex);
                m.next = moves;
                return m;
            }
        return moves;
    }

    /*
     * Rows and columns are numbered 0 to 7. Diagonals (row - column) and
     * antiDiagonals (row + column) are numbered 0 to 13; each one is looked
     * up in the table for its length.
     */
    private Move2 collectMoves(Board3 board, int[][] moveScope) {
        Move2 moves = null;
        int[] moveRow = moveScope[7];
        int row;
        int[] rowBits = board.rowBits;
        int[] colBits = board.colBits;
        int[] diagBits = board.diagBits;
        int[] antiDiagBits = board.antiDiagBits;

        for (int index = 8; --index >= 0;) {
            for (row = moveRow[rowBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, index, fromCol, index,
                    toCol);
            }

            for (row = moveRow[colBits[index]]; row != 0; row >>= 6) {
                int fromRow = row & 7;
                int toRow = row >> 3 & 7;
                moves = addMove(moves, board, fromRow, index, toRow,
                    index);
            }

            // Diagonal index (row - column) for index 0 to 7 starts at row index, column 0, and
            // has 8 - index cells. It therefore uses the table for size 7 - index, and a cell's
            // row is index + column.
            for (row = moveScope[7 - index][diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, index + fromCol,
                    fromCol, index + toCol, toCol);
            }

            // Anti-diagonal index 0 to 7 has index + 1 cells, and a cell's row is index - column.
            for (row = moveScope[index][antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, index - fromCol,
                    fromCol, index - toCol, toCol);
            }
        }
        // Diagonals 8 to 13 have 15 - index cells and start at column index - 7. For example,
        // diagonal 8 has 7 cells and uses table size 6. The table position gives the row, and the
        // board column is that position plus startRow.
        for (int index = 8; index < diagonalLimit; ++index) {
            final int startRow = index - 7;
            moveRow = moveScope[diagonalLimit - index];
            for (row = moveRow[diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, fromCol,
                    fromCol + startRow, toCol, toCol + startRow);
            }

            for (row = moveRow[antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                moves = addMove(moves, board, 7 - fromCol,
                    fromCol + startRow, 7 - toCol, toCol + startRow);
            }
        }
        return moves;
    }

    @Override
	public final Move2 generateMoves(Board3 board, int side) {
        capturesOnly = false;
        // Side 1 reads moveTable[0] and every other side reads moveTable[1], matching how the
        // tables were built from generateMoves with 1 and -1.
        return collectMoves(board, side == 1 ? moveTable[0] : moveTable[1]);
    }

    private void storeMove(Move2[] moves, int fromRow, int fromCol,
            int toRow, int toCol) {
        int keyIndex = Move2.encodeKey(fromRow, fromCol, toRow,
                toCol);
        if (transpositionTable != null && transpositionTable[keyIndex] == hashKey)
            return;
        // The array must already hold Move2 objects with room past moveCount; this method fills
        // them and never allocates.
        Move2 move = moves[moveCount];
        move.setFromToKey(fromRow, fromCol, toRow, toCol, keyIndex);
        ++moveCount;
    }

    /*
     * Same line numbering as collectMoves, but the moves are written into
     * the given array.
     */
    private void collectMovesInto(Board3 board, int[][] moveScope,
            Move2[] moves) {
        int[] moveRow = moveScope[7];
        int row;
        int[] rowBits = board.rowBits;
        int[] colBits = board.colBits;
        int[] diagBits = board.diagBits;
        int[] antiDiagBits = board.antiDiagBits;

        for (int index = 8; --index >= 0;) {
            for (row = moveRow[rowBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, index, fromCol, index, toCol);
            }

            for (row = moveRow[colBits[index]]; row != 0; row >>= 6) {
                int fromRow = row & 7;
                int toRow = row >> 3 & 7;
                storeMove(moves, fromRow, index, toRow, index);
            }

            for (row = moveScope[7 - index][diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, index + fromCol, fromCol,
                    index + toCol, toCol);
            }

            for (row = moveScope[index][antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, index - fromCol, fromCol,
                    index - toCol, toCol);
            }
        }
        for (int index = 8; index < diagonalLimit; ++index) {
            final int startRow = index - 7;
            moveRow = moveScope[diagonalLimit - index];
            for (row = moveRow[diagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, fromCol,
                    fromCol + startRow, toCol, toCol + startRow);
            }

            for (row = moveRow[antiDiagBits[index]]; row != 0; row >>= 6) {
                int fromCol = row & 7;
                int toCol = row >> 3 & 7;
                storeMove(moves, 7 - fromCol,
                    fromCol + startRow, 7 - toCol, toCol + startRow);
            }
        }
    }

    private int generateMovesInto(Board3 board, int side, Move2[] moves) {
        capturesOnly = false;
        // moveCount is reset before collecting, so the count returned is only for this board and
        // side.
        moveCount = 0;
        collectMovesInto(board, side == 1 ? moveTable[0] : moveTable[1],
                moves);
        return moveCount;
    }
}
