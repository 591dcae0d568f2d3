package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class RecordsTest {

	@Test
	public void highScoreEarnedInTrickShotsIsInTheRecordsAfterARestart() throws Exception {
		// The first trick done as the demo shows it ($250), the second missed five times: game over.
		SurvivalTest.startSurvival(1);
		SurvivalTest.fire();
		SurvivalTest.copyTheDemo();
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 12, 5000));
		SurvivalTest.fire();
		SurvivalTest.nextRound();
		SurvivalTest.fire();
		// Each miss takes one from the countdown, so this runs until the second trick is lost.
		while (PoolGame.countdown > 0) {
			SurvivalTest.missOnce();
		}
		assertTrue(Phone.waitFor(() -> GameFlow.scene.state == 12, 5000));
		SurvivalTest.fire();
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.hustleScreen, 10000));
		// The frame pause before each press gives the screen time to take keys.
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		assertEquals(250, KnockoutCompetition.cash);

		// Back to the main menu; RECORDS, HISCORES, TRICK SHOT.
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.survivalModeMenu, 3000));
		// Back twice: game mode, main menu.
		Phone.frames(15);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.gameModeMenu, 3000));
		Phone.frames(15);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.mainMenu, 3000));
		SurvivalTest.choose(1);
		SurvivalTest.choose(0);
		SurvivalTest.choose(1);
		assertTrue(Phone.waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.mainLayout, 3000));
		assertEquals(250, GameApp.hiScores.getScore(1, 4));
		assertEquals("VINNY", GameApp.hiScores.getName(1, 4));
		// The record store holds the table saved when the game was last closed; the phone pauses
		// the game (a call) and resumes it before the new score is saved.
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		new HighScores().save(new DataOutputStream(saved));
		GameApp.deleteStore("hiscore");
		RecordStore store = GameApp.openStore("hiscore");
		// The store now holds a newly made table, while the $250 is held only in memory.
		store.addRecord(saved.toByteArray(), 0, saved.size());
		store.closeRecordStore();
		((GameApp) Application.instance).pauseApp();
		((GameApp) Application.instance).startApp();
		// Passes only if resuming keeps the in-memory table rather than the one just stored.
		assertEquals(250, GameApp.hiScores.getScore(1, 4));
		((GameApp) Application.instance).destroyApp(true);

		// After a restart the table is read back from the record store. (A second start in this VM
		// adds the menus' items again, so the screen is opened only up to HISCORES here.)
		SurvivalTest.freshStatics();
		Phone.restart();
		SurvivalTest.toMainMenu();
		SurvivalTest.choose(1);
		SurvivalTest.choose(0);
		assertSame(PoolStarScreen.bestRunsMenu, BaseScreen.currentScreen);
		assertEquals(250, GameApp.hiScores.getScore(1, 4));
		assertEquals("VINNY", GameApp.hiScores.getName(1, 4));
	}

	@After
	public void closeGame() {
		SurvivalTest.close();
		SurvivalTest.freshStatics();
	}
}
