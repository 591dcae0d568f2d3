package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PoolGameRulesTest {

	@BeforeClass
	public static void loadFont() {
		// The score line judgeShot refreshes is measured in the small font.
		BaseScreen.smallFont = new Layout2(new AnimFile("/display-small.is.anim", false, false, true), "display-small");
	}

	/**
	 * A match frame of the game type, racked, past its break: the PoolGame that starts the frame
	 * keeps the break pending, the one returned judges the shots after it.
	 */
	private static PoolGame afterBreak(int type) {
		GameFlow.currentPlayer = type;
		PoolGame.mode = 0;
		PoolGame.playerMode = 0;
		new PoolGame().startTurn(type, 2);
		PoolGame game = new PoolGame();
		GameFlow.scene = game;
		game.resetRack(type);
		return game;
	}

	/** The balls stop after a shot that struck firstHit, potted the balls of potted and drove those of cushions to a cushion. */
	private static void shot(PoolGame game, int firstHit, int potted, int cushions) {
		PoolGame.firstHit = firstHit;
		PoolGame.pottedMask = potted;
		PoolGame.cushionMask = cushions;
		PoolGame.activeBalls &= ~potted;
		game.judgeShot();
	}

	@Test
	public void usFoulGivesOpponentBallInHand() {
		PoolGame game = afterBreak(1);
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
		shot(game, -1, 0, 0);
		assertEquals(-2, PoolGame.result);
		game.setState(0);
		assertEquals(1, PoolGame.player);
		shot(game, 3, 0, 0);
		assertFalse(PoolGame.turnEnded);
		shot(game, 3, 0, 0);
		assertTrue(PoolGame.turnEnded);
	}

	@Test
	public void pottingTheEightBeforeTheGroupLosesTheFrame() {
		PoolGame game = afterBreak(0);
		PoolGame.ballInHand = false;
		PoolGame.lowGroupPlayer = 0;
		shot(game, 1, 1 << 8, 0);
		assertTrue(PoolGame.waiting);
		assertEquals(1, PoolGame.lastEvent);
		assertEquals(7, PoolGame.foul);
	}

	@Test
	public void nineBallPottedOnALegalShotWins() {
		PoolGame game = afterBreak(2);
		PoolGame.activeBalls = 1 | 1 << 4 | 1 << 9;
		shot(game, 4, 1 << 9, 0);
		assertTrue(PoolGame.waiting);
		assertEquals(0, PoolGame.lastEvent);
	}

	@Test
	public void calledStraightPoolPotScoresAPoint() {
		PoolGame game = afterBreak(3);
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
		shot(game, 3, 0, 1 << 3);
		assertEquals(2, PoolGame.playerScores[0]);
		assertEquals(-6, PoolGame.result);
		assertTrue(PoolGame.turnEnded);
	}
}
