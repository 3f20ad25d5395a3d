/**
 * A knight move.
 */
public final class KnightMove extends Move3
{
   /** Default object constructor. */
   public KnightMove() {
   }

   public KnightMove(int f_row, int f_col, int t_row, int t_col) {
      super(f_row, f_col, t_row, t_col);
   }


   private KnightMove(String s) {
      super(s);
   }


   /**
    * Returns 0.5 for a jump from deep in the board with no enemy man on the
    * diagonal squares in front of the target square, otherwise 1.0.
    */
   @Override
   public final double heuristicValue(Board3 board) {
      // Plus (side 1) jumps toward higher rows, so the squares ahead of the target are at toRow +
      // 1. Minus jumps toward row 0 and checks toRow - 1.
      if (board.sideToMove == 1) {
         // A knight jump from the far rows, with no enemy
         // men covering the diagonal squares ahead of the target
         if (fromRow >= Board3.height - 4 &&
             (toCol == 0 ||
              toRow == Board3.maxCol ||
              board.cells[toRow + 1][toCol - 1] != -1) &&
             (toCol == Board3.maxCol || 
              toRow == Board3.maxCol ||
              board.cells[toRow + 1][toCol + 1] != -1))
            return 0.5;
      } else {
         // And vice versa for minus...
         if (fromRow <= 3 &&
             (toCol == 0 ||
              toRow == 0 ||
              board.cells[toRow - 1][toCol - 1] != 1) &&
             (toCol == Board3.maxCol ||
              toRow == 0 ||
              board.cells[toRow - 1][toCol + 1] != 1))
            return 0.5;
      }
      // Any other jump keeps the full weight of 1.0.
      return 1.0;
   }
}
