/**
 * Holds a piece's row, column, value and cached square index. setPosition and set keep index equal
 * to Board3.width * row + col, so with width 8, row 2 and col 3 the index is 19.
 */
public final class Piece implements Cloneable {

  public int row;
  public int col;
  public int index;
  public int value;

  public Piece(final int row, final int col, final int value) {
    this.value = value;
    setPosition(row, col);
  }

  public Piece(final Piece other) {
    value = other.value;
    row = other.row;
    col = other.col;
    index = other.index;
  }

  public final void setPosition(final int row, final int col) {
    this.row = row;
    this.col = col;
    this.index = Board3.width * row + col;
  }

  @Override
  public final Object clone() {
    try {
      return super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new Error("Piece couldn't be cloned");
    }
  }

  public final void set(final int row, final int col, final int value) {
    setPosition(row, col);
    this.value = value;
  }

}
