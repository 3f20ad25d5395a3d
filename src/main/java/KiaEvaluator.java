public class KiaEvaluator extends Evaluator
{
	private final long [] hashTable = new long[1 << 16];
    private static final int [] stepBonus = {0,25,75,150,200,250,300,350,400,450};
    private static final int MASK_BYTE = 0xFF;

    /**
     * The slot is the low 16 hash bits. The entry keeps the upper hash bits with value + 10000 in
     * the low 16, so value must lie in -10000..55535. Scores clamped to ±9500 fit: -9500 is stored
     * as 500.
     */
    private void store(long hashValue, int value)
    {
        hashTable[(int)(hashValue & 0xFFFF)] = 
        (hashValue & ~0xFFFF) | (value + 10000);
    }
        
    /**
     * A hit needs the upper 48 bits to match. A miss returns the sentinel 11111111, which lies
     * outside the decoded range.
     */
    private int lookup(long hashValue)
    {
        long value;
        if (((value=hashTable[(int)(hashValue & 0xFFFF)]) >> 16) == (hashValue >> 16))
             return (int)(value & 0xFFFF) - 10000;
        else
            return 11111111;
    }
    
    public KiaEvaluator()
    {
        for (int i=hashTable.length; --i >= 0;)
             hashTable[i] = 11111111;

        weights = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0};
        features = new double[weights.length];
    }
    
    @Override
    public final int evaluate (Board3 board, int lastturn)                    
    {
        int score, staticValue_W, staticValue_B, nP;
        
    	// tracing clears the features and bypasses the full-score cache, so every feature is
    	// recomputed.
    	if (tracing)
        {
            for (int i = features.length; --i >= 0;)
                features[i] = 0;
        }         
        else if ((score = lookup(board.hash)) != 11111111)	    
        {
            return score;
        }
        
    	// File penalties are cached per side under hashSide1 and hashSide2, separately from the
    	// full-position entry.
    	if ((staticValue_B = lookup(board.hashSide1)) == 11111111 || tracing)
        {
            staticValue_B = evaluateFiles(board, 1);
            store(board.hashSide1, staticValue_B);
        }
    	if ((staticValue_W = lookup(board.hashSide2)) == 11111111 || tracing)
        {
            staticValue_W = evaluateFiles(board, -1);
            store(board.hashSide2, staticValue_W);
        }                       
                
        /* PIECE ADVANCEMENT */
        nP = 0;
        // Only plus pieces on rows 4 and up and minus pieces on rows 3 and below earn advancement.
        for (int i = board.plusPieceCount; --i >= 0;)
            if (board.plusPieces[i].row >= 4 && board.plusPieces[i].row < Board3.maxCol)
                nP += promotionBonus(1, board.plusPieces[i].row);

        for (int i = board.minusPieceCount; --i >= 0;)
            if (board.minusPieces[i].row <= 3 && board.minusPieces[i].row > 0)
                nP -= promotionBonus(-1, board.minusPieces[i].row);

        // 200 per piece of material difference.
        features[0] = 200*(board.plusPieceCount - board.minusPieceCount);
        features[1] = nP;

    	// nextRandom()/4 adds noise in -16..15. The cached score includes it, so a later hit
    	// repeats the same noise.
    	score = staticValue_B - staticValue_W + (int)(
        features[0]*weights[0] + 
        features[1]*weights[1] + 
        features[4]*weights[4]) + nextRandom()/4;
                    
        // keep below the winning score of 10000
        if (score > 9500)
            score = 9500;
        else if (score < -9500)
            score = -9500;
        store(board.hash, score);
        return score;
    }
    
    /**
     * Subtracts stepBonus for each run of adjacent columns holding none of the side's pieces, so
     * two empty neighbouring columns cost 75. Run lengths index stepBonus, which covers 0..9. Plus
     * pieces sit in the low byte of colBits, minus pieces above the first Board3.width bits.
     */
    private int evaluateFiles(Board3 board, int side)
    {
        // penalty for runs of columns without own pieces
        int vertical = 0;
        int counter = 0;

        if (side == 1)
        {
            for (int i = Board3.width; --i >= 0;)
            {
                if ((board.colBits[i] & MASK_BYTE) == 0)
                    counter++;
                else if (counter > 0)
                {
                    vertical -= stepBonus[counter];
                    counter = 0;
                }
            }
            if (counter > 0)
                vertical -= stepBonus[counter]; 
        }
        else
        {
            for (int i = Board3.width; --i >= 0;)
            {
                if ((board.colBits[i] >>> Board3.width) == 0)
                    counter++;
                else if (counter > 0)
                {
                    vertical -= stepBonus[counter];
                    counter = 0;
                }
            }
            if (counter > 0)
                vertical -= stepBonus[counter]; 
        }

    	// Accumulated with the side's sign, so plus penalties lower the feature and minus
    	// penalties raise it. It is filled only during a full recalc.
    	if (tracing)
	            features[3] += side*vertical;
        
        return (int)(vertical*weights[3]);        
    }
    
    /**
     * The bonus grows as a piece nears the far edge. With Board3.maxCol 7, a plus piece on row 5
     * gets 100/2 = 50, and a minus piece on row 2 gets 50. The bonus is capped at 500.
     */
    private static int promotionBonus(int side, int row)
    {
        int nearProm = 0;
        if (side == 1)
            nearProm +=(100/(Board3.maxCol - row));
        else
            nearProm += (100/row);

        if (nearProm > 500)
            nearProm = 500;
        return nearProm;
    }                
}
