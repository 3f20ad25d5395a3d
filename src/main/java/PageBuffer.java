import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**

Implements a buffer for one page.
*/
public class PageBuffer {

  private RandomAccessFile file;
  private int pageIndex;
  private byte[] data;
  private int pageSize;
  private int bytesRead;

  /**
    Construct a buffer for the page with index pN;
    the page size is always 0x10000.
  */
  public PageBuffer (RandomAccessFile db, int pN, int pS)

  throws IOException {
    // The pS argument is ignored; every page is loaded with size 0x10000, so the buffer holds
    // 0x4000 bytes.
    load(db,pN,0x10000);
  }

  public final void load(RandomAccessFile db, int pN, int pS)
  throws IOException {
    file = db;
    pageIndex = pN;
    pageSize = pS;
    if (data == null) {
      // The array is allocated only on the first load and reused afterwards, so reloading with a
      // larger pS still reads at most the original length.
      data = new byte[pageSize>>2];
    } else {
      // Cells past the bytes read below stay unknown (0), not the earlier page's values.
      Arrays.fill(data, (byte) 0);
    }

    // Each stored byte packs four two-bit cells, so page pN starts at byte pN*(pS/4); with pS
    // 0x10000, page 3 starts at byte 0xC000.
    file.seek((long)pN*(pS>>2));
    // bytesRead is -1 at end of file and may be shorter than the array near the end; set extends
    // it over the cells it sets, and flush writes back exactly this many bytes.
    bytesRead = file.read(data);
  }


  /**
   Return index of this page.
   @return pageIndex
   */
  public final int pageNumber() {
    return pageIndex;
  }

  /**
   Get the information of this byte in the buffer.
   The information is encoded in two bits.
   @return one byte
   */
  public final byte get (int index)
  {
    // Cell index i sits in byte i>>2 at bit offset 2*(i&3); for i = 6 that is byte 1, bits 4 and
    // 5, giving a value from 0 to 3.
    return (byte)(data[index>>2]>>>((index&3)<<1)&3);
  }

  /**
   Puts the cached buffer contents to disk.
   */
  public final void flush()
  throws IOException {
    // Writes to the same offset the page was loaded from, so pageIndex and pageSize must not
    // change between load and flush.
    file.seek((long)pageIndex*(pageSize>>2));
    // Cells set past the end of the file extend it.
    file.write(data,0,bytesRead);
  }

  /**
   Sets the info at the (position)th two-bit slot
   by bitwise or'ing (info sft position) with the
   byte at position>>2.
   */
  public final void set (int position, byte info)
  {
    // Bits are only ORed in, never cleared, so a slot can only move toward 3 until the page is
    // reloaded.
    data[position>>2] |= info<<((position&3)<<1);
    bytesRead = Math.max(bytesRead, (position>>2)+1);
  }


  private PageBuffer() {
  }

