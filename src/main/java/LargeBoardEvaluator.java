/**
 * Scores a board position for search as a weighted sum of hand-tuned features, in the form plus
 * side minus minus side. evaluate first checks a 65536-slot cache keyed by the full-board hash. It
 * then uses per-side caches keyed by hashSide1 and hashSide2, which hold the evaluateGroup result
 * for each side's pieces. Finally it adds mobility, edge, turn and piece-difference terms plus
 * nextRandom. The static tables centreWeights and bitCount are shared by all instances and are
 * rebuilt in the constructor when their size does not match the current board. When tracing is
 * set, the caches are bypassed and each raw feature is written into features; sideScore separately
 * counts line moves per side.
 */
public final class LargeBoardEvaluator extends Evaluator {
    /**
     * Direct-mapped cache indexed by the low 16 bits of a hash; each slot holds the hash's upper
     * bits and a 16-bit offset score, and 11111111 is the sentinel that lookupHash returns on a
     * miss.
     */
    private final long[] hashTable = new long[65536];
    private final int upperRowStart = Board3.maxDiag;
    /**
     * bitCount[p] is the number of adjacent set-bit pairs in a width-bit line pattern p, e.g.
     * 0b0111 gives 2 (bits 0-1 and bits 1-2).
     */
    private static byte[] bitCount;
    private static final int FULL_WEIGHT = 120;
    private static final int HALF_WEIGHT = 60;
    private static final int NO_WEIGHT = 0;
    private static final int MIN_ROW = 0;
    private static final int MID_WEIGHT = 30;
    private static final int TWO = 2;
    private static final int TWO_SIDES = 2;
    private static final int ZERO_INDEX = 0;
    /**
     * Adding this before an int cast rounds positive values up, e.g. 3.4 becomes 4 while 3.0 stays
     * 3.
     */
    private static final double ROUND_EPSILON = 0.99999999999;
    private final int lastIndex = Board3.maxCol - 1;
    private static final int HASH_OFFSET = 10000;
    /**
     * Indexed by a 4-bit 2x2 block, two bits from one row and two from the next: all four occupied
     * scores 120, exactly three score 60, fewer score 0.
     */
    private static final int[] patternScore;
    /**
     * Selects the low width bits of a line word, where plus pieces sit; minus pieces sit in the
     * bits above and are reached by shifting right by width.
     */
    private final int mask = (1 << Board3.width) - 1;
    private final MoveGenerator moveGenerator = new WeightedGenerator();
    /**
     * Normalises size-dependent terms to a 64-cell reference: 64 cells give 1.0, 100 cells give
     * 0.64.
     */
    private final double scale = 64.0 / Board3.cellCount;
    /**
     * Starts empty, so the first constructor always builds the tables; they are rebuilt whenever
     * cellCount changes.
     */
    private static int[] centreWeights = new int[0];

    static {
        patternScore = new int[16];
        patternScore[7] = HALF_WEIGHT;
        patternScore[11] = HALF_WEIGHT;
        patternScore[13] = HALF_WEIGHT;
        patternScore[14] = HALF_WEIGHT;
        patternScore[15] = FULL_WEIGHT;
    }

