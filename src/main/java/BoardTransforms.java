/**
 * Applies board symmetries (left-right mirror, top-bottom flip, half turn, transposes, quarter
 * turns) to positions held either as [row][col] byte grids or as bit sets in a long with cell
 * (row, col) at bit row*height+col. Grid helpers either swap in place, write into a caller's grid
 * or allocate a fresh height×width grid, and the private equals* checks stop at the first
 * differing cell. All bounds come from the shared Board3 dimensions, which must be set before any
 * call.
 */
public final class BoardTransforms
{

    private BoardTransforms() {}

    /**
     * Keeps each bit's row and moves it to column width-1-col; on 6×6, bit 2 becomes bit 3 and bit
     * 6 (row 1, col 0) becomes bit 11. Bits beyond the grid are dropped.
     */
    public static long mirrorBits(long pos)
    {
        long mirror = 0;
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if ((pos >>> row * Board3.height + col & 1L) == 1L)
                    mirror |= 1L << (row * Board3.height + (Board3.width - 1 - col));
        return mirror;
    }

    /**
     * Zeroes cells in place; the row arrays themselves are reused.
     */
    public static void clearSpace(byte[][] space)
    {

        for (int row = Board3.height, col; --row >= 0; )
        {
            byte[] cellRow = space[row];
            // maxCol+1 columns are cleared; this equals width only when maxCol is width-1.
            for (col = Board3.maxCol + 1; --col >= 0; )
                cellRow[col] = 0;
        }
    }

    /**
     * Sends row r to row height-1-r in the same column; on 6×6, bit 1 becomes bit 31.
     */
    public static long flipBits(long pos)
    {
        long mirror = 0;
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if ((pos >>> row * Board3.height + col & 1L) == 1L)
                    mirror |= 1L << ((Board3.height - 1 - row) * Board3.height + col);
        return mirror;
    }

    /**
     * True when pos2 is pos1 mirrored left to right.
     */
    private static boolean equalsHorizontalMirror(byte[][] pos1, byte[][] pos2)
    {
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if (pos1[row][col] != pos2[row][Board3.width - 1 - col])
                    return false;
        return true;
    }

    /**
     * Compares each cell with pos2's opposite row and opposite column.
     */
    private static boolean equalsRotated180(byte[][] pos1, byte[][] pos2)
    {
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if (pos1[row][col] != pos2[Board3.height - 1 - row][Board3.width - 1 - col])
                    return false;
        return true;
    }

    private static boolean equalsVerticalFlip(byte[][] pos1, byte[][] pos2)
    {
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if (pos1[row][col] != pos2[Board3.height - 1 - row][col])
                    return false;
        return true;
    }

    /**
     * Indexes pos2 by [col][row], so pos2 needs at least width rows of height cells.
     */
    private static boolean equalsTransposed(byte[][] pos1, byte[][] pos2)
    {
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if (pos1[row][col] != pos2[col][row])
                    return false;
        return true;
    }

    /**
     * On 6×6, pos1[0][0] is matched with pos2[5][0] and pos1[0][5] with pos2[0][0].
     */
    private static boolean equalsRotatedClockwise(byte[][] pos1, byte[][] pos2)
    {
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if (pos1[row][col] != pos2[Board3.width - 1 - col][row])
                    return false;
        return true;
    }

    /**
     * Reflection across the other diagonal; on 6×6, pos1[0][1] pairs with pos2[4][5].
     */
    private static boolean equalsAntiTransposed(byte[][] pos1, byte[][] pos2)
    {
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if (pos1[row][col] != pos2[Board3.width - 1 - col][Board3.width - 1 - row])
                    return false;
        return true;
    }

    /**
     * On 6×6, pos1[0][0] pairs with pos2[0][5].
     */
    private static boolean equalsRotatedCounterClockwise(byte[][] pos1, byte[][] pos2)
    {
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if (pos1[row][col] != pos2[col][Board3.width - 1 - row])
                    return false;
        return true;
    }

