/*
 * Computes motion and contact responses for 2D vectors held in int arrays as 16.16 fixed point,
 * where 65536 is 1.0. Many helpers turn the sign of a speed minus 0.8 times a length into a -1, 0
 * or 1 flag, then mix it with scaled products, BitUtil square roots and rampUp steps; resolveBody
 * chains them. resolveBody, updateMotion, applyImpulse, separateBodies and pushApart rewrite the
 * caller's arrays in place. The private static arrays are scratch shared by every call, so their
 * contents last only until the next call.
 */
package unnamed;

/**
 * 16.16 fixed-point motion and collision helpers. Products pick their sign from bit 27 of the
 * operands' xor.
 */
public final class FixedPointMath {
	public static int scale = 102400;
	/**
	 * 2^32 / 102400 truncates to 41943, about 0.64, the reciprocal of scale; it is fixed at class
	 * load, so a later change to scale does not reach it.
	 */
	public static int inverseScale = (int) (0x100000000L / scale);
	/**
	 * About 0.8; friction below is about 0.4.
	 */
	public static int damping = 52428;
	public static int friction = 26214;
	private static int[] correction = new int[2];
	private static int[] normal = new int[2];
	private static int[] tangent = new int[2];
	private static int[] slip = new int[2];
	private static int[] delta = new int[3];
	private static int[] normalScratch = new int[3];
	private static int[] velocityScratch = new int[2];

	/**
	 * Example: 10.0 (655360) gives 524280, just under 8.0, since the plain shift rounds down.
	 */
	public final static int scaleByDamping(int value) {
		return (int) ((long) value * damping >> 16);
	}

	/**
	 * Returns value times reduceFriction(value), halved: 1.0 gives 9828 times 1.0, then 4914. A
	 * negative input gives 0 because reduceFriction returns 0 for it.
	 */
	public final static int dampedHalf(int value) {
		int value2 = reduceFriction(value);
		// For magnitudes below 2048.0 bit 27 equals the sign bit, so the test follows the
		// product's real sign and negative products round toward zero.
		return (((value ^ value2) & 0x8000000) != 0 ? -(int) ((long) -value * value2 >> 16)
				: (int) ((long) value * value2 >> 16)) / 2;
	}

	/**
	 * Scales by about 0.1818 (11915) and rounds down to a multiple of 3276, about 0.05, never
	 * below 0. For 1.0: 11915*20 >> 16 is 3, rampUp gives 4*3276 = 13104, and subtracting 3276
	 * leaves 9828, about 0.15.
	 */
	public final static int reduceFriction(int value) {
		int scaled = ((value ^ 0x2e8b) & 0x8000000) != 0 ? -(int) (-value * 11915L >> 16)
				: (int) (value * 11915L >> 16);
		int reduced = rampUp(scaled) - 3276;
		return reduced > 0 ? reduced : 0;
	}

	/**
	 * Returns 0 when the flag is 0; otherwise passes (1.25*arg2 - arg1) times about 0.2857 and
	 * times 1365*flag, about ±1/48, through rampUp, so the result is 0 or a multiple of 3276.
	 * Example: arg1 = 0, arg2 = 1.0 gives 81920, then 23405, then 487, then 3276.
	 */
	public final static int impulseFromSpeed(int arg1, int arg2) {
		int difference;
		if ((difference = arg2 - scaleByDamping(arg1)) < 0) {
			difference = -1;
		} else if (difference > 0) {
			difference = 1;
		} else {
			difference = 0;
		}

		if (difference == 0) {
			return 0;
		} else {
			int accelZ = (((0x14000 ^ arg2) & 0x8000000) != 0 ? -(int) (-81920L * arg2 >> 16)
					: (int) (81920L * arg2 >> 16)) - arg1;
			accelZ = ((accelZ ^ 0x4924) & 0x8000000) != 0 ? -(int) (-accelZ * 18724L >> 16)
					: (int) (accelZ * 18724L >> 16);
			accelZ = ((accelZ ^ 1365 * difference) & 0x8000000) != 0
					? -(int) ((long) -accelZ * (1365 * difference) >> 16)
					: (int) ((long) accelZ * (1365 * difference) >> 16);
			return rampUp(accelZ);
		}
	}

