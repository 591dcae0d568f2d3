package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu host: keeps the open screen and the screens to go back to, routes keys to it, draws the
 * background and the soft-key buttons, and runs the slide-in moves.
 */
public abstract class BaseScreen extends GameScreen implements Controller {

	public static BitmapFont smallFont, gameFont, hintFont;
	public static Animation buttonAnim, buttonIconAnim;

	public static Screen currentScreen;
	// Opened by openReturnScreen.
	public static Screen returnScreen;
	// The prompt of showPrompt, and its commands.
	public static Dialog messageScreen = new Dialog();
	// Command of the "no" answer, -1 when the prompt only has OK.
	public static int dialogChoice = -1;
	private static int promptCommand = -1;
	private static boolean promptCloseFirst;
	// Replay-save mode of the replay slots, and the credits shown after the last pro-tour win.
	public static boolean saveMode = false;
	// 1 once the items of the opened screen have slid in; selections wait for it.
	public static int inputMode = 0;
	private static int pendingInputMode;
	private static int inputDelay;

	private static Vector history = new Vector();
	private static Vector moves = new Vector();

	// Soft keys shown: 1 back, 2 select/OK, 4 any key goes back.
	public int softKeys;
	public int buttonHeight;
	public boolean loaded;
	public Image backgroundImage;
	public int backgroundColor;

	private static Rect buttonRect = new Rect(0, 0, 0, 0);

	public BaseScreen() {
		super(false);
		ready = true;
	}

	public void render(Graphics g) {
		// Before the menu graphics are loaded only the background (the logo) is shown.
		if (!loaded) {
			paintBackground(g);
		}
		paint(g);
	}

	public void paint(Graphics g) {
		if (currentScreen != null) {
			currentScreen.paint(g);
		} else {
			paintBackground(g);
		}
	}

