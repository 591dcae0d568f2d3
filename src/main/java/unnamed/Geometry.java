package unnamed;

/**
 * The table: pockets, cushions, the bank targets mirrored in the cushions, and ray helpers.
 * Units are 16.16 with the origin at the table centre. A ball touches a cushion when its centre
 * reaches one of the cushion lines; cushion 0 is x = -1455819, 1 is y = 2939377, 2 is
 * x = 1455819 and 3 is y = -2939377. Angles take a full turn as 0x1000000, measured from +y
 * toward +x.
 */
public final class Geometry {

	private static final int CUSHION_X = 1455819;
	static final int CUSHION_Y = 2939377;

	/** Pocket centres: 0 (-x,+y), 1 (+x,+y), 2 (-x,0), 3 (+x,0), 4 (-x,-y), 5 (+x,-y). */
	public static final int[][] pocketPositions = {
			{-1687384, 3170942}, {1687384, 3170942},
			{-1687384, 0}, {1687384, 0},
			{-1687384, -3170942}, {1687384, -3170942}};

	// angle from each pocket into the table
	private static final int[] pocketFacing = {0x600000, 0xA00000, 0x400000, 0xC00000, 0x200000, 0xE00000};

	// pockets a ball can be banked into off each cushion, and the cushions at each pocket
	private static final int[][] bankPockets = {{1, 3, 5}, {2, 3, 4, 5}, {0, 2, 4}, {0, 1, 2, 3}};
	/**
	 * Bit masks as targetsNear gives them: pocket 0 lies at cushions 0 and 1 (1 | 2 = 3), and
	 * pocket 5 at cushions 2 and 3 (4 | 8 = 12).
	 */
	private static final int[] pocketCushions = {3, 6, 1, 4, 9, 12};

	/** Centre of the D (on the baulk line). */
	public static final int[] tableCenter = {0, -1585471};

	/** Two opposite corners of the cloth: lower left and upper right. */
	public static final int[][] points = {{-1687384, -3170942}, {1687384, 3170942}};

	/** Pockets (0..5) and then the pockets mirrored in a cushion (see mirrorAnchor). */
	public static int[][] targetPos;
	/** Angle into the table from each target, as vectorAngle gives. */
	public static int[] targetRadius;
	// [cushion][pocket] -> target index, or -1
	private static int[][] anchorIndex;

	/**
	 * Scratch vectors shared by vectorAngle and evaluateAngle, so these must not run on two
	 * threads at once.
	 */
	private static int[] unitA = new int[2];
	private static int[] unitB = new int[2];

	/**
	 * Builds the targets.
	 */
	public static final void init() {
		// 6 pockets plus 3 + 4 + 3 + 4 mirrored pockets from bankPockets gives 20.
		targetPos = new int[20][];
		targetRadius = new int[20];
		anchorIndex = new int[4][6];
		int n = 0;
		for (; n < 6; n++) {
			// The same arrays as pocketPositions, so writing into one of them moves the pocket.
			targetPos[n] = pocketPositions[n];
			targetRadius[n] = pocketFacing[n];
		}
		for (int cushion = 0; cushion < 4; cushion++) {
			for (int pocket = 0; pocket < 6; pocket++) {
				// Pairs not listed in bankPockets stay -1.
				anchorIndex[cushion][pocket] = -1;
			}
			for (int i = 0; i < bankPockets[cushion].length; i++) {
				int pocket = bankPockets[cushion][i];
				anchorIndex[cushion][pocket] = n;
				targetPos[n] = new int[2];
				reflectPoint(targetPos[n], pocket, cushion);
				// a mirror in x turns the angle a to -a, a mirror in y to half a turn - a
				targetRadius[n] = ((cushion & 1) == 0 ? -pocketFacing[pocket] : 0x800000 - pocketFacing[pocket]) & 0xFFFFFF;
				n++;
			}
		}
	}

	private static long distance2(int[] a, int[] b) {
		return (long) (a[0] - b[0]) * (a[0] - b[0]) + (long) (a[1] - b[1]) * (a[1] - b[1]);
	}