	/**
	 * Rounds up to the step of 3276 above floor(20*value) steps: 0 gives 3276, 1.0 gives 21*3276 =
	 * 68796, negatives give 0. value*20 is int arithmetic, so inputs must stay below about 1638.0.
	 */
	public final static int rampUp(int value) {
		return value < 0 ? 0 : (int) ((((value * 20 >> 16) + 1) << 16) * 3276L >> 16);
	}

	/**
	 * Candidates are (x ± sqrt(x² - 11y)) times about 0.1818, with 11 from 2 * 5.5; it keeps the
	 * smaller unless that is negative, then the larger, and rampUp turns a still-negative choice
	 * into 0.
	 */
	public final static int blendedDistance(int x, int y) {
		int xScaled = ((x ^ 0x2e8b) & 0x8000000) != 0 ? -(int) (-x * 11915L >> 16) : (int) (x * 11915L >> 16);
		int xSquared = (int) ((long) x * x >> 16);
		int discriminant = BitUtil.sqrt(xSquared - 2 * (((0x58000 ^ y) & 0x8000000) != 0
				? -(int) (-360448L * y >> 16) : (int) (360448L * y >> 16)));
		int discriminantScaled = ((discriminant ^ 0x2e8b) & 0x8000000) != 0
				? -(int) (-discriminant * 11915L >> 16)
				: (int) (discriminant * 11915L >> 16);
		int sum = xScaled + discriminantScaled;
		int diff = xScaled - discriminantScaled;
		int selected = sum < diff ? sum : diff;
		if (selected < 0) {
			selected = sum > diff ? sum : diff;
		}

		return rampUp(selected);
	}

	/**
	 * Same choice as blendedDistance over flag*(-arg1 ± sqrt(arg1² + 96*flag*arg3))/48, with 96
	 * from 2 * 48.0; a zero flag makes both candidates 0 and returns rampUp(0) = 3276.
	 */
	public final static int speedAfterBounce(int arg1, int arg2, int arg3) {
		int diff;
		if ((diff = arg2 - scaleByDamping(arg1)) < 0) {
			diff = -1;
		} else if (diff > 0) {
			diff = 1;
		} else {
			diff = 0;
		}

		int scaledArg1 = -(((arg1 ^ 1365 * diff) & 0x8000000) != 0 ? -(int) ((long) -arg1 * (1365 * diff) >> 16)
				: (int) ((long) arg1 * (1365 * diff) >> 16));
		int scaledArg1Squared = (int) ((long) arg1 * arg1 >> 16);
		scaledArg1Squared += 2 * diff * (int) (3145728L * arg3 >> 16);
		int discriminant = BitUtil.sqrt(scaledArg1Squared);
		int scaledDiscriminant = ((discriminant ^ 1365 * diff) & 0x8000000) != 0
				? -(int) ((long) -discriminant * (1365 * diff) >> 16)
				: (int) ((long) discriminant * (1365 * diff) >> 16);
		int sum = scaledArg1 + scaledDiscriminant;
		int diffSum = scaledArg1 - scaledDiscriminant;
		int selected = sum < diffSum ? sum : diffSum;
		if (selected < 0) {
			selected = sum > diffSum ? sum : diffSum;
		}

		return rampUp(selected);
	}

	/**
	 * About -0.96 times speedAfterBounce against -100.0 (times 240.0 and 0.4, over 100.0): a
	 * bounce of 1.0 returns -62913. The flag inside is -1 whenever arg1 exceeds -125.0.
	 */
	public final static int negatedOffset(int arg1, int arg2) {
		int bounce = speedAfterBounce(arg1, -100 << 16, arg2);
		int bounceScaled = ((0xf00000 ^ bounce) & 0x8000000) != 0 ? -(int) (-15728640L * bounce >> 16)
				: (int) (15728640L * bounce >> 16);
		int bounceScaledFriction = ((bounceScaled ^ friction) & 0x8000000) != 0
				? -(int) ((long) -bounceScaled * friction >> 16)
				: (int) ((long) bounceScaled * friction >> 16);
		return -(int) (((long) bounceScaledFriction << 16) / (100L << 16));
	}

