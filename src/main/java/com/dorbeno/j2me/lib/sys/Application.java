package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Options;

/**
 * Base of the game MIDlet: runs the game thread (loading once, then one frame every
 * FRAME_MILLIS), keeps the frame timing and the loading, pause and exit state.
 */
public abstract class Application extends MIDlet implements Runnable {

	public static Application instance;
	public static Display display;

	public static boolean initialized = false;
	public static boolean started = false;
	public static boolean paused = false;
	public static boolean loading = false;
	public static boolean loadingShown = false;
	public static boolean inputIdle = true;

	// Length of the current frame in milliseconds, and the same in 16.16 seconds.
	public static int frameTime = 0;
	public static int frameDelta = 0;

	public long startTime;

	private static final int FRAME_MILLIS = 50;
	// The logo stays up at least this long before loading starts.
	private static final int SPLASH_MILLIS = 1500;
	// The game thread; null once the game stops. A thread that is no longer it ends.
	private static volatile Thread loop;
	private static long lastFrame;

	public Application() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public abstract void initResources();

	public abstract void tick();

	public abstract void pauseGame();

	public abstract void resumeGame();

	public abstract void restoreScreen();

	public final void startLoading() {
		loading = true;
		// A thread started earlier stops at its next check, because only the thread held in loop
		// keeps running.
		loop = new Thread(this);
		loop.start();
	}

	public final void run() {
		GameScreen.requestRepaint();
		// loop is checked on every step, so exit() during the logo ends this thread without
		// loading anything.
		while (loop == Thread.currentThread() && System.currentTimeMillis() - startTime < SPLASH_MILLIS) {
			sleep(FRAME_MILLIS);
		}
		// The game stopped, or startLoading ran again, during the logo; initResources must not run
		// here.
		if (loop != Thread.currentThread()) {
			return;
		}
		initResources();
		initialized = true;
		started = true;
		loading = false;

		// Set after loading, so the first frame does not count the load time.
		lastFrame = System.currentTimeMillis();
		int shown = GameScreen.visibilityCount;
		while (loop == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			int millis = (int) (now - lastFrame);
			lastFrame = now;
			// Clamped to 0..200 ms, so a clock going back or a long stall never gives a negative
			// frame or a huge step.
			frameTime = millis < 0 ? 0 : (millis > 200 ? 200 : millis);
			// 50 ms gives (50 << 16) / 1000 = 3276, about 0.05 in 16.16; 200 ms gives 13107.
			frameDelta = (frameTime << 16) / 1000;

			// The canvas came back without the AMS resuming the MIDlet.
			if (paused && shown <= 0 && GameScreen.visibilityCount > 0) {
				resumeGame();
			}
			// Taken every frame, so resumeGame runs only when the count rises from 0 or less while
			// paused.
			shown = GameScreen.visibilityCount;

			// Read before the keys are dispatched, so restoreScreen runs only on the frame the
			// overlay closes.
			boolean wasModal = GameScreen.modal;
			GameScreen.dispatchQueuedKeys();
			// Leaving the pause overlay ("PRESS 5") puts the screen and its music back.
			if (wasModal && !GameScreen.modal) {
				restoreScreen();
			}
			if (GameScreen.modal || paused) {
				GameScreen.requestRepaint();
			} else {
				tick();
			}

			int rest = FRAME_MILLIS - (int) (System.currentTimeMillis() - now);
			// At least 1 ms, so other threads still run when a frame overruns.
			sleep(rest > 0 ? rest : 1);
		}
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Brackets the work of leaving a state: the "LOADING..." bar is painted once before it.
	 */
	public static final void beginStateChange() {
		loading = true;
		GameScreen.requestRepaint();
	}

	public static final void endStateChange() {
		loading = false;
	}

	public static final void advanceLoading() {
		GameScreen.requestRepaint();
		keepAlive();
	}

	public static final void exitWithError(int code) {
		System.out.println("Start-up error " + code);
		// Cleared before notifyDestroyed, so the game thread ends at its next check.
		loop = null;
		instance.notifyDestroyed();
	}

	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Lets other threads run during a long load, which then does not count as one long frame.
	 */
	public static final void keepAlive() {
		Thread.yield();
		// The time spent loading is left out of the next frameTime.
		lastFrame = System.currentTimeMillis();
	}

	/**
	 * Left-pads the decimal value with pad up to width characters: (7, 3, '0') gives "007".
	 */
	public static final String padNumber(int value, int width, char pad) {
		StringBuffer s = new StringBuffer(Integer.toString(value));
		while (s.length() < width) {
			s.insert(0, pad);
		}
		return s.toString();
	}

	public static final void releaseCaches() {
		System.gc();
	}

	public static final void clearImages() {
		System.gc();
	}

	/**
	 * Stops all sound; the loaded players are kept.
	 */
	public static final void resetAudio() {
		Options.pause();
	}

	public static final void exit() {
		// Cleared first, so the game thread stops before destroyApp and notifyDestroyed run.
		loop = null;
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
		loop = null;
	}
}
