package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn in a rectangle. A new widget covers the whole screen until it is sized.
 */
public abstract class Widget {

	/**
	 * Takes the screen size current when the widget is constructed.
	 */
	public Rect bounds = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

	public abstract void paint(Graphics g);

	/**
	 * Recomputes the widget's own size. Does nothing unless a widget overrides it.
	 */
	public void updateBounds() {
	}

	/**
	 * Paints a child whose bounds are relative to this widget's.
	 */
	final void paintChild(Graphics g, Widget child) {
		// The child's bounds become absolute only while it paints. The subtraction afterwards puts
		// them back to relative.
		child.bounds.left += bounds.left;
		child.bounds.top += bounds.top;
		child.paint(g);
		child.bounds.left -= bounds.left;
		child.bounds.top -= bounds.top;
	}
}
