/*
 * Caches, per ball, which of the six pockets it has an unobstructed line to, plus an angle window
 * around the pocket-to-ball direction. Coordinates and angles are 16.16 fixed point, with 256 as a
 * full turn. Positions arrive through setBallPositions or updateBalls. computeBall computes
 * results lazily and marks them in validMask, and the getters recompute any ball whose bit is
 * clear. When a ball blocks another's path, pendingBalls records the dependency, so moving the
 * blocker invalidates only the balls it affected.
 */
package unnamed;

public final class TrajectoryPlanner {
   public int[][] ballPositions = new int[16][2];
   public int pocketMask;
   // Per pocket and ball: packed angle range, start in the high half, end in the low half
   private int[] cachedRanges = new int[96];
   /**
    * Bit per ball that found at least one open pocket in its last computation.
    */
   private int blockedMask = 0;
   /**
    * Per ball, a bitmask of the pockets with no ball in the way.
    */
   private byte[] cachedTarget = new byte[16];
   /**
    * Static scratch vectors shared by all instances; computeBall and the offset helpers overwrite
    * them.
    */
   private static int[] tmpOffset = new int[2];
   /**
    * Indexed by a blocking ball, this holds the mask of balls whose path it blocked; updateBalls
    * invalidates those balls when the blocker moves.
    */
   public int[] pendingBalls = new int[16];
   /**
    * Bit per ball whose cached target and ranges are current.
    */
   private int validMask;
   private static int[] tmpVector = new int[2];
   /**
    * Default angle window per pocket, as start and end in 16.16 with 256 per turn; used when a
    * ball is within 5 units of the pocket.
    */
   public static final int[][] ZONE_BOUNDS = new int[][]{{2097152, 10485760}, {6291456, 14680064}, {14680064, 14680064}, {6291456, 18874368}, {14680064, 6291456}, {14680064, 14680064}};

   public final void updateBalls(int[][] positions, int movedMask, int pocketMask) {
      int ball = -1;

      while((ball = BitUtil.nextSetBit(movedMask, ball)) != -1) {
         this.ballPositions[ball][0] = positions[ball][0];
         this.ballPositions[ball][1] = positions[ball][1];
      }

      this.pocketMask = pocketMask;
      // If a moved ball other than ball 0 is also in pocketMask, every cache is dropped; otherwise
      // only the dependents of moved balls are.
      if ((ball = BitUtil.countBits(movedMask & pocketMask & -2)) > 0) {
         this.validMask = 0;
         this.blockedMask = 0;
      } else {
         int moved = 0;

         while((moved = BitUtil.nextSetBit(movedMask, moved)) != -1) {
            int dependents;
            if ((dependents = this.pendingBalls[moved]) > 0) {
               int dependent = -1;

               // Drop the cached results of every ball that depended on the moved one
               while((dependent = BitUtil.nextSetBit(dependents, dependent)) != -1) {
                  this.validMask &= ~(1 << dependent);
                  this.blockedMask &= ~(1 << dependent);
               }
            }
         }
      }

      ball = 0;
   }

   /**
    * Copies positions.length entries and invalidates every ball; more than 16 entries would
    * overrun ballPositions.
    */
   public final void setBallPositions(int[][] positions) {
      for(int i = 0; i < positions.length; ++i) {
         this.ballPositions[i][0] = positions[i][0];
         this.ballPositions[i][1] = positions[i][1];
      }

      this.validMask = 0;
      this.blockedMask = 0;
   }

   /**
    * Example: min 250, max 10 and angle 3 (each shifted left 16) shift by 6, so the angle becomes
    * 9 against a limit of 16 and is inside; angle 100 becomes 106 and is outside. The wrap branch
    * also drops the fraction through the 16711680 mask.
    */
   public final boolean isInRange(int angle, int min, int max) {
      if (min > max) {
         // The range wraps around a full turn
         int shift = 16777216 - min;
         angle = (angle += shift) & 16711680;
         return (angle >= 0 && angle <= max + shift);
      } else {
         return angle >= min && angle <= max;
      }
   }

   public final int getCachedTarget(int ball) {
      if ((this.validMask & 1 << ball) == 0) {
         this.computeBall(ball);
      }

      return this.cachedTarget[ball];
   }

