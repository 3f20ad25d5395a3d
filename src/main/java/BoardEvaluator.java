public class BoardEvaluator extends Evaluator {
    
    // To operate the unconnected pieces 
    private static final byte[] popCountTable = new byte[256];
    
    // Hash table
    private final long[] hashTable = new long[65536];
    
    /**
     * Packs the key's upper 48 bits and the offset value into one long in the slot picked by the
     * low 16 bits. A later key with the same low bits overwrites the slot.
     */
    private void storeHash(long HashValue, int value){
        // upper bits keep the key, the lower 16 bits hold the offset value
        hashTable[(int)(HashValue & 0xFFFF)] = (HashValue & ~0xFFFFL) | (value+10000);
    }
    /**
     * Returns the cached value only when the slot's upper bits equal the key's upper bits.
     * Otherwise it returns the 11111111 marker, which no stored value can decode to.
     */
    private int loadHash(long HashValue){
        long value;
        // The arithmetic shift compares the full upper 48 bits, including the sign, of both the
        // entry and the key.
        if(((value = hashTable[(int)(HashValue & 0xFFFF)]) >> 16) == (HashValue >> 16))
            return (int)(value & 0xFFFF) - 10000;
        else
            return 11111111;  // out of range when unused 
    }

    
    // Gaps scores
    private static final int[] gapScores = new int[10];
    
    /**
     * Selects the low 8 column bits, which the side-1 pieces use.
     */
    private static final int byteMask = 255;
    
    static {
        // The index is a run length of empty columns, from 1 to 9. Index 0 is never read, because
        // a run is charged only when the counter is above zero.
        gapScores[1] = 25;
        gapScores[2] = 75;
        gapScores[3] = 150;
        gapScores[4] = 200;
        gapScores[5] = 250;
        gapScores[6] = 300;
        gapScores[7] = 350;
        gapScores[8] = 400;
        gapScores[9] = 450;
        
        // For each byte, counts the adjacent pairs of set bits, checking bit pairs 0-1 through
        // 6-7. For example, 7 (three bits in a row) gives 2, and 5 (bits with a gap) gives 0.
        int number = 256;
        while(--number >= 0){
            int mask =  7;
            while(--mask >= 0){
                if(((number>>mask) & 1) == 1 && ((number>>(mask+1)) & 1) == 1){
                    popCountTable[number]++;
                }
            }
        }
        
    }
    
    /**
     * Every slot starts at the marker value, so a lookup of a fresh slot misses unless the key's
     * upper bits match the marker's upper bits.
     */
    public BoardEvaluator(){
        // initialize hashtable
        int i = 65536;
        while(--i>=0){
            hashTable[i] = 11111111L;
        }

        // Four weights match features[0..3]: material, proximity, connected pieces and vertical gaps.
        weights = new double[]{1, 1, 1, 1};
        features = new double[weights.length];
        // Done initializing hashtable & weights.
    }
    
    /**
     * 
     * @param board I-state
     * @param lastturn the value of last turn
     * @return the evaluation score of the board
     */
    @Override
    public final int evaluate(Board3 board, int lastturn) {
        // Tracing zeroes the terms before this call adds to them. It also bypasses every cache
        // lookup so each term is recomputed.
        if (tracing) {
            int i = features.length;
            while (--i>=0) {
                features[i] = 0;
            }
        }
        int staticValue = 0;
        // The full-position key is checked first, so a hit skips the threat scan and nextRandom()
        // entirely.
        int eval = loadHash(board.hash);
        // if we find eval in hash, then return it, there is no need to check the extra score 
        if(eval != 11111111 && !tracing)
            return eval;
        
        
        
        // Threat codes: 0 none, 1 or 2 one row from promotion, 3 or 4 on the last step. The even
        // codes are used when side 1 is to move.
        int cB = 0; // check if black table is critical
        /* Iterate in each piece in the state */
        for(int p = board.plusPieceCount; --p >= 0; ) {
            final Piece ppx = board.plusPieces[p];
            int R = ppx.row;
            int C = ppx.col;


            { 
                // Need To check if the black table is critical or win 
                // Perfect Win Condition
                // maxCol - 1 as the last row (array start from 0)
                int threatB = (R == board.maxCol - 1) ?
                        ((board.sideToMove == 1) ? 4 :
                        (((C == 0 || board.cells[R+1][C-1] != -1) &&
                           (C == board.maxCol  || board.cells[R+1][C+1] != -1)) ? 3 : 0))
                        : 0;
                
                // Check if black table is critical
                // 1- It is stopped
                // 2- It can be promoted next                   
                threatB = (threatB > 0)? threatB : 
                            (R == (board.maxCol - 2)) ?
                            (((board.cells[board.maxCol][C] == 0) && 
                                ((C == 1) ||
                                 (C == (board.maxCol - 1)) ||
                                 ((C > 1)&& board.cells[board.maxCol][C-2] == 0)||
                                 ((C < (board.maxCol - 1)) &&
                                  board.cells[board.maxCol][C+2] == 0)))||
                              ((board.cells[R+1][C] == 0  && // free to move forward 
                                ((C == 0 || board.cells[board.maxCol][C-1] == 0)&&
                                 ((C == board.maxCol)  ||
                                  board.cells[board.maxCol][C+1] == 0)))))?
                                   ((board.sideToMove==1)? 2 :
                                   (( (C == 0 || board.cells[R+1][C-1] != -1) &&
                                      (C == board.maxCol  || board.cells[R+1][C+1] != -1))?
                                        1 : 0))
                                   : 0
                            : 0;
   
                // Only the strongest threat is kept. Code 4 is the maximum, so the scan stops
                // early once it is seen.
                if(threatB > cB){
                    cB = threatB;
                    if(threatB > 3) break;
                }
            }
                
 

        }
        // This mirrors the side-1 scan, with side -1 moving toward row 0. Its codes 2 and 4 apply
        // when side -1 is to move.
        int cW = 0; // check is white table is critical
        /* Iterate in each piece in the state */
        for(int m = board.minusPieceCount; --m >= 0; ) {
            final Piece ppx = board.minusPieces[m];
            int R = ppx.row;
            int C = ppx.col;
            
            {
                // Need To check if the white table is critical or win 
                // Perfect Win Condition
                int threatW = (R == 1 ) ?
                                ((board.sideToMove == -1) ? 4 :
                                (((C == 0 || board.cells[0][C-1] != 1) &&
                                  (C == board.maxCol || board.cells[0][C+1] != 1)) ?
                                  3 : 0))
                                : 0;

                // Check if white table is critical
                // 1- It is stopped
                // 2- It can be promoted next                   
                threatW = (threatW > 0)? threatW : 
                            (R == 2) ?
                            (((board.cells[0][C] == 0)    
                               && ((C == 1) ||
                                 (C == (board.maxCol - 1)) ||
                                 ((C > 1) && board.cells[0][C-2] == 0)||
                                 ((C < (board.maxCol - 1)) &&
                                  board.cells[0][C+2] == 0)))||
                             ((board.cells[1][C] == 0  && // free to move forward
                                ((C == 0 || board.cells[0][C-1] == 0) &&
                                 ((C == board.maxCol)  ||
                                  board.cells[0][C+1] == 0)))))?
                                 ((board.sideToMove==-1)? 2 :
                                   (( (C == 0 ||  board.cells[1][C-1] != 1) &&
                                      (C == board.maxCol || board.cells[1][C+1] != 1))?
                                        1 : 0))
                                   : 0
                            : 0;
            
                
                if(threatW > cW){
                    cW = threatW;
                    if(     threatW > 3) break;
                }
            }

        }
        // Any difference in threat level decides the position outright at ±5000. These early
        // returns are not written to the cache.
        if((staticValue = cB - cW ) > 0) 
            return 5000;
        if(staticValue < 0) 
            return -5000;
        

        // Gaps scores
        int staticValue_B, staticValue_W;
         // Each side's gap score depends only on that side's pieces, so it is cached under its own
         // key and reused across positions that share it.
         if ((staticValue_B = loadHash(board.hashSide1)) == 11111111 || tracing ){
            staticValue_B = scoreGaps(board,  1);
             storeHash(board.hashSide1, staticValue_B);
         }
        if ((staticValue_W = loadHash(board.hashSide2)) == 11111111 || tracing) {
            staticValue_W = scoreGaps(board, -1);
            storeHash(board.hashSide2, staticValue_W);
        }
       
        
        // Pieces Proximity
        int nP = 0; //Proximity value

        // Only side-1 pieces on row 4 or beyond and side -1 pieces on row 3 or below are scored
        // for proximity.
        for(int p = board.plusPieceCount; --p >= 0; ) 
            if(board.plusPieces[p].row >= 4 && board.plusPieces[p].row < Board3.maxCol)
                nP += scoreProximity(board, 1, 
                                    board.plusPieces[p].row, 
                                    board.plusPieces[p].col);
        // check if the opositte es neer promtion
        for(int m = board.minusPieceCount; --m >= 0; ) 
            if(board.minusPieces[m].row <= 3 && board.minusPieces[m].row > 0)
                nP -= scoreProximity(board, -1, 
                                    board.minusPieces[m].row, 
                                    board.minusPieces[m].col);        
        
         
        // Each piece of material difference is worth 200. For example, being up 2 pieces adds 400
        // before weighting.
        features[0] = 200 * (board.plusPieceCount - board.minusPieceCount);
        features[1] = nP;
        // The sum is clamped to ±9500 so the value stays inside the 16-bit offset range that
        // storeHash can hold.
        if((staticValue = staticValue_B - staticValue_W + 
                             (int)(features[0] * weights[0]  +  features[1] * weights[1])  +
                            nextRandom())
                        > 9500 )
            staticValue = 9500;
        else if(staticValue < -9500)
            staticValue = -9500;
        
        // Only values that passed the clamp are cached under the full-position key.
        storeHash(board.hash, staticValue);
        
        return staticValue;
    }
    
    
/**
 * scoreGaps: determines a score for the black OR white pieces 
 *             in a particular position by looking at the
 *             distribution of the pieces in the columns 
 * @param board board to evaluate
 * @param side side whose score is to be determined (1 or -1) 
 * @return score of the side
 */    

    private int scoreGaps(Board3 board, int side) {
        // Runs of consecutive columns with none of this side's pieces are penalised by length. For
        // example, two empty columns followed by an occupied one cost 75.
        int vertical = 0;
        int counter  = 0;
        if (side == 1) {
            for (int i = board.width; --i >= 0; ) {
                if ((board.colBits[i]&byteMask) == 0) {
                    counter++;
                } else if (counter > 0) {
                    vertical -= gapScores[counter];
                    counter   = 0;
                }
            }
            // A run that reaches column 0 has no occupied column to close it, so it is charged
            // here.
            if (counter > 0)
                vertical -= gapScores[counter];
        }
        else {
            for (int i = board.width; --i >= 0; ) {
                // Side -1 pieces occupy the bits at and above width in each column word.
                if ((board.colBits[i] >>> board.width) == 0) {
                    counter++;
                } else if (counter > 0) {
                    vertical -= gapScores[counter];
                    counter = 0;
                }
            }
            if (counter > 0)
                vertical -= gapScores[counter];
        }
        // Each adjacent pair of pieces in a column adds 10.
        int nConnected = 10 * connectedPieces(board, side);
        if (tracing) {
            // The traced terms are signed by side, so side -1 contributions are subtracted.
            features[2] += side * nConnected;
            features[3] += side * vertical;
        }
        return (int) (vertical * weights[3] + nConnected * weights[2]);
    }
    
    
    
    /**
     * Sums the adjacent-pair counts over all columns for one side.
     */
    private static int connectedPieces(Board3 board, int side){
        int[] Vertical_Bit_Lines = board.colBits;
        int con =0;
        if(side>0){
          for(int i = board.width ;--i >=0;){
            con += popCountTable[Vertical_Bit_Lines[i]&byteMask] ; 
          }
        }else{
              for(int i = board.width ;--i >=0;){
            // This assumes the shifted value is below 256, so it can index the table.
            con += popCountTable[Vertical_Bit_Lines[i]>>(board.width) ] ; 
        }
        }
        return con;
    }
    
    /*
     * scoreProximity:
     *   Determine the proximity score by looking at how close
     *   the nearest black and white pieces are to each other.
     *   The closer they are, the higher the score.
     *
     *   The proximity score is a value between 0 and 500.
     *   If white is in any danger of a black pawn breakthrough, then
     *   they get a penalty += scoreProximity
     *   and they get a bonus of -= scoreProximity otherwise.
     */
    private static int scoreProximity(
            Board3 board,
            int side,       // whose side are we evaluating?
            int row,        // how far along for the other side?
            int col)           // column of the piece
    {
        int[] Vertical_Bit_Lines = board.colBits;
        
        
        int nearProm = 0;
        if(side == 1){
            // The distance is the number of rows left to promotion for side 1. It is at least 1
            // here, because scoreProximity is called only for rows from 4 up.
            int dist = (board.maxCol - row),
            begin_col = (col - dist),
            end_col = col;
            if(begin_col < 0) begin_col = 0;
            // The window start is capped at the piece row, which keeps the widest window i+dist
            // inside the board's column range.
            if(end_col > row) end_col = row;
            for(int i = begin_col ; i <= end_col; i++){
                int construct = 0;
                for(int j = i; j <=i + dist ; j++){
                     // This tests whether side -1 has any piece above the piece's row in the
                     // columns from i to i+dist.
                     construct += (Vertical_Bit_Lines[j] >>>(board.width + row));

                }
                // Each window with no blocker adds 500/dist. For example, with maxCol 7 and row 5,
                // dist is 2, so each window adds 250.
                if (construct == 0) nearProm+= 500 / dist;
           }
          // A bonus of 100/dist is added when neither forward diagonal holds a side -1 piece.
          if( (col == 0 || board.cells[row+1][col-1] != -1) &&
              (col == board.maxCol  || board.cells[row+1][col+1] != -1)    )
              nearProm += 100 / dist;
        
        }else{
            // For side -1 the row number is itself the distance, so row 0 would divide by zero.
            // The calls pass rows up to 3.
            int  dist = row,
                 begin_col = (col - dist),
                 end_col = col;
            if(begin_col < 0) begin_col = 0;
            if(end_col > (board.maxCol - row)) end_col = (board.maxCol  - row);
            for(int i = begin_col ; i <= end_col; i++){
                int  construct= 0;
                for(int j = i; j <=i + dist ; j++){
                     // The mask keeps side-1 bits for rows 0 to row. For example, row 2 gives the
                     // mask 0b111.
                     construct += (Vertical_Bit_Lines[j] & ((1 << (row + 1)) - 1));
                }
                if (construct == 0) nearProm+= 500 / dist;
           }
          if( (col == 0 || board.cells[row-1][col-1] != 1) &&
              (col == board.maxCol  || board.cells[row-1][col+1] != 1)    )
              nearProm += 100 / dist;
        }
        // The sum of windows and the bonus is capped at 500.
        if(nearProm > 500) nearProm = 500;
        
        return nearProm;
    }
    
        /**
         * Computes the same side-1 threat code as the inline scan in evaluate, for a single piece.
         */
        private static int threatAt(Board3 board, int R, int C){
                // Need To check if the black table is critical or win 
  
                // Perfect Win Condition
                // maxCol - 1 as the last row (array start from 0)
                int threatB = (R == board.maxCol - 1) ?
                        ((board.sideToMove == 1) ? 4 :
                        (((C == 0 || board.cells[R+1][C-1] != -1) &&
                           (C == board.maxCol  || board.cells[R+1][C+1] != -1)) ? 3 : 0))
                        : 0;
                // Check if black table is critical
                // 1- It is stopped
                // 2- It can be promoted next                   
                return (threatB > 0)? threatB : 
                            (R == (board.maxCol - 2)) ?
                            (((board.cells[board.maxCol][C] == 0) && 
                                ((C == 1) ||
                                 (C == (board.maxCol - 1)) ||
                                 ((C > 1)&& board.cells[board.maxCol][C-2] == 0)||
                                 ((C < (board.maxCol - 1)) &&
                                  board.cells[board.maxCol][C+2] == 0)))||
                              ((board.cells[R+1][C] == 0  && // free to move forward 
                                ((C == 0 || board.cells[board.maxCol][C-1] == 0)&&
                                 ((C == board.maxCol)  ||
                                  board.cells[board.maxCol][C+1] == 0)))))?
                                   ((board.sideToMove==1)? 2 :
                                   (( (C == 0 || board.cells[R+1][C-1] != -1) &&
                                      (C == board.maxCol  || board.cells[R+1][C+1] != -1))?
                                        1 : 0))
                                   : 0
                            : 0;
                         
        }
        /**
         * Computes the same side -1 threat code as the inline scan in evaluate, for a single
         * piece.
         */
        private static int threatAtOpposite(Board3 board, int R, int C){
                // Need To check if the white table is critical or win 
                // Perfect Win Condition
                int threatW = (R == 1 ) ?
                                ((board.sideToMove == -1) ? 4 :
                                (((C == 0 || board.cells[0][C-1] != 1) &&
                                  (C == board.maxCol || board.cells[0][C+1] != 1)) ?
                                  3 : 0))
                                : 0;

                // Check if white table is critical
                // 1- It is stopped
                // 2- It can be promoted next                   
                return  (threatW > 0)? threatW : 
                            (R == 2) ?
                            (((board.cells[0][C] == 0)    
                               && ((C == 1) ||
                                 (C == (board.maxCol - 1)) ||
                                 ((C > 1) && board.cells[0][C-2] == 0)||
                                 ((C < (board.maxCol - 1)) &&
                                  board.cells[0][C+2] == 0)))||
                             ((board.cells[1][C] == 0  && // free to move forward
                                ((C == 0 || board.cells[0][C-1] == 0) &&
                                 ((C == board.maxCol)  ||
                                  board.cells[0][C+1] == 0)))))?
                                 ((board.sideToMove==-1)? 2 :
                                   (( (C == 0 ||  board.cells[1][C-1] != 1) &&
                                      (C == board.maxCol || board.cells[1][C+1] != 1))?
                                        1 : 0))
                                   : 0
                            : 0;
        }
}
