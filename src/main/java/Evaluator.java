/** Abstract Evaluator class 
 */
public abstract class Evaluator
{
    private static int hashBits = 16;

    private static long hashMask = (1 << hashBits) - 1;
    private static long hashInverseMask = ~hashMask;
    private static int scoreScale = 10000;
    private static long lowMask = (1 << hashBits) - 1;
    private static int unknownScore = 11111111;

    protected double[] weights = new double[1];
    protected double[] features = new double[1];
    protected static boolean tracing = true;

    /** Set whether all features should be updated on each evaluation
     * 
     * True makes the evaluator recompute and record every feature instead
     * of reusing cached scores.
     *
     * @param recalc  True if all features must always be updated. 
     */
    public static void setActive(boolean recalc) {tracing = recalc;}
  
    /** Compute the score of the board position 
     * 
     * @param b  Board Position.
     * @param lastturn  The side that made the last move
     * @return The score
     */
    public abstract int evaluate(Board3 b, int lastturn);    
    
    /** Evaluate the board for a turn; defaults to evaluate.
     *
     *  @see evaluate
     */
    public int score(Board3 b, int lastturn) {return evaluate(b,lastturn);}

    /** Score of the board for one side
     * 
     * @param b  The board to evaluate
     * @param side The side to score
     * @return 1 by default
     */
    public int sideScore(Board3 b, int side) {return 1;}
    
    /** Copy of weights
     *  
     * Returns a copy of the weights array. 
     * 
     * @return The copied array
     */
    public final double[] getWeights() {return weights.clone();}

    /**
     * Copies weights.length entries, so w must be at least that long.
     */
    private void setWeights(double[] w) {System.arraycopy(w,0,weights,0,weights.length);}
                
    /** Copy features array
     * 
     * Returns a copy of the features array filled in by the last evaluation. 
     * 
     * @return The copied array
     */
    public final double[] getFeatures() {return features.clone();}
    
    /**
     * Exponentiation by squaring: an odd n takes one factor, an even n squares the base and halves
     * n. power(3,4): exp becomes 9, then 81, then hulp becomes 81. An n of 0 or less gives 1, and
     * results past the int range wrap.
     */
    private static int power(int base, int n)
    {
        int hulp = 1;
        int exp = base;
        while (n > 0)
        {
            if ((n&1)!=0)
            {
                hulp *= exp;
                n--;
            }
            else
            {
                exp *= exp;
                n >>= 1;
            }
        }
        return hulp;
    }   
    
    private long randomSeed = System.currentTimeMillis();
    private static final int seedShift = 7;
    private static final long LCG_MULTIPLIER = 25214903917L;
    private static final long LCG_INCREMENT = 11L;
    private static final long LCG_MASK = ((long)1 << 48) - 1;

    /** Small random noise in [-64, 63] from a 48-bit LCG; 0 when randomization is off */
    protected final int nextRandom()
    {
        // While randomization is off the seed is not advanced.
        if (!Game.randomFactor)
            return 0;
        // Uses the same multiplier and increment as java.util.Random, with the mask keeping 48
        // bits.
        long nextseed = (randomSeed * LCG_MULTIPLIER + LCG_INCREMENT) & LCG_MASK;
        randomSeed = nextseed;
        // Shifting by 41 keeps the top 7 (seedShift) bits, 0..127, and subtracting 64 centres them
        // on zero.
        return (((int)(nextseed >>> 41)) - (1 << (seedShift - 1)));
    }
   
}