    public LargeBoardEvaluator() {
        // Every slot of this instance's cache is reset to the sentinel before any score is stored.
        int index = 65536;
        while (--index >= 0) {
            hashTable[index] = 11111111L;
        }
        // The static tables are rebuilt only when the board size differs from that of the last
        // build, so instances for the same size reuse them.
        if (centreWeights.length != Board3.cellCount) {
            bitCount = new byte[1 << Board3.width];
            centreWeights = new int[Board3.width * Board3.height];

            // Concentric rings: corners -6000, other border cells -2000, the first inner ring
            // 1000, the second 2500 and everything deeper 5000; on 8x8 only rows and columns 3 and
            // 4 reach 5000.
            for (int row = MIN_ROW; row < Board3.height; row++) {
                for (int col = ZERO_INDEX; col < Board3.width; col++) {
                    if ((row == MIN_ROW || row == Board3.height - 1) && (col == MIN_ROW || col == Board3.width - 1)) {
                        centreWeights[row * Board3.width + col] = -6000;
                    } else {
                        if (row != MIN_ROW && row != Board3.height - 1 && col != MIN_ROW && col != Board3.width - 1) {
                            if (row == 1 || row == Board3.height - 2 || col == 1 || col == Board3.width - 2) {
                                centreWeights[row * Board3.width + col] = 1000;
                            } else if (row == TWO || row == Board3.height - 3 || col == TWO || col == Board3.width - 3) {
                                centreWeights[row * Board3.width + col] = 2500;
                            } else {
                                centreWeights[row * Board3.width + col] = 5000;
                            }
                        } else {
                            centreWeights[row * Board3.width + col] = -2000;
                        }
                    }
                }
            }

            long hulp = System.currentTimeMillis();
            // number of adjacent occupied pairs in each bit pattern
            int pattern = 1 << Board3.width;
            // Tests the pairs (bit, bit+1) for bit from maxCol-1 down to 0, so each adjacent pair
            // in a pattern is counted once.
            while (--pattern >= 0) {
                int bit = Board3.maxCol;
                while (--bit >= 0) {
                    if ((pattern >> bit & 1) == 1 && (pattern >> bit + 1 & 1) == 1) {
                        bitCount[pattern]++;
                    }
                }
            }

            long hulptwee = System.currentTimeMillis();
            Log.debug("Eval Time: " + (hulptwee - hulp));
        }
        // Twelve weights, matched index for index with features; indices 0-3, 7, 8 and 10 are
        // applied inside evaluateGroup, and 4, 5, 6, 9 and 11 in evaluate.
        weights = new double[]{0.128, -1.226, 0.065, -0.4, 0.728, 1.555, 2.44, 0.156, 1.072, 0.737, 3.296, 0.892};
        features = new double[weights.length];
    }

    @Override
    public final int evaluate(Board3 board, int lastturn) {
        int eval;
        // A full-position hit is returned at once; while tracing, the cache is ignored so that
        // features gets recomputed.
        if ((eval = lookupHash(board.hash)) != 11111111 && !tracing) {
            return eval;
        }

        // evaluateGroup adds into these slots with +=, once per side, so they must start at zero
        // for each traced position.
        if (tracing) {
            features[0] = 0.0;
            features[1] = 0.0;
            features[2] = 0.0;
            features[3] = 0.0;
            features[7] = 0.0;
            features[8] = 0.0;
            features[10] = 0.0;
        }

        int waarde;
        int waarde2;
        // A side's group value depends only on that side's pieces, so it is cached under the side
        // hash and reused where only the other side changed.
        if ((waarde = lookupHash(board.hashSide1)) == 11111111 || tracing) {
            waarde = evaluateGroup(board, board.plusPieces, board.plusPieceCount, 1);
            storeHash(board.hashSide1, waarde);
        }

        if ((waarde2 = lookupHash(board.hashSide2)) == 11111111 || tracing) {
            waarde2 = evaluateGroup(board, board.minusPieces, board.minusPieceCount, -1);
            storeHash(board.hashSide2, waarde2);
        }

        features[4] = scale * (mobilityScore(board, 1) - mobilityScore(board, -1));
        // Sums edgeScore over row lines (top and bottom) and column lines (left and right).
        features[5] = scale * 25.0 * (edgeScore(board.rowBits) + edgeScore(board.colBits));
        // A position where plus moved last gets -100, otherwise +100; at weight 2.44 this shifts
        // the score by 244 points.
        features[6] = lastturn == 1 ? -100 : 100;
        // Material difference counts only on an 8-row board and only beyond five pieces: a
        // difference of 7 gives 70, which weight 0.892 turns into about 62.
        int dif = Board3.height == 8 ? board.plusPieceCount - board.minusPieceCount : 0;
        features[11] = dif >= -5 && dif <= 5 ? 0 : dif * 10;

        // The weighted feature sum is truncated to int as a whole before the random term is added;
        // the final score is then cached under the full-board hash.
        int score = waarde - waarde2 + (int) (weights[4] * features[4] + weights[5] * features[5] + weights[6] * features[6] + weights[9] * features[9] + weights[11] * features[11]) + this.nextRandom();
        this.storeHash(board.hash, score);
        return score;
    }

