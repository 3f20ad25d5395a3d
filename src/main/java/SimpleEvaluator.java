/**
 * Scores a Board3 by counting each piece's orthogonal neighbours equal to 1 and those holding
 * other nonzero values, sorting plus and minus pieces into buckets from those counts. Specific
 * bucket patterns return fixed ±10000 verdicts, tested in order so the first match wins, and any
 * other board gets a weighted sum of eight feature differences plus Game.scoreOffset(). The plus
 * loop stamps cells through countLiberties2 and the minus loop reads those stamps, so the loops
 * must keep this order.
 */
public class SimpleEvaluator
    extends Evaluator2
{
    public SimpleEvaluator()
    {
        weights = new double[]
            { 1.064, 0.940, 0.824, 0.789, 0.499, 1.196, 0.957, -1.373 };
        features = new double[weights.length];
    }
    
    /**
     * Index 0 counts neighbours equal to 1 and index 1 counts other nonzero neighbours; it is
     * zeroed before each piece.
     */
    private final int[] counts = new int[2];
    /**
     * Entries equal to stamp mark cells from this call; incrementing stamp in evaluate retires
     * older marks without clearing.
     */
    private final long[][] lastVisit = new long[Board3.height][Board3.width];
    private long stamp = 0;
    
    @Override
    public final int evaluate(Board3 b, int id)
    {
        int mp = 0, pm = 0, mgt = 0, pgt = 0, mgf = 0, pgf = 0, mgc = 0, pgc = 0, pgs = 0, mgs = 0, singles = 0;
        int mmp = 0, pmp = 0, mmm = 0, pmm = 0;
        stamp ++;
        
        Piece[] pieces = b.plusPieces;
        for( int i = b.plusPieceCount; --i >= 0; )
        {
            counts[0] = 0; counts[1] = 0;
            countLiberties2(b, pieces[i], counts);
            int m = counts[0], p = counts[1];
            // A plus piece with p>0 goes to pgt or pgf when it also touches a 1, otherwise to pgc
            // (p=1) or adds p to pgs; e.g. m=0, p=3 adds 3 to pgs.
            mmp += m; if( p > 0 ){ pm++; pmp += m; if( m > 0 ){ if( p==1 ) pgt++; else pgf++; } else { if( p==1 ) pgc++; else pgs+=p; }}
        }
        
        pieces = b.minusPieces;
        for( int i = b.minusPieceCount; --i >= 0; )
        {
            counts[0] = 0; counts[1] = 0;
            countGroup(b, pieces[i], counts);
            int m = counts[0], p = counts[1];
            // A minus piece with m=1 and p=0 also counts in singles when its cell was stamped in
            // the plus loop.
            pmm += p; if( m > 0 ){ mp++; mmm += p; if( p > 0 ){ if( m==1 ) mgt++; else mgf++; } else { if( m==1 ){ mgc++; if( lastVisit[pieces[i].row][pieces[i].col] == stamp ) singles++; } else mgs+=m; }}
        }
        
        // These count minus pieces with p=0 and m≥2 and plus pieces with m=0 and p≥2, the only
        // pieces outside the other buckets.
        int mPossible = mp - mgt - mgf - mgc, pPossible = pm - pgt - pgf - pgc;
        
        // Parity alone decides: an even total returns id*10000, an odd one -id*10000.
        if( mgt == 0 && mgf == 0 && pgt == 0 && pgf == 0 && pgs == mgc - singles && mgs == pgc - singles )
            return (((pPossible + mPossible + singles) & 1) == 0? id*10000 : -id*10000);
        
        if( mp - singles == 1 )
        {
            if( b.sideToMove == -1 && pgc - singles > 0 && (singles & 1) == 0 ) return -10000;
            if( mgc - singles == 1 )
            {
                if( b.sideToMove == 1 ) return 10000;
                if( (singles & 1) == 0 ) return 10000;
            }
        }
        if( pm - singles == 1 )
        {
            if( b.sideToMove == 1 && mgc - singles > 0 && (singles & 1) == 0 ) return 10000;
            if( pgc - singles == 1 )
            {
                if( b.sideToMove == -1 ) return -10000;
                if( (singles & 1) == 0 ) return -10000;
            }
        }
        
        if( mp == 1 )
        {
            if( mgc == 1 ) return 10000;
            if( mgt == 1 )
            {
                if( pgt == 1 ) return id*10000;
                return -10000;
            }
            if( mPossible == 1 )
            {
                if( pgt == pm ) return 10000;
                return -id*10000;
            }
            if( mgf == 1 )
            {
                if( b.sideToMove == -1 ) { if( pgt == pm ) return 10000; return -10000; }
                if( mmm < pm ) return 10000;
                return -10000;
            }
        }
        if( pm == 1 )
        {
            if( pPossible == 1 )
            {
                if( mgt == mp ) return -10000;
                return -id*10000;
            }
            if( pgf == 1 )
            {
                if( b.sideToMove == 1 ) { if( mgt == mp ) return -10000; return 10000; }
                if( pmp < mp ) return -10000;
                return 10000;
            }
        }
        
        {
            features[0] = 185 * (pgt - mgt);
            features[1] = -45 * (mp - pm);
            features[2] = 157 * (mgc - pgc);
            features[3] = 190 * (pgf - mgf);
            features[4] = 240 * (pPossible - mPossible);
            features[5] = 100 * (b.sideToMove);
            features[6] = 10 * (mmp - pmp - pmm + mmm);
            features[7] = 20 * (pmp - mmm);
            // The cast truncates toward zero, so 119.6 becomes 119.
            int score = (int) (features[0]*weights[0] + features[1]*weights[1] + features[2]*weights[2] + features[3]*weights[3] + features[4]*weights[4] + features[5]*weights[5] + features[6]*weights[6] + features[7]*weights[7]);
            // Only this path adds the offset; the fixed verdicts above return without it.
            return score + Game.scoreOffset();
        }
    }
    
    /**
     * Returns whether the cell is nonzero, counting a 1 in counter[0] and any other nonzero value
     * in counter[1].
     */
    private static boolean tally(int cell, int[] counter)
    {
        if( cell != 0 )
        {
            if( cell == 1 ) counter[0]++; else counter[1]++;
            return true;
        }
        return false;
    }
    /**
     * Tallies the up, left, down and right neighbours into counter, which the caller must zero
     * first, and stamps the neighbour's cell when exactly one neighbour is found and it is not a
     * 1.
     */
    private void countLiberties2(Board3 b, Piece piece, int[] counter)
    {
        int r = -1, c = -1;
        if( piece.row > 0 ){ if( tally(b.cells[piece.row-1][piece.col], counter) ){ r = piece.row-1; c = piece.col; }}
        if( piece.col > 0 ){ if( tally(b.cells[piece.row][piece.col-1], counter) ){ r = piece.row; c = piece.col-1; }}
        if( piece.row < Board3.height-1 ){ if( tally(b.cells[piece.row+1][piece.col], counter) ){ r = piece.row+1; c = piece.col; }}
        if( piece.col < Board3.width-1 ){ if( tally(b.cells[piece.row][piece.col+1], counter) ){ r = piece.row; c = piece.col+1; }}
        // Mark the single neighbouring cell with the current evaluation stamp.
        if( counter[0] == 0 && counter[1] == 1 )
            lastVisit[r][c] = stamp;
    }
}