   public final int findNearestPocket(int ball) {
      int nearest = -1;
      int bestDistance = Integer.MAX_VALUE;
      int pocket = -1;
      // Compares squared distances, so no square root is needed; returns -1 when no pocket is
      // open.
      int targets = this.getCachedTarget(ball);

      while((pocket = BitUtil.nextSetBit(targets, pocket)) != -1) {
         int distance;
         if ((distance = (int)((long)(Geometry.pocketPositions[pocket][0] - this.ballPositions[ball][0]) * (long)(Geometry.pocketPositions[pocket][0] - this.ballPositions[ball][0]) >> 16) + (int)((long)(Geometry.pocketPositions[pocket][1] - this.ballPositions[ball][1]) * (long)(Geometry.pocketPositions[pocket][1] - this.ballPositions[ball][1]) >> 16)) < bestDistance) {
            bestDistance = distance;
            nearest = pocket;
         }
      }

      return nearest;
   }

   public final int getRangeMin(int ball, int pocket) {
      if ((this.validMask & 1 << ball) == 0) {
         this.computeBall(ball);
      }

      // Unpacks the high half and shifts it back by 8, giving a 16.16 angle whose low 8 fraction
      // bits are zero. A start of 40 is stored as 10240 and returned as 2621440.
      return ((this.cachedRanges[pocket * 16 + ball] & -65536) >> 16 & 65535) << 8;
   }

   public final int getRangeMax(int ball, int pocket) {
      if ((this.validMask & 1 << ball) == 0) {
         this.computeBall(ball);
      }

      return ((this.cachedRanges[pocket * 16 + ball] & 65535) & '\uffff') << 8;
   }

   public final int getBlockedBits(int mask) {
      if ((this.validMask & mask) != mask) {
         for(int ball = -1; (ball = BitUtil.nextSetBit(mask, ball)) != -1; this.computeBall(ball)) {
         }
      }

      return this.blockedMask & mask;
   }

   public final boolean canReach(int[] point, int ball, int pocket) {
      // Measures the direction to point from the spot 2.5 units behind the ball, on the side away
      // from the pocket. The angle is taken before getRangeMin runs, which matters because a
      // recompute overwrites the same static scratch arrays.
      this.offsetTowardPocket(tmpVector, ball, pocket, 1);
      tmpOffset[0] = point[0] - tmpVector[0];
      tmpOffset[1] = point[1] - tmpVector[1];
      return this.isInRange(Geometry.vectorAngle(tmpOffset), this.getRangeMin(ball, pocket), this.getRangeMax(ball, pocket));
   }

   /**
    * Compares ball 0 with the given ball along one axis. Sides 0 and 2 test x and sides 1 and 3
    * test y, each pair in opposite directions; any other side returns false.
    */
   public final boolean isBetterBall(int side, int ball) {
      switch(side) {
      case 0:
         return this.ballPositions[0][0] > this.ballPositions[ball][0];
      case 1:
         return this.ballPositions[0][1] < this.ballPositions[ball][1];
      case 2:
         return this.ballPositions[0][0] < this.ballPositions[ball][0];
      case 3:
         return this.ballPositions[0][1] > this.ballPositions[ball][1];
      default:
         return false;
      }
   }