    @Override
    public final int score(Board3 board, int lastturn) {
        return this.evaluate(board, lastturn);
    }

    /**
     * Scores one side's n pieces; n must be at least 1, since list[0] is read and the sums are
     * divided by n. Side 1 reads the plus sums and low line bits, and any other side reads the
     * minus sums and upper line bits.
     */
    private int evaluateGroup(Board3 board, Piece[] list, int n, int side) {
        double centre = 0.0;
        int construct = 0;
        double Gem_row;
        double Gem_col;
        if (side == 1) {
            Gem_row = (double) board.plusRowSum / n;
            Gem_col = (double) board.plusColSum / n;
        } else {
            Gem_row = (double) board.minusRowSum / n;
            Gem_col = (double) board.minusColSum / n;
        }

        double Avg_Distance = 1.0;
        double sum_distance = 0.0;
        // Block origins run from ceil(centre-2) to ceil(centre), e.g. Gem_row 3.4 gives rows 2 to
        // 4; each block covers its origin row and column and the next ones.
        int begin_row = (int) (Gem_row - TWO + ROUND_EPSILON);
        int end_row = (int) (Gem_row + 0
                + ROUND_EPSILON);
        int begin_col = (int) (Gem_col - TWO + ROUND_EPSILON);
        int end_col = (int) (Gem_col + 0
                + ROUND_EPSILON);
        int min_row = list[0].row;
        int min_col = list[0].col;
        int max_row = min_row;
        int max_col = min_col;
        int row;
        // A single pass gathers centre weights, the bounding box and the distances; else-if is
        // enough because min and max both start at the first piece.
        int k = n;
        while (--k >= 0) {
            centre += centreWeights[list[k].index];
            row = list[k].row;
            int col = list[k].col;
            double distance = row - Gem_row;
            double difcol = col - Gem_col;
            distance = distance >= 0.0 ? distance : -distance;
            difcol = difcol >= 0.0 ? difcol : -difcol;
            if (row > max_row) {
                max_row = row;
            } else if (row < min_row) {
                min_row = row;
            }

            if (col > max_col) {
                max_col = col;
            } else if (col < min_col) {
                min_col = col;
            }

            // Chebyshev distance from the centroid minus one, so a piece one step from the centre
            // gives 0.
            distance = distance > difcol ? distance - 1.0 : difcol - 1.0;
            // Accumulates (d-height)(d-width): on 8x8, d=1 adds 49 and d=4 adds 16, so pieces
            // nearer the centroid add more.
            sum_distance += (distance - Board3.height) * (distance - Board3.width);
            // Only pieces with a reduced distance above 1 add to the spread total, which starts at
            // 1.0.
            if (distance > 1.0) {
                Avg_Distance += distance;
            }
        }

        int[] Horizontal_Bit_Lines = board.rowBits;
        // Clamping keeps r+1 and c+1 at most maxCol, so the reads of row r+1 and bit c+1 stay
        // within the line words.
        if (begin_row < MIN_ROW) {
            begin_row = MIN_ROW;
        }

        if (begin_col < MIN_ROW) {
            begin_col = MIN_ROW;
        }

        if (end_col > Board3.maxCol - 1) {
            end_col = Board3.maxCol - 1;
        }

        if (end_row > Board3.maxCol - 1) {
            end_row = Board3.maxCol - 1;
        }

        int r;
        int c;
        // score 2x2 blocks around the centre of gravity
        if (side < 0) {
            // For minus, each row word is shifted by width+c to reach the upper half; bits c and
            // c+1 of row r form index bits 0-1, and those of row r+1 form bits 2-3. Example: both
            // bits set in row r and only bit c in row r+1 give 3|4=7, scoring 60.
            for (r = begin_row; r <= end_row; ++r) {
                for (c = begin_col; c <= end_col; ++c) {
                    construct += patternScore[Horizontal_Bit_Lines[r] >> Board3.width + c & 3 | (Horizontal_Bit_Lines[r + 1] >> Board3.width + c & 3) << 2];
                }
            }
        } else {
            for (r = begin_row; r <= end_row; ++r) {
                for (c = begin_col; c <= end_col; ++c) {
                    construct += patternScore[Horizontal_Bit_Lines[r] >> c & 3 | (Horizontal_Bit_Lines[r + 1] >> c & 3) << 2];
                }
            }
        }

        sum_distance = this.scale * this.scale * sum_distance;
        centre = this.scale * centre / n;
        // Each piece beyond nine lowers the spread total by one before averaging; 10000/(A*A+1)
        // then turns a small spread into a large score, e.g. n=4 with total 3.5 gives 0.875 and
        // about 5664.
        Avg_Distance = n > 9 ? (Avg_Distance -
                (n - 9)) / n : Avg_Distance / n;
                Avg_Distance = 10000.0 / (Avg_Distance * Avg_Distance + 1.0);
        // Peaks when the centroid is at (maxCol/2, maxCol/2) and falls quadratically as it moves
        // away in either direction.
        double center_value = this.scale * this.scale * 80.0 * (Board3.maxCol / 2.0 * (Board3.maxCol / 2.0)
                - (Board3.maxCol / 2.0 - Gem_row) * (Board3.maxCol / 2.0 - Gem_row)
                - (Board3.maxCol / 2.0 - Gem_col) * (Board3.maxCol / 2.0 - Gem_col));
        int[] rowLines = board.rowBits;
        int[] colLines = board.colBits;
        int[] antiDiagLines = board.antiDiagBits;
        int[] diagLines = board.diagBits;
        int sum;
        int index;
        int top;
        if (side > 0) {
            sum = bitCount[diagLines[0] & mask] + bitCount[antiDiagLines[Board3.maxCol] & mask];
            index = Board3.width - 1;
            while (--index > 0) {
                sum += bitCount[rowLines[index] & mask] + bitCount[colLines[index] & mask] + bitCount[antiDiagLines[index] & mask] + bitCount[diagLines[index] & mask];
            }
            for (top = upperRowStart; top >= Board3.width; --top) {
                sum += bitCount[antiDiagLines[top] & mask] + bitCount[diagLines[top] & mask];
            }
        } else {
            // >>> keeps the shifted minus bits non-negative, so they can index bitCount directly.
            sum = bitCount[diagLines[0] >>> Board3.width] + bitCount[antiDiagLines[Board3.maxCol] >>> Board3.width];
            index = Board3.width - 1;
            while (--index > 0) {
                sum += bitCount[rowLines[index] >>> Board3.width] + bitCount[colLines[index] >>> Board3.width] + bitCount[antiDiagLines[index] >>> Board3.width] + bitCount[diagLines[index] >>> Board3.width];
            }

            for (top = upperRowStart; top >= Board3.width; --top) {
                sum += bitCount[antiDiagLines[top] >>> Board3.width] + bitCount[diagLines[top] >>> Board3.width];
            }
        }

        // Connection count per piece with integer division: a sum of 6 with n=12 gives 2500.
        int numberOfCon = 5000 * sum / n;
        // Inverse of the bounding-box area, so a compact group scores high; e.g. 8x8 at scale 1
        // with a 3x4 box gives 12800/12, about 1067.
        double area = this.scale * this.scale * (200 * Board3.width * Board3.height) / ((max_row + 1 - min_row) * (max_col + 1 - min_col));
        // Accumulation is signed, so each traced feature ends as the plus value minus the minus
        // value.
        if (this.tracing) {
            this.features[0] += side * Avg_Distance;
            this.features[1] += side * center_value;
            this.features[2] += side * centre;
            this.features[3] += side * construct;
            this.features[7] += side * numberOfCon;
            this.features[8] += side * area;
            this.features[10] += side * sum_distance;
        }

        return (int) (this.weights[0] * Avg_Distance + this.weights[1] * center_value + this.weights[2] * centre + this.weights[3] * construct + this.weights[7] * numberOfCon + this.weights[8] * area + this.weights[10] * sum_distance);
    }