	public final static int slideAmount(int arg1, int arg2) {
		int value = impulseFromSpeed(arg1, arg2);
		int loopFlag;
		if ((loopFlag = arg2 - scaleByDamping(arg1)) < 0) {
			loopFlag = -1;
		} else if (loopFlag > 0) {
			loopFlag = 1;
		} else {
			loopFlag = 0;
		}

		// accelX is arg1 plus 48.0*value*flag; 1365*48 = 65520, so this nearly undoes the 1/48
		// inside impulseFromSpeed. resolvedDistance and positiveResolve start the same way.
		int accelX = arg1 + (((0x300000 ^ value) & 0x8000000) != 0 ? -(int) (-3145728L * value >> 16)
				: (int) (3145728L * value >> 16)) * loopFlag;
		int average = (accelX + arg1) / 2;
		average = ((average ^ value) & 0x8000000) != 0 ? -(int) ((long) -average * value >> 16)
				: (int) ((long) average * value >> 16);
		int half = dampedHalf(accelX > 0 ? accelX : 0);
		return average + half > 0 ? average + half : 0;
	}

	public final static int resolvedDistance(int arg1, int arg2) {
		int value = impulseFromSpeed(arg1, arg2);
		int loopFlag;
		if ((loopFlag = arg2 - scaleByDamping(arg1)) < 0) {
			loopFlag = -1;
		} else if (loopFlag > 0) {
			loopFlag = 1;
		} else {
			loopFlag = 0;
		}

		int accelX = arg1 + (((0x300000 ^ value) & 0x8000000) != 0 ? -(int) (-3145728L * value >> 16)
				: (int) (3145728L * value >> 16)) * loopFlag;
		accelX = reduceFriction(accelX > 0 ? accelX : 0);
		return value + accelX > 0 ? value + accelX : 0;
	}

	public final static int positiveResolve(int arg1, int arg2) {
		int value = impulseFromSpeed(arg1, arg2);
		int loopFlag;
		if ((loopFlag = arg2 - scaleByDamping(arg1)) < 0) {
			loopFlag = -1;
		} else if (loopFlag > 0) {
			loopFlag = 1;
		} else {
			loopFlag = 0;
		}

		int accelX = arg1 + (((0x300000 ^ value) & 0x8000000) != 0 ? -(int) (-3145728L * value >> 16)
				: (int) (3145728L * value >> 16)) * loopFlag;
		accelX += arg1;
		accelX /= 2;
		accelX = ((accelX ^ value) & 0x8000000) != 0 ? -(int) ((long) -accelX * value >> 16)
				: (int) ((long) accelX * value >> 16);
		return accelX > 0 ? accelX : 0;
	}

	public final static int subtractScaled(int arg1, int arg2, int arg3) {
		return arg1 - (((arg3 ^ arg2) & 0x8000000) != 0 ? -(int) ((long) -arg3 * arg2 >> 16)
				: (int) ((long) arg3 * arg2 >> 16));
	}

	/**
	 * Multiplying by 5 then 0.4 makes about 2, so this returns arg1 - 2*flag*arg3*arg4 with flag
	 * the sign of arg1 - 0.8*arg2; a zero flag returns arg1.
	 */
	public final static int subtractScaledTwice(int arg1, int arg2, int arg3, int arg4) {
		int loopFlag;
		if ((loopFlag = arg1 - scaleByDamping(arg2)) < 0) {
			loopFlag = -1;
		} else if (loopFlag > 0) {
			loopFlag = 1;
		} else {
			loopFlag = 0;
		}

		int scaledArg3Arg4 = 5 * loopFlag * (((arg3 ^ arg4) & 0x8000000) != 0
				? -(int) ((long) -arg3 * arg4 >> 16) : (int) ((long) arg3 * arg4 >> 16));
		scaledArg3Arg4 = ((scaledArg3Arg4 ^ friction) & 0x8000000) != 0
				? -(int) ((long) -scaledArg3Arg4 * friction >> 16)
				: (int) ((long) scaledArg3Arg4 * friction >> 16);
		return arg1 - scaledArg3Arg4;
	}

	/**
	 * Steps arg1 toward 0 by 5*arg2 and returns 0 rather than cross it. Example: arg1 = 2.0, arg2
	 * = 0.25 steps 1.25 and returns 0.75 (49152); arg2 = 0.5 steps 2.5, past 2.0, so 0.
	 */
	public final static int clampToward(int arg1, int arg2, int arg3) {
		int loopFlag = arg1 > 0 ? 1 : arg1 < 0 ? -1 : 0;
		int loopScaled = loopFlag * (((0x50000 ^ arg2) & 0x8000000) != 0 ? -(int) (-327680L * arg2 >> 16)
				: (int) (327680L * arg2 >> 16));
		int loopScaledAbs = loopScaled < 0 ? -loopScaled : loopScaled;
		return loopScaledAbs > (arg1 < 0 ? -arg1 : arg1) ? 0 : arg1 - loopScaled;
	}

