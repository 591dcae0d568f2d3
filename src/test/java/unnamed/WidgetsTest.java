/*
 * Checks two UI widgets: that a Menu passes over an item built as inactive and hands the chosen
 * item to its controller on fire, and that a TextBlock wraps text to its bounds' width.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WidgetsTest {

	@Test
	public void menuSkipsInactiveItemAndNotifiesControllerOnFire() {
		final Object[] chosen = new Object[2];
		Menu menu = new Menu();
		menu.controller = new Controller() {
			public void attach(Screen screen, ClipPanel item) {
				chosen[0] = screen;
				chosen[1] = item;
			}

			public void attach(Screen screen) {
			}
		};
		ClipPanel first = new ClipPanel(true);
		ClipPanel inactive = new ClipPanel(false);
		ClipPanel last = new ClipPanel(true);
		menu.add(first);
		menu.add(inactive);
		menu.add(last);
		menu.update();

		// From the first item one handleKeys(8, -1) lands on the third, passing over the inactive
		// second.
		assertTrue(menu.handleKeys(8, -1));
		assertSame(last, menu.getSelected());
		assertTrue(menu.handleKeys(16, -1));
		assertSame(menu, chosen[0]);
		assertSame(last, chosen[1]);
	}

	@Test
	public void textBlockWrapsLongParagraphToItsWidth() {
		BitmapFont font = new BitmapFont(new AnimFile("/display-small.is.anim", false, false, true), "display-small");
		String paragraph = "IN KILLER POOL THE OBJECTIVE IS TO STAY ALIVE AND NOT LOSE ALL YOUR LIVES. "
				+ "EACH PLAYER STARTS WITH 3 LIVES AND ONLY LOSES ONE IF THEY DON'T SUCCEED IN POTTING A BALL.";
		TextBlock text = new TextBlock();
		text.bounds = new Rect(0, 0, 80, 200);
		text.append(font, paragraph);
		text.show();

		// Every line fits, and the paragraph takes at least as many lines as its width needs.
		assertTrue(text.viewRect.width <= 80);
		// The height bound is the fewest whole lines the text could need: a string 400 wide in an
		// 80-wide block gives 400 / 80 + 1 = 6 lines.
		assertTrue(text.viewRect.height >= (font.stringWidth(paragraph) / 80 + 1) * font.lineHeight());
	}
}