    // upper bits of the entry hold the hash key, the low 16 bits the offset value
    private void storeHash(long HashValue, int value) {
        // The low 16 bits are replaced by value+10000; a value round-trips through lookupHash only
        // when value+10000 lies in 0..65535.
        this.hashTable[(int) (HashValue & 65535L)] = HashValue & -65536L | value + HASH_OFFSET;
    }

    private int lookupHash(long HashValue) {
        long value;
        // A hit needs the stored upper bits to equal the hash's upper bits; the low 16 bits chose
        // the slot, so they are not compared.
        if ((value = this.hashTable[(int) (HashValue & 65535L)]) >> 16 == HashValue >> 16) {
            return (int) (value & 65535L) - HASH_OFFSET;
        } else {
            return 11111111;
        }
    }

    /**
     * Same adjacent-pair count as in evaluateGroup, returned raw without dividing by the piece
     * count.
     */
    private int sideBitCount(Board3 board, int side) {
        int[] Horizontal_Bit_Lines = board.rowBits;
        int[] Vertical_Bit_Lines = board.colBits;
        int[] SWNE_Bit_Lines = board.antiDiagBits;
        int[] SENW_Bit_Lines = board.diagBits;
        int con;
        int index;
        if (side > 0) {
            con = bitCount[SENW_Bit_Lines[0] & mask] + bitCount[SWNE_Bit_Lines[Board3.maxCol] & mask];

            index = Board3.width - 1;
            while (--index > 0) {
                con += bitCount[Horizontal_Bit_Lines[index] & mask] + bitCount[Vertical_Bit_Lines[index] & mask] + bitCount[SWNE_Bit_Lines[index] & mask] + bitCount[SENW_Bit_Lines[index] & mask];
            }

            for (index = upperRowStart; index >= Board3.width; --index) {
                con += bitCount[SWNE_Bit_Lines[index] & mask] + bitCount[SENW_Bit_Lines[index] & mask];
            }

            return con;
        } else {
            con = bitCount[SENW_Bit_Lines[0] >>> Board3.width] + bitCount[SWNE_Bit_Lines[Board3.maxCol] >>> Board3.width];

            index = Board3.width - 1;
            while (--index > 0) {
                con += bitCount[Horizontal_Bit_Lines[index] >>> Board3.width] + bitCount[Vertical_Bit_Lines[index] >>> Board3.width] + bitCount[SWNE_Bit_Lines[index] >>> Board3.width] + bitCount[SENW_Bit_Lines[index] >>> Board3.width];
            }

            for (index = upperRowStart; index >= Board3.width; --index) {
                con += bitCount[SWNE_Bit_Lines[index] >>> Board3.width] + bitCount[SENW_Bit_Lines[index] >>> Board3.width];
            }

            return con;
        }
    }

