/*
 * Plans candidate shots for one turn: generators build ShotResult nodes (pots, combinations,
 * cushion shots, safeties and cue-ball placements), tune their power by running trial shots on the
 * live game state, and add them through addNode, which rates them and sets their priority.
 * planPath clears the open list and calls the generators in a fixed fallback order chosen by break
 * shot, ball in hand, skill and mode. relaxNodes and planAround then add copies aimed at a
 * follow-up ball or a grid cell. The trial runs (tryMove, tryRotate, tracePath, tryStep) move
 * balls in PoolGame.ballPos and put them back before returning, and many static scratch arrays are
 * shared between methods, so calls must not overlap. setContext must come before planPath, and
 * pollBestNode or pickRandomNode read the result.
 */
package unnamed;

import java.util.Vector;

public final class PathPlanner {

    // nodes sorted by descending priority
    private ShotResult[] nodes = null;

    // cue-ball placement spots (fixed point)
    public static final int[][] neighborOffsets = {
            {0, -1585471},
            {0, -2371903},
            {1455819, -1585471},
            {-1455819, -1585471},
            {727909, -1585471},
            {-727909, -1585471},
    };
    /**
     * Used instead of neighborOffsets when PoolGame.isMode0() holds; planPath and addStartNodes
     * both choose between the two spot tables with that test and use the chosen spot's two
     * coordinates as a cue-ball position.
     */
    public static final int[][] neighborOffsetsB = {{0, -1585471},{512579, -1585471},{-512579, -1585471},{0, -2098050},};

    // scratch vectors to avoid allocations between calls
    private static int[] tmpDelta = new int[2];
    /**
     * tmpPoint keeps the cue ball's three position components while extendNodes tries placements,
     * so they can be written back at the end; tmpVector holds the unit pocket-to-ball direction
     * and tmpDelta the turned or plain offset direction built from it.
     */
    private static int[] tmpPoint = new int[3];
    private static int[] tmpVector = new int[2];

    /**
     * Eight offsets added to a ball's position by addCornerNodes to get candidate cue-ball spots
     * around it; each spot is kept only if it lies on the table and no other ball blocks it.
     */
    private static final int[][] ringOffsets = {
            {0, 491520},
            {327680, 327680},
            {491520, 0},
            {491520, -327680},
            {0,    -491520},
            {-327680,-327680},
            {-491520, 0},
            {-327680, 327680},
    };

    /**
     * Shared by several generators; tmpBuf in particular is overwritten by isValidBridge and by
     * offsetTowardPocket calls, so a value in it is only good until the next such call.
     */
    private static int[] tmpPos = new int[2];
    private static int[] tmpBuf = new int[2];
    private static int[] tmpDir = new int[2];

    /**
     * Two slot positions beside a ball, written by computeSlots and read by makeNodeAt and
     * addRotatedNodes; tmpEnd holds the matching -65536 or 65536 weight for each slot index.
     */
    private static int[][] candidatePoints = new int[2][2];
    private static int[] tmpEnd = new int[2];

    /**
     * Direction pair built by isClearSweep from an angle and handed to Geometry.sweepHits.
     */
    private static int[] tmpSeg = new int[3];

    /**
     * Instance scratch vector overwritten by the simulation methods, isClearPath, computeSlots,
     * tryPlace and crossesGrid; tracePath uses it for the shot direction and later for the end
     * offset, with isClearPath writing it in between, so nothing should be read from it across
     * calls.
     */
    private int[] tmpVec2 = new int[2];

    /**
     * Cue-ball position saved before a simulated shot and written back on each return path of
     * tracePath, tryRotate, tryMove and tryStep.
     */
    private static int[] savedPoint = new int[3];
    /**
     * Position of the node's target ball saved before it is stepped in a simulation and written
     * back afterwards.
     */
    private static int[] savedState = new int[3];
    /**
     * Cue-ball position at the previous simulation step; with scratch, the current step, it forms
     * the segment that the travelled-distance and crossing tests use.
     */
    private static int[] savedStateB = new int[3];
    private static int[] scratch = new int[3];
    /**
     * Hit point written by isClearPath during tracePath; scratchIn and pointBuf hold the follow-up
     * contact point and the accepted angle range that isReachable passes to tracePath.
     */
    private static int[] scratchOut = new int[3];
    private static int[] scratchIn = new int[2];
    private static int[] pointBuf = new int[2];
    /**
     * Corners of the current planning cell in the 3-by-6 grid, set by setGridCell and read by
     * crossesGrid.
     */
    private static int[] gridMin = new int[2];
    private static int[] gridMax = new int[2];

    // planning-cell center point
    private static int[] cellCenter = new int[2];


    /**
     * Axis directions for the four cell edges tested by crossesGrid: the two edges at gridMin run
     * along +Y and +X, the two at gridMax along -Y and -X.
     */
    private static int[] dirPosY = {0, 1};
    private static int[] dirNegY  = {0, -1};
    private static int[] dirNegX  = {-1, 0};
    private static int[] dirPosX  = {1, 0};

    /**
     * Costs of the 18 planning cells, 3 columns by 6 rows indexed col + row * 3; findBestCell
     * fills them and cellIndexOf reads them, so cellIndexOf only gives meaningful costs after
     * findBestCell has run.
     */
    private static int[] cellCosts = new int[18];

    // best candidate tracking for searchNode
    private static int bestCost;
    /**
     * Lowest cell cost seen by tryStep for a run that ended outside the planning cell, and the
     * node velocity of that run; searchNode resets both before each search and uses them as its
     * fallback.
     */
    private static int bestAngle;

    // open node list
    private Vector openNodes = new Vector(3, 3);

    // occupancy copy used while planning
    private TrajectoryPlanner occupancy = new TrajectoryPlanner();
    /**
     * Link index of the last state-0 node returned by pollBestNode; addNode passes it to
     * computePriority, so it affects the priority of nodes added after that poll.
     */
    private int lastSource = -1;

    private TrajectoryPlanner context;

    private PoolGame game;

    // tuning parameters
    public static int maxDist = 6553600;
    /**
     * Set by configure. maxDist caps node.remaining in searchNode, stepSize is passed to
     * computePriority, searchStep is the power change per search step, and maxExpand limits how
     * many follow-up balls with pockets relaxNodes expands per node.
     */
    public static int stepSize = 655360;
    public static int searchStep = 2;
    public static int maxExpand = 1;

    // set when the fallback nodes were generated; pollBestNode then picks at random
    public static boolean usedFallback = false;

    /**
     * Must run before planPath: context and game are dereferenced by the planning and simulation
     * methods without a null check.
     */
    public final void setContext(TrajectoryPlanner ctx, PoolGame game) {
        context = ctx;
        this.game = game;
    }

    private void sortNodes() {
        // Selection sort of openNodes by descending priority into nodes: each pass takes the
        // unused node with the strictly highest priority, so among equal priorities the one added
        // earlier comes first. The array is a snapshot; nodes added later stay out of it until the
        // next sort.
        nodes = new ShotResult[openNodes.size()];
        boolean[] taken = new boolean[openNodes.size()];
        for (int k = 0; k < openNodes.size(); k++) {
            int bestPriority = -Integer.MAX_VALUE;
            int bestIdx = -1;
            for (int i = 0; i < openNodes.size(); i++) {
                if (taken[i]) continue;
                ShotResult n = (ShotResult) openNodes.elementAt(i);
                if (n.priority <= bestPriority) continue;
                bestPriority = n.priority;
                bestIdx = i;
            }
            taken[bestIdx] = true;
            nodes[k] = (ShotResult) openNodes.elementAt(bestIdx);
        }
    }

