package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class CareerTest {

	/**
	 * Character types as the hall's characterTypes holds them.
	 */
	static final int FREDDIE = 4, JULIAN = 9;

	@Test
	public void talkingToTheDaysOpponentStartsTheMatchHeOffers() throws Exception {
		startDay(0);
		// Bob says who is in; FREDDIE offers a $20 game of 8 ball (USA).
		answerBob("FREDDIE IS IN.");
		talkTo(FREDDIE);
		assertEquals("PLAY", VenueScreen.activeConversation.flagNames[0]);
		Phone.press(Phone.FIRE);
		// FIRE on PLAY moves the conversation to its second step, the stake question.
		assertTrue(Phone.waitFor(() -> VenueScreen.conversationIndex == 1, 3000));
		assertEquals("$20 GAME?", VenueScreen.activeConversation.eventNames[0]);
		assertEquals("YES", VenueScreen.activeConversation.flagNames[VenueScreen.conversationChoice]);
		toMatch();
		assertEquals(FREDDIE, PoolGame.level);
		assertEquals(1, GameFlow.currentPlayer);
		// One frame: MATCH SUMMARY shows "(1)".
		assertEquals(1, GameFlow.activePlayer);
		// A $20 stake.
		assertEquals(20, VenueScreen.winStake);
	}

	@Test
	public void winningTheMatchPaysTheStakeAndTheNextDayOpensWithItsHallRunning() throws Exception {
		// Day 1 shown and its match won.
		startDay(0);
		answerBob("FREDDIE IS IN.");
		talkTo(FREDDIE);
		Phone.press(Phone.FIRE);
		toMatch();
		// A career starts with 100, and winning adds the $20 stake.
		assertEquals(100, GameProgress.getMoney());
		winMatch();
		assertEquals(120, GameProgress.getMoney());
		assertEquals("WELL PLAYED.", VenueScreen.activeConversation.eventNames[0]);
		// GO HOME: the day's result, then the day list.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.hustleScreen, 20000));
		// Lets the day's result show before FIRE moves on to the day list.
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		// Day 2, IMPOSSIBLE DOUBLE: its introduction, then its pool hall.
		fromDayList(1);
		// Its tables are laid (each shows its balls) and the hall runs: Bob says who is in.
		for (int state : (int[]) venueField("tableStates")) {
			// A nonzero state means the table is laid.
			assertTrue(state != 0);
		}
		answerBob("JULIAN IS IN.");
	}

	@Test
	public void aTableTakenInTheHallHasEachShotsShooterStandWhereACharacterCan() throws Exception {
		startDay(0);
		VenueScreen hall = GameApp.practiceScreen;
		Method setTableMotion = VenueScreen.class.getDeclaredMethod("setTableMotion");
		setTableMotion.setAccessible(true);
		Field active = VenueScreen.class.getDeclaredField("tableOfActorIndex");
		active.setAccessible(true);
		// The hall stands still while each table is given, as the idle branch gives one, each recorded
		// replay, and each of its shots is set up.
		Application.paused = true;
		Phone.frames(3);
		for (int table = 0; table < ((int[]) venueField("tableStates")).length; table++) {
			for (int replay = 1; replay <= 4; replay++) {
				VenueScreen.loadTableReplay(table, "/" + replay + ".replay");
				for (int shot = 0; shot < ((Vector[]) venueField("tableReplayQueues"))[table].size(); shot++) {
					// setTableMotion reads the table from tableOfActorIndex and the shot from
					// shotTargetIndex, so both are set first.
					active.setInt(null, table);
					((int[]) venueField("shotTargetIndex"))[table] = shot;
					setTableMotion.invoke(hall);
					// The shooter's spot is clear of every table and wall, with room for a step.
					int[] spot = VenueScreen.tableDestinations[table];
					// Checks the spot itself and points 12 units away each way. -1 means no tile
					// is hit.
					for (int[] step : new int[][] {{0, 0}, {12, 0}, {-12, 0}, {0, 12}, {0, -12}}) {
						assertEquals(-1, hall.hitTestTile(spot[0] + step[0], spot[1] + step[1]));
					}
				}
			}
		}
	}

	@Test
	public void savedCareerContinuesOnTheSameDayWithTheSameMoney() throws Exception {
		// Day 2: JULIAN's $200 game won, then the game menu's MAIN MENU saves the career.
		startDay(1);
		answerBob("JULIAN IS IN.");
		talkTo(JULIAN);
		Phone.press(Phone.FIRE);
		toMatch();
		winMatch();
		// The 100 the career started with plus the $200 stake.
		assertEquals(300, GameProgress.getMoney());
		// Opens the game menu; two steps down is MAIN MENU.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// State 1 runs the menus, 2 a match and 3 the pool hall.
		assertTrue(Phone.waitFor(() -> GameApp.state == 1, 3000));
		((GameApp) Application.instance).destroyApp(true);

		// A phone starts the MIDlet again in a fresh VM: no career in memory.
		GameProgress.resetProgress();
		freshMenus();
		SurvivalTest.freshStatics();
		Phone.restart();
		SurvivalTest.toMainMenu();
		SurvivalTest.choose(0);
		SurvivalTest.choose(1);
		// The saved career is offered: continue.
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.pauseMenu, 3000));
		SurvivalTest.choose(0);
		assertTrue(Phone.waitFor(() -> GameApp.state == 3, 5000));
		// Levels and day indices start at 0, so 1 is day 2.
		assertEquals(1, GameProgress.getLevel());
		assertEquals(1, VenueScreen.levelIndex);
		assertEquals(300, GameProgress.getMoney());
		// The conversation after the win is restored along with the day.
		assertEquals("WELL PLAYED.", VenueScreen.activeConversation.eventNames[0]);
	}

	@Test
	public void proTourStaysLockedUntilTheCareerIsCompleteThenOffersItsStages() {
		// Six days done: the pro tour refuses.
		startToGameModeMenu(6);
		SurvivalTest.choose(2);
		assertSame(BaseScreen.messageScreen, BaseScreen.currentScreen);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.gameModeMenu, 3000));

		// The last day won: its champion's answer records the seventh day (PoolStarScreen.updateBestScore(1, 7)).
		PoolStarScreen.bestScores[1] = 7;
		SurvivalTest.choose(2);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.proTourLevelsMenu, 3000));
		// The first stage is open; each further one opens when the one before it is won.
		assertFalse(PoolStarScreen.proTourLevels[0].dirty);
		assertEquals("9 BALL MANILA", ((TextLabel) PoolStarScreen.proTourLevels[0].child).text);
		for (int i = 1; i < 4; i++) {
			assertTrue(PoolStarScreen.proTourLevels[i].dirty);
		}
		SurvivalTest.choose(0);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.hustleScreen, 3000));
		// The first stage is played as level 7, after the seven career days.
		assertEquals(7, GameProgress.getLevel());
	}

	/** Main menu, start, career, the given day (0 = day 1) with the days before it done, into the pool hall. */
	static void startDay(int day) {
		startToGameModeMenu(day);
		toDay(day);
	}

	/** Starts the game to the game mode menu with the given number of career days done and no save. */
	static void startToGameModeMenu(int daysDone) {
		freshMenus();
		SurvivalTest.startToMainMenu();
		// With saves 0 and 1 gone, no saved career is offered. Save 2 holds a quick match.
		GameApp.deleteSave(0);
		GameApp.deleteSave(1);
		// Sets how many days the day list treats as done.
		PoolStarScreen.bestScores[1] = daysDone;
		SurvivalTest.choose(0);
	}

	/**
	 * A fresh VM builds the day and stage menus anew; in this one they still hold the entries a
	 * game started earlier added (the game adds new ones each start).
	 */
	static void freshMenus() {
		PoolStarScreen.survivalLevelsMenu.items.removeAllElements();
		PoolStarScreen.proTourLevelsMenu.items.removeAllElements();
	}

	/** From the game mode menu: career, the day, its introduction, into the pool hall. */
	static void toDay(int day) {
		SurvivalTest.choose(1);
		fromDayList(day);
	}

	/** From the day list: the day, its introduction, into the pool hall. */
	static void fromDayList(int day) {
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.survivalLevelsMenu, 3000));
		SurvivalTest.choose(day);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.messagePanel, 3000));
		// Lets the introduction come up before its key is pressed.
		Phone.frames(10);
		// The day's introduction waits for its own key.
		assertEquals(1, GameApp.state);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameApp.state == 3, 10000));
	}

	/** Waits for the barman's word once the player stands still, and answers it. */
	static void answerBob(String line) {
		// Character 0 is the player. State 3 shows the barman's line, and 0 means the player is
		// free again.
		assertTrue(Phone.waitFor(() -> VenueScreen.characterStates[0] == 3, 10000));
		assertEquals(line, VenueScreen.activeConversation.eventNames[0]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> VenueScreen.activeConversation == null && VenueScreen.characterStates[0] == 0, 3000));
	}

	/** Walks up to the character, level with it and facing it, and presses fire: what it offers shows. */
	static void talkTo(int type) throws Exception {
		int n = indexOf(type);
		int[] me = positions()[0];
		int[] him = positions()[n];
		// Down the middle to its row, then along the row until it stands right in front.
		walk(him[1] > me[1] ? Phone.DOWN : Phone.UP, () -> Math.abs(positions()[0][1] - positions()[n][1]) <= 2);
		int side = him[0] < me[0] ? 1 : -1;
		// side turns the gap positive on either side. The walk stops once the player is within 18
		// units in front.
		walk(side > 0 ? Phone.LEFT : Phone.RIGHT, () -> (positions()[0][0] - positions()[n][0]) * side <= 18);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> VenueScreen.activeConversation != null && VenueScreen.conversationActor == type, 3000));
	}

	/** Holds the key until the condition holds. */
	static void walk(int key, Condition done) throws Exception {
		// Held rather than pressed, so the player keeps walking. The finally releases the key even
		// when the timeout fails, or the next test would start with it held.
		GameScreen.canvas.keyPressed(key);
		try {
			long end = System.currentTimeMillis() + 20000;
			while (!done.holds()) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} finally {
			GameScreen.canvas.keyReleased(key);
		}
		Phone.frames(2);
	}

	/**
	 * Unlike BooleanSupplier, this may throw, because positions() reads by reflection.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Accepts the offer shown (its first response), walks to the table and past the versus screen to the match. */
	static void toMatch() {
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		// Off to the table (7), there (8) or seated for the match (4).
		assertTrue(Phone.waitFor(() -> VenueScreen.characterStates[0] == 7 || VenueScreen.characterStates[0] == 8
				|| VenueScreen.characterStates[0] == 4, 3000));
		// Presses FIRE past the versus screen, at most 30 times.
		for (int i = 0; i < 30 && GameApp.state != 2; i++) {
			if (BaseScreen.currentScreen == PoolStarScreen.careerSelect && GameApp.state == 1) {
				Phone.press(Phone.FIRE);
			}
			Phone.waitFor(() -> GameApp.state == 2, 1000);
		}
		// Scene state 0 is the start of the match.
		assertTrue(Phone.waitFor(() -> GameApp.state == 2 && GameFlow.scene.state == 0, 5000));
	}

	/**
	 * The player wins the frame, ended as PoolGame.judgeShot ends one the player wins (outcome
	 * state, then GameFlow.onShotEnded(0)), at the player's first aim; then past the result
	 * screens back to the pool hall.
	 */
	static void winMatch() {
		SurvivalTest.toAim();
		assertEquals(0, PoolGame.player);
		// Sets the state, result and turn end in the same order judgeShot does. Scene state 12 is
		// the result screen.
		GameFlow.scene.setState(5);
		PoolGame.result = -4;
		GameFlow.onShotEnded(0);
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 12, 5000));
		// At most five FIREs past the result screens.
		for (int i = 0; i < 5 && GameApp.state == 2; i++) {
			SurvivalTest.fire();
			Phone.waitFor(() -> GameApp.state != 2 || GameFlow.scene.state != 12, 3000);
		}
		assertTrue(Phone.waitFor(() -> GameApp.state == 3 && VenueScreen.activeConversation != null, 5000));
	}

	static int indexOf(int type) throws Exception {
		int[] types = (int[]) venueField("characterTypes");
		for (int i = 0; i < types.length; i++) {
			if (types[i] == type) {
				return i;
			}
		}
		// -1 when no character has the type. positions()[-1] then throws.
		return -1;
	}

	static int[][] positions() throws Exception {
		return (int[][]) venueField("characterPositions");
	}

	private static Object venueField(String name) throws Exception {
		Field field = VenueScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		// null because the field is static.
		return field.get(null);
	}

	@After
	public void closeGame() {
		SurvivalTest.close();
	}
}
