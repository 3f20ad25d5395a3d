/*
 * Scores a side's mobility by adding up a precomputed move count for every row and column and for
 * both diagonal directions of the board. Each count is read from a byte table indexed by line
 * length and by a packed stone pattern. The static initializer loads the table once from a
 * serialized file. If that fails, it rebuilds the table by generating moves on a single row of a
 * cleared 8x8 board for every two-colour pattern, then saves it back. fillTable packs both sides'
 * counts into one byte per pattern, and lookupMobility unpacks them. A nested class maps 64-bit
 * hashes to int values.
 */
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

public abstract class MobilityEvaluator extends Evaluator {

	/**
	 * The table has seven rows, and row k covers lines of length k + 2 with 1 << (k + 10) entries.
	 * The index keeps one colour's occupied cells in the low 8 bits and the other colour's from
	 * bit 8 up. Each byte holds the count for side > 0 in bits 0-2 and the other side's count
	 * above them.
	 */
	private static byte[][] mobilityTable;

	// Hash table indexed by the low 16 bits of the hash; stores value + 10000 in those bits.
	public static final class TranspositionTable {
		/**
		 * There is one slot per low-16-bit hash value, so two hashes sharing those bits overwrite
		 * each other.
		 */
		private final long[] entries = new long[65536];
		
		public TranspositionTable() {
		    int i = 65536;
		    while (--i >= 0)
		        entries[i] = 11111111L;
		}
		
		public final void store(long HashValue, int value) {
		    // The upper 48 bits of the hash are kept as the check key and value + 10000 goes in
		    // the low 16 bits. Values from -10000 to 55535 come back unchanged: for example, -500
		    // is stored as 9500 and read back as 9500 - 10000 = -500.
		    entries[(int) (HashValue & 0xffffL)] = (HashValue & (~0xffffL)) | (value + 10000);
		}
		
		public final int lookup(long HashValue) {
		    int key = (int) (HashValue & 0xffffL);
		    // A hit needs the stored upper 48 bits to equal the queried hash's. Otherwise 11111111
		    // is returned, which is above any value that can come back from a stored entry (at
		    // most 55535).
		    if (entries[key] >> 16 == HashValue >> 16)
		        return (int) (entries[key] & 0xffffL) - 10000;
		    else
		        return 11111111;
		}
		
	}	

	@Override
	public final int sideScore(Board3 board, int side) {
		int mobility = 0;
		final int [] Horizontal_Bit_Lines = board.rowBits;
		final int [] Vertical_Bit_Lines = board.colBits;
		final int [] SWNE_Bit_Lines = board.antiDiagBits;
		final int [] SENW_Bit_Lines = board.diagBits;
		// Rows and columns always use the length-8 table (index 6). Diagonal i uses i - 1 in one
		// direction (length i + 1) and 6 - i in the other (length 8 - i), so the one-cell corner
		// lines give index -1 and add nothing.
		int i = 8;
		while (--i >= 0)
		    mobility += lookupMobility(6, Horizontal_Bit_Lines[i], side) +
		                lookupMobility(6, Vertical_Bit_Lines[i], side) +
		                lookupMobility(i - 1, SWNE_Bit_Lines[i], side) +
		                lookupMobility(6 - i, SENW_Bit_Lines[i], side);
		// From index 8 upward the diagonals shrink again: index 13 - i means length 15 - i, so i =
		// 8 reads the length-7 table.
		for (i = board.antiDiagBits.length - 1; i >= 8; i--)
			mobility += lookupMobility(13 - i, SWNE_Bit_Lines[i], side) + 
			            lookupMobility(13 - i, SENW_Bit_Lines[i], side);
		return mobility;
	}
	
	private static int lookupMobility(int index, int bitLine, int side) {
	    // A negative index stands for a line of one cell, which is scored as zero mobility.
	    if (index < 0)
	        return 0;
	    // Both sides share one byte: side > 0 reads bits 0-2, and any other side reads the bits
	    // from 3 up.
	    if (side > 0)
	        return mobilityTable[index][bitLine] & 7;
	    else
	        return mobilityTable[index][bitLine] >> 3;
	}

	
	