    // plan candidate shots for the current table state and fill the open node list.
    public final void planPath(int side) {
        // Both are reset first so a new plan never mixes with the nodes or the random-pick mode of
        // the previous plan.
        openNodes.removeAllElements();
        usedFallback = false;

        int skill;
        // balls and blocked are bit masks with one bit per ball index, walked with
        // BitUtil.nextSetBit like every mask in this class.
        int balls = game.nextActiveBall();
        int pocketable = game.pocketableMask();
        int blocked = context.getBlockedBits(pocketable);

        // ── Phase 1: early-return special cases ──────────────────────────────────
        if (game.isBreakShot()) {
            // Break shot: one branch places the cue ball on a table spot and builds safety nodes
            // plus cell-steered copies, the other adds a single node toward the nearest ball. Both
            // return early, so the skill-based generators below do not run.
            if (GameFlow.currentPlayer == 3) {
                // In straight pool the cue ball is put on a random spot from the chosen table. Index 0
                // is never drawn, so the first spot is never used here.
                int[][] pocketBase = PoolGame.isMode0() ? neighborOffsetsB : neighborOffsets;
                int[] spot = pocketBase[PoolGame.randomInRange(2, pocketBase.length - 1)];
                // The spot is written to both PoolGame.ballPos and context.ballPositions so the
                // simulations and the geometry queries start from it; unlike extendNodes and
                // addCornerNodes, this placement is not put back afterwards.
                PoolGame.ballPos[0][0] = spot[0];
                PoolGame.ballPos[0][1] = spot[1];
                context.ballPositions[0][0] = spot[0];
                context.ballPositions[0][1] = spot[1];
                PoolGame.ballPos[0][2] = 81920;
                // addNodesFor builds safety nodes with makeNodeAt, then planAround adds copies of
                // them tuned to stop the cue ball in the best grid cell.
                addNodesFor(balls, balls);
                planAround(balls);
            } else {
                addStartNodes(balls);
            }
            return;
        }

        // Column 3 of the level's skill row gates the generators below: after the in-hand or
        // combination attempt, each later generator runs only while the list is still empty and
        // the skill reaches its threshold (bridges at any skill, combinations from 40, cushion
        // shots from 20, rotated aim points from 60). The first generator that yields a node
        // therefore ends the cascade.
        skill = LevelTable.skillRatings[PoolGame.level][3];

        if (PoolGame.needsPlacement && !PoolGame.isMode0()) {
            // cue ball in hand: try placements behind a ball
            extendNodes(balls, blocked);
        } else if (skill >= 70 && (blocked & (1 << PoolGame.targetIndex)) != 0) {
            // skilled players first try combination shots on the target ball
            addPinchNodes(balls, 1 << PoolGame.targetIndex);
            hasOpenNodes();
        }

        // expansion depends on skill
        if (!hasOpenNodes())
            addBridgeNodes(balls);
        // combination shots
        if (skill >= 40 && !hasOpenNodes())
            addPinchNodes(balls, blocked);
        // cushion shots
        if (skill >= 20 && !hasOpenNodes())
            addWallNodes(balls);
        // rotated aim points
        if (skill >= 60 && !hasOpenNodes())
            addTurnNodes(balls);
        // With nodes: sort, then, outside mode 4, add follow-up variants with relaxNodes; in mode
        // 4 the sorted list is kept as it is. Without nodes, the safety fallbacks in the else
        // branch run in order, each only while the list is still empty.
        if (hasOpenNodes()) {
            sortNodes();
            if (!PoolGame.isMode4()) {
                relaxNodes();
                return;
            }
        } else {
            // Read once, so every fallback below works on the same mask of balls.
            int next = game.objectBalls();
            if (PoolGame.needsPlacement && !PoolGame.isMode0())
                addCornerNodes(balls);
            if (!hasOpenNodes()) {
                addNodesFor(balls, next);
                // With freeBall set, the safety search is repeated with the object-ball mask as
                // the ball set when the first pass found nothing.
                if (PoolGame.freeBall && !hasOpenNodes())
                    addNodesFor(next, next);
            }
            if (!hasOpenNodes())
                addRotatedNodes(balls, next);
            if (!hasOpenNodes()) {
                // Diagonal nodes are added without any simulation, so this flag makes pollBestNode
                // pick among them at random instead of by priority.
                usedFallback = true;
                addDiagonalNodes(balls, next);
            }
            // Cell steering runs only for simulated safety nodes; planAround sorts again, so it
            // covers every node the fallbacks above added.
            if (!usedFallback && hasOpenNodes())
                planAround(next);
        }
    }

    // pick the cheapest grid cell and try to steer a copy of every node into it.
    private void planAround(int balls) {
        // Sorting first freezes the node list: copies appended by addNode during the loop go to
        // openNodes but not into nodes, so the loop never revisits them.
        sortNodes();
        // findBestCell also fills cellCosts, which tryStep reads through cellIndexOf while
        // searchNode runs.
        int bestCell = findBestCell(balls);
        setGridCell(bestCell);
        for (int i = 0; i < nodes.length; i++) {
            ShotResult node = nodes[i];
            // The copy is tuned by searchNode, so the original keeps its velocity; only copies
            // that reach the cell, or have a fallback end position, are added, with linkIndex 0.
            ShotResult _seed = node.copy();
            if (!searchNode(_seed, bestCell)) continue;
            _seed.linkIndex = 0;
            addNode(_seed);
        }
    }

    // single node from a random placement spot toward the nearest ball.
    private void addStartNodes(int balls) {
        // Here the full index range 0 to length - 1 is passed, and the spot is only recorded in
        // lastPosition; the cue ball itself is not moved.
        int[][] pocketBase = PoolGame.isMode0() ? neighborOffsetsB : neighborOffsets;
        int[] spot = pocketBase[PoolGame.randomInRange(0, pocketBase.length - 1)];
        int nearest = -1;
        int nearestDist = Integer.MAX_VALUE;
        int idx = -1;
        // nextSetBit(mask, -1) gives the lowest set bit and each later call the next one, ending
        // with -1.
        while ((idx = BitUtil.nextSetBit(balls, idx)) != -1) {
            // 16.16 distance: each coordinate difference is squared in long, shifted back by 16,
            // summed and passed to BitUtil.sqrt; the same pattern gives distances and squared
            // distances elsewhere in the class.
            int dist = BitUtil.sqrt((int)((long)(context.ballPositions[idx][0] - context.ballPositions[0][0]) * (context.ballPositions[idx][0] - context.ballPositions[0][0]) >> 16) + (int)((long)(context.ballPositions[idx][1] - context.ballPositions[0][1]) * (context.ballPositions[idx][1] - context.ballPositions[0][1]) >> 16));
            // Strict comparison, so on equal distances the lower ball index stays the nearest.
            if (dist >= nearestDist)
                continue;
            nearest = idx;
            nearestDist = dist;
        }
        ShotResult node = new ShotResult();
        node.state = 6;
        node.drift = 0;
        // Velocity 65536 is 1.0 in 16.16, the same value scaleToFixed gives for power 28; no trial
        // shot is run for this node.
        node.velocity = 65536;
        node.origin[0] = context.ballPositions[nearest][0];
        node.origin[1] = context.ballPositions[nearest][1];
        node.lastPosition[0] = spot[0];
        node.lastPosition[1] = spot[1];
        // Flag 2 accompanies a lastPosition value in each generator here that sets one:
        // addStartNodes, extendNodes and addCornerNodes.
        node.setFlag(2);
        node.secondIndex = (short) nearest;
        node.targetIndex = (short) nearest;
        node.pathIndex = -1;
        node.linkIndex = -1;
        node.extra = 0;
        addNode(node);
    }

