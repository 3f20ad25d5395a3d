public class HeuristicEvaluator extends Evaluator {


  /**
   * Neighbour counts by colour, reused for each piece.
   */

  private final int[] neighbourCount = new int[2];


  /**
   * Set cells visit time iff visiting a cell to the current time.
   */

  private final long[][] visitedStamp =  new long[Board3.height][Board3.width];


  /**
   * Holds the current time, increments on each visit.
   */

  private long currentStamp = 0;


  /**
   * features must match weights in length; evaluate fills all nine slots.
   */
  public HeuristicEvaluator() {
    weights = new double[] {1.146d,2.051d,0.889d,0.489d,0.289d,1.559d,
      4.635d,-1.661d,1.012d};
    features = new double[weights.length];
  }


  @Override
  public final int evaluate(final Board3 board,final int lastTurn) {

    //  Reference to the piece set to expand.

    Piece p[];

    int wMovP  = 0;
    int bMovP  = 0;

    int i;
    int numWhiteLMoves      = 0;
    int numBlackLMoves      = 0;
    int numWhiteTBMoves     = 0;
    int numBlackTBMoves     = 0;
    int numWhiteFalseTBMoves     = 0;
    int numBlackFalseTBMoves     = 0;
    int oB                  = 0;
    int oW                  = 0;
    int singleGroups        = 0;

    //  All neighbours.

    int whiteNeighbours       = 0;
    int blackNeighbours       = 0;

    //  Neighbour count, for tie-breaker.

    //  White that still has moves.

    int whiteMoveNeighbours   = 0;

    //  Black that still has moves.

    int blackMoveNeighbours   = 0;


    // A new stamp clears every earlier mark at once, without touching the array.
    ++currentStamp;

    //  Neighbours of the white pieces.

    p = board.plusPieces;

    for(i = board.plusPieceCount; --i >= 0;) {
      neighbourCount[0] = 0;
      neighbourCount[1] = 0;

      // Counts neighbours (index 0 holds 1-valued cells, index 1 the rest) and stamps a sole
      // neighbour that is not 1.
      findSoleNeighbour(board,p[i],neighbourCount);

      final int black = neighbourCount[0];
      blackNeighbours += black;
      final int white = neighbourCount[1];

      if(white > 0) {
        ++bMovP;

        blackMoveNeighbours += black;

        if(black > 0) {
          if(white == 1) {

            //  TB Move.

            ++numBlackTBMoves;
          }
          else {

            //  FalseTB Move.

            ++numBlackFalseTBMoves;
          }
        }
        else if(white == 1) {

          //  LMove.

          ++numBlackLMoves;
        }
        else {
          oB += white;
        }
      }
    }

    //  Neighbours of the black pieces.

    p = board.minusPieces;
    for(i = board.minusPieceCount; --i >= 0;) {
      neighbourCount[0] = 0;
      neighbourCount[1] = 0;

      countAdjacent(board,p[i],neighbourCount);

      final int white = neighbourCount[1];

      whiteNeighbours += white;

      final int black = neighbourCount[0];

      if(black > 0) {
        ++wMovP;

        whiteMoveNeighbours += white;

        if(white > 0) {
          if(black == 1) {

            //  TB Move.

            ++numWhiteTBMoves;
          }
          else {

            //  FalseTB Move.

            ++numWhiteFalseTBMoves;
          }
        }
        else if(black == 1) {

          //  LMove AND potential singleGroup, marked by the first loop.

          ++numWhiteLMoves;

          // Stamped in the first loop, so this piece and one plus piece touch only each other.
          if(visitedStamp[p[i].row][p[i].col] == currentStamp) {
            ++singleGroups;
          }
        }
        else {
          oW += black;
        }
      }
    }

    // Movable pieces that took the oW branch: e.g. wMovP 5 with 1 TB, 1 FalseTB and 2 L moves
    // gives 1.
    int numWhiteLMMoves = wMovP-numWhiteTBMoves-numWhiteFalseTBMoves-
    numWhiteLMoves;
    int numBlackLMMoves = bMovP-numBlackTBMoves-numBlackFalseTBMoves-
    numBlackLMoves;

    //  Endgame Solved positions = positions with no false TB, just have to
    //                                   count the moves.

    if(((numBlackTBMoves == 0) && (numBlackFalseTBMoves == 0)) &&
        ((numWhiteTBMoves == 0) && (numWhiteFalseTBMoves == 0)) &&
        ((oW == (numBlackLMoves-singleGroups)) &&
            (oB == (numWhiteLMoves-singleGroups)))) {

      //  Result depends on the parity of the remaining moves.

      return (((numBlackLMMoves+numWhiteLMMoves+singleGroups & 1) == 0) ?
          ( lastTurn*10000) : (-lastTurn*10000));
    }
    //  End solved positions.

    //  Winning moves in next moves.

    else {

      //  White has 1 move.

      if(wMovP-singleGroups == 1) {

        // These early returns carry no random noise, unlike the weighted score below.
        if(((board.sideToMove == -1) &&
            (numBlackLMoves-singleGroups > 0)) &&
            ((singleGroups & 1) == 0)) {
          return -10000;
        }
        else if((numWhiteLMoves-singleGroups) == 1) {
          if(board.sideToMove == 1 || (singleGroups & 1) == 0) {
            return 10000;
          }
        }
      }
      //  End white has 1 move.

      //  Black has 1 move.

      if(bMovP-singleGroups == 1) {

        if((board.sideToMove == 1) &&
            ((numWhiteLMoves-singleGroups) > 0) &&
            ((singleGroups & 1) == 0)) {

          //  white wins

          return 10000;
        }
        else if(numBlackLMoves-singleGroups == 1) {
          if(board.sideToMove == -1 || (singleGroups & 1) == 0) {

            //  Blackmove

            return -10000;
          }
        }
      }
      //  End black has 1 move.

      //  White has one movable piece.

      if(wMovP == 1) {

        //  White has last LMove ...win

        if(numWhiteLMoves == 1) {
          return 10000;
        }
        //  White has last TB move.

        else if(numWhiteTBMoves == 1) {
          if(numBlackTBMoves == 1) {
            return lastTurn*10000;
          }
          else {
            return -10000;
          }
        }
        //  White has just one LMM move

        else if(numWhiteLMMoves == 1) {

          //  All black moves are TBMoves...win for white

          if(numBlackTBMoves == bMovP) {
            return 10000;
          }
          else {
            return -lastTurn*10000;
          }
        }
        //  White has one last FalseTB Move.

        else if(numWhiteFalseTBMoves == 1) {

          if(board.sideToMove == -1) {

            if(numBlackTBMoves == bMovP) {

              //       white wins.

              return 10000;
            }
            else {
              return -10000;
            }
          }
          else {
            if(whiteMoveNeighbours < bMovP) {
              return 10000;
            }
            else {
              return -10000;
            }
          }
        }
      }
      //  End white has one movable piece.

      //  Black has one movable piece.

      if(bMovP == 1) {

        if(numBlackLMMoves == 1) {
          if(numWhiteTBMoves == wMovP) {
            return -10000;
          }
          else {
            return -lastTurn*10000;
          }
        }
        else if(numBlackFalseTBMoves == 1) {
          if(board.sideToMove == 1) {

            if(numWhiteTBMoves == wMovP) {

              //       Black wins

              return -10000;
            }
            else {
              return 10000;
            }
          }
          else {
            if(blackMoveNeighbours < wMovP) {
              return -10000;
            }
            else {
              return 10000;
            }
          }
        }
      }
    }


    //  Set all cells to unvisited by increasing timestamp.

    ++currentStamp;

    //  Count stones of groups grown from the white pieces.

    int goodWhiteGroup = 0;
    int badBlackGroup  = 0;

    final byte[][] cells = board.cells;
    p = board.plusPieces;
    for(i = board.plusPieceCount; --i >= 0;) {
      neighbourCount[0] = 0;
      neighbourCount[1] = 0;
      // Each call walks one connected group of occupied cells; a piece already reached from an
      // earlier piece adds nothing.
      floodFill(cells,p[i].row,p[i].col);

      // Groups with no non-1 pieces add their 1-valued count to badBlackGroup; mixed groups add
      // their non-1 count.
      if(neighbourCount[1] == 0) {
        badBlackGroup += neighbourCount[0];
      }
      else {
        goodWhiteGroup += neighbourCount[1];
      }
    }

    // Subtracting leaves the minus pieces never reached from a plus piece.
    final int goodBlackGroup = board.minusPieceCount-goodWhiteGroup;

    features[0] = 185*(numBlackTBMoves-numWhiteTBMoves);
    features[1] = -45*(wMovP-bMovP);
    features[2] = 157*(numWhiteLMoves-numBlackLMoves);
    features[3] = 190*(numBlackFalseTBMoves-numWhiteFalseTBMoves);
    features[4] = 240*(numBlackLMMoves-numWhiteLMMoves);
    features[5] = 100*board.sideToMove;
    features[6] = 10*(blackNeighbours -blackMoveNeighbours-
        whiteNeighbours +whiteMoveNeighbours);
    features[7] = 20*(blackMoveNeighbours-whiteMoveNeighbours);
    // The cast forces floating division; with half the cells occupied each unit of difference is
    // worth 25.
    features[8] = (double)(board.plusPieceCount+board.minusPieceCount)/
    (Board3.cellCount)*50.0d*(goodBlackGroup-badBlackGroup);

    // The weighted sum is truncated toward zero before the noise is added.
    return (int)(features[0]*weights[0]+features[1]*weights[1]+
        features[2]*weights[2]+
        features[3]*weights[3]+features[4]*weights[4]+
        features[5]*weights[5]+features[6]*weights[6]+
        features[7]*weights[7]+features[8]*weights[8])+
        Game.scoreOffset();
  }


  private static void countColour(final int cell,final int[] counts) {
    if(cell != 0) {
      if(cell == 1) {

        //  White piece.

        ++counts[0];
      }
      else {

        //  Black piece.

        ++counts[1];
      }
    }
  }


  /**
   * Like countColour, but reports whether the cell was occupied.
   */
  private static boolean countIfOccupied(final int cell,final int[] counts) {
    if(cell != 0) {
      if(cell == 1) {

        //  White piece.

        ++counts[0];
      }
      else {

        //  Black piece.

        ++counts[1];
      }

      return true;
    }

    return false;
  }


  private void countAdjacent(final Board3 board,final Piece p,
      final int[] counts) {
    if(p.row > 0) {

      //  Up.

      countColour(board.cells[p.row-1][p.col],counts);
    }
    if(p.col > 0) {

      //  Left.

      countColour(board.cells[p.row][p.col-1],counts);
    }
    if(p.row < Board3.height-1) {
      //  Down.

      countColour(board.cells[p.row+1][p.col],counts);
    }
    if(p.col < Board3.width-1) {

      //  Right.

      countColour(board.cells[p.row][p.col+1],counts);
    }
  }


  /**
   * temprow and tempcol are set whenever a neighbour exists, which the stamping condition
   * requires, so -1 never indexes the array.
   */
  private void findSoleNeighbour(final Board3 board,final Piece p,
      final int[] counts) {

    //  Row/col of the last neighbour found.

    int tempcol = -1;
    int temprow = -1;

    if(p.row > 0) {
      //   Up.

      final int newrow = p.row-1;
      final int newcol = p.col;

      if(countIfOccupied(board.cells[newrow][newcol],counts)) {
        temprow = newrow;
        tempcol = newcol;
      }
    }
    if(p.col > 0) {

      //  Left.

      final int newrow = p.row;
      final int newcol = p.col-1;

      if(countIfOccupied(board.cells[newrow][newcol],counts)) {
        temprow = newrow;
        tempcol = newcol;
      }
    }
    if(p.row < Board3.height-1) {

      //  Down.

      final int newrow = p.row+1;
      final int newcol = p.col;

      if(countIfOccupied(board.cells[newrow][newcol],counts)) {
        temprow = newrow;
        tempcol = newcol;
      }
    }
    if(p.col < Board3.width-1) {
      //  Right.

      final int newrow = p.row;
      final int newcol = p.col+1;

      if(countIfOccupied(board.cells[newrow][newcol],counts)) {
        temprow = newrow;
        tempcol = newcol;
      }
    }

    //  Mark the neighbour iff it is the only one and it is black.

    if((counts[0] == 0) && (counts[1] == 1)) {
      visitedStamp[temprow][tempcol] = currentStamp;
    }
  }


  /**
   * Recursion depth grows with group size; the visited check stops revisits, and within a row the
   * loop steps right instead of recursing.
   */
  private void floodFill(final byte[][] cells,final int row,int col) {

    //  Exit iff already visited cell.
    //  Tail recurse - go 'as far as possible right' in current row.

    for(; visitedStamp[row][col] != currentStamp; ++col) {

      // Only occupied cells are entered, since every call site and the rightward step check for
      // nonzero first.
      if(cells[row][col] == 1) {

        //  White piece.

        ++neighbourCount[0];
      }
      else {

        //  Black piece.

        ++neighbourCount[1];
      }

      //  Set cells visit time iff visiting a cell to the current time.

      visitedStamp[row][col] = currentStamp;

      if(row > 0 && cells[row-1][col] != 0) {

        //  Up.

        floodFill(cells,row-1,col);
      }
      if(col > 0 && cells[row][col-1] != 0) {

        //  Left.

        floodFill(cells,row,col-1);
      }
      if(row < Board3.height-1 && cells[row+1][col] != 0) {

        //  Down.

        floodFill(cells,row+1,col);
      }

      //  Right.

      if(col >= Board3.width-1 || cells[row][col+1] == 0) {
        // Stops at the right edge or an empty cell, which the increment would otherwise step onto.
        return;
      }
    }
  }
}