	private static int nearest(int[][] to, int[] p) {
		int best = 0;
		for (int i = 1; i < to.length; i++) {
			// On a tie, the lower index is kept.
			if (distance2(to[i], p) < distance2(to[best], p)) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * Pocket 0..5 nearest to p.
	 */
	public static final int nearestPocket(int[] p) {
		return nearest(pocketPositions, p);
	}

	/**
	 * Target (pocket or mirrored pocket) nearest to p.
	 */
	public static final int nearestTarget(int[] p) {
		return nearest(targetPos, p);
	}

	/**
	 * Mask of the cushions whose line lies less than dist from p.
	 */
	public static final int targetsNear(int[] p, int dist) {
		int mask = 0;
		// Distance from the left cushion line; a point beyond the line gives a negative value and
		// is counted too.
		if (p[0] + CUSHION_X < dist) {
			mask |= 1;
		}
		if (CUSHION_Y - p[1] < dist) {
			mask |= 2;
		}
		if (CUSHION_X - p[0] < dist) {
			mask |= 4;
		}
		if (p[1] + CUSHION_Y < dist) {
			mask |= 8;
		}
		return mask;
	}

	/**
	 * Pockets a ball can be banked into off the cushion.
	 */
	public static final int[] neighborTargets(int cushion) {
		return bankPockets[cushion];
	}

	/**
	 * Index into targetPos of the pocket mirrored in the cushion (a pair neighborTargets gives).
	 */
	public static final int mirrorAnchor(int pocket, int cushion) {
		return anchorIndex[cushion][pocket];
	}

	/**
	 * out = the pocket mirrored in the cushion.
	 */
	public static final void reflectPoint(int[] out, int pocket, int cushion) {
		out[0] = pocketPositions[pocket][0];
		out[1] = pocketPositions[pocket][1];
		rotateVec(out, cushion);
	}

	/**
	 * Mirrors p in the cushion line, in place.
	 */
	public static final void rotateVec(int[] p, int cushion) {
		switch (cushion) {
		case 0:
			// Pocket 3 (x = 1687384) mirrored in cushion 0 lands at -2911638 - 1687384 = -4599022.
			p[0] = -2 * CUSHION_X - p[0];
			break;
		case 1:
			p[1] = 2 * CUSHION_Y - p[1];
			break;
		case 2:
			p[0] = 2 * CUSHION_X - p[0];
			break;
		case 3:
			p[1] = -2 * CUSHION_Y - p[1];
			break;
		}
	}

	/**
	 * Mask of the cushions that meet at the pocket.
	 */
	public static final int neighborMask(int pocket) {
		return pocketCushions[pocket];
	}

	/**
	 * p is a place a ball centre can take on the table.
	 */
	public static final boolean isOnTable(int[] p) {
		return p[0] >= -CUSHION_X && p[0] <= CUSHION_X && p[1] >= -CUSHION_Y && p[1] <= CUSHION_Y;
	}

	/**
	 * p is on the table and no ball but the cue ball covers it.
	 */
	public static final boolean isFree(int[] p) {
		return isOnTable(p) && PoolGame.findBlocker(PoolGame.ballPos, p, PoolGame.activeBalls, 1) == -1;
	}

	private static int cross(int ax, int ay, int bx, int by) {
		// Two 16.16 factors give 32.32, so the shift brings the result back to 16.16.
		return (int) (((long) ax * by - (long) ay * bx) >> 16);
	}

	/**
	 * Where the ray from origin along dir crosses the ray from segStart along segDir (both
	 * directions unit). Writes the point to out; false when they do not meet ahead of both.
	 */
	public static final boolean sweepHits(int[] out, int[] origin, int[] dir, int[] segStart, int[] segDir) {
		int denominator = cross(dir[0], dir[1], segDir[0], segDir[1]);
		if (denominator == 0) {
			return false;
		}
		int wx = segStart[0] - origin[0];
		int wy = segStart[1] - origin[1];
		// Shifted before dividing so that the 16.16 quotient keeps its fraction.
		int along = (int) (((long) cross(wx, wy, segDir[0], segDir[1]) << 16) / denominator);
		int alongSeg = (int) (((long) cross(wx, wy, dir[0], dir[1]) << 16) / denominator);
		// A negative parameter means the crossing lies behind origin or behind segStart.
		if (along < 0 || alongSeg < 0) {
			return false;
		}
		out[0] = origin[0] + (int) ((long) dir[0] * along >> 16);
		out[1] = origin[1] + (int) ((long) dir[1] * along >> 16);
		return true;
	}

	/**
	 * Distance from edgeOrigin along edgeStep (a whole-unit step: components -1, 0 or 1) to where
	 * the ray from rayOrigin along the unit rayDir crosses that line; -1 when the ray runs
	 * parallel or the crossing lies behind rayOrigin.
	 */
	public static final int rayHit(int[] edgeOrigin, int[] edgeStep, int[] rayOrigin, int[] rayDir) {
		// edgeStep is in whole units, so this product is already 16.16 without a shift.
		int denominator = edgeStep[0] * rayDir[1] - edgeStep[1] * rayDir[0];
		if (denominator == 0) {
			return -1;
		}
		int wx = rayOrigin[0] - edgeOrigin[0];
		int wy = rayOrigin[1] - edgeOrigin[1];
		// rayOrigin + t * rayDir = edgeOrigin + s * edgeStep
		long t = ((long) wx * edgeStep[1] - (long) wy * edgeStep[0] << 16) / denominator;
		if (t < 0) {
			return -1;
		}
		return (int) (((long) cross(wx, wy, rayDir[0], rayDir[1]) << 16) / denominator);
	}

	/**
	 * Angle a (0..0xFFFFFF) with v proportional to (sin a, cos a).
	 */
	public static final int vectorAngle(int[] v) {
		unitA[0] = v[0];
		unitA[1] = v[1];
		Vec2Math.normalize(unitA, unitA);
		int x = unitA[0];
		int y = unitA[1];
		int angle;
		// asin is taken of the smaller component; near ±1 the sine is flat, and the search there
		// resolves the angle poorly.
		if ((y < 0 ? -y : y) >= (x < 0 ? -x : x)) {
			angle = BitUtil.asin(x);
			if (y < 0) {
				// For y below 0 the angle lies in the back half turn.
				angle = 0x800000 - angle;
			}
		} else {
			// Measured from +x: a quarter turn minus asin(y), negated toward -x.
			angle = 0x400000 - BitUtil.asin(y);
			if (x < 0) {
				angle = -angle;
			}
		}
		// Wraps negative angles into 0..0xFFFFFF.
		return angle & 0xFFFFFF;
	}

	/**
	 * out = where the ray from origin along the unit dir first reaches a cushion line.
	 */
	public static final void resolveSegment(int[] out, int[] origin, int[] dir) {
		long best = Long.MAX_VALUE;
		if (dir[0] != 0) {
			// Both cushion lines the ray heads for are tried, and the nearer crossing wins. A zero
			// dir leaves out at origin.
			best = ((long) ((dir[0] > 0 ? CUSHION_X : -CUSHION_X) - origin[0]) << 16) / dir[0];
		}
		if (dir[1] != 0) {
			long t = ((long) ((dir[1] > 0 ? CUSHION_Y : -CUSHION_Y) - origin[1]) << 16) / dir[1];
			if (t < best) {
				best = t;
			}
		}
		out[0] = origin[0] + (int) ((long) dir[0] * best >> 16);
		out[1] = origin[1] + (int) ((long) dir[1] * best >> 16);
	}

	/**
	 * out = a - b (x and y).
	 */
	public static final void sub(int[] out, int[] a, int[] b) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	/**
	 * Angle (0..half a turn) between the cue ball's path to the ball and the ball's path to the
	 * target.
	 */
	public static final int evaluateAngle(int[] ball, int[] target, int[] cue) {
		sub(unitA, ball, cue);
		sub(unitB, target, ball);
		Vec2Math.normalize(unitA, unitA);
		Vec2Math.normalize(unitB, unitB);
		// The dot of two unit vectors is cos θ, and asin(cos θ) is a quarter turn minus θ. A
		// straight line gives 0, and a full reversal gives 0x800000.
		return 0x400000 - BitUtil.asin(Vec2Math.dot(unitA, unitB));
	}
}
