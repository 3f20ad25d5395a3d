/**
 * Splits each move search between two SearchBase players sharing one clock. Once the history
 * reaches plyBorder plies, and the player is not on hold, the first player gets timeRatio of
 * Board3.timeoutMillis; in tournament mode that is scaled by timeRatio again, and the first player
 * is skipped when its unscaled time is under 10000 ms. Its move is kept when its score times the
 * side reaches 10000, or when timeRatio is 0.99 or more; otherwise the second player searches with
 * the remaining time and the first player's evaluator. stop forwards to both players, and the
 * static ratio and border are shared by all instances.
 */
public final class TimedSearchPlayer extends SearchBase {
	private static int plyBorder = 35;
	private static double timeRatio = 0.15;

	private SearchBase firstPlayer, secondPlayer;
	private boolean finished = false;

	public TimedSearchPlayer() {
	}

	public TimedSearchPlayer(SearchBase first, SearchBase second) {
		firstPlayer = first;
		secondPlayer = second;
		finished = false;
	}

	// stops the player that is searching
	@Override
	public final void stop() {
		super.stop();
		firstPlayer.stop();
		secondPlayer.stop();
	}

	@Override
	public final Move2 generateMoves(Board3 position) {
		board = position;
		int side = position.sideToMove;
		long startTime = System.currentTimeMillis();

		firstPlayer.timeLimited = true;
		Move2 move = null;

		if (evaluator != null) secondPlayer.game.searching = firstPlayer.game.searching = true;
		
		// Below plyBorder, or while onHold, move stays null and the second player does the whole
		// search.
		if (!onHold && board.historyIndex + 1 >= plyBorder) {

			if (evaluator == null) {
				// Created on first use and given to firstPlayer; it is then reused by later calls.
				evaluator = new Evaluator3(15);
				firstPlayer.evaluator = evaluator;
			}

			secondPlayer.game.searching = firstPlayer.game.searching = true;

			// A stored score of ±10000 for this position is removed before the search.
			if (Math.abs(evaluator.score(board.hash)) >= 10000) {
				evaluator.removeEntry(board.hash);
			}

			firstPlayer.thinkTime = (int) (timeRatio * Board3.timeoutMillis);

			boolean enoughTime = true;
			if (Board3.tournamentMode) {
				firstPlayer.updateSearchDepth(board.historyIndex);
				long firstThinkTime = firstPlayer.thinkTime;
				firstPlayer.thinkTime = (int) (firstPlayer.thinkTime * timeRatio);
				if (firstThinkTime < (10000) && !onHold) {
					enoughTime = false;
				}
			}

			if (enoughTime) {
				Log.debug("First Player: " + firstPlayer.thinkTime);
				move = firstPlayer.generateMoves(board.copy());
				move.makeMove(board);
				// A move that ends the game gets score 0, which sends the position on to the
				// second player below.
				if (board.isOver()) move.score = 0;
				move.undoMove(board);
			}
		}
		
		if (move == null || (move.score * side < 10000 && timeRatio < 0.99 )) {
			secondPlayer.evaluator = firstPlayer.evaluator;
			
			clock = System.currentTimeMillis() - startTime;
			// The second player gets what is left of the timeout: a 5000 ms budget with 800 ms
			// already spent leaves 4200.
			secondPlayer.thinkTime = Board3.timeoutMillis - clock;
			
			if (Board3.tournamentMode) {
				secondPlayer.elapsedTime = clock;
			}

			if (evaluator != null && Math.abs(evaluator.score(board.hash)) >= 10000) {
				evaluator.removeEntry(board.hash);
			}

			move = secondPlayer.generateMoves(board.copy());
		} else {
			// When the first player's move is kept, a stop is requested and waitIfOnHold runs
			// before the move is returned.
			stopRequested = true;
			waitIfOnHold();
			finished = true;
		}

		clock = System.currentTimeMillis() - startTime;
		nodes = firstPlayer.nodes + secondPlayer.nodes; 

		firstPlayer.timeLimited = false;
		Log.write("Time: " + firstPlayer.clock + "+" + secondPlayer.clock + "=" + clock + "\r\n");
		Log.write("Nodes: " + nodes + "\r\n");
		secondPlayer.game.searching = firstPlayer.game.searching = false;
		Log.write("Done \r\n");
		return move;
	}

	private boolean isFinished() {
		return finished;
	}

	public static void setTimeRatio(double ratio) {
		timeRatio = ratio;
	}

	public static double getTimeRatio() {
		return timeRatio;
	}

	public static void setPlyBorder(int ply) {
		plyBorder = ply;
	}

	public static int getPlyBorder() {
		return plyBorder;
	}
}
