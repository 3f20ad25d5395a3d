import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

public abstract class Game {

  public enum Algorithm {
    AB("αβ Search"),
    DP("PN-αβ Player"),
    PNS("PN Search"),
    PNS2("PN² Search"),
    DFPN("df-pn Search"),
    /**
     * This constant uses its enum name as the label; the int argument is ignored.
     */
    PDS(5),
    COMB("Comb-αβ"),
    PAMC("Parallel MCTS"),
    PAPN("Par PN² Search"),
    SHOT("MC-SHOT");
    private String label;
    Algorithm(String s) {
      label = s;
    }
    Algorithm(int i) {
      label = name();
    }
    @Override
    public final String toString() {
      return label;
    }
  }

  /**
   * The default of 16 is read once per instance into tableSize, so setTableSize affects only games
   * created afterwards.
   */
  private static int ttSize = 16;
  public static boolean debugTrace = false;
  /** CPU core count */
  private static int cores;
  public boolean useHistory = true;
  public boolean hashEnabled = true;
  public boolean useKillers = true;
  public boolean isDebug = false;
  public boolean nullMove = true;

  public boolean logFlag = false;
  public boolean rhh = true;
  public boolean usesExtensions = true;
  public boolean isPondering = false;
  public boolean isForced = false;
  public boolean isResigned = false;
	public boolean egdbStats = false;
	public boolean usesBook = false;
  public boolean allowSwap = false;
  public boolean mustMove;
  public boolean showTree = false;
	public boolean isAnalyzing = false;
  public boolean searching = false;
  public boolean stopped = false;
  public boolean endless;
  public boolean useDefaultEval = true;
	private boolean tracked;
  public boolean multiPv = false;
	public boolean useAspiration = false;
  public boolean useQuiescence = true;
  public boolean futility = false;
  public boolean logTiming = false;
  public boolean extendUnstable = false;
  public boolean lmr = false;
  public boolean mcCut = false;
  public boolean useHistoryHeuristic = false;
  public boolean useMateScores = false;
  public boolean skipNulls = false;
	public boolean useOpening = true;
  public int maxDepth = Integer.MAX_VALUE;
  public boolean stopOnMate = false;

  public boolean isRunning;
  public boolean isEnabled = true;
  public double[] weights;
	public int depthLimit = 10;
    public double weightA = 0.6, weightB = 0.4, weightC = weightB, weightD = weightB, weightE = 0.8;
    public int maxMoves = 20;
    /**
     * Read when each instance is created; setCores later does not change existing games.
     */
    public int threadCount = getCores();
    public Algorithm algorithm = Algorithm.AB;
    public int searchDepth = 20;
    public int minDepth = 10;
    public double timeLimitMillis = 1000;
    public int selectedIndex = -1;
    public double maxMs = 1000;
    public double threshold = 0.2;
    public String openingBookName;
    public int tableSize = ttSize; // size for transposition table

  /** Enables random jitter in scoreOffset() */
  public static boolean randomFactor = false;
  /** Opening book on */
  public static boolean bookEnabled = false;
  /** Search options that the searches read, set by the Settings dialog and the games */
  public boolean egdb = false, rps = false, mcAll = false, cutOff = false, greedy = false, alphaBetaPlayout = false;
  public boolean reuseTree = false, adjustScores = false, proofSearch = true, useTimeLimit = false, lazy = false;
  public boolean keepInMemory = true;
  public int priorWeight = 0, expandThreshold = 0, extensions = 0;
  public double adjustFactor = 1.0;
  /** Flags the games set for their variants and display */
  public boolean allowPass, allowsUndo, countDraws, isSymmetric, showCoordinates, showLastMove, autoPlay;
  public boolean iterativeDeepening, hints, pvSearchEnabled, solverEnabled, quickSearch, randomOpening;
  public boolean useRepetitionCheck, eightRows, pruneSearch, sortMoves, rememberMoves;
  public int startTurn, depthOffset, quietDepth, pieceBonus, positiveThreshold, negativeThreshold, winThreshold, hashBits;
  public double evaluationWeight, firstWeight, secondWeight;
	protected Evaluator evaluator;
  /** Second evaluator, a fresh instance of the class of another evaluator */
	private Evaluator secondEvaluator;
	/** Randomizes search values */
	private static Random random = new Random();
	protected MoveGenerator moveGenerator;
	public int losingScore = -150;
  /** Seed of the linear congruential generator */
	private static long randomSeed;
	protected int nodeBudget = 1000;
  private static final long LCG_MULTIPLIER = 25214903917L;
  private static final long LCG_INCREMENT = 11L;
  private static final long LCG_MASK = (1L<<48)-1;

  static {
    reseedRandom();
    // availableProcessors always returns at least 1, so the core count is never below 1.
    setCores(Runtime.getRuntime().availableProcessors()>1? Runtime.getRuntime().availableProcessors():1);
  }

