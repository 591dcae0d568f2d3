package unnamed;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class GameFlow extends GameScreen implements Controller {
    public static PoolGame scene;
    public static int currentPlayer = 0;
    public static int activePlayer = 1;
    public static int powerScale = 64;
    public static int aimX = 0;
    public static int aimY = 0;
    /** Cue-stroke force (fixed 16.16). */
    public static int power = 32768;
    private static Animation[] ballSprites;
    private static Animation[] cameras;
    public static Layout2 font;
    public static final String[] ballColorLabels  = {"WHITE", "YELLOW", "BLUE", "RED", "PURPLE", "ORANGE", "GREEN", "WINE", "BLACK"};
    public static final String[] playerLabels = {"P-ONE","P-TWO","P-THREE","P-FOUR","P-FIVE","P-SIX","P-SEVEN","P-EIGHT"};
    public static int maxPlayers = 2;
    private static boolean aimGuideVisible = false;
    public static int lastCushion = -1;
    public static int lastBallHit = -1;
    public static int gameMode = 1;
    public static int currentIndex = 0;
    public static boolean isBreakTaken = false;
    public static int dragOffsetY;
    private static int animTicks2;
    private static int frameCounter;
    private static int fixedX;
    private static int fixedY;
    public static String[] nameList;
    public static String currentMessage;
    public static int[] playerPockets;
    public static int fpsCounter;
    private static Rect pocketBox;
    static { ballSprites = new Animation[9]; }
    /** Cue ball position after the first simulation step. */
    public static int[] anchor;
    /** Predicted cue ball path points. */
    public static int[] lineEnd;
    public static int[] lineOrigin;
    /** Object ball position before its path is simulated, and its predicted path points. */
    public static int[] aimOrigin;
    public static int[] axisEnd;
    public static int[] axisTip;
    private static int[] frameBoxA;
    private static int[] frameBoxB;
    private static int axisFlag;
    public static boolean shotPending;
    public static final int[] cueFrameOffsets;
    public static final int[] cueFrameAltOffsets;
    /** Shot direction built from powerScale. */
    public static int[] cueTable;
    public static final int[] basisU;
    public static boolean canShoot;
    public static boolean canAim;
    private static int labelAlpha;

    public final void renderNextBall(Graphics graphics) {
        if(!isBreakTaken && (scene.state<5 || scene.state==10) && lastBallHit!=5) {
            int ballMask   = scene.nextActiveBall();
            // True when the predicted hit ball is outside the mask of balls that may be hit next.
            // This decides whether the "!" marker is drawn.
            boolean isHighlighted  = scene.state>=1 && scene.state<=3 && axisFlag!=-1 && (ballMask & 1 << axisFlag)==0;
            int  currentBall = BitUtil.nextBit(ballMask,-1);
            if(isHighlighted==false) lastCushion = axisFlag;
            if(PoolGame.mode==0) {
                if(currentPlayer==3 || currentPlayer==4) return;
                int ballSize   = ((ballSprites[0].size<<2)/7);
                short todo = BaseScreen.layout.getWidth("NEXT: ");
                // The panel is as wide as "NEXT: " plus one ball, or 2.2 ball widths when
                // currentPlayer is 2 and two balls can be shown. Line 86 widens it to fit the
                // text.
                animTicks2  = (currentPlayer==2?todo+((ballSprites[0].widthFor(ballSize)*22)/10):todo+ballSprites[0].widthFor(ballSize));
                String strNextBall = "";
                if(PoolGame.foulHit) strNextBall = "FREE BALL"; else {
                    if(currentBall!=-1){
                        if(currentPlayer==0 || currentPlayer==1) {
                            if(PoolGame.ballInHand) strNextBall = "OPEN"; else {
                                if(currentPlayer==0) strNextBall = ballColorLabels[PoolGame.mapTurnCode(currentBall,currentPlayer)]+"S"; else {
                                    if(PoolGame.isAfterBreak(currentBall)) strNextBall = "STRIPES"; else strNextBall = "SPOTS";
                                }
                            }
                        }
                        else if(currentPlayer==2) strNextBall =  currentBall+" "+"BALL"; else strNextBall = "OPEN";
                    }
                }
                short short1;
                if((short1 = BaseScreen.layout.getWidth(strNextBall))>animTicks2) animTicks2 = short1;
                if(gameMode==0){
                    // A change of target ball, or an illegal predicted hit, restarts the timer,
                    // which first slides the panel in.
                    if(currentBall!=fixedY || isHighlighted){frameCounter=0;fixedY=currentBall;}
                    frameCounter += Application.frameTime;
                    // Once frameCounter passes 131072, fixedX (16.16) grows toward animTicks2 <<
                    // 16, which pushes the panel off the right edge. Before that it shrinks back
                    // to 0.
                    if(frameCounter>131072 && fixedX<animTicks2<<16) fixedX += (animTicks2*Application.frameTime*2);
                    if(frameCounter<131072 && fixedX>0) fixedX -= (animTicks2*Application.frameTime*2);
                    fixedX = (fixedX<0?0:(fixedX>animTicks2<<16?animTicks2<<16:fixedX));
                }
                // Converts to whole pixels, rounding toward zero for negative values.
                int objX   = (fixedX<0?-(-fixedX>>16):fixedX>>16);
                int nextBall  = -1;
                if(currentPlayer==2) nextBall = BitUtil.nextBit(PoolGame.activeBalls,currentBall);
                short y  = font.getHeight();
                // The first ball moves 2.2 ball widths in from the edge when a second ball follows
                // it.
                int next  = GameScreen.screenWidth-ballSprites[0].widthFor(ballSize);
                if(nextBall!=-1) next  = GameScreen.screenWidth-((ballSprites[0].widthFor(ballSize)*22)/10);
                int secondBallX  = GameScreen.screenWidth-ballSprites[0].widthFor(ballSize);
                if(currentBall!=-1){
                    int currentBallS = PoolGame.mapTurnCode(currentBall,currentPlayer);
                    ballSprites[currentBallS].draw(graphics, ballSize, objX+next, 0);
                    if(PoolGame.isAfterBreak(currentBall)) cameras[ballSize].draw(graphics, 0, objX+next, 0);
                    if(nextBall!=-1){
                        int ball = PoolGame.mapTurnCode(nextBall,currentPlayer);
                        ballSprites[ball].draw(graphics, ballSize, objX+secondBallX, 0);
                        if(PoolGame.isAfterBreak(nextBall)) cameras[ballSize].draw(graphics, 0, objX+secondBallX, 0);
                    }
                }
                BaseScreen.layout.drawText(graphics,"NEXT:", objX+next-todo, 0, GameScreen.viewport);
                short textWidth  = BaseScreen.layout.getWidth(strNextBall);
                BaseScreen.layout.drawText(graphics,strNextBall, objX+GameScreen.screenWidth-textWidth, y, GameScreen.viewport);
                if(aimGuideVisible) {
                    if(currentBall==-1) {
                        short height  = BaseScreen.layout.getWidth("?");
                        BaseScreen.layout.drawText(graphics,"?", objX+next+(ballSprites[0].widthFor(ballSize)>>1)-(height>>1), 0, GameScreen.viewport);
                        return;
                    }
                    if(isHighlighted) {
                        textWidth = font.getWidth("!");
                        font.drawText(graphics,"!", objX+next+(ballSprites[0].widthFor(ballSize)>>1)-(textWidth>>1), 0, GameScreen.viewport);
                    }
                }
            }
        }
    }
    public static final void updatePlayerNames() {
        if(PoolGame.playerMode==0) nameList[0] = playerLabels[PoolGame.player]; else nameList[0]="VINNY";
        if(PoolStarScreen.gameMode==2) nameList[1] = ""; else {
            if(PoolGame.playerMode==1) {
                if(PoolStarScreen.gameMode==4) nameList[1] = "REPLAY"; else nameList[1] = VersusScreen.shortNames[PoolGame.level];
            }
            else if(PoolGame.playerMode==0 && PoolStarScreen.menuCounter==0){
                if(PoolGame.mode==1) nameList[1] = "PRACTICE" ;else {
                    int currentPlayer = 1;
                    // With currentPlayer 4, the opponent slot shows the player chosen by
                    // nextPlayerWithScore rather than player two.
                    if(GameFlow.currentPlayer==4) currentPlayer =  PoolGame.nextPlayerWithScore();
                    nameList[1] = playerLabels[currentPlayer];
                }
            }
        }
        // drawScoreBoard reads these cached widths. Any change to nameList needs them to be
        // recomputed.
        playerPockets[0]= BaseScreen.layout.getWidth(nameList[0]);
        playerPockets[1]= BaseScreen.layout.getWidth(nameList[1]);
    }
    public static final void setOpponentName(String string) {
        nameList[0]="VINNY";
        playerPockets[0]=BaseScreen.layout.getWidth(nameList[0]);
        nameList[1]=string;
        playerPockets[1]=BaseScreen.layout.getWidth(nameList[1]);
    }
    public static final void updateScoreText() {
        int leftScore = PoolGame.scoresBottom[0];
        int rightScore = PoolGame.scoresBottom[1];
        boolean leftActive = PoolGame.player == 0;
        if (currentPlayer == 4) {
            leftActive = true;
            leftScore = PoolGame.scoresBottom[PoolGame.player];
            int otherPlayer = PoolGame.nextPlayerWithScore();
            rightScore = PoolGame.scoresBottom[otherPlayer];
        }
        // ">" marks the left score as the active player's and "<" marks the right one. With
        // currentPlayer 4, the left side is always the current player.
        if (leftActive) currentMessage = ">" + leftScore + " - " + rightScore; else currentMessage = "" + leftScore + " - " + rightScore + "<";
        // The cached width is read by drawScoreBoard, so this must run after every score change.
        fpsCounter = BaseScreen.layout.getWidth(currentMessage);
    }

    public final void drawScoreBoard(Graphics graphics) {
        // Despite its name, this is the top edge. It centres the icon in the bottom bar. For
        // example, with a screen height of 320, a bar of 20 and an icon of 12, it gives 300 + 4 =
        // 304.
        int x = ((GameScreen.screenHeight - BaseScreen.metrics.heightFor(0)) + ((BaseScreen.metrics.heightFor(0) - BaseScreen.icon.getHeight()) / 2));
        // The centre is worked out from pocketBox.width before the box is refilled for the score
        // text.
        int left = (GameScreen.screenWidth - pocketBox.width) >> 1;
        int y = 0;
        short h = BaseScreen.layout.getHeight();
        pocketBox.width = (short) fpsCounter;
        pocketBox.height = (short) h;
        pocketBox.left = (short) left;
        pocketBox.top = (short) x;
        int right = pocketBox.left + pocketBox.width;
        BaseScreen.layout.drawText(graphics, currentMessage, pocketBox.left, pocketBox.top, pocketBox);
        int scale = canShoot ? labelAlpha : 65536;
        // labelAlpha is a 16.16 factor. When canShoot is set, the clip of the left name shrinks to
        // match; 32768 shows half of it.
        pocketBox.width = (short) ((scale * playerPockets[0]) < 0 ? -(-(scale
                * playerPockets[0]) >> 16) : ((scale * playerPockets[0]) >> 16));
        pocketBox.height = (short) h;
        pocketBox.left = (short) ((left - pocketBox.width - (GameScreen.toScreenX(2))));
        pocketBox.top = (short) x;
        BaseScreen.layout.drawText(graphics, nameList[0], pocketBox.left, pocketBox.top, pocketBox);
        scale = canAim ? labelAlpha : 65536;
        pocketBox.width = (short) (playerPockets[1]);
        pocketBox.height = (short) h;
        pocketBox.left
                = (short) ((right + (GameScreen.toScreenX(2))));
        pocketBox.top = (short) x;
        BaseScreen.layout.drawText(graphics, nameList[1],
                        pocketBox.left - (((65536 - scale) * pocketBox.width) < 0
                                ? -(-((65536 - scale) * pocketBox.width) >> 16) : ((65536 - scale) * pocketBox.width) >> 16),
                        pocketBox.top, pocketBox);
    }

    public final void paintHud(Graphics graphics) {
        paintSoftKeys(graphics);
        int i = 0;
        // The scoreboard is skipped when PoolGame.mode is 1, the mode that names the second slot
        // "PRACTICE".
        if (PoolGame.mode != 1) drawScoreBoard(graphics);
        paintState(graphics);
    }

    /**
     * Previews the shot by running the real physics on the live ball arrays. The cue ball's
     * position and velocity are saved here and put back at the end, and the hit ball's position is
     * put back after its own run, so nothing is left moved.
     */
    public static final void updateCueAim() {
        // Both components come from the same angle, powerScale << 8 (for example, 64 gives 16384).
        // The second one adds the offset 4194304 to that angle.
        cueTable[0] = -BitUtil.fixedSin(powerScale << 8);
        cueTable[1] = BitUtil.fixedSin((powerScale << 8) + 4194304);
        frameBoxA[0] = PoolGame.ballPos[0][0];
        frameBoxA[1] = PoolGame.ballPos[0][1];
        frameBoxB[0] = PoolGame.ballVel[0][0];
        frameBoxB[1] = PoolGame.ballVel[0][1];
        scene.clearPhysics();
        boolean keysHeld;
        // While any of the low four key bits is held, only one step is simulated and every guide
        // point collapses to where that step ended. When no key is held, shotPending is set.
        if ((GameScreen.keyState & 0xf) != 0) keysHeld = true; else {
            keysHeld = false;
            shotPending = true;
        }
        scene.applyForce(cueTable, power, aimX, aimY);
        int hitBall = scene.moveBall(0, keysHeld);
        int steps = 0;
        anchor[0] = PoolGame.ballPos[0][0];
        anchor[1] = PoolGame.ballPos[0][1];
        if (!keysHeld) {
            int bonusIndex = GameProgress.bonus;
            // A bonus of -1 still indexes the tables at entry 0.
            if (bonusIndex == -1) bonusIndex = 0;
            int maxLength = cueFrameOffsets[bonusIndex];
            int firstHit;
            // moveBall returns -3 while the ball is still travelling. Each of these loops steps
            // until it gets any other value, which is -1 when nothing was hit.
            while ((firstHit = scene.moveBall(0, false)) == -3) {}
            lineEnd[0] = PoolGame.ballPos[0][0] - anchor[0];
            lineEnd[1] = PoolGame.ballPos[0][1] - anchor[1];
            int cueLength;
            if ((cueLength = Vec2Math.length(lineEnd)) > maxLength) {
                // Clamp the cue ball path to maxLength
                Vec2Math.normalize(lineEnd, lineEnd);
                // Scales the unit direction (16.16) by maxLength and adds it to the anchor. For
                // example, x = 65536 with maxLength = 393216 gives anchor + 393216.
                lineEnd[0] = anchor[0] + (((lineEnd[0] ^ maxLength) & 0x8000000) != 0 ? -(int) ((long) -lineEnd[0] * maxLength >> 16)
                        : (int) ((long) lineEnd[0] * maxLength >> 16));
                lineEnd[1] = anchor[1] + (((lineEnd[1] ^ maxLength) & 0x8000000) != 0 ? -(int) ((long) -lineEnd[1] * maxLength >> 16)
                        : (int) ((long) lineEnd[1] * maxLength >> 16));
                // When the first leg is clamped, the second leg has zero length, so the guide
                // stops at the clamp point.
                lineOrigin[0] = lineEnd[0];
                lineOrigin[1] = lineEnd[1];
            } else {
                // The hit ball is taken from the full run only when the first step hit nothing, so
                // a ball touched at once wins over a later contact.
                if (firstHit != -1 && hitBall == -1) hitBall = firstHit;
                lineEnd[0] = PoolGame.ballPos[0][0];
                lineEnd[1] = PoolGame.ballPos[0][1];
                // Runs the second leg of the roll, after the first stop or contact, with the
                // second moveBall flag set.
                while (scene.moveBall(0, true) == -3) {}
                lineOrigin[0] = PoolGame.ballPos[0][0] - lineEnd[0];
                lineOrigin[1] = PoolGame.ballPos[0][1] - lineEnd[1];
                int rollLength;
                // A second leg shorter than half of maxLength is drawn at its full length. A
                // longer one is cut to maxLength / 2 from the end of the first leg.
                if ((rollLength = Vec2Math.length(lineOrigin)) < maxLength / 2) {
                    lineOrigin[0] = PoolGame.ballPos[0][0];
                    lineOrigin[1] = PoolGame.ballPos[0][1];
                } else {
                    Vec2Math.normalize(lineOrigin, lineOrigin);
                    lineOrigin[0] = lineEnd[0] + (((lineOrigin[0] ^ maxLength / 2) & 0x8000000) != 0
                            ? -(int) ((long) -lineOrigin[0] * (maxLength / 2) >> 16) : (int) ((long) lineOrigin[0] * (maxLength / 2) >> 16));
                    lineOrigin[1] = lineEnd[1] + (((lineOrigin[1] ^ maxLength / 2) & 0x8000000) != 0
                            ? -(int) ((long) -lineOrigin[1] * (maxLength / 2) >> 16) : (int) ((long) lineOrigin[1] * (maxLength / 2) >> 16));
                }
            }
            if (hitBall > 0) {
                aimOrigin[0] = PoolGame.ballPos[hitBall][0];
                aimOrigin[1] = PoolGame.ballPos[hitBall][1];
                // Distance from the saved cue ball position to the hit ball, in 16.16. The farther
                // the object ball, the shorter its guide.
                int distance = BitUtil.fixedSqrt((int) ((long) (frameBoxA[0] - aimOrigin[0]) * (frameBoxA[0] - aimOrigin[0]) >> 16)
                        + (int) ((long) (frameBoxA[1] - aimOrigin[1]) * (frameBoxA[1] - aimOrigin[1]) >> 16));
                int objMaxLength;
                // Keeps the object-ball guide between 6.0 and 30.0 in 16.16. For example, 1310720
                // - 655360 = 655360 (10.0) stays as is, and 131072 is raised to 393216.
                if ((objMaxLength = cueFrameAltOffsets[bonusIndex] - distance) < 393216) objMaxLength = 393216; else if (objMaxLength > 1966080) objMaxLength = 1966080;
                while (scene.moveBall(hitBall, false) == -3) {}
                axisEnd[0] = PoolGame.ballPos[hitBall][0] - aimOrigin[0];
                axisEnd[1] = PoolGame.ballPos[hitBall][1] - aimOrigin[1];
                int objLength;
                if ((objLength = Vec2Math.length(axisEnd)) > objMaxLength) {
                    Vec2Math.normalize(axisEnd, axisEnd);
                    axisEnd[0] = aimOrigin[0] + (((axisEnd[0] ^ objMaxLength) & 0x8000000) != 0 ? -(int) ((long) -axisEnd[0] * objMaxLength >> 16)
                            : (int) ((long) axisEnd[0] * objMaxLength >> 16));
                    axisEnd[1] = aimOrigin[1] + (((axisEnd[1] ^ objMaxLength) & 0x8000000) != 0 ? -(int) ((long) -axisEnd[1] * objMaxLength >> 16)
                            : (int) ((long) axisEnd[1] * objMaxLength >> 16));
                    axisTip[0] = axisEnd[0];
                    axisTip[1] = axisEnd[1];
                } else {
                    axisEnd[0] = PoolGame.ballPos[hitBall][0];
                    axisEnd[1] = PoolGame.ballPos[hitBall][1];
                    while (scene.moveBall(hitBall, true) == -3) {}
                    axisTip[0] = PoolGame.ballPos[hitBall][0] - axisEnd[0];
                    axisTip[1] = PoolGame.ballPos[hitBall][1] - axisEnd[1];
                    int objRollLength;
                    if ((objRollLength = Vec2Math.length(axisTip)) < objMaxLength / 2) {
                        axisTip[0] = PoolGame.ballPos[hitBall][0];
                        axisTip[1] = PoolGame.ballPos[hitBall][1];
                    } else {
                        Vec2Math.normalize(axisTip, axisTip);
                        axisTip[0] = axisEnd[0] + (((axisTip[0] ^ objMaxLength / 2) & 0x8000000) != 0
                                ? -(int) ((long) -axisTip[0] * (objMaxLength / 2) >> 16) : (int) ((long) axisTip[0] * (objMaxLength / 2) >> 16));
                        axisTip[1] = axisEnd[1] + (((axisTip[1] ^ objMaxLength / 2) & 0x8000000) != 0
                                ? -(int) ((long) -axisTip[1] * (objMaxLength / 2) >> 16) : (int) ((long) axisTip[1] * (objMaxLength / 2) >> 16));
                    }
                }
                PoolGame.ballPos[hitBall][0] = aimOrigin[0];
                PoolGame.ballPos[hitBall][1] = aimOrigin[1];
            }
        } else {
            if (hitBall > 0) {
                aimOrigin[0] = PoolGame.ballPos[hitBall][0];
                aimOrigin[1] = PoolGame.ballPos[hitBall][1];
                axisEnd[0] = PoolGame.ballPos[hitBall][0];
                axisEnd[1] = PoolGame.ballPos[hitBall][1];
                axisTip[0] = PoolGame.ballPos[hitBall][0];
                axisTip[1] = PoolGame.ballPos[hitBall][1];
            }
            lineEnd[0] = anchor[0];
            lineEnd[1] = anchor[1];
            lineOrigin[0] = anchor[0];
            lineOrigin[1] = anchor[1];
        }
        scene.clearPhysics();
        PoolGame.ballPos[0][0] = frameBoxA[0];
        PoolGame.ballPos[0][1] = frameBoxA[1];
        PoolGame.ballVel[0][0] = frameBoxB[0];
        PoolGame.ballVel[0][1] = frameBoxB[1];
        // Records the predicted hit ball for renderNextBall, which compares it with the legal-ball
        // mask.
        axisFlag = hitBall;
    }

}
