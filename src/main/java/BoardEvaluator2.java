public class BoardEvaluator2 extends Evaluator {
   /** Evaluation cache indexed by the low 16 bits of the hash; each entry keeps
       the upper bits of the hash and, in its low 16 bits, the evaluation + 10,000. */
   private final long cache[] = new long[65536];

   /** Weights for scoreColumns. */
   private static final int chainScores[] = {0, 25, 75, 150, 200, 250, 300,
                                             350, 400, 450}; // [10]

   private static final byte adjacentBitCounts[] = new byte[256];

   private static final int byteMask = 255;

   static {
      // Builds a table of the number of adjacent set-bit pairs in each byte, e.g. 0b00000111 gives
      // 2 and 0b00000101 gives 0.
      for (int i = 256; --i >= 0; ) {
         for (int j = 7; --j >= 0; ) {
            // The shift binds tighter than &, so this tests bits j and j+1; j stops at 6, keeping
            // j+1 within the byte.
            if ((i >> j & 1) == 1 && (i >> j + 1 & 1) == 1) { // 2 adjacent bits?
               ++ adjacentBitCounts[i];
            }
         }
      }
   }

   private void storeEval(long hash, int eval) {
      // The eval is stored as eval + 10000 in the low 16 bits, so it must stay within
      // -10000..55535; evaluate clamps to ±9500 before storing, e.g. -9500 is kept as 500.
      cache[(int)(hash & 65535)] = (hash & ~65535L) | (eval + 10000);
   }

   private int lookupEval(long hash) {
      long t;
      // A hit needs the upper hash bits to match the stored upper bits; two hashes that share the
      // low 16 bits overwrite each other, and the most recent store wins.
      if ((t = cache[(int)(hash & 65535L)]) >> 16 == hash >> 16) {
         return ((int)t & 65535) - 10000;
      }

      // 11111111 is the miss sentinel that callers test for, so no stored evaluation may decode to
      // this value.
      return 11111111;
   }

   public BoardEvaluator2() {
      // Mark every cache entry as empty.
      for (int i = 65536; --i >= 0; ) {
         // An entry of 11111111 decodes as a hit only for a hash whose upper bits equal 11111111
         // >> 16.
         cache[i] = 11111111L;
      }

      // The weights array length must exceed the largest feature index in use (4), and features is
      // sized to match it.
      final int n = 5; // FRAGILE must count weights
      weights =  new double[n];
      for (int i = 0; i < n; ++i) {
         weights[i] = 1;
      }

      features = new double[weights.length];
   }

   @Override
   public final int evaluate(Board3 board, int lastturn) {
      int value;
      if (tracing) {
         for (int f = features.length; --f >= 0; ) {
            features[f] = 0;
         }
      }

      // Fetch static evaluation from cache?
      if ((value = lookupEval(board.hash)) == 11111111 || tracing) {
      } else {
         return value;
      }

      final int score1 = 4;
      final int score2 = 3;
      final int score3 = 2;
      final int score4 = 1;

      int prom1 = 0, prom2 = 0;
      for (int i = board.plusPieceCount; --i >= 0; ) {
         int r = board.plusPieces[i].row;
         int c = board.plusPieces[i].col;
         int s;
         // Rows here are measured against Board3.maxCol, which assumes the board is square.
         if (r == Board3.maxCol - 1) { // piece one row above end?
            if (board.sideToMove == 1) {
               s = score1; // white can't move block
            } else if ((c != 0 &&
                        board.cells[r + 1][c - 1] == -1) ||
                       (c != Board3.maxCol &&
                        board.cells[r + 1][c + 1] == -1)) {
               s = 0; // black can move and black can capture
            } else {
               s = score2; // black can move but cannot capture
            }
         } else if (r == Board3.maxCol - 2 &&
                    (board.cells[Board3.maxCol][c] == 0 &&
                     (c == 1 ||
                      c == Board3.maxCol - 1 ||
                      c >  1 && board.cells[Board3.maxCol][c - 2] == 0 ||
                      c <  Board3.maxCol - 1 &&
                      board.cells[Board3.maxCol][c + 2] == 0) ||
                     board.cells[r + 1][c] == 0 &&
                     (c == 0 || board.cells[Board3.maxCol][c - 1] == 0) &&
                     (c == Board3.maxCol || board.cells[Board3.maxCol][c + 1] == 0))) {
            if (board.sideToMove == 1) {
               s = score3; // white can't move block
            } else if ((c != 0 &&
                        board.cells[r + 1][c - 1] == -1) ||
                       (c != Board3.maxCol &&
                        board.cells[r + 1][c + 1] == -1)) {
               s = 0; // black can move and black can capture
            } else {
               s = score4; // black can move but cannot capture
            }
         } else {
            s = 0;
         }

         // Only the strongest threat counts; a score above score2, which can only be score1,
         // cannot be beaten, so the scan stops early.
         if (s > prom1) {
            prom1 = s;
            if (s > score2) {
               break;
            }
         }
      }

      for (int i = board.minusPieceCount; --i >= 0; ) {
         int r = board.minusPieces[i].row;
         int c = board.minusPieces[i].col;
         int s;
         if (r == 1) { // piece one above end?
            if (board.sideToMove == -1) {
               s = score1; // black can move and then block
            } else if ((c != 0 &&
                        board.cells[0][c - 1] == 1) ||
                       (c != Board3.maxCol &&
                        board.cells[0][c + 1] == 1)) {
               s = 0; // white can move and white can capture
            } else {
               s = score2; // white can move but cannot capture
            }
         } else if (r == 2 &&
                    (board.cells[0][c] == 0 &&
                     (c == 1 || // blocker only one square away
                      c == Board3.maxCol - 1 || // piece one away from bottom left
                      c > 1 && board.cells[0][c - 2] == 0 ||
                      c < Board3.maxCol - 1 &&
                      board.cells[0][c + 2] == 0) ||

                     board.cells[1][c] == 0 &&
                     (c == 0 || board.cells[0][c - 1] == 0) &&
                     (c == Board3.maxCol || board.cells[0][c + 1] == 0))) {
            if (board.sideToMove == -1) {
               s = score3; // black can move and then block
            } else if ((c != 0 &&
                        board.cells[1][c - 1] == 1) ||
                       (c != Board3.maxCol &&
                        board.cells[1][c + 1] == 1)) {
               s = 0; // white can move and white can capture
            } else {
               s = score4; // white can move but cannot capture
            }
         } else {
            s = 0;
         }

         if (s > prom2) {
            prom2 = s;
            if (s > score2) {
               break;
            }
         }
      }

      // Any threat difference is decisive and returns before the cache store, so these positions
      // are recomputed on every call.
      int prom = prom1 - prom2;
      if (prom > 0) {
         return  5000; // white promoted (wtm) or is about to promote
      }

      if (prom < 0) {
         return -5000; // black promoted (wtm) or is about to promote
      }

      // Evaluate.
      if ((value = lookupEval(board.hashSide1)) == 11111111 || tracing) {
         // The value variable is reused: from here on it holds the white column score.
         value = scoreColumns(board, 1);
         storeEval(board.hashSide1, value);
      }

      int eval, epp;
      if ((epp = lookupEval(board.hashSide2)) == 11111111 || tracing) {
         epp = scoreColumns(board, -1);
         storeEval(board.hashSide2, epp);
      }

      eval = value - epp;

      // Compute promotion rewards.
      int nap1 = 0, nap2 = 0;
      for (int i = board.plusPieceCount; --i >= 0; ) {
         // Only pieces in row 4 or beyond, or row 3 or below for the other side, get promotion
         // rewards.
         if (board.plusPieces[i].row >= 4 && board.plusPieces[i].row < Board3.maxCol) {
            nap1 += countOpenRuns(board, +1, board.plusPieces[i].row, board.plusPieces[i].col);
         }
      }

      for (int i = board.minusPieceCount; --i >= 0; ) {
         if (board.minusPieces[i].row <= 3 && board.minusPieces[i].row > 0) {
            nap2 += countOpenRuns(board, -1, board.minusPieces[i].row, board.minusPieces[i].col);
         }
      }

      features[1] = nap1 - nap2;
      // Each piece of material difference is worth 200.
      features[0] = 200 * (board.plusPieceCount - board.minusPieceCount);

      int mobility = 0;
      for (int o=0; o < board.plusPieceCount; ++o) {
         if (board.plusPieces[o].row < Board3.maxCol) mobility += squareMobility(board, board.plusPieces[o].row, board.plusPieces[o].col);
      }

      for (int o=0; o < board.minusPieceCount; ++o) {
         if (board.minusPieces[o].row > 0) mobility -= squareMobilityUp(board, board.minusPieces[o].row, board.minusPieces[o].col);
      }

      features[4] = 10 * mobility;

      value = eval +
         (int)(features[0] * weights[0] +
               features[1] * weights[1] +
               features[4] * weights[4]);

      // nextRandom is called with no board; its value is not part of the cached side scores and
      // goes straight into the final total.
      value += nextRandom() / 4;
      // The clamp keeps the result inside ±5000..9500 bounds and inside the range storeEval can
      // encode.
      if (value > 9500) {
         value = 9500;
      } else if (value < -9500) {
         value = -9500;
      }

      storeEval(board.hash, value);
      return value;
   }

   /** Penalizes runs of adjacent columns holding none of the player's pieces
       and rewards vertically adjacent pieces of the player. */
   private int scoreColumns(Board3 board, int player) {
      int score = 0, run = 0, adj;
      if (player == 1) {
         for (int col = Board3.width; --col >= 0; ) {
            // Bits 0..width-1 of colBits hold white's pieces in the column; runs of empty columns
            // are charged by length through chainScores.
            if ((board.colBits[col] & byteMask) == 0) {
               ++ run;
            } else if (run > 0) {
               // chainScores has 10 entries, so a run longer than 9 columns would index past its
               // end.
               score -= chainScores[run];
               run = 0;
            }
         }

         if (run > 0) {
            score -= chainScores[run];
         }
      } else {
         for (int col = Board3.width; --col >= 0; ) {
            // The bits above width hold black's pieces; the unsigned shift keeps the sign bit from
            // leaking in.
            if ((board.colBits[col] >>> Board3.width) == 0) {
               ++ run;
            } else if (run > 0) {
               score -= chainScores[run];
               run = 0;
            }
         }

         if (run > 0) {
            score -= chainScores[run];
         }
      }

      adj = 0;
      int[] adjBits = board.colBits;
      if (player > 0) {
         for (int col = Board3.width; --col >= 0; ) {
            adj += adjacentBitCounts[adjBits[col] & byteMask];
         }
      } else {
         for (int col = Board3.width; --col >= 0; ) {
            // The signed shift matches the unsigned one only while the top bit of colBits is
            // clear.
            adj += adjacentBitCounts[adjBits[col] >> Board3.width];
         }
      }

      // Each vertically adjacent pair is worth 10 before weighting.
      adj *= 10;
      if (tracing) {
         // In trace mode the features are signed by player, so white adds and black subtracts.
         features[2] += player * adj;
         features[3] += player * score;
      }

      score = (int)(score * weights[3] + adj * weights[2]);
      return score;
   }

   /** Rewards open paths toward promotion for the piece at (row, col). */
   private static int countOpenRuns(Board3 board, int side, int row, int col) {
      int nap  = 0;
      int nBlockers;
      int[] colBits = board.colBits;
      if (side == 1) {
         // diag is the number of rows left to the end; the windows considered are the diag+1
         // columns the piece could reach diagonally.
         int diag = Board3.maxCol - row;
         int wcLower = col - diag, wcUpper = col;
         if (wcLower < 0) {
            wcLower = 0;
         }
         
         if (wcUpper > row) {
            wcUpper = row;
         }
         
         for (int wc = wcLower; wc <= wcUpper; ++wc) {
            nBlockers = 0;
            for (int i = wc; i <= wc + diag; ++i) {
               // This counts any opposing bit from this row upward in the column; any nonzero
               // value marks the window as blocked.
               nBlockers += colBits[i] >>> (Board3.width + row);
            }
            
            if (nBlockers == 0) {
               // Each open window adds 500 / diag, e.g. with diag = 2 two open windows give 500.
               nap += 500 / diag;
            }
         }

         // crude promotion blocker info
         if ((col == 0 ||
              board.cells[row + 1][col - 1] != -1) &&
             (col == Board3.maxCol ||
              board.cells[row + 1][col + 1] != -1)) {
            // The piece is not attacked from the next row; the bonus grows as the end gets closer,
            // e.g. 100 / 1 = 100.
            nap += 100 / diag;
         }
      } else {
         int diag = row;
         int wcLower = col - diag, wcUpper = col;
         if (wcLower < 0) {
            wcLower = 0;
         }
         
         if (wcUpper > Board3.maxCol - row) {
            wcUpper = Board3.maxCol - row;
         }
         
         for (int wc = wcLower; wc <= wcUpper; ++wc) {
            nBlockers = 0;
            for (int i = wc; i <= wc + diag; ++i) {
               // The mask keeps bits 0..row, the rows from the end up to the piece; the
               // subtraction binds before &.
               nBlockers += colBits[i] & (1 << (row + 1)) - 1;
            }

            if (nBlockers == 0) {
                // diag equals row here, which is at least 1 for the rows passed in, so the
                // division never divides by zero.
                nap += 500 / diag;
            }
         }
         
         // crude promotion blocker info
         if ((col == 0 ||
              board.cells[row - 1][col - 1] != 1) &&
             (col == Board3.maxCol ||
              board.cells[row - 1][col + 1] != 1)) {
            nap += 100 / diag;
         }
      }
      
      // The reward for one piece is capped at 500.
      if (nap > 500) { // maximum for openness(nap)
         nap = 500;
      }

      return nap;
   }

   private static int threatScore(Board3 board, int row, int col) {
      final int score1 = 4;
      final int score2 = 3;
      final int score3 = 2;
      final int score4 = 1;
      if (row == Board3.maxCol - 1) { // piece one row above end?
         if (board.sideToMove == 1) {
            return score1; // white can't move block
         }
         
         if ((col != 0 &&
              board.cells[row + 1][col - 1] == -1) ||
             (col != Board3.maxCol &&
              board.cells[row + 1][col + 1] == -1)) {
            return 0; // black can move and black can capture
         }
         
         return score2; // black can move but cannot capture
      }
      
      if (row == Board3.maxCol - 2 &&
          (board.cells[Board3.maxCol][col] == 0 &&
           (col == 1 ||
            col == Board3.maxCol - 1 ||
            col > 1 && board.cells[Board3.maxCol][col - 2] == 0 ||
            col < Board3.maxCol - 1 &&
            board.cells[Board3.maxCol][col + 2] == 0) ||
           board.cells[row + 1][col] == 0 &&
           (col == 0 || board.cells[Board3.maxCol][col - 1] == 0) &&
           (col == Board3.maxCol || board.cells[Board3.maxCol][col + 1] == 0))) {
         if (board.sideToMove == 1) {
            return score3; // white can't move block
         }
         
         if ((col != 0 &&
              board.cells[row + 1][col - 1] == -1) ||
             (col != Board3.maxCol &&
              board.cells[row + 1][col + 1] == -1)) {
            return 0; // black can move and black can capture
         } else {
            return score4; // black can move but cannot capture
         }
      }
      
      return 0;
   }

   private static int opponentThreatScore(Board3 board, int row, int col) {
      final int score1 = 4;
      final int score2 = 3;
      final int score3 = 2;
      final int score4 = 1;
      if (row == 1) { // piece one above end?
         if (board.sideToMove == -1) {
            return score1; // black can move and then block
         }

         if ((col != 0 &&
              board.cells[0][col - 1] == 1) ||
             (col != Board3.maxCol &&
              board.cells[0][col + 1] == 1)) {
            return 0; // white can move and white can capture
         }
         
         return score2; // white can move but cannot capture
      }
      
      if (row == 2 &&
          (board.cells[0][col] == 0 &&
           (col == 1 || // blocker only one square away
            col == Board3.maxCol - 1 || // piece one away from bottom left
            col > 1 && board.cells[0][col - 2] == 0 ||
            col < Board3.maxCol - 1 &&
            board.cells[0][col + 2] == 0) ||
           board.cells[1][col] == 0 &&
           (col == 0 || board.cells[0][col - 1] == 0) &&
           (col == Board3.maxCol || board.cells[0][col + 1] == 0))) {
         if (board.sideToMove == -1) {
            return score3; // black can move and then block
         }
         
         if ((col != 0 &&
              board.cells[1][col - 1] == 1) ||
             (col != Board3.maxCol &&
              board.cells[1][col + 1] == 1)) {
            return 0; // white can move and white can capture
         } else {
            return score4; // white can move but cannot capture
         }
      }
      
      return 0;
   }

   private int mobility(Board3 board) {
      int toRow;
      int mobility = 0;
      Piece pieces[] = board.plusPieces;
      for (int i = board.plusPieceCount; --i >= 0; ) {
         int r = pieces[i].row;
         int c = pieces[i].col;
         // toRow = r + 1 must be a valid row; this assumes no white piece sits on the last row,
         // where evaluate would already have returned.
         toRow = r + 1;
         if (c < Board3.maxCol && board.cells[toRow][c + 1] != 1 &&
             isSafeBelow(board, toRow, c + 1)) {
            ++ mobility;
         }
         
         if (c > 0 && board.cells[toRow][c - 1] != 1 &&
             isSafeBelow(board, toRow, c - 1)) {
            ++ mobility;
         }
         
         // A straight step needs an empty square.
         if (board.cells[toRow][c] == 0 &&
             isSafeBelow(board, toRow, c)) {
            ++ mobility;
         }
      }
      
      pieces = board.minusPieces;
      for (int i = board.minusPieceCount; --i >= 0; ) {
         int r = pieces[i].row;
         int c = pieces[i].col;
         toRow = r - 1;
         if (c < Board3.maxCol && board.cells[toRow][c + 1] != -1 &&
             isSafeAbove(board, toRow, c + 1)) {
            -- mobility;
         }
         
         if (c > 0 && board.cells[toRow][c - 1] != -1 &&
             isSafeAbove(board, toRow, c - 1)) {
            -- mobility;
         }
         
         if (board.cells[toRow][c] == 0 &&
             isSafeAbove(board, toRow, c)) {
            -- mobility;
         }
      }

      // Black's moves are subtracted, so the result is white's mobility minus black's, times 10.
      return 10 * mobility;
   }

   private int squareMobility(Board3 board, int r, int c) {
      int toRow = r + 1;
      int mobility = 0;
      if (c < Board3.maxCol && board.cells[toRow][c + 1] != 1 &&
          isSafeBelow(board, toRow, c + 1)) {
         ++ mobility;
      }

      if (c > 0 && board.cells[toRow][c - 1] != 1 &&
          isSafeBelow(board, toRow, c - 1)) {
         ++ mobility;
      }

      if (board.cells[toRow][c] == 0 &&
          isSafeBelow(board, toRow, c)) {
         ++ mobility;
      }

      return mobility;
   }

   private static boolean isSafeBelow(Board3 board, int r, int c) {
      // A square is unsafe when a black piece on the next row can take it diagonally; on the last
      // row there is no next row to check.
      if (c != 0 && r != Board3.maxCol &&
          board.cells[r + 1][c - 1] == -1
          ||
          c != Board3.maxCol && r != Board3.maxCol &&
          board.cells[r + 1][c + 1] == -1) {
         return false;
      }

      return true;
   }

   private int squareMobilityUp(Board3 board, int r, int c) {
      int toRow = r - 1;
      int mobility = 0;
      if (c < Board3.maxCol && board.cells[toRow][c + 1] != -1 &&
          isSafeAbove(board, toRow, c + 1)) {
         ++ mobility;
      }

      if (c > 0 && board.cells[toRow][c - 1] != -1 &&
          isSafeAbove(board, toRow, c - 1)) {
         ++ mobility;
      }

      if (board.cells[toRow][c] == 0 &&
          isSafeAbove(board, toRow, c)) {
         ++ mobility;
      }

      return mobility;
   }
   
   private static boolean isSafeAbove(Board3 board, int r, int c) {
      // The mirror of isSafeBelow: a white piece on the row before can take it diagonally; row 0
      // is never attacked.
      if (c != 0 && r != 0 &&
          board.cells[r - 1][c - 1] == 1
          ||
          c != Board3.maxCol && r != 0 &&
          board.cells[r - 1][c + 1] == 1) {
         return false;
      }

      return true;
   }

   // Counts vertically adjacent pieces of the given side over all columns.
   private static int bitScore(Board3 board, int side) {
      int eval = 0;
      int[] adjBits = board.colBits;
      if (side > 0) {
         for (int col = Board3.width; --col >= 0; ) {
            eval += adjacentBitCounts[adjBits[col] & byteMask];
         }
      } else {
         for (int col = Board3.width; --col >= 0; ) {
            eval += adjacentBitCounts[adjBits[col] >> Board3.width];
         }
      }

      return eval;
   } // bitScore
}
