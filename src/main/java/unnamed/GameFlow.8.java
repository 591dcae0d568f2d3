package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the cue stick and the aiming guides. World coordinates are 16.16 fixed point (65536 = 1.0)
 * and are projected to the screen through Matrix. All drawing methods reuse the same static
 * scratch arrays, so each call overwrites the results of the previous one.
 */
public final class GameFlow extends GameScreen implements Controller {

    public static PoolGame scene;
    /**
     * Shot strength in 16.16. It pulls the resting cue back by power * 12; the default 32768 (0.5)
     * adds 6.0.
     */
    public static int power = 32768;
    /**
     * Row 0 is the cue end nearest cueSavedPos and row 1 the end 60.0 further out along the cue
     * axis.
     */
    public static int[][] cornerPoints = new int[2][3];
    public static int currentIndex = 0;
    public static int ballsRemaining = 0;
    public static int[][][] cameraMatrices;
    public static int[] anchor;
    public static int[] lineEnd;
    public static int[] lineOrigin;
    public static int[] aimOrigin;
    public static int[] axisEnd;
    public static int[] axisTip;
    private static int axisFlag;
    public static int[] cueTable;
    private static int[] rot;
    private static int[] shifted;
    private static int[][] pocketPositions;
    private static int[][] cushionPositions;
    private static final short[] faceIndexA;
    private static final short[] faceIndexB;
    private static final short[] faceIndexC;
    private static int[][] ballVertices;
    private static final short[] faceIndexD;
    private static final short[] faceIndexE;
    private static final int[] axisOffsets;
    private static int[] cueFrameTemp;
    private static int[] lineStartTemp;
    private static int[] lineEndTemp;
    private static int[] singlePoint;
    private static int[][] boundsPoints;