	/**
	 * Spends budget arg4 against the length of arg1: arg1 is rescaled to a shorter length along
	 * its own direction, arg2 is updated, and the consumed amount is returned. The flag is read
	 * from arg2[1] before either branch overwrites it.
	 */
	public final static int resolveBody(int[] arg1, int[] arg2, int[] arg3, int arg4) {
		// normalizes arg1 in place and returns its former length
		int distSq = Vec2Math.normalize(arg1, arg1);
		int relativeSpeed = positiveResolve(distSq, arg2[1]);
		int scaledVel = impulseFromSpeed(distSq, arg2[1]);
		int loopFlag;
		if ((loopFlag = arg2[1] - scaleByDamping(distSq)) < 0) {
			loopFlag = -1;
		} else if (loopFlag > 0) {
			loopFlag = 1;
		} else {
			loopFlag = 0;
		}

		// Below budget, the rest goes through blendedDistance and 5.5 times it comes off the
		// length; otherwise speedAfterBounce alone sets the amount and arg3 is not written.
		if (relativeSpeed < arg4) {
			if (relativeSpeed > 0) {
				distSq = subtractScaled(distSq, scaledVel, -loopFlag * 3145728);
			}

			int remaining = arg4 - relativeSpeed;
			int dampingAmount = blendedDistance(distSq, remaining);
			int damped = subtractScaled(distSq, dampingAmount, 360448);
			arg1[0] = ((arg1[0] ^ damped) & 0x8000000) != 0 ? -(int) ((long) -arg1[0] * damped >> 16)
					: (int) ((long) arg1[0] * damped >> 16);
			arg1[1] = ((arg1[1] ^ damped) & 0x8000000) != 0 ? -(int) ((long) -arg1[1] * damped >> 16)
					: (int) ((long) arg1[1] * damped >> 16);
			arg2[1] = scaleByDamping(damped);
			arg2[0] = clampToward(arg2[0], scaledVel + dampingAmount, 5 * (1 << 16));
			Vec2Math.normalize(arg3, arg1);
			return scaledVel + dampingAmount;
		} else {
			scaledVel = speedAfterBounce(distSq, arg2[1], arg4);
			// Runs before distSq is reduced below, so it sees the length from before this step.
			arg2[1] = subtractScaledTwice(arg2[1], distSq, scaledVel, 3145728);
			arg2[0] = clampToward(arg2[0], scaledVel, 5 * (1 << 16));
			distSq = subtractScaled(distSq, scaledVel, -loopFlag * 3145728);
			arg1[0] = ((arg1[0] ^ distSq) & 0x8000000) != 0 ? -(int) ((long) -arg1[0] * distSq >> 16)
					: (int) ((long) arg1[0] * distSq >> 16);
			arg1[1] = ((arg1[1] ^ distSq) & 0x8000000) != 0 ? -(int) ((long) -arg1[1] * distSq >> 16)
					: (int) ((long) arg1[1] * distSq >> 16);
			return scaledVel;
		}
	}

