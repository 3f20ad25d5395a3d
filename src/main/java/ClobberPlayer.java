/**
 * Clobber move generator that filters moves by learned weights.
 */

public final class ClobberPlayer extends MoveGenerator {

  /**
   * Probabilities to calculate move evaluation.
   */

  private final static double[] weights = new double[7*5*5*5*5];

  /**
   * Holds the same layout as weights. newWeights hands out copies of it. Its size of 7*5*5*5*5 =
   * 4375 matches the range of ClobberMove.evaluate: a phase of 0 to 6 times 625, plus four base-5
   * digits, each a neighbour count of 0 to 4.
   */
  private final static double[] initialWeights = new double[7*5*5*5*5];


 /**
  * Starting weights.
  */
  static {
    // Runs once when the class is initialised, before any instance can read weights.
    loadWeights(weights,initialWeights,"clobberrpweights.txt");
  }


  /**
   * Scratch variable to prevent new bloat.
   */

  private final Move2 scratchMove = new ClobberMove();


  /**
   * Indicate if searches should look in all directions for a move.
   */

  private boolean allDirections;


  @Override
  protected final Move2 allocNewMove() {
    return new ClobberMove();
  }
  @Override
  protected final Move2 allocMove(final int f_row,final int f_col,
      final int t_row,final int t_col) {
    return new ClobberMove(f_row,f_col,t_row,t_col);
  }


  @Override
  public final boolean isLegalMove(final Board3 board,
      final int  row,final int  col,
      final int to_row,final int to_col) {

    //  Adjust scratch area.

    scratchMove.fromRow = row;
    scratchMove.fromCol = col;
    scratchMove.toRow   = to_row;
    scratchMove.toCol   = to_col;

    // Not a rules check but a weight filter. The scratch move takes the coordinates and is scored
    // by ClobberMove.evaluate, whose digit order follows board.sideToMove rather than any side
    // argument. Example with white to move: phase 2, to-cell neighbours 1 white and 2 black,
    // from-cell neighbours 0 white and 3 black gives 2*625+125+50+0+3 = 1428. The move is kept
    // when weights[1428] is at least 0.3. Each call overwrites the scratch move's fields.
    return weights[scratchMove.evaluate(board)] >= 0.3;
  }


  private Move2 addMove(final Move2 move_list,final Board3 board,
      final int     side,
      final int      row,final int col,
      final int   to_row,final int to_col) {

    //  Check that move is available.

    if(history != null &&
       history[Move2.encodeKey(row,col,to_row,to_col)] == mask) {
      // A move whose history entry equals the current mask is dropped. When history is null this
      // test is skipped.
      return move_list;
    }
    // Only the all-directions path runs the weight filter. The reduced generation of generateMoves
    // adds moves unfiltered.
    if(allDirections) {
      if(!isLegalMove(board,row,col,to_row,to_col)) {
        return move_list;
      }
    }

    //  Get a new move cell.

    final Move2 m = obtainMove(row,col,to_row,to_col);


    //  Add move into the move list.

    m.next = move_list;
    // Prepends, so the returned move is the new list head.
    return m;
  }


