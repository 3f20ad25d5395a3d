import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The ClobberSolver class.
 * Internally, keeps track of a large array of lookup tables in order to perform
 * efficient lookups. Also allows for searches to be performed.
 */
public class ClobberSolver 
{
	private ArrayList<short[]> tables; // Lookup tables of values of boards
	private int rowCount, colCount; // Tables available range from 1x1 to 16x16
	private final static int SIGN_BIT = 1 << 7; // Marks negative ups (downs) in the value byte
	private static byte
		WHITE_PIECE = -1,
		EMPTY_PIECE = 0,
		BLACK_PIECE = 1;
	private static int 
		STATE_EMPTY = 0, 
		STATE_BLACK = 1, 
		STATE_WHITE = 2;
	private static short UNKNOWN = -2;
	private final static byte BLACK_PLAYER = 1;
	static byte[][] visited; // Keeps track of which board spots have been counted
	private final static byte LEFT_PLAYER = 1;
	static boolean touchesWhite;
	
	/**
	 * Constructor. Reads in a database full of board --> value mapping.
	 * @param path: The root of the database. Tables must follow naming convention: <rows><cols>.cdb
	 * @param rows: Unused; all tables up to 16x16 are loaded
	 * @param cols: Unused; all tables up to 16x16 are loaded
	 */
	@SuppressWarnings("unused")
	public ClobberSolver(String path, int rows, int cols) 
	{
		// The table count is fixed at 16x16, whatever rows and cols are passed in.
		rowCount = 16;
		colCount = rowCount;
		// The list is first filled with 256 nulls so that set() can place tables at any slot.
		// set() would throw on a slot past the current size.
		tables = new ArrayList<short[]>(rowCount * colCount);
		for (int i = 0; i < rowCount * colCount; i++)
			tables.add(null);

		File dir = new File(path);
		// If the directory is missing, every slot stays null and every lookup returns -1.
		if (!dir.isDirectory()) 
		{
			Log.error("Database directory does not exist!");
			return;
		}

		int i;
		short[] db;
		
		for (i = 1; i <= rowCount; i++)
			for (int j = 1; j <= colCount; j++)
				if ((db = loadTable(path+"/"+i+""+j+".cdb")) != null)
					tables.set(((i-1) << 4) + (j-1), db);
	}

	/**
	 * Loads a given database file into memory (from path)
	 * @param path: The path of the database file to be loaded.
	 * @return The short[] representation of the database file, or null if it could not be read.
	 */
	private static short[] loadTable(String path) 
	{
		File file = new File(path);
		if (!file.exists())
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		short[] result = null;

		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);

