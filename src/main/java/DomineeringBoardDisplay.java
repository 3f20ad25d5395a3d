/**
 * Adapts a checker-style board display to Domineering, renaming the two winners and accepting a
 * clicked cell only when it and a neighbouring cell are both empty.
 */
public class DomineeringBoardDisplay extends CheckerLikeBoardDisplay
{
	public DomineeringBoardDisplay(Board3 board,GameUI appl)
    {
		super(board,appl);
		blackWinsText = "Vertical wins";
		whiteWinsText = "Horizontal wins";
	}

	private final static long serialVersionUID = 156091758220558424L;

	@Override
	protected final boolean isOwnPiece(int row,int col)
	{
		// Side 1 checks the cell below, other sides the cell to the right; bottom row or last
		// column never qualifies.
		if(board.sideToMove==1) {
			if (selectedRow < 0)
				if(row<board.getHeight()-1)
                {
					if (board.cells[row][col] == 0)
						if (board.cells[row+1][col] == 0) 
							return true;
				}
		}
		else {
			if (selectedRow < 0)
				if(col<board.getWidth()-1)
                {
					if (board.cells[row][col] == 0)
						if (board.cells[row][col+1] == 0) 
							return true;
				}
		}

		return false;
	}
}
