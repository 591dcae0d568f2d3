package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: GameApp in MicroEmulator's Headless (system class loader, so the
 * game's statics are readable here; record stores in memory) and presses keys on its canvas.
 */
public final class Phone {

	/**
	 * Key codes for the non-character keys. Character keys pass their char, as press('5') does.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet and waits until its resources are loaded. */
	public static void start() {
		launch();
		waitFor(() -> Application.initialized, 20000);
	}

	private static void launch() {
		if (Application.instance != null) {
			Application.instance.destroyApp(true);
		}
		// A phone starts the MIDlet in a fresh VM; here the canvas of the closed one must go.
		GameScreen.canvas = null;
		// The game's menus are built anew in a fresh VM too.
		GameFlow.gameMenu.items.removeAllElements();
		GameFlow.optionsMenu.items.removeAllElements();
		Application.initialized = false;
		// The system class loader lets the tests read the game's statics. Record stores live in
		// memory.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.dorbeno.j2me.game.GameApp"});
	}

	/**
	 * Starts the MIDlet again as the phone would after it was closed: the record stores it wrote
	 * are kept.
	 */
	public static void restart() throws Exception {
		// listRecordStores gives null when no store exists.
		String[] names = RecordStore.listRecordStores();
		byte[][][] records = new byte[names == null ? 0 : names.length][][];
		for (int i = 0; i < records.length; i++) {
			RecordStore store = RecordStore.openRecordStore(names[i], false);
			// Record ids start at 1, so ids 1 to nextRecordID - 1 fill this array.
			records[i] = new byte[store.getNextRecordID() - 1][];
			for (int id = 1; id < store.getNextRecordID(); id++) {
				try {
					// A deleted id throws and its slot stays null.
					records[i][id - 1] = store.getRecord(id);
				} catch (InvalidRecordIDException e) {
				}
			}
			store.closeRecordStore();
		}
		launch();
		// The game reads its stores only after its logo, so they are back in place before then.
		for (int i = 0; i < records.length; i++) {
			RecordStore store = RecordStore.openRecordStore(names[i], true);
			for (int id = 1; id <= records[i].length; id++) {
				byte[] data = records[i][id - 1] == null ? new byte[0] : records[i][id - 1];
				store.addRecord(data, 0, data.length);
				if (records[i][id - 1] == null) {
					store.deleteRecord(id);
				}
			}
			store.closeRecordStore();
		}
		waitFor(() -> Application.initialized, 20000);
	}

	/** Starts the MIDlet and answers the title and the sound question, up to the main menu. */
	public static void startToMainMenu() {
		start();
		waitFor(() -> PoolStarScreen.instance != null && BaseScreen.currentScreen != null, 20000);
		for (int i = 0; i < 20 && BaseScreen.currentScreen != PoolStarScreen.mainMenu; i++) {
			// The sound question is a prompt: its left soft key answers yes; the title takes any key.
			press(BaseScreen.currentScreen == BaseScreen.messageScreen ? LEFT_SOFT : FIRE);
			waitFor(() -> BaseScreen.currentScreen == PoolStarScreen.mainMenu || BaseScreen.currentScreen == BaseScreen.messageScreen, 1000);
		}
	}

	/** Presses and releases a key, then lets a few frames run. */
	public static void press(int keyCode) {
		GameScreen.canvas.keyPressed(keyCode);
		// Held for two frames, so the game loop sees the key before it is released.
		frames(2);
		GameScreen.canvas.keyReleased(keyCode);
		frames(2);
	}

	/** Lets about n frames of the game loop run. */
	public static void frames(int n) {
		try {
			// Counts 60 ms per frame.
			Thread.sleep(60L * n);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to millis for the condition; says whether it came true. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Returns false rather than failing, so callers may assert or retry.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			frames(1);
		}
		return true;
	}
}
