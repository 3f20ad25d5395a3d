import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

/** Abstract MoveGenerator class        
 *
 */ 
public abstract class MoveGenerator 
{
    /**
     * A singly linked stack of recycled moves, threaded through Move2.next.
     */
    private Move2 freeList = null;
    protected long [] history;
    protected long mask = 0;
    protected int depth;
    private static int MAX_VALUE = Integer.MAX_VALUE;
    
    /** Generate all the moves from a given board for the side that has to move 
     * 
     * @param board    The game board created the opponent's last move
     * @param side The player to make a move next (1 or -1)    
     * @return Complete pseudo-legal movelist 
     */
    public abstract Move2 generateMoves(Board3 board, int side);
    
    /*
     *  Given a board, generate all the captures  
     *
     * @param  board    The game board created the opponent's last move
     * @param  side The player to make a move next (1 or -1)    
     * @return Pseudo-legal capture list 
     */    
    public abstract Move2 generateCaptures(Board3 board, int side);
    
    /*
     *  Generate all the pseudo-legal checks from a given board 
     *
     * @param  board    The game board created the opponent's last move
     * @param  side The player to make a move next (1 or -1)    
     * @return Pseudo-legal check move list
     */    
    public abstract Move2 generateChecks(Board3 board, int side);
    
    /*
     *  Generate all the pseudo-legal blocking moves.
     *
     * @param  board    The game board created the opponent's last move
     * @param  side The player to make a move next (1 or -1)    
     * @return Pseudo-legal blocking moves
     */    
    public abstract Move2 generateDefenses(Board3 board, int side);

    /** All moves; the endgame database's rounds after the first use these. */
    public Move2 generateAllMoves(Board3 board, int side) { return generateMoves(board, side); }

    /** The moves that play nothing (a pass); none unless a game has them. */
    public Move2 generateNoMoves(Board3 board, int side) { return null; }
            
    private Move2 copyMove(Move2 m)
    {
        return obtainMove(m.fromRow, m.fromCol, m.toRow, m.toCol);
    }
        
    /*
     * Test a move between two squares; false by default
     *          
     */
     protected boolean isLegalMove(Board3 board, int row, int col, int to_row, int to_col)
     {
         return false;
     }
    
    /*
     *  Obtain a pooled Move2 object with specified coordinates
     *  Look at freeList for pooled object else allocate a new one
     *            
     */
    public final Move2 obtainMove(int f_row, int f_col, int t_row,  int t_col)
    {
        if (freeList != null)
        {
            Move2 m = freeList;
            freeList = freeList.next;
            // Clearing next keeps the old pool link out of the caller's list.
            m.next = null;
            m.setFromTo(f_row,f_col,t_row,t_col);
            return m;
        }
        else
            return allocMove(f_row,f_col,t_row,t_col);
    }
    
        /*
     *  Obtain a pooled Move2 object with specified coordinates
     *  Look at freeList for pooled object else allocate a new one, caching key value
     *            
     */
    public final Move2 obtainMoveIndexed(int f_row, int f_col, int t_row, int t_col, int index)
    {
        if (freeList != null)
        {
            Move2 m = freeList;
            freeList = freeList.next;
            m.next = null;
            // setFromToKey also stores the given index as the key.
            m.setFromToKey(f_row,f_col,t_row,t_col, index);
            return m;
        }
        else
        {
            Move2 m = allocMove(f_row,f_col,t_row,t_col);
            m.key = index;
            return m;
        }
    }
    
    /*
     *  Allocate a new Move2 object    
     *
     */
    protected abstract Move2 allocMove(int f_row, int f_col, int t_row,  int t_col);
    
    /*
     *  Get a recycled Move2 from object freeList    
     *            
     */
    public final Move2 newMove()
    {
        // A reused move keeps the coordinates it had, so the caller must set them.
        if (freeList != null)
        {
            Move2 m = freeList;
            freeList = freeList.next;
            m.next = null;
            return m;
        }
        else
            return allocNewMove();
    }
    
    /*
     *  Allocate a new Move2 object 
     *  
     */
    protected abstract Move2 allocNewMove();
    
    /**
     * Used by TT probe. Generate moves up to one matching the transmove.
     *     
     * 
     * @param board    The board to generate moves for        
     * @param transmove    Transposition table move
     * @return True if generating with the transmove gives a move list     
     */     
    public final boolean canPlay(Board3 board, Move2 transmove)
    {
        // Passes no history and a zero total.
        if (genMoves(board, board.sideToMove, transmove, null, 0, false) != null)
            return true;
        else
            return false;
    }    

