package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text with a vertical scroll bar at its right edge. The text and the bar are placed relative to
 * the dialog.
 */
public final class Dialog extends Screen {

	public TextBlock text = new TextBlock();
	public ProgressBar scrollBar = new ProgressBar(2);

	/**
	 * Fits the text to the dialog, leaving room for the bar, and sets the bar's range to the text.
	 */
	public final void show() {
		// text.show() runs before the bar reads its range from text.viewRect and scrollOffset.
		int barWidth = GameScreen.toScreenX(6);
		text.bounds.left = 0;
		text.bounds.top = 0;
		text.bounds.width = (short) (bounds.width - barWidth);
		text.bounds.height = bounds.height;
		text.show();
		// The bar takes the rightmost barWidth pixels, at dialog-relative coordinates.
		scrollBar.bounds = new Rect(bounds.width - barWidth, 0, barWidth, bounds.height);
		scrollBar.maxValue = text.viewRect.height;
		scrollBar.pageSize = bounds.height;
		// The bar's value is the text's scroll offset negated.
		scrollBar.setValue(-text.scrollOffset);
	}

	public final void hide() {
	}

	public final void update() {
	}

	public final void paint(Graphics g) {
		paintChild(g, text);
		paintChild(g, scrollBar);
	}

	public final boolean handleKeys(int keys, int keyCode) {
		return false;
	}
}
