/*
 * Base for searches that split a board into chains and score them, with a shared pool that
 * obtainBoard draws from before allocating a new Board3.
 */
import java.util.ArrayList;

public abstract class SearchBase2
{
    private static int E = 0, O = 1, T = 2, TH = 3, F = 4, FI = 5, SI = 6;
    /**
     * Symmetric 4x4 lookup over seven codes 0 to 6; e.g. TABLE[1][2] and TABLE[2][1] are both 4.
     */
    public static final int[][] TABLE = {{E,O,T,TH},{O,O,F,FI},{T,F,T,SI},{TH,FI,SI,F}};
    
    public abstract ArrayList splitChains(Board3 b);
    public abstract int scoreChains(ArrayList moves, Board3 b);
    
    protected final ArrayList pool = new ArrayList();
    public final void recycleAll(ArrayList list)
    {
        pool.addAll(list);
    }
    public final void recycle(Object object)
    {
        pool.add(object);
    }
    
    public int score(Board3 b){ return 0; }
    
    /**
     * Copies only cells where from has pieces; every other cell of to keeps its value.
     */
    public static void copyBoard(final Board3 from, final Board3 to)
    {
        final byte[][] toR = to.cells, fromR = from.cells;
        Piece[] pieces = from.plusPieces;
        for( int i = from.plusPieceCount; --i >= 0; )
            toR[pieces[i].row][pieces[i].col] = fromR[pieces[i].row][pieces[i].col];
        pieces = from.minusPieces;
        for( int i = from.minusPieceCount; --i >= 0; )
            toR[pieces[i].row][pieces[i].col] = fromR[pieces[i].row][pieces[i].col];
    }
    
    public final Board3 obtainBoard(Game g)
    {
        // Reuse a pooled board when one is available.
        int poolSize;
        if( (poolSize = pool.size()) > 0 )
        {
            // Every recycled object must be a Board3 for this cast; taking the last item avoids
            // shifting the list.
            Board3 board = (Board3) pool.get(poolSize - 1);
            pool.remove(poolSize - 1);
            return board;
        }
        return new Board3(g.getMoveGenerator(), g);
    }
}
