/*
 * Runs the in-match pool screen. updateFrame turns keys into aim, spin, power, ball placement and
 * camera changes for the current scene state, then steps the physics. render draws the backdrop
 * for the active camera, the depth-sorted balls with shadows and stripe overlays, the cue and
 * guide lines, and the HUD. Scene state changes go through setNextState, which starts a fade-out;
 * updateAim advances the shared transition clock and calls scene.setState when the fade ends,
 * while changeState runs a state's entry actions and starts the fade-in. Each shot's starting
 * position is kept in currentBreaks for replays, and saveState and loadState write and read the
 * match in one fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that loads the pool table assets and menus at construction and records stats and
 * replays when a frame ends. Nearly all of its state is static and shared.
 * <p>
 * It draws the table, balls, shadows, cue, aiming guides and soft-key labels, paints the
 * messages, prompts and results for each game state, and turns key presses into state changes.
 * It also keeps each ball's orientation vector, plus the palette slot and shade class derived
 * from it, and the match, prompt and statistics state. All fractional values are 16.16 fixed
 * point (65536 is 1.0); world coordinates are projected to the screen through Matrix, and the
 * drawing methods reuse the same static scratch arrays, so each call overwrites the results of
 * the previous one. loadCameras has to run before setActiveCamera, which reads cameraMatrices,
 * cameraBinIds, cameraScales and the offsets.
 */
public final class GameFlow extends GameScreen implements Controller {

    /**
     * The table model that nearly every method here reads for its state number, stateTime and ball
     * simulation. The constructor creates it before anything else is set up.
     */
    public static PoolGame scene;


    /** Set for a venue match: the result goes to VenueScreen.finishTable, then back to the venue. */
    public static boolean venueMatch = false;
    /** Set for a knockout round: the result goes to KnockoutCompetition.awardPrize and its screen. */
    public static boolean pauseRequested = false;
    /** Index into gameTitles[PoolGame.mode]: the game type of a match, or the challenge level. */
    public static int currentPlayer = 0;

    /**
     * Level passed to startLevel, and the first value saveState writes. It stays -1 until a level
     * starts, which keeps isInPlay false. Values of 7 and up make getImage take the bgc backdrop
     * set instead of the bg set.
     */
    public static int lastShotIndex = -1;

    /** Frames won by each side. */
    public static int[] cuePosition = new int[2];

    /** Frames in the match; a side wins with activePlayer / 2 + 1 (see setTurnCount). */
    public static int activePlayer = 1;

    /**
     * Aim angle in 0..65536. Shifted left by 8 it becomes the angle passed to BitUtil.wrapCoord
     * when cueTable is built, so 16384 here is a quarter turn of the aim direction.
     */
    public static int cueAngle = 64;


    /**
     * Sideways spin in 16.16. State 2 of updateFrame keeps it in -65536..65536 and trims it so
     * that |aimX| + |aimY| stays within 65536. Single presses move it by 11946, and releasing the
     * key snaps it to thirds.
     */
    public static int aimX = 0;
    /**
     * Vertical spin, kept in the same range and diamond as aimX. drawAimGrid shows positive values
     * on the upper rows.
     */
    public static int aimY = 0;

    /**
     * Shot power in 0..65536, reset to 0x8000 (0.5). drawPowerBar lights one cell per 1/28, and
     * drawModel draws the cue tip up to 12.0 further back at full power.
     */
    public static int power = 0x8000;
    /**
     * Game animation file holding the replay marker, spin grid, bar caps, top-down ball shadow and
     * bubble tail sprites. load and unload bring its images in and out.
     */
    public static AnimFile gameAnims;
    /**
     * Ball sprite file. Each ballSprites entry comes from it by colour name, and each has one
     * frame per drawing scale.
     */
    public static AnimFile ballAnims;
    /**
     * Shadow animation file. Only its ball-shadow sprite is taken.
     */
    public static AnimFile fontCache;
    /**
     * File of numbered stripe overlays, drawn over the balls that PoolGame.isAfterBreak reports.
     */
    public static AnimFile stripeAnims;
    /**
     * Backdrop for side cameras, loaded by setFrame from bgPaths or bgcPaths for the camera's bin.
     * It is cleared when the bin changes and by releaseImages.
     */
    public static Image backgroundImage;
    /**
     * Table image for the camera's bin from camPaths. Its height is cueBallY. On camera 0 it
     * scrolls with baseY, and on side cameras it is drawn below backgroundImage.
     */
    public static Image background;

    /**
     * Set by the constructor when stripe overlay 0 has fewer than 16 frames. computeFaceColor then
     * keeps the band at 0 instead of calling getFacingBand.
     */
    public static boolean levelComplete = false;
    /**
     * Set by the constructor when stripe overlay 0 has exactly 8 frames. packIndex then returns
     * the facing index unchanged, and classifyOrientation returns 0.
     */
    public static boolean dirty = false;
    /**
     * One sprite per ballColorNames entry, in the same order, so a colour index from
     * PoolGame.mapTurnCode picks the sprite.
     */
    private static Animation[] ballSprites = new Animation[9];
    /**
     * Stripe overlays, one per frame of ball sprite 0. paintSprites and renderNextBall index it
     * with the ball's scale frame, so the overlay size matches the ball.
     */
    private static Animation[] cameras;
    /**
     * Shadow sprite for side cameras. paintSprites picks its frame from the ball's projected depth
     * in the same way as the ball's own frame.
     */
    private static Animation ballShadowSprite;
    /**
     * Shadow drawn under each ball in the top-down view, offset by a fraction of the ball's table
     * position and clipped to hitBounds.
     */
    private static Animation cursorSprite;
    /**
     * Marker drawn at the top left while aimGuideVisible is on during a replay; see
     * paintWithMarker.
     */
    private static Animation cueBall;
    /**
     * Spin grid backdrop. Its frame width also sets the x of the clock in time challenges.
     */
    private static Animation ballSpinSprite;
    /**
     * Top and bottom end caps of the vertical bars. Frame 1 is drawn while the up key (bit 1) or
     * down key (bit 8) is held.
     */
    private static Animation[] ballSprites2 = new Animation[2];
    /**
     * Sprite that changeState state 15 hands to initMatch as the bubble tail icons.
     */
    private static Animation bubbleSprite;
    /**
     * Bubble tail icons set by initMatch: frame 0 for a tail on the right, frame 1 for one on the
     * left.
     */
    private static Animation iconSet;
    public static BitmapFont font;
    /**
     * Font for speech bubble text. The constructor ends by setting it to the hint font.
     */
    public static BitmapFont dialog = null;

    /**
     * Name parts for the ball sprites, as "ball-" plus the name. The order fixes the colour index
     * shared by ballSprites and ballColorLabels.
     */
    public static final String[] ballColorNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    /**
     * Upper-case colour names that renderNextBall shows, with "S" added, for the group the player
     * must pot in 8 ball (UK).
     */
    public static final String[] ballColorLabels = {"WHITE", "YELLOW", "BLUE", "RED", "PURPLE", "ORANGE", "GREEN", "WINE", "BLACK"};
    /**
     * Player names indexed by player number. Its eight entries cover the 2..8 players that state
     * 17 allows.
     */
    public static final String[] playerLabels = {"P-ONE", "P-TWO", "P-THREE", "P-FOUR", "P-FIVE", "P-SIX", "P-SEVEN", "P-EIGHT"};

    /**
     * First part of a replay file name, indexed by PoolGame.mode. getReplayPath joins it to
     * gameKeys with an underscore.
     */
    public static final String[] challengeNames = {"", "practice", "time", "trick", "talent", "venue"};


