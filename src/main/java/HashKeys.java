/*
 * Builds Zobrist hashes for board positions and keeps a two-way table of packed search entries.
 * The random keys come from a fixed seed, so every run and every regeneration produces the same
 * keys. The static methods XOR one key per occupied cell plus a side key, taking cells from piece
 * lists, byte grids, bitboards or mirrored and rotated coordinates. An instance splits its arrays
 * into two banks of size slots. store and probe use hashValue & mask for the first slot and that
 * index plus size for the second, and treat the bits above bit 18 as a lock.
 */
import java.util.Random;

public final class HashKeys {

	private static int NONE = 0;
	private static int BLACK = 2;
	private static int WHITE = 1;

	private static long[] ZOBRIST_KEYS = new long[1025];
	private final HashEntry emptyEntry = new HashEntry(0L, -1.0, -8, new Move2());
	/**
	 * Each hit refills and returns this same object, so its contents change on the next successful
	 * probe.
	 */
	private final HashEntry probeEntry = new HashEntry(0L, -1.0, -8, new Move2());
	private long[] scores;
	private long[] keys;
	private final int size;
	private final int mask;
	private static final long SIDE_KEY = 4248521026125069682L;

	static {
		Random random = new Random(19780405L);
		for (int i = 0; i < ZOBRIST_KEYS.length; i++) {
			long l = 0L;
			// Builds each 64-bit key one bit at a time, from the top bit down, from nextBoolean.
			for (int i1 = Long.SIZE; --i1 >= 0;) {
				if (random.nextBoolean())
					l += (1L << i1);
			}
			ZOBRIST_KEYS[i] = l;
		}
	}

	HashKeys(int sizeBits) {
		size = 1 << sizeBits;
		mask = size - 1;
		// Slot i is the first way of a bucket and slot i + size is the second.
		keys = new long[2 * size];
		scores = new long[2 * size];
	}

	public final int bits() {
		return (int) (Math.log(size) / Math.log(2));
	}

	public final void clear() {
		int i = keys.length;
		while (--i >= 0) {
			keys[i] = -1L;
		}
	}

	public final void ageAll() {
		int i = keys.length;
		while (--i >= 0) {
			// Bit 18 lies below the 19-bit lock shift, so aged entries still match in probe. store
			// may overwrite any entry for which HashEntry.isFlagSet is true.
			keys[i] |= 1 << 18;
		}
	}

	public final HashEntry probe(long hashValue) {
		int key = (int) (hashValue & mask);
		// The low bits choose the slot and the bits above 18 must match, so two hashes that share
		// a slot but differ above bit 18 never match.
		long lock = hashValue >>> 19;
		if (keys[key] >>> 19 == lock) {
			probeEntry.store(keys[key], scores[key]);
			return probeEntry;
		}
		key += size;
		if (keys[key] >>> 19 == lock) {
			probeEntry.store(keys[key], scores[key]);
			return probeEntry;
		}
		return emptyEntry;
	}

	public final void store(long hashValue, double height, int flag, Move2 move) {
		int first = (int) (hashValue & mask);
		long lock = hashValue >>> 19;
		// A slot is reused when it already holds the same position or is flagged.
		if (keys[first] >>> 19 == lock || HashEntry.isFlagSet(keys[first])) {
			keys[first] = HashEntry.packMoveFlagHash(hashValue, flag, move);
			scores[first] = HashEntry.packScore(move.next, move.score, height);
			return;
		}
		int second = first + size;
		if (keys[second] >>> 19 == lock || HashEntry.isFlagSet(keys[second])) {
			keys[second] = HashEntry.packMoveFlagHash(hashValue, flag, move);
			scores[second] = HashEntry.packScore(move.next, move.score, height);
			return;
		}
		// When neither way is free, the entry whose score has the larger low 13 bits survives in
		// the second way. Example: first 5 and second 3 moves the first down and drops the second,
		// while first 2 and second 7 just overwrites the first.
		if ((scores[first] & 0x1fffL) >= (scores[second] & 0x1fffL)) {
			scores[second] = scores[first];
			keys[second] = keys[first];
		}
		scores[first] = HashEntry.packScore(move.next, move.score, height);
		keys[first] = HashEntry.packMoveFlagHash(hashValue, flag, move);
	}

	private static void regenerateKeys() {
		ZOBRIST_KEYS = new long[1025];
		Random rand = new Random(19780405L);
		for (int i = 0; i < ZOBRIST_KEYS.length; i++) {
			long key = 0L;
			for (int j = Long.SIZE; --j >= 0;) {
				if (rand.nextBoolean()) {
					key += 1L << j;
				}
			}
			ZOBRIST_KEYS[i] = key;
		}
	}

	/**
	 * Piece 1 uses bank 0, -1 bank 1, 2 bank 2 and -2 bank 3, each cellCount keys wide. Rows are
	 * strided by height. Any other piece value, 0 included, adds nothing.
	 */
	public static final long pieceKey(int row, int col, int piece) {
		switch (piece) {
		case -2:
			return ZOBRIST_KEYS[Board3.height * row + col + 3 * Board3.cellCount];
		case -1:
			return ZOBRIST_KEYS[Board3.height * row + col + 1 * Board3.cellCount];
		case 0:
			return 0L;
		case 1:
			return ZOBRIST_KEYS[Board3.height * row + col];
		case 2:
			return ZOBRIST_KEYS[Board3.height * row + col + 2 * Board3.cellCount];
		}
		return 0L;
	}

