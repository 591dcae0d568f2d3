package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import org.junit.Test;

public class GameAppTest {

	@Test
	public void startsToMainMenuAndKeepsAChangedOptionAcrossARestart() throws Exception {
		Phone.startToMainMenu();
		assertSame(PoolStarScreen.mainMenu, BaseScreen.currentScreen);
		// The menus are laid out on the phone's whole width.
		assertEquals(GameScreen.canvas.getWidth(), PoolStarScreen.mainMenu.bounds.width);
		// Volume 0 before the change.
		int volume = Options.volumes[0];
		// OPTIONS is the third entry of the main menu; volume is the second entry there.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(20);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		// LEFT lowers the volume by 10.
		assertEquals(volume - 10, Options.volumes[0]);
		((GameApp) Application.instance).destroyApp(true);

		// Restoring the old value in memory means the value after restart can only come from the
		// record store.
		Options.volumes[0] = volume;
		Phone.restart();
		assertEquals(volume - 10, Options.volumes[0]);
	}
}
