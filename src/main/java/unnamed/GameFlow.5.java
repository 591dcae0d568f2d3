package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * All fractional values here are 16.16 fixed point (65536 is 1.0). The statics below are shared by
 * every instance.
 */
public final class GameFlow extends GameScreen implements Controller {
    public static PoolGame scene;

    public static int currentPlayer = 0;

    public static int spin_x = 0;

    public static int spin_y = 0;

    /**
     * Starts at 32768, i.e. 0.5 of full power.
     */
    public static int power = 32768;

    public static boolean active = false;

    private static Animation ballSpinSprite;

    private static Animation[] ballSprites2 = new Animation[2];

    public static Layout2 font;

    public static TextBlock dialogBox;

    private static boolean aimGuideVisible = false;

    public static int hitCount = 0;

    public static int ballsRemaining = 0;

    private static boolean audioOn = false;

    public int selection = -1;

    public static int lastBallHit = -1;

    public static int gameMode = 1;

    public static int currentIndex = 0;

    public static int bonusPoints = 0;

    public static int baseY;

    public static int dragOffsetY;

    public static int[][][] cameraMatrices;

    private static int[] ballXs;

    private static int[] ballYs;

    private static int[] ballVXs;

    private static int[] ballVYs;

    private static int[] ballAngles;

    /**
     * Must stay declared before powerBar, which sizes its 28 rows from it at construction.
     */
    private final int menuRows = toScreenY(4);

    private final Rect powerBar = new Rect(toScreenX(6), toScreenY(60), toScreenX(12), menuRows * 28 + 1);

    /**
     * Must stay declared before playerMenuBox, which sizes its 3 rows from it.
     */
    private final int menuCols = toScreenY(6);

    private final Rect playerMenuBox = new Rect(toScreenX(4), toScreenY(95), toScreenX(12), menuCols * 3 + 1);

    private static String statusText;

    private static int pocketTimer;

    private static int frameCounter;

    public static int[] aimOrigin;

    private static int[] cueFrameTemp;

