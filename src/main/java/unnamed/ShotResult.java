/*
 * Holds one candidate shot in 16.16 fixed point and scores it. calculateRating combines velocity,
 * drift, bonus bits, distance and flags 0 and 1 into rating. computeResult multiplies rating by a
 * per-state factor taken from the planner's ball positions, then maps the result into that state's
 * stateBounds range, so rating should be computed first. computePriority also reads rating and,
 * for states 3 and 4, remaining. States 3, 4 and 6 get a rating and result of zero.
 */
package unnamed;

/**
 * Values are 16.16 fixed point unless noted otherwise.
 */
public final class ShotResult {

    /**
     * Per-state whole-number [low, high] bounds, indexed by state and shifted into 16.16 by
     * computeResult; a state outside 0..7 would index past the table, and a {0, 0} row maps every
     * result to zero.
     */
    public static final int[][] stateBounds = {
        {10, 50}, {20, 60}, {0, 0}, {0, 0},
        {0, 0}, {60, 80}, {0, 0}, {70, 100}
    };

    public int velocity;

    public int drift;

    public int turnRate;

    public int[] origin = new int[2];

    public int[] lastPosition = new int[2];

    public int[] position = new int[2];

    public int distance;

    /**
     * Read as a bit set: any set bit adds 5.0 to the rating, and more than one set bit adds
     * another 5.0.
     */
    public int bonusCount;

    public short targetIndex;

    public short secondIndex;

    public short pathIndex;

    /**
     * -1 means no linked ball; computePriority adds its closeness term only when this names a ball
     * position.
     */
    public short linkIndex = -1;

    public short groupIndex;

    public short extra;

    /**
     * Bits are read by hasFlag and set by setFlag; bits 0 and 1 add 30.0 and 10.0 to the rating.
     */
    public int statusFlags = 0;

    public int rating;

    public int resultValue;

    public int state;

    public int priority;

    /**
     * Starts at 100.0 in 16.16; for states 3 and 4, computePriority adds 100.0 minus this value,
     * so the default adds nothing.
     */
    public int remaining = 6553600;

    /**
     * Copies field by field; the new object keeps its own coordinate arrays, so later position
     * changes on one copy don't reach the other.
     */
    public final ShotResult copy() {
        ShotResult shotresult = new ShotResult();
        shotresult.velocity = velocity;
        shotresult.drift = drift;
        shotresult.turnRate = turnRate;
        shotresult.origin[0] = origin[0];
        shotresult.origin[1] = origin[1];
        shotresult.position[0] = position[0];
        shotresult.position[1] = position[1];
        shotresult.lastPosition[0] = lastPosition[0];
        shotresult.lastPosition[1] = lastPosition[1];
        shotresult.targetIndex = targetIndex;
        shotresult.secondIndex = secondIndex;
        shotresult.linkIndex = linkIndex;
        shotresult.groupIndex = groupIndex;
        shotresult.pathIndex = pathIndex;
        shotresult.priority = priority;
        shotresult.state = state;
        shotresult.rating = rating;
        shotresult.resultValue = resultValue;
        shotresult.distance = distance;
        shotresult.bonusCount = bonusCount;
        shotresult.statusFlags = statusFlags;
        shotresult.extra = extra;
        shotresult.remaining = remaining;
        return shotresult;
    }

    /**
     * Only states 3 and 4 count; state 6 also scores zero elsewhere but is not reported here.
     */
    public final boolean isBlocked() {
        if (state == 3 || state == 4) {
            return true;
        }
        return false;
    }

