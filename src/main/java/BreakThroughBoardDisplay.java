/**
 * Board view that only passes the board and UI through to CheckerLikeBoardDisplay.
 */
public class BreakThroughBoardDisplay
        extends CheckerLikeBoardDisplay {

    private static final long serialVersionUID = 156091758220558424L;

    public BreakThroughBoardDisplay(Board3 board, GameUI appl) {
        super(board, appl);
    }
}