	public static final long sideKey(int side) {
		if (side > 0) {
			return SIDE_KEY;
		} else
			return 0L;
	}

	public static final long defaultSideKey() {
		return SIDE_KEY;
	}

	private static void hashInitial(Board3 board) {
		update(board, board.sideToMove);
	}

	/**
	 * Recomputes board.hash from scratch rather than incrementally, from the side key and both
	 * piece lists.
	 */
	public static final void update(Board3 board, int side) {
		board.hash = sideKey(side);

		Piece[] p = board.plusPieces;
		int i = board.plusPieceCount;
		while (--i >= 0) {
			board.hash ^= pieceKey(p[i].row, p[i].col, p[i].value);
		}

		p = board.minusPieces;
		i = board.minusPieceCount;
		while (--i >= 0) {
			board.hash ^= pieceKey(p[i].row, p[i].col, p[i].value);
		}
	}

	/**
	 * Only cells holding 1 or -1 contribute, so 2 and -2 in the grid are ignored.
	 */
	public static final long hashSpace(byte[][] space, int side) {
		long hashValue = sideKey(side);

		int row = Board3.height;
		while (--row >= 0) {
			int col = Board3.width;
			while (--col >= 0) {
				if (space[row][col] == 1) {
					hashValue ^= HashKeys.pieceKey(row, col, space[row][col]);
				} else if (space[row][col] == -1) {
					hashValue ^= HashKeys.pieceKey(row, col, space[row][col]);
				}
			}
		}
		return hashValue;
	}

	public static final long get(ProofNode node) {
		return hashBitboards(node.plusMask, node.minusMask, node.type);
	}

	public static final long hashBitboards(long posB, long posR, int side) {

		long hashValue = HashKeys.sideKey(side);
		for (int row = 0; row < Board3.height; row++) {
			for (int col = 0; col < Board3.width; col++) {
				// A cell set in both masks is hashed only as -1.
				if ((posR >>> ((row * Board3.height) + col) & 1L) == 1L) {
					hashValue ^= HashKeys.pieceKey(row, col, -1);
				} else if ((posB >>> ((row * Board3.height) + col) & 1L) == 1L) {
					hashValue ^= HashKeys.pieceKey(row, col, 1);
				}
			}
		}
		return hashValue;
	}

	/**
	 * Has no side key. side 1 hashes the plus list and any other value hashes the minus list.
	 */
	public static final long pieceHash(Board3 board, int side) {
		long hash = 0L;
		Piece[] p;
		int i;
		if (side == 1) {
			p = board.plusPieces;
			i = board.plusPieceCount;
			while (--i >= 0) {
				hash ^= pieceKey(p[i].row, p[i].col, p[i].value);
			}
		} else {
			p = board.minusPieces;
			i = board.minusPieceCount;
			while (--i >= 0) {
				hash ^= pieceKey(p[i].row, p[i].col, p[i].value);
			}
		}
		return hash;
	}

	/** Hash of the board with the columns mirrored. **/
	public static final long hashMirrorRow(Board3 board) {
		long hashValue = sideKey(board.sideToMove);

		Piece[] p = board.plusPieces;
		int i = board.plusPieceCount;
		while (--i >= 0) {
			hashValue ^= pieceKey(p[i].row, Board3.maxCol - p[i].col, p[i].value);
		}

		p = board.minusPieces;
		i = board.minusPieceCount;
		while (--i >= 0) {
			hashValue ^= pieceKey(p[i].row, Board3.maxCol - p[i].col, p[i].value);
		}

		return hashValue;
	}

	/**
	 * Both row and col map through maxCol, as v to maxCol - v.
	 */
	public static final long hashRotated180(Board3 board) {
		long hashValue = sideKey(board.sideToMove);
		Piece[] p = board.plusPieces;
		int i = board.plusPieceCount;
		while (--i >= 0) {
			hashValue ^= pieceKey(Board3.maxCol - p[i].row, Board3.maxCol - p[i].col, p[i].value);
		}

		p = board.minusPieces;
		i = board.minusPieceCount;
		while (--i >= 0) {
			hashValue ^= pieceKey(Board3.maxCol - p[i].row, Board3.maxCol - p[i].col, p[i].value);
		}

		return hashValue;
	}

	public static final long hashMirrorCol(Board3 board) {
		long hashValue = sideKey(board.sideToMove);

		Piece[] p = board.plusPieces;
		int i = board.plusPieceCount;
		while (--i >= 0) {
			hashValue ^= pieceKey(Board3.maxCol - p[i].row, p[i].col, p[i].value);
		}

		p = board.minusPieces;
		i = board.minusPieceCount;
		while (--i >= 0) {
			hashValue ^= pieceKey(Board3.maxCol - p[i].row, p[i].col, p[i].value);
		}

		return hashValue;
	}

}
