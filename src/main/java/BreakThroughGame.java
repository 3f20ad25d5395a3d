/**
 * Configures the engine for a race game. The constructor fixes the search options and the
 * evaluator, and setupBoard places two full rows for each side at opposite edges. evaluateTerminal
 * gives a win once a piece is found on the far row. score only returns the terminal test, so every
 * non-final position scores 0 at this level.
 */
public class BreakThroughGame extends Game {

    /**
     * boardSize below starts at 8 and is the value the board size getter and setter use.
     */
    private static int defaultDepth = 8;
    private static int defaultLevel = 8;

    private static int maxDepth = 7;

    public BreakThroughGame() {
        // The default evaluator is BoardEvaluator2, the "BRIA 0.6" entry of getEvaluatorNames.
        this(new BoardEvaluator2());
    }

    private BreakThroughGame(Evaluator evaluator) {
        this.evaluator = evaluator;
        moveGenerator = new CheckersMoveGenerator();
        usesBook = true;
        allowPass = false;
        useTimeLimit = false;
        allowsUndo = true;
        isSymmetric = false;
        showCoordinates = true;
        isPondering = true;
        useKillers = true;
        openingBookName = "BreakThroughOpeningBook";
        maxMoves = 25;
        minDepth = 10;
        timeLimitMillis = 500;
        hashEnabled = true;
        nullMove = true;
        sortMoves = true;
        evaluationWeight = 0.3d;
        startTurn = 0;
        threadCount = 4;
        countDraws = true;
        algorithm = Game.Algorithm.AB;
    }

    @Override
    public final String[][] getEvaluatorNames() {
        // Each entry pairs a display label with a class name taken from getName().
        return new String[][]{
                {"BRIA 0.3", BasicEvaluator.class.getName()},
                {"BRIA 0.4", BoardEvaluator.class.getName()},
                {"BRIA 0.5", DampedBoardEvaluator.class.getName()},
                {"BRIA 0.6", BoardEvaluator2.class.getName()},
                {"BRIA 0.7", CheckersEvaluator.class.getName()},
                {"BRIA 0.8", SideMobilityEvaluator.class.getName()},
        };
    }

    @Override
    public final int score(Board3 board, int lastturn) {
        return evaluateTerminal(board, lastturn);

    }

    @Override
    public final int evaluateTerminal(Board3 board, int lastturn) {
        // With side 1 to move, any bit of rowBits[0] above its low width bits gives -10000.
        // Otherwise, any of the low width bits of rowBits[maxCol] gives +10000. Every other case
        // is 0.
        if (board.sideToMove == 1) {
            if (board.rowBits[0] >>> Board3.width != 0) {
                return -10000;
            }
        } else {
            if ((board.rowBits[Board3.maxCol] & (1 << Board3.width) - 1) != 0) {
                return 10000;
            }
        }
        return 0;
    }


    @Override
    public final void setupBoard(Board3 board) {
        super.setupBoard(board);
        //Init board
        byte[][] space = new byte[Board3.height][Board3.width];
        for (int i = 0; i < Board3.width; i++) {
            space[0][i] = 1;
            space[1][i] = 1;
            space[Board3.maxCol - 1][i] = -1;
            space[Board3.maxCol][i] = -1;
        }
        // Side -1 moves first. loadCells runs after super.setupBoard, so these cells are the last
        // ones this method writes.
        board.sideToMove = -1;
        board.loadCells(space);
    }

    /**
     * This field is static, so one size is shared by every instance, and setBoardSize only stores
     * the value.
     */
    private static int boardSize = 8;

    @Override
    public final int getBoardSize() {
        return boardSize;
    }

    @Override
    public final void setBoardSize(int s) {
        boardSize = s;
    }
}
