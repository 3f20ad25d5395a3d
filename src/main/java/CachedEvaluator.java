/**
 * Scores a Board3 by counting, for every plus and minus piece, the orthogonal neighbours equal to
 * 1 and those holding another nonzero value, then sorting pieces into buckets from those counts.
 * Some bucket patterns return a fixed ±10000 verdict, while other boards get a weighted sum of
 * eight feature differences. That sum, without the scoreOffset term, is cached in a 65536-slot
 * table indexed by the low 16 hash bits, and a hit returns before any counting. The plus pass must
 * run before the minus pass, because it stamps the cells that the minus pass reads.
 */
public class CachedEvaluator
    extends Evaluator2
{
    public CachedEvaluator()
    {
        weights = new double[]
            { 1.064, 0.940, 0.824, 0.789, 0.499, 1.196, 0.957, -1.373 };
        features = new double[weights.length];
    }

    // Each entry packs the upper hash bits with the stored score (offset by 10000) in the low 16 bits.
    private final long[] hashTable = new long[256 << 8];
    /**
     * Scratch pair reused for each piece: index 0 counts neighbours equal to 1 and index 1 counts
     * other nonzero neighbours; it is zeroed before every piece.
     */
    private final int[] counts = new int[2];
    /**
     * A cell counts as marked only while its entry equals the current stamp, so incrementing stamp
     * at the start of evaluate retires older marks without clearing the array.
     */
    private final long[][] lastVisit = new long[Board3.height][Board3.width];
    private long stamp = 0;

    @Override
    public final int evaluate(Board3 b, int id)
    {
        {
            long key = b.hash;
            long entry;
            int value;
            // A hit needs the stored upper bits to equal key>>16, and the low 16 bits decode by
            // subtracting 10000, e.g. a stored 10250 yields 250; 11111111 marks a miss, and the
            // offset is added afresh on each hit.
            if( (value = ((entry = hashTable[(int)(key&0xffff)])>>16)==(key>>16)?(int)(entry&0xffff)-10000:11111111) != 11111111 )
                return value + (int)(1.5*Game.scoreOffset());
        }

        int mp = 0, pm = 0, mgt = 0, pgt = 0, mgf = 0, pgf = 0, mgc = 0, pgc = 0, pgs = 0, mgs = 0, singles = 0;
        int mmp = 0, pmp = 0, mmm = 0, pmm = 0;
        stamp ++;

        Piece[] pieces = b.plusPieces;
        for( int i = b.plusPieceCount; --i >= 0; )
        {
            counts[0] = 0; counts[1] = 0;
            countLiberties2(b, pieces[i], counts);
            int m = counts[0], p = counts[1];
            // For a plus piece with p>0, m>0 sends it to pgt (p=1) or pgf (p>1), and m=0 sends it
            // to pgc (p=1) or adds p to pgs; e.g. neighbours 1 and 2 give m=1, p=1, bumping pm and
            // pgt.
            mmp += m; if( p > 0 ){ pm++; pmp += m; if( m > 0 ){ if( p==1 ) pgt++; else pgf++; } else { if( p==1 ) pgc++; else pgs+=p; }}
        }

        pieces = b.minusPieces;
        for( int i = b.minusPieceCount; --i >= 0; )
        {
            counts[0] = 0; counts[1] = 0;
            countGroup(b, pieces[i], counts);
            int m = counts[0], p = counts[1];
            // A minus piece with m=1 and p=0 also counts in singles when its cell was stamped
            // during the plus pass.
            pmm += p; if( m > 0 ){ mp++; mmm += p; if( p > 0 ){ if( m==1 ) mgt++; else mgf++; } else { if( m==1 ){ mgc++; if( lastVisit[pieces[i].row][pieces[i].col] == stamp ) singles++; } else mgs+=m; }}
        }

        // Every minus piece with m>0 is in mgt, mgf or mgc unless it has p=0 and m≥2, so mPossible
        // counts those pieces; pPossible likewise counts plus pieces with m=0 and p≥2.
        int mPossible = mp - mgt - mgf - mgc, pPossible = pm - pgt - pgf - pgc;

        // Parity then decides, e.g. pPossible=1, mPossible=0, singles=0 is odd and returns
        // -id*10000.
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

        // Checks run in order, so e.g. mgc=1 returns 10000 before mgt or mPossible are tested.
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
            // The cast truncates toward zero; e.g. if every difference is zero and sideToMove is
            // 1, only 100*1.196=119.6 remains, giving 119.
            int score = (int) (features[0]*weights[0] + features[1]*weights[1] + features[2]*weights[2] + features[3]*weights[3] + features[4]*weights[4] + features[5]*weights[5] + features[6]*weights[6] + features[7]*weights[7]);
            {
                long key = b.hash;
                // The packing round-trips only while score+10000 lies within 0..65535.
                hashTable[(int)(key&0xffff)] = (key&~0xffff) | (score + 10000);
            }
            // The scaled offset is truncated, e.g. an offset of 3 adds 4.
            return score + (int)(1.5*Game.scoreOffset());
        }
    }

    /**
     * Returns whether the cell is nonzero; a 1 goes to counter[0], any other nonzero value,
     * negatives included, to counter[1].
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
     * Unlike countGroup, this also records in lastVisit the last counted neighbour when
     * exactly one neighbour is present and it is not a 1.
     */
    private void countLiberties2(Board3 b, Piece piece, int[] counter)
    {
        // r and c end on the last neighbour tallied in the order up, left, down, right; they are
        // read only when exactly one neighbour was tallied, so they are then in range, and the
        // caller must zero counter first.
        int r = -1, c = -1;
        if( piece.row > 0 ){ if( tally(b.cells[piece.row-1][piece.col], counter) ){ r = piece.row-1; c = piece.col; }}
        if( piece.col > 0 ){ if( tally(b.cells[piece.row][piece.col-1], counter) ){ r = piece.row; c = piece.col-1; }}
        if( piece.row < Board3.height-1 ){ if( tally(b.cells[piece.row+1][piece.col], counter) ){ r = piece.row+1; c = piece.col; }}
        if( piece.col < Board3.width-1 ){ if( tally(b.cells[piece.row][piece.col+1], counter) ){ r = piece.row; c = piece.col+1; }}
        // Mark the single neighbouring cell with the current evaluation stamp.
        if( counter[0] == 0 && counter[1] == 1 )
            lastVisit[r][c] = stamp;
    }

    private void store(long key, int value)
    {
        hashTable[(int)(key&0xffff)] = (key&~0xffff) | (value + 10000);
    }
    /**
     * Decodes like the inline probe in evaluate and returns 11111111 on a tag mismatch.
     */
    private int lookup(long key)
    {
        long entry;
        if( ((entry = hashTable[(int)(key&0xffff)])>>16)==(key>>16) )
            return (int)(entry&0xffff)-10000;
        else return 11111111;
    }
}
