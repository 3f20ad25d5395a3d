import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

public final class Board3
{
	private static int defaultSize = 16;
	
	/** board width */
	public static int width;
	/** board height */
	public static int height;
	/** total number of cells */
	public static int cellCount;
	/** index of the last column */
	public static int maxCol;
	public static int maxDiag;
	
	private static int secondPlayer = -1;
	private static int firstPlayer = 1;
	
	/** empty cell value in board */
	private static byte emptyCell = 0;
	/** minus player's piece value on board */
	private static byte secondPlayerCell = -1;
	/** plus player's piece value on board */
	private static byte firstPlayerCell = 1;
	
	public static int timeoutMillis = 5000;
	
	public static boolean tournamentMode = false;
	public static long defaultTimeMillis = 1800000;
	public static long maxTimeMillis = defaultTimeMillis;
	
	/** score of a won position */
	private static int winScore = 10000;
	private static int playerCount = 2;
	private static int drawScore = 0;
	private static int maxScore = winScore;
	private static int minScore = -winScore;
	private static int cutoffScore = -150;
	
	private MoveGenerator generator;
	private Game game;
	public int historyIndex;
	
	/** cells representation {-1, 0, 1} as {-, ., +} */
	public final byte[][] cells;
	public final int[][] cellIndex;
	public long hash = 0, hashSide1 = 0, hashSide2 = 0;
	
	private SearchBase player1 = null, player2 = null;
	private Game side1Game = null, side2Game = null;
	
	/** current plus pieces count */
	public int plusPieceCount = 0;
	/** current minus pieces count */
	public int minusPieceCount = 0;
	/** current special plus pieces count */
	private int plusSpecialCount = 0;
	/** current special minus pieces count */
	private int minusSpecialCount = 0;
	/** current simple plus pieces count */
	private int plusSimpleCount = 0;
	/** current simple minus pieces count */
	private int minusSimpleCount = 0;
	
	/** piece count for each row */
	public int[] rowCounts;
	/** piece count for each column */
	public int[] colCounts;
	/** cell count on diagonals going in regular order */
	public int[] antiDiagCounts;
	/** cell count on diagonals going in reverse order */
	public int[] diagCounts;
	
	public int[] rowBits;
	public int[] colBits;
	public int[] antiDiagBits;
	public int[] diagBits;
	
	public int plusRowSum = 0;
	public int minusRowSum = 0;
	public int plusColSum = 0;
	public int minusColSum = 0;
	
	public BoardState[] history;
	
	/** pieces of each side */
	public final Piece[] minusPieces, plusPieces;
	/** current side to move, +1 or -1 */
	public int sideToMove;
	
	/** player whose search was started last */
	private SearchBase currentPlayer;
	
	public long plusMask;
	public long minusMask;
	
	/**
	 * Boards take their array sizes from these static dimensions when they are built. Change them
	 * with setDimensions or loadFromGame before creating a board; boards made earlier keep their
	 * old sizes.
	 */
	static
	{
		setDimensions(8, 8);
	}
	
	public Board3()
	{
		this(null, null);
	}
	
	private Board3(ProofNode node)
	{
		this(null, null);
		// The history is replaced by two entries, which is all that loadFromNode and one move back
		// through hasBitAt need.
		history = new BoardState[2];
		history[0] = new BoardState();
		history[1] = new BoardState();
		loadFromNode(node);
	}
	
	public Board3(Game sbeval)
	{
		this(sbeval.getMoveGenerator(), sbeval);
	}
	
	public Board3(MoveGenerator gen, Game sbeval)
	{
		generator = gen;
		game = sbeval;
		cells = new byte[height][width];
		cellIndex = new int[height][width];
		minusPieces = new Piece[cellCount];
		plusPieces = new Piece[cellCount];
		// There is one entry per ply plus the start position, or 400 entries when there is no
		// game.
		history = new BoardState[game == null ? 400 : game.getMaxDepth() + 1];
		int i = history.length;
		while (--i >= 0)
		{
			history[i] = new BoardState();
		}
		rowCounts = new int[height];
		colCounts = new int[width];
		antiDiagCounts = new int[height + width - 1];
		diagCounts = new int[antiDiagCounts.length];
		rowBits = new int[height];
		colBits = new int[width];
		antiDiagBits = new int[antiDiagCounts.length];
		diagBits = new int[antiDiagCounts.length];
	}
	
