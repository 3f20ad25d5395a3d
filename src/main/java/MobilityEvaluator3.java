/*
 * Scores a board as one int for the plus side against the minus side. Each side gets a cached
 * static score from how tightly its pieces cluster round their centroid, how near that centroid is
 * to the board centre, per-square weights and 2x2 block bonuses; the two scores are subtracted and
 * offset. A mobility term comes from tables indexed by each line's bit pattern. The static
 * initializer builds those tables once: it loads them from a serialized file, or generates them by
 * running the move generator on every single-row pattern and then saves them.
 */
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MobilityEvaluator3 extends MobilityEvaluator {

    /**
     * Keyed by each side's hash, so an unchanged side is not rescored.
     */
    private TranspositionTable valueCache = new TranspositionTable();

    // モビリティを1ラインの石の配置の違いに分類し対応表を作成する.
    private static byte[][] mobilityBitmap;
    private static final int LINE_LIMIT = 13;
    private static byte[][] mobilityTable4;
    private static byte[] singleLineBitmap; // 長さ8の1Lineのモビリティ表.
    private static final int FULL_BLOCK_BONUS = 150;
    private static final int BLOCK_BONUS = 75;
    private static final int MOBILITY_WEIGHT = 50;
    private static final int BEGIN_SPAN = 2;
    private static final int END_SPAN = 2;
    private static final int END_OFFSET = 0;
    private static final int LAST_INDEX = 6;
    private static final int DISTANCE_SCALE = 10000;
    /**
     * Summed over a side's pieces by p.index: border squares cost 20 to 30, interior squares
     * nothing.
     */
    private static final int[] centreWeights = {
	    -30, -25, -20, -20, -20, -20, -25, -30,
	   -25,   0,   0,   0,   0,   0,   0, -25,
	   -20,   0,   0,   0,   0,   0,   0, -20,
	   -20,   0,   0,   0,   0,   0,   0, -20,
	   -20,   0,   0,   0,   0,   0,   0, -20,
	   -20,   0,   0,   0,   0,   0,   0, -20,
	   -25,   0,   0,   0,   0,   0,   0, -25,
	   -30, -25, -20, -20, -20, -20, -25, -30
    };

    static {
	// Both names share one array of seven levels; level L covers lines of L+2 cells and has
	// 2^(L+10) entries, e.g. level 0 has 1024.
	mobilityTable4 = mobilityBitmap = initTable();
	singleLineBitmap = mobilityBitmap[LAST_INDEX];
    }

    @Override
    public final int evaluate(Board3 board, int lastturn) {
	int staticValueB = valueCache.lookup(board.hashSide1);
	// A cached value of 11111111 marks a miss, so that side is scored again and stored;
	// tracing bypasses the cache on every call.
	if (tracing || staticValueB == 11111111) {
	    staticValueB = evaluateSide(board, board.plusPieces,
		    board.plusPieceCount, 1);
	    valueCache.store(board.hashSide1, staticValueB);
	}

	int staticValueR = valueCache.lookup(board.hashSide2);
	if (tracing || staticValueR == 11111111) {
	    staticValueR = evaluateSide(board, board.minusPieces,
		    board.minusPieceCount, -1);
	    valueCache.store(board.hashSide2, staticValueR);
	}

	// Only the static parts are cached; the mobility term is recomputed on every call.
	int base =  staticValueB
		- staticValueR + Game.scoreOffset();
	return base + mobilityScore(board);
    }

    /**
     * side is the cell value (1 or -1) marking this side's pieces, and n is the number of entries
     * used in pieces.
     */
    private static int evaluateSide(Board3 board, Piece[] pieces, int n, int side) {
	final byte[][] cells = board.cells;
	int r = 0;
	int c = 0;
	int centre = 0;

	int i = n;
	while (--i >= 0) {
	    Piece p = pieces[i];
	    r += p.row;
	    c += p.col;
	    centre += centreWeights[p.index];
	}
	double centreRow = (double) r / n;
	double centreCol = (double) c / n;
	// Starts at 1 and only gains Chebyshev distances minus one that exceed 1, so pieces within two
	// squares of the centroid add nothing.
	double avgDistance = 1;
	int construct = 0;

	// Blocks are only sought near the centroid, rows and columns from ceil(centre-2) to
	// ceil(centre); e.g. centreRow 3.4 gives rows 2 to 4.
	int begin_row = (int) Math.ceil(centreRow - BEGIN_SPAN);
	int end_row = (int) Math.ceil(centreRow + END_OFFSET);
	int begin_col = (int) Math.ceil(centreCol - BEGIN_SPAN);
	int end_col = (int) Math.ceil(centreCol + END_OFFSET);

	i = n;
	while (--i >= 0) {
	    int row = pieces[i].row;
	    int col = pieces[i].col;
	    double difrow = Math.abs(row - centreRow);
	    double difcol = Math.abs(col - centreCol);
	    double distance;
	    if (difrow > difcol) {
		distance = difrow - 1;
	    } else {
		distance = difcol - 1;
	    }
	    if (distance > 1) {
		avgDistance += distance;
	    }

	    if (row >= begin_row && row <= end_row) {
		// row < 7 keeps row+1 on the board for both checks below; col < 7 does the same for col+1.
		if (col >= begin_col && row < 7) {
		    if (col <= end_col && col < 7) {
			// count block
			int counter = 0;
			if (cells[row][col] == side) {
			    counter++;
			}
			if (cells[row][col + 1] == side) {
			    counter++;
			}
			if (cells[row + 1][col] == side) {
			    counter++;
			}
			if (cells[row + 1][col + 1] == side) {
			    counter++;
			}
			// Three own cells in the 2x2 square give 75, four give 150, fewer give nothing.
			if (counter > 2) {
			    if (counter == 3) {
				construct += BLOCK_BONUS;
			    } else {
				construct += FULL_BLOCK_BONUS;
			    }
			}
		    }

		    // Adds 75 for an L shape: two stacked own pieces whose left neighbour is not own on
		    // the upper row but is own on the lower row.
		    if (col - 1 >= 0 && col - 1 >= begin_col
			    && col - 1 <= end_col) {
			// count double block vertical
			if ((cells[row][col] == side)
				&& (cells[row + 1][col] == side)) {
			    if (cells[row][col - 1] != side) {
				if (cells[row + 1][col - 1] == side) {
				    construct += BLOCK_BONUS;
				}
			    }
			}
		    }
		}
	    }
	}
	// Beyond nine pieces, one unit per extra piece is removed before averaging.
	if (n > 9) {
	    avgDistance = (avgDistance - (n - 9)) / n;
	} else {
	    avgDistance = avgDistance / n;
	}
	double center_value = 12.25 - Math.pow(3.5 - centreRow, 2)
		- Math.pow(3.5 - centreCol, 2);
	// Compactness dominates: an average of 0.25 gives 10000/1.25 = 8000, while center_value peaks
	// at 12.25 for a centroid at (3.5, 3.5).
	int sum = (int) (DISTANCE_SCALE * (1 / (avgDistance + 1)) + center_value + centre);
	sum += construct;
	return sum;
    }

    /**
     * Each row, column and diagonal is an int pattern, one colour in the low byte and the other in
     * the high byte, looked up in a level table.
     */
    private static int mobilityScore(Board3 board) {
	// 評価値の算出
	int mobility = 0;
	int[] Horizontal_Bit_Lines = board.rowBits;
	int[] Vertical_Bit_Lines = board.colBits;
	int[] SENW_Bit_Lines = board.diagBits;
	int[] SWNE_Bit_Lines = board.antiDiagBits;

	mobility = mobility + singleLineBitmap[Horizontal_Bit_Lines[0]]
		+ singleLineBitmap[Vertical_Bit_Lines[0]]
		+ singleLineBitmap[SENW_Bit_Lines[0]];
	// k runs 6 down to 1; e.g. k=1 reads level 0 for antiDiagBits and level 5 for diagBits.
	for (int k = 7; --k > 0;) {
	    mobility = mobility + singleLineBitmap[Horizontal_Bit_Lines[k]]
		    + singleLineBitmap[Vertical_Bit_Lines[k]]
		    + mobilityTable4[k - 1][SWNE_Bit_Lines[k]]
		    + mobilityTable4[LAST_INDEX - k][SENW_Bit_Lines[k]];
	}
	mobility = mobility + singleLineBitmap[Horizontal_Bit_Lines[7]]
		+ singleLineBitmap[Vertical_Bit_Lines[7]]
		+ singleLineBitmap[SWNE_Bit_Lines[7]];
	// Both directions use level 13-k, so k=13 reads level 0 and k=8 reads level 5.
	for (int k = LINE_LIMIT; k >= 8; k = k - 1) {
	    mobility = mobility + mobilityTable4[LINE_LIMIT - k][SWNE_Bit_Lines[k]]
		    + mobilityTable4[LINE_LIMIT - k][SENW_Bit_Lines[k]];
	}

	return MOBILITY_WEIGHT * mobility;
    }

    /**
     * Same sum as mobilityScore, with turn added before weighting, so each unit of turn is worth
     * 50.
     */
    private static int turnMobility(Board3 board, int turn) {
	// 評価値の算出
	int mobility = 0;

	mobility = mobility + singleLineBitmap[board.rowBits[0]]
		+ singleLineBitmap[board.colBits[0]]
		+ singleLineBitmap[board.diagBits[0]];
	for (int k = 7; --k > 0;) {
	    mobility = mobility + singleLineBitmap[board.rowBits[k]]
		    + singleLineBitmap[board.colBits[k]]
		    + mobilityTable4[k - 1][board.antiDiagBits[k]]
		    + mobilityTable4[LAST_INDEX - k][board.diagBits[k]];
	}
	mobility = mobility + singleLineBitmap[board.rowBits[7]]
		+ singleLineBitmap[board.colBits[7]]
		+ singleLineBitmap[board.antiDiagBits[7]];
	for (int k = LINE_LIMIT; k >= 8; k = k - 1) {
	    mobility = mobility + mobilityTable4[LINE_LIMIT - k][board.antiDiagBits[k]]
		    + mobilityTable4[LINE_LIMIT - k][board.diagBits[k]];
	}

	mobility = mobility + turn;
	return MOBILITY_WEIGHT * mobility;
    }

    // ある配置において生成可能手の数を各ライン長のモビリティ表に加算する.
    private static void fillBitmapLine(byte[][] line, Move2 moveList, int j, int side) {
	for (int level = 0; level < 7; level++) {
	    int count = 0;
	    int blackStones = j % 256;
	    int redStones = j >> 8;
	    // Level L takes only patterns whose stones lie in the first L+2 cells, which keeps j below
	    // that level's 2^(L+10) length.
	    if ((blackStones < 1 << (level + 2))
		    && (redStones < 1 << (level + 2))) {
		for (Move2 move = moveList; move != null; move = move.next) {
		    // Counts only moves that start and end in row 0 within those L+2 cells.
		    if (move.fromRow == 0 && move.toRow == 0
			    && move.toCol <= level + 1) {
			count++;
		    }
		}
		// Called for side 1 and then side -1, so an entry holds side 1's count minus side -1's.
		line[level][j] += side * count;
	    }
	}
    }

    public static byte[][] initTable() {
	final String fileName = "MobilityBitmap";
	// read from file

	try (FileInputStream fileIn = new FileInputStream(fileName);
		ObjectInputStream in = new ObjectInputStream(
		    new BufferedInputStream(fileIn))) {
	    byte[][] line = (byte[][]) in.readObject();
	    in.close();
	    // A file with any other number of levels is ignored and the tables are rebuilt; read and
	    // class errors are only logged.
	    if (line.length == 7) {
		Log.logLine("read bitmap");
		return line;

	    }
	} catch (IOException e) {
	    Log.logLine("No Bitmap");
	} catch (SecurityException e) {
	    Log.logLine("Beveiling");
	} catch (ClassNotFoundException e) {
	    Log.logLine("Couldn't find the class");
	}
	WeightedGenerator generator = new WeightedGenerator();

	// 対応表の作成.
	byte[][] line = new byte[7][];

	// Level i-1 gets 2^(i+9) bytes, from 1024 up to 65536.
	for (int i = 1; i < 8; i++) {
	    line[i - 1] = new byte[1 << (i + 9)]; // 2のn乗は, 2<<(n-1) で表現できる
	}
	Board3.setDimensions(8, 8);
	Board3 board = new Board3(new WeightedGenerator(), new LoaGame());
	for (int pattern = 0; pattern < 65536; pattern++) {
	    board.clearCells();
	    int col;
	    for (col = 0; col < 8; col++) {
		// A column with both bits set can't be filled, so col = 100 ends the loop and the check
		// below skips the pattern.
		if ((((pattern >> col) & 1) == 1)
			&& (((pattern >> (col + 8)) & 1) == 1)) {
		    col = 100;
		} else {
		    board.cells[0][col] = Board3.pieceAt(pattern, col, 8);
		}
	    }
	    if (col < 100) {
		board.reset(1);
		// Patterns with eight or more stones stay zero.
		if (board.plusPieceCount + board.minusPieceCount < 8) {
		    fillBitmapLine(line, generator.generateMoves(board,
			    1), pattern, 1);
		    fillBitmapLine(line, generator.generateMoves(board,
			    -1), pattern, -1);
		}
	    }
	}

	// Save failures are only logged; the built table is returned either way.
	try (FileOutputStream fileOut = new FileOutputStream(fileName);
		ObjectOutputStream out = new ObjectOutputStream(
		    fileOut)) {
	    out.writeObject(line);
	    out.close();
	} catch (IOException e) {
	    Log.logLine("Save problem");
	} catch (SecurityException e) {
	    Log.logLine("Beveiling");
	}
	return line;
    }
}
