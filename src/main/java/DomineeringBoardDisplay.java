public class DomineeringBoardDisplay extends CheckerLikeBoardDisplay
{
	public DomineeringBoardDisplay(Board3 bb,GameUI app)
    {
		super(bb,app);
		blackWinsText = "Vertical wins";
		whiteWinsText = "Horizontal wins";
	}

	private final static long serialVersionUID = 156091758220558424L;

	@Override
	protected final boolean isOwnPiece(int x,int y)
	{
		// Side 1 places vertically, needing this cell and the one below it empty. The other side
		// needs this cell and the one to its right empty. Both checks apply only while nothing is
		// selected.
		if(board.sideToMove==1) {
			if (selectedRow < 0)
				if(x<board.getHeight()-1)
                {
					if (board.cells[x][y] == 0)
						if (board.cells[x+1][y] == 0) 
							return true;
				}
		}
		else {
			if (selectedRow < 0)
				if(y<board.getWidth()-1)
                {
					if (board.cells[x][y] == 0)
						if (board.cells[x][y+1] == 0) 
							return true;
				}
		}

		return false;
	}
}
