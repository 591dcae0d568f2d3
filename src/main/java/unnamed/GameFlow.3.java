package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

public final class GameFlow extends GameScreen implements Controller {
	public static PoolGame scene;
	public static int currentPlayer = 0;
	public static int lastShotIndex = -1;
	public static int[] cuePosition = new int[2];
	public static int activePlayer = 1;
	public static int powerScale = 64;
	public static int aimX = 0;
	public static int aimY = 0;
	public static int power = 32768;
	public static AnimFile ballAnims;
	public static AnimFile stripeAnims;
	public static boolean levelComplete = false;
	public static boolean dirty = false;
	private static Animation ballShadowSprite;
	private static Animation cueBall;
	private static Animation bubbleSprite;
	public static int firstPlayerId = 1;
	public static boolean menuDirty = false;
	public static TextBlock dialogBox;
	private int elapsedMs = 0;
	private int timeoutMs = 500;
	private static boolean aimGuideVisible = false;
	public static int hitCount = 0;
	public static int ballsRemaining = 0;
	public static int ballsRemaining2 = 0;
	public static int lastCushion = -1;
	public static int activeIndex2 = -1;
	public static int gameMode = 1;
	public static int currentIndex = 0;
	public static boolean isBreakTaken = false;
	public static byte[] replayBuffer;
	public static int bestBreakTotal = 0;
	public static final int[] pocketMasks = new int[] {256, 2048, 16384};
	private static int frameTimer = 0;
	private int frameDelay = 0;
	private static boolean isGameStarted = false;
	public static int frameCounter2 = 0;
	private static int[] cueRotation = new int[2];
	private static int[] ballCounts = new int[2];
	private static int[] ballSpin = new int[2];
	public static int baseY;
	public static int frameX;
	public static int frameYOffset;
	public static int dragOffsetY;
	private static int[] ballXs;
	private static int[] ballYs;
	private static int axisFlag;
	public static boolean shotPending;
	public static int[] cueTable;
	private static int[] cueFrameTemp;
	private static int[][] boundsPoints;
	public static final int[] basisU;
	public static boolean isDirty;
	public static final boolean isAiming() {
		return GameFlow.scene.state == 1 ||
			   GameFlow.scene.state == 2 ||
			   GameFlow.scene.state == 3 ||
			   GameFlow.scene.state == 8 ||
			   GameFlow.scene.state == 10;
	}
	/**
	 * Only the aiming states listed in isAiming show help; any other state leaves the dialog
	 * untouched.
	 */
	public static final void showAimHelp() {
		if (isAiming()) {
			GameFlow.dialogBox.clear();
			switch (GameFlow.scene.state) {
			case 1:
				GameFlow.dialogBox.setText(Layout.helpAnchor, "UP,DOWN OR 2,8 TO CHANGE AIM SPEED\n\nLEFT,RIGHT OR 4,6 TO AIM");
				break;
			case 2:
				GameFlow.dialogBox.setText(Layout.helpAnchor, "JOYSTICK OR 2,4,6,8 TO CHANGE BALL SPIN");
				break;
			case 3:
				GameFlow.dialogBox.setText(Layout.helpAnchor, "UP,DOWN OR 2,8 TO CHANGE POWER");
				break;
			case 8:
				if (GameFlow.ballsRemaining == 0) {
					GameFlow.dialogBox.setText(Layout.helpAnchor, "LEFT,RIGHT OR 4,6 TO SCROLL TABLE\n\nDOWN OR 8 FOR SIDE CAMERA");
				} else {
					GameFlow.dialogBox.setText(Layout.helpAnchor, "LEFT,RIGHT OR 4,6 TO CHANGE SIDE CAMERA\n\nUP OR 2 TO CHANGE TO TOPDOWN CAMERA\n\nDOWN OR 8 FOR POCKET YOU'RE AIMING AT");
				}
				break;
			case 10:
				GameFlow.dialogBox.setText(Layout.helpAnchor, "JOYSTICK OR 2,4,6,8 TO MOVE BALL\n\n5 OR FIRE TO PLACE BALL");
				break;
			}
			GameFlow.dialogBox.layout();
		}
	}
	public static final void resolveTurn() {
		// Only modes 2, 3 and 4 change state here. Every mode clears the dialog.
		if (PoolGame.mode == 3 || PoolGame.mode == 4) {
			if (PoolGame.requireSameTarget) {
				// playFrom may change currentPlayer, so it is put back afterwards.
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
		Matrix.setLookAt(boundsPoints[0], cueFrameTemp);
		// Converts the 16.16 projected y to whole units, truncating toward zero for negatives as
		// well, and measures it from the middle of the frame.
		int yProj = (boundsPoints[0][1] < 0 ? -(-boundsPoints[0][1] >> 16) : boundsPoints[0][1] >> 16) - GameFlow.frameYOffset / 2;
		// Pan grows with distance from the frame middle. With frameX 40, frameYOffset 80 and yProj
		// 10 this gives -4*40*10/80 = -20. frameYOffset must be nonzero here.
		int rawPan = -4 * GameFlow.frameX * yProj / GameFlow.frameYOffset;
		int clampedPan = ((rawPan < -GameFlow.frameX) ? -GameFlow.frameX : ((rawPan > GameFlow.frameX) ? GameFlow.frameX : rawPan));
		int targetY = clampedPan - (GameScreen.screenHeight - GameFlow.frameYOffset) / 2;
		if (targetY != GameFlow.baseY) {
			// Step the view toward the target offset, at least 75 steps per unit of frame time
			int localBaseY;
			if ((localBaseY = GameFlow.baseY - targetY) < 0) localBaseY = -localBaseY;
			localBaseY *= 3;
			if ((localBaseY = localBaseY < 75 ? 75 : localBaseY) < 0) localBaseY = -(-localBaseY << 16); else localBaseY <<= 16;
			// Scales the 16.16 step count by frameScale and rounds toward zero. With a gap of 10,
			// 3*10 = 30 is raised to 75. At frameScale 65536 that gives 75 one-pixel steps, and at
			// 32768 it gives 37. The loop below stops moving once baseY reaches targetY, so a
			// large count never overshoots.
			if (((localBaseY ^ Application.frameScale) & 134217728) != 0) localBaseY = -((int)((long) -localBaseY * Application.frameScale >> 16)); else localBaseY = (int)((long) localBaseY * Application.frameScale >> 16);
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
		// The camera follows automatically only when ballsRemaining is 0.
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
							// Keeps the camera point within 1687384 along y of ball axisFlag.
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
			// For frameCounter2 frames, time is zeroed so timers, blinking and scaled motion stand
			// still while aim input is still read.
			Application.frameMillis = 0;
			Application.frameScale = 0;
			GameFlow.frameCounter2--;
		}
		this.updateAim();
		// With a menu open, everything after the aim update is skipped, including physics.
		if (GameFlow.menuDirty) return;
		this.elapsedMs += Application.frameMillis;
		// Subtracting instead of resetting keeps the leftover time so the blink rate does not
		// drift. Even a very long frame toggles the guide only once.
		if (this.elapsedMs > this.timeoutMs) {
			GameFlow.aimGuideVisible = !GameFlow.aimGuideVisible;
			this.elapsedMs -= this.timeoutMs;
		}
		GameFlow.frameTimer -= Application.frameMillis;
		int stepScale = Application.frameScale;
		int shot, ball;
		switch (GameFlow.gameMode) {
		default:
			break;
		case 0:
			switch (scene.state) {
			case 0:
				scene.updateHumanFlag();
				if (!PoolGame.humanTurn || PoolGame.waiting) {
					if (((GameScreen.keyState & 16) != 0) && !isBreakTaken) {
						if (PoolGame.needsPlacement) setNextState(10);
						else setNextState(1);
					}
				} else {
					if (scene.stateTime > 65536) scene.startAim();
				} break;
			case 1:
				if ((GameScreen.keyState & 2) != 0) {
					// pocketMasks[hitCount] is the turn speed per unit of frameScale, and hitCount
					// must stay in 0..2. After stepping, the angle wraps into 0..65536 with a
					// period of 65537.
					powerScale += ((stepScale ^ pocketMasks[hitCount]) & 0x8000000) != 0 ? -((int)((-stepScale * (long)pocketMasks[hitCount]) >> 16)) : (int)((stepScale * (long)pocketMasks[hitCount]) >> 16);
					shotPending = false;
				}
				if ((GameScreen.keyState & 4) != 0) {
					powerScale -= ((stepScale ^ pocketMasks[hitCount]) & 0x8000000) != 0 ? -((int)((-stepScale * (long)pocketMasks[hitCount]) >> 16)) : (int)((stepScale * (long)pocketMasks[hitCount]) >> 16);
					shotPending = false;
				}
				while (powerScale < 0) powerScale += 65537;
				while (powerScale > 65536) powerScale -= 65537;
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
				// Keeps spin inside the diamond |aimX|+|aimY| <= 65536 by shortening the smaller
				// axis. For example, aimX 50000 and aimY 30000 sum to 80000, so aimY becomes
				// 15536.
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
					// powerScale is the aim angle in 0..65536. Shifted by 8 it spans 0..0x1000000,
					// so adding 0x400000 is a quarter turn and the pair is (-sin, cos) of the
					// angle.
					cueTable[0] = -BitUtil.sinOf(powerScale << 8);
					cueTable[1] = BitUtil.sinOf((powerScale << 8) + 0x400000);
					power = fixedDivide(power, 28);
					aimX = fixedDivide(aimX, 3);
					aimY = fixedDivide(aimY, 3);
					// The table is snapshotted before applyShot changes it. State 5 restores this
					// buffer with loadState in modes 1, 3 and 4.
					if (!scene.canLegalHit(lastCushion)) {
						PoolGame.needsPlacement = false;
						GameFlow.replayBuffer = scene.saveState();
					}
					scene.applyShot(cueTable, power, aimX, aimY);
					// Legality is tested again after the shot has been applied, so the result can
					// differ from the check above.
					if (scene.canLegalHit(lastCushion)) {
						PoolGame.targetBall = lastCushion != -1 ? lastCushion : 0;
						PoolGame.targetHit = Geometry.nearestPocket(PoolGame.ballPos[PoolGame.targetBall]);
						GameFlow.ballsRemaining = 0;
						// Player 0 aiming at ball 8 gets state 14, where the camera follows the
						// nearest pocket instead of the ball.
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
					// Power changes by 21845 per unit of frameScale, so the full range of 0..65536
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
				// isGameStarted, set by startTimeout, forces an immediate pick without waiting for
				// frameTimer to run out.
				if (GameFlow.frameTimer < 0 || GameFlow.isGameStarted) {
					int hitBits;
					// While five or more balls are moving, no target is chosen and the check waits
					// another 4000.
					if ((hitBits = BitUtil.countBits(PoolGame.movingMask)) >= 5) {
						ballsRemaining = 0;
						frameTimer = 4000;
						break;
					}
					
					if ((ball = scene.findBestTarget()) != frameDelay) {
						frameDelay = ball;
					}
					
					boolean blocked = isOnScreen(ball);
					// If the chosen ball is on screen, the pick is delayed unless it was forced.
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
						// currentPlayer is kept across the restore of the saved table.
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
					scene.stateTime > 163840 && PoolGame.humanTurn &&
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
					// The manual scroll is held within frameX either side of -dragOffsetY.
					baseY = baseY < -frameX - dragOffsetY ? -frameX - dragOffsetY : baseY > frameX - dragOffsetY ? frameX - dragOffsetY : baseY;
					Matrix.setViewport(0, baseY, GameScreen.screenWidth, GameScreen.screenHeight);
				}
				break;
			case 9:
				if ((GameScreen.keyState & 16) != 0) {
					setNextState(10);
				} break;
			case 10:
				// While the ball is being placed, it is marked active and its height is reset
				// every frame.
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
				// both as 16.16 products, at 655360 per unit of frameScale.
				PoolGame.ballPos[ballsRemaining2][0] += ((cueRotation[0] ^ forwardStep) & 0x8000000) != 0 ? -((int)((-cueRotation[0] * (long) forwardStep) >> 16)) : ((int)((cueRotation[0] * (long) forwardStep) >> 16));
				PoolGame.ballPos[ballsRemaining2][1] += ((cueRotation[1] ^ forwardStep) & 0x8000000) != 0 ? -((int)((-cueRotation[1] * (long) forwardStep) >> 16)) : ((int)((cueRotation[1] * (long) forwardStep) >> 16));
				PoolGame.ballPos[ballsRemaining2][0] += ((ballCounts[0] ^ sideStep) & 0x8000000) != 0 ? -((int)((-ballCounts[0] * (long) sideStep) >> 16)) : ((int)((ballCounts[0] * (long) sideStep) >> 16));
				PoolGame.ballPos[ballsRemaining2][1] += ((ballCounts[1] ^ sideStep) & 0x8000000) != 0 ? -((int)((-ballCounts[1] * (long) sideStep) >> 16)) : ((int)((ballCounts[1] * (long) sideStep) >> 16));
				// Mode 1 and some spot positions allow the whole table area. The other non-mode-0
				// cases restrict y to at most -1585471, and mode 0 uses a smaller box near the
				// table centre.
				if (PoolGame.mode == 1 || !PoolGame.isMode0()) {
					if (PoolGame.mode == 1 || (!scene.isAimable() && PoolGame.isSpotMode())) {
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
					if ((len2 = Vec2Math.dot(ballSpin, ballSpin)) > 512579) {
						PoolGame.ballPos[ballsRemaining2][0] = Geometry.tableCenter[0] + (((ballSpin[0] ^ 512579) & 0x8000000) != 0 ? -((int)((-ballSpin[0] * 512579L) >> 16)) : (int)((ballSpin[0] * 512579L) >> 16));
						PoolGame.ballPos[ballsRemaining2][1] = Geometry.tableCenter[1] + (((ballSpin[1] ^ 512579) & 0x8000000) != 0 ? -((int)((-ballSpin[1] * 512579L) >> 16)) : (int)((ballSpin[1] * 512579L) >> 16));
					}
				}
				// Overlap with other balls is resolved after clamping, on the final position.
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
				// Fire is ignored until the state has run for more than 65536 of stateTime.
				if ((GameScreen.keyState & 16) == 0 || scene.stateTime <= 65536) break;
				if (PoolStarScreen.gameMode == 1) {
					// The level restarts only when both cuePosition entries are below
					// activePlayer/2+1. For activePlayer 1, both must be 0.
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
				// State 17 accepts fire after 13107, a fifth of the wait used by the other result
				// states.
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
		// Case 0 falls through into case 1, which only breaks.
		case 1:
			break;
		case 2:
			break;
		}
		// Physics advances only in gameMode 0, after this frame's input has been handled.
		if (gameMode == 0) scene.tickPhysics();
		// The computer's cue aim updates only on its own aiming states 1 to 3 and while no shot is
		// pending.
		if ((gameMode == 0 || gameMode == 1) && !shotPending && !PoolGame.humanTurn && scene.state >= 1 && scene.state <= 3) {
			updateCueAim();
		}
	}
}
