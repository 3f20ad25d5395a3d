public class LoaBoardDisplay extends CheckerLikeBoardDisplay
{
	private static final long VERSION_ID = -6196806549901679531L;

	public LoaBoardDisplay(Board board, GameUI appl)
	{
            super(board, appl);
            drawMessage = "It's a draw! Simultaneous connection";
	}

	@Override
	protected final void initGames()
	{
            // Only 8-wide boards use LoaEvaluator, and every other width uses LargeBoardEvaluator.
            // Each game gets its own evaluator instance.
            if (Board.width != 8)
            {
		firstGame = new LoaGame(new LargeBoardEvaluator());
		secondGame = new LoaGame(new LargeBoardEvaluator());
            }
            else
            {
                firstGame = new LoaGame(new LoaEvaluator());
                secondGame = new LoaGame(new LoaEvaluator());
            }
    }
}
