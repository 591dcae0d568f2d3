package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds match, prompt and statistics state in static fields, so every instance reads and writes
 * the same data. cueOffset is the only per-instance field.
 */
public final class GameView extends GameScreen implements Drawable
{
    public static PoolGame scene;
    public static boolean gameOver = false;
    public static boolean pauseRequested = false;
    public static int curPlayerIdx = 0;
    public static int lastShotIndex = -1;
    public static int[] cuePosition = new int[2];
    public static int activePlayer = 1;
    public static int aimX = 0;
    public static int aimY = 0;
    public static int power = 32768;
    public static BitmapFont dialog;
    public static boolean menuOpen = false;
    private static Animation cueBall;
    private static Animation iconSet;
    public static Font font = null;
    /**
     * Label order matches the levelScores columns. Columns 0-3 are counters that mergeStats sums,
     * and columns 4-5 are records where it keeps the larger value.
     */
    public static String[] statLabels = { "SHOTS TAKEN", "POTS MADE", "GAMES PLAYED", "GAMES WON", "LONGEST RUN", "BEST BREAK" };
    /**
     * Three rows of six stats, but saveState and loadState persist only rows 0 and 1. Row 2
     * survives only in memory.
     */
    public static int[][] levelScores = new int[3][6];
    public static String commentary = new String();
    public static int firstPlayerId = 1;
    public static int opponentId = 2;
    public static boolean gameOver2 = false;
    private static boolean highlight = false;
    public static int currentRand = 1;
    public static int lastCushion = -1;
    public int cueOffset = -1;
    public static int gameMode = 1;
    public static int currentIndex = 0;
    private static int[] pathBuffer = new int[3];
    /**
     * saveState restores this snapshot into the scene when the scene is in state 4 before writing,
     * and also decrements PoolGame.frameCount.
     */
    public static byte[] replayBuffer;
    public static int bestBreakTotal = 0;
    /**
     * saveState restores this snapshot into the scene when the scene is in state 6 before writing.
     */
    public static byte[] playBuffer;
    public static Vector currentBreaks = new Vector<>();
    public static Vector bestBreaks = new Vector<>();
    private static int animTicks2;
    public static boolean shotPending;
    public static HudText leftBubble;
    public static HudText bottomInfoBar;
    public static int frameStart;
    public static int frameEnd;
    public static boolean isDemo;
    public static boolean isStarted;
    public static LevelData matchInfo;
    public static Animation bubbleFrame;
    