	public final void loadFromNode(ProofNode node)
	{
		// The bit for a cell is row * height + col, so a board fits in the long masks only while
		// cellCount is at most 64; on 8x8, row 2 column 3 is bit 19. node.minusMask becomes the minus
		// side and node.plusMask the plus side.
		history[0].blackBits = minusMask = node.minusMask;
		history[0].whiteBits = plusMask = node.plusMask;
		history[0].irreversible = true;
		historyIndex = 0;
		plusPieceCount = 0;
		minusPieceCount = 0;
		sideToMove = node.type;
		for (int row = 0; row < height; ++row)
		{
			for (int col = 0; col < width; ++col)
			{
				// Minus is tested first, so a cell set in both masks becomes a minus piece.
				if ((minusMask >>> (row * height + col) & 1) == 1)
				{
					Piece piece = new Piece(row, col, -1);
					minusPieces[minusPieceCount] = piece;
					cellIndex[row][col] = minusPieceCount;
					++minusPieceCount;
					cells[row][col] = -1;
				}
				else if ((plusMask >>> (row * height + col) & 1) == 1)
				{
					Piece piece = new Piece(row, col, 1);
					plusPieces[plusPieceCount] = piece;
					cellIndex[row][col] = plusPieceCount;
					++plusPieceCount;
					cells[row][col] = 1;
				}
				else
				{
					cells[row][col] = 0;
				}
			}
		}
		computeCounts();
	}
	
	/**
	 * Prepares a new game by setting up a player for each side from the
	 * given game instances.
	 * @param blackGame game of the plus side
	 * @param redGame game of the minus side
	 */
	public final void startGame(Game blackGame, Game redGame)
	{
		game.setupBoard(this);
		setPlayer(firstPlayer, blackGame);
		setPlayer(secondPlayer, redGame);
		historyIndex = 0;
		// reset rebuilds pieces, hashes and history entry 0 from the cells. historyIndex must be 0
		// first so that entry 0 is rewritten.
		reset(sideToMove);
	}
	
	/**
	 * Copies the current state of the board into a new instance of Board3.
	 * @return new board
	 */
	public final Board3 copy()
	{
		return copyInto(new Board3(generator, game));
	}
	
	/**
	 * Copies the current state of this Board3 instance into another
	 * Board3 instance.
	 * @param dup destination Board3 instance
	 * @return the destination board
	 */
	public final Board3 copyInto(Board3 dup)
	{
		int i, j;
		
		// Cells, pieces, counts and history are copied by value and each Piece is duplicated.
		// Players and side games are shared with the source board.
		dup.sideToMove = sideToMove;
		// copy array
		i = height;
		while (--i >= 0)
		{
			byte[] dupCellRow = dup.cells[i];
			byte[] cellRow = cells[i];
			int[] dupCellIndexI = dup.cellIndex[i];
			int[] cellIndexI = cellIndex[i];
			j = width;
			while (--j >= 0)
			{
				dupCellRow[j] = cellRow[j];
				dupCellIndexI[j] = cellIndexI[j];
			}
		}
		dup.player1 = player1;
		dup.player2 = player2;
		dup.hash = hash;
		dup.hashSide1 = hashSide1;
		dup.hashSide2 = hashSide2;
		dup.side2Game = side2Game;
		dup.side1Game = side1Game;
		
		dup.plusPieceCount = plusPieceCount;
		dup.minusPieceCount = minusPieceCount;
		dup.plusSpecialCount = plusSpecialCount;
		dup.minusSpecialCount = minusSpecialCount;
		dup.plusSimpleCount = plusSimpleCount;
		dup.minusSimpleCount = minusSimpleCount;
		
		i = plusPieceCount;
		while (--i >= 0)
		{
			dup.plusPieces[i] = new Piece(plusPieces[i]);
		}
		i = minusPieceCount;
		while (--i >= 0)
		{
			dup.minusPieces[i] = new Piece(minusPieces[i]);
		}
		i = width;
		while (--i >= 0)
		{
			dup.rowCounts[i] = rowCounts[i];
			dup.colCounts[i] = colCounts[i];
			dup.rowBits[i] = rowBits[i];
			dup.colBits[i] = colBits[i];
		}
		i = antiDiagCounts.length;
		while (--i >= 0)
		{
			dup.diagCounts[i] = diagCounts[i];
			dup.antiDiagCounts[i] = antiDiagCounts[i];
			dup.diagBits[i] = diagBits[i];
			dup.antiDiagBits[i] = antiDiagBits[i];
		}
		dup.historyIndex = historyIndex;
		dup.plusMask = plusMask;
		dup.minusMask = minusMask;
		dup.plusRowSum = plusRowSum;
		dup.minusRowSum = minusRowSum;
		dup.plusColSum = plusColSum;
		dup.minusColSum = minusColSum;
		i = history.length;
		while (--i >= 0)
		{
			BoardState state = dup.history[i], state2 = history[i];
			state.whiteBits = state2.whiteBits;
			state.blackBits = state2.blackBits;
			state.hashKey = state2.hashKey;
			state.irreversible = state2.irreversible;
		}
		return dup;
	}
	
