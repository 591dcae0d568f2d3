package unnamed;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game view: paints the messages, prompts, results and markers drawn over the table
// for each game state.
public final class GameFlow extends GameScreen implements GameConstants {
    public static PoolGame scene;
    public static boolean gameOver = false;
    public static int currentPlayer = 0;
    public static int[] framesWon = new int[2];
    public static int activePlayer = 1;
    public static int aimX = 0;
    public static int power = 32768;
    public static AnimFile ballAnims;
    public static Image background;
    public static boolean levelComplete = false;
    private static Animation ballShadowSprite;
    private static Animation cueBall;
    private static Animation ballSpinSprite;
    private static Animation[] ballSprites2 = new Animation[2];
    private static Animation bubbleSprite;
    private static Animation iconSet;
    public static Layout2 font;
    public static String[] statLabels = {"SHOTS TAKEN", "POTS MADE", "GAMES PLAYED", "GAMES WON", "LONGEST RUN", "BEST BREAK"};
    public static TextBlock dialogBox;
    public static ClipPanel input = new ClipPanel(true);
    private static boolean aimGuideVisible = false;
    public static int currentRack = 1;
    public static int consecutiveFouls = 0;
    public static int ballsRemaining2 = 0;
    public static int lastCushion = -1;
    public static int activeIndex2 = -1;
    public static String message;
    private static boolean audioOn = false;
    public int cueOffset = -1;
    public static int gameMode = 1;
    public static int currentIndex = 0;
    public static int bonusPoints = 0;
    private static int[] pathBuffer = new int[3];
    private static int[] cueRotation = new int[2];
    private static int[] ballCounts = new int[2];
    public static int frameYOffset;
    public static int dragOffsetY;
    public static final int[] ballXPositions;
    public static final int[] ballYPositions;
    private static int[] ballVXs;
    private static int[] ballAngles;
    /**
     * Sets the size of the state 8 direction arrows. It is an instance field, unlike most of the
     * state here.
     */
    private int rowHeight = GameScreen.toScreenX(10);
    private static int animTicks;
    private int bottomY;
    private static int animTicks2;
    public static int mapIndex;
    private static int frameCounter;
    private static int fixedX;
    private static int fixedY;
    public static Animation bubbleFrame;