    /**
     * Damps aim or power when a direction key is released, but only in gameMode 0. Any exception
     * is printed and swallowed, so a failure here never stops the key handler chain.
     */
    public final void onKeyReleased(final int n) {
        try {
            super.onKeyReleased(n);
            if (GameView.gameMode == 0) {
                // Only key bits that changed and are now set count as presses
                if (GameView.scene.state == 2) {
                    // This test keeps only bits that are set in lastKey and clear in keyState.
                    // Bits 0x1 and 0x8 act on aimY, and bits 0x2 and 0x4 act on aimX.
                    if (((GameScreen.keyState ^ GameScreen.lastKey) & GameScreen.lastKey & 0x8) != 0) {
                        GameView.aimY = this.fixedDivide(GameView.aimY, 3);
                        GameView.shotPending = false;
                    }
                    if (((GameScreen.keyState ^ GameScreen.lastKey) & GameScreen.lastKey & 0x1) != 0) {
                        GameView.aimY = this.fixedDivide(GameView.aimY, 3);
                        GameView.shotPending = false;
                    }
                    if (((GameScreen.keyState ^ GameScreen.lastKey) & GameScreen.lastKey & 0x2) != 0) {
                        GameView.aimX = this.fixedDivide(GameView.aimX, 3);
                        GameView.shotPending = false;
                    }
                    if (((GameScreen.keyState ^ GameScreen.lastKey) & GameScreen.lastKey & 0x4) != 0) {
                        GameView.aimX = this.fixedDivide(GameView.aimX, 3);
                        GameView.shotPending = false;
                    }
                }
                // 0x9 is bits 0x1 and 0x8 together, so in state 3 either key reduces power with
                // divisor 28 and cancels a pending shot.
                if (GameView.scene.state == 3 && ((GameScreen.keyState ^ GameScreen.lastKey) & GameScreen.lastKey & 0x9) != 0x0) {
                    GameView.power = this.fixedDivide(GameView.power, 28);
                    GameView.shotPending = false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Both prompt flags are reset, so no bubble shows until showLeftPrompt or showRightPrompt is
     * called. leftUnused and rightUnused are ignored.
     */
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
        leftBubble.setText(font, text.toUpperCase());
        leftBubble.layout();
        isDemo = true;  // Enable left prompt display
        frameStart = n;  // Set left bubble animation frame
    }
    
    public static final void showRightPrompt(final String text, final int n, final int n2) {
        bottomInfoBar.clear();
        bottomInfoBar.setText(font, text.toUpperCase());
        bottomInfoBar.layout();
        isStarted = true;  // Enable right prompt display
        frameEnd = n;  // Set right bubble animation frame
    }
    
    /**
     * Paints the left and right speech bubbles with their portraits when they are shown
     * (isDemo/isStarted flags).
     */
    public static final void paintPrompts(final Graphics g) {
        // Layout example with screenHeight 320 and a portrait height of 48. n is 160, the left
        // portrait sits at n3 = 160 - 72 = 88, and the right one at n4 = 160 + 53 = 213.
        final int n = screenHeight >> 1;
        final int n2 = toScreenX(4);
        final int rightX = screenWidth - bubbleFrame.frameWidth(0) - 3 - toScreenX(4);
        final int screenX = toScreenX(4);
        // The left portrait's bubble is pushed against the right margin, and the right portrait's
        // bubble starts at the left margin, so text sits opposite its portrait.
        final int b = screenWidth - leftBubble.frame.width - toScreenX(4);
        final int n3 = n - bubbleFrame.frameHeight(0) * 3 / 2;
        final int n4 = n + screenHeight / 6;
        if (isDemo) {
            SpriteRenderer.draw(g, bubbleFrame, frameStart, n2, n3, null);
            leftBubble.frame.x = (short)b;
            // Aligns the bubble's text bottom with two thirds of the portrait height. With a
            // portrait height of 48 and bounds.height 20 this gives 88 + 32 - 20 = 100.
            leftBubble.frame.y = (short)(n3 + bubbleFrame.frameHeight(0) * 2 / 3 - leftBubble.bounds.height);
            // Clamped at 0 so a tall bubble is not pushed above the top of the screen.
            leftBubble.frame.y = (leftBubble.frame.y > 0) ? leftBubble.frame.y : (short)0;
            drawBubble(g, leftBubble, 5596375, false);
        }
        if (isStarted) {
            SpriteRenderer.draw(g, bubbleFrame, frameEnd, rightX, n4, null);
            bottomInfoBar.frame.x = (short)screenX;
            bottomInfoBar.frame.y = (short)(n4 + bubbleFrame.frameHeight(0) * 2 / 3 - bottomInfoBar.bounds.height);
            // Clamped to the screen middle so the right bubble stays in the lower half and cannot
            // overlap the left one. For example, 213 + 32 - 20 = 225 is kept as is.
            bottomInfoBar.frame.y = (short)((bottomInfoBar.frame.y > n) ? (int)bottomInfoBar.frame.y : n);
            drawBubble(g, bottomInfoBar, 14121034, true);
            final int screenX2 = toScreenX(8);
            // The up and down arrows are drawn only when the level has more than one flag. The
            // triangles have side screenX2 and are centred on the bubble's middle, one above and
            // one below the text.
            if (matchInfo != null && matchInfo.flagCount > 1) {
                // Arrows above and below the right bubble
                final int n5 = bottomInfoBar.frame.x + bottomInfoBar.bounds.x + bottomInfoBar.frame.width / 2;
                final int b2 = bottomInfoBar.frame.y + bottomInfoBar.bounds.y - screenX2;
                // 0xFFFF00 is used while highlight is set, and the dimmer 0xBFBF00 otherwise.
                drawTriangle(g, n5 - screenX2 / 2, b2, n5 + screenX2 / 2, b2, n5, b2 - screenX2, highlight ? 16776960 : 12566272);
                final int n6 = bottomInfoBar.frame.x + bottomInfoBar.bounds.x + bottomInfoBar.frame.width / 2;
                final int b3 = bottomInfoBar.frame.y + bottomInfoBar.bounds.y + bottomInfoBar.bounds.height + screenX2;
                drawTriangle(g, n6 - screenX2 / 2, b3, n6 + screenX2 / 2, b3, n6, b3 + screenX2, highlight ? 16776960 : 12566272);
            }
        }
    }
    
    /**
     * Unlike paintPrompts, this ignores isDemo, always uses portrait frame 0, and places the
     * bubble at the portrait's top without clamping.
     */
    public static final void paintLeftPrompt(final Graphics g) {
        final int n = screenHeight >> 1;
        final int n2 = toScreenX(4);
        final int n4 = screenWidth - leftBubble.frame.width - toScreenX(4);
        final int n3 = n - bubbleFrame.frameHeight(0) * 3 / 2;
        SpriteRenderer.draw(g, bubbleFrame, 0, n2, n3, null);
        leftBubble.frame.x = (short)n4;
        leftBubble.frame.y = (short)(n3);
        drawBubble(g, leftBubble, 5596375, false);
    }
    
    /**
     * Draws a rounded box behind the text, an optional tail icon below it, then the text. The text
     * is painted last so the fill never covers it.
     */
    private static void drawBubble(final Graphics g, final HudText text, final int fillColor, final boolean rightTail) {
        // Another animation may have narrowed the clip. The reset uses twice the screen size so
        // the whole screen is covered.
        if (Animation.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2);
            Animation.clipDirty = false;
        }
        g.setColor(fillColor);
        // The box starts 2 px left of and above the text and reaches 4 px below it. With the frame
        // at (10,30) and bounds (0,0,100,20), the box is x 8, y 28, 102 wide and 26 high, so its
        // bottom is at 54.
        g.fillRoundRect(text.frame.x + text.bounds.x - 2, text.frame.y + text.bounds.y - 2, text.bounds.width + 2, text.bounds.height + 6, 16, 16);
        g.setColor(0);
        g.drawRoundRect(text.frame.x + text.bounds.x - 2, text.frame.y + text.bounds.y - 2, text.bounds.width + 2 - 0, text.bounds.height + 6 - 0, 16, 16);
        final int n = text.frame.x + text.bounds.x + text.bounds.width;
        final short a = text.frame.x;
        // Five pixels under the text, one pixel below the box. In the example above this is 55,
        // and the tail icon's bottom edge is placed there so it overlaps the border.
        int n2 = text.frame.y + text.bounds.y + text.bounds.height + 5;
        if (iconSet != null) {
            if (rightTail) {
                // The right-hand tail uses icon frame 0 and is centred on the text's right edge.
                iconSet.draw(g, 0, n - (iconSet.frameWidth(0) >> 1), n2 - iconSet.frameHeight(0));
            }
            else {
                // The left-hand tail uses icon frame 1 and is centred on frame.x, not on bounds.x.
                iconSet.draw(g, 1, a - (iconSet.frameWidth(1) >> 1), n2 - iconSet.frameHeight(1));
            }
        }
        text.paint(g);
    }
    
    /** Remark of the given opponent for the given situation. */
    public static final String getPromptText(final int n, final int n2) {
        // Every path returns a literal, never null, so hasCommentary can call length() directly.
        // An unknown opponent or situation, or an unused slot, yields "" and therefore no remark.
        // Rows 3 and 4 speak only in situation 6.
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
    
    /**
     * Also clears gameOver2, so both must be reset together.
     */
    public static final void clearCommentary() {
        GameView.commentary = "";
        GameView.gameOver2 = false;
    }
    
    public static final boolean hasCommentary() {
        return GameView.commentary.length() > 0;
    }
    
    public static final void setCommentaryFor(final int n) {
        // Outside gameOver the commentary is left unchanged. A result of "" makes hasCommentary()
        // false.
        if (!GameView.gameOver) {
            return;
        }
        GameView.commentary = getPromptText(GameView.opponentId, n);
    }
    
    /**
     * The field order written here must exactly match the order read in loadState. A leading false
     * means nothing else follows.
     */
    public final void saveState(final DataOutputStream dataOutputStream) {
        updateMenu();
        try {
            // Nothing is saved while a menu counter is running, when not in play, or in
            // PoolStarScreen mode 4. Only the false flag is written in those cases.
            if (isInPlay() && PoolStarScreen.menuCounter == 0 && PoolStarScreen.gameMode != 4) {
                dataOutputStream.writeBoolean(true);
                // Rolls the scene back to a snapshot so the balls written below come from that
                // snapshot, not the live state 6 or state 4 scene.
                if (GameView.scene.state == 6) {
                    GameView.scene.loadState(GameView.playBuffer);
                }
                if (GameView.scene.state == 4) {
                    GameView.scene.loadState(GameView.replayBuffer);
                    // This can take frameCount to -1. loadState clamps negative values back to 0.
                    PoolGame.frameCount--;
                }
                dataOutputStream.writeInt(GameView.lastShotIndex);
                dataOutputStream.writeBoolean(GameView.gameOver);
                dataOutputStream.writeBoolean(GameView.pauseRequested);
                dataOutputStream.writeInt(PoolGame.mode);
                dataOutputStream.writeInt(GameView.curPlayerIdx);
                dataOutputStream.writeInt(GameView.activePlayer);
                dataOutputStream.writeInt(GameView.cuePosition[0]);
                dataOutputStream.writeInt(GameView.cuePosition[1]);
                dataOutputStream.writeInt(PoolGame.playerMode);
                dataOutputStream.writeInt(PoolGame.level);
                dataOutputStream.writeBoolean(PoolGame.turnEnded);
                dataOutputStream.writeInt(PoolGame.frameCount);
                dataOutputStream.writeInt(PoolGame.turnScore);
                dataOutputStream.writeInt(PoolGame.holdTimer);
                dataOutputStream.writeInt(PoolGame.playerCount);
                // Starts at index 2, so entries 0 and 1 of playerScores are not persisted. The
                // count is written first because the loader needs it as the loop bound.
                for (int i = 2; i < PoolGame.playerCount; ++i) {
                    dataOutputStream.writeInt(PoolGame.playerScores[i]);
                }
                // Written only in mode 2. The loader checks the mode, which it has already read,
                // to decide whether to read this value.
                if (PoolGame.mode == 2) {
                    dataOutputStream.writeInt(PoolGame.idleTimer);
                }
                // Modes 3 and 4 store no ball, turn or table data, and the loader skips them by
                // the same test.
                if (PoolGame.mode != 4 && PoolGame.mode != 3) {
                    GameView.scene.writeBalls(dataOutputStream);
                    GameView.scene.writeTurn(dataOutputStream);
                    GameView.scene.writeTableInfo(dataOutputStream);
                }
                // Rows 0 and 1 are interleaved column by column. The loader reads them in the same
                // interleaved order.
                for (int i = 0; i < 6; ++i) {
                    dataOutputStream.writeInt(GameView.levelScores[0][i]);
                    dataOutputStream.writeInt(GameView.levelScores[1][i]);
                }
                dataOutputStream.writeInt(GameView.bestBreakTotal);
                dataOutputStream.writeInt(GameView.opponentId);
                dataOutputStream.writeInt(GameView.firstPlayerId);
                dataOutputStream.writeInt(PoolGame.maxScore);
                // Slot 11 receives the current breaks. For slot 10, currentBreaks is temporarily
                // replaced by a copy of bestBreaks and then restored from the saved copy, so the
                // live list ends up unchanged.
                GameApp.saveReplay("CurrentReplay", 11);
                final Vector vector = new Vector<>();
                copyVector(GameView.currentBreaks, vector);
                copyVector(GameView.bestBreaks, GameView.currentBreaks);
                GameApp.saveReplay("BestBreak", 10);
                copyVector(vector, GameView.currentBreaks);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
        }
        catch (Exception ex) {
            // Errors are printed and swallowed, so the stream may end partway through a record.
            // loadState would then read a short or misaligned record.
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the record written by saveState, in the same order. IOExceptions are caught inside, so
     * callers never see one. Fields read before a failure keep their new values.
     */
    public final void loadState(final DataInputStream dataInputStream) throws IOException {
        try {
            final boolean boolean1 = dataInputStream.readBoolean();
            if (boolean1) {
                // Read save data in the same order it was written in saveState()
                final int int1 = dataInputStream.readInt();
                GameView.gameOver = dataInputStream.readBoolean();
                GameView.pauseRequested = dataInputStream.readBoolean();
                PoolGame.mode = dataInputStream.readInt();
                final int int2 = dataInputStream.readInt();
                GameView.activePlayer = dataInputStream.readInt();
                GameView.cuePosition[0] = dataInputStream.readInt();
                GameView.cuePosition[1] = dataInputStream.readInt();
                PoolGame.playerMode = dataInputStream.readInt();
                
                final int scene_level = dataInputStream.readInt();
                // The level must be set before startLevel and selectLevel, which run before the
                // remaining fields are read.
                PoolGame.setLevel(scene_level);
                
                startLevel(int1);
                selectLevel(int2);
                
                // These fields are read after startLevel and selectLevel, so the saved values
                // override anything those calls set.
                PoolGame.turnEnded = dataInputStream.readBoolean();
                PoolGame.frameCount = dataInputStream.readInt();
                // Undoes the -1 that saveState can write when it rolls back a scene in state 4.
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
                
                // PoolGame.mode has already been restored above, so this check and the ball check
                // below match what was written.
                if (PoolGame.mode == 2) {
                    PoolGame.idleTimer = dataInputStream.readInt();
                }
                
                if (PoolGame.mode != 4 && PoolGame.mode != 3) {
                    GameView.scene.readBalls(dataInputStream);
                    GameView.scene.readTurn(dataInputStream);
                    GameView.scene.readTableInfo(dataInputStream);
                    // Balls, turn and table data are reloaded directly, and the scene is then
                    // reset to state 0 rather than resuming any in-progress shot.
                    GameView.scene.setState(0);
                }
                
                for (int j = 0; j < 6; ++j) {
                    GameView.levelScores[0][j] = dataInputStream.readInt();
                    GameView.levelScores[1][j] = dataInputStream.readInt();
                }
                
                GameView.bestBreakTotal = dataInputStream.readInt();
                GameView.opponentId = dataInputStream.readInt();
                GameView.firstPlayerId = dataInputStream.readInt();
                PoolGame.maxScore = dataInputStream.readInt();
                
                // The best break replay is loaded first and kept aside
                GameApp.loadReplay(10);
                // Slot 10 must be copied into bestBreaks before slot 11 is loaded into
                // currentBreaks.
                copyVector(GameView.currentBreaks, GameView.bestBreaks);
                GameApp.loadReplay(11);
                
                // If no frames have elapsed and a shot is allowed, the cue ball is marked for
                // placement again.
                if (PoolGame.frameCount == 0 && PoolGame.canShoot) {
                    PoolGame.needsPlacement = true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * n must be 0-2 and n2 must be 0-5, otherwise the array access throws.
     */
    public static final int getStat(final int n, final int n2) {
        return GameView.levelScores[n][n2];
    }
    
    public static final void setStat(final int n, final int n2, final int n3) {
        GameView.levelScores[n][n2] = n3;
    }
    
    /**
     * No overflow check is made, so a large sum wraps to a negative value.
     */
    public static final void addStat(final int n, final int n2, final int n3) {
        setStat(n, n2, GameView.levelScores[n][n2] + n3);
    }
    
    /**
     * Only a strictly larger value replaces the record, so ties and smaller values leave it
     * unchanged.
     */
    public static final void setBestStat(final int n, final int n2, final int n3) {
        if (n3 > GameView.levelScores[n][n2]) {
            setStat(n, n2, n3);
        }
    }
    
    /** Adds the counters of n2 to n and keeps the higher of the two records. */
    public static final void mergeStats(final int n, final int n2) {
        // Row n2 is not cleared afterwards. If n equals n2, the counters double and the records
        // stay the same.
        for (int i = 0; i < 4; ++i) {
            setStat(n, i, GameView.levelScores[n][i] + GameView.levelScores[n2][i]);
        }
        for (int j = 4; j < 6; ++j) {
            if (GameView.levelScores[n2][j] > GameView.levelScores[n][j]) {
                setStat(n, j, GameView.levelScores[n2][j]);
            }
        }
    }
    
    /**
     * Only row n is zeroed, and the other rows are untouched.
     */
    public static final void clearStats(final int n) {
        for (int i = 0; i < 6; ++i) {
            GameView.levelScores[n][i] = 0;
        }
    }
}
