/*
 * Runs one Monte Carlo tree search per configured thread against one shared MctsSearcher.Table,
 * then picks the root move from that table. The constructor builds a Game copy, an evaluator and a
 * searcher for each thread. generateMoves prepares the table by pruning or clearing it and seeding
 * the root entry. It then starts every SearchWorker in a fresh ThreadGroup, waits until the group
 * is empty, and may repeat once with a shorter think time before scanning the root moves' entries.
 * stop, setOnHold and setThinkTime forward to every searcher, and workers read the outer board
 * field, so it must be set before threads start.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Monte Carlo Tree Search parallel player. */
public final class MctsParallelPlayer extends SearchBase {

  private final MctsSearcher[] searchers;
  private final SearchWorker[] workers;
  /**
   * Shared by all workers during a pass and read afterwards both to choose the move and to follow
   * the best line; sized from game.tableSize.
   */
  private MctsSearcher.Table table;
  /**
   * Sum of the games played reported by the searchers, added up by collectStats and reset at the
   * start of generateMoves; it feeds the games-per-second log line.
   */
  private int nodesSearched = 0;

  // stops the search immediately
  @Override
  public final void stop() {
    super.stop();
    // Each searcher is stopped too, so the workers of a running pass end.
    for (int i = 0; i < searchers.length; i++)
      searchers[i].stop();
  }

  /**
   * Applies the hold flag to this player first and then to every searcher.
   */
  @Override
  public final void setOnHold(final boolean onHold) {
    super.setOnHold(onHold);
    for (int i = 0; i < searchers.length; i++)
      searchers[i].setOnHold(onHold);
  }

  /**
   * Creates template.threadCount game copies by reflection: a new instance of the Game class and
   * of its evaluator class, then every public, non-final primitive field copied from the template,
   * so each thread's settings match the template's.
   */
  public MctsParallelPlayer(final Game template) {
    final int proc = template.threadCount;
    game = template;
    moveManager = template.getMoveGenerator();
    searchers = new MctsSearcher[proc];
    workers = new SearchWorker[proc];
    table = new MctsSearcher.Table(game.tableSize);
    try {
      final Field[] fields = template.getClass().getFields();
      for (int i = 0; i < proc; i++) {
        final Game copy = template.getClass().newInstance();
        copy.setEvaluator(template.getEvaluator().getClass().newInstance());
        // Object-typed public fields are not copied, so they keep whatever the new instance's
        // constructor gave them.
        for (int j = fields.length; --j >= 0;)
          if (fields[j].getType().isPrimitive() && !Modifier.isFinal(fields[j].getModifiers()))
            fields[j].set(copy, fields[j].get(template));
        searchers[i] = new MctsSearcher(copy);
        // Each searcher gets a different seed (its index), plus the current time when randomFactor
        // is set.
        searchers[i].setSeed(i + (Game.randomFactor ? (int) System.currentTimeMillis() : 0));
        workers[i] = new SearchWorker(searchers[i]);
      }
    } catch (final InstantiationException e) {
    } catch (final IllegalAccessException e) {
    }
  }

  /**
   * Follows the best line through the shared table recursively. At each ply it picks the child
   * with the highest stored or adjusted value, records it in bestMoves[depth] while depth fits,
   * logs it, plays it on board, recurses and undoes it, so board ends as it began. It stops at a
   * position where checkRepetition returns 2, at the maximum depth, or when no child has an entry,
   * and in that last case bestMoves[depth] is set to null.
   */
  private void storeBestLine(int depth) {
    if (game.checkRepetition(board) == 2)
      return;
    if (board.historyIndex >= game.getMaxDepth())
      return;
    final Move2 moveList = moveManager.generateMoves(board, board.sideToMove);
    // Integer.MIN_VALUE as a double lies below any stored value, so the first child found in the
    // table becomes the first candidate.
    double maxvalue = Integer.MIN_VALUE;
    int games = 0;
    Move2 bestMove = null;
    for (Move2 m = moveList; m != null; m = m.next) {
      final MctsSearcher.Entry entry;
      if ((entry = table.get(m.zobristKey(board))) != null) {
        final double value = game.adjustScores ? entry.adjustedScore(game.adjustFactor) : entry.value;
        if (value > maxvalue) {
          bestMove = m;
          maxvalue = value;
          games = entry.visits;
        }
      }
    }
    if (depth < bestMoves.length)
      bestMoves[depth] = bestMove;
    if (bestMove == null)
      return;
    // The logged value is maxvalue * 100.0 / 2, so a stored 1.2 is shown as 60.0.
    Log.trace(depth
          + " m = " + bestMove
          + " n = " + games
          + "  v = " + (maxvalue * 100.0 / 2) + " ");
    bestMove.makeMove(board);
    storeBestLine(depth + 1);
    bestMove.undoMove(board);
  }