  @Override
  public final Move2 addPieceMoves(Move2 move_list,final Board3 board,
      final int  side,
      final int   row,final int col) {

    // Counts the adjacent opponent pieces found so far that have no neighbour other than this
    // piece.
    int movesAvail = 0;
    final int side2 = -side;


    // Every adjacent opponent piece becomes a candidate, and each still passes through addMove's
    // history and weight filters.
    if(allDirections) {

      //  Search all directions for captures.

      if(col-1 >= 0 && board.cells[row][col-1] == side2) {
        move_list = addMove(move_list,board,side,row,col,row,col-1);
      }
      if(col+1 < Board3.width && board.cells[row][col+1] == side2) {
        move_list = addMove(move_list,board,side,row,col,row,col+1);
      }
      if(row-1 >= 0 && board.cells[row-1][col] == side2) {
        move_list = addMove(move_list,board,side,row,col,row-1,col);
      }
      if(row+1 < Board3.height && board.cells[row+1][col] == side2) {
        move_list = addMove(move_list,board,side,row,col,row+1,col);
      }
    }
    else {

      /*
       * Capture adjacent opponent pieces, but of the opponent pieces that
       * have no other neighbour only the first one found is captured.
       */

      int col2 = col-1;
      final byte[][] cells = board.cells;

      // The left target is always added, but if it is isolated it raises movesAvail so that a
      // later isolated target can be skipped.
      if(col2 >= 0 && cells[row][col2] == side2) {

        //  Count an isolated opponent piece.

        if(isOpenUpLeftDown(cells,row,col2)) {
          ++movesAvail;
        }
        move_list = addMove(move_list,board,side,row,col,row,col2);
      }
      if((col2 = col+1) < Board3.width && cells[row][col2] == side2) {

        //  Skip a second isolated opponent piece.

        if(!isOpenUpDownRight(cells,row,col2) || ++movesAvail < 2) {
          // The short-circuit only increments movesAvail when the target is isolated. If left and
          // right are both isolated, movesAvail goes 1 then 2, the test 2 < 2 fails, and the right
          // capture is not added.
          move_list = addMove(move_list,board,side,row,col,row,col2);
        }
      }
      int row2;
      if((row2 = row-1) >= 0 && cells[row2][col] == side2) {

        //  Skip a second isolated opponent piece.

        if(!isOpenUpLeftRight(cells,row2,col) || ++movesAvail < 2) {
          move_list = addMove(move_list,board,side,row,col,row2,col);
        }
      }
      if((row2 = row+1) < Board3.height && cells[row2][col] == side2) {

        //  Skip a second isolated opponent piece.

        if(movesAvail > 0) {
          // When no isolated target was seen yet, the down target is added without counting, since
          // no later direction checks movesAvail. Otherwise a second isolated target returns the
          // list unchanged.
          if(isOpenLeftDownRight(cells,row2,col)) {

            //  No additional move is available.

            if(++movesAvail >= 2) {
              return move_list;
            }
          }
        }

        move_list = addMove(move_list,board,side,row,col,row2,col);
      }
    }

    return move_list;
  }


  /**
   * Each isOpen helper tests the three neighbours other than the capturing piece's side, so a
   * board edge counts as open.
   */
  private static boolean isOpenUpLeftDown(final byte[][] cells,
      final int row,final int col) {
    if(row > 0 && cells[row-1][col] != 0) {
      return false;
    }
    if(col > 0 && cells[row][col-1] != 0) {
      return false;
    }
    if(row < Board3.maxCol && cells[row+1][col] != 0) {
      return false;
    }
    return true;
  }


  private static boolean isOpenUpDownRight(final byte[][] cells,
      final int row,final int col) {
    if(row > 0 && cells[row-1][col] != 0) {
      return false;
    }
    if(row < Board3.maxCol && cells[row+1][col] != 0) {
      return false;
    }
    if(col < Board3.maxCol && cells[row][col+1] != 0) {
      return false;
    }
    return true;
  }


  private static boolean isOpenUpLeftRight(final byte[][] cells,
      final int row,final int col) {
    if(row > 0 && cells[row-1][col] != 0) {
      return false;
    }
    if(col > 0 && cells[row][col-1] != 0) {
      return false;
    }
    if(col < Board3.maxCol && cells[row][col+1] != 0) {
      return false;
    }
    return true;
  }


  private static boolean isOpenLeftDownRight(final byte[][] cells,
      final int row,final int col) {
    if(col > 0 && cells[row][col-1] != 0) {
      return false;
    }
    if(row < Board3.maxCol && cells[row+1][col] != 0) {
      return false;
    }
    if(col < Board3.maxCol && cells[row][col+1] != 0) {
      return false;
    }
    return true;
  }


