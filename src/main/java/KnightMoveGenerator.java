/**
 * Specialized move generator for the knights.
 */
public final class KnightMoveGenerator extends MoveGenerator
{
   /** If true, we are currently generating capture moves only. */
   private boolean captureOnly;


   /** Return a regular knight move. */
   @Override
   protected final Move2 allocNewMove() {
      return new KnightMove();
   }


   /** Return a regular knight move. */
   @Override
   protected final Move2 allocMove(int f_row, int f_col, int t_row, int t_col) {
      return new KnightMove(f_row, f_col, t_row, t_col);
   }


   /** Add all possible knightmoves to a knight at [row][col]. */
   @Override
   public final Move2 addPieceMoves(Move2 move_list,
                                    Board3 board, int side, int row, int col)
   {
      // Knight moves. Only good moves are added, ie moves to an empty square
      // or a square occupied by an enemy man.
      if (side == 1) {
         // Plus jumps toward higher rows. col < maxCol - 1 keeps col + 2 on the board, and col > 1
         // keeps col - 2 at or above 0. Only squares not holding a plus man (1) are targets.
         if (col < Board3.maxCol - 1 &&
             board.cells[row + 1][col + 2] != 1) 
            move_list = addMove(move_list, row, col, row + 1, col + 2);
         if (col > 1 &&
             board.cells[row + 1][col - 2] != 1)
            move_list = addMove(move_list, row, col, row + 1, col - 2);
         if (row < Board3.maxCol - 1) {
            if (col > 0 &&
                board.cells[row + 2][col - 1] != 1)
               move_list = addMove(move_list, row, col, row + 2, col - 1);
            if (col < Board3.maxCol &&
                board.cells[row + 2][col + 1] != 1)
               move_list = addMove(move_list, row, col, row + 2, col + 1);
         }         
      } else {
         // Minus mirrors plus: it jumps toward row 0 and skips squares holding a minus man (-1).
         if (col < Board3.maxCol - 1 &&
             board.cells[row - 1][col + 2] != -1)
            move_list = addMove(move_list, row, col, row - 1, col + 2);
         if (col > 1 &&
             board.cells[row - 1][col - 2] != -1)
            move_list = addMove(move_list, row, col, row - 1, col - 2);
         // row > 1 keeps row - 2 at or above 0.
         if (row > 1) {
            if (col > 0 &&
                board.cells[row - 2][col - 1] != -1)
               move_list = addMove(move_list, row, col, row - 2, col - 1);
            if (col < Board3.maxCol &&
                board.cells[row - 2][col + 1] != -1)
               move_list = addMove(move_list, row, col, row - 2, col + 1);
         }
      }
      return move_list;
   }


   /** Add all knight captures to a knight at [row][col]. */
   private Move2 addCaptureMoves(Move2 move_list,
                                Board3 board, int side, int row, int col)
   {
      // Knight captures only.
      // Don't include moves to empty squares.
      if (side == 1) {
         // Only squares holding a minus man (-1) are targets, so empty squares are excluded.
         if (col < Board3.maxCol - 1 && 
             board.cells[row + 1][col + 2] == -1) 
            move_list = addMove(move_list, row, col, row + 1, col + 2);
         if (col > 1 &&
             board.cells[row + 1][col - 2] == -1)
            move_list = addMove(move_list, row, col, row + 1, col - 2);
         if (row < Board3.maxCol - 1) {
            if (col > 0 &&
                board.cells[row + 2][col - 1] == -1)
               move_list = addMove(move_list, row, col, row + 2, col - 1);
            if (col < Board3.maxCol &&
                board.cells[row + 2][col + 1] == -1)
               move_list = addMove(move_list, row, col, row + 2, col + 1);
         }         
      } else {
         if (col < Board3.maxCol - 1 &&
             board.cells[row - 1][col + 2] == 1)
            move_list = addMove(move_list, row, col, row - 1, col + 2);
         if (col > 1 &&
             board.cells[row - 1][col - 2] == 1)
            move_list = addMove(move_list, row, col, row - 1, col - 2);
         if (row > 1) {
            if (col > 0 &&
                board.cells[row - 2][col - 1] == 1)
               move_list = addMove(move_list, row, col, row - 2, col - 1);
            if (col < Board3.maxCol &&
                board.cells[row - 2][col + 1] == 1)
               move_list = addMove(move_list, row, col, row - 2, col + 1);
         }
      }
      return move_list;
   }