	/**
	 * Sets the value of all the cells by copying from given array.
	 * @param array source 2D array
	 */
	public final void loadCells(byte[][] array)
	{
		int i = Board3.height;
		while (--i >= 0)
		{
			System.arraycopy(array[i], 0, cells[i], 0, Board3.width);
		}
	}
	
	public final void setMasks(long blackBits, long whiteBits)
	{
		int i = height, j;
		while (--i >= 0)
		{
			j = width;
			while (--j >= 0)
			{
				// Here a set whiteBits bit becomes a -1 cell and a set blackBits bit becomes a +1
				// cell. Piece lists, counts and hashes are left as they were until reset is
				// called.
				if ((whiteBits >>> (i * height + j) & 1) == 1)
				{
					cells[i][j] = -1;
				}
				else if ((blackBits >>> (i * height + j) & 1) == 1)
				{
					cells[i][j] = 1;
				}
				else
				{
					cells[i][j] = 0;
				}
			}
		}
	}
	
	public static void loadFromGame(Game game)
	{
		Board3.setDimensions(game.getBoardSize(), game.getBoardSize());
	}
	
	/**
	 * Sets new board dimensions and recalculates the maximum diagonal lengths.
	 * @param newWidth new board width
	 * @param newHeight new board height
	 */
	public static void setDimensions(int newWidth, int newHeight)
	{
		width = newWidth;
		height = newHeight;
		cellCount = width * height;
		maxCol = width - 1;
		// On 8x8 this gives 8 + 7 - 2 = 13. The diagonal arrays hold height + width - 1 = 15
		// entries.
		maxDiag = width + (height-1) - 2;
	}
	
	/**
	 * Sets all cells to be empty and resets the history index to zero.
	 */
	public final void clearCells()
	{
		historyIndex = 0;
		int i = height;
		while (--i >= 0)
		{
			Arrays.fill(cells[i], emptyCell);
		}
	}
	
	/**
	 * Compares the cells of this board with those of another board.
	 * @return true if the other object is a board with the same cells
	 */
	@Override
	public final boolean equals(Object other)
	{
		if (other instanceof Board3)
		{
			return sameCells((Board3) other);
		}
		return false;
	}
	
