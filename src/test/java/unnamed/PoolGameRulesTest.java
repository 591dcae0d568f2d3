package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;

import org.junit.BeforeClass;
import org.junit.Test;

public class PoolGameRulesTest {

	@BeforeClass
	public static void loadFont() {
		// The score line judgeShot refreshes is measured in the small font.
		BaseScreen.smallFont = new BitmapFont(new AnimFile("/display-small.is.anim", false, false, true), "display-small");
	}

	/**
	 * A match frame of the game type, racked, past its break: the PoolGame that starts the frame
	 * keeps the break pending, the one returned judges the shots after it.
	 */
	private static PoolGame afterBreak(int type) {
		// GameFlow.currentPlayer carries the game type here, as it does in a match.
		GameFlow.currentPlayer = type;
		PoolGame.mode = 0;
		PoolGame.playerMode = 0;
		// This first game keeps the break pending. The second, built after it, judges the shots
		// that follow.
		new PoolGame().startTurn(type, 2);
		PoolGame game = new PoolGame();
		// Makes the new game the scene the game's statics refer to.
		GameFlow.scene = game;
		game.resetRack(type);
		return game;
	}

	/** The balls stop after a shot that struck firstHit, potted the balls of potted and drove those of cushions to a cushion. */
	private static void shot(PoolGame game, int firstHit, int potted, int cushions) {
		PoolGame.firstHit = firstHit;
		PoolGame.pottedMask = potted;
		PoolGame.cushionMask = cushions;
		// Potted balls leave activeBalls before judging, as they would after a real shot.
		PoolGame.activeBalls &= ~potted;
		game.judgeShot();
	}

	/** Puts a ball on the cloth at (x, y) in whole units. */
	private static void place(int ball, int x, int y) {
		// Whole units become 16.16. A z of 81920 (1.25) is the height every placed ball gets here.
		PoolGame.ballPos[ball][0] = x << 16;
		PoolGame.ballPos[ball][1] = y << 16;
		PoolGame.ballPos[ball][2] = 81920;
		PoolGame.activeBalls |= 1 << ball;
	}

	/** The shot the computer plans for the table, asked for as PoolGame.startAim asks. */
	private static ShotResult plan(PoolGame game) {
		Geometry.init();
		PathPlanner planner = new PathPlanner();
		TrajectoryPlanner table = new TrajectoryPlanner();
		planner.setContext(table, game);
		table.updateBalls(PoolGame.ballPos, 0xffff, PoolGame.activeBalls);
		planner.planPath(0);
		return planner.pollBestNode();
	}

	/**
	 * Strikes the shot at its planned power (full power at most, as startAim keeps it) and runs the
	 * balls until they stop.
	 */
	private static void play(PoolGame game, ShotResult shot) {
		// Aims the cue ball at the shot's origin, normalized in place.
		int[] aim = {shot.origin[0] - PoolGame.ballPos[0][0], shot.origin[1] - PoolGame.ballPos[0][1]};
		Vec2Math.normalize(aim, aim);
		game.state = 6;
		PoolGame.gameMode = 5;
		game.applyForce(aim, Math.min(shot.velocity, 65536), shot.turnRate, shot.drift);
		// A fixed frame step keeps every run the same. At most 600 frames are run.
		Application.frameDelta = 2184;
		for (int frame = 0; frame < 600 && PoolGame.movingMask != 0; frame++) {
			game.tickPhysics();
		}
	}

	@Test
	public void computerPotsALongBallThatOnlyFullPowerSinks() {
		PoolGame game = afterBreak(3);
		PoolGame.setLevel(8);
		// The table is emptied, so only the placed balls are in play.
		PoolGame.activeBalls = 0;
		// Only full power sends the 1 from the middle of the table into the far corner.
		place(0, -4, -40);
		place(1, -2, 2);
		play(game, plan(game));
		assertEquals(1, PoolGame.firstHit);
		assertEquals(1 << 1, PoolGame.pottedMask);
	}

	@Test
	public void computerSafetyLeavesTheCueBallWhereItPlanned() {
		PoolGame game = afterBreak(3);
		PoolGame.setLevel(8);
		PoolGame.activeBalls = 0;
		// The computer finds no pot here, so it plays a safety that leaves the cue ball in a part
		// of the table it chose.
		place(0, 0, -35);
		place(1, 0, 21);
		ShotResult shot = plan(game);
		play(game, shot);
		assertEquals(1, PoolGame.firstHit);
		assertEquals(shot.position[0], PoolGame.ballPos[0][0]);
		assertEquals(shot.position[1], PoolGame.ballPos[0][1]);
	}

