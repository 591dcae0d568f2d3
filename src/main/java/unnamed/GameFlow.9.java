package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the table outlines and keeps each ball's orientation vector, plus the palette slot and
 * shade class derived from it.
 */
public final class GameFlow extends GameScreen implements Controller
{

    private static int[] cueBallPos = new int[4];
    public static int aimX = 0;
    public static int power = 32768;
    public static boolean levelComplete = false;
    public static boolean dirty = false;
    private static Animation cursorSprite;

    public static PoolGame scene;
    /** Ball colour names. */
    public static final String[] ballColorNames =
    {
        "white", "yellow", "blue", "red",
        "purple", "orange", "green", "wine", "black"
    };
    public static final int[] ballWeights =
    {
        1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static int currentRack = 1;
    public static int currentIndex = 0;
    private static int[][] currentMatrices;
    private static final int[][] baseEdges;
    private static int[][] ballTable;
    /** Projected points of the previous and current outline vertex. */
    private static int[][] boundsPoints;
    /** Depth values of the previous and current outline vertex. */
    private static int[] buttonHits;
    public static int[] faceColor;
    public static int[] faceShade;
    public static int[][] ballShadowMatrix;
    private static int[] rowColors;
    private static int[] tempCross;
    private static int[] tempVector;
    /** Axis crossed with a ball's normalised velocity to get its roll axis. */
    public static final int[] axisScale;

    public int[] cueTipOffset = new int[3];

    public int[] crossTemp = new int[3];

    public int[] cueMidOffset = new int[3];

    /** First direction the normalised 2D vector is compared against. */
    public static final int[] basisU;
    /** Second direction the normalised 2D vector is compared against. */
    public static final int[] basisV;

    private static int[] projectedVec;

    /**
     * Draws the outline through the given range of points, each segment as a
     * three-pixel wide line, skipping segments with an endpoint in front of the near plane.
     *
     * @param graphics  the graphics context
     * @param faceTable the point table to iterate
     * @param startEdge first point to draw
     * @param endEdge   one past the last point to draw
     */
    public static final void drawOutlines(Graphics graphics, int[][] faceTable, int startEdge, int endEdge)
    {
        // Two-slot buffer: at draw time `other` always holds the previous point and `slot` the
        // current one.
        int slot = 0;
        // The end is capped at faceTable.length; if endEdge < startEdge the range collapses so at
        // most one point is visited and nothing is drawn.
        int max = (endEdge < startEdge) ? startEdge : (endEdge > faceTable.length) ? faceTable.length : endEdge;
        // The start is clamped into [0, max - 1], so a negative startEdge begins at the first
        // point.
        int first = (startEdge < 0) ? 0 : (startEdge > max - 1) ? max - 1 : startEdge;
        for (int i = first; i < max; ++i)
        {
            int other = 1 - slot;
            Matrix.project(boundsPoints[slot], faceTable[i]);
            buttonHits[slot] = Matrix.camera.depthOf(faceTable[i]);
            // The first point only primes the buffer. A segment is skipped unless both endpoints
            // lie beyond the near plane.
            if (i > first && buttonHits[slot] > Matrix.nearPlane && buttonHits[other] > Matrix.nearPlane)
            {
                GraphicsUtil.setColor(graphics, 10326230);
                // The 16.16 values are shifted toward zero, not floored, so -98304 (-1.5) gives
                // -1, not -2. The two outer strokes sit one pixel left and right of the centre
                // stroke drawn below.
                Matrix.drawLine(graphics, (boundsPoints[slot][0] < 0 ? -(-boundsPoints[slot][0] >> 16) : boundsPoints[slot][0] >> 16) - 1,
                                   (boundsPoints[slot][1] < 0 ? -(-boundsPoints[slot][1] >> 16) : boundsPoints[slot][1] >> 16),
                                   (boundsPoints[other][0] < 0 ? -(-boundsPoints[other][0] >> 16) : boundsPoints[other][0] >> 16) - 1,
                                   (boundsPoints[other][1] < 0 ? -(-boundsPoints[other][1] >> 16) : boundsPoints[other][1] >> 16));
                Matrix.drawLine(graphics, (boundsPoints[slot][0] < 0 ? -(-boundsPoints[slot][0] >> 16) : boundsPoints[slot][0] >> 16) + 1,
                                   (boundsPoints[slot][1] < 0 ? -(-boundsPoints[slot][1] >> 16) : boundsPoints[slot][1] >> 16),
                                   (boundsPoints[other][0] < 0 ? -(-boundsPoints[other][0] >> 16) : boundsPoints[other][0] >> 16) + 1,
                                   (boundsPoints[other][1] < 0 ? -(-boundsPoints[other][1] >> 16) : boundsPoints[other][1] >> 16));
                GraphicsUtil.setColor(graphics, 14939352);
                Matrix.drawLine(graphics, boundsPoints[slot][0] < 0 ? -(-boundsPoints[slot][0] >> 16) : boundsPoints[slot][0] >> 16,
                                   boundsPoints[slot][1] < 0 ? -(-boundsPoints[slot][1] >> 16) : boundsPoints[slot][1] >> 16,
                                   boundsPoints[other][0] < 0 ? -(-boundsPoints[other][0] >> 16) : boundsPoints[other][0] >> 16,
                                   boundsPoints[other][1] < 0 ? -(-boundsPoints[other][1] >> 16) : boundsPoints[other][1] >> 16);
            }
            // After this copy both slots hold the current point, so the next pass finds the
            // previous vertex in `other` whichever slot it writes.
            boundsPoints[other][0] = boundsPoints[slot][0];
            boundsPoints[other][1] = boundsPoints[slot][1];
            buttonHits[other] = buttonHits[slot];
            slot = other;
        }
    }

    /**
     * Fills ballTable with nine points taken from the angle table, scaled by 512579
     * and shifted by -1585471 on y.
     */
    public final void buildProjectionTable()
    {
        int index = 0;
        int offset = 0;
        int angle = 0;
        int scale = 512579;
        // 2^39 / 2^19 = 1048576, so each step adds i << 20 to the angle.
        int angleStep = (int)(549755813888L / (8 << 16));
        int offX = 0;
        int offY = -1585471;
        // ballTable needs at least nine rows of three elements. Row 0 uses angle 4194304 and row 8
        // uses 8388608 + 4194304 = 12582912.
        for (int i = 0; i <= 8; i++)
        {
            int fixedI;
            // fixedI is assigned inside this expression and reused on the next line, so the two
            // lines must stay in this order.
            int sinI = BitUtil.sin(((((fixedI = i < 0 ? -(-i << 16) : i << 16) ^ angleStep) & 0x8000000) != 0 ? -(int)((long)-fixedI * angleStep >> 16) : (int)((long)fixedI * angleStep >> 16)) + 4194304);
            // This angle is a further 4194304 past the one above.
            int cosI = BitUtil.sin((((fixedI ^ angleStep) & 0x8000000) != 0 ? -(int)((long)-fixedI * angleStep >> 16) : (int)((long)fixedI * angleStep >> 16)) + 4194304 + 4194304);
            ballTable[i][0] = offX + (((sinI ^ scale) & 0x8000000) != 0 ? -(int)((long)-sinI * scale >> 16) : (int)((long)sinI * scale >> 16));
            ballTable[i][1] = offY + (((cosI ^ scale) & 0x8000000) != 0 ? -(int)((long)-cosI * scale >> 16) : (int)((long)cosI * scale >> 16));
            ballTable[i][2] = 0;
        }
    }

    /**
     * Draws the base outline, the ballTable outline when enabled, and the marker.
     */
    public final void paintScene(Graphics graphics)
    {
        drawOutlines(graphics, baseEdges, 0, baseEdges.length);
        if (PoolGame.isMode0())
            drawOutlines(graphics, ballTable, 0, ballTable.length);
        // drawMarker is passed y = 1585471, the opposite sign of offY in buildProjectionTable.
        drawMarker(graphics, 0, 1585471);
    }

    /**
     * Sorts the index array by descending z (element 2) of the referenced rows.
     */
    public static final void sortByDepth(int[] order, int[][] depth)
    {
        // This local shadows the static currentIndex field, which the sort leaves untouched.
        int currentIndex = 0;
        // Only the first ballCount entries of order are sorted, so order must hold at least that
        // many indices.
        int endIndex = PoolGame.ballCount - 1;
        while (currentIndex < endIndex)
        {
            int idx2 = endIndex;
            int idx1 = currentIndex;
            // If a pass makes no swap, currentIndex stays at order.length and the loop ends.
            // Otherwise the next pass restarts one position before the first swap, clamped to 0.
            currentIndex = order.length;
            for (int i = idx1; i < idx2; i++)
            {
                // A strict comparison leaves rows of equal depth in their current order.
                if (depth[order[i]][2] < depth[order[i + 1]][2])
                {
                    int temp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = temp;
                    if (i < currentIndex)
                    {
                        currentIndex = i - 1;
                        if (currentIndex < 0)
                        {
                            currentIndex = 0;
                        }
                    }
                    else if (i > endIndex)
                    {
                        endIndex = i + 1;
                    }
                }
            }
        }
    }

    /**
     * Rotates the orientation of each moving ball by its spin values, scaled by the time step.
     *
     * @param dt delta time
     */
    public final void updateOrientations(int dt)
    {
        for (int i = 0; i < PoolGame.ballCount; i++)
        {
            // Only balls whose bit is set in movingMask are rotated. Spin values between -15 and
            // 15 are ignored.
            if ((PoolGame.movingMask & (1 << i)) != 0)
            {
                int[] rollInfo = PoolGame.ballSpin[i];
                if (rollInfo[0] <= -16 || rollInfo[0] >= 16)
                {
                    int spinX;
                    // Example: spin 256 with dt 65536 gives -(1024 * 65536 >> 16) = -1024, and the
                    // loop below wraps it to 16776193.
                    int angleX = -((((spinX = rollInfo[0] * 4) ^ dt) & 0x8000000) != 0 ? -(int)((long)-spinX * dt >> 16) : (int)((long)spinX * dt >> 16));
                    // These loops bring the angle into [0, 16777216].
                    for (; angleX < 0; angleX += 16777217) {}
                    for (; angleX > 16777216; angleX -= 16777217) {}
                    Matrix.rotate(ballShadowMatrix[i], angleX);
                }
                if (rollInfo[1] <= -16 || rollInfo[1] >= 16)
                {
                    int spinY;
                    int angleY = -((((spinY = rollInfo[1] * 16) ^ dt) & 0x8000000) != 0 ? -(int)((long)-spinY * dt >> 16) : (int)((long)spinY * dt >> 16));
                    for (; angleY < 0; angleY += 16777217) {}
                    for (; angleY > 16777216; angleY -= 16777217) {}
                    // The roll axis is the normalised velocity crossed with axisScale. tempVector
                    // and tempCross are shared static scratch, so this method is not re-entrant.
                    Vec2Math.normalize(tempVector, PoolGame.ballVel[i]);
                    tempCross[0] = (((tempVector[1] ^ axisScale[2]) & 0x8000000) != 0 ? -(int)((long)-tempVector[1] * axisScale[2] >> 16) : (int)((long)tempVector[1] * axisScale[2] >> 16)) - (((tempVector[2] ^ axisScale[1]) & 0x8000000) != 0 ? -(int)((long)-tempVector[2] * axisScale[1] >> 16) : (int)((long)tempVector[2] * axisScale[1] >> 16));
                    tempCross[1] = (((tempVector[2] ^ axisScale[0]) & 0x8000000) != 0 ? -(int)((long)-tempVector[2] * axisScale[0] >> 16) : (int)((long)tempVector[2] * axisScale[0] >> 16)) - (((tempVector[0] ^ axisScale[2]) & 0x8000000) != 0 ? -(int)((long)-tempVector[0] * axisScale[2] >> 16) : (int)((long)tempVector[0] * axisScale[2] >> 16));
                    tempCross[2] = (((tempVector[0] ^ axisScale[1]) & 0x8000000) != 0 ? -(int)((long)-tempVector[0] * axisScale[1] >> 16) : (int)((long)tempVector[0] * axisScale[1] >> 16)) - (((tempVector[1] ^ axisScale[0]) & 0x8000000) != 0 ? -(int)((long)-tempVector[1] * axisScale[0] >> 16) : (int)((long)tempVector[1] * axisScale[0] >> 16));
                    Matrix.rotateAround(ballShadowMatrix[i], tempCross, angleY);
                }
            }
        }
    }

    /**
     * Stores the packed index and the shade class of the given ball,
     * computed from its transformed orientation.
     */
    public final void computeFaceColor(int faceIdx)
    {
        // rowColors receives the orientation vector expressed in the frame that transformPoint
        // builds toward this ball.
        transformPoint(rowColors, PoolGame.ballPos[faceIdx], ballShadowMatrix[faceIdx]);
        int facingAngle = getFacingIndex(rowColors);
        int sizeIdx = 0;
        // When levelComplete is set, the band is forced to 0.
        if (!levelComplete)
            sizeIdx = getFacingBand(rowColors);
        // Both calls receive the same unfolded values, because packIndex folds its own copies.
        faceColor[faceIdx] = packIndex(sizeIdx, facingAngle);
        faceShade[faceIdx] = classifyOrientation(sizeIdx, facingAngle);
    }

    /**
     * Gives every ball a random normalised orientation vector.
     */
    public final void randomizeRotations()
    {
        for (int i = 0; i < PoolGame.ballCount; i++)
        {
            // Each component is a whole number from randomInRange(0, 10) in 16.16 form, normalised
            // afterwards.
            ballShadowMatrix[i][0] = 65536 * PoolGame.randomInRange(0, 10);
            ballShadowMatrix[i][1] = 65536 * PoolGame.randomInRange(0, 10);
            ballShadowMatrix[i][2] = 65536 * PoolGame.randomInRange(0, 10);
            Vec2Math.normalize(ballShadowMatrix[i], ballShadowMatrix[i]);
        }
    }

    /**
     * Builds a basis from currentMatrices[3] towards the given position and
     * combines its three vectors with the given coefficients.
     *
     * @param outPoint output 3-element array for the result
     * @param localPos the position the basis points towards
     * @param cosVals  coefficients for the three basis vectors
     */
    public final void transformPoint(int[] outPoint, int[] localPos, int[] cosVals)
    {
        // a = (localPos - currentMatrices[3]) normalised
        cueMidOffset[0] = localPos[0] - currentMatrices[3][0];
        cueMidOffset[1] = localPos[1] - currentMatrices[3][1];
        cueMidOffset[2] = localPos[2] - currentMatrices[3][2];
        Vec2Math.normalize(cueMidOffset, cueMidOffset);
        // Cross product u1 x a
        int[] b = currentMatrices[1];
        // If currentMatrices[1] is parallel to the direction, this cross product and the next one
        // are zero, and only the cosVals[2] term remains.
        crossTemp[0] = (((b[1] ^ cueMidOffset[2]) & 0x8000000) != 0 ? -(int)((long)-b[1] * cueMidOffset[2] >> 16) : (int)((long)b[1] * cueMidOffset[2] >> 16)) - (((b[2] ^ cueMidOffset[1]) & 0x8000000) != 0 ? -(int)((long)-b[2] * cueMidOffset[1] >> 16) : (int)((long)b[2] * cueMidOffset[1] >> 16));
        crossTemp[1] = (((b[2] ^ cueMidOffset[0]) & 0x8000000) != 0 ? -(int)((long)-b[2] * cueMidOffset[0] >> 16) : (int)((long)b[2] * cueMidOffset[0] >> 16)) - (((b[0] ^ cueMidOffset[2]) & 0x8000000) != 0 ? -(int)((long)-b[0] * cueMidOffset[2] >> 16) : (int)((long)b[0] * cueMidOffset[2] >> 16));
        crossTemp[2] = (((b[0] ^ cueMidOffset[1]) & 0x8000000) != 0 ? -(int)((long)-b[0] * cueMidOffset[1] >> 16) : (int)((long)b[0] * cueMidOffset[1] >> 16)) - (((b[1] ^ cueMidOffset[0]) & 0x8000000) != 0 ? -(int)((long)-b[1] * cueMidOffset[0] >> 16) : (int)((long)b[1] * cueMidOffset[0] >> 16));
        // Cross product a x (u1 x a)
        cueTipOffset[0] = (((cueMidOffset[1] ^ crossTemp[2]) & 0x8000000) != 0 ? -(int)((long)-cueMidOffset[1] * crossTemp[2] >> 16) : (int)((long)cueMidOffset[1] * crossTemp[2] >> 16)) - (((cueMidOffset[2] ^ crossTemp[1]) & 0x8000000) != 0 ? -(int)((long)-cueMidOffset[2] * crossTemp[1] >> 16) : (int)((long)cueMidOffset[2] * crossTemp[1] >> 16));
        cueTipOffset[1] = (((cueMidOffset[2] ^ crossTemp[0]) & 0x8000000) != 0 ? -(int)((long)-cueMidOffset[2] * crossTemp[0] >> 16) : (int)((long)cueMidOffset[2] * crossTemp[0] >> 16)) - (((cueMidOffset[0] ^ crossTemp[2]) & 0x8000000) != 0 ? -(int)((long)-cueMidOffset[0] * crossTemp[2] >> 16) : (int)((long)cueMidOffset[0] * crossTemp[2] >> 16));
        cueTipOffset[2] = (((cueMidOffset[0] ^ crossTemp[1]) & 0x8000000) != 0 ? -(int)((long)-cueMidOffset[0] * crossTemp[1] >> 16) : (int)((long)cueMidOffset[0] * crossTemp[1] >> 16)) - (((cueMidOffset[1] ^ crossTemp[0]) & 0x8000000) != 0 ? -(int)((long)-cueMidOffset[1] * crossTemp[0] >> 16) : (int)((long)cueMidOffset[1] * crossTemp[0] >> 16));
        // Weighted sum of the three basis vectors
        outPoint[0] = (((cosVals[0] ^ crossTemp[0]) & 0x8000000) != 0 ? -(int)((long)-cosVals[0] * crossTemp[0] >> 16) : (int)((long)cosVals[0] * crossTemp[0] >> 16)) + (((cosVals[1] ^ cueTipOffset[0]) & 0x8000000) != 0 ? -(int)((long)-cosVals[1] * cueTipOffset[0] >> 16) : (int)((long)cosVals[1] * cueTipOffset[0] >> 16)) + (((cosVals[2] ^ cueMidOffset[0]) & 0x8000000) != 0 ? -(int)((long)-cosVals[2] * cueMidOffset[0] >> 16) : (int)((long)cosVals[2] * cueMidOffset[0] >> 16));
        outPoint[1] = (((cosVals[0] ^ crossTemp[1]) & 0x8000000) != 0 ? -(int)((long)-cosVals[0] * crossTemp[1] >> 16) : (int)((long)cosVals[0] * crossTemp[1] >> 16)) + (((cosVals[1] ^ cueTipOffset[1]) & 0x8000000) != 0 ? -(int)((long)-cosVals[1] * cueTipOffset[1] >> 16) : (int)((long)cosVals[1] * cueTipOffset[1] >> 16)) + (((cosVals[2] ^ cueMidOffset[1]) & 0x8000000) != 0 ? -(int)((long)-cosVals[2] * cueMidOffset[1] >> 16) : (int)((long)cosVals[2] * cueMidOffset[1] >> 16));
        outPoint[2] = (((cosVals[0] ^ crossTemp[2]) & 0x8000000) != 0 ? -(int)((long)-cosVals[0] * crossTemp[2] >> 16) : (int)((long)cosVals[0] * crossTemp[2] >> 16)) + (((cosVals[1] ^ cueTipOffset[2]) & 0x8000000) != 0 ? -(int)((long)-cosVals[1] * cueTipOffset[2] >> 16) : (int)((long)cosVals[1] * cueTipOffset[2] >> 16)) + (((cosVals[2] ^ cueMidOffset[2]) & 0x8000000) != 0 ? -(int)((long)-cosVals[2] * cueMidOffset[2] >> 16) : (int)((long)cosVals[2] * cueMidOffset[2] >> 16));
    }

    /**
     * Normalises the vector in 2D and maps its direction, measured against
     * basisU and basisV, to an index.
     *
     * @param localVec the vector
     * @return index (0-7)
     */
    public final int getFacingIndex(int[] localVec)
    {
        Vec2Math.normalize2d(projectedVec, localVec);
        int M;
        // S is the absolute dot product with basisU.
        int S = (M = (((projectedVec[0] ^ basisU[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisU[0] >> 16) : (int)((long)projectedVec[0] * basisU[0] >> 16)) + (((projectedVec[1] ^ basisU[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisU[1] >> 16) : (int)((long)projectedVec[1] * basisU[1] >> 16))) < 0 ? -M : M;
        int M2;
        int G;
        // 46341 is about 0.7071 in 16.16. Above it, the vector lies mostly along basisV and gets
        // index 0-3.
        if ((G = (M2 = (((projectedVec[0] ^ basisV[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisV[0] >> 16) : (int)((long)projectedVec[0] * basisV[0] >> 16)) + (((projectedVec[1] ^ basisV[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisV[1] >> 16) : (int)((long)projectedVec[1] * basisV[1] >> 16))) < 0 ? -M2 : M2) > 46341)
        {
            int idx;
            // Example: S = 65536 gives 0; S = 0 gives 4, clamped to 3.
            if ((idx = ((65536 - S) * 4) < 0 ? -(-(65536 - S) * 4 >> 16) : (65536 - S) * 4 >> 16) < 0)
                idx = 0;
            else if (idx > 3)
                idx = 3;
            return idx;
        }
        int idx2;
        // Example: S = 40000 gives 4 + (160000 >> 16) = 6.
        if ((idx2 = 4 + ((S * 4) < 0 ? -(-(S * 4) >> 16) : (S * 4) >> 16)) < 4)
            idx2 = 4;
        else if (idx2 > 7)
            idx2 = 7;
        return idx2;
    }

    /**
     * Like getFacingIndex, but for the (z, x) components of the vector.
     *
     * @param localVec the vector
     * @return band (0-6)
     */
    public final int getFacingBand(int[] localVec)
    {
        // Copies before normalising because normalize2d writes back into projectedVec.
        projectedVec[0] = localVec[2];
        projectedVec[1] = localVec[0];
        Vec2Math.normalize2d(projectedVec, projectedVec);
        int M;
        int S = (M = (((projectedVec[0] ^ basisU[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisU[0] >> 16) : (int)((long)projectedVec[0] * basisU[0] >> 16)) + (((projectedVec[1] ^ basisU[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisU[1] >> 16) : (int)((long)projectedVec[1] * basisU[1] >> 16))) < 0 ? -M : M;
        int M2;
        int G;
        // Here the basisV side gives bands 4-6 and the other side gives 0-3, the reverse of
        // getFacingIndex.
        if ((G = (M2 = (((projectedVec[0] ^ basisV[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisV[0] >> 16) : (int)((long)projectedVec[0] * basisV[0] >> 16)) + (((projectedVec[1] ^ basisV[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisV[1] >> 16) : (int)((long)projectedVec[1] * basisV[1] >> 16))) < 0 ? -M2 : M2) > 46341)
        {
            int idx;
            // Example: S = 65536 gives 4 + 3 = 7, clamped to 6.
            if ((idx = 4 + ((S * 3) < 0 ? -(-(S * 3) >> 16) : (S * 3) >> 16)) < 4)
                idx = 4;
            else if (idx > 6)
                idx = 6;
            return idx;
        }
        int idx2;
        if ((idx2 = ((65536 - S) * 4) < 0 ? -(-(65536 - S) * 4 >> 16) : (65536 - S) * 4 >> 16) < 0)
            idx2 = 0;
        else if (idx2 > 3)
            idx2 = 3;
        return idx2;
    }

    /**
     * Packs size band + edge index into one of 16 palette slots.
     *
     * @param sizeBand  size band (0-6)
     * @param edgeIndex facing index (0-7)
     * @return palette index
     */
    public final int packIndex(int sizeBand, int edgeIndex)
    {
        int result = 0;
        if (dirty)
        {
            // In this mode the raw facing index 0-7 is returned unfolded.
            result = edgeIndex;
        }
        else
        {
            // Facing indices 4-7 fold onto 0-3, and bands 4, 5, 6 mirror to 3, 2, 1, so the result
            // stays in 0-15.
            if (edgeIndex >= 4)
                edgeIndex -= 4;
            if (sizeBand >= 4)
                sizeBand = 8 - sizeBand - 1;
            // Example: edge 6 and band 5 fold to 2 and 2, giving 2 * 4 + 2 = 10.
            result = edgeIndex * 4 + sizeBand;
        }
        return result;
    }

    /**
     * Maps (sizeBand, edgeIndex) to a shade class (0, 3, 5, or 6).
     *
     * @param sizeBand  size band (0-6)
     * @param edgeIndex facing index (0-7)
     * @return shade class
     */
    public final int classifyOrientation(int sizeBand, int edgeIndex)
    {
        int result = 0;
        if (dirty)
        {
            result = 0;
        }
        else
        {
            // This must receive the unfolded values, since it tests for values of 4 and above.
            if (edgeIndex >= 4 && sizeBand >= 4)
                result = 6;
            else if (edgeIndex >= 4)
                result = 5;
            else if (sizeBand >= 4)
                result = 3;
            else
                result = 0;
        }
        return result;
    }
}
