/**
 * An evaluator scoring a weighted sum of several contact features.
 */
public  class WeightedEvaluator extends Evaluator2 {
	
	/** Scratch counts of plus and minus contacts for one piece */
	private int[] moveCounts = new int[2];

	{
		// Every weight starts at 1, so the result is the plain sum of the scaled features;
		// features is sized from weights to keep both arrays the same length.
		weights = new double[] {1, 1, 1, 1, 1};
    features = new double[weights.length];
	}

	@Override
	public final int evaluate(Board3 b, int side) {
		int bMovP = 0, wMovP = 0;
		Piece[] p = b.plusPieces;

		// Other measurement categories
		int bMovo_L = 0, wMovo_L = 0, bMovo_TB = 0, wMovo_TB = 0, bMovo_FTB = 0, wMovo_FTB = 0;

		for(int i = b.plusPieceCount; --i >= 0;) {
			moveCounts[0] = moveCounts[1] = 0;
			// A piece with any minus contact counts in bMovP; it is also TB if it has a plus
			// contact and one minus contact, FTB if it has a plus contact and more minus contacts,
			// and L if it has no plus contact and one minus contact.
			countGroup(b, p[i], moveCounts);
			int plusMobility = moveCounts[0], minusMobility = moveCounts[1];

			if(minusMobility > 0) {
				++bMovP;
				if(plusMobility > 0) {
					if(minusMobility == 1) ++bMovo_TB;
					else ++bMovo_FTB;
				}
				else if(minusMobility == 1) ++bMovo_L;
			}
		}

		// Same logic for the other side
		p = b.minusPieces;
		for(int i = b.minusPieceCount; --i >= 0;) {
			moveCounts[0] = moveCounts[1] = 0;
			countGroup(b, p[i], moveCounts);
			int plusMobility = moveCounts[0], minusMobility = moveCounts[1];

			if(plusMobility > 0) {
				++wMovP;
				if(minusMobility > 0) {
					if(plusMobility == 1) ++wMovo_TB;
					else ++wMovo_FTB;
				}
				else if(plusMobility == 1) ++wMovo_L;
			}
		}

		// The remaining movers fall in no subcategory; for example bMovP 5 with TB 1, FTB 1 and L
		// 2 leaves bNMovo_L at 1.
		int wNMovo_L = wMovP - wMovo_TB - wMovo_FTB - wMovo_L, bNMovo_L = bMovP - bMovo_TB - bMovo_FTB - bMovo_L;

		// When every minus mover is L and no plus mover is TB or FTB, the parity of bMovP decides:
		// even gives side * 10000.
		if(wMovo_L == wMovP && bMovo_TB == 0 && bMovo_FTB == 0) {
			if((bMovP & 1) == 0) return side * 10000;
			return -side * 10000;
		}
		if(bMovo_L == bMovP && wMovo_TB == 0 && wMovo_FTB == 0) {
			if((wMovP & 1) == 0) return side * 10000;
			return -side * 10000;
		}

		// A lone minus mover returns a fixed score by its category, except an FTB mover with plus
		// to move, which falls through to the features.
		if(wMovP == 1) {
			if(wMovo_L == 1) return 10000;
			else if(wMovo_TB == 1) {
				if(bMovo_TB == 1) return side * 10000;
				return -10000;
			}
			else if(wMovo_FTB == 0) {
				if(bMovo_TB == bMovP) return 10000;
				else return -side * 10000;
			}
			else if(b.sideToMove == -1) {
				if(bMovo_TB == bMovP) return 10000;
				else return -10000;
			}
		}
		if(bMovP == 1) {
			if(bNMovo_L == 1) {
				if(wMovo_TB == wMovP) return -10000;
				else return -side * 10000;
			}
			else if(bMovo_FTB == 1  && b.sideToMove == 1) {
				if(wMovo_TB == wMovP) return -10000;
				else return 10000;
			}
		}

		// Weighted feature scores
		features[0] = 185 * (bMovo_TB - wMovo_TB);
		features[1] = -45 * (wMovP - bMovP);
		features[2] = 157 * (wMovo_L - bMovo_L);
		features[3] = 190 * (bMovo_FTB - wMovo_FTB);
		features[4] = 240 * (bNMovo_L - wNMovo_L);
		// With all weights at 1, bMovo_TB 2 against wMovo_TB 1 adds 185 before the sum is
		// truncated to int and offset.
		return (int)(features[0] * weights[0] + features[1] * weights[1] + features[2] * weights[2] +
				features[3] * weights[3] + features[4] * weights[4]) + Game.scoreOffset();
	}
}