    public final void drawModel(Graphics graphics) {
        // Nothing is drawn in state 5 or in any state above 6.
        if (scene.state <= 6 && scene.state != 5) {
            // The cue extends from cueSavedPos opposite to cueTable, flat in the table plane (z =
            // 0).
            rot[0] = -cueTable[0];
            rot[1] = -cueTable[1];
            rot[2] = 0;
            // Fixed-point (16.16) products; the sign of each product is handled separately.
            shifted[0] = (((rot[1] ^ cameraMatrices[currentIndex][2][2]) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)cameraMatrices[currentIndex][2][2] >> 16) : (int)((long)rot[1] * (long)cameraMatrices[currentIndex][2][2] >> 16)) - (((rot[2] ^ cameraMatrices[currentIndex][2][1]) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)cameraMatrices[currentIndex][2][1] >> 16) : (int)((long)rot[2] * (long)cameraMatrices[currentIndex][2][1] >> 16));
            // Together with the line above and below, this is the cross product of rot with row 2
            // of the current camera matrix. The result is perpendicular to the cue, and the cue's
            // width is laid out along it.
            shifted[1] = (((rot[2] ^ cameraMatrices[currentIndex][2][0]) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)cameraMatrices[currentIndex][2][0] >> 16) : (int)((long)rot[2] * (long)cameraMatrices[currentIndex][2][0] >> 16)) - (((rot[0] ^ cameraMatrices[currentIndex][2][2]) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)cameraMatrices[currentIndex][2][2] >> 16) : (int)((long)rot[0] * (long)cameraMatrices[currentIndex][2][2] >> 16));
            shifted[2] = (((rot[0] ^ cameraMatrices[currentIndex][2][1]) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)cameraMatrices[currentIndex][2][1] >> 16) : (int)((long)rot[0] * (long)cameraMatrices[currentIndex][2][1] >> 16)) - (((rot[1] ^ cameraMatrices[currentIndex][2][0]) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)cameraMatrices[currentIndex][2][0] >> 16) : (int)((long)rot[1] * (long)cameraMatrices[currentIndex][2][0] >> 16));
            // Distance from cueSavedPos to the near cue end: 12.0 + power * 12 + 1.25. At power
            // 32768 this is 786432 + 393216 + 81920 = 1261568 (19.25).
            int offset = 786432 + power * 12 + 81920;
            int visible = 1;
            // Shot animation, in three phases of shotScale each. stateTime runs from 0, and
            // shotScale must be non-zero because it is divided by.
            if (scene.state == 4 || scene.state == 6) {
                int phase = 0;
                if (scene.stateTime < PoolGame.shotScale) {
                    int clamped = scene.stateTime < 0 ? 0 : scene.stateTime > PoolGame.shotScale ? PoolGame.shotScale : scene.stateTime;
                    int ratio = (int)(((long)clamped << 16) / PoolGame.shotScale);
                    // The angle sweeps 0 to 8388608 (half a turn; 4194304 is a quarter, as used
                    // for cosine in drawCircle). Up to the quarter, factor = sin, so the offset
                    // grows to double. Past it the ease is doubled, so factor = 2*sin - 1. At the
                    // half turn that is -1 and the offset reaches 0: a pull-back, then a strike
                    // into contact.
                    int angle = ((ratio ^ 8388608) & 134217728) != 0 ? -(int)((long)(-ratio) * 8388608L >> 16) : (int)((long)ratio * 8388608L >> 16);
                    int ease = 65536 - BitUtil.sin(angle);
                    if (angle > 4194304) {
                        ease *= 2;
                    }

                    int factor = 65536 - ease;
                    offset += ((factor ^ offset) & 134217728) != 0 ? -(int)((long)(-factor) * (long)offset >> 16) : (int)((long)factor * (long)offset >> 16);
                } else if (scene.stateTime < PoolGame.shotScale * 2) {
                    // Second phase: the cue rests at contact (offset 0).
                    offset -= offset;
                } else if (scene.stateTime < PoolGame.shotScale * 3) {
                    int clamped = scene.stateTime - PoolGame.shotScale * 2 < 0 ? 0 : scene.stateTime - PoolGame.shotScale * 2 > PoolGame.shotScale ? PoolGame.shotScale : scene.stateTime - PoolGame.shotScale * 2;
                    int ratio = (int)(((long)clamped << 16) / PoolGame.shotScale);
                    int angle = ((ratio ^ 4194304) & 134217728) != 0 ? -(int)((long)(-ratio) * 4194304L >> 16) : (int)((long)ratio * 4194304L >> 16);
                    int sine = BitUtil.sin(angle);
                    // Third phase: the offset is set outright to sin * 96.0, rising from 0 to 96.0
                    // over a quarter turn. After that the cue is hidden.
                    offset += (((sine ^ 6291456) & 134217728) != 0 ? -(int)((long)(-sine) * 6291456L >> 16) : (int)((long)sine * 6291456L >> 16)) - offset;
                } else {
                    visible = 0;
                }
            }

            if (visible != 0) {
                cornerPoints[0][0] = PoolGame.cueSavedPos[0] + (((rot[0] ^ offset) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)offset >> 16) : (int)((long)rot[0] * (long)offset >> 16));
                cornerPoints[0][1] = PoolGame.cueSavedPos[1] + (((rot[1] ^ offset) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)offset >> 16) : (int)((long)rot[1] * (long)offset >> 16));
                cornerPoints[0][2] = PoolGame.cueSavedPos[2] + (((rot[2] ^ offset) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)offset >> 16) : (int)((long)rot[2] * (long)offset >> 16));
                cornerPoints[1][0] = PoolGame.cueSavedPos[0] + (((rot[0] ^ offset + 3932160) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)(offset + 3932160) >> 16) : (int)((long)rot[0] * (long)(offset + 3932160) >> 16));
                cornerPoints[1][1] = PoolGame.cueSavedPos[1] + (((rot[1] ^ offset + 3932160) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)(offset + 3932160) >> 16) : (int)((long)rot[1] * (long)(offset + 3932160) >> 16));
                cornerPoints[1][2] = PoolGame.cueSavedPos[2] + (((rot[2] ^ offset + 3932160) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)(offset + 3932160) >> 16) : (int)((long)rot[2] * (long)(offset + 3932160) >> 16));
                // Four stations along the cue axis, at offset + 0, +42.0, +59.0 and +60.0.
                // Stations 0 and 3 are copies of the two cornerPoints ends.
                pocketPositions[0][0] = cornerPoints[0][0];
                pocketPositions[0][1] = cornerPoints[0][1];
                pocketPositions[0][2] = cornerPoints[0][2];
                pocketPositions[3][0] = cornerPoints[1][0];
                pocketPositions[3][1] = cornerPoints[1][1];
                pocketPositions[3][2] = cornerPoints[1][2];
                pocketPositions[1][0] = PoolGame.cueSavedPos[0] + (((rot[0] ^ offset + 2752512) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)(offset + 2752512) >> 16) : (int)((long)rot[0] * (long)(offset + 2752512) >> 16));
                pocketPositions[1][1] = PoolGame.cueSavedPos[1] + (((rot[1] ^ offset + 2752512) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)(offset + 2752512) >> 16) : (int)((long)rot[1] * (long)(offset + 2752512) >> 16));
                pocketPositions[1][2] = PoolGame.cueSavedPos[2] + (((rot[2] ^ offset + 2752512) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)(offset + 2752512) >> 16) : (int)((long)rot[2] * (long)(offset + 2752512) >> 16));
                pocketPositions[2][0] = PoolGame.cueSavedPos[0] + (((rot[0] ^ offset + 3866624) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)(offset + 3866624) >> 16) : (int)((long)rot[0] * (long)(offset + 3866624) >> 16));
                pocketPositions[2][1] = PoolGame.cueSavedPos[1] + (((rot[1] ^ offset + 3866624) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)(offset + 3866624) >> 16) : (int)((long)rot[1] * (long)(offset + 3866624) >> 16));
                pocketPositions[2][2] = PoolGame.cueSavedPos[2] + (((rot[2] ^ offset + 3866624) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)(offset + 3866624) >> 16) : (int)((long)rot[2] * (long)(offset + 3866624) >> 16));
                // Each station is widened sideways along shifted by an axisOffsets entry. The sign
                // pattern +, -, -, + makes consecutive indices walk around the outline rather than
                // cross it. The face index tables address these rows by position, so the row order
                // must not change.
                cushionPositions[0][0] = pocketPositions[0][0] + (((shifted[0] ^ axisOffsets[0]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)axisOffsets[0] >> 16) : (int)((long)shifted[0] * (long)axisOffsets[0] >> 16));
                cushionPositions[0][1] = pocketPositions[0][1] + (((shifted[1] ^ axisOffsets[0]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)axisOffsets[0] >> 16) : (int)((long)shifted[1] * (long)axisOffsets[0] >> 16));
                cushionPositions[0][2] = pocketPositions[0][2] + (((shifted[2] ^ axisOffsets[0]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)axisOffsets[0] >> 16) : (int)((long)shifted[2] * (long)axisOffsets[0] >> 16));
                cushionPositions[1][0] = pocketPositions[0][0] + (((shifted[0] ^ -axisOffsets[0]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)(-axisOffsets[0]) >> 16) : (int)((long)shifted[0] * (long)(-axisOffsets[0]) >> 16));
                cushionPositions[1][1] = pocketPositions[0][1] + (((shifted[1] ^ -axisOffsets[0]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)(-axisOffsets[0]) >> 16) : (int)((long)shifted[1] * (long)(-axisOffsets[0]) >> 16));
                cushionPositions[1][2] = pocketPositions[0][2] + (((shifted[2] ^ -axisOffsets[0]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)(-axisOffsets[0]) >> 16) : (int)((long)shifted[2] * (long)(-axisOffsets[0]) >> 16));
                cushionPositions[2][0] = pocketPositions[1][0] + (((shifted[0] ^ -axisOffsets[1]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)(-axisOffsets[1]) >> 16) : (int)((long)shifted[0] * (long)(-axisOffsets[1]) >> 16));
                cushionPositions[2][1] = pocketPositions[1][1] + (((shifted[1] ^ -axisOffsets[1]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)(-axisOffsets[1]) >> 16) : (int)((long)shifted[1] * (long)(-axisOffsets[1]) >> 16));
                cushionPositions[2][2] = pocketPositions[1][2] + (((shifted[2] ^ -axisOffsets[1]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)(-axisOffsets[1]) >> 16) : (int)((long)shifted[2] * (long)(-axisOffsets[1]) >> 16));
                cushionPositions[3][0] = pocketPositions[1][0] + (((shifted[0] ^ axisOffsets[1]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)axisOffsets[1] >> 16) : (int)((long)shifted[0] * (long)axisOffsets[1] >> 16));
                cushionPositions[3][1] = pocketPositions[1][1] + (((shifted[1] ^ axisOffsets[1]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)axisOffsets[1] >> 16) : (int)((long)shifted[1] * (long)axisOffsets[1] >> 16));
                cushionPositions[3][2] = pocketPositions[1][2] + (((shifted[2] ^ axisOffsets[1]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)axisOffsets[1] >> 16) : (int)((long)shifted[2] * (long)axisOffsets[1] >> 16));
                // A single apex point at station 2 with no sideways offset.
                cushionPositions[4][0] = pocketPositions[2][0];
                cushionPositions[4][1] = pocketPositions[2][1];
                cushionPositions[4][2] = pocketPositions[2][2];
                ballVertices[0][0] = pocketPositions[3][0] + (((shifted[0] ^ axisOffsets[3]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)axisOffsets[3] >> 16) : (int)((long)shifted[0] * (long)axisOffsets[3] >> 16));
                ballVertices[0][1] = pocketPositions[3][1] + (((shifted[1] ^ axisOffsets[3]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)axisOffsets[3] >> 16) : (int)((long)shifted[1] * (long)axisOffsets[3] >> 16));
                ballVertices[0][2] = pocketPositions[3][2] + (((shifted[2] ^ axisOffsets[3]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)axisOffsets[3] >> 16) : (int)((long)shifted[2] * (long)axisOffsets[3] >> 16));
                ballVertices[1][0] = pocketPositions[3][0] + (((shifted[0] ^ -axisOffsets[3]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)(-axisOffsets[3]) >> 16) : (int)((long)shifted[0] * (long)(-axisOffsets[3]) >> 16));
                ballVertices[1][1] = pocketPositions[3][1] + (((shifted[1] ^ -axisOffsets[3]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)(-axisOffsets[3]) >> 16) : (int)((long)shifted[1] * (long)(-axisOffsets[3]) >> 16));
                ballVertices[1][2] = pocketPositions[3][2] + (((shifted[2] ^ -axisOffsets[3]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)(-axisOffsets[3]) >> 16) : (int)((long)shifted[2] * (long)(-axisOffsets[3]) >> 16));
                ballVertices[2][0] = pocketPositions[2][0] + (((shifted[0] ^ -axisOffsets[2]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)(-axisOffsets[2]) >> 16) : (int)((long)shifted[0] * (long)(-axisOffsets[2]) >> 16));
                ballVertices[2][1] = pocketPositions[2][1] + (((shifted[1] ^ -axisOffsets[2]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)(-axisOffsets[2]) >> 16) : (int)((long)shifted[1] * (long)(-axisOffsets[2]) >> 16));
                ballVertices[2][2] = pocketPositions[2][2] + (((shifted[2] ^ -axisOffsets[2]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)(-axisOffsets[2]) >> 16) : (int)((long)shifted[2] * (long)(-axisOffsets[2]) >> 16));
                ballVertices[3][0] = pocketPositions[2][0] + (((shifted[0] ^ axisOffsets[2]) & 134217728) != 0 ? -(int)((long)(-shifted[0]) * (long)axisOffsets[2] >> 16) : (int)((long)shifted[0] * (long)axisOffsets[2] >> 16));
                ballVertices[3][1] = pocketPositions[2][1] + (((shifted[1] ^ axisOffsets[2]) & 134217728) != 0 ? -(int)((long)(-shifted[1]) * (long)axisOffsets[2] >> 16) : (int)((long)shifted[1] * (long)axisOffsets[2] >> 16));
                ballVertices[3][2] = pocketPositions[2][2] + (((shifted[2] ^ axisOffsets[2]) & 134217728) != 0 ? -(int)((long)(-shifted[2]) * (long)axisOffsets[2] >> 16) : (int)((long)shifted[2] * (long)axisOffsets[2] >> 16));
                // Rows 4-6 reuse points of cushionPositions so the two shapes meet at exactly the
                // same coordinates.
                ballVertices[4][0] = cushionPositions[4][0];
                ballVertices[4][1] = cushionPositions[4][1];
                ballVertices[4][2] = cushionPositions[4][2];
                ballVertices[5][0] = cushionPositions[2][0];
                ballVertices[5][1] = cushionPositions[2][1];
                ballVertices[5][2] = cushionPositions[2][2];
                ballVertices[6][0] = cushionPositions[3][0];
                ballVertices[6][1] = cushionPositions[3][1];
                ballVertices[6][2] = cushionPositions[3][2];

                // The clip is reset only once after Animation flags it, then the flag is cleared
                // so later frames skip this.
                if (Animation.clipDirty) {
                    graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    Animation.clipDirty = false;
                }

                // Aim guides are drawn only in states 1-3. The green line runs from ball 0 to
                // anchor, with a circle at anchor.
                if (scene.state >= 1 && scene.state < 4) {
                    drawSegment(graphics, PoolGame.ballPos[0], anchor, 65280);
                    drawCircle(graphics, anchor[0], anchor[1], 81920, 81920, 255);
                    // When lineOrigin and lineEnd coincide in x and y, a single white segment from
                    // anchor is drawn. Otherwise the line bends at lineEnd (marked by a circle)
                    // and continues white to lineOrigin.
                    if (lineOrigin[0] == lineEnd[0] && lineOrigin[1] == lineEnd[1]) {
                        drawSegment(graphics, anchor, lineEnd, 16777215);
                    } else {
                        drawSegment(graphics, anchor, lineEnd, 65280);
                        drawCircle(graphics, lineEnd[0], lineEnd[1], 81920, 81920, 255);
                        drawSegment(graphics, lineEnd, lineOrigin, 16777215);
                    }

                    // The second guide is drawn only when axisFlag is positive. Its bend and
                    // continuation appear only when axisTip differs from axisEnd.
                    if (axisFlag > 0) {
                        drawSegment(graphics, aimOrigin, axisEnd, 16711680);
                        if (axisTip[0] != axisEnd[0] || axisTip[1] != axisEnd[1]) {
                            drawCircle(graphics, axisEnd[0], axisEnd[1], 81920, 81920, 16777215);
                            drawSegment(graphics, axisEnd, axisTip, 16711680);
                        }
                    }
                }

                // The drawing order matters: each call paints over the previous ones. So the edges
                // of faceIndexA and faceIndexD overlay the filled faces, and the faces of
                // faceIndexC cover whatever lies beneath them.
                GraphicsUtil.setColor(graphics, 10326230);
                Matrix.drawFaces(graphics, cushionPositions, faceIndexB);
                GraphicsUtil.setColor(graphics, 16128);
                Matrix.drawFaces(graphics, ballVertices, faceIndexE);
                GraphicsUtil.setColor(graphics, 14939352);
                Matrix.drawEdges(graphics, cushionPositions, faceIndexA);
                GraphicsUtil.setColor(graphics, 3092271);
                Matrix.drawFaces(graphics, cushionPositions, faceIndexC);
                GraphicsUtil.setColor(graphics, 0);
                Matrix.drawEdges(graphics, ballVertices, faceIndexD);
            }
        }
    }

    // Draws a 16-segment circle of the given radius around (x, y) at height z.
    public final void drawCircle(Graphics graphics, int x, int y, int z, int radius, int color) {
        GraphicsUtil.setColor(graphics, color);
        int current = 0;

        // 17 iterations give 16 segments. Step 16 lands on angle 256.0 (a full turn), which closes
        // the loop back onto step 0. Step is never negative here.
        for (int step = 0; step < 17; step++) {
            int sin = BitUtil.sin((step < 0 ? -(-step << 16) : step << 16) * 16);
            // A quarter turn (4194304) added to the sine angle gives the cosine.
            int cos = BitUtil.sin((step < 0 ? -(-step << 16) : step << 16) * 16 + 4194304);
            cueFrameTemp[0] = x + (((sin ^ radius) & 134217728) != 0 ? -(int)((long)(-sin) * (long)radius >> 16) : (int)((long)sin * (long)radius >> 16));
            cueFrameTemp[1] = y + (((cos ^ radius) & 134217728) != 0 ? -(int)((long)(-cos) * (long)radius >> 16) : (int)((long)cos * (long)radius >> 16));
            cueFrameTemp[2] = z;
            // The projected points alternate between boundsPoints rows 0 and 1, so each new point
            // joins the previous one. The first iteration only projects and draws nothing.
            Matrix.project(boundsPoints[current], cueFrameTemp);
            if (step > 0) {
                // The conversion to pixels drops the 16 fraction bits with rounding toward zero
                // for negative values too, not toward negative infinity.
                graphics.drawLine(boundsPoints[current][0] < 0 ? -(-boundsPoints[current][0] >> 16) : boundsPoints[current][0] >> 16, boundsPoints[current][1] < 0 ? -(-boundsPoints[current][1] >> 16) : boundsPoints[current][1] >> 16, boundsPoints[1 - current][0] < 0 ? -(-boundsPoints[1 - current][0] >> 16) : boundsPoints[1 - current][0] >> 16, boundsPoints[1 - current][1] < 0 ? -(-boundsPoints[1 - current][1] >> 16) : boundsPoints[1 - current][1] >> 16);
            }

            current = 1 - current;
        }

    }

    public final void drawSegment(Graphics graphics, int[] from, int[] to, int color) {
        GraphicsUtil.setColor(graphics, color);
        lineStartTemp[0] = from[0];
        lineStartTemp[1] = from[1];
        // Both ends are raised to z = 1.25, the same height as the guide circles.
        lineStartTemp[2] = 81920;
        lineEndTemp[0] = to[0];
        lineEndTemp[1] = to[1];
        lineEndTemp[2] = 81920;
        // The line is drawn only when clipLine returns 2. For any other result nothing is drawn.
        if (Matrix.clipLine(boundsPoints, lineStartTemp, lineEndTemp) == 2) {
            graphics.drawLine(boundsPoints[0][0] < 0 ? -(-boundsPoints[0][0] >> 16) : boundsPoints[0][0] >> 16, boundsPoints[0][1] < 0 ? -(-boundsPoints[0][1] >> 16) : boundsPoints[0][1] >> 16, boundsPoints[1][0] < 0 ? -(-boundsPoints[1][0] >> 16) : boundsPoints[1][0] >> 16, boundsPoints[1][1] < 0 ? -(-boundsPoints[1][1] >> 16) : boundsPoints[1][1] >> 16);
        }

    }

    public final void drawMarker(Graphics graphics, int x, int y) {
        singlePoint[0] = x;
        singlePoint[1] = y;
        // Markers lie in the table plane (z = 0), unlike the raised guide lines.
        singlePoint[2] = 0;
        Matrix.project(boundsPoints[0], singlePoint);
        int screenX = boundsPoints[0][0] < 0 ? -(-boundsPoints[0][0] >> 16) : boundsPoints[0][0] >> 16;
        int screenY = boundsPoints[0][1] < 0 ? -(-boundsPoints[0][1] >> 16) : boundsPoints[0][1] >> 16;
        GraphicsUtil.setColor(graphics, 10326230);
        GraphicsUtil.drawCross(graphics, screenX, screenY);
        GraphicsUtil.setColor(graphics, 14939352);
        // A single pixel (zero-length line) in the second colour marks the centre on top of the
        // cross.
        graphics.drawLine(screenX, screenY, screenX, screenY);
    }
}
