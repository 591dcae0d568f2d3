/*
 * Exercises the pool physics by writing ball state straight into PoolGame's static arrays and bit
 * masks, then driving moveBall or tickPhysics until an outcome shows: a collision, a pot, every
 * ball at rest, or a save and load round trip. Each test first calls clearPhysics or resetRack,
 * and bit n of a mask such as activeBalls stands for ball n.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;

import org.junit.Test;

public class PoolGameTest {
	private static final int[] UP = {0, 65536};

	/**
	 * Puts a ball at x, y and sets its third slot to the same fixed value for every ball.
	 */
	private static void place(int ball, int x, int y) {
		PoolGame.ballPos[ball][0] = x;
		PoolGame.ballPos[ball][1] = y;
		PoolGame.ballPos[ball][2] = 81920;
	}

	@Test
	public void struckCueBallHitsABallThatThenMoves() {
		PoolGame game = new PoolGame();
		game.clearPhysics();
		PoolGame.activeBalls = 1 | 1 << 5;
		place(0, 0, -655360);
		place(5, 0, 655360);
		game.applyForce(UP, 32768, 0, 0);
		int result;
		// The loop steps ball 0 while moveBall returns -3 and expects the first other result to be
		// 5, the index of the ball it struck.
		while ((result = game.moveBall(0, false)) == -3) {
		}
		assertEquals(5, result);
		int y = PoolGame.ballPos[5][1];
		game.moveBall(5, false);
		assertTrue(PoolGame.ballPos[5][1] > y);
	}

	@Test
	public void ballRollingIntoAPocketLeavesActiveBalls() {
		PoolGame game = new PoolGame();
		game.clearPhysics();
		PoolGame.activeBalls = 1;
		// Ten units short of pocket 1 (+x, +y), rolling straight at it.
		place(0, 1687384 - 463410, 3170942 - 463410);
		game.state = 6;
		PoolGame.gameMode = 5;
		game.applyForce(new int[] {46341, 46341}, 16384, 0, 0);
		Application.frameDelta = 2184;
		// The 300-frame cap turns a ball that never drops into a failed assertion instead of an
		// endless loop.
		for (int frame = 0; frame < 300 && (PoolGame.activeBalls & 1) != 0; frame++) {
			game.tickPhysics();
		}
		assertEquals(0, PoolGame.activeBalls & 1);
	}

	@Test
	public void ballsComeToRestAfterTheBreak() {
		PoolGame game = new PoolGame();
		game.resetRack(1);
		game.applyForce(UP, 65536, 0, 0);
		int steps = 0;
		while (PoolGame.movingMask != 0 && steps < 100000) {
			for (int ball = 0; ball < PoolGame.ballCount; ball++) {
				game.moveBall(ball, false);
				steps++;
			}
		}
		assertEquals(0, PoolGame.movingMask);
		assertTrue(PoolGame.ballPos[1][1] != 1585471);
	}

	@Test
	public void fullPowerBreakIsLegal() {
		// The pack spreads: a ball potted or 4 driven to a cushion (the 8-ball break rule).
		PoolGame game = new PoolGame();
		GameFlow.scene = game;
		game.resetRack(1);
		game.state = 6;
		PoolGame.gameMode = 5;
		game.applyForce(UP, 65536, 0, 0);
		Application.frameDelta = 2184;
		for (int frame = 0; frame < 600 && PoolGame.movingMask != 0; frame++) {
			game.tickPhysics();
		}
		assertEquals(0, PoolGame.movingMask);
		// pottedMask above 1 means some ball other than ball 0 went down; otherwise at least four
		// balls besides ball 0, whose bit is masked off, must be in cushionMask.
		assertTrue(PoolGame.pottedMask > 1 || BitUtil.countBits(PoolGame.cushionMask & ~1) >= 4);
	}

	@Test
	public void snapshotRestoresEveryBallPosition() {
		PoolGame game = new PoolGame();
		game.resetRack(1);
		int[][] racked = new int[PoolGame.ballCount][];
		for (int ball = 0; ball < PoolGame.ballCount; ball++) {
			racked[ball] = new int[] {PoolGame.ballPos[ball][0], PoolGame.ballPos[ball][1]};
		}
		byte[] snapshot = game.saveState();
		assertTrue(snapshot.length <= 255);
		for (int ball = 0; ball < PoolGame.ballCount; ball++) {
			// The balls are moved before loading so the assertions test what loadState writes
			// back, not the rack left in place.
			place(ball, ball * 65536, -ball * 65536);
		}
		game.loadState(snapshot);
		for (int ball = 0; ball < PoolGame.ballCount; ball++) {
			assertEquals(racked[ball][0], PoolGame.ballPos[ball][0]);
			assertEquals(racked[ball][1], PoolGame.ballPos[ball][1]);
		}
	}
}