  /**
   Creates a copy of the board by replacing bits within each
   row from left to right.  Presumes that empty and filled bits
   are identical.
   @return Mirror image of pos
   @param pos long containing bit-pattern to be mirrored.
   */
  public static long flipColumns(final long pos) {
    long mirror = 0;

    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++) {
        // Bit positions use row*height+col, so the layout matches the row stride only while height
        // equals width.
        if ((pos>>>(row*Board3.height+col)&1)==1) {
          // Column col maps to width-1-col in the same row; applying this twice returns the
          // original pattern.
          mirror |= 1l<<(row*Board3.height+(Board3.width-1-col));
        }
      }
    }
    return mirror;
  }

  /**
   Set all cells to empty.
   @param space Array of board to be cleared.
   */
  public static void clearBoard(byte[][] space) {
    // Clears rows 0..height-1 and columns 0..maxCol inclusive, so each row needs at least maxCol+1
    // entries.
    for (int j=Board3.height; --j>=0; ) {
      byte[] hulp = space[j];
      for (int k=Board3.maxCol; k>=0; k--)
        hulp[k] = 0;
    }  // for each row
  }


  /**
   Creates a copy of the board by replacing bits within each
   column from top to bottom.
   @return Mirror image of pos
   @param pos long containing bit-pattern to be mirrored.
   */
  public static long flipRows(final long pos) {
    long mirror = 0;

    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++) {
        if ((pos>>>(row*Board3.height+col)&1l)==1l) {
          // Row row maps to height-1-row with the same column; height is also used as the row
          // stride.
          mirror |= 1l<<((Board3.height-1-row)*Board3.height+col);
        }
      }
    }
    return mirror;
  }


  /**
   @return true if pos1 is reflection of pos2 around the vertical axis,
   i.e. if columns have been interchanged.
   */
  private static boolean equalsMirroredColumns(final byte[][] pos1, final byte[][] pos2) {
    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++)
        if (pos1[row][col]!=pos2[row][Board3.width-1-col]) return false;
    }
    return true;
  }

  /**
   @return true if pos1 is rotation of pos2 by 180 degrees.
   */
  private static boolean equalsRotated180(final byte[][] pos1, final byte[][] pos2) {
    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++)
        if (pos1[row][col]!=pos2[Board3.height-1-row][Board3.width-1-col]) return false;
    }
    return true;
  }

  /**
   @return true if pos1 is reflection of pos2 around the horizontal axis,
   i.e. if rows have been interchanged.
   */
  private static boolean equalsFlippedRows(final byte[][] pos1, final byte[][] pos2) {
    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++)
        if (pos1[row][col]!=pos2[Board3.height-1-row][col]) return false;
    }
    return true;
  }

  /**
   @return true if pos1 is the transposed of pos2, along the x=y axis.
   */
  private static boolean equalsTransposed(final byte[][] pos1, final byte[][] pos2) {
    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++)
        if (pos1[row][col]!=pos2[col][row]) return false;
    }
    return true;
  }

  /**
   @return true if pos1 is rotation of pos2 by 90 degrees.
   */
  private static boolean equalsRotated90(final byte[][] pos1, final byte[][] pos2) {
    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++)
        if (pos1[row][col]!=pos2[Board3.width-1-col][row]) return false;
    }
    return true;
  }

  /**
   @return true if pos1 is the transposed pos2 along diagonal x=-y
   */
  private static boolean equalsAntiTransposed(final byte[][] pos1, final byte[][] pos2) {
    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++)
        if (pos1[row][col]!=pos2[Board3.width-1-col][Board3.width-1-row]) return false;
    }
    return true;
  }

  /**
   @return true if pos1 is rotation of pos2 by 270 degrees.
   */
  private static boolean equalsRotated270(final byte[][] pos1, final byte[][] pos2) {
    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++)
        if (pos1[row][col]!=pos2[col][Board3.width-1-row]) return false;
    }
    return true;
  }

  /**
   Replaces bit-pattern of pos by its mirror image along the vertical axis.
   @modifies pos
   */
  public static void mirrorColumns (byte[][] pos) {
    final int height=Board3.height;
    // Integer halving leaves the middle column of an odd width in place, which is already its own
    // mirror.
    final int width=Board3.width/2;

    for (int row=0; row<height; row++) {
      for (int col=0; col<width; col++) {
        final byte old=pos[row][col];
        pos[row][col]=pos[row][Board3.width-1-col];
        pos[row][Board3.width-1-col]=old;
      }
    }
  }

  /**
   Replaces bit-pattern of pos by its mirror image along the horizontal axis.
   @modifies pos
   */
  public static void mirrorRows (byte[][] pos) {
    // The middle row of an odd height is left untouched, which is correct since it maps to itself.
    final int height=Board3.height/2;
    final int width=Board3.width;

    for (int col=0; col<width; col++) {
      for (int row=0; row<height; row++) {
        final byte old=pos[row][col];
        pos[row][col]=pos[Board3.height-1-row][col];
        pos[Board3.height-1-row][col]=old;
      }
    }
  }


  /**
   Creates a copy of the board by replacing bits within each
   row from left to right.
   @return Mirror image of space
   @param space board to be mirrored.
   */
  private static byte[][] mirrorColumnsCopy(final byte[][] space) {
    final byte[][] mirror = new byte[Board3.height][Board3.width];
    copyMirroredColumns(space, mirror);
    return mirror;
  }

  /**
   @modifies mirror
   */
  public static void copyMirroredColumns(final byte[][] space, final byte[][] mirror) {
    final int BORDERWIDTH=Board3.width-1;

    for (int row=Board3.height; --row>=0; ) {
      final byte[] hulp = space[row];
      final byte[] mirhulp = mirror[row];
      for (int col=Board3.width; --col>=0; ) {
        // Writes into a separate array, so space and mirror must not be the same array or row.
        mirhulp[BORDERWIDTH-col]=hulp[col];
      }
    }
  }

  private static byte[][] flippedRowsCopy(final byte[][] space) {
    final byte[][] mirror = new byte[Board3.height][Board3.width];
    copyFlippedRows(space, mirror);
    return mirror;
  }

  /**
   @modifies mirror
   */
  public static void copyFlippedRows(final byte[][] space, final byte[][] mirror) {
    for (int row=Board3.height; --row>=0; ) {
      final byte[] hulp = space[row];
      // Row row is copied into row height-1-row; the rows are copied, not shared.
      final byte[] mirhulp = mirror[Board3.height-1-row];
      for (int col=Board3.width; --col>=0; )
        mirhulp[col]=hulp[col];
    }
  }

  /**
   Creates a copy of the board by replacing bits within each
   row from left to right, and within each column from top to bottom.
   @return Rotated image of space
   @param space board to be rotated.
   */
  private static byte[][] rotate180Copy(final byte[][] space) {
    final byte[][] mirror = new byte[Board3.height][Board3.width];
    copyRotated180(space, mirror);
    return mirror;
  }

  /**
   @modifies mirror
   */
  public static void copyRotated180(final byte[][] space, final byte[][] mirror) {
    final int BORDERWIDTH=Board3.width-1;

    for (int row=Board3.height; --row>=0; ) {
      final byte[] hulp = space[row];
      final byte[] mirhulp = mirror[Board3.height-1-row];
      for (int col=Board3.width; --col>=0; ) {
        // Combines the row flip and the column flip, turning the board 180 degrees.
        mirhulp[BORDERWIDTH-col]=hulp[col];
      }
    }
  }

  private static byte[][] negatedCopy(final byte[][] space) {
    final byte[][] mirror = new byte[Board3.height][Board3.width];
    copyNegated(space, mirror);
    return mirror;
  }

  /**
   @modifies mirror
   */
  public static void copyNegated(final byte[][] space, final byte[][] mirror) {
    for (int row=Board3.height; --row>=0; ) {
      final byte[] hulp = space[row];
      final byte[] mirhulp = mirror[row];
      for (int col=Board3.width; --col>=0; )
        mirhulp[col]=(byte)-hulp[col];
    }
  }


  /**
   Creates a copy of the bit-pattern transposed along the x=y axis.
   @return Transposed image of pos
   @param pos long containing bit-pattern to be transposed.
   */
  private static long transposeBits(final long pos) {
    long mirror = 0;

    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++) {
        if ((pos>>>(row*Board3.height+col)&1)==1) {
          // The transposed bit uses col as the row, so this only keeps positions within the board
          // when it is square.
          mirror |= 1l<<(col*Board3.height+row);
        }
      }
    }
    return mirror;
  }

  /**
   Creates a copy of the bit-pattern transposed along the x=-y axis.
   @return Transposed image of pos
   @param pos long containing bit-pattern to be transposed.
   */
  private static long antiTransposeBits (final long pos) {
    long mirror = 0;

    for (int row=0; row<Board3.height; row++) {
      for (int col=0; col<Board3.width; col++) {
        if ((pos>>>(row*Board3.height+col)&1)==1) {
          // Maps (row,col) to (height-1-col, width-1-row), the reflection about the anti-diagonal.
          mirror |= 1l<<((Board3.height-1-col)*Board3.height+(Board3.width-1-row));
        }
      }
    }
    return mirror;
  }


}
