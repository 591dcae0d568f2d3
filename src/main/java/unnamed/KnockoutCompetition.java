/*
 * Runs the knockout competition screen for career stages and the two survival modes, keeping all
 * competition progress in static fields so it lasts across screens and can be saved.
 * beginCompetition resets the state, update picks the intro, round-result or venue-outcome text,
 * and handleKeys moves phase through 0 (summary shown), 1 (round intro shown) and 2 (competition
 * over or retry decision). startRound launches each match and records cashAtRoundStart; awardPrize
 * records the winner and sets roundEnded, which the next update uses to show the result. save and
 * load write and read the same fields in one fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class KnockoutCompetition extends Row {
    /**
     * Cash for winning each career round, read as prizeTable[stageIndex][roundIndex] by the round
     * intro and result screens.
     */
    public static final int[][] prizeTable = new int[][]{
        {100, 150, 200},
        {250, 300, 350, 400},
        {500, 550, 600},
        {1000, 2000, 5000},
        {2000, 3000, 10000},
        {3000, 4000, 15000},
        {4000, 5000, 20000},
        {5000, 10000, 20000, 40000, 80000, 200000},
        {5000, 10000, 20000, 40000, 80000, 200000},
        {5000, 10000, 20000, 40000, 80000, 200000},
        {5000, 10000, 20000, 40000, 80000, 200000}
    };
    /**
     * Per-stage base for the longest-run bonus: showRoundIntro sets cashPerPot to (roundIndex + 1)
     * times this, so stage 2, round index 2 pays 3 * 30 = 90 per point.
     */
    public static final int[] prizeMultiplier = new int[]{10, 20, 30, 40, 50, 75, 100, 500, 500, 500, 500};
    /**
     * Per-round match target: for opponent type 3 it becomes PoolGame.maxScore, a points target;
     * for types 0 to 2 it goes to GameFlow.setTurnCount and is shown as BEST OF when above 1.
     */
    public static final int[][] targetValues = new int[][]{
        {1, 1, 3},
        {1, 1, 3},
        {1, 1, 3},
        {10, 15, 30},
        {1, 1, 3},
        {1, 1, 3},
        {1, 3, 5},
        {1, 1, 1, 3, 5, 7},
        {1, 1, 1, 3, 5, 7},
        {1, 1, 1, 3, 5, 7},
        {15, 15, 15, 25, 35, 50}
    };
    /**
     * Game type per stage, passed to GameFlow.currentPlayer and used to pick how targetValues is
     * applied.
     */
    public static final int[] opponentTypes = new int[]{2, 1, 2, 3, 1, 0, 2, 2, 1, 0, 3};
    /**
     * Opponent level for each career round, used for PoolGame.setLevel, careerSelect.setMode and
     * as an index into LevelTable.fullNames; the row length is the career round count.
     */
    public static final int[][] roundOpponents = new int[][]{
        {8, 9, 17},
        {9, 7, 18},
        {7, 19, 5},
        {5, 19, 6},
        {18, 6, 11},
        {17, 11, 10},
        {19, 11, 4},
        {14, 16, 15, 2, 13, 12},
        {2, 13, 14, 16, 12, 15},
        {3, 13, 2, 12, 14, 16},
        {16, 2, 13, 3, 12, 15}
    };
    /**
     * Current round, -1 before the first round intro; showRoundIntro increments it, so it is
     * 0-based once a round is shown.
     */
    public static int roundIndex = 0;
    public static int cash = 0;
    /**
     * Cash before the latest prize was added; recordRoundStats measures money won against it.
     */
    public static int previousCash = 0;
    /**
     * Cash when the current round was started, restored when a lost pro-tour round is replayed.
     */
    public static int cashAtRoundStart = 0;
    /**
     * Prize of the latest round, shown on the result screen.
     */
    public static int prizeAmount = 0;
    public static int stageIndex = 0;
    /**
     * High-score table slot: -1 in career mode, which makes highScoreMessage return nothing, 1 for
     * trick shot and 0 otherwise.
     */
    public static int highScoreSlot = -1;
    /**
     * 0 means the player won the last round; any other value is handled as a loss.
     */
    public static int roundResult = 0;
    public static boolean roundEnded = false;
    /**
     * Prize rates set per round by showRoundIntro and applied by awardPrize or showRoundResult;
     * cashPerPot doubles as the per-point longest-run bonus in career matches.
     */
    public static int cashPerSecondLeft = 0;
    public static int cashPerPot = 0;
    public static int cashPerAttempt = 0;
    /**
     * Cleared when the competition ends by completion, failure, game over or abandoning.
     */
    public static boolean inGame = false;
    /**
     * Set from PoolStarScreen.updateBestScore on completion and read by the completion and venue
     * outcome screens for the unlock line.
     */
    public static boolean nextStageUnlocked = false;
    private static SpriteView titleSprite;
    private static TextLabel messageLabel;
    public static Dialog dialog;
    private static TextBlock resultPanel;
    private static BitmapFont panelFont;
    private static boolean active;
    /**
     * Key-handling state: 0 after a summary or result, 1 after a round intro, 2 once the
     * competition has ended or needs a retry decision.
     */
    public static int phase;
    private static int topMargin;
    private static int contentBottom;
    private static int titleHeight;
    private static int panelHeight;
    /**
     * Highest GameFlow.bestBreakTotal seen since the last round intro; reset there and turned into
     * bonus cash in showRoundResult.
     */
    private static int longestRun;

    /**
     * Rounds in the current competition: survival modes take the level count from GameFlow, career
     * mode the length of the stage's roundOpponents row (3 for stages 0 to 6, 6 for stages 7 to
     * 10); anything else gives 0.
     */
    public static final int getRoundCount() {
        if (PoolGame.mode == 2) {
            return GameFlow.getLevelCount(2);
        } else if (PoolGame.mode == 3) {
            return GameFlow.getLevelCount(3);
        } else if (PoolStarScreen.gameMode == 1) {
            return roundOpponents[stageIndex].length;
        }

        return 0;
    }

    /**
     * Resets competition state before the first intro; roundIndex starts at -1 so the first
     * showRoundIntro moves it to round 0.
     */
    public static final void beginCompetition() {
        roundIndex = -1;
        cash = 0;
        previousCash = 0;
        prizeAmount = 0;
        inGame = true;
        nextStageUnlocked = false;
        if (PoolStarScreen.gameMode == 1) {
            // Career mode continues from the saved level; stages below 7 seed previousCash from
            // the stored money so recordRoundStats can measure the money won since.
            stageIndex = GameProgress.getLevel();
            if (stageIndex < 7) {
                previousCash = GameProgress.getMoney();
            }

            highScoreSlot = -1;
            // Career matches run as PoolGame.mode 0, which sends startRound down the
            // opponent-table path.
            PoolGame.mode = 0;
        } else {
            highScoreSlot = PoolGame.mode == 3 ? 1 : 0;
        }

        PoolGame.playerMode = 1;
        roundResult = 0;
        phase = 0;
    }

    /**
     * Records a finished match: the winner goes to roundResult and roundEnded is set so update
     * shows the result screen next. Survival modes add their prize to cash here; career prizes are
     * added later in showRoundResult.
     */
    public static final void awardPrize(int winner) {
        roundResult = winner;
        roundEnded = true;
        prizeAmount = 0;
        if (PoolGame.mode == 2) {
            // Time challenge pays per whole second left plus per ball potted; at roundIndex 2 the
            // rates are 9 and 30, so 12500 ms left and 4 pots give 12 * 9 + 4 * 30 = 228.
            prizeAmount += PoolGame.idleTimer / 1000 * cashPerSecondLeft;
            prizeAmount += PoolGame.playerScores[0] * cashPerPot;
        }

        if (PoolGame.mode == 3 && winner == 0) {
            // Trick shot pays only on a win, per attempt left counting the current one; at
            // roundIndex 2 the rate is 70, so countdown 2 gives 3 * 70 = 210.
            prizeAmount += (PoolGame.countdown + 1) * cashPerAttempt;
        }

        if (PoolGame.mode != 0) {
            previousCash = cash;
            cash += prizeAmount;
        }

        if (PoolStarScreen.gameMode == 1 && stageIndex >= 7) {
            // Pro-tour stages decide the result from GameFlow.cuePosition rather than the passed
            // winner; a tie counts as a win for player 0.
            roundResult = GameFlow.cuePosition[0] >= GameFlow.cuePosition[1] ? 0 : 1;
        }

        // Keeps the best break across the round for the longest-run bonus.
        if (GameFlow.bestBreakTotal > longestRun) {
            longestRun = GameFlow.bestBreakTotal;
        }

    }

    /**
     * Takes the prize as the money gained since previousCash, copies the stored money into cash
     * and moves roundIndex to the last round, so a confirm in phase 0 after a win goes to
     * showCompletion.
     */
    public static final void recordRoundStats() {
        prizeAmount = GameProgress.getMoney() - previousCash;
        previousCash = cash;
        cash = GameProgress.getMoney();
        roundIndex = getRoundCount() - 1;
    }

    /**
     * Builds the layout: the title bar at topMargin, the message label placed half the title
     * height below it, and the dialog filling the space from contentBottom down to
     * PoolStarScreen.barY.
     */
    public KnockoutCompetition() {
        super(2);
        panelFont = new BitmapFont(BaseScreen.smallFont);
        panelFont.spacing = -1;
        titleSprite = new SpriteView(PoolStarScreen.barImage, 3);
        messageLabel = new TextLabel(panelFont, "OH NO! GAME SEQUENCE");
        dialog = new Dialog();
        // With a font height of 8, panelHeight is 12 and contentBottom is 2 + 12 + 2 = 16; the
        // dialog then takes barY - 16 pixels.
        panelHeight = panelFont.getHeight() + 4;
        titleHeight = PoolStarScreen.barImage.frameHeight(0);
        topMargin = 2;
        contentBottom = topMargin + panelHeight + 2;
        dialog.bounds.height = (short)(PoolStarScreen.barY - contentBottom);
        resultPanel = dialog.text;
        resultPanel.bounds.height = dialog.bounds.height;
        resultPanel.align = 3;
        dialog.show();
        add(messageLabel, topMargin + titleHeight / 2);
        add(dialog, contentBottom + resultPanel.bounds.height / 2);
        show();
    }

    /**
     * Chooses what the screen shows when it becomes current, sets its heading and music, then
     * animates its widgets in.
     */
    public final void update() {
        // Career stages below 7 go straight to the venue outcome screen in phase 2 instead of the
        // round-by-round flow.
        boolean showFailScreen = PoolStarScreen.gameMode == 1 && stageIndex < 7;
        if (showFailScreen) {
            phase = 2;
            showFailure();
        } else {
            phase = 0;
            // A result is shown only after a round has been introduced and awardPrize has marked
            // it ended; otherwise the competition intro is shown.
            if (roundIndex != -1 && roundEnded) {
                showRoundResult();
            } else {
                showIntro();
            }
        }

        if (PoolStarScreen.gameMode == 1) {
            messageLabel.setText(PoolStarScreen.gameModeNames[stageIndex]);
        } else {
            messageLabel.setText(LevelTable.modeNames[PoolGame.mode]);
        }

        // Options.play is called only when Options.selection[0] differs from the wanted value (0
        // for career, 1 otherwise), so re-entering the screen does not repeat it.
        if (PoolStarScreen.gameMode == 1) {
            if (Options.selection[0] != 0) {
                Options.play(0, 0, true, 0);
            }
        } else if (Options.selection[0] != 1) {
            Options.play(0, 1, true, 0);
        }

        resultPanel.bounds.left = 0;
        show();
        super.update();
        BaseScreen.animateIn(titleSprite, 16, 0, 250);
        BaseScreen.animateIn(messageLabel, 18, 250, 200);
        BaseScreen.animateIn(resultPanel, 16, 400, 500);
        // paint draws nothing until this flag is set.
        active = true;
    }

    /**
     * Stops painting and empties the panel; update refills it before the screen is shown again.
     */
    public final void hide() {
        active = false;
        resultPanel.clear();
    }

    public final void show() {
        super.show();
        titleSprite.bounds.left = 0;
        titleSprite.bounds.top = (short)topMargin;
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }

        titleSprite.paint(g);
        super.paint(g);
    }

    /**
     * Advances the competition on a key press and always reports the key as handled.
     */
    public final boolean handleKeys(int mask, int keyCode) {
        if ((mask & 528) != 0) {
            // Phase 0: after a win, show the next round intro (phase 1) or, after the last round,
            // the completion screen; after a loss, show game over. The last two set phase 2.
            if (phase == 0) {
                if (roundResult == 0) {
                    if (roundIndex < getRoundCount() - 1) {
                        showRoundIntro();
                        phase = 1;
                    } else {
                        showCompletion();
                        phase = 2;
                    }
                } else {
                    showGameOver();
                    phase = 2;
                }
            } else if (phase == 1) {
                // Phase 1: the round intro was shown, so the match starts; phase stays 1 until
                // update resets it.
                startRound();
            } else if (phase == 2) {
                // Phase 2 in career: winning stage 10 shows the credits and starts a new game,
                // other wins return to the stage menus, a lost stage below 7 is restarted through
                // the next screen, and a lost pro-tour round is replayed with the same roundIndex.
                if (PoolStarScreen.gameMode == 1) {
                    if (stageIndex == 10 && roundResult == 0) {
                        BaseScreen.saveMode = true;
                        GameApp.showDialog(PoolStarScreen.creditsText);
                        GameProgress.startNewGame();
                    } else if (roundResult == 0) {
                        if (stageIndex < 6) {
                            GameApp.showDialog(PoolStarScreen.survivalLevelsMenu);
                        } else {
                            PoolStarScreen.selectedMode = 0;
                            GameApp.showDialog(PoolStarScreen.proTourLevelsMenu);
                        }
                    } else if (stageIndex < 7) {
                        GameProgress.level = stageIndex;
                        GameProgress.resetScore();
                        PoolStarScreen.gameState.goToNextScreen();
                    } else {
                        // Retry the lost round with the cash held when it started
                        cash = cashAtRoundStart;
                        startRound();
                    }
                } else {
                    // Survival modes return to their menu however they ended.
                    GameApp.showDialog(PoolStarScreen.survivalModeMenu);
                }
            }
        }

        // On a career loss the second key mask abandons the run: the save is deleted and the game
        // returns to the menu with a fresh career.
        if ((mask & 1024) != 0 && phase == 2 && PoolStarScreen.gameMode == 1 && roundResult == 1) {
            GameApp.deleteSave(PoolStarScreen.selectedMode);
            inGame = false;
            GameProgress.startNewGame();
            GameApp.showMenu();
        }

        return true;
    }

    /**
     * Launches the match for roundIndex. Career rounds (mode 0) configure the opponent and target
     * and attach the careerSelect screen; survival rounds select the GameFlow level by round and
     * switch to game state 2.
     */
    public final void startRound() {
        GameFlow.pauseRequested = true;
        GameFlow.venueMatch = PoolGame.mode == 0 && stageIndex < 7;
        GameApp.gameScreen.startLevel(stageIndex);
        if (PoolGame.mode == 0) {
            PoolGame.setLevel(roundOpponents[stageIndex][roundIndex]);
            GameFlow.currentPlayer = opponentTypes[stageIndex];
            // Bonus tier by stage: 0 for stages 0 to 1, 1 for 2 to 3, 2 for 4 to 6 and 3 for
            // stages 7 and up.
            if (stageIndex >= 7) {
                GameProgress.bonus = 3;
            } else if (stageIndex < 2) {
                GameProgress.bonus = 0;
            } else if (stageIndex < 4) {
                GameProgress.bonus = 1;
            } else {
                GameProgress.bonus = 2;
            }

            // Types 0 to 2 play a number of games from targetValues, e.g. stage 0 round index 2
            // gives setTurnCount(3); type 3 plays one game to a points target, e.g. stage 3 round
            // index 1 sets maxScore to 15.
            switch (GameFlow.currentPlayer) {
                case 0:
                case 1:
                case 2:
                    GameFlow.setTurnCount(targetValues[stageIndex][roundIndex]);
                    break;
                case 3:
                    GameFlow.setTurnCount(1);
                    PoolGame.maxScore = targetValues[stageIndex][roundIndex];
                    break;
            }

            LevelTable.wagerEnabled = false;
            PoolStarScreen.careerSelect.setMode(roundOpponents[stageIndex][roundIndex]);
            PoolStarScreen.instance.attach(PoolStarScreen.careerSelect);
        } else {
            if (PoolGame.mode == 2) {
                GameProgress.bonus = 3;
            } else {
                GameProgress.bonus = 0;
            }

            if (PoolGame.mode == 0) {
                GameFlow.selectLevel(opponentTypes[stageIndex]);
            } else {
                GameFlow.selectLevel(roundIndex);
            }

            GameApp.switchState(2);
        }

        // Kept so a lost pro-tour round can be replayed with the same cash.
        cashAtRoundStart = cash;
    }

    /**
     * Builds the result text for roundIndex. Career prizes are added here: the table prize on a
     * win plus the longest-run bonus win or lose, e.g. stage 0 round index 1 won with a run of 12
     * pays 150 + 12 * 20 = 390.
     */
    public final void showRoundResult() {
        if (PoolGame.mode == 0) {
            if (roundResult == 0) {
                prizeAmount = prizeTable[stageIndex][roundIndex];
            } else {
                prizeAmount = 0;
            }

            prizeAmount += longestRun * cashPerPot;
            previousCash = cash;
            cash += prizeAmount;
        }

        resultPanel.clear();
        String printText = "";
        // Pro-tour stages name the last three rounds; with 6 rounds, indexes 5, 4 and 3 are the
        // final, semi final and quarter final and 0 to 2 stay ROUND 1 to 3.
        if (stageIndex >= 7) {
            int totalRounds = getRoundCount();
            if (roundIndex == totalRounds - 1) {
                printText = "FINAL RESULT\n\n";
            } else if (roundIndex == totalRounds - 2) {
                printText = "SEMI FINAL RESULT\n\n";
            } else if (roundIndex == totalRounds - 3) {
                printText = "QUARTER FINAL RESULT\n\n";
            } else {
                printText = "ROUND " + (roundIndex + 1) + " RESULT\n\n";
            }
        } else {
            printText = "ROUND " + (roundIndex + 1) + " RESULT\n\n";
        }

        if (PoolStarScreen.gameMode == 1) {
            printText = printText + (roundResult == 0 ? "DEFEATED\n" : "LOST TO\n");
            printText = printText + LevelTable.fullNames[roundOpponents[stageIndex][roundIndex]] + "\n";
            if (PoolGame.mode == 0) {
                printText = printText + "\nLONGEST RUN: " + longestRun;
            }
        }

        if (PoolStarScreen.gameMode == 2) {
            printText = printText + (roundResult == 0 ? "COMPLETED\n" : "FAILED\n");
            printText = printText + GameFlow.getTitle(roundIndex);
        }

        printText = printText + "\nPRIZE MONEY\n$" + PoolStarScreen.formatScoreShort(prizeAmount) + "\n";
        printText = printText + "\nNEW CASH TOTAL\n$" + PoolStarScreen.formatScoreShort(cash);
        resultPanel.append(panelFont, printText);
        resultPanel.show();
        show();
        PoolStarScreen.instance.softKeys = 2;
    }

    /**
     * Competition intro text: career shows stage, round count and game; survival shows the prize
     * rules of the time or trick challenge.
     */
    public final void showIntro() {
        resultPanel.clear();
        String printText = "";
        if (PoolStarScreen.gameMode == 1) {
            printText = printText + PoolStarScreen.gameModeNames[stageIndex] + "\n";
            printText = printText + getRoundCount() + " ROUND KNOCKOUT COMPETITION\n";
            int opponentType = opponentTypes[stageIndex];
            printText = printText + "\n\nGAME: " + GameFlow.gameTitles[0][opponentType];
            printText = printText + "\n\nCASH PRIZES FOR GAMES WON AND LONGEST RUN";
        }

        if (PoolStarScreen.gameMode == 2) {
            if (PoolGame.mode == 2) {
                printText = printText + "WELCOME TO TIME CHALLENGE SURVIVAL MODE\n";
                printText = printText + "\nTHIS IS A " + getRoundCount() + " ROUND KNOCKOUT COMPETITION\n";
                printText = printText + "\nCASH PRIZES FOR POTTING BALLS AND TIME REMAINING\n\n";
            }

            if (PoolGame.mode == 3) {
                printText = printText + "WELCOME TO TRICK SHOT SURVIVAL MODE\n";
                printText = printText + "\nTHIS IS A " + getRoundCount() + " ROUND KNOCKOUT COMPETITION\n";
                printText = printText + "\nCASH PRIZES FOR COMPLETING TRICKS IN MINIMUM AMOUNT OF ATTEMPTS\n\n";
            }
        }

        resultPanel.append(panelFont, printText);
        resultPanel.show();
        show();
        PoolStarScreen.instance.softKeys = 3;
    }

    /**
     * Moves to the next round and shows its opponent or challenge and the prize rates; the rates
     * set here are the ones awardPrize and showRoundResult apply after the match.
     */
    public final void showRoundIntro() {
        roundEnded = false;
        ++roundIndex;
        resultPanel.clear();
        String printText = "";
        if (stageIndex >= 7) {
            int totalRounds = getRoundCount();
            if (roundIndex == totalRounds - 1) {
                printText = "FINAL\n\n";
            } else if (roundIndex == totalRounds - 2) {
                printText = "SEMI FINAL\n\n";
            } else if (roundIndex == totalRounds - 3) {
                printText = "QUARTER FINAL\n\n";
            } else {
                printText = "ROUND " + (roundIndex + 1) + " \n\n";
            }
        } else {
            printText = "ROUND " + (roundIndex + 1) + " \n\n";
        }

        if (PoolStarScreen.gameMode == 1) {
            printText = printText + "\nNEXT CHALLENGER\n" + LevelTable.fullNames[roundOpponents[stageIndex][roundIndex]] + "\n";
        }

        if (PoolStarScreen.gameMode == 2) {
            printText = printText + "\n" + GameFlow.getTitle(roundIndex) + "\n";
        }

        if (PoolGame.mode == 2) {
            // Time challenge rates rise with the round: round index 2 gives 3 * 3 = 9 per second
            // and 30 per pot.
            cashPerSecondLeft = (roundIndex + 1) * (roundIndex + 1);
            cashPerPot = (roundIndex + 1) * 10;
            printText = printText + "\nCASH PER SECOND LEFT: $" + cashPerSecondLeft;
            printText = printText + "\nCASH PER POT: $" + cashPerPot;
        }

        if (PoolGame.mode == 3) {
            // Trick shot rate is 50 plus 10 per earlier round, e.g. 70 at index 2.
            cashPerAttempt = 50 + roundIndex * 10;
            printText = printText + "\nCASH PER ATTEMPT LEFT: $" + cashPerAttempt;
        }

        if (PoolGame.mode == 0) {
            // Career bonus per run point, e.g. stage 7 round index 2 gives 3 * 500 = 1500.
            cashPerPot = (roundIndex + 1) * prizeMultiplier[stageIndex];
            printText = printText + "\nPRIZE MONEY: $" + PoolStarScreen.formatScoreShort(prizeTable[stageIndex][roundIndex]);
            printText = printText + "\nLONGEST RUN BONUS\n$" + cashPerPot + " PER POINT";
            int target = targetValues[stageIndex][roundIndex];
            int opponentType = opponentTypes[stageIndex];
            // Type 3 shows the points target; other types show BEST OF only when more than one
            // game is played.
            switch (opponentType) {
                case 3:
                    printText = printText + "\n\nTARGET POINTS: " + target;
                    break;
                default:
                    if (target > 1) {
                        printText = printText + "\n\nBEST OF: " + target;
                    }
            }
        }

        printText = printText + "\n\nYOUR CASH: $" + PoolStarScreen.formatScoreShort(cash) + "\n\n";
        resultPanel.append(panelFont, printText);
        resultPanel.show();
        show();
        PoolStarScreen.instance.softKeys = 2;
        // Cleared after the text is built so awardPrize measures only breaks in this round.
        longestRun = 0;
    }

    /**
     * A survival loss ends the run with the cash total, a high-score check and save removal; a
     * career loss offers a retry with softKeys 4, which handleKeys pairs with the abandon key
     * mask.
     */
    public final void showGameOver() {
        resultPanel.clear();
        String printText = null;
        if (PoolStarScreen.gameMode == 2) {
            printText = "GAME OVER\n";
            printText = printText + "\nFINAL ROUND\n" + (roundIndex + 1) + "\n";
            printText = printText + "\nTOTAL CASH PRIZE\n$" + PoolStarScreen.formatScoreShort(cash);
            printText = printText + this.highScoreMessage();
            GameApp.deleteSave(PoolStarScreen.selectedMode);
            PoolStarScreen.instance.softKeys = 2;
            inGame = false;
        } else {
            printText = "YOU LOST TO \n" + LevelTable.fullNames[roundOpponents[stageIndex][roundIndex]];
            printText = printText + "\n\nRETRY?";
            PoolStarScreen.instance.softKeys = 4;
        }

        resultPanel.append(panelFont, printText);
        resultPanel.show();
        show();
    }

    /**
     * Returns the high-score line for cash and, when it qualifies, inserts the score under a fixed
     * name; with highScoreSlot -1 it returns an empty string. The rank shown is rankOf's result
     * plus one.
     */
    public final String highScoreMessage() {
        String message = "";
        if (highScoreSlot != -1) {
            if (GameApp.hiScores.qualifies(highScoreSlot, cash)) {
                int rank = GameApp.hiScores.rankOf(highScoreSlot, cash) + 1;
                message = "\nNEW HIGH SCORE!\n#" + rank;
                GameApp.hiScores.insertScore(highScoreSlot, cash, "VINNY");
            } else {
                message = "\nNO HIGH SCORE THIS TIME";
            }
        }

        return message;
    }

    /**
     * Final screen after the last round is won. Career stage 6 ends career mode and deletes the
     * save, pro-tour stages show a portrait and write the save, other stages write the save; stage
     * 10 also deletes it. updateBestScore's result decides whether an unlock line is added.
     */
    public final void showCompletion() {
        inGame = false;
        resultPanel.clear();
        String printText = "";
        if (PoolStarScreen.gameMode == 1) {
            if (stageIndex == 6) {
                printText = "YOU COMPLETED CAREER MODE!\n\n";
                nextStageUnlocked = PoolStarScreen.updateBestScore(1, stageIndex + 1);
                GameApp.deleteSave(PoolStarScreen.selectedMode);
            } else if (stageIndex >= 7) {
                AnimFile portraitFile = new AnimFile("/portraits.is.anim", false, true, false);
                Animation portraitAnim = portraitFile.getAnim("portrait");
                resultPanel.addAnimation(portraitAnim, 0);
                printText = "\nCHAMPION!\n";
                nextStageUnlocked = PoolStarScreen.updateBestScore(1, stageIndex + 1);
                GameApp.writeSave(PoolStarScreen.selectedMode);
            } else {
                printText = PoolStarScreen.gameModeNames[stageIndex] + " COMPLETED\n";
                nextStageUnlocked = PoolStarScreen.updateBestScore(1, stageIndex + 1);
                GameApp.writeSave(PoolStarScreen.selectedMode);
            }

            if (stageIndex == 10) {
                GameApp.deleteSave(PoolStarScreen.selectedMode);
            }

            printText = printText + "\n\nTOTAL PRIZE $" + PoolStarScreen.formatScoreShort(cash);
            printText = printText + this.highScoreMessage();
            if (stageIndex == 6 && nextStageUnlocked) {
                printText = printText + "\nYOU UNLOCKED\nTHE PRO TOUR!";
            } else if (stageIndex < 10 && nextStageUnlocked) {
                printText = printText + "\nYOU UNLOCKED\n" + PoolStarScreen.gameModeNames[stageIndex + 1] + "!";
            }
        } else {
            // Survival completion deletes the save as the run is over.
            printText = printText + (PoolGame.mode == 3 ? "TRICK SHOT SURVIVAL\n" : "TIME CHALLENGE SURVIVAL\n");
            printText = printText + "\nYOU SURVIVED ALL " + getRoundCount() + " ROUNDS!\n";
            printText = printText + "\nTOTAL PRIZE $" + PoolStarScreen.formatScoreShort(cash) + "\n";
            printText = printText + this.highScoreMessage();
            GameApp.deleteSave(PoolStarScreen.selectedMode);
        }

        resultPanel.append(panelFont, printText);
        resultPanel.show();
        show();
        PoolStarScreen.instance.softKeys = 2;
    }

    /**
     * Outcome screen for career stages below 7. When VenueScreen.dialoguePending is set it reports
     * cash won and unlocks and keeps the save (deleting it at stage 6); otherwise the level is
     * failed, the save deleted and roundResult set to 1 so handleKeys treats the next confirm as a
     * retry.
     */
    public final void showFailure() {
        inGame = false;
        resultPanel.clear();
        String printText;
        if (VenueScreen.dialoguePending) {
            printText = PoolStarScreen.gameModeNames[stageIndex] + "\n\n";
            printText = printText + "CASH WON\n$" + cash;
            printText = printText + this.highScoreMessage();
            if (stageIndex == 6 && nextStageUnlocked) {
                printText = printText + "\n\nYOU UNLOCKED\nTHE PRO TOUR!";
            } else if (stageIndex < 6 && nextStageUnlocked) {
                printText = printText + "\n\nYOU UNLOCKED\n" + PoolStarScreen.gameModeNames[stageIndex + 1] + "!";
            }

            if (stageIndex == 6) {
                GameApp.deleteSave(PoolStarScreen.selectedMode);
            } else if (stageIndex < 6) {
                GameApp.writeSave(PoolStarScreen.selectedMode);
            }

            PoolStarScreen.instance.softKeys = 2;
            resultPanel.append(panelFont, printText);
        } else {
            GameApp.deleteSave(PoolStarScreen.selectedMode);
            printText = "GAME OVER\n";
            // The heading uses the game font and the rest the panel font.
            resultPanel.append(BaseScreen.gameFont, printText);
            printText = "\n\nYOU FAILED THE LEVEL!\n\n\nRETRY?";
            resultPanel.append(panelFont, printText);
            roundResult = 1;
            PoolStarScreen.instance.softKeys = 4;
        }

        resultPanel.show();
        show();
    }

    /**
     * Restores state written by save, reading fields in the same order. beginCompetition runs
     * first so fields not stored, such as inGame and phase, start from their reset values; a read
     * failure is only printed, keeping the fields read so far.
     */
    public static final void load(DataInputStream in) {
        beginCompetition();

        try {
            roundIndex = in.readInt();
            cash = in.readInt();
            previousCash = in.readInt();
            cashAtRoundStart = in.readInt();
            prizeAmount = in.readInt();
            stageIndex = in.readInt();
            highScoreSlot = in.readInt();
            roundResult = in.readInt();
            cashPerSecondLeft = in.readInt();
            cashPerPot = in.readInt();
            cashPerAttempt = in.readInt();
            roundEnded = in.readBoolean();
            // A true flag means a match snapshot follows for the game screen.
            boolean loadedMatch = in.readBoolean();
            if (loadedMatch) {
                GameApp.gameScreen.loadState(in);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Writes the competition state; any change in field order or count must be matched in load.
     */
    public static final void save(DataOutputStream out) {
        try {
            // A round that has not finished is stored as not yet started
            if (!roundEnded && PoolGame.waiting) {
                // The next showRoundIntro after loading increments it back, so the same round is
                // introduced again.
                out.writeInt(roundIndex - 1);
            } else {
                out.writeInt(roundIndex);
            }

            out.writeInt(cash);
            out.writeInt(previousCash);
            out.writeInt(cashAtRoundStart);
            out.writeInt(prizeAmount);
            out.writeInt(stageIndex);
            out.writeInt(highScoreSlot);
            out.writeInt(roundResult);
            out.writeInt(cashPerSecondLeft);
            out.writeInt(cashPerPot);
            out.writeInt(cashPerAttempt);
            out.writeBoolean(roundEnded);
            // The match snapshot is written only while a match is in progress (not waiting) and
            // mode is not 5.
            if (!PoolGame.waiting && PoolGame.mode != 5) {
                out.writeBoolean(true);
                GameApp.gameScreen.saveState(out);
            } else {
                out.writeBoolean(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    static {
        // Initial screen state; the layout fields are set by the constructor.
        active = false;
        phase = 0;
        topMargin = 0;
        contentBottom = 0;
        titleHeight = 0;
        panelHeight = 0;
        longestRun = 0;
    }
}
