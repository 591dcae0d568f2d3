package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.After;
import org.junit.Test;

public class ReplaysTest {

	@Test
	public void breakSavedToASlotPlaysBackWithTheSameBallsAfterEachShot() {
		// Two pots in the first time challenge: one break of two shots.
		SurvivalTest.startSurvival(0);
		// Kept per shot so playback can be checked after each shot, not only at the end.
		int[][] after = new int[2][];
		for (int i = 0; i < 2; i++) {
			if (i > 0) {
				SurvivalTest.toAim();
			}
			int[] shot = SurvivalTest.pyramidClearance[i];
			SurvivalTest.shoot(shot[0], shot[1], 0, shot[2]);
			after[i] = table();
		}

		// Outcome screen: replay menu, SAVE REPLAY, the first (empty) slot, OK.
		Phone.waitFor(() -> GameFlow.gameMode == 0, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.replaySlotsMenu, 5000));
		SurvivalTest.choose(0);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == BaseScreen.messageScreen, 3000));
		// The slot holds a replay named after the challenge and level.
		assertEquals("TIME 0", GameApp.loadReplayNames()[0]);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(() -> GameApp.state == 2, 5000));

		// Back to the main menu from aiming: game menu, MAIN MENU.
		SurvivalTest.toAim();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.mainMenu, 5000));

		// RECORDS, SAVED REPLAYS, the slot: each shot starts from the table the one before left.
		SurvivalTest.choose(1);
		SurvivalTest.choose(2);
		assertSame(PoolStarScreen.replaySlotsMenu, BaseScreen.currentScreen);
		SurvivalTest.choose(0);
		assertTrue(Phone.waitFor(() -> GameApp.state == 2 && GameFlow.scene.state == 6, 5000));
		assertTrue(Phone.waitFor(() -> PoolGame.frameCount == 2, 30000));
		assertArrayEquals(after[0], table());
		assertTrue(Phone.waitFor(() -> GameApp.state == 1, 30000));
		assertArrayEquals(after[1], table());
	}

	@After
	public void closeGame() {
		SurvivalTest.close();
		SurvivalTest.freshStatics();
	}

	/** The balls on the table and their positions. */
	static int[] table() {
		int[] t = new int[33];
		t[0] = PoolGame.activeBalls;
		for (int i = 0; i < 16; i++) {
			if ((PoolGame.activeBalls & 1 << i) != 0) {
				t[1 + 2 * i] = PoolGame.ballPos[i][0];
				t[2 + 2 * i] = PoolGame.ballPos[i][1];
			}
		}
		return t;
	}
}