	@Test
	public void snookeredComputerKicksAtItsOwnBall() {
		// US 8-ball: the computer has the low balls, and three high balls hide the 1.
		PoolGame game = afterBreak(1);
		PoolGame.tableOpen = false;
		PoolGame.lowGroupPlayer = 0;
		PoolGame.setLevel(8);
		PoolGame.activeBalls = 0;
		place(0, 5, 35);
		place(1, -7, -10);
		place(10, 1, 27);
		place(11, 11, 32);
		place(14, 1, 8);
		play(game, plan(game));
		assertEquals(1, PoolGame.firstHit);
	}

	@Test
	public void usFoulGivesOpponentBallInHand() {
		PoolGame game = afterBreak(1);
		// Bit 0 is the cue ball, so the cue ball is potted after hitting ball 3.
		shot(game, 3, 1, 0);
		assertEquals(2, PoolGame.foul);
		assertEquals(-1, PoolGame.result);
		game.setState(0);
		assertEquals(1, PoolGame.player);
		assertTrue(PoolGame.needsPlacement);
	}

	@Test
	public void ukFoulGivesOpponentTwoShots() {
		PoolGame game = afterBreak(0);
		// firstHit -1 means no ball was hit.
		shot(game, -1, 0, 0);
		assertEquals(-2, PoolGame.result);
		game.setState(0);
		assertEquals(1, PoolGame.player);
		// The first of the two shots leaves the visit open, and the second ends it.
		shot(game, 3, 0, 0);
		assertFalse(PoolGame.turnEnded);
		shot(game, 3, 0, 0);
		assertTrue(PoolGame.turnEnded);
	}

	@Test
	public void pottingTheEightBeforeTheGroupLosesTheFrame() {
		PoolGame game = afterBreak(0);
		PoolGame.tableOpen = false;
		PoolGame.lowGroupPlayer = 0;
		// Pots the 8 while the group is still on the table.
		shot(game, 1, 1 << 8, 0);
		assertTrue(PoolGame.waiting);
		assertEquals(1, PoolGame.lastEvent);
		assertEquals(7, PoolGame.foul);
	}

	@Test
	public void nineBallPottedOnALegalShotWins() {
		PoolGame game = afterBreak(2);
		// Only the cue, the 4 and the 9 are on the table, so hitting the 4 first is legal.
		PoolGame.activeBalls = 1 | 1 << 4 | 1 << 9;
		shot(game, 4, 1 << 9, 0);
		assertTrue(PoolGame.waiting);
		assertEquals(0, PoolGame.lastEvent);
	}

	@Test
	public void calledStraightPoolPotScoresAPoint() {
		PoolGame game = afterBreak(3);
		// Ball 5 is called for pocket 1 and sits over that pocket.
		PoolGame.targetBall = 5;
		PoolGame.targetHit = 1;
		PoolGame.ballPos[5][0] = Geometry.pocketPositions[1][0];
		PoolGame.ballPos[5][1] = Geometry.pocketPositions[1][1];
		shot(game, 5, 1 << 5, 0);
		assertEquals(1, PoolGame.playerScores[0]);
		assertFalse(PoolGame.turnEnded);
	}

	@Test
	public void wrongStraightPoolCallPassesTheTurn() {
		PoolGame game = afterBreak(3);
		PoolGame.targetBall = 5;
		// Ball 5 is called for pocket 0 but goes into pocket 1.
		PoolGame.targetHit = 0;
		PoolGame.ballPos[5][0] = Geometry.pocketPositions[1][0];
		PoolGame.ballPos[5][1] = Geometry.pocketPositions[1][1];
		shot(game, 5, 1 << 5, 0);
		assertEquals(0, PoolGame.foul);
		assertEquals(0, PoolGame.playerScores[0]);
		assertTrue(PoolGame.turnEnded);
		assertEquals(1, PoolGame.nextPlayer());
	}

	@Test
	public void killerPlayerWhoPotsNothingLosesALife() {
		PoolGame game = afterBreak(4);
		// A legal contact sends ball 3 to a cushion without a pot, which costs a life.
		shot(game, 3, 0, 1 << 3);
		assertEquals(2, PoolGame.playerScores[0]);
		assertEquals(-6, PoolGame.result);
		assertTrue(PoolGame.turnEnded);
	}
}