	/**
	 * Compares the cell values between this board and another board.
	 * @param other Board3 instance containing other set of cells
	 * @return same / not same
	 */
	public final boolean sameCells(Board3 other)
	{
		for (int row = 0; row < height; ++row)
		{
			for (int col = 0; col < width; ++col)
			{
				if (cells[row][col] != other.cells[row][col])
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the game object of this board.
	 * @return game instance
	 */
	public final Game getGame()
	{
		return game;
	}
	
	/**
	 * Returns the game object that was given to the player of a side.
	 * @param side +1 or -1
	 * @return game instance
	 */
	public final Game getSideGame(int side)
	{
		return side == firstPlayer ? side1Game : side2Game;
	}
	
	/**
	 * Returns the player object that finds the best moves for minus or plus player.
	 * @param playerId +1 or -1
	 * @return the player instance of that side / null
	 */
	private SearchBase getPlayer(int playerId)
	{
		return playerId == firstPlayer ? player1 : player2;
	}
	
	/**
	 * Builds the current board value into a string and returns it.
	 * @return board string
	 */
	@Override
	public final String toString()
	{
		StringBuffer sBuffer = new StringBuffer(width * (height + 2));
		for (int row = 0; row < height; ++row)
		{
			for (int col = 0; col < width; ++col)
			{
				switch (cells[row][col])
				{
				case 0:
					sBuffer.append('.');
					break;
				case 1:
					sBuffer.append('+');
					break;
				// Every negative value prints as '-'. Special plus values above 1 also fall here.
				default:
					sBuffer.append('-');
					break;
				}
			}
			sBuffer.append("\r\n");
		}
		return sBuffer.toString();
	}
	
	/**
	 * Generates a move for the current player.
	 * @return new move
	 */
	public final Move2 generateMove()
	{
		return generator.generateMoves(this, sideToMove);
	}
	
	/**
	 * Calculates the game result for the current state.
	 * @return -1 or +1 for a win, the cutoff score, or 0 otherwise
	 */
	public final int evaluateResult()
	{
		// The score is taken from the view of the side that just moved. Plus or minus winScore
		// maps to +1 or -1, and cutoffScore (-150) is returned as it is.
		int score = game.evaluate(this, -sideToMove);
		if (score == -winScore)
		{
			return -1;
		}
		else if (score == winScore)
		{
			return 1;
		}
		else if (score == cutoffScore)
		{
			return cutoffScore;
		}
		else
		{
			return 0;
		}
	}
	
	public final boolean isOver()
	{
		// Status 2 from the game is the only value treated as finished.
		if (game.checkRepetition(this) == 2)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Finds the best move for the given side.
	 * @param playerId +1 or -1
	 * @return the move chosen by the player
	 */
	public final Move2 chooseMove(int playerId)
	{
		// Piece lists and counts are rebuilt from the cells first, so a search sees them
		// consistent even after loadCells or restoreState.
		refresh();
		currentPlayer = playerId == firstPlayer ? player1 : player2;
		Move2 move = getSideGame(playerId).findBestMove(this);
		return move != null ? move : currentPlayer.generateMoves(this);
	}
	
	/**
	 * Signals the current player to stop searching.
	 */
	public final void stopSearch()
	{
		if (currentPlayer != null)
		{
			currentPlayer.stop();
		}
	}
	
	public final boolean isCurrentMove(Board3 other)
	{
		if (currentPlayer != null)
		{
			return currentPlayer.continuePonder(other);
		}
		return false;
	}
	
	public final void setPlayer(int playerId, Game game)
	{
		// A transposition table held by the engine being replaced is passed on to the new engine,
		// so it survives a change of player for that side.
		HashKeys table = null;
		if (playerId == firstPlayer)
		{
			side1Game = game;
			if (player1 instanceof SearchEngine)
			{
				table = ((SearchEngine) player1).getTable();
			}
			player1 = null;
		}
		else
		{
			side2Game = game;
			if (player2 instanceof SearchEngine)
			{
				table = ((SearchEngine) player2).getTable();
			}
			player2 = null;
		}
		SearchBase player = null;
		switch (game.algorithm)
		{
		case AB:
			player = new SearchEngine(game, table);
			break;
		case COMB:
			// For the COMB type, the game name alone picks TranspositionSearch instead of
			// SearchEngine.
			if (game.getName().equalsIgnoreCase("Clobber"))
			{
				player = new TranspositionSearch(game, table);
			}
			else
			{
				player = new SearchEngine(game, table);
			}
			break;
		case DFPN:
			player = new DfPnSearch(game);
			break;
		case DP:
			try
			{
				// The proof-number part needs a game of its own, so a fresh instance of the same
				// class is created. If creating it fails, the side is left with no player and
				// canPlay returns false for it.
				player = new TimedSearchPlayer(new ProofNumberSearch2((Game) game.getClass().newInstance()), new SearchEngine(game, table));
			}
			catch (InstantiationException | IllegalAccessException e){}
			break;
		case PAMC:
			player = new MctsParallelPlayer(game);
			break;
		case PAPN:
			player = new ParallelProofSearch(game, 2);
			break;
		case PDS:
			player = new ProofSearch(game);
			break;
		case PNS:
			player = new ProofNumberSearch(game);
			break;
		case PNS2:
			player = new ProofNumberSearch2(game);
			break;
		case SHOT:
			player = new TreeSearch(game);
			break;
		}
		if (playerId == firstPlayer)
		{
			player1 = player;
		}
		else
		{
			player2 = player;
		}
	}
	
	/**
	 * Checks if a player is ready to decide a move.
	 * @param playerId minus or plus
	 * @return the player can / cannot think a move
	 */
	public final boolean canPlay(int playerId)
	{
		if (playerId == firstPlayer)
		{
			if (player1 != null)
			{
				return player1.tryThinkingMove(this, sideToMove);
			}
		}
		else
		{
			if (player2 != null)
			{
				return player2.tryThinkingMove(this, sideToMove);
			}
		}
		return false;
	}
	
	public final void refresh()
	{
		reset(sideToMove);
	}
	
	/**
	 * Rebuilds the piece lists, hashes and line counts from the cells.
	 * @param side side to move
	 */
	public final void reset(int side)
	{
		rebuild(side);
		computeCounts();
	}
	
	public final void rebuild(int side)
	{
		int i, j;
		
		// Values other than -1, 0 and 1 are special pieces; their sign decides the side. Every
		// piece adds its row and column to that side's sums.
		sideToMove = side;
		plusPieceCount = 0;
		minusPieceCount = 0;
		plusSpecialCount = 0;
		minusSpecialCount = 0;
		plusSimpleCount = 0;
		minusSimpleCount = 0;
		plusRowSum = 0;
		minusRowSum = 0;
		plusColSum = 0;
		minusColSum = 0;
		
		for (i = 0; i < width; ++i)
		{
			for (j = 0; j < height; ++j)
			{
				switch (cells[i][j])
				{
				case -1:
					if (minusPieces[minusPieceCount] == null)
					{
						minusPieces[minusPieceCount] = new Piece(i, j, -1);
					}
					else
					{
						minusPieces[minusPieceCount].set(i, j, -1);
					}
					cellIndex[i][j] = minusPieceCount;
					++minusPieceCount;
					++minusSimpleCount;
					minusRowSum += i;
					minusColSum += j;
					break;
					
				case 0:
					break;
					
				case 1:
					if (plusPieces[plusPieceCount] == null)
					{
						plusPieces[plusPieceCount] = new Piece(i, j, 1);
					}
					else
					{
						plusPieces[plusPieceCount].set(i, j, 1);
					}
					cellIndex[i][j] = plusPieceCount;
					++plusPieceCount;
					++plusSimpleCount;
					plusRowSum += i;
					plusColSum += j;
					break;
					
				default:
					if (cells[i][j] > 0)
					{
						if (plusPieces[plusPieceCount] == null)
						{
							plusPieces[plusPieceCount] = new Piece(i, j, cells[i][j]);
						}
						else
						{
							plusPieces[plusPieceCount].set(i, j, cells[i][j]);
						}
						cellIndex[i][j] = plusPieceCount;
						++plusPieceCount;
						++plusSpecialCount;
						plusRowSum += i;
						plusColSum += j;
					}
					else
					{
						if (minusPieces[minusPieceCount] == null)
						{
							minusPieces[minusPieceCount] = new Piece(i, j, cells[i][j]);
						}
						else
						{
							minusPieces[minusPieceCount].set(i, j, cells[i][j]);
						}
						cellIndex[i][j] = minusPieceCount;
						++minusPieceCount;
						++minusSpecialCount;
						minusRowSum += i;
						minusColSum += j;
					}
					break;
				}
			}
		}
		hashSide1 = HashKeys.pieceHash(this, firstPlayer);
		hashSide2 = HashKeys.pieceHash(this, secondPlayer);
		// The position hash combines both sides' piece hashes with the key of the side to move, so
		// the same cells with a different mover hash differently.
		hash = hashSide1 ^ hashSide2 ^ HashKeys.sideKey(side);
		// History entry 0 is rebuilt only at the start of a game. Later entries are left as they
		// are.
		if (historyIndex == 0)
		{
			BoardState state = history[0];
			state.whiteBits = 0;
			state.blackBits = 0;
			Piece[] pieces = plusPieces;
			int index = plusPieceCount;
			while (--index >= 0)
			{
				state.whiteBits |= 1L << (height * pieces[index].row + pieces[index].col);
			}
			pieces = minusPieces;
			index = minusPieceCount;
			while (--index >= 0)
			{
				state.blackBits |= 1L << (height * pieces[index].row + pieces[index].col);
			}
			state.hashKey = hash;
			history[0].irreversible = true;
			plusMask = history[0].whiteBits;
			minusMask = history[0].blackBits;
		}
	}
	
	private void computeCounts()
	{
		int count, i, j;
		for (i = height; --i >= 0; )
		{
			count = 0;
			rowBits[i] = 0;
			for (j = width; --j >= 0; )
			{
				byte[] rspace;
				if ((rspace = cells[i])[j] != 0)
				{
					++count;
					if (rspace[j] >= 0)
					{
						// Row, column and diagonal bit words put plus pieces at the position along
						// the line and minus pieces at that position plus width. On width 8, a
						// minus piece in column 3 sets bit 11. Any non-negative cell value,
						// special pieces included, counts as plus.
						rowBits[i] ^= 1 << j;
					}
					else
					{
						rowBits[i] ^= 1 << j + width;
					}
				}
			}
			rowCounts[i] = count;
			count = 0;
			diagBits[i] = 0;
			// The first height entries of diagBits and diagCounts hold diagonals that start in
			// column 0 at row i. Entries from maxCol + 1 upward hold those that start in row 0 at
			// column i.
			for (j = 0; i + j < height && j < width; ++j)
			{
				if (cells[i + j][j] != 0)
				{
					++count;
					if (cells[i + j][j] >= 0)
					{
						diagBits[i] ^= 1 << j;
					}
					else
					{
						diagBits[i] ^= 1 << j + width;
					}
				}
			}
			diagCounts[i] = count;
		}
		for (i = width; --i >= 0; )
		{
			count = 0;
			colBits[i] = 0;
			for (j = height; --j >= 0; )
			{
				if (cells[j][i] != 0)
				{
					if (cells[j][i] >= 0)
					{
						colBits[i] ^= 1 << j;
					}
					else
					{
						colBits[i] ^= 1 << j + width;
					}
					++count;
				}
			}
			colCounts[i] = count;
			count = 0;
			antiDiagBits[i] = 0;
			// The first width entries of the anti-diagonal arrays hold anti-diagonals that start
			// in row 0 at column i. Entries from maxCol + 1 upward hold those that start in the
			// last column at row i.
			for (j = 0; j < height && i >= j; ++j)
			{
				if (cells[j][i - j] != 0)
				{
					++count;
					if (cells[j][i - j] >= 0)
					{
						antiDiagBits[i] ^= 1 << i - j;
					}
					else
					{
						antiDiagBits[i] ^= 1 << i - j + width;
					}
				}
			}
			antiDiagCounts[i] = count;
		}
		for (i = 1; i < height; ++i)
		{
			count = 0;
			antiDiagBits[maxCol + i] = 0;
			for (j = 0; i + j < height && maxCol - j >= 0; ++j)
			{
				if (cells[i + j][maxCol - j] != 0)
				{
					++count;
					if (cells[i + j][maxCol - j] >= 0)
					{
						antiDiagBits[maxCol + i] ^= 1 << maxCol - i - j;
					}
					else
					{
						antiDiagBits[maxCol + i] ^= 1 << maxCol - i - j + width;
					}
				}
			}
			antiDiagCounts[maxCol + i] = count;
		}
		for (i = 1; i < width; ++i)
		{
			count = 0;
			diagBits[i + maxCol] = 0;
			for (j = 0; i + j < width && j <= height; ++j)
			{
				if (cells[j][i + j] != 0)
				{
					++count;
					if (cells[j][i + j] >= 0)
					{
						diagBits[i + maxCol] ^= 1 << j;
					}
					else
					{
						diagBits[i + maxCol] ^= 1 << j + width;
					}
				}
			}
			diagCounts[i + maxCol] = count;
		}
	}
	
	/**
	 * Checks whether the given side had a piece on a cell in the previous history entry.
	 */
	private boolean hasBitAt(int i, int j, int side)
	{
		// Looks at the entry before the current one; with no earlier entry there is nothing to
		// find.
		if (historyIndex == 0)
		{
			return false;
		}
		else if (side == firstPlayer)
		{
			if ((history[historyIndex - 1].whiteBits >>> (i * height + j) & 1) == 1)
			{
				return true;
			}
		}
		else
		{
			if ((history[historyIndex - 1].blackBits >>> (i * height + j) & 1) == 1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the cells, masks, history index and hash are restored from the entry. Piece lists and
	 * line counts stay stale until reset or refresh runs.
	 */
	public final void restoreState(int number)
	{
		historyIndex = number;
		minusMask = history[historyIndex].blackBits;
		plusMask = history[historyIndex].whiteBits;
		BoardState state = history[historyIndex];
		for (int i = 0; i < Board3.height; ++i)
		{
			for (int j = 0; j < Board3.width; ++j)
			{
				if ((state.blackBits >>> (i * Board3.height + j) & 1) == 1)
				{
					cells[i][j] = Board3.secondPlayerCell;
				}
				else if ((state.whiteBits >>> (i * Board3.height + j) & 1) == 1)
				{
					cells[i][j] = Board3.firstPlayerCell;
				}
				else
				{
					cells[i][j] = Board3.emptyCell;
				}
			}
		}
		hash = state.hashKey;
	}
	
	private BoardState currentState()
	{
		return history[historyIndex];
	}
	
	/**
	 * Returns whether the current history entry follows an irreversible move.
	 * @return the current state is irreversible
	 */
	public final boolean isCurrentIrreversible()
	{
		return history[historyIndex].irreversible;
	}
	
	/**
	 * Returns the current history index of the current board.
	 * @return history index
	 */
	public final int getHistoryIndex()
	{
		return historyIndex;
	}
	
	/**
	 * Allows retrieving board width without instantiating the object.
	 * @return board width
	 */
	public static int getWidth()
	{
		return width;
	}
	
	/**
	 * Allows retrieving board height without instantiating the object.
	 * @return board height
	 */
	public static int getHeight()
	{
		return height;
	}
	
	public final void loadFromFile(String path) throws IOException, SecurityException
	{
		BufferedReader in = new BufferedReader(
				new FileReader(path));
		try
		{
			for (int i = 0; i < height; ++i)
			{
				for (int j = 0; j < width; ++j)
				{
					// The file holds one cell value per line in row order, then the side to move.
					// Any lines after that are not read.
					cells[i][j] = Byte.parseByte(in.readLine());
				}
			}
			sideToMove = Integer.parseInt(in.readLine());
			historyIndex = 0;
			reset(sideToMove);
		}
		finally
		{
			in.close();
		}
	}
	
	public final void saveToFile(String path) throws IOException, SecurityException
	{
		PrintWriter out = new PrintWriter(new BufferedWriter(
				new FileWriter(path + (path.endsWith(".sbf") ? "" : ".sbf"), false), 128));
		try
		{
			for (int i = 0; i < height; ++i)
			{
				for (int j = 0; j < width; ++j)
				{
					out.println(cells[i][j]);
				}
			}
			out.println(sideToMove);
			out.println(toString());
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Checks that no position of a line has both its plus bit and its minus bit set.
	 * @param bits row, column, diagonal or anti-diagonal bits as a line
	 * @param diff offset of the minus bits
	 * @return no position is set twice
	 */
	public static boolean isSpanEmpty(int bits, int diff)
	{
		// The low diff bits hold plus pieces and the bits above them hold minus pieces. With diff
		// 8, bits 0x0404 have position 2 set on both sides, so the result is false.
		if ((bits & ((1 << diff) - 1) & bits >>> diff) == 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 1 if the plus bit at inx is set, else -1 if the minus bit at offset + inx is set,
	 * else 0. With offset 8 and bits 0x0800, inx 3 gives -1.
	 */
	public static byte pieceAt(int bits, int inx, int offset)
	{
		byte rval;
		if ((rval = (byte) (bits >>> inx & 1)) == 0)
		{
			return (byte)-(bits >>> offset + inx & 1);
		}
		return rval;
	}
	
	@Override
	public final int hashCode()
	{
		// Taken from the cells, as equals compares them: side to move and hash are left out.
		return Arrays.deepHashCode(cells);
	}
}
