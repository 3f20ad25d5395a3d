/**
 * A transposition table for {@link ProofNode}'s, indexed like a
 * HashMap. Every index has two buckets; keys and data of the
 * entries are kept packed in two long arrays.
 */
public final class TranspositionTable {

	/**
	 * The number of used (filled) table entries.
	 */
	private int filled = 0;
	/**
	 * A shared TranspositionEntry (is returned from the {@link #get get}-method).
	 */
	private final TranspositionEntry sharedEntry = new TranspositionEntry(0, -1, new ProofNode());
	/**
	 * Packed size and disproof number of each entry.
	 */
	private long[] dataTable;
	/**
	 * Packed hash value and proof number of each entry.
	 */
	private long[] keyTable;
	/**
	 * The number of buckets in each half of the table.
	 */
	private int bucketCount;
	/**
	 * The bits of a key from bit 21 up form the lock that tells keys in the same bucket apart; the
	 * low 21 bits hold the proof or disproof number.
	 */
	private static final int LOCK_SHIFT = 21;
	
	/**
	 * Creates a new non-initialized transposition-table.
	 */
	public TranspositionTable() {}
	
	/**
	 * Creates a new transposition table.
	 */
	public TranspositionTable(int key) {
		// Must stay a power of two, since the index is taken with the mask bucketCount - 1; here
		// that is 19 bits.
		bucketCount = 524288;

		keyTable = new long[2 * bucketCount];
		dataTable = new long[2 * bucketCount];
		clear();
	}
	
	/**
	 * Clears the transposition table.
	 */
	public final void clear() {
		for (int i = keyTable.length; --i >= 0;) {
			// -1 marks an empty slot; store counts filled entries by checking for this value.
			keyTable[i] = -1;
			dataTable[i] = 0;
		}
		filled = 0;
	}
	
	/**
	 * Looks up a TranspositionEntry in the table for a given hashValue.
	 * Returns a shared entry.
	 */
	public final TranspositionEntry get(long hashValue) {
		// The index comes from the low 19 bits of the hash, and the lock from the bits above 21,
		// so they share no bits.
		int index1 = (int) (hashValue & (bucketCount - 1));
		long lock = hashValue >>> LOCK_SHIFT;
		// Return value only if HashLocks are identical.
		if (keyTable[index1] >>> LOCK_SHIFT == lock) {
			// The same entry object is returned every time, so its values change on the next get.
			sharedEntry.setPacked(keyTable[index1], dataTable[index1]);
			return sharedEntry;
		}

		// Lookup second bucket.
		index1 += bucketCount;

		// Return value only if HashLocks are identical.
		if (keyTable[index1] >>> LOCK_SHIFT == lock) {
			sharedEntry.setPacked(keyTable[index1], dataTable[index1]);
			return sharedEntry;
		}
		// Return null if no entry found, either in first or second bucket.
		return null;
	}

	/**
	 * Stores a TranspositionEntry in the table.
	 * @param hashValue  The hashvalue of the position.
	 * @param size  The size stored with the entry.
	 * @param node  The node whose proof and disproof numbers are stored.
	 */
	public final void store(long hashValue, long size, ProofNode node) {
		int index1 = (int) (hashValue & (bucketCount - 1));
		long lock = hashValue >>> LOCK_SHIFT;
		// First compare the HashLocks, to find possible,
		// more relevant information of the position in the bucket.
		if (keyTable[index1] >>> LOCK_SHIFT == lock) {
			keyTable[index1] = TranspositionEntry.packHashProof(hashValue, node.proofNumber);
			// The size is shifted above the 21 low bits, which hold the disproof number.
			dataTable[index1] = ((size << LOCK_SHIFT) | node.disproofNumber);
			return;
		}
		int index2 = index1 + bucketCount;
		if (keyTable[index2] >>> LOCK_SHIFT == lock) {
			keyTable[index2] = TranspositionEntry.packHashProof(hashValue, node.proofNumber);
			dataTable[index2] = ((size << LOCK_SHIFT) | node.disproofNumber);
			return;
		}
		// If bucket one holds at least the size of bucket two, move bucket one to the place of bucket two.
		if (((dataTable[index1] >> LOCK_SHIFT) >= (dataTable[index2] >> LOCK_SHIFT))) {
			// Keep track of the number of filled fields in table.
			if (keyTable[index2] == -1)
				filled++;
			dataTable[index2] = dataTable[index1];
			keyTable[index2] = keyTable[index1];
		}
		
		// Insert to the buffer-position one, the new value.
		keyTable[index1] = TranspositionEntry.packHashProof(hashValue, node.proofNumber);
		dataTable[index1] = ((size << LOCK_SHIFT) | node.disproofNumber);
		return;
	}
	
	/**
	 * Returns the number of used (filled) table entries.
	 * @return	The number of used (filled) table-entries.
	 */
	public final int size() {
		return filled;
	}
}