	private void paintBackground(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void loadBackground(String path) {
		backgroundImage = AnimFile.loadImage(path);
	}

	/**
	 * Per frame: moves the sliding widgets and counts down to the next input mode.
	 */
	public void update() {
		// Walked backwards, so a move taken out of the list during its step (removeMove) does not
		// make the loop skip another.
		for (int i = moves.size() - 1; i >= 0; i--) {
			((TimedMove) moves.elementAt(i)).step();
		}
		if (inputDelay > 0) {
			// Counted down in frame times, which are capped at 200 ms each.
			inputDelay -= Application.frameTime;
			if (inputDelay <= 0) {
				inputMode = pendingInputMode;
			}
		}
	}

	/**
	 * Opens a screen over the current one; goBack returns to the current one.
	 */
	public final void attach(Screen screen) {
		int below = history.indexOf(screen);
		if (below != -1) {
			// A screen already open below is gone back to, so that the way back does not loop
			// (the survival menu opened again from the knockout screen after a run).
			history.setSize(below);
		} else if (currentScreen != null) {
			// Pushed only when a screen is open, so the first screen has nothing to go back to.
			history.addElement(currentScreen);
		}
		setScreen(screen);
	}

	/**
	 * Opens a screen with nothing to go back to.
	 */
	public final void enterScreen(Screen screen) {
		history.removeAllElements();
		setScreen(screen);
	}

	public final void goBack() {
		if (history.size() > 0) {
			Screen screen = (Screen) history.lastElement();
			history.removeElementAt(history.size() - 1);
			setScreen(screen);
		}
	}

	public final void openReturnScreen() {
		if (returnScreen != null) {
			attach(returnScreen);
			// Cleared after opening, so the return screen is opened only once.
			returnScreen = null;
		}
	}

	private void setScreen(Screen screen) {
		// The key that opened a screen is not handed on to it.
		keyState = 0;
		if (currentScreen != null) {
			// The old screen is hidden before the new one is shown. The owner hears of the change
			// before show(), and layoutMenu(0) runs last.
			currentScreen.hide();
		}
		currentScreen = screen;
		// Set before show(), so the screen can reach its owner while it opens.
		screen.controller = this;
		onScreenChanged(screen);
		screen.show();
		screen.update();
		layoutMenu(0);
	}

	public abstract void onScreenChanged(Screen screen);

	/**
	 * Back key: closes the open screen.
	 */
	public boolean onBack() {
		goBack();
		return true;
	}

	/**
	 * Answer of a prompt.
	 */
	public void onCommand(int action) {
	}

	/**
	 * 0 a screen was opened.
	 */
	public void layoutMenu(int action) {
	}

	/**
	 * Sets the soft-key bits 512 (left) and 1024 (right) and hands the keys on.
	 */
	public void onKeyPressed(int keyCode) {
		super.onKeyPressed(keyCode);
		if (keyCode == -6) {
			keyState |= 512;
		}
		if (keyCode == -7 || keyCode == -11) {
			keyState |= 1024;
		}
		handleInput(keyState);
	}

	public void handleInput(int keys) {
		if (currentScreen == null) {
			return;
		}
		if (currentScreen == messageScreen) {
			// 528 is 512 plus 16: the left soft key or key bit 16 gives the OK/YES command.
			if ((keys & 528) != 0) {
				answerPrompt(promptCommand);
			} else if ((keys & 1024) != 0 && dialogChoice != -1) {
				answerPrompt(dialogChoice);
			}
			// No other key reaches the screen while the prompt is open.
			return;
		}
		// The right soft key goes back only when the back button is shown; otherwise the screen
		// gets it.
		if ((keys & 1024) != 0 && (softKeys & 1) != 0) {
			onBack();
			return;
		}
		currentScreen.handleKeys(keys, -1);
	}

	/**
	 * Shows a message with OK (yesCommand) or YES/NO (noCommand != -1); the answer goes to
	 * onCommand. closeFirst closes the message before the command runs, else after it.
	 */
	public final void showPrompt(String text, int yesCommand, int noCommand, boolean closeFirst) {
		promptCommand = yesCommand;
		dialogChoice = noCommand;
		promptCloseFirst = closeFirst;
		messageScreen.bounds.top = 0;
		// The prompt fills the screen above the soft-key row.
		messageScreen.bounds.height = (short) (screenHeight - buttonHeight);
		messageScreen.text.align = 3;
		messageScreen.text.clear();
		messageScreen.text.append(smallFont, text);
		// attach pushes the screen below, so answerPrompt's goBack returns to it.
		attach(messageScreen);
	}

	private void answerPrompt(int command) {
		if (promptCloseFirst) {
			// Closed first, so a screen the command opens goes over the one below the prompt.
			goBack();
			onCommand(command);
		} else {
			onCommand(command);
			// Closed only if still on top, so a screen the command opened is not closed in its
			// place.
			if (currentScreen == messageScreen) {
				goBack();
			}
		}
	}

	/**
	 * Draws a soft-key button at the left (side 0) or right (side 1) edge: the icon (a frame of
	 * buttonIconAnim) and the label; collapse (16.16) narrows it from the full label (0) to the
	 * icon only (65536).
	 */
	public final void drawButton(Graphics g, int side, String label, int y, int collapse, int icon) {
		int height = buttonAnim.frameHeight(0);
		int iconWidth = buttonIconAnim.frameWidth(icon);
		// A label 40 px wide at collapse 32768 keeps (44 * 32768) >> 16 = 22 px. The long keeps
		// the product from overflowing.
		int labelWidth = (int) ((long) (smallFont.stringWidth(label) + 4) * (65536 - collapse) >> 16);
		int width = iconWidth + labelWidth + 4;
		int x = side == 0 ? 0 : screenWidth - width;
		// The frame sits against the button's inner edge, and the clip cuts off its outer part as
		// the button narrows.
		int frameX = side == 0 ? x + width - buttonAnim.frameWidth(0) : x;
		buttonAnim.draw(g, 0, frameX, y, new int[] {x, y, width, height});
		int iconX = side == 0 ? x + 2 : x + width - 2 - iconWidth;
		buttonIconAnim.draw(g, icon, iconX, y + (height - buttonIconAnim.frameHeight(icon)) / 2);
		if (labelWidth > 0) {
			// On the left button the label starts after the icon; on the right button it starts at
			// its left edge. Clipping to labelWidth hides it as it collapses.
			buttonRect.left = (short) (side == 0 ? iconX + iconWidth : x);
			buttonRect.top = (short) y;
			buttonRect.width = (short) labelWidth;
			buttonRect.height = (short) height;
			smallFont.drawString(g, label, buttonRect.left + 2, y + (height - smallFont.getHeight()) / 2, buttonRect);
		}
	}

	/**
	 * Slides a widget: type 16..19 in from the left, right, top or bottom edge to where it is
	 * now, 32..35 out from where it is to that edge; after delay ms, over duration ms.
	 */
	public static final void animateIn(Widget widget, int type, int delay, int duration) {
		Rect r = widget.bounds;
		int dx = 0;
		int dy = 0;
		switch (type & 3) {
		case 0:
			// Offset that puts the widget's right edge at x = 0, just off the left edge.
			dx = -(r.left + r.width);
			break;
		case 1:
			dx = screenWidth - r.left;
			break;
		case 2:
			dy = -(r.top + r.height);
			break;
		case 3:
			dy = screenHeight - r.top;
		}
		// For a slide in, the widget starts off screen and moves back by the negated offset. With
		// left 10 and width 40 for type 16, dx is -50, left becomes -40, and the move is +50.
		if ((type & 16) != 0) {
			r.left += dx;
			r.top += dy;
			dx = -dx;
			dy = -dy;
		}
		moves.addElement(new TimedMove(delay, duration, widget, 0, dx, dy));
	}

	public static final void removeMove(TimedMove move) {
		moves.removeElement(move);
	}

	/**
	 * Sets inputMode to mode once ms have passed (at once for 0).
	 */
	public static final void setScrollHeight(int mode, int ms) {
		pendingInputMode = mode;
		inputDelay = ms;
		if (ms <= 0) {
			inputMode = mode;
		} else {
			// 0 while waiting, so selections are ignored until the delay has passed.
			inputMode = 0;
		}
	}
}