    // Index in [from, to) whose offset point lies most nearly against its direction as seen from
    // aimOrigin, limited to points within range of the reference position in ballXs.
    public static final int findTargetPocket(int from, int to) {
        // Starts at 1.0, so an entry only wins with a dot product strictly below 1.0. If none
        // wins, or the range is empty, the result is 0 even when 0 is outside [from, to).
        int bestDot = 65536;
        int spareIndex = 0;
        int bestIndex = 0;
        loadCueBall(ballXs, ballYs);
        for (int i = from; i < to; i++) {
            VectorMath.normalize(ballVXs, cameraMatrices[i][2]);
            // Both branches offset by the same amount. Only entries 1 and 8 are also skipped when
            // their x is more than 12.0 (786432) from the reference x.
            if (i != 1 && i != 8) {
                ballAngles[0] = cameraMatrices[i][3][0] + (((ballVXs[0] ^ 843692) & 134217728) != 0 ? -(int) (-ballVXs[0] * 843692L >> 16)
                        : (int) (ballVXs[0] * 843692L >> 16));
                ballAngles[1] = cameraMatrices[i][3][1] + (((ballVXs[1] ^ 843692) & 134217728) != 0 ? -(int) (-ballVXs[1] * 843692L >> 16)
                        : (int) (ballVXs[1] * 843692L >> 16));
            } else {
                ballAngles[0] = cameraMatrices[i][3][0] + (((ballVXs[0] ^ 843692) & 134217728) != 0 ? -(int) (-ballVXs[0] * 843692L >> 16)
                        : (int) (ballVXs[0] * 843692L >> 16));
                ballAngles[1] = cameraMatrices[i][3][1] + (((ballVXs[1] ^ 843692) & 134217728) != 0 ? -(int) (-ballVXs[1] * 843692L >> 16)
                        : (int) (ballVXs[1] * 843692L >> 16));
                int dx = ballXs[0] - ballAngles[0] < 0 ? -(ballXs[0] - ballAngles[0]) : ballXs[0] - ballAngles[0];
                if (dx > 786432) {
                    continue;
                }
            }
            // ballYs is reused here as the unit direction from aimOrigin to the offset point,
            // overwriting what loadCueBall put there.
            ballYs[0] = ballAngles[0] - aimOrigin[0];
            ballYs[1] = ballAngles[1] - aimOrigin[1];
            VectorMath.normalize(ballYs, ballYs);
            int dot = (((ballYs[0] ^ ballVXs[0]) & 134217728) != 0 ? -(int) ((long) -ballYs[0] * ballVXs[0] >> 16)
                    : (int) ((long) ballYs[0] * ballVXs[0] >> 16)) + (((ballYs[1] ^ ballVXs[1]) & 134217728) != 0
                    ? -(int) ((long) -ballYs[1] * ballVXs[1] >> 16) : (int) ((long) ballYs[1] * ballVXs[1] >> 16));
            int distX = ballXs[0] - ballAngles[0] < 0 ? -(ballXs[0] - ballAngles[0]) : ballXs[0] - ballAngles[0];
            int distY = ballXs[1] - ballAngles[1] < 0 ? -(ballXs[1] - ballAngles[1]) : ballXs[1] - ballAngles[1];
            // The reference must be within 843692 in x and 1585471 in y of the offset point.
            if (distX < 843692 && distY < 1585471 && dot < bestDot) {
                bestDot = dot;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    // Index in [from, to) of the entry whose offset point is closest to the given point.
    public static final int findNearestPocket(int[] point, int from, int to) {
        int bestDistSq = Integer.MAX_VALUE;
        int bestIndex = 0;
        for (int i = from; i < to; i++) {
            VectorMath.normalize(ballAngles, cameraMatrices[i][2]);
            // Entries 1 and 8 use a longer offset (2531076) than the rest (1687384).
            if (i != 1 && i != 8) {
                ballVYs[0] = cameraMatrices[i][3][0] + (((ballAngles[0] ^ 1687384) & 134217728) != 0 ? -(int) (-ballAngles[0] * 1687384L >> 16) : (int) (ballAngles[0] * 1687384L >> 16));
                ballVYs[1] = cameraMatrices[i][3][1] + (((ballAngles[1] ^ 1687384) & 134217728) != 0 ? -(int) (-ballAngles[1] * 1687384L >> 16) : (int) (ballAngles[1] * 1687384L >> 16));
            } else {
                ballVYs[0] = cameraMatrices[i][3][0] + (((ballAngles[0] ^ 2531076) & 134217728) != 0 ? -(int) (-ballAngles[0] * 2531076L >> 16) : (int) (ballAngles[0] * 2531076L >> 16));
                ballVYs[1] = cameraMatrices[i][3][1] + (((ballAngles[1] ^ 2531076) & 134217728) != 0 ? -(int) (-ballAngles[1] * 2531076L >> 16) : (int) (ballAngles[1] * 2531076L >> 16));
            }
            ballVYs[0] = point[0] - ballVYs[0];
            ballVYs[1] = point[1] - ballVYs[1];
            int len_sq = VectorMath.dot(ballVYs, ballVYs);
            if (len_sq < bestDistSq) {
                bestDistSq = len_sq;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Resets the clip to cover the whole screen whenever Animation.dirty2 is set. The same reset
     * precedes drawing in the other methods.
     */
    private void drawBarFrame(Graphics g, Rect b) {
        if (Animation.dirty2) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.dirty2 = false;
        }
        Platform.setColor(g, 0);
        g.fillRect(b.left - 3, b.top, 3, b.height);
        g.fillRect(b.left + b.width, b.top, 3, b.height);
        Platform.setColor(g, 8618883);
        g.drawLine(b.left - 2, b.top, b.left - 2, b.top + b.height);
        g.drawLine(b.left + b.width + 1, b.top, b.left + b.width + 1, b.top + b.height);
        // Arrow frames switch to 1 while key bit 1 (top) or key bit 8 (bottom) is held.
        ballSprites2[0].draw(g, (keyState & 1) != 0 ? 1 : 0, b.left - 3, b.top - ballSprites2[0].getHeight(0));
        ballSprites2[1].draw(g, (keyState & 8) != 0 ? 1 : 0, b.left - 3, b.top + b.height);
    }

    private void drawPowerBar(Graphics g) {
        // Left is computed from the width set on the previous call, or from the constructor's
        // width on the first call.
        powerBar.left = (short) lerp(bonusPoints, -powerBar.width, toScreenX(4));
        powerBar.width = (short) (ballSprites2[0].getWidth(0) - 6);
        drawBarFrame(g, powerBar);
        if (Animation.dirty2) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.dirty2 = false;
        }
        // n ends up as the number of lit segments, clamped to 0..28.
        int i_div = fixedDivide(power, 28);
        int n = i_div * 28 + 64;
        if (n < 0) {
            n = -(-n >> 16);
        } else {
            n >>= 16;
        }
        n = n < 0 ? 0 : n > 28 ? 28 : n;
        for (int i = 0; i < 28; i++) {
            // t = i / 27 in 16.16, so segment 0 gives 0 and segment 27 gives 65536. For example,
            // segment 9 gives 21845, which is one third.
            int t = (int) ((((long) (i < 0 ? -(-i << 16) : i << 16) << 16) / 1769472L));
            int cA = 0;
            int c = 0;
            if (i < n) {
                // The lower third blends 0x00FF00 to 0xFFFF00. The rest, rescaled by 3/2 to 0..1,
                // blends 0xFFFF00 to 0xFF0000.
                if (t < 21845) {
                    cA = Platform.blendColor(t * 3, 65280, 16776960);
                    c = Platform.blendColor(t * 3, 32512, 8355584);
                } else {
                    cA = Platform.blendColor((t - 21845) * 3 / 2, 16776960, 16711680);
                    c = Platform.blendColor((t - 21845) * 3 / 2, 8355584, 8323072);
                }
            } else {
                cA = 4144959;
                c = 2039583;
            }
            Platform.setColor(g, c);
            // Segment 0 is drawn at the bottom row.
            g.drawRect(powerBar.left, powerBar.top + (28 - i - 1) * menuRows, powerBar.width - 1, menuRows);
            Platform.setColor(g, cA);
            g.fillRect(powerBar.left + 1, powerBar.top + (28 - i - 1) * menuRows + 1, powerBar.width - 2, menuRows - 1);
        }
    }

    private void drawAimGrid(Graphics g) {
        // The diamond is 7 cells across its middle row, and the cell size q is a seventh of the
        // sprite width.
        int q = ballSpinSprite.getWidth(0) / 7;
        int k = ballSpinSprite.getWidth(0) - q >> 1;
        int l = ballSpinSprite.getHeight(0) - q >> 1;
        int slide = 0;
        // In these states the panel slides in from off-screen left as bonusPoints goes from 0 to
        // 1.0.
        if (scene.toolType == 8 && gameMode == 1 || lastBallHit != 2 && lastBallHit != 3 && gameMode == 2 || scene.toolType == 1 && scene.eventType == 2 && gameMode == 1 || scene.eventType == 3 && lastBallHit != 2 && gameMode == 2) {
            slide = lerp(bonusPoints, -ballSpinSprite.getWidth(0), 0);
        }
        ballSpinSprite.draw(g, 0, slide, 0);
        if (Animation.dirty2) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.dirty2 = false;
        }
        int u = fixedDivide(spin_x, 3) * 4 < 0 ? -(-(fixedDivide(spin_x, 3) * 4) >> 16) : fixedDivide(spin_x, 3) * 4 >> 16;
        int v = -fixedDivide(spin_y, 3) * 4 < 0 ? -(-(-fixedDivide(spin_y, 3) * 4) >> 16) : -fixedDivide(spin_y, 3) * 4 >> 16;
        // Spin is mapped to a cell offset and clamped to -3..3 on each axis. v is negated so that
        // positive spin_y selects an upper row.
        u = u < -3 ? -3 : u > 3 ? 3 : u;
        v = v < -3 ? -3 : v > 3 ? 3 : v;
        for (int row = -3; row < 4; row++) {
            // Row r holds 7 - 2|r| cells, centred by shifting left by 3 - |r| cells. The selected
            // cell is the one whose centred column equals u.
            for (int col = 0; col < 7 - (row < 0 ? -row : row) * 2; col++) {
                int cellX = k + col * q - q * (3 - (row < 0 ? -row : row)) + slide;
                int cellY = l + row * q;
                Platform.setColor(g, u == col - (3 - (row < 0 ? -row : row)) && v == row ? 65280 : 6250335);
                g.fillRect(cellX, cellY, q, q);
                Platform.setColor(g, 0);
                g.drawRect(cellX, cellY, q, q);
            }
        }
    }

    // Fixed-point interpolation from 'from' to 'to', with t clamped to 0..65536.
    private int lerp(int t, int from, int to) {
        int clamped = t < 0 ? 0 : t > 65536 ? 65536 : t;
        int delta = to - from;
        return ((((delta ^ clamped) & 134217728) != 0 ? -(int) ((long) (-delta) * (long) clamped >> 16) : (int) ((long) delta * (long) clamped >> 16)) + from);
    }

    private void drawSpinBar(Graphics g) {
        int p = bonusPoints;
        if (ballsRemaining == 0) {
            // With no balls remaining, the slide-in is also capped by |baseY + dragOffsetY| as a
            // fraction of the box height.
            p = Math.min(p, ((baseY + dragOffsetY < 0 ? -(baseY + dragOffsetY) : (baseY + dragOffsetY)) << 16) / playerMenuBox.height);
        }
        playerMenuBox.left = (short) lerp(p, -playerMenuBox.width, toScreenX(4));
        playerMenuBox.width = (short) (ballSprites2[0].getWidth(0) - 6);
        drawBarFrame(g, playerMenuBox);
        // The highlight appears only during the first 5.0 (327680) of stateTime.
        if (aimGuideVisible && PoolStarScreen.tutorialSeen && gameMode == 0 && scene.stateTime < 327680) {
            Platform.setColor(g, 16776960);
            g.drawRect(playerMenuBox.left - toScreenX(3), playerMenuBox.top - toScreenY(8), playerMenuBox.width + toScreenX(6), playerMenuBox.height + toScreenY(16));
        }
        // The number of lit segments is hitCount + 1, so one is always lit. Values of 3 or more
        // light all three.
        int i_div = hitCount + 1;
        if (Animation.dirty2) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.dirty2 = false;
        }
        for (int i = 0; i < 3; i++) {
            int p2 = 0;
            int cA = 0;
            int c = 0;
            if (i < i_div) switch (i) {
                case 0:
                    cA = 8388352;
                    c = 4161280;
                    break;
                case 1:
                    cA = 16776960;
                    c = 8355584;
                    break;
                case 2:
                    cA = 16756480;
                    c = 8347392;
                    break;
            } else {
                cA = 4144959;
                c = 2039583;
            }
            Platform.setColor(g, c);
            g.drawRect(playerMenuBox.left, playerMenuBox.top + (3 - i - 1) * menuCols, playerMenuBox.width - 1, menuCols);
            Platform.setColor(g, cA);
            g.fillRect(playerMenuBox.left + 1, playerMenuBox.top + (3 - i - 1) * menuCols + 1, playerMenuBox.width - 2, menuCols - 1);
        }
    }

    public static final void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int c) {
        if (Animation.dirty2) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.dirty2 = false;
        }
        Platform.setColor(g, c);
        Platform.fillTriangle(g, x0, y0, x1, y1, x2, y2);
        Platform.setColor(g, 0);
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x0, y0);
    }

    private static void updateStatusText() {
        switch (scene.eventType) {
            case 1:
                statusText = "AIM";
                break;
            case 2:
                statusText = "SPIN";
                break;
            case 3:
                statusText = "POWER";
                break;
            case 5:
                statusText = "OUTCOME";
                break;
            case 8:
                statusText = "VIEW";
                break;
            case 9:
                statusText = "SELECT BALL";
                break;
            case 10:
                statusText = "MOVE BALL";
                break;
            case 11:
                // For any other mode, statusText keeps its previous value.
                if (PoolGame.mode == 3) {
                    statusText = "TRICK SHOT";
                }
                if (PoolGame.mode == 4) {
                    statusText = "TALENT";
                }
                if (PoolGame.mode == 2) {
                    statusText = "TIME CHALLENGE";
                    break;
                }
                break;
            case 12:
                statusText = "MATCH SUMMARY";
                break;
            case 13:
                statusText = "NOMINATE BALL";
                break;
            case 14:
                statusText = "NOMINATE POCKET";
                break;
            case 16:
                statusText = "STATISTICS";
                break;
            case 17:
                statusText = "KILLER POOL";
                break;
            case 18:
                statusText = "LIVES LEFT";
                break;
            default:
                statusText = null;
                break;
        }
    }

    private void drawStatus(Graphics g) {
        if (statusText != null) {
            short h = font.getLineHeight();
            int p = bonusPoints;
            if (scene.eventType >= 1 && scene.eventType <= 3) {
                // In states 1 to 3, the label slides back out after stateTime 3.0 (196608) over
                // one more unit. It still never runs ahead of bonusPoints.
                p = scene.stateTime > 196608 ? 65536 - (scene.stateTime - 196608) : 65536;
                p = p < 0 ? 0 : p > 65536 ? 65536 : p;
                p = Math.min(p, bonusPoints);
            }
            // At p = 0 the text sits a full line above the top. At p = 1.0 it sits half a line
            // down.
            pocketTimer = lerp(p, -h, h >> 1);
            drawCenteredText(g, font, statusText, pocketTimer);
        }
    }

    private void drawFoulMessages(Graphics g, int baseY, int spacing, int startLine) {
        String s1 = "FOUL!";
        String s2 = "";
        String s3 = "";
        // An unlisted foul value shows "FOUL!" with two empty lines.
        switch (PoolGame.foul) {
            case 1:
                s2 = "MISS";
                break;
            case 2:
                s2 = "SCRATCH";
                s3 = "";
                break;
            case 3:
                s2 = "POTTED";
                s3 = "ILLEGAL BALL";
                break;
            case 4:
                s2 = "HIT";
                s3 = "ILLEGAL BALL";
                break;
            case 5:
                s1 = "FOUL";
                s2 = "ILLEGAL BREAK";
                break;
            case 6:
                s2 = "DIDN'T HIT";
                s3 = "CUSHION";
                break;
            case 7:
                s2 = "FOUL ON " + (currentPlayer == 2 ? "9" : "8");
                break;
            case 8:
                s2 = "DID NOT";
                s3 = "NOMINATE";
                break;
        }
        // The lines appear one after another at stateTime 0.25, 1/3 and 0.5. In gameMode 2 all
        // three show at once.
        if (gameMode == 2 || scene.stateTime > 16384) {
            drawCenteredText(g, font, s1, baseY + spacing * startLine);
        }
        if (gameMode == 2 || scene.stateTime > 21845) {
            drawCenteredText(g, font, s2, baseY + spacing * (startLine + 1));
        }
        if (gameMode == 2 || scene.stateTime > 32768) {
            // For foul 5, the dialog box replaces the third line.
            if (PoolGame.foul == 5) {
                dialogBox.paint(g);
            } else {
                drawCenteredText(g, font, s3, baseY + spacing * (startLine + 2));
            }
        }
    }

}
