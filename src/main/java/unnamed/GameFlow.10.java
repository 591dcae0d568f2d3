package unnamed;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the table, balls, shadows and soft-key labels, and turns key presses into state changes.
 * All of its state is static, so every instance shares the same game.
 */
public final class GameFlow extends GameScreen implements Controller {

  // ===== Static fields =====
  public static PoolGame scene;
  public static int currentPlayer = 0;
  public static int[] cuePosition = new int[2];
  public static int activePlayer = 1;
  public static int aimX = 0;
  public static int aimY = 0;
  public static int power = 32768;
  public static Image backgroundImage;
  public static Image background;
  public static boolean levelComplete = false;
  public static boolean dirty = false;
  private static Animation[] ballSprites;
  private static Animation[] cameras;
  private static Animation ballShadowSprite;
  private static Animation cursorSprite;
  private static Animation cueBall;
  public static Layout2 font;
  public static int firstPlayerId = 1;
  public static int maxPlayers = 2;
  public static Menu activeMenu;
  public static boolean menuDirty;
  public static boolean dialogClosing;
  public static ClipPanel input;
  private static boolean aimGuideVisible;
  public static int hitCount;
  public static int ballsRemaining;
  public static int currentRack;
  public static int consecutiveFouls;
  public static int ballsRemaining2;
  public static int lastCushion;
  public static int activeIndex2;
  private static boolean audioOn;
  private static int cueBallX;
  private static int cueBallY;
  public static int gameMode;
  public static int currentIndex;
  public static int bonusPoints;
  public static boolean isBreakTaken;
  private static int elapsedTime;
  private static int lastSpinY;
  private static int[] pathBuffer;
  public static byte[] replayBuffer;
  public static int frameCounter2;
  private static int[] cueRotation;
  private static int[] ballCounts;
  public static int baseY;
  public static int frameX;
  public static int dragOffsetY;
  public static int[][][] cameraMatrices;
  public static final int[] cushionFlagTable;
  private static int[] ballAngles;
  private static int[] cueFrameTemp;
  private static int[][] boundsPoints;
  private static int[][] particleTable;
  private static int[] particleSpeeds;
  private static int particleCount;
  public static int[] faceColor;
  public static int[] faceShade;
  public static boolean isDirty;
  private static int[] hitBounds;
  public static String cueName;
  public static String rightLabel;
  public static int leftIconIndex;
  public static int rightIconIndex;
  public static boolean canShoot;
  public static boolean canAim;
  private static int labelAlpha;

