/** Base of the Clobber evaluators: contact count of one piece. */
public abstract class Evaluator2 extends Evaluator {
    /** Adds p's orthogonal neighbours: value 1 (plus) to counts[0], other stones (minus) to
     *  counts[1]; empty cells count nowhere; counts is not cleared. */
    public static void countGroup(Board3 b, Piece p, int[] counts) {
        final byte[][] cells = b.cells; final int r = p.row, c = p.col;
        if (r > 0) tally(cells[r-1][c], counts);
        if (c > 0) tally(cells[r][c-1], counts);
        if (r < Board3.height-1) tally(cells[r+1][c], counts);
        if (c < Board3.width-1) tally(cells[r][c+1], counts);
    }
    /**
     * Any nonzero value other than 1 counts as minus, so counts[1] gets every stone that is not
     * the value-1 side.
     */
    private static void tally(int v, int[] counts) { if (v == 1) counts[0]++; else if (v != 0) counts[1]++; }
}
