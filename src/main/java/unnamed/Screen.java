package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screens are attached to a Controller. The controller field must be set before a ClipPanel child
 * calls notifyParent.
 */
public abstract class Screen extends Widget {
	
	public Controller controller;
	
	/**
	 * Lays the screen out. hide is called when the screen is left, update when it is entered.
	 */
	public abstract void show();
	public abstract void hide();
	public abstract void update();
	public abstract void paint(Graphics g);
	/**
	 * Handles the key-state bits; returns whether the keys were used.
	 */
	public abstract boolean handleKeys(int keys, int keyCode);
}
