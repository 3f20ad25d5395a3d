/**
 * Stores proof-number search data in two longs: top hash bits with a 21-bit proof number, and a
 * size above a 21-bit disproof number.
 */
public final class TranspositionEntry 
{
	public TranspositionEntry() {}

	// the hash and size arguments are not stored: the entry starts with hash 0 and size -1
	public TranspositionEntry(long hashValue, long size, ProofNode node) {
		proofField = packHashProof(0L, node.proofNumber);
		disproofField = packSizeDisproof(node.disproofNumber, -1L);
	}

	private void update(long hashValue, long size, ProofNode node) {
		proofField = packHashProof(hashValue, node.proofNumber);
		disproofField = packSizeDisproof(node.disproofNumber, size);
	}

	public static long packHashProof(long hashValue, int proofnumber) {
		// Clearing the low 21 bits leaves room for the proof number, which must lie in 0..2097151
		// or it spills into the hash bits.
		return (hashValue >>> 21 << 21)
				| proofnumber;
	}

	public static long packSizeDisproof(int disproofnumber, long size) {
		return (size << 21) |disproofnumber;
	}

	public final int getDisproofNumber() {
		// The mask keeps only the low 21 bits, so a field packed with disproof 7 returns 7
		// whatever size sits above.
		return (int) (disproofField & lowBitsMask);
	}

	public final int getProofNumber() {
		return (int) (proofField & lowBitsMask);
	}
	
	private long getHashBits() {
		return (proofField >>> 21);
	}
	
	private long getSizeBits() {
		return (disproofField >>> 21);
	}
	
	private void copyFrom(TranspositionEntry entry) {
		proofField = entry.proofField;
		disproofField = entry.disproofField;
	}
	
	public final void setPacked(long proof, long disproof) {
		proofField = proof;
		disproofField = disproof;
	}


	private long proofField;
	private long disproofField;
	
	
	private static int nodeShift = 21;
	private static int valueShift = 21;
	private static final int lowBitsMask = ((1<<21)-1);
}