    /**
     * Second part of a replay file name, one row per mode. A row's length is the level count from
     * getLevelCount.
     */
    public static final String[][] gameKeys = {
            {"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"},
            {""},
            {"0", "1", "2", "3", "4", "5", "6", "7"},
            {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball"},
            {""},
            {""}
    };


    /**
     * Value that selectLevel stores in PoolGame.savedE, indexed by level, for a challenge without
     * requireSameTarget.
     */
    public static final int[] ballWeights = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Titles per mode and level. getTitle clamps its index into the row, so an index past the end
     * shows the last title.
     */
    public static final String[][] gameTitles = {
            {"8 BALL (UK)", "8 BALL (USA)", "9 BALL", "STRAIGHT POOL", "KILLER POOL"},
            {""},
            {"PYRAMID", "CUSHION COUNTDOWN", "BOX CLEVER", "DOT TO DOT", "SPOT OF BOTHER", "CORNERED", "WAGON WHEEL", "NINE BALL OR BUST"},
            {"THE IMPOSSIBLE DOUBLE", "ZIG ZAG", "BASIC SCREW", "BANANA PLANT", "LONG SCREW", "TIGHT ANGLE", "MINE FIELD", "MIDDLE POCKET NINE BALL"},
            {""},
            {""}
    };

    /**
     * Time allowed per time-challenge level, copied to PoolGame.idleTimer by selectLevel. The HUD
     * shows 120000 as 2:00, and the result screen divides what is left by 1000 for the seconds to
     * spare.
     */
    public static final int[] gameTimeLimits = {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};

    /** Per talent level: how near savedCuePos the cue ball must stop (4.0). */
    public static final int[] talentRadii = {262144};


    /**
     * Labels for the six statistics columns of levelScores. The statistics screen leaves out
     * columns 2 and 3.
     */
    public static String[] statLabels = new String[]{"SHOTS TAKEN", "POTS MADE", "GAMES PLAYED", "GAMES WON", "LONGEST RUN", "BEST BREAK"};


    /**
     * Statistics rows of six columns in statLabels order. onShotEnded adds row 0 into row 1, and
     * routeAfterShot adds row 1 into row 2 after a venue match. selectLevel clears row 1, and
     * saveState writes only rows 0 and 1.
     */
    public static int[][] levelScores = new int[3][6];


    /**
     * Rule text per mode and level, read through getSubtitle. The mode 0 row only repeats the game
     * titles.
     */
    public static final String[][] gameRules = {
            {"8 BALL (UK)", "8 BALL (USA)", "9 BALL", "STRAIGHT POOL", "KILLER POOL"},
            {""},
            {"POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER", "POT ALL THE BALLS IN ANY ORDER"},
            {
                    "DO THE IMPOSSIBLE. DOUBLE THE BLACK INTO THE OPPOSITE POCKET. ",
                    "POT THE 9 BALL WITHOUT TOUCHING ANY OTHER BALL.\nTIP! STAY AS CLOSE TO THE BALL BARRIERS AS YOU CAN. HIT THE BALL AT MAX POWER WITH A TOUCH OF LEFT HAND SIDE.",

                    "POT BOTH BALLS WITH ONE SHOT.\nTIP! USE LOTS OF BACKSPIN.",
                    "POT THE 9 BALL IN THE BOTTOM LEFT POCKET WITH A PLANT.",
                    "POT BOTH BALLS WITH ONE SHOT.",
                    "POT THE NINE BALL WITHOUT TOUCHING ANY OTHER BALL.",
                    "POT THE 9 BALL WITHOUT MOVING ANY OTHER BALL.\nTIP! AIM THE WHITE BETWEEN THE YELLOW AND PURPLE SPOTS USING FULL POWER.",
                    "POT THE NINE BALL IN THE NEAR MIDDLE POCKET."
            },
            {""},
            {""}
    };

    /**
     * Both ends of the cue along its axis. drawModel builds them on each draw.
     */
    public static int[][] cornerPoints = new int[2][3];

    /**
     * Text for the commentary bubble. The empty string means there is none, which is what
     * hasCommentary tests.
     */
    public static String commentary = new String();


    /**
     * Left portrait frame and player count for changeState state 15, unless gameOver2 is set. It
     * is saved and loaded with the match.
     */
    public static int firstPlayerId = 1;
    /** Row of getPromptText: whose remarks the commentary uses. */
    public static int opponentId = 2;
    /**
     * When set, changeState state 15 shows portrait 1 against PoolGame.level instead of the
     * opponent found by name. clearCommentary clears it.
     */
    public static boolean gameOver2 = false;

    /**
     * Projected position written by isOnScreen.
     */
    private static int[] cueBallPos = new int[4];

    /**
     * Menu painted over the table while menuDirty is set, recorded through attach.
     */
    public static Menu activeMenu = null;

    /**
     * In-match menu built by setupGameMenu. updateMenu hides entries by setting their focused
     * flag.
     */
    public static Menu gameMenu = new Menu();
    public static ClipPanel gameMenuEntry = new ClipPanel(false);
    public static ClipPanel controlsEntry = new ClipPanel(true);
    public static ClipPanel backButton = new ClipPanel(true);
    public static ClipPanel mainMenuEntry = new ClipPanel(true);
    public static ClipPanel demoEntry = new ClipPanel(true);

    /**
     * True while a menu is open. updateFrame then returns right after updateAim, so play and
     * physics stop. onKeyPressed passes keys to the menu, and paintSoftKeys draws only the right
     * label.
     */
    public static boolean menuDirty = false;
    /**
     * When set, onKeyPressed skips the menu handling even though menuDirty is set.
     */
    public static boolean dialogClosing = false;
    /**
     * Shared text box for control hints, challenge titles and rules, and the illegal break rule.
     * Each writer clears it before appending, so only the latest text shows.
     */
    public static TextBlock dialogBox;
    public static Menu optionsMenu = new Menu();
    public static ClipPanel replayEntry = new ClipPanel(false);
    public static ClipPanel lastShotEntry = new ClipPanel(true);
    public static ClipPanel input = new ClipPanel(true);
    public static ClipPanel newGameButton = new ClipPanel(true);


    /**
     * Time added from Application.frameTime. Once it passes timeoutMs it toggles aimGuideVisible
     * and keeps the remainder, so the blink does not drift.
     */
    private int elapsedMs = 0;
    private int timeoutMs = 500;
    /**
     * Blink phase shared by the guide arrows, the tutorial box, the replay marker and the "?" and
     * "!" marks of the next-ball panel.
     */
    private static boolean aimGuideVisible = false;

    /**
     * Aim speed level 0..2, used to index pocketMasks. changeState state 0 resets it to 2, the
     * fastest, and up and down presses in state 1 step it.
     */
    public static int hitCount = 0;
    /**
     * Index of the active camera: 0 is the scrolling top-down view and 1..14 are side cameras in
     * cameraMatrices. paintScene2 passes it to setActiveCamera on every paint.
     */
    public static int ballsRemaining = 0;
    /**
     * True when the player's last shot was taken from the top-down view. changeState state 0 then
     * starts the next turn in that view instead of choosing a side camera.
     */
    public static boolean firstShot = true;
    /** Starts at 1, so the first switch back with bit 8 lands on a value inside the 1 to 14 range. */
    public static int currentRack = 1;
    /**
     * View mode for state 8: 0 is the top-down scroll and 1 a side camera. paintState draws its
     * arrows from this value, and onKeyPressed switches between the modes.
     */
    public static int consecutiveFouls = 0;
    /**
     * Ball being chosen in state 9 or moved in state 10. The top-down view also follows it in
     * practice mode.
     */
    public static int ballsRemaining2 = 0;
    /**
     * Ball the preview cue ball hits first, copied from axisFlag by renderNextBall when that hit
     * is allowed. updateFrame passes it to canLegalHit and uses it as the default nominated ball.
     */
    public static int lastCushion = -1;
    /**
     * State to switch to when the commentary of state 15 ends or is skipped.
     */
    public static int activeIndex2 = -1;

    /**
     * Extra line on the venue match result. selectLevel resets it to the empty string, and
     * paintState then leaves it undrawn outside gameMode 2.
     */
    public static String message;
    /**
     * Set by routeAfterShot when a win unlocks a level, so that its mode 0 branch shows the unlock
     * prompt.
     */
    private static boolean levelUnlocked = false;
    /**
     * Camera last passed to setFrame. -1 makes the next call load images.
     */
    private int frameIndex = -1;

    /**
     * Table image names per camera record, without extension. getFileImage appends ".png".
     */
    public static String[] camPaths;
    /**
     * Backdrop names per camera record, used by getImage while lastShotIndex is below 7.
     */
    public static String[] bgPaths;
    /**
     * Alternative backdrop names, used by getImage when lastShotIndex is 7 or more.
     */
    public static String[] bgcPaths;

    /**
     * Height of backgroundImage, or 0 without one. On side cameras the table image is drawn
     * starting at this y.
     */
    private static int cueBallX;
    /**
     * Height of the table image, or 0 when none is loaded. It sets the camera 0 scroll range and
     * the line where the black fill below the image starts.
     */
    private static int cueBallY;
    /**
     * Bin of the loaded table image. -1 means none, so setFrame loads it.
     */
    public int cueOffset = -1;
    /**
     * Bin of the loaded backdrop. -1 means none.
     */
    public int aimAngle = -1;
    /**
     * Target state of the pending transition. setNextState sets it, and updateAim hands it to
     * scene.setState when the fade-out ends.
     */
    public static int lastBallHit = -1;

    /**
     * Transition phase: 0 is idle, 1 is fading in after changeState, and 2 is fading out before
     * switching to lastBallHit. Input handling and physics in updateFrame run only in phase 0.
     */
    public static int gameMode = 1;

    /**
     * Transition clock from 0 to 16384, advanced by frameDelta in updateAim.
     */
    public static int currentIndex = 0;
    /**
     * Transition progress in 16.16. It rises to 65536 in phase 1, falls to 0 in phase 2, and sits
     * at 65536 when idle. The bars, spin grid, status title and soft keys slide with it.
     */
    public static int bonusPoints = 0;
    /**
     * When set, fire in state 0 does nothing, the next-ball panel is hidden, and fire in view
     * state 8 opens the replay menu instead of going back.
     */
    public static boolean isBreakTaken = false;
    /**
     * Presses of key bit 2 counted in state 1. This count and lastSpinY both above 3 turn the
     * controls help on; bits 1 or 8 reset both.
     */
    private static int elapsedTime = 0;
    private static int lastSpinY = 0;
    /**
     * Unit direction from a camera to a ball, used by isNearPocket.
     */
    private static int[] pathBuffer = new int[3];


    /**
     * Scene state to go back to: the challenge position loaded by selectLevel, or the position
     * saved just before a shot or a placement. saveState reloads it when saving mid-shot.
     */
    public static byte[] replayBuffer;
    /**
     * Highest turn score of the current match. updateRecord raises it and copies the break into
     * bestBreaks.
     */
    public static int bestBreakTotal = 0;
    public static byte[] latestReplay;
    /**
     * Scene state taken when a replay starts. tickReplay loads it back when the replay ends, and
     * saveState loads it when saving mid-replay.
     */
    public static byte[] playBuffer;
    /**
     * Saved scene states, one byte array per shot of the current break. pushReplay adds them, and
     * playNextFrame plays them back with PoolGame.frameCount as the index.
     */
    public static Vector currentBreaks = new Vector();
    /**
     * Copy of currentBreaks taken when bestBreakTotal was last raised.
     */
    public static Vector bestBreaks = new Vector();
    /**
     * Aim turn rates for hitCount 0, 1 and 2, in angle units per 1.0 of frameDelta.
     */
    public static final int[] pocketMasks = new int[]{0x100, 0x800, 0x4000};
    /**
     * Countdown until the camera is chosen again in states 4 and 6, reduced by frameTime each
     * frame.
     */
    private static int frameTimer = 0;
    private int frameDelay = 0;
    /**
     * Forces the next camera check in states 4 and 6, and makes it switch even when the target is
     * on screen. It is cleared once used.
     */
    private static boolean isGameStarted = false;
    /**
     * Frames still to run with frame time zeroed. setFrame sets it to 1, so the time spent loading
     * images moves nothing.
     */
    public static int frameCounter2 = 0;


    /**
     * Forward direction of the active camera on the table: row 1 for camera 0 and row 2 otherwise.
     * Up and down move a placed ball along it and choose balls along it.
     */
    private static int[] cueRotation = new int[2];
    /**
     * Sideways direction of the active camera, from row 0. Left and right move a placed ball and
     * choose balls along it.
     */
    private static int[] ballCounts = new int[2];
    /**
     * Offset of a placed ball from the table centre, used to keep the ball inside the placement
     * circle.
     */
    private static int[] ballSpin = new int[2];

    private static int[][] viewMatrix = new int[4][4];
    /**
     * Rows of the active camera: three axes, then the position in row 3.
     */
    private static int[][] currentMatrices = null;
    private static int[][] projectionMatrix = new int[4][4];
    /**
     * Pairs of side cameras for each pocket group from PoolGame.findPocketForBall. findBestPocket
     * picks one of the pair.
     */
    private static final int[][] cushionSegments = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
    /**
     * x parameter of Matrix.perspective per camera bin; offsetsY holds the matching y parameter.
     */
    public static final int[] offsetsX = {15728640, 2097152, 1310720, 1310720, 1310720};
    public static final int[] offsetsY = {26214400, 8519680, 8519680, 8519680, 8519680};
    /**
     * Scroll of the top-down view in pixels, used as the viewport y. followCamera and state 8 move
     * it, each with its own clamp.
     */
    public static int baseY = 0;
    /**
     * Half of the top-down scroll range: half of the table image height less the bar y.
     */
    public static int frameX = 0;
    /**
     * Bar y recorded when camera 0 was loaded. followCamera measures projected heights against
     * half of it.
     */
    public static int frameYOffset = 0;
    /**
     * Half the screen height below the bar. It is subtracted so that a scroll of -dragOffsetY is
     * the centre of the range.
     */
    public static int dragOffsetY = 0;
    /**
     * The 15 cameras, each with three axis rows and a position row, built once by loadCameras from
     * cameraData.
     */
    public static int[][][] cameraMatrices = new int[15][4][3];
    /**
     * For each of the 15 cameras, the cameras.bin record it copies, which is also the image bin
     * that setFrame loads.
     */
    public static final int[] cameraBinIds = {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
    /**
     * 1 for cameras whose backdrop and table image paintScene2 draws mirrored, with transform 2 of
     * drawRegion.
     */
    public static final int[] cushionFlagTable = {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1};
    /**
     * Per-axis factors of -1.0 or 1.0 that loadCameras multiplies into copied camera rows. This
     * one flips x, for cameras 11, 13 and 14.
     */
    public static final int[] cornerVelX = {-65536, 65536, 65536};
    /**
     * Flips y, for cameras 4, 6 and 7 in loadCameras.
     */
    public static final int[] ballXPositions = {65536, -65536, 65536};
    /**
     * Flips x and y, for cameras 8, 9, 10 and 12 in loadCameras.
     */
    public static final int[] ballYPositions = {-65536, -65536, 65536};
    /**
     * Raw camera records from cameras.bin, with each position's z lowered on load. cameraScales
     * holds each record's scale after the factors in loadCameras.
     */
    public static int[][][] cameraData = null;
    public static int[] cameraScales = null;
    /**
     * Camera last set by setActiveCamera. -1 forces the next call to rebuild; load, startLevel and
     * playFrom use this.
     */
    private static int activeIndex = -1;
    private static int[] ballXs = new int[2];
    private static int[] ballYs = new int[3];
    private static int[] ballVXs = new int[2];
    private static int[] ballVYs = new int[3];
    private static int[] ballAngles = new int[3];

    /**
     * Height of one power bar cell. The bar is 28 cells tall plus one pixel.
     */
    private final int menuRows = GameScreen.toScreenY(4);
    private final Rect powerBar = new Rect(GameScreen.toScreenX(6), GameScreen.toScreenY(60), GameScreen.toScreenX(12), menuRows * 0x1c + 1);
    /**
     * Height of one aim speed cell. That bar is three cells tall plus one pixel.
     */
    private final int menuCols = GameScreen.toScreenY(6);
    private final Rect playerMenuBox = new Rect(GameScreen.toScreenX(4), GameScreen.toScreenY(95), GameScreen.toScreenX(12), menuCols * 3 + 1);
    /**
     * Size of the guide arrows in state 8.
     */
    private int rowHeight = GameScreen.toScreenX(10);


    /**
     * Title drawn at the top for the current state; null draws nothing. In state 11 outside modes
     * 2, 3 and 4 it keeps whatever value it had.
     */
    private static String statusText = "VIEW";
    /**
     * Y at which drawStatus last drew the title.
     */
    private static int pocketTimer = 0;
    /**
     * Pulse clock of the nomination rings, wrapping after 1.0.
     */
    private static int animTicks = 0;
    private int bottomY;
    /**
     * Width in pixels of the next-ball panel, which is also how far it slides to hide. It starts
     * at 2/5 of the screen width and renderNextBall resets it on each draw.
     */
    private static int animTicks2 = (2 * GameScreen.screenWidth / 5);
    /**
     * Time since the next ball last changed. The panel stays out for 2.0 and then slides away.
     */
    private static int frameCounter = 0;

    /**
     * Slide offset of the panel in 16.16 pixels: 0 is fully shown and animTicks2 fully hidden. It
     * starts hidden.
     */
    private static int fixedX = (animTicks2 < 0) ? -(-animTicks2 << 16) : animTicks2 << 16;
    /**
     * Ball last shown in the panel. A different ball restarts frameCounter, and -1 means none yet.
     */
    private static int fixedY = -1;


    /**
     * Names either side of the score. playerPockets holds their pixel widths for drawScoreBoard.
     */
    public static String[] nameList = new String[2];
    /**
     * Score text, with ">" before it or "<" after it marking the side to play.
     */
    public static String currentMessage = "";
    public static int[] playerPockets = new int[2];


    /**
     * Pixel width of currentMessage, so that drawScoreBoard can centre it.
     */
    public static int fpsCounter;


    /**
     * Clip box reused for each of the three scoreboard texts.
     */
    private static Rect pocketBox = new Rect(0, 0, 0, 0);
    /** Cue ball position after the first simulation step. */
    public static int[] anchor = new int[2];
    /** Predicted cue ball path points. */
    public static int[] lineEnd = new int[2];
    /**
     * End of the cue ball guide after its first stop or hit. It equals lineEnd when the first leg
     * was cut short.
     */
    public static int[] lineOrigin = new int[2];
    /** Object ball position before its path is simulated, and its predicted path points. */
    public static int[] aimOrigin = new int[2];
    /**
     * End of the object ball's first leg. axisTip holds the second leg's end.
     */
    public static int[] axisEnd = new int[2];
    public static int[] axisTip = new int[2];
    /**
     * Cue ball position saved before the preview and written back after it. frameBoxB holds the
     * velocity.
     */
    private static int[] frameBoxA = new int[2];
    private static int[] frameBoxB = new int[2];
    /**
     * Ball the preview cue ball hits first, or -1 for none. updateCueAim sets it, and the guide,
     * camera and next-ball code read it.
     */
    private static int axisFlag = -1;
    /**
     * Set when a preview ran with no direction key held, so the guide is complete. Aim changes
     * clear it, and updateFrame then runs a new preview.
     */
    public static boolean shotPending = false;


    /**
     * Longest cue ball guide per GameProgress.bonus level: 12.0, 18.0, 24.0 and 32.0.
     */
    public static final int[] cueFrameOffsets = {0xC0000, 0x120000, 0x180000, 0x200000};
    /**
     * Base length of the object ball guide per bonus level: 24.0, 30.0, 36.0 and 42.0.
     * updateCueAim subtracts the gap between the balls from it.
     */
    public static final int[] cueFrameAltOffsets = {0x180000, 0x1E0000, 0x240000, 0x2A0000};


    /** Shot direction built from cueAngle. */
    public static int[] cueTable = new int[3];

    /**
     * The replayed shot's offset from its shooter's spot to the cue ball (cue ball minus spot).
     * The shooter stands 24.0 out from the cushion line that the cue crosses behind the cue ball,
     * clear of the table.
     */
    public static int[] aimPoint = new int[3];

    /**
     * Cue direction reversed, pointing from the cue ball back up the cue.
     */
    private static int[] rot = new int[3];
    /**
     * rot crossed with the active camera's row 2. The cue gets its width along this direction.
     */
    private static int[] shifted = new int[3];
    /**
     * Four points along the cue axis, from tip to butt, filled by drawModel.
     */
    private static int[][] pocketPositions = new int[4][3];

    /**
     * Five outline points of the cue's front section.
     */
    private static int[][] cushionPositions = new int[5][3];



    /**
     * Index lists into the cue point arrays for Matrix.drawEdges and Matrix.drawFaces. Every value
     * must stay below the length of the array it is used with.
     */
    private static final short[] faceIndexA = {0x0, 0x1, 0x2, 0x0, 0x2, 0x3, 0x2, 0x4, 0x3};

    private static final short[] faceIndexB = {0x3, 0x0, 0x1, 0x2};

    private static final short[] faceIndexC = {0x2, 0x4, 0x3};


    /**
     * Seven outline points of the cue's back section. The last three are copied from
     * cushionPositions.
     */
    private static int[][] ballVertices = new int[7][3];

    private static final short[] faceIndexD = {0x0, 0x1, 0x5, 0x0, 0x6, 0x1};

    private static final short[] faceIndexE = {0x6, 0x0, 0x1, 0x5};


    /**
     * Half-widths of the cue at four points along it, as fractions of 1.0 applied to shifted:
     * about 0.3, 0.72, 0.89 and 0.9.
     */
    private static final int[] axisOffsets = {0x4CCC, 0xB851, 0xE3D6, 0xE666};


    private static int[] cueFrameTemp = new int[3];
    private static int[] lineStartTemp = new int[3];
    private static int[] lineEndTemp = new int[3];
    private static int[] singlePoint = new int[3];


    /**
     * Two endpoints of a line across the table at y of about -24.19, with x about ±22.79.
     * paintScene draws it.
     */
    private static final int[][] baseEdges = {
            {-1493877, -1585471, 0},
            {1493877, -1585471, 0}
    };

    /**
     * Nine points of a half circle that paintScene draws when PoolGame.isMode0 holds.
     * buildProjectionTable fills them.
     */
    private static int[][] ballTable = new int[9][3];

    /** Projected points of the previous and current outline vertex. */
    private static int[][] boundsPoints = new int[2][4];
    /** Depth values of the previous and current outline vertex. */
    private static int[] buttonHits = new int[2];

    /**
     * Projected x, y and depth of each ball, as written by Matrix.project. particleSpeeds is the
     * draw order and particleCount a bit mask of the balls to draw.
     */
    private static int[][] particleTable = new int[16][4];
    private static int[] particleSpeeds = new int[16];
    private static int particleCount = 0;

    /**
     * Stripe overlay frame for each ball, from packIndex. faceShade holds the classifyOrientation
     * result, passed as the overlay's last draw argument.
     */
    public static int[] faceColor = new int[PoolGame.ballCount];
    public static int[] faceShade = new int[PoolGame.ballCount];
    /**
     * Orientation vector of each ball. randomizeRotations sets it, updateOrientations turns it,
     * and transformPoint combines it with the view basis.
     */
    public static int[][] ballShadowMatrix = new int[PoolGame.ballCount][3];
    /**
     * Transformed orientation from transformPoint, read by the two facing functions.
     */
    private static int[] rowColors = new int[4];

    private static int[] tempCross = new int[3];
    private static int[] tempVector = new int[3];
    /** Axis crossed with a ball's normalised velocity to get its roll axis. */
    public static final int[] axisScale = {0x0, 0x0, 0x10000};

    /**
     * Scratch basis vectors that every transformPoint call overwrites.
     */
    public int[] cueTipOffset = new int[3];
    public int[] crossTemp = new int[3];
    public int[] cueMidOffset = new int[3];

    /** First direction the normalised 2D vector is compared against. */
    public static final int[] basisU = {0x0, 0x10000};
    /**
     * Second direction for the facing tests, (0.7071, -0.7071). A result above 46341 (0.7071)
     * takes the first branch in both functions.
     */
    public static final int[] basisV = {0xB505, -46341};

    /**
     * Normalised 2D vector shared by getFacingIndex and getFacingBand.
     */
    private static int[] projectedVec = new int[2];

    /**
     * Forces paintSprites to project every ball again and to reset and re-sort the draw order.
     * setFrame, startLevel, followCamera and the scroll keys set it.
     */
    public static boolean isDirty = true;
    /**
     * Clip rectangle (x, y, width, height) for the top-down shadows, built from two table points
     * in Geometry.points with a 2-pixel margin.
     */
    private static int[] hitBounds = new int[4];
    /**
     * Current left soft key label. A new label sets canShoot so the label fades again; rightLabel
     * and canAim work the same way for the right key.
     */
    public static String cueName;
    public static String rightLabel;

    public static int leftIconIndex = 0;
    public static int rightIconIndex = 0;
    /**
     * Whether the left label still fades with labelAlpha. paintSoftKeys clears both fade flags
     * when a fade completes.
     */
    public static boolean canShoot = true;
    public static boolean canAim = true;
    /**
     * Soft key fade value 0..65536 from paintSoftKeys. drawScoreBoard also scales the names with
     * it.
     */
    private static int labelAlpha = 65536;


    /**
     * Left speech bubble. bottomInfoBar is the right one and copies its sizes.
     */
    public static TextBlock leftBubble;
    public static TextBlock bottomInfoBar;
    /**
     * Portrait frames for the left and right bubbles.
     */
    public static int frameStart = 0;
    public static int frameEnd = 0;


    /**
     * Whether the left bubble is drawn; isStarted does the same for the right one.
     */
    public static boolean isDemo = false;
    public static boolean isStarted = false;
    /**
     * When set and its flagCount is above 1, arrows are drawn above and below the right bubble.
     */
    public static LevelData matchInfo = null;
    public static Animation bubbleFrame = null;


    public GameFlow() {
        super(false);
        System.out.println("Creating GameLogic");
        Application.collectGarbage();

        // The model is built first, because the asset loading and camera setup below use it.
        scene = new PoolGame();
        Application.collectGarbage();
        System.out.println("Created GameLogic");


        // Each animation file here is opened without its images; load and unload later call load
        // and unload on each file.
        gameAnims = new AnimFile("/game.is.anim", false, false, false);
        cueBall = gameAnims.getAnim("replay");
        ballSpinSprite = gameAnims.getAnim("ballspin");
        ballSprites2[0] = gameAnims.getAnim("topbar");
        ballSprites2[1] = gameAnims.getAnim("bottombar");
        cursorSprite = gameAnims.getAnim("topshadow");
        bubbleSprite = gameAnims.getAnim("bubble");

        font = BaseScreen.gameFont;

        // dialog is assigned twice and keeps the hint font, which leftBubble also uses for its
        // line height below.
        dialog = BaseScreen.smallFont;
        dialog = BaseScreen.hintFont;

        ballAnims = new AnimFile("/balls.is.anim", false, false, false);

        // Builds names such as "ball-white" and "ball-black". The loop runs over ballColorNames,
        // so ballSprites must be at least that long.
        for (int i = 0; i < ballColorNames.length; ++i) {
            GameFlow.ballSprites[i] = ballAnims.getAnim(new StringBuffer().append("ball-").append(GameFlow.ballColorNames[i]).toString());
        }

        fontCache = new AnimFile("/shadow.is.anim", false, false, false);
        ballShadowSprite = fontCache.getAnim("ball-shadow");

        // This is the number of stripe frames; ie. how many stripes there are
        stripeAnims = new AnimFile("/stripes.is.anim", false, false, false);
        int stripeStart;
        int stripeCount;
        int stripeIndex;
        // cameras is sized by the frame count of ball sprite 0, so every scale frame of a ball has
        // an overlay at the same index.
        cameras = new Animation[stripeCount = ballSprites[0].frameCount];
        stripeStart = 0;
        Animation stripe = null;

        // find the first numbered stripe sprite that exists
        while (true) {
            // Names are "ball-stripe-" followed by a two-digit number starting at 01. The search
            // stops at the first name the file has and leaves stripeStart as its offset.
            String name = new StringBuffer().append("ball-stripe-").append(Application.padNumber(stripeStart + 1, 2, '0')).toString();
            if ((stripe = stripeAnims.getAnim(name)) != null) {
                break;
            }

            ++stripeStart;
        }

        // Overlays are then taken in sequence from that first number, one per scale frame.
        stripeIndex = 0;

        // The body of this loop runs once and leaves through the return at its end.
        while (true) {
            while (stripeIndex < stripeCount) {
                String name = new StringBuffer().append("ball-stripe-").append(Application.padNumber(stripeStart + stripeIndex + 1, 2, '0')).toString();
                cameras[stripeIndex] = stripeAnims.getAnim(name);

                ++stripeIndex;
            }

            // Both flags come from the frame count of overlay 0 and change how computeFaceColor
            // maps a ball's orientation to an overlay frame.
            levelComplete = cameras[0].frameCount < 16;
            dirty = cameras[0].frameCount == 8;


            // loadCameras must run before setActiveCamera, which reads the tables it fills. ready
            // is still false here, so the setFrame inside setActiveCamera loads no images yet.
            this.loadCameras();
            this.setActiveCamera(0);

            // ballTable must be filled before paintScene first draws it.
            this.buildProjectionTable();

            // Starts a turn and racks the balls for the level in currentPlayer, which is 0 at this
            // point, before Geometry is set up.
            scene.startTurn(GameFlow.currentPlayer, 2);
            scene.resetRack(GameFlow.currentPlayer);
            Geometry.init();

            // Both menus are built and shown once here; later code only retitles, hides and
            // attaches them.
            this.setupGameMenu();
            this.setupReplayMenu();

            GameFlow.dialogBox = new TextBlock();
            GameFlow.dialogBox.align = 3;
            GameFlow.dialogBox.lineHeight = BaseScreen.hintFont.lineHeight() - GameScreen.toScreenX(1);
            // The text box is centred with a 1/16-screen margin on each side and reaches down to
            // the top of the soft key bar.
            GameFlow.dialogBox.bounds.left = (short) (GameScreen.screenWidth / 8 / 2);
            GameFlow.dialogBox.bounds.width = (short) (GameScreen.screenWidth * 7 / 8);
            GameFlow.dialogBox.bounds.height = (short) (GameScreen.screenHeight - BaseScreen.buttonAnim.frameHeight(0));

            GameFlow.leftBubble = new TextBlock();
            GameFlow.leftBubble.align = 1;
            GameFlow.leftBubble.lineHeight = GameFlow.dialog.lineHeight() - GameScreen.toScreenX(1);
            // The bubbles are 130 scaled units wide and half the screen tall; bottomInfoBar copies
            // leftBubble's sizes.
            GameFlow.leftBubble.bounds.width = (short) GameScreen.toScreenX(130);
            GameFlow.leftBubble.bounds.height = (short) (GameScreen.screenHeight / 2);

            GameFlow.bottomInfoBar = new TextBlock();
            bottomInfoBar.align = 1;
            bottomInfoBar.lineHeight = leftBubble.lineHeight;
            bottomInfoBar.bounds.width = leftBubble.bounds.width;
            bottomInfoBar.bounds.height = leftBubble.bounds.height;
            // From here on setFrame loads images, so the next initView brings in camera 0's
            // pictures.
            this.ready = true;


            return;
        }
    }

    public final void createGameMenu() {

        // Menu texts. controlsEntry's text is changed again by updateMenu to match the tutorial
        // flag.
        gameMenuEntry.child = new TextLabel(GameFlow.font, "GAME MENU");
        controlsEntry.child = new TextLabel(BaseScreen.smallFont, "SHOW CONTROLS");
        backButton.child = new TextLabel(BaseScreen.smallFont, "CONCEDE");
        demoEntry.child = new TextLabel(BaseScreen.smallFont, "SHOW DEMO");
        mainMenuEntry.child = new TextLabel(BaseScreen.smallFont, "MAIN MENU");

        gameMenu.update();

    }

    public final void createReplayMenu() {
        // input is the LAST BREAK entry and newGameButton the SAVE REPLAY entry. attach(Screen,
        // ClipPanel) tells them apart by object, not by text.
        replayEntry.child = new TextLabel(GameFlow.font, "REPLAY MENU");
        lastShotEntry.child = new TextLabel(BaseScreen.smallFont, "LAST SHOT");
        input.child = new TextLabel(BaseScreen.smallFont, "LAST BREAK");
        newGameButton.child = new TextLabel(BaseScreen.smallFont, "SAVE REPLAY");
        optionsMenu.update();
    }

    private void setupGameMenu() {
        // The labels are set before the entries are added. The menu spans the screen width, and
        // layoutGameMenu sizes and centres it vertically.
        this.createGameMenu();
        GameFlow.gameMenu.bounds.width = (short) GameScreen.screenWidth;
        GameFlow.gameMenu.bounds.left = 0;

        GameFlow.gameMenu.add(gameMenuEntry);
        GameFlow.gameMenu.add(controlsEntry);
        GameFlow.gameMenu.add(backButton);
        GameFlow.gameMenu.add(demoEntry);
        GameFlow.gameMenu.add(mainMenuEntry);
        // Selections come back to this object through attach(Screen, ClipPanel).
        GameFlow.gameMenu.controller = this;
        this.layoutGameMenu();
        GameFlow.gameMenu.show();
    }

    /**
     * Recomputes the menu height from zero. An entry marked focused takes no room, so for example
     * 5 entries with 2 focused and a 20-pixel bar give 60.
     * The menu is then centred on that height.
     */
    public final void layoutGameMenu() {
        GameFlow.gameMenu.bounds.height = 0;
        for (int i = 0; i < GameFlow.gameMenu.items.size(); ++i) {
            ClipPanel entry;
            if (!(entry = (ClipPanel) GameFlow.gameMenu.items.elementAt(i)).focused) {
                GameFlow.gameMenu.bounds.height += PoolStarScreen.barImage.frameHeight(0);
            }
        }
        GameFlow.gameMenu.bounds.top = (short) ((GameScreen.screenHeight - GameFlow.gameMenu.bounds.height) / 2);
    }

    private void setupReplayMenu() {
        // Unlike the game menu, the replay menu's height is fixed at four bars.
        this.createReplayMenu();
        GameFlow.optionsMenu.bounds.width = (short) GameScreen.screenWidth;
        GameFlow.optionsMenu.bounds.left = 0;

        GameFlow.optionsMenu.bounds.height = (short) (4 * PoolStarScreen.barImage.frameHeight(0));
        GameFlow.optionsMenu.bounds.top = (short) ((GameScreen.screenHeight - GameFlow.optionsMenu.bounds.height) / 2);
        GameFlow.optionsMenu.add(replayEntry);
        GameFlow.optionsMenu.add(lastShotEntry);
        GameFlow.optionsMenu.add(input);
        GameFlow.optionsMenu.add(newGameButton);
        // Selections come back through attach(Screen, ClipPanel), which checks for optionsMenu.
        GameFlow.optionsMenu.controller = this;
        GameFlow.optionsMenu.show();
    }

    public final void attach(Screen menu) {
        // Records which menu render paints while menuDirty is set.
        activeMenu = (Menu) menu;
    }

    public final void updateMenu() {
        // Label state -1 leaves only the CLOSE key on the right, and onKeyPressed treats that key
        // as closing the menu.
        GameFlow.setSoftKeyLabels(-1);
        // In practice mode the entries are not updated, laid out or attached here; only menuDirty
        // is set below.
        if (PoolGame.mode != 1) {
            TextLabel label;
            // The controls entry is shown only in the aiming states, and its text follows
            // whether the tutorial was seen.
            if (isAiming()) {
                label = (TextLabel) controlsEntry.child;
                if (PoolStarScreen.tutorialSeen) {
                    label.setText("HIDE CONTROLS");
                } else {
                    label.setText("SHOW CONTROLS");
                }
                controlsEntry.focused = false;
            } else {
                controlsEntry.focused = true;
            }

            // A focused entry takes no room in layoutGameMenu and is therefore hidden. The concede
            // entry is hidden when PoolStarScreen.gameMode is 4.
            if (PoolStarScreen.gameMode == 4) {
                backButton.focused = true;
            } else {
                backButton.focused = false;
            }
            // The demo entry shows only in trick shot mode (3), when requireSameTarget is set and
            // the scene is not in state 4.
            demoEntry.focused = PoolGame.mode != 3 || !PoolGame.requireSameTarget || GameFlow.scene.state == 4;
            this.layoutGameMenu();
            GameFlow.gameMenu.show();
            this.attach(GameFlow.gameMenu);
        }
        // Set in every mode, so updateFrame stops play while the menu shows.
        GameFlow.menuDirty = true;
    }

    public final void showReplayMenu() {
        // Opens the replay menu without laying it out again; its height is already fixed.
        GameFlow.menuDirty = true;
        GameFlow.setSoftKeyLabels(-1);
        this.attach(optionsMenu);
    }

    /**
     * Records the end of a frame: statistics, frames won, venue and knockout results and the break
     * high score table, then schedules the match summary state 12. A winner of 0 is the first
     * side. Nothing happens under PoolStarScreen.gameMode 4, and state 6, a replay in progress,
     * skips the statistics.
     */
    public static final void onShotEnded(int winner) {
        if (PoolStarScreen.gameMode != 4) {
            PoolGame.waiting = true;
            PoolGame.lastEvent = winner;
            // The longest run and best break record use turnScore only when player 0 is at the
            // table.
            if (PoolGame.player == 0 && GameFlow.scene.state != 6) {
                setBestStat(0, 4, PoolGame.turnScore);
                updateRecord(PoolGame.turnScore);
            }

            if (GameFlow.scene.state != 6) {
                // Row 0 counters are added into row 1 before row 1's games played and games won
                // columns are counted.
                mergeStats(1, 0);
                addStat(1, 2, 1);
                if (winner == 0) {
                    GameFlow.cuePosition[0]++;
                    addStat(1, 3, 1);
                } else {
                    GameFlow.cuePosition[1]++;
                }
            }

            // A venue table finishes only when one side reaches a majority of activePlayer frames;
            // with activePlayer 3 that is two wins.
            if (GameFlow.venueMatch && VenueScreen.levelLoaded && (GameFlow.cuePosition[0] >= GameFlow.activePlayer / 2 + 1 || GameFlow.cuePosition[1] >= GameFlow.activePlayer / 2 + 1)) {
                VenueScreen.finishTable(winner);
            }

            // Called at every frame end while pauseRequested is set.
            if (GameFlow.pauseRequested) {
                KnockoutCompetition.awardPrize(winner);
            }

            // The break table (table 2) is updated only for playerMode 1 matches in mode 0, and
            // only for a break of at least 2 that beats the table's lowest score.
            if (GameFlow.scene.state != 6 && PoolGame.playerMode == 1 && PoolGame.mode == 0) {
                int slot = GameApp.hiScores.lowestScoreIndex(2);
                int lowest = GameApp.hiScores.lowestScore(2);
                if (GameFlow.bestBreakTotal > lowest && GameFlow.bestBreakTotal >= 2) {
                    Vector saved = new Vector();
                    // saveReplay stores currentBreaks, so the best break is swapped into it for
                    // the save and the current break is put back afterwards.
                    copyVector(GameFlow.currentBreaks, saved);
                    copyVector(GameFlow.bestBreaks, GameFlow.currentBreaks);
                    int result;
                    // A result of 1 from saveReplay leaves the score table unchanged. The replay
                    // slot is 5 plus the index of the lowest score.
                    if ((result = GameApp.saveReplay("BREAK", 5 + slot)) != 1) {
                        GameApp.hiScores.setScore(2, slot, GameFlow.bestBreakTotal);
                        GameApp.hiScores.setName(2, slot, LevelTable.shortNames[PoolGame.level]);
                    }
                    copyVector(saved, GameFlow.currentBreaks);
                }
            }

            // Scheduled through setNextState, so the summary appears after the fade-out.
            setNextState(12);
        }
    }


    /**
     * Handles a chosen menu entry, finding the menu and the entry by identity. Every choice except
     * MAIN MENU clears menuDirty and so closes the menu.
     */
    public final void attach(Screen screen, ClipPanel item) {
        if (screen == gameMenu) {
            if (item == mainMenuEntry) {
                // Progress is saved only when a mode is selected. waiting marks the game as over,
                // which makes isInPlay false.
                if (PoolStarScreen.selectedMode != -1) {
                    GameApp.saveProgress();
                    PoolGame.waiting = true;
                }
                GameApp.showMenu();
            }
            if (item == backButton) {
                // Concedes the frame for side 0.
                scene.concede(0);
                menuDirty = false;
            }
            if (item == controlsEntry) {
                // Toggles the help. Turning it on resets stateTime, so the hint and the highlight
                // show for their full time.
                PoolStarScreen.tutorialSeen = !PoolStarScreen.tutorialSeen;
                if (PoolStarScreen.tutorialSeen) {
                    showAimHelp();
                    scene.stateTime = 0;
                }
                menuDirty = false;
            }
            if (item == demoEntry) {
                // Plays the level's demonstration.
                restoreReplay();
                menuDirty = false;
            }
        }
        if (screen == optionsMenu) {
            if (item == lastShotEntry) {
                // LAST SHOT plays only the last saved shot, while LAST BREAK plays from the first
                // shot of the break.
                playLast();
                menuDirty = false;
            }
            if (item == input) {
                playFirst();
                menuDirty = false;
            }
            if (item == newGameButton) {
                BaseScreen.saveMode = true;
                GameApp.showDialog(PoolStarScreen.replaySlotsMenu);
                menuDirty = false;
            }
        }
        // Restores the current state's soft key labels whenever the menu was closed.
        if (!menuDirty) {
            setSoftKeyLabels(scene.state);
        }
    }

    public static final void restoreReplay() {
        // Shows the level's title and rules, loads the level's replay file and puts its first
        // state on the table. It then switches to state 11, where fire calls resolveTurn to start
        // the playback.
        dialogBox.clear();
        dialogBox.append(font, getTitle(currentPlayer));
        dialogBox.append(BaseScreen.hintFont, new StringBuffer().append("\n\n").append(getSubtitle(currentPlayer)).toString());
        dialogBox.show();
        // currentPlayer is kept across the file load and the state load and then written back.
        int i = currentPlayer;
        GameApp.loadReplayFile(getReplayPath(PoolGame.mode, currentPlayer));
        // The file must hold at least one shot, since element 0 is read at once.
        replayBuffer = (byte[])((byte[])currentBreaks.elementAt(0));
        scene.loadState(replayBuffer);
        currentPlayer = i;
        PoolGame.phase = 0;
        scene.setState(0xb);
    }

    /**
     * Leaves the match screen after a finished match or replay, choosing where to go by mode. It
     * does nothing unless GameApp.state is 2.
     */
    public static final void routeAfterShot() {
        if (GameApp.state != 0x2) {
            return;
        }

        // After a replay in gameMode 4 it switches back to GameApp state 1 and tells the main
        // screen which screen is current.
        if (PoolStarScreen.gameMode == 0x4) {
            PoolGame.waiting = true;
            GameApp.switchState(0x1);
            PoolStarScreen.instance.onScreenChanged(BaseScreen.currentScreen);
            return;
        }

        levelUnlocked = false;
        // Only a match won by side 0 can unlock a level.
        if (cuePosition[0] >= activePlayer / 2 + 1) {
            int levelIdx = LevelTable.indexOfMode(PoolGame.level);
            int nextIdx = -1;
            // Career mode 0 unlocks the next level unless this is the last one. Mode 1 passes the
            // same level when its index is less than 4 above bestScores[0].
            if (PoolStarScreen.gameMode == 0x0 && levelIdx < LevelTable.modeIds.length - 1) {
                nextIdx = levelIdx + 1;
            } else {
                int offset;
                if (PoolStarScreen.gameMode == 0x1 && (offset = levelIdx - PoolStarScreen.bestScores[0]) < 0x4) {
                    nextIdx = levelIdx;
                }
            }
            // A true result from updateBestScore marks a new unlock and selects that level.
            if (nextIdx != -1 && PoolStarScreen.updateBestScore(0x0, nextIdx)) {
                // Case 0 below reports the unlock.
                levelUnlocked = true;
                LevelTable.selectedMode = LevelTable.modeIds[nextIdx];
                LevelTable.modeIndex = nextIdx;
            }
        }

        // A venue match adds statistics row 1 into row 2 and moves to GameApp state 3.
        if (venueMatch) {
            mergeStats(0x2, 0x1);
            GameApp.switchState(0x3);
            return;
        }

        if (pauseRequested) {
            GameApp.showDialog(PoolStarScreen.hustleScreen);
            return;
        }

        // Modes other than 0 and 2 go straight to the menu. The save is deleted only for modes 0
        // and 2.
        if (PoolStarScreen.gameMode != 0x0 && PoolStarScreen.gameMode != 0x2) {
            GameApp.showMenu();
            return;
        }

        GameApp.deleteSave(PoolStarScreen.selectedMode);
        // Mode 0 shows the unlock message, or returns to the menu that fits the player mode.
        // Challenge modes 2 and 3 return to their selection menu.
        switch (PoolGame.mode) {
            case 0x0:
                if (levelUnlocked) {
                    GameApp.showMenu();
                    PoolStarScreen.instance.showPrompt(new StringBuffer().append("WELL DONE!\n\nYOU HAVE UNLOCKED\n").append(LevelTable.fullNames[LevelTable.selectedMode]).toString(), 0x13, -0x1, true);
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
        // Clears the cached camera and image indices so the next setActiveCamera and setFrame
        // rebuild and reload. Then it loads the view and the four animation files. An error is
        // printed and the remaining loads are skipped.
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
            // Drops the images and unloads the four animation files. An error is printed and the
            // rest is skipped.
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
            // Loads camera 0's images, then lays out and shows the game menu again.
            setFrame(0);
            layoutGameMenu();
            gameMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Image getImage(int index) {
        // Levels from 7 on use the bgc backdrops.
        if (lastShotIndex >= 0x7) {
            return AnimFile.loadImage(bgcPaths[index]);
        }
        return AnimFile.loadImage(bgPaths[index]);
    }

    public final Image getFileImage(int index) {
        // Table images are PNG files named after the camera record.
        return AnimFile.loadImage(new StringBuffer().append(camPaths[index]).append(".png").toString());
    }

    public final void setFrame(int index) {
        // Loads images only when the camera changes and the screen is ready. bin is the camera's
        // record, which several cameras share, so moving between cameras of one bin reuses the
        // loaded images.
        if (frameIndex != index && ready) {
            isDirty = true;
            int zero = 0;
            int bin;
            if (lastShotIndex >= 0x7) {
                bin = cameraBinIds[index];
            } else {
                bin = cameraBinIds[index];
            }
            // The old backdrop reference is dropped before the table image loads, so it is not
            // held while the new pictures load.
            if (aimAngle != bin) {
                backgroundImage = null;
            }
            // The table image follows the camera's bin, and cueOffset records which bin is loaded.
            if (cueOffset != cameraBinIds[index]) {
                background = null;
                background = getFileImage(cameraBinIds[index]);
                cueOffset = cameraBinIds[index];
            }
            if (aimAngle != bin) {
                backgroundImage = getImage(bin);
                aimAngle = bin;
            }
            if (background != null) {
                cueBallY = background.getHeight();
                cueBallX = backgroundImage != null ? backgroundImage.getHeight() : 0;
                // Camera 0 also sets the scroll range. A 400-pixel table image with the bar at 280
                // and a 320-pixel screen gives frameX 60 and dragOffsetY 20.
                if (index == 0x0) {
                    frameYOffset = PoolStarScreen.barY;
                    frameX = (cueBallY - frameYOffset) / 2;
                    dragOffsetY = (GameScreen.screenHeight - frameYOffset) / 2;
                }
            } else {
                cueBallY = 0;
            }
            frameIndex = index;
            // The next frame runs with zero time, so the loading pause does not make anything
            // jump.
            frameCounter2 = 0x1;
        }
    }

    public final void releaseImages() {
        // Setting the indices to -1 makes the next setFrame reload both images.
        frameIndex = -1;
        cueOffset = -1;
        aimAngle = -1;
        backgroundImage = null;
        background = null;
        Application.collectGarbage();
    }


    // --- Turn flow ---

    public static final void setTurnCount(int count) {
        // Starting a new match length also zeroes frames won. activePlayer then holds the number
        // of frames.
        resetScores();
        activePlayer = count;
    }

    public static final void resetScores() {
        cuePosition[0] = 0;
        cuePosition[1] = 0;
    }

    public static final void resetPhysics() {
        // Each level starts from a slightly different aim angle, drawn from 60 to 68.
        cueAngle = PoolGame.randomInRange(60, 68);
        // Spin goes back to none and power to half.
        aimX = 0;
        aimY = 0;
        power = 32768;
    }

    public final void startLevel(int level) {
        // Prepares a new frame of the current level. It clears the break history, returns to
        // camera 0, resets aim and counters and the model's turn, and gives every ball a new
        // random orientation.
        lastShotIndex = level;
        menuDirty = false;
        dialogClosing = false;
        isDirty = true;
        currentBreaks.removeAllElements();
        bestBreakTotal = 0;
        resetPhysics();
        // -1 makes the next paint rebuild the camera even though it is still camera 0.
        activeIndex = -1;
        ballsRemaining = 0;
        // The side camera to return to from the top-down view starts at 1.
        currentRack = 1;
        consecutiveFouls = 0;
        scene.resetTurn();
        randomizeRotations();
        updatePlayerNames();
        Application.collectGarbage();
    }

    public final void updateMusic() {
        // Options group 0 is reset. Then, when spareValue is 0, flag 1 is set and flag 0 cleared;
        // otherwise only flag 1 is cleared.
        if (PoolStarScreen.spareValue == 0) {
            Options.reset(0);
            Options.setFlag(0, false);
            Options.setFlag(1, true);
            return;
        }
        Options.reset(0);
        Options.setFlag(1, false);
    }

    public static final boolean isInPlay() {
        // True while a level has been started and the game is not waiting at its end.
        if (!PoolGame.waiting && lastShotIndex != -1) {
            return true;
        }
        return false;
    }

    public static final void setNextState(int next) {
        // Ignores a repeated request: a fade-out already pending to the same target, or no
        // fade-out pending and the scene already in that state. Otherwise it stores the target and
        // starts a fade-out. The clock is not reset, so a request during a fade-in continues from
        // the current progress.
        if (gameMode == 0x2 && lastBallHit == next) {
            return;
        }
        if (gameMode != 0x2 && scene.state == next) {
            return;
        }
        // A second request with a different target during a fade-out replaces the first one.
        lastBallHit = next;
        gameMode = 0x2;
    }

    public final void updateAim() {
        if (gameMode != 0) {
            // Advance the transition clock, clamped to 16384
            currentIndex = currentIndex + Application.frameDelta < 0 ? 0 : currentIndex + Application.frameDelta > 16384 ? 16384 : currentIndex + Application.frameDelta;
            if (gameMode == 0x1) {
                // Fade-in: progress rises from 0 to 65536.
                bonusPoints = ((currentIndex ^ 262144) & 134217728) != 0 ? -(int)(-currentIndex * 262144L >> 16) : (int)(currentIndex * 262144L >> 16);
            } else {
                // Fade-out: progress falls from 65536 to 0.
                bonusPoints = 65536 - (((currentIndex ^ 262144) & 134217728) != 0 ? -(int)(-currentIndex * 262144L >> 16) : (int)(currentIndex * 262144L >> 16));
            }
            if (currentIndex >= 16384) {
                currentIndex = 0;
                // At the end of a fade-out the scene switches to the stored target. gameMode is
                // not cleared on this path; changeState is where it is set to 1 and the clock
                // restarts.
                if (gameMode == 0x2) {
                    scene.setState(lastBallHit);
                    return;
                }
                // End of a fade-in: input and physics resume.
                gameMode = 0;
                return;
            }
        } else {
            // No transition: every HUD item stays fully in place.
            bonusPoints = 65536;
        }
    }

    public static final void changeState(int state) {
        // Clears fire (bit 16) so the press that changed the state does not act again in the new
        // one. This happens only while GameApp.state is 2.
        if (GameApp.state == 0x2) {
            GameScreen.keyState &= -17;
        }
        // Every state starts a fade-in from 0.
        currentIndex = 0;
        gameMode = 0x1;
        bonusPoints = 0;
        switch (state) {
            case 0:
                // State 0 starts a turn. It resets the next-ball panel, spin, power and guide,
                // sets the fastest aim speed, and clears the key counters used to trigger the
                // help.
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
                // A player who shot from the top-down view keeps that view. Otherwise the side
                // camera nearest the cue ball among 1..13 is chosen and view mode 1 is set.
                if (firstShot && !PoolGame.computerTurn) {
                    ballsRemaining = 0;
                    consecutiveFouls = 0;
                    break;
                }
                ballsRemaining = findNearestPocket(PoolGame.ballPos[0], 1, 14);
                consecutiveFouls = 1;
                break;
            case 1:
                // Entering aiming from state 0 picks the camera by the same rule.
                if (scene.prevState == 0) {
                    if (firstShot && !PoolGame.computerTurn) {
                        ballsRemaining = 0;
                    } else {
                        ballsRemaining = findNearestPocket(PoolGame.ballPos[0], 1, 14);
                    }
                }
                shotPending = false;
                break;
            case 4:
                if (!PoolGame.computerTurn) {
                    // Only the human's shots record whether they were taken from the top-down
                    // view.
                    firstShot = ballsRemaining == 0;
                }
                // The help is turned off once a shot is taken.
                PoolStarScreen.tutorialSeen = false;
                break;
            case 5:
                // An illegal break shows the break rule for the game. Straight pool (currentPlayer
                // 3) uses the version about the nominated ball.
                if (PoolGame.foul == 0x5) {
                    dialogBox.clear();
                    String text = currentPlayer == 0x3 ? "YOU MUST POT THE NOMINATED BALL OR CAUSE 2 BALLS AND THE CUE BALL TO HIT A CUSHION" : "YOU MUST POT A BALL OR CAUSE 4 BALLS TO HIT A CUSHION";
                    dialogBox.append(BaseScreen.hintFont, new StringBuffer().append("\n\n\n").append(text).toString());
                    dialogBox.show();
                }
                break;
            case 10:
                // Placement (state 10) saves the position first, so a restore goes back to before
                // the ball moved.
                replayBuffer = null;
                replayBuffer = scene.saveState();
                break;
            case 15:
                // Commentary: unless gameOver2 is set, a firstPlayerId other than 1 shows an
                // opponent looked up by name, otherwise the current level's opponent. The bubbles
                // are then set up and the commentary text shown.
                int opponent = !gameOver2 && firstPlayerId != 0x1 ? LevelTable.indexOfPlayer("FREDDIE") : PoolGame.level;
                int playerCount = gameOver2 ? 0x1 : firstPlayerId;
                initMatch(null, LevelTable.portraitComposite, bubbleSprite, playerCount, opponent, 0x0, 0x0);
                showLeftPrompt(commentary, playerCount, opponent);
            default:
                break;
        }
        // With the help on, every state shows its hint on entry.
        if (PoolStarScreen.tutorialSeen) {
            showAimHelp();
        }
        setSoftKeyLabels(state);
        updateStatusText();
    }

    private boolean isOnScreen(int index) {
        // Projects the ball with the current camera and tests it against the screen, with 32
        // pixels kept free at each side and the full height allowed.
        Matrix.project(cueBallPos, PoolGame.ballPos[index]);
        int x = cueBallPos[0] < 0 ? -(-cueBallPos[0] >> 16) : cueBallPos[0] >> 16;
        int y = cueBallPos[1] < 0 ? -(-cueBallPos[1] >> 16) : cueBallPos[1] >> 16;
        if (x > 32 && x < GameScreen.screenWidth - 32 && y > 0 && y < GameScreen.screenHeight) {
            return true;
        }
        return false;
    }

    private boolean isNearPocket(int camera, int ball) {
        // Tests whether a ball lies in a cone around the camera's row-2 axis, seen from the
        // camera's position in row 3.
        pathBuffer[0] = PoolGame.ballPos[ball][0] - cameraMatrices[camera][3][0];
        pathBuffer[1] = PoolGame.ballPos[ball][1] - cameraMatrices[camera][3][1];
        pathBuffer[2] = PoolGame.ballPos[ball][2] - cameraMatrices[camera][3][2];
        Vec2Math.normalize(pathBuffer, pathBuffer);
        // Fixed-point dot product of the direction to the ball with the camera's axis
        int dist;
        // The dot product of the direction to the ball and the axis goes through BitUtil.asin.
        // 4194304 minus that result must be below 1572864.
        if ((dist = 4194304 - BitUtil.asin((((pathBuffer[0] ^ cameraMatrices[camera][2][0]) & 134217728) != 0 ? -(int)((long)(-pathBuffer[0]) * cameraMatrices[camera][2][0] >> 16) : (int)((long)pathBuffer[0] * cameraMatrices[camera][2][0] >> 16)) + (((pathBuffer[1] ^ cameraMatrices[camera][2][1]) & 134217728) != 0 ? -(int)((long)(-pathBuffer[1]) * cameraMatrices[camera][2][1] >> 16) : (int)((long)pathBuffer[1] * cameraMatrices[camera][2][1] >> 16)) + (((pathBuffer[2] ^ cameraMatrices[camera][2][2]) & 134217728) != 0 ? -(int)((long)(-pathBuffer[2]) * cameraMatrices[camera][2][2] >> 16) : (int)((long)pathBuffer[2] * cameraMatrices[camera][2][2] >> 16)))) < 1572864) {
            return true;
        }
        return false;
    }

    /**
     * Picks a fallback side camera from where the ball is and the axis it moves along most.
     */
    private int getPocketIndex(int ball) {
        int[] pos = PoolGame.ballPos[ball];
        int[] vel;
        // Moving mostly along x, the camera comes from the ball's x side and one of four y bands
        // split at about ±48.38 and 0. For example, x -1.0 and y -50.0 give camera 14.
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
        // Moving mostly along y, the result is camera 1 for negative y and camera 8 otherwise.
        if (pos[1] < 0) return 1;
        return 8;
    }

    /**
     * Scores each camera of the group's pair by how many of the ball and the cue ball it sees, 0
     * to 2. The first camera with the top score wins, and 0, the top-down view, is returned when
     * neither camera sees either ball.
     */
    private int findBestPocket(int ball, int group) {
        int length = cushionSegments[group].length;
        int bestScore = 0;
        int bestPocket = -1;
        for (int k = 0; k < length; k++) {
            int candidate = cushionSegments[group][k];
            int extra = 0;
            int nearBall;
            int score;
            if ((score = (nearBall = 0 + (isNearPocket(candidate, ball) ? 1 : 0)) + (isNearPocket(candidate, 0) ? 1 : 0)) > bestScore) {
                bestPocket = candidate;
                bestScore = score;
            }
        }
        if (bestPocket == -1) return 0;
        return bestPocket;
    }

    /**
     * When the ball is heading for a pocket within 5.0 (327680), one of that pocket's cameras is
     * used. Otherwise getPocketIndex gives the fallback.
     */
    private int chooseShot(int ball) {
        int pocketGroup;
        if ((pocketGroup = PoolGame.findPocketForBall(ball, 327680)) != -1) {
            int best;
            return best = findBestPocket(ball, pocketGroup);
        }
        return getPocketIndex(ball);
    }
    // --- Replay ---

    public static final void copyVector(Vector src, Vector dst) {
        // Copies element references, so dst shares the byte arrays with src. With a null argument
        // nothing changes.
        if (src != null && dst != null) {
            dst.removeAllElements();
            for (int i = 0; i < src.size(); i++) {
                dst.addElement(src.elementAt(i));
            }
            return;
        }
    }

    public static final void updateRecord(int total) {
        // Only a strictly higher total replaces the record and its break.
        if (total > bestBreakTotal) {
            bestBreakTotal = total;
            copyVector(currentBreaks, bestBreaks);
        }
    }

    public static final void pushReplay() {
        // The first shot of a break (frameCount 0) starts a new list. Each shot then adds the
        // state saved before it.
        if (PoolGame.frameCount == 0) {
            currentBreaks.removeAllElements();
        }
        latestReplay = scene.saveState();
        currentBreaks.addElement(latestReplay);
    }



    public static final byte[] serializeReplays() {
        // The layout is one count byte, then for each state a length byte followed by its bytes.
        // Two states of 30 and 40 bytes give 1 + 31 + 41 = 73 bytes.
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
            // The count and the lengths are stored in one byte each and read back with & 0xff, so
            // only up to 255 states of up to 255 bytes each come back intact.
            out[pos] = (byte)chunk.length;
            pos++;
            System.arraycopy(chunk, 0, out, pos, chunk.length);
            pos += chunk.length;
        }
        return out;
    }

    public static final void readReplays(DataInputStream stream) {
        // The list is cleared first. A read error ends the loop and keeps the states read so far.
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
        // Trick shots return to the challenge start after the replay, and other modes return to
        // the position at this moment. Playback starts at the first shot.
        if (PoolGame.mode == 0x3) {
            playBuffer = replayBuffer;
        } else {
            playBuffer = scene.saveState();
        }
        PoolGame.frameCount = 0;
        playNextFrame();
    }

    public static final void playLast() {
        // Same as playFirst, but only the last saved shot is played.
        if (PoolGame.mode == 0x3) {
            playBuffer = replayBuffer;
        } else {
            playBuffer = scene.saveState();
        }
        PoolGame.frameCount = currentBreaks.size() - 1;
        playNextFrame();
    }

    public static final boolean playNextFrame() {
        // Loads the next saved shot and strikes it with the current cueTable, power and spin in
        // replay state 6. It returns false once every shot has been played.
        if (PoolGame.frameCount < currentBreaks.size()) {
            scene.loadState((byte[])((byte[])currentBreaks.elementAt(PoolGame.frameCount)));
            // resolveSegment reads the direction before it writes the point into the same array.
            aimPoint[0] = -cueTable[0];
            aimPoint[1] = -cueTable[1];
            Geometry.resolveSegment(aimPoint, PoolGame.ballPos[0], aimPoint);
            // Chooses the coordinate to push out: x when the point is inside the cushion line in
            // y, y otherwise. 0x180000 is 24.0.
            int axis = (aimPoint[1] < 0 ? -aimPoint[1] : aimPoint[1]) < Geometry.CUSHION_Y - 16 ? 0 : 1;
            aimPoint[axis] += aimPoint[axis] < 0 ? -0x180000 : 0x180000;
            Geometry.sub(aimPoint, PoolGame.ballPos[0], aimPoint);
            scene.setState(0x6);
            // The sound depends on whether the replayed power is above 0.5.
            PoolGame.pendingSound = power > 32768 ? 0x1 : 0x3;
            // In gameMode 4 the first shot resets the turn score.
            if (PoolGame.frameCount == 0 && PoolStarScreen.gameMode == 0x4) {
                PoolGame.turnScore = 0;
            }
            scene.applyForce(cueTable, power, aimX, aimY);
            // Counts the shot, so the next call plays the one after it.
            PoolGame.frameCount++;
            return true;
        }
        return false;
    }

    public static final void tickReplay() {
        // Ends a replay and puts back playBuffer. Trick and talent challenges in phase 0 are left
        // running. A finished match (waiting) goes to the summary, otherwise to the outcome state
        // 5.
        if ((PoolGame.mode != 0x3 && PoolGame.mode != 0x4) || PoolGame.phase != 0) {
            if (playBuffer != null) {
                if (PoolGame.waiting) {
                    setNextState(0xc);
                } else {
                    scene.setState(5);
                }
                scene.loadState(playBuffer);
            }
            // In gameMode 4 the replay screen is left as well.
            if (PoolStarScreen.gameMode == 0x4) {
                routeAfterShot();
            }
            return;
        }
    }


    public static final void restartReplay() {
        // Clears the turn score before playing the break from its first shot.
        PoolGame.turnScore = 0;
        playFrom(0);
    }

    public static final void playFrom(int frame) {
        // Closes the menu and forces the camera to rebuild before playback starts at the given
        // shot.
        menuDirty = false;
        activeIndex = -1;
        PoolGame.frameCount = frame;
        playNextFrame();
    }

    public static final String getReplayPath(int mode, int index) {
        // Mode 3 with index 1 gives "/trick_zigzag.replay". Modes with one empty key give names
        // such as "/practice_.replay".
        return new StringBuffer().append("/").append(challengeNames[mode])
                       .append("_").append(gameKeys[mode][index]).append(".replay")
                       .toString();
    }

    public static final String getTitle(int index) {
        // The index is clamped into the row; in mode 2 an index of 9 gives "NINE BALL OR BUST".
        int clamped = index < 0 ? 0 :
            index > gameTitles[PoolGame.mode].length - 1 ? gameTitles[PoolGame.mode].length - 1 : index;
        return gameTitles[PoolGame.mode][clamped].toUpperCase();
    }

    public static final String getSubtitle(int index) {
        // Same clamping, applied to gameRules.
        int clamped = index < 0 ? 0 :
            index > gameRules[PoolGame.mode].length - 1 ? gameRules[PoolGame.mode].length - 1 : index;
        return gameRules[PoolGame.mode][clamped].toUpperCase();
    }

    public static final int getLevelCount(int mode) {
        // Number of levels in a mode, taken as the length of its gameKeys row.
        return gameKeys[mode].length;
    }

    /**
     * Sets up a level of the current mode. Challenge modes 2, 3 and 4 load their replay file, load
     * its first state and show the title and rules in state 11; match mode 0 racks the game
     * instead.
     */
    public static final void selectLevel(int level) {
        message = "";
        currentPlayer = level;
        if (PoolGame.mode == 0x3 || PoolGame.mode == 0x4 || PoolGame.mode == 0x2) {
            GameApp.loadReplayFile(getReplayPath(PoolGame.mode, level));
        }
        if (PoolGame.mode == 0x0) {
            scene.startTurn(currentPlayer, 0x2);
            scene.resetRack(currentPlayer);
            // Killer pool (4) first asks for the number of players in state 17.
            if (currentPlayer == 0x4) {
                scene.setState(0x11);
            }
        }
        if (PoolGame.mode == 0x3 || PoolGame.mode == 0x4) {
            // Trick and talent start from the file's first state, kept in replayBuffer for
            // retries.
            replayBuffer = (byte[])((byte[])currentBreaks.elementAt(0));
            scene.loadState(replayBuffer);
            // Without requireSameTarget the player shoots at once (phase 1). With it the side-1
            // demonstration plays first (phase 0).
            if (!PoolGame.requireSameTarget) {
                PoolGame.player = 0;
                PoolGame.savedE = ballWeights[level];
                PoolGame.savedD = 0;
            } else {
                PoolGame.player = 1;
                PoolGame.savedE = 0;
            }
            PoolGame.phase = PoolGame.requireSameTarget ? 0 : 1;
            // Five attempts are given in talent mode, and in trick mode outside
            // PoolStarScreen.gameMode 1.
            if (PoolGame.mode == 0x4 || PoolStarScreen.gameMode != 0x1) {
                PoolGame.countdown = 0x5;
            }
            if (PoolGame.mode == 0x4) {
                // Talent levels also set how close to the saved cue position the cue ball must
                // stop.
                PoolGame.aimRadius = talentRadii[level];
            }
            currentPlayer = level;
        }
        if (PoolGame.mode == 0x2) {
            // Time challenges start from the first state, with the clock at the level's limit and
            // fresh aim values.
            scene.loadState((byte[])((byte[])currentBreaks.elementAt(0)));
            PoolGame.player = 0;
            PoolGame.idleTimer = gameTimeLimits[level];
            resetPhysics();
        }
        if (PoolGame.mode == 0x3 || PoolGame.mode == 0x4 || PoolGame.mode == 0x2) {
            dialogBox.clear();
            dialogBox.append(font, getTitle(level));
            dialogBox.append(BaseScreen.hintFont, new StringBuffer().append("\n\n").append(getSubtitle(level)).toString());
            dialogBox.show();
            scene.setState(0xb);
        }
        // Clears the per-match statistics row.
        clearStats(1);
    }

	public static final boolean isAiming() {
		// The states in which the aiming keys, the help text and the controls entry apply.
		return GameFlow.scene.state == 1 ||
			   GameFlow.scene.state == 2 ||
			   GameFlow.scene.state == 3 ||
			   GameFlow.scene.state == 8 ||
			   GameFlow.scene.state == 10;
	}
	public static final void showAimHelp() {
		// Writes the hint for the current state into dialogBox. State 8's hint depends on whether
		// the top-down view is active.
		if (isAiming()) {
			GameFlow.dialogBox.clear();
			switch (GameFlow.scene.state) {
			case 1:
				GameFlow.dialogBox.append(BaseScreen.hintFont, "UP,DOWN OR 2,8 TO CHANGE AIM SPEED\n\nLEFT,RIGHT OR 4,6 TO AIM");
				break;
			case 2:
				GameFlow.dialogBox.append(BaseScreen.hintFont, "JOYSTICK OR 2,4,6,8 TO CHANGE BALL SPIN");
				break;
			case 3:
				GameFlow.dialogBox.append(BaseScreen.hintFont, "UP,DOWN OR 2,8 TO CHANGE POWER");
				break;
			case 8:
				if (GameFlow.ballsRemaining == 0) {
					GameFlow.dialogBox.append(BaseScreen.hintFont, "LEFT,RIGHT OR 4,6 TO SCROLL TABLE\n\nDOWN OR 8 FOR SIDE CAMERA");
				} else {
					GameFlow.dialogBox.append(BaseScreen.hintFont, "LEFT,RIGHT OR 4,6 TO CHANGE SIDE CAMERA\n\nUP OR 2 TO CHANGE TO TOPDOWN CAMERA\n\nDOWN OR 8 FOR POCKET YOU'RE AIMING AT");
				}
				break;
			case 10:
				GameFlow.dialogBox.append(BaseScreen.hintFont, "JOYSTICK OR 2,4,6,8 TO MOVE BALL\n\n5 OR FIRE TO PLACE BALL");
				break;
			}
			GameFlow.dialogBox.show();
		}
	}
	public static final void resolveTurn() {
		// Runs on fire in state 11. With requireSameTarget the demonstration replays from the
		// start; otherwise commentary 6 is tried and play moves to aiming.
		if (PoolGame.mode == 3 || PoolGame.mode == 4) {
			if (PoolGame.requireSameTarget) {
				// currentPlayer is kept across the replay start and written back.
				int savePlayer = currentPlayer;
				GameFlow.playFrom(0);
				currentPlayer = savePlayer;
			} else {
				GameFlow.setCommentaryFor(6);
				if (GameFlow.hasCommentary()) {
					activeIndex2 = 1;
					GameFlow.setNextState(15);
				} else {
					GameFlow.setNextState(1);
				}
			}
		}
		if (PoolGame.mode == 2) GameFlow.setNextState(1);
		GameFlow.dialogBox.clear();
	}
	public static final void startTimeout() {
		frameTimer = 2000;
		isGameStarted = true;
	}
	public final void followCamera(int[] target) {
		cueFrameTemp[0] = target[0];
		cueFrameTemp[1] = target[1];
		cueFrameTemp[2] = 81920;
		Matrix.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		Matrix.project(boundsPoints[0], cueFrameTemp);
		int yProj = (boundsPoints[0][1] < 0 ? -(-boundsPoints[0][1] >> 16) : boundsPoints[0][1] >> 16) - GameFlow.frameYOffset / 2;
		int rawPan = -4 * GameFlow.frameX * yProj / GameFlow.frameYOffset;
		int clampedPan = ((rawPan < -GameFlow.frameX) ? -GameFlow.frameX : ((rawPan > GameFlow.frameX) ? GameFlow.frameX : rawPan));
		int targetY = clampedPan - (GameScreen.screenHeight - GameFlow.frameYOffset) / 2;
		if (targetY != GameFlow.baseY) {
			// Step the view toward the target offset, at least 75 steps per unit of frame time
			int localBaseY;
			if ((localBaseY = GameFlow.baseY - targetY) < 0) localBaseY = -localBaseY;
			localBaseY *= 3;
			if ((localBaseY = localBaseY < 75 ? 75 : localBaseY) < 0) localBaseY = -(-localBaseY << 16); else localBaseY <<= 16;
			// Scales the 16.16 step count by frameDelta and rounds toward zero. With a gap of 10,
			// 3*10 = 30 is raised to 75. At frameDelta 65536 that gives 75 one-pixel steps, and at
			// 32768 it gives 37. The loop below stops moving once baseY reaches targetY, so a
			// large count never overshoots.
			if (((localBaseY ^ Application.frameDelta) & 134217728) != 0) localBaseY = -((int)((long) -localBaseY * Application.frameDelta >> 16)); else localBaseY = (int)((long) localBaseY * Application.frameDelta >> 16);
			if (localBaseY < 0) localBaseY = -(-localBaseY >> 16); else localBaseY >>= 16;
			for (int i = 0; i < localBaseY; i++) if (targetY < GameFlow.baseY) {
				GameFlow.baseY--;
			} else if (targetY > GameFlow.baseY) {
				GameFlow.baseY++;
			}
		}
		Matrix.setViewport(0, GameFlow.baseY, GameScreen.screenWidth, GameScreen.screenHeight);
		GameFlow.isDirty = true;
	}
	public final void updateCameraView() {
		if (GameFlow.ballsRemaining == 0) {
			try {
				if (PoolGame.mode == 1) {
					followCamera(PoolGame.ballPos[GameFlow.ballsRemaining2]);
				} else if (GameFlow.scene.state == 13) followCamera(PoolGame.ballPos[PoolGame.targetBall]);
				else if (GameFlow.scene.state == 14) {
					followCamera(Geometry.pocketPositions[PoolGame.targetHit]);
				} else if (GameFlow.scene.state < 4) {
					if (GameFlow.shotPending) {
						computeDirection(GameFlow.ballXs, GameFlow.ballYs);
						if (GameFlow.axisFlag > 0) {
							GameFlow.ballXs[1] = GameFlow.ballXs[1] < PoolGame.ballPos[GameFlow.axisFlag][1] - 1687384 ? PoolGame.ballPos[GameFlow.axisFlag][1] - 1687384 : GameFlow.ballXs[1] > PoolGame.ballPos[GameFlow.axisFlag][1] + 1687384 ? PoolGame.ballPos[GameFlow.axisFlag][1] + 1687384 : GameFlow.ballXs[1];
						}
						
						followCamera(GameFlow.ballXs);
					}
				} else if (GameFlow.scene.state != 8) {
					int ball = GameFlow.scene.findBestTarget();
					followCamera(PoolGame.ballPos[ball]);
				}
			} catch (Exception ex) {
				GameFlow.baseY = 0;
				GameFlow.isDirty = true;
				ex.printStackTrace();
				return;
			}
		}
	}
	public final void updateFrame() {
		if (Application.paused) return;
		if (GameFlow.frameCounter2 > 0) {
			Application.frameTime = 0;
			Application.frameDelta = 0;
			GameFlow.frameCounter2--;
		}
		this.updateAim();
		if (GameFlow.menuDirty) return;
		this.elapsedMs += Application.frameTime;
		if (this.elapsedMs > this.timeoutMs) {
			GameFlow.aimGuideVisible = !GameFlow.aimGuideVisible;
			this.elapsedMs -= this.timeoutMs;
		}
		GameFlow.frameTimer -= Application.frameTime;
		int stepScale = Application.frameDelta;
		int shot, ball;
		switch (GameFlow.gameMode) {
		default:
			break;
		case 0:
			// The computer aims without the keys: a key pressed meanwhile must not aim or strike for it.
			if (PoolGame.computerTurn && scene.state >= 1 && scene.state <= 3) GameScreen.keyState = 0;
			switch (scene.state) {
			case 0:
				scene.updateComputerTurn();
				if (!PoolGame.computerTurn || PoolGame.waiting) {
					if (((GameScreen.keyState & 16) != 0) && !isBreakTaken) {
						if (PoolGame.needsPlacement) setNextState(10);
						else setNextState(1);
					}
				} else {
					if (scene.stateTime > 65536) scene.startAim();
				} break;
			case 1:
				if ((GameScreen.keyState & 2) != 0) {
					// pocketMasks[hitCount] is the turn speed per unit of frameDelta, and hitCount
					// must stay in 0..2. After stepping, the angle wraps into 0..65536 with a
					// period of 65537.
					cueAngle += ((stepScale ^ pocketMasks[hitCount]) & 0x8000000) != 0 ? -((int)((-stepScale * (long)pocketMasks[hitCount]) >> 16)) : (int)((stepScale * (long)pocketMasks[hitCount]) >> 16);
					shotPending = false;
				}
				if ((GameScreen.keyState & 4) != 0) {
					cueAngle -= ((stepScale ^ pocketMasks[hitCount]) & 0x8000000) != 0 ? -((int)((-stepScale * (long)pocketMasks[hitCount]) >> 16)) : (int)((stepScale * (long)pocketMasks[hitCount]) >> 16);
					shotPending = false;
				}
				while (cueAngle < 0) cueAngle += 65537;
				while (cueAngle > 65536) cueAngle -= 65537;
				if ((GameScreen.keyState & 16) != 0) {
					setNextState(2);
				} break;
			case 2:
				if ((GameScreen.keyState & 2) != 0) {
					aimX -= ((stepScale ^ 65536) & 0x8000000) != 0 ? -((int)((-stepScale * 65536L) >> 16)) : (int)((stepScale * 65536L) >> 16);
				}
				if ((GameScreen.keyState & 4) != 0) {
					aimX += ((stepScale ^ 65536) & 0x8000000) != 0 ? -((int)((-stepScale * 65536L) >> 16)) : (int)((stepScale * 65536L) >> 16);
				}
				if ((GameScreen.keyState & 1) != 0) {
					aimY += ((stepScale ^ 65536) & 0x8000000) != 0 ? -((int)((-stepScale * 65536L) >> 16)) : (int)((stepScale * 65536L) >> 16);
				}
				if ((GameScreen.keyState & 8) != 0) {
					aimY -= ((stepScale ^ 65536) & 0x8000000) != 0 ? -((int)((-stepScale * 65536L) >> 16)) : (int)((stepScale * 65536L) >> 16);
				}
				aimX = aimX< - 65536 ? -65536 : aimX > 65536 ? 65536 : aimX;
				aimY = aimY< - 65536 ? -65536 : aimY > 65536 ? 65536 : aimY;
				int absE = aimX < 0 ? -aimX : aimX, absF = aimY < 0 ? -aimY : aimY, sumAbs;
				if ((sumAbs = absE + absF) > 65536) {
					if (absE > absF) {
						aimY = (aimY > 0 ? 1 : (aimY < 0 ? -1 : 0)) * (65536 - absE);
					} else {
						aimX = (aimX > 0 ? 1 : (aimX < 0 ? -1 : 0)) * (65536 - absF);
					}
				}
				if ((GameScreen.keyState & 16) != 0) setNextState(3);
				break;
			case 3:
				if ((GameScreen.keyState & 16) != 0) {
					// cueAngle is the aim angle in 0..65536. Shifted by 8 it spans 0..0x1000000,
					// so adding 0x400000 is a quarter turn and the pair is (-sin, cos) of the
					// angle.
					cueTable[0] = -BitUtil.wrapCoord(cueAngle << 8);
					cueTable[1] = BitUtil.wrapCoord((cueAngle << 8) + 0x400000);
					power = fixedDivide(power, 28);
					aimX = fixedDivide(aimX, 3);
					aimY = fixedDivide(aimY, 3);
					if (!scene.canLegalHit(lastCushion)) {
						PoolGame.needsPlacement = false;
						GameFlow.replayBuffer = scene.saveState();
					}
					scene.applyShot(cueTable, power, aimX, aimY);
					if (scene.canLegalHit(lastCushion)) {
						PoolGame.targetBall = lastCushion != -1 ? lastCushion : 0;
						PoolGame.targetHit = Geometry.nearestPocket(PoolGame.ballPos[PoolGame.targetBall]);
						GameFlow.ballsRemaining = 0;
						if (currentPlayer == 0 && PoolGame.targetBall == 8) {
							setNextState(14);
						} else {
							setNextState(13);
						}
						break;
					}
					PoolGame.targetHit = -1;
					PoolGame.targetBall = -1;
					setNextState(4);
					break;
				}
				if ((GameScreen.keyState & 1) != 0) {
					// Power changes by 21845 per unit of frameDelta, so the full range of 0..65536
					// takes about three units.
					power += ((stepScale ^ 21845) & 0x8000000) != 0 ? -(int)((-stepScale * 21845L) >> 16) : (int)((stepScale * 21845L) >> 16);
				}
				if ((GameScreen.keyState & 8) != 0) {
					power -= ((stepScale ^ 21845) & 0x8000000) != 0 ? -(int)((-stepScale * 21845L) >> 16) : (int)((stepScale * 21845L) >> 16);
				}
				power = power < 0 ? 0 : power > 65536 ? 65536 : power;
				break;
			case 4:
			case 6:
				if (GameFlow.frameTimer < 0 || GameFlow.isGameStarted) {
					int hitBits;
					if ((hitBits = BitUtil.countBits(PoolGame.movingMask)) >= 5) {
						ballsRemaining = 0;
						frameTimer = 4000;
						break;
					}
					
					if ((ball = scene.findBestTarget()) != frameDelay) {
						frameDelay = ball;
					}
					
					boolean blocked = isOnScreen(ball);
					if (!GameFlow.isGameStarted && blocked) break;
					GameFlow.isGameStarted = false;
					
					shot = 0;
					
					ballsRemaining = chooseShot(ball);
					
					frameTimer = 1000;
				}
				break;
			case 5:
				if ((GameScreen.keyState & 16) != 0) {
					if (PoolStarScreen.gameMode == 4) {
						routeAfterShot();
					} else if (PoolGame.waiting) setNextState(12);
					else switch (PoolGame.mode) {
					case 0:
						if (currentPlayer == 4) {
							int lastScoringPlayer = PoolGame.lastScoringPlayer();
							if (PoolGame.player == lastScoringPlayer) setNextState(18);
							else setNextState(0);
						} else {
							if (GameFlow.hasCommentary()) {
								activeIndex2 = 0;
								changeState(15);
							} else changeState(0);
							setNextState(0);
						} break;
					case 3:
					case 4:
						int savePlayer = currentPlayer;
						scene.loadState(replayBuffer);
						currentPlayer = savePlayer;
						setNextState(0);
						break;
					case 1:
						scene.loadState(replayBuffer);
						setNextState(9);
						break;
					default:
						setNextState(0);
					}
				}
				if (PoolGame.mode == 0 && gameMode == 0 &&
					scene.stateTime > 163840 && PoolGame.computerTurn &&
					!PoolGame.turnEnded && !PoolGame.waiting &&
					PoolStarScreen.gameMode != 4) scene.startAim();
				break;
			case 8:
				if (GameFlow.ballsRemaining == 0) {
					if ((GameScreen.keyState & 2) != 0) {
						baseY += 8;
						isDirty = true;
					}
					if ((GameScreen.keyState & 4) != 0) {
						baseY -= 8;
						isDirty = true;
					}
					baseY = baseY < -frameX - dragOffsetY ? -frameX - dragOffsetY : baseY > frameX - dragOffsetY ? frameX - dragOffsetY : baseY;
					Matrix.setViewport(0, baseY, GameScreen.screenWidth, GameScreen.screenHeight);
				}
				break;
			case 9:
				if ((GameScreen.keyState & 16) != 0) {
					setNextState(10);
				} break;
			case 10:
				PoolGame.activeBalls |= 1 << ballsRemaining2; PoolGame.ballPos[ballsRemaining2][2] = 81920;
				int sideStep = 0;
				int forwardStep = 0;
				if ((GameScreen.keyState & 2) != 0) {
					sideStep += ((stepScale ^ 655360) & 0x8000000) != 0 ? -((int) ((-stepScale * 655360L) >> 16)) : ((int) ((stepScale * 655360L) >> 16));
					isDirty = true;
				}
				if ((GameScreen.keyState & 4) != 0) {
					sideStep -= ((stepScale ^ 655360) & 0x8000000) != 0 ? -((int) ((-stepScale * 655360L) >> 16)) : ((int) ((stepScale * 655360L) >> 16));
					isDirty = true;
				}
				if ((GameScreen.keyState & 1) != 0) {
					forwardStep += ((stepScale ^ 655360) & 0x8000000) != 0 ? -((int) ((-stepScale * 655360L) >> 16)) : ((int) ((stepScale * 655360L) >> 16));
					isDirty = true;
				}
				if ((GameScreen.keyState & 8) != 0) {
					forwardStep -= ((stepScale ^ 655360) & 0x8000000) != 0 ? -((int) ((-stepScale * 655360L) >> 16)) : ((int) ((stepScale * 655360L) >> 16));
					isDirty = true;
				}
				// Forward input moves the ball along cueRotation and side input along ballCounts,
				// both as 16.16 products, at 655360 per unit of frameDelta.
				PoolGame.ballPos[ballsRemaining2][0] += ((cueRotation[0] ^ forwardStep) & 0x8000000) != 0 ? -((int)((-cueRotation[0] * (long) forwardStep) >> 16)) : ((int)((cueRotation[0] * (long) forwardStep) >> 16));
				PoolGame.ballPos[ballsRemaining2][1] += ((cueRotation[1] ^ forwardStep) & 0x8000000) != 0 ? -((int)((-cueRotation[1] * (long) forwardStep) >> 16)) : ((int)((cueRotation[1] * (long) forwardStep) >> 16));
				PoolGame.ballPos[ballsRemaining2][0] += ((ballCounts[0] ^ sideStep) & 0x8000000) != 0 ? -((int)((-ballCounts[0] * (long) sideStep) >> 16)) : ((int)((ballCounts[0] * (long) sideStep) >> 16));
				PoolGame.ballPos[ballsRemaining2][1] += ((ballCounts[1] ^ sideStep) & 0x8000000) != 0 ? -((int)((-ballCounts[1] * (long) sideStep) >> 16)) : ((int)((ballCounts[1] * (long) sideStep) >> 16));
				if (PoolGame.mode == 1 || !PoolGame.isMode0()) {
					if (PoolGame.mode == 1 || (!scene.isBreakShot() && PoolGame.isSpotMode())) {
						PoolGame.ballPos[ballsRemaining2][0] = PoolGame.ballPos[ballsRemaining2][0] < -1455819 ? -1455819 : PoolGame.ballPos[ballsRemaining2][0] > 1455819 ? 1455819 : PoolGame.ballPos[ballsRemaining2][0];
						PoolGame.ballPos[ballsRemaining2][1] = PoolGame.ballPos[ballsRemaining2][1] < -2939377 ? -2939377 : PoolGame.ballPos[ballsRemaining2][1] > 2939377 ? 2939377 : PoolGame.ballPos[ballsRemaining2][1];
					} else {
						PoolGame.ballPos[ballsRemaining2][1] = PoolGame.ballPos[ballsRemaining2][1] < -2939377 ? -2939377 : PoolGame.ballPos[ballsRemaining2][1] > -1585471 ? -1585471 : PoolGame.ballPos[ballsRemaining2][1];
						PoolGame.ballPos[ballsRemaining2][0] = PoolGame.ballPos[ballsRemaining2][0] < -1455819 ? -1455819 : PoolGame.ballPos[ballsRemaining2][0] > 1455819 ? 1455819 : PoolGame.ballPos[ballsRemaining2][0];
					}
				} else {
					PoolGame.ballPos[ballsRemaining2][0] = PoolGame.ballPos[ballsRemaining2][0] < -512579 ? -512579 : PoolGame.ballPos[ballsRemaining2][0] > 512579 ? 512579 : PoolGame.ballPos[ballsRemaining2][0];
					PoolGame.ballPos[ballsRemaining2][1] = PoolGame.ballPos[ballsRemaining2][1] < -2098050 ? -2098050 : PoolGame.ballPos[ballsRemaining2][1] > -1585471 ? -1585471 : PoolGame.ballPos[ballsRemaining2][1];
					ballSpin[0] = PoolGame.ballPos[ballsRemaining2][0] - Geometry.tableCenter[0];
					ballSpin[1] = PoolGame.ballPos[ballsRemaining2][1] - Geometry.tableCenter[1];
					int len2;
					if ((len2 = Vec2Math.normalize(ballSpin, ballSpin)) > 512579) {
						PoolGame.ballPos[ballsRemaining2][0] = Geometry.tableCenter[0] + (((ballSpin[0] ^ 512579) & 0x8000000) != 0 ? -((int)((-ballSpin[0] * 512579L) >> 16)) : (int)((ballSpin[0] * 512579L) >> 16));
						PoolGame.ballPos[ballsRemaining2][1] = Geometry.tableCenter[1] + (((ballSpin[1] ^ 512579) & 0x8000000) != 0 ? -((int)((-ballSpin[1] * 512579L) >> 16)) : (int)((ballSpin[1] * 512579L) >> 16));
					}
				}
				scene.separateBalls(PoolGame.ballPos[ballsRemaining2], ballsRemaining2);
				if ((GameScreen.keyState & 16) != 0) {
					if (PoolGame.mode == 1) setNextState(9);
					else setNextState(1);
				} break;
			case 11:
				if ((GameScreen.keyState & 16) != 0) {
					resolveTurn();
				} break;
			case 12:
				if ((GameScreen.keyState & 16) == 0 || scene.stateTime <= 65536) break;
				if (PoolStarScreen.gameMode == 1) {
					if (cuePosition[0] < activePlayer / 2 + 1 && cuePosition[1] < activePlayer / 2 + 1) startLevel(lastShotIndex);
					else if (PoolGame.mode == 0 || PoolGame.mode == 2) setNextState(16);
					else routeAfterShot();
				} else if (PoolStarScreen.gameMode == 0) {
					if (cuePosition[0] < activePlayer / 2 + 1 && cuePosition[1] < activePlayer / 2 + 1) startLevel(lastShotIndex);
					else if (currentPlayer == 4) routeAfterShot();
					else setNextState(16);
				} else if (PoolStarScreen.gameMode == 2 && PoolGame.mode == 2) {
					setNextState(16);
				} else {
					routeAfterShot();
				} break;
			case 16:
				if ((GameScreen.keyState & 16) == 0 || scene.stateTime <= 65536) break;
				routeAfterShot();
				break;
			case 17:
				if ((GameScreen.keyState & 16) != 0 && scene.stateTime > 13107) {
					setNextState(0);
				} break;
			case 18:
				if ((GameScreen.keyState & 16) == 0) break;
				if (scene.stateTime > 65536) setNextState(0);
				break;
			case 13:
			case 14:
			case 15:
			default:
				break;
			}
		case 1:
			break;
		case 2:
			break;
		}
		if (gameMode == 0) scene.tickPhysics();
		if ((gameMode == 0 || gameMode == 1) && !shotPending && !PoolGame.computerTurn && scene.state >= 1 && scene.state <= 3) {
			updateCueAim();
		}
	}


    // Loads the camera table and rescales the 16.16 fixed-point camera data.
    public final void loadCameras() {
        InputStream input = Application.instance.getClass()
                .getResourceAsStream("/cameras.bin");
        DataInputStream data = new DataInputStream(input);

        try {
            int count;
            cameraData = new int[count = data.readInt()][4][3];
            cameraScales = new int[count];
            camPaths = new String[count];
            bgcPaths = new String[count];
            bgPaths = new String[count];

            for (int cam = 0; cam < count; ++cam) {
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        cameraData[cam][row][col] = data.readInt();
                        if (row == 3 && col == 2) {
                            cameraData[cam][row][col] -= 1867992;
                        }
                    }
                }

                cameraScales[cam] = data.readInt();
                camPaths[cam] = "/cam_" + cam;
                bgcPaths[cam] = "/bgc_" + cam + "a.png";
                bgPaths[cam] = "/bg_" + cam + "a.png";
            }
        } catch (IOException e) {
        }
        try { data.close(); } catch (IOException e) {}

        if (((cameraScales[0] ^ BitUtil.parse("1.32")) & 0x8000000) != 0) {
            cameraScales[0] = -((int) ((long) (-cameraScales[0]) * BitUtil.parse("1.32") >> 16));
        } else {
            cameraScales[0] = (int) ((long) cameraScales[0] * BitUtil.parse("1.32") >> 16);
        }

        if (((cameraScales[1] ^ BitUtil.parse("1.27")) & 0x8000000) != 0) {
            cameraScales[1] = -((int) ((long) (-cameraScales[1]) * BitUtil.parse("1.27") >> 16));
        } else {
            cameraScales[1] = (int) ((long) cameraScales[1] * BitUtil.parse("1.27") >> 16);
        }

        if (((cameraScales[2] ^ BitUtil.parse("1.25")) & 0x8000000) != 0) {
            cameraScales[2] = -((int) ((long) (-cameraScales[2]) * BitUtil.parse("1.25") >> 16));
        } else {
            cameraScales[2] = (int) ((long) cameraScales[2] * BitUtil.parse("1.25") >> 16);
        }

        if (((cameraScales[3] ^ BitUtil.parse("1.25")) & 0x8000000) != 0) {
            cameraScales[3] = -((int) ((long) (-cameraScales[3]) * BitUtil.parse("1.25") >> 16));
        } else {
            cameraScales[3] = (int) ((long) cameraScales[3] * BitUtil.parse("1.25") >> 16);
        }

        if (((cameraScales[4] ^ BitUtil.parse("1.25")) & 0x8000000) != 0) {
            cameraScales[4] = -((int) ((long) (-cameraScales[4]) * BitUtil.parse("1.25") >> 16));
        } else {
            cameraScales[4] = (int) ((long) cameraScales[4] * BitUtil.parse("1.25") >> 16);
        }

        for (int index = 0; index < cameraBinIds.length; ++index) {
            Matrix.copyInto(cameraMatrices[index], cameraData[cameraBinIds[index]]);
            switch (index) {
                case 4:
                case 6:
                case 7:
                case 19:
                    if (((cameraMatrices[index][1][0] ^ ballXPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][1][0] = -((int) ((long) (-cameraMatrices[index][1][0])
                                * ballXPositions[0] >> 16));
                    else
                        cameraMatrices[index][1][0] = (int) ((long) cameraMatrices[index][1][0]
                                * ballXPositions[0] >> 16);

                    if (((cameraMatrices[index][1][1] ^ ballXPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][1][1] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * ballXPositions[1] >> 16));
                    else
                        cameraMatrices[index][1][1] = (int) ((long) cameraMatrices[index][1][1]
                                * ballXPositions[1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ ballXPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][1][2] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * ballXPositions[2] >> 16));
                    else
                        cameraMatrices[index][1][2] = (int) ((long) cameraMatrices[index][1][2]
                                * ballXPositions[2] >> 16);

                    if (((cameraMatrices[index][2][0] ^ ballXPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][2][0] = -((int) ((long) ((-cameraMatrices[index][2][0]))
                                * ballXPositions[0] >> 16));
                    else
                        cameraMatrices[index][2][0] = (int) ((long) cameraMatrices[index][2][0]
                                * ballXPositions[0] >> 16);

                    if (((cameraMatrices[index][2][1] ^ ballXPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][2][1] = -((int) ((long) ((-cameraMatrices[index][2][1]))
                                * ballXPositions[1] >> 16));
                    else
                        cameraMatrices[index][2][1] = (int) ((long) cameraMatrices[index][2][1]
                                * ballXPositions[1] >> 16);

                    if (((cameraMatrices[index][2][2] ^ ballXPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][2][2] = -((int) ((long) ((-cameraMatrices[index][2][2]))
                                * ballXPositions[2] >> 16));
                    else
                        cameraMatrices[index][2][2] = (int) ((long) cameraMatrices[index][2][2]
                                * ballXPositions[2] >> 16);

                    // Row 0 is the cross product of rows 1 and 2.
                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][0] = (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][2] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] -= -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][0] -= (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][1] = (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] -= -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][1] -= (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][2] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] = -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][2] = (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] -= -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][2] -= (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][3][0] ^ ballXPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][3][0] = -((int) ((long) ((-cameraMatrices[index][3][0]))
                                * ballXPositions[0] >> 16));
                    else
                        cameraMatrices[index][3][0] = (int) ((long) cameraMatrices[index][3][0]
                                * ballXPositions[0] >> 16);

                    if (((cameraMatrices[index][3][1] ^ ballXPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][3][1] = -((int) ((long) ((-cameraMatrices[index][3][1]))
                                * ballXPositions[1] >> 16));
                    else
                        cameraMatrices[index][3][1] = (int) ((long) cameraMatrices[index][3][1]
                                * ballXPositions[1] >> 16);

                    if (((cameraMatrices[index][3][2] ^ ballXPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][3][2] = -((int) ((long) ((-cameraMatrices[index][3][2]))
                                * ballXPositions[2] >> 16));
                    else
                        cameraMatrices[index][3][2] = (int) ((long) cameraMatrices[index][3][2]
                                * ballXPositions[2] >> 16);
                    break;
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18:
                    if (((cameraMatrices[index][0][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] = -((int) ((long) ((-cameraMatrices[index][0][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][0][0] = (int) ((long) cameraMatrices[index][0][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][0][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] = -((int) ((long) ((-cameraMatrices[index][0][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][0][1] = (int) ((long) cameraMatrices[index][0][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][0][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] = -((int) ((long) ((-cameraMatrices[index][0][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][0][2] = (int) ((long) cameraMatrices[index][0][2]
                                * ballYPositions[2] >> 16);

                    if (((cameraMatrices[index][1][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][1][0] = -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][1][0] = (int) ((long) cameraMatrices[index][1][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][1][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][1][1] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][1][1] = (int) ((long) cameraMatrices[index][1][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][1][2] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][1][2] = (int) ((long) cameraMatrices[index][1][2]
                                * ballYPositions[2] >> 16);

                    if (((cameraMatrices[index][2][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][2][0] = -((int) ((long) ((-cameraMatrices[index][2][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][2][0] = (int) ((long) cameraMatrices[index][2][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][2][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][2][1] = -((int) ((long) ((-cameraMatrices[index][2][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][2][1] = (int) ((long) cameraMatrices[index][2][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][2][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][2][2] = -((int) ((long) ((-cameraMatrices[index][2][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][2][2] = (int) ((long) cameraMatrices[index][2][2]
                                * ballYPositions[2] >> 16);

                    if (((cameraMatrices[index][3][0] ^ ballYPositions[0]) & 0x8000000) != 0)
                        cameraMatrices[index][3][0] = -((int) ((long) ((-cameraMatrices[index][3][0]))
                                * ballYPositions[0] >> 16));
                    else
                        cameraMatrices[index][3][0] = (int) ((long) cameraMatrices[index][3][0]
                                * ballYPositions[0] >> 16);

                    if (((cameraMatrices[index][3][1] ^ ballYPositions[1]) & 0x8000000) != 0)
                        cameraMatrices[index][3][1] = -((int) ((long) ((-cameraMatrices[index][3][1]))
                                * ballYPositions[1] >> 16));
                    else
                        cameraMatrices[index][3][1] = (int) ((long) cameraMatrices[index][3][1]
                                * ballYPositions[1] >> 16);

                    if (((cameraMatrices[index][3][2] ^ ballYPositions[2]) & 0x8000000) != 0)
                        cameraMatrices[index][3][2] = -((int) ((long) ((-cameraMatrices[index][3][2]))
                                * ballYPositions[2] >> 16));
                    else
                        cameraMatrices[index][3][2] = (int) ((long) cameraMatrices[index][3][2]
                                * ballYPositions[2] >> 16);
                    break;
                case 11:
                case 13:
                case 14:
                case 16:
                    if (((cameraMatrices[index][1][0] ^ cornerVelX[0]) & 0x8000000) != 0)
                        cameraMatrices[index][1][0] = -((int) ((long) ((-cameraMatrices[index][1][0])) * cornerVelX[0] >> 16));
                    else
                        cameraMatrices[index][1][0] = (int) ((long) cameraMatrices[index][1][0] * cornerVelX[0] >> 16);

                    if (((cameraMatrices[index][1][1] ^ cornerVelX[1]) & 0x8000000) != 0)
                        cameraMatrices[index][1][1] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cornerVelX[1] >> 16));
                    else
                        cameraMatrices[index][1][1] = (int) ((long) cameraMatrices[index][1][1]
                                * cornerVelX[1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cornerVelX[2]) & 0x8000000) != 0)
                        cameraMatrices[index][1][2] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cornerVelX[2] >> 16));
                    else
                        cameraMatrices[index][1][2] = (int) ((long) cameraMatrices[index][1][2]
                                * cornerVelX[2] >> 16);

                    if (((cameraMatrices[index][2][0] ^ cornerVelX[0]) & 0x8000000) != 0)
                        cameraMatrices[index][2][0] = -((int) ((long) ((-cameraMatrices[index][2][0]))
                                * cornerVelX[0] >> 16));
                    else
                        cameraMatrices[index][2][0] = (int) ((long) cameraMatrices[index][2][0]
                                * cornerVelX[0] >> 16);

                    if (((cameraMatrices[index][2][1] ^ cornerVelX[1]) & 0x8000000) != 0)
                        cameraMatrices[index][2][1] = -((int) ((long) ((-cameraMatrices[index][2][1]))
                                * cornerVelX[1] >> 16));
                    else
                        cameraMatrices[index][2][1] = (int) ((long) cameraMatrices[index][2][1]
                                * cornerVelX[1] >> 16);

                    if (((cameraMatrices[index][2][2] ^ cornerVelX[2]) & 0x8000000) != 0)
                        cameraMatrices[index][2][2] = -((int) ((long) ((-cameraMatrices[index][2][2]))
                                * cornerVelX[2] >> 16));
                    else
                        cameraMatrices[index][2][2] = (int) ((long) cameraMatrices[index][2][2]
                                * cornerVelX[2] >> 16);

                    // Row 0 is the cross product of rows 1 and 2.
                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] = -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][0] = (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][2] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][0] -= -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][0] -= (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][2] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] = -((int) ((long) ((-cameraMatrices[index][1][2]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][1] = (int) ((long) cameraMatrices[index][1][2]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][2]) & 0x8000000) != 0)
                        cameraMatrices[index][0][1] -= -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][2] >> 16));
                    else
                        cameraMatrices[index][0][1] -= (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][2] >> 16);

                    if (((cameraMatrices[index][1][0] ^ cameraMatrices[index][2][1]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] = -((int) ((long) ((-cameraMatrices[index][1][0]))
                                * cameraMatrices[index][2][1] >> 16));
                    else
                        cameraMatrices[index][0][2] = (int) ((long) cameraMatrices[index][1][0]
                                * cameraMatrices[index][2][1] >> 16);

                    if (((cameraMatrices[index][1][1] ^ cameraMatrices[index][2][0]) & 0x8000000) != 0)
                        cameraMatrices[index][0][2] -= -((int) ((long) ((-cameraMatrices[index][1][1]))
                                * cameraMatrices[index][2][0] >> 16));
                    else
                        cameraMatrices[index][0][2] -= (int) ((long) cameraMatrices[index][1][1]
                                * cameraMatrices[index][2][0] >> 16);

                    if (((cameraMatrices[index][3][0] ^ cornerVelX[0]) & 0x8000000) != 0)
                        cameraMatrices[index][3][0] = -((int) ((long) ((-cameraMatrices[index][3][0])) * cornerVelX[0] >> 16));
                    else
                        cameraMatrices[index][3][0] = (int) ((long) cameraMatrices[index][3][0] * cornerVelX[0] >> 16);

                    if (((cameraMatrices[index][3][1] ^ cornerVelX[1]) & 0x8000000) != 0)
                        cameraMatrices[index][3][1] = -((int) ((long) ((-cameraMatrices[index][3][1]))
                                * cornerVelX[1] >> 16));
                    else
                        cameraMatrices[index][3][1] = (int) ((long) cameraMatrices[index][3][1]
                                * cornerVelX[1] >> 16);

                    if (((cameraMatrices[index][3][2] ^ cornerVelX[2]) & 0x8000000) != 0) {
                        cameraMatrices[index][3][2] = -((int) ((long) ((-cameraMatrices[index][3][2]))
                                * cornerVelX[2] >> 16));
                        break;
                    }

                    cameraMatrices[index][3][2] = (int) ((long) cameraMatrices[index][3][2] * cornerVelX[2] >> 16);
                    break;
                default:
                    break;
            }
        }

    }

    public final void setActiveCamera(int camera) {
        if (activeIndex != camera) {
            activeIndex = camera;
            setFrame(camera);
            currentMatrices = cameraMatrices[camera];
            int dataIndex = cameraBinIds[camera];
            Matrix.lookAt(viewMatrix, currentMatrices[3],
                    currentMatrices[0], currentMatrices[1], currentMatrices[2]);
            Matrix.perspective(projectionMatrix, offsetsX[dataIndex], offsetsY[dataIndex], cameraScales[dataIndex], 0xc000);
            Matrix.multiply(viewMatrix, projectionMatrix, currentMatrices[3]);
            if (camera == 0) {
                Vec2Math.normalize(cueRotation, currentMatrices[1]);
                Matrix.setViewport(0, baseY, screenWidth, screenHeight);
            } else {
                Vec2Math.normalize(cueRotation, currentMatrices[2]);
                Matrix.setViewport(0, 0, screenWidth, screenHeight);
            }

            Vec2Math.normalize(ballCounts, cameraMatrices[camera][0]);

            for (int ball = 0; ball < PoolGame.ballCount; ++ball) {
                if ((PoolGame.activeBalls & 1 << ball) != 0 && PoolGame.isAfterBreak(ball)) {
                    computeFaceColor(ball);
                }
            }

        }
    }

    // Returns the closest active ball lying within about 45 degrees of the given direction.
    public static final int findNearestPoint(int from, int[] direction, boolean reverse) {
        int bestDistance = Integer.MAX_VALUE;
        int nearest = from;

        for (int ball = 0; ball < PoolGame.ballCount; ++ball) {
            if ((PoolGame.activeBalls & 1 << ball) != 0 && ball != from) {
                ballVYs[0] = PoolGame.ballPos[ball][0] - PoolGame.ballPos[from][0];
                ballVYs[1] = PoolGame.ballPos[ball][1] - PoolGame.ballPos[from][1];
                int distance = Vec2Math.normalize(ballVYs, ballVYs);
                int dot;
                if (((ballVYs[0] ^ direction[0]) & 0x8000000) != 0) {
                    dot = -((int) ((long) (-ballVYs[0]) * direction[0] >> 16));
                } else {
                    dot = (int) ((long) ballVYs[0] * direction[0] >> 16);
                }

                int dotY;
                if (((ballVYs[1] ^ direction[1]) & 0x8000000) != 0) {
                    dotY = -((int) ((long) (-ballVYs[1]) * direction[1] >> 16));
                } else {
                    dotY = (int) ((long) ballVYs[1] * direction[1] >> 16);
                }

                dot += dotY;
                if (reverse) {
                    dot = -dot;
                }

                if (dot >= 46341 && distance < bestDistance) {
                    bestDistance = distance;
                    nearest = ball;
                }
            }
        }

        return nearest;
    }

    public static final void computeDirection(int[] target, int[] direction) {
        direction[0] = axisEnd[0] - aimOrigin[0];
        direction[1] = axisEnd[1] - aimOrigin[1];
        Vec2Math.normalize(direction, direction);
        int dotX = (direction[0] ^ cueTable[0]) & 0x8000000;
        if (dotX != 0) {
            dotX = -((int) ((long) (-direction[0]) * cueTable[0] >> 16));
        } else {
            dotX = (int) ((long) direction[0] * cueTable[0] >> 16);
        }

        int dotY = (direction[1] ^ cueTable[1]) & 0x8000000;
        if (dotY != 0) {
            dotY = -((int) ((long) (-direction[1]) * cueTable[1] >> 16));
        } else {
            dotY = (int) ((long) direction[1] * cueTable[1] >> 16);
        }

        if (axisFlag == -1 || (dotX + dotY) <= 16384) {
            direction[0] = anchor[0] - PoolGame.ballPos[0][0];
            direction[1] = anchor[1] - PoolGame.ballPos[0][1];
            Vec2Math.normalize(direction, direction);
            target[0] = anchor[0];
            target[1] = anchor[1];
        } else {
            Geometry.resolveSegment(target, aimOrigin, direction);
        }

    }


    // Index in [from, to) whose offset point lies most nearly against its direction as seen from
    // aimOrigin, limited to points within range of the reference position in ballXs.
    public static final int findTargetPocket(int from, int to) {
        int bestDot = 65536;
        int spareIndex = 0;
        int bestIndex = 0;
        computeDirection(ballXs, ballYs);
        for (int i = from; i < to; i++) {
            Vec2Math.normalize(ballVXs, cameraMatrices[i][2]);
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
            // overwriting what computeDirection put there.
            ballYs[0] = ballAngles[0] - aimOrigin[0];
            ballYs[1] = ballAngles[1] - aimOrigin[1];
            Vec2Math.normalize(ballYs, ballYs);
            int dot = (((ballYs[0] ^ ballVXs[0]) & 134217728) != 0 ? -(int) ((long) -ballYs[0] * ballVXs[0] >> 16)
                    : (int) ((long) ballYs[0] * ballVXs[0] >> 16)) + (((ballYs[1] ^ ballVXs[1]) & 134217728) != 0
                    ? -(int) ((long) -ballYs[1] * ballVXs[1] >> 16) : (int) ((long) ballYs[1] * ballVXs[1] >> 16));
            int distX = ballXs[0] - ballAngles[0] < 0 ? -(ballXs[0] - ballAngles[0]) : ballXs[0] - ballAngles[0];
            int distY = ballXs[1] - ballAngles[1] < 0 ? -(ballXs[1] - ballAngles[1]) : ballXs[1] - ballAngles[1];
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
            Vec2Math.normalize(ballAngles, cameraMatrices[i][2]);
            if (i != 1 && i != 8) {
                ballVYs[0] = cameraMatrices[i][3][0] + (((ballAngles[0] ^ 1687384) & 134217728) != 0 ? -(int) (-ballAngles[0] * 1687384L >> 16) : (int) (ballAngles[0] * 1687384L >> 16));
                ballVYs[1] = cameraMatrices[i][3][1] + (((ballAngles[1] ^ 1687384) & 134217728) != 0 ? -(int) (-ballAngles[1] * 1687384L >> 16) : (int) (ballAngles[1] * 1687384L >> 16));
            } else {
                ballVYs[0] = cameraMatrices[i][3][0] + (((ballAngles[0] ^ 2531076) & 134217728) != 0 ? -(int) (-ballAngles[0] * 2531076L >> 16) : (int) (ballAngles[0] * 2531076L >> 16));
                ballVYs[1] = cameraMatrices[i][3][1] + (((ballAngles[1] ^ 2531076) & 134217728) != 0 ? -(int) (-ballAngles[1] * 2531076L >> 16) : (int) (ballAngles[1] * 2531076L >> 16));
            }
            ballVYs[0] = point[0] - ballVYs[0];
            ballVYs[1] = point[1] - ballVYs[1];
            int len_sq = Vec2Math.dot(ballVYs, ballVYs);
            if (len_sq < bestDistSq) {
                bestDistSq = len_sq;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Resets the clip to cover the whole screen whenever Animation.clipDirty is set. The same reset
     * precedes drawing in the other methods.
     */
    private void drawBarFrame(Graphics g, Rect b) {
        if (Animation.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.clipDirty = false;
        }
        GraphicsUtil.setColor(g, 0);
        g.fillRect(b.left - 3, b.top, 3, b.height);
        g.fillRect(b.left + b.width, b.top, 3, b.height);
        GraphicsUtil.setColor(g, 8618883);
        g.drawLine(b.left - 2, b.top, b.left - 2, b.top + b.height);
        g.drawLine(b.left + b.width + 1, b.top, b.left + b.width + 1, b.top + b.height);
        ballSprites2[0].draw(g, (keyState & 1) != 0 ? 1 : 0, b.left - 3, b.top - ballSprites2[0].frameHeight(0));
        ballSprites2[1].draw(g, (keyState & 8) != 0 ? 1 : 0, b.left - 3, b.top + b.height);
    }

    private void drawPowerBar(Graphics g) {
        powerBar.left = (short) lerp(bonusPoints, -powerBar.width, toScreenX(4));
        powerBar.width = (short) (ballSprites2[0].frameWidth(0) - 6);
        drawBarFrame(g, powerBar);
        if (Animation.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.clipDirty = false;
        }
        int i_div = fixedDivide(power, 28);
        int n = i_div * 28 + 64;
        if (n < 0) {
            n = -(-n >> 16);
        } else {
            n >>= 16;
        }
        n = n < 0 ? 0 : n > 28 ? 28 : n;
        for (int i = 0; i < 28; i++) {
            int t = (int) ((((long) (i < 0 ? -(-i << 16) : i << 16) << 16) / 1769472L));
            int cA = 0;
            int c = 0;
            if (i < n) {
                if (t < 21845) {
                    cA = GraphicsUtil.blendColor(t * 3, 65280, 16776960);
                    c = GraphicsUtil.blendColor(t * 3, 32512, 8355584);
                } else {
                    cA = GraphicsUtil.blendColor((t - 21845) * 3 / 2, 16776960, 16711680);
                    c = GraphicsUtil.blendColor((t - 21845) * 3 / 2, 8355584, 8323072);
                }
            } else {
                cA = 4144959;
                c = 2039583;
            }
            GraphicsUtil.setColor(g, c);
            g.drawRect(powerBar.left, powerBar.top + (28 - i - 1) * menuRows, powerBar.width - 1, menuRows);
            GraphicsUtil.setColor(g, cA);
            g.fillRect(powerBar.left + 1, powerBar.top + (28 - i - 1) * menuRows + 1, powerBar.width - 2, menuRows - 1);
        }
    }

    private void drawAimGrid(Graphics g) {
        int q = ballSpinSprite.frameWidth(0) / 7;
        int k = ballSpinSprite.frameWidth(0) - q >> 1;
        int l = ballSpinSprite.frameHeight(0) - q >> 1;
        int slide = 0;
        if (scene.prevState == 8 && gameMode == 1 || lastBallHit != 2 && lastBallHit != 3 && gameMode == 2 || scene.prevState == 1 && scene.state == 2 && gameMode == 1 || scene.state == 3 && lastBallHit != 2 && gameMode == 2) {
            slide = lerp(bonusPoints, -ballSpinSprite.frameWidth(0), 0);
        }
        ballSpinSprite.draw(g, 0, slide, 0);
        if (Animation.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.clipDirty = false;
        }
        int u = fixedDivide(aimX, 3) * 4 < 0 ? -(-(fixedDivide(aimX, 3) * 4) >> 16) : fixedDivide(aimX, 3) * 4 >> 16;
        int v = -fixedDivide(aimY, 3) * 4 < 0 ? -(-(-fixedDivide(aimY, 3) * 4) >> 16) : -fixedDivide(aimY, 3) * 4 >> 16;
        // Spin is mapped to a cell offset and clamped to -3..3 on each axis. v is negated so that
        // positive aimY selects an upper row.
        u = u < -3 ? -3 : u > 3 ? 3 : u;
        v = v < -3 ? -3 : v > 3 ? 3 : v;
        for (int row = -3; row < 4; row++) {
            for (int col = 0; col < 7 - (row < 0 ? -row : row) * 2; col++) {
                int cellX = k + col * q - q * (3 - (row < 0 ? -row : row)) + slide;
                int cellY = l + row * q;
                GraphicsUtil.setColor(g, u == col - (3 - (row < 0 ? -row : row)) && v == row ? 65280 : 6250335);
                g.fillRect(cellX, cellY, q, q);
                GraphicsUtil.setColor(g, 0);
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
            p = Math.min(p, ((baseY + dragOffsetY < 0 ? -(baseY + dragOffsetY) : (baseY + dragOffsetY)) << 16) / playerMenuBox.height);
        }
        playerMenuBox.left = (short) lerp(p, -playerMenuBox.width, toScreenX(4));
        playerMenuBox.width = (short) (ballSprites2[0].frameWidth(0) - 6);
        drawBarFrame(g, playerMenuBox);
        if (aimGuideVisible && PoolStarScreen.tutorialSeen && gameMode == 0 && scene.stateTime < 327680) {
            GraphicsUtil.setColor(g, 16776960);
            g.drawRect(playerMenuBox.left - toScreenX(3), playerMenuBox.top - toScreenY(8), playerMenuBox.width + toScreenX(6), playerMenuBox.height + toScreenY(16));
        }
        int i_div = hitCount + 1;
        if (Animation.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.clipDirty = false;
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
            GraphicsUtil.setColor(g, c);
            g.drawRect(playerMenuBox.left, playerMenuBox.top + (3 - i - 1) * menuCols, playerMenuBox.width - 1, menuCols);
            GraphicsUtil.setColor(g, cA);
            g.fillRect(playerMenuBox.left + 1, playerMenuBox.top + (3 - i - 1) * menuCols + 1, playerMenuBox.width - 2, menuCols - 1);
        }
    }

    public static final void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int c) {
        if (Animation.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Animation.clipDirty = false;
        }
        GraphicsUtil.setColor(g, c);
        GraphicsUtil.fillTriangle2(g, x0, y0, x1, y1, x2, y2);
        GraphicsUtil.setColor(g, 0);
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x0, y0);
    }

    private static void updateStatusText() {
        switch (scene.state) {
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
            short h = font.lineHeight();
            int p = bonusPoints;
            if (scene.state >= 1 && scene.state <= 3) {
                p = scene.stateTime > 196608 ? 65536 - (scene.stateTime - 196608) : 65536;
                p = p < 0 ? 0 : p > 65536 ? 65536 : p;
                p = Math.min(p, bonusPoints);
            }
            pocketTimer = lerp(p, -h, h >> 1);
            drawCenteredText(g, font, statusText, pocketTimer);
        }
    }

    private void drawFoulMessages(Graphics g, int baseY, int spacing, int startLine) {
        String s1 = "FOUL!";
        String s2 = "";
        String s3 = "";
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
        if (gameMode == 2 || scene.stateTime > 16384) {
            drawCenteredText(g, font, s1, baseY + spacing * startLine);
        }
        if (gameMode == 2 || scene.stateTime > 21845) {
            drawCenteredText(g, font, s2, baseY + spacing * (startLine + 1));
        }
        if (gameMode == 2 || scene.stateTime > 32768) {
            if (PoolGame.foul == 5) {
                dialogBox.paint(g);
            } else {
                drawCenteredText(g, font, s3, baseY + spacing * (startLine + 2));
            }
        }
    }


    // Draws the overlay text and markers for the current game state.
    private void paintState(Graphics graphics) {
        int margin = GameScreen.screenHeight / 8;
        short lineHeight = this.font.getHeight();
        bottomY = GameScreen.screenHeight - margin - lineHeight;
        switch (this.scene.state) {
            case 0 :
                if (!PoolGame.computerTurn) {
                    drawCenteredText(graphics, font, "YOUR SHOT", margin);
                }
                int sideIndex = 0;
                if (PoolGame.playerMode == 1) {
                    sideIndex = PoolGame.player == 0 ? 0 : 1;
                }
                // frame x centred horizontally
                int x = GameScreen.screenWidth - LevelTable.portraitComposite.frameWidth(0) >> 1;
                int y = margin + lineHeight * 3;
                LevelTable.portraitComposite.draw(graphics, sideIndex, x, y, null);
                if (PoolGame.playerMode == 1) {
                    drawCenteredText(graphics, BaseScreen.smallFont, LevelTable.shortNames[sideIndex == 1 ? PoolGame.level : 0], y + LevelTable.portraitComposite.frameHeight(0) + 4);
                } else {
                    drawCenteredText(graphics, BaseScreen.smallFont, new StringBuffer().append("PLAYER ").append(PoolGame.player + 1).toString(), y + LevelTable.portraitComposite.frameHeight(0) + 4);
                }
                if (PoolGame.needsPlacement) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "PLACE CUE BALL", margin + (lineHeight << 3));
                } else if (PoolGame.freeBall) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "FREE BALL", margin + (lineHeight << 3));
                } else if (PoolGame.snookered) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "SNOOKERED", margin + (lineHeight << 3));
                }
                if (currentIndex <= (1 << 13) && gameMode != 0 && gameMode != 2) {
                    break;
                }
                // THINKING... is shown whenever PoolGame.computerTurn is set, in any gameMode.
                // Otherwise only gameMode 0 gets the fire prompt.
                if (PoolGame.computerTurn) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "THINKING...", bottomY);
                } else if (gameMode == 0) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            case 1 :
                drawSpinBar(graphics);
                break;
            case 2 :
                drawAimGrid(graphics);
                break;
            case 3 :
                drawAimGrid(graphics);
                drawPowerBar(graphics);
                break;
            case 5 : // turn summary
            {
                // Results start under row 2, or under row 5 when foul messages take the rows from
                // 2. The three lines then land on rows 3, 4 and 6, or on rows 6, 7 and 9. One row
                // is left blank before line3. After an illegal break the rule in dialogBox, centred
                // under the middle of the screen, takes rows 5 to 7, so results start under row 7.
                int lineIndex = 2;
                if (PoolStarScreen.gameMode == 4) {
                    if (gameMode == 0) {
                        drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                    }
                } else if (PoolGame.mode == 0) {
                    if (PoolGame.foul != 0) {
                        drawFoulMessages(graphics, margin, lineHeight, 2);
                        lineIndex = PoolGame.foul == 5 ? 7 : 5;
                    }
                    String turnLabel = null;
                    if (PoolGame.playerMode == 0) {
                        int playerNo = PoolGame.nextPlayer() + 1;
                        turnLabel = new StringBuffer().append("PLAYER ").append(playerNo).toString();
                    } else {
                        turnLabel = PoolGame.player == 0 ? LevelTable.shortNames[PoolGame.level] : LevelTable.shortNames[0];
                    }
                    String line1 = "";
                    String line2 = "";
                    String line3 = "";
                    switch (PoolGame.result) {
                        case -3 :
                            line1 = "TURN OVER";
                            break;
                        case 2 :
                            line1 = "BALL";
                            line2 = "POTTED";
                            line3 = "TURN OVER";
                            break;
                        case 0 :
                            if (PoolGame.turnScore == 0) {
                                line1 = "NOTHING";
                                line2 = "POTTED";
                            } else if (PoolGame.turnScore == 1) {
                                line1 = "1 BALL";
                                line2 = "POTTED";
                            } else {
                                line1 = new StringBuffer().append(PoolGame.turnScore).append(" ").append("BALLS").toString();
                                line2 = "POTTED";
                            }
                            line3 = "TURN OVER";
                            break;
                        case -2 :
                            line1 = new StringBuffer().append(turnLabel).append(" ").append("HAS").toString();
                            line2 = "TWO SHOTS";
                            break;
                        case -1 :
                            line1 = new StringBuffer().append(turnLabel).append(" ").append("HAS").toString();
                            line2 = "BALL IN HAND";
                            break;
                        case -5 :
                        case -4 :
                            line1 = "GAME OVER";
                            break;
                        case -6 :
                            if (PoolGame.playerScores[PoolGame.player] > 0) {
                                line1 = "LIFE LOST";
                            } else {
                                line1 = new StringBuffer().append("PLAYER ").append(PoolGame.player + 1).toString();
                                line2 = "IS ELIMINATED";
                            }
                            break;
                    }
                    // The lines appear one after another as stateTime passes each threshold;
                    // mode 2 shows them all at once.
                    if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                        drawCenteredText(graphics, font, line1, margin + lineHeight * (lineIndex + 1));
                    }
                    if (gameMode == 2 || this.scene.stateTime > (1 << 16)) {
                        drawCenteredText(graphics, font, line2, margin + lineHeight * (lineIndex + 2));
                    }
                    if (gameMode == 2 || this.scene.stateTime > (1 << 16) + (1 << 15)) {
                        drawCenteredText(graphics, font, line3, margin + lineHeight * (lineIndex + 4));
                    }
                    if (gameMode == 0 && this.scene.stateTime > (1 << 16) + (1 << 14)) {
                        if (PoolGame.mode == 0
                                && PoolGame.computerTurn
                                && !PoolGame.waiting
                                && !PoolGame.turnEnded
                                && !(PoolStarScreen.gameMode == 4)) {
                            drawCenteredText(graphics, BaseScreen.smallFont, "THINKING...", bottomY);
                        } else {
                            drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                        }
                    }
                }
                // Trick and talent challenges: remaining attempts and a hint after a miss.
                if (PoolGame.mode != 3 && (PoolGame.mode != 4 || PoolGame.waiting)) {
                    break;
                }
                if (this.scene.stateTime > (1 << 15)) {
                    if (PoolGame.phase == 0) {
                        drawCenteredText(graphics, font, "NOW YOU TRY", margin + (lineHeight << 1));
                        drawCenteredText(graphics, BaseScreen.smallFont, "YOU HAVE", margin + (lineHeight << 2));
                        drawCenteredText(graphics, BaseScreen.smallFont, new StringBuffer().append("").append(PoolGame.countdown).toString(), margin + lineHeight * 5);
                        drawCenteredText(graphics, BaseScreen.smallFont, "ATTEMPTS LEFT", margin + lineHeight * 6);
                    } else {
                        drawCenteredText(graphics, font, "BAD LUCK", margin + (lineHeight << 1));
                        drawCenteredText(graphics, BaseScreen.smallFont, "YOU HAVE", margin + (lineHeight << 2));
                        drawCenteredText(graphics, BaseScreen.smallFont, new StringBuffer().append("").append(PoolGame.countdown).toString(), margin + lineHeight * 5);
                        if (PoolGame.countdown == 1) { // singular at 1
                            drawCenteredText(graphics, BaseScreen.smallFont, "ATTEMPT LEFT", margin + lineHeight * 6);
                        } else {
                            drawCenteredText(graphics, BaseScreen.smallFont, "ATTEMPTS LEFT", margin + lineHeight * 6);
                        }
                        if (!PoolGame.settled) {
                            drawCenteredText(graphics, BaseScreen.smallFont, "POT CORRECT", margin + lineHeight * 7);
                            drawCenteredText(graphics, BaseScreen.smallFont, "BALLS!", margin + lineHeight * 8);
                        } else if (!PoolGame.sameResult) {
                            drawCenteredText(graphics, BaseScreen.smallFont, "HIT RIGHT", margin + lineHeight * 7);
                            drawCenteredText(graphics, BaseScreen.smallFont, "BALL!", margin + lineHeight * 8);
                        }
                    }
                }
                if (this.scene.stateTime > (1 << 16)) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
            case 8 : // direction arrows
                int color = aimGuideVisible ? 0xFFFF00 : 0xBFBF00;
                if (consecutiveFouls == 0 || consecutiveFouls == 1) {
                    int edgeY = lerp(bonusPoints, GameScreen.screenHeight, PoolStarScreen.barY - rowHeight);
                    drawTriangle(graphics, (GameScreen.screenWidth / 2 - rowHeight / 2), edgeY, (GameScreen.screenWidth / 2 + rowHeight / 2), edgeY, GameScreen.screenWidth / 2, (edgeY + rowHeight), color);
                }
                if (consecutiveFouls == 1 || consecutiveFouls == 2) {
                    int edgeY = lerp(bonusPoints, -rowHeight, 0);
                    drawTriangle(graphics, (GameScreen.screenWidth / 2 - rowHeight / 2), (edgeY + rowHeight), (GameScreen.screenWidth / 2 + rowHeight / 2), (edgeY + rowHeight), GameScreen.screenWidth / 2, edgeY, color);
                }
                if (consecutiveFouls == 1 || consecutiveFouls == 2) {
                    int edgeY = lerp(bonusPoints, -rowHeight, 0);
                    int edgeX = lerp(bonusPoints, GameScreen.screenWidth + rowHeight, GameScreen.screenWidth);
                    drawTriangle(graphics, (edgeY + rowHeight), (GameScreen.screenHeight / 2 - rowHeight / 2), (edgeY + rowHeight), (GameScreen.screenHeight / 2 + rowHeight / 2), edgeY, GameScreen.screenHeight / 2, color);
                    drawTriangle(graphics, (edgeX - rowHeight), (GameScreen.screenHeight / 2 - rowHeight / 2), (edgeX - rowHeight), (GameScreen.screenHeight / 2 + rowHeight / 2), edgeX, GameScreen.screenHeight / 2, color);
                }
                break;
            case 9 :
                drawCircle(graphics, PoolGame.ballPos[ballsRemaining2][0], PoolGame.ballPos[ballsRemaining2][1], 81920, 163840, 0xFF00);
                break;
            case 10 :
                drawCircle(graphics, PoolGame.ballPos[ballsRemaining2][0], PoolGame.ballPos[ballsRemaining2][1], 81920, 122880, 0xFF00);
                break;
            case 11 : // tutorial text
                if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                    dialogBox.paint(graphics);
                    if (this.scene.stateTime > (1 << 16)) {
                        drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                    }
                }
                break;
            case 12 : // match result
            {
                int slot = 0;
                if (PoolGame.mode == 0) {
                    if (currentPlayer != 4) {
                        boolean playerOneFlag = PoolGame.playerMode == 0;
                        String resultText;
                        switch (PoolGame.lastEvent) {
                            case 0 :
                                resultText = playerOneFlag ? "PLAYER 1 WINS" : "YOU WIN";
                                break;
                            case 1 :
                                resultText = playerOneFlag ? "PLAYER 2 WINS" : "YOU LOSE";
                                break;
                            case 4 :
                                resultText = playerOneFlag ? "PLAYER 1" : "YOU";
                                break;
                            case 5 :
                                resultText = playerOneFlag ? "PLAYER 2" : LevelTable.shortNames[PoolGame.level];
                                break;
                            default:
                                resultText = "ERROR!";
                                break;
                        }
                        if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                            drawCenteredText(graphics, font, resultText, margin + (lineHeight << 0));
                        }
                    } else if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                        int winner = PoolGame.soleScoringPlayer() + 1;
                        drawCenteredText(graphics, font, new StringBuffer().append("PLAYER ").append(winner).toString(), margin + (lineHeight << 0));
                        drawCenteredText(graphics, font, "WINS", margin + (lineHeight << 1));
                    }
                    if (PoolGame.foul != 0) {
                        drawFoulMessages(graphics, margin, lineHeight, 6);
                    }
                }
                if (PoolGame.mode == 0 && currentPlayer != 4 &&
                        (gameMode == 2 || this.scene.stateTime > (1 << 15))) {
                    int targetScore = currentPlayer == 3 ? PoolGame.maxScore : activePlayer;
                    int score1 = currentPlayer == 3 ? PoolGame.playerScores[0] : cuePosition[0];
                    int score2 = currentPlayer == 3 ? PoolGame.playerScores[1] : cuePosition[1];
                    drawCenteredText(graphics, font, new StringBuffer().append("").append(score1).append(" (").append(targetScore).append(") ").append(score2).toString(), margin + (lineHeight << 1) + lineHeight);
                    int halfW = LevelTable.portraitComposite.frameWidth(0) >> 1;
                    int halfH = LevelTable.portraitComposite.frameHeight(0) >> 1;
                    int eighth = GameScreen.screenWidth >> 3; // /8 column
                    LevelTable.portraitComposite.draw(graphics, 0, eighth - halfW, (margin + (lineHeight << 2)) - halfH, null);
                    LevelTable.portraitComposite.draw(graphics, PoolGame.playerMode == 1 ? 1 : 0, eighth * 7 - halfW, (margin + (lineHeight << 2)) - halfH, null);
                }
                if (PoolGame.mode == 2) {
                    if (gameMode == 2 || this.scene.stateTime > (1 << 14)) {
                        drawCenteredText(graphics, font, "TIME CHALLENGE", margin + lineHeight);
                    }
                    if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                        if (PoolGame.activeBalls == 1) {
                            drawCenteredText(graphics, font, "YOU WON", margin + (lineHeight << 1) + lineHeight);
                            if (gameMode == 2 || this.scene.stateTime > (1 << 16)) {
                                drawCenteredText(graphics, BaseScreen.smallFont, new StringBuffer().append("").append(PoolGame.idleTimer / 1000).append(" SECS SPARE!").toString(), margin + (lineHeight << 2) + lineHeight);
                            }
                        } else {
                            drawCenteredText(graphics, font, "OUT OF TIME", margin + (lineHeight << 2));
                        }
                    }
                }
                if (PoolGame.mode == 3) {
                    if (PoolGame.phase == 2) {
                        if (gameMode == 2 || this.scene.stateTime > (1 << 14)) {
                            drawCenteredText(graphics, font, "WELL DONE", margin + (lineHeight << 1));
                        }
                        if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                            drawCenteredText(graphics, font, "TRICK COMPLETE", margin + (lineHeight << 2));
                        }
                    } else {
                        if (gameMode == 2 || this.scene.stateTime > (1 << 14)) {
                            drawCenteredText(graphics, font, "UNLUCKY", margin + (lineHeight << 1));
                        }
                        if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                            drawCenteredText(graphics, font, "", margin + (lineHeight << 2));
                        }
                    }
                }
                if (PoolGame.mode == 4) {
                    if (PoolGame.phase == 2) {
                        if (gameMode == 2 || this.scene.stateTime > (1 << 14)) {
                            drawCenteredText(graphics, font, "$game.matchsummary.talent.won.line0$", margin + (lineHeight << 1));
                        }
                        if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                            drawCenteredText(graphics, font, "$game.matchsummary.talent.won.line1$", margin + (lineHeight << 2));
                        }
                    } else {
                        if (gameMode == 2 || this.scene.stateTime > (1 << 14)) {
                            drawCenteredText(graphics, font, "$game.matchsummary.talent.lost.line0$", margin + (lineHeight << 1));
                        }
                        if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                            drawCenteredText(graphics, font, "$game.matchsummary.talent.lost.line1$", margin + (lineHeight << 2));
                        }
                    }
                }
                // By precedence this reads venueMatch && (gameMode == 2 || (stateTime > 65536 &&
                // message.length() > 0)). In gameMode 2 the message is drawn without the length
                // test. In other modes message must be non-null whenever venueMatch is set.
                if (venueMatch && (gameMode == 2 || (this.scene.stateTime > (1 << 16)) && message.length() > 0)) {
                    drawCenteredText(graphics, BaseScreen.smallFont, message, margin + lineHeight * 8);
                }
                if (this.scene.stateTime > (1 << 16)) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
            case 13 :
                animTicks += Application.frameDelta;
                if (animTicks > (1 << 16)) {
                    animTicks = 0;
                }
                int angle = (int) (((long) animTicks << 16) / (long) (1 << 16));
                // pulsing ring radius in 16.16 fixed point
                int offsetX = 81920 + (((0x14000 ^ angle) & 0x8000000) != 0 ? -(int) (-81920L * angle >> 16) : (int) (81920L * angle >> 16));
                if (PoolGame.targetBall != -1) {
                    drawCircle(graphics, PoolGame.ballPos[PoolGame.targetBall][0], PoolGame.ballPos[PoolGame.targetBall][1], 81920, offsetX, 0xFF00);
                }
                break;
            case 14 :
                animTicks += Application.frameDelta;
                if (animTicks > (1 << 16)) {
                    animTicks = 0;
                }
                angle = (int) (((long) animTicks << 16) / (long) (1 << 16));
                offsetX = 81920 + (((0x14000 ^ angle) & 0x8000000) != 0 ? -(int) (-81920L * angle >> 16) : (int) (81920L * angle >> 16));
                int offsetY = ((0x14000 ^ angle) & 0x8000000) != 0 ? -(int) (-81920L * angle >> 16) : (int) (81920L * angle >> 16);
                // -1 means there is no target pocket. Any other value must index
                // Geometry.pocketPositions.
                if (PoolGame.targetHit != -1) {
                    drawCircle(graphics, Geometry.pocketPositions[PoolGame.targetHit][0], Geometry.pocketPositions[PoolGame.targetHit][1], 81920, offsetX, 0xFF00);
                    drawCircle(graphics, Geometry.pocketPositions[PoolGame.targetHit][0], Geometry.pocketPositions[PoolGame.targetHit][1], 81920, offsetY, 0xFF00);
                }
                break;
            case 15 :
                if (hasCommentary()) {
                    paintPrompts(graphics);
                }
                if (this.scene.stateTime > 327680) {
                    clearCommentary();
                    setNextState(activeIndex2);
                }
                break;
            case 16 : // player statistics
            {
                int row = 1;
                int spare = 0;             for (int stat = 0; stat < 6; stat++) { if (stat == 2 || stat == 3) { continue; }
                    int statValue = getStat(1, stat);
                    int percentFlag = 0;
                    if (stat == 1) {
                        statValue = statValue > 0 ? statValue * 100 / getStat(1, 0) : 0;
                        percentFlag = 1; // trailing percent label
                    }
                    if (this.scene.stateTime > 10922 * stat) {
                        drawCenteredText(graphics, font, statLabels[stat], margin + lineHeight * row++);
                        drawCenteredText(graphics, font, new StringBuffer().append("").append(statValue).append(percentFlag != 0 ? "%" : "").toString(), margin + lineHeight * row++);                     }
                }
                if (this.scene.stateTime > (1 << 16)) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
            case 17 : // number of players with up/down arrows
                int index = 0;
                drawCenteredText(graphics, font, "SELECT NUMBER", margin + lineHeight * 3);
                drawCenteredText(graphics, font, "OF PLAYERS", margin + lineHeight * 4);
                drawCenteredText(graphics, font, new StringBuffer().append("").append(PoolGame.playerCount).toString(), margin + lineHeight * 5);
                short numWidth = font.stringWidth(new StringBuffer().append("").append(PoolGame.playerCount).toString());
                int chipSize = GameScreen.toScreenX(8);
                int leftX = (GameScreen.screenWidth / 2 - numWidth);
                int rightX = (GameScreen.screenWidth / 2 + numWidth);
                int leftY = (margin + lineHeight * 5 + chipSize + lineHeight / 4);
                drawTriangle(graphics, (leftX - chipSize / 2), leftY, (leftX + chipSize / 2), leftY, leftX, (leftY - chipSize), 0xFFFF00);
                int rightY = (margin + lineHeight * 5 + lineHeight / 4);
                drawTriangle(graphics, (rightX - chipSize / 2), rightY, (rightX + chipSize / 2), rightY, rightX, (rightY + chipSize), 0xFFFF00);
                break;
            case 18 : // per-player scores
            {
                int row = 1;
                int count = 0;             for (int line = 0; line < PoolGame.playerCount; line++) {
                    if (this.scene.stateTime > 10922 * line) {
                        if (PoolGame.playerScores[line] > 0) {
                            drawCenteredText(graphics, font, new StringBuffer().append("PLAYER ").append(line + 1).append(": ").append(PoolGame.playerScores[line]).toString(), margin + lineHeight * row++);
                        }
                    }
                }
                if (this.scene.stateTime > (1 << 16) + (1 << 15)) {
                    drawCenteredText(graphics, BaseScreen.smallFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
        }
        drawStatus(graphics);
        if (PoolGame.mode == 0 || PoolGame.mode == 2) {
            renderNextBall(graphics);
        }
        // remaining time as m:ss
        if (PoolGame.mode == 2 && scene.state < 11) {
            int seconds = PoolGame.idleTimer / 1000 % 60;
            int minutes = PoolGame.idleTimer / 60000;
            String timeText = new StringBuffer().append("").append(minutes).append(":").append(Application.padNumber(seconds, 2, (char) 48)).toString();
            this.font.drawString(graphics, timeText, ballSpinSprite.frameWidth(0), 0, GameScreen.viewport);
        }
        if (PoolStarScreen.tutorialSeen && isAiming() && gameMode == 0
                && scene.stateTime < (5 << 16) && dialogBox != null) {
            dialogBox.paint(graphics);
        }
    }

    public static final void resetAnimation() {
        frameCounter = 0;
        fixedX = animTicks2 < 0 ? -(-animTicks2 << 16) : (animTicks2 << 16);
        fixedY = -1;
    }


    public final void renderNextBall(Graphics graphics) {
        if(!isBreakTaken && (scene.state<5 || scene.state==10) && lastBallHit!=5) {
            int ballMask   = scene.nextActiveBall();
            boolean isHighlighted  = scene.state>=1 && scene.state<=3 && axisFlag!=-1 && (ballMask & 1 << axisFlag)==0;
            int  currentBall = BitUtil.nextSetBit(ballMask,-1);
            if(isHighlighted==false) lastCushion = axisFlag;
            if(PoolGame.mode==0) {
                if(currentPlayer==3 || currentPlayer==4) return;
                int ballSize   = ((ballSprites[0].frameCount<<2)/7);
                short nextLabelWidth = BaseScreen.smallFont.stringWidth("NEXT: ");
                // The panel is as wide as "NEXT: " plus one ball, or 2.2 ball widths when
                // currentPlayer is 2 and two balls can be shown. It widens to fit the label
                // text.
                animTicks2  = (currentPlayer==2?nextLabelWidth+((ballSprites[0].frameWidth(ballSize)*22)/10):nextLabelWidth+ballSprites[0].frameWidth(ballSize));
                String strNextBall = "";
                if(PoolGame.freeBall) strNextBall = "FREE BALL"; else {
                    if(currentBall!=-1){
                        if(currentPlayer==0 || currentPlayer==1) {
                            if(PoolGame.tableOpen) strNextBall = "OPEN"; else {
                                if(currentPlayer==0) strNextBall = ballColorLabels[PoolGame.mapTurnCode(currentBall,currentPlayer)]+"S"; else {
                                    if(PoolGame.isAfterBreak(currentBall)) strNextBall = "STRIPES"; else strNextBall = "SPOTS";
                                }
                            }
                        }
                        else if(currentPlayer==2) strNextBall =  currentBall+" "+"BALL"; else strNextBall = "OPEN";
                    }
                }
                short labelWidth;
                if((labelWidth = BaseScreen.smallFont.stringWidth(strNextBall))>animTicks2) animTicks2 = labelWidth;
                if(gameMode==0){
                    if(currentBall!=fixedY || isHighlighted){frameCounter=0;fixedY=currentBall;}
                    frameCounter += Application.frameDelta;
                    if(frameCounter>131072 && fixedX<animTicks2<<16) fixedX += (animTicks2*Application.frameDelta*2);
                    if(frameCounter<131072 && fixedX>0) fixedX -= (animTicks2*Application.frameDelta*2);
                    fixedX = (fixedX<0?0:(fixedX>animTicks2<<16?animTicks2<<16:fixedX));
                }
                int objX   = (fixedX<0?-(-fixedX>>16):fixedX>>16);
                int nextBall  = -1;
                if(currentPlayer==2) nextBall = BitUtil.nextSetBit(PoolGame.activeBalls,currentBall);
                short y  = font.getHeight();
                int next  = GameScreen.screenWidth-ballSprites[0].frameWidth(ballSize);
                if(nextBall!=-1) next  = GameScreen.screenWidth-((ballSprites[0].frameWidth(ballSize)*22)/10);
                int secondBallX  = GameScreen.screenWidth-ballSprites[0].frameWidth(ballSize);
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
                BaseScreen.smallFont.drawString(graphics,"NEXT:", objX+next-nextLabelWidth, 0, GameScreen.viewport);
                short textWidth  = BaseScreen.smallFont.stringWidth(strNextBall);
                BaseScreen.smallFont.drawString(graphics,strNextBall, objX+GameScreen.screenWidth-textWidth, y, GameScreen.viewport);
                if(aimGuideVisible) {
                    if(currentBall==-1) {
                        short markWidth  = BaseScreen.smallFont.stringWidth("?");
                        BaseScreen.smallFont.drawString(graphics,"?", objX+next+(ballSprites[0].frameWidth(ballSize)>>1)-(markWidth>>1), 0, GameScreen.viewport);
                        return;
                    }
                    if(isHighlighted) {
                        textWidth = font.stringWidth("!");
                        font.drawString(graphics,"!", objX+next+(ballSprites[0].frameWidth(ballSize)>>1)-(textWidth>>1), 0, GameScreen.viewport);
                    }
                }
            }
        }
    }
    public static final void updatePlayerNames() {
        if(PoolGame.playerMode==0) nameList[0] = playerLabels[PoolGame.player]; else nameList[0]="VINNY";
        if(PoolStarScreen.gameMode==2) nameList[1] = ""; else {
            if(PoolGame.playerMode==1) {
                if(PoolStarScreen.gameMode==4) nameList[1] = "REPLAY"; else nameList[1] = LevelTable.shortNames[PoolGame.level];
            }
            else if(PoolGame.playerMode==0 && PoolStarScreen.spareValue==0){
                if(PoolGame.mode==1) nameList[1] = "PRACTICE" ;else {
                    int currentPlayer = 1;
                    if(GameFlow.currentPlayer==4) currentPlayer =  PoolGame.nextPlayerWithScore();
                    nameList[1] = playerLabels[currentPlayer];
                }
            }
        }
        playerPockets[0]= BaseScreen.smallFont.stringWidth(nameList[0]);
        playerPockets[1]= BaseScreen.smallFont.stringWidth(nameList[1]);
    }
    public static final void setOpponentName(String string) {
        nameList[0]="VINNY";
        playerPockets[0]=BaseScreen.smallFont.stringWidth(nameList[0]);
        nameList[1]=string;
        playerPockets[1]=BaseScreen.smallFont.stringWidth(nameList[1]);
    }
    public static final void updateScoreText() {
        int leftScore = PoolGame.playerScores[0];
        int rightScore = PoolGame.playerScores[1];
        boolean leftActive = PoolGame.player == 0;
        if (currentPlayer == 4) {
            leftActive = true;
            leftScore = PoolGame.playerScores[PoolGame.player];
            int otherPlayer = PoolGame.nextPlayerWithScore();
            rightScore = PoolGame.playerScores[otherPlayer];
        }
        if (leftActive) currentMessage = ">" + leftScore + " - " + rightScore; else currentMessage = "" + leftScore + " - " + rightScore + "<";
        fpsCounter = BaseScreen.smallFont.stringWidth(currentMessage);
    }

    public final void drawScoreBoard(Graphics graphics) {
        int x = ((GameScreen.screenHeight - BaseScreen.buttonAnim.frameHeight(0)) + ((BaseScreen.buttonAnim.frameHeight(0) - PoolStarScreen.barImage.frameHeight(0)) / 2));
        // The score text is centred on its own width, fpsCounter.
        int left = (GameScreen.screenWidth - fpsCounter) >> 1;
        int y = 0;
        short h = BaseScreen.smallFont.getHeight();
        pocketBox.width = (short) fpsCounter;
        pocketBox.height = (short) h;
        pocketBox.left = (short) left;
        pocketBox.top = (short) x;
        int right = pocketBox.left + pocketBox.width;
        BaseScreen.smallFont.drawString(graphics, currentMessage, pocketBox.left, pocketBox.top, pocketBox);
        int scale = canShoot ? labelAlpha : 65536;
        pocketBox.width = (short) ((scale * playerPockets[0]) < 0 ? -(-(scale
                * playerPockets[0]) >> 16) : ((scale * playerPockets[0]) >> 16));
        pocketBox.height = (short) h;
        pocketBox.left = (short) ((left - pocketBox.width - (GameScreen.toScreenX(2))));
        pocketBox.top = (short) x;
        BaseScreen.smallFont.drawString(graphics, nameList[0], pocketBox.left, pocketBox.top, pocketBox);
        scale = canAim ? labelAlpha : 65536;
        pocketBox.width = (short) (playerPockets[1]);
        pocketBox.height = (short) h;
        pocketBox.left
                = (short) ((right + (GameScreen.toScreenX(2))));
        pocketBox.top = (short) x;
        BaseScreen.smallFont.drawString(graphics, nameList[1],
                        pocketBox.left - (((65536 - scale) * pocketBox.width) < 0
                                ? -(-((65536 - scale) * pocketBox.width) >> 16) : ((65536 - scale) * pocketBox.width) >> 16),
                        pocketBox.top, pocketBox);
    }

    public final void paintHud(Graphics graphics) {
        paintSoftKeys(graphics);
        int i = 0;
        if (PoolGame.mode != 1) drawScoreBoard(graphics);
        paintState(graphics);
    }

    public static final void updateCueAim() {
        // Both components come from the same angle, cueAngle << 8 (for example, 64 gives 16384).
        // The second one adds the offset 4194304 to that angle.
        cueTable[0] = -BitUtil.wrapCoord(cueAngle << 8);
        cueTable[1] = BitUtil.wrapCoord((cueAngle << 8) + 4194304);
        frameBoxA[0] = PoolGame.ballPos[0][0];
        frameBoxA[1] = PoolGame.ballPos[0][1];
        frameBoxB[0] = PoolGame.ballVel[0][0];
        frameBoxB[1] = PoolGame.ballVel[0][1];
        scene.clearPhysics();
        boolean keysHeld;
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
            if (bonusIndex == -1) bonusIndex = 0;
            int maxLength = cueFrameOffsets[bonusIndex];
            int firstHit;
            // moveBall returns -3 while the ball is still travelling. Each of these loops steps
            // until it gets any other value: -1 at a cushion, -2 when the ball stops, or the ball hit.
            while ((firstHit = scene.moveBall(0, false)) == -3) {}
            lineEnd[0] = PoolGame.ballPos[0][0] - anchor[0];
            lineEnd[1] = PoolGame.ballPos[0][1] - anchor[1];
            int cueLength;
            if ((cueLength = Vec2Math.length(lineEnd)) > maxLength) {
                // Clamp the cue ball path to maxLength
                Vec2Math.normalize(lineEnd, lineEnd);
                lineEnd[0] = anchor[0] + (((lineEnd[0] ^ maxLength) & 0x8000000) != 0 ? -(int) ((long) -lineEnd[0] * maxLength >> 16)
                        : (int) ((long) lineEnd[0] * maxLength >> 16));
                lineEnd[1] = anchor[1] + (((lineEnd[1] ^ maxLength) & 0x8000000) != 0 ? -(int) ((long) -lineEnd[1] * maxLength >> 16)
                        : (int) ((long) lineEnd[1] * maxLength >> 16));
                lineOrigin[0] = lineEnd[0];
                lineOrigin[1] = lineEnd[1];
            } else {
                if (firstHit != -1 && hitBall == -3) hitBall = firstHit;
                lineEnd[0] = PoolGame.ballPos[0][0];
                lineEnd[1] = PoolGame.ballPos[0][1];
                while (scene.moveBall(0, true) == -3) {}
                lineOrigin[0] = PoolGame.ballPos[0][0] - lineEnd[0];
                lineOrigin[1] = PoolGame.ballPos[0][1] - lineEnd[1];
                int rollLength;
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
                int distance = BitUtil.sqrt((int) ((long) (frameBoxA[0] - aimOrigin[0]) * (frameBoxA[0] - aimOrigin[0]) >> 16)
                        + (int) ((long) (frameBoxA[1] - aimOrigin[1]) * (frameBoxA[1] - aimOrigin[1]) >> 16));
                int objMaxLength;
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
        axisFlag = hitBall;
        // -1 is "no ball" to the readers; moveBall also ends with -2 (stopped) or -3 (moving).
        if (hitBall < -1) axisFlag = -1;
    }


    public final void drawModel(Graphics graphics) {
        if (scene.state <= 6 && scene.state != 5) {
            rot[0] = -cueTable[0];
            rot[1] = -cueTable[1];
            rot[2] = 0;
            // Fixed-point (16.16) products; the sign of each product is handled separately.
            shifted[0] = (((rot[1] ^ cameraMatrices[ballsRemaining][2][2]) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)cameraMatrices[ballsRemaining][2][2] >> 16) : (int)((long)rot[1] * (long)cameraMatrices[ballsRemaining][2][2] >> 16)) - (((rot[2] ^ cameraMatrices[ballsRemaining][2][1]) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)cameraMatrices[ballsRemaining][2][1] >> 16) : (int)((long)rot[2] * (long)cameraMatrices[ballsRemaining][2][1] >> 16));
            shifted[1] = (((rot[2] ^ cameraMatrices[ballsRemaining][2][0]) & 134217728) != 0 ? -(int)((long)(-rot[2]) * (long)cameraMatrices[ballsRemaining][2][0] >> 16) : (int)((long)rot[2] * (long)cameraMatrices[ballsRemaining][2][0] >> 16)) - (((rot[0] ^ cameraMatrices[ballsRemaining][2][2]) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)cameraMatrices[ballsRemaining][2][2] >> 16) : (int)((long)rot[0] * (long)cameraMatrices[ballsRemaining][2][2] >> 16));
            shifted[2] = (((rot[0] ^ cameraMatrices[ballsRemaining][2][1]) & 134217728) != 0 ? -(int)((long)(-rot[0]) * (long)cameraMatrices[ballsRemaining][2][1] >> 16) : (int)((long)rot[0] * (long)cameraMatrices[ballsRemaining][2][1] >> 16)) - (((rot[1] ^ cameraMatrices[ballsRemaining][2][0]) & 134217728) != 0 ? -(int)((long)(-rot[1]) * (long)cameraMatrices[ballsRemaining][2][0] >> 16) : (int)((long)rot[1] * (long)cameraMatrices[ballsRemaining][2][0] >> 16));
            int offset = 786432 + power * 12 + 81920;
            int visible = 1;
            if (scene.state == 4 || scene.state == 6) {
                int phase = 0;
                if (scene.stateTime < PoolGame.shotScale) {
                    int clamped = scene.stateTime < 0 ? 0 : scene.stateTime > PoolGame.shotScale ? PoolGame.shotScale : scene.stateTime;
                    int ratio = (int)(((long)clamped << 16) / PoolGame.shotScale);
                    int angle = ((ratio ^ 8388608) & 134217728) != 0 ? -(int)((long)(-ratio) * 8388608L >> 16) : (int)((long)ratio * 8388608L >> 16);
                    int ease = 65536 - BitUtil.wrapCoord(angle);
                    if (angle > 4194304) {
                        ease *= 2;
                    }

                    int factor = 65536 - ease;
                    offset += ((factor ^ offset) & 134217728) != 0 ? -(int)((long)(-factor) * (long)offset >> 16) : (int)((long)factor * (long)offset >> 16);
                } else if (scene.stateTime < PoolGame.shotScale * 2) {
                    offset -= offset;
                } else if (scene.stateTime < PoolGame.shotScale * 3) {
                    int clamped = scene.stateTime - PoolGame.shotScale * 2 < 0 ? 0 : scene.stateTime - PoolGame.shotScale * 2 > PoolGame.shotScale ? PoolGame.shotScale : scene.stateTime - PoolGame.shotScale * 2;
                    int ratio = (int)(((long)clamped << 16) / PoolGame.shotScale);
                    int angle = ((ratio ^ 4194304) & 134217728) != 0 ? -(int)((long)(-ratio) * 4194304L >> 16) : (int)((long)ratio * 4194304L >> 16);
                    int sine = BitUtil.wrapCoord(angle);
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
                ballVertices[4][0] = cushionPositions[4][0];
                ballVertices[4][1] = cushionPositions[4][1];
                ballVertices[4][2] = cushionPositions[4][2];
                ballVertices[5][0] = cushionPositions[2][0];
                ballVertices[5][1] = cushionPositions[2][1];
                ballVertices[5][2] = cushionPositions[2][2];
                ballVertices[6][0] = cushionPositions[3][0];
                ballVertices[6][1] = cushionPositions[3][1];
                ballVertices[6][2] = cushionPositions[3][2];

                if (Animation.clipDirty) {
                    graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    Animation.clipDirty = false;
                }

                if (scene.state >= 1 && scene.state < 4) {
                    drawSegment(graphics, PoolGame.ballPos[0], anchor, 65280);
                    drawCircle(graphics, anchor[0], anchor[1], 81920, 81920, 255);
                    if (lineOrigin[0] == lineEnd[0] && lineOrigin[1] == lineEnd[1]) {
                        drawSegment(graphics, anchor, lineEnd, 16777215);
                    } else {
                        drawSegment(graphics, anchor, lineEnd, 65280);
                        drawCircle(graphics, lineEnd[0], lineEnd[1], 81920, 81920, 255);
                        drawSegment(graphics, lineEnd, lineOrigin, 16777215);
                    }

                    if (axisFlag > 0) {
                        drawSegment(graphics, aimOrigin, axisEnd, 16711680);
                        if (axisTip[0] != axisEnd[0] || axisTip[1] != axisEnd[1]) {
                            drawCircle(graphics, axisEnd[0], axisEnd[1], 81920, 81920, 16777215);
                            drawSegment(graphics, axisEnd, axisTip, 16711680);
                        }
                    }
                }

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

        for (int step = 0; step < 17; step++) {
            int sin = BitUtil.wrapCoord((step < 0 ? -(-step << 16) : step << 16) * 16);
            int cos = BitUtil.wrapCoord((step < 0 ? -(-step << 16) : step << 16) * 16 + 4194304);
            cueFrameTemp[0] = x + (((sin ^ radius) & 134217728) != 0 ? -(int)((long)(-sin) * (long)radius >> 16) : (int)((long)sin * (long)radius >> 16));
            cueFrameTemp[1] = y + (((cos ^ radius) & 134217728) != 0 ? -(int)((long)(-cos) * (long)radius >> 16) : (int)((long)cos * (long)radius >> 16));
            cueFrameTemp[2] = z;
            Matrix.project(boundsPoints[current], cueFrameTemp);
            if (step > 0) {
                graphics.drawLine(boundsPoints[current][0] < 0 ? -(-boundsPoints[current][0] >> 16) : boundsPoints[current][0] >> 16, boundsPoints[current][1] < 0 ? -(-boundsPoints[current][1] >> 16) : boundsPoints[current][1] >> 16, boundsPoints[1 - current][0] < 0 ? -(-boundsPoints[1 - current][0] >> 16) : boundsPoints[1 - current][0] >> 16, boundsPoints[1 - current][1] < 0 ? -(-boundsPoints[1 - current][1] >> 16) : boundsPoints[1 - current][1] >> 16);
            }

            current = 1 - current;
        }

    }

    public final void drawSegment(Graphics graphics, int[] from, int[] to, int color) {
        GraphicsUtil.setColor(graphics, color);
        lineStartTemp[0] = from[0];
        lineStartTemp[1] = from[1];
        lineStartTemp[2] = 81920;
        lineEndTemp[0] = to[0];
        lineEndTemp[1] = to[1];
        lineEndTemp[2] = 81920;
        if (Matrix.clipLine(boundsPoints, lineStartTemp, lineEndTemp) == 2) {
            graphics.drawLine(boundsPoints[0][0] < 0 ? -(-boundsPoints[0][0] >> 16) : boundsPoints[0][0] >> 16, boundsPoints[0][1] < 0 ? -(-boundsPoints[0][1] >> 16) : boundsPoints[0][1] >> 16, boundsPoints[1][0] < 0 ? -(-boundsPoints[1][0] >> 16) : boundsPoints[1][0] >> 16, boundsPoints[1][1] < 0 ? -(-boundsPoints[1][1] >> 16) : boundsPoints[1][1] >> 16);
        }

    }

    public final void drawMarker(Graphics graphics, int x, int y) {
        singlePoint[0] = x;
        singlePoint[1] = y;
        singlePoint[2] = 0;
        Matrix.project(boundsPoints[0], singlePoint);
        int screenX = boundsPoints[0][0] < 0 ? -(-boundsPoints[0][0] >> 16) : boundsPoints[0][0] >> 16;
        int screenY = boundsPoints[0][1] < 0 ? -(-boundsPoints[0][1] >> 16) : boundsPoints[0][1] >> 16;
        GraphicsUtil.setColor(graphics, 10326230);
        GraphicsUtil.drawCross(graphics, screenX, screenY);
        GraphicsUtil.setColor(graphics, 14939352);
        graphics.drawLine(screenX, screenY, screenX, screenY);
    }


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
        int slot = 0;
        int max = (endEdge < startEdge) ? startEdge : (endEdge > faceTable.length) ? faceTable.length : endEdge;
        int first = (startEdge < 0) ? 0 : (startEdge > max - 1) ? max - 1 : startEdge;
        for (int i = first; i < max; ++i)
        {
            int other = 1 - slot;
            Matrix.project(boundsPoints[slot], faceTable[i]);
            buttonHits[slot] = Matrix.camera.depthOf(faceTable[i]);
            if (i > first && buttonHits[slot] > Matrix.nearPlane && buttonHits[other] > Matrix.nearPlane)
            {
                GraphicsUtil.setColor(graphics, 10326230);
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
        int angleStep = (int)(549755813888L / (8 << 16));
        int offX = 0;
        int offY = -1585471;
        for (int i = 0; i <= 8; i++)
        {
            int fixedI;
            int sinI = BitUtil.wrapCoord(((((fixedI = i < 0 ? -(-i << 16) : i << 16) ^ angleStep) & 0x8000000) != 0 ? -(int)((long)-fixedI * angleStep >> 16) : (int)((long)fixedI * angleStep >> 16)) + 4194304);
            int cosI = BitUtil.wrapCoord((((fixedI ^ angleStep) & 0x8000000) != 0 ? -(int)((long)-fixedI * angleStep >> 16) : (int)((long)fixedI * angleStep >> 16)) + 4194304 + 4194304);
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
        drawMarker(graphics, 0, 1585471);
    }

    /**
     * Sorts the index array by descending z (element 2) of the referenced rows.
     */
    public static final void sortByDepth(int[] order, int[][] depth)
    {
        int currentIndex = 0;
        int endIndex = PoolGame.ballCount - 1;
        while (currentIndex < endIndex)
        {
            int idx2 = endIndex;
            int idx1 = currentIndex;
            currentIndex = order.length;
            for (int i = idx1; i < idx2; i++)
            {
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
            if ((PoolGame.movingMask & (1 << i)) != 0)
            {
                int[] rollInfo = PoolGame.ballSpin[i];
                if (rollInfo[0] <= -16 || rollInfo[0] >= 16)
                {
                    int spinX;
                    int angleX = -((((spinX = rollInfo[0] * 4) ^ dt) & 0x8000000) != 0 ? -(int)((long)-spinX * dt >> 16) : (int)((long)spinX * dt >> 16));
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
        transformPoint(rowColors, PoolGame.ballPos[faceIdx], ballShadowMatrix[faceIdx]);
        int facingAngle = getFacingIndex(rowColors);
        int sizeIdx = 0;
        if (!levelComplete)
            sizeIdx = getFacingBand(rowColors);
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
        Vec2Math.normalize(projectedVec, localVec);
        int M;
        int S = (M = (((projectedVec[0] ^ basisU[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisU[0] >> 16) : (int)((long)projectedVec[0] * basisU[0] >> 16)) + (((projectedVec[1] ^ basisU[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisU[1] >> 16) : (int)((long)projectedVec[1] * basisU[1] >> 16))) < 0 ? -M : M;
        int M2;
        int G;
        if ((G = (M2 = (((projectedVec[0] ^ basisV[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisV[0] >> 16) : (int)((long)projectedVec[0] * basisV[0] >> 16)) + (((projectedVec[1] ^ basisV[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisV[1] >> 16) : (int)((long)projectedVec[1] * basisV[1] >> 16))) < 0 ? -M2 : M2) > 46341)
        {
            int idx;
            if ((idx = ((65536 - S) * 4) < 0 ? -(-(65536 - S) * 4 >> 16) : (65536 - S) * 4 >> 16) < 0)
                idx = 0;
            else if (idx > 3)
                idx = 3;
            return idx;
        }
        int idx2;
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
        // Copies before normalising because normalize writes back into projectedVec.
        projectedVec[0] = localVec[2];
        projectedVec[1] = localVec[0];
        Vec2Math.normalize(projectedVec, projectedVec);
        int M;
        int S = (M = (((projectedVec[0] ^ basisU[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisU[0] >> 16) : (int)((long)projectedVec[0] * basisU[0] >> 16)) + (((projectedVec[1] ^ basisU[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisU[1] >> 16) : (int)((long)projectedVec[1] * basisU[1] >> 16))) < 0 ? -M : M;
        int M2;
        int G;
        if ((G = (M2 = (((projectedVec[0] ^ basisV[0]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[0] * basisV[0] >> 16) : (int)((long)projectedVec[0] * basisV[0] >> 16)) + (((projectedVec[1] ^ basisV[1]) & 0x8000000) != 0 ? -(int)((long)-projectedVec[1] * basisV[1] >> 16) : (int)((long)projectedVec[1] * basisV[1] >> 16))) < 0 ? -M2 : M2) > 46341)
        {
            int idx;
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
            result = edgeIndex;
        }
        else
        {
            if (edgeIndex >= 4)
                edgeIndex -= 4;
            if (sizeBand >= 4)
                sizeBand = 8 - sizeBand - 1;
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


  public final void paintSprites(Graphics g) {
    if (isDirty) {
      particleCount = 0;
    }
    int visibleBallCount = 0;
    for (int i = 0; i < PoolGame.ballCount; ++i) {
      if (isDirty) {
        particleSpeeds[i] = i;
      }
      if ((PoolGame.activeBalls & 1 << i) != 0) {
        if (!(isDirty || (PoolGame.movingMask & 1 << i) != 0)) continue;
        particleTable[i][2] = 0x1000000;
        particleCount &= ~(1 << i);
        Matrix.project(particleTable[i], PoolGame.ballPos[i]);
        particleCount |= 1 << i;
        ++visibleBallCount;
        if (ballsRemaining == 0) {
          particleTable[i][2] = 50462;
          continue;
        }
        if (PoolGame.ballPos[i][2] >= 0) continue;
        int dx = PoolGame.ballPos[i][0] - cameraMatrices[ballsRemaining][3][0] < 0 ? -(PoolGame.ballPos[i][0] - cameraMatrices[ballsRemaining][3][0]) : PoolGame.ballPos[i][0] - cameraMatrices[ballsRemaining][3][0];
        int dy = PoolGame.ballPos[i][1] - cameraMatrices[ballsRemaining][3][1] < 0 ? -(PoolGame.ballPos[i][1] - cameraMatrices[ballsRemaining][3][1]) : PoolGame.ballPos[i][1] - cameraMatrices[ballsRemaining][3][1];
        int maxDist = dx > dy ? dx : dy;
        if (maxDist <= 2359296) continue;
        particleCount &= ~(1 << i);
        --visibleBallCount;
        continue;
      }
      particleTable[i][2] = 0x1000000;
      particleCount &= ~(1 << i);
    }
    if (ballsRemaining == 0) {
      cueFrameTemp[0] = Geometry.points[0][0];
      cueFrameTemp[1] = Geometry.points[0][1];
      cueFrameTemp[2] = 81920;
      Matrix.project(boundsPoints[0], cueFrameTemp);
      cueFrameTemp[0] = Geometry.points[1][0];
      cueFrameTemp[1] = Geometry.points[1][1];
      cueFrameTemp[2] = 81920;
      Matrix.project(boundsPoints[1], cueFrameTemp);
      int _x1 = boundsPoints[0][0] < 0 ? -(-boundsPoints[0][0] >> 16) : boundsPoints[0][0] >> 16;
      hitBounds[0] = _x1 - 2;
      int _y2 = boundsPoints[1][1] < 0 ? -(-boundsPoints[1][1] >> 16) : boundsPoints[1][1] >> 16;
      hitBounds[1] = _y2 - 2;
      int _x2 = boundsPoints[1][0] - boundsPoints[0][0] < 0 ? -(-(boundsPoints[1][0] - boundsPoints[0][0]) >> 16) : boundsPoints[1][0] - boundsPoints[0][0] >> 16;
      hitBounds[2] = _x2 + 4;
      int _y1 = boundsPoints[0][1] - boundsPoints[1][1] < 0 ? -(-(boundsPoints[0][1] - boundsPoints[1][1]) >> 16) : boundsPoints[0][1] - boundsPoints[1][1] >> 16;
      hitBounds[3] = _y1 + 4;
    } else if (isDirty || visibleBallCount > 0) {
      sortByDepth(particleSpeeds, particleTable);
      isDirty = false;
    }
    if (ballShadowSprite != null) {
      for (int i = 0; i < PoolGame.ballCount; ++i) {
        int idx = ballsRemaining == 0 ? i : particleSpeeds[i];
        if ((particleCount & 1 << idx) == 0) continue;
        int ballScreenX = particleTable[idx][0] < 0 ? -(-particleTable[idx][0] >> 16) : particleTable[idx][0] >> 16;
        int ballScreenY = particleTable[idx][1] < 0 ? -(-particleTable[idx][1] >> 16) : particleTable[idx][1] >> 16;
        if (ballsRemaining != 0) {
          if (PoolGame.ballPos[idx][2] != 81920) continue;
          int sca = particleTable[idx][2] * ballShadowSprite.frameCount;
          int si = sca < 0 ? -(-sca >> 16) : sca >> 16;
          if (si < 0) si = 0;
          if (si > ballShadowSprite.frameCount - 1) si = ballShadowSprite.frameCount - 1;
          int frame = ballShadowSprite.frameCount - 1 - si;
          int shadowX = ballScreenX - (ballShadowSprite.frameWidth(frame) >> 1);
          int shadowY = ballScreenY + (ballSprites[0].frameHeight(frame) - ballShadowSprite.frameHeight(frame) >> 1);
          ballShadowSprite.draw(g, frame, shadowX, shadowY);
          continue;
        }
        int cursorX = ballScreenX + ((PoolGame.ballPos[idx][0] < 0 ? -(-PoolGame.ballPos[idx][0] >> 16) : PoolGame.ballPos[idx][0] >> 16) / 12 - (cursorSprite.frameWidth(0) >> 1));
        int cursorY = ballScreenY + (-(PoolGame.ballPos[idx][1] < 0 ? -(-PoolGame.ballPos[idx][1] >> 16) : PoolGame.ballPos[idx][1] >> 16) / 18 - (cursorSprite.frameHeight(0) >> 1));
        cursorSprite.draw(g, 0, cursorX, cursorY, hitBounds);
      }
    }
    for (int i = 0; i < PoolGame.ballCount; ++i) {
      int faceIdx;
      int idx = ballsRemaining == 0 ? i : particleSpeeds[i];
      if ((particleCount & 1 << idx) == 0) continue;
      int ballType = PoolGame.mapTurnCode(idx, currentPlayer);
      int bx = particleTable[idx][0] < 0 ? -(-particleTable[idx][0] >> 16) : particleTable[idx][0] >> 16;
      int by = particleTable[idx][1] < 0 ? -(-particleTable[idx][1] >> 16) : particleTable[idx][1] >> 16;
      int frameR = particleTable[idx][2] * ballSprites[ballType].frameCount;
      int frameIdx = frameR < 0 ? -(-frameR >> 16) : frameR >> 16;
      int frameCount = ballSprites[ballType].frameCount;
      if (frameIdx < 0) {
        frameIdx = 0;
      } else if (frameIdx > frameCount - 1) {
        frameIdx = frameCount - 1;
      }
      int frame = ballSprites[ballType].frameCount - 1 - frameIdx;
      try {
        short _x = ballSprites[ballType].frameWidth(frame);
        short _y = ballSprites[ballType].frameHeight(frame);
        int x = bx - (_x >> 1);
        int y = by - (_y >> 1);
        ballSprites[ballType].draw(g, frame, x, y);
        if (!PoolGame.isAfterBreak(idx)) continue;
        if ((PoolGame.movingMask & 1 << idx) != 0) {
          computeFaceColor(idx);
        }
        if (faceColor[idx] < 0) {
          faceIdx = 0;
        } else {
          faceIdx = faceColor[idx] > cameras[frame].frameCount - 1 ? cameras[frame].frameCount - 1 : faceColor[idx];
        }
        int faceX = bx - (cameras[frame].frameWidth(faceIdx) >> 1);
        int faceY = by - (cameras[frame].frameHeight(faceIdx) >> 1);
        cameras[frame].draw(g, faceIdx, faceX, faceY, faceShade[idx]);
      } catch (Exception ex) {}
    }
  }

  public final void paintWithMarker(Graphics g) {
    paintScene2(g);
    if (aimGuideVisible) {
      cueBall.draw(g, 0, GameScreen.toScreenX(4), GameScreen.toScreenX(4));
    }
  }

  public final void paintScene2(Graphics g) {
    int flip;
    setActiveCamera(ballsRemaining);
    if (!menuDirty) {
      updateCameraView();
    }
    if (Animation.clipDirty) {
      g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
      Animation.clipDirty = false;
    }
    if (ballsRemaining != 0) {
      flip = cushionFlagTable[ballsRemaining] == 1 ? 2 : 0;
      if (backgroundImage != null) {
        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), flip, 0, 0, 20);
      } else {
        GraphicsUtil.setColor(g, 0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight - cueBallY);
      }
      if (background != null) {
        try {
          g.drawRegion(background, 0, 0, GameScreen.screenWidth, cueBallY, flip, 0, cueBallX, 20);
        } catch (Exception ex) {}
      }
    } else if (background != null) {
      int bgY = -frameX + baseY + dragOffsetY;
      g.drawImage(background, 0, bgY, 20);
      if (bgY + cueBallY < GameScreen.screenHeight) {
        GraphicsUtil.setColor(g, 0);
        g.fillRect(0, bgY + cueBallY, GameScreen.screenWidth, GameScreen.screenHeight);
      }
    }
    paintScene(g);
    if (PoolGame.mode == 4 && PoolGame.aimRadius > 0) {
      if (scene.state == 5 || scene.state == 12) {
        // green when the cue ball is within the aim radius of the saved position, red otherwise
        int distance = BitUtil.sqrt((int)((long)(PoolGame.savedCuePos[0] - PoolGame.ballPos[0][0]) * (PoolGame.savedCuePos[0] - PoolGame.ballPos[0][0]) >> 16) + (int)((long)(PoolGame.savedCuePos[1] - PoolGame.ballPos[0][1]) * (PoolGame.savedCuePos[1] - PoolGame.ballPos[0][1]) >> 16));
        int color = distance < PoolGame.aimRadius ? 65280 : 0xFF0000;
        drawCircle(g, PoolGame.savedCuePos[0], PoolGame.savedCuePos[1], 81920, PoolGame.aimRadius, color);
      }
    }
    paintSprites(g);
    drawModel(g);
    paintHud(g);
  }

  // ---------- helpers ----------

  public static final void drawCenteredText(Graphics g, BitmapFont font, String text, int y) {
    short w = font.stringWidth(text);
    font.drawString(g, text, GameScreen.screenWidth - w >> 1, y, GameScreen.viewport);
  }

  public static final void setSoftKeyLabels(int state) {
    String left = null;
    String right = null;
    switch (state) {
      case -1: {
        right = "CLOSE";
        rightIconIndex = 1;
        break;
      }
      case 9: 
      case 10: {
        left = "VIEW";
        leftIconIndex = 5;
        right = "MENU";
        rightIconIndex = 4;
        break;
      }
      case 8: {
        left = "SHOOT";
        leftIconIndex = 0;
        right = "MENU";
        rightIconIndex = 4;
        break;
      }
      case 5: {
        left = "OK";
        leftIconIndex = 0;
        if (PoolStarScreen.gameMode != 4) {
          right = "REPLAY";
          rightIconIndex = 3;
        }
        break;
      }
      case 12: {
        left = "OK";
        leftIconIndex = 0;
        right = "REPLAY";
        rightIconIndex = 3;
        break;
      }
      case 15: {
        left = "SKIP";
        leftIconIndex = 6;
        break;
      }
      case 4: {
        right = "MENU";
        rightIconIndex = 4;
        break;
      }
      case 13: 
      case 14: {
        left = "SELECT";
        leftIconIndex = 0;
        right = "BACK";
        rightIconIndex = 2;
        break;
      }
      case 6: {
        if (PoolGame.mode != 3 && PoolGame.mode != 4 || PoolGame.phase != 0) {
          left = "SKIP";
          leftIconIndex = 6;
        }
        right = "MENU";
        rightIconIndex = 4;
        break;
      }
      case 1: 
      case 2: 
      case 3: {
        left = "VIEW";
        leftIconIndex = 5;
        if (scene.state > 1 || PoolGame.needsPlacement) {
          right = "BACK";
          rightIconIndex = 2;
          break;
        }
        right = "MENU";
        rightIconIndex = 4;
      }
    }
    if (left != null && !left.equals(cueName)) {
      canShoot = true;
    }
    if (right != null && !right.equals(rightLabel)) {
      canAim = true;
    }
    cueName = left;
    rightLabel = right;
  }

  public final void paintSoftKeys(Graphics g) {
    int y = GameScreen.screenHeight - BaseScreen.buttonAnim.frameHeight(0);
    PoolStarScreen.barImage.draw(g, 0, 0, PoolStarScreen.barY);
    if (menuDirty) {
      labelAlpha = 0;
      PoolStarScreen.instance.drawButton(g, 1, rightLabel, y, 0, rightIconIndex);
      return;
    }
    labelAlpha = 65536 - bonusPoints;
    if (scene.stateTime > 196608) {
      labelAlpha = scene.stateTime - 196608 < 0 ? 0 : (scene.stateTime - 196608 > 65536 ? 65536 : scene.stateTime - 196608);
      if (labelAlpha == 65536) {
        canShoot = false;
        canAim = false;
      }
    }
    if (cueName != null) {
      PoolStarScreen.instance.drawButton(g, 0, cueName, y, canShoot ? labelAlpha : 65536, leftIconIndex);
    }
    if (rightLabel != null) {
      PoolStarScreen.instance.drawButton(g, 1, rightLabel, y, canAim ? labelAlpha : 65536, rightIconIndex);
    }
  }

  public final void render(Graphics g) {
    if (scene.state == 6 && !PoolGame.waiting) {
      paintWithMarker(g);
    } else {
      paintScene2(g);
    }
    if (menuDirty) {
      PoolStarScreen.instance.paintMenuItems(g, activeMenu);
      activeMenu.paint(g);
    }
  }

  // 16.16 fixed-point: multiplies, rounds to a whole unit and divides back by b
  public final int fixedDivide(int a, int b) {
    a *= b;
    if (a < 32768) {
      a -= 32768;
    } else {
      a += 32768;
    }
    return (a < 0 ? -(-a & 0xFFFF0000) : a & 0xFFFF0000) / b;
  }

  public final void onKeyPressed(int keyCode) {
    try {
      if (Application.paused) {
        return;
      }
      super.onKeyPressed(keyCode);
      if (menuDirty && !dialogClosing) {
        if (keyCode == -7) {
          menuDirty = false;
          GameFlow.setSoftKeyLabels(scene.state);
          return;
        }
        activeMenu.handleKeys(GameScreen.keyState, -1);
        GameScreen.keyState = 0;
        return;
      }
      switch (scene.state) {
        case 1: {
          // more than three presses each of key bits 2 and 4, without bits 1 or 8, reset the level
          if ((GameScreen.keyState & 2) != 0) {
            ++elapsedTime;
          }
          if ((GameScreen.keyState & 4) != 0) {
            ++lastSpinY;
          }
          if ((GameScreen.keyState & 9) != 0) {
            elapsedTime = 0;
            lastSpinY = 0;
          }
          if (elapsedTime > 3 && lastSpinY > 3) {
            GameFlow.showAimHelp();
            PoolStarScreen.tutorialSeen = true;
            scene.stateTime = 0;
            elapsedTime = lastSpinY = 0;
          }
          // falls through to the handling shared with states 2 and 3
        }
        case 2:
        case 3: {
          if (keyCode == -6) {
            GameFlow.setNextState(8);
            return;
          }
          if (keyCode == -7) {
            if (scene.state == 1) {
              if (PoolGame.needsPlacement) {
                GameFlow.setNextState(10);
              } else {
                updateMenu();
              }
              return;
            }
            if (scene.state > 1 && scene.state < 4) {
              GameFlow.setNextState(scene.state - 1);
            }
            return;
          }
          break;
        }
        case 4: {
          if (keyCode == -7) {
            updateMenu();
            return;
          }
          break;
        }
        case 5: {
          if (keyCode == -6) {
            GameScreen.keyState |= 0x10;
          }
          if (PoolStarScreen.gameMode == 4 || keyCode != -7) break;
          showReplayMenu();
          break;
        }
        case 6: {
          if (keyCode == -6) {
            GameFlow.tickReplay();
          }
          if (keyCode == -7) {
            updateMenu();
          }
          break;
        }
        case 8: {
          if (isBreakTaken) {
            if (keyCode == -6 || (GameScreen.keyState & 0x10) != 0) {
              showReplayMenu();
            }
          } else if (keyCode == -6 || (GameScreen.keyState & 0x10) != 0) {
            GameFlow.setNextState(scene.prevState);
            return;
          }
          if (keyCode == -7) {
            updateMenu();
            return;
          }
          break;
        }
        case 9: {
          if ((GameScreen.keyState & 2) != 0) {
            ballsRemaining2 = GameFlow.findNearestPoint(ballsRemaining2, ballCounts, false);
            break;
          }
          if ((GameScreen.keyState & 4) != 0) {
            ballsRemaining2 = GameFlow.findNearestPoint(ballsRemaining2, ballCounts, true);
            break;
          }
          if ((GameScreen.keyState & 1) != 0) {
            ballsRemaining2 = GameFlow.findNearestPoint(ballsRemaining2, cueRotation, false);
            break;
          }
          if ((GameScreen.keyState & 8) == 0) break;
          ballsRemaining2 = GameFlow.findNearestPoint(ballsRemaining2, cueRotation, true);
          break;
        }
        case 10: {
          if (keyCode == -6) {
            GameFlow.setNextState(8);
            return;
          }
          if (keyCode == -7) {
            updateMenu();
            return;
          }
          break;
        }
        case 12: {
          if (keyCode == -6) {
            GameScreen.keyState |= 0x10;
            return;
          }
          if (keyCode == -7) {
            showReplayMenu();
          }
          break;
        }
        case 13: {
          if ((GameScreen.keyState & 2) != 0) {
            PoolGame.targetBall = GameFlow.findNearestPoint(PoolGame.targetBall, ballCounts, false);
            break;
          }
          if ((GameScreen.keyState & 4) != 0) {
            PoolGame.targetBall = GameFlow.findNearestPoint(PoolGame.targetBall, ballCounts, true);
            break;
          }
          if ((GameScreen.keyState & 1) != 0) {
            PoolGame.targetBall = GameFlow.findNearestPoint(PoolGame.targetBall, cueRotation, false);
            break;
          }
          if ((GameScreen.keyState & 8) != 0) {
            PoolGame.targetBall = GameFlow.findNearestPoint(PoolGame.targetBall, cueRotation, true);
            break;
          }
          if ((GameScreen.keyState & 0x10) != 0) {
            GameFlow.setNextState(14);
            break;
          }
          if (keyCode != -7) break;
          GameFlow.setNextState(3);
          break;
        }
        case 14: {
          if ((GameScreen.keyState & 2) != 0 && PoolGame.targetHit % 2 != 0) {
            PoolGame.targetHit = PoolGame.targetHit - 1 < 0 ? 0 : (PoolGame.targetHit - 1 > 4 ? 4 : PoolGame.targetHit - 1);
          }
          if ((GameScreen.keyState & 4) != 0 && PoolGame.targetHit % 2 == 0) {
            PoolGame.targetHit = PoolGame.targetHit + 1 < 1 ? 1 : (PoolGame.targetHit + 1 > 5 ? 5 : PoolGame.targetHit + 1);
          }
          if ((GameScreen.keyState & 1) != 0 && PoolGame.targetHit > 1) {
            PoolGame.targetHit = PoolGame.targetHit - 2 < 0 ? 0 : (PoolGame.targetHit - 2 > 3 ? 3 : PoolGame.targetHit - 2);
          }
          if ((GameScreen.keyState & 8) != 0 && PoolGame.targetHit < 4) {
            PoolGame.targetHit = PoolGame.targetHit + 2 < 2 ? 2 : (PoolGame.targetHit + 2 > 5 ? 5 : PoolGame.targetHit + 2);
          }
          if ((GameScreen.keyState & 0x10) != 0) {
            PoolGame.needsPlacement = false;
            replayBuffer = scene.saveState();
            GameFlow.setNextState(4);
            break;
          }
          if (keyCode == -7) {
            GameFlow.setNextState(13);
          }
          break;
        }
        case 15: {
          if ((GameScreen.keyState & 0x10) != 0) {
            GameFlow.clearCommentary();
            GameFlow.setNextState(activeIndex2);
          }
          break;
        }
        case 17: {
          if ((GameScreen.keyState & 1) != 0) {
            PoolGame.playerCount = PoolGame.playerCount + 1 < 2 ? 2 : (PoolGame.playerCount + 1 > 8 ? 8 : PoolGame.playerCount + 1);
          }
          if ((GameScreen.keyState & 8) != 0) {
            PoolGame.playerCount = PoolGame.playerCount - 1 < 2 ? 2 : (PoolGame.playerCount - 1 > 8 ? 8 : PoolGame.playerCount - 1);
          }
          break;
        }
        default:
          break;
      }
      if (scene.state == 8 && gameMode == 0) {
        if ((GameScreen.keyState & 2) != 0 && consecutiveFouls == 1) {
          ++ballsRemaining;
          while (ballsRemaining < 1) {
            ballsRemaining += 14;
          }
          while (ballsRemaining > 14) {
            ballsRemaining -= 14;
          }
        }
        if ((GameScreen.keyState & 4) != 0 && consecutiveFouls == 1) {
          --ballsRemaining;
          while (ballsRemaining < 1) {
            ballsRemaining += 14;
          }
          while (ballsRemaining > 14) {
            ballsRemaining -= 14;
          }
        }
        if ((GameScreen.keyState & 1) != 0 && consecutiveFouls == 1) {
          consecutiveFouls = 0;
          currentRack = ballsRemaining;
          ballsRemaining = 0;
          if (PoolStarScreen.tutorialSeen) {
            scene.stateTime = 0;
            GameFlow.showAimHelp();
          }
        }
        if ((GameScreen.keyState & 8) != 0) {
          if (consecutiveFouls == 0) {
            ++consecutiveFouls;
            ballsRemaining = currentRack;
            if (PoolStarScreen.tutorialSeen) {
              scene.stateTime = 0;
              GameFlow.showAimHelp();
            }
          } else if (consecutiveFouls == 1) {
            int nextBall = GameFlow.findTargetPocket(1, 14);
            // A result of 0 from findTargetPocket leaves the current value unchanged.
            if (nextBall != 0) {
              ballsRemaining = nextBall;
            }
          }
        }
      }
      if (gameMode == 0) {
        if (scene.state == 1) {
          if ((GameScreen.keyState & 8) != 0 && hitCount > 0) {
            --hitCount;
          }
          if ((GameScreen.keyState & 1) != 0 && hitCount < 2) {
            ++hitCount;
          }
        }
        if (scene.state == 2) {
          if ((GameScreen.keyState & 8) != 0) {
            aimY -= 11946;
          }
          if ((GameScreen.keyState & 1) != 0) {
            aimY += 11946;
          }
          if ((GameScreen.keyState & 2) != 0) {
            aimX -= 11946;
          }
          if ((GameScreen.keyState & 4) != 0) {
            aimX += 11946;
          }
        }
        if (scene.state == 3) {
          if ((GameScreen.keyState & 8) != 0) {
            power -= 512;
          }
          if ((GameScreen.keyState & 1) != 0) {
            power += 512;
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

    public final void onKeyReleased(final int n) {
        try {
            super.onKeyReleased(n);
            if (GameFlow.gameMode == 0) {
                // Only key bits that changed and are now set count as presses
                if (GameFlow.scene.state == 2) {
                    // This test keeps only bits that are set in prevKeyState and clear in keyState.
                    // Bits 0x1 and 0x8 act on aimY, and bits 0x2 and 0x4 act on aimX.
                    if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.prevKeyState & 0x8) != 0) {
                        GameFlow.aimY = this.fixedDivide(GameFlow.aimY, 3);
                        GameFlow.shotPending = false;
                    }
                    if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.prevKeyState & 0x1) != 0) {
                        GameFlow.aimY = this.fixedDivide(GameFlow.aimY, 3);
                        GameFlow.shotPending = false;
                    }
                    if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.prevKeyState & 0x2) != 0) {
                        GameFlow.aimX = this.fixedDivide(GameFlow.aimX, 3);
                        GameFlow.shotPending = false;
                    }
                    if (((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.prevKeyState & 0x4) != 0) {
                        GameFlow.aimX = this.fixedDivide(GameFlow.aimX, 3);
                        GameFlow.shotPending = false;
                    }
                }
                if (GameFlow.scene.state == 3 && ((GameScreen.keyState ^ GameScreen.prevKeyState) & GameScreen.prevKeyState & 0x9) != 0x0) {
                    GameFlow.power = this.fixedDivide(GameFlow.power, 28);
                    GameFlow.shotPending = false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static final void initMatch(final LevelData levelInfo, final Animation bubbles, final Animation icons, final int leftFrame, final int leftUnused, final int rightFrame, final int rightUnused) {
        matchInfo = levelInfo;
        bubbleFrame = bubbles;
        isDemo = false;
        isStarted = false;
        frameEnd = rightFrame;
        frameStart = leftFrame;
        iconSet = icons;
    }
    
    public static final void showLeftPrompt(final String text, final int n, final int n2) {
        leftBubble.clear();
        leftBubble.append(dialog, text.toUpperCase());
        leftBubble.show();
        isDemo = true;  // Enable left prompt display
        frameStart = n;  // Set left bubble animation frame
    }
    
    public static final void showRightPrompt(final String text, final int n, final int n2) {
        bottomInfoBar.clear();
        bottomInfoBar.append(dialog, text.toUpperCase());
        bottomInfoBar.show();
        isStarted = true;  // Enable right prompt display
        frameEnd = n;  // Set right bubble animation frame
    }
    
    /**
     * Paints the left and right speech bubbles with their portraits when they are shown
     * (isDemo/isStarted flags).
     */
    public static final void paintPrompts(final Graphics g) {
        final int n = screenHeight >> 1;
        final int n2 = toScreenX(4);
        final int rightX = screenWidth - bubbleFrame.frameWidth(0) - 3 - toScreenX(4);
        final int screenX = toScreenX(4);
        final int b = screenWidth - leftBubble.bounds.width - toScreenX(4);
        final int n3 = n - bubbleFrame.frameHeight(0) * 3 / 2;
        final int n4 = n + screenHeight / 6;
        if (isDemo) {
            bubbleFrame.draw(g, frameStart, n2, n3, null);
            leftBubble.bounds.left = (short)b;
            // Aligns the bubble's text bottom with two thirds of the portrait height. With a
            // portrait height of 48 and viewRect.height 20 this gives 88 + 32 - 20 = 100.
            leftBubble.bounds.top = (short)(n3 + bubbleFrame.frameHeight(0) * 2 / 3 - leftBubble.viewRect.height);
            leftBubble.bounds.top = (leftBubble.bounds.top > 0) ? leftBubble.bounds.top : 0;
            drawBubble(g, leftBubble, 5596375, false);
        }
        if (isStarted) {
            bubbleFrame.draw(g, frameEnd, rightX, n4, null);
            bottomInfoBar.bounds.left = (short)screenX;
            bottomInfoBar.bounds.top = (short)(n4 + bubbleFrame.frameHeight(0) * 2 / 3 - bottomInfoBar.viewRect.height);
            bottomInfoBar.bounds.top = (short)((bottomInfoBar.bounds.top > n) ? bottomInfoBar.bounds.top : n);
            drawBubble(g, bottomInfoBar, 14121034, true);
            final int screenX2 = toScreenX(8);
            if (matchInfo != null && matchInfo.flagCount > 1) {
                // Arrows above and below the right bubble
                final int arrowX = bottomInfoBar.bounds.left + bottomInfoBar.viewRect.left + bottomInfoBar.bounds.width / 2;
                final int upArrowY = bottomInfoBar.bounds.top + bottomInfoBar.viewRect.top - screenX2;
                // 0xFFFF00 is used while aimGuideVisible is set, and the dimmer 0xBFBF00 otherwise.
                drawTriangle(g, arrowX - screenX2 / 2, upArrowY, arrowX + screenX2 / 2, upArrowY, arrowX, upArrowY - screenX2, aimGuideVisible ? 16776960 : 12566272);
                final int downArrowY = bottomInfoBar.bounds.top + bottomInfoBar.viewRect.top + bottomInfoBar.viewRect.height + screenX2;
                drawTriangle(g, arrowX - screenX2 / 2, downArrowY, arrowX + screenX2 / 2, downArrowY, arrowX, downArrowY + screenX2, aimGuideVisible ? 16776960 : 12566272);
            }
        }
    }
    
    public static final void paintLeftPrompt(final Graphics g) {
        final int n = screenHeight >> 1;
        final int n2 = toScreenX(4);
        final int n4 = screenWidth - leftBubble.bounds.width - toScreenX(4);
        final int n3 = n - bubbleFrame.frameHeight(0) * 3 / 2;
        bubbleFrame.draw(g, 0, n2, n3, null);
        leftBubble.bounds.left = (short)n4;
        leftBubble.bounds.top = (short)(n3);
        drawBubble(g, leftBubble, 5596375, false);
    }
    
    private static void drawBubble(final Graphics g, final TextBlock text, final int fillColor, final boolean rightTail) {
        if (Animation.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2);
            Animation.clipDirty = false;
        }
        g.setColor(fillColor);
        // The box starts 2 px left of and above the text and reaches 4 px below it. With the bounds
        // at (10,30) and viewRect (0,0,100,20), the box is x 8, y 28, 102 wide and 26 high, so its
        // bottom is at 54.
        g.fillRoundRect(text.bounds.left + text.viewRect.left - 2, text.bounds.top + text.viewRect.top - 2, text.viewRect.width + 2, text.viewRect.height + 6, 16, 16);
        g.setColor(0);
        g.drawRoundRect(text.bounds.left + text.viewRect.left - 2, text.bounds.top + text.viewRect.top - 2, text.viewRect.width + 2 - 0, text.viewRect.height + 6 - 0, 16, 16);
        final int n = text.bounds.left + text.viewRect.left + text.viewRect.width;
        final short a = text.bounds.left;
        int n2 = text.bounds.top + text.viewRect.top + text.viewRect.height + 5;
        if (iconSet != null) {
            if (rightTail) {
                iconSet.draw(g, 0, n - (iconSet.frameWidth(0) >> 1), n2 - iconSet.frameHeight(0));
            }
            else {
                // The left-hand tail uses icon frame 1 and is centred on bounds.left, not on viewRect.left.
                iconSet.draw(g, 1, a - (iconSet.frameWidth(1) >> 1), n2 - iconSet.frameHeight(1));
            }
        }
        text.paint(g);
    }
    
    /** Remark of the given opponent for the given situation. */
    public static final String getPromptText(final int n, final int n2) {
        switch (n) {
            default:
                return "";
            case 0: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "GOOD RUN THERE JULIAN, KEEP IT UP";
                    }
                    case 1: {
                        return "YOU'LL MISS SOON. I CAN FEEL IT";
                    }
                    case 2: {
                        return "GOD DAMN IT JULIAN, YOU HAD IT!";
                    }
                    case 3: {
                        return "HA HA! CHOKED RIGHT AT THE END";
                    }
                    case 4: {
                        return "CONCENTRATE NOW JULIAN, DON'T MESS UP!";
                    }
                    case 5: {
                        return "I BET YOU'RE THE CHOKING TYPE VINNY!";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 1: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "WOW, I CAN'T MISS";
                    }
                    case 1: {
                        return "HEY, GIVE ME A CHANCE!";
                    }
                    case 2: {
                        return "OOH! THOUGHT I BEAT YOU THERE";
                    }
                    case 3: {
                        return "AH, UNLUCKY VINNY";
                    }
                    case 4: {
                        return "CAREFULLY DOES IT";
                    }
                    case 5: {
                        return "BEST OF LUCK!";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 2: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "IT'S LIKE A BAD DREAM ISN'T IT? IT JUST KEEPS GETTING WORSE AND WORSE!";
                    }
                    case 1: {
                        return "I HOPE THAT'S THE LAST BALL YOU'LL POT TODAY";
                    }
                    case 2: {
                        return "AGGGGHH! I DON'T BELIEVE IT!";
                    }
                    case 3: {
                        return "CHOKER!";
                    }
                    case 4: {
                        return "GAMEOVER!";
                    }
                    case 5: {
                        return "TOUGH SHOT THIS";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 3: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "";
                    }
                    case 1: {
                        return "";
                    }
                    case 2: {
                        return "";
                    }
                    case 3: {
                        return "";
                    }
                    case 4: {
                        return "";
                    }
                    case 5: {
                        return "";
                    }
                    case 6: {
                        return "PSSST! MISS IT VINNY!";
                    }
                }
            }
            case 4: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "";
                    }
                    case 1: {
                        return "";
                    }
                    case 2: {
                        return "";
                    }
                    case 3: {
                        return "";
                    }
                    case 4: {
                        return "";
                    }
                    case 5: {
                        return "";
                    }
                    case 6: {
                        return "PSSST! NAIL IT NOW VINNY!";
                    }
                }
            }
            case 5: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "YOU ENJOYING THIS SARAH?!";
                    }
                    case 1: {
                        return "STOP SHOWING OFF FOR YOUR GIRLFRIEND";
                    }
                    case 2: {
                        return "DAMN! I NEVER MISS!";
                    }
                    case 3: {
                        return "SEE HOW YOUR FELLA IS A CHOKER!";
                    }
                    case 4: {
                        return "IT'S ALL OVER!";
                    }
                    case 5: {
                        return "DID I MENTION HOW UNLUCKY SARAH IS?";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 6: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "ARE YOU TIRED OF WATCHING KID?";
                    }
                    case 1: {
                        return "YOUR LUCK WILL RUN OUT SOON";
                    }
                    case 2:
                    case 3:
                    case 4: {
                        return "";
                    }
                }
            }
            case 7: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "WHY ARE YOU STILL HERE KID?";
                    }
                    case 1: {
                        return "I'LL BET YOU CAN'T DO THAT AGAIN";
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        return "";
                    }
                }
            }
            case 8: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "OH MY! I'VE NEVER DONE THAT BEFORE!";
                    }
                    case 1: {
                        return "WOW! YOU'RE EVER SO GOOD!";
                    }
                    case 2: {
                        return "OOH! THAT WAS NEARLY MY FIRST WIN EVER";
                    }
                    case 3: {
                        return "OH DEAR! THERE MUST BE SOMETHING WRONG WITH THE TABLE";
                    }
                    case 4: {
                        return "I'VE NEVER POTTED THE 9 BEFORE";
                    }
                    case 5: {
                        return "GOOD LUCK TIGER!";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 9: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "HA! YOU LOOK SURPRISED?!";
                    }
                    case 1: {
                        return "HURRY UP AND GIVE ME A GO!";
                    }
                    case 2: {
                        return "GOD DAMN, I NEVER MISS THOSE";
                    }
                    case 3: {
                        return "UNLUCKY VINNY, I WON'T GIVE YOU ANOTHER CHANCE!";
                    }
                    case 4: {
                        return "I'LL MAKE THIS QUICK AND PAINLESS";
                    }
                    case 5: {
                        return "YOU WOULDN'T GO BEATING ME NOW WOULD YOU?";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 10: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "JOLLY GOOD PLAY ROGER!";
                    }
                    case 1: {
                        return "PSSST! EASE UP VINNY!";
                    }
                    case 2: {
                        return "GOSH! HOW DREADFULLY UNLUCKY ROGER!";
                    }
                    case 3: {
                        return "OOPS! UNLUCKY VINNY!";
                    }
                    case 4: {
                        return "BEST OF LUCK ROGER! ";
                    }
                    case 5: {
                        return "PSSST! DON'T POT THIS VINNY!";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 11: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "TERRIFIC STUFF THIS I'M PLAYING";
                    }
                    case 1: {
                        return "JOLLY GOOD VINNY!";
                    }
                    case 2: {
                        return "GOSH DARN IT!";
                    }
                    case 3: {
                        return "OH MY VINCENT! WHAT AN UNFORTUNATE MISS";
                    }
                    case 4: {
                        return "THIS WILL BE A DODDLE!";
                    }
                    case 5: {
                        return "BEST OF LUCK OLD MUCKER!";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 12: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "ARE YOU TAKING NOTES? CAUSE I'M TAKING YOURS!";
                    }
                    case 1: {
                        return "I'D LIKE TO SEE YOU DO THAT AGAIN";
                    }
                    case 2: {
                        return "AGH! THERE'S A ROLL ON THIS TABLE";
                    }
                    case 3: {
                        return "PRESSURE CAN CHANGE A MAN";
                    }
                    case 4: {
                        return "WELL VINNY, IT WAS A PLEASURE BEATING YOU...";
                    }
                    case 5: {
                        return "HEY, IS THAT SARAH BEING HIT ON!?";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 13: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "HOW DO YOU LIKE THAT?!";
                    }
                    case 1: {
                        return "THAT WAS EASY";
                    }
                    case 2: {
                        return "I DON'T BELIEVE IT. I'VE NEVER SEEN THE LIKE";
                    }
                    case 3: {
                        return "HAHAHA! I ENJOYED THAT";
                    }
                    case 4: {
                        return "IT'S GOING STRAIGHT DOWN";
                    }
                    case 5: {
                        return "DO ME A FAVOUR AND MISS!";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
            case 14: {
                switch (n2) {
                    default: {
                        return "";
                    }
                    case 0: {
                        return "WATCH AND LEARN VINNY";
                    }
                    case 1: {
                        return "I SEE I'VE TAUGHT YOU WELL. TOO WELL!";
                    }
                    case 2: {
                        return "EVEN THE BEST MISS OCCASIONALLY";
                    }
                    case 3: {
                        return "POOR SHOT VINNY";
                    }
                    case 4: {
                        return "LET'S SETTLE THIS";
                    }
                    case 5: {
                        return "YOU COULDN'T FIND BIG TIME IF YOU HAD A ROAD MAP!";
                    }
                    case 6: {
                        return "";
                    }
                }
            }
        }
    }
    
    public static final void clearCommentary() {
        GameFlow.commentary = "";
        GameFlow.gameOver2 = false;
    }
    
    public static final boolean hasCommentary() {
        return GameFlow.commentary.length() > 0;
    }
    
    public static final void setCommentaryFor(final int n) {
        // Outside venueMatch the commentary is left unchanged. A result of "" makes hasCommentary()
        // false.
        if (!GameFlow.venueMatch) {
            return;
        }
        GameFlow.commentary = getPromptText(GameFlow.opponentId, n);
    }
    
    public final void saveState(final DataOutputStream dataOutputStream) {
        updateMenu();
        try {
            if (isInPlay() && PoolStarScreen.spareValue == 0 && PoolStarScreen.gameMode != 4) {
                dataOutputStream.writeBoolean(true);
                if (GameFlow.scene.state == 6) {
                    GameFlow.scene.loadState(GameFlow.playBuffer);
                }
                if (GameFlow.scene.state == 4) {
                    GameFlow.scene.loadState(GameFlow.replayBuffer);
                    PoolGame.frameCount--;
                }
                dataOutputStream.writeInt(GameFlow.lastShotIndex);
                dataOutputStream.writeBoolean(GameFlow.venueMatch);
                dataOutputStream.writeBoolean(GameFlow.pauseRequested);
                dataOutputStream.writeInt(PoolGame.mode);
                dataOutputStream.writeInt(GameFlow.currentPlayer);
                dataOutputStream.writeInt(GameFlow.activePlayer);
                dataOutputStream.writeInt(GameFlow.cuePosition[0]);
                dataOutputStream.writeInt(GameFlow.cuePosition[1]);
                dataOutputStream.writeInt(PoolGame.playerMode);
                dataOutputStream.writeInt(PoolGame.level);
                dataOutputStream.writeBoolean(PoolGame.turnEnded);
                dataOutputStream.writeInt(PoolGame.frameCount);
                dataOutputStream.writeInt(PoolGame.turnScore);
                dataOutputStream.writeInt(PoolGame.holdTimer);
                dataOutputStream.writeInt(PoolGame.playerCount);
                for (int i = 2; i < PoolGame.playerCount; ++i) {
                    dataOutputStream.writeInt(PoolGame.playerScores[i]);
                }
                if (PoolGame.mode == 2) {
                    dataOutputStream.writeInt(PoolGame.idleTimer);
                }
                if (PoolGame.mode != 4 && PoolGame.mode != 3) {
                    GameFlow.scene.writeBalls(dataOutputStream);
                    GameFlow.scene.writeTurn(dataOutputStream);
                    GameFlow.scene.writeTableInfo(dataOutputStream);
                }
                for (int i = 0; i < 6; ++i) {
                    dataOutputStream.writeInt(GameFlow.levelScores[0][i]);
                    dataOutputStream.writeInt(GameFlow.levelScores[1][i]);
                }
                dataOutputStream.writeInt(GameFlow.bestBreakTotal);
                dataOutputStream.writeInt(GameFlow.opponentId);
                dataOutputStream.writeInt(GameFlow.firstPlayerId);
                dataOutputStream.writeInt(PoolGame.maxScore);
                GameApp.saveReplay("CurrentReplay", 11);
                final Vector vector = new Vector();
                copyVector(GameFlow.currentBreaks, vector);
                copyVector(GameFlow.bestBreaks, GameFlow.currentBreaks);
                GameApp.saveReplay("BestBreak", 10);
                copyVector(vector, GameFlow.currentBreaks);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void loadState(final DataInputStream dataInputStream) throws IOException {
        try {
            final boolean boolean1 = dataInputStream.readBoolean();
            if (boolean1) {
                // Read save data in the same order it was written in saveState()
                final int int1 = dataInputStream.readInt();
                GameFlow.venueMatch = dataInputStream.readBoolean();
                GameFlow.pauseRequested = dataInputStream.readBoolean();
                PoolGame.mode = dataInputStream.readInt();
                final int int2 = dataInputStream.readInt();
                GameFlow.activePlayer = dataInputStream.readInt();
                GameFlow.cuePosition[0] = dataInputStream.readInt();
                GameFlow.cuePosition[1] = dataInputStream.readInt();
                PoolGame.playerMode = dataInputStream.readInt();
                
                final int scene_level = dataInputStream.readInt();
                PoolGame.setLevel(scene_level);
                
                startLevel(int1);
                selectLevel(int2);
                
                PoolGame.turnEnded = dataInputStream.readBoolean();
                PoolGame.frameCount = dataInputStream.readInt();
                if (PoolGame.frameCount < 0) {
                    PoolGame.frameCount = 0;
                }
                PoolGame.turnScore = dataInputStream.readInt();
                PoolGame.holdTimer = dataInputStream.readInt();
                PoolGame.playerCount = dataInputStream.readInt();
                
                // Player scores loop (starts at index 2)
                for (int i = 2; i < PoolGame.playerCount; ++i) {
                    PoolGame.playerScores[i] = dataInputStream.readInt();
                }
                
                if (PoolGame.mode == 2) {
                    PoolGame.idleTimer = dataInputStream.readInt();
                }
                
                if (PoolGame.mode != 4 && PoolGame.mode != 3) {
                    GameFlow.scene.readBalls(dataInputStream);
                    GameFlow.scene.readTurn(dataInputStream);
                    GameFlow.scene.readTableInfo(dataInputStream);
                    GameFlow.scene.setState(0);
                }
                
                for (int j = 0; j < 6; ++j) {
                    GameFlow.levelScores[0][j] = dataInputStream.readInt();
                    GameFlow.levelScores[1][j] = dataInputStream.readInt();
                }
                
                GameFlow.bestBreakTotal = dataInputStream.readInt();
                GameFlow.opponentId = dataInputStream.readInt();
                GameFlow.firstPlayerId = dataInputStream.readInt();
                PoolGame.maxScore = dataInputStream.readInt();
                
                // The best break replay is loaded first and kept aside
                GameApp.loadReplay(10);
                copyVector(GameFlow.currentBreaks, GameFlow.bestBreaks);
                GameApp.loadReplay(11);
                
                if (PoolGame.frameCount == 0 && PoolGame.canShoot) {
                    PoolGame.needsPlacement = true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static final int getStat(final int n, final int n2) {
        return GameFlow.levelScores[n][n2];
    }
    
    public static final void setStat(final int n, final int n2, final int n3) {
        GameFlow.levelScores[n][n2] = n3;
    }
    
    public static final void addStat(final int n, final int n2, final int n3) {
        setStat(n, n2, GameFlow.levelScores[n][n2] + n3);
    }
    
    public static final void setBestStat(final int n, final int n2, final int n3) {
        if (n3 > GameFlow.levelScores[n][n2]) {
            setStat(n, n2, n3);
        }
    }
    
    /** Adds the counters of n2 to n and keeps the higher of the two records. */
    public static final void mergeStats(final int n, final int n2) {
        for (int i = 0; i < 4; ++i) {
            setStat(n, i, GameFlow.levelScores[n][i] + GameFlow.levelScores[n2][i]);
        }
        for (int j = 4; j < 6; ++j) {
            if (GameFlow.levelScores[n2][j] > GameFlow.levelScores[n][j]) {
                setStat(n, j, GameFlow.levelScores[n2][j]);
            }
        }
    }
    
    public static final void clearStats(final int n) {
        for (int i = 0; i < 6; ++i) {
            GameFlow.levelScores[n][i] = 0;
        }
    }
}
