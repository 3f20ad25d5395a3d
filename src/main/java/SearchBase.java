/**
 * Holds search state and helpers shared by concrete searchers: the depth and time budget, and hold
 * and stop flags that another thread can change. It also covers pondering checks against a stored
 * board and the index-by-index pairing of root positions with best moves. The remaining helpers
 * recycle and selection-sort move lists and load the end-game database lazily.
 */
public abstract class SearchBase  {

    private static int ZERO = 0;
    private static int ONE = 1;
	private static int MINUS_ONE = -1;
    protected static long maxTime = 5000000000L;
    public static int maxPly = 100;
    public static int maxNodes = 50000;
    /**
     * Starts at Board3.timeoutMillis and is overwritten by updateSearchDepth.
     */
    protected long thinkTime = Board3.timeoutMillis;
    public boolean pondering = false;
    public long nodes;
    protected Board3 board;
    protected int rootSide;
    protected MoveGenerator moveManager;
    protected Game game;
    public Evaluator3 evaluator;
    protected int depth;
    
    protected EndGameDatabaseFile endGameDatabase = null;
    
    /**
     * bestMoves[i] is the move chosen for the position recorded in rootMoves[i], and
     * tryThinkingMove relies on this pairing by index.
     */
    protected Move2[] bestMoves = new Move2[2];
  	protected FullBoardEntry[] rootMoves = new FullBoardEntry[2];

  	/**
  	 * These fields are volatile so that changes to hold, stop and the stored board are seen by a
  	 * thread already running the search.
  	 */
  	protected volatile Board3 storedBoard;
    protected volatile boolean stopRequested;
    protected long searchStart;
	public abstract Move2 generateMoves(Board3 board);
    public boolean timeControl = true;
    protected volatile boolean onHold = false;
    protected long elapsedTime = 0;
    protected int egdbHits = 0;
    public long clock;
    public boolean timeLimited = false;
    
    protected void updateSearchDepth(int ply) {
        // Depth drops by one for every two plies played and never goes below game.minDepth:
        // searchDepth 8 at ply 5 gives 8 - 2 = 6. The time budget is then maxTimeMillis divided by
        // that depth, minus the time already used.
        depth = game.searchDepth - (ply / 2);
        if (depth < game.minDepth )
            depth = game.minDepth ;
        thinkTime = Board3.maxTimeMillis/depth - elapsedTime;
    }

    public void setThinkTime(long time) {
    	thinkTime = time;
    }
    
    /**
     * Blocks the calling thread while onHold is set, polling every 50 ms and printing a dot about
     * every 5 s. Interrupts are ignored, so only setOnHold(false), stop or continuePonder lets it
     * go.
     */
    protected final void waitIfOnHold() {
        if (onHold)
        {
            long lastDot;
        	Log.print("I am on hold");
            for (lastDot = System.currentTimeMillis(); onHold; ) {

                if (System.currentTimeMillis() - lastDot >= 5000L)
                {
                	Log.print(".");
                    lastDot = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
            }

            Log.println("");
        }
    }

    /**
     * Releases the hold first, then keeps searching only if the position pondered on matches the
     * board now in play. A missing or different stored board stops the search.
     */
    public final boolean continuePonder(Board3 board) {
        setOnHold(false);
        if (storedBoard == null)
        {
            Log.println("quit, no board stored");
            stop();
            return false;
        } else if (storedBoard.sameCells(board))
        {
            Log.println("Ponder Move: continue searching");
            return true;
        } else
        {
        	Log.println("quit");
            stop();
            return false;
        }
    }

    /**
     * Plays the best move saved for a matching root position if moveManager still lists it. If the
     * resulting evaluation has a magnitude of 10000 or more, the move is undone and false is
     * returned; otherwise the move stays on the board and the search goes on hold.
     */
    public final boolean tryThinkingMove(Board3 board, int turn) {
        Move2 move;
        for(int i = 0; i < rootMoves.length; i++)
            if (rootMoves[i] != null && rootMoves[i].matchesBoard(board))
            {
                move = bestMoves[i];
                if (moveManager.containsMove(board, move))
                {
                    move.makeMove(board);
                    Log.println("Thinking move is: " + move);
                    if (Math.abs(game.evaluate(board, turn)) >= 10000)
                    {
                        move.undoMove(board);
                        return false;
                    }
                    setOnHold(true);
                    return true;
                }
            }
        
        return false;
    }

    protected final void recycleMoves(Move2 moveList, Move2 bestMove) {
        Move2 move = moveList;
        while(move != null)  {

            // next is read before release so the walk does not depend on the released node's link.
            Move2 next = move.next;
            // The best move is left out of the release so the caller can still use it.
            if (bestMove != move)
            	moveManager.release(move);
            move = next;
        }
    }

    public void stop()
    {
        // Clearing the hold as well lets a thread waiting in waitIfOnHold wake up and see the stop
        // request.
        onHold = false;
        stopRequested = true;
    }

    public void setOnHold(boolean hold) {
        onHold = hold;
    }
    
    private static void setMaxTime(long max)
    {
        maxTime = max;
    }

    /**
     * Moves the highest-scoring node to the front and returns it as the new head, and the strict
     * comparison keeps the first of equal scores. With scores 3, 7, 5, old1 ends on the 3 node,
     * which is relinked to 5, so the list becomes 7, 3, 5.
     */
    protected static Move2 selectBestFirst(Move2 list)
    {
        if (list.next == null)
            return list;
        Move2 max = list;
        Move2 old2 = list;
        Move2 old1 = null;
        Move2 m = list.next;
        do
        {
            if (max.score < m.score)
            {
                max = m;
                old1 = old2;
            }
            old2 = m;
        } while((m = m.next) != null);
        if (old1 != null)
        {
            old1.next = max.next;
            max.next = list;
        }
        return max;
    }

    protected final Move2 sortMoves(Move2 list)
    {
        Move2 old;
        if (list == null)
            return null;
        // Sorts by selection into descending score order: each pass pulls the best of the
        // remaining tail to its front and links it after the last placed node, which takes time
        // quadratic in the list length.
        old = list = selectBestFirst(list);
        for(Move2 m = list.next; m != null; m = m.next)
        {
            m = selectBestFirst(m);
            old.next = m;
            old = m;
        }

        return list;
    }
    
    protected final void updateEndGameDatabase() {
        // Creates the database the first time game.egdb is on and drops it when egdb is off. A
        // failed load leaves it null, so the next call tries again.
        if (game.egdb && endGameDatabase == null)
            try {
                endGameDatabase = EndGameDatabaseFile.create(game);
            } catch (Exception e) {
                Log.println("No Database Loaded");
            }
        else if (!game.egdb)
            endGameDatabase = null;
    }

}