    /**
     * Scores how tightly own's set bits on an edge line are hemmed in by other's bits on the
     * adjacent line. For each own bit, teller counts the blocked neighbours among left (board end
     * or other's bit col-1), straight (other's bit col) and right (board end or other's bit
     * col+1).
     */
    private static int wallValue(int own, int other) {
        int muur = 0;

        for (int col = MIN_ROW; col < Board3.width; ++col) {
            if ((own >> col & 1) == 1) {
                int teller = MIN_ROW;
                if (col == MIN_ROW || (other >> col - 1 & 1) == 1) {
                    ++teller;
                }

                if ((other >> col & 1) == 1) {
                    ++teller;
                }

                if (col == Board3.maxCol || (other >> col + 1 & 1) == 1) {
                    ++teller;
                }

                // One blocked neighbour adds 1, two add 3, three add 6 and none adds nothing. When
                // col is 1 and other's bit 0 is empty, or col is maxCol-1 and other's bit maxCol
                // is empty, one blocked neighbour adds 2 and two add 4.
                switch (teller) {
                    case 1:
                        if ((col != 1 || (other >> col - 1 & 1) != 0) && (col != Board3.maxCol - 1 || (other >> col + 1 & 1) != 0)) {
                            ++muur;
                        } else {
                            muur += TWO;
                        }
                        break;
                    case TWO:
                        if ((col == 1 && (other >> col - 1 & 1) == 0) || (col == Board3.maxCol - 1 && (other >> col + 1 & 1) == 0)) {
                            muur += TWO_SIDES + TWO;
                            break;
                        }
                        muur += 3;
                        break;
                    case 3:
                        muur += 6;
                        break;
                }
            }
        }

        return muur;
    }