	/**
	 * Advances one step of dt. While arg5 is false and arg3[1] is 16 raw units or more from 0.8
	 * times the length of arg2, arg2 is pushed along or against arg4 by 48*dt and arg3[1] moves
	 * 96*dt toward that target; otherwise the length decays by 5.5*dt and arg3[1] and arg4 are
	 * snapped to it. arg3[0] decays toward 0 either way.
	 */
	public final static boolean updateMotion(int dt, int[] arg2, int[] arg3, int[] arg4, boolean arg5) {
		int distSq = Vec2Math.normalize(velocityScratch, arg2);
		int prevVel = arg3[1];
		int peakVel = (int) ((long) distSq * damping >> 16);
		boolean continueLoop = false;
		int loopFlag;
		if (!arg5 && (arg3[1] - peakVel <= -16 || arg3[1] - peakVel >= 16)) {
			loopFlag = (int) (3145728L * dt >> 16);
			distSq = (int) (15728640L * dt >> 16);
			distSq = (int) ((long) distSq * friction >> 16);
			if (arg3[1] < peakVel) {
				arg2[0] += ((arg4[0] ^ -loopFlag) & 0x8000000) != 0 ? -(int) ((long) -arg4[0] * -loopFlag >> 16)
						: (int) ((long) arg4[0] * -loopFlag >> 16);
				arg2[1] += ((arg4[1] ^ -loopFlag) & 0x8000000) != 0 ? -(int) ((long) -arg4[1] * -loopFlag >> 16)
						: (int) ((long) arg4[1] * -loopFlag >> 16);
				arg3[1] += distSq;
				arg3[1] = arg3[1] < -100 << 16 ? -100 << 16 : arg3[1] > 100 << 16 ? 100 << 16 : arg3[1];
			} else {
				arg2[0] += ((arg4[0] ^ loopFlag) & 0x8000000) != 0 ? -(int) ((long) -arg4[0] * loopFlag >> 16)
						: (int) ((long) arg4[0] * loopFlag >> 16);
				arg2[1] += ((arg4[1] ^ loopFlag) & 0x8000000) != 0 ? -(int) ((long) -arg4[1] * loopFlag >> 16)
						: (int) ((long) arg4[1] * loopFlag >> 16);
				arg3[1] -= distSq;
				// Stops at peakVel so the downward step cannot overshoot it.
				arg3[1] = arg3[1] > peakVel ? arg3[1] : peakVel;
			}

			distSq = Vec2Math.length(arg2);
		} else {
			// Example: length 10.0 and dt 1.0 leave 4.5 and arg3[1] 3.6; dt 2.0 clamps to 0 and
			// the method returns false.
			if ((distSq -= (int) (360448L * dt >> 16)) < 0) {
				distSq = 0;
			}

			continueLoop = distSq != 0;
			arg2[0] = ((velocityScratch[0] ^ distSq) & 0x8000000) != 0
					? -(int) ((long) -velocityScratch[0] * distSq >> 16)
					: (int) ((long) velocityScratch[0] * distSq >> 16);
			arg2[1] = ((velocityScratch[1] ^ distSq) & 0x8000000) != 0
					? -(int) ((long) -velocityScratch[1] * distSq >> 16)
					: (int) ((long) velocityScratch[1] * distSq >> 16);
			arg3[1] = (int) ((long) distSq * damping >> 16);
			arg4[0] = velocityScratch[0];
			arg4[1] = velocityScratch[1];
		}

		loopFlag = (int) ((long) distSq * damping >> 16);
		// Also keeps going when arg3[1] has changed sides relative to 0.8 times the length during
		// the step and some length remains.
		if ((peakVel - prevVel < 0 ? -1 : peakVel - prevVel > 0 ? 1 : 0) != (loopFlag - arg3[1] < 0 ? -1
				: loopFlag - arg3[1] > 0 ? 1 : 0) && distSq > 0 && !arg5) {
			continueLoop = true;
		}

		// Within 16 raw units of 0 it is left alone; otherwise it shrinks by 5.0*dt and snaps to 0
		// instead of changing sign.
		if (!(arg3[0] > -16 && arg3[0] < 16)) {
			if ((loopFlag = (int) (327680L * dt >> 16)) > (arg3[0] < 0 ? -arg3[0] : arg3[0])) {
				arg3[0] = 0;
			} else {
				loopFlag *= arg3[0] > 0 ? 1 : arg3[0] < 0 ? -1 : 0;
				arg3[0] -= loopFlag;
			}
		}

		return continueLoop;
	}

	/**
	 * Takes 0.05 of the vectors' sum from each, so the sum shrinks to 0.9 of itself: (1.0, 0) and
	 * (1.0, 0) both become 58984, about 0.9.
	 */
	public final static void separateBodies(int[] arg1, int[] arg2) {
		correction[0] = arg1[0] + arg2[0];
		correction[1] = arg1[1] + arg2[1];
		correction[0] = ((correction[0] ^ 0xccc) & 0x8000000) != 0 ? -(int) (-correction[0] * 3276L >> 16)
				: (int) (correction[0] * 3276L >> 16);
		correction[1] = ((correction[1] ^ 0xccc) & 0x8000000) != 0 ? -(int) (-correction[1] * 3276L >> 16)
				: (int) (correction[1] * 3276L >> 16);
		arg1[0] -= correction[0];
		arg1[1] -= correction[1];
		arg2[0] -= correction[0];
		arg2[1] -= correction[1];
	}