    // Draws the overlay text and markers for the current game state.
    private void paintState(Graphics graphics) {
        // The margin is an eighth of the screen height; a height of 320 gives 40.
        int margin = GameScreen.screenHeight / 8;
        short lineHeight = this.font.getHeight();
        // bottomY is recomputed on every paint. It places the fire prompt one margin plus one line
        // above the bottom edge.
        bottomY = GameScreen.screenHeight - margin - lineHeight;
        switch (this.scene.state) {
            case 0 :
                if (!PoolGame.humanTurn) {
                    drawCenteredText(graphics, font, "YOUR SHOT", margin);
                }
                int sideIndex = 0;
                if (PoolGame.playerMode == 1) {
                    // The portrait frame is 0 for player 0 and 1 for anyone else. This applies
                    // only in playerMode 1; other modes always use frame 0.
                    sideIndex = PoolGame.player == 0 ? 0 : 1;
                }
                // frame x centred horizontally
                int x = GameScreen.screenWidth - VersusScreen.portraitComposite.getFrameWidth(0) >> 1;
                int y = margin + lineHeight * 3;
                SpriteRenderer.drawSprite(graphics, VersusScreen.portraitComposite, sideIndex, x, y, null);
                if (PoolGame.playerMode == 1) {
                    drawCenteredText(graphics, BaseScreen.hudFont, VersusScreen.shortNames[sideIndex == 1 ? PoolGame.level : 0], y + VersusScreen.portraitComposite.getFrameHeight(0) + 4);
                } else {
                    drawCenteredText(graphics, BaseScreen.hudFont, new StringBuffer().append("PLAYER ").append(PoolGame.player + 1).toString(), y + VersusScreen.portraitComposite.getFrameHeight(0) + 4);
                }
                if (PoolGame.needsPlacement) {
                    // Only one of these is shown, in priority order: placement, then free ball,
                    // then snookered. Each is drawn eight lines below margin.
                    drawCenteredText(graphics, BaseScreen.hudFont, "PLACE CUE BALL", margin + (lineHeight << 3));
                } else if (PoolGame.foulHit) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "FREE BALL", margin + (lineHeight << 3));
                } else if (PoolGame.cueLocked) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "SNOOKERED", margin + (lineHeight << 3));
                }
                // Below this only the bottom prompt is drawn. It is skipped while currentIndex is
                // at most 1 << 13 (8192), unless gameMode is 0 or 2.
                if (currentIndex <= (1 << 13) && gameMode != 0 && gameMode != 2) {
                    break;
                }
                // THINKING... is shown whenever PoolGame.humanTurn is set, in any gameMode.
                // Otherwise only gameMode 0 gets the fire prompt.
                if (PoolGame.humanTurn) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "THINKING...", bottomY);
                } else if (gameMode == 0) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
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
                // is left blank before line3.
                int lineIndex = 2;
                if (PoolStarScreen.gameMode == 4) {
                    if (gameMode == 0) {
                        drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
                    }
                } else if (PoolGame.mode == 0) {
                    if (PoolGame.foul != 0) {
                        drawFoulMessages(graphics, margin, lineHeight, 2);
                        lineIndex = 5;
                    }
                    String turnLabel = null;
                    if (PoolGame.playerMode == 0) {
                        int playerNo = PoolGame.nextPlayer() + 1;
                        turnLabel = new StringBuffer().append("PLAYER ").append(playerNo).toString();
                    } else {
                        // In playerMode 1 the label is shortNames[level] while player 0 is
                        // current, and shortNames[0] otherwise.
                        turnLabel = PoolGame.player == 0 ? VersusScreen.shortNames[PoolGame.level] : VersusScreen.shortNames[0];
                    }
                    String line1 = "";
                    String line2 = "";
                    String line3 = "";
                    // Result codes not listed leave all three lines as empty strings.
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
                            // A player with a score above zero only loses a life. At zero or
                            // below, the player is eliminated.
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
                    // The prompt shows after 81920, between the second line at 65536 and the third
                    // at 98304. It appears only in gameMode 0.
                    if (gameMode == 0 && this.scene.stateTime > (1 << 16) + (1 << 14)) {
                        if (PoolGame.mode == 0
                                && PoolGame.humanTurn
                                && !PoolGame.waiting
                                && !PoolGame.turnEnded
                                && !(PoolStarScreen.gameMode == 4)) {
                            drawCenteredText(graphics, BaseScreen.hudFont, "THINKING...", bottomY);
                        } else {
                            drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
                        }
                    }
                }
                // Trick and talent challenges: remaining attempts and a hint after a miss.
                if (PoolGame.mode != 3 && (PoolGame.mode != 4 || PoolGame.waiting)) {
                    break;
                }
                // The challenge text appears after 1 << 15 and the fire prompt after 1 << 16.
                if (this.scene.stateTime > (1 << 15)) {
                    if (PoolGame.phase == 0) {
                        drawCenteredText(graphics, font, "NOW YOU TRY", margin + (lineHeight << 1));
                        drawCenteredText(graphics, BaseScreen.hudFont, "YOU HAVE", margin + (lineHeight << 2));
                        drawCenteredText(graphics, BaseScreen.hudFont, new StringBuffer().append("").append(PoolGame.countdown).toString(), margin + lineHeight * 5);
                        drawCenteredText(graphics, BaseScreen.hudFont, "ATTEMPTS LEFT", margin + lineHeight * 6);
                    } else {
                        drawCenteredText(graphics, font, "BAD LUCK", margin + (lineHeight << 1));
                        drawCenteredText(graphics, BaseScreen.hudFont, "YOU HAVE", margin + (lineHeight << 2));
                        drawCenteredText(graphics, BaseScreen.hudFont, new StringBuffer().append("").append(PoolGame.countdown).toString(), margin + lineHeight * 5);
                        if (PoolGame.countdown == 1) { // singular at 1
                            drawCenteredText(graphics, BaseScreen.hudFont, "ATTEMPT LEFT", margin + lineHeight * 6);
                        } else {
                            drawCenteredText(graphics, BaseScreen.hudFont, "ATTEMPTS LEFT", margin + lineHeight * 6);
                        }
                        // The hint depends on two flags. When settled is clear it shows the pot
                        // hint. When settled is set but sameResult is clear it shows the hit hint.
                        // When both are set, no hint is shown.
                        if (!PoolGame.settled) {
                            drawCenteredText(graphics, BaseScreen.hudFont, "POT CORRECT", margin + lineHeight * 7);
                            drawCenteredText(graphics, BaseScreen.hudFont, "BALLS!", margin + lineHeight * 8);
                        } else if (!PoolGame.sameResult) {
                            drawCenteredText(graphics, BaseScreen.hudFont, "HIT RIGHT", margin + lineHeight * 7);
                            drawCenteredText(graphics, BaseScreen.hudFont, "BALL!", margin + lineHeight * 8);
                        }
                    }
                }
                if (this.scene.stateTime > (1 << 16)) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
            case 8 : // direction arrows
                // The colour is full yellow while aimGuideVisible is set, and a dimmer yellow
                // otherwise.
                int color = aimGuideVisible ? 0xFFFF00 : 0xBFBF00;
                // consecutiveFouls picks the arrows. 0 draws only the downward arrow, 1 draws all
                // four, and 2 draws the up, left and right arrows.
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
                    // The vertical value edgeY is reused as the left arrow's x coordinate. The
                    // base is at edgeY + rowHeight and the tip at edgeY, so the arrow points left.
                    // The next triangle mirrors it at edgeX and points right.
                    drawTriangle(graphics, (edgeY + rowHeight), (GameScreen.screenHeight / 2 - rowHeight / 2), (edgeY + rowHeight), (GameScreen.screenHeight / 2 + rowHeight / 2), edgeY, GameScreen.screenHeight / 2, color);
                    drawTriangle(graphics, (edgeX - rowHeight), (GameScreen.screenHeight / 2 - rowHeight / 2), (edgeX - rowHeight), (GameScreen.screenHeight / 2 + rowHeight / 2), edgeX, GameScreen.screenHeight / 2, color);
                }
                break;
            case 9 :
                // ballsRemaining2 must be a valid index into PoolGame.ballPos. State 9 passes
                // 163840 as the last size argument and state 10 passes 122880.
                drawCircle(graphics, PoolGame.ballPos[ballsRemaining2][0], PoolGame.ballPos[ballsRemaining2][1], 81920, 163840, 0xFF00);
                break;
            case 10 :
                drawCircle(graphics, PoolGame.ballPos[ballsRemaining2][0], PoolGame.ballPos[ballsRemaining2][1], 81920, 122880, 0xFF00);
                break;
            case 11 : // tutorial text
                if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                    dialogBox.paint(graphics);
                    if (this.scene.stateTime > (1 << 16)) {
                        drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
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
                        // Events 4 and 5 give only a name. Any other code not listed shows ERROR!.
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
                                resultText = playerOneFlag ? "PLAYER 2" : VersusScreen.shortNames[PoolGame.level];
                                break;
                            default:
                                resultText = "ERROR!";
                                break;
                        }
                        if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                            drawCenteredText(graphics, font, resultText, margin + (lineHeight << 0));
                        }
                    } else if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                        // The winner number is counted from 1.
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
                    // currentPlayer 3 shows points against PoolGame.maxScore. Other values show
                    // frames won against activePlayer, formatted like "3 (5) 2".
                    int targetScore = currentPlayer == 3 ? PoolGame.maxScore : activePlayer;
                    int score1 = currentPlayer == 3 ? PoolGame.playerScores[0] : framesWon[0];
                    int score2 = currentPlayer == 3 ? PoolGame.playerScores[1] : framesWon[1];
                    drawCenteredText(graphics, font, new StringBuffer().append("").append(score1).append(" (").append(targetScore).append(") ").append(score2).toString(), margin + (lineHeight << 1) + lineHeight);
                    int halfW = VersusScreen.portraitComposite.getFrameWidth(0) >> 1;
                    int halfH = VersusScreen.portraitComposite.getFrameHeight(0) >> 1;
                    // The portraits are centred on the 1/8 and 7/8 columns; a width of 240 gives
                    // centres at 30 and 210. The right one uses frame 1 only in playerMode 1.
                    int eighth = GameScreen.screenWidth >> 3; // /8 column
                    SpriteRenderer.drawSprite(graphics, VersusScreen.portraitComposite, 0, eighth - halfW, (margin + (lineHeight << 2)) - halfH, null);
                    SpriteRenderer.drawSprite(graphics, VersusScreen.portraitComposite, PoolGame.playerMode == 1 ? 1 : 0, eighth * 7 - halfW, (margin + (lineHeight << 2)) - halfH, null);
                }
                if (PoolGame.mode == 2) {
                    if (gameMode == 2 || this.scene.stateTime > (1 << 14)) {
                        drawCenteredText(graphics, font, "TIME CHALLENGE", margin + lineHeight);
                    }
                    if (gameMode == 2 || this.scene.stateTime > (1 << 15)) {
                        // Exactly one active ball counts as a win.
                        if (PoolGame.activeBalls == 1) {
                            drawCenteredText(graphics, font, "YOU WON", margin + (lineHeight << 1) + lineHeight);
                            if (gameMode == 2 || this.scene.stateTime > (1 << 16)) {
                                // idleTimer is read in milliseconds here and in the clock below.
                                drawCenteredText(graphics, BaseScreen.hudFont, new StringBuffer().append("").append(PoolGame.idleTimer / 1000).append(" SECS SPARE!").toString(), margin + (lineHeight << 2) + lineHeight);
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
                // By precedence this reads gameOver && (gameMode == 2 || (stateTime > 65536 &&
                // message.length() > 0)). In gameMode 2 the message is drawn without the length
                // test. In other modes message must be non-null whenever gameOver is set.
                if (gameOver && (gameMode == 2 || (this.scene.stateTime > (1 << 16)) && message.length() > 0)) {
                    drawCenteredText(graphics, BaseScreen.hudFont, message, margin + lineHeight * 8);
                }
                if (this.scene.stateTime > (1 << 16)) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
            case 13 :
                // animTicks is shared by states 13 and 14 and keeps its value between paints. It
                // wraps to 0 once it passes 1 << 16, so it cycles through roughly 0..65536 plus
                // one frameDelta.
                animTicks += Application.frameDelta;
                if (animTicks > (1 << 16)) {
                    animTicks = 0;
                }
                // The long cast keeps the shift from overflowing, since 65536 << 16 is 2^32.
                // Dividing by 1 << 16 makes angle equal animTicks.
                int angle = (int) (((long) animTicks << 16) / (long) (1 << 16));
                // pulsing ring radius in 16.16 fixed point
                int offsetX = 81920 + (((0x14000 ^ angle) & 0x8000000) != 0 ? -(int) (-81920L * angle >> 16) : (int) (81920L * angle >> 16));
                // -1 means there is no target ball, so no ring is drawn. Any other value must
                // index PoolGame.ballPos.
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
                // This is the same product without the 81920 base, so the second pocket ring grows
                // from 0 while the first grows from 81920. The two rings stay 81920 apart.
                int offsetY = ((0x14000 ^ angle) & 0x8000000) != 0 ? -(int) (-81920L * angle >> 16) : (int) (81920L * angle >> 16);
                // -1 means there is no target pocket. Any other value must index
                // Table.pocketPositions.
                if (PoolGame.targetHit != -1) {
                    drawCircle(graphics, Table.pocketPositions[PoolGame.targetHit][0], Table.pocketPositions[PoolGame.targetHit][1], 81920, offsetX, 0xFF00);
                    drawCircle(graphics, Table.pocketPositions[PoolGame.targetHit][0], Table.pocketPositions[PoolGame.targetHit][1], 81920, offsetY, 0xFF00);
                }
                break;
            case 15 :
                if (hasCommentary()) {
                    paintPrompts(graphics);
                }
                // 327680 is 5 << 16. The state always ends after that time, whether or not
                // commentary was shown, and the next state is taken from activeIndex2.
                if (this.scene.stateTime > 327680) {
                    clearCommentary();
                    setNextState(activeIndex2);
                }
                break;
            case 16 : // player statistics
            {
                int row = 1;
                // Games played and games won (indices 2 and 3) are skipped. Every stat shown takes
                // two rows: the label, then the value.
                int spare = 0;             for (int stat = 0; stat < 6; stat++) { if (stat == 2 || stat == 3) { continue; }
                    int statValue = getStat(1, stat);
                    int percentFlag = 0;
                    if (stat == 1) {
                        // This is the pot percentage with integer division: 30 pots from 120 shots
                        // gives 25. With zero pots the value is 0 and no division is done.
                        statValue = statValue > 0 ? statValue * 100 / getStat(1, 0) : 0;
                        percentFlag = 1; // trailing percent label
                    }
                    // The delay uses the stat index, not the displayed row, so the skipped indices
                    // 2 and 3 still take up time. Stat 4 appears after 43688 and stat 5 after
                    // 54610.
                    if (this.scene.stateTime > 10922 * stat) {
                        drawCenteredText(graphics, font, statLabels[stat], margin + lineHeight * row++);
                        drawCenteredText(graphics, font, new StringBuffer().append("").append(statValue).append(percentFlag != 0 ? "%" : "").toString(), margin + lineHeight * row++);                     }
                }
                if (this.scene.stateTime > (1 << 16)) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
            case 17 : // number of players with up/down arrows
                int index = 0;
                drawCenteredText(graphics, font, "SELECT NUMBER", margin + lineHeight * 3);
                drawCenteredText(graphics, font, "OF PLAYERS", margin + lineHeight * 4);
                drawCenteredText(graphics, font, new StringBuffer().append("").append(PoolGame.playerCount).toString(), margin + lineHeight * 5);
                short numWidth = font.getWidth(new StringBuffer().append("").append(PoolGame.playerCount).toString());
                int chipSize = GameScreen.toScreenX(8);
                // The arrows sit numWidth to each side of the centre, so they move apart as the
                // player count gets wider.
                int leftX = (GameScreen.screenWidth / 2 - numWidth);
                int rightX = (GameScreen.screenWidth / 2 + numWidth);
                // Both arrows fill the same band, from margin + 5 lines + lineHeight / 4 down by
                // chipSize. The left arrow's base is at the bottom with its tip up. The right
                // arrow's base is at the top with its tip down.
                int leftY = (margin + lineHeight * 5 + chipSize + lineHeight / 4);
                drawTriangle(graphics, (leftX - chipSize / 2), leftY, (leftX + chipSize / 2), leftY, leftX, (leftY - chipSize), 0xFFFF00);
                int rightY = (margin + lineHeight * 5 + lineHeight / 4);
                drawTriangle(graphics, (rightX - chipSize / 2), rightY, (rightX + chipSize / 2), rightY, rightX, (rightY + chipSize), 0xFFFF00);
                break;
            case 18 : // per-player scores
            {
                int row = 1;
                // Only players with a positive score are listed. Rows only advance for drawn
                // lines, so players left out leave no gap.
                int count = 0;             for (int line = 0; line < PoolGame.playerCount; line++) {
                    if (this.scene.stateTime > 10922 * line) {
                        if (PoolGame.playerScores[line] > 0) {
                            drawCenteredText(graphics, font, new StringBuffer().append("PLAYER ").append(line + 1).append(": ").append(PoolGame.playerScores[line]).toString(), margin + lineHeight * row++);
                        }
                    }
                }
                // The prompt waits until 98304 here, later than in the other screens.
                if (this.scene.stateTime > (1 << 16) + (1 << 15)) {
                    drawCenteredText(graphics, BaseScreen.hudFont, "PRESS 5 OR FIRE", bottomY);
                }
                break;
            }
        }
        // Status and the next-ball display are drawn after the state overlay, so they sit on top
        // of it in every state.
        drawStatus(graphics);
        if (PoolGame.mode == 0 || PoolGame.mode == 2) {
            renderNextBall(graphics);
        }
        // remaining time as m:ss
        if (PoolGame.mode == 2 && scene.state < 11) {
            // For 125000 ms this gives minutes 2 and seconds 5. (char) 48 is '0', passed as the
            // padding character.
            int seconds = PoolGame.idleTimer / 1000 % 60;
            int minutes = PoolGame.idleTimer / 60000;
            String timeText = new StringBuffer().append("").append(minutes).append(":").append(Application.padNumber(seconds, 2, (char) 48)).toString();
            // The clock is drawn at the top, just right of the spin sprite's frame width.
            this.font.drawString(graphics, timeText, ballSpinSprite.getFrameWidth(0), 0, GameScreen.viewport);
        }
        // The dialog is repainted only during the first 5 << 16 of stateTime, and only when it
        // exists.
        if (PoolStarScreen.tutorialSeen && isLevelComplete() && gameMode == 0
                && scene.stateTime < (5 << 16) && dialogBox != null) {
            dialogBox.paint(graphics);
        }
    }

    /**
     * Restarts the animation. fixedX becomes animTicks2 in 16.16, so 3 gives 196608 and -3 gives
     * -196608. fixedY is set to -1.
     */
    public static final void resetAnimation() {
        frameCounter = 0;
        fixedX = animTicks2 < 0 ? -(-animTicks2 << 16) : (animTicks2 << 16);
        fixedY = -1;
    }
}