  @Override
  public final Move2 generateMoves(final Board3 position) {
    if (Board3.tournamentMode)
      updateSearchDepth(position.historyIndex);
    Log.trace("Target Time: " + thinkTime / 1000.0F + "s\r\n");
    final long startTime = System.currentTimeMillis();
    // Keeps a copy of the starting position, reusing storedBoard when present, so board can be
    // restored at the end after storeBestLine has walked it.
    storedBoard = storedBoard == null ? position.copy() : position.copyInto(storedBoard);
    board = position;
    final int side = position.sideToMove;
    game.prepare(position);
    nodes = 0;
    nodesSearched = 0;
    stopRequested = false;
    // With reuseTree, entries from the previous search are pruned instead of cleared, and the
    // count of kept entries is logged.
    if (game.reuseTree) {
      long pruneStart = System.currentTimeMillis();
      final int cntNodesKept = table.prune(1);
      Log.info("TT-keep: ms=" + (System.currentTimeMillis() - pruneStart) + " cnt=" + cntNodesKept);
      final Move2 list = moveManager.generateMoves(position, position.sideToMove);
      boolean repetition = false;
      // Plays each root move to find those for which checkRepetition reports 2; the entry of each
      // such position gets value 1.
      for (Move2 m = list; m != null; m = m.next) {
        m.makeMove(position);
        if (game.checkRepetition(position) == 2) {
          final MctsSearcher.Entry entry;
          if ((entry = table.get(position.hash)) != null)
            entry.value = 1;
          repetition = true;
        }
        m.undoMove(position);
      }
      // If any root move leads to such a repetition, every root move's visit count is cut to a
      // sixteenth with a floor of 1, so 100 visits become 6 and 10 visits become 1.
      if (repetition)
        for (Move2 m = list; m != null; m = m.next) {
          final MctsSearcher.Entry entry;
          if ((entry = table.get(m.zobristKey(position))) != null) {
            // reduce the visit counts of the root moves
            entry.visits = Math.max(1, entry.visits / 16);
          }
        }
    } else {
      table.clear();
    }
    // Seeds the root entry, creating it if absent, by passing 1.0, side times the evaluation from
    // -side's view, and 1 to Table.update before any worker runs.
    MctsSearcher.Table.update(table.getOrCreate(position.hash), 1.0, side * game.evaluate(position, -side), 1);
    Log.info("Parallel MCTS Player: " + game.threadCount + " Cores");
    int counter = 0;
    // Each pass starts one thread per worker in a new ThreadGroup, waits on the group's monitor
    // until activeCount reaches zero, and then destroys the group.
    do {
      final ThreadGroup group = new ThreadGroup("Parallel Player");
      for (int i = 0; i < workers.length; i++) {
        final Thread thread = new Thread(group, workers[i]);
        thread.start();
      }
      synchronized (group) {
        while (group.activeCount() > 0)
          try {
            group.wait();
          } catch (final InterruptedException e) {}
      }
      group.destroy();
      // A second pass runs only in tournament mode with extendUnstable set, no stop request and an
      // unstable result, and the loop allows at most one. With 8 s the second pass gets 4 s, and
      // thinkTime is left at 2 s if it is unstable again.
      if (stopRequested || !Board3.tournamentMode || !game.extendUnstable)
        break;
      if (isSearchStable(position))
        break;
      counter++;
      final double factor = 0.5;
      setThinkTime((long) (thinkTime * factor));
      Log.info("Search is unstable: Additional Search Time: " + thinkTime / 1000.0F + "s.");
      collectStats();
    } while (counter < 2);
    // Chooses the root move. A value of 10000 or more counts as solved and replaces any earlier
    // pick. A move at -10000 or below is taken only while max is still at or below -10000 and it
    // has more visits. Any other move wins by the highest plain or adjusted value. m.score gets
    // side * ±10000 for solved moves and value * 50 otherwise.
    Move2 best = null;
    final Move2 moveList = moveManager.generateMoves(board, side);
    double max = -10000;
    double maxgames = 0;
    for (Move2 m = moveList; m != null; m = m.next) {
      final MctsSearcher.Entry entry;
      if ((entry = table.get(m.zobristKey(board))) == null)
        Log.info("null");
      else {
        final double evalue = entry.value;
        final int egames;
        // Entries with zero visits are skipped, so an unvisited move is never chosen here.
        if ((egames = entry.visits) == 0)
          continue;
        if (evalue >= 10000) {
          Log.info("Solved: " + m + " " + (evalue / 2) + " " + egames);
          max = evalue;
          best = m;
          m.score = side * 10000;
        } else if (evalue <= -10000) {
          if (max <= -10000)
            if (egames > maxgames) {
              max = evalue;
              maxgames = egames;
              best = m;
              m.score = side * -10000;
            }
          Log.info(m + " " + (evalue / 2) + " " + egames);
        } else {
          m.score = (int) (evalue * 50.0);
          final double value = game.adjustScores ? entry.adjustedScore(game.adjustFactor) : evalue;
          Log.info(m + " " + (50 * value) + " " + egames);
          if (value > max) {
            max = value;
            maxgames = egames;
            best = m;
          }
        }
      }
    }
    // When no move qualified, the head of the generated list is returned.
    if (best == null)
      best = moveList;
    collectStats();
    clock = System.currentTimeMillis() - startTime;
    Log.info("gps: " + (nodesSearched / (clock / 1000.0f)));
    storeBestLine(0);
    Log.newLine();
    // storeBestLine has walked board, and board is now overwritten with the stored starting
    // position.
    board = storedBoard.copyInto(board);
    // When the best line has at least two plies, the position after the first move is saved in
    // rootMoves[0], and bestMoves is shifted so that bestMoves[0] holds the line's second move.
    if (bestMoves[0] != null && bestMoves[1] != null) {
      bestMoves[0].makeMove(board);
      rootMoves[0] = new FullBoardEntry(board);
      bestMoves[0].undoMove(board);
      bestMoves[0] = bestMoves[1];
      bestMoves[1] = null;
    }
    if (Board3.tournamentMode) Log.flush();
    return best;
  }

