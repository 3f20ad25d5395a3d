/*
 * Scores a Board3 position as one weighted sum. Each side gets a group score built from spread,
 * center of mass, square values, 2x2 constructs, adjacent pairs and bounding-box area, and that
 * score is cached by the side's hash. Line mobility, an edge term and a last-turn term are then
 * added. Mobility is read from byte tables indexed by a line's two 8-bit occupancy masks; the
 * static initializer loads these from the serialized file ExpMobilityBitmap, or builds them by
 * generating moves on a one-row board and saves them. The initializer also fills the pair tables
 * used for connections and edge scoring, so every table exists before the first evaluate call.
 */
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LoaMobilityEvaluator extends MobilityEvaluator {
	//Caches the group scores of each side by hash
	private TranspositionTable scoreCache = new TranspositionTable();

	/**
	 * Two table sets: [0][k][code] packs both sides' move counts and [1][k][code] holds the net
	 * weighted move score. Set k is built for lines of k+2 cells and has 1 << (k+10) entries.
	 */
	private static byte[][][] bitmaps;

	/**
	 * For each 8-bit mask, the number of neighbouring bit pairs that are both set; for example,
	 * 0b111 gives 2.
	 */
	private static byte[] bitCounts;

	/**
	 * Diagonal indexes 8 down to 13 are read with table 13 - index, so index 13 uses the 2-cell
	 * table and index 8 the 7-cell table.
	 */
	private static final int HIGH_LINE_INDEX = 13;
	/**
	 * Alias of bitmaps[1], the net weighted mobility by line length.
	 */
	private static byte[][] mobilityTable2;

	/**
	 * Table for full 8-cell lines, bitmaps[1][EDGE_INDEX].
	 */
	private static byte[] edgeMobility;

	//Edge
	private static byte[][] pairCounts;

	private static final int LARGE_CONSTRUCT_BONUS = 150;
	private static final int SMALL_CONSTRUCT_BONUS = 75;
	private static final int MOBILITY_SCALE = 30;
	private static final int SEARCH_RADIUS = 2; // for construct
	private static final int SEARCH_RADIUS_AHEAD = 2; // for construct
	private static final int SEARCH_OFFSET_END = 0; // for construct
	/**
	 * Table index 6 is the one built for 8-cell lines.
	 */
	private static final int EDGE_INDEX = 6;

	/**
	 * Numerator of the spread score; an average distance d becomes 10000 / (d + 1).
	 */
	private static final int DISTANCE_SCALE = 10000;
	private static final int BYTE_MASK = 255; // only 8 lower bits used

	// Positional value of each square
	private static final int[] squareValues = {
			-80, -25, -20, -20, -20, -20, -25, -80,
			-25, 10, 10, 10, 10, 10, 10, -25,
			-20, 10, 25, 25, 25, 25, 10, -20,
			-20, 10, 25, 50, 50, 25, 10, -20,
			-20, 10, 25, 50, 50, 25, 10, -20,
			-20, 10, 25, 25, 25, 25, 10, -20,
			-25, 10, 10, 10, 10, 10, 10, -25,
			-80, -25, -20, -20, -20, -20, -25, -80
	};

	static {
		// Start time for the table build; the elapsed time is logged once pairCounts and bitCounts
		// are filled.
		long time1 = System.currentTimeMillis();

		// pairCounts[lo][hi] scores each stone of mask lo against the three cells in mask hi that
		// sit beside it (i-1, i, i+1).
		pairCounts = new byte[1 << 8][1 << 8];
		bitCounts = new byte[1 << 8];

		for (int lo = 1 << 8; --lo >= 0; ) {
			for (int hi = 1 << 8; --hi >= 0; ) {
				for (int i = 0; i < 8; ++i) {
					if (((lo >> i) & 1) == 1) {
						int counter = 0;
						// A neighbour beyond either end of the line counts as present, so end
						// stones start with one.
						if (i == 0 || ((hi >> (i - 1)) & 1) == 1)
							++counter;
						if (((hi >> i) & 1) == 1)
							++counter;
						if (i == 7 || ((hi >> (i + 1)) & 1) == 1)
							++counter;

						// One covered neighbour adds 1 only at bit 1 or 6 when the outer neighbour
						// is empty; two add 3 in that case, else 2; three add 4. For example, lo
						// bit 0 with hi bits 0 clear and 1 set gives counter 2, which adds 2.
						switch (counter) {
							case 1:
								if ((i == 1 && ((hi >> (i - 1)) & 1) == 0) ||
										(i == 6 && ((hi >> (i + 1)) & 1) == 0))
									pairCounts[lo][hi]++;
								else
									pairCounts[lo][hi] = (byte) pairCounts[lo][hi];
								break;
							case 2:
								if ((i == 1 && ((hi >> (i - 1)) & 1) == 0) ||
										(i == 6 && ((hi >> (i + 1)) & 1) == 0))
									pairCounts[lo][hi] += 3;
								else
									pairCounts[lo][hi] += 2;
								break;
							case 3:
								pairCounts[lo][hi] += 4;
								break;
						}
					}
				}
			}
			// Counts the neighbouring pairs in lo for bitCounts.
			for (int i = 0; i < 7; ++i)
				if (((lo >> i) & 1) == 1 && ((lo >> (i + 1)) & 1) == 1) {
					++bitCounts[lo];
				}
		}

		Log.print("Time: " + (System.currentTimeMillis() - time1));
		String fileString = "ExpMobilityBitmap";

		loadOrBuild:
		{
			// Try-with-resources closes both streams even if readObject fails.
			try (FileInputStream fileIn = new FileInputStream(fileString);
					ObjectInputStream get = new ObjectInputStream(new BufferedInputStream(fileIn))) {
				bitmaps = (byte[][][]) get.readObject();
				get.close();
				// Only a file whose second table set has 7 lengths is accepted; otherwise control
				// falls through to rebuilding the tables, just as it does after any caught
				// exception.
				if (bitmaps[1].length == 7) {
					mobilityTable2 = bitmaps[1];
					edgeMobility = bitmaps[1][EDGE_INDEX];
					Log.print(fileString);
					break loadOrBuild;
				}
			} catch (IOException e) {
				Log.print("No Bitmap");
			} catch (SecurityException e) {
				Log.print("Beveiling");
			} catch(ClassNotFoundException e){
				Log.print("Couldn't find the class");
			}
			Log.print(fileString);
			WeightedGenerator m_gen = new WeightedGenerator();
			// Line length L gets 1 << (L+9) entries, from 1024 for L=1 to 65536 for L=7, enough
			// for both masks once fillTable limits them to L+1 bits.
			bitmaps = new byte[2][7][];
			for (int side = 0; side < 2; ++side) {
				for (int length = 1; length < 8; ++length) {
					bitmaps[side][length - 1] = new byte[1 << (length + 9)];
				}
			}
			// Set to 8x8 before the scratch board is built; only row 0 is filled.
			Board3.setDimensions(8, 8);
			Board3 m_board = new Board3(new WeightedGenerator(), new LoaGame());
			int count = 1 << 16;
			// Each code puts one side's mask in the low 8 bits and the other side's in the high 8
			// bits.
			for (int code = 0; code < count; ++code) {
				m_board.clearCells();
				int col;
				for (col = 0; col < 8; ++col) {
					// A cell claimed by both masks is impossible, so col is set to 100 to skip
					// this code.
					if (((code >> col) & 1) == 1 && ((code >> (col + 8)) & 1) == 1) {
						col = 100;
						break;
					}
					m_board.cells[0][col] = Board3.pieceAt(code, col, 8);
				}
				if (col >= 100)
					continue;
				m_board.reset(1);
				// Codes with 8 or more stones are skipped, leaving their entries at 0.
				if (m_board.plusPieceCount + m_board.minusPieceCount >= 8)
					continue;
				// Both sides are generated on the same board, so each code's entries hold both
				// sides' results.
				fillTable(m_gen.generateMoves(m_board, 1), code, 1);
				fillTable(m_gen.generateMoves(m_board, -1), code, -1);
			}

			mobilityTable2 = bitmaps[1];
			edgeMobility = bitmaps[1][EDGE_INDEX];
			// A failed save is only logged; the tables just built stay in use.
			try (FileOutputStream fileOut = new FileOutputStream(fileString);
					ObjectOutputStream put = new ObjectOutputStream(fileOut)) {
				put.writeObject(bitmaps);
				put.close();
			} catch (IOException e) {
				Log.print("Save problem");
			} catch(SecurityException e){
				Log.print("Beveiling");
			}
		}
	}

	public LoaMobilityEvaluator() {
		// Nine weights; features gets the same length so each feature slot matches the weight with
		// the same index.
		weights = new double[]{
				.29800,        //compactness
				-18.78300,    //center
				8.40300,        //square values
				.59400,        //constructs
				1.376,                //mobility
				1.572,                //edge
				1.9,                //last turn
				17.496,            //connections
				9.448, //area
		};
		features = new double[weights.length];
	}

	@Override
	public final int evaluate(Board3 board, int lastturn) {
		//Reset the per-call feature scores
		features[0] = 0d;
		features[1] = 0d;
		features[2] = 0d;
		features[3] = 0d;
		features[7] = 0d;
		features[8] = 0d;
		//Blue part
		int staticValue_B =scoreCache.lookup(board.hashSide1);
		// 11111111 is the value this code treats as a cache miss. Any other value is used as the
		// side's stored group score. tracing bypasses the cache.
		if(tracing || staticValue_B ==11111111){
			staticValue_B = evaluateGroup(board, board.plusPieces, board.plusPieceCount, 1);
			scoreCache.store(board.hashSide1, staticValue_B);
		}

		//Red part
		int staticValue_R = scoreCache.lookup(board.hashSide2);
		if(tracing || staticValue_R ==11111111){
			staticValue_R = evaluateGroup(board, board.minusPieces, board.minusPieceCount, -1);
			scoreCache.store(board.hashSide2, staticValue_R);
		}
		//For the mobility, the outer rows and columns count half
		//Mobility of lines
		int mobility = edgeMobility[board.rowBits[0]] / 2 + edgeMobility[board.colBits[0]] / 2 + edgeMobility[board.diagBits[0]];
		// For index 1..6, antiDiagBits[index] uses table index-1 (a line of index+1 cells) and
		// diagBits[index] uses table 6-index (a line of 8-index cells).
		for (int index = 7; --index > 0; )
			mobility += edgeMobility[board.rowBits[index]] + edgeMobility[board.colBits[index]] + mobilityTable2[index - 1][board.antiDiagBits[index]] + mobilityTable2[6 - index][board.diagBits[index]];
		mobility += edgeMobility[board.rowBits[7]] / 2 + edgeMobility[board.colBits[7]] / 2 + edgeMobility[board.antiDiagBits[7]];

		// For example, index 13 reads table 0 (2 cells) and index 8 reads table 5 (7 cells).
		for (int index = HIGH_LINE_INDEX; index >= 8; --index)
			mobility += mobilityTable2[HIGH_LINE_INDEX - index][board.antiDiagBits[index]] + mobilityTable2[HIGH_LINE_INDEX - index][board.diagBits[index]];

		features[4] = MOBILITY_SCALE * (mobility);


		//Edge State
		features[5] = 40*(edgeScore(board.rowBits) + edgeScore(board.colBits));

		// Adds -100 per unit of lastturn before weighting.
		features[6] = lastturn*-100;

		//We combine the scores to a final value
		final int staticValue_Total = staticValue_B - staticValue_R;
		// The group scores are already weighted and not signed by side, so red's is subtracted.
		// Only features 4-6 are weighted here.
		return (int) (staticValue_Total + weights[4] * features[4] + weights[5] * features[5] + weights[6] * features[6] + Game.scoreOffset()
				);
	}

	@Override
	public final int score(Board3 board, int lastturn) {
		// Same value as evaluate; no extra work is done.
		return evaluate(board, lastturn);
	}

	//Evaluates the score based on the positions of the pieces
	private int evaluateGroup(final Board3 board, final Piece[] pieces, final int pieceCount, final int side) {
		//Gem is the center of mass of the side's own pieces

		double Avg_Distance =0.0, Avg_SPerc=0.0, Avg_SCenter=0.0, Avg_Capture=0.0, Avg_Area, Gem_row, Gem_col;
		// Sum of construct bonuses found near the center of mass.
		int Num_Constrct = 0;
		byte[][] space = board.cells;
		if (side == 1) {
			// Needs pieceCount >= 1: the averages divide by it, and pieces[0] seeds the bounding
			// box.
			Gem_row = (0.0d) + board.plusRowSum / (double) pieceCount;
			Gem_col = (0.0d) + board.plusColSum / (double) pieceCount;
		} else {
			Gem_row = (0.0d) + board.minusRowSum / (double) pieceCount;
			Gem_col = (0.0d) + board.minusColSum / (double) pieceCount;
		}

		for (int index = pieceCount; --index >= 0; )
			Avg_SCenter += squareValues[pieces[index].index];
		// Mean of squareValues over the side's pieces, indexed by each piece's 0..63 square index.
		Avg_SCenter /= pieceCount;

		// Starts at 1, so a fully compact group still averages above zero.
		Avg_Distance = 1;
		// The box spans ceil(g-2) to ceil(g); for example, a row mean of 3.4 gives rows 2 to 4.
		int begin_row = (int) Math.ceil(Gem_row - SEARCH_RADIUS);
		int end_row = (int) Math.ceil(Gem_row + SEARCH_OFFSET_END);
		int begin_col = (int) Math.ceil(Gem_col - SEARCH_RADIUS);
		int end_col = (int) Math.ceil(Gem_col + SEARCH_OFFSET_END);
		// Because both bounds start from a real piece, the else-if is enough: a row above Hi_Row
		// cannot also be below Low_Row.
		int Hi_Row=pieces[0].row, Low_Row=Hi_Row, Hi_Col=pieces[0].col, Low_Col=Hi_Col;
		for (int index = pieceCount; --index >= 0; ) {
			int row = pieces[index].row;
			int col = pieces[index].col;
			final double difrow = Math.abs(row - Gem_row);
			final double difcol = Math.abs(col - Gem_col);

			//Counting the Separation:
			if(row > Hi_Row)
				Hi_Row = row;
			else if(row < Low_Row)
				Low_Row = row;

			if(col > Hi_Col)
				Hi_Col = col;
			else if(col < Low_Col)
				Low_Col = col;

			// Chebyshev distance from the center of mass minus 1; only values above 1 are added,
			// so pieces within two squares cost nothing.
			double distance = difrow > difcol? difrow -1 : difcol - 1;
			if(distance > 1)
				Avg_Distance += distance;

			// row < 7 keeps row+1 on the board for the checks below.
			if (row >= begin_row && row <= end_row && col >= begin_col && row < 7) {
				// col < 7 keeps col+1 on the board. A 2x2 block with 3 own stones earns the small
				// bonus and one with 4 earns the large bonus.
				if (col <= end_col && col < 7) {
					// Now we know it's in center of mass box, and doesn't get
					// out of bounds
					int counter = 0;
					if (space[row][col] == side)
						++counter;

					if (space[row][col + 1] == side)
						++counter;

					if (space[row + 1][col] == side)
						++counter;

					if (space[row + 1][col + 1] == side)
						++counter;

					if (counter > 2)
						if (counter == 3)
							Num_Constrct += SMALL_CONSTRUCT_BONUS;
						else
							Num_Constrct += LARGE_CONSTRUCT_BONUS;
				}

				// Three own stones at (row,col), (row+1,col) and (row+1,col-1), with (row,col-1)
				// not own, earn the small bonus.
				if (col > 0 && col - 1 >= begin_col && col - 1 <= end_col
						&& space[row][col] == side && space[row + 1][col] == side
						&& space[row][col - 1] != side
						&& space[row + 1][col - 1] == side)
					// L-noordwestelijke kattenkop
					Num_Constrct += SMALL_CONSTRUCT_BONUS;
			}
		}
		// Above 9 pieces, pieceCount-9 is taken off the summed distance before averaging.
		if(pieceCount > 9) Avg_Distance = (Avg_Distance - (pieceCount - 9))/pieceCount ;
		else Avg_Distance /= pieceCount;

		// For example, 4 close pieces give 1/4 = 0.25 and 10000/1.25 = 8000.
		Avg_Distance = DISTANCE_SCALE *(1/(Avg_Distance + 1)) ;

		// The center of mass (3.5,3.5) gives 8*12.25 = 98 and a corner (0,0) gives -98.
		Avg_SPerc = 8 * ((3.5 * 3.5) - (3.5- Gem_row) * (3.5- Gem_row) - (3.5- Gem_col) * (3.5- Gem_col));


		Avg_Capture = countStones(board, side);
		// Adjacent own pairs per piece, times 50.
		Avg_Capture = (50*Avg_Capture)/pieceCount ;

		// 1280 over the bounding-box area; for example, a 3x4 box gives about 106.7 and a single
		// piece gives 1280.
		Avg_Area = (double) (32*40) / ((1 + Hi_Row-Low_Row) * (1 + Hi_Col-Low_Col));

		// Features carry the side sign so blue and red add up as a difference.
		features[0] += side * Avg_Distance;
		features[1] += side * Avg_SPerc;
		features[2] += side * Avg_SCenter;
		features[3] += side * Num_Constrct;
		features[7] += side * Avg_Capture;
		features[8] += side * Avg_Area;

		// Weighted sum, truncated to int; this is the value the cache stores.
		return (int) (weights[0] * Avg_Distance + weights[1] * Avg_SPerc + weights[2] * Avg_SCenter + weights[3]
				* Num_Constrct + weights[7]*Avg_Capture+ weights[8]*Avg_Area);
	}

	/**
	 * Computes the same line mobility as evaluate, already scaled by MOBILITY_SCALE.
	 */
	private static double mobility(final Board3 board) {
		//Mobility of lines
		int mobility = edgeMobility[board.rowBits[0]] / 2 +
				edgeMobility[board.colBits[0]] / 2 + edgeMobility[board.diagBits[0]];
		for (int index = 7; --index > 0; )
			mobility += edgeMobility[board.rowBits[index]] +
					edgeMobility[board.colBits[index]] +
					mobilityTable2[index - 1][board.antiDiagBits[index]] + mobilityTable2[6 - index][board.diagBits[index]];
		mobility += edgeMobility[board.rowBits[7]] / 2
				+ edgeMobility[board.colBits[7]] / 2 + edgeMobility[board.antiDiagBits[7]];

		// Higher diagonals
		for (int index = HIGH_LINE_INDEX; index >= 8; --index)
			mobility += mobilityTable2[HIGH_LINE_INDEX - index][board.antiDiagBits[index]]
					+ mobilityTable2[HIGH_LINE_INDEX - index][board.diagBits[index]];

		//Return scaled
		return mobility * MOBILITY_SCALE;
	}

	private static int countStones(final Board3 board, final int side) {
		// The plus side is read from the low byte of each line mask and the minus side from the
		// high byte.
		final int shift = side < 0 ? 8 : 0;
		final int[] Horizontal_Bit_Lines = board.rowBits, Vertical_Bit_Lines = board.colBits;
		final int[] SWNE_Bit_Lines = board.antiDiagBits, SENW_Bit_Lines = board.diagBits;
		// Each adjacent pair of own stones along a row, column or diagonal counts once;
		// diagBits[7] and antiDiagBits[0] are not read.
		int con = bitCounts[(Horizontal_Bit_Lines[0] >> shift) & BYTE_MASK] + bitCounts[(Vertical_Bit_Lines[0] >> shift) & BYTE_MASK]
				+ bitCounts[(SENW_Bit_Lines[0] >> shift) & BYTE_MASK];
		for (int i = 7; --i > 0; ) {
			con += bitCounts[(Horizontal_Bit_Lines[i] >> shift) & BYTE_MASK] + bitCounts[(Vertical_Bit_Lines[i] >> shift) & BYTE_MASK]
					+ bitCounts[(SWNE_Bit_Lines[i] >> shift) & BYTE_MASK] + bitCounts[(SENW_Bit_Lines[i] >> shift) & BYTE_MASK];
		}
		con += bitCounts[(Horizontal_Bit_Lines[7] >> shift) & BYTE_MASK] + bitCounts[(Vertical_Bit_Lines[7] >> shift) & BYTE_MASK]
				+ bitCounts[(SWNE_Bit_Lines[7] >> shift) & BYTE_MASK];
		for (int i = HIGH_LINE_INDEX; i >= 8; --i) {
			con += bitCounts[(SWNE_Bit_Lines[i] >> shift) & BYTE_MASK] + bitCounts[(SENW_Bit_Lines[i] >> shift) & BYTE_MASK];
		}
		return con;
	}

	/**
	 * For each table k (a line of k+2 cells), counts the moves in row 0 that start and end in row
	 * 0 and land within the line.
	 */
	private static void fillTable(Move2 moves, int code, int side) {
		for (int index = 0; index < 7; ++index) {
			int teller = 0, capteller = 0;
			int b_stones = code % (1 << 8);
			int r_stones = code >> 8;
			// Both masks must fit in k+2 bits, which keeps code below the table size 1 << (k+10).
			if (b_stones >= (1 << (index + 2)) || r_stones >= (1 << (index + 2)))
				continue;
			for (Move2 move = moves; move != null; move = move.next) {
				if (move.fromRow != 0 || move.toRow != 0 || move.toCol > index + 1)
					continue;
				// teller counts moves; capteller weights them: 1 for an empty end cell, 2 for an
				// empty inner cell, 2 for an occupied end cell, 4 for an occupied inner cell.
				++teller;
				++capteller;
				if (((b_stones >> move.toCol) & 1) == 1 || ((r_stones >> move.toCol) & 1) == 1) {
					++capteller;
					if (move.toCol > 0 && move.toCol < index + 1)
						capteller += 2;
				} else if (move.toCol > 0 && move.toCol < index + 1)
					++capteller;
			}

			//The plus side's move count goes in the low bits, the minus side's is shifted by 3
			if (side > 0)
				bitmaps[0][index][code] ^= (teller);
			else
				bitmaps[0][index][code] ^= (teller << 3);
			// Plus adds and minus subtracts, so the entry is the net weighted mobility for the
			// code.
			bitmaps[1][index][code] += side * capteller;
		}
	}

	//Weighs the pieces on the two outer lines at each end against each other
    private static int edgeScore(final int[] Bit_Lines) {
		return pairCounts[Bit_Lines[0]>> 8][Bit_Lines[1] & BYTE_MASK] + pairCounts[Bit_Lines[7] >> 8][Bit_Lines[6] & BYTE_MASK]
				- pairCounts[Bit_Lines[0] & BYTE_MASK][Bit_Lines[1] >> 8] - pairCounts[Bit_Lines[7] & BYTE_MASK][Bit_Lines[6] >> 8];
	}

	/**
	 * Builds the same pair, count and mobility tables as the static initializer, with the same
	 * file load and save. Here a successful load returns early and the streams are closed by
	 * explicit close calls.
	 */
	private static void initTable() {
		long time1 = System.currentTimeMillis();

		pairCounts = new byte[1 << 8][1 << 8];
		bitCounts = new byte[1 << 8];

		for (int lo = 1 << 8; --lo >= 0; ) {
			for (int hi = 1 << 8; --hi >= 0; ) {
				for (int i = 0; i < 8; ++i) {
					if (((lo >> i) & 1) == 1) {
						int counter = 0;
						if (i == 0 || ((hi >> (i - 1)) & 1) == 1)
							++counter;
						if (((hi >> i) & 1) == 1)
							++counter;
						if (i == 7 || ((hi >> (i + 1)) & 1) == 1)
							++counter;

						switch (counter) {
							case 1:
								if ((i == 1 && ((hi >> (i - 1)) & 1) == 0) ||
										(i == 6 && ((hi >> (i + 1)) & 1) == 0))
									pairCounts[lo][hi]++;
								else
									pairCounts[lo][hi] = (byte) pairCounts[lo][hi];
								break;
							case 2:
								if ((i == 1 && ((hi >> (i - 1)) & 1) == 0) ||
										(i == 6 && ((hi >> (i + 1)) & 1) == 0))
									pairCounts[lo][hi] += 3;
								else
									pairCounts[lo][hi] += 2;
								break;
							case 3:
								pairCounts[lo][hi] += 4;
								break;
						}
					}
				}
			}
			for (int i = 0; i < 7; ++i)
				if (((lo >> i) & 1) == 1 && ((lo >> (i + 1)) & 1) == 1) {
					++bitCounts[lo];
				}
		}

		Log.print("Time: " + (System.currentTimeMillis() - time1));
		String fileString = "ExpMobilityBitmap";

		try {
			ObjectInputStream get = new ObjectInputStream(new BufferedInputStream(
					new FileInputStream(fileString)));
			bitmaps = (byte[][][]) get.readObject();
			get.close();
			// A file whose table set does not have 7 lengths leads to a rebuild, just as a caught
			// exception does.
			if (bitmaps[1].length == 7) {
				mobilityTable2 = bitmaps[1];
				edgeMobility = bitmaps[1][EDGE_INDEX];
				Log.print(fileString);
				return;
			}
		} catch (IOException e) {
			Log.print("No Bitmap");
		} catch (SecurityException e) {
			Log.print("Beveiling");
		} catch(ClassNotFoundException e){
			Log.print("Couldn't find the class");
		}
		Log.print(fileString);
		WeightedGenerator m_gen = new WeightedGenerator();
		bitmaps = new byte[2][7][];
		for (int side = 0; side < 2; ++side) {
			for (int length = 1; length < 8; ++length) {
				bitmaps[side][length - 1] = new byte[1 << (length + 9)];
			}
		}
		Board3.setDimensions(8, 8);
		Board3 m_board = new Board3(new WeightedGenerator(), new LoaGame());
		int count = 1 << 16;
		for (int code = 0; code < count; ++code) {
			m_board.clearCells();
			int col;
			for (col = 0; col < 8; ++col) {
				if (((code >> col) & 1) == 1 && ((code >> (col + 8)) & 1) == 1) {
					col = 100;
					break;
				}
				m_board.cells[0][col] = Board3.pieceAt(code, col, 8);
			}
			if (col >= 100)
				continue;
			m_board.reset(1);
			// Codes with 8 or more stones keep zero entries.
			if (m_board.plusPieceCount + m_board.minusPieceCount >= 8)
				continue;

			fillTable(m_gen.generateMoves(m_board, 1), code, 1);
			fillTable(m_gen.generateMoves(m_board, -1), code, -1);
		}

		mobilityTable2 = bitmaps[1];
		edgeMobility = bitmaps[1][EDGE_INDEX];
		try {
			ObjectOutputStream put = new ObjectOutputStream(new FileOutputStream(fileString));
			put.writeObject(bitmaps);
			put.close();
		} catch (IOException e) {
			Log.print("Save problem");
		} catch(SecurityException e){
			Log.print("Beveiling");
		}
	}
}
