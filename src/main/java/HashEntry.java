/**
 * Transposition table entry packed into two longs:
 * move, bound flag and hash lock in one, next move, score and heuristic in the other.
 */

public final class HashEntry
{
    /**
     * getMove decodes into this object and nextMoveNode and returns it, so each call overwrites
     * what an earlier call returned.
     */
    private Move2 move = new Move2();

    /**
     * Bits 0–1 hold the bound, bits 2–17 the move key, bit 18 the flag and bits 19 and up the hash
     * lock.
     */
    private long moveFlagHashLock;
    /**
     * Low 13 bits hold 100*(heuristic+1), bits 13–27 the score plus 16384, and bits 28 and up the
     * next move's key, with 0 meaning none.
     */
    private long scoreAndHeuristic;

    private Move2 nextMoveNode = new Move2();

    HashEntry() {}

    HashEntry(long hashValue, double heuristic, int flag, Move2 move)
    {
        this();
        setEntry(0, -1, -8, move);
    }

    public final void setEntry(long hashValue, double heuristic, int flag, Move2 move)
    {
        moveFlagHashLock =
                packMoveFlagHash(hashValue, flag, move);


        scoreAndHeuristic =
                packScore(move.next, move.score, heuristic);
    }

    public static long packMoveFlagHash(long hashValue, int flag, Move2 move)
    {
        return (hashValue & HASH_MASK) | (move.key << 2 | flag);
    }

    /**
     * The heuristic must lie between -1 and about 80.9 and the score between -16384 and 16383 to
     * fit their fields; heuristic 0.5 packs as 150 and score -5 as 16379.
     */
    public static long packScore(Move2 move, int score, double heuristic)
    {
        long keyBits = 0;
        if (move != null) keyBits = move.key;
        return (keyBits << FROM_SHIFT)
                | ((score + SCORE_OFFSET) << SCORE_SHIFT)
                | (int) (100.0 * (heuristic + 1.0));
    }

    public final boolean hasFlag()
    {
        return isFlagSet(moveFlagHashLock);
    }

    public static boolean isFlagSet(long mfh)
    {
        if ((mfh & FLAG_BIT) == FLAG_BIT) return true;
        else return false;
    }

    public static long setFlag(long moveFlagHashLock)
    {
        return moveFlagHashLock | FLAG_BIT;
    }

    public final Move2 getMove()
    {
        move.decodeKey((int) ((moveFlagHashLock >> 2) & INDEX_MASK));
        int index;
        // A next-move key of 0 leaves move.next null.
        if ((index = (int) (scoreAndHeuristic >>> FROM_SHIFT)) > 0)
        {
            nextMoveNode.decodeKey(index);
            move.next = nextMoveNode;
        }
        else move.next = null;
        return move;
    }

    /**
     * Removes the offset: a stored 16379 reads back as -5.
     */
    public final int getScore()
    {
        return (int) (((scoreAndHeuristic >> SCORE_SHIFT))
                & SCORE_MASK) - SCORE_OFFSET;
    }

    public final int getBound()
    {
        return (int) (moveFlagHashLock & 3);
    }

    /**
     * Shifting by 19 keeps only the bits above the flag.
     */
    private long getHashLock()
    {
        return moveFlagHashLock >>> hashShift;
    }

    /**
     * A stored 150 reads back as 0.5; the cast in packScore truncates anything finer than 0.01.
     */
    public final double getHeuristic()
    {
        return (scoreAndHeuristic & heuristicMask) / 100.0 - 1;
    }

    private void copyFrom(HashEntry entry)
    {
        moveFlagHashLock = entry.moveFlagHashLock;
        scoreAndHeuristic = entry.scoreAndHeuristic;
    }

    public final void store(long moveFlagHash, long scoreHeuristic)
    {
        moveFlagHashLock = moveFlagHash;

        scoreAndHeuristic = scoreHeuristic;
    }

    private static int hashShift = 19;

    private static final int FROM_SHIFT = 28;
    private static final int SCORE_SHIFT = 13;
    private static final int HASH_SHIFT = 18;
    private static final int FLAG_BIT = 1 << (HASH_SHIFT);
    private static int heuristicMask = 8191;
    private static int INDEX_MASK = 65535;

    private static final long HASH_MASK = -524288L;
    private static final int SCORE_MASK = 32767;

    private static final int SCORE_OFFSET = 2 << (SCORE_SHIFT);
}