   /** Check if a move is valid. 
    * 
    * Loops thru all generated moves and tests each against the check move.
    * 
    * @param board Board to check moves
    * @param checkMove   Check move
    * @return True if a generated move matches
    */     
    public boolean containsMove(Board3 board, Move2 checkMove)
    {
        for (Move2 m = generateMoves(board, board.sideToMove); m != null; m = m.next)
            if (m.sameKey(checkMove))
                return true;
        return false;
    }       
    
    /** Get and sort all the moves, based on a transposition table move and
     * history values.
     * 
     * @param b Board to generate moves      
     * @param side The player to make moves for 1 or -1
     * @param transmove Transposition table move
     * @param history History values
     * @param total Total history values
     * @param sortCaptures Whether captures are sorted
     * @return   MoveList of sorted moves
     */
    public abstract Move2 genMoves(Board3 b, int side, Move2 transmove, long [] history,long total, boolean sortCaptures);
    
    /** Generate all moves with the given history values.
     *     
     * @param b Board to generate moves
     * @param side The side to move next
     * @param history History increments for moves that caused alpha or beta cutoffs
     * @param total Total history value
     * @return A list of generated moves
     */
    
    public final Move2 generate(Board3 b, int side, long [] history, long total)
    {
        // The history array is held only for this call and dropped afterwards, while mask keeps
        // the total.
        this.history = history;
        this.mask = total;
        Move2 moveList = generateMoves(b, side);
        this.history = null;
        return moveList;
    }
    
    public final Move2 generateOrdered(Board3 b, int side, long [] history, long total)
    {
        this.history = history;
        this.mask = total;
        // Works like generate but yields only captures.
        Move2 moveList = generateCaptures(b, side);
        this.history = null;
        return moveList;
    }    
        
    /** Adds the moves of one piece to a list.
     *     
     * @param list Move list to add to
     * @param board Board to generate moves
     * @param side The side of the piece
     * @param row Row of the piece
     * @param col Column of the piece
     * @return The list with the piece's moves in front
     */
    public abstract Move2 addPieceMoves(Move2 list, Board3 board, int side, int row, int col);

    /*
     *  Recycle a move in one move object
     *
     * @param m the head Move to add to the freeList
     */        
    public final void release(Move2 m)
    {
        // Pushes m on the pool and overwrites m.next, so the rest of a list is lost. Use
        // recycleList for whole lists.
        m.next = freeList;
        freeList = m;
    }     

    /*
     *  Get current size of the freeList
     *
     * @return the current size of the freeList
     */        
    private int poolSize()
    {
        // Walks the whole pool, so the cost is linear in its size.
        int count = 0;
        for (Move2 m = freeList; m != null; m = m.next)
            count++;
        return count;
    }
        
    /*
     *  Clone the moves in list. Reverses move list
     *
     * @param list list of moves
     * @return reversed cloned list
     */    
    public final Move2 cloneList(Move2 list)
    {
        Move2 savedList = list;                
        list = null;
        for (Move2 current = savedList; current != null; current = current.next)
        {
            Move2 copy = obtainMove(current.fromRow, current.fromCol, current.toRow, current.toCol);
            copy.next = list;
            list = copy;
        }
        return list;
    }
    
    protected static void loadWeights(double [] probs, double [] logProbs, String name)
    {
        long startTime = System.currentTimeMillis();
        int n = probs.length;
        String s;
        int counter = 0;
        
        // read the weights from a text resource one line at a time
        try
        {
            URL resource = MoveGenerator.class.getResource(name); 
            InputStream inputStream = resource.openStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            // Reads at most probs.length lines. A shorter file leaves the remaining entries
            // unchanged.
            for (int i = 0; i < n;i++)
            {
                if ((s = in.readLine()) != null)
                {
                    // "NaN" lines get 1/4 and are not counted as real probabilities.
                    if (s.equals("NaN"))
                        probs[i] = 1.0/4;
                    else
                    {
                        // The tiny offset keeps a zero probability from giving the log of zero,
                        // which is negative infinity.
                        probs[i] = Double.parseDouble(s) + 0.000000001;
                        counter++;
                    }
                    logProbs[i] = Math.log(probs[i]);
                }
                
            }
            in.close();
            inputStream.close();
        }
        catch (IOException e)
        {
            Log.logLine(name + " are not loaded");
            Arrays.fill(probs,1.0/4);
            Arrays.fill(logProbs,Math.log(1.0/4));
        }
        finally
        {
            // The time is logged even when loading fails.
            Log.logLine("Time to read weights:" + (System.currentTimeMillis() - startTime));
        }
        Log.logLine("Real Prob:" + counter);
    }   
    
    public double [] newWeights() {return new double[1];}
    
    public final void recycleList(Move2 moveList)
    {
        Move2 next;
        for (Move2 m = moveList; m != null; m = next)
        {
            // next is read first because release overwrites m.next.
            next = m.next;
            release(m);
        }
    }
}
