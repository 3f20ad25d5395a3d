public final class ClobberMove extends Move2 {

  /**
   * Saved Hashcode for undo.
   */

  private long savedHash;


  /**
   * Saved hash of side 1 for undo.
   */

  private long savedHashSide1;


  /**
   * Saved hash of side -1 for undo.
   */

  private long savedHashSide2;


  /**
   * Moved piece.
   */

  private Piece movedPiece;


  public ClobberMove() {
  }


  public ClobberMove(final int f_row,final int f_col,
      final int t_row,final int t_col) {
    setFromTo(f_row,f_col,t_row,t_col);
  }


  private ClobberMove(final String str) {
    super(str);
  }


  /**
   * Flips one cell in both bitboards; + binds tighter than <<, so the negative side uses bits
   * width..2*width-1 and side 1 bits 0..width-1.
   */
  private static void toggleBits(final Board3 board,
      final int row,final int col,final int party) {
    if(party < 0) {

      //  Black.

      board.rowBits[row] ^=(1 << col+Board3.width);
      board.colBits[col] ^=(1 << row+Board3.width);
    }
    else {

      //  White.

      board.rowBits[row] ^=(1 << col);
      board.colBits[col] ^=(1 << row);
    }
  }


  @Override
  public final void makeMove(final Board3 board) {
    final byte[][] cells = board.cells;
    final int[][] cellIndex = board.cellIndex;
    // flags keeps the captured value, which undoMove reads to restore the cell and the piece list.
    flags = cells[toRow][toCol];
    savedHash = board.hash;
    savedHashSide1 = board.hashSide1;
    savedHashSide2 = board.hashSide2;

    final int side = board.sideToMove;

    //  Change side to move.

    board.sideToMove = -side;

    //  Hash change for moved piece.

    if(side == 1) {
      movedPiece = board.plusPieces[cellIndex[fromRow][fromCol]];

      board.hashSide1 ^= HashKeys.pieceKey(fromRow,fromCol,1) ^
                         HashKeys.pieceKey(toRow,toCol,1);
      //  Black piece despawned on toRow,toCol (captured).
      board.hashSide2 ^= HashKeys.pieceKey(toRow,toCol,-1);
    }
    else {
      movedPiece = board.minusPieces[cellIndex[fromRow][fromCol]];

      board.hashSide2 ^= HashKeys.pieceKey(fromRow,fromCol,-1) ^
                         HashKeys.pieceKey(toRow,toCol,-1);
      //  White piece despawned on toRow,toCol (captured).
      board.hashSide1 ^= HashKeys.pieceKey(toRow,toCol,1);
    }

    movedPiece.setPosition(toRow,toCol);

    // Rebuilt from both side hashes after they are updated, keyed on the side now to move.
    board.hash = board.hashSide1^board.hashSide2^HashKeys.sideKey(-side);

    cells[toRow][toCol] = (byte)side;
    cells[fromRow][fromCol] = 0;

    //  Toggle 2 bitboards.
    //  Originating location.

    toggleBits(board,fromRow,fromCol,side);

    //  Destination iff capture.

    toggleBits(board,toRow,toCol,side);

    //  Captured piece.

    toggleBits(board,toRow,toCol,flags);

    // The captured piece is swapped to slot count after the decrement, just past the live range;
    // undoMove restores it by incrementing the count.
    if(flags == 1) {

      //  Skip captured piece in plusPieces.

      --board.plusPieceCount;

      //  Swap captured piece to end of list.

      final int old = cellIndex[toRow][toCol];

      final Piece p = board.plusPieces[old];
      final Piece q = board.plusPieces[board.plusPieceCount];
      board.plusPieces[old] = q;
      // q takes the captured piece's old slot, so its cellIndex entry must follow it.
      cellIndex[q.row][q.col] = old;

      board.plusPieces[board.plusPieceCount] = p;
    }
    else {

      //  Skip captured piece in minusPieces.

      --board.minusPieceCount;

      //  Swap captured piece to end of list.

      final int old = cellIndex[toRow][toCol];

      final Piece p = board.minusPieces[old];
      final Piece q = board.minusPieces[board.minusPieceCount];
      board.minusPieces[old] = q;
      cellIndex[q.row][q.col] = old;

      board.minusPieces[board.minusPieceCount] = p;
    }

    applyMove(board,side,true);

    //  cellIndex update last in case gets overwritten.

    cellIndex[toRow][toCol] = cellIndex[fromRow][fromCol];
  }


  @Override
  public final void undoMove(final Board3 board) {
    final byte[][] cells = board.cells;
    final int[][] cellIndex = board.cellIndex;
    // makeMove flipped the side to move, so negating it gives the mover.
    final int side = -board.sideToMove;

    //  Change side to move.

    board.sideToMove = side;

    restoreState(board);

    //  Try to undo updates in reverse order.

    movedPiece.setPosition(fromRow,fromCol);

    cells[fromRow][fromCol] = (byte)side;
    cells[toRow][toCol     ] = flags;

    board.hash = savedHash;
    board.hashSide1 = savedHashSide1;
    board.hashSide2 = savedHashSide2;

    // Done before the capture branch, which then sets the destination entry to the captured
    // piece's slot.
    cellIndex[fromRow][fromCol] = cellIndex[toRow][toCol];

    //  Toggle 2 bitboards.
    //  Originating location.

    toggleBits(board,fromRow,fromCol,side);

    //  Destination iff capture.

    toggleBits(board,toRow,toCol,side);

    //  Captured piece.

    toggleBits(board,toRow,toCol,flags);

    // makeMove left the captured piece at slot count, so the count itself is its index.
    if(flags == 1) {

      //  Update captured piece cellIndex.

      cellIndex[toRow][toCol] = board.plusPieceCount;

      //  Restore plusPieces counter for captured piece.

      ++board.plusPieceCount;
    }
    else {

      //  Update captured piece cellIndex.

      cellIndex[toRow][toCol] = board.minusPieceCount;

      //  Restore minusPieces counter for captured piece.

      ++board.minusPieceCount;
    }
  }


  @Override
  public final long zobristKey(final Board3 board) {
    // Predicts the hash after this move without playing it; the destination must hold -p.
    final byte p = board.cells[fromRow][fromCol];

    //  Despawn moved piece, spawn destination piece and take despawn captured.

    return(board.hash ^
            HashKeys.pieceKey(fromRow,fromCol,p) ^
            HashKeys.pieceKey(toRow,toCol,p) ^
            HashKeys.pieceKey(toRow,toCol,-p) ^
            HashKeys.defaultSideKey());
  }


  @Override
  public final String toString() {
    // Column letter from 'a'; the from-row counts from the bottom, so row 0 prints as the board
    // height.
    return String.valueOf((char)(fromCol+'a')) + (Board3.height-fromRow) + "x" +
    ((char)(toCol+'a')) + (Board3.height-toRow);
  }


  /**
   * Shared counts: index 0 counts cells holding 1, index 1 any other nonzero value.
   */
  private static final int[] neighbourCounts = new int[2];


  /**
   * Packs phase and four counts (each 0..4) into a base-5 index from the mover's view. E.g. phase
   * 3, to-cell counts 2 and 1, from-cell counts 1 and 0, side 1: 3*625+2*125+1*25+1*5+0 = 2155.
   */
  @Override
  public int evaluate(final Board3 board) {

    //  Neighbours of the from cell.

    neighbourCounts[0] = 0;
    neighbourCounts[1] = 0;
    countNeighbours(board,fromRow,fromCol);

    final int fromPlus = neighbourCounts[0];
    final int fromMinus = neighbourCounts[1];

    //  Neighbours of the to cell.

    neighbourCounts[0] = 0;
    neighbourCounts[1] = 0;
    countNeighbours(board,toRow,toCol);

    //  Game phase from the number of empty cells.

    int game_phase = (Board3.cellCount-
                      (board.plusPieceCount+board.minusPieceCount))/10;


    //  Phases from 7 on share the last category.

    if(game_phase >= 7) {
      // Keeps the index below 7*625 = 4375.
      game_phase = 6;
    }


    //  Weight by game phase.

    if(board.sideToMove == 1) {

      //  White.

      return game_phase*5*5*5*5 + 5*5*5*neighbourCounts[0] +
             5*5*neighbourCounts[1] + 5*fromPlus + fromMinus;
    }
    else {
      //  Black.

      return game_phase*5*5*5*5 + 5*5*5*neighbourCounts[1] +
             5*5*neighbourCounts[0] + 5*fromMinus + fromPlus;
    }
  }


  private static void countNeighbour(final int cell) {
    if(cell != 0) {
      if(cell == 1) {

        //  White piece.

        ++neighbourCounts[0];
      }
      else {

        //  Black piece.

        ++neighbourCounts[1];
      }
    }
  }


  private void countNeighbours(final Board3 board,final int row,final int col) {
    if(row > 0) {

      //  Up.

      countNeighbour(board.cells[row-1][col]);
    }
    if(col > 0) {

      //  Left.

      countNeighbour(board.cells[row][col-1]);
    }
    if(row < Board3.height-1) {

      //  Down.

      countNeighbour(board.cells[row+1][col]);
    }
    if(col < Board3.width-1) {

      //  Right.

      countNeighbour(board.cells[row][col+1]);
    }
  }
}