	public final static int squareHalf(int value) {
		return (int) ((long) value * value >> 16) / 2;
	}

	/**
	 * Splits arg2 into parts along arg3 and along its perpendicular, adds a term from -arg1
	 * clamped to half the length to the part along arg3, writes that direction back into arg2 at
	 * 0.75 of the incoming length, and returns a value from sqrt(|arg1² - 3.2 times the change in
	 * half-squared length|) plus a length-ratio term.
	 */
	public final static int applyImpulse(int arg1, int[] arg2, int[] arg3) {
		int distSq = Vec2Math.normalize(normal, arg2);
		arg1 = -arg1;

		// A zero length returns arg1 and leaves arg2 untouched; it also keeps the later division
		// by distSq away from zero.
		if (distSq == 0) {
			return -arg1;
		} else {
			int dotProduct = (((normal[0] ^ arg3[0]) & 0x8000000) != 0 ? -(int) ((long) -normal[0] * arg3[0] >> 16)
					: (int) ((long) normal[0] * arg3[0] >> 16))
					+ (((normal[1] ^ arg3[1]) & 0x8000000) != 0 ? -(int) ((long) -normal[1] * arg3[1] >> 16)
							: (int) ((long) normal[1] * arg3[1] >> 16));
			// perpendicular of arg3
			slip[0] = arg3[1];
			slip[1] = -arg3[0];
			int dotProduct2 = (((normal[0] ^ slip[0]) & 0x8000000) != 0 ? -(int) ((long) -normal[0] * slip[0] >> 16)
					: (int) ((long) normal[0] * slip[0] >> 16))
					+ (((normal[1] ^ slip[1]) & 0x8000000) != 0 ? -(int) ((long) -normal[1] * slip[1] >> 16)
							: (int) ((long) normal[1] * slip[1] >> 16));
			dotProduct2 = dotProduct2 < 0 ? -dotProduct2 : dotProduct2;
			int absDotProduct = dotProduct < 0 ? -dotProduct : dotProduct;
			int perpComponent = ((distSq ^ absDotProduct) & 0x8000000) != 0
					? -(int) ((long) -distSq * absDotProduct >> 16)
					: (int) ((long) distSq * absDotProduct >> 16);
			int crossComponent = ((distSq ^ dotProduct2) & 0x8000000) != 0
					? -(int) ((long) -distSq * dotProduct2 >> 16)
					: (int) ((long) distSq * dotProduct2 >> 16);
			int spinTerm = ((arg1 ^ dotProduct2) & 0x8000000) != 0 ? -(int) ((long) -arg1 * dotProduct2 >> 16)
					: (int) ((long) arg1 * dotProduct2 >> 16);
			if (dotProduct < 0) {
				spinTerm = -spinTerm;
			}

			int halfSpin = ((spinTerm ^ 0x8000) & 0x8000000) != 0 ? -(int) (-spinTerm * 32768L >> 16)
					: (int) (spinTerm * 32768L >> 16);
			int halfLength = distSq >> 1;
			int normalSpeed = perpComponent
					+ (halfSpin < -halfLength ? -halfLength : halfSpin > halfLength ? halfLength : halfSpin);
			tangent[0] = ((arg3[0] ^ normalSpeed) & 0x8000000) != 0 ? -(int) ((long) -arg3[0] * normalSpeed >> 16)
					: (int) ((long) arg3[0] * normalSpeed >> 16);
			tangent[1] = ((arg3[1] ^ normalSpeed) & 0x8000000) != 0 ? -(int) ((long) -arg3[1] * normalSpeed >> 16)
					: (int) ((long) arg3[1] * normalSpeed >> 16);
			if (dotProduct < 0) {
				tangent[0] = -tangent[0];
				tangent[1] = -tangent[1];
			}

			slip[0] = ((slip[0] ^ crossComponent) & 0x8000000) != 0 ? -(int) ((long) -slip[0] * crossComponent >> 16)
					: (int) ((long) slip[0] * crossComponent >> 16);
			slip[1] = ((slip[1] ^ crossComponent) & 0x8000000) != 0 ? -(int) ((long) -slip[1] * crossComponent >> 16)
					: (int) ((long) slip[1] * crossComponent >> 16);
			// Only this sum's direction is kept; it is normalized and rescaled at the end.
			arg2[0] = slip[0] + tangent[0];
			arg2[1] = slip[1] + tangent[1];
			int totalMomentum = BitUtil.sqrt((int) ((long) crossComponent * crossComponent >> 16)
					+ (int) ((long) normalSpeed * normalSpeed >> 16));
			int energyDiff = squareHalf(distSq) - squareHalf(totalMomentum);
			int energyTerm = (int) ((long) arg1 * arg1 >> 16)
					- (int) ((long) (5 * (energyDiff < 0 ? -energyDiff : energyDiff)) * inverseScale >> 16);
			boolean negativeImpulse = arg1 < 0;
			int sqrtResult = BitUtil.sqrt(energyTerm < 0 ? -energyTerm : energyTerm);
			if (negativeImpulse) {
				sqrtResult = -sqrtResult;
			}

			int ratio = (int) (((long) crossComponent << 16) / distSq);
			if (dotProduct < 0) {
				ratio = -ratio;
			}

			int spin = ((perpComponent ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -perpComponent * ratio >> 16)
					: (int) ((long) perpComponent * ratio >> 16);
			int result = sqrtResult + (((spin ^ 0x10000) & 0x8000000) != 0 ? -(int) (-spin * 65536L >> 16)
					: (int) (spin * 65536L >> 16));
			int outLength = ((distSq ^ 0xc000) & 0x8000000) != 0 ? -(int) (-distSq * 49152L >> 16)
					: (int) (distSq * 49152L >> 16);
			Vec2Math.normalize(arg2, arg2);
			arg2[0] = ((arg2[0] ^ outLength) & 0x8000000) != 0 ? -(int) ((long) -arg2[0] * outLength >> 16)
					: (int) ((long) arg2[0] * outLength >> 16);
			arg2[1] = ((arg2[1] ^ outLength) & 0x8000000) != 0 ? -(int) ((long) -arg2[1] * outLength >> 16)
					: (int) ((long) arg2[1] * outLength >> 16);
			return -result;
		}
	}

	/**
	 * Projects arg1's direction onto the unit direction from arg3 to arg4; when that is positive,
	 * the projection times arg1's length is moved along the direction from arg1 to arg2, leaving
	 * arg1 + arg2 unchanged.
	 */
	public final static void pushApart(int[] arg1, int[] arg2, int[] arg3, int[] arg4, int arg5) {
		delta[0] = arg4[0] - arg3[0];
		delta[1] = arg4[1] - arg3[1];
		Vec2Math.normalize(delta, delta);
		int distSqArg1 = Vec2Math.normalize(normalScratch, arg1);
		arg5 = (((normalScratch[0] ^ delta[0]) & 0x8000000) != 0 ? -(int) ((long) -normalScratch[0] * delta[0] >> 16)
				: (int) ((long) normalScratch[0] * delta[0] >> 16))
				+ (((normalScratch[1] ^ delta[1]) & 0x8000000) != 0
						? -(int) ((long) -normalScratch[1] * delta[1] >> 16)
						: (int) ((long) normalScratch[1] * delta[1] >> 16))
				+ (((normalScratch[2] ^ delta[2]) & 0x8000000) != 0
						? -(int) ((long) -normalScratch[2] * delta[2] >> 16)
						: (int) ((long) normalScratch[2] * delta[2] >> 16));
		if (arg5 > 0) {
			arg5 = ((arg5 ^ distSqArg1) & 0x8000000) != 0 ? -(int) ((long) -arg5 * distSqArg1 >> 16)
					: (int) ((long) arg5 * distSqArg1 >> 16);
			delta[0] = ((delta[0] ^ arg5) & 0x8000000) != 0 ? -(int) ((long) -delta[0] * arg5 >> 16)
					: (int) ((long) delta[0] * arg5 >> 16);
			delta[1] = ((delta[1] ^ arg5) & 0x8000000) != 0 ? -(int) ((long) -delta[1] * arg5 >> 16)
					: (int) ((long) delta[1] * arg5 >> 16);
			arg2[0] += delta[0];
			arg2[1] += delta[1];
			arg1[0] -= delta[0];
			arg1[1] -= delta[1];
		}
	}
}
