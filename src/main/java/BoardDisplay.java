import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class BoardDisplay extends JPanel implements Runnable {
	private static final int SIZE = 450;

	private static final long serialVersionUID = 6127675045106146778L;
	/**
	 * Both sides get two extra squares. With SIZE 450 and width 8, each square is 450/10 = 45
	 * pixels wide.
	 */
	protected int squareWidth = SIZE / (Board3.width+2);
	protected int squareHeight = SIZE / (Board3.height+2);
	protected String blackWinsText = "Black wins";
	protected String whiteWinsText = "White wins";
	protected String drawText = "It is a draw!";
	protected boolean mirrored = false;
	protected boolean rotated = false;
	protected boolean flipped = false;
	private static boolean gifImages = true;
	
	protected Board3 board; 
	protected GameUI gameUI;
	private Thread computerThread;
	private Thread clockThread;
	protected boolean gameOver;
	protected int currentSide;
	protected int networkSide;
	
	protected int selectedRow = -1;
	protected int selectedCol;
	/**
	 * De laatste gedane zet, wordt opgeslagen door players bijvoorbeeld
	 */
	protected Move2 lastMove;
	
	private int moveCountTotal = 0;
	private int moveNumber = 0;

	private boolean noHuman =false;
	protected boolean noComputer=false;
	
	private boolean useBook;
	private OpeningBook openingBook;
	protected boolean setupMode=false;
	
	protected Color turnColor;
	private int gameNumber = 1;
	public int numberOfGames=20;
	private int blackScore=0;
	private int whiteScore=0;
	private int party1Score=0;
	private int party2Score=0;
	
	private Board3 searchEngine;
	
	/**
	 * De zetten die gedaan zijn in het spel.
	 */
	private ArrayList<Move2> moveList;
	
	/*
	 * De evaluatorfuncties 
	 */
	protected Game blackGame;
	protected Game whiteGame;
	
	protected MoveGenerator moveGenerator;
	private boolean pondering;
	/**
	 * Wordt gebruikt met de mogelijkheid om je computerzet te forceren
	 */
	private boolean computerMoveAllowed;
	/**
	 * De starttijd van de computer maximalisatie
	 */
	private long clockStart;


	/**
	 * Geeft weer of er via een socket, via het netwerk gespeeld wordt of niet. 
	 */
	protected boolean networked=false;
	private ClockTimer blackClock;
	private ClockTimer whiteClock;


	private ArrayList<FullBoardEntry> history;

	
	public BoardDisplay()
	{
	}

	/**
	 * Maakt de weergave voor het gegeven bord en de gebruikersinterface.
	 * @param board
	 * @param appl
	 */
	public BoardDisplay(Board3 board, GameUI appl) {
		
		try {
			// Each display gets its own move generator of the same class as the game's, created
			// through its no-argument constructor. If that fails, the field stays null and tryMove
			// or pass will fail later.
			moveGenerator = board.getGame().getMoveGenerator().getClass().newInstance();
		} catch (IllegalAccessException | InstantiationException e1) {
			JOptionPane.showMessageDialog(this, "Couldn't create move generator", "Class not found error", JOptionPane.ERROR_MESSAGE);
		}
		
		gameUI = appl;
		this.board = board;
		blackClock = new ClockTimer(gameUI.myTimeValue);
		whiteClock = new ClockTimer(gameUI.yourTimeValue);

		this.setPreferredSize(new Dimension(SIZE + 5, SIZE - squareWidth));
		
		createGames();
	}

	protected void createGames() {
		try
		{
			// The game class name is derived from the display class name. For example, a class
			// named ChessBoardDisplay loads ChessGame.
			this.blackGame = (Game) Class.forName(this.getGameName() + "Game").newInstance();
			this.whiteGame = (Game) Class.forName(this.getGameName() + "Game").newInstance();
		}
		catch (IllegalAccessException e)
		{
			JOptionPane.showMessageDialog(this, "Couldn't create Game", "Class not found error", JOptionPane.ERROR_MESSAGE);
		} catch (InstantiationException e) {
			JOptionPane.showMessageDialog(this, "Couldn't create Game", "Class not found error", JOptionPane.ERROR_MESSAGE);
		} catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Couldn't create Game", "Class not found error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Herstart het bord, vanaf de beginpositie.
	 */
	public void restart()
	{
		this.resetState();
		gameNumber = 1;
		blackScore = 0;
		whiteScore = 0;
		party1Score=0;
		party2Score=0;
		
	}

	protected void resetState() {
		// Any search is stopped first, with no forced move. This keeps a running thread from
		// applying a move to the board that is being reset.
		this.terminateComputerThread(false);
		
		this.turnColor = Color.GREEN;
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.stopClock();
		Board3.maxTimeMillis=Board3.defaultTimeMillis;
		this.gameUI.clearMovelist();
		this.moveList = new ArrayList<Move2>(16);
		this.gameUI.setStateMessage("Select a move.");
		this.lastMove=null;
		this.useBook = true;
		this.board.startGame(this.blackGame, this.whiteGame);

		this.currentSide = board.sideToMove;
		this.selectedRow = -1;
		this.noHuman = false;
		this.gameOver = false;
		moveCountTotal = 0;
		moveNumber = 1;
		history = new ArrayList<FullBoardEntry>();
		pondering = false;
		Game.reseedRandom();
		this.repaint();

		if (this.isNetwork())
			this.requestNetworkMove();
		else
		{
			this.networkSide = 0;
			this.noComputer = false;
		}
		
		// Only the white clock is restarted with the full time budget. Both labels are then shown
		// as zero.
		this.whiteClock.start(Board3.maxTimeMillis);
		this.blackClock.displayTime(0);
		this.whiteClock.displayTime(0);
		
	}
	
	public void setNoHuman(boolean nHuman)
	{
		noHuman = nHuman;
	}
	
	public void setNoComputer(boolean nCom)
	{
		noComputer = nCom;
	}

	public void setSetup(boolean setup){
		this.setupMode = setup;
		if (!this.setupMode) 
		{
			board.reset(board.sideToMove);
		}
		this.useBook=false;
		}
	
	protected boolean isOwnPiece(int row, int col)
	{
		// A piece belongs to the side to move when its sign matches sideToMove (+1 or -1). Empty
		// cells (0) never count.
		if (board.cells[row][col] * board.sideToMove > 0)
			return true;
		else
			return false;

	}

	public Board3 getBoard() {
		return board;
	}

	
	
	public Game getSBE(int side) {
		if (side == 1)
			return this.blackGame;
		else
			return this.whiteGame;
	}

	/**
	 * Toont de evaluatiescore en de <i>features</i> van deze stelling
	 */
	public void evaluateRoot()
	{
		Evaluator eval;
		
				
		if (board.sideToMove == 1)
			eval = blackGame.getEvaluator();
		else
			eval = whiteGame.getEvaluator();

		int value = eval.evaluate(board, -board.sideToMove);
		System.out.println(value);

		double[] features = eval.getFeatures();

		System.out.println();

		double[] weights = eval.getWeights();
		if (weights != null)
		{
			for (int i = 0; i < weights.length; i++)
				System.out.print(" " + (double)(int)(weights[i] * features[i] * 100) / 100);
	
			System.out.println();
			for (int i = 0; i < weights.length; i++)
				Log.write(" " + (double)(int)(features[i] * 100) / 100);
				
			System.out.println();
		}
		String title = "Evaluation ";
		String message;
		String s = eval.getClass().getName();
		message = "Board score: " + value;

		
		JOptionPane.showMessageDialog(this, message, title + s, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Voert de meegestuurde zet uit en geeft de beurt door.
	 * 
	 * @param move
	 */
	public void applyMove(Move2 move)
	{
			lastMove = move;
			selectedRow = -1;

			// A snapshot is taken before the move is made. undoMove pops one per undone move.
			this.history.add(this.history.size(), new FullBoardEntry(board));

			// The human's clock stops only when the human has moved. The computer's clock is
			// stopped in submitComputerMove.
			if (currentSide == board.sideToMove)
			{
				this.stopClock();
			}

			// Branching statistics must be gathered before makeMove, while the position is still
			// the one being moved from.
			statistic();
			
			/*
			 * Voert de zet op het bord uit
			 */
			move.makeMove(board);

			/*
			 * Kijkt of het netwerk geactiveerd is. Als dit niet zo is kijkt  
			 * verder.
			 */
			if (networked)
			{
				if (board.sideToMove == networkSide)
					this.onMoveApplied(move);
			}
			switchTurns();
	}


	/**
	 * Applies the move without any verification.
	 * @param move
	 */
	private void applyVerifiedMove(Move2 move)
	{
		move.makeMove(board);
	}
		
	
	public void undoMove()
	{
		/* Ensure that there is a move to undo */
		if (moveNumber <= 1)
			return;

		/* Prevent the computer from playing a move in the middle of undoing */

		this.setNoComputer(true);
		this.terminateComputerThread(false);
		
		this.stopClock();
		int teller = 0;
		// This counts the legal moves in the current position to take back the amount statistic()
		// added for it. It matches only if the position is the same one statistic() counted.
		Move2 m = this.board.generateMove();

		while (m != null)
		{
			teller++;
			m = m.next;
		}
		this.moveCountTotal -= teller;
		
		/* The move number was not advanced by the final move of a finished game */
		if (gameOver)
			gameOver = false;
		else
			moveNumber--;

		// The board's history array holds the state before each move. After moveNumber is lowered,
		// index moveNumber-1 is the position the undone move started from.
		board.historyIndex = moveNumber-1;
		
		board.minusMask = board.history[board.historyIndex].blackBits;
		board.plusMask = board.history[board.historyIndex].whiteBits;
		
		BoardState tempState = board.history[board.historyIndex];
		
		//Zet de velden terug uit de bitmaskers
		for (int row = 0; row<Board3.height; row++) {
			for (int col = 0; col<Board3.width; col++) {
				// The bit index uses row*height+col. This matches the cell index only when the
				// board is square (width equals height). Black bits are checked first, so a square
				// set in both masks becomes black.
				if (((tempState.blackBits >>> (row*Board3.height+col)) & 1) == 1)
				{
					board.cells[row][col] = -1;
				}
				else if (((tempState.whiteBits >>> (row*Board3.height+col)) & 1) == 1)
				{
					board.cells[row][col] = 1;
				}
				else
				{
					board.cells[row][col] = 0;
				}
			}
		}
		
		board.hash = tempState.hashKey;
		
		// The FullBoardEntry pushed by applyMove or pass replaces the cells rebuilt above. So the
		// snapshot stack and moveList must stay one-to-one with played moves.
		board.loadCells(this.history.get(this.history.size()-1).getBoardCopy());
		this.history.remove(this.history.size()-1);
		
		// The side to move is flipped back to the side that played the undone move.
		this.board.reset(-board.sideToMove);
		moveList.remove(moveNumber-1);
		this.lastMove = null;
		this.useBook = true;
		// currentSide is set to the opposite of the side to move. switchTurns then sees the
		// computer's side as the one to move and starts it, unless noComputer is set, which
		// undoMove has just turned on.
		this.currentSide = -board.sideToMove;
		this.switchTurns();
	}
	
	public void saveBoard(String fileName) throws IOException
	{
		try
		{
			/* Slaat de stelling op naar een .sbf bestand */
			// The file is overwritten. ".sbf" is added only when it is missing. The layout is one
			// cell value per line in row-major order, then the side to move, then the board's text
			// form.
			try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName+(fileName.endsWith(".sbf") ? "" : ".sbf"), false), 128)))
			{
				for (int i1 = 0; i1<Board3.height; i1++) {
					for (int i2 = 0; i2<Board3.width; i2++) {
						pw.println(board.cells[i1][i2]);
					}
				}			
				pw.println(board.sideToMove);
				pw.println(board.toString());
			}
		} catch (SecurityException se) {
			Log.log(se.toString());
		}

	
		
	}

	public void openBoard(String fileName) throws IOException
	{
		try
		{
			// The restart runs before reading the file, so a failed load still leaves a reset
			// game.
			this.gameUI.restart();
			/* Opent een bestand met een stelling */
			try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
			{
				for (int i1 = 0; i1<Board3.height; i1++) {
					for (int i2 = 0; i2<Board3.width; i2++) {
						// The format must match saveBoard. A short or malformed file throws before
						// the side to move is read, so the board is left partly filled.
						board.cells[i1][i2] = Byte.parseByte(br.readLine());
					}
				}
				board.sideToMove = Integer.parseInt(br.readLine());
				board.historyIndex = 0;
				board.reset(board.sideToMove); 
			}
			this.currentSide = board.sideToMove;
			this.setSetup(false);			
			this.repaint();
		} catch (SecurityException se) {
			Log.log(se.toString());
		}
	}
	/**
	 * Statistiekfunctie die het aantal zetten en de gemiddelde hoeveelheid zetten bijhoudt. 
	 */
	private void statistic()
	{
		int teller = 0;
		Move2 m = board.generateMove();
		while (m != null)
		{
			teller++;
			m = m.next;
		}
		moveCountTotal += teller;

		if(noHuman)
		{
			try (FileWriter fileout = new FileWriter("branching.txt", true);
					PrintWriter out = new PrintWriter(fileout);
					FileWriter filepout = new FileWriter("pieces.txt", true);
					PrintWriter pout = new PrintWriter(filepout);){

				// Each self-play game starts on a new line in both log files.
				if (moveNumber == 1)
				{
					out.println();
					pout.println();
				}

				out.print(teller + " ");
				pout.print(board.plusPieceCount + board.minusPieceCount + " ");

			} catch (IOException e) {
				Log.log("IO Fout");
			} catch (SecurityException e){
				Log.log("Beveiling");
			}
		}				
	}
	
	/**
	 * Set the evaluator for the side.
	 * 
	 * @param side an integer to show which side to apply the evaluator for
	 * @param game the game to modify
	 * @param eval the evaluator to set
	 */
	final public void setEvaluator(int side, Game game, Evaluator eval)
	{
		/* Set the evaluator */
		game.setEvaluator(eval);
		board.setPlayer(side, game);
		if (side == 1)
		{
			this.blackGame = game;
		}
		else
		{
			this.whiteGame = game;
		}
	}
	
		
	
	/**
	 * Stops the running search and lets the computer play the move found so far.
	 */
	public void forceMove()
	{
		terminateComputerThread(true);
	}

	/**
	 * Performs a pass by adding an empty node, as move calculations
	 * makes no sense if there is no move playable.
	 * 
	 */
	public void pass()
	{
		if (gameOver)
			return;

		selectedRow = -1;

		lastMove = moveGenerator.obtainMove(0,0,0,0);

		this.history.add(this.history.size(), new FullBoardEntry(board));

		Move2.pushPass(board);
		switchTurns();		
	}

	public void flip()
	{
		if (gameOver)
			return;

		terminateComputerThread(false);
		
		currentSide = -currentSide;
		switchTurns();
	}

	@Override
	public void update(Graphics g)
	{
		paintComponent(g);		
	}
	
	public void clearBoard()
	{
		board.clearCells();
		repaint();
	}

	public void mirrorY(boolean b)
	{
		mirrored = b;
		repaint();
	}

	public void rotate(boolean b)
	{
		rotated = b;
		repaint();
	}

	public void switchTurns()
	{
		Thread hulp;
		int winner;
		boolean draw=false;
		boolean same=false;
		
		// Hulp is de oude thread
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// In network play the game ends where the server's does: when the side to move has no move.
		winner = this.networked && board.generateMove() != null ? 0 : board.evaluateResult();
		
		// historyIndex equals moveNumber only after a new move has been pushed. Otherwise the
		// position is being revisited ("same"), and the move list and move number are left alone.
		if(board.historyIndex == moveNumber)
		{
			if (lastMove != null)
			{
				if (board.isCurrentIrreversible())
					lastMove.flags = (byte)board.sideToMove;
				else
					lastMove.flags = 0;
			}
			
			// A repeated position is treated as a draw. Only the moveNumber increment depends on
			// the draw check; the move is added to moveList in every case.
			if(board.isOver())
				draw=true;
				moveList.add(lastMove); // Voegt de zet toe op de moveList zodat de zetlijst gevuld kan worden.
				// The move number is not advanced for the final move of a finished game. undoMove
				// relies on this when it clears gameOver instead of decrementing.
				if( winner == 0 && !draw)
					moveNumber++;
		}
		else
			same=true;
		

		this.gameUI.printMoves(moveList.toArray(new Move2[moveList.size()]));
		
				
		if (Board3.tournamentMode) {
			try {
				this.gameUI.saveMatch("temp.txt");
			} catch (IOException e) {
				/* This is ok */
			}
		}

		/*
		 * Kijkt of het spel voorbij is of niet. Als het spel nog niet voorbij is,
		 * draait hij de kleuren en kijkt of dat deze nu aan de beurt is of gaat juist
		 * pass.  
		 */
		if (winner == 0 && !draw)
		{
			// When there are no legal moves, a fresh position is passed. A revisited position is
			// undone instead, so an undo through a pass does not get stuck on it.
			if (this.board.generateMove() == null) // If there's no moves left
			{
				if (noComputer) // Computer vs Computer game
					currentSide = -currentSide;  
				
				if (!same)
				{
					this.gameUI.setStateMessage("Pass");
					this.pass();
					return;
				}
				else
				{
					// This recursion goes through undoMove and then switchTurns again. It stops
					// once a position with moves, or a fresh one, is reached.
					this.undoMove();
					return;
				}
			}
			else if (board.sideToMove == -currentSide && !noComputer)
			{
				// The previous computer thread is kept so that it can be joined before a new
				// search starts. Two searches must never run on searchEngine at once.
				hulp = computerThread;
				clockStart = System.currentTimeMillis();
				blackClock.start(Board3.maxTimeMillis);
				clockThread = new Thread(blackClock, "Computer Clock thread");
				clockThread.start();
				turnColor = Color.red;

				this.gameUI.setComputerToMove(true);
				
				/* Unless pondering is not allowed (if we are not playing against a human or saving/loading a board) */
				if (Board3.tournamentMode)
				{
					/* Try to continue the pondering search first */
					if (!this.continuePondering())
					{
						/* Else wait for the previous thread to finish */
						if (hulp != null)
							try {hulp.join();} catch (InterruptedException e) {}
						
						/* Start the thread for real */
						computerThread = null;
						this.startComputerMove();
					}
				}
				else
					this.startComputerMove();
			}
			else
			{
				/* Object added to support a Computer vs Computer mode where both players are started by the GUI */
				if (noComputer)
					currentSide = -currentSide;  
				
				if (board.sideToMove == currentSide) // Controle aan wiens beurt het is 
				{
					/* Check if pondering needs to be done */
					if (Board3.tournamentMode && !noHuman && !this.noComputer)
					{
						whiteClock.resume();
						clockThread = new Thread(whiteClock, "Computer Clock thread");
						clockThread.start();
					}
					
					
					turnColor = Color.green;

					if (noHuman) // Without a human player the sides are flipped.
					{
						flip();
					}
					else 
					{
						/* Start the Computer move if thinking is allowed */
						if (Board3.tournamentMode && !noComputer)
							this.startComputerMove();
						
						/* Retrieve a move from the server if needed */
						if (this.isNetwork() && this.networkSide == this.currentSide)
							this.requestServerMove();
						else
						{
							this.gameUI.setComputerToMove(false);
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

							/* End info for the tournament */
							if (Board3.tournamentMode && moveNumber > 10 && (moveNumber % 5 == 0 || (moveNumber-1) % 5 == 0))
								this.gameUI.showTournamentTime();							
						}
					}
				}
			}
		}
		else // Als iemand gewonnen heeft
		{
			continuePondering();
			if (winner == -1)
				this.gameUI.setStateMessage(whiteWinsText);
			if (winner == 1)
				this.gameUI.setStateMessage(blackWinsText);
			if (draw)
				this.gameUI.setStateMessage("It's a draw! Repeated position");
			if (winner == -150)
				this.gameUI.setStateMessage(drawText);
			
			this.repaint();
			
			/* Save the game to a text file if tournament mode is on */
			
			if(Board3.tournamentMode)
				this.gameUI.saveGame();
			
			gameOver = true;
			if(noHuman)
			{
				saveScore(winner);
			}
			else if (this.networked && !Board3.tournamentMode)
			{
				this.restart();
			}
		} 
		this.repaint();
	}
	protected void requestNetworkMove() {}
	protected void onMoveApplied(Move2 m) {};
	protected void fetchNetworkMove() {}
	
	final class MoveFetchTask implements Runnable 
	{
		@Override
		public final void run() {fetchNetworkMove();};
	}
	
	protected final void requestServerMove()
	{
		gameUI.setStateMessage("Getting move from server.");
		Thread thread = new Thread(this.serverMoveTask);
		thread.start();
	}
	
	private Runnable serverMoveTask = new MoveFetchTask(); 
	
	private void humanMoving()
	{
		/* Check if pondering needs to be done */
		if (Board3.tournamentMode && !noHuman && !this.noComputer)
		{
			whiteClock.resume();
			clockThread = new Thread(whiteClock, "Computer Clock thread");
			clockThread.start();
		}
		
		
		turnColor = Color.green;

		if (noHuman) // Without a human player the sides are flipped.
		{
			flip();
		}
		else 
		{
			/* Start the Computer move if thinking is allowed */
			if (Board3.tournamentMode && !noComputer)
				this.startComputerMove();
			
			/* Retrieve a move from the server if needed */
			if (this.isNetwork() && this.networkSide == this.currentSide)
				this.requestServerMove();
			else
			{
				this.gameUI.setComputerToMove(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				/* End info for the tournament */
				if (Board3.tournamentMode && moveNumber > 10 && (moveNumber % 5 == 0 || (moveNumber-1) % 5 == 0))
					this.gameUI.showTournamentTime();							
			}
		}		
	}

	private void computerMoving()
	{
		Thread hulp = computerThread;
		clockStart = System.currentTimeMillis();
		blackClock.start(Board3.maxTimeMillis);
		clockThread = new Thread(blackClock, "Computer Clock thread");
		clockThread.start();
		turnColor = Color.red;

		this.gameUI.setComputerToMove(true);
		
		/* Unless pondering is not allowed (if we are not playing against a human or saving/loading a board) */
		if (Board3.tournamentMode)
		{
			/* Try this but return if it's successful */
			if (this.continuePondering())
				return;

			/* Else wait for the previous thread to finish */
			if (hulp != null)
				try {hulp.join();} catch (InterruptedException e) {}
			
			/* Start the thread for real */
			computerThread = null;
		}
		this.startComputerMove();
	}
	
	private void saveScore(int winner)
	// A draw (0, or -150 under a draw rule) counts for neither side.
	{
		int colour = 0;
		int party = 0;
		if( winner == 1 || winner == -1){
			// In the first half of the match, party 1 plays black. After the switch at
			// numberOfGames/2, the games are swapped, so the same color counts for the other
			// party. A draw scores nothing.
			if(gameNumber <= numberOfGames/2)
			{
				if(winner == 1)
				{
					colour=1;
					party=1;
					party1Score++;
					blackScore++;
				}
				else
				{
					colour = 2;
					party = 2;
					party2Score++;
					whiteScore++;
				}
				
			}
			else
			{
				if(winner==1)
				{
					colour = 1;
					party = 2;
					party2Score++;
					blackScore++;
				}
				else
				{
					colour = 2;
					party = 1;
					party1Score++;
					whiteScore++;
				}
			}
		}
		
		gameUI.resultLabel.setText("Black: "+blackScore +" Party 1: "+party1Score);
		gameUI.statusLabel.setText("White: "+whiteScore+" Party 2: "+party2Score);
		gameUI.validate();
		
		if(gameNumber==numberOfGames/2)
		{
			Log.log("Switch");
			Game hulp=whiteGame;
			this.whiteGame=blackGame;
			this.blackGame=hulp;
		}
		
		try (FileWriter filetje = new FileWriter("statistic.txt", true);
				PrintWriter out = new PrintWriter(filetje);){
			
			// moveNumber is at least 1 here, so the average branching factor never divides by
			// zero.
			out.println(gameNumber+"\t" + moveNumber+" "+(1.0*moveCountTotal/moveNumber)+"\t\t"+colour+"\t"+party+"\t "+board.plusPieceCount +	"\t"+ board.minusPieceCount);
			out.flush();
				
		} catch (IOException e) {
			System.err.println(e);
		} catch (SecurityException e){
			System.err.println(e);
		}
		
		if(gameNumber<numberOfGames)
		{
			synchronized (this) {
				// A one-second pause between self-play games. wait holds this object's lock, which
				// is released while waiting.
				try {wait(1000);} catch (InterruptedException e) {}
			}
			gameNumber++;
			resetState();
			setNoHuman(true);
			flip();
		}
		else
		{
			gameNumber=1;
		}	
	}

	private synchronized void stopClock()
	{
		this.blackClock.halt();
		this.whiteClock.halt();

		if (clockThread != null)
		{
			try {
				clockThread.join();
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * Kills a computer thread that is pondering or just at work 
	 * @param moveAllowed Indicates if a forced move is allowed to be played or not
	 */
	private void terminateComputerThread(boolean moveAllowed)
	{
		Thread hulp;
		
		pondering = false;
		computerMoveAllowed = moveAllowed;

		/* Stop the computer thread */
		if ((hulp = computerThread) != null)
		{
			// searchEngine is set at the start of run(). It is non-null whenever a computer thread
			// exists after run() has begun.
			searchEngine.stopSearch();
			
			/* Wacht tot thread is geninterrigeerd */
			try {hulp.join();} catch (InterruptedException e) {}
			computerThread = null;
		}		
	}
	
	
	/**
	 * Tries to continue the pondering search on the current board.
	 * Can only be used if pondering is allowed
	 */
	private synchronized boolean continuePondering() 
	{
		// Only a search already pondering can go on; otherwise the caller starts a new one.
		if (pondering && Board3.tournamentMode)
		{
			if (searchEngine != null)
								
				return searchEngine.isCurrentMove(board);
			else
				return false;		
		}
		else
		{
			return false;
		}
	}
	
	private synchronized void submitComputerMove(Move2 m)
	{
		computerThread = null;
		this.stopClock();

		// A search stopped without permission to move is discarded. A played move subtracts the
		// thinking time from the shared time budget.
		if (!computerMoveAllowed)
			return;
		else
			Board3.maxTimeMillis-=(System.currentTimeMillis()-this.clockStart);

		/* Beep when the computer plays in tournament mode */
		if (Board3.tournamentMode)
			Toolkit.getDefaultToolkit().beep();

		applyMove(m);
	}

	/**
	 * Runs in a separate thread.
	 * Computes the computer's move, or ponders while the opponent is to move.
	 */
	@Override
	public void run()
	{
		Move2 compMove = null;
		// The search runs on a copy, so the live board can change during pondering. isSameBoard
		// then checks whether the ponder result still applies.
		searchEngine = board.copy();
				
		computerMoveAllowed = true;
		
		// On the human's turn the thread ponders for the computer's side. Its move is played only
		// if the human's reply has already led to the pondered position.
		if (board.sideToMove == currentSide && !noHuman && Board3.tournamentMode)
		{
			/* Flag that we are pondering... */
			pondering = true;
			
			/* Can only ponder if there are moves */
			if (searchEngine.canPlay(-currentSide))
			{
				/* Ponder */
				compMove = searchEngine.chooseMove(-currentSide);

				/* Check how far we got with ponder */
				if (searchEngine.sameCells(board) && board.sideToMove == -currentSide)
				{
					Log.log("Did Ponder move: " + compMove);
					
					pondering = false;
					submitComputerMove(compMove);

					return;
				}
			}
			
			pondering = false;
			return;
		}
		else
		{
			/* Do the move */
		
			if (useBook && Game.bookEnabled)
			{
				if (openingBook == null)
				{
					openingBook = OpeningBook.loadFromFile(searchEngine.getSideGame(-currentSide));
					if (openingBook == null)
						this.gameUI.setStateMessage("Book not found. Will perform search.");
				}
				
	
				if (openingBook != null)
					compMove = openingBook.getBookMove(searchEngine);
	
				// When the book has no move, the book is dropped and the rest of the game uses
				// search until a reset or undo turns useBook back on.
				if (compMove == null)
				{
					openingBook = null;
					compMove = searchEngine.chooseMove(-currentSide);
					useBook = false;
				}
			}
			else
				compMove = searchEngine.chooseMove(-currentSide);
		}

		submitComputerMove(compMove);
	}
	
	/**
	 * Starts the computer thread if none is running.
	 */
	private void startComputerMove()
	{
		// Only one search thread may exist. Callers must clear computerThread, or wait for it to
		// end, before starting a new one.
		if (computerThread == null)
		{
			computerThread = new Thread(this);
			computerThread.start();
		}
	}
	
	public void setNetwork(boolean isNetwork) {
		
	}

	public boolean isNetwork() {
		return this.networked;
	}
	
	public String getGameName()
	{
		// Only the first "BoardDisplay" is removed, and the name includes any package prefix.
		return this.getClass().getName().replaceFirst("BoardDisplay", "").trim();
	}

	public static void setGifImages(boolean gifIm)
	{
		gifImages = gifIm;
	}
	
	public static boolean isGifImages()
	{
		return gifImages;
	}
	
	protected final void cycleSquare(int row, int col) {
		// Setup clicks cycle a square through empty, +1 and -1, then back to empty.
		if (board.cells[row][col] == 0) {
			board.cells[row][col] = 1;
			repaint();
		}
		else if (board.cells[row][col] == 1) {
			board.cells[row][col] = -1;
			repaint();
		}
		else if (board.cells[row][col] == -1) {
			board.cells[row][col] = 0;
			repaint();
		}
	}
  
	protected final void tryMove(int row, int col)
	{
		Move2 m = moveGenerator.obtainMove(selectedRow, selectedCol, row, col);
		// Moves are entered in screen rows. On a mirrored board they are flipped to board rows
		// before the legality check.
		if (mirrored)
			m.flipRows();
		if (rotated)
			m.rotate180();
		if (moveGenerator.containsMove(board, m))
			this.applyMove(m);
	}
	
	/**
	*
	* Acts as the clock.
	*
	*/
	final static class ClockTimer implements Runnable {
		 
	     private boolean stopped;
	     private long elapsedTime;
	     private final JLabel timeLabel;
	
	     // constructs the timer with the given label to be updated
	     public ClockTimer(JLabel lab) {
	          timeLabel = lab;
	     }

	     // (Re)starts the timer from the given time.
	     public final void start(long time) {
	          elapsedTime = time;
				
	          if (Board3.tournamentMode)
	        	  	this.displayTime(elapsedTime);	        	  
	          else
	        	  	this.displayTime(0);
	        	  	
	          stopped = false;
	     }
	     
	     /* Resumes the clock */
	     public final void resume()	{
	    	 	this.stopped = false;
	     }
			

	     // stops the timer asap
	     public final void halt() {
	          stopped = true;		
	     }

	     // performs the timer task
	     @Override
		public final void run() {
	          long hulpTime = System.currentTimeMillis();
	          long oldTime = this.elapsedTime;
	          long time;
			// The stopped flag is written by other threads without synchronization. Seeing the
			// change therefore depends on the memory model, not on any lock here.
			while (!stopped) {
				time = System.currentTimeMillis() - hulpTime;
				
				/* Show the remaining time in tournament mode */
	            if (Board3.tournamentMode)
	            	{
	            	 	// In tournament mode the clock counts down from the start value given to
	            	 	// start. Otherwise it counts up from zero. For example, a start of 60000
	            	 	// after 1500 ms shows 00:00:58.
	            	 	elapsedTime = oldTime - time;
	            	 	this.displayTime(elapsedTime);
	            	}
	            else
	            	{
	            		this.displayTime(time);
	            	}

	            
				try {
					// The label is refreshed every half second. So a halt() call can take up to
					// about 500 ms to end this loop, and stopClock joins the thread for that long.
					Thread.sleep(500);
				} catch (InterruptedException ex) {

				}
			}
		}
	    
		/* Converts a long value to a String wich is at least two characters
		 * long
		 */
		private static String padTime(long val, int width)
	    {
	    	String s = "";
	    	String val1 = String.valueOf(val);
	    	// This pads only up to two characters, whatever width is passed. Values with three or
	    	// more digits are returned unchanged.
	    	int l = 2 - val1.length();
	    	for (int i2 = 0; i2 < l; i2++)
	    		s += "0";
		  		
	    	return s + val1;
	    }
	    
	    private void displayTime(long time)
	    {
    	 	long hH, hM, hS;
	      
	      	// The milliseconds are split into whole hours, minutes and seconds. For example,
	      	// 3725000 ms gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05". A negative
	      	// remaining time gives negative fields.
	      	hS = time / 1000;
	      	hM = hS / 60;
	      	hH = hM / 60;
	      	hS = hS % 60;
	      	hM = hM % 60;
	        	
	      	timeLabel.setText(padTime(hH,2) + ":" + padTime(hM,2) + ":" + padTime(hS,2));
	    }
	}

	public final class BoardClickListener extends MouseAdapter {
		
		private final int originX;
		private final int originY;

		public BoardClickListener(int x, int y) {
			super();
			originX = x;
			originY = y;
		}
		
		
		@Override
		public final void mouseClicked(MouseEvent e) {
			

			// Integer division maps pixels to squares. Clicks left of or above the origin give a
			// negative value, or truncate to zero, so row 0 and column 0 can also catch a fraction
			// of a square outside.
			int row = (e.getY() - originY) / squareHeight;
			int col = (e.getX() - originX) / squareWidth;

			if (row < 0 || col < 0 || row >= Board3.height || col >= Board3.width)
				return;

			if (setupMode) 
			{
				row = mirrored != rotated ? Board3.height-1-row : row; 
				col = rotated ? Board3.width-1-col : col;
				cycleSquare(row, col);
				return;
			}
			
			// Clicks are ignored while the computer or the network side is to move, or after the
			// game ends. With noComputer set, either side may be moved by hand.
			if(!(board.sideToMove==currentSide || noComputer)||gameOver|| (isNetwork() && currentSide==networkSide))
			{
				return;
			}
			else if(selectedRow == row && selectedCol == col) 
			{
				selectedRow = -1;	 // deselect
				repaint();
			}
			else
			{
				boolean pieceSelected = isOwnPiece(row, col);
				
				// On a mirrored board the displayed row is turned back into a board row before
				// ownership is checked. The selection itself keeps the displayed row, and tryMove
				// flips the move instead.
				if (mirrored)
					pieceSelected = isOwnPiece(Board3.height-1-row, col);
				if (rotated)
					pieceSelected = isOwnPiece(mirrored ? row : Board3.height-1-row, Board3.width-1-col);
				
				if (pieceSelected) 	// new piece selected
				{
					selectedRow = row;
					selectedCol = col;
					repaint();
				}
				else if(selectedRow>=0){
					tryMove(row, col);
				}
			}
		}
	}

	

	
}