   /**
    * Add all possible knightmoves to a specified side on the board.
    */
   @Override
   public final Move2 generateMoves(Board3 board, int side) {
      Move2 move_list = null;
      captureOnly = false;

      if (side == 1) {
         Piece[] p = board.plusPieces;
         int i = board.plusPieceCount;
         // Pieces are scanned from the last index down. With a count of 0 the result is null, the
         // empty list.
         while (--i >= 0)
            move_list = addPieceMoves(move_list, board, side,
                                       p[i].row, p[i].col);
      } else {
         Piece[] p = board.minusPieces;
         int i = board.minusPieceCount;
         while (--i >= 0)
            move_list = addPieceMoves(move_list, board, side,
                                       p[i].row, p[i].col);
      }
      return move_list;
   }


   /**
    * Add all capturing knight moves of a given side on the board, ie moves
    * to a square occupied by an enemy piece.
    */
   @Override
   public final Move2 generateCaptures(Board3 board, int side) {
      Move2 move_list = null;
      captureOnly = true;

      if (side == 1) {
         Piece[] p = board.plusPieces;
         int i = board.plusPieceCount;
         while (--i >= 0)
            move_list = addCaptureMoves(move_list, board, side,
                                        p[i].row, p[i].col);
      } else {
         Piece[] p = board.minusPieces;
         int i = board.minusPieceCount;
         while (--i >= 0)
            move_list = addCaptureMoves(move_list, board, side,
                                        p[i].row, p[i].col);
      }
      // Reset so captureOnly is true only while captures are being generated.
      captureOnly = false;
      return move_list;
   }

   // ------------ Methods related to move-filtering --------------


   /**
    * Filter a transposition move into a single-move list, or return null if
    * it does not fit the expected move type or matches the filter key.
    */
   @Override
   public final Move2 genMoves(Board3 board, int side, Move2 m,
                                long[] f_keys, long f_key, boolean capOnly)
   {
      if (m == null)
         return null;

      // The move is accepted only if its from square holds a man of side. A capture must land on
      // an enemy man (-side), and any other move must not land on an own man.
      captureOnly = capOnly;

      // Only accept the move if it fits the expected move type
      // (capture or non-capture).
      if (board.cells[m.fromRow][m.fromCol] != side ||
          (captureOnly &&
           board.cells[m.toRow][m.toCol] != -side) ||
          (!captureOnly &&
           board.cells[m.toRow][m.toCol] == side))
         return null;

      // The filter is active only for this single addMove. history is cleared afterwards, so later
      // generateMoves and generateCaptures calls add every move. mask stays set but is not read
      // while history is null.
      history = f_keys;
      mask = f_key;
      m = addMove(null, m.fromRow, m.fromCol,
                  m.toRow, m.toCol);
      history = null;
      return m;
   }            


   /** Add a move unless it matches the filter key. */
   private Move2 addMove(Move2 move_list, int row, int col,
                        int to_row, int to_col)
   {
      // Don't add the move if its key matches the filter key.
      if (history != null) {
         // history is indexed by the move's encoded key. An entry equal to mask means the move is
         // skipped and the list is returned unchanged.
         if (history[Move2.encodeKey(row, col, to_row, to_col)] == mask)
            return move_list;
      }

      Move2 m = obtainMove(row, col, to_row, to_col);
      // Moves are prepended, so the list holds them in reverse order of addition.
      m.next = move_list;
      return m;
   }


   /**
    * Evasions are not generated for knights; always returns null.
    */
   @Override
   public final Move2 generateDefenses(Board3 board, int side) {
      return null;
   }


   /**
    * Same as generateMoves.
    */
   @Override
   public final Move2 generateChecks(Board3 board, int side) {
      return generateMoves(board, side);
   }
}
