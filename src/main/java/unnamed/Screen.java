package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screens are attached to a Controller. The controller field must be set before a ClipPanel child
 * calls notifyParent.
 */
public abstract class Screen extends Widget {
	
	public Controller controller;
	
	public abstract void show();
	public abstract void hide();
	public abstract void update();
	public abstract void paint(Graphics g);
	/**
	 * Returns whether the pointer event was consumed.
	 */
	public abstract boolean handlePointer(int tag, int action);
}