  /**
   * Projects the balls to the screen and draws them. The bitmask particleCount marks which balls
   * are visible. particleSpeeds holds the draw order, which is kept sorted by depth unless
   * ballsRemaining is 0. A ball is reprojected only when isDirty is set or its bit is set in
   * movingMask, so a ball at rest keeps its cached projection between frames.
   */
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
        // 0x1000000 (256.0 in 16.16) is the depth given to any ball that is not drawn this frame.
        particleTable[i][2] = 0x1000000;
        particleCount &= ~(1 << i);
        Matrix.transform(particleTable[i], PoolGame.ballPos[i]);
        particleCount |= 1 << i;
        ++visibleBallCount;
        if (ballsRemaining == 0) {
          particleTable[i][2] = 50462;
          continue;
        }
        // Only a ball with a negative height goes on to the distance test. A ball that has sunk
        // more than 36.0 (2359296) from the active camera on either axis is hidden.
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
    // With ballsRemaining 0, the two Geometry points are projected at height 1.25 (81920) to give
    // the cursor clip rectangle. The rectangle starts 2 pixels before the first corner and is 4
    // pixels wider and taller, so it has a 2 pixel margin on each side.
    if (ballsRemaining == 0) {
      cueFrameTemp[0] = Geometry.points[0][0];
      cueFrameTemp[1] = Geometry.points[0][1];
      cueFrameTemp[2] = 81920;
      Matrix.transform(boundsPoints[0], cueFrameTemp);
      cueFrameTemp[0] = Geometry.points[1][0];
      cueFrameTemp[1] = Geometry.points[1][1];
      cueFrameTemp[2] = 81920;
      Matrix.transform(boundsPoints[1], cueFrameTemp);
      // Negative 16.16 values are negated before the shift, so they truncate toward zero rather
      // than flooring. For example, -98304 (-1.5) gives -1, not -2.
      int _x1 = boundsPoints[0][0] < 0 ? -(-boundsPoints[0][0] >> 16) : boundsPoints[0][0] >> 16;
      hitBounds[0] = _x1 - 2;
      int _y2 = boundsPoints[1][1] < 0 ? -(-boundsPoints[1][1] >> 16) : boundsPoints[1][1] >> 16;
      hitBounds[1] = _y2 - 2;
      int _x2 = boundsPoints[1][0] - boundsPoints[0][0] < 0 ? -(-(boundsPoints[1][0] - boundsPoints[0][0]) >> 16) : boundsPoints[1][0] - boundsPoints[0][0] >> 16;
      hitBounds[2] = _x2 + 4;
      int _y1 = boundsPoints[0][1] - boundsPoints[1][1] < 0 ? -(-(boundsPoints[0][1] - boundsPoints[1][1]) >> 16) : boundsPoints[0][1] - boundsPoints[1][1] >> 16;
      hitBounds[3] = _y1 + 4;
    } else if (isDirty || visibleBallCount > 0) {
      // The sort runs only after something moved or changed, so a still scene is not re-sorted
      // every frame.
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
          // Only balls resting at height 1.25 (81920) get a shadow.
          if (PoolGame.ballPos[idx][2] != 81920) continue;
          // Depth times frame count picks the frame, clamped to the valid range and then reversed.
          // For example, depth 0x8000 with 8 frames gives si 4, so frame 3 is drawn.
          int sca = particleTable[idx][2] * ballShadowSprite.frameCount;
          int si = sca < 0 ? -(-sca >> 16) : sca >> 16;
          if (si < 0) si = 0;
          if (si > ballShadowSprite.frameCount - 1) si = ballShadowSprite.frameCount - 1;
          int frame = ballShadowSprite.frameCount - 1 - si;
          int shadowX = ballScreenX - (ballShadowSprite.frameWidth(frame) >> 1);
          int shadowY = ballScreenY + (ballSprites[0].frameHeight(frame) - ballShadowSprite.frameHeight(frame) >> 1);
          ballShadowSprite.drawFrame(g, frame, shadowX, shadowY);
          continue;
        }
        // In the ballsRemaining 0 view, the cursor is nudged from the ball's screen position by
        // the ball's table x/12 and -y/18, then centred on the sprite.
        int cursorX = ballScreenX + ((PoolGame.ballPos[idx][0] < 0 ? -(-PoolGame.ballPos[idx][0] >> 16) : PoolGame.ballPos[idx][0] >> 16) / 12 - (cursorSprite.frameWidth(0) >> 1));
        int cursorY = ballScreenY + (-(PoolGame.ballPos[idx][1] < 0 ? -(-PoolGame.ballPos[idx][1] >> 16) : PoolGame.ballPos[idx][1] >> 16) / 18 - (cursorSprite.frameHeight(0) >> 1));
        cursorSprite.drawFrameBounded(g, 0, cursorX, cursorY, hitBounds);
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
      // Same depth-to-frame rule as the shadows, so a ball's sprite frame and its shadow frame
      // match.
      int frame = ballSprites[ballType].frameCount - 1 - frameIdx;
      try {
        short _x = ballSprites[ballType].frameWidth(frame);
        short _y = ballSprites[ballType].frameHeight(frame);
        int x = bx - (_x >> 1);
        int y = by - (_y >> 1);
        ballSprites[ballType].drawFrame(g, frame, x, y);
        // The face overlay is drawn only for balls that pass isAfterBreak. Its colour is
        // recomputed only while the ball is moving.
        if (!PoolGame.isAfterBreak(idx)) continue;
        if ((PoolGame.movingMask & 1 << idx) != 0) {
          computeFaceColor(idx);
        }
        if (faceColor[idx] < 0) {
          faceIdx = 0;
        } else {
          // faceColor is clamped to the frames available in the overlay for this ball frame.
          // cameras is indexed by the ball's sprite frame.
          faceIdx = faceColor[idx] > cameras[frame].frameCount - 1 ? cameras[frame].frameCount - 1 : faceColor[idx];
        }
        int faceX = bx - (cameras[frame].frameWidth(faceIdx) >> 1);
        int faceY = by - (cameras[frame].frameHeight(faceIdx) >> 1);
        cameras[frame].drawFrameShaded(g, faceIdx, faceX, faceY, faceShade[idx]);
      } catch (Exception ex) {}
    }
  }

  public final void paintWithMarker(Graphics g) {
    paintScene2(g);
    if (aimGuideVisible) {
      cueBall.drawFrame(g, 0, GameScreen.toScreenX(4), GameScreen.toScreenX(4));
    }
  }

  public final void paintScene2(Graphics g) {
    int flip;
    setActiveCamera(ballsRemaining);
    if (!menuDirty) {
      updateView();
    }
    if (Animation.clipDirty) {
      // The clip is reset to twice the screen size so that a clip left by bounded sprite drawing
      // does not cut off the next full-screen paint.
      g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
      Animation.clipDirty = false;
    }
    if (ballsRemaining != 0) {
      // In Sprite transform values, 2 is a horizontal mirror. In Graphics anchors, 20 is TOP|LEFT.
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
      // The background scrolls vertically with the view. Anything below the image's height is
      // filled with black.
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

  public static final void drawCenteredText(Graphics g, Layout2 font, String text, int y) {
    short w = font.measureText(text);
    // Subtraction binds tighter than the shift, so this is (screenWidth - w) / 2. For example,
    // width 240 with text 100 wide gives x 70.
    font.drawText(g, text, GameScreen.screenWidth - (int)w >> 1, y, GameScreen.viewport);
  }

  /**
   * Sets the left and right soft-key labels for a game state, with -1 for the open menu. canShoot
   * and canAim are raised only when a label actually changes, which makes paintSoftKeys fade that
   * label in again. An unchanged label stays fully drawn.
   */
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
        // From state 2 or 3, or while a placement is pending, the right key steps back instead of
        // opening the menu.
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
    int y = GameScreen.screenHeight - BaseScreen.softKeyBar.height(0);
    PoolStarScreen.barImage.drawFrame(g, 0, 0, PoolStarScreen.barY);
    if (menuDirty) {
      labelAlpha = 0;
      PoolStarScreen.instance.drawLabel(g, 1, rightLabel, y, 0, rightIconIndex);
      return;
    }
    // Outside the menu, label alpha starts at 65536 - bonusPoints. Between stateTime 3.0 and 4.0
    // (196608 to 262144) it ramps from 0 to 65536. For example, stateTime 229376 gives 32768. Once
    // it is full, both fade flags are cleared so the labels stop fading.
    labelAlpha = 65536 - bonusPoints;
    if (scene.stateTime > 196608) {
      labelAlpha = scene.stateTime - 196608 < 0 ? 0 : (scene.stateTime - 196608 > 65536 ? 65536 : scene.stateTime - 196608);
      if (labelAlpha == 65536) {
        canShoot = false;
        canAim = false;
      }
    }
    if (cueName != null) {
      PoolStarScreen.instance.drawLabel(g, 0, cueName, y, canShoot ? labelAlpha : 65536, leftIconIndex);
    }
    if (rightLabel != null) {
      PoolStarScreen.instance.drawLabel(g, 1, rightLabel, y, canAim ? labelAlpha : 65536, rightIconIndex);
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
      // While a menu is open it takes every key. -7, the key under the right label, closes it.
      // keyState is cleared afterwards so the game below does not act on the same press.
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
            GameFlow.resetLevel();
            PoolStarScreen.tutorialSeen = true;
            scene.stateTime = 0;
            elapsedTime = lastSpinY = 0;
          }
          // falls through to the handling shared with states 2 and 3
        }
        case 2:
        case 3: {
          // -6 is handled as the key under the left label and -7 as the key under the right label,
          // matching setSoftKeyLabels.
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
            // The left key is turned into key bit 0x10 so that the confirm handling elsewhere sees
            // it like any other confirm.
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
          // Once isBreakTaken is set, the left key or bit 0x10 opens the replay menu instead of
          // returning to the previous state.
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
          // targetHit is a two-column grid of cells 0 to 5. Bits 2 and 4 move between an even cell
          // and the odd cell beside it. Bits 1 and 8 move by 2, one row at a time. For example,
          // cell 3 with bit 1 becomes 1.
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
            // The position is saved before leaving placement so that it can be restored later.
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
            // The player count stays within 2 to 8 whichever key is pressed.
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
      // consecutiveFouls works here as a 0/1 toggle. At 1, bits 2 and 4 step ballsRemaining
      // through 1 to 14 with wraparound, so 14+1 gives 1 and 1-1 gives 14. Bit 1 stores the
      // current value in currentRack and switches to 0. Bit 8 at 0 switches back to 1 and restores
      // currentRack.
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
            GameFlow.resetLevel();
          }
        }
        if ((GameScreen.keyState & 8) != 0) {
          if (consecutiveFouls == 0) {
            ++consecutiveFouls;
            ballsRemaining = currentRack;
            if (PoolStarScreen.tutorialSeen) {
              scene.stateTime = 0;
              GameFlow.resetLevel();
            }
          } else if (consecutiveFouls == 1) {
            int nextBall = GameFlow.findBestShotBall(1, 14);
            // A result of 0 from findBestShotBall leaves the current value unchanged.
            if (nextBall != 0) {
              ballsRemaining = nextBall;
            }
          }
        }
      }
      if (gameMode == 0) {
        if (scene.state == 1) {
          // hitCount stays within 0 to 2.
          if ((GameScreen.keyState & 8) != 0 && hitCount > 0) {
            --hitCount;
          }
          if ((GameScreen.keyState & 1) != 0 && hitCount < 2) {
            ++hitCount;
          }
        }
        if (scene.state == 2) {
          if ((GameScreen.keyState & 8) != 0) {
            // Aim moves 11946 per press and power moves 512 per press. Neither is clamped here.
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

  static {
    ballSprites = new Animation[9];
    activeMenu = null;
    menuDirty = false;
    dialogClosing = false;
    input = new ClipPanel(true);
    aimGuideVisible = false;
    hitCount = 0;
    ballsRemaining = 0;
    // currentRack starts at 1, so the first switch back with bit 8 lands on a value inside the 1
    // to 14 range.
    currentRack = 1;
    consecutiveFouls = 0;
    ballsRemaining2 = 0;
    lastCushion = -1;
    activeIndex2 = -1;
    audioOn = false;
    gameMode = 1;
    currentIndex = 0;
    bonusPoints = 0;
    isBreakTaken = false;
    elapsedTime = 0;
    lastSpinY = 0;
    pathBuffer = new int[3];
    frameCounter2 = 0;
    cueRotation = new int[2];
    ballCounts = new int[2];
  }
}