			// The file must hold one serialized short[]. Any read, class or I/O failure is
			// swallowed and gives null.
			result = (short[]) ois.readObject();

		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		} catch (ClassNotFoundException ex) {
		} finally {
			// The raw stream is closed before the object stream. A close failure is ignored and
			// does not change the result.
			try {
				if (fis != null)
					fis.close();
				if (ois != null)
					ois.close();
			} catch (IOException ex) {
			}
		}
		return result;
	}

	/** 
	 * Saves the database files contained in tables to a given path.
	 * @param path : The path to be saved to.
	 */
	@SuppressWarnings("unused")
	private void saveTables(String path) 
	{
		String name;
		short[] db;
		File file;
		FileOutputStream fos;
		ObjectOutputStream oos;

		// Both loops stop before 16, and j starts at i. Only sizes with rows <= cols, and below 16
		// in both directions, are written.
		for (int i = 1; i < rowCount; i++) 
		{
			for (int j = i; j < colCount; j++) 
			{
				name = path + "/" + i + "" + j + ".cdb";
				// This uses the same (i-1)*colCount + (j-1) slot as the loader. A null slot is
				// still written, as a serialized null.
				db = tables.get((i - 1) * colCount + (j - 1));
				file = new File(name);
				try 
				{
					// Errors on a single file are swallowed, and the loop goes on to the next size.
					fos = new FileOutputStream(file);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(db);
					oos.close();
				} catch (FileNotFoundException ex) 
				{
				} catch (IOException ex) 
				{
				}
			}
		}
	}

	/**
	 * <p>
	 * Gets the value of a row x col board given the integer hash of the board.
	 * The lookup table for the board size MUST be loaded for this lookup to complete.
	 * </p>
	 * 
	 * <p>
	 * The database is only set up to deal with row <= col, so if row is larger, the board
	 * is rebuilt from the hash and rotated, and the hash of the rotated board is looked up instead.
	 * </p>
	 * 
	 * @param hash represents the board (uses a base-3 numbering system):
	 * 
	 * 2 = white token
	 * 1 = black token
	 * 0 = no token
	 * @param row the number of rows of the board. Can be smaller or greater than the col value.
	 * @param col the number of columns of the board.
	 * 
	 * @return: the value of the board, or -1 if no table is loaded for this size.
	 * @throws ArrayIndexOutOfBoundsException the hash is not inside the table.
	 */
	public final short getValue(int row, int col, int hash) throws ArrayIndexOutOfBoundsException 
	{
		
		// The tables are stored only for row <= col. A taller board is rebuilt from its hash and
		// rehashed rotated, so the table for the col x row shape answers it.
		if (row > col) // For lookup purposes, makes row the smaller value
		{
			byte[][] tempBoard = boardFromHash(hash, row, col);
			hash = hashRotate(tempBoard);
			
			// This XOR swap exchanges row and col without a temporary. Example: row=5, col=3 ends
			// as row=3, col=5.
			row ^= col;
			col ^= row;
			row ^= col;
		}
		
		// The index is (row-1)*16 + (col-1) because colCount is 16. It matches the ((i-1) << 4) +
		// (j-1) slot used by the constructor. Example: a 3x5 board uses slot 2*16 + 4 = 36.
		short[] table = tables.get((row - 1) * colCount + (col - 1)); // Quick list index lookup
	
		// A missing table gives -1, which is the same value as "cannot be calculated". Callers
		// such as addValues then treat the whole sum as unknown.
		if (table == null)
			// No data
            return -1;
	
		// The bounds check runs after rotation, so the message reports the rotated hash.
		if (hash < 0 || hash >= table.length)
		{
			throw new ArrayIndexOutOfBoundsException("Index not in database: " + hash+", size: "+table.length);
		}
		else
			// Return the value
			return table[hash];
	}

	/**
	 * Sets the value of a board in the table of its size.
	 * @param row
	 * @param col
	 * @param hash
	 * @param value
	 */
	private void setValue(int row, int col, int hash, short value) 
	{
		if (row > col) // For lookup purposes, make the rows the smaller value
		{
			byte[][] tempBoard = boardFromHash(hash, row, col);
			hash = hashRotate(tempBoard); // Rotate the board beforehand
			
			row ^= col;
			col ^= row;
			row ^= col;
		}

		short[] table = tables.get((row - 1) * colCount + (col - 1)); // Quick list index lookup

		if (table == null)
			return; // No Data

		if (hash < 0 || hash >= table.length)
		{
			throw new ArrayIndexOutOfBoundsException("Index not in database: " + hash+", size: "+table.length);
		}

		else
			table[hash] = value;
	}

	/**
	 * Returns the size of the table loaded for row x col boards.
	 * @param rows
	 * @param cols
	 * @return 0 if no table is loaded, otherwise the size of the table.
	 */
	private int tableSize(int rows, int cols) 
	{
		short[] t = tables.get((rows - 1) * colCount + (cols - 1));
		if (t == null)
			return 0;
		else 
			return t.length;
	}

	/**
	 * Saves the given table in a binary format at the given path.
	 * @param path
	 * @param s
	 */
	private static void saveTable(String path, short[] s) 
	{
		File file = new File(path);
		FileOutputStream fos;
		ObjectOutputStream oos;
		try {
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(s);
			oos.close();
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
	}

	/**
	 * Builds the tables of every size rows x cols (rows <= cols) of at most the given number of
	 * cells (first argument, default 9) into databases/Clobber. Smaller sizes come first, so the
	 * database answers the smaller sub-games; within a size, boards go by piece count, because a
	 * capture always leaves one piece less.
	 */
	public static void main(String[] args)
	{
		String path = "databases" + File.separator + "Clobber";
		int maxCells = args.length > 0 ? Integer.parseInt(args[0]) : 9;
		new File(path).mkdirs();
		ClobberSolver db = new ClobberSolver(path, 16, 16);
		for (int rows = 1; rows < 16; rows++)
			for (int cols = rows; cols < 16 && rows * cols <= maxCells; cols++)
			{
				short[] table = new short[(int) Math.pow(3, rows * cols)];
				Arrays.fill(table, UNKNOWN);
				db.tables.set((rows - 1) * db.colCount + (cols - 1), table);
				for (int pieces = 0; pieces <= rows * cols; pieces++)
					for (int hash = 0; hash < db.tableSize(rows, cols); hash++)
						if (Integer.toString(hash, 3).replace("0", "").length() == pieces)
						{
							byte[][] board = boardFromHash(hash, rows, cols);
							// A board without captures has no options, and its value is 0.
							db.setValue(rows, cols, hash, splitComponents(board).isEmpty() ? 0 : evaluateWithValues(board, db, table));
						}
				saveTable(path + File.separator + rows + "" + cols + ".cdb", table);
				Log.println("Clobber table " + rows + "x" + cols + " built");
			}
	}

	/**
	 * Creates a new ClobberSolver without a database.
	 */
	public ClobberSolver() 
	{
		// Do nothing. Only used to instantiate the class.
	}

	/**
	 * Returns a 16-bit short value with the low 8 bits representing Ups (bit 7 being the sign),
	 * and the high 8 bits representing the Nim. Positive UPS values indicate more Ups, negative values indicate
	 * more Downs. EG UPS = -2 means 2 downs, UPS = 3 means three ups.
	 * 
	 * @param ups : The number of ups OR downs (if less than 0)
	 * @param nim : The nim value, like the n of *n
	 * @return valuation : A 16-bit integer, with nim in the high byte and ups in the low byte.
	 */
	public static short makeValue(int ups, int nim) 
	{
		short valuation;
		short absUps;

		/*
		 * Two cases: negative ups = sign bit (bit 7) is 1
		 * positive ups = sign bit (bit 7) is 0
		 */
		valuation = (short) (nim << 8); // Shift up by 8
		if (ups < 0) {
			valuation = (short) (valuation | SIGN_BIT);
			absUps = (short) (ups * -1); // Make absolute value of ups
			// Adding is the same as OR here, because the low 7 bits are still zero when absUps
			// fits in them.
			valuation = (short) (valuation + absUps);
		} else {
			absUps = (short) ups;
			valuation = (short) (valuation + absUps);
		}

		return valuation;
	}

	/**
	 * Returns the Ups(+)/Downs(-) of the value given.
	 * @param value The input state
	 * @return The number of ups, negative means Downs
	 */
	public static int getUps(short value) {
		int ups;
		// A value of -1 has every bit set, so it reads as -127 ups. Callers screen -1 out before
		// asking for ups.
		if ((value & SIGN_BIT) > 0) // Negative number, sign bit set to 1
		{
			// SIGN_BIT - 1 is 0x7F, the magnitude field.
			ups = value & (SIGN_BIT - 1); // Keep only the low 7 bits
			return ups * (-1);
		} else {
			return value & (SIGN_BIT - 1);
		}
	}

	/**
	 * Gets the Nim (Grundy) Value (* + etc) for the state in question
	 * @param value: The state to gather NIM info from
	 * @return nim: The nim value of state
	 */
	public static int getNim(short value) {
		// This is an arithmetic shift, so -1 gives nim -1. Example: 386 >> 8 = 1.
		return value >> 8;
	}

	/**
	 * Takes the list of left and right options in order to combine down
	 * to a single value according to the given properties of the game.
	 * @param leftValues: The options for the Left player
	 * @param rightValues: The options for the Right player
	 * @return The correct short value of the interaction between the two sets, or -1 if it cannot be calculated.
	 */
	public static short combineOptions(short[] leftValues, short[] rightValues) 
	{

		// Simplification operations are as follows:
		// sort arrays and remove duplicates
		// replace reversible left and right options
		// Remove dominated lefts and rights
		// EXCEPTION 1: If they're all nims
		// EXCEPTION 2: If there are only one or two options

		Arrays.sort(leftValues);
		// Both arrays are sorted in place, so the caller's arrays are reordered. After sorting, -1
		// is at index 0 whenever it is present.
		Arrays.sort(rightValues);

		// A missing value (-1) on either side means the value cannot be calculated
		if (leftValues[0] == -1 || rightValues[0] == -1) {
			return -1;
		}

		// Remove duplicates
		leftValues = removeDuplicates(leftValues);
		rightValues = removeDuplicates(rightValues);

		// Check if all options are nims, and if so calculate MEX. If left and right
		// values calculate
		// to same MEX, then the valuation is *MEX
		int mex = computeMex(leftValues);
		if (mex >= 0) {
			if (mex == computeMex(rightValues)) {
				return makeValue(0, mex);
			}
		}

		short[] removedValues;
		// Go through all left options and replace reversible ones with their left options
		for (int left_a = 0; left_a < leftValues.length; left_a++) {
			// skip if this left option has already been removed
			if (leftValues[left_a] == -1) {
				continue;
			}
			// For a left option, its right options are the candidates it could reverse through.
			removedValues = getRightOptions(leftValues[left_a]);

			// Now go through all of the left's right options
			middle_loop2: for (short middleValue : removedValues) {
				// Does every right option dominate this option?
				for (int gA = 0; gA < rightValues.length; gA++) {
					// A right option that is -1 has been removed and places no condition on
					// reversibility.
					if (rightValues[gA] != -1) // Skip over removed right elements
					{
						if (!dominates(rightValues[gA], middleValue)) {
							// Not reversible through this option, try the next one
							continue middle_loop2;
						}
					}
				}

				// No left option of this option may be at least the game either: a left option
				// of the game that is at least as good shows it is not.
				middle_left: for (short middleLeft : getLeftOptions(middleValue)) {
					for (short gL : leftValues)
						if (gL != -1 && !dominates(middleLeft, gL))
							continue middle_left;
					continue middle_loop2;
				}

				// At this point, every right option dominates this option,
				// so the left option is replaced by its left options
				short[] getValues = getLeftOptions(middleValue);

				// This is reached only for an empty left side, which the outer loop never enters.
				if (leftValues.length == 0) // EXCEPTION 1
				{
					leftValues = getValues;
					left_a--;
					break;
				}

				// Otherwise, copy over
				short[] tempArray = new short[leftValues.length + getValues.length - 1];
				int loop3;
				for (loop3 = 0; loop3 < left_a; loop3++) {
					// Copy all of the elements in the order they're in
					// Except for the element which was removed
					tempArray[loop3] = leftValues[loop3];
				}
				// The entries after left_a move down one slot, closing the gap left by the removed
				// option.
				for (; loop3 < leftValues.length - 1; loop3++) {
					tempArray[loop3] = leftValues[loop3 + 1];
				}
				for (int loop4 = 0; loop4 < getValues.length; loop4++) {
					// The replacements fill the slots from index leftValues.length - 1 on.
					tempArray[leftValues.length - 1 + loop4] = getValues[loop4];
				}

				leftValues = tempArray;
				// Stepping back one lets the loop look again at the slot that now holds a shifted
				// entry.
				left_a--;
				break;
			}
		}

		// Go through all right options and replace reversible ones with their right options
		for (int right_a = 0; right_a < rightValues.length; right_a++) {
			// skip if this right option has already been removed
			if (rightValues[right_a] == -1) {
				continue;
			}
			removedValues = getLeftOptions(rightValues[right_a]);

			middle_loop3: for (short middleValue : removedValues) {
				// Does this option dominate every left option?
				for (int gA = 0; gA < leftValues.length; gA++) {
					if (leftValues[gA] == -1) // Skip over removed left elements
						continue;

					if (!dominates(middleValue, leftValues[gA])) {
						// Not reversible through this option, try the next one
						continue middle_loop3;
					}
				}

				// No right option of this option may be at most the game either: a right option
				// of the game that is at least as good for Right shows it is not.
				middle_right: for (short middleRight : getRightOptions(middleValue)) {
					for (short gR : rightValues)
						if (gR != -1 && !dominates(gR, middleRight))
							continue middle_right;
					continue middle_loop3;
				}

				// At this point, this option dominates every left option,
				// so the right option is replaced by its right options
				short[] getValues = getRightOptions(middleValue);

				// As on the left side, this applies only to an empty right side.
				if (rightValues.length == 0) // EXCEPTION 1
				{
					rightValues = getValues;
					right_a--;
					break;
				}

				// Otherwise, copy over
				short[] tempArray = new short[rightValues.length + getValues.length - 1];
				int loop3;
				for (loop3 = 0; loop3 < right_a; loop3++) {
					// Copy all of the elements in the order they're in
					// Except for the element which was removed
					tempArray[loop3] = rightValues[loop3];
				}
				for (; loop3 < rightValues.length - 1; loop3++) {
					tempArray[loop3] = rightValues[loop3 + 1];
				}
				for (loop3 = 0; loop3 < getValues.length; loop3++) {
					tempArray[rightValues.length - 1 + loop3] = getValues[loop3];
				}

				rightValues = tempArray;
				right_a--;
				break;
			}
		}

		// At this point, all reversible options have been replaced. Replacements are appended
		// unsorted and may repeat an option, so both sides are sorted and cleared of duplicates again.
		Arrays.sort(leftValues);
		Arrays.sort(rightValues);
		leftValues = removeDuplicates(leftValues);
		rightValues = removeDuplicates(rightValues);

		// Remove dominated options
		leftValues = pruneDominated(leftValues, true);
		rightValues = pruneDominated(rightValues, false);

		// After compact, no -1 markers remain. The length checks below count only real options.
		leftValues = compact(leftValues);
		rightValues = compact(rightValues);

		// Check if all options are nims, and if so calculate MEX. If left and right
		// values calculate
		// to same MEX, then the valuation is *MEX
		mex = computeMex(leftValues);
		if (mex >= 0) {
			if (mex == computeMex(rightValues)) {
				return makeValue(0, mex);
			}
		}

		// These cases cover the small option sets the code can name directly. Any other shape
		// falls through to -1.
		if (leftValues.length == 1 && rightValues.length == 1) {
			// Left's only option is 0: one more up than Right's option, nim toggled
			if (leftValues[0] == 0 && getUps(rightValues[0]) >= 0)
				return makeValue(getUps(rightValues[0]) + 1, getNim(rightValues[0]) ^ 1);

			// Right's only option is 0: one more down than Left's option, nim toggled
			else if (rightValues[0] == 0 && getUps(leftValues[0]) <= 0)
				return makeValue(getUps(leftValues[0]) - 1, getNim(leftValues[0]) ^ 1);

		} else if (leftValues.length == 2 && rightValues.length == 1 && leftValues[0] == 0 && rightValues[0] == 0
				&& isStar(leftValues[1]))
			return makeValue(1, 1);
		else
			if (leftValues.length == 1 && rightValues.length == 2 && leftValues[0] == 0 && rightValues[0] == 0
					&& isStar(rightValues[1]))
				return makeValue(-1, 1);

		return -1;
	}

	private static short[] removeDuplicates(short[] values) {
		// Go through the sorted array, erase all duplicates by marking them as -1
		for (int loop1 = 0; loop1 < values.length - 1; loop1++) {
			if (values[loop1] == values[loop1 + 1]) {
				values[loop1] = -1;
			}
		}
		return values;
	}

	/**
	 * This repeats the left reversal pass from combineOptions as a separate step, without its test
	 * of the reversing option's own left options. It returns the possibly reallocated array.
	 */
	static short[] replaceReversibleLeft(short[] leftValues, short[] rightValues) {
		// Replaces every reversible left option with the left options of its
		// right option which is dominated by all of the right options

		short[] removedValues;
		for (int left_a = 0; left_a < leftValues.length; left_a++) {
			// skip if this left option has already been removed
			if (leftValues[left_a] == -1) {
				continue;
			}
			removedValues = getRightOptions(leftValues[left_a]);

			middle_loop2: for (short middleValue : removedValues) {
				// Does every right option dominate this option?
				for (short gA : rightValues) {
					if (gA != -1) // Skip over removed right elements
					{
						if (!dominates(gA, middleValue)) {
							// Not reversible through this option, try the next one
							continue middle_loop2;
						}
					}
				}

				// At this point, every right option dominates this option,
				// so the left option is replaced by its left options
				short[] getValues = getLeftOptions(middleValue);

				// EXCEPTION 1: Is this an empty array?
				// If so, just replace left value with new value
				if (leftValues.length == 0) {
					leftValues = getValues;
					left_a--;
					break;
				}

				// Otherwise, copy over
				short[] tempArray = new short[leftValues.length + getValues.length - 1];
				int loop3;
				for (loop3 = 0; loop3 < left_a; loop3++) {
					// Copy all of the elements in the order they're in
					// Except for the element which was removed
					tempArray[loop3] = leftValues[loop3];
				}
				for (; loop3 < leftValues.length - 1; loop3++) {
					tempArray[loop3] = leftValues[loop3 + 1];
				}
				for (loop3 = 0; loop3 < getValues.length; loop3++) {
					tempArray[leftValues.length - 1 + loop3] = getValues[loop3];
				}

				leftValues = tempArray;
				left_a--;
				break;
			}
		}
		return leftValues;
	}

	/**
	 * This is the right-side counterpart. The returned array may be a new allocation.
	 */
	static short[] replaceReversibleRight(short[] leftValues, short[] rightValues) {
		// Go through all right options and replace reversible ones with their right options
		short[] removedValues;
		for (int right_a = 0; right_a < rightValues.length; right_a++) {
			// skip if this right option has already been removed
			if (rightValues[right_a] == -1) {
				continue;
			}
			removedValues = getLeftOptions(rightValues[right_a]);

			middle_loop3: for (short middleValue : removedValues) {
				// Does this option dominate every left option?
				for (short gA : leftValues) {
					if (gA == -1) // Skip over removed left elements
						continue;

					if (!dominates(middleValue, gA)) {
						// Not reversible through this option, try the next one
						continue middle_loop3;
					}
				}

				// At this point, this option dominates every left option,
				// so the right option is replaced by its right options
				short[] getValues = getRightOptions(middleValue);

				if (rightValues.length == 0) // EXCEPTION 1
				{
					rightValues = getValues;
					right_a--;
					break;
				}

				// Otherwise, copy over
				short[] tempArray = new short[rightValues.length + getValues.length - 1];
				int loop3;
				for (loop3 = 0; loop3 < right_a; loop3++) {
					// Copy all of the elements in the order they're in
					// Except for the element which was removed
					tempArray[loop3] = rightValues[loop3];
				}
				for (; loop3 < rightValues.length - 1; loop3++) {
					tempArray[loop3] = rightValues[loop3 + 1];
				}
				for (loop3 = 0; loop3 < getValues.length; loop3++) {
					tempArray[rightValues.length - 1 + loop3] = getValues[loop3];
				}

				rightValues = tempArray;
				right_a--;
				break;
			}
		}
		return rightValues;
	}

	private static boolean dominates(short AState, short BState) {
		// A value never dominates itself, so equal options are both kept. The duplicate pass
		// handles them instead.
		if (AState == BState) // Same state
			return false;

		int AUps = getUps(AState);
		int BUps = getUps(BState);

		if (AUps < BUps - 1) // Ups(A) more than 1 below Ups(B)
			return false;
		else if (AUps < BUps) // Ups(A) exactly 1 below Ups(B)
		{
			// When A has exactly one fewer up, it still dominates if the nims differ by exactly
			// the lowest bit.
			if ((getNim(AState) ^ getNim(BState)) == 1)
				return true;
			else
				return false;
		} else {
			// AUps >= BUps
			return true;
		}
	}

	private static short[] pruneDominated(short[] values, boolean doLeft_nRight) {
		// Marks every option that is dominated by another option of the same side as -1.
		// Left options are compared for Left, right options for Right.
		for (int loop1 = 0; loop1 < values.length - 1; loop1++) {
			if (values[loop1] == -1) {
				continue;
			}
			for (int loop2 = loop1 + 1; loop2 < values.length; loop2++) {
				if (values[loop2] == -1) {
					continue;
				}

				// Both values are present; determine which is better
				int compare = compareOptions(values[loop1], values[loop2], doLeft_nRight);
				if (compare != 0) // Either values[loop1] >> values[loop2]
				// or values[loop1] << values[loop2]
				{
					if (compare > 0) // values[loop1] > values[loop2]
						values[loop2] = -1;
					else// compare < 0
					{
						values[loop1] = -1;
						break;
					}
				}
			}
		}
		return values;
	}

	/**
	 * The return is positive when U is the better choice for the side, negative when V is, and 0
	 * when neither dominates. A gap of two or more ups always decides. A gap of one decides only
	 * when the nims do not differ by exactly 1.
	 */
	public static int compareOptions(short U, short V, boolean doLeft_nRight) {
		int UUps = getUps(U);
		int VUps = getUps(V);
		if (doLeft_nRight == true) {
			if (UUps - VUps > 1) {
				return 1;
			}

			if (UUps - VUps < -1) {
				return -1;
			}

			if (UUps > VUps) {
				// LEFT_PLAYER has the value 1, so this tests the nim XOR against 1.
				if ((getNim(U) ^ getNim(V)) != LEFT_PLAYER) {
					return 1;
				}
			}

			if (UUps < VUps) {
				if ((getNim(U) ^ getNim(V)) != LEFT_PLAYER) {
					return -1;
				}
			}

		} else {
			// For Right, fewer ups is better, so the signs are the mirror image of the Left
			// branch.
			if (UUps - VUps < -1) {
				return 1;
			}

			if (UUps - VUps > 1) {
				return -1;
			}

			if (UUps < VUps) {
				if ((getNim(U) ^ getNim(V)) != LEFT_PLAYER) {
					return 1;
				}
			}

			if (UUps > VUps) {
				if ((getNim(U) ^ getNim(V)) != LEFT_PLAYER) {
					return -1;
				}
			}

		}

		// No dominance
		return 0;
	}

	static int computeMex(short[] values) {
		// Determines the MEX (minimum excluded) value of a set of Nims. Returns -1
		// if this is not a set of Nims.
		int mex = 0;
		int loop;
		// This counts nims 0, 1, 2 in sorted order and stops at the first gap. Example: raw values
		// {0, 256, 512} give mex 3, and {0, 512} give mex 1.
		for (loop = 0; loop < values.length; loop++) {

			// Entries of -1 are skipped and neither extend nor end the run.
			if (values[loop] != -1) {
				// Must be a nim value
				if (!ClobberSolver.isNimValue(values[loop]))
					return -1;

				if (ClobberSolver.getNim(values[loop]) != mex)
					break;
					
				mex++;
			}

		}
		
		// The remaining options must be nim values as well
		for (; loop < values.length; loop++)
		{
			if (!ClobberSolver.isNimValue(values[loop]))
				return -1;
		}

		return mex;
	}

	static short[] getLeftOptions(short value) {
		// Gets left options
		// Returns null for an unknown value (-1) and an empty set for 0

		if (value == -1) {
			return null;
		}
		if (value == 0) {
			// Empty dataset
			return new short[0];
		}

		short[] values;
		int ups = getUps(value); // Amount of ups (if negative, downs)
		int nim = getNim(value); // Amount of nim value

		if (nim == 0) {
			// Zero nim, so UPs on the board
			if (ups > 0)
				return new short[1]; // Ups only, so the option is 0
			else
				return new short[] { makeValue(ups + 1, 1) }; // The option is ups + 1
		} else {
			// The ups value is the same on ALL left options
			if (ups == 0) // For *n, the n left options are *0 to *(n-1)
			{
				// For *n this gives *0, *1, ..., *(n-1). Example: *2 gives {0, *}.
				values = new short[nim];
				int loop;
				for (loop = 0; loop < nim; loop++) {
					values[loop] = makeValue(0, loop);
				}
				return values;
			}
			// Other, have to be careful with ^*, from which the left options are 0 and *
			else if (ups == 1 && nim == 1) {
				// values[0] is left at 0, so ^* gets the options {0, *}.
				values = new short[2];
				values[1] = makeValue(0, 1);
				return values;
			} else
			{
				if (ups > 0)
					return new short[1]; // The option is 0
				else
					// One down less, nim toggled
					return new short[] { makeValue(ups + 1, nim ^ 1) };
			}
		}
	}

	static short[] getRightOptions(short value) {
		if (value == -1) {
			return null;
		}
		if (value == 0) {
			// Empty dataset
			return new short[0];
		}

		short[] values;
		int ups = getUps(value); // Amount of ups (if negative, downs)
		int nim = getNim(value); // Amount of nim value

		if (nim == 0) {
			// Zero nim, so UPs on the board
			if (ups > 0)
				return new short[] { makeValue(ups - 1, 1) }; // The option is ups - 1
			else
				return new short[1]; // Downs only, so the option is 0
		} else {
			// The ups value is the same on ALL left and right options
			if (ups == 0) // For *n, the n right options are *0 to *(n-1)
			{
				values = new short[nim];
				int loop;
				for (loop = 0; loop < nim; loop++) {
					values[loop] = makeValue(0, loop);
				}
				return values;
			}
			// Other, have to be careful with v*, from which the right options are 0 and *
			else if (ups == -1 && nim == 1) {
				// v* mirrors ^*, with right options {0, *}.
				values = new short[2];
				values[1] = makeValue(0, 1);
				return values;
			} else
			{
				if (ups > 0)
					// One up less, nim toggled
					return new short[] { makeValue(ups - 1, nim ^ 1) };
				else
					return new short[1]; // The option is 0
			}
		}
	}

	/**
	 * A new array is always returned. An all -1 input gives a length-0 array.
	 */
	private static short[] compact(short[] values) {
		// Returns a copy of the array, removing all -1 entries
		int negs = 0;
		for (short v : values) {
			if (v == -1) {
				negs++;
			}
		}

		short[] newArray = new short[values.length - negs];
		int index = 0;
		for (int loop = 0; loop < values.length; loop++) {
			if (values[loop] != -1) {
				newArray[index] = values[loop];
				index++;
			}
		}

		return newArray;
	}

	/**
	 * Evaluates a given board by partitioning the board into its sum games and going through the game tree
	 * that way.
	 * <p>
	 * Performs calculation on the entire board, looking forward all the way to the bottom, and both ways.
	 * </p> 
	 * @param board: The board to compute the value of.
	 * @return: The short representation of the board.
	 */
	public static short evaluateBoard(byte[][] board) 
	{
		// Only components that contain both colours survive the split, so a board with no possible
		// moves comes back as an empty list and gives 0.
		List<byte[][]> games = ClobberSolver.splitComponents(board);
		if (games.size() == 0)
			return 0; // Empty board, return 0
		short valuation = 0;
		// Independent components add: ups are summed and nims are XORed in addValues. A -1 from
		// any component makes the total -1.
		for (byte[][] tempGame : games) 
		{
			valuation = addValues(valuation, evaluateWhole(tempGame));
		}
		return valuation;
	}

	/**
	 * Recursive function dealing with evaluating a sum game by going forward through the game tree.
	 * @param board: The sub-game to evaluate.
	 * @return The short value of the sub-game.
	 */
	private static short evaluateWhole(byte[][] board) 
	{
		// Brute force!
		// Assumes at this point you're inside of an independent board and
		// need to expand the game tree

		// Finds all possible future states of the board and makes a pair of left and
		// right options
		int[][] moves = findMoves(board, LEFT_PLAYER);
		short[] left_side = new short[moves.length];
		short[] right_side = new short[moves.length];

		for (int i = 0; i < moves.length; i++) 
		{
			// Make the move
			makeMove(board, moves[i][0], moves[i][1]);
			left_side[i] = evaluateBoard(board); // Evaluate the resulting board

			// The undo has to come before the reverse move. Both moves touch the same two squares.
			undoMove(board, moves[i][0], moves[i][1]);
			// Make the reverse move
			makeMove(board, moves[i][1], moves[i][0]);
			right_side[i] = evaluateBoard(board); // Evaluate the resulting board

			undoMove(board, moves[i][1], moves[i][0]);
		}
		// A position with no moves passes two empty arrays.
		return combineOptions(left_side, right_side);
	}

	/**
	 * Returns the evaluation of a given board, calculated by using its sum games in the database.
	 * @param board: The board to be evaluated.
	 * @param db: The database to be used in order to evaluate the board.
	 * @return: The short value of the board.
	 */
	public static short evaluateWithDb(byte[][] board, ClobberSolver db) 
	{
		short valuation = 0;
		short tempVal;

		// Split into independent boards
		List<byte[][]> games = ClobberSolver.splitComponents(board);

		for (byte[][] tempGame : games) 
		{
			// Every component is looked up as a whole in the database. A missing table or size
			// gives -1, and that -1 spreads through addValues.
			tempVal = db.getValue(tempGame.length, tempGame[0].length,
					hashBoard(tempGame));
			valuation = addValues(valuation, tempVal);
		}
		return valuation;
	}

	/**
	 * Looks one move forward in the game tree, using the given values of boards of the same
	 * size and the database for smaller boards.
	 * @param board: The board to have it's moves analyzed
	 * @param db: The database of board values
	 * @param cache: The values of boards of the same size, indexed by hash
	 * @return The combined value of the Left and Right options, or the cached -1 / UNKNOWN value that stopped the search
	 */
	private static short evaluateWithValues(byte[][] board, ClobberSolver db, short[] cache) 
	{
		// Finds all possible future states of the board and makes a pair of left and
		// right options
		int[][] moves = findMoves(board, LEFT_PLAYER);

		byte[][] tempBoard;
		List<byte[][]> games;
		short valuation;
		// Both arrays start at 0, the identity for addValues, so the per-component sums below
		// start from zero.
		short[] left_side = new short[moves.length];
		short[] right_side = new short[moves.length];
		for (int i = 0; i < moves.length; i++) 
		{
			// Make the move
			makeMove(board, moves[i][0], moves[i][1]);
			// Now, if the ENTIRE board is still one game of the same size, then
			// use the board cache
			// Split into sum games
			games = ClobberSolver.splitComponents(board);
			if (games.size() == 1) 
			{
				tempBoard = games.get(0);
				// The same-size check uses only one component. A smaller single component still
				// goes to the database.
				if (tempBoard.length == board.length && tempBoard[0].length == board[0].length) 
				{
					valuation = cache[hashBoard(tempBoard)];
					// Hitting -1 or UNKNOWN in the cache ends the whole evaluation at once, after
					// the move is undone.
					if (valuation == -1) {
						// Impossible to evaluate game via cache, so return
						// evaluation as-is.
						undoMove(board, moves[i][0], moves[i][1]);
						return valuation;
					}

					if (valuation == UNKNOWN) {
						undoMove(board, moves[i][0], moves[i][1]);
						return valuation; // Gotta expand the database here...
					}

					left_side[i] = valuation;
				}
				// Smaller board, so use the database
				else 
				{
					// Goes through each independent game, and checks database
					for (int j = 0; j < games.size(); j++) 
					{
						tempBoard = games.get(j);
						valuation = db.getValue(tempBoard.length,
								tempBoard[0].length, hashBoard(tempBoard));
						if (valuation == -1) {
							// Impossible to evaluate game via database
							left_side[i] = -1;
							// The break stops adding once a component is unknown, so this side
							// stays -1.
							break;
						}
						left_side[i] = addValues(left_side[i], valuation);
					}
				}
			} else {
				// Goes through each independent game, and checks database
				for (int j = 0; j < games.size(); j++) {
					tempBoard = games.get(j);
					valuation = db.getValue(tempBoard.length, tempBoard[0].length,
							hashBoard(tempBoard));
					if (valuation == -1) {
						// Impossible to evaluate game via database
						left_side[i] = -1;
						break;
					}
					left_side[i] = addValues(left_side[i], valuation);
				}
			}

			undoMove(board, moves[i][0], moves[i][1]);
			// Make the reverse move
			makeMove(board, moves[i][1], moves[i][0]);
			// The board is split again after the reverse move, because the components can differ
			// from Left's result.
			games = ClobberSolver.splitComponents(board);
			if (games.size() == 1) {
				tempBoard = games.get(0);
				if (tempBoard.length == board.length && tempBoard[0].length == board[0].length) {
					valuation = cache[hashBoard(tempBoard)];
					if (valuation == -1) {
						undoMove(board, moves[i][1], moves[i][0]);
						return valuation;
					}
					if (valuation == UNKNOWN) {
						undoMove(board, moves[i][1], moves[i][0]);
						return valuation; // Gotta expand the database here...
					}
					right_side[i] = valuation;
				} else // Smaller board, so use the database
				{
					// Goes through each independent game, and checks database
					for (int j = 0; j < games.size(); j++) {
						tempBoard = games.get(j);
						valuation = db.getValue(tempBoard.length,
								tempBoard[0].length, hashBoard(tempBoard));
						if (valuation == -1) {
							right_side[i] = -1;
							break;
						}
						right_side[i] = addValues(right_side[i], valuation);
					}
				}
			} else {
				// Goes through each independent game, and checks database
				for (int j = 0; j < games.size(); j++) {
					tempBoard = games.get(j);
					valuation = db.getValue(tempBoard.length, tempBoard[0].length,
							hashBoard(tempBoard));
					if (valuation == -1) {
						right_side[i] = -1;
						break;
					}
					right_side[i] = addValues(right_side[i], valuation);
				}
			}
			undoMove(board, moves[i][1], moves[i][0]);
		}

		return combineOptions(left_side, right_side);
	}

	/**
	 * Splits a given board into a group of components (different sums).
	 * Spits back a LinkedList of these components, each trimmed to its own size.
	 * @param board	:	The board in question (0's, 1's, and -1's).
	 * @return	A LinkedList of sub-boards (2D arrays), one board per independent set of pieces touching a white piece.
	 */
	static List<byte[][]> splitComponents(byte[][] board) 
	{
		Piece[] pieces;
		byte[][] subGame;
		List<byte[][]> games = new LinkedList<byte[][]>();

		// Initialize visited vector
		visited = new byte[board.length][board[0].length];

		// Takes the board and returns an array of independent boards
		// Starts by finding all black token pieces, then doing a DFS from each of those
		// that hasn't been visited yet, marking a 1 on every piece it goes through
		// (empty spaces don't connect pieces)
		int rowTemp = 0, colTemp = 0;
		// Fills start only from black pieces. A group of white pieces touching no black piece is
		// never collected.
		pieces = findPieces(board, BLACK_PIECE);
		// One scratch board is reused for every component. trimBoard copies its rows, so stored
		// components do not share it.
		subGame = new byte[board.length][board[0].length];

		for (Piece tempPiece : pieces) 
		{
			rowTemp = tempPiece.row;
			colTemp = tempPiece.col;
			if (visited[rowTemp][colTemp] == 1)
				continue;

			// Clear the sub-game before doing a new flood fill
			for (int a = 0; a < subGame.length; a++)
				for (int b = 0; b < subGame[0].length; b++)
					subGame[a][b] = EMPTY_PIECE;

			// Initialize touchesWhite to false before doing a new flood fill
			touchesWhite = false;
			// Go find everything connected to this piece with everything
			// else connected to it!
			floodFill(board, subGame, rowTemp, colTemp);
			// A group that touches no white piece has no captures and is dropped.
			if (touchesWhite) // White token touched, so this is a valid sub-game
				games.add(trimBoard(subGame));
		}
		return games;
	}

	/**
	 * Checks to make sure that a given board is fully connected (that there are
	 * no subgames);
	 * @param board
	 * @return true if the whole board is one game touching a white piece
	 */
	@SuppressWarnings("unused")
	private static boolean isConnected(byte[][] board) 
	{
		Piece[] pieces;
		byte[][] subGame;
		int rowTemp = 0, colTemp = 0;
		// Initialize visited vector
		visited = new byte[board.length][board[0].length];
		// Finds all of the black pieces in the board
		pieces = findPieces(board, BLACK_PIECE);
		// A board with no black pieces counts as not connected.
		if (pieces.length == 0)
			return false;

		// subGame is filled by floodFill with everything connected to the first piece
		subGame = new byte[board.length][board[0].length];

		// Go find everything connected to this piece with everything
		// else connected to it!
		touchesWhite = false;
		// floodFill takes the piece and finds all black and white pieces around it
		// stores them in subGame and visited
		floodFill(board, subGame, pieces[0].row, pieces[0].col);

		// No white pieces, so not a game
		if (!touchesWhite) {
			return false;
		}
		// If the sub-board doesn't match the original, it means there's more than
		// one board present.
		for (int i = 0; i < board.length; i++) {
			// If a row differs from the first flood fill's result, the board holds more than one
			// group, or pieces outside it.
			if (!Arrays.equals(board[i], subGame[i]))
				return false;
		}

		// Trim away any unused rows and columns
		subGame = trimBoard(subGame);

		// If there's no larger space, then full board is connected
		if (board.length == subGame.length && board[0].length == subGame[0].length) 
		{
			return true;
		}

		// The board has unused rows or columns
		return false;
	}

	/** 
	 * Fills subGame with all pieces connected to the token at (row,col).
	 * Sets touchesWhite if any white piece is connected to (row,col).
	 * Finds a sub_game to be run through later for calculation.
	 * @param	board	:	The board being used in the calculation
	 * @param	subGame	:	A current subgame from the board (to be filled)
	 * @param	row		:	The current row being looked at
	 * @param	col		:	The current column being looked at
	 */
	private static void floodFill(byte[][] board, byte[][] subGame, int row, int col) 
	{
		// The loop body runs only once. Neighbours are handled by recursion, so the stack depth
		// can reach the number of occupied squares.
		while (true)
		{

			// If this piece has already been checked, then don't that again
			if (visited[row][col] == 1)
				return;
			else if (board[row][col] == WHITE_PIECE)
				// Detect White pieces
				touchesWhite = true;

			// Now this piece is visited, so mark as so
			subGame[row][col] = board[row][col];
			visited[row][col] = 1;
			// Empty squares do not link pieces. Only pieces orthogonally next to each other join
			// one component.
			if (row > 0 && board[row - 1][col] != EMPTY_PIECE)
			{
				// Still bounds of array, so go up
				floodFill(board, subGame, row - 1, col);
			} 

			if (col > 0 && board[row][col - 1] != EMPTY_PIECE)
			{
				// Same thing, but to the left
				floodFill(board, subGame, row, col - 1);
			} 

			if (row < board.length - 1 && board[row + 1][col] != EMPTY_PIECE)
			{
				// Down a row, still in array bounds
				floodFill(board, subGame, row + 1, col);
			} 

			if (col < board[0].length - 1 && board[row][col + 1] != EMPTY_PIECE)
			{
				// Right a column, still bounds of array
				floodFill(board, subGame, row, col + 1);
			} 
			return;
		}
	}

	/**
	 * Returns an array of all the pieces of type 'piece' in the board.
	 * @param	board	:	The board in question.
	 * @param	piece	:	The type of token to be returned (black or white).
	 * @return	A list of Piece objects which represent all tokens of a given type.
	 */
	private static Piece[] findPieces(byte[][] board, byte piece) 
	{
		Piece[] prelim_list;
		Piece[] final_list;
		int rows = board.length;
		int columns = board[0].length;
		// The list is sized for the worst case, where every square holds the piece.
		prelim_list = new Piece[rows * columns];
		int currentIndex = 0;

		// Run through all the rows of the board
		for (int a = 0; a < rows; a++) {
			// Run through the columns of each row
			for (int b = 0; b < columns; b++) {
				// If the piece you're looking for is at a,b then appends to this array
				if (board[a][b] == piece) {
					prelim_list[currentIndex] = new Piece(a, b, piece);
					currentIndex++;
				}
			}
		}

		// Trims the prelim_list to have only the actual items in it rather than
		// all the extra nulls
		final_list = new Piece[currentIndex];
		for (int copyLoop = 0; copyLoop < currentIndex; copyLoop++) {
			final_list[copyLoop] = prelim_list[copyLoop];
		}
		// Returns the final array
		return final_list;
	}

	/**
	 * Moves the piece at position in the board represented by fromIndex 
	 * to the position toIndex. Board represents an array flattened according
	 * to the index formula of ROW*COLN + COL.
	 * @param board: The board to modify.
	 * @param fromIndex: Origin index of the given piece.
	 * @param toIndex: Destination index of the given piece.
	 */
	private static void makeMove(byte[][] board, int fromIndex, int toIndex) 
	{
		int cols = board[0].length;
		// First, turns what was at the from space into an empty one
		board[fromIndex / cols][fromIndex%cols] = EMPTY_PIECE;
		// Then flips the to square
		board[toIndex / cols][toIndex%cols] = (byte) -board[toIndex / cols][toIndex%cols];
	}

	/**
	 * Reverses the move made from (starting at) fromIndex to toIndex on a given board.
	 * For example, with X being black and O being white, we have:
	 * XO0
	 * 00X
	 * Going from 0 to 1 means X moves from (0,0) to (0,1) meaning the origin index would be
	 * 0, and the destination index would be 1.
	 * @param board: The board to modify.
	 * @param fromIndex: The origin index to undo a move.
	 * @param toIndex: The destination index for the given move.
	 */
	static void undoMove(byte[][] board, int fromIndex, int toIndex) 
	{
		int cols = board[0].length;
		// The piece at 'from' becomes the current 'to'
		board[fromIndex / cols][fromIndex%cols] = board[toIndex / cols][toIndex%cols];
		// Then inverse what was at the toIndex, now the fromIndex
		board[toIndex / cols][toIndex%cols] = (byte) -board[toIndex / cols][toIndex%cols];
	}

	/**
	 * Find all valid moves. That is, if there's a TEAM WHITE piece to the U,D,L,R
	 * of a TEAM BLACK piece, then it is a valid move. Each move is stored as the
	 * pair {from, to} of indices of the form ROW*COLS + COL.
	 * @param board	: The board containing our rows and pieces
	 * @param player : Unused; the moves of the black pieces are always returned.
	 * @return	A list of {from, to} index pairs, one per valid move.
	 */
	static int[][] findMoves(byte[][] board, byte player) 
	{

		int cols = board[0].length;
		int moveListIndex = 0; // Keeps track of where the valid moves end

		// LEFT_PLAYER equals BLACK_PIECE, so these are the black pieces whatever player says.
		Piece[] blackPieces = findPieces(board, LEFT_PLAYER);
		int[] tempMove;

		// Each piece has at most 4 moves
		int[][] moveList = new int[blackPieces.length << 2][2];

		for (Piece blackPiece : blackPieces) {
			// If there's a white piece above, it can be captured
			if (blackPiece.row > 0 && board[blackPiece.row - 1][blackPiece.col] == WHITE_PIECE) 
			{
				tempMove = new int[2];

				// Set up the initial and resulting states of the move
				tempMove[0] = blackPiece.row * cols + blackPiece.col; // Initial state

				tempMove[1] = (blackPiece.row - 1) * cols + blackPiece.col; // Resulting state

				// Save the move and bump the index
				moveList[moveListIndex] = tempMove;
				moveListIndex++;
			}

			// If there's a white piece to the left, it can be captured
			if (blackPiece.col > 0 && board[blackPiece.row][blackPiece.col - 1] == WHITE_PIECE) {
				tempMove = new int[2];

				// Set up the initial and resulting states of the move
				tempMove[0] = blackPiece.row * cols + blackPiece.col; // Initial state

				tempMove[1] = blackPiece.row * cols + blackPiece.col - 1; // Resulting state

				// Save the move and bump the index
				moveList[moveListIndex] = tempMove;
				moveListIndex++;
			}

			// If there's a white piece below, it can be captured
			if (blackPiece.row < board.length - 1 && board[blackPiece.row + 1][blackPiece.col] == WHITE_PIECE) {
				tempMove = new int[2];

				// Set up the initial and resulting states of the move
				tempMove[0] = blackPiece.row * cols + blackPiece.col; // Initial state

				tempMove[1] = (blackPiece.row + 1) * cols + blackPiece.col; // Resulting state

				// Save the move and bump the index
				moveList[moveListIndex] = tempMove;
				moveListIndex++;
			}

			// If there's a white piece to the right, it can be captured
			if (blackPiece.col < board[0].length - 1 && board[blackPiece.row][blackPiece.col + 1] == WHITE_PIECE) {
				tempMove = new int[2];

				// Set up the initial and resulting states of the move
				tempMove[0] = blackPiece.row * cols + blackPiece.col; // Initial state

				tempMove[1] = blackPiece.row * cols + blackPiece.col + 1; // Resulting state

				// Save the move and bump the index
				moveList[moveListIndex] = tempMove;
				moveListIndex++;
			}
		}
		// The list is copied down to the number of moves actually found. A board with no captures
		// gives an empty array.
		int[][] finalMoveList = new int[moveListIndex][2];
		for (int copyIndex = 0; copyIndex < moveListIndex; copyIndex++) {
			finalMoveList[copyIndex][0] = moveList[copyIndex][0];
			finalMoveList[copyIndex][1] = moveList[copyIndex][1];
		}
		return finalMoveList;
	}

	/**
	 * Removes all excess columns and rows, only leaving the minimum amount of rows
	 * and columns necessary to represent the board.
	 * For example, the following 2d array
	 * 0000
	 * 0X00
	 * 00OO
	 * 
	 * Becomes 
	 * X00
	 * 0OO
	 * 
	 * @param	board	:	The board being looked at
	 * @return	The board stripped down to only contain data necessary to represent it
	 */
	public static byte[][] trimBoard(byte[][] board) 
	{
		byte[][] trimmed;
		int cols = board[0].length;
		int rows = board.length;

		// Highest and lowest rows that store the end of the data
		int row_low = rows;
		int row_high = 0;

		// Highest and lowest columns that store the end of the data
		int col_low = cols;
		int col_high = 0;

		// Locate the rows and columns with at least one piece in them
		for (int a = 0; a < rows; a++) {
			for (int b = 0; b < cols; b++) {
				// If something here
				if (board[a][b] != EMPTY_PIECE) {
					// If it's off the edge, mark it
					if (a < row_low) {
						row_low = a;
					} else if (a > row_high)
						row_high = a;

					if (b < col_low)
						col_low = b;
					else if (b > col_high)
						col_high = b;
				}
			}
		}

		// Populate trimmed with the correct number of rows
		trimmed = new byte[(row_high - row_low) + 1][(col_high - col_low) + 1];

		// Copy each column over (Row by Row)
		for (int a = 0; a < trimmed.length; a++)
			trimmed[a] = Arrays.copyOfRange(board[row_low + a], col_low, col_high + 1);

		// Now trimmed should be a list of rows with each row containing only
		// pieces lying along common columns
		return trimmed;
	}

    /**
     * Determines if the given input represents a Nim value (ups = 0).
     * @param value The value to test
     * @return true if yes, false if no
     */
    public static boolean isNimValue(short value)
    {
        if (value == -1)
            return false;

        // Only the ups field is checked. Any value with zero ups counts as a nim, whatever its
        // high byte holds.
        if ((value & (SIGN_BIT - 1)) > 0) // Has ups or downs
            return false;

        return true;
    }

    /**
     * Determines if the given input represents a zero value.
     * IE: 0, the first player is in a losing position.
     * @param value: The value to test again.
     * @return: True if yes, false if no.
     */
    public static boolean isZeroValue(short value)
    {
        if (value == 0)
            return true;
        else
            return false;
    }

    /**
     * Determines if the given value is a star (*).
     * No ups and a nim value of 1
     * @param value - The given value
     * @return true if yes it's a star, false otherwise
     */
    public static boolean isStar(short value)
    {
        if (value == -1)
            // No value to the thing!
            return false;

        // Both the ups and the nim must match exactly, so ^* and v* are not treated as stars.
        if (ClobberSolver.getUps(value) == 0 && (value >> 8) == 1)
            // Only deals with a star
            return true;
        else
            return false;
    }

    /**
     * Determines if the given state is winning for a given player.
     * @param value - The state to test
     * @param whoAmI - The player for whom we are testing
     * @return true if the state is a winning one for player 'whoAmI'
     */
    public static boolean isWinningFor(short value, byte whoAmI)
    {
        if (value == -1)
            // No value available
            return false;

        int ups = ClobberSolver.getUps(value);
        if (whoAmI == BLACK_PLAYER)
        {
            // Two or more ups always win for black
            if (ups > 1)
                return true;

            // One up wins unless it is ^*
            if (ups > 0
            &&(value >> 8) != 1)
                // Not a star value, so is a positive
                return true;
            else
                return false;
        }

        else if (whoAmI == WHITE_PIECE) // White token
        {
            // Two or more downs always win for white
            if (ups < -1)
                return true;

            // No downs is never a win for white
            if (ups >= 0)
                return false;

            // At this point, ups = -1, which wins unless it is v*
            if ((value >> 8) == 1)
                return false;
            else
                return true;
        }
        else // Invalid value
            return false;
    }

    /**
     * Adds two values together, returns a short representing the combined nim game.
     * Adds v2 to v1.
     * @param v1 - First value
     * @param v2 - Second value
     * @return The 16-bit sum of v1 and v2
     */
    public static short addValues(short v1, short v2)
    {
        if (v1 == -1 || v2 == -1)
            // return -1 if either is unknown
            return -1;

        // Add UPS together
        int ups = getUps(v1) + getUps(v2);

        // Take NIM XOR
        int nim = getNim(v1) ^ getNim(v2);

        // Use these to make a short
        return makeValue(ups,nim);
    }

    /**
     * Negates the evaluation provided by value, by saying that
     * -(UPS*) = DOWNS*
     * @param value: The input value to negate
     * @return result: The negated value
     */
    public static short negate(short value)
    {
        if (value == -1)
            return -1;
        
        // Negation flips only the ups. A nim is its own negative.
        return makeValue(-1*getUps(value), getNim(value));
    }

    /**
     * Only for use on non-composite values (single games).
     * @param value - The Short representation of the board
     * @return The textual representation of the value.
     */
    private static String formatValue(short value) 
    {
        if (value == -1)
            return "Value could not be calculated";
        
        int ups = getUps(value);
        int nim = getNim(value);

        //The case we're dealing with a zero value
        if (ups == 0 && nim == 0)
            return "0";

        String result = "";
        // The cases spell out up to two ups or downs. Larger counts print as a number with a
        // marker.
        switch (ups) {
            case -2:
                result += "vv"; // Support for vv
                break;
            case -1:
                result += "v"; // Support for v
                break;
            case 0:
				break;
			case 1:
				result += "^"; // Add a ^
				break;
			case 2:
				result += "^^"; // Support for ^^
				break;
			default:
				if (ups > 0)
					result += ups + ".^"; // Support for arbitrary UPS values
				else
					result += -ups + ".v"; // Support for arbitrary DOWNS values
		}

		// A "+" is added only when both an ups part and a nim part are printed.
		if (ups != 0 && nim != 0) {
			result += "+";
		}

		switch (nim) {
			case 0:
				// No nim part
				break;
			case 1:
				// Special printing for * cases
				result += "\u00e2\u02c6\u2014";
				break;
			default:
				// Any other value, such as *2
				result += "\u00e2\u02c6\u2014" + nim;
				break;
		}

		return result;
    }

    /**
     * Generates a base-3 hash of the board, one digit per square
     * (2 = white piece, 1 = black piece, 0 = empty).
     * @param board - The board to be hashed
     * @return The hash of the given input
     */
    public static int hashBoard(byte[][] board)
    {
        int rows = board.length;
        int cols = board[0].length;
        // An all-empty board hashes to 0. A board of any size can therefore share hash 0, so the
        // board's dimensions are needed to pick the right table.
        int hash = 0;

        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                if (board[y][x] == WHITE_PIECE) 
                    hash += STATE_WHITE*Math.pow(3, cols*y+x); // Set the location to white piece
                else if (board[y][x] == BLACK_PIECE) 
                    hash += STATE_BLACK*Math.pow(3, cols*y+x); // Set location to black piece
                else 
                    hash += STATE_EMPTY*Math.pow(3, cols*y+x); // Redundant, just for completeness
            }
        }
        return hash;
    }

    /**
     * Does the same thing as the normal hashing algorithm, except that it inverts
     * the white and black flags of the token on any single value.
     * @param board - The board to hash
     * @return The base-3 representation (0,1,2) of the flipped board.
     */
    private static int hashInvertedBoard(byte[][] board)
    {
        int rows = board.length;
        int cols = board[0].length;
        int hash = 0;
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // Reverses the white and black tokens
                if (board[y][x] == WHITE_PIECE) 
                    hash += STATE_BLACK*Math.pow(3, cols*y+x); // Instead, make it a black piece
                else if (board[y][x] == BLACK_PIECE) 
                    hash += STATE_WHITE*Math.pow(3, cols*y+x); // Instead, make it a white piece
                else 
                    hash += STATE_EMPTY*Math.pow(3, cols*y+x); // No piece here
            }
        }
        return hash;
    }

    /**
     * Hashes the given input with the order of its rows reversed (flipped upside down).
     * Such as
     * XOO
     * 00X
     * 
     * becomes:
     * 00X
     * XOO
     * 
     * and the hash value is returned
     * @param board - The input field
     * @return The integer hash of the flipped board
     */
    private static int hashMirrorVertical(byte[][] board)
    {
        int rows = board.length;
        int cols = board[0].length;
        int hash = 0;
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // Only the row order is reversed. The digit positions stay cols*y + x.
                if (board[rows-y-1][x] == WHITE_PIECE) 
                    hash += STATE_WHITE*Math.pow(3, cols*y+x); // Set the location to white piece
                else if (board[rows-y-1][x] == BLACK_PIECE) 
                    hash += STATE_BLACK*Math.pow(3, cols*y+x); // Set location to black piece
                else 
                    hash += STATE_EMPTY*Math.pow(3, cols*y+x); // Redundant, just for completeness
            }
        }
        return hash;
    }

    /**
     * Hashes the given input, reversing the order of the columns. E.g.,
     *  
     * XOO
     * 000
     * OOX
     * becomes:
     * OOX
     * 000
     * XOO
     * @param board The input to hash
     * @return the corresponding integer number
     */
    private static int hashMirrorHorizontal(byte[][] board)
    {
        int rows = board.length;
        int cols = board[0].length;
        int hash = 0;
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // Only the column order within each row is reversed.
                if (board[y][cols-x-1] == WHITE_PIECE) 
                    hash += STATE_WHITE*Math.pow(3, cols*y+x); // Set the location to white piece
                else if (board[y][cols-x-1] == BLACK_PIECE) 
                    hash += STATE_BLACK*Math.pow(3, cols*y+x); // Set location to black piece
                else 
                    hash += STATE_EMPTY*Math.pow(3, cols*y+x); // Redundant, just for completeness
            }
        }
        return hash;
    }

    /**
     * Calculates the hash of the board rotated by 90 degrees
     * (rows and columns swap).
     * @param board - The board to hash
     * @return The integer hash of the board
     */
    private static int hashRotate(byte[][] board)
    {
        // The names are swapped on purpose. The hash is laid out for the rotated shape, with
        // original columns as rows.
        int rows = board[0].length; // Rows of the rotated board
        int cols = board.length; // Columns of the rotated board
        int hash = 0;
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // Rotated square (y, x) is read from original square (cols - x - 1, y). Here cols
                // is the original row count, so the rotated board has board[0].length rows and
                // board.length columns.
                if (board[cols-x-1][y] == WHITE_PIECE) 
                    // Rotated (y, x) comes from original (cols - x - 1, y)
                    hash += STATE_WHITE*Math.pow(3, (y*cols+x)); // Set the location to white piece
                else if (board[cols-x-1][y] == BLACK_PIECE) 
                    hash += STATE_BLACK*Math.pow(3, (y*cols+x)); // Set the location to black piece
                else
                    // Redundant, just for completeness
                    hash += STATE_EMPTY*Math.pow(3, (y*cols+x)); 
            }
        }
        return hash;
    }

    /**
     * Rotates a given board by 180 degrees and returns its hash.
     * @param board - The input field
     * @return The integer hash of the rotated field
     */
    private static int hashRotate180(byte[][] board)
    {
        // Rotate 180 degrees
        int rows = board.length; // X = row #
        int cols = board[0].length; // Y = col #
        int hash = 0;
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // Each square takes its digit from the point reflected through the centre, so the
                // board keeps its shape.
                if (board[rows-y-1][cols-x-1] == WHITE_PIECE) 
                    hash += STATE_WHITE*Math.pow(3, cols*y+x); // Set the location to white piece
                else if (board[rows-y-1][cols-x-1] == BLACK_PIECE) 
                    hash += STATE_BLACK*Math.pow(3, cols*y+x); // Set location to black piece
                else 
                    hash += STATE_EMPTY*Math.pow(3, cols*y+x); // Redundant, just for completeness
            }
        }
        return hash;
    }

    /**
     * Calculates the hash value corresponding to rotating the board by 90 degrees
     * in the other direction than hashRotate.
     * @param board - The given field
     * @return The integer value of the hash
     */
    private static int hashRotateOther(byte[][] board)
    {
        int rows = board[0].length;
        int cols = board.length;
        int hash = 0;
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // Rotated square (y, x) is read from original square (x, rows - y - 1). This turns
                // the board the opposite way from hashRotate.
                if (board[x][rows-y-1] == WHITE_PIECE) 
                    hash += STATE_WHITE*Math.pow(3, cols*y+x); // Set the location to white piece  
                else if (board[x][rows-y-1] == BLACK_PIECE) 
                    hash += STATE_BLACK*Math.pow(3, cols*y+x); // Set location to black piece
                else 
                    hash += STATE_EMPTY*Math.pow(3, cols*y+x); // Redundant, just for completeness
            }
        }
        return hash;
    }

    /**
     * Returns a 2D byte array representing a given ROW x COL board based on the entered key
     * in base 3 form, i.e. from a hash.
     * @param key: The integer hash value of the input
     * @param M: Number of rows to place into the 2D array
     * @param N: Number of columns to place into the 2D array
     * @return A 2D byte array represented by the input
     */
    private static byte[][] boardFromHash(int key, int M, int N)
    {
        byte[][] currentBoard = new byte[M][N];
        // Integer.toString gives the most significant base-3 digit first. The padding below brings
        // it to exactly M*N characters, and charAt(row*N + col) then reads them left to right.
        String base_3_key = Integer.toString(key, 3);
        // Example: key 7 in base 3 is "21". For a 1x3 board keyLength is 1, so the string becomes
        // "021".
        int keyLength = M*N - base_3_key.length();
        for (int a = 0;a < keyLength;a++)
        {
            base_3_key = "0" + base_3_key; // For all of the empty spaces
        }
        // The digit characters come from Character.forDigit, so they compare directly with what
        // Integer.toString(key, 3) produces. Any character that is neither '2' nor '1' becomes an
        // empty square.
        char whiteDigit = Character.forDigit(STATE_WHITE, 3); // Digit 2 is a white token
        char blackDigit = Character.forDigit(STATE_BLACK, 3); // Digit 1 is a black token
        for (int row = 0;row < M;row++)
        {
            for (int col = 0;col < N;col++)
            {
                char c = base_3_key.charAt(row*N + col); // Grab the digit for this square
                if (c == whiteDigit)
                {
                    currentBoard[row][col] = WHITE_PIECE;
                }
                else if (c == blackDigit)
                {
                    currentBoard[row][col] = BLACK_PIECE;
                }
                else
                {
                    currentBoard[row][col] = EMPTY_PIECE;
                }
            }
        }
        return currentBoard;
    }

    /**
     * Rotates a given board by 90 degrees, swapping its rows and columns.
     * @param board - The board to rotate
     * @return The rotated board in a 2D array format
     */
    private static byte[][] rotateLeft(byte[][] board)
    {
        // Rows become columns and vice versa
        byte[][] rotated = new byte[board[0].length][board.length];
        // Cell (i, j) takes board[rows - j - 1][i]. The result has board[0].length rows.
        for (int i = 0;i<rotated.length;i++)
        {
            for (int j = 0;j<rotated[0].length;j++)
            {
                // Rotates the board
                rotated[i][j] = board[rotated[0].length - j - 1][i];
            }
        }
        return rotated;
    }

    /**
     * Rotates a given board by 180 degrees
     * @param board - The board to rotate
     * @return The rotated 2D array of the board
     */
    private static byte[][] rotate180(byte[][] board)
    {
        // Rows and columns keep their sizes
        byte[][] rotated = new byte[board.length][board[0].length];
        for (int i = 0;i<rotated.length;i++)
        {
            for (int j = 0;j<rotated[0].length;j++)
            {
                // Rotates the board
                rotated[i][j] = board[rotated.length - i - 1][rotated[0].length - j - 1];
            }
        }
        return rotated;
    }

    /**
     * Rotates a given board by 90 degrees in the other direction than rotateLeft.
     * Swaps the rows and columns and returns a 2D array of the result
     * @param board - The field to rotate
     * @return The rotated 2D array of the board field
     */
    private static byte[][] rotateRight(byte[][] board)
    {
        // Rows become columns and vice versa
        byte[][] rotated = new byte[board[0].length][board.length];
        for (int i = 0;i<rotated.length;i++)
        {
            for (int j = 0;j<rotated[0].length;j++)
            {
                // Rotates the board
                rotated[i][j] = board[j][rotated.length - i - 1];
            }
        }
        return rotated;
    }

    /**
     * Inverts the colors of the board like below
     * 0X0 -> 0O0
     * @param board - The given board to invert
     * @return The inverted 2D array of the board field
     */
    private static byte[][] invertBoard(byte[][] board)
    {
        // The -1's become 1, and vice versa
        byte[][] inverse = new byte[board.length][board[0].length];
        // The colours swap and empty squares stay empty. The original board is not changed.
        for (int i = 0;i<board.length;i++)
        {
            for (int j = 0;j<board[0].length;j++)
            {
                if (board[i][j] == WHITE_PIECE)
                {
                    inverse[i][j] = BLACK_PIECE;
                }
                else if (board[i][j] == BLACK_PIECE)
                {
                    inverse[i][j] = WHITE_PIECE;
                }
                else
                {
                    inverse[i][j] = EMPTY_PIECE;
                }
            }
        }
        return inverse;
    }

    /**
     * Reverses the order of the rows of a given board (flips it upside down).
     * @param board - The given board to mirror
     * @return The mirrored 2D array of the board field
     */
    private static byte[][] mirrorBoard(byte[][] board)
    {
        byte[][] mirror = new byte[board.length][board[0].length];
        for (int i = 0;i<mirror.length;i++)
        {
            for (int j = 0;j<mirror[0].length;j++)
            {
                // Only the row order is reversed.
                mirror[i][j] = board[mirror.length - i - 1][j];
            }
        }
        return mirror;
    }

    /**
     * Prints the given board, one row per line.
     * @param board - The board to print
     */
    private static void printBoard(byte[][] board)
    {
        for (int x = 0;x<board.length;x++)
        {
            System.out.println(Arrays.toString(board[x]));
        }
        System.out.println();
    }
}