  @Override
  protected final void updateSearchDepth(final int ply) {
    super.updateSearchDepth(ply);
    setThinkTime(thinkTime);
  }

  @Override
  public final void setThinkTime(final long time) {
    super.setThinkTime(time);
    for (int i = 0; i < searchers.length; i++)
      searchers[i].setThinkTime(time);
  }

  private void scaleTime(final double factor) {
    setThinkTime((long) (thinkTime * 0.5));
  }

  /**
   * Adds each searcher's games played and node count to this player's totals.
   */
  private void collectStats() {
    for (int i = 0; i < workers.length; i++) {
      nodesSearched += searchers[i].getGamesPlayed();
      nodes += searchers[i].nodes;
    }
  }

  /**
   * Reports stable unless the highest-valued root move differs from the most-visited one and the
   * best value is below 1.8, the test max / 2.0 >= 0.90 written out. A best value of magnitude
   * 10000 or more is stable, and so is the case with no entries, where max stays -10000.
   */
  private boolean isSearchStable(final Board3 position) {
    final Move2 moveList = moveManager.generateMoves(position, position.sideToMove);
    double value;
    double max = -10000;
    double maxgames = 0;
    Move2 maxMove = null;
    Move2 bestMove = null;
    for (Move2 m = moveList; m != null; m = m.next) {
      final MctsSearcher.Entry entry;
      if ((entry = table.get(m.zobristKey(board))) == null)
        continue;
      final int egames;
      if (Math.abs(entry.value) < 10000) {
        value = (0 + (entry.visits * entry.value)) / entry.visits;
        egames = entry.visits;
      } else {
        value = entry.value;
        egames = entry.visits;
      }
      if (egames == 0)
        continue;
      if (value > max) {
        max = value;
        bestMove = m;
      }
      if (egames > maxgames) {
        maxgames = egames;
        maxMove = m;
      }
    }
    if (Math.abs(max) < 10000) {
      if (bestMove != maxMove && !(max / 2.0 >= 0.90))
        return false;
      return true;
    }
    return true;
  }

  /**
   * Runnable for one thread: it searches a private copy of the outer board against the shared
   * table.
   */
  final class SearchWorker implements Runnable {
    private final MctsSearcher searcher;
    private Move2 result;

    public SearchWorker(final MctsSearcher searcher) {
      this.searcher = searcher;
    }

    @Override
    public final void run() {
      result = searcher.search(board.copy(), table);
      // A score of at least 10000 from the side to move's view stops every other searcher, which
      // ends the pass early.
      if (result.score * board.sideToMove >= 10000) {
        for (int i = searchers.length; --i >= 0;)
          if (searchers[i] != searcher)
            searchers[i].stop();
      }
    }
  }
}
