package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Game screen that loads the pool table assets and menus at construction and records stats and
 * replays when a frame ends. Nearly all of its state is static and shared.
 */
public final class GameFlow extends GameScreen implements Controller {

    public static PoolGame scene;


    public static boolean gameOver = false;
    public static boolean pauseRequested = false;
    public static int currentPlayer = 0;

    public static int lastShotIndex = -1;

    public static int[] cuePosition = new int[2];

    public static int activePlayer = 1;

    public static int powerScale = 64;


    public static int aimX = 0;
    public static int aimY = 0;

    /**
     * Half of 0x10000 in 16.16 fixed point.
     */
    public static int power = 0x8000;
    public static AnimFile gameAnims;
    public static AnimFile ballAnims;
    public static AnimFile fontCache;
    public static AnimFile stripeAnims;
    public static Image backgroundImage;
    public static Image background;

    public static boolean levelComplete = false;
    public static boolean dirty = false;
    private static Animation[] ballSprites = new Animation[9];
    private static Animation[] cameras;
    private static Animation ballShadowSprite;
    private static Animation cursorSprite;
    private static Animation cueBall;
    private static Animation ballSpinSprite;
    private static Animation[] ballSprites2 = new Animation[2];
    private static Animation bubbleSprite;
    private static Animation iconSet;
    public static Layout2 font;
    public static Layout2 dialog = null;

    /**
     * Sprite names are built as "ball-" plus each name in this order, and ballSprites has one slot
     * per name.
     */
    public static final String[] ballColorNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    public static final String[] ballColorLabels = {"WHITE", "YELLOW", "BLUE", "RED", "PURPLE", "ORANGE", "GREEN", "WINE", "BLACK"};
    public static final String[] playerLabels = {"P-ONE", "P-TWO", "P-THREE", "P-FOUR", "P-FIVE", "P-SIX", "P-SEVEN", "P-EIGHT"};

    public static final String[] challengeNames = {"", "practice", "time", "trick", "talent", "venue"};


