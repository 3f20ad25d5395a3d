public class LoaGame extends Game
{
    private static boolean drawRule = true;

    private static int defaultWidth = 8, defaultHeight = 8;
    private static int maxMoveCount = 13;
    private static int minMoveCount = 7;
    private static int maxHistory = 24;    
    
    /** Create a LoaGame object 
     *
     * Creates a LoaGame object with a DumbPlayer evaluator.        
     */
    public LoaGame() {this(new DumbPlayer());}

    public LoaGame(Evaluator boardEvaluator)            
    {
        super();

        evaluator = boardEvaluator;
        
        // Width 8 gets the bitmap generator and other widths get the weighted one.
        moveGenerator = (Board3.width != 8)? new WeightedGenerator(): new BitmapMoveGenerator();
        
        openingBookName = "LoaOpeningBook";

        searchDepth = 21;
        quietDepth = 10;
        eightRows = Board3.height == 8;
        // The piece bonus is kept only on 8-high boards and is zeroed otherwise.
        pieceBonus = Board3.height == 8? pieceBonus: 0;
        firstWeight = 1.5;
        extensions = 5;
        secondWeight = 1.0;
        rememberMoves = true;
        // PAMC search runs only on 8-high boards, and the others use AB.
        algorithm = Board3.height == 8? Algorithm.PAMC: Algorithm.AB;
        pruneSearch = true;
        timeLimitMillis = 700;
        sortMoves = true;
        useHistory = true;
        useTimeLimit = true;
    }
    
    /** Return the selectable Evaluator classes
     * 
     * Returns an array containing pairs of display name and Evaluator
     * class name. Boards that are not 8 wide get a smaller set. 
     * 
     * @return An array of the Evaluator names and class names 
     */
    @Override
    public final String [][] getEvaluatorNames()
    {
        String [][] standard = {
		{"MIA I"        , ClusterEvaluator.class.getName()},
		{"MIA II"       , MobilityEvaluator3.class.getName()},
		{"MIA III"      , SurakartaAi.class.getName()},
		{"MIA IV"       , LoaMobilityEvaluator.class.getName()},
		{"MIA IV CO8"   , BitmapEvaluator.class.getName()},
		{"MIA 4++"      , BitboardEvaluator.class.getName()},                    
		{"MIA 4.52"     , LoaEvaluator.class.getName()},                    
		{"Material"     , DumbPlayer.class.getName()},
        {"Stupid"       , DumbPlayer.class.getName()},                    
        {"MIA Large"    , LargeBoardEvaluator.class.getName()}                    
        };            
           
        String [][] non = {
		{"Material"     , DumbPlayer.class.getName()},
        {"Stupid"       , DumbPlayer.class.getName()},                    
        {"MIA Large"    , LargeBoardEvaluator.class.getName()}                    
        };            
           
        return Board3.width == 8? standard : non;           
    }

    /** Setup a new board 
     * 
     * Sets all the pieces to their initial starting positions.
     * @param board  The board
     */
    @Override
    public final void setupBoard(Board3 board)
    {
        super.setupBoard(board);
                         
        byte [][] cells = board.cells;
                         
        // i runs from width-2 down to 1, so the corners stay empty. On 8x8 each edge gets 6
        // pieces, 12 per side. Plus fills the top and bottom rows, minus the first and last
        // columns. The same index serves rows and columns, so the board is taken as square.
        for (int i = Board3.width-1; --i > 0;)
        {
            cells[0][i] = 1;
            cells[Board3.height-1][i] = 1;
            cells[i][0] = -1;
            cells[i][Board3.width-1] = -1;
        }
    }
    
    /** The static evaluation method 
     * 
     * Called before each search and at the leaf nodes of the search tree
     * in order to estimate the goodness of the board. The evaluation method 
     * is normalized so that win is +10000 and lose is -10000.
     * 
     * @param  board   Board to be evaluated
     * @param lastturn  Player to evaluate the board for
     * @return  An estimate of how good the position is
     * @see evaluate
     */    
    @Override
    public final int score(Board3 board, int lastturn)
    {
        return evaluateTerminal(board, lastturn);
    }
    
    /** Evaluate the board for connected groups
     * 
     * A connected side scores 10000 for the plus side or -10000 for the
     * minus side. A simultaneous connection is -150 under the draw rule,
     * otherwise it is won by lastturn. 
     * 
     * @param board The board to evaluate
     * @param lastturn The side that made the last move
     * @return The score, 0 if no side is connected
     */    
    @Override
    public final int evaluateTerminal(Board3 board, int lastturn)
    {
        boolean connectB,connectW;

        // With an irreversible current position both sides are tested. Otherwise only the side
        // given by lastturn is tested.
        if (board.isCurrentIrreversible())
        {
            // Width 8 fits one 64-bit bitboard and narrower boards use the width-sized masks.
            // Wider boards exceed 64 cells, so they fall back to a recursive group count compared
            // with the piece count.
            if (Board3.width == 8)
            {
                // Connection is tested from the group of piece 0 of each side.
                connectB = connects8(board.plusPieces[0], board.plusMask);
                connectW = connects8(board.minusPieces[0], board.minusMask);
            }
            else if (Board3.width < 8)
            {
                connectB = connectsSmall(board.plusPieces[0], board.plusMask);
                connectW = connectsSmall(board.minusPieces[0], board.minusMask);
            }
            else
            {
                connectB = hasGroupSize(board, board.plusPieces[0], board.plusPieceCount);
                connectW = hasGroupSize(board, board.minusPieces[0], board.minusPieceCount);
            }
            
            if (connectW)
            {
                if (connectB)
                {
                    if (drawRule)
                        return -150;
                    else  
                    {
                        if (lastturn == 1)
                            return 10000;
                        return -10000;
                    }
                }
                else
                    return -10000;
            }
            else if (connectB)
                return 10000;
        }
        else if (lastturn == 1)
        {
            boolean connect;
            if (Board3.width == 8)
                connect = connects8(board.plusPieces[0], board.plusMask);
            else if (Board3.width < 8)
                connect = connectsSmall(board.plusPieces[0], board.plusMask);
            else
                connect = hasGroupSize(board, board.plusPieces[0], board.plusPieceCount);
            if (connect)
                return 10000;            
        }
        else
        {
            boolean connect;
            if (Board3.width == 8)
                connect = connects8(board.minusPieces[0], board.minusMask);
            else if (Board3.width < 8)
                connect = connectsSmall(board.minusPieces[0], board.minusMask);
            else
                connect = hasGroupSize(board, board.minusPieces[0], board.minusPieceCount);
            
            if (connect)
                return -10000;
        }
        return 0;
    }

    /** Test if the game is over 
     * 
     * The game is over when only a few pieces are left on the board.
     * 
     * @param Board  The board
     * 
     */
    @Override
    public final boolean isEndPosition(Board3 board)
    {
        // Only 64- and 36-cell boards end on piece count, and other sizes never end here.
        if ((Board3.cellCount == 64 && board.minusPieceCount + board.plusPieceCount <= 5)
            || (Board3.cellCount == 36 && board.minusPieceCount + board.plusPieceCount <= 7))
            return true;        
        return false;
    }
    
    /** The evaluation for piece-square tables etc 
     * 
     * @param  board   Board to be evaluated
     * @param  side    Side to move 1, -1
     * @return  Always 0
     *
     */
    
    public final int heuristicScore(Board3 board, int side)
    {
        return 0;
    }
    
    /** Test if the repetion rule forces a draw 
     * 
     * Counts earlier positions with the same hash and masks and the same
     * side to move, back to the last irreversible move.
     *  
     * @param board    The board
     * @return 2 on the third occurrence, otherwise the number of repetitions    
     */
    
    @Override
    public final int checkRepetition(Board3 board)
    {
        BoardState [] history = board.history;
                        
        int i = board.historyIndex;
        
        // last move was irreversible
        if (history[i].irreversible)
            return 0;
             
        long key = board.hash; int repCount = 0;
        
        // Each round steps back two entries, so only positions with the same side to move are
        // compared. The flag of the skipped entry is tested too, so an irreversible move by either
        // side ends the scan. Matches two and four entries back return 2.
        while ((--i) > 0)
        {
            // break on irreversible moves
            if (history[i].irreversible)
                return repCount;
            
            i--;    // minus 2
            
            // if players are same, count
            if (history[i].hashKey == key && (history[i].whiteBits == board.plusMask) && (history[i].blackBits == board.minusMask)) // compare keys                
            {
                // The current position plus two earlier matches make three occurrences.
                if (repCount > 0)   // three reps is draw
                    return 2;   
               repCount++; // first rep
            }
            
            // break on irreversible moves
            if (history[i].irreversible)
                return repCount;        
        }
        return repCount;
    }

    /** Converts a score to a win value 
     * 
     * X greater than or equal to 500: 1.0
     * X less than or equal to -500: -1.0
     * Otherwise: 0.0
     * 
     * @param x The score to convert
     * @return The win value
     */
    @Override
    public final double lazyScore(int x)
    {
        if (x >= 500)
            return 1.0;
        if (x <= -500)
            return -1.0;
        return 0.0;            
    }

    
    /** Score moves by destination square type and history values 
     * 
     * @param list  Movelist to scored
     * @param board    Board for checking color of destination square
     * @param history History heuristic values
     * @param total Sum of all history values
     * @see sortMoves
     */
    @Override
    public final void scoreMoves(Move2 list, Board3 board, long [] history, long [] total)
    {
        Move2 m = list;
        
        byte [][] cells = board.cells;
        
     // Captures fall into three bands offset by Integer.MAX_VALUE >> 1 (1073741823). Square types
     // 2 and 3 go on top, 1 in the middle, and 0, 4 and non-captures at the bottom. History only
     // orders moves inside a band.
     if(rhh && total != null)
     {
        // With history at most total, the term stays in 0..10000 (0..5000 at half weight), far
        // from the band gaps.
        for (m = list; m != null; m = m.next)
            if (cells[m.toRow][m.toCol] != 0)
            {
                // Square types outside 0..4 leave the score unchanged.
                switch (PieceMove.squareTypes[m.toRow][m.toCol])
                {
                    case 0:
                        m.score = -(Integer.MAX_VALUE >> 1) + (int)(10000.0 * (((double)history[m.key]/total[m.key])*1));
                        break;
                    case 1:
                        m.score = (int)(10000.0 * (((double)history[m.key]/total[m.key])*0.5));
                        break;
                    case 2:
                        m.score = (Integer.MAX_VALUE >> 1) + (int)(10000.0 * (((double)history[m.key]/total[m.key])*1));
                        break;
                    case 3:
                        m.score = (Integer.MAX_VALUE >> 1) + (int)(10000.0 * (((double)history[m.key]/total[m.key])*1));
                        break;
                    case 4:
                        m.score = -(Integer.MAX_VALUE >> 1) + (int)(10000.0 * (((double)history[m.key]/total[m.key])*0.5));
                        break;
                }
            }
            else // non-capture
                m.score = -(Integer.MAX_VALUE >> 1) + (int)(10000.0 * (((double)history[m.key]/total[m.key])*0.5));
        
    }
     else
     {
         // Raw history values are cast to int, keeping the low 32 bits, before any shift. Type 1
         // takes a quarter, and type 4 and non-captures take a half.
         for (m = list; m != null; m = m.next)
            if (cells[m.toRow][m.toCol] != 0)
                {
                    switch (PieceMove.squareTypes[m.toRow][m.toCol])
                    {
                        case 0:
                            m.score = -(Integer.MAX_VALUE >> 1) + (int)history[m.key];
                            break;
                        case 1:
                            m.score = (int)history[m.key] >> 2;
                            break;
                        case 2:
                            m.score = (Integer.MAX_VALUE >> 1) + (int)history[m.key];
                            break;
                        case 3:
                            m.score = (Integer.MAX_VALUE >> 1) + (int)history[m.key];
                            break;
                        case 4:
                            m.score = -(Integer.MAX_VALUE >> 1) + (int)(history[m.key] >> 1);
                            break;
                    }
                }
                else // non-capture
                    m.score = -(Integer.MAX_VALUE >> 1) + (int)(history[m.key] >> 1);
     }
    }    
           
    /**
     * Flood fill on a 64-bit bitboard from the bit of the seed piece. pos must hold every piece of
     * the side, including the seed. The side counts as connected only if the final group equals
     * pos.
     */
    private static boolean connects8(Piece piece, long pos)
    {
        long group = (long)1 << piece.index;           
        long test;

        // Vertical growth first, then sideways growth of that result, reaches diagonal neighbours
        // too. Since >> on a long is arithmetic, lowerMask56 clears the ones a set top bit would
        // smear into the top row.
        for (;;)
        {
           // grow the group by one step in all eight directions, keeping own pieces only
           test =  group
                 | ((group << 8) & lowByteClear)
                 | ((group >> 8) & lowerMask56);
           // The file masks stop a sideways shift from wrapping into the neighbouring row.
           test = (test
                 | ((test << 1) & fileMaskA)
                 | ((test >> 1) & fileMaskB)) & pos;
                                    
           // When a round adds nothing, the group is complete.
           if (test == group)
               break;
        
           group = test;
        }
        if (group == pos)
           return true;        
        return false;
    }   
    
    /**
     * This is the same fill for boards under 8 wide, with one row being Board.width bits. It
     * relies on the masks initMasks built for the current size.
     */
    private static boolean connectsSmall(Piece piece, long pos)
    {
        long group = (long)1 << piece.index;           
        long test;

        for (;;)
        {
           // grow the group by one step in all eight directions, keeping own pieces only
           test =  group
                 | ((group << Board3.width) & notFirstRow)
                 | ((group >> Board3.width) & lowerRowsMask);
           test = (test
                 | ((test << 1) & notFirstColumn)
                 | ((test >> 1) & notLastColumn)) & pos;
                                    
           if (test == group)
               break;
        
           group = test;
        }
        if (group == pos)
           return true;        
        return false;
    }
        
    // size of the group of p, counted by a flood fill over unvisited neighbours
    private int groupSize(Board3 board, Piece p)
    {
        // Neighbour indices are p.index plus or minus Board.height plus or minus 1, so cell
        // indices are taken as row * Board.height + col. Each neighbour's stamp is tested just
        // before its call, so a piece reached through an earlier branch is never counted twice.
        // Recursion depth can reach the group size.
        int row = p.row - 1;
        int col = p.col;
        
        int side = p.value;
        
        int size = 1;
        byte [][] cells = board.cells;
        Piece [] pieces = p.value == 1? board.plusPieces: board.minusPieces;    
        
        // stamp piece as visited
        visitStamps[p.index] = currentStamp;
        
        // previous row
        if (row >= 0)
        {
            byte [] rowCells = cells[row];
            // Assigning here is equivalent to adding, since size is still 1.
            if (col < Board3.maxCol && rowCells[col+1] == side && visitStamps[p.index - Board3.height + 1] != currentStamp)
                size = 1 + groupSize(board, pieces[board.cellIndex[row][col+1]]);                                                   
            if (rowCells[col] == side && visitStamps[p.index - Board3.height] != currentStamp)
                size += groupSize(board, pieces[board.cellIndex[row][col]]);    
            if (col > 0 && rowCells[col-1] == side && visitStamps[p.index - Board3.height - 1] != currentStamp)
                size += groupSize(board, pieces[board.cellIndex[row][col-1]]);   
        }
        row++;
        
        // same row to left and right
        if (col > 0 && cells[row][col-1] == side && visitStamps[p.index - 1] != currentStamp)
            size += groupSize(board, pieces[board.cellIndex[row][col-1]]);
        if (col < Board3.maxCol && cells[row][col+1] == side && visitStamps[p.index + 1] != currentStamp)
            size += groupSize(board, pieces[board.cellIndex[row][col+1]]);
        
        // next row
        if (row < Board3.maxCol)
        {
            row++;
            byte [] rowCells = cells[row];
            if (col > 0 && rowCells[col-1] == side && visitStamps[p.index + Board3.height - 1] != currentStamp)
                size += groupSize(board, pieces[board.cellIndex[row][col-1]]);
            if (rowCells[col] == side && visitStamps[p.index + Board3.height] != currentStamp)
                size += groupSize(board, pieces[board.cellIndex[row][col]]);
            if (col < Board3.maxCol && rowCells[col+1] == side && visitStamps[p.index + Board3.height + 1] != currentStamp)
                size += groupSize(board, pieces[board.cellIndex[row][col+1]]);                            
        }            
        return size;
    }
    
    /**
     * Cell indices must stay below 256.
     */
    private final long [] visitStamps = new long [256];
    private long currentStamp = 0;
    
//  all squares except the first column
    private final static long fileMaskA = 0xfefefefefefefefeL;
//  all squares except the last column
    private final static long fileMaskB = 0x7f7f7f7f7f7f7f7fL;
    
    private final static long lowByteClear = ~((1L << 8) - 1);
    private final static long lowerMask56 = (1L << 56) - 1L;
    
    private static long notFirstColumn;
    private static long notLastColumn;
    private static long notFirstRow;
    private static long lowerRowsMask;    
    
    private boolean hasGroupSize(Board3 board, Piece p, int pieceCount)
    {
        // Raising the stamp makes all earlier marks stale, so visitStamps never needs clearing.
        currentStamp++;
        // The side is connected only when the group of p holds every piece of that side.
        if (groupSize(board, p) == pieceCount)
            return true;
        else
            return false;
    }

    @Override
    public final int getBoardSize()
    {
        return currentSize;
    }

    @Override
    public final void setBoardSize(int s)
    {
        // currentSize must be set before initMasks, which passes currentSize to
        // PieceMove.initTables.
        currentSize = s;
        initMasks(s);
    }
    
    /**
     * The rule is static, so it applies to every LoaGame at once.
     */
    public static void setDrawRule(boolean isDrawRule)
    {
        drawRule = isDrawRule;
    }
    
    public static boolean isDrawRule()
    {
        return drawRule;
    }
    
    /**
     * For s = 6, each row adds 0b111110 to notFirstColumn and 0b011111 to notLastColumn.
     * notFirstRow covers rows 1..5, and lowerRowsMask = (1 << 30) - 1 covers rows 0..4. s*s must
     * fit in 64 bits.
     */
    private static void initMasks(int s)
    {
        PieceMove.initTables(currentSize);
        
        long mask = 0;
        
        for (int i = 0; i < s; i++)
            mask |= (((long)1 << s) - 2) << (i*s);
        notFirstColumn = mask;
        mask = 0;
        for (int i = 0; i < s; i++)
            mask |= (((long)1 << s-1) - 1) << (i*s);
        notLastColumn = mask;
        mask = 0;
        for (int i = 1; i < s; i++)
            mask |= (((long)1 << s) - 1) << (i*s);
        notFirstRow = mask;
        lowerRowsMask = ((long)1 << (s-1)*s) - 1L;
    }
    
    /**
     * Declared before the static block, so currentSize is already 8 when initMasks(8) runs.
     */
    private static int currentSize = 8;
    static {initMasks(8);}        
}