  /**
   @param board Board3 for the current position.
   @param lastturn Player on move
   @return score for the current position.
   */
  public int evaluate(Board3 board, int lastturn) {
    return evaluateWith(board, evaluator, lastturn);
  }

  /**
   Use second evaluator to determine score, or the evaluator while no second one is set.
   */
  public int simulate(Board3 board, int lastturn) {
    return evaluateWith(board, secondEvaluator != null ? secondEvaluator : evaluator, lastturn);
  }

	private int evaluateWith(Board3 board, Evaluator eval, int lastturn) {
		// Game-specific score takes precedence when non-zero
		int winner;
    // A non-zero game-specific score is returned unchanged and the evaluator is not consulted.
    if ((winner=score(board, lastturn))!=0) {
      return winner;
    }

    // Look up evaluation result for this position
    if ((winner=eval.evaluate(board,lastturn))==-150) {
      return winner+lastturn;
    }
    return winner;
  }

  public int evaluateHeuristic(Board3 board, int lastturn) {
    return evaluate(board, lastturn);
  }

  /**
   Calls the evaluator directly.
   @return Score for the current position.
   */
  public final int evaluateQuick( Board3 board, int lastturn ) {
    return evaluator.evaluate(board,lastturn);
  }

  /**
   Calls the evaluator's counted evaluation; the thresholds are not used.
   */
  public final int evaluateCounted( Board3 board, int pass_thresh, int prune_thresh, int lastturn ) {
  	return evaluator.score(board,lastturn);
  }

	/**
	   Game specific score for the current position; a non-zero value
	   is returned by evaluate without consulting the evaluator.
	*/
	public int score (Board3 board, int lastturn) { return 0; }

	/**
	   Game specific evaluation for the current position.
	*/
	public int evaluateTerminal (Board3 board, int lastturn) { return evaluate(board, lastturn); }



  /** Returns the option names of the game */
  public abstract String[][] getEvaluatorNames();

  /** Returns current game variant */
  public abstract int getBoardSize();

  /** Sets new game variant */
  public abstract void setBoardSize(int variant);

  /**
   Clears the board and gives the move to side 1.
   @param board Board3 to be initialized
   */
  public void setupBoard (Board3 board) {
    final byte[][] space = board.cells;
    //clear cells; every pos is by default empty
    for (int j=space.length;--j>=0;) {
      for (int k=space[0].length;--k>=0;) {
        space[j][k]=0;
      }
    }  // for each row
    board.sideToMove = 1;
  }

  /**
   Returns the default depth.
   */
  public int getMaxDepth() {
    return 400;
  }

  public int bonus(Board3 board) {
    return 0;
  }

  /** Retrieve move-generator. */
  public final MoveGenerator getMoveGenerator() {
		return moveGenerator;
	}

  /** Retrieve evaluator. */
	public final Evaluator getEvaluator() { return evaluator; }

  @SuppressWarnings("static-method")
  public boolean isEndPosition(Board3 board) {
	  return false;
  }

	public int weightFor(Board3 board, int side) {
		if( side == 1 ) return 9*board.plusPieceCount;
    return 9*board.minusPieceCount;
	}

	public final void setEvaluator(Evaluator e) {
		evaluator = e;
	}

  /**
   Prepares data attached to the current board of the search.
   @param board Board3 to modify, if necessary.
   */
  public void prepare (Board3 board)
  {}

  /**
   Set variables necessary to start evaluation of the current board.
   @return Modified board, if necessary.
   */
  public Board3 prepareBoard(Board3 board)
  {return board;}

  /**
   Assigns history-based scores to the moves in the list.
   @modifies moves
   */
  public void scoreMoves(Move2 list, Board3 board, final long[] history, final long[] total) {
    // Ratio scores need a totals array; a zero total gives NaN or infinity, which the int cast
    // turns into 0 or an extreme value.
    if (rhh && total!=null)
    {
      for ( Move2 m = list; m!=null; m = m.next ) {
        // Scales the history hit ratio to 0..10000; 30 hits out of 120 give 2500.
        m.score = (int)(10000*((double)(history[m.key])/total[m.key]));
      }
    } else {
      for ( Move2 m = list; m!=null; m = m.next ) {
        // The offset keeps every history score close to the lowest int, below any ratio score.
        m.score = -Integer.MAX_VALUE+(int)history[m.key];
      }
    }
  }

  /** Instantiates new random-number generator */
  public static void reseedRandom() {
    random = new Random();
		// The seed of the linear congruential generator comes from the clock, so two reseeds in
		// the same millisecond give the same sequence.
		randomSeed = System.currentTimeMillis();
	}

	public static final int scoreOffset() {
	  if (randomFactor)
	    return (int)(200 * random.nextDouble() - 100);
	  return 0;
	}