    public final void calculateRating(TrajectoryPlanner trajectoryplanner) {
        rating = 0;
        if (state == 3 || state == 4 || state == 6) {
            return;
        }
        // Adds velocity times 10.0 (655360), and the next line adds the same for the absolute
        // drift.
        rating += ((0xa0000 ^ velocity) & 0x8000000) != 0 ? -(int)(-655360L * (long)velocity >> 16) : (int)(655360L * (long)velocity >> 16);
        rating += ((0xa0000 ^ (drift >= 0 ? drift : -drift)) & 0x8000000) != 0 ? -(int)(-655360L * (long)(drift >= 0 ? drift : -drift) >> 16) : (int)(655360L * (long)(drift >= 0 ? drift : -drift) >> 16);
        if (bonusCount != 0) {
            rating += 0x50000;
            if (BitUtil.countBits(bonusCount) > 1) {
                rating += 0x50000;
            }
        }
        // Distance divided by 12683768 (about 193.5 in 16.16), then weighted by 50.0 (0x320000).
        int j = (int)(((long)distance << 16) / 12683768L);
        rating += ((j ^ 0x320000) & 0x8000000) != 0 ? -(int)((long)-j * 0x320000L >> 16) : (int)((long)j * 0x320000L >> 16);
        if (hasFlag(0)) {
            rating += 0x1e0000;
        }
        if (hasFlag(1)) {
            rating += 0xa0000;
        }
        // Divides the sum by 120.0 and multiplies by 100; for example, velocity 1.0 alone gives
        // 10.0, then 5461 raw after the division, and 546100 (about 8.33) after the
        // multiplication.
        rating = (int)(((long)rating << 16) / 0x780000L);
        rating *= 100;
    }

    public final void computeResult(TrajectoryPlanner trajectoryplanner) {
        if (state == 3 || state == 4 || state == 6) {
            resultValue = 0;
            return;
        }
        // A factor of 1.0 for states without a case below, so their rating is scaled straight into
        // their bounds.
        int l = 65536;
        int i;
        int k;
        int j;
        switch (state) {
        case 0:
            // Squared distance from ball 0 to the target ball; its root is clamped to 3374769 and
            // divided by it, giving a factor from 0 to 1.0.
            i = (int)((long)(trajectoryplanner.ballPositions[0][0] - trajectoryplanner.ballPositions[targetIndex][0]) * (long)(trajectoryplanner.ballPositions[0][0] - trajectoryplanner.ballPositions[targetIndex][0]) >> 16);
            k = (int)((long)(trajectoryplanner.ballPositions[0][1] - trajectoryplanner.ballPositions[targetIndex][1]) * (long)(trajectoryplanner.ballPositions[0][1] - trajectoryplanner.ballPositions[targetIndex][1]) >> 16);
            j = BitUtil.sqrt(i + k);
            if (j < 0) {
                j = 0;
            } else if (j > 3374769) {
                j = 3374769;
            }
            l = (int)(((long)j << 16) / 3374769L);
            break;

        case 5:
            // The same distance factor, taken between the second and target balls and capped at
            // 12.0.
            i = (int)((long)(trajectoryplanner.ballPositions[secondIndex][0] - trajectoryplanner.ballPositions[targetIndex][0]) * (long)(trajectoryplanner.ballPositions[secondIndex][0] - trajectoryplanner.ballPositions[targetIndex][0]) >> 16);
            k = (int)((long)(trajectoryplanner.ballPositions[secondIndex][1] - trajectoryplanner.ballPositions[targetIndex][1]) * (long)(trajectoryplanner.ballPositions[secondIndex][1] - trajectoryplanner.ballPositions[targetIndex][1]) >> 16);
            j = BitUtil.sqrt(i + k);
            if (j < 0) {
                j = 0;
            } else if (j > 0xc0000) {
                j = 0xc0000;
            }
            l = (int)(((long)j << 16) / 786432L);
            break;

        case 1:
            // Angle value from Geometry, clamped to 0..64.0 and normalized to 0..1.0.
            i = Geometry.evaluateAngle(trajectoryplanner.ballPositions[targetIndex], Geometry.targetPos[pathIndex], trajectoryplanner.ballPositions[0]);
            if (i < 0) {
                i = 0;
            } else if (i > 0x400000) {
                i = 0x400000;
            }
            l = (int)(((long)i << 16) / 4194304L);
            break;

        case 7:
            // Distance from the target ball to the path's target position, capped at 84.0.
            i = (int)((long)(trajectoryplanner.ballPositions[targetIndex][0] - Geometry.targetPos[pathIndex][0]) * (long)(trajectoryplanner.ballPositions[targetIndex][0] - Geometry.targetPos[pathIndex][0]) >> 16);
            k = (int)((long)(trajectoryplanner.ballPositions[targetIndex][1] - Geometry.targetPos[pathIndex][1]) * (long)(trajectoryplanner.ballPositions[targetIndex][1] - Geometry.targetPos[pathIndex][1]) >> 16);
            j = BitUtil.sqrt(i + k);
            if (j < 0) {
                j = 0;
            } else if (j > 0x540000) {
                j = 0x540000;
            }
            l = (int)(((long)j << 16) / 5505024L);
            break;

        default:
            break;
        }
        resultValue = 0;
        resultValue = ((rating ^ l) & 0x8000000) != 0 ? -(int)((long)-rating * (long)l >> 16) : (int)((long)rating * (long)l >> 16);
        // With state 0, rating 50.0 and factor 0.5, the product is 25.0; the steps below turn it
        // into 0.25 and then 10.0 + 40.0 * 0.25 = 20.0.
        int j1 = stateBounds[state][0] << 16;
        int k1 = stateBounds[state][1] << 16;
        int l1 = k1 - j1;
        resultValue = (int)(((long)resultValue << 16) / 6553600L);
        // scale into the bounds of the current state
        resultValue = j1 + (((l1 ^ resultValue) & 0x8000000) != 0 ? -(int)((long)-l1 * (long)resultValue >> 16) : (int)((long)l1 * (long)resultValue >> 16));
    }

