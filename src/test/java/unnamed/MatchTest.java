package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MatchTest {

	@Test
	public void quickMatchStartedFromTheMenuPlaysAComputerTurn() throws Exception {
		startQuickMatch();
		// A break too soft to reach the pack is a foul: the computer plays next.
		SurvivalTest.toAim();
		// A break at power 0 cannot reach the pack.
		SurvivalTest.shoot(GameFlow.cueAngle, 0, 0, 0);
		assertEquals(1, PoolGame.foul);
		SurvivalTest.fire();
		// Waits for the computer's turn to begin, then for its shot's outcome, state 5.
		assertTrue(Phone.waitFor(() -> PoolGame.computerTurn && GameFlow.scene.state == 4, 20000));
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 5, 30000));
		assertEquals(1, PoolGame.player);
	}

	@Test
	public void savedMatchContinuesWithTheSameBalls() throws Exception {
		startQuickMatch();
		SurvivalTest.toAim();
		// 65536 is full power, 1.0 in 16.16.
		SurvivalTest.shoot(GameFlow.cueAngle, 65536, 0, 0);
		// On to the player's next aim (or cue ball in hand), past the outcomes and the computer's visits.
		while (PoolGame.computerTurn || GameFlow.gameMode != 0
				|| GameFlow.scene.state != 10 && (GameFlow.scene.state != 1 || PoolGame.needsPlacement)) {
			int state = GameFlow.scene.state;
			// FIRE only on an outcome screen, or at state 0 on the player's turn. Anything else
			// would act in the computer's turn.
			if ((state == 5 || state == 0 && !PoolGame.computerTurn) && GameFlow.gameMode == 0) {
				SurvivalTest.fire();
			}
			Phone.frames(2);
		}
		int balls = PoolGame.activeBalls;
		int[][] where = copy(PoolGame.ballPos);
		// Game menu: (show controls,) concede, main menu; in the middle of the screen.
		Phone.press(Phone.RIGHT_SOFT);
		Rect menu = GameFlow.gameMenu.bounds;
		// Centred vertically: the height plus twice the top equals the screen height, within a
		// pixel of rounding.
		assertTrue(Math.abs(GameScreen.screenHeight - menu.height - 2 * menu.top) <= 1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameApp.state == 1, 3000));
		// Save 2 holds the quick match.
		assertTrue(GameApp.hasSave(2));

		// A phone starts the MIDlet again in a fresh VM: no table in memory.
		PoolGame.activeBalls = 0;
		PoolGame.ballPos = new int[PoolGame.ballCount][3];
		toMainMenu(true);
		SurvivalTest.choose(0);
		SurvivalTest.choose(0);
		// The saved match is offered: continue.
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.pauseMenu, 3000));
		SurvivalTest.choose(0);
		assertTrue(Phone.waitFor(() -> GameApp.state == 2, 3000));
		// activeBalls is a bit mask: bit i set means ball i is on the table.
		assertEquals(balls, PoolGame.activeBalls);
		for (int i = 0; i < PoolGame.ballCount; i++) {
			if ((balls & 1 << i) != 0) {
				assertArrayEquals(where[i], PoolGame.ballPos[i]);
			}
		}
	}

	@Test
	public void versusScreenDrawsWhileUpIsHeldAfterALaterCareerDay() throws Exception {
		toMainMenu(false);
		// The day list left the progress level at day 6.
		GameProgress.level = 5;
		SurvivalTest.choose(0);
		SurvivalTest.choose(0);
		SurvivalTest.choose(0);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.careerSelect, 3000));
		// UP stays held while the versus screen runs and is painted. The test passes if nothing
		// throws.
		GameScreen.canvas.keyPressed(Phone.UP);
		try {
			Phone.frames(8);
			// Paints into an off-screen image of the screen's size.
			PoolStarScreen.careerSelect.paint(Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics());
		} finally {
			GameScreen.canvas.keyReleased(Phone.UP);
		}
	}

	/** Main menu, start, quick match, 8 ball (USA), the first opponent. */
	static void startQuickMatch() throws Exception {
		toMainMenu(false);
		// No match saved yet (record stores may outlive a test in this VM).
		GameApp.deleteSave(2);
		SurvivalTest.choose(0);
		SurvivalTest.choose(0);
		SurvivalTest.choose(0);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.careerSelect, 3000));
		// Presses FIRE past the versus screen, at most 10 times.
		for (int i = 0; i < 10 && GameApp.state != 2; i++) {
			Phone.press(Phone.FIRE);
			Phone.waitFor(() -> GameApp.state == 2, 1000);
		}
		assertTrue(Phone.waitFor(() -> GameApp.state == 2 && GameFlow.scene.state == 0, 3000));
	}

	/** Starts the MIDlet (again, keeping the record stores) and answers the title and the sound question. */
	static void toMainMenu(boolean restart) throws Exception {
		// A fresh VM starts at the title.
		GameApp.state = 0;
		BaseScreen.currentScreen = null;
		if (restart) {
			Phone.restart();
		} else {
			Phone.start();
		}
		// In this VM the closed MIDlet's canvas, hidden by the new one, pauses the game: "PRESS 5".
		if (Phone.waitFor(() -> GameScreen.modal, 1000)) {
			Phone.press('5');
		}
		for (int i = 0; i < 20 && BaseScreen.currentScreen != PoolStarScreen.mainMenu; i++) {
			Phone.press(BaseScreen.currentScreen == BaseScreen.messageScreen ? Phone.LEFT_SOFT : Phone.FIRE);
			Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.mainMenu || BaseScreen.currentScreen == BaseScreen.messageScreen, 1000);
		}
	}

	static int[][] copy(int[][] a) {
		int[][] b = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			// Each row is cloned, so later moves of PoolGame.ballPos do not reach the copy.
			b[i] = (int[]) a[i].clone();
		}
		return b;
	}
}