   public final void computeBall(int ball) {
      if ((this.validMask & 1 << ball) == 0) {
         this.cachedTarget[ball] = 0;
         int[] position = this.ballPositions[ball];

         for(int pocket = 0; pocket < 6; ++pocket) {
            int[] pocketCenter = Geometry.pocketPositions[pocket];
            int distance = BitUtil.sqrt((int)((long)(position[0] - pocketCenter[0]) * (long)(position[0] - pocketCenter[0]) >> 16) + (int)((long)(position[1] - pocketCenter[1]) * (long)(position[1] - pocketCenter[1]) >> 16));
            // A pocket is considered within 96 units, or 84 for pockets 2 and 3. Those two also
            // need the pocket-to-ball angle within 21..107 and 149..235 respectively.
            if (distance <= (pocket != 2 && pocket != 3 ? 6291456 : 5505024)) {
               tmpOffset[0] = position[0] - pocketCenter[0];
               tmpOffset[1] = position[1] - pocketCenter[1];
               int angle = Geometry.vectorAngle(tmpOffset);
               if ((pocket != 2 || angle >= 1376256 && angle <= 7012352) && (pocket != 3 || angle <= 15400960 && angle >= 9764864)) {
                  int rangeStart = ZONE_BOUNDS[pocket][0];
                  int rangeEnd = ZONE_BOUNDS[pocket][1];
                  // Beyond 5 units, the window is centred on the pocket-to-ball angle. Closeness
                  // falls linearly from 1 at distance 5 to 0 at 60, and the half-width is 42 plus
                  // 22 times closeness. Example: at distance 32.5 closeness is 0.5, giving 53 on
                  // either side, wrapped into 0..255.
                  if (distance > 327680) {
                     int closeness = 0;
                     if (distance <= 3932160) {
                        closeness = (int)(((long)(3604480 - (distance - 327680)) << 16) / 3604480L);
                     }

                     // The closer the ball is to the pocket, the wider the range around its angle
                     int halfWidth = (((closeness ^ 1441792) & 134217728) != 0 ? -((int)(-closeness * 1441792L >> 16)) : (int)(closeness * 1441792L >> 16)) + 2752512;
                     rangeStart = 16777216 + angle - halfWidth & 16711680;
                     rangeEnd = angle + halfWidth & 16711680;
                  }

                  // Packs start and end, with 8 fraction bits dropped, into the high and low
                  // halves.
                  this.cachedRanges[pocket * 16 + ball] = (rangeStart & 16776960) >> 8 << 16 | (rangeEnd & 16776960) >> 8;
                  this.offsetTowardPocket(tmpVector, ball, pocket, 1);
                  int blocker;
                  // A clear path marks the pocket as a target; a blocker instead records this ball
                  // as its dependent.
                  if ((blocker = this.findPocketAlong(position, pocketCenter, 0)) == -1) {
                     this.cachedTarget[ball] = (byte)(this.cachedTarget[ball] | 1 << pocket);
                     this.blockedMask |= 1 << ball;
                  } else {
                     this.pendingBalls[blocker] |= 1 << ball;
                  }
               }
            }
         }

         // The ball is marked valid even when no pocket qualified, so it is not recomputed until
         // invalidated.
         this.validMask |= 1 << ball;
      }
   }

   /**
    * Casts a unit ray from from toward to. Returns the first ball PoolGame.findClosestContact
    * reports, or -1 when it finds none or only ignoredBall.
    */
   public final int findPocketAlong(int[] from, int[] to, int ignoredBall) {
      tmpOffset[0] = to[0] - from[0];
      tmpOffset[1] = to[1] - from[1];
      Vec2Math.normalize(tmpOffset, tmpOffset);
      int hit;
      if ((hit = PoolGame.findClosestContact(this.ballPositions, from, tmpOffset, tmpVector, this.pocketMask)) != ignoredBall && hit != -1) {
         return hit;
      } else {
         return -1;
      }
   }

   /**
    * Sets out to the point scale times 2.5 units from the ball, on the line from the pocket
    * through the ball and beyond it.
    */
   public final void offsetTowardPocket(int[] out, int ball, int pocket, int scale) {
      out[0] = this.ballPositions[ball][0] - Geometry.pocketPositions[pocket][0];
      out[1] = this.ballPositions[ball][1] - Geometry.pocketPositions[pocket][1];
      Vec2Math.normalize(out, out);
      int offset = 163840 * scale;
      out[0] = this.ballPositions[ball][0] + (((out[0] ^ offset) & 134217728) != 0 ? -((int)((long)(-out[0]) * (long)offset >> 16)) : (int)((long)out[0] * (long)offset >> 16));
      out[1] = this.ballPositions[ball][1] + (((out[1] ^ offset) & 134217728) != 0 ? -((int)((long)(-out[1]) * (long)offset >> 16)) : (int)((long)out[1] * (long)offset >> 16));
   }

   /**
    * Replaces point with the spot 2.5 units from ball, on the side away from point's original
    * position.
    */
   public final void offsetFromBall(int[] point, int otherBall, int ball) {
      point[0] = this.ballPositions[ball][0] - point[0];
      point[1] = this.ballPositions[ball][1] - point[1];
      Vec2Math.normalize(point, point);
      point[0] = this.ballPositions[ball][0] + (((point[0] ^ 163840) & 134217728) != 0 ? -((int)(-point[0] * 163840L >> 16)) : (int)(point[0] * 163840L >> 16));
      point[1] = this.ballPositions[ball][1] + (((point[1] ^ 163840) & 134217728) != 0 ? -((int)(-point[1] * 163840L >> 16)) : (int)(point[1] * 163840L >> 16));
   }
}