    private void addBridgeNodes(int balls) {
        // At most one bridge node per ball and reachable pocket: extra values 0 to 3 are tried in
        // order, and the first that tryPlace accepts is added and ends the loop.
        int ball = -1;
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            int pockets = context.getCachedTarget(ball);
            int pocket = -1;
            while ((pocket = BitUtil.nextSetBit(pockets, pocket)) != -1) {
                if (!isValidBridge(ball, pocket))
                    continue;
                for (int y = 0; y < 4; y++) {
                    ShotResult node = new ShotResult();
                    node.state = 0;
                    node.drift = 0;
                    // origin is the contact point from offsetTowardPocket with factor 1; the same
                    // call and factor give the aim point in the other pot generators.
                    context.offsetTowardPocket(node.origin, ball, pocket, 1);
                    node.secondIndex = (short) ball;
                    node.targetIndex = (short) ball;
                    node.pathIndex = (short) pocket;
                    node.linkIndex = -1;
                    // extra selects the scoreCell kind that sets the node's drift in tryPlace: 0
                    // gives no drift, 1 a distance-based value, 2 and 3 the fixed values -49152
                    // and 49152.
                    node.extra = (short) y;
                    if (!tryPlace(node))
                        continue;
                    addNode(node);
                    break;
                }
            }
        }
    }

    // cue ball in hand: place it behind the blocked ball with the fewest open pockets.
    private void extendNodes(int balls, int blocked) {
        // Picks one ball and pocket, fewest cached pockets first and then the pocket nearest the
        // ball, and then builds up to three placement variants around that ball. The cue position
        // saved in tmpPoint is written back at the end whichever way the search goes.
        int bestBall = -1;
        int bestPocket = -1;
        int ball = -1;
        // Starting at 6 means a ball with more than six cached pockets is never chosen.
        int fewestPockets = 6;
        int bestDist = Integer.MAX_VALUE;
        int[] bestSpot = new int[2];
        tmpPoint[0] = PoolGame.ballPos[0][0];
        tmpPoint[1] = PoolGame.ballPos[0][1];
        tmpPoint[2] = PoolGame.ballPos[0][2];
        while ((ball = BitUtil.nextSetBit(blocked, ball)) != -1) {
            // Only balls set in both masks count.
            if ((balls & (1 << ball)) == 0)
                continue;
            int pockets = context.getCachedTarget(ball);
            int count = BitUtil.countBits(pockets);
            if (count > fewestPockets)
                continue;
            int pocket = -1;
            while ((pocket = BitUtil.nextSetBit(pockets, pocket)) != -1) {
                int dist2 = (int)((long)(Geometry.targetPos[pocket][0] - context.ballPositions[ball][0]) * (Geometry.targetPos[pocket][0] - context.ballPositions[ball][0]) >> 16) + (int)((long)(Geometry.targetPos[pocket][1] - context.ballPositions[ball][1]) * (Geometry.targetPos[pocket][1] - context.ballPositions[ball][1]) >> 16);
                // A pocket replaces the current best when it is closer, or when its ball has
                // strictly fewer pockets. Example: best so far has 2 pockets at dist2 100; a ball
                // with 1 pocket at dist2 400 is still taken, and 1 becomes the new bar.
                if (dist2 >= bestDist && count >= fewestPockets)
                    continue;
                // Placement spot behind the ball on its pocket line (factor 3); it must be on the
                // table and free of other balls, the ball itself being excluded from the blocker
                // test.
                context.offsetTowardPocket(tmpBuf, ball, pocket, 3);
                if (!Geometry.isOnTable(tmpBuf))
                    continue;
                int blocker = PoolGame.findBlocker(context.ballPositions, tmpBuf, context.pocketMask, 1 << ball);
                if (blocker != -1)
                    continue;
                fewestPockets = count;
                bestBall = ball;
                bestPocket = pocket;
                bestDist = dist2;
                bestSpot[0] = tmpBuf[0];
                bestSpot[1] = tmpBuf[1];
            }
        }
        if (bestBall != -1) {
            // Three offset directions from the unit pocket-to-ball vector: i = 1 uses it as is,
            // while i = 0 and i = 2 turn it with the rotation-shaped form x*a - y*b, x*b + y*a
            // using two pairs of wrapped constants.
            for (int i = 0; i < 3; i++) {
                ShotResult node = new ShotResult();
                node.state = 0;
                node.drift = 0;
                context.offsetTowardPocket(node.origin, bestBall, bestPocket, 1);
                tmpVector[0] = context.ballPositions[bestBall][0] - Geometry.targetPos[bestPocket][0];
                tmpVector[1] = context.ballPositions[bestBall][1] - Geometry.targetPos[bestPocket][1];
                Vec2Math.normalize(tmpVector, tmpVector);
                if (i == 0) {
                    // Each product uses the same sign-split multiply: when the operands differ in
                    // bit 27 the first is negated, multiplied and the result negated back,
                    // otherwise it is multiplied directly; the >> 16 keeps the 16.16 scale.
                    tmpDelta[0] = (((tmpVector[0] ^ BitUtil.wrapCoord(4849664)) & 134217728) != 0 ? -(int)((long)(-tmpVector[0]) * BitUtil.wrapCoord(4849664) >> 16) : (int)((long)tmpVector[0] * BitUtil.wrapCoord(4849664) >> 16)) - (((tmpVector[1] ^ BitUtil.wrapCoord(655360)) & 134217728) != 0 ? -(int)((long)(-tmpVector[1]) * BitUtil.wrapCoord(655360) >> 16) : (int)((long)tmpVector[1] * BitUtil.wrapCoord(655360) >> 16));
                    tmpDelta[1] = (((tmpVector[0] ^ BitUtil.wrapCoord(655360)) & 134217728) != 0 ? -(int)((long)(-tmpVector[0]) * BitUtil.wrapCoord(655360) >> 16) : (int)((long)tmpVector[0] * BitUtil.wrapCoord(655360) >> 16)) + (((tmpVector[1] ^ BitUtil.wrapCoord(4849664)) & 134217728) != 0 ? -(int)((long)(-tmpVector[1]) * BitUtil.wrapCoord(4849664) >> 16) : (int)((long)tmpVector[1] * BitUtil.wrapCoord(4849664) >> 16));
                } else {
                    if (i == 1) {
                        tmpDelta[0] = tmpVector[0];
                        tmpDelta[1] = tmpVector[1];
                    } else {
                        if (i == 2) {
                            tmpDelta[0] = (((tmpVector[0] ^ BitUtil.wrapCoord(20316160)) & 134217728) != 0 ? -(int)((long)(-tmpVector[0]) * BitUtil.wrapCoord(20316160) >> 16) : (int)((long)tmpVector[0] * BitUtil.wrapCoord(20316160) >> 16)) - (((tmpVector[1] ^ BitUtil.wrapCoord(16121856)) & 134217728) != 0 ? -(int)((long)(-tmpVector[1]) * BitUtil.wrapCoord(16121856) >> 16) : (int)((long)tmpVector[1] * BitUtil.wrapCoord(16121856) >> 16));
                            tmpDelta[1] = (((tmpVector[0] ^ BitUtil.wrapCoord(16121856)) & 134217728) != 0 ? -(int)((long)(-tmpVector[0]) * BitUtil.wrapCoord(16121856) >> 16) : (int)((long)tmpVector[0] * BitUtil.wrapCoord(16121856) >> 16)) + (((tmpVector[1] ^ BitUtil.wrapCoord(20316160)) & 134217728) != 0 ? -(int)((long)(-tmpVector[1]) * BitUtil.wrapCoord(20316160) >> 16) : (int)((long)tmpVector[1] * BitUtil.wrapCoord(20316160) >> 16));
                        }
                    }
                }
                // The placement is the ball's position plus the offset direction scaled by the
                // fixed factor 491520.
                node.lastPosition[0] = context.ballPositions[bestBall][0] + (((tmpDelta[0] ^ 491520) & 134217728) != 0 ? -(int)((long)(-tmpDelta[0]) * 491520L >> 16) : (int)((long)tmpDelta[0] * 491520L >> 16));
                node.lastPosition[1] = context.ballPositions[bestBall][1] + (((tmpDelta[1] ^ 491520) & 134217728) != 0 ? -(int)((long)(-tmpDelta[1]) * 491520L >> 16) : (int)((long)tmpDelta[1] * 491520L >> 16));
                node.setFlag(2);
                node.secondIndex = (short) bestBall;
                node.targetIndex = (short) bestBall;
                node.pathIndex = (short) bestPocket;
                node.linkIndex = -1;
                node.extra = 0;
                // The cue ball is moved to the placement before tryPlace so the trial shots start
                // from it; a rejected placement is overwritten by the next variant or by the
                // restore below.
                PoolGame.ballPos[0][0] = node.lastPosition[0];
                PoolGame.ballPos[0][1] = node.lastPosition[1];
                context.ballPositions[0][0] = node.lastPosition[0];
                context.ballPositions[0][1] = node.lastPosition[1];
                PoolGame.ballPos[0][2] = 81920;
                if (!tryPlace(node))
                    continue;
                addNode(node);
            }
        }
        // Puts the cue ball back; without this, the generators that run later would start from the
        // last tried placement.
        PoolGame.ballPos[0][0] = tmpPoint[0];
        PoolGame.ballPos[0][1] = tmpPoint[1];
        PoolGame.ballPos[0][2] = tmpPoint[2];
        context.ballPositions[0][0] = tmpPoint[0];
        context.ballPositions[0][1] = tmpPoint[1];
    }

    // cue ball in hand: try free spots on a ring around each ball.
    private void addCornerNodes(int balls) {
        // Saves the cue-ball position (three components) so it can be put back after the ring
        // spots have been tried.
        int[] spot = new int[2];
        int ball = -1;
        int[] saved;
        (saved = new int[3])[0] = PoolGame.ballPos[0][0];
        saved[1] = PoolGame.ballPos[0][1];
        saved[2] = PoolGame.ballPos[0][2];
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            for (int ring = 0; ring < ringOffsets.length; ring++) {
                spot[0] = context.ballPositions[ball][0] + ringOffsets[ring][0];
                spot[1] = context.ballPositions[ball][1] + ringOffsets[ring][1];
                if (!Geometry.isOnTable(spot))
                    continue;
                // Other balls must not block the spot; the ring's own ball is excluded through the
                // last mask.
                int blocker = PoolGame.findBlocker(context.ballPositions, spot, context.pocketMask, 1 << ball);
                if (blocker != -1)
                    continue;
                // The cue ball is moved onto the spot so makeNodeAt measures slots and runs its
                // trial shots from there.
                PoolGame.ballPos[0][0] = spot[0];
                PoolGame.ballPos[0][1] = spot[1];
                PoolGame.ballPos[0][2] = 81920;
                context.ballPositions[0][0] = spot[0];
                context.ballPositions[0][1] = spot[1];
                // A returned node gets the spot as lastPosition and flag 2 so the placement goes
                // with the shot.
                ShotResult node = makeNodeAt(ball);
                if (node != null) {
                    node.lastPosition[0] = spot[0];
                    node.lastPosition[1] = spot[1];
                    node.setFlag(2);
                    addNode(node);
                }
                // enough
                if (openNodes.size() >= 5)
                    break;
            }
            // The cap of 5 counts all open nodes; planPath only calls this with an empty list, so
            // it counts the nodes added here.
            if (openNodes.size() >= 5)
                break;
        }
        PoolGame.ballPos[0][0] = saved[0];
        PoolGame.ballPos[0][1] = saved[1];
        PoolGame.ballPos[0][2] = saved[2];
        context.ballPositions[0][0] = saved[0];
        context.ballPositions[0][1] = saved[1];
    }

    private void addWallNodes(int balls) {
        int ball = -1;
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            // Targets within 1572864 of the ball are the candidates; for each, its neighbor
            // targets and the mirror anchor between them give the cushion path to test.
            int nearTargets = Geometry.targetsNear(context.ballPositions[ball], 1572864);
            int target = -1;
            while ((target = BitUtil.nextSetBit(nearTargets, target)) != -1) {
                int[] targets = Geometry.neighborTargets(target);
                for (int i = 0; i < targets.length; i++) {
                    int neighbor = targets[i];
                    int anchor = Geometry.mirrorAnchor(neighbor, target);
                    // The test depends only on target and ball, not on the neighbor, so a failure
                    // repeats for each neighbor of that target.
                    if (!context.isBetterBall(target, ball))
                        continue;
                    // A result of -1 from findPocketAlong is treated as a clear line throughout;
                    // here the ball's line to the anchor must be clear, with index 0 passed as the
                    // excluded ball.
                    if (context.findPocketAlong(context.ballPositions[ball], Geometry.targetPos[anchor], 0) != -1)
                        continue;
                    // The aim point lies 163840 past the ball on the side away from the reflected
                    // point: the direction from that point to the ball is normalised, scaled and
                    // added to the ball position, and the cue line to it must be clear apart from
                    // the ball.
                    Geometry.reflectPoint(tmpPos, neighbor, target);
                    tmpBuf[0] = context.ballPositions[ball][0] - tmpPos[0];
                    tmpBuf[1] = context.ballPositions[ball][1] - tmpPos[1];
                    Vec2Math.normalize(tmpBuf, tmpBuf);
                    tmpBuf[0] = context.ballPositions[ball][0] + (((tmpBuf[0] ^ 163840) & 134217728) != 0 ? -(int)((long)(-tmpBuf[0]) * 163840L >> 16) : (int)((long)tmpBuf[0] * 163840L >> 16));
                    tmpBuf[1] = context.ballPositions[ball][1] + (((tmpBuf[1] ^ 163840) & 134217728) != 0 ? -(int)((long)(-tmpBuf[1]) * 163840L >> 16) : (int)((long)tmpBuf[1] * 163840L >> 16));
                    if (context.findPocketAlong(context.ballPositions[0], tmpBuf, ball) != -1)
                        continue;
                    ShotResult node = new ShotResult();
                    node.state = 1;
                    node.drift = 0;
                    node.origin[0] = tmpBuf[0];
                    node.origin[1] = tmpBuf[1];
                    node.secondIndex = (short) ball;
                    node.targetIndex = (short) ball;
                    node.pathIndex = (short) anchor;
                    node.linkIndex = -1;
                    node.extra = 1;
                    if (tryPlace(node))
                        addNode(node);
                }
            }
        }
    }

    private void addPinchNodes(int balls, int targets) {
        int target = -1;
        while ((target = BitUtil.nextSetBit(targets, target)) != -1) {
            // One pocket per target, the nearest; combination candidates are all other balls in
            // the mask.
            int pocket = context.findNearestPocket(target);
            context.offsetTowardPocket(tmpBuf, target, pocket, 1);
            int ball = -1;
            while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
                if (ball == target) continue;
                context.offsetTowardPocket(tmpBuf, target, pocket, 1);
                if (context.findPocketAlong(context.ballPositions[ball], tmpBuf, target) != -1)
                    continue;
                // tmpBuf now holds the cue-ball aim point on ball. Later iterations of this loop
                // first put the pocket contact point back.
                context.offsetFromBall(tmpBuf, target, ball);
                // The cue ball must reach the aim point on ball directly; state-5 nodes are then
                // checked by tryMove, which needs first contact on secondIndex and that ball's
                // first contact on targetIndex.
                if (context.findPocketAlong(context.ballPositions[0], tmpBuf, ball) != -1)
                    continue;
                ShotResult node = new ShotResult();
                node.state = 5;
                node.drift = 0;
                node.origin[0] = tmpBuf[0];
                node.origin[1] = tmpBuf[1];
                node.secondIndex = (short) ball;
                node.targetIndex = (short) target;
                node.pathIndex = (short) pocket;
                node.linkIndex = -1;
                node.extra = 1;
                if (tryPlace(node))
                    addNode(node);
            }
        }
    }

    // find next set bit after `i`
    public final int nextSetBit(int mask, int i) {
        return BitUtil.nextSetBit(mask, i);
    }

    /**
     * Needs nodes from sortNodes. For each sorted node it builds follow-up copies: with the node's
     * target left out, each other candidate ball, cached pocket and extra value from the node's
     * own up to 3 is tried by isReachable, which keeps a copy only if the cue ball can end in
     * position for it. Returns whether any copy was added.
     */
    public final boolean relaxNodes() {
        ShotResult node;
        int i;
        boolean added = false;
        for (i = 0; i < nodes.length; i++) {
            node = nodes[i];
            // occupancy gets the current positions and a pocketMask without the target's bit, so
            // getCachedTarget here and findPocketAlong in tracePath run without that ball.
            int pocketMask = context.pocketMask;
            occupancy.setBallPositions(context.ballPositions);
            int withoutTarget = ~(1 << node.targetIndex);
            occupancy.pocketMask = pocketMask & withoutTarget;

            int others = PoolGame.activeBalls & withoutTarget;
            int candidates = this.game.filterBalls(others);
            int ball = -1;
            // expandLeft drops for each ball that has any pocket and addLeft for each added copy;
            // both are checked only before the next ball, so one ball can add more than 3 copies.
            // With maxExpand 1 only the first ball with pockets is expanded.
            int expandLeft = maxExpand;
            int addLeft = 3;
            while ((ball = nextSetBit(candidates, ball)) != -1) {
                if (expandLeft <= 0 || addLeft <= 0) break;
                int pockets = occupancy.getCachedTarget(ball);
                if (pockets != 0)
                    expandLeft--;
                int pocket = -1;
                while ((pocket = BitUtil.nextSetBit(pockets, pocket)) != -1) {
                    for (int y = node.extra; y < 4; y++) {
                        ShotResult copy = node.copy();
                        // linkIndex and groupIndex name the follow-up ball and pocket; isReachable
                        // reads them for the angle range and contact point.
                        copy.linkIndex = (short) ball;
                        copy.groupIndex = (short) pocket;
                        copy.extra = (short) y;
                        // addNode always returns true, so each reachable copy counts.
                        if (isReachable(copy) && addNode(copy)) {
                            addLeft--;
                            added = true;
                        }
                    }
                }
            }
        }
        return added;
    }

    // return `openNodes` not empty
    public final boolean hasOpenNodes() {
        if (!openNodes.isEmpty())
            return true;
        return false;
    }

    public final boolean addNode(ShotResult n) {
        // The rating is computed before the priority, both from context; the priority also uses
        // stepSize and lastSource as they are at this moment and is not recomputed later.
        n.calculateRating(context);
        n.computePriority(context, stepSize, lastSource);
        openNodes.addElement(n);
        return true;
    }

    // return a random node from the open list, or null if empty.
    public final ShotResult pickRandomNode() {
        if (openNodes.isEmpty()) return null;
        // Bounds 0 and size - 1 follow the same pattern used for the spot tables.
        int index = PoolGame.randomInRange(0, openNodes.size() - 1);
        return (ShotResult) openNodes.elementAt(index);
    }

    // return the highest priority node.
    public final ShotResult pollBestNode() {
        // After fallback nodes the choice is random and lastSource is left unchanged.
        if (usedFallback)
            return pickRandomNode();
        // The chosen node stays in openNodes; on equal priorities the earliest-added node wins
        // because the comparison is strict.
        ShotResult best = null;
        int bestPriority = -Integer.MAX_VALUE;
        for (int i = 0; i < openNodes.size(); i++) {
            ShotResult node = (ShotResult) openNodes.elementAt(i);
            if (node.priority <= bestPriority)
                continue;
            bestPriority = node.priority;
            best = node;
        }
        // Only state-0 nodes, from addBridgeNodes, extendNodes and relaxNodes copies of those,
        // update lastSource with their follow-up ball, which later addNode priorities use.
        if (best != null && best.state == 0) {
            lastSource = best.linkIndex;
        }
        return best;
    }

    // only allow bridges to reachable pockets
    private boolean isValidBridge(int ball, int pocket) {
        // Two tests: the context reports the pocket reachable from the cue position, and the
        // straight cue line to the contact point is clear except for the ball itself. tmpBuf is
        // overwritten here.
        if (!context.canReach(context.ballPositions[0], ball, pocket))
            return false;
        context.offsetTowardPocket(tmpBuf, ball, pocket, 1);
        if (context.findPocketAlong(context.ballPositions[0], tmpBuf, ball) != -1)
            return false;
        return true;
    }

    private int scoreCell(int[] point, int cell, int kind) {
        // kind is node.extra and cell is the node velocity passed by both callers; the result
        // becomes node.drift. Kind 1 depends on the cue-to-point distance, 2 and 3 are fixed at
        // -0.75 and 0.75 in 16.16, and any other kind gives 0.
        int result = 0;
        switch (kind) {
            case 1:
                int dist = BitUtil.sqrt((int) ((long) (point[0] - context.ballPositions[0][0]) * (point[0] - context.ballPositions[0][0]) >> 16) + (int) ((long) (point[1] - context.ballPositions[0][1]) * (point[1] - context.ballPositions[0][1]) >> 16));
                // scaled is cell times 9830400 in 16.16 through the sign-split multiply;
                // negatedOffset of it and the distance is then divided by cell, so cell must be
                // nonzero.
                int scaled = ((cell ^ 9830400) & 134217728) != 0 ? -(int)((long)(-cell) * 9830400L >> 16) : (int)((long)cell * 9830400L >> 16);
                result = (int)(((long)FixedPointMath.negatedOffset(scaled, dist) << 16) / cell);
                // Values below -1.0 are replaced by -0.75, so kind 1 never returns less than
                // -65536.
                if (result < -65536) {
                    result = -49152;
                }
                break;
            case 2:
                result = -49152;
                break;
            case 3:
                result = 49152;
                break;
        }
        return result;
    }

    private boolean isBelow(int[] point, int[] obstacle) {
        // True when obstacle's y is at least point's y and its x strictly greater, or its y
        // smaller and its x strictly smaller. computeSlots passes the ball position first and the
        // cue position second.
        if (obstacle[1] >= point[1]) {
            if (obstacle[0] > point[0]) return true;
            return false;
        }
        if (obstacle[0] < point[0]) return true;
        return false;
    }

    // two points beside ball `obstacle`, perpendicular to the line from `point`
    private void computeSlots(int[] point, int obstacle, int[] weights, int[][] slots) {
        // Direction from point to the obstacle ball, normalised and scaled by 147456; its two
        // perpendiculars added to the ball center give the slots.
        tmpVec2[0] = context.ballPositions[obstacle][0] - point[0];
        tmpVec2[1] = context.ballPositions[obstacle][1] - point[1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        tmpVec2[0] = ((tmpVec2[0] ^ 147456) & 134217728) != 0 ? -(int)((long)(-tmpVec2[0]) * 147456L >> 16) : (int)((long)tmpVec2[0] * 147456L >> 16);
        tmpVec2[1] = ((tmpVec2[1] ^ 147456) & 134217728) != 0 ? -(int)((long)(-tmpVec2[1]) * 147456L >> 16) : (int)((long)tmpVec2[1] * 147456L >> 16);
        // side decides which index gets the -1 weight. Example: point (0,0), ball (0,10), scaled
        // direction (0,d): isBelow((0,10),(0,0)) is false, so side is 1; slots[1] is (-d,10) with
        // weight -65536 and slots[0] is (d,10) with weight 65536.
        int side = isBelow(context.ballPositions[obstacle], point) ? 0 : 1;
        // slot on one side, weight -1
        tmpDir[0] = -tmpVec2[1];
        tmpDir[1] = tmpVec2[0];
        tmpDir[0] = tmpDir[0] + context.ballPositions[obstacle][0];
        tmpDir[1] = tmpDir[1] + context.ballPositions[obstacle][1];
        slots[side][0] = tmpDir[0];
        slots[side][1] = tmpDir[1];
        weights[side] = -65536;
        // slot on the other side, weight +1
        int other = 1 - side;
        tmpDir[0] = tmpVec2[1];
        tmpDir[1] = -tmpVec2[0];
        tmpDir[0] = tmpDir[0] + context.ballPositions[obstacle][0];
        tmpDir[1] = tmpDir[1] + context.ballPositions[obstacle][1];
        slots[other][0] = tmpDir[0];
        slots[other][1] = tmpDir[1];
        weights[other] = 65536;
    }

    private ShotResult makeNodeAt(int ball) {
        // Slots are tried in index order; the first whose cue line is clear and whose safety power
        // search succeeds becomes a state-3 node with the slot weight as turnRate. The node is not
        // added here, and null comes back when neither slot works.
        computeSlots(context.ballPositions[0], ball, tmpEnd, candidatePoints);
        for (int i = 0; i < 2; i++) {
            int blocker = context.findPocketAlong(context.ballPositions[0], candidatePoints[i], ball);
            if (blocker != -1)
                continue;
            ShotResult node = new ShotResult();
            node.origin[0] = candidatePoints[i][0];
            node.origin[1] = candidatePoints[i][1];
            node.turnRate = tmpEnd[i];
            node.targetIndex = (short) ball;
            node.pathIndex = -1;
            node.linkIndex = -1;
            node.state = 3;
            node.extra = 0;
            if (tryInsert(node))
                return node;
        }
        return null;
    }

    private void addNodesFor(int balls, int direct) {
        int ball = -1;
        // At most one safety node per ball, from makeNodeAt.
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            ShotResult node;
            if ((node = makeNodeAt(ball)) != null) {
                addNode(node);
            }
        }
    }

    private void addRotatedNodes(int balls, int direct) {
        int ball = -1;
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            // Up to eight nodes per ball: each slot is turned by Geometry.rotateVec with indices 0
            // to 3 and kept only if tryInsert finds a working power. No line-clear test is made
            // before the simulation.
            computeSlots(context.ballPositions[0], ball, tmpEnd, candidatePoints);
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < 4; i++) {
                    tmpPos[0] = candidatePoints[j][0];
                    tmpPos[1] = candidatePoints[j][1];
                    Geometry.rotateVec(tmpPos, i);
                    ShotResult node = new ShotResult();
                    node.origin[0] = tmpPos[0];
                    node.origin[1] = tmpPos[1];
                    node.targetIndex = (short) ball;
                    node.secondIndex = (short) ball;
                    node.pathIndex = -1;
                    node.linkIndex = -1;
                    node.state = 4;
                    node.turnRate = 0;
                    if (tryInsert(node))
                        addNode(node);
                }
            }
        }
    }

    private void addDiagonalNodes(int balls, int direct) {
        int ball = -1;
        // For each ball, eight ordered index pairs in which one index is even and the other odd,
        // (0,1), (0,3), (2,1), (2,3) and their reverses, rotate the ball position twice to get an
        // aim point.
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            for (int first = 0; first < 4; first++) {
                for (int second = 0; second < 4; second++) {
                    if ((first == 0 || first == 2) && (second == 1 || second == 3) || (first == 1 || first == 3) && (second == 0 || second == 2)) {
                        tmpPos[0] = this.context.ballPositions[ball][0];
                        tmpPos[1] = this.context.ballPositions[ball][1];
                        Geometry.rotateVec(tmpPos, first);
                        Geometry.rotateVec(tmpPos, second);
                        int nearest = Geometry.nearestTarget(tmpPos);
                        // Points whose squared distance to the nearest target is at most 25 raw
                        // units are skipped, and then the cue line to the point must be clear.
                        int dist2 = (int)((long)(tmpPos[0] - Geometry.targetPos[nearest][0]) * (tmpPos[0] - Geometry.targetPos[nearest][0]) >> 16) + (int)((long)(tmpPos[1] - Geometry.targetPos[nearest][1]) * (tmpPos[1] - Geometry.targetPos[nearest][1]) >> 16);
                        if (dist2 <= 25) continue;
                        int blocker = this.context.findPocketAlong(this.context.ballPositions[0], tmpPos, 0);
                        if (blocker != -1)
                            continue;
                        ShotResult node = new ShotResult();
                        node.origin[0] = tmpPos[0];
                        node.origin[1] = tmpPos[1];
                        node.targetIndex = (short) ball;
                        node.secondIndex = (short) ball;
                        node.pathIndex = -1;
                        node.linkIndex = -1;
                        // No simulation follows: fixed velocity 49152 and no turn, so nothing
                        // checks what these shots hit; planPath sets usedFallback so one of them
                        // is picked at random.
                        node.velocity = 49152;
                        node.state = 4;
                        node.turnRate = 0;
                        addNode(node);
                    }
                }
            }
        }
    }

    private void addTurnNodes(int balls) {
        int ball = -1;
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            // For each ball and cached pocket, each direction bit in Geometry.neighborMask(pocket)
            // turns the contact point with Geometry.rotateVec; a state-7 node is kept when
            // tryPlace pots the ball with it.
            int pockets = context.getCachedTarget(ball);
            int pocket = -1;
            while ((pocket = BitUtil.nextSetBit(pockets, pocket)) != -1) {
                int neighbors = Geometry.neighborMask(pocket);
                int dir = -1;
                while ((dir = BitUtil.nextSetBit(neighbors, dir)) != -1) {
                    context.offsetTowardPocket(tmpBuf, ball, pocket, 1);
                    tmpPos[0] = tmpBuf[0];
                    tmpPos[1] = tmpBuf[1];
                    Geometry.rotateVec(tmpPos, dir);
                    ShotResult node = new ShotResult();
                    node.origin[0] = tmpPos[0];
                    node.origin[1] = tmpPos[1];
                    node.targetIndex = (short) ball;
                    node.secondIndex = (short) ball;
                    node.pathIndex = (short) pocket;
                    node.linkIndex = -1;
                    node.state = 7;
                    node.turnRate = 0;
                    if (tryPlace(node))
                        addNode(node);
                }
            }
        }
    }

    // sweep test against the direction given by angle `r`; the hit point goes to `d`.
    public final boolean isClearSweep(int[] obstacle, int r, int[] from, int[] to, int[] d) {
        // Both checks must pass: Geometry.sweepHits finds a hit point d for the segment and the
        // tmpSeg direction, and Geometry.isFree accepts that point.
        tmpSeg[0] = BitUtil.wrapCoord(r);
        tmpSeg[1] = BitUtil.wrapCoord(r + 4194304);
        tmpSeg[2] = 0;
        if (Geometry.sweepHits(d, obstacle, tmpSeg, from, to))
            if (Geometry.isFree(d))
                return true;
        return false;
    }

    // sweep test from `from` toward `to` for either of the two angles in `r`.
    public final boolean isClearPath(int[] from, int[] to, int[] obstacle, int[] r, int[] d) {
        // In tracePath, from and to are the previous and current cue-ball step positions, obstacle
        // is the follow-up contact point and r the accepted angle range; each of the two angles is
        // tried and d holds the hit of the first that passes.
        tmpVec2[0] = to[0] - from[0];
        tmpVec2[1] = to[1] - from[1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        // try each angle
        for (int i = 0; i < 2; i++) {
            if (isClearSweep(obstacle, r[i], from, tmpVec2, d))
                return true;
        }
        return false;
    }

    // simulate the shot and record the cue ball's path into `node`; the table state is restored.
    // returns 3 = first contact was not the target, 4 = target not pocketed or cue ball lost,
    // 1 = cue ball ends near `from` in range `to`, 2 = cue ball passed near `from`, 0 = otherwise.
    public final int tracePath(ShotResult node, int[] from, int[] to) {
        // Physics state is cleared before the force so no motion from an earlier trial carries
        // over.
        game.clearPhysics();
        tmpVec2[0] = node.origin[0] - PoolGame.ballPos[0][0];
        tmpVec2[1] = node.origin[1] - PoolGame.ballPos[0][1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        savedPoint[0] = PoolGame.ballPos[0][0];
        savedPoint[1] = PoolGame.ballPos[0][1];
        savedPoint[2] = PoolGame.ballPos[0][2];
        game.applyForce(tmpVec2, node.velocity, node.turnRate, node.drift);
        int status = -3;
        // moveBall returns -3 while nothing has happened; the first other value is the first ball
        // touched or another event, and it must be the node's target.
        while (status == -3) {
            status = game.moveBall(0, false);
        }
        if (status != node.targetIndex) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 3;
        }
        savedState[0] = PoolGame.ballPos[node.targetIndex][0];
        savedState[1] = PoolGame.ballPos[node.targetIndex][1];
        savedState[2] = PoolGame.ballPos[node.targetIndex][2];
        // The target is run to rest (-2) on its own before the cue ball continues, and only counts
        // if it went out of bounds, which is taken as pocketed.
        int result = game.moveBall(node.targetIndex, false);
        while (result != -2) {
            result = game.moveBall(node.targetIndex, false);
        }
        if (!game.isOutOfBounds(node.targetIndex)) {
            PoolGame.ballPos[node.targetIndex][0] = savedState[0];
            PoolGame.ballPos[node.targetIndex][1] = savedState[1];
            PoolGame.ballPos[node.targetIndex][2] = savedState[2];
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 4;
        }
        // savedStateB starts at the cue ball's contact position and then follows it step by step.
        savedStateB[0] = PoolGame.ballPos[0][0];
        savedStateB[1] = PoolGame.ballPos[0][1];
        savedStateB[2] = PoolGame.ballPos[0][2];
        int travelled = 0;
        int hitMask = 0;
        int type = 0;
        do {
            result = game.moveBall(0, false);
            scratch[0] = PoolGame.ballPos[0][0];
            scratch[1] = PoolGame.ballPos[0][1];
            scratch[2] = PoolGame.ballPos[0][2];
            if (game.isOutOfBounds(0)) {
                PoolGame.ballPos[node.targetIndex][0] = savedState[0];
                PoolGame.ballPos[node.targetIndex][1] = savedState[1];
                PoolGame.ballPos[node.targetIndex][2] = savedState[2];
                PoolGame.ballPos[0][0] = savedPoint[0];
                PoolGame.ballPos[0][1] = savedPoint[1];
                PoolGame.ballPos[0][2] = savedPoint[2];
                game.clearPhysics();
                return 4;
            }
            // Flag 0 records that the cue ball came close to the target nearest it at some step.
            if (isNearNode(0, PoolGame.ballPos[0])) {
                node.setFlag(0);
            }
            travelled += BitUtil.sqrt((int)((long)(scratch[0] - savedStateB[0]) * (scratch[0] - savedStateB[0]) >> 16) + (int)((long)(scratch[1] - savedStateB[1]) * (scratch[1] - savedStateB[1]) >> 16));
            // Positive results are indices of balls hit; each sets its bit in hitMask, and hitting
            // the follow-up ball (linkIndex) sets flag 1.
            if (result > 0) {
                hitMask |= 1 << result;
                if (result == node.linkIndex)
                    node.setFlag(1);
            }
            // Type 2 needs a sweep hit between 131072 and 3145728 from the follow-up contact
            // point, and it is only looked for while type is still 0.
            if (type == 0 && isClearPath(savedStateB, scratch, from, to, scratchOut)) {
                int dist = BitUtil.sqrt((int)((long)(scratchOut[0] - from[0]) * (scratchOut[0] - from[0]) >> 16) + (int)((long)(scratchOut[1] - from[1]) * (scratchOut[1] - from[1]) >> 16));
                if (dist < 3145728 && dist > 131072)
                    type = 2;
            }
            savedStateB[0] = scratch[0];
            savedStateB[1] = scratch[1];
            savedStateB[2] = scratch[2];
        } while (result != -2);
        node.position[0] = PoolGame.ballPos[0][0];
        node.position[1] = PoolGame.ballPos[0][1];
        node.distance = travelled;
        node.bonusCount = hitMask;
        tmpVec2[0] = PoolGame.ballPos[0][0] - from[0];
        tmpVec2[1] = PoolGame.ballPos[0][1] - from[1];
        int length = Vec2Math.normalize(tmpVec2, tmpVec2);
        int angle = Geometry.vectorAngle(tmpVec2);
        // Type 1 overrides 2 when the resting cue ball is within 3145728 of the contact point, the
        // direction from there lies in the accepted range, and the line back to the contact point
        // is clear in occupancy.
        if (length < 3145728)
            if (context.isInRange(angle, to[0], to[1]))
                if (occupancy.findPocketAlong(node.position, from, node.linkIndex) == -1)
                    type = 1;
        // Both balls go back to their saved positions; position, distance, bonusCount and flags
        // stay on the node.
        PoolGame.ballPos[0][0] = savedPoint[0];
        PoolGame.ballPos[0][1] = savedPoint[1];
        PoolGame.ballPos[0][2] = savedPoint[2];
        PoolGame.ballPos[node.targetIndex][0] = savedState[0];
        PoolGame.ballPos[node.targetIndex][1] = savedState[1];
        PoolGame.ballPos[node.targetIndex][2] = savedState[2];
        game.clearPhysics();
        return type;
    }

    // power step (out of 28) as a 16.16 fraction
    private int scaleToFixed(int num) {
        int shifted;
        // num / 28 in 16.16: num is shifted up by 32 bits in total and divided by 28 << 16.
        // Example: 28 gives 65536, 21 gives 49152, and 16 gives 37449, rounded down.
        return (int)(((long)(shifted = num << 16) << 16) / 1835008L);
    }

    // binary search over the power for a shot that leaves the cue ball in position
    // for the node's follow-up ball and pocket.
    private boolean isReachable(ShotResult node) {
        // Binary search on integer power between lower bound power1 and upper bound direct = 28:
        // results 0, 3 and 4 raise the lower bound by searchStep, result 2 lowers the upper bound,
        // and the midpoint is tried next. Example with searchStep 2 and start 20: 20 gives 0,
        // lower 22, try 25; 25 gives 2, upper 23, try 22; 22 gives 0, lower 24, and 24 >= 23 ends
        // with false.
        int move = -1;
        int direct = 28;
        // The start power is the node velocity times 28, truncated: 65536 gives 28, and 37449,
        // which is scaleToFixed(16), gives 15.
        int power1 = (((1835008 ^ node.velocity) & 134217728) != 0 ? -(int)(-1835008L * node.velocity >> 16) : (int)(1835008L * node.velocity >> 16)) >> 16;
        node.velocity = scaleToFixed(power1);
        // Drift is set once from the start velocity and kept for all trial powers.
        node.drift = scoreCell(node.origin, node.velocity, node.extra);
        int power = power1;
        // Accepted angle range and contact point for the follow-up ball and pocket; tracePath also
        // needs occupancy as relaxNodes set it, for its final line test.
        pointBuf[0] = context.getRangeMin(node.linkIndex, node.groupIndex);
        pointBuf[1] = context.getRangeMax(node.linkIndex, node.groupIndex);
        context.offsetTowardPocket(scratchIn, node.linkIndex, node.groupIndex, 1);
        do {
            node.velocity = scaleToFixed(power);
            move = tracePath(node, scratchIn, pointBuf);
            if (move == 1) return true;
            if (move == 0) {
                power1 = power + searchStep;
            } else if (move == 3) {
                power1 = power + searchStep;
            } else if (move == 4) {
                power1 = power + searchStep;
            } else if (move == 4) {
                direct = power - searchStep;
            } else {
                direct = power - searchStep;
            }
            power = power1 + (direct - power1) / 2;
        } while (!(move == 1 || power1 >= direct));
        return false;
    }

    // simulate a safety shot; returns 3 = no contact, 7 = first contact not the target,
    // 10 = no contact event while rolling out, 4 = cue ball lost, 6 = otherwise.
    public final int tryRotate(ShotResult node) {
        int contact = 0;
        game.clearPhysics();
        tmpVec2[0] = node.origin[0] - PoolGame.ballPos[0][0];
        tmpVec2[1] = node.origin[1] - PoolGame.ballPos[0][1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        savedPoint[0] = PoolGame.ballPos[0][0];
        savedPoint[1] = PoolGame.ballPos[0][1];
        savedPoint[2] = PoolGame.ballPos[0][2];
        game.applyForce(tmpVec2, node.velocity, node.turnRate, node.drift);
        int result = -1;
        // Steps until the first result other than -1 or -3; -2 means the cue ball stopped without
        // touching anything.
        while (result == -1 || result == -3) {
            result = game.moveBall(0, false);
        }
        if (result == -2) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 3;
        }
        if (result != node.targetIndex) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 7;
        }
        savedState[0] = PoolGame.ballPos[node.targetIndex][0];
        savedState[1] = PoolGame.ballPos[node.targetIndex][1];
        savedState[2] = PoolGame.ballPos[node.targetIndex][2];
        // After contact the cue ball and then the target are each stepped until they stop or a -1
        // result sets contact; the target's position is put back before the cue ball's roll-out in
        // searchResult.
        while (result != -2 && contact == 0) {
            result = game.moveBall(0, false);
            if (result == -1)
                contact = 1;
        }
        int targetResult = 0;
        while (targetResult != -2 && contact == 0) {
            targetResult = game.moveBall(node.targetIndex, false);
            if (targetResult == -1)
                contact = 1;
        }
        PoolGame.ballPos[node.targetIndex][0] = savedState[0];
        PoolGame.ballPos[node.targetIndex][1] = savedState[1];
        PoolGame.ballPos[node.targetIndex][2] = savedState[2];
        if (contact == 0) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 10;
        }
        // The cue ball rolls on from where those steps left it; result 8 means it passed near a
        // target, which sets flag 0.
        int type = searchResult();
        if (type == 4) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 4;
        }
        if (type == 8) {
            node.setFlag(0);
        }
        PoolGame.ballPos[0][0] = savedPoint[0];
        PoolGame.ballPos[0][1] = savedPoint[1];
        PoolGame.ballPos[0][2] = savedPoint[2];
        game.clearPhysics();
        return 6;
    }

    // simulate a pot attempt; returns 5 when the target ball is pocketed, 3 or 4 otherwise.
    public final int tryMove(ShotResult node) {
        int result = 0;
        int move = 0;
        game.clearPhysics();
        tmpVec2[0] = node.origin[0] - PoolGame.ballPos[0][0];
        tmpVec2[1] = node.origin[1] - PoolGame.ballPos[0][1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        savedPoint[0] = PoolGame.ballPos[0][0];
        savedPoint[1] = PoolGame.ballPos[0][1];
        savedPoint[2] = PoolGame.ballPos[0][2];
        game.applyForce(tmpVec2, node.velocity, node.turnRate, node.drift);
        result = -1;
        while (result == -1 || result == -3) {
            result = game.moveBall(0, false);
        }
        // First contact must be secondIndex, which equals targetIndex for direct pots and is the
        // middle ball for combinations.
        if (result != node.secondIndex) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 3;
        }
        // The cue ball's roll-out comes before any object ball is stepped; its resting place is
        // kept in node.position and its start position restored.
        move = searchResult();
        if (move == 4) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 4;
        }
        if (move == 8) {
            node.setFlag(0);
        }
        node.position[0] = PoolGame.ballPos[0][0];
        node.position[1] = PoolGame.ballPos[0][1];
        PoolGame.ballPos[0][0] = savedPoint[0];
        PoolGame.ballPos[0][1] = savedPoint[1];
        PoolGame.ballPos[0][2] = savedPoint[2];
        // For a combination, secondIndex is stepped to its first event, which must be a hit on
        // targetIndex, and is then put back.
        if (node.secondIndex != node.targetIndex) {
            int[] saved;
            (saved = new int[3])[0] = PoolGame.ballPos[node.secondIndex][0];
            saved[1] = PoolGame.ballPos[node.secondIndex][1];
            saved[2] = PoolGame.ballPos[node.secondIndex][2];
            int secondResult = game.moveBall(node.secondIndex, false);
            while (secondResult == -3) {
                secondResult = game.moveBall(node.secondIndex, false);
            }
            PoolGame.ballPos[node.secondIndex][0] = saved[0];
            PoolGame.ballPos[node.secondIndex][1] = saved[1];
            PoolGame.ballPos[node.secondIndex][2] = saved[2];
            if (secondResult != node.targetIndex) {
                game.clearPhysics();
                return 4;
            }
        }
        savedState[0] = PoolGame.ballPos[node.targetIndex][0];
        savedState[1] = PoolGame.ballPos[node.targetIndex][1];
        savedState[2] = PoolGame.ballPos[node.targetIndex][2];
        int targetResult = 0;
        // The target is stepped to rest and must leave the table for result 5; its position is
        // restored either way.
        while (targetResult != -2) {
            targetResult = game.moveBall(node.targetIndex, false);
        }
        if (!game.isOutOfBounds(node.targetIndex)) {
            PoolGame.ballPos[node.targetIndex][0] = savedState[0];
            PoolGame.ballPos[node.targetIndex][1] = savedState[1];
            PoolGame.ballPos[node.targetIndex][2] = savedState[2];
            game.clearPhysics();
            return 4;
        }
        PoolGame.ballPos[node.targetIndex][0] = savedState[0];
        PoolGame.ballPos[node.targetIndex][1] = savedState[1];
        PoolGame.ballPos[node.targetIndex][2] = savedState[2];
        game.clearPhysics();
        return 5;
    }

    private boolean tryPlace(ShotResult node) {
        // Starting power is 28, or 21 when the angle of the ball-to-pocket direction differs from
        // Geometry.targetRadius for the pocket by 2097152 or more.
        tmpVec2[0] = this.context.ballPositions[node.targetIndex][0] - Geometry.targetPos[node.pathIndex][0];
        tmpVec2[1] = this.context.ballPositions[node.targetIndex][1] - Geometry.targetPos[node.pathIndex][1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        int angle = Geometry.vectorAngle(tmpVec2);
        int diff = angle - Geometry.targetRadius[node.pathIndex] < 0 ? -(angle - Geometry.targetRadius[node.pathIndex]) : angle - Geometry.targetRadius[node.pathIndex];
        int power = 28;
        if (diff >= 2097152)
            power = 21;
        int direct = 4;
        node.velocity = scaleToFixed(power);
        // Drift is fixed from the starting velocity, as in isReachable.
        node.drift = scoreCell(node.origin, node.velocity, node.extra);
        // The node must pot at the starting power, or it is rejected straight away.
        int type = tryMove(node);
        if (type != 5)
            return false;
        // Linear search upward from power 4 in steps of searchStep; the first power that pots is
        // kept. Example with searchStep 2 and start 28: powers 4, 6, ..., 26 are tried, and if
        // none pots, direct reaches 28 and the loop ends.
        do {
            int power1 = direct;
            node.velocity = scaleToFixed(power1);
            type = tryMove(node);
            if (type == 5)
                return true;
            if (type == 3) {
                direct = power1 + searchStep;
            } else if (type == 4) {
                direct = power1 + searchStep;
            } else if (type == 4) {
                return false;
            }
        } while (!(type == 1 || direct >= power));
        // No softer power pots the ball, so the node keeps the starting power, which does.
        node.velocity = scaleToFixed(power);
        return tryMove(node) == 5;
    }

    public static final void configure(int maxSpeed, int coarse, int fine, int pace) {
        // maxSpeed and coarse are stored in 16.16, while fine and pace are used as plain counts.
        maxDist = maxSpeed << 16;
        stepSize = coarse << 16;
        searchStep = fine;
        maxExpand = pace;
    }

    // true if `position` lies close to the target nearest to ball `ball`.
    public final boolean isNearNode(int ball, int[] position) {
        // Uses the target nearest to the ball's current PoolGame position, and closeness is a
        // square test: both axis distances must be under 491520. Callers pass ball 0 with its own
        // position.
        int nearest = Geometry.nearestTarget(PoolGame.ballPos[ball]);
        int dx = position[0] - Geometry.targetPos[nearest][0];
        dx = dx < 0 ? -dx : dx;
        int dy = position[1] - Geometry.targetPos[nearest][1];
        dy = dy < 0 ? -dy : dy;
        if (dx >= 491520 || dy >= 491520)
            return false;
        return true;
    }

    // roll the cue ball out (at most 100 steps); 4 = lost, 8 = passed near a target, 9 = otherwise.
    public final int searchResult() {
        int result = 0;
        boolean near = false;
        // At most 100 steps, so a cue ball still rolling after them gives 8 or 9 as if stopped;
        // being out of bounds at any step returns 4 at once.
        int stepsLeft = 100;
        while (result != -2 && stepsLeft-- > 0) {
            result = game.moveBall(0, false);
            if (game.isOutOfBounds(0)) return 4;
            if (isNearNode(0, PoolGame.ballPos[0])) near = true;
        }
        return near ? 8 : 9;
    }

    // find the lowest power (from 3 up to 16) at which the safety shot still works.
    private boolean tryInsert(ShotResult node) {
        // Power 16 must work first; then powers from 3 upward in steps of searchStep are tried and
        // the first working one is kept, while results 7 and 4 end the search with false. Example
        // with searchStep 2: 3, 5, ..., 15 are tried; if none works, direct reaches 17 and the
        // node keeps 16.
        int start = 3;
        int limit = 16;
        node.velocity = scaleToFixed(16);
        node.drift = 0;
        int type = tryRotate(node);
        if (type != 6)
            return false;
        int direct = start;
        do {
            int power1 = direct;
            node.velocity = scaleToFixed(power1);
            type = tryRotate(node);
            if (type == 6)
                return true;
            if (type == 7)
                return false;
            if (type == 3) {
                direct = power1 + searchStep;
            } else if (type == 10) {
                direct = power1 + searchStep;
            } else if (type == 4) {
                return false;
            }
        } while (!(type == 1 || direct >= limit));
        // No softer power works, so the node keeps power 16, which does.
        node.velocity = scaleToFixed(limit);
        return true;
    }

    private void setGridCell(int cell) {
        // Cells are 1572864 wide in a 3-column by 6-row grid with index col + row * 3. Example:
        // cell 4 is column 1, row 1, so gridMin is (-114520, -1598078) and gridMax is (1458344,
        // -25214).
        int col = cell % 3;
        int row = cell / 3;
        gridMin[0] = col * 1572864 - 1687384;
        gridMin[1] = row * 1572864 - 3170942;
        gridMax[0] = gridMin[0] + 1572864;
        gridMax[1] = gridMin[1] + 1572864;
    }

    private void setCellFromIndex(int cell) {
        int col = cell % 3;
        int row = cell / 3;
        setCellCenter(col, row);
    }

    // center of grid cell (col, row)
    private void setCellCenter(int col, int row) {
        // Half a cell, 786432, past the cell's minimum corner on each axis.
        cellCenter[0] = col * 1572864 - 1687384 + 786432;
        cellCenter[1] = row * 1572864 - 3170942 + 786432;
    }

    // cost of the grid cell containing `point`
    private int cellIndexOf(int[] point) {
        // Inverse of setGridCell: the point is offset by the grid origin, divided by the cell size
        // and floored through >> 16, then clamped so points outside use the nearest edge cell.
        // Example: (0,0) gives column 1, row 2, cost index 7. Returns the cell's cost, not its
        // index.
        int col = (int)(((long)(1687384 + point[0]) << 16) / 1572864L) >> 16;
        int row = (int)(((long)(3170942 + point[1]) << 16) / 1572864L) >> 16;
        if (col < 0)
            col = 0;
        else if (col >= 3) col = 2;
        if (row < 0)
            row = 0;
        else if (row >= 6) row = 5;
        return cellCosts[col + row * 3];
    }

    // weighted closeness of the balls, and of the pockets they can reach, to the cell center
    private int sumCellCost(int balls, int col, int row) {
        int ball = -1;
        int total = 0;
        // cellCenter is overwritten here, so after findBestCell it holds the last cell scanned
        // until searchNode sets it through setCellFromIndex.
        setCellCenter(col, row);
        while ((ball = BitUtil.nextSetBit(balls, ball)) != -1) {
            int[] pos = this.context.ballPositions[ball];
            int dist = BitUtil.sqrt((int)((long)(pos[0] - cellCenter[0]) * (pos[0] - cellCenter[0]) >> 16) + (int)((long)(pos[1] - cellCenter[1]) * (pos[1] - cellCenter[1]) >> 16));
            // closeness is 1.0 when the ball sits at the center, 0 at 6341884 away and negative
            // beyond; it is weighted by 327680.
            int closeness = (int)(((long)(6341884 - dist) << 16) / 6341884L);
            total += ((327680 ^ closeness) & 134217728) != 0 ? -(int)(-327680L * closeness >> 16) : (int)(327680L * closeness >> 16);
            // Each cached pocket that canReach accepts from the center adds another term:
            // pocketDist is the same ball-to-center distance, measured against 6291456 and with
            // the doubled weight 655360.
            int pockets = this.context.getCachedTarget(ball);
            int pocket = -1;
            while ((pocket = BitUtil.nextSetBit(pockets, pocket)) != -1) {
                if (!this.context.canReach(cellCenter, ball, pocket))
                    continue;
                int pocketDist = BitUtil.sqrt((int)((long)(cellCenter[0] - pos[0]) * (cellCenter[0] - pos[0]) >> 16) + (int)((long)(cellCenter[1] - pos[1]) * (cellCenter[1] - pos[1]) >> 16));
                int weight = (int)(((long)(6291456 - pocketDist) << 16) / 6291456L);
                total += ((655360 ^ weight) & 134217728) != 0 ? -(int)(-655360L * weight >> 16) : (int)(655360L * weight >> 16);
            }
        }
        return total;
    }

    private boolean crossesGrid(int[] obstacle, int[] r) {
        // Quick reject when both ends lie past the same side of the cell; otherwise each edge is
        // tested with Geometry.rayHit from the segment start along its direction, and a hit from 0
        // up to the cell size counts as crossing.
        if (obstacle[0] < gridMin[0] && r[0] < gridMin[0])
            return false;
        if (obstacle[0] >= gridMax[0] && r[0] >= gridMax[0])
            return false;
        if (obstacle[1] < gridMin[1] && r[1] < gridMin[1])
            return false;
        if (obstacle[1] >= gridMax[1] && r[1] >= gridMax[1])
            return false;
        tmpVec2[0] = r[0] - obstacle[0];
        tmpVec2[1] = r[1] - obstacle[1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        int hit = Geometry.rayHit(gridMin, dirPosY, obstacle, tmpVec2);
        if (hit >= 0 && hit < 1572864)
            return true;
        hit = Geometry.rayHit(gridMin, dirPosX, obstacle, tmpVec2);
        if (hit >= 0 && hit < 1572864)
            return true;
        hit = Geometry.rayHit(gridMax, dirNegY, obstacle, tmpVec2);
        if (hit >= 0 && hit < 1572864)
            return true;
        hit = Geometry.rayHit(gridMax, dirNegX, obstacle, tmpVec2);
        if (hit >= 0 && hit < 1572864)
            return true;
        return false;
    }

    private int findBestCell(int balls) {
        int best = -1;
        int lowest = Integer.MAX_VALUE;
        int col = 0;
        // Cells are scanned column by column, and the strict comparison keeps the first of equal
        // costs in that order (0, 3, 6, ..., 15, 1, 4, ...). Every cost is stored in cellCosts on
        // the way.
        while (col < 3) {
            int row = 0;
            while (row < 6) {
                int id = col + row * 3;
                int cost = sumCellCost(balls, col, row);
                // Leaves gridMin and gridMax at the last cell scanned, 17; planAround and
                // searchNode set the wanted cell afterwards.
                setGridCell(id);
                cellCosts[id] = cost;
                if (cost < lowest) {
                    lowest = cost;
                    best = id;
                }
                row++;
            }
            col++;
        }
        return best;
    }

    // simulate a positional shot; returns 3 = first contact not the target, 4 = cue ball lost,
    // 1 = cue ball ends in the planning cell, 2 = cue ball crossed the cell, 0 = otherwise.
    public final int tryStep(ShotResult node, int cell) {
        // Same shot run as tracePath, but the target is not stepped on its own and success is
        // measured against the planning cell that searchNode set (gridMin, gridMax and
        // cellCenter).
        game.clearPhysics();
        tmpVec2[0] = node.origin[0] - PoolGame.ballPos[0][0];
        tmpVec2[1] = node.origin[1] - PoolGame.ballPos[0][1];
        Vec2Math.normalize(tmpVec2, tmpVec2);
        savedPoint[0] = PoolGame.ballPos[0][0];
        savedPoint[1] = PoolGame.ballPos[0][1];
        savedPoint[2] = PoolGame.ballPos[0][2];
        game.applyForce(tmpVec2, node.velocity, node.turnRate, node.drift);
        int result = -1;
        while (result == -1 || result == -3) {
            result = game.moveBall(0, false);
        }
        if (result != node.targetIndex) {
            PoolGame.ballPos[0][0] = savedPoint[0];
            PoolGame.ballPos[0][1] = savedPoint[1];
            PoolGame.ballPos[0][2] = savedPoint[2];
            game.clearPhysics();
            return 3;
        }
        savedState[0] = PoolGame.ballPos[node.targetIndex][0];
        savedState[1] = PoolGame.ballPos[node.targetIndex][1];
        savedState[2] = PoolGame.ballPos[node.targetIndex][2];
        savedStateB[0] = PoolGame.ballPos[0][0];
        savedStateB[1] = PoolGame.ballPos[0][1];
        savedStateB[2] = PoolGame.ballPos[0][2];
        int travelled = 0;
        int hitMask = 0;
        int type = 0;
        do {
            result = game.moveBall(0, false);
            scratch[0] = PoolGame.ballPos[0][0];
            scratch[1] = PoolGame.ballPos[0][1];
            scratch[2] = PoolGame.ballPos[0][2];
            if (game.isOutOfBounds(0)) {
                PoolGame.ballPos[node.targetIndex][0] = savedState[0];
                PoolGame.ballPos[node.targetIndex][1] = savedState[1];
                PoolGame.ballPos[node.targetIndex][2] = savedState[2];
                PoolGame.ballPos[0][0] = savedPoint[0];
                PoolGame.ballPos[0][1] = savedPoint[1];
                PoolGame.ballPos[0][2] = savedPoint[2];
                game.clearPhysics();
                return 4;
            }
            if (isNearNode(0, PoolGame.ballPos[0])) {
                node.setFlag(0);
            }
            travelled += BitUtil.sqrt((int)((long)(scratch[0] - savedStateB[0]) * (scratch[0] - savedStateB[0]) >> 16) + (int)((long)(scratch[1] - savedStateB[1]) * (scratch[1] - savedStateB[1]) >> 16));
            if (result > 0) {
                hitMask |= 1 << result;
            }
            // Type 2 when any step segment crosses the cell, looked for only while type is still
            // 0.
            if (type == 0 && crossesGrid(savedStateB, scratch)) {
                type = 2;
            }
            savedStateB[0] = scratch[0];
            savedStateB[1] = scratch[1];
            savedStateB[2] = scratch[2];
        } while (result != -2);
        node.position[0] = PoolGame.ballPos[0][0];
        node.position[1] = PoolGame.ballPos[0][1];
        node.distance = travelled;
        node.bonusCount = hitMask;
        int dist = BitUtil.sqrt((int)((long)(PoolGame.ballPos[0][0] - cellCenter[0]) * (PoolGame.ballPos[0][0] - cellCenter[0]) >> 16) + (int)((long)(PoolGame.ballPos[0][1] - cellCenter[1]) * (PoolGame.ballPos[0][1] - cellCenter[1]) >> 16));
        // Type 1 when the cue ball rests within 1572864 of the cell center; otherwise the cost of
        // the cell it stopped in is compared with bestCost, and a new lowest cost records this
        // velocity in bestAngle.
        if (dist <= 1572864) {
            type = 1;
        } else {
            int cost = cellIndexOf(PoolGame.ballPos[0]);
            if (cost < bestCost) {
                bestCost = cost;
                bestAngle = node.velocity;
            }
        }
        PoolGame.ballPos[0][0] = savedPoint[0];
        PoolGame.ballPos[0][1] = savedPoint[1];
        PoolGame.ballPos[0][2] = savedPoint[2];
        PoolGame.ballPos[node.targetIndex][0] = savedState[0];
        PoolGame.ballPos[node.targetIndex][1] = savedState[1];
        PoolGame.ballPos[node.targetIndex][2] = savedState[2];
        game.clearPhysics();
        return type;
    }

    // binary search over the power for a shot that leaves the cue ball in grid cell `bestCell`;
    // falls back to the best end position seen.
    private boolean searchNode(ShotResult node, int bestCell) {
        // Both the cell bounds and its center are set for tryStep; bestCost and bestAngle start
        // empty so only this search's misses count.
        setGridCell(bestCell);
        setCellFromIndex(bestCell);
        bestCost = Integer.MAX_VALUE;
        bestAngle = -1;
        // Upper bound is 22; results 0 and 3 raise the lower bound by searchStep, 4 lowers the
        // upper bound by searchStep and 2 lowers it by 1, with the midpoint tried next.
        int direct = 22;
        // Rounded to the nearest step, as scaleToFixed rounds down, so the search starts at the
        // node's own power and not one step below it.
        int power1 = (((1835008 ^ node.velocity) & 134217728) != 0 ? -(int)(-1835008L * node.velocity >> 16) : (int)(1835008L * node.velocity >> 16)) + 32768 >> 16;
        node.velocity = scaleToFixed(power1);
        node.drift = 0;
        int power = power1;
        int type;
        do {
            node.velocity = scaleToFixed(power);
            type = tryStep(node, bestCell);
            if (type == 1) {
                // remaining is bestCost clamped to 0 .. maxDist - 655360; if no miss was recorded
                // before the hit, bestCost is still Integer.MAX_VALUE and the cap applies, 5898240
                // with the default maxDist.
                node.remaining = bestCost < 0 ? 0 : bestCost > maxDist - 655360 ? maxDist - 655360 : bestCost;
                // Keeps the power that stopped the cue ball in the cell.
                node.velocity = scaleToFixed(power);
                return true;
            }
            if (type == 0) {
                power1 = power + searchStep;
            } else if (type == 3) {
                power1 = power + searchStep;
            } else if (type == 4) {
                direct = power - searchStep;
            } else {
                direct = power - 1;
            }
            power = power1 + (direct - power1) / 2;
        } while (!(type == 1 || power1 >= direct));
        // When no power ends in the cell but some run ended elsewhere, the node keeps the velocity
        // of the lowest-cost end plus 21845; false comes back only when every run missed the
        // target or lost the cue ball.
        if (bestCost < Integer.MAX_VALUE) {
            node.velocity = bestAngle + 21845;
            node.remaining = bestCost < 0 ? 0 : bestCost > maxDist - 655360 ? maxDist - 655360 : bestCost;
            return true;
        }
        return false;
    }
}
