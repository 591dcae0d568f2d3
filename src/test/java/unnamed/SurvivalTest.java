package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import org.junit.After;
import org.junit.Test;

public class SurvivalTest {

	/**
	 * Shots that clear the first time challenge (PYRAMID) from its set-up: aim (cueAngle),
	 * power, vertical spin.
	 */
	static final int[][] pyramidClearance = {
		{65420, 58514, -43690}, {63881, 9362, 43690}, {36764, 58514, -43690},
		{55322, 9362, 43690}, {8440, 9362, 43690}, {44988, 9362, 43690}};

	@Test
	public void timeChallengeIsWonByPottingItsBallsAndLostWhenTheClockRunsOut() {
		// Six shots, six pots: the score checked below is one point per pot.
		startSurvival(0);
		for (int i = 0; i < pyramidClearance.length; i++) {
			if (i > 0) {
				toAim();
			}
			shoot(pyramidClearance[i][0], pyramidClearance[i][1], 0, pyramidClearance[i][2]);
		}
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 12, 5000));
		assertEquals(1, PoolGame.activeBalls);
		assertEquals(0, PoolGame.lastEvent);
		assertTrue(PoolGame.idleTimer > 0);
		assertEquals(0, KnockoutCompetition.roundResult);
		assertEquals(6, PoolGame.playerScores[0]);

		// Result, statistics, then the second level: the clock runs out while aiming.
		fire();
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 16, 5000));
		fire();
		nextRound();
		toAim();
		// The clock is cut short so it runs out within the five-second wait below.
		PoolGame.idleTimer = 1500;
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 12, 5000));
		assertEquals(0, PoolGame.idleTimer);
		assertEquals(1, PoolGame.lastEvent);
		assertEquals(1, KnockoutCompetition.roundResult);
		assertTrue(PoolGame.activeBalls != 1);
	}

	@Test
	public void trickPlaysItsDemoAcceptsASuccessAndFailsAfterTheLastWrongAttempt() {
		startSurvival(1);
		// The demo plays first, then "NOW YOU TRY" with five attempts; the demo's shot is copied.
		fire();
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 6, 5000));
		copyTheDemo();
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 12, 5000));
		assertEquals(2, PoolGame.phase);
		assertEquals(0, KnockoutCompetition.roundResult);

		// The next trick: five shots that hit nothing.
		fire();
		nextRound();
		fire();
		// Five attempts: the countdown drops by one each miss and the trick stays in phase 1 until
		// the last.
		for (int i = 5; i > 0; i--) {
			missOnce();
			assertEquals(i - 1, PoolGame.countdown);
			assertEquals(1, PoolGame.phase);
		}
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 12, 5000));
		assertEquals(1, KnockoutCompetition.roundResult);
	}

	/** Waits for the end of a trick's demo and plays the demo's shot. */
	static void copyTheDemo() {
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 5 && PoolGame.phase == 0, 20000));
		assertEquals(5, PoolGame.countdown);
		// The demo's aim, power and spin are read before toAim, which fires through the following
		// screens.
		int[] demo = {GameFlow.cueAngle, GameFlow.power, GameFlow.aimX, GameFlow.aimY};
		toAim();
		shoot(demo[0], demo[1], demo[2], demo[3]);
	}

	/** A trick attempt that hits nothing. */
	static void missOnce() {
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 5, 20000));
		toAim();
		// Zero power and no spin, so the cue ball reaches nothing.
		shoot(GameFlow.cueAngle, 0, 0, 0);
	}

	/** From the main menu through Survival to the first level of time challenge (0) or trick shot (1). */
	static void startSurvival(int item) {
		startToMainMenu();
		choose(0);
		// Quick match, career, pro tour, survival.
		choose(3);
		choose(item);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.hustleScreen, 3000));
		Phone.frames(15);
		nextRound();
	}

	/**
	 * Starts the game to its main menu. A game started earlier in this JVM is closed first, and the
	 * statics it leaves are put back as a fresh start has them: the title state, no screen shown,
	 * not paused.
	 */
	static void startToMainMenu() {
		close();
		freshStatics();
		Phone.start();
		toMainMenu();
	}

	static void freshStatics() {
		GameApp.state = 0;
		BaseScreen.currentScreen = null;
		Application.paused = false;
		GameScreen.modal = false;
	}

	/** Closes the game as the phone does, if one runs. */
	static void close() {
		// destroyApp is called only on a game that has finished starting.
		if (Application.instance != null && Application.initialized) {
			((GameApp) Application.instance).destroyApp(true);
		}
	}

	/** "PRESS 5" if shown, the title, the sound question, up to the main menu. */
	static void toMainMenu() {
		if (GameScreen.modal) {
			// 53 is the MIDP key code of the 5 key.
			GameScreen.canvas.keyPressed(53);
			GameScreen.canvas.keyReleased(53);
			Phone.frames(5);
		}
		// Capped at 20 presses so a screen that never leads to the main menu cannot loop forever.
		for (int i = 0; i < 20 && BaseScreen.currentScreen != PoolStarScreen.mainMenu; i++) {
			// The sound question is a message screen answered with the left soft key. Other
			// screens advance on fire.
			Phone.press(BaseScreen.currentScreen == BaseScreen.messageScreen ? Phone.LEFT_SOFT : Phone.FIRE);
			Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.mainMenu || BaseScreen.currentScreen == BaseScreen.messageScreen, 1000);
		}
	}

	@After
	public void closeGame() {
		close();
		freshStatics();
	}

	/** Knockout screen: the result (or welcome), then the round, then play. */
	static void nextRound() {
		Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.hustleScreen, 10000);
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		// State 2 with scene state 11 is the level's title, from which toAim starts.
		assertTrue(Phone.waitFor(() -> GameApp.state == 2 && GameFlow.scene.state == 11, 10000));
	}

	/** Moves down to the nth selectable item of the menu on show and chooses it. */
	static void choose(int n) {
		// A menu just opened takes keys once its items have slid in.
		Phone.frames(3);
		Phone.waitFor(() -> BaseScreen.inputMode == 1, 3000);
		for (int i = 0; i < n; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.frames(5);
	}

	/** Presses fire once the game shows no fade. */
	static void fire() {
		// The result screens take fire only after a second.
		int wait = GameFlow.scene.state == 12 || GameFlow.scene.state == 16 ? 70000 : 0;
		Phone.waitFor(() -> GameFlow.gameMode == 0 && GameFlow.scene.stateTime > wait, 10000);
		Phone.press(Phone.FIRE);
	}

	/** From a shot's outcome (or the level's title) to aiming. */
	static void toAim() {
		// Each fire moves one state on. Waiting for the change keeps one state from taking two
		// presses.
		while (GameFlow.scene.state != 1) {
			int state = GameFlow.scene.state;
			fire();
			Phone.waitFor(() -> GameFlow.scene.state != state, 5000);
		}
	}

	/** Aims, sets the spin and the power, strikes and waits for the outcome. */
	static void shoot(int aim, int power, int side, int vert) {
		// From the level's title, aiming is reached first.
		if (GameFlow.scene.state == 11) {
			toAim();
		}
		Phone.waitFor(() -> GameFlow.gameMode == 0, 5000);
		GameFlow.cueAngle = aim;
		fire();
		// States 2, 3 and 4 follow in turn: spin, power, then the balls running.
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 2 && GameFlow.gameMode == 0, 5000));
		GameFlow.aimX = side;
		GameFlow.aimY = vert;
		fire();
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 3 && GameFlow.gameMode == 0, 5000));
		GameFlow.power = power;
		fire();
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 4, 5000));
		// The balls may take up to 30 seconds to stop before the outcome shows.
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state != 4, 30000));
	}
}