    /**
     * Rows line up with challengeNames by index, six rows for six names. Single-entry rows hold
     * only an empty key.
     */
    public static final String[][] gameKeys = {
            {"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"},
            {""},
            {"0", "1", "2", "3", "4", "5", "6", "7"},
            {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball"},
            {""},
            {""}
    };


    public static final int[] ballWeights = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final String[][] gameTitles = {
            {"8 BALL (UK)", "8 BALL (USA)", "9 BALL", "STRAIGHT POOL", "KILLER POOL"},
            {""},
            {"PYRAMID", "CUSHION COUNTDOWN", "BOX CLEVER", "DOT TO DOT", "SPOT OF BOTHER", "CORNERED", "WAGON WHEEL", "NINE BALL OR BUST"},
            {"THE IMPOSSIBLE DOUBLE", "ZIG ZAG", "BASIC SCREW", "BANANA PLANT", "LONG SCREW", "TIGHT ANGLE", "MINE FIELD", "MIDDLE POCKET NINE BALL"},
            {""},
            {""}
    };

    /**
     * Milliseconds, so 120000 is two minutes. There are eight values, the same count as row 2 of
     * gameTitles and gameKeys.
     */
    public static final int[] gameTimeLimits = {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};

    public static final int[] emptyIntArray = new int[0];


    public static String[] statLabels = new String[]{"SHOTS TAKEN", "POTS MADE", "GAMES PLAYED", "GAMES WON", "LONGEST RUN", "BEST BREAK"};


    public static int[][] levelScores = new int[3][6];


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

    public static int[][] cornerPoints = new int[2][3];

    public static String commentary = new String();


    public static int firstPlayerId = 1;
    public static int maxPlayers = 2;
    public static boolean gameOver2 = false;

    private static int[] cueBallPos = new int[4];

    public static Menu activeMenu = null;

    public static Menu gameMenu = new Menu();
    public static ClipPanel gameMenuEntry = new ClipPanel(false);
    public static ClipPanel controlsEntry = new ClipPanel(true);
    public static ClipPanel backButton = new ClipPanel(true);
    public static ClipPanel mainMenuEntry = new ClipPanel(true);
    public static ClipPanel demoEntry = new ClipPanel(true);

    public static boolean menuDirty = false;
    public static boolean dialogClosing = false;
    public static TextBlock dialogBox;
    public static Menu optionsMenu = new Menu();
    public static ClipPanel replayEntry = new ClipPanel(false);
    public static ClipPanel lastShotEntry = new ClipPanel(true);
    public static ClipPanel input = new ClipPanel(true);
    public static ClipPanel newGameButton = new ClipPanel(true);


    private int elapsedMs = 0;
    private int timeoutMs = 500;
    private static boolean aimGuideVisible = false;

    public static int hitCount = 0;
    public static int ballsRemaining = 0;
    public static boolean firstShot = true;
    public static int currentRack = 1;
    public static int consecutiveFouls = 0;
    public static int ballsRemaining2 = 0;
    public static int lastCushion = -1;
    public static int activeIndex2 = -1;

    public static String message;
    private static boolean audioOn = false;
    private int frameIndex = -1;

    public static String[] camPaths;
    public static String[] bgPaths;
    public static String[] bgcPaths;

    private static int cueBallX;
    private static int cueBallY;
    public int cueOffset = -1;
    public int aimAngle = -1;
    public static int lastBallHit = -1;

    public static int gameMode = 1;

    public static int currentIndex = 0;
    public static int bonusPoints = 0;
    public static boolean isBreakTaken = false;
    private static int elapsedTime = 0;
    private static int lastSpinY = 0;
    private static int[] pathBuffer = new int[3];


    public static byte[] replayBuffer;
    public static int bestBreakTotal = 0;
    public static byte[] latestReplay;
    public static byte[] playBuffer;
    public static Vector currentBreaks = new Vector();
    public static Vector bestBreaks = new Vector();
    public static final int[] pocketMasks = new int[]{0x100, 0x800, 0x4000};
    private static int frameTimer = 0;
    private int frameDelay = 0;
    private static boolean isGameStarted = false;
    public static int frameCounter2 = 0;


    private static int[] cueRotation = new int[2];
    private static int[] ballCounts = new int[2];
    private static int[] ballSpin = new int[2];

    private static int[][] cameraMatrix = new int[4][4];
    private static int[][] currentMatrix = null;
    private static int[][] tempMatrix = new int[4][4];
    private static final int[][] indexPairs = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
    public static final int[] nearDistances = {15728640, 2097152, 1310720, 1310720, 1310720};
    public static final int[] farDistances = {26214400, 8519680, 8519680, 8519680, 8519680};
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewZ = 0;
    public static int viewAngle = 0;
    public static int[][][] rackQuads = new int[15][4][3];
    public static final int[] rackRows = {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
    public static final int[] rackFlags = {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1};
    /**
     * Components are ±0x10000, which is ±1.0 in 16.16 fixed point.
     */
    public static final int[] cornerNegX = {-65536, 65536, 65536};
    public static final int[] cornerNegY = {65536, -65536, 65536};
    public static final int[] cornerNegXY = {-65536, -65536, 65536};
    public static int[][][] meshVertices = null;
    public static int[] meshData = null;
    private static int selectedIndex = -1;
    private static int[] screenPoint = new int[2];
    private static int[] worldPoint = new int[3];
    private static int[] screenOffset = new int[2];
    private static int[] rayOrigin = new int[3];
    private static int[] rayDirection = new int[3];

    private final int menuRows = GameScreen.toScreenY(4);
    /**
     * Uses menuRows, so menuRows must stay declared above it because instance initialisers run in
     * order. The height is 28 rows plus one pixel.
     */
    private final Rect powerBar = new Rect(GameScreen.toScreenX(6), GameScreen.toScreenY(60), GameScreen.toScreenX(12), menuRows * 0x1c + 1);
    private final int menuCols = GameScreen.toScreenY(6);
    /**
     * Uses menuCols, so the same ordering rule applies: three rows plus one pixel.
     */
    private final Rect playerMenuBox = new Rect(GameScreen.toScreenX(4), GameScreen.toScreenY(95), GameScreen.toScreenX(12), menuCols * 3 + 1);
    private int rowHeight = GameScreen.toScreenX(10);


    private static String statusText = "VIEW";
    private static int pocketTimer = 0;
    private static int animTicks = 0;
    private int bottomY;
    /**
     * Two fifths of the screen width, rounded down. For example, 240 gives 96.
     */
    private static int animTicks2 = (2 * GameScreen.screenWidth / 5);
    private static int frameCounter = 0;

    /**
     * 16.16 fixed point version of animTicks2, which must be declared above this line because
     * static initialisers run in textual order. For example, a width of 240 gives 96, and 96 << 16
     * = 6291456.
     */
    private static int fixedX = (animTicks2 < 0) ? -(-animTicks2 << 16) : animTicks2 << 16;
    private static int fixedY = -1;


    public static String[] nameList = new String[2];
    public static String currentMessage = "";
    public static int[] playerPockets = new int[2];


    public static int fpsCounter;


    private static Rect pocketBox = new Rect(0, 0, 0, 0);
    public static int[] anchor = new int[2];
    public static int[] lineEnd = new int[2];
    public static int[] lineOrigin = new int[2];
    public static int[] aimOrigin = new int[2];
    public static int[] axisEnd = new int[2];
    public static int[] axisTip = new int[2];
    private static int[] frameBoxA = new int[2];
    private static int[] frameBoxB = new int[2];
    private static int axisFlag = -1;
    public static boolean shotPending = false;


    public static final int[] cueFrameOffsets = {0xC0000, 0x120000, 0x180000, 0x200000};
    public static final int[] cueFrameOffsetsAlt = {0x180000, 0x1E0000, 0x240000, 0x2A0000};


    public static int[] cueTable = new int[3];

    private static int[] tempCorner = new int[3];
    private static int[] pushVector = new int[3];
    private static int[][] pocketPositions = new int[4][3];

    private static int[][] cushionPositions = new int[5][3];



    private static final short[] faceIndexA = {0x0, 0x1, 0x2, 0x0, 0x2, 0x3, 0x2, 0x4, 0x3};

    private static final short[] faceIndexB = {0x3, 0x0, 0x1, 0x2};

    private static final short[] faceIndexC = {0x2, 0x4, 0x3};


    private static int[][] ballVertices = new int[7][3];

    private static final short[] faceIndexD = {0x0, 0x1, 0x5, 0x0, 0x6, 0x1};

    private static final short[] faceIndexE = {0x6, 0x0, 0x1, 0x5};


    private static final int[] axisOffsets = {0x4CCC, 0xB851, 0xE3D6, 0xE666};


    private static int[] cueFrameTemp = new int[3];
    private static int[] lineStartTemp = new int[3];
    private static int[] lineEndTemp = new int[3];
    private static int[] singlePoint = new int[3];


    private static final int[][] baseEdges = {
            {-1493877, -1585471, 0},
            {1493877, -1585471, 0}
    };

    private static int[][] ballTable = new int[9][3];

    private static int[][] boundsPoints = new int[2][4];
    private static int[] buttonHits = new int[2];

    private static int[][] particleTable = new int[16][4];
    private static int[] particleSpeeds = new int[16];
    private static int particleCount = 0;

    public static int[] faceColor = new int[PoolGame.ballCount];
    public static int[] faceShade = new int[PoolGame.ballCount];
    public static int[][] ballShadowMatrix = new int[PoolGame.ballCount][3];
    private static int[] rowColors = new int[4];

    private static int[] tempCross = new int[3];
    private static int[] tempVector = new int[3];
    public static final int[] axisScale = {0x0, 0x0, 0x10000};

    public int[] startVec = new int[3];
    public int[] midVec = new int[3];
    public int[] endVec = new int[3];

    public static final int[] basisU = {0x0, 0x10000};
    /**
     * Both components have magnitude 46341, about 0x10000 divided by the square root of two, so
     * the vector's length is 0x10000.
     */
    public static final int[] basisV = {0xB505, -46341};

    private static int[] projectedVec = new int[3];

    public static boolean isDirty = true;
    private static int[] hitBounds = new int[4];
    public static String cueName;
    public static String rightLabel;

    public static int leftIconIndex = 0;
    public static int rightIconIndex = 0;
    public static boolean canShoot = true;
    public static boolean canAim = true;
    private static int labelAlpha = 65536;


    public static TextBlock leftBubble;
    public static TextBlock bottomInfoBar;
    public static int frameStart = 0;
    public static int frameEnd = 0;


    public static boolean isDemo = false;
    public static boolean isStarted = false;
    public static LevelData matchInfo = null;
    public static Animation bubbleFrame = null;


    public GameFlow() {
        super(false);
        System.out.println("Creating GameLogic");
        Application.collectGarbage();

        scene = new PoolGame();
        Application.collectGarbage();
        System.out.println("Created GameLogic");


        gameAnims = new AnimFile("/game.is.anim", false, false, false);
        cueBall = gameAnims.getAnim("replay");
        ballSpinSprite = gameAnims.getAnim("ballspin");
        ballSprites2[0] = gameAnims.getAnim("topbar");
        ballSprites2[1] = gameAnims.getAnim("bottombar");
        cursorSprite = gameAnims.getAnim("topshadow");
        bubbleSprite = gameAnims.getAnim("bubble");

        font = BaseScreen.font;

        dialog = BaseScreen.labelFont;
        dialog = BaseScreen.dialogFont;

        ballAnims = new AnimFile("/balls.is.anim", false, false, false);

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
        // One stripe animation per frame of the first ball sprite, so all ball sprites are
        // expected to share that frame count.
        cameras = new Animation[stripeCount = ballSprites[0].frameCount];
        stripeStart = 0;
        Animation stripe = null;

        // find the first numbered stripe sprite that exists
        while (true) {
            String name = new StringBuffer().append("ball-stripe-").append(Application.padNumber(stripeStart + 1, 2, '0')).toString();
            if ((stripe = stripeAnims.getAnim(name)) != null) {
                break;
            }

            ++stripeStart;
        }

        stripeIndex = 0;

        // This outer loop body runs once and ends at the return below, so everything after the
        // stripe loading happens exactly once per construction.
        while (true) {
            while (stripeIndex < stripeCount) {
                // Stripes are read as a contiguous run from the first one found. For example, if
                // 03 is the first and stripeCount is 4, slots get 03 to 06, and any missing name
                // leaves a null slot.
                String name = new StringBuffer().append("ball-stripe-").append(Application.padNumber(stripeStart + stripeIndex + 1, 2, '0')).toString();
                cameras[stripeIndex] = stripeAnims.getAnim(name);

                ++stripeIndex;
            }

            // Slot 0 is the stripe the scan above found, so it is non-null here. Fewer than 16
            // frames sets levelComplete, and exactly 8 also sets dirty.
            levelComplete = cameras[0].frameCount < 16;
            dirty = cameras[0].frameCount == 8;


            this.loadCameras();
            this.setActiveCamera(0);

            this.buildProjectionTable();

            scene.startTurn(GameFlow.currentPlayer, 2);
            scene.resetRack(GameFlow.currentPlayer);
            Geometry.init();

            this.setupGameMenu();
            this.setupReplayMenu();

            GameFlow.dialogBox = new TextBlock();
            GameFlow.dialogBox.lines = 3;
            GameFlow.dialogBox.yPos = BaseScreen.dialogFont.getWidth() - GameScreen.toScreenX(1);
            // Left margin is one sixteenth of the width and the box is seven eighths wide, so it
            // is centred. For example, 240 gives left 15 and width 210.
            GameFlow.dialogBox.bounds.left = (short) (GameScreen.screenWidth / 8 / 2);
            GameFlow.dialogBox.bounds.width = (short) (GameScreen.screenWidth * 7 / 8);
            GameFlow.dialogBox.bounds.height = (short) (GameScreen.screenHeight - BaseScreen.statusBar.getHeight(0));

            GameFlow.leftBubble = new TextBlock();
            GameFlow.leftBubble.lines = 1;
            GameFlow.leftBubble.yPos = GameFlow.dialog.getWidth() - GameScreen.toScreenX(1);
            GameFlow.leftBubble.bounds.width = (short) GameScreen.toScreenX(130);
            GameFlow.leftBubble.bounds.height = (short) (GameScreen.screenHeight / 2);

            GameFlow.bottomInfoBar = new TextBlock();
            bottomInfoBar.lines = 1;
            // Copies leftBubble's metrics, so leftBubble must be set up first.
            bottomInfoBar.yPos = leftBubble.yPos;
            bottomInfoBar.bounds.width = leftBubble.bounds.width;
            bottomInfoBar.bounds.height = leftBubble.bounds.height;
            // Set only after every asset, menu and text block above is in place.
            this.initialized = true;


            return;
        }
    }

    public final void createGameMenu() {

        gameMenuEntry.child = new TextLabel(GameFlow.font, "GAME MENU");
        controlsEntry.child = new TextLabel(BaseScreen.labelFont, "SHOW CONTROLS");
        backButton.child = new TextLabel(BaseScreen.labelFont, "CONCEDE");
        demoEntry.child = new TextLabel(BaseScreen.labelFont, "SHOW DEMO");
        mainMenuEntry.child = new TextLabel(BaseScreen.labelFont, "MAIN MENU");

        gameMenu.update();

    }

    public final void createReplayMenu() {
        replayEntry.child = new TextLabel(GameFlow.font, "REPLAY MENU");
        lastShotEntry.child = new TextLabel(BaseScreen.labelFont, "LAST SHOT");
        input.child = new TextLabel(BaseScreen.labelFont, "LAST BREAK");
        newGameButton.child = new TextLabel(BaseScreen.labelFont, "SAVE REPLAY");
        optionsMenu.update();
    }

    private void setupGameMenu() {
        this.createGameMenu();
        GameFlow.gameMenu.bounds.width = (short) GameScreen.screenWidth;
        GameFlow.gameMenu.bounds.left = 0;

        GameFlow.gameMenu.bounds.top = (short) ((GameScreen.screenHeight - GameFlow.gameMenu.bounds.height) / 2);
        GameFlow.gameMenu.addEntry(gameMenuEntry);
        GameFlow.gameMenu.addEntry(controlsEntry);
        GameFlow.gameMenu.addEntry(backButton);
        GameFlow.gameMenu.addEntry(demoEntry);
        GameFlow.gameMenu.addEntry(mainMenuEntry);
        GameFlow.gameMenu.controller = this;
        this.layoutGameMenu();
        GameFlow.gameMenu.show();
    }

    /**
     * Recomputes the menu height from zero. An entry marked focused takes no room, so for example
     * 5 entries with 2 focused and a 20-pixel bar give 60.
     */
    public final void layoutGameMenu() {
        GameFlow.gameMenu.bounds.height = 0;
        for (int i = 0; i < GameFlow.gameMenu.entries.size(); ++i) {
            ClipPanel entry;
            if (!(entry = (ClipPanel) GameFlow.gameMenu.entries.elementAt(i)).focused) {
                GameFlow.gameMenu.bounds.height += PoolStarScreen.barImage.getHeight(0);
            }
        }
    }

    private void setupReplayMenu() {
        this.createReplayMenu();
        GameFlow.optionsMenu.bounds.width = (short) GameScreen.screenWidth;
        GameFlow.optionsMenu.bounds.left = 0;

        // Fixed at four bars, one per entry added below, and centred vertically.
        GameFlow.optionsMenu.bounds.height = (short) (4 * PoolStarScreen.barImage.getHeight(0));
        GameFlow.optionsMenu.bounds.top = (short) ((GameScreen.screenHeight - GameFlow.optionsMenu.bounds.height) / 2);
        GameFlow.optionsMenu.addEntry(replayEntry);
        GameFlow.optionsMenu.addEntry(lastShotEntry);
        GameFlow.optionsMenu.addEntry(input);
        GameFlow.optionsMenu.addEntry(newGameButton);
        GameFlow.optionsMenu.controller = this;
        GameFlow.optionsMenu.show();
    }

    public final void setMenu(Screen menu) {
        activeMenu = (Menu) menu;
    }

    public final void updateMenu() {
        GameFlow.setSoftKeyLabels(-1);
        // In mode 1 the game menu is not rebuilt or shown, but menuDirty is still set.
        if (PoolGame.mode != 1) {
            TextLabel label;
            // The controls entry is shown only when the level is done, and its text follows
            // whether the tutorial was seen.
            if (isLevelDone()) {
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

            // The concede entry is shown in every game mode except 4.
            if (PoolStarScreen.gameMode == 4) {
                backButton.focused = true;
            } else {
                backButton.focused = false;
            }
            // The demo entry is shown only in mode 3 with requireSameTarget set and state other
            // than 4.
            demoEntry.focused = PoolGame.mode != 3 || !PoolGame.requireSameTarget || GameFlow.scene.state == 4;
            this.layoutGameMenu();
            GameFlow.gameMenu.show();
            this.setMenu(GameFlow.gameMenu);
        }
        GameFlow.menuDirty = true;
    }

    public final void showReplayMenu() {
        GameFlow.menuDirty = true;
        GameFlow.setSoftKeyLabels(-1);
        this.setMenu(optionsMenu);
    }

    /**
     * Records the result of a finished frame, updates stats, match and prize progress and the best
     * break replay, then hands over to the next state.
     */
    public static final void onShotEnded(int winner) {
        // In game mode 4 nothing is recorded and no state change is requested.
        if (PoolStarScreen.gameMode != 4) {
            PoolGame.waiting = true;
            PoolGame.lastEvent = winner;
            // State 6 is kept out of every stat update in this method.
            if (PoolGame.player == 0 && GameFlow.scene.state != 6) {
                setBestStat(0, 4, PoolGame.turnScore);
                updateRecord(PoolGame.turnScore);
            }

            if (GameFlow.scene.state != 6) {
                mergeStats(1, 0);
                addStat(1, 2, 1);
                // Winner 0 counts toward cuePosition[0] and stat (1, 3). Any other value counts
                // toward cuePosition[1].
                if (winner == 0) {
                    GameFlow.cuePosition[0]++;
                    addStat(1, 3, 1);
                } else {
                    GameFlow.cuePosition[1]++;
                }
            }

            // A match ends once either side reaches a majority of activePlayer frames. For
            // example, 3 gives 3 / 2 + 1 = 2, and the default of 1 gives 1.
            if (GameFlow.gameOver && VenueScreen.levelLoaded && (GameFlow.cuePosition[0] >= GameFlow.activePlayer / 2 + 1 || GameFlow.cuePosition[1] >= GameFlow.activePlayer / 2 + 1)) {
                VenueScreen.finishTable(winner);
            }

            if (GameFlow.pauseRequested) {
                KnockoutCompetition.awardPrize(winner);
            }

            if (GameFlow.scene.state != 6 && PoolGame.playerMode == 1 && PoolGame.mode == 0) {
                int slot = GameApp.hiScores.lowestScoreIndex(2);
                int lowest = GameApp.hiScores.lowestScore(2);
                // A break is kept only if it beats the lowest stored score in table 2 and is at
                // least 2.
                if (GameFlow.bestBreakTotal > lowest && GameFlow.bestBreakTotal >= 2) {
                    // Swaps the best break into currentBreaks only while saveReplay runs. The
                    // previous contents are restored below whatever saveReplay returns.
                    Vector saved = new Vector();
                    copyVector(GameFlow.currentBreaks, saved);
                    copyVector(GameFlow.bestBreaks, GameFlow.currentBreaks);
                    int result;
                    // The replay slot is offset by 5 from the hi-score slot. The table entry is
                    // written only when the save does not return 1.
                    if ((result = GameApp.saveReplay("BREAK", 5 + slot)) != 1) {
                        GameApp.hiScores.setScore(2, slot, GameFlow.bestBreakTotal);
                        GameApp.hiScores.setName(2, slot, VersusScreen.shortNames[PoolGame.level]);
                    }
                    copyVector(saved, GameFlow.currentBreaks);
                }
            }

            // Every non-mode-4 path ends by moving to state 12.
            setNextState(12);
        }
    }

}
