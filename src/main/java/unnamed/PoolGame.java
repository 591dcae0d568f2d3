package unnamed;

import com.dorbeno.j2me.lib.sys.Application;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The match model: the balls and their motion, the racks of the five game types, the turn state,
 * the computer's shot and the table snapshots. Values are 16.16 fixed point; the table centre is
 * the origin, y runs from the baulk end (negative) to the foot spot (positive).
 */
public final class PoolGame {
	/**
	 * Ball 0 is the cue ball; ball i is bit i of every mask, so a mask fits in 16 bits.
	 */
	public static final int ballCount = 16;

	// Ball centres (x, y, z); z is 81920 when a ball rests on the cloth and below 0 once potted.
	public static int[][] ballPos = new int[ballCount][3];
	public static int[][] ballVel = new int[ballCount][2];
	// [0] side spin, [1] rolling speed along slipDir (0.8 of the speed once the ball rolls).
	public static int[][] ballSpin = new int[ballCount][2];
	private static int[][] slipDir = new int[ballCount][2];
	private static int rollingMask;
	/**
	 * Also holds potted balls still dropping; the shot ends when it is empty.
	 */
	public static int movingMask;
	/**
	 * Balls on the table; a potted ball leaves it at once.
	 */
	public static int activeBalls;
	// Balls that left the table since the last clearPhysics.
	private static int outMask;
	// Potted balls still dropping into their pocket.
	private static int dropMask;

	public static int mode;
	public static int playerMode;
	public static int level;
	public static int player;
	public static int playerCount = 2;
	public static int[] playerScores = new int[8];
	public static int maxScore = 20;
	public static int turnScore;
	public static int frameCount;
	// UK 8-ball: the second shot owed to the player fouled against.
	public static int holdTimer;
	public static boolean turnEnded;
	// True while the computer is to shoot.
	public static boolean computerTurn;
	public static boolean waiting;
	public static boolean needsPlacement;
	public static boolean canShoot;
	public static boolean freeBall;
	public static boolean snookered;
	// True while the table is open (no groups chosen yet).
	public static boolean tableOpen = true;
	// The player who plays balls 1 to 7 once the groups are chosen; the other plays 9 to 15.
	public static int lowGroupPlayer;
	public static int foul;
	public static int result;
	public static int lastEvent;
	public static int phase;
	public static boolean requireSameTarget;
	public static int countdown;
	public static boolean settled;
	public static boolean sameResult;
	public static int savedE;
	public static int savedD;
	public static int aimRadius;
	public static int[] savedCuePos = new int[3];
	// Where the cue is drawn from: the cue ball while aiming, frozen when the shot is struck.
	public static int[] cueSavedPos = new int[3];
	// Length of each phase of the cue stroke; the cue ball leaves at the end of the first.
	public static int shotScale = 26214;
	public static int idleTimer;
	public static int pendingSound = 1;
	public static int targetBall = -1;
	public static int targetHit = -1;
	public static int targetIndex = 8;
	public static int gameMode;
	public static boolean playerBreaks;
	public static int handicap;
	public static int skillLevel;

	// The record of the shot in play, judged by judgeShot once every ball has stopped.
	public static int firstHit = -1;
	public static int cushionMask;
	public static int pottedMask;

	public int state;
	public int prevState;
	public int stateTime;
	public int startPlayer;

	// Ball centres stay within x +-1455819 and y +-2939377; the cushion nose is a radius further.
	private static final int RADIUS = 81920;
	private static final int LIMIT_X = 1455819;
	private static final int LIMIT_Y = 2939377;
	// Cushion length left open at each corner, and the half width of a middle pocket's mouth.
	private static final int CORNER_GAP = 163840;
	private static final int MIDDLE_GAP = 170394;
	// The cushion ends, where a ball meets the pocket jaws.
	private static final int[][] jaws = {
			{-LIMIT_X - RADIUS, LIMIT_Y - CORNER_GAP}, {-LIMIT_X + CORNER_GAP, LIMIT_Y + RADIUS},
			{LIMIT_X + RADIUS, LIMIT_Y - CORNER_GAP}, {LIMIT_X - CORNER_GAP, LIMIT_Y + RADIUS},
			{-LIMIT_X - RADIUS, MIDDLE_GAP}, {-LIMIT_X - RADIUS, -MIDDLE_GAP},
			{LIMIT_X + RADIUS, MIDDLE_GAP}, {LIMIT_X + RADIUS, -MIDDLE_GAP},
			{-LIMIT_X - RADIUS, -LIMIT_Y + CORNER_GAP}, {-LIMIT_X + CORNER_GAP, -LIMIT_Y - RADIUS},
			{LIMIT_X + RADIUS, -LIMIT_Y + CORNER_GAP}, {LIMIT_X - CORNER_GAP, -LIMIT_Y - RADIUS}};
	// Inward normal of each cushion, in the order left, top, right, bottom.
	private static final int[][] cushionNormals = {{65536, 0}, {0, -65536}, {-65536, 0}, {0, 65536}};
	// One physics step is 1/64 s.
	private static final int STEP = 1024;
	// Cue ball speed at full power, 150.0 units/s.
	private static final int MAX_SPEED = 9830400;
	// Foot spot, where the rack's apex ball stands, and the cue ball's spot for the break.
	private static final int FOOT_Y = 1585471;
	private static final int[] breakSpot = {0, -2098050};
	// Ball order of a fifteen-ball rack, row by row from the apex.
	private static final int[] rackOrder = {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 15, 7};
	// The nine-ball diamond as {row, place in row, ball}.
	private static final int[][] nineRack = {{0, 0, 1}, {1, 0, 2}, {1, 1, 3}, {2, 0, 4}, {2, 1, 9}, {2, 2, 5},
			{3, 1, 6}, {3, 2, 7}, {4, 2, 8}};

	/**
	 * Scratch shared by all methods; none may hold a value across a call that also uses it.
	 */
	private static RandomGenerator random = new RandomGenerator();
	private static int[] dir = new int[2];
	private static int[] rel = new int[2];
	private static int[] gain = new int[2];
	private static int[] normal = new int[2];
	private static int[] tangent = new int[2];
	private static int[] offset = new int[2];
	// The balls one strike meets together, their directions from the striker, closing speeds and
	// the speeds passed to them.
	private static int[] contacts = new int[3];
	private static int[][] normals = new int[3][2];
	private static int[] closing = new int[3];
	private static int[] impulse = new int[3];

	private PathPlanner planner;
	private TrajectoryPlanner planContext;
	private boolean breakPending;
	private boolean launched;
	private int physicsTime;
	private int[] shotDir = new int[2];
	private int shotPower;
	private int shotSide;
	private int shotVert;
	// The computer's chosen shot, played out through the aiming states.
	private int aiAngle;
	private int aiPower;
	private int aiSide;
	private int aiVert;
	private int aiTarget;
	private int aiPocket;

