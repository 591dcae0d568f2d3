package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameFlow extends GameScreen implements Controller {

    // === Static game state ===
    public static PoolGame scene;
    public static boolean gameOver = false;
    public static boolean pauseRequested = false;
    public static int currentPlayer = 0;
    public static int lastShotIndex = -1;
    public static int[] cuePosition = new int[2];

    // === Static physics state ===
    public static int activePlayer = 1;
    public static int powerScale = 64;
    public static int aimX = 0, aimY = 0;
    public static int power = 0x8000;

    // Static sprite image resources
    public static AnimFile gameAnims, ballAnims, fontCache, stripeAnims;
    public static Image backgroundImage, background;

    public static boolean levelComplete = false;

    // === Static sprites and fonts ===
    private static Animation[] ballSprites = new Animation[9];
    private static Animation[] cameras;
    private static Animation ballShadowSprite;
    private static Animation cueBall;
    private static Animation ballSpinSprite;
    private static Animation[] ballSprites2 = new Animation[2];
    private static Animation bubbleSprite;
    public static Layout2 font;
    public static Layout2 dialog = null;

    // === Static final fields ===
    public static final String[] ballColorLabels = {"WHITE", "YELLOW", "BLUE", "RED", "PURPLE", "ORANGE", "GREEN", "WINE", "BLACK"};
    public static final String[] challengeNames = {"", "practice", "time", "trick", "talent", "venue"};
    public static final int[] ballWeights = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    public static final int[] gameTimeLimits = {0x1d4c0, 0x1d4c0, 0x1d4c0, 0x1d4c0, 0x1c138, 0x186a0, 0x23668, 0x1d4c0};
    public static final int[] emptyIntArray = new int[0];

    public static int[][] levelScores = new int[3][6];
    public static String commentary = new String();
    public static int firstPlayerId = 1;
    public static int maxPlayers = 2;
    public static boolean gameOver2 = false;

    private static int[] cueBallPos = new int[4];

    public static Menu gameMenu = new Menu();
    public static ClipPanel controlsEntry = new ClipPanel(true);
    public static ClipPanel backButton = new ClipPanel(true);
    public static ClipPanel mainMenuEntry = new ClipPanel(true);
    public static ClipPanel demoEntry = new ClipPanel(true);
    public static boolean menuDirty = false;
    public static boolean dialogClosing = false;
    public static TextBlock dialogBox = null;
    public static Menu optionsMenu = new Menu();
    public static ClipPanel lastShotEntry = new ClipPanel(true);
    public static ClipPanel input = new ClipPanel(true);
    public static ClipPanel newGameButton = new ClipPanel(true);

    private static boolean hintActive = false;
    public static int hitCount = 0;
    public static int ballsRemaining = 0;
    public static boolean firstShot = true;
    public static int currentRack = 1;
    public static int consecutiveFouls = 0;
    public static int ballsRemaining2 = 0;
    public static int lastCushion = -1;
    public static String message;
    private static boolean audioOn = false;
    private int frameIndex = -1;

    public static String[] camPaths;
    public static String[] bgPaths;
    public static String[] bgcPaths;

    private static int cueBallX, cueBallY;
    public int cueOffset = -1;
    public int aimAngle = -1;
    public static int lastBallHit = -0x1;
    public static int gameMode = 1;
    public static int currentIndex = 0;
    public static int bonusPoints = 0x0;
    private static int elapsedTime = 0x0;
    private static int lastSpinY = 0x0;
    private static int[] pathBuffer = new int[0x3];
    public static byte[] replayBuffer;
    public static int bestBreakTotal = 0x0;
    public static byte[] latestReplay;
    public static byte[] playBuffer;

    // === Static Vector fields ===
    public static Vector currentBreaks = new Vector();
    public static Vector bestBreaks = new Vector();

    public static int frameCounter2 = 0x0;

    // === Static final multi-dimensional int arrays ===
    private static final int[][] cushionSegments;

    public static int frameX, frameYOffset, dragOffsetY;

    // === Static multi-dimensional int arrays ===
    public static int[][][] cameraMatrices;

    // === Static final int arrays ===
    public static final int[] cameraBinIds;

    // === Private static fields ===
    private static int activeIndex;

    private static int[] ballAngles;

    public static int fpsCounter;

    // === Static boolean fields ===
    public static boolean shotPending;

    // === Static int[] arrays ===
    public static int[] cueTable;

    private static int[] cueFrameTemp;

    public static boolean isDirty;

    public final void onAction(Screen screen, ClipPanel item) {
        if (screen == gameMenu) {
            if (item == mainMenuEntry) {
                // Progress is saved only when a mode has been selected.
                if (PoolStarScreen.selectedMode != -1) {
                    GameApp.saveProgress();
                    PoolGame.waiting = true;
                }
                GameApp.showMenu();
            }
            if (item == backButton) {
                scene.resume(0);
                menuDirty = false;
            }
            if (item == controlsEntry) {
                PoolStarScreen.tutorialSeen = !PoolStarScreen.tutorialSeen;
                if (PoolStarScreen.tutorialSeen) {
                    showTutorial();
                    scene.stateTime = 0;
                }
                menuDirty = false;
            }
            if (item == demoEntry) {
                restoreReplay();
                menuDirty = false;
            }
        }
        if (screen == optionsMenu) {
            if (item == lastShotEntry) {
                playLast();
                menuDirty = false;
            }
            if (item == input) {
                playFirst();
                menuDirty = false;
            }
            if (item == newGameButton) {
                BaseScreen.needsRefresh = true;
                GameApp.showDialog(PoolStarScreen.replaySlotsMenu);
                menuDirty = false;
            }
        }
        // Soft keys are refreshed only when a handled entry cleared menuDirty.
        if (!menuDirty) {
            setSoftKeyLabels(scene.state);
        }
    }

    public static final void restoreReplay() {
        dialogBox.reset();
        dialogBox.setText(font, getTitle(currentPlayer));
        dialogBox.setText(BaseScreen.dialogFont, new StringBuffer().append("\n\n").append(getSubtitle(currentPlayer)).toString());
        dialogBox.show();
        // currentPlayer is saved and restored around the load so the chosen entry survives it. The
        // loaded file must leave at least one break in currentBreaks.
        int i = currentPlayer;
        GameApp.loadReplayFile(getReplayPath(PoolGame.mode, currentPlayer));
        replayBuffer = (byte[])((byte[])currentBreaks.elementAt(0));
        scene.loadState(replayBuffer);
        currentPlayer = i;
        PoolGame.phase = 0;
        scene.setState(0xb);
    }

    public static final void routeAfterShot() {
        // Routing happens only while GameApp.state is 2.
        if (GameApp.state != 0x2) {
            return;
        }

        if (PoolStarScreen.gameMode == 0x4) {
            PoolGame.waiting = true;
            GameApp.switchState(0x1);
            PoolStarScreen.instance.onScreenChanged(BaseScreen.targetScreen);
            return;
        }

        audioOn = false;
        // Winning needs a majority of activePlayer. For 3 that is 2, and for 1 it is 1.
        if (cuePosition[0] >= activePlayer / 2 + 1) {
            int levelIdx = VersusScreen.indexOfMode(PoolGame.level);
            int nextIdx = -1;
            // gameMode 0 unlocks the next level unless this is the last one. gameMode 1 re-offers
            // the same level only while it lies fewer than 4 past bestScores[0].
            if (PoolStarScreen.gameMode == 0x0 && levelIdx < VersusScreen.modeIds.length - 1) {
                nextIdx = levelIdx + 1;
            } else {
                int offset;
                if (PoolStarScreen.gameMode == 0x1 && (offset = levelIdx - PoolStarScreen.bestScores[0]) < 0x4) {
                    nextIdx = levelIdx;
                }
            }
            if (nextIdx != -1 && PoolStarScreen.updateBestScore(0x0, nextIdx)) {
                // audioOn is reused here to mark that something was unlocked, which case 0 below
                // reports.
                audioOn = true;
                VersusScreen.selectedMode = VersusScreen.modeIds[nextIdx];
                VersusScreen.modeIndex = nextIdx;
            }
        }

        // The unlock check above must run before these early returns, or a win that ends the game
        // would not record progress.
        if (gameOver) {
            mergeStats(0x2, 0x1);
            GameApp.switchState(0x3);
            return;
        }

        if (pauseRequested) {
            GameApp.showDialog(PoolStarScreen.hustleScreen);
            return;
        }

        if (PoolStarScreen.gameMode != 0x0 && PoolStarScreen.gameMode != 0x2) {
            GameApp.showMenu();
            return;
        }

        // The save is deleted only on these two game modes' normal route.
        GameApp.deleteSave(PoolStarScreen.selectedMode);
        switch (PoolGame.mode) {
            case 0x0:
                if (audioOn) {
                    GameApp.showMenu();
                    PoolStarScreen.instance.showMessage(new StringBuffer().append("WELL DONE!\n\nYOU HAVE UNLOCKED\n").append(VersusScreen.fullNames[VersusScreen.selectedMode]).toString(), 0x13, -0x1, true);
                    return;
                }

                if (PoolGame.playerMode == 0x0) {
                    GameApp.showDialog(PoolStarScreen.mainMenu);
                    return;
                }

                GameApp.showDialog(PoolStarScreen.careerSelect);
                return;
            case 0x2:
            case 0x3:
                GameApp.showDialog(PoolStarScreen.survivalModeMenu);
                return;
            default:
                GameApp.showMenu();
        }
    }

    // --- Lifecycle ---

    public final void load() {
        // The caches are set to -1 first so the setFrame(0) inside initView actually loads. If any
        // load throws, the rest in this block are skipped and the error is only printed.
        activeIndex = -1;
        frameIndex = -1;
        cueOffset = -1;
        aimAngle = -1;
        try {
            initView();
            gameAnims.load();
            ballAnims.load();
            fontCache.load();
            stripeAnims.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unload() {
        try {
            releaseImages();
            gameAnims.unload();
            ballAnims.unload();
            fontCache.unload();
            stripeAnims.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void initView() {
        try {
            setFrame(0);
            layoutGameMenu();
            ((Widget) gameMenu).bounds.y = (short)((GameScreen.screenHeight - ((Widget) gameMenu).bounds.height) / 2);
            gameMenu.layout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Image getImage(int index) {
        // Levels from 7 upward use the bgcPaths set.
        if (lastShotIndex >= 0x7) {
            return AnimFile.loadImage(bgcPaths[index]);
        }
        return AnimFile.loadImage(bgPaths[index]);
    }

    public final Image getFileImage(int index) {
        return AnimFile.loadImage(new StringBuffer().append(camPaths[index]).append(".png").toString());
    }

    public final void setFrame(int index) {
        // Does nothing until ready is set, or when the frame is already shown.
        if (frameIndex != index && ready) {
            isDirty = true;
            int zero = 0;
            int bin;
            if (lastShotIndex >= 0x7) {
                bin = cameraBinIds[index];
            } else {
                bin = cameraBinIds[index];
            }
            // cueOffset and aimAngle cache the bin currently held by background and
            // backgroundImage. An image is released before its replacement loads, so two never
            // have to be held at once.
            if (aimAngle != bin) {
                backgroundImage = null;
            }
            if (cueOffset != cameraBinIds[index]) {
                background = null;
                background = getFileImage(cameraBinIds[index]);
                cueOffset = cameraBinIds[index];
            }
            if (aimAngle != bin) {
                backgroundImage = getImage(bin);
                aimAngle = bin;
            }
            // background height is kept in cueBallY. The frame offsets are recomputed only for
            // frame 0. With a 320-high background and barY 40, frameX is 140.
            if (background != null) {
                cueBallY = background.getHeight();
                cueBallX = backgroundImage != null ? backgroundImage.getHeight() : 0;
                if (index == 0x0) {
                    frameYOffset = PoolStarScreen.barY;
                    frameX = (cueBallY - frameYOffset) / 2;
                    dragOffsetY = (GameScreen.screenHeight - frameYOffset) / 2;
                }
            } else {
                cueBallY = 0;
            }
            frameIndex = index;
            frameCounter2 = 0x1;
        }
    }

    public final void releaseImages() {
        // Resetting the caches to -1 makes the next setFrame reload both images.
        frameIndex = -1;
        cueOffset = -1;
        aimAngle = -1;
        backgroundImage = null;
        background = null;
        Application.collectGarbage();
    }


    // --- Turn flow ---

    public static final void setTurnCount(int count) {
        // Scores are cleared before the new count is stored.
        resetScores();
        activePlayer = count;
    }

    public static final void resetScores() {
        cuePosition[0] = 0;
        cuePosition[1] = 0;
    }

    public static final void resetPhysics() {
        // Each level gets a slightly different power scale, drawn from 60 to 68.
        powerScale = PoolGame.randomInRange(60, 68);
        aimX = 0;
        aimY = 0;
        power = 32768;
    }

    public final void startLevel(int level) {
        lastShotIndex = level;
        menuDirty = false;
        dialogClosing = false;
        isDirty = true;
        // Breaks from the previous level are dropped so replays and records start fresh.
        currentBreaks.removeAllElements();
        bestBreakTotal = 0;
        resetPhysics();
        activeIndex = -1;
        ballsRemaining = 0;
        currentRack = 1;
        consecutiveFouls = 0;
        scene.resetTurn();
        randomizeRotations();
        updatePlayerNames();
        Application.collectGarbage();
    }

    public final void updateMusic() {
        if (PoolStarScreen.menuCounter == 0) {
            Options.reset(0);
            Options.setFlag(0, false);
            Options.setFlag(1, true);
            return;
        }
        Options.reset(0);
        Options.setFlag(1, false);
    }

    public static final boolean isInPlay() {
        // True only while not waiting and after a level has been started.
        if (!PoolGame.waiting && lastShotIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Defers a state change until the fade-out in updateAim finishes. The request is dropped if
     * the same target is already pending or if the scene is already in that state, so repeated
     * calls don't restart the fade.
     */
    public static final void setNextState(int next) {
        if (gameMode == 0x2 && lastBallHit == next) {
            return;
        }
        if (gameMode != 0x2 && scene.state == next) {
            return;
        }
        lastBallHit = next;
        gameMode = 0x2;
    }

    public final void updateAim() {
        if (gameMode != 0) {
            // Advance the transition clock, clamped to 16384
            currentIndex = currentIndex + Application.frameDelta < 0 ? 0 : currentIndex + Application.frameDelta > 16384 ? 16384 : currentIndex + Application.frameDelta;
            if (gameMode == 0x1) {
                bonusPoints = ((currentIndex ^ 262144) & 134217728) != 0 ? -(int)(-currentIndex * 262144L >> 16) : (int)(currentIndex * 262144L >> 16);
            } else {
                bonusPoints = 65536 - (((currentIndex ^ 262144) & 134217728) != 0 ? -(int)(-currentIndex * 262144L >> 16) : (int)(currentIndex * 262144L >> 16));
            }
            // When the transition ends, mode 2 applies the state deferred by setNextState, while
            // mode 1 just goes idle. With no transition running, bonusPoints stays at 65536.
            if (currentIndex >= 16384) {
                currentIndex = 0;
                if (gameMode == 0x2) {
                    scene.setState(lastBallHit);
                    return;
                }
                gameMode = 0;
                return;
            }
        } else {
            bonusPoints = 65536;
        }
    }

    public static final void changeState(int state) {
        if (GameApp.state == 0x2) {
            // Clears bit 16 of keyState only while GameApp.state is 2.
            GameScreen.keyState &= -17;
        }
        // Every state change restarts the fade-in from 0, so updateAim always ramps bonusPoints
        // back up.
        currentIndex = 0;
        gameMode = 0x1;
        bonusPoints = 0;
        switch (state) {
            case 0:
                resetAnimation();
                aimX = 0;
                aimY = 0;
                power = 32768;
                hitCount = 2;
                shotPending = false;
                elapsedTime = 0;
                lastSpinY = 0;
                updateScoreText();
                if (currentPlayer == 0x4) {
                    updatePlayerNames();
                }
                if (firstShot && !PoolGame.humanTurn) {
                    ballsRemaining = 0;
                    consecutiveFouls = 0;
                    break;
                }
                ballsRemaining = findNearestHole(PoolGame.ballPos[0], 1, 14);
                consecutiveFouls = 1;
                break;
            case 1:
                if (scene.prevState == 0) {
                    if (firstShot && !PoolGame.humanTurn) {
                        ballsRemaining = 0;
                    } else {
                        ballsRemaining = findNearestHole(PoolGame.ballPos[0], 1, 14);
                    }
                }
                shotPending = false;
                break;
            case 4:
                if (!PoolGame.humanTurn) {
                    // After a computer turn, firstShot stays true only if no hole was targeted.
                    firstShot = ballsRemaining == 0;
                }
                PoolStarScreen.tutorialSeen = false;
                break;
            case 5:
                if (PoolGame.foul == 0x5) {
                    dialogBox.reset();
                    String text = currentPlayer == 0x3 ? "YOU MUST POT THE NOMINATED BALL OR CAUSE 2 BALLS AND THE CUE BALL TO HIT A CUSHION" : "YOU MUST POT A BALL OR CAUSE 4 BALLS TO HIT A CUSHION";
                    dialogBox.setText(BaseScreen.dialogFont, new StringBuffer().append("\n\n\n").append(text).toString());
                    dialogBox.show();
                }
                break;
            case 10:
                replayBuffer = null;
                replayBuffer = scene.saveState();
                break;
            // Falls through to default, which only breaks.
            case 15:
                int opponent = !gameOver2 && firstPlayerId != 0x1 ? VersusScreen.indexOfPlayer("FREDDIE") : PoolGame.level;
                int playerCount = gameOver2 ? 0x1 : firstPlayerId;
                initMatch(null, VersusScreen.portraitComposite, bubbleSprite, playerCount, opponent, 0x0, 0x0);
                showLeftPrompt(commentary, playerCount, opponent);
            default:
                break;
        }
        if (PoolStarScreen.tutorialSeen) {
            showTutorial();
        }
        setSoftKeyLabels(state);
        updateStatusText();
    }

    private boolean isOnScreen(int index) {
        Matrix.apply(cueBallPos, PoolGame.ballPos[index]);
        // Both coordinates are shifted out of 16.16 with truncation toward zero, so -1.5 becomes
        // -1, not -2.
        int x = cueBallPos[0] < 0 ? -(-cueBallPos[0] >> 16) : cueBallPos[0] >> 16;
        int y = cueBallPos[1] < 0 ? -(-cueBallPos[1] >> 16) : cueBallPos[1] >> 16;
        // Leaves a 32-pixel margin at each side, with none at the top or bottom.
        if (x > 32 && x < GameScreen.screenWidth - 32 && y > 0 && y < GameScreen.screenHeight) {
            return true;
        }
        return false;
    }

    private boolean isNearPocket(int camera, int ball) {
        // Row 3 of the camera matrix is used as the camera position and row 2 as its axis.
        pathBuffer[0] = PoolGame.ballPos[ball][0] - cameraMatrices[camera][3][0];
        pathBuffer[1] = PoolGame.ballPos[ball][1] - cameraMatrices[camera][3][1];
        pathBuffer[2] = PoolGame.ballPos[ball][2] - cameraMatrices[camera][3][2];
        Vec2Math.normalize(pathBuffer, pathBuffer);
        // Fixed-point dot product of the direction to the ball with the camera's axis
        int dist;
        if ((dist = 4194304 - BitUtil.length((((pathBuffer[0] ^ cameraMatrices[camera][2][0]) & 134217728) != 0 ? -(int)((long)(-pathBuffer[0]) * cameraMatrices[camera][2][0] >> 16) : (int)((long)pathBuffer[0] * cameraMatrices[camera][2][0] >> 16)) + (((pathBuffer[1] ^ cameraMatrices[camera][2][1]) & 134217728) != 0 ? -(int)((long)(-pathBuffer[1]) * cameraMatrices[camera][2][1] >> 16) : (int)((long)pathBuffer[1] * cameraMatrices[camera][2][1] >> 16)) + (((pathBuffer[2] ^ cameraMatrices[camera][2][2]) & 134217728) != 0 ? -(int)((long)(-pathBuffer[2]) * cameraMatrices[camera][2][2] >> 16) : (int)((long)pathBuffer[2] * cameraMatrices[camera][2][2] >> 16)))) < 1572864) {
            return true;
        }
        return false;
    }

    private int getPocketIndex(int ball) {
        int[] pos = PoolGame.ballPos[ball];
        int[] vel;
        // The dominant velocity axis picks the camera. Equal magnitudes take the second branch,
        // which splits only on the sign of y. In the first branch, x sign and y bands at plus or
        // minus 3170942 choose among four results per side.
        if (((vel = PoolGame.ballVel[ball])[0] < 0 ? -vel[0] : vel[0]) > (vel[1] < 0 ? -vel[1] : vel[1])) {
            if (pos[0] < 0) {
                if (pos[1] < -3170942) return 14;
                if (pos[1] < 0) return 11;
                if (pos[1] < 3170942) return 12;
                return 10;
            }
            if (pos[1] < -3170942) return 3;
            if (pos[1] < 0) return 5;
            if (pos[1] < 3170942) return 4;
            return 7;
        }
        if (pos[1] < 0) return 1;
        return 8;
    }

    private int findBestPocket(int ball, int group) {
        int length = cushionSegments[group].length;
        int bestScore = 0;
        int bestPocket = -1;
        for (int k = 0; k < length; k++) {
            int candidate = cushionSegments[group][k];
            int extra = 0;
            int nearBall;
            int score;
            // Each candidate scores 0 to 2: one point if the ball passes isNearPocket and one if
            // the cue ball (index 0) does. The strict > keeps the earliest of equal scores, and if
            // nothing scores above 0 the method returns camera 0.
            if ((score = (nearBall = 0 + (isNearPocket(candidate, ball) ? 1 : 0)) + (isNearPocket(candidate, 0) ? 1 : 0)) > bestScore) {
                bestPocket = candidate;
                bestScore = score;
            }
        }
        if (bestPocket == -1) return 0;
        return bestPocket;
    }

    private int chooseShot(int ball) {
        int pocketGroup;
        // When findPocketForBall returns -1, the choice falls back to the velocity-based
        // getPocketIndex.
        if ((pocketGroup = PoolGame.findPocketForBall(ball, 327680)) != -1) {
            int best;
            return best = findBestPocket(ball, pocketGroup);
        }
        return getPocketIndex(ball);
    }
    // --- Replay ---

    public static final void copyVector(Vector src, Vector dst) {
        // Does nothing if either vector is null. Elements are shared, not copied, so bestBreaks
        // holds the same byte arrays as currentBreaks.
        if (src != null && dst != null) {
            dst.removeAllElements();
            for (int i = 0; i < src.size(); i++) {
                dst.addElement(src.elementAt(i));
            }
            return;
        }
    }

    public static final void updateRecord(int total) {
        // Strict > keeps the earlier record on a tie.
        if (total > bestBreakTotal) {
            bestBreakTotal = total;
            copyVector(currentBreaks, bestBreaks);
        }
    }

    public static final void pushReplay() {
        // Frame 0 starts a new break list, and each call appends one snapshot.
        if (PoolGame.frameCount == 0) {
            currentBreaks.removeAllElements();
        }
        latestReplay = scene.saveState();
        currentBreaks.addElement(latestReplay);
    }



    /**
     * Layout is one count byte, then for each break one length byte followed by its bytes. Both
     * counts are cast to byte and read back with & 0xff, so a round trip holds only for up to 255
     * breaks of up to 255 bytes each. Two breaks of 10 and 20 bytes give 1 + 11 + 21 = 33 bytes.
     */
    public static final byte[] serializeReplays() {
        int total = 0;
        for (int i = 0; i < currentBreaks.size(); i++) {
            total += ((byte[])((byte[])currentBreaks.elementAt(i))).length + 1;
        }
        total++;
        byte[] out;
        (out = new byte[total])[0] = (byte)currentBreaks.size();
        int pos = 1;
        for (int j = 0; j < currentBreaks.size(); j++) {
            byte[] chunk = (byte[])((byte[])currentBreaks.elementAt(j));
            out[pos] = (byte)chunk.length;
            pos++;
            System.arraycopy(chunk, 0, out, pos, chunk.length);
            pos += chunk.length;
        }
        return out;
    }

    /**
     * The list is cleared before reading. If the stream ends or fails partway, the exception is
     * swallowed and the breaks read so far are kept.
     */
    public static final void readReplays(DataInputStream stream) {
        currentBreaks.removeAllElements();
        int index = 0;
        try {
            int count = stream.readByte() & 0xff;
            for (int i = 0; i < count; i++) {
                int len;
                byte[] bs = new byte[len = stream.readByte() & 0xff];
                stream.readFully(bs, 0, len);
                currentBreaks.addElement(bs);
            }
        } catch (Exception e) {
        }
    }

    public static final void playFirst() {
        if (PoolGame.mode == 0x3) {
            // playBuffer is the state restored once the replay ends. Mode 3 returns to the level's
            // starting snapshot instead of the live table.
            playBuffer = replayBuffer;
        } else {
            playBuffer = scene.saveState();
        }
        PoolGame.frameCount = 0;
        playNextFrame();
    }

    public static final void playLast() {
        if (PoolGame.mode == 0x3) {
            playBuffer = replayBuffer;
        } else {
            playBuffer = scene.saveState();
        }
        PoolGame.frameCount = currentBreaks.size() - 1;
        playNextFrame();
    }

    public static final boolean playNextFrame() {
        // Returns false once every stored break has been played. Each call replays one break with
        // the current power and aim.
        if (PoolGame.frameCount < currentBreaks.size()) {
            scene.loadState((byte[])((byte[])currentBreaks.elementAt(PoolGame.frameCount)));
            scene.setState(0x6);
            // Power above 32768 selects sound 1, and otherwise sound 3.
            PoolGame.pendingSound = power > 32768 ? 0x1 : 0x3;
            if (PoolGame.frameCount == 0 && PoolStarScreen.gameMode == 0x4) {
                PoolGame.turnScore = 0;
            }
            scene.applyForce(cueTable, power, aimX, aimY);
            PoolGame.frameCount++;
            return true;
        }
        return false;
    }

    public static final void tickReplay() {
        if ((PoolGame.mode != 0x3 && PoolGame.mode != 0x4) || PoolGame.phase != 0) {
            // The scene state is set before playBuffer is loaded back.
            if (playBuffer != null) {
                if (PoolGame.waiting) {
                    setNextState(0xc);
                } else {
                    scene.setState(5);
                }
                scene.loadState(playBuffer);
            }
            if (PoolStarScreen.gameMode == 0x4) {
                routeAfterShot();
            }
            return;
        }
    }


    public static final void restartReplay() {
        PoolGame.turnScore = 0;
        playFrom(0);
    }

    public static final void playFrom(int frame) {
        menuDirty = false;
        activeIndex = -1;
        PoolGame.frameCount = frame;
        playNextFrame();
    }

    public static final String getReplayPath(int mode, int index) {
        return new StringBuffer().append("/").append(challengeNames[mode])
                       .append("_").append(gameKeys[mode][index]).append(".replay")
                       .toString();
    }

    public static final String getTitle(int index) {
        // Clamps into the table. With 3 titles, index 7 gives the third and -2 gives the first.
        int clamped = index < 0 ? 0 :
            index > gameTitles[PoolGame.mode].length - 1 ? gameTitles[PoolGame.mode].length - 1 : index;
        return gameTitles[PoolGame.mode][clamped].toUpperCase();
    }

    public static final String getSubtitle(int index) {
        int clamped = index < 0 ? 0 :
            index > gameRules[PoolGame.mode].length - 1 ? gameRules[PoolGame.mode].length - 1 : index;
        return gameRules[PoolGame.mode][clamped].toUpperCase();
    }

    public static final int getLevelCount(int mode) {
        return gameKeys[mode].length;
    }

    public static final void selectLevel(int level) {
        message = "";
        currentPlayer = level;
        // Modes 2, 3 and 4 need the replay file loaded before currentBreaks.elementAt(0) is read
        // below.
        if (PoolGame.mode == 0x3 || PoolGame.mode == 0x4 || PoolGame.mode == 0x2) {
            GameApp.loadReplayFile(getReplayPath(PoolGame.mode, level));
        }
        if (PoolGame.mode == 0x0) {
            scene.startTurn(currentPlayer, 0x2);
            scene.resetRack(currentPlayer);
            if (currentPlayer == 0x4) {
                scene.setState(0x11);
            }
        }
        if (PoolGame.mode == 0x3 || PoolGame.mode == 0x4) {
            replayBuffer = (byte[])((byte[])currentBreaks.elementAt(0));
            scene.loadState(replayBuffer);
            if (!PoolGame.requireSameTarget) {
                PoolGame.player = 0;
                PoolGame.savedE = ballWeights[level];
                PoolGame.savedD = 0;
            } else {
                PoolGame.player = 1;
                PoolGame.savedE = 0;
            }
            // phase is 0 when requireSameTarget is set and 1 otherwise.
            PoolGame.phase = PoolGame.requireSameTarget ? 0 : 1;
            // In mode 3 under gameMode 1 the countdown is left as it was.
            if (PoolGame.mode == 0x4 || PoolStarScreen.gameMode != 0x1) {
                PoolGame.countdown = 0x5;
            }
            if (PoolGame.mode == 0x4) {
                PoolGame.aimRadius = emptyIntArray[level];
            }
            currentPlayer = level;
        }
        if (PoolGame.mode == 0x2) {
            scene.loadState((byte[])((byte[])currentBreaks.elementAt(0)));
            PoolGame.player = 0;
            PoolGame.idleTimer = gameTimeLimits[level];
            resetPhysics();
        }
        if (PoolGame.mode == 0x3 || PoolGame.mode == 0x4 || PoolGame.mode == 0x2) {
            dialogBox.reset();
            dialogBox.setText(font, getTitle(level));
            dialogBox.setText(BaseScreen.dialogFont, new StringBuffer().append("\n\n").append(getSubtitle(level)).toString());
            dialogBox.show();
            scene.setState(0xb);
        }
        clearStats(1);
    }

}
