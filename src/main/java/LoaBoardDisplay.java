/**
 * Board display for Loa that sets the draw text for a simultaneous connection and builds both
 * sides' LoaGame objects, using LoaEvaluator on 8-wide boards and LargeBoardEvaluator on any other
 * width.
 */
public class LoaBoardDisplay extends CheckerLikeBoardDisplay
{
	private static final long serialVersionUID = -6196806549901679531L;

	public LoaBoardDisplay(Board3 board, GameUI appl)
	{
            super(board, appl);
            drawText = "It's a draw! Simultaneous connection";
	}

	@Override
	protected final void createGames()
	{
            if (Board3.width != 8)
            {
		blackGame = new LoaGame(new LargeBoardEvaluator());
		whiteGame = new LoaGame(new LargeBoardEvaluator());
            }
            else
            {
                blackGame = new LoaGame(new LoaEvaluator());
                whiteGame = new LoaGame(new LoaEvaluator());
            }
    }
}