	public PoolGame() {
		random.seed((int) System.currentTimeMillis());
	}

	private static int mul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	public static final int randomInRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// The mask makes the draw non-negative before %, and both ends are included: -5..5 gives
		// 11 values.
		return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
	}

	/**
	 * Sets the computer opponent; its position rating decides how finely the planner searches the
	 * power of a shot.
	 */
	public static final void setLevel(int n) {
		level = n;
		PathPlanner.configure(100, 10, LevelTable.skillRatings[n][1] >= 80 ? 1 : 2, 1);
	}

	public static final boolean isMode0() {
		return GameFlow.currentPlayer == 0;
	}

	public static final boolean isMode4() {
		return GameFlow.currentPlayer == 4;
	}

	/**
	 * Ball in hand may go anywhere on the table (US 8-ball, 9-ball, killer), not only behind the
	 * head string.
	 */
	public static final boolean isSpotMode() {
		return GameFlow.currentPlayer == 1 || GameFlow.currentPlayer == 2 || GameFlow.currentPlayer == 4;
	}

	/**
	 * True for a stripe.
	 */
	public static final boolean isAfterBreak(int ball) {
		// Never in UK 8-ball, whose balls are colour groups.
		return GameFlow.currentPlayer != 0 && ball > 8;
	}

	/**
	 * Colour of a ball: 0 white, 1 yellow, 2 blue, 3 red, 4 purple, 5 orange, 6 green, 7 wine,
	 * 8 black. UK balls are yellow (1-7) or red (9-15); stripes take the colour of ball - 8.
	 */
	public static final int mapTurnCode(int ball, int gameType) {
		if (ball == 0 || ball == 8) {
			return ball;
		}
		if (gameType == 0) {
			return ball < 8 ? 1 : 3;
		}
		// Ball 12 takes colour 4, as ball 4 does.
		return ball > 8 ? ball - 8 : ball;
	}

	public static final int nextPlayer() {
		// A turn that has not ended keeps the shooter; in killer, players with no lives are
		// skipped.
		return !turnEnded ? player : GameFlow.currentPlayer == 4 ? nextPlayerWithScore() : (player + 1) % playerCount;
	}

	public static final int nextPlayerWithScore() {
		// Starting at 1 tries the shooter last; with no one else left the shooter keeps the table.
		for (int i = 1; i < playerCount; i++) {
			int p = (player + i) % playerCount;
			if (playerScores[p] > 0) {
				return p;
			}
		}
		return player;
	}

	public static final int lastScoringPlayer() {
		for (int p = playerCount - 1; p >= 0; p--) {
			if (playerScores[p] > 0) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * -1 both when no one and when two or more still score.
	 */
	public static final int soleScoringPlayer() {
		int found = -1;
		for (int p = 0; p < playerCount; p++) {
			if (playerScores[p] > 0) {
				if (found != -1) {
					return -1;
				}
				found = p;
			}
		}
		return found;
	}

	/**
	 * First ball of mask, less excludeMask, whose centre lies within a ball's diameter of pt; -1
	 * when the spot is free.
	 */
	public static final int findBlocker(int[][] pos, int[] pt, int mask, int excludeMask) {
		int ball = -1;
		mask &= ~excludeMask;
		while ((ball = BitUtil.nextSetBit(mask, ball)) != -1) {
			int dx = pos[ball][0] - pt[0];
			int dy = pos[ball][1] - pt[1];
			// Squares are compared to skip the root; each square is shifted on its own to stay in
			// int range.
			if ((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) < 409600) {
				return ball;
			}
		}
		return -1;
	}

	/**
	 * Distance a ball centre travels from p along the unit vector u before it comes within reach
	 * of the point c; 0 if already within reach, -1 if it never does.
	 */
	private static int sweep(int[] p, int[] u, int[] c, int reach) {
		int dx = c[0] - p[0];
		int dy = c[1] - p[1];
		int along = (int) (((long) dx * u[0] + (long) dy * u[1]) >> 16);
		// A point behind or abeam is never reached.
		if (along <= 0) {
			return -1;
		}
		// Squared distance of c from the line, by Pythagoras.
		int across = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) - mul(along, along);
		int reach2 = mul(reach, reach);
		if (across >= reach2) {
			return -1;
		}
		// Backs off from the closest approach by the half chord: along 10.0, no offset and reach
		// 2.5 give 7.5; an overlap gives 0.
		int s = along - BitUtil.sqrt(reach2 - across);
		return s < 0 ? 0 : s;
	}

	/**
	 * Casts a ball from `from` along unitDir against the balls of mask; returns the first one met
	 * (a ball centred at `from` is skipped) and leaves the centre at contact in out, or -1.
	 */
	public static final int findClosestContact(int[][] pos, int[] from, int[] unitDir, int[] out, int mask) {
		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		int ball = -1;
		while ((ball = BitUtil.nextSetBit(mask, ball)) != -1) {
			// Any ball sitting exactly on from, the caster itself included, is passed over.
			if (pos[ball][0] == from[0] && pos[ball][1] == from[1]) {
				continue;
			}
			int s = sweep(from, unitDir, pos[ball], 163840);
			if (s >= 0 && s < bestDist) {
				bestDist = s;
				best = ball;
			}
		}
		if (best != -1) {
			out[0] = from[0] + mul(unitDir[0], bestDist);
			out[1] = from[1] + mul(unitDir[1], bestDist);
		}
		return best;
	}

	/**
	 * Pocket within radius of the ball, or -1.
	 */
	public static final int findPocketForBall(int ball, int radius) {
		for (int p = 0; p < 6; p++) {
			int dx = ballPos[ball][0] - Geometry.pocketPositions[p][0];
			int dy = ballPos[ball][1] - Geometry.pocketPositions[p][1];
			if (BitUtil.sqrt((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16)) < radius) {
				return p;
			}
		}
		return -1;
	}

	public final void setState(int s) {
		prevState = state;
		state = s;
		stateTime = 0;
		// Only the start of a turn after an ended one hands over the table.
		if (s == 0 && turnEnded) {
			// The incoming player takes over when the next turn starts.
			player = nextPlayer();
			turnEnded = false;
			turnScore = 0;
			frameCount = 0;
			// Snookered after a UK foul, the incoming player has a free ball.
			snookered = mode == 0 && !needsPlacement && isSnookered();
			// holdTimer is above 0 only after a UK foul, so only that foul gives a free ball.
			freeBall = snookered && holdTimer > 0;
		}
		// A shot (4) or a replay (6) starts the cue stroke again.
		if (s == 4 || s == 6) {
			launched = false;
			physicsTime = 0;
		}
		GameFlow.changeState(s);
	}

	/**
	 * The per-frame model: state clock, time-challenge clock, the computer's aiming, the cue
	 * stroke and the balls' motion, and the end of a shot.
	 */
	public final void tickPhysics() {
		int dt = Application.frameDelta;
		stateTime += dt;
		if (mode == 2 && state <= 4 && idleTimer > 0) {
			idleTimer -= Application.frameTime;
			if (idleTimer < 0) {
				idleTimer = 0;
			}
			// Running out during a shot is left for endShot.
			if (idleTimer == 0 && state < 4) {
				// The clock ran out between shots.
				GameFlow.onShotEnded(1);
			}
		}
		if (computerTurn && state >= 1 && state <= 3) {
			playAim(dt);
		}
		// Until the ball leaves, the cue follows the cue ball; after that it stays where the shot
		// was struck.
		if ((state != 4 && state != 6) || !launched) {
			cueSavedPos[0] = ballPos[0][0];
			cueSavedPos[1] = ballPos[0][1];
			cueSavedPos[2] = ballPos[0][2];
		}
		// No ball moves until the first phase of the stroke has passed.
		if ((state == 4 || state == 6) && stateTime >= shotScale) {
			if (!launched) {
				launch();
			}
			// At most 0.25 s (16 steps) is taken from one frame; the rest of a step carries over.
			physicsTime += dt > 16384 ? 16384 : dt;
			while (physicsTime >= STEP) {
				physicsTime -= STEP;
				stepAll();
			}
			int ball = -1;
			// The drop runs per frame, not per physics step.
			while ((ball = BitUtil.nextSetBit(dropMask, ball)) != -1) {
				// Potted balls sink at 20.0 units/s to 2.5 below the cloth.
				ballPos[ball][2] -= mul(dt, 1310720);
				if (ballPos[ball][2] <= -163840) {
					ballPos[ball][2] = -163840;
					// A ball stays moving until fully sunk, so the shot cannot end while one is
					// still dropping.
					dropMask &= ~(1 << ball);
					movingMask &= ~(1 << ball);
				}
			}
			if (movingMask == 0) {
				endShot();
			}
		}
	}

	private void launch() {
		launched = true;
		firstHit = -1;
		cushionMask = 0;
		pottedMask = 0;
		outMask = 0;
		// Only a live shot is struck and recorded; a replay (6) is not.
		if (state == 4) {
			GameFlow.pushReplay();
			frameCount++;
			applyForce(shotDir, shotPower, shotSide, shotVert);
			if (player == 0) {
				GameFlow.addStat(0, 0, 1);
			}
		}
		Options.playSound(pendingSound);
	}

	private void stepAll() {
		int ball = -1;
		// A snapshot: balls set moving by a strike in this step are first stepped in the next.
		int moving = movingMask & ~outMask;
		while ((ball = BitUtil.nextSetBit(moving, ball)) != -1) {
			int hit = step(ball, STEP, false);
			if (hit >= 0) {
				if (firstHit == -1) {
					// Records the first contact that involves the cue ball; other contacts leave
					// it at -1.
					firstHit = ball == 0 ? hit : hit == 0 ? ball : -1;
				}
			} else if (hit == -1 && firstHit != -1) {
				// Cushions count only once the cue ball has made contact.
				cushionMask |= 1 << ball;
			}
		}
		// outMask & activeBalls picks the balls that went out since the last pass, each once; the
		// cue ball may be among them.
		int potted = outMask & activeBalls;
		if (potted != 0) {
			ball = -1;
			while ((ball = BitUtil.nextSetBit(potted, ball)) != -1) {
				// Snapped to the pocket centre for the drop.
				int pocket = Geometry.nearestPocket(ballPos[ball]);
				ballPos[ball][0] = Geometry.pocketPositions[pocket][0];
				ballPos[ball][1] = Geometry.pocketPositions[pocket][1];
			}
			activeBalls &= ~potted;
			pottedMask |= potted;
			dropMask |= potted;
			movingMask |= potted;
			GameFlow.startTimeout();
		}
	}

	private void endShot() {
		outMask = 0;
		// A replay is not judged.
		if (state == 6) {
			if (gameMode == 5) {
				setState(5);
			} else if (!GameFlow.playNextFrame()) {
				if ((mode == 3 || mode == 4) && phase == 0) {
					endDemo();
					return;
				}
				GameFlow.tickReplay();
			}
			return;
		}
		if (mode == 3 || mode == 4) {
			judgeAttempt();
			return;
		}
		judgeShot();
		if (mode == 2 && idleTimer == 0 && !waiting) {
			// The clock ran out during the shot and balls are left.
			GameFlow.onShotEnded(1);
		}
	}

	/**
	 * The demo shot of a trick has run. Each attempt must pot as many balls (savedE) and strike
	 * the same ball first (savedD).
	 */
	private void endDemo() {
		// The cue ball's bit is not counted.
		savedE = BitUtil.countBits(pottedMask & ~1);
		savedD = firstHit;
		player = 0;
		setState(5);
	}

	/**
	 * A trick (mode 3) or talent (mode 4) attempt: settled when it pots savedE balls and not the
	 * cue ball (in talent also leaving the cue ball within aimRadius of savedCuePos), sameResult
	 * when it strikes ball savedD first (0: any ball). Each attempt uses one of countdown; phase
	 * becomes 2 when the level is won, 1 after a failed attempt.
	 */
	private void judgeAttempt() {
		settled = BitUtil.countBits(pottedMask & ~1) == savedE && (pottedMask & 1) == 0;
		sameResult = savedD == 0 || firstHit == savedD;
		if (mode == 4) {
			offset[0] = ballPos[0][0] - savedCuePos[0];
			offset[1] = ballPos[0][1] - savedCuePos[1];
			settled = settled && Vec2Math.normalize(offset, offset) < aimRadius;
		}
		// The attempt is used up before the result; a win on the last attempt still wins.
		countdown--;
		setState(5);
		if (settled && sameResult) {
			phase = 2;
			GameFlow.onShotEnded(0);
		} else {
			phase = 1;
			if (countdown == 0) {
				GameFlow.onShotEnded(1);
			}
		}
	}

	/**
	 * Judges the shot just finished from its record (firstHit, cushionMask, pottedMask; bit 0 of
	 * pottedMask is the cue ball) by the rules of the game type (GameFlow.currentPlayer: 0 UK
	 * 8-ball, 1 US 8-ball, 2 9-ball, 3 straight pool, 4 killer; the time challenge knows only that
	 * a pot continues the turn and a cleared table ends the frame), then hands over to the outcome
	 * state or ends the frame.
	 */
	public final void judgeShot() {
		// Outside a match the rules are type 5.
		int type = mode == 0 ? GameFlow.currentPlayer : 5;
		int potted = pottedMask & ~1;
		// Taken before this shot's pots choose a group, so the first pot on an open table is
		// judged on the open table.
		int on = filterBalls(activeBalls | potted);
		// With no nomination, 1 << -1 is bit 31, never in potted, so ballPos[-1] is never reached.
		boolean called = (potted & 1 << targetBall) != 0 && Geometry.nearestPocket(ballPos[targetBall]) == targetHit;
		int pots = 0;
		int winner = -1;
		foul = 0;
		// Only one foul is kept, by this priority: scratch 2, no contact 1, wrong first ball 4, UK
		// pot of a ball not on 3, weak break 5, no pot and no cushion 6.
		if ((pottedMask & 1) != 0) {
			foul = 2;
			activeBalls |= 1;
			ballPos[0][0] = breakSpot[0];
			ballPos[0][1] = breakSpot[1];
			ballPos[0][2] = RADIUS;
			separateBalls(ballPos[0], 0);
		} else if (firstHit == -1) {
			foul = 1;
		} else if ((on & 1 << firstHit) == 0) {
			foul = 4;
		} else if (type == 0 && (potted & ~on & ~0x100) != 0) {
			foul = 3;
		} else if (breakPending && type < 4 && (type == 3 ? !called && ((cushionMask & 1) == 0 || BitUtil.countBits(cushionMask) < 3)
				: potted == 0 && BitUtil.countBits(cushionMask & ~1) < 4)) {
			// A break pots a ball or drives 4 balls to a cushion; in straight pool it pots the
			// nominated ball or drives 2 balls and the cue ball to a cushion.
			foul = 5;
		} else if (type > 0 && type < 4 && potted == 0 && cushionMask == 0) {
			// cushionMask counts only after first contact.
			foul = 6;
		}
		if (breakPending && player == 0) {
			// "BEST BREAK": the most balls potted by a break shot.
			GameFlow.setBestStat(0, 5, BitUtil.countBits(potted));
		}
		breakPending = false;
		if (foul == 0) {
			pots = BitUtil.countBits(potted);
			// Once groups are set only the shooter's own balls score: potting 3 and 11 on an open
			// table gives him the low group and 1 point.
			if (type < 2 && potted != 0) {
				if (tableOpen) {
					// The first pot gives the shooter its group.
					tableOpen = false;
					// 1 - player assumes two players.
					lowGroupPlayer = (potted & 0xfe) != 0 ? player : 1 - player;
				}
				pots = BitUtil.countBits(potted & groupMask(player));
			} else if (type == 3) {
				pots = called ? 1 : 0;
			}
		}
		if (type != 4) {
			// Killer scores are lives, which pots do not add to.
			playerScores[player] += pots;
		}
		turnScore += pots;
		if (player == 0) {
			GameFlow.addStat(0, 1, pots);
		}
		// Outside a match there is no opponent to take the table.
		turnEnded = type < 5 && (pots == 0 || foul != 0 || type == 4);
		result = 1;
		freeBall = false;
		snookered = false;
		// 0x200 is the 9, 0x100 the 8.
		if (type < 3 && (potted & (type == 2 ? 0x200 : 0x100)) != 0) {
			// The 8 (the 9 in 9-ball) wins on a legal shot while it is on, and loses otherwise.
			if (foul != 0 || type < 2 && on != 0x100) {
				foul = 7;
				winner = 1 - player;
			} else {
				winner = player;
			}
		} else if (type == 4) {
			// Killer: a pot passes the turn, anything else costs a life.
			needsPlacement = foul == 2;
			if (pots == 0) {
				playerScores[player]--;
				result = -6;
			} else {
				result = 2;
			}
			winner = soleScoringPlayer();
		} else if (foul != 0) {
			// UK 8-ball: the opponent has two shots; US 8-ball and 9-ball: ball in hand; otherwise
			// the turn passes, with the ball in hand after a scratch.
			result = type == 0 ? -2 : type == 3 && foul != 2 ? -3 : -1;
			holdTimer = type == 0 ? 1 : 0;
			needsPlacement = foul == 2 || type == 1 || type == 2;
		} else if (pots == 0 && holdTimer > 0) {
			// The second of the two shots a UK foul gave.
			holdTimer = 0;
			turnEnded = false;
		} else {
			holdTimer = 0;
			if (turnEnded) {
				// -3 also marks pots that earned nothing, such as an uncalled ball in straight
				// pool.
				result = potted != 0 ? -3 : 0;
			}
			if (type == 3 && playerScores[player] >= maxScore) {
				winner = player;
			}
		}
		// Only object balls are counted; the cue ball bit is ignored.
		if ((activeBalls & ~1) == 0 && winner == -1) {
			if (type == 5) {
				winner = player;
			} else {
				// Straight pool and killer go on with a new rack.
				resetRack(type);
			}
		}
		if (turnEnded) {
			canShoot = needsPlacement;
			if (player == 0) {
				GameFlow.setBestStat(0, 4, turnScore);
				GameFlow.updateRecord(turnScore);
			}
		}
		GameFlow.updateScoreText();
		setState(5);
		if (winner != -1) {
			result = -4;
			GameFlow.onShotEnded(winner == 0 ? 0 : 1);
		}
	}

	/**
	 * No ball the shooter may strike first lies in a clear straight line from the cue ball.
	 */
	private boolean isSnookered() {
		int on = nextActiveBall();
		int ball = -1;
		while ((ball = BitUtil.nextSetBit(on, ball)) != -1) {
			dir[0] = ballPos[ball][0] - ballPos[0][0];
			dir[1] = ballPos[ball][1] - ballPos[0][1];
			Vec2Math.normalize(dir, dir);
			if (findClosestContact(ballPos, ballPos[0], dir, rel, activeBalls) == ball) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the shot that leaves when the cue stroke of state 4 reaches shotScale.
	 */
	public final void applyShot(int[] direction, int power, int spinX, int spinY) {
		shotDir[0] = direction[0];
		shotDir[1] = direction[1];
		shotPower = power;
		shotSide = spinX;
		shotVert = spinY;
		// Above half power sound 1 plays, otherwise 3.
		pendingSound = power > 32768 ? 1 : 3;
	}

	/**
	 * Strikes the cue ball now: power 0..1.0 of full speed, side and vertical spin -1.0..1.0.
	 */
	public final void applyForce(int[] direction, int power, int side, int vert) {
		// Half power (32768) gives 75.0 units/s.
		int speed = mul(power, MAX_SPEED);
		ballVel[0][0] = mul(direction[0], speed);
		ballVel[0][1] = mul(direction[1], speed);
		ballSpin[0][0] = mul(side, speed);
		// Vertical spin does not grow with power, unlike side spin.
		ballSpin[0][1] = vert * 100;
		slipDir[0][0] = direction[0];
		slipDir[0][1] = direction[1];
		// The cue ball starts off sliding.
		rollingMask &= ~1;
		movingMask |= 1;
	}

	/**
	 * Advances only this ball by one step. Returns -3 while it moves on, -2 once it has stopped or
	 * left the table, -1 when it met a cushion or jaw, k when it struck ball k (which is set moving
	 * but not stepped).
	 */
	public final int moveBall(int ball, boolean flag) {
		return step(ball, STEP, flag);
	}

	private int step(int ball, int dt, boolean flag) {
		int bit = 1 << ball;
		// A stopped or potted ball does not move.
		if ((movingMask & bit) == 0 || (outMask & bit) != 0) {
			return -2;
		}
		int[] p = ballPos[ball];
		int[] v = ballVel[ball];
		// dir becomes the unit direction; travel is this step's distance.
		int travel = mul(Vec2Math.normalize(dir, v), dt);
		int contact = travel;
		int hit = -3;
		int jaw = -1;
		int cushion = -1;
		// Potted balls, dropping or not, are no obstacle.
		int others = activeBalls & ~outMask & ~bit;
		int other = -1;
		while ((other = BitUtil.nextSetBit(others, other)) != -1) {
			int s = sweep(p, dir, ballPos[other], 163840);
			if (s < 0 || s > contact) {
				continue;
			}
			// Only a ball that the two are closing on counts.
			offset[0] = ballPos[other][0] - p[0];
			offset[1] = ballPos[other][1] - p[1];
			Vec2Math.normalize(offset, offset);
			rel[0] = v[0] - ballVel[other][0];
			rel[1] = v[1] - ballVel[other][1];
			// 1024 is 1/64 unit/s: two balls touching but parting, as after a strike, pass each
			// other, so a strike is not repeated.
			if (Vec2Math.dot(rel, offset) <= 1024) {
				continue;
			}
			contact = s;
			hit = other;
		}
		for (int k = 0; k < jaws.length; k++) {
			int s = sweep(p, dir, jaws[k], RADIUS);
			// A jaw wins only when strictly nearer, so a ball met at the same distance comes
			// first.
			if (s >= 0 && s < contact) {
				contact = s;
				hit = -1;
				jaw = k;
			}
		}
		for (int c = 0; c < 4; c++) {
			int[] n = cushionNormals[c];
			// Speed toward the cushion, and the distance of the centre from its line.
			int toward = -(int) (((long) dir[0] * n[0] + (long) dir[1] * n[1]) >> 16);
			if (toward <= 0) {
				continue;
			}
			// On the left cushion, p.x -1400000 leaves a gap of 55819.
			int gap = (c & 1) == 0 ? LIMIT_X - (n[0] > 0 ? -p[0] : p[0]) : LIMIT_Y - (n[1] > 0 ? -p[1] : p[1]);
			// A centre already at or past the line gives contact 0.
			int s = gap <= 0 ? 0 : (int) (((long) gap << 16) / toward);
			if (s >= contact) {
				continue;
			}
			// The cushion runs between the pocket mouths.
			if ((c & 1) == 0) {
				int y = p[1] + mul(dir[1], s);
				y = y < 0 ? -y : y;
				// Side cushions are open at the middle pocket and at the corners; top and bottom
				// only at the corners.
				if (y < MIDDLE_GAP || y > LIMIT_Y - CORNER_GAP) {
					continue;
				}
			} else {
				int x = p[0] + mul(dir[0], s);
				x = x < 0 ? -x : x;
				if (x > LIMIT_X - CORNER_GAP) {
					continue;
				}
			}
			contact = s;
			hit = -1;
			jaw = -1;
			cushion = c;
		}
		if (hit == -3) {
			p[0] += mul(v[0], dt);
			p[1] += mul(v[1], dt);
			// flag forces the rolling model for this step.
			if (FixedPointMath.updateMotion(dt, v, ballSpin[ball], slipDir[ball], flag || (rollingMask & bit) != 0)) {
				rollingMask |= bit;
			} else {
				rollingMask &= ~bit;
			}
		} else {
			p[0] += mul(dir[0], contact);
			p[1] += mul(dir[1], contact);
			if (contact > 0) {
				FixedPointMath.resolveBody(v, ballSpin[ball], slipDir[ball], contact);
			}
			rollingMask &= ~bit;
			if (hit >= 0) {
				strike(ball, hit);
			} else {
				if (jaw != -1) {
					normal[0] = p[0] - jaws[jaw][0];
					normal[1] = p[1] - jaws[jaw][1];
					Vec2Math.normalize(normal, normal);
				} else {
					normal[0] = cushionNormals[cushion][0];
					normal[1] = cushionNormals[cushion][1];
				}
				// applyImpulse takes the cushion's direction, turned so that its right-hand
				// normal points back into the table.
				tangent[0] = -normal[1];
				tangent[1] = normal[0];
				ballSpin[ball][0] = FixedPointMath.applyImpulse(ballSpin[ball][0], v, tangent);
				// A cushion takes away all vertical spin.
				ballSpin[ball][1] = 0;
				Vec2Math.normalize(slipDir[ball], v);
			}
		}
		// The cushions stop a ball elsewhere, so it gets beyond a nose only through a pocket
		// mouth.
		if (p[0] > LIMIT_X + RADIUS || p[0] < -LIMIT_X - RADIUS || p[1] > LIMIT_Y + RADIUS || p[1] < -LIMIT_Y - RADIUS) {
			// Past a cushion nose means through a pocket mouth.
			outMask |= bit;
			movingMask &= ~bit;
			stopBall(ball);
			return -2;
		}
		// Remaining side spin does not keep a ball moving.
		if (v[0] == 0 && v[1] == 0 && ballSpin[ball][1] > -16 && ballSpin[ball][1] < 16) {
			movingMask &= ~bit;
			stopBall(ball);
			// A ball that stopped in a contact still reports the hit.
			return hit == -3 ? -2 : hit;
		}
		return hit;
	}

	/**
	 * Ball a, at contact, strikes ball b: the normal part of their closing speed passes to b. Balls
	 * that a closes on as near as the rack's 1/64 gap (a ball driven into the pack) are struck
	 * together with b, each taking the share of the blow that leaves none of them closing.
	 */
	private void strike(int a, int b) {
		int[] va = ballVel[a];
		int n = 1;
		contacts[0] = b;
		int others = activeBalls & ~outMask & ~(1 << a | 1 << b);
		int c = -1;
		// At most two balls beside b.
		while (n < contacts.length && (c = BitUtil.nextSetBit(others, c)) != -1) {
			// Within 164864 (diameter plus 1/64) and closing faster than 1/64 unit/s.
			if (approach(a, c, n) <= 164864 && closing[n] > 1024) {
				contacts[n++] = c;
			}
		}
		if (n == 1) {
			// A strike on one ball alone, whose rounding the stored replays were made with.
			int[] vb = ballVel[b];
			rel[0] = va[0] - vb[0];
			rel[1] = va[1] - vb[1];
			gain[0] = 0;
			gain[1] = 0;
			FixedPointMath.pushApart(rel, gain, ballPos[a], ballPos[b], 0);
			va[0] = rel[0] + vb[0];
			va[1] = rel[1] + vb[1];
			vb[0] += gain[0];
			vb[1] += gain[1];
			FixedPointMath.separateBodies(va, vb);
			Vec2Math.normalize(slipDir[b], vb);
			rollingMask &= ~(1 << b);
			movingMask |= 1 << a | 1 << b;
			return;
		}
		// Slot 0 is filled only here, as a single strike does not need it.
		approach(a, b, 0);
		// Each share is what stops its ball closing, given the others' (Gauss-Seidel, equal masses).
		for (int pass = 0; pass < 8; pass++) {
			for (int i = 0; i < n; i++) {
				// The share is closing minus half the others' shares projected on this normal;
				// with one ball it passes the whole closing speed: 10.0 head-on passes 10.0.
				int sum = 2 * closing[i];
				for (int j = 0; j < n; j++) {
					if (j != i) {
						sum -= mul(Vec2Math.dot(normals[i], normals[j]), impulse[j]);
					}
				}
				// A share is never negative, so no ball is pulled.
				impulse[i] = sum > 0 ? sum / 2 : 0;
			}
		}
		for (int i = 0; i < n; i++) {
			int[] vb = ballVel[contacts[i]];
			va[0] -= mul(normals[i][0], impulse[i]);
			va[1] -= mul(normals[i][1], impulse[i]);
			vb[0] += mul(normals[i][0], impulse[i]);
			vb[1] += mul(normals[i][1], impulse[i]);
		}
		if (impulse[0] > 0) {
			// The strike loses as much as a single one.
			FixedPointMath.separateBodies(va, ballVel[b]);
		}
		for (int i = 0; i < n; i++) {
			// Struck balls slide along their new velocity.
			Vec2Math.normalize(slipDir[contacts[i]], ballVel[contacts[i]]);
			rollingMask &= ~(1 << contacts[i]);
			movingMask |= 1 << contacts[i];
		}
		movingMask |= 1 << a;
	}

	/**
	 * Contact slot k of a strike by ball a on ball c: the direction from a to c, their closing speed
	 * along it and no share yet. Returns the distance between their centres.
	 */
	private static int approach(int a, int c, int k) {
		int[] normal = normals[k];
		normal[0] = ballPos[c][0] - ballPos[a][0];
		normal[1] = ballPos[c][1] - ballPos[a][1];
		int distance = Vec2Math.normalize(normal, normal);
		rel[0] = ballVel[a][0] - ballVel[c][0];
		rel[1] = ballVel[a][1] - ballVel[c][1];
		closing[k] = Vec2Math.dot(rel, normal);
		impulse[k] = 0;
		return distance;
	}

	private static void stopBall(int ball) {
		ballVel[ball][0] = 0;
		ballVel[ball][1] = 0;
		ballSpin[ball][0] = 0;
		ballSpin[ball][1] = 0;
		rollingMask &= ~(1 << ball);
	}

	/**
	 * The ball left the table since the last clearPhysics.
	 */
	public final boolean isOutOfBounds(int ball) {
		return (outMask & 1 << ball) != 0;
	}

	/**
	 * Stops every ball and forgets which left the table; positions are the caller's to restore.
	 */
	public final void clearPhysics() {
		for (int i = 0; i < ballCount; i++) {
			stopBall(i);
		}
		movingMask = 0;
		outMask = 0;
		rollingMask = 0;
	}

	/**
	 * Moves a placed ball clear of the balls it overlaps.
	 */
	public final void separateBalls(int[] pos, int ball) {
		// Three passes, since leaving one ball may overlap another; an overlap can remain after
		// the last.
		for (int pass = 0; pass < 3; pass++) {
			int other = -1;
			int others = activeBalls & ~(1 << ball);
			while ((other = BitUtil.nextSetBit(others, other)) != -1) {
				offset[0] = pos[0] - ballPos[other][0];
				offset[1] = pos[1] - ballPos[other][1];
				if (Vec2Math.normalize(offset, offset) >= 163840) {
					continue;
				}
				// Coincident centres are pushed toward -y.
				if (offset[0] == 0 && offset[1] == 0) {
					offset[1] = -65536;
				}
				// Set a diameter plus 1/64 from the other centre.
				pos[0] = ballPos[other][0] + mul(offset[0], 164864);
				pos[1] = ballPos[other][1] + mul(offset[1], 164864);
			}
		}
	}

	/**
	 * True when the shot must be nominated first (straight pool: ball and pocket).
	 */
	public final boolean canLegalHit(int ball) {
		return mode == 0 && GameFlow.currentPlayer == 3;
	}

	/**
	 * Balls the cue ball may strike first.
	 */
	public final int nextActiveBall() {
		return filterBalls(activeBalls);
	}

	/**
	 * Balls the shooter may pot: any in 9-ball, else the balls he may strike first.
	 */
	public final int pocketableMask() {
		return GameFlow.currentPlayer == 2 ? activeBalls & ~1 : nextActiveBall();
	}

	/**
	 * The object balls of mask the shooter may strike first: the lowest in 9-ball; in 8-ball his
	 * group (any but the 8 while the table is open or on a free ball), then the 8; any otherwise.
	 */
	public final int filterBalls(int mask) {
		int type = mode == 0 ? GameFlow.currentPlayer : 5;
		mask &= ~1;
		if (type == 2) {
			// mask & -mask keeps the lowest bit: balls 4, 6 and 9 (0x250) give 0x10.
			return mask & -mask;
		}
		if (type > 2) {
			return mask;
		}
		// When the group is cleared the 8 alone is on; an empty mask gives 0.
		int on = mask & (tableOpen || freeBall ? ~0x100 : groupMask(player));
		return on != 0 ? on : mask & 0x100;
	}

	/**
	 * The balls of player p's group in 8-ball.
	 */
	private static int groupMask(int p) {
		// 0xfe holds balls 1-7, 0xfe00 balls 9-15.
		return p == lowGroupPlayer ? 0xfe : 0xfe00;
	}

	/**
	 * Every object ball on the table.
	 */
	public final int objectBalls() {
		return activeBalls & ~1;
	}

	/**
	 * The next shot is the break.
	 */
	public final boolean isBreakShot() {
		return breakPending;
	}

	/**
	 * The ball the camera follows while balls run: the fastest one, else the cue ball.
	 */
	public final int findBestTarget() {
		int best = 0;
		int bestSpeed = -1;
		int ball = -1;
		while ((ball = BitUtil.nextSetBit(movingMask & activeBalls, ball)) != -1) {
			int speed = Vec2Math.length(ballVel[ball]);
			if (speed > bestSpeed) {
				bestSpeed = speed;
				best = ball;
			}
		}
		// 0 when nothing is moving.
		return best;
	}

	/**
	 * computerTurn is set while the computer is to shoot.
	 */
	public final void updateComputerTurn() {
		// Player 0 is always the human.
		computerTurn = mode == 0 && playerMode == 1 && player != 0 && state != 6;
	}

	/**
	 * The computer plans its shot, places the cue ball if it has it in hand, and starts aiming.
	 * Its potting rating (and the handicap) widens the error on the aim, its position rating the
	 * error on the power.
	 */
	public final void startAim() {
		if (planner == null) {
			planner = new PathPlanner();
			planContext = new TrajectoryPlanner();
			planner.setContext(planContext, this);
		}
		planContext.updateBalls(ballPos, 0xffff, activeBalls);
		planner.planPath(0);
		ShotResult node = planner.pollBestNode();
		// A node with flag 2 carries a cue ball placement, which is made before aiming.
		if (node != null && node.hasFlag(2)) {
			ballPos[0][0] = node.lastPosition[0];
			ballPos[0][1] = node.lastPosition[1];
			ballPos[0][2] = RADIUS;
		}
		// Cleared in both branches; the computer never leaves ball in hand pending.
		needsPlacement = false;
		if (node != null) {
			offset[0] = node.origin[0] - ballPos[0][0];
			offset[1] = node.origin[1] - ballPos[0][1];
			aiPower = node.velocity;
			aiSide = node.turnRate;
			aiVert = node.drift;
			aiTarget = node.targetIndex;
			aiPocket = node.pathIndex < 6 ? node.pathIndex : -1;
		} else {
			// With no plan: straight at the first ball on, half power, no spin.
			aiTarget = BitUtil.nextSetBit(nextActiveBall(), -1);
			offset[0] = ballPos[aiTarget][0] - ballPos[0][0];
			offset[1] = ballPos[aiTarget][1] - ballPos[0][1];
			aiPower = 32768;
			aiSide = 0;
			aiVert = 0;
			aiPocket = -1;
		}
		// The cue points along (-sin a, cos a), the opposite turn of vectorAngle's (sin a, cos a).
		aiAngle = (0x1000000 - Geometry.vectorAngle(offset) & 0xffffff) >> 8;
		int[] skills = LevelTable.skillRatings[level];
		// Potting 70 and handicap 0 give +-360 of 65536, about 2 degrees; potting 100 with no
		// handicap gives none.
		int error = (100 - skills[0] + handicap) * 12;
		aiAngle = aiAngle + randomInRange(-error, error) & 0xffff;
		// Position 70 gives +-3000, about 4.6% of full power.
		error = (100 - skills[1]) * 100;
		aiPower += randomInRange(-error, error);
		// At least 2340 (about 3.6%), at most full power.
		aiPower = aiPower < 2340 ? 2340 : aiPower > 65536 ? 65536 : aiPower;
		GameFlow.setNextState(1);
	}

	/**
	 * Plays the computer's chosen shot out through aim (1), spin (2) and power (3), then strikes.
	 */
	private void playAim(int dt) {
		if (state == 1) {
			// The shortest signed turn, -32768..32767: from 65500 to 100 is +136.
			int turn = (aiAngle - GameFlow.cueAngle + 32768 & 0xffff) - 32768;
			// At most a quarter turn per second.
			int rate = mul(dt, 16384);
			if (turn > rate) {
				turn = rate;
			} else if (turn < -rate) {
				turn = -rate;
			}
			GameFlow.cueAngle = GameFlow.cueAngle + turn & 0xffff;
			GameFlow.cueTable[0] = -BitUtil.wrapCoord(GameFlow.cueAngle << 8);
			GameFlow.cueTable[1] = BitUtil.wrapCoord((GameFlow.cueAngle << 8) + 0x400000);
			// Each state lasts at least 0.5 s (32768) so the aiming can be watched.
			if (GameFlow.cueAngle == aiAngle && stateTime > 32768) {
				GameFlow.setNextState(2);
			}
		} else if (state == 2) {
			GameFlow.aimX = aiSide;
			GameFlow.aimY = aiVert;
			if (stateTime > 32768) {
				GameFlow.setNextState(3);
			}
		} else {
			int change = aiPower - GameFlow.power;
			// Power changes by at most 1.0 per second.
			int rate = mul(dt, 65536);
			GameFlow.power += change > rate ? rate : change < -rate ? -rate : change;
			if (GameFlow.power == aiPower && stateTime > 32768) {
				// The snapshot is taken before the shot is stored, so it shows the table the shot
				// is struck from.
				GameFlow.replayBuffer = saveState();
				applyShot(GameFlow.cueTable, GameFlow.power, GameFlow.aimX, GameFlow.aimY);
				targetBall = aiTarget;
				targetHit = aiPocket;
				GameFlow.setNextState(4);
			}
		}
	}

	/**
	 * Sets up a new frame of a game type for n players.
	 */
	public final void startTurn(int gameType, int n) {
		playerCount = n;
		player = startPlayer;
		for (int i = 0; i < playerScores.length; i++) {
			// Killer players start with 3 lives.
			playerScores[i] = gameType == 4 ? 3 : 0;
		}
		turnEnded = false;
		turnScore = 0;
		frameCount = 0;
		holdTimer = 0;
		foul = 0;
		result = 0;
		waiting = false;
		needsPlacement = false;
		canShoot = false;
		freeBall = false;
		snookered = false;
		tableOpen = true;
		targetBall = -1;
		targetHit = -1;
		// The key ball: 9 in 9-ball, else 8.
		targetIndex = gameType == 2 ? 9 : 8;
		breakPending = true;
	}

	/**
	 * Racks the balls of a game type: fifteen in a triangle, or nine in a diamond for 9-ball, with
	 * the apex on the foot spot, and the cue ball behind the head string.
	 */
	public final void resetRack(int gameType) {
		clearPhysics();
		dropMask = 0;
		// Only the cue ball is on the table until the rack is placed.
		activeBalls = 1;
		for (int i = 1; i < ballCount; i++) {
			// Every object ball goes below the cloth; those the rack leaves out stay off the
			// table.
			ballPos[i][2] = -163840;
		}
		ballPos[0][0] = breakSpot[0];
		ballPos[0][1] = breakSpot[1];
		ballPos[0][2] = RADIUS;
		if (gameType == 2) {
			for (int i = 0; i < nineRack.length; i++) {
				placeInRack(nineRack[i][2], nineRack[i][0], nineRack[i][1]);
			}
		} else {
			int slot = 0;
			for (int row = 0; row < 5; row++) {
				for (int k = 0; k <= row; k++) {
					placeInRack(rackOrder[slot++], row, k);
				}
			}
		}
	}

	private static void placeInRack(int ball, int row, int k) {
		// Balls sit 1/64 apart: rows 142776 deep, 164864 side by side.
		ballPos[ball][0] = (2 * k - row) * 82432;
		ballPos[ball][1] = FOOT_Y + row * 142776;
		ballPos[ball][2] = RADIUS;
		activeBalls |= 1 << ball;
	}

	/**
	 * A new frame of the current game type, from its break.
	 */
	public final void resetTurn() {
		// The frame's statistics (row 0) start again; the match's (row 1) take them in at its end.
		GameFlow.clearStats(0);
		startTurn(GameFlow.currentPlayer, playerCount);
		resetRack(GameFlow.currentPlayer);
		setState(0);
	}

	/**
	 * Player n concedes the frame.
	 */
	public final void concede(int n) {
		foul = 0;
		GameFlow.onShotEnded(n == 0 ? 1 : 0);
	}

	/**
	 * A snapshot of the table (at most 255 bytes): the balls on it, the shot as GameFlow holds it,
	 * the shooter, the game type (GameFlow.currentPlayer) and the trick data.
	 */
	public final byte[] saveState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// A short holds the 16 ball bits; each ball on the table adds 8 bytes, so a full table
			// comes to 167 bytes.
			out.writeShort(activeBalls);
			for (int i = 0; i < ballCount; i++) {
				if ((activeBalls & 1 << i) != 0) {
					out.writeInt(ballPos[i][0]);
					out.writeInt(ballPos[i][1]);
				}
			}
			out.writeInt(GameFlow.cueAngle);
			out.writeInt(GameFlow.cueTable[0]);
			out.writeInt(GameFlow.cueTable[1]);
			out.writeInt(GameFlow.power);
			out.writeInt(GameFlow.aimX);
			out.writeInt(GameFlow.aimY);
			out.writeByte(player);
			out.writeByte(GameFlow.currentPlayer);
			out.writeBoolean(requireSameTarget);
			out.writeInt(savedCuePos[0]);
			out.writeInt(savedCuePos[1]);
			// -1 is written as 0xff, and readByte gives -1 back.
			out.writeByte(targetBall);
			out.writeByte(targetHit);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	public final void loadState(byte[] data) {
		// Fields are read in exactly the order saveState writes them.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			clearPhysics();
			dropMask = 0;
			// readShort carries ball 15's bit into the sign; the mask drops that.
			activeBalls = in.readShort() & 0xffff;
			for (int i = 0; i < ballCount; i++) {
				if ((activeBalls & 1 << i) != 0) {
					ballPos[i][0] = in.readInt();
					ballPos[i][1] = in.readInt();
					// Every ball comes back resting on the cloth; drops in progress are not kept.
					ballPos[i][2] = RADIUS;
				} else {
					ballPos[i][2] = -163840;
				}
			}
			GameFlow.cueAngle = in.readInt();
			GameFlow.cueTable[0] = in.readInt();
			GameFlow.cueTable[1] = in.readInt();
			GameFlow.power = in.readInt();
			GameFlow.aimX = in.readInt();
			GameFlow.aimY = in.readInt();
			player = in.readByte();
			GameFlow.currentPlayer = in.readByte();
			requireSameTarget = in.readBoolean();
			savedCuePos[0] = in.readInt();
			savedCuePos[1] = in.readInt();
			targetBall = in.readByte();
			targetHit = in.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeBalls(DataOutputStream out) throws IOException {
		// Unlike saveState, every ball is written with all three coordinates, so potted balls keep
		// their z.
		out.writeInt(activeBalls);
		for (int i = 0; i < ballCount; i++) {
			out.writeInt(ballPos[i][0]);
			out.writeInt(ballPos[i][1]);
			out.writeInt(ballPos[i][2]);
		}
	}

	public final void readBalls(DataInputStream in) throws IOException {
		clearPhysics();
		dropMask = 0;
		activeBalls = in.readInt();
		for (int i = 0; i < ballCount; i++) {
			ballPos[i][0] = in.readInt();
			ballPos[i][1] = in.readInt();
			ballPos[i][2] = in.readInt();
		}
	}

	/**
	 * The turn: shooter, breaker, the first two players' scores (GameFlow keeps the rest) and the
	 * standing of the visit.
	 */
	public final void writeTurn(DataOutputStream out) throws IOException {
		// The order must match readTurn.
		out.writeInt(player);
		out.writeInt(startPlayer);
		out.writeInt(playerScores[0]);
		out.writeInt(playerScores[1]);
		out.writeBoolean(needsPlacement);
		out.writeBoolean(canShoot);
		out.writeBoolean(freeBall);
		out.writeBoolean(snookered);
		out.writeBoolean(tableOpen);
		out.writeInt(lowGroupPlayer);
		out.writeInt(foul);
		out.writeInt(result);
		out.writeBoolean(breakPending);
	}

	public final void readTurn(DataInputStream in) throws IOException {
		player = in.readInt();
		startPlayer = in.readInt();
		playerScores[0] = in.readInt();
		playerScores[1] = in.readInt();
		needsPlacement = in.readBoolean();
		canShoot = in.readBoolean();
		freeBall = in.readBoolean();
		snookered = in.readBoolean();
		tableOpen = in.readBoolean();
		lowGroupPlayer = in.readInt();
		foul = in.readInt();
		result = in.readInt();
		breakPending = in.readBoolean();
	}

	/**
	 * The nominations and the key ball.
	 */
	public final void writeTableInfo(DataOutputStream out) throws IOException {
		out.writeInt(targetBall);
		out.writeInt(targetHit);
		out.writeInt(targetIndex);
	}

	public final void readTableInfo(DataInputStream in) throws IOException {
		targetBall = in.readInt();
		targetHit = in.readInt();
		targetIndex = in.readInt();
	}
}