    private int edgeScore(int[] Bit_Lines) {
        return wallValue(Bit_Lines[0] >> Board3.width, Bit_Lines[1] & this.mask) + wallValue(Bit_Lines[Board3.maxCol] >> Board3.width, Bit_Lines[this.lastIndex] & this.mask) - wallValue(Bit_Lines[0] & this.mask, Bit_Lines[1] >> Board3.width) - wallValue(Bit_Lines[Board3.maxCol] & this.mask, Bit_Lines[this.lastIndex] >> Board3.width);
    }

    private int mobilityScore(Board3 board, int side) {
        int mobility = MIN_ROW;
        Move2 next;
        // next is read before release because the node handed back to the generator may be reused.
        for (Move2 m = this.moveGenerator.generateMoves(board, side); m != null; m = next) {
            next = m.next;
            mobility++;
            // Move values: a capture on an interior square counts 4, a quiet interior move 2, an
            // edge capture 2 and a quiet edge move 1; the total is multiplied by 30.
            if (m.toRow > MIN_ROW && m.toCol > MIN_ROW && m.toRow < Board3.maxCol && m.toCol < Board3.maxCol) {
                if (board.cells[m.toRow][m.toCol] != 0) {
                    mobility += 3;
                } else {
                    ++mobility;
                }
            } else if (board.cells[m.toRow][m.toCol] != 0) {
                ++mobility;
            }

            this.moveGenerator.release(m);
        }

        return mobility * MID_WEIGHT;
    }

    /**
     * Returns false if any of the pieces-1 cells strictly between the start and the target along
     * (x,y) holds opponent; the target cell itself is not checked.
     */
    private static boolean isClearPath(byte[][] space, int opponent, int row, int col, int x, int y, int pieces) {
        for (int teller = 1; teller < pieces; ++teller) {
            if (space[row + teller * x][col + teller * y] == opponent) {
                return false;
            }
        }

        return true;
    }

    /**
     * Does the same path check as isClearPath with the opponent taken as -side, but returns 1 for
     * an open path and 0 otherwise, so callers can sum the results.
     */
    private int openLine(byte[][] space, int side, int row, int col, int x, int y, int pieces) {
        boolean isClear;
        scan:
        {
            for (int step = 1; step < pieces; ++step) {
                if (space[row + step * x][col + step * y] == -side) {
                    isClear = false;
                    break scan;
                }
            }

            isClear = true;
        }

        return !isClear ? 0 : 1;
    }

