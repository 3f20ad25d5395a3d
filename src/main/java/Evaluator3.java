/**
 * Direct-mapped table holding only a win or loss bit: bit 0 is the result and the upper 63 bits
 * check the position.
 */
public final class Evaluator3 {
	private long[] table;
	private int indexBits;

	public Evaluator3() {
	}

	public Evaluator3(int bits) {
		indexBits = bits;
		table = new long[1 << indexBits];
		int i = table.length;
		while (--i >= 0)
			table[i] = -1L;
	}

	public final void store(long HashValue, int value) {
		// Values of 10000 or more are kept as 1 and all others as 0, so score returns 10000 or
		// -10000, and 0 on a miss.
		if (value >= 10000)
			value = 1;
		else
			value = 0;
		int key = (int) (HashValue & (table.length - 1));
		table[key] = HashValue >>> 1 << 1 | value;
	}

	public final int score(long HashValue) {
		int key = (int) (HashValue & (table.length - 1));
		if (table[key] >>> 1 == HashValue >>> 1) {
			if ((table[key] & 1L) == 1L)
				return 10000;
			else
				return -10000;
		}
		return 0;
	}

	public final void removeEntry(long HashValue) {
		int key = (int) (HashValue & (table.length - 1));
		table[key] = -1L;
	}
}