    public final void computePriority(TrajectoryPlanner trajectoryplanner, int i, int j) {
        priority = 0;
        if (linkIndex != -1) {
            int k = (int)((long)(position[0] - trajectoryplanner.ballPositions[linkIndex][0]) * (long)(position[0] - trajectoryplanner.ballPositions[linkIndex][0]) >> 16);
            int l = (int)((long)(position[1] - trajectoryplanner.ballPositions[linkIndex][1]) * (long)(position[1] - trajectoryplanner.ballPositions[linkIndex][1]) >> 16);
            // Closeness is (48.0 - distance) / 48.0, which goes negative past 48.0, and is
            // weighted by 50.0; a distance of 24.0 gives 0.5 and adds 25.0.
            int i1 = (int)(((long)(0x300000 - BitUtil.sqrt(k + l)) << 16) / 0x300000L);
            priority += ((0x320000 ^ i1) & 0x8000000) != 0 ? -(int)(-3276800L * (long)i1 >> 16) : (int)(3276800L * (long)i1 >> 16);
        }
        // When j is not -1, a result aimed at ball index j gains 10.0.
        if (j != -1 && targetIndex == j) {
            priority += 0xa0000;
        }
        if (state == 3 || state == 4) {
            // Negative remaining is clamped to zero, so this adds at most 100.0; for example,
            // remaining 40.0 adds 60.0.
            remaining = 0 > remaining ? 0 : remaining;
            priority += 0x640000 - remaining;
        } else {
            priority += 0x1e0000;
        }
        // Scales the total by (100.0 - rating) / 100.0, so a higher rating lowers the priority; a
        // rating of 25.0 keeps three quarters.
        i = (int)(((long)(0x640000 - rating) << 16) / 0x640000L);
        priority = ((priority ^ i) & 0x8000000) != 0 ? -(int)((long)-priority * (long)i >> 16) : (int)((long)priority * (long)i >> 16);
    }

    public final boolean hasFlag(int i) {
        // Tests bit i of statusFlags; Java keeps only the low five bits of the shift count, so i =
        // 32 tests bit 0.
        if ((statusFlags & 1 << i) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setFlag(int i) {
        statusFlags |= 1 << i;
    }
}