    /**
     * Looping over only width/2 columns exchanges each pair once: width 6 swaps columns 0–5, 1–4
     * and 2–3, and an odd width leaves the middle column alone.
     */
    public static void mirrorHorizontally(byte[][] pos)
    {
        int height = Board3.height;
        int width = Board3.width / 2;
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                byte old = pos[row][col];
                pos[row][col] = pos[row][Board3.width - 1 - col];
                pos[row][Board3.width - 1 - col] = old;
            }
    }

    /**
     * Swaps the top height/2 rows with their opposites; an odd height leaves the middle row in
     * place.
     */
    public static void flipVertically(byte[][] pos)
    {
        int height = Board3.height / 2;
        int width = Board3.width;
        for (int col = 0; col < width; col++)
            for (int row = 0; row < height; row++)
            {
                byte old = pos[row][col];
                pos[row][col] = pos[Board3.height - 1 - row][col];
                pos[Board3.height - 1 - row][col] = old;
            }
    }

    /**
     * Builds a mirrored copy; space is only read.
     */
    private static byte[][] mirroredRowsCopy(byte[][] space)
    {
        int BORDERWIDTH = Board3.width - 1;
        byte[][] mirror = new byte[Board3.height][Board3.width];
        for (int row = Board3.height, col; --row >= 0; )
        {
            byte[] targetRow = mirror[row];
            byte[] sourceRow = space[row];
            for (col = Board3.width; --col >= 0; )
                targetRow[BORDERWIDTH - col] = sourceRow[col];
        }

        return mirror;
    }

    /**
     * space and mirror must be different arrays: writing a row onto itself overwrites cells before
     * they are read.
     */
    public static void copyMirroredHorizontal(byte[][] space, byte[][] mirror)
    {
        int BORDERWIDTH = Board3.width - 1;
        for (int row = Board3.height, col; --row >= 0; )
        {
            byte[] sourceRow = space[row];
            byte[] targetRow = mirror[row];
            for (col = Board3.width; --col >= 0; )
                targetRow[(BORDERWIDTH - col)] = sourceRow[col];
        }
    }

    private static byte[][] rotatedDownCopy(byte[][] space)
    {
        byte[][] mirror = new byte[Board3.height][Board3.width];
        for (int row = Board3.height, col; --row >= 0; )
        {
            // Row r is copied to row height-1-r, which flips the board vertically.
            byte[] targetRow = mirror[Board3.height - 1 - row];
            byte[] sourceRow = space[row];
            for (col = Board3.width; --col >= 0; )
                targetRow[col] = sourceRow[col];
        }

        return mirror;
    }

    /**
     * With the same grid passed twice, row 0 would be overwritten by row height-1 before it is
     * copied down.
     */
    public static void copyFlippedVertical(byte[][] space, byte[][] mirror)
    {
        for (int row = Board3.height, col; --row >= 0; )
        {
            byte[] sourceRow = space[row];
            byte[] targetRow = mirror[Board3.height - 1 - row];
            for (col = Board3.width; --col >= 0; )
                targetRow[col] = sourceRow[col];
        }
    }

    /**
     * Reversing both rows and columns is a half turn: cell (0, 0) lands at (height-1, width-1).
     */
    private static byte[][] rotatedMirroredCopy(byte[][] space)
    {
        int BORDERWIDTH = Board3.width - 1;
        byte[][] mirror = new byte[Board3.height][Board3.width];
        for (int row = Board3.height, col; --row >= 0; )
        {
            byte[] targetRow = mirror[Board3.height - 1 - row];
            byte[] sourceRow = space[row];
            for (col = Board3.width; --col >= 0; )
                targetRow[BORDERWIDTH - col] = sourceRow[col];
        }

        return mirror;
    }

    /**
     * Writes the half turn into the caller's grid, which must not be space itself.
     */
    public static void copyRotatedMirrored(byte[][] space, byte[][] mirror)
    {
        int BORDERWIDTH = Board3.width - 1;
        for (int row = Board3.height, col; --row >= 0; )
        {
            byte[] sourceRow = space[row];
            byte[] targetRow = mirror[Board3.height - 1 - row];
            for (col = Board3.width; --col >= 0; )
                targetRow[BORDERWIDTH - col] = sourceRow[col];
        }
    }

    /**
     * Allocates the target and leaves the filling to PageBuffer.copyNegated.
     */
    private static byte[][] negatedCopy(byte[][] space)
    {
        byte[][] mirror = new byte[Board3.height][Board3.width];
        PageBuffer.copyNegated(space, mirror);

        return mirror;
    }

    /**
     * Each cell is read before its own write, so space and mirror may be the same grid; the byte
     * cast leaves -128 as -128.
     */
    public static void negateInto(byte[][] space, byte[][] mirror)
    {
        for (int row = Board3.height, col; --row >= 0; )
        {
            byte[] sourceRow = space[row];
            byte[] targetRow = mirror[row];
            for (col = Board3.width; --col >= 0; )
                targetRow[col] = (byte) -sourceRow[col];
        }
    }

    /**
     * Swaps row and column: bit row*height+col moves to col*height+row, so on 6×6 bit 1 becomes
     * bit 6.
     */
    private static long transposeBits(long pos)
    {
        long mirror = 0;
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if ((pos >>> row * Board3.height + col & 1L) == 1)
                    mirror |= 1L << (col * Board3.height + row);
        return mirror;
    }

    /**
     * Sends (row, col) to (height-1-col, width-1-row); on 6×6 bit 0 becomes bit 35 and bit 1
     * becomes bit 29.
     */
    private static long antiTransposeBits(long pos)
    {
        long mirror = 0;
        for (int row = 0; row < Board3.height; row++)
            for (int col = 0; col < Board3.width; col++)
                if ((pos >>> row * Board3.height + col & 1L) == 1)
                    mirror |= 1L << ((Board3.height - 1 - col) * Board3.height + (Board3.width - 1 - row));
        return mirror;
    }


}