  /**
   Check for repeated positions in game record, looking back
   until the last irreversible position.
   @return number of earlier occurrences of the current position,
   or 2 as soon as a second earlier occurrence is found.
   */
  public int checkRepetition (final Board3 board) {
    final BoardState[] history = board.history;
    int counter = board.historyIndex;

    // An irreversible current position cannot have repeated any earlier one.
    if (history[counter].irreversible) return 0;

    int numOfOccurence = 0;
    long hashValue = board.hash;
    while (--counter>0)
    {
      if (history[counter].irreversible) return numOfOccurence;

      // Stepping back two plies at a time compares only positions with the same side to move.
      --counter;
      if ((history[counter].hashKey==hashValue)) {
        // Equal hash keys are confirmed with the side masks to rule out hash collisions.
        if ((history[counter].whiteBits==board.plusMask)&&
              (history[counter].blackBits==board.minusMask)) {
          //is this the first position to match?
          if (numOfOccurence>0) return 2; //return quickly for 3-fold repetition
          ++numOfOccurence;
        }
      }
      if (history[counter].irreversible) return numOfOccurence;
    }
    return numOfOccurence;
  }

	public static boolean isSimulating() { return false; }


  /**
   Read a stored game record and regurgitate array of game moves.
   @param filesave Name of stored game record to load
   @throws IOException
   @return Array of game moves in the order they were played.
   */
  public final Move2[] readMoves(final String filesave) throws IOException {
    ArrayList<Move2> list = new ArrayList<Move2>();

    try (final BufferedReader in=new BufferedReader(new FileReader(filesave))) {
      String line;
      // The first line of the file is a header and is skipped.
      in.readLine(); //skip first line
      Move2 m;
      if ((line=in.readLine())!=null) do {
        StringTokenizer st;
        // A line with one token or fewer ends the reading, so a trailing blank line stops the
        // load.
        if ((st=new StringTokenizer(line)).countTokens()<=1) break;
        st.nextToken();  //skip move sequence number
        m=moveGenerator.newMove();
        m.parseNotation(st.nextToken());
        list.add(m);
        // A line may hold only the first player's move; in that case it is the last move read.
        if (!st.hasMoreTokens()) break;
        m = moveGenerator.newMove();
        m.parseNotation(st.nextToken());
        list.add(m);
      }  // add all moves to history
      while ((line=in.readLine())!=null);
    } catch (SecurityException s) {}

    return list.toArray(new Move2[list.size()]);
  }


  /** Retrieve type of search object */
  public SearchBase2 getSearchBase()
  {return null;}


  public static final int nextRandom() {
    // The state is kept to 48 bits; only its low 31 bits are returned, so the result is never
    // negative.
    randomSeed = (randomSeed*LCG_MULTIPLIER+LCG_INCREMENT)&LCG_MASK;
    return (int)(randomSeed&0x7fffffff);
  }

	public static final double nextFraction() {
		randomSeed = (randomSeed*LCG_MULTIPLIER+LCG_INCREMENT)&LCG_MASK;
		// Dividing by 2^31-1 gives a value from 0.0 to 1.0 inclusive.
		return (randomSeed&0x7fffffff)/2147483647.0;
	}

	public final String getName() {
	  // Removes every occurrence of "Game" in the fully qualified name, including in package
	  // parts.
	  return getClass().getName().replaceAll("Game", "");
	}
	/** Sets the size of the transposition table */
	public static void setTableSize(int initialTTSize) {
    ttSize = initialTTSize;
  }

	/** Returns whether the search has been stopped. */
	public final boolean isStopped() {
		return stopped;
	}

  /**
   * Sets number of processors to run
   * @param coreCount
   */
	public static void setCores(int coreCount) {
		cores = coreCount;
	}

	public static int getCores() {
		return cores;
	}

	/**
	 * Base-class stub implementation for per-cell scoring; returns 0.
	 */
  public int scoreCells(byte[][] space, byte turn) {
    return 0;
  }

  @SuppressWarnings("unused")
  private int evaluateAlt(Board3 board) {
    return scoreBoard(board);
  }

  /** Base-class stub; returns 0. */
  public int scoreBoard(Board3 board) {
    return 0;
  }

  /** Base-class stub; returns no move. */
  public Move2 findBestMove(Board3 board) {
    return null;
  }

  public static int getTTSize() {
    return ttSize;
  }

  public final int playoutBudget() {
    return nodeBudget;
  }

  private void setNodeBudget(final int b) {
    nodeBudget = b;
  }

  /**
   Converts a board value to a double; the base class returns it unchanged.
   */
  public double lazyScore(int x) {
    return x;
  }

  private Evaluator getSecondEvaluator() {
  	return secondEvaluator;
  }

  private void setSecondEvaluator(Evaluator evaluatorOP) {
    try {
      // If the copy cannot be made, the exception is swallowed and secondEvaluator keeps its old
      // value.
      secondEvaluator = evaluatorOP.getClass().newInstance();
    } catch (IllegalAccessException e) {
    } catch (InstantiationException e) {
    }
  }
}