	// Load the precomputed table; if it is missing or invalid, build it and save it.
	static {

		// The labeled block lets a successful load skip the rebuild and the save with break init.
		init: {
        try	{

            long hulp = System.currentTimeMillis();
            ObjectInputStream in = null;
            try	{
                // The file is read from the current working directory.
                URL url = new java.io.File("NumberOfMoves64").toURI().toURL();
                if (url != null) {
                    in = new ObjectInputStream(new BufferedInputStream(url.openStream(), 4096));
                    mobilityTable = (byte[][]) in.readObject();
                    // Only a seven-row array is accepted; a loaded array of any other shape falls
                    // through to the rebuild.
                    if (mobilityTable.length == 7) {

                        in.close();
                        Log.println("NumberOfMoves64 Time: " + (System.currentTimeMillis() - hulp));
                        break init;

                    }
                }

            } catch (IOException e) {
                Log.println("No MobBitmap");

            } catch (SecurityException e) {
                Log.println("Beveiling");

            } catch (ClassNotFoundException e) {
                Log.println("Couldn't find the class");

            } finally {
                if (in != null)
                    in.close();
            }

		
		Board3.setDimensions(8, 8);
		final WeightedGenerator g = new WeightedGenerator();
		// Row k gets 1 << (k + 10) bytes; row 6, for example, has 65536, one for each 16-bit
		// pattern.
		mobilityTable = new byte[7][];
		for (int i = 1; i < 8; i++ )
			mobilityTable[i - 1] = new byte[1 << (i + 9)];
		final Board3 board = new Board3(new WeightedGenerator(), new LoaGame());

		// Every 16-bit pattern is tried in turn as the bit line.
		int i = 0;
		while (i < 65536)
		{
			board.clearCells();
			int col = 0;
			// A pattern with a bit set in both bytes for the same column would put two stones on
			// one cell. It is skipped, and its table bytes stay zero.
			do 
				if ((((i >> col) & 1) == 1) && (((i >> (col + 8)) & 1) == 1)) {
					i++;
					break;
				} else
					board.cells[0][col] = Board3.pieceAt(i, col, 8);
			while (++col < 8);
			if (col < 8)
				continue;
			board.reset(1);
			// Moves for both sides are counted on the same one-row position, and each fillTable
			// call writes its own bits of the shared byte.
			fillTable(g.generateMoves(board, 1), i, 1);
			fillTable(g.generateMoves(board, -1), i, -1);
			i++;
		}

		Log.println("NumberOfMoves64 Time: " + (System.currentTimeMillis() - hulp));

		
		// Saving is best effort: an IOException is flagged and rethrown only to reach the "Save
		// problem" log. A SecurityException is logged without setting that flag, and neither one
		// stops class loading.
		try {
		    boolean ioexc = false;
		    ObjectOutputStream out = null;
		    try	{

		        out = new ObjectOutputStream(new FileOutputStream("NumberOfMoves64"));
		        out.writeObject(mobilityTable);

		    } catch (IOException e) {
		        ioexc = true;

		    } catch (SecurityException e) {
		        Log.println("Beveiling");
		        ioexc = false;

		    } finally {
		        if (out != null)
		            out.close();
		    }
		    if (ioexc)
		        throw new IOException();
		} catch (IOException e) {
			Log.println("Save problem");
		}

        } catch (IOException e) {
            // This is reached when closing the input stream in the load's finally block throws.
            Log.println("Save problem");
        }
		}

	}

	/**
	 * Runs the same load-or-build-and-save sequence as the static initializer, except that the
	 * file is looked up as a class-path resource next to this class and a successful load returns
	 * early.
	 */
	private static void initTable() {
        try	{

            long hulp = System.currentTimeMillis();
            ObjectInputStream in = null;

            try	{

                // getResource gives null when the resource is absent, which leads straight to the
                // rebuild.
                URL url = MobilityEvaluator.class.getResource("NumberOfMoves64");
                if (url != null) {
                     in = new ObjectInputStream(new BufferedInputStream(url.openStream(), 4096));
                     mobilityTable = (byte[][]) in.readObject();
                     if (mobilityTable.length == 7) {
  
                        in.close();
                        Log.println("NumberOfMoves64 Time: " + (System.currentTimeMillis() - hulp));
                        return;
  
                     }
                }

            } catch (IOException e) {
                Log.println("No MobBitmap");

            } catch (SecurityException e) {
                Log.println("Beveiling");

            } catch (ClassNotFoundException e) {
                Log.println("Couldn't find the class");

            } finally {
                if (in!= null)
                    in.close();
            }

        Board3.setDimensions(8, 8);
        final WeightedGenerator g = new WeightedGenerator();
        mobilityTable = new byte[7][];
        for (int i = 1; i < 8; i++ )
            mobilityTable[i - 1] = new byte[1 << (i + 9)];
        final Board3 board = new Board3(new WeightedGenerator(), new LoaGame());

        int i = 0;
        while (i < 65536)
        {
            board.clearCells();
            int col = 0;
            do 
                if ((((i >> col) & 1) == 1) && (((i >> (col + 8)) & 1) == 1)) {
                    i++;
                    break;
                } else
                    board.cells[0][col] = Board3.pieceAt(i, col, 8);
            while (++col < 8);
            if (col < 8)
                continue;
            board.reset(1);
            fillTable(g.generateMoves(board, 1), i, 1);
            fillTable(g.generateMoves(board, -1), i, -1);
            i++;
        }

        Log.println("NumberOfMoves64 Time: " + (System.currentTimeMillis() - hulp));

        try {

            boolean ioexc = false;
            ObjectOutputStream out = null;
            try	{

                out = new ObjectOutputStream(new FileOutputStream("NumberOfMoves64"));
                out.writeObject(mobilityTable);

            } catch (IOException e) {
                ioexc = true;

            } catch (SecurityException e) {
                Log.println("Beveiling");
                ioexc = false;

            } finally {
                if (out!= null)
                    out.close();
            }

            if (ioexc)
                throw new IOException();

        } catch (IOException e) {
            Log.println("Save problem");
            }

        } catch (IOException e) {
            Log.println("Save problem");
        }

    }

	// Counts the moves along the first row for each line length and stores them per side (low 3 bits for side > 0, upper bits otherwise).
	private static void fillTable(Move2 moveList, int bitLine, int side)
	{
		Move2 m;
		// Walks table rows 6 down to 0, where row i covers the first i + 2 cells of the line.
		int i = 7;
		while (--i >= 0) {
			int teller = 0;
			int b_stones = bitLine & 255;
			int r_stones = bitLine >> 8;
			// Row i has no slot for a pattern with a stone beyond the first i + 2 cells. For i =
			// 0, for example, any stone value of 4 or more is skipped.
			if ((b_stones >= (1 << (i + 2))) || (r_stones >= (1 << (i + 2))))
				continue;
			m = moveList;
			while (m != null) {
				// Only moves that start and end on row 0 and land within the first i + 2 columns
				// are counted.
				if (m.fromRow == 0 && m.toRow == 0 && m.toCol <= i + 1)
					teller++;
				m = m.next;
			}
			// Each byte starts at zero and is written once per side per row, so the XOR places the
			// count into that side's bit field.
			if (side > 0)
				mobilityTable[i][bitLine] ^= teller;
			else
				mobilityTable[i][bitLine] ^= teller << 3;
		}
	}
				
    


}