    /**
     * Counts the directions, out of eight, in which the piece at (row,col) can move exactly as
     * many cells as there are pieces on that line. The target must be on the board and hold no own
     * piece, and no opponent piece may lie between.
     */
    private int countLiberties(Board3 board, int side, int row, int col) {
        int span = board.rowCounts[row];
        byte[][] space = board.cells;
        int teller = MIN_ROW;
        if (col >= span && space[row][col - span] != side) {
            teller = 0 + this.openLine(space, side, row, col, MIN_ROW, -1, span);
        }

        if (col + span < Board3.width && space[row][col + span] != side) {
            teller += this.openLine(space, side, row, col, MIN_ROW, 1, span);
        }

        span = board.colCounts[col];
        if (row >= span && space[row - span][col] != side) {
            teller += this.openLine(space, side, row, col, -1, MIN_ROW, span);
        }

        if (row + span < Board3.height && space[row + span][col] != side) {
            teller += this.openLine(space, side, row, col, 1, MIN_ROW, span);
        }

        // Diagonals with row >= col are indexed by row-col, and the others by col-row+maxCol, so
        // both halves share one array.
        if (row >= col) {
            span = board.diagCounts[row - col];
        } else {
            span = board.diagCounts[col - row + Board3.maxCol];
        }

        if (row + span < Board3.height && col + span < Board3.width && space[row + span][col + span] != side) {
            teller += this.openLine(space, side, row, col, 1, 1, span);
        }

        if (row >= span && col >= span && space[row - span][col - span] != side) {
            teller += this.openLine(space, side, row, col, -1, -1, span);
        }

        // Anti-diagonals are indexed by row+col.
        span = board.antiDiagCounts[row + col];
        if (col >= span && row + span < Board3.height && space[row + span][col - span] != side) {
            teller += this.openLine(space, side, row, col, 1, -1, span);
        }

        if (row >= span && col + span < Board3.width && space[row - span][col + span] != side) {
            teller += this.openLine(space, side, row, col, -1, 1, span);
        }

        return teller;
    }

    /**
     * Sums countLiberties over every piece of the side: side 1 uses the plus pieces, and any other
     * value uses the minus pieces.
     */
    @Override
    public final int sideScore(Board3 board, int side) {
        int teller = MIN_ROW;
        Piece[] pieces;
        int count;
        if (side == 1) {
            pieces = board.plusPieces;
            count = board.plusPieceCount;

            while (--count >= 0) {
                teller += this.countLiberties(board, side, pieces[count].row, pieces[count].col);
            }
        } else {
            pieces = board.minusPieces;
            count = board.minusPieceCount;

            while (--count >= 0) {
                teller += this.countLiberties(board, side, pieces[count].row, pieces[count].col);
            }
        }

        return teller;
    }

    /**
     * Builds the same ring weights and pair-count table as the constructor, without checking the
     * current size.
     */
    private static void initTables() {
        bitCount = new byte[1 << Board3.width];
        centreWeights = new int[Board3.width * Board3.height];

        for (int row = 0; row < Board3.height; ++row) {
            for (int col = 0; col < Board3.width; ++col) {
                if ((row == 0 || row == Board3.height - 1) && (col == 0 || col == Board3.width - 1)) {
                    centreWeights[row * Board3.width + col] = -6000;
                } else {
                    if (row != 0 && row != Board3.height - 1 && col != 0 && col != Board3.width - 1) {
                        if (row == 1 || row == Board3.height - 2 || col == 1 || col == Board3.width - 2) {
                            centreWeights[row * Board3.width + col] = 1000;
                        } else if (row == 2 || row == Board3.height - 3 || col == 2 || col == Board3.width - 3) {
                            centreWeights[row * Board3.width + col] = 2500;
                        } else {
                            centreWeights[row * Board3.width + col] = 5000;
                        }
                    } else {
                        centreWeights[row * Board3.width + col] = -2000;
                    }
                }
            }
        }

        long hulp = System.currentTimeMillis();
        int pattern = 1 << Board3.width;
        while (--pattern >= 0) {
            int bit = Board3.maxCol;
            while (--bit >= 0) {
                if ((pattern >> bit & 1) == 1 && (pattern >> bit + 1 & 1) == 1) {
                    bitCount[pattern]++;
                }
            }
        }

        long hulptwee = System.currentTimeMillis();
        Log.debug("Eval Time: " + (hulptwee - hulp));

    }
}
