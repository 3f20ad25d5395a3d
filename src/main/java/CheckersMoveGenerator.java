/**
 * The move generator for Checkers.
 */
public final class CheckersMoveGenerator
    extends MoveGenerator {
  /**
   * Set only while captures are generated or a move is validated, and reset afterwards by
   * generateCaptures.
   */
  private boolean capturing = false;

  @Override
  protected final Move2 allocNewMove() {
    return new Move3();
  }

  @Override
  protected final Move2 allocMove(int f_row, int f_col, int t_row, int t_col) {
    return new Move3(f_row, f_col, t_row, t_col);
  }

  /**
   * Returns a list of moves with the first entry being added for the passed in
   * piece. The passed list of moves is prepended to get the new list of moves.
   *
   * @param move_list
   *          the current list of moves
   * @param board
   *          the current position
   * @param side
   *          the side to move
   * @param row
   *          the row of the piece
   * @param col
   *          the column of the piece
   * @return the generated move list
   */
  @Override
  public final Move2 addPieceMoves(Move2 move_list, Board3 board, int side, int row, int col) {
    // Side 1 moves toward higher rows and side -1 toward lower rows. Diagonal steps may land on
    // anything except an own piece, which includes an opposing piece. A straight step needs an
    // empty square.
    if (side == 1) { // black move check
      if (col < Board3.maxCol && board.cells[row + 1][col + 1] != 1) {
        move_list = addMove(move_list, row, col, row + 1, col + 1); // add move
      }

      if (col > 0 && board.cells[row + 1][col - 1] != 1) {
        move_list = addMove(move_list, row, col, row + 1, col - 1); // add move
      }

      if (board.cells[row + 1][col] == 0) {
        move_list = addMove(move_list, row, col, row + 1, col); // add move
      }
    } else {
      // (side == -1) should be the only possibities
      if (col < Board3.maxCol && board.cells[row - 1][col + 1] != -1) {
        move_list = addMove(move_list, row, col, row - 1, col + 1); // add move
      }
      if (col > 0 && board.cells[row - 1][col - 1] != -1) {
        move_list = addMove(move_list, row, col, row - 1, col - 1); // add move
      }
      if (board.cells[row - 1][col] == 0) {
        move_list = addMove(move_list, row, col, row - 1, col); // add move
      }
    }

    return move_list;
  }

  /**
   * Only diagonal forward steps onto an opposing piece are generated. Straight steps can never
   * capture.
   */
  private Move2 addCaptureMoves(Move2 move_list, Board3 board, int side, int row, int col) {
    // only diagonal moves onto an opposing piece

    if (side == 1) { // black move check
      if (col < Board3.maxCol && board.cells[row + 1][col + 1] == -1)
        move_list = addMove(move_list, row, col, row + 1, col + 1); // add move

      if (col > 0 && board.cells[row + 1][col - 1] == -1)
        move_list = addMove(move_list, row, col, row + 1, col - 1); // add move
    } else {
      // (side == -1) should be the only possibities
      if (col < Board3.maxCol && board.cells[row - 1][col + 1] == 1)
        move_list = addMove(move_list, row, col, row - 1, col + 1); // add move
      if (col > 0 && board.cells[row - 1][col - 1] == 1)
        move_list = addMove(move_list, row, col, row - 1, col - 1); // add move
    }

    return move_list;
  }

  /**
   * Returns a list of all legal moves in the current position.
   *
   * @param board
   *          the current position
   * @param side
   *          the side to move
   * @return the generated move list
   */
  @Override
  public final Move2 generateMoves(Board3 board, int side) {
    Move2 move_list = null;
    capturing = false;

    if (side == 1) // generate moves for all black pieces
    {
      Piece[] pieces = board.plusPieces;

      // Each move is prepended, so the list ends up in the reverse of generation order. An empty
      // result is null.
      for (int index = board.plusPieceCount; --index >= 0; )
        // addMove moves
        move_list = addPieceMoves(move_list, board, side, pieces[index].row, pieces[index].col);
    } else // generate moves for all non-blacks
    {
      Piece[] pieces = board.minusPieces;

      for (int index = board.minusPieceCount; --index >= 0; )
        move_list = addPieceMoves(move_list, board, side, pieces[index].row, pieces[index].col);
    }

    return move_list; // returns a simple move list
  }

  /**
   * Returns a list of captures in the current position.
   *
   * @param board
   *          the current position
   * @param side
   *          the side to move
   * @return the generated move list
   */
  @Override
  public final Move2 generateCaptures(Board3 board, int side) {
    Move2 move_list = null;
    capturing = true;

    if (side == 1) {
      Piece[] pieces = board.plusPieces;

      for (int index = board.plusPieceCount; --index >= 0; )
        // capture moves only
        move_list = addCaptureMoves(move_list, board, side, pieces[index].row, pieces[index].col);
    } else {
      Piece[] pieces = board.minusPieces;

      for (int index = board.minusPieceCount; --index >= 0; )
        move_list = addCaptureMoves(move_list, board, side, pieces[index].row, pieces[index].col);
    }
    capturing = false;
    return move_list;
  }

  /**
   * Returns the move if it is legal in the current position.
   *
   * @param board
   *          the current position
   * @param side
   *          the side to move
   * @param transmove
   *          the move to check
   * @param moveMarks
   *          the move set used to skip marked moves
   * @param mark
   *          the current mark in the move set
   * @param capture
   *          whether the move must be a capture
   * @return the move passed in, or null if the move is not legal in the current
   *         position
   */
  @Override
  public final Move2 genMoves(Board3 board, int side, Move2 transmove, long[] moveMarks, long mark, boolean capture) {
    if (transmove == null) 
      return null;

    capturing = capture;

    // The origin must hold the mover's piece. A non-capture may target any square not held by the
    // mover, while a capture must target an opposing piece.
    if (board.cells[transmove.fromRow][transmove.fromCol] == side) {
      if ((capturing == false && board.cells[transmove.toRow][transmove.toCol] != side)
          || (capturing == true && board.cells[transmove.toRow][transmove.toCol] == -side)) {

        // A straight step is legal only onto an empty square, as in addSimpleMoves.
        if (transmove.toCol == transmove.fromCol && board.cells[transmove.toRow][transmove.toCol] != 0) 
          return null;

        // The move set is installed only around this addMove call, so a move marked with mark yields
        // null. It is cleared afterwards so that normal generation never skips moves.
        history = moveMarks;
        mask = mark;
        transmove = addMove(null, transmove.fromRow, transmove.fromCol, transmove.toRow, transmove.toCol);
        history = null;
      } else
        return null;
    } else // cant move, not an allowed capture
      return null;

    return transmove;
  }

  /**
   * Prepends one move to the move list, unless the move set marks it with the
   * current mark.
   */
  private Move2 addMove(Move2 move_list, int row, int col, int to_row, int to_col) {
    if (history != null) {
      // An entry equal to the current mark means the move was already handled, so it is skipped.
      if (history[Move2.encodeKey(row, col, to_row, to_col)] == mask) {
        return move_list;
      }
    }

    Move2 m = obtainMove(row, col, to_row, to_col);

    // Prepending makes each add O(1), and the list is built newest first.
    m.next = move_list;

    return m;
  }

  @Override
  public final Move2 generateDefenses(Board3 board, int side) {
    return null;
  }

  @Override
  public final Move2 generateChecks(Board3 board, int side) {
    return generateMoves(board, side);
  }
}