  @Override
  public final Move2 generateMoves(final Board3 board,final int side) {
    Move2 move_list = null;
    // Reset here so addMove skips the weight filter for this full generation.
    allDirections = false;

    if(side == 1) {

      //  White moves.

      final Piece pieces[] = board.plusPieces;
      // Walks only the live prefix of the piece list. ClobberMove.makeMove swaps captured pieces
      // beyond the count, so they are never visited.
      for(int i = board.plusPieceCount; --i >= 0;) {
        final Piece p = pieces[i];
        move_list = addPieceMoves(move_list,board,side,p.row,p.col);
      }
    }
    else {

      //  Black moves.

      final Piece pieces[] = board.minusPieces;
      for(int i = board.minusPieceCount; --i >= 0;) {
        final Piece p = pieces[i];
        move_list = addPieceMoves(move_list,board,side,p.row,p.col);
      }
    }

    return move_list;
  }


  @Override
  public final Move2 generateCaptures(final Board3 board,final int side) {
    Move2 move_list = null;

    //  Enable all direction 'capture' checks.

    allDirections = true;

    // allDirections stays true after this returns, until generateMoves or genMoves sets it again.
    if(side == 1) {

      //  White moves.

      final Piece pieces[] = board.plusPieces;
      for(int i = board.plusPieceCount; --i >= 0;) {
        final Piece p = pieces[i];
        move_list = addPieceMoves(move_list,board,side,p.row,p.col);
      }
    }
    else {

      //  Black moves.

      final Piece pieces[] = board.minusPieces;
      for(int i = board.minusPieceCount; --i >= 0;) {
        final Piece p = pieces[i];
        move_list = addPieceMoves(move_list,board,side,p.row,p.col);
      }
    }

    return move_list;
  }


  @Override
  public final boolean containsMove(final Board3 board,final Move2 transmove) {
    // True only when the from cell holds the side to move, the to cell holds the opponent, and the
    // two cells are one step apart in a row or column. Diagonal or distant pairs reach the final
    // false.
    if(transmove == null) {
      return false;
    }
    else if(board.cells[transmove.fromRow][transmove.fromCol] ==
            board.sideToMove &&
            board.cells[transmove.toRow][transmove.toCol] ==
            -board.sideToMove) {

      //  Check basic directional validity.

      if(transmove.fromRow == transmove.toRow) {

        //  Same row check column diff.

        if(Math.abs(transmove.toCol - transmove.fromCol) == 1) {
          return true;
        }
        else {
          return false;
        }
      }
      else if(transmove.fromCol == transmove.toCol) {

        //  Same column so check row diff.

        if(Math.abs(transmove.toRow - transmove.fromRow) == 1) {
          return true;
        }
        else {
          return false;
        }
      }
    }

    return false;
  }


  @Override
  public final Move2 genMoves(final Board3 board,final int side,
      final Move2 transmove,
      final long[] history_table,
      final long history_mask,
      final boolean all_directions) {
    // Checks that the stored move still fits the board. It then builds a one-move list through
    // addMove with the caller's history table and mask, so a filtered move yields null.
    if(transmove == null) {
      return null;
    }
    else if(board.cells[transmove.fromRow][transmove.fromCol] == side &&
            board.cells[transmove.toRow][transmove.toCol] == -side) {
      Move2 move_list = null;

      allDirections = all_directions;
      history = history_table;
      mask = history_mask;
      move_list = addMove(null,board,side,transmove.fromRow,
          transmove.fromCol,
          transmove.toRow,transmove.toCol);

      //  Clear up.

      history = null;
      return move_list;
    }
    else {
      return null;
    }
  }


  @Override
  public final double[] newWeights() {
    // A fresh copy, so a caller can change it without altering the shared starting weights.
    return initialWeights.clone();
  }


  @Override
  public final Move2 generateChecks(final Board3 board,final int side) {
    // Checks have no separate meaning here, so the full reduced move list is returned.
    return generateMoves(board,side);
  }


  @Override
  public final Move2 generateDefenses(final Board3 board,final int side) {
    // No defensive moves are generated; callers get an empty (null) list.
    return null;
  }
}
